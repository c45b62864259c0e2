/*
 * Keeps the static state that scenes share: the layout rectangle, lists of tap areas, key and
 * pointer bitmasks, a 300-slot reference-counted resource cache, tile layers parsed from chunked
 * packs, scene records read from level tables, the item list, bitmap-font text and a paged dialog.
 * loadSceneTables, initResourceCache, initFonts and loadFonts must run before enterScene.
 * enterScene copies the table row for Game.level into sceneState, loads images and layers through
 * loadResource and loadLayers, and builds items. Each tick updateScene hit-tests the pointer
 * against overlayQueue, which drawScene refilled on an earlier frame, runs item actions and sets
 * Game.nextState when the scene is left. setInputBuffer must precede initItems and initPointer
 * must precede resetInput, because the later calls write arrays the earlier ones allocate.
 */
package com.CytaVo;

import javax.microedition.lcdui.Graphics;

public final class GameScene {

    /**
     * Clip records packed as x << 16 | y for origins here and width << 16 | height for sizes in
     * packedSizes. applyClipStack reads only element 0 into the layout fields, and the short cast
     * on the low half keeps negative values intact.
     */
    private static int[] packedOffsets;

    static int[] packedSizes;

    /**
     * Reset to 0 whenever applyClipStack restores the layout from the first clip record.
     */
    public static int clipCount;

    public static int screenWidth;

    public static int screenHeight;

    /**
     * Current layout rectangle. submitClip, drawChar, drawNumber and drawThickLine add layoutX and
     * layoutY to their coordinates, and setAnchor, layoutLayers and drawBorder measure against
     * layoutWidth and layoutHeight.
     */
    public static int layoutWidth;

    public static int layoutHeight;

    public static int layoutX;

    public static int layoutY;

    /**
     * layoutLayers sets bits 0x10, 0x20, 0x40 and 0x80 for the top, right, bottom and left margins
     * that the layer content leaves uncovered, and drawBorder fills each set margin in black.
     * resolveGfxCache clears only the low four bits.
     */
    private static int layoutFlags;

    /**
     * Output of drawFrame. boundsMinX and boundsMinY are the top-left of all parts, and
     * boundsWidth and boundsHeight are their extent. A frame with no parts leaves the previous
     * values in place.
     */
    public static int boundsMinX;

    public static int boundsMinY;

    public static int boundsWidth;

    public static int boundsHeight;

    public static int selectedIndex;

    /**
     * onKey sets this on a press, soft keys included, and updateScene sets it for taps on the
     * soft-key buttons. updateScene clears it when it handles the action, once per tick.
     */
    public static boolean actionPending;

    /** 待执行操作代码（-6 左软键, -7 右软键） */
    public static int pendingAction;

    public static int extraCount;

    public static int extraIndex;

    public static int extraValue;

    public static int extraFlag;

    public static int extraState;

    /** 左软键文字编号 */
    public static int lastTouchIndex;

    /** 右软键文字编号 */
    public static int lastHoverIndex;

    /**
     * onKey sets this on a release, so applyReleasedKeys knows that releasedKeys holds bits to
     * apply.
     */
    private static boolean inputPending;

    /**
     * Bitmask of held keys built by onKey. Codes 1, 6, 2 and 5 map to bits 1, 2, 4 and 8. Code 8
     * and '5' map to 16. '*', '#', '0' and codes 9 to 12 map to higher bits.
     */
    public static int heldKeys;

    /**
     * Release bits collected between calls to applyReleasedKeys, which removes them from heldKeys.
     */
    private static int releasedKeys;

    /**
     * Four pointer positions packed as x << 16 | y. updateItems and updateScene read element 1
     * with inputState bit 2, element 2 with bit 4 and element 0 with bit 1. resetPointer fills all
     * four with -1.
     */
    static int[] inputSlots;

    /**
     * Pointer event bits taken from Engine.pollKeys and adjusted by pollPointer and
     * consumePointer; those methods show how bits 4 and 8 are derived.
     */
    static int inputState;

    /**
     * Cache keys: folder << 16 | id, or the id alone for a negative folder. A key of -1 together
     * with a null object marks a free slot.
     */
    private static int[] slotKeys;

    public static Object[] slotObjects;

    /**
     * Bit 1 marks a permanent slot. Its reference count is neither raised nor lowered.
     */
    protected static byte[] slotFlags;

    /**
     * Number of outstanding references per slot. releaseResource frees the object when the count
     * drops to 0.
     */
    private static int[] slotRefCounts;

    /**
     * Number of layers in the pack that loadLayers parsed. layoutLayers, freeLayers and enterScene
     * iterate over this many.
     */
    private static int spriteCount;

    /**
     * Palette entry count from the pack header; it sizes spritePacked.
     */
    private static int paletteCount;

    /**
     * Per-layer record of 26 ints at layer * 26. Field 0 holds flags (1 zones, 2 and 4 copied from
     * tile flags). Fields 1-3 are columns, rows and cells; 4-5 pixel size; 6-7 tile size; 8-9
     * largest scroll; 10-11 scroll; 12-13 view size; 17 image id; 18 sort order; 19-20 position;
     * 21 alignment; 22 palette count; 24 onward palette ids.
     */
    public static int[] spriteData;

    /**
     * The TileLayer of layer n sits at index n * 10. freeLayers releases every non-null entry.
     */
    public static TileLayer[] spriteSlots;

    private static ImageSet[] spriteImages;

    /**
     * Cache slot that each layer's image came from. freeLayers releases these as type 0.
     */
    private static int[] spriteIndexes;

    /**
     * For each palette entry, the two shorts from the layer chunk packed high << 16 | low, indexed
     * from pointOffset. Each TileLayer is handed this array.
     */
    private static int[] spritePacked;

    /**
     * Short from the layer pack header when its option bit 1 is set, otherwise -1.
     */
    public static int headerFlag;

    /**
     * Pack bytes being parsed. While this is non-null a parse is in progress, and loadLayers
     * resumes from scriptPos, scriptSaved and scriptSlot.
     */
    private static byte[] scriptBytes;

    private static int scriptPos;

    private static int scriptSaved;

    private static int scriptSlot;

    /**
     * Running count of palette entries claimed by earlier layers. Adding it puts each layer's
     * per-cell palette indexes in that layer's own range of spritePacked.
     */
    private static int pointOffset;

    /**
     * Set by layoutLayers: -1 and 0 for a single layer, otherwise the first and last layer.
     * enterScene reads the zones of lastIndex.
     */
    private static int firstIndex;

    private static int lastIndex;

    /**
     * Offset of the centered content inside the layout, set by layoutLayers. drawBorder uses it
     * together with contentWidth and contentHeight.
     */
    public static int centerOffsetX;

    public static int centerOffsetY;

    private static int contentWidth;

    private static int contentHeight;

    /**
     * Zone count per layer. pointArrays holds one int per zone. partArrays holds 12 shorts per
     * zone: left, top, right and bottom from the pack doubled, then eight more fields.
     */
    public static int[] scriptCounts;

    public static Object[] pointArrays;

    public static Object[] partArrays;

    public static byte[] textBytes;

    public static byte[] textOffsets;

    /**
     * 35 shorts per level, which enterScene copies field by field into sceneState.
     */
    public static short[] layoutShorts;

    /**
     * Color sets, 22 bytes per row: a count, then 3 bytes per color.
     */
    private static byte[] itemBytes;

    /**
     * Two ints per level: background color and scene flag bits, both read by enterScene.
     */
    private static int[] itemInts;

    /**
     * Seven shorts per item row: next scene, event, parameter, kind, value, second value and
     * drawing depth.
     */
    public static short[] itemShorts;

    /**
     * Cache slots held by the scene: 0 for the scene image and 1 for the background tile; -1 when
     * empty.
     */
    private static int[] imageSlots;

    private static int[] paramArray;

    /**
     * 65 ints per scene slot, filled by enterScene. Index 53 holds run bits: 1 active, 2 leave to
     * scene [0], 4 leave to scene [1], 8 redraw needed, 0x10 route keys to the dialog, 0x40 wait
     * until the soft-key buttons settle.
     */
    public static int[] sceneState;

    /**
     * Colors of the selected color set, each stored as red << 16 | green << 8 | blue.
     */
    private static int[] paletteColors;

    /**
     * The scene's own text lines. updateScene and drawScene point currentText back at these each
     * tick, because dialogs switch currentText to their own lines.
     */
    public static String[] textLines;

    /**
     * Number of 65-int scene records; loadSceneTables sets it to 1.
     */
    private static int sceneSlots;

    /**
     * Row offset of the current level in layoutShorts, which is Game.level * 35.
     */
    public static int baseOffset;

    /**
     * Range of zone-built items in itemList, with itemEnd exclusive. Equal values mean the scene
     * has no such items.
     */
    public static int itemStart;

    public static int itemEnd;

    /**
     * The hoverItem at the last press. A release counts as a tap only when it lands on that same
     * item.
     */
    private static int lastPressed;

    private static Button leftButton;

    private static Button rightButton;

    public static int[] inputBuffer;

    public static SceneItem[] itemList;

    /**
     * Tap areas registered while drawing. They are cleared at the start of each redraw and
     * hit-tested by updateItems on later ticks.
     */
    public static HitList overlayQueue;

    /**
     * Index of the last item, -1 when the list is empty. createItem increments it before storing
     * the new item.
     */
    public static int itemCount;

    /**
     * Target scene taken from the activated item's row. updateScene copies it into sceneState[0].
     */
    private static int nextSceneId;

    /**
     * hoverItem is the item under the latest press, pressedItem the item under the latest release
     * and prevHover the item under the latest move; -1 means none.
     */
    public static int hoverItem;

    public static int pressedItem;

    private static int prevHover;

    /**
     * Four owner entries, allocated by setInputBuffer and reset to -1 by initItems and
     * resetSlotOwners.
     */
    private static byte[] slotOwners;

    /**
     * Nine shorts per font; loadFonts reads them.
     */
    private static short[] glyphTable;

    /**
     * Digits of drawNumber, stored in reverse order, at most 10 characters.
     */
    private static char[] digitBuffer;

    /**
     * The lines that every text routine reads. loadText, updateDialog and the scene code switch it
     * between scene lines and dialog lines.
     */
    public static String[] currentText;

    /**
     * Copies of the lines containing '~', made by backupText. replaceInText compares against them
     * by identity.
     */
    private static String[] plainText;

    /**
     * drawChar counts visible characters here. When charLimit is nonzero, characters at or past
     * the limit are skipped and truncated is set.
     */
    private static int drawnChars;

    private static int charLimit;

    private static boolean truncated;

    public static int screenIndex;

    private static ImageSet[] glyphImages;

    /**
     * Glyph data per font. Byte 2 is the module count, and modules take 8 bytes each from offset
     * 3. A header follows at glyphBase: +1 height, +2 spacing, +3 line gap, +4 descent, +5
     * baseline. From glyphBase + 6 come 4 bytes per character code: module index, then advance.
     */
    private static Object[] glyphBytes;

    /**
     * Scratch offset of the current font's header. Each routine recomputes it as 3 + moduleCount *
     * 8 before use; 50 modules give 403.
     */
    private static int glyphBase;

    private static int dialogTextId;

    /**
     * 30 loads the text, 31 means loaded, 32 moves on to 34, 34 takes page keys and 35 closes;
     * updateDialog drives these.
     */
    public static int dialogState;

    /**
     * openDialog sets this to 16, and bits 1 and 2 are added once the text is loaded.
     */
    public static int dialogFlags;

    private static int dialogCounter;

    private static int dialogLastLine;

    /**
     * The page being shown and the total page count, as counted by drawDialog.
     */
    public static int dialogPage;

    public static int dialogPageCount;

    private static int lineBreakFlag;

    /**
     * Row step of drawDialog: the menu font height minus 3.
     */
    private static int lineHeight;

    private static int menuFontIndex;

    /**
     * drawDialog uses this as its character limit. At 1, only the first visible character of the
     * page is drawn. dialogInput and drawDialog set and clear it.
     */
    public static int pageFlag;

    /**
     * Dialog lines loaded by updateDialog and freed by freeDialogText.
     */
    public static String[] savedText;

    /**
     * Row width at which drawDialog wraps.
     */
    public static int lineWidthLimit;

    static {
        int[] colors = {-65536, -16711936, -185885, -256, -65281, -16711681, -1, -11530080};
    }

    /**
     * Puts a full-screen record at element 0 and zeroes the rest. The record has origin 0 and size
     * screenWidth << 16 | screenHeight, so 240 by 320 gives 0x00F00140. applyClipStack must follow
     * before the layout fields change.
     */
    public static void resetClipStack() {
        int index = 0;
        packedOffsets[0] = 0;
        packedSizes[0] = (screenWidth & 0xffff) << 16 | screenHeight & 0xffff;
        index++;
        for (; index < packedOffsets.length; index++) {
            packedOffsets[index] = 0;
            packedSizes[index] = 0;
        }
    }

    /**
     * Restores the layout rectangle from record 0. The shift gives the high half, and the short
     * cast gives the sign-extended low half.
     */
    public static void applyClipStack() {
        layoutX = packedOffsets[0] >> 16;
        layoutY = (short) packedOffsets[0];
        layoutWidth = packedSizes[0] >> 16;
        layoutHeight = (short) packedSizes[0];
        clipCount = 0;
    }

    public static void releaseHitList(HitList list) {
        if (list == null) {
            return;
        }
        list.areas = null;
    }

    /**
     * Zeroes every area and the count, so the next draw pass registers fresh areas. A null list is
     * ignored.
     */
    public static void clearHitList(HitList list) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.areas.length; i++) {
            list.areas[i] = 0;
        }
        list.count = 0;
    }

    /** 每个区域 5 个值：编号、左、上、右、下 */
    public static void submitClip(HitList list, int id, int x, int y, int width, int height) {
        if (list == null) {
            return;
        }
        // Areas are stored in screen coordinates shifted by the layout origin, with right and
        // bottom exclusive. Each value is cut to a short.
        int left = x + layoutX;
        int top = y + layoutY;
        list.areas[list.count++] = (short) id;
        list.areas[list.count++] = (short) left;
        list.areas[list.count++] = (short) top;
        list.areas[list.count++] = (short) (left + width);
        list.areas[list.count++] = (short) (top + height);
    }

    /**
     * Scans the areas in insertion order and returns the first one that contains the point; left
     * and top are inclusive, right and bottom exclusive. The result packs the area's position plus
     * one in the high half and its id in the low half, so callers mask with 0xffff. The second
     * area (pos 5) with id 7 gives 6 << 16 | 7. Returns -1 for a null list or when nothing is hit.
     */
    public static int clipToROI(HitList list, int x, int y) {
        if (list == null) {
            return -1;
        }
        int areaCount = list.count / 5;
        int pos = 0;
        int area = 0;
        while (area < areaCount) {
            if (x >= list.areas[pos + 1] && x < list.areas[pos + 3] && y >= list.areas[pos + 2] && y < list.areas[pos + 4]) {
                return (pos + 1 & 0xffff) << 16 | list.areas[pos] & 0xffff;
            }
            area++;
            pos += 5;
        }
        return -1;
    }

    /**
     * Places a width-by-height box in the layout and returns y << 16 | x. Vertically, bit 1 pins
     * the box to the top, bit 4 to the bottom, and both together center it. Horizontally, bit 8
     * pins it left, bit 2 right, and both center it. An axis with no bits stays at 0. With
     * layoutWidth 240, width 100 and anchor 10, x is 70.
     */
    public static int setAnchor(int width, int height, int anchor) {
        int x = 0;
        int y = 0;
        if ((anchor & 5) == 5) {
            y = layoutHeight - height >> 1;
        } else if ((anchor & 1) != 0) {
            y = 0;
        } else if ((anchor & 4) != 0) {
            y = layoutHeight - height;
        }
        if ((anchor & 0xa) == 10) {
            x = layoutWidth - width >> 1;
        } else if ((anchor & 8) != 0) {
            x = 0;
        } else if ((anchor & 2) != 0) {
            x = layoutWidth - width;
        }
        return (y & 0xffff) << 16 | x & 0xffff;
    }

    /**
     * Clears key state, soft-key labels and pointer state. resetPointer walks inputSlots, so
     * initPointer must have run first.
     */
    public static void resetInput() {
        pendingAction = 0;
        selectedIndex = 0;
        heldKeys = 0;
        releasedKeys = 0;
        actionPending = false;
        inputPending = false;
        lastHoverIndex = -1;
        lastTouchIndex = -1;
        resetPointer();
        resetHover();
    }

    /**
     * Angles run from 0 to 65535. A negative angle gains 65536 once, and an angle at or above
     * 65536 drops to 0 instead of wrapping: -100 gives 65436 and 70000 gives 0.
     */
    public static int wrapAngle(int angle) {
        if (angle < 0) {
            angle += 65536;
        } else if (angle >= 65536) {
            angle = 0;
        }
        return angle;
    }

    /**
     * Returns a value from min up to max - 1 using Engine.random; equal bounds return min. Bounds
     * 3 and 7 give 3 to 6.
     */
    public static int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }
        return min + Math.abs(Engine.random.nextInt()) % (max - min);
    }

    /**
     * Mixes each of the four 8-bit channels as from * (256 - amount) / 256 + to * amount / 256.
     * amount is clamped to 0..256, and each term is truncated separately. 0xFF0000 to 0x0000FF at
     * 128 gives 0x7F007F. Amount 256 returns to, and 0 returns from.
     */
    public static int blendColor(int from, int to, int amount) {
        if (amount < 0) {
            amount = 0;
        } else if (amount > 256) {
            amount = 256;
        }
        return ((from >>> 24) * (256 - amount) >> 8) + ((to >>> 24) * amount >> 8) << 24
                | ((from >> 16 & 0xff) * (256 - amount) >> 8) + ((to >> 16 & 0xff) * amount >> 8) << 16
                | ((from >> 8 & 0xff) * (256 - amount) >> 8) + ((to >> 8 & 0xff) * amount >> 8) << 8
                | ((from & 0xff) * (256 - amount) >> 8) + ((to & 0xff) * amount >> 8);
    }

    /**
     * Centers a layout of the given size on the screen; a size of 0 or less means the full screen.
     * A 240-wide screen with width 200 gives layoutX 20.
     */
    public static void resolveGfxCache(int width, int height) {
        int fullWidth = screenWidth;
        layoutWidth = width <= 0 ? screenWidth : width;
        layoutHeight = height <= 0 ? screenHeight : height;
        int top = screenHeight - layoutHeight >> 1;
        layoutX = fullWidth - layoutWidth >> 1;
        layoutY = top;
        layoutFlags &= ~0xf;
    }

    /**
     * Fills each margin that layoutLayers flagged in black, using centerOffsetX/Y and
     * contentWidth/Height from that call. Nothing is drawn when no margin bit is set.
     */
    public static void drawBorder(Graphics graphics) {
        if ((layoutFlags & 0xf0) != 0) {
            Painter.setColorRgb(graphics, 0, 0, 0);
            if ((layoutFlags & 0x80) != 0) {
                Engine.drawClipped(graphics, layoutX, layoutY, centerOffsetX, layoutHeight);
            }
            if ((layoutFlags & 0x20) != 0) {
                Engine.drawClipped(graphics, layoutX + centerOffsetX + contentWidth, layoutY,
                        layoutWidth - contentWidth - centerOffsetX, layoutHeight);
            }
            if ((layoutFlags & 0x10) != 0) {
                Engine.drawClipped(graphics, layoutX, layoutY, layoutWidth, centerOffsetY);
            }
            if ((layoutFlags & 0x40) != 0) {
                Engine.drawClipped(graphics, layoutX, layoutY + contentHeight + centerOffsetY,
                        layoutWidth, layoutHeight - contentHeight - centerOffsetY);
            }
        }
    }

    /**
     * Draws the segment twice in white, the second copy one pixel across from the first along the
     * perpendicular, which gives a two-pixel stroke. stepX and stepY are the unit perpendicular in
     * 8.8 fixed point. A horizontal line of length 10 has stepY -256, so the copies land at y1 + 1
     * and y1. A zero-length segment draws nothing.
     */
    public static void drawThickLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int length;
        if ((length = Engine.isqrt(dx * dx + dy * dy)) == 0) {
            return;
        }
        int stepX = (dy << 8) / length;
        int stepY = -(dx << 8) / length;
        int offsetX = -stepX >> 8;
        int offsetY = -stepY >> 8;
        int startX = layoutX + x1 + offsetX;
        int startY = layoutY + y1 + offsetY;
        int endX = layoutX + x2 + offsetX;
        int endY = layoutY + y2 + offsetY;
        for (int pass = 0; pass < 2; pass++) {
            Painter.setColorRgb(graphics, 255, 255, 255);
            graphics.drawLine(startX + (offsetX >> 8), startY + (offsetY >> 8), endX + (offsetX >> 8), endY + (offsetY >> 8));
            offsetX += stepX;
            offsetY += stepY;
        }
    }

    /** 纵向渐变填充 */
    public static void drawClip(Graphics graphics, int width, int height, int topColor, int bottomColor, int steps) {
        // Bands are height / steps rows tall. The whole area is first filled with bottomColor, so
        // the rows left over by integer division stay that color. blend counts in 1/65536 of the
        // range, and >> 8 turns it into blendColor's 0..256 amount. Height 100 with 8 steps gives
        // 12-row bands over 96 rows, amounts 0, 32, ... 224, and 4 bottom rows left in
        // bottomColor.
        int bandHeight = height / steps;
        int blendStep = 65536 / steps;
        int blend = 0;
        int bandY = 0;
        Painter.setColorRgb(graphics, bottomColor >> 16 & 0xff, bottomColor >> 8 & 0xff, bottomColor & 0xff);
        Engine.drawClipped(graphics, 0, 0, width, height);
        for (int band = 0; band < steps; band++) {
            Painter.setColorRgb(graphics, blendColor(topColor, bottomColor, blend >> 8) >> 16 & 0xff,
                    blendColor(topColor, bottomColor, blend >> 8) >> 8 & 0xff,
                    blendColor(topColor, bottomColor, blend >> 8) & 0xff);
            Engine.drawClipped(graphics, 0, bandY, width, bandHeight);
            bandY += bandHeight;
            blend += blendStep;
        }
    }

    /**
     * Fills an ellipse centered on x, y. The arc angle is more than a full turn, so the whole
     * ellipse is covered.
     */
    public static void drawMark(Graphics graphics, int x, int y, int width, int height, int color) {
        int left = x - (width >> 1);
        int top = y - (height >> 1);
        Painter.setColorRgb(graphics, color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff);
        graphics.fillArc(left, top, width, height, 0, 506);
    }

    /**
     * Outline counterpart of drawMark, centered the same way.
     */
    public static void drawRing(Graphics graphics, int x, int y, int width, int height, int color) {
        int left = x - (width >> 1);
        int top = y - (height >> 1);
        Painter.setColorRgb(graphics, color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff);
        graphics.drawArc(left, top, width, height, 0, 506);
    }

    /**
     * Animation data starts with a little-endian count of 4-byte entries, followed by 4 bytes per
     * animation whose second byte is the frame count. A count of 3 puts the animation table at
     * byte 14, so animation 2's frame count is byte 23.
     */
    public static int getFrames(int animation, byte[] data) {
        return data[2 + ((short) (((data[1] & 0xff) << 8) + (data[0] & 0xff)) << 2) + (animation << 2) + 1] & 0xff;
    }

    /** 绘制动画帧；graphics 为 null 时只计算包围盒 */
    public static boolean drawFrame(Graphics graphics, int x, int y, int animation, int frame, int transform, byte[] data) {
        // Same animation offset as getFrames. The 2-byte value at animOffset + 2 + frame * 2,
        // relative to animOffset, locates the frame record.
        int animOffset = 2 + ((short) (((data[1] & 0xff) << 8) + (data[0] & 0xff)) << 2) + (animation << 2);
        int frameCount = data[animOffset + 1] & 0xff;
        boolean lastFrame;
        // A frame past the end is clamped to the last frame, and the result is true once the last
        // frame is reached.
        if (frame >= frameCount - 1) {
            frame = frameCount - 1;
            lastFrame = true;
        } else {
            lastFrame = false;
        }
        int frameEntry = animOffset + 2 + (frame << 1);
        int pos = animOffset + (short) (((data[frameEntry + 1] & 0xff) << 8) + (data[frameEntry] & 0xff));
        // A frame record holds its part count in byte 1 and its parts from byte 4, 11 bytes each.
        // An empty frame returns before the bounds are reset.
        int partCount = data[pos + 1] & 0xff;
        pos += 4;
        if (partCount == 0) {
            return lastFrame;
        }
        // Bounds start inverted. boundsWidth and boundsHeight collect the right and bottom edges
        // and become sizes only after the loop.
        boundsMinX = Integer.MAX_VALUE;
        boundsMinY = Integer.MAX_VALUE;
        boundsWidth = -1;
        boundsHeight = -1;
        int part = 0;
        while (part < partCount) {
            if ((~0 & 1 << (data[pos + 10] & 0xff)) != 0) {
                // Part bytes 0-1 and 2-3 are offsets which, plus 2, point at the image and module
                // words of the header table. loadResource type 3 rewrote those words into cache
                // slot numbers, so slotObjects yields the ImageSet and the module bytes directly.
                short imageRef = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                short moduleRef = (short) (((data[pos + 2 + 1] & 0xff) << 8) + (data[pos + 2] & 0xff));
                short imageSlot = (short) (((data[imageRef + 2 + 1] & 0xff) << 8) + (data[imageRef + 2] & 0xff));
                short moduleSlot = (short) (((data[moduleRef + 2 + 1] & 0xff) << 8) + (data[moduleRef + 2] & 0xff));
                ImageSet images = (ImageSet) slotObjects[imageSlot];
                byte[] modules = (byte[]) slotObjects[moduleSlot];
                byte partFlags = data[pos + 4];
                // Byte 9 selects a module. Bit 4 of the module data's byte 1 chooses 8-byte
                // entries of 16-bit values over 4-byte entries of byte values. Both forms start at
                // offset 3 and are doubled on read. Module 5 uses bytes 43-50 in the wide form and
                // bytes 23-26 in the narrow one.
                int module = (data[pos + 9] & 0xff) << 2;
                int srcX;
                int srcY;
                int srcWidth;
                int srcHeight;
                if ((modules[1] & 4) != 0) {
                    int entry = (module << 1) + 3;
                    srcX = (short) (((modules[entry + 1] & 0xff) << 8) + (modules[entry] & 0xff)) << 1;
                    srcY = (short) (((modules[entry + 2 + 1] & 0xff) << 8) + (modules[entry + 2] & 0xff)) << 1;
                    srcWidth = (short) (((modules[entry + 4 + 1] & 0xff) << 8) + (modules[entry + 4] & 0xff)) << 1;
                    srcHeight = (short) (((modules[entry + 6 + 1] & 0xff) << 8) + (modules[entry + 6] & 0xff)) << 1;
                } else {
                    module += 3;
                    srcX = (modules[module] & 0xff) << 1;
                    srcY = (modules[module + 1] & 0xff) << 1;
                    srcWidth = (modules[module + 2] & 0xff) << 1;
                    srcHeight = (modules[module + 3] & 0xff) << 1;
                }
                // Part flag 0x10 sets transform bit 2 and flag 0x20 sets bit 1. These are XORed
                // with the caller's transform, so a flip on both sides cancels.
                int partTransform = 0;
                if ((partFlags & 0x10) != 0) {
                    partTransform = 2;
                }
                if ((partFlags & 0x20) != 0) {
                    partTransform |= 1;
                }
                int drawTransform = partTransform ^ transform;
                short offsetX = (short) (((data[pos + 5 + 1] & 0xff) << 8) + (data[pos + 5] & 0xff));
                short offsetY = (short) (((data[pos + 7 + 1] & 0xff) << 8) + (data[pos + 7] & 0xff));
                int drawX;
                // When the caller flips an axis, the part's offset is mirrored and measured from
                // the part's far edge. offsetX 4 with width 10 puts the part at x - 14 when
                // flipped and at x + 4 otherwise.
                if ((transform & 2) != 0) {
                    drawX = x - (offsetX + srcWidth);
                } else {
                    drawX = x + offsetX;
                }
                int drawY;
                if ((transform & 1) != 0) {
                    drawY = y - (offsetY + srcHeight);
                } else {
                    drawY = y + offsetY;
                }
                if (graphics != null) {
                    Painter.drawImageRegion(graphics, images.images[0], srcX, srcY, srcWidth, srcHeight,
                            Engine.transformModes[drawTransform], drawX, drawY);
                }
                int mirrorY = 0;
                int mirrorX = 0;
                int totalWidth = srcWidth;
                int totalHeight = srcHeight;
                // 0x40 水平镜像复制，0x80 垂直镜像复制
                if ((partFlags & 0x40) != 0) {
                    // The sign of mirrorX flips once for the caller's transform and once for the
                    // part's own flag. The width the bounds use doubles.
                    if ((transform & 2) != 0) {
                        mirrorX = (partFlags & 0x10) != 0 ? srcWidth : -srcWidth;
                    } else {
                        mirrorX = (partFlags & 0x10) != 0 ? -srcWidth : srcWidth;
                    }
                    totalWidth <<= 1;
                    if (graphics != null) {
                        Painter.drawImageRegion(graphics, images.images[0], srcX, srcY, srcWidth, srcHeight,
                                Engine.transformModes[drawTransform ^ 2], drawX + mirrorX, drawY);
                    }
                }
                if ((partFlags & 0x80) != 0) {
                    if ((transform & 1) != 0) {
                        mirrorY = (partFlags & 0x20) != 0 ? srcHeight : -srcHeight;
                    } else {
                        mirrorY = (partFlags & 0x20) != 0 ? -srcHeight : srcHeight;
                    }
                    totalHeight <<= 1;
                    if (graphics != null) {
                        Painter.drawImageRegion(graphics, images.images[0], srcX, srcY, srcWidth, srcHeight,
                                Engine.transformModes[drawTransform ^ 1], drawX, drawY + mirrorY);
                    }
                }
                // With both copy flags set, a fourth copy fills the diagonal, flipped on both
                // axes.
                if (graphics != null && (partFlags & 0xc0) == 192) {
                    Painter.drawImageRegion(graphics, images.images[0], srcX, srcY, srcWidth, srcHeight,
                            Engine.transformModes[drawTransform ^ 3], drawX + mirrorX, drawY + mirrorY);
                }
                // A copy placed to the left or above moves the box's origin, so the bounds include
                // it.
                if (mirrorX < 0) {
                    drawX += mirrorX;
                }
                if (mirrorY < 0) {
                    drawY += mirrorY;
                }
                if (drawX < boundsMinX) {
                    boundsMinX = drawX;
                }
                if (drawY < boundsMinY) {
                    boundsMinY = drawY;
                }
                if (drawX + totalWidth > boundsWidth) {
                    boundsWidth = drawX + totalWidth;
                }
                if (drawY + totalHeight > boundsHeight) {
                    boundsHeight = drawY + totalHeight;
                }
            }
            part++;
            pos += 11;
        }
        // Turns the collected right and bottom edges into width and height.
        boundsWidth -= boundsMinX;
        boundsHeight -= boundsMinY;
        return lastFrame;
    }

    /**
     * Sets both scales to 65536, which is 1.0 in 16.16, and the step to 0. This is the start state
     * for stepBounce.
     */
    public static void resetScale(int[] state) {
        state[0] = 65536;
        state[1] = 65536;
        state[2] = 0;
    }

    /**
     * Step rises by 16 per call, so 16 calls run before it reaches 256; the state then resets and
     * true is returned. amount is a sine sample scaled by 256 - step, so it fades. The x scale
     * becomes 256 + amount and the y scale 256 - amount, both shifted into 16.16, so the two move
     * in opposite directions.
     */
    public static boolean stepBounce(int[] state) {
        int step;
        if ((step = state[2]) < 256) {
            int amount = (256 - step) * Engine.sinTable[(step << 1 < 0 ? -(step << 1) : step << 1) & 0xff] >> 16 >> 2;
            step += 16;
            state[0] = amount + 256 << 8;
            state[1] = 256 - amount << 8;
            state[2] = step;
            return false;
        }
        state[0] = 65536;
        state[1] = 65536;
        state[2] = 0;
        return true;
    }

    /**
     * Opens a zero at index by moving values[index .. length - 2] up one place and discarding
     * values[length - 1]. [a, b, c, d] with length 4 and index 1 gives [a, 0, b, c].
     */
    public static void shiftInsert(int[] values, int length, int index) {
        length--;
        for (; length > index; length--) {
            values[length] = values[length - 1];
        }
        values[index] = 0;
    }

    /**
     * Stores value least significant byte first: 0x12345678 becomes 78 56 34 12.
     */
    public static void writeIntLE(byte[] data, int offset, int value) {
        data[offset + 3] = (byte) (value >> 24);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 1] = (byte) (value >> 8);
        data[offset] = (byte) value;
    }

    /**
     * Turns key events into heldKeys and releasedKeys bits and records presses in pendingAction.
     * Codes -9 to -12 are rewritten to 2, 1, 5 and 6, so pendingAction compares equal to the
     * positive direction codes. The digit keys '1', '3', '7' and '9' each set two direction bits
     * at once. Codes -6 and -7 only record a pending action on press. Unlisted codes are ignored.
     */
    public static void onKey(int keyCode, boolean pressed) {
        int keyBit;
        switch (keyCode) {
            case -12:
                keyBit = 2;
                keyCode = 6;
                break;
            case -11:
                keyBit = 8;
                keyCode = 5;
                break;
            case -10:
                keyBit = 1;
                keyCode = 1;
                break;
            case -9:
                keyBit = 4;
                keyCode = 2;
                break;
            case -7:
            case -6:
                if (pressed) {
                    actionPending = true;
                    pendingAction = keyCode;
                }
                return;
            case 1:
                keyBit = 1;
                break;
            case 2:
                keyBit = 4;
                break;
            case 5:
                keyBit = 8;
                break;
            case 6:
                keyBit = 2;
                break;
            case 8:
            case 53:
                keyBit = 16;
                break;
            case 9:
                keyBit = 256;
                break;
            case 10:
                keyBit = 512;
                break;
            case 11:
                keyBit = 1024;
                break;
            case 12:
                keyBit = 2048;
                break;
            case 35:
                keyBit = 64;
                break;
            case 42:
                keyBit = 32;
                break;
            case 48:
                keyBit = 128;
                break;
            case 49:
                keyBit = 5;
                break;
            case 51:
                keyBit = 9;
                break;
            case 55:
                keyBit = 6;
                break;
            case 57:
                keyBit = 10;
                break;
            default:
                return;
        }
        if (pressed) {
            actionPending = true;
            pendingAction = keyCode;
            int before;
            int after;
            // 关闭相反方向的按键
            if (((after = (before = heldKeys) | keyBit) & 0xf) != 0) {
                // With bit 4 held, pressing the bit 8 key leaves 8 held and drops 4. The two axes
                // are checked separately.
                if ((before & 4) != 0 && (keyBit & 8) != 0) {
                    after &= ~4;
                } else if ((before & 8) != 0 && (keyBit & 4) != 0) {
                    after &= ~8;
                }
                if ((before & 1) != 0 && (keyBit & 2) != 0) {
                    after &= ~1;
                } else if ((before & 2) != 0 && (keyBit & 1) != 0) {
                    after &= ~2;
                }
            }
            heldKeys = after;
            return;
        }
        // Releases are only queued here. applyReleasedKeys clears them from heldKeys later, so a
        // press and release inside one tick still show the key as held for that tick.
        inputPending = true;
        releasedKeys |= keyBit;
    }

    /**
     * Applies queued releases and reports whether any were pending. Release bits for held keys are
     * cleared from both masks; release bits for keys that were not held stay queued. Held 0101
     * with released 0110 leaves held 0001 and released 0010.
     */
    public static boolean applyReleasedKeys() {
        if (!inputPending) {
            return false;
        }
        inputPending = false;
        int before = heldKeys;
        heldKeys &= ~releasedKeys;
        releasedKeys &= ~before;
        return true;
    }

    public static void resetPointer() {
        Engine.clearPendingKeys();
        for (int i = 0; i < inputSlots.length; i++) {
            inputSlots[i] = -1;
        }
        inputState = 0;
    }

    /**
     * Copies new events from Engine.pollKeys into inputSlots and inputState; a zero result keeps
     * the previous state. If bits 1 and 4 arrive together, bit 4 is dropped; otherwise bit 4 also
     * sets bit 8.
     */
    public static void pollPointer() {
        int polled;
        if ((polled = Engine.pollKeys(inputSlots)) != 0) {
            inputState = polled;
            if ((polled & 5) == 5) {
                inputState &= ~4;
                return;
            }
            if ((inputState & 4) != 0) {
                inputState |= 8;
            }
        }
    }

    /**
     * Bit 1 clears the whole state. Bit 2 without bit 1 leaves only bit 8.
     */
    public static void consumePointer() {
        if ((inputState & 1) != 0) {
            inputState = 0;
            return;
        }
        if ((inputState & 2) != 0) {
            inputState = 8;
        }
    }

    /**
     * Must run before resetInput, which walks inputSlots.
     */
    public static void initPointer() {
        inputSlots = new int[4];
        resetPointer();
    }

    // 资源缓存：key = folder << 16 | id

    public static void initResourceCache() {
        // Allocates 300 empty slots. loadResource, findCached, findFreeSlot and releaseResource
        // all index these arrays.
        slotKeys = new int[300];
        slotObjects = new Object[300];
        slotRefCounts = new int[300];
        slotFlags = new byte[300];
        for (int i = 0; i < 300; i++) {
            slotKeys[i] = -1;
            slotObjects[i] = null;
            slotRefCounts[i] = 0;
            slotFlags[i] = 0;
        }
    }

    public static void freeResourceCache() {
        slotFlags = null;
        slotKeys = null;
        slotRefCounts = null;
        if (slotObjects != null) {
            for (int i = 0; i < slotObjects.length; i++) {
                slotObjects[i] = null;
            }
        }
        slotObjects = null;
    }

    /**
     * Looks up the key with a linear scan. A hit counts as a new reference unless the slot is
     * permanent, so every successful lookup needs a matching releaseResource. Folder 3 with id 10
     * gives key 0x3000A.
     */
    private static int findCached(int id, int folder) {
        int key = folder < 0 ? id & 0xffff : (folder << 16) + (id & 0xffff);
        for (int i = 0; i < slotKeys.length; i++) {
            if (slotKeys[i] == key && slotObjects[i] != null) {
                if ((slotFlags[i] & 1) == 0) {
                    slotRefCounts[i]++;
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the cache slot holding the resource and loads it on a miss. Types: 0 image set; 1
     * image set recolored with the palette whose resource id is folder; 3 animation data; 4 raw
     * resource; 5 palette; 6 image file named by a character code. The key is built before type 6
     * changes id, so it matches the caller's id. Other types return -1.
     */
    public static int loadResource(int id, int folder, int type, String prefix) {
        int cached;
        if ((cached = findCached(id, folder)) != -1) {
            return cached;
        }
        // The slot is chosen before loading. It stays free until slotKeys and slotObjects are set
        // below.
        int slot = findFreeSlot();
        int key = folder < 0 ? id & 0xffff : (folder << 16) + (id & 0xffff);
        switch (type) {
            case 0:
                slotObjects[slot] = Engine.loadImageSet(id);
                break;
            case 1: {
                ImageSet images = Engine.loadImageSet(id);
                // The recolored copy replaces the base set, which is released straight away.
                slotObjects[slot] = Engine.patchImages(images, loadPalette(folder));
                Engine.releaseImages(images);
                break;
            }
            case 3: {
                ResourceData resource = Engine.openResource(id);
                byte[] stream = Engine.readByteArray(resource, resource.length);
                resource.data = null;
                slotObjects[slot] = stream;
                // Key and reference are recorded before the nested loads. With its object set,
                // findFreeSlot will not hand this slot out again. The early return below then
                // skips the shared bookkeeping at the end.
                slotKeys[slot] = key;
                if ((slotFlags[slot] & 1) == 0) {
                    slotRefCounts[slot]++;
                }
                // The first two bytes count the 4-byte entries. Each entry is an image reference
                // word followed by a module reference word.
                int total = (stream[0] & 0xff) + ((stream[1] & 0xff) << 8);
                // 图像引用换成缓存槽位
                for (int i = 2; i < 2 + (total << 2); i += 4) {
                    // Bit 15 asks for the image recolored with this call's folder palette, and the
                    // low 15 bits plus 6 give the image resource id. The slot found or created is
                    // written back over the word in little-endian order, which is what drawFrame
                    // reads.
                    int imageRef = (stream[i] & 0xff) + ((stream[i + 1] & 0xff) << 8);
                    int imageId = 6 + (imageRef & 0x7fff);
                    int imageSlot;
                    if ((imageRef & 0x8000) != 0) {
                        imageSlot = findCached(imageId, folder);
                    } else {
                        imageSlot = findCached(imageId, -1);
                    }
                    if (imageSlot == -1) {
                        int newSlot = findFreeSlot();
                        ImageSet images = Engine.loadImageSet(imageId);
                        if ((imageRef & 0x8000) != 0 && folder != -1) {
                            slotObjects[newSlot] = Engine.patchImages(images, loadPalette(folder));
                            Engine.releaseImages(images);
                        } else {
                            slotObjects[newSlot] = images;
                        }
                        // The key matches what findCached builds for the same request, so a later
                        // entry with the same reference hits this slot.
                        slotKeys[newSlot] = folder < 0 || (imageRef & 0x8000) == 0 ? imageId & 0xffff : (folder << 16) + (imageId & 0xffff);
                        stream[i] = (byte) newSlot;
                        stream[i + 1] = (byte) (newSlot >> 8);
                        // Each entry owns one reference to its image slot, which releaseResource
                        // type 3 gives back.
                        slotRefCounts[newSlot]++;
                    } else {
                        stream[i] = (byte) imageSlot;
                        stream[i + 1] = (byte) (imageSlot >> 8);
                    }
                }
                // 模块表引用换成缓存槽位
                for (int i = 2; i < 2 + (total << 2); i += 4) {
                    int moduleId;
                    int moduleSlot;
                    // Module tables are not recolored and are keyed by id alone. The id is the low
                    // 15 bits of the word plus 59, and the first 4 bytes of the resource are
                    // skipped.
                    if ((moduleSlot = findCached(moduleId = 59 + ((stream[i + 2] & 0xff) + ((stream[i + 3] & 0xff) << 8) & 0x7fff), -1)) == -1) {
                        int newSlot = findFreeSlot();
                        ResourceData moduleData;
                        Engine.readInt(moduleData = Engine.openResource(moduleId));
                        byte[] modules = Engine.readByteArray(moduleData, moduleData.length - 4);
                        moduleData.data = null;
                        slotObjects[newSlot] = modules;
                        slotKeys[newSlot] = moduleId & 0xffff;
                        stream[i + 2] = (byte) newSlot;
                        stream[i + 3] = (byte) (newSlot >> 8);
                        slotRefCounts[newSlot]++;
                    } else {
                        stream[i + 2] = (byte) moduleSlot;
                        stream[i + 3] = (byte) (moduleSlot >> 8);
                    }
                }
                return slot;
            }
            case 4:
                slotObjects[slot] = Engine.openResource(id);
                break;
            case 5:
                slotObjects[slot] = loadPalette(id);
                break;
            case 6: {
                // The caller's id carries an offset of 116; removing it leaves a character code
                // for the file name. An id of 181 loads "A.png" after the prefix.
                id -= 116;
                String path;
                if (prefix != null) {
                    path = new StringBuffer().append(prefix).append((char) id).append(".png").toString();
                } else {
                    path = new StringBuffer().append((char) id).append(".png").toString();
                }
                slotObjects[slot] = Engine.loadImageFile(path, 2);
                break;
            }
            default:
                return -1;
        }
        slotKeys[slot] = key;
        // Permanent slots are not counted.
        if ((slotFlags[slot] & 1) == 0) {
            slotRefCounts[slot]++;
        }
        return slot;
    }

    /**
     * Drops one reference and frees the object when the count reaches 0, returning true only then.
     * The type must match how the slot was loaded. Image types release their sets; type 3 also
     * drops the reference each entry holds on its image and module slots; type 4 clears the
     * resource data. Negative slots and permanent slots return false.
     */
    public static boolean releaseResource(int slot, int type) {
        if (slot < 0) {
            return false;
        }
        if (slotRefCounts[slot] - 1 >= 0 && (slotFlags[slot] & 1) == 0) {
            slotRefCounts[slot]--;
            if (slotRefCounts[slot] == 0) {
                switch (type) {
                    case 0:
                    case 1:
                    case 6:
                        Engine.releaseImages((ImageSet) slotObjects[slot]);
                        slotObjects[slot] = null;
                        break;
                    case 3: {
                        byte[] data;
                        int end = 2 + (((data = (byte[]) slotObjects[slot])[0] & 0xff) + ((data[1] & 0xff) << 8) << 2);
                        for (int i = 2; i < end; i += 4) {
                            int imageSlot = (data[i] & 0xff) + ((data[i + 1] & 0xff) << 8);
                            if (slotRefCounts[imageSlot] - 1 >= 0 && (slotFlags[imageSlot] & 1) == 0) {
                                slotRefCounts[imageSlot]--;
                                if (slotRefCounts[imageSlot] == 0) {
                                    Engine.releaseImages((ImageSet) slotObjects[imageSlot]);
                                    slotObjects[imageSlot] = null;
                                    slotKeys[imageSlot] = -1;
                                }
                            }
                            int moduleSlot = (data[i + 2] & 0xff) + ((data[i + 3] & 0xff) << 8);
                            // Module slots are released without checking the permanent flag.
                            if (slotRefCounts[moduleSlot] - 1 >= 0) {
                                slotRefCounts[moduleSlot]--;
                                if (slotRefCounts[moduleSlot] == 0) {
                                    slotKeys[moduleSlot] = -1;
                                    slotObjects[moduleSlot] = null;
                                }
                            }
                        }
                        break;
                    }
                    case 4:
                        ((ResourceData) slotObjects[slot]).data = null;
                        slotObjects[slot] = null;
                        break;
                    default:
                        break;
                }
                slotKeys[slot] = -1;
                slotObjects[slot] = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first slot with no key and no object, or -1 when all 300 are taken.
     */
    private static int findFreeSlot() {
        int length = slotKeys.length;
        for (int i = 0; i < length; i++) {
            if (slotKeys[i] == -1 && slotObjects[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks or unmarks a slot as permanent. Permanent slots ignore reference counting until
     * unmarked. A negative slot is ignored.
     */
    public static void setPermanent(int slot, boolean permanent) {
        if (slot < 0) {
            return;
        }
        if (permanent) {
            slotFlags[slot] |= 1;
            return;
        }
        slotFlags[slot] &= ~1;
    }

    /**
     * Skips a 4-byte int, then turns 16 RGB triples into palette entries through Engine.writeRgb.
     * Entry 0 has its alpha byte masked off; the other entries carry alpha 0xff.
     */
    private static byte[] loadPalette(int id) {
        ResourceData resource;
        Engine.readInt(resource = Engine.openResource(id));
        byte[] rgb = Engine.readByteArray(resource, 48);
        byte[] palette;
        Engine.writeRgb(palette = new byte[48], 0,
                (0xff000000 | (rgb[0] & 0xff) << 16 | (rgb[1] & 0xff) << 8 | rgb[2] & 0xff) & 0xffffff);
        for (int i = 1; i < 16; i++) {
            Engine.writeRgb(palette, i,
                    0xff000000 | (rgb[i * 3] & 0xff) << 16 | (rgb[i * 3 + 1] & 0xff) << 8
                    | rgb[i * 3 + 2] & 0xff);
        }
        resource.data = null;
        return palette;
    }

    /**
     * Forgets the layer state without releasing anything. freeLayers is the variant that gives
     * back TileLayers and cache slots.
     */
    public static void resetLayers() {
        spriteData = null;
        spriteSlots = null;
        spriteImages = null;
        spriteIndexes = null;
        spritePacked = null;
        scriptBytes = null;
        pointArrays = null;
        partArrays = null;
        scriptCounts = null;
        spriteCount = 0;
        paletteCount = 0;
        scriptPos = 0;
        scriptSaved = 0;
        scriptSlot = 0;
        pointOffset = 0;
        headerFlag = -1;
    }

    /**
     * Releases every TileLayer and each layer's image slot, and drops the zone arrays. Image slots
     * are released as type 0, which frees type 1 and type 6 sets the same way. A permanent slot
     * keeps its index in spriteIndexes until the array is dropped.
     */
    public static void freeLayers() {
        if (partArrays != null) {
            for (int i = 0; i < partArrays.length; i++) {
                partArrays[i] = null;
                pointArrays[i] = null;
            }
            partArrays = null;
            pointArrays = null;
        }
        scriptCounts = null;
        scriptBytes = null;
        if (spritePacked != null) {
            spritePacked = null;
        }
        spriteData = null;
        spriteCount = 0;
        paletteCount = 0;
        if (spriteSlots != null) {
            for (int i = 0; i < spriteSlots.length; i++) {
                if (spriteSlots[i] != null) {
                    Engine.releaseLayer(spriteSlots[i]);
                }
                spriteSlots[i] = null;
            }
            spriteSlots = null;
        }
        if (spriteIndexes != null) {
            for (int i = 0; i < spriteIndexes.length; i++) {
                for (int offset = 0; offset <= 0; offset++) {
                    releaseResource(spriteIndexes[i + offset], 0);
                    if (spriteIndexes[i + offset] < 0 || (slotFlags[spriteIndexes[i + offset]] & 1) == 0) {
                        spriteIndexes[i + offset] = -1;
                    }
                }
            }
            spriteIndexes = null;
            spriteImages = null;
        }
    }

    /**
     * Clamps a layer's view to its pixel size and stores how far the layer can scroll. A 480-pixel
     * layer in a 240-pixel view can scroll 240.
     */
    private static void setCentered(int index, int width, int height) {
        int base = index * 26;
        if (width > spriteData[base + 4]) {
            width = spriteData[base + 4];
        }
        if (height > spriteData[base + 5]) {
            height = spriteData[base + 5];
        }
        spriteData[base + 12] = width;
        spriteData[base + 13] = height;
        spriteData[base + 8] = spriteData[base + 4] - spriteData[base + 12];
        spriteData[base + 9] = spriteData[base + 5] - spriteData[base + 13];
    }

    /**
     * Scrolls a layer to x, y, clamped between 0 and the largest scroll, and passes the result to
     * Engine.scrollLayer. The status reports clamping: 4 left, 8 right, 1 top, 2 bottom. x of -5
     * becomes 0 with status 4.
     */
    public static int framePos(int index, int x, int y) {
        int base = index * 26;
        int slotIndex = index * 10;
        int status = 0;
        spriteData[base + 10] = x;
        spriteData[base + 11] = y;
        if (spriteData[base + 10] < 0) {
            spriteData[base + 10] = 0;
            status = 4;
        } else if (spriteData[base + 10] > spriteData[base + 8]) {
            spriteData[base + 10] = spriteData[base + 8];
            status = 8;
        }
        if (spriteData[base + 11] < 0) {
            spriteData[base + 11] = 0;
            status |= 1;
        } else if (spriteData[base + 11] > spriteData[base + 9]) {
            spriteData[base + 11] = spriteData[base + 9];
            status |= 2;
        }
        Engine.scrollLayer(spriteSlots[slotIndex], spriteData[base + 10], spriteData[base + 11],
                spriteData[base + 12], spriteData[base + 13]);
        return status;
    }

    /**
     * 加载图层包，可分多次调用继续解析。
     * @param resourceId 图层包资源编号
     */
    public static void loadLayers(int resourceId) {
        // Each pass handles one chunk and saves its position in scriptPos, scriptSlot and
        // scriptSaved. more stays 1 until the end chunk, a missing resource or a failed tileset. A
        // continue jumps to the loop condition, so setting more to 0 first ends the loop.
        int more;
        do {
            int paletteSwap = 0;
            int saved;
            int slot;
            int pos;
            if (scriptBytes == null) {
                headerFlag = -1;
                ResourceData resource;
                if ((resource = Engine.openResource(resourceId)) == null) {
                    more = 0;
                    continue;
                }
                scriptBytes = Engine.readByteArray(resource, resource.length);
                resource.data = null;
                scriptSlot = 0;
                scriptSaved = 0;
                scriptPos = 0;
                saved = 0;
                slot = 0;
                pos = 0;
                pointOffset = 0;
                // The first four bytes, read little-endian, must equal a fixed value or the pack
                // is rejected. Bytes 4-7 are skipped.
                int magic = ((scriptBytes[3] & 0xff) << 24) + ((scriptBytes[2] & 0xff) << 16)
                        + ((scriptBytes[1] & 0xff) << 8) + (scriptBytes[0] & 0xff);
                pos += 4;
                pos += 4;
                if (magic != 1280920903) {
                    scriptBytes = null;
                    more = 0;
                    continue;
                }
                pos++;
                // Header: byte 8 holds option bits, byte 9 the layer count and byte 10 the palette
                // entry count. A short at 11 follows when option bit 1 is set, and one more byte
                // when bit 2 is set. pos advances alongside these fixed reads, so chunks start
                // right after the header.
                int headerBits = scriptBytes[8] & 0xff;
                pos++;
                scriptCounts = new int[spriteCount = scriptBytes[9] & 0xff];
                partArrays = new Object[spriteCount];
                pointArrays = new Object[spriteCount];
                pos++;
                paletteCount = scriptBytes[10] & 0xff;
                if ((headerBits & 1) != 0) {
                    headerFlag = (short) (((scriptBytes[12] & 0xff) << 8) + (scriptBytes[11] & 0xff));
                    pos += 2;
                }
                if ((headerBits & 2) != 0) {
                    pos++;
                }
                // A pack with no layers ends here, before any per-layer array is allocated.
                if (spriteCount == 0) {
                    scriptBytes = null;
                    more = 0;
                    continue;
                }
                spriteSlots = new TileLayer[spriteCount * 10];
                spriteImages = new ImageSet[spriteCount];
                spriteIndexes = new int[spriteCount];
                spritePacked = new int[paletteCount];
                spriteData = new int[spriteCount * 26];
            } else {
                pos = scriptPos;
                saved = scriptSaved;
                slot = scriptSlot;
            }
            // Each chunk starts with a 4-byte tag and a 4-byte size that includes those 8 bytes;
            // both the layer end and the skip add the size to the chunk start.
            int tag = ((scriptBytes[pos + 3] & 0xff) << 24) + ((scriptBytes[pos + 2] & 0xff) << 16)
                    + ((scriptBytes[pos + 1] & 0xff) << 8) + (scriptBytes[pos] & 0xff);
            int tagSize = ((scriptBytes[pos + 4 + 3] & 0xff) << 24) + ((scriptBytes[pos + 4 + 2] & 0xff) << 16)
                    + ((scriptBytes[pos + 4 + 1] & 0xff) << 8) + (scriptBytes[pos + 4] & 0xff);
            // The end tag drops the bytes and reports load step 2 to Engine.
            if (tag == 1162757152) {
                scriptBytes = null;
                Engine.setLoadStep(2);
                more = 0;
            } else {
                if (tag == 1279351122) {
                    int chunkEnd = pos + tagSize;
                    pos += 8;
                    // Layer chunk: a flag byte, the tileset resource id, the image resource id,
                    // then optional palette data selected by flag bits 2 and 1.
                    int layerFlags = scriptBytes[pos++] & 0xff;
                    short tilesetId = (short) (((scriptBytes[pos + 1] & 0xff) << 8) + (scriptBytes[pos] & 0xff));
                    pos += 2;
                    int imageId = scriptBytes[pos++] & 0xff;
                    spriteData[slot * 26 + 23] = tilesetId - 35;
                    // The plain image is loaded first in every case. It is released below when a
                    // recolored set takes its place.
                    int baseImage = loadResource(imageId, -1, 0, null);
                    if ((layerFlags & 2) != 0) {
                        // Flag 2 carries a palette count, two shorts that are packed into
                        // spritePacked for every listed palette, and the palette ids. A single
                        // valid palette yields a recolored image; otherwise the plain image is
                        // used.
                        int paletteNum = scriptBytes[pos++] & 0xff;
                        short packHigh = (short) (((scriptBytes[pos + 1] & 0xff) << 8) + (scriptBytes[pos] & 0xff));
                        pos += 2;
                        short packLow = (short) (((scriptBytes[pos + 1] & 0xff) << 8) + (scriptBytes[pos] & 0xff));
                        pos += 2;
                        for (int p = 0; p < paletteNum; p++) {
                            short paletteId = (short) (((scriptBytes[pos + 1] & 0xff) << 8) + (scriptBytes[pos] & 0xff));
                            pos += 2;
                            spriteData[slot * 26 + 25 + p] = paletteId;
                            spritePacked[pointOffset + p] = (packHigh & 0xffff) << 16 | packLow & 0xffff;
                        }
                        int firstPalette = spriteData[slot * 26 + 25];
                        if (paletteNum == 1 && firstPalette != -1) {
                            spriteIndexes[slot] = loadResource(imageId, firstPalette, 1, null);
                            spriteImages[slot] = (ImageSet) slotObjects[spriteIndexes[slot]];
                            paletteSwap = 1;
                            loadPalette(firstPalette);
                        } else {
                            spriteIndexes[slot] = baseImage;
                            spriteImages[slot] = (ImageSet) slotObjects[baseImage];
                        }
                    } else if ((layerFlags & 1) != 0) {
                        // Flag 1 carries one palette id, which yields a recolored image.
                        short paletteId = (short) (((scriptBytes[pos + 1] & 0xff) << 8) + (scriptBytes[pos] & 0xff));
                        if ((layerFlags & 1) != 0) {
                            pos += 2;
                        }
                        spriteIndexes[slot] = loadResource(imageId, paletteId, 1, null);
                        spriteImages[slot] = (ImageSet) slotObjects[spriteIndexes[slot]];
                        paletteSwap = 1;
                        loadPalette(paletteId);
                    } else {
                        spriteIndexes[slot] = baseImage;
                        spriteImages[slot] = (ImageSet) slotObjects[baseImage];
                    }
                    // Layer position and alignment code, read later by layoutLayers.
                    spriteData[slot * 26 + 19] = (short) (((scriptBytes[pos + 1] & 0xff) << 8) + (scriptBytes[pos] & 0xff));
                    pos += 2;
                    spriteData[slot * 26 + 20] = (short) (((scriptBytes[pos + 1] & 0xff) << 8) + (scriptBytes[pos] & 0xff));
                    pos += 2;
                    spriteData[slot * 26 + 21] = scriptBytes[pos++] & 0xff;
                    // 读取图块地图
                    int base = slot * 26;
                    int layerSlot = slot * 10;
                    ResourceData tiles = Engine.openResource(tilesetId);
                    byte[] data = Engine.readByteArray(tiles, tiles.length);
                    tiles.data = null;
                    int dataPos = 0;
                    int loaded;
                    // The tileset must start with its own fixed value. Otherwise loaded stays 0
                    // and the whole pack is freed below.
                    if (((data[3] & 0xff) << 24) + ((data[2] & 0xff) << 16) + ((data[1] & 0xff) << 8) + (data[0] & 0xff)
                            != 1347174745) {
                        loaded = 0;
                    } else {
                        dataPos += 8;
                        // Tileset header: columns, rows, per-cell bit count, tile flags, tile
                        // width and height, and sort order. Tile flag 1 stores the sizes as powers
                        // of two, so a width of 4 means 16 pixels.
                        int columns = data[8] & 0xff;
                        int rows = data[9] & 0xff;
                        byte tileBits = data[10];
                        int tileFlags = data[11] & 0xff;
                        int tileWidth = (short) (((data[13] & 0xff) << 8) + (data[12] & 0xff));
                        int tileHeight = (short) (((data[15] & 0xff) << 8) + (data[14] & 0xff));
                        int sortOrder = data[16] & 0xff;
                        dataPos += 9;
                        spriteData[base + 18] = sortOrder;
                        if ((tileFlags & 1) != 0) {
                            tileWidth = 1 << tileWidth;
                            tileHeight = 1 << tileHeight;
                        }
                        spriteData[base + 1] = columns;
                        spriteData[base + 2] = rows;
                        spriteData[base + 6] = tileWidth;
                        spriteData[base + 7] = tileHeight;
                        spriteData[base + 3] = columns * rows;
                        spriteData[base + 4] = columns * tileWidth;
                        spriteData[base + 5] = rows * tileHeight;
                        spriteData[base + 14] = spriteData[base + 1];
                        spriteData[base + 16] = -16777216;
                        spriteData[base + 10] = 0;
                        spriteData[base + 11] = 0;
                        spriteSlots[layerSlot] = new TileLayer(columns, rows, spriteImages, spritePacked, tileWidth, tileHeight);
                        int paletteBits = 0;
                        // Tile flag 0x10 adds a palette count, a per-cell palette bit count and
                        // palette ids. A palette id given by the layer chunk wins. Otherwise a
                        // tileset id other than -1 loads a recolored image into the following
                        // spriteIndexes entries.
                        if ((tileFlags & 0x10) != 0) {
                            dataPos++;
                            spriteData[base + 22] = data[17] & 0xff;
                            dataPos++;
                            paletteBits = data[18] & 0xff;
                            for (int p = 0; p < spriteData[base + 22]; p++) {
                                spriteData[base + 24 + p] = (short) (((data[dataPos + 1] & 0xff) << 8) + (data[dataPos] & 0xff));
                                dataPos += 2;
                                if (spriteData[base + 25 + p] != -1) {
                                    spriteData[base + 24 + p] = spriteData[base + 25 + p];
                                } else if (spriteData[base + 24 + p] != -1) {
                                    int paletteId = spriteData[base + 24 + p];
                                    spriteIndexes[slot + p] = loadResource(imageId, paletteId, 1, null);
                                    spriteImages[slot + p] = (ImageSet) slotObjects[spriteIndexes[slot + p]];
                                }
                            }
                        }
                        int skipBit = 0;
                        int overlayBit = 0;
                        // Per-cell bits: with flag 4 the two lowest bits hold flips, with flag 2
                        // the next bit sets tile attribute 8, and the bit after those is the skip
                        // bit that flag 8 uses. Flags 2, 4 and 8 give an attribute bit value of 4
                        // and a skip value of 8; flags 2 and 8 alone give 1 and 2.
                        if (tileBits != 0) {
                            if ((tileFlags & 4) != 0) {
                                spriteData[base] |= 4;
                                overlayBit += 2;
                                skipBit += 2;
                            }
                            if ((tileFlags & 2) != 0) {
                                spriteData[base] |= 2;
                                skipBit++;
                            }
                            overlayBit = 1 << overlayBit;
                            skipBit = 1 << skipBit;
                        }
                        Engine.setBitData(data);
                        // Tile numbers take one byte per cell, row by row. The bit stream for
                        // attributes and palette indexes starts right after them, at (dataPos +
                        // columns * rows) * 8 bits, because + binds tighter than <<.
                        Engine.bitPosition = dataPos + columns * rows << 3;
                        int paletteIndex = 0;
                        for (int row = 0; row < rows; row++) {
                            for (int column = 0; column < columns; column++) {
                                // Stored tile numbers are shifted up by one, so a stored 0 becomes
                                // tile 1.
                                int tile = 1 + (data[dataPos++] & 0xff);
                                int tileAttr = 0;
                                if (tileBits != 0) {
                                    int bits = Engine.readBits(tileBits);
                                    // A cell with the skip bit is left unset and reads no palette
                                    // index bits.
                                    if ((tileFlags & 8) != 0 && (bits & skipBit) != 0) {
                                        continue;
                                    }
                                    if ((tileFlags & 2) != 0 && (bits & overlayBit) != 0) {
                                        tileAttr = 8;
                                    }
                                    // Flag 4 maps stream bit 2 to attribute 1 and stream bit 1 to
                                    // attribute 2.
                                    if ((tileFlags & 4) != 0) {
                                        if ((bits & 2) != 0) {
                                            tileAttr |= 1;
                                        }
                                        if ((bits & 1) != 0) {
                                            tileAttr |= 2;
                                        }
                                    }
                                }
                                // Without palette bits, the last index is reused. The index is
                                // offset by pointOffset into this layer's range of spritePacked.
                                if (paletteBits != 0) {
                                    paletteIndex = Engine.readBits(paletteBits);
                                }
                                Engine.setTile(spriteSlots[layerSlot], column, row, tile, tileAttr, pointOffset + paletteIndex);
                            }
                        }
                        // Later layers take palette entries after this layer's entries.
                        pointOffset += spriteData[base + 22];
                        Engine.setBitData((byte[]) null);
                        loaded = 1;
                    }
                    if (loaded == 0) {
                        freeLayers();
                        scriptBytes = null;
                        more = 0;
                        continue;
                    }
                    if ((layerFlags & 2) != 0 && spriteIndexes[slot] != baseImage) {
                        paletteSwap = 1;
                    }
                    // Tile flag 2 also loads the plain image into the next spriteIndexes entry.
                    if ((spriteData[slot * 26] & 2) != 0) {
                        spriteIndexes[slot + 1] = loadResource(imageId, -1, 0, null);
                        spriteImages[slot + 1] = (ImageSet) slotObjects[spriteIndexes[slot + 1]];
                    }
                    // A recolored image replaces the plain one, so the plain reference taken above
                    // is returned.
                    if (paletteSwap != 0) {
                        releaseResource(baseImage, 0);
                        spriteImages[slot] = null;
                    }
                    spriteData[slot * 26 + 17] = imageId;
                    // Reads sub-chunks up to the chunk end. The zone chunk is parsed, other
                    // sub-chunks are skipped by their size, and an end tag stops early.
                    while (pos < chunkEnd) {
                        int subTag = ((scriptBytes[pos + 3] & 0xff) << 24) + ((scriptBytes[pos + 2] & 0xff) << 16)
                                + ((scriptBytes[pos + 1] & 0xff) << 8) + (scriptBytes[pos] & 0xff);
                        int subSize = ((scriptBytes[pos + 4 + 3] & 0xff) << 24) + ((scriptBytes[pos + 4 + 2] & 0xff) << 16)
                                + ((scriptBytes[pos + 4 + 1] & 0xff) << 8) + (scriptBytes[pos + 4] & 0xff);
                        if (subTag == 1162757152) {
                            break;
                        }
                        // Zones: a short count, then per zone an int, four shorts doubled into
                        // left, top, right and bottom (right = left + 2 * width), and eight ints
                        // cut to shorts. enterScene reads bits 16-18 of the int to select item
                        // zones and its low 16 bits as the item row. A nonzero count sets layer
                        // flag 1.
                        if (subTag == 1515146821) {
                            int zonePos = pos;
                            byte[] zones = scriptBytes;
                            int zoneLayer = slot;
                            if (((zones[zonePos + 3] & 0xff) << 24) + ((zones[zonePos + 2] & 0xff) << 16)
                                    + ((zones[zonePos + 1] & 0xff) << 8) + (zones[zonePos] & 0xff) == 1515146821) {
                                zonePos += 8;
                                scriptCounts[zoneLayer] = (short) (((zones[zonePos + 1] & 0xff) << 8) + (zones[zonePos] & 0xff));
                                zonePos += 2;
                                if (scriptCounts[zoneLayer] != 0) {
                                    spriteData[zoneLayer * 26] |= 1;
                                    pointArrays[zoneLayer] = new int[scriptCounts[zoneLayer]];
                                    partArrays[zoneLayer] = new short[scriptCounts[zoneLayer] * 12];
                                    int zone = 0;
                                    int partPos = 0;
                                    int pointPos = 0;
                                    while (zone < scriptCounts[zoneLayer]) {
                                        int[] points = (int[]) pointArrays[zoneLayer];
                                        short[] parts = (short[]) partArrays[zoneLayer];
                                        points[pointPos] = ((zones[zonePos + 3] & 0xff) << 24) + ((zones[zonePos + 2] & 0xff) << 16)
                                                + ((zones[zonePos + 1] & 0xff) << 8) + (zones[zonePos] & 0xff);
                                        zonePos += 4;
                                        parts[partPos] = (short) ((short) (((zones[zonePos + 1] & 0xff) << 8) + (zones[zonePos] & 0xff))
                                                << 1);
                                        zonePos += 2;
                                        parts[partPos + 1] = (short) ((short) (((zones[zonePos + 1] & 0xff) << 8) + (zones[zonePos] & 0xff))
                                                << 1);
                                        zonePos += 2;
                                        parts[partPos + 2] = (short) (parts[partPos]
                                                + ((short) (((zones[zonePos + 1] & 0xff) << 8) + (zones[zonePos] & 0xff)) << 1));
                                        zonePos += 2;
                                        parts[partPos + 3] = (short) (parts[partPos + 1]
                                                + ((short) (((zones[zonePos + 1] & 0xff) << 8) + (zones[zonePos] & 0xff)) << 1));
                                        zonePos += 2;
                                        for (int field = 4; field < 12; field++) {
                                            parts[partPos + field] = (short) (((zones[zonePos + 3] & 0xff) << 24)
                                                    + ((zones[zonePos + 2] & 0xff) << 16) + ((zones[zonePos + 1] & 0xff) << 8)
                                                    + (zones[zonePos] & 0xff));
                                            zonePos += 4;
                                        }
                                        zone++;
                                        partPos += 12;
                                        pointPos++;
                                    }
                                }
                            }
                            // pos resumes where the zone parsing stopped rather than at pos +
                            // size.
                            pos = zonePos;
                            continue;
                        }
                        if (subTag == 1346458696) {
                            pos += subSize;
                            continue;
                        }
                        pos += subSize;
                    }
                    slot++;
                } else {
                    pos += tagSize;
                }
                // Saves the state, so the next pass, or a later call while scriptBytes is set,
                // continues at the next chunk.
                scriptPos = pos;
                scriptSaved = saved;
                scriptSlot = slot;
                more = 1;
            }
        } while (more != 0);
        // Lays out the layers with the current layout size once parsing ends.
        layoutLayers(0, 0, 51);
    }

    /**
     * Fits each layer's view into the layout and centers the shared content area. With several
     * layers, the content size is the layout size capped by the larger of each neighbouring pair;
     * a single layer is capped by its own size. Alignment codes 2, 5 and 7 measure x, y or both
     * from the far edge. Content 240 wide, a view of 100 and x 10 with code 2 give x 130.
     */
    public static void layoutLayers(int x, int y, int anchor) {
        if (spriteCount == 1) {
            firstIndex = -1;
            lastIndex = 0;
        } else {
            firstIndex = 0;
            lastIndex = spriteCount - 1;
        }
        int width = layoutWidth;
        int height = layoutHeight;
        if (firstIndex != -1) {
            for (int layer = 0; layer < spriteCount; layer++) {
                setCentered(layer, width, height);
            }
            for (int layer = 0; layer < spriteCount - 1; layer++) {
                width = Math.min(width, Math.max(spriteData[layer * 26 + 4], spriteData[26 * (layer + 1) + 4]));
                height = Math.min(height, Math.max(spriteData[layer * 26 + 5], spriteData[26 * (layer + 1) + 5]));
            }
        } else {
            setCentered(lastIndex, width, height);
            width = Math.min(width, spriteData[26 * lastIndex + 4]);
            height = Math.min(height, spriteData[26 * lastIndex + 5]);
        }
        int offsetX = layoutWidth - width >> 1;
        int offsetY = layoutHeight - height >> 1;
        centerOffsetX = offsetX;
        centerOffsetY = offsetY;
        contentWidth = width;
        contentHeight = height;
        int base = 0;
        int layer = 0;
        while (layer < spriteCount) {
            int align;
            if ((align = spriteData[base + 21]) == 5) {
                spriteData[base + 20] = contentHeight - spriteData[base + 20] - spriteData[base + 13];
            } else if (align == 7) {
                spriteData[base + 19] = contentWidth - spriteData[base + 19] - spriteData[base + 12];
                spriteData[base + 20] = contentHeight - spriteData[base + 20] - spriteData[base + 13];
            } else if (align == 2) {
                spriteData[base + 19] = contentWidth - spriteData[base + 19] - spriteData[base + 12];
            }
            layer++;
            base += 26;
        }
        // Margins left by narrower or shorter content set the border bits for drawBorder. A
        // 240-wide layout with 200 of content centered at 20 sets both the left and the right bit.
        layoutFlags &= ~0xf0;
        if (contentWidth < layoutWidth) {
            if (centerOffsetX > 0) {
                layoutFlags |= 0x80;
            }
            if (layoutWidth - contentWidth - centerOffsetX > 0) {
                layoutFlags |= 0x20;
            }
        }
        if (contentHeight < layoutHeight) {
            if (centerOffsetY > 0) {
                layoutFlags |= 0x10;
            }
            if (layoutHeight - contentHeight - centerOffsetY > 0) {
                layoutFlags |= 0x40;
            }
        }
    }

    /**
     * Loads the scene tables by fixed ids, allocates one 65-int scene record and the clip records,
     * and resets the layout to the full screen. screenWidth and screenHeight must be set first.
     */
    public static void loadSceneTables() {
        textBytes = Engine.loadBytes(70);
        textOffsets = Engine.loadBytes(71);
        layoutShorts = Engine.loadShorts(68);
        itemBytes = Engine.loadBytes(76);
        itemInts = Engine.loadInts(69);
        itemShorts = Engine.loadShorts(72);
        sceneSlots = 1;
        sceneState = new int[65 * sceneSlots];
        imageSlots = new int[2];
        for (int i = 0; i < imageSlots.length; i++) {
            imageSlots[i] = -1;
        }
        packedOffsets = new int[3];
        packedSizes = new int[3];
        resetClipStack();
        applyClipStack();
    }

    public static void freeSceneTables() {
        sceneState = null;
        imageSlots = null;
        textBytes = null;
        textOffsets = null;
        layoutShorts = null;
        itemBytes = null;
        itemInts = null;
        itemShorts = null;
        packedOffsets = null;
        packedSizes = null;
    }

    /**
     * Builds the scene for Game.level. It copies table row level * 35 into sceneState, loads the
     * scene image, background tile and layer pack, and loads the text. It then creates items: two
     * plain ones at 0 and 1, the optional soft-key buttons, then one per item zone.
     * loadSceneTables, the resource cache, fonts, setInputBuffer and initPointer must come first.
     */
    public static void enterScene(int[] params) {
        paramArray = params;
        lastPressed = -1;
        for (int i = 0; i < sceneState.length; i++) {
            sceneState[i] = 0;
        }
        baseOffset = Game.level * 35;
        for (int sceneSlot = 0; sceneSlot < sceneSlots; sceneSlot++) {
            int tableRow = (Game.level - sceneSlot) * 35;
            int colorRow = Game.level - sceneSlot << 1;
            int base = sceneSlot * 65;
            // Table fields are scattered over sceneState indexes. Index 8 is the table value times
            // 11. itemInts supplies index 9 (background color) and index 2 (flags).
            sceneState[base] = layoutShorts[tableRow];
            sceneState[base + 1] = layoutShorts[tableRow + 1];
            sceneState[base + 3] = layoutShorts[tableRow + 2];
            sceneState[base + 10] = layoutShorts[tableRow + 3];
            sceneState[base + 14] = layoutShorts[tableRow + 4];
            sceneState[base + 16] = layoutShorts[tableRow + 5];
            sceneState[base + 60] = layoutShorts[tableRow + 6];
            sceneState[base + 62] = layoutShorts[tableRow + 7];
            sceneState[base + 42] = layoutShorts[tableRow + 8];
            sceneState[base + 40] = layoutShorts[tableRow + 9];
            sceneState[base + 55] = layoutShorts[tableRow + 10];
            sceneState[base + 38] = layoutShorts[tableRow + 11];
            sceneState[base + 37] = layoutShorts[tableRow + 12];
            sceneState[base + 5] = layoutShorts[tableRow + 13];
            sceneState[base + 6] = layoutShorts[tableRow + 15];
            sceneState[base + 43] = layoutShorts[tableRow + 16];
            sceneState[base + 50] = layoutShorts[tableRow + 17];
            sceneState[base + 51] = layoutShorts[tableRow + 18];
            sceneState[base + 7] = layoutShorts[tableRow + 19];
            sceneState[base + 47] = layoutShorts[tableRow + 20];
            sceneState[base + 48] = layoutShorts[tableRow + 21];
            sceneState[base + 36] = layoutShorts[tableRow + 22];
            sceneState[base + 8] = layoutShorts[tableRow + 23] * 11;
            sceneState[base + 57] = layoutShorts[tableRow + 24];
            sceneState[base + 58] = layoutShorts[tableRow + 25];
            sceneState[base + 59] = layoutShorts[tableRow + 26];
            sceneState[base + 49] = layoutShorts[tableRow + 28];
            sceneState[base + 52] = layoutShorts[tableRow + 27];
            sceneState[base + 27] = layoutShorts[tableRow + 29];
            sceneState[base + 44] = layoutShorts[tableRow + 30];
            sceneState[base + 45] = layoutShorts[tableRow + 31];
            sceneState[base + 61] = layoutShorts[tableRow + 14];
            sceneState[base + 63] = layoutShorts[tableRow + 34];
            sceneState[base + 9] = itemInts[colorRow];
            sceneState[base + 2] = itemInts[colorRow + 1];
            // Indexes 4 and 64 start at 2; index 64 is the font that drawSceneText uses.
            sceneState[base + 4] = 2;
            sceneState[base + 64] = 2;
            sceneState[base + 53] = 0;
            // Flag 0x80 sets index 33 to 34 and flag 0x4000000 sets it to 0. Either flag sets
            // index 32 to 34 when text line index 6 is present.
            if ((sceneState[base + 2] & 0x80) != 0) {
                if (sceneState[base + 6] != -1) {
                    sceneState[base + 32] = 34;
                }
                sceneState[base + 33] = 34;
            } else if ((sceneState[base + 2] & 0x4000000) != 0) {
                if (sceneState[base + 6] != -1) {
                    sceneState[base + 32] = 34;
                }
                sceneState[base + 33] = 0;
            }
            if (sceneState[base + 7] != -1) {
                // The image is loaded only while its slot is empty. Flag 8 selects a PNG file and
                // adds the 116 that loadResource type 6 removes.
                if (imageSlots[sceneSlot] == -1) {
                    int type;
                    int imageId;
                    if ((sceneState[base + 2] & 8) != 0) {
                        type = 6;
                        imageId = sceneState[base + 7] + 116;
                    } else {
                        type = 0;
                        imageId = sceneState[base + 7];
                    }
                    imageSlots[sceneSlot] = loadResource(imageId, -1, type, "");
                }
                if ((sceneState[base + 36] & 1) != 0 && (sceneState[base + 36] & 4) == 0) {
                    sceneState[base + 32] = sceneState[base + 48];
                }
            }
            if (sceneState[base + 57] != -1) {
                // 背景图块占用第二个图像槽
                imageSlots[sceneSlot + 1] = loadResource(sceneState[base + 57], -1, 0, null);
            }
            // Each layer of a layer pack gets attribute bit 1 on its TileLayer and is scrolled to
            // the origin.
            if (sceneState[base + 63] != -1) {
                loadLayers(sceneState[base + 63]);
                for (int layer = 0; layer < spriteCount; layer++) {
                    spriteSlots[layer * 10].attributes[15] |= 1;
                    framePos(layer, 0, 0);
                }
                Stage.layerTick = 0;
            }
            // Bit 1 marks the scene active, and bit 8 asks for a full redraw.
            sceneState[base + 53] |= 9;
        }
        if (sceneState[10] != -1) {
            loadText(sceneState[10]);
            // The loaded lines become the scene text. Flag 0x2000000 keeps copies of template
            // lines for replaceInText.
            textLines = currentText;
            if ((sceneState[2] & 0x2000000) != 0) {
                backupText();
            }
        }
        applyClipStack();
        int buttonHeight = 0;
        // Items 0 and 1 are plain placeholders; drawScene draws the scene image through item 0.
        initItems(96);
        for (int i = 0; i < 2; i++) {
            addPlainItem();
        }
        // Soft-key buttons are drawn with a null Graphics so their height is known. With flag
        // 0x80, index 33 grows to the tallest button.
        if ((sceneState[2] & 0x40000) != 0) {
            if ((sceneState[3] & 0x3e) != 0) {
                (leftButton = (Button) addButton(43, paramArray)).draw(null, 4, 0, 0, null);
                buttonHeight = leftButton.height;
            }
            if ((sceneState[3] & 1) != 0) {
                (rightButton = (Button) addButton(4, paramArray)).draw(null, 4, 0, 0, null);
                if (buttonHeight < rightButton.height) {
                    buttonHeight = rightButton.height;
                }
            }
            if (sceneState[33] < buttonHeight && (sceneState[2] & 0x80) != 0) {
                sceneState[33] = buttonHeight;
            }
        }
        // Only zones whose int has bits 16-18 equal to 3 become items. Their low 16 bits index
        // rows of 7 in itemShorts.
        if (sceneState[63] != -1) {
            itemStart = itemCount + 1;
            int pointIndex = 0;
            int partIndex = 0;
            int zone = 0;
            int[] points = (int[]) pointArrays[lastIndex];
            short[] parts = (short[]) partArrays[lastIndex];
            while (zone < scriptCounts[lastIndex]) {
                if ((points[pointIndex] & 0x70000) != 196608) {
                    partIndex += 12;
                    pointIndex++;
                    zone++;
                    continue;
                }
                int itemId = points[pointIndex] & 0xffff;
                short left = parts[partIndex];
                short top = parts[partIndex + 1];
                short right = parts[partIndex + 2];
                short bottom = parts[partIndex + 3];
                int row = itemId * 7;
                short kind = itemShorts[row + 3];
                short value = itemShorts[row + 4];
                // The kind picks the item class: 4 a plain button, 9 a highlighted button, 10 a
                // two-text button, 5 and 6 typed items, 27 text. Any other kind becomes a plain
                // item that keeps the value. Highlighted buttons register tap areas when drawn.
                switch (kind) {
                    case 4: {
                        addButton(value, paramArray);
                        itemList[itemCount].highlighted = false;
                        break;
                    }
                    case 5: {
                        createItem(5);
                        itemList[itemCount].value = value;
                        break;
                    }
                    case 6: {
                        createItem(6);
                        itemList[itemCount].value = value;
                        break;
                    }
                    case 9: {
                        addButton(value, paramArray);
                        itemList[itemCount].highlighted = true;
                        break;
                    }
                    case 10: {
                        addDualButton(itemShorts[row + 5], value, paramArray);
                        itemList[itemCount].highlighted = true;
                        break;
                    }
                    case 27: {
                        addTextItem(value, paramArray);
                        break;
                    }
                    default:
                        addPlainItem().value = value;
                        break;
                }
                itemList[itemCount].dataIndex = itemId;
                // The zone's center is scaled from a 409 by 240 space to the screen. A zone
                // starting at 0 sticks to the left edge, and one reaching 409 to the right edge. A
                // zone reaching 600 vertically sticks to the bottom, and one with top 0 leaves y
                // unset. Left 100 and right 200 on a 240-wide screen give x = 150 * 240 / 409 =
                // 88.
                if (left == 0) {
                    itemList[itemCount].x = 0;
                } else if (right >= 409) {
                    itemList[itemCount].x = screenWidth;
                } else {
                    itemList[itemCount].x = (left + right >> 1) * screenWidth / 409;
                }
                if (top != 0) {
                    if (bottom >= 600) {
                        itemList[itemCount].y = screenHeight;
                    } else {
                        itemList[itemCount].y = (top + bottom >> 1) * screenHeight / 240;
                    }
                }
                zone++;
                partIndex += 12;
                pointIndex++;
            }
            // itemEnd is one past the last item built from zones.
            itemEnd = itemCount + 1;
        }
        if (sceneState[63] != -1) {
            Stage.selectColorSet(Stage.colorSet);
        }
        int colorId;
        // A color set fills paletteColors; the bytes of each color come in green, red, blue order.
        // Index 16 is clamped to the color count, with -1 meaning all colors, and copied into
        // index 41.
        if ((colorId = sceneState[40]) != -1) {
            int row = Stage.selectColorSet(colorId) * 22;
            byte colorCount;
            paletteColors = new int[colorCount = itemBytes[row]];
            int color = 0;
            int pos = row + 1;
            while (color < paletteColors.length) {
                paletteColors[color] = (itemBytes[pos + 1] & 0xff) << 16 | (itemBytes[pos] & 0xff) << 8 | itemBytes[pos + 2] & 0xff;
                color++;
                pos += 3;
            }
            if (sceneState[16] == -1) {
                sceneState[16] = colorCount;
            }
            if (sceneState[16] > colorCount) {
                sceneState[16] = colorCount;
            }
            sceneState[41] = sceneState[16];
        } else if ((sceneState[2] & 0x32000) != 0) {
            Stage.selectColorSet(-1);
        }
        // Clears Game.flags bit 0x1000000, which drawScene sets after drawing. updateScene leaves
        // a scene only once that bit is set again, so the new scene is drawn at least once.
        Game.flags &= 0xfeffffff;
        resetInput();
    }

    /**
     * Undoes enterScene. currentText is pointed at textLines first, so the identity check below
     * drops it along with the scene lines. Image slots are released as type 0, which frees type 6
     * files the same way. Finally it sets Game.flags bit 0x10.
     */
    public static void exitScene() {
        currentText = textLines;
        paletteColors = null;
        if (sceneState[63] != -1) {
            Stage.clear();
            freeLayers();
        }
        freeItems();
        leftButton = null;
        rightButton = null;
        if (textLines != null) {
            for (int i = 0; i < textLines.length; i++) {
                textLines[i] = null;
            }
            if (textLines == currentText) {
                currentText = null;
            }
            textLines = null;
        }
        if (imageSlots != null) {
            for (int i = 0; i < imageSlots.length; i++) {
                releaseResource(imageSlots[i], 0);
                imageSlots[i] = -1;
            }
        }
        freeTextBackup();
        Game.flags |= 0x10;
    }

    /**
     * Runs one tick of the active scene. Returns 0 while the scene stays, and 3 or 4 when it
     * leaves (4 when the next state is 13). Leaving needs a completed draw, which is Game.flags
     * bit 0x1000000, plus run bit 2 or 4. Run bit 0x40 holds the exit until both soft-key buttons
     * report settled.
     */
    public static int updateScene() {
        if (sceneState != null && (sceneState[53] & 1) != 0) {
            currentText = textLines;
            applyClipStack();
            if ((Game.flags & 0x1000000) != 0 && (sceneState[53] & 6) != 0) {
                if ((sceneState[53] & 0x40) != 0) {
                    sceneState[13] = updateItems();
                    if (!(leftButton != null && !leftButton.isSettled() || rightButton != null && !rightButton.isSettled())) {
                        sceneState[53] &= ~0x40;
                    }
                    return 0;
                }
                sceneState[53] &= ~1;
                if ((sceneState[53] & 2) != 0) {
                    Game.nextState = sceneState[0];
                } else {
                    Game.nextState = sceneState[1];
                }
                if (Game.nextState == 12) {
                    Game.flags |= 0x8000000;
                }
                Stage.onLeave();
                if (Game.nextState == 13) {
                    return 4;
                }
                return 3;
            }
            // A tap needs the press and the release on the same item. The press stores hoverItem,
            // and the release keeps pressedItem only if it matches.
            int releasedItem = -1;
            int pointerX = -1;
            short pointerY = -1;
            sceneState[13] = updateItems();
            int state;
            if (((state = inputState) & 2) != 0) {
                pointerX = inputSlots[1] >> 16;
                pointerY = (short) inputSlots[1];
                lastPressed = hoverItem;
            } else if ((state & 1) != 0) {
                releasedItem = pressedItem;
                if (lastPressed != releasedItem) {
                    releasedItem = -1;
                }
                pressedItem = -1;
            }
            int handled;
            // A tapped item whose row names a next scene sends the scene there through run bit 2
            // and ends the tick. Otherwise a tap on a soft-key button becomes the -6 or -7 action
            // that the key itself would give.
            if (releasedItem != -1) {
                if (sceneState[63] != -1 && activateItem(releasedItem)) {
                    sceneState[0] = nextSceneId;
                    sceneState[53] |= 2;
                    handled = 1;
                } else {
                    if ((sceneState[2] & 0x40000) != 0) {
                        int softKey = 1;
                        if (leftButton != null && releasedItem == leftButton.itemId) {
                            pendingAction = -6;
                        } else if (rightButton != null && releasedItem == rightButton.itemId) {
                            pendingAction = -7;
                        } else {
                            softKey = 0;
                        }
                        if (softKey != 0) {
                            actionPending = true;
                        }
                    }
                    Stage.handlePointer(releasedItem, pointerX, pointerY, false);
                    handled = 0;
                }
            } else {
                Stage.handlePointer(releasedItem, pointerX, pointerY, false);
                handled = 0;
            }
            if (handled != 0) {
                return 0;
            }
            if (sceneState[63] != -1) {
                Stage.update();
            }
            if (sceneState[63] != -1) {
                // Layer scenes scroll by 4 every tick.
                Stage.scrollTo(Stage.scrollPos += 4, 0);
            }
            int currentState = inputState;
            switch (GameMode.current) {
                case 10:
                    if ((currentState & 2) != 0) {
                        sceneState[53] |= 2;
                    }
                    break;
                default:
                    break;
            }
            if (itemStart == itemEnd) {
                resetHover();
            }
            // An open dialog takes the key action. Otherwise flag 0x8000 lets the game mode react.
            // Then -6 sets run bit 4 when sceneState[3] has bits 6, or run bit 2 when it has bits
            // 0x18. -7 or 8 set run bit 2 when bit 1 is set. Any key forces a redraw.
            if (sceneState != null && actionPending) {
                actionPending = false;
                if ((sceneState[53] & 0x10) != 0) {
                    dialogKey(0);
                } else {
                    if ((sceneState[2] & 0x8000) != 0) {
                        int action = pendingAction;
                        switch (GameMode.current) {
                            case 0:
                            case 1:
                            case 5:
                            case 10:
                                if (action == -6) {
                                    sceneState[53] |= 4;
                                }
                                break;
                            case 2:
                                if (action == -6 && Stage.popupCount > 0) {
                                    Stage.popupItem = 5;
                                    Stage.popupValue = 1;
                                    pendingAction = 0;
                                }
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9: {
                                Stage.handleMenuKeys(action == -7 || action == 8, action == -6, pendingAction == 2, pendingAction == 5);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    if (pendingAction == -6) {
                        if ((sceneState[3] & 6) != 0) {
                            sceneState[53] |= 4;
                        } else if ((sceneState[3] & 0x18) != 0) {
                            sceneState[53] |= 2;
                        }
                    } else if ((pendingAction == -7 || pendingAction == 8) && (sceneState[3] & 1) != 0) {
                        sceneState[53] |= 2;
                    }
                    markDirty(0);
                }
            }
            // Soft-key labels follow sceneState[3] through the same bits that created the buttons
            // in enterScene. A button is set up again and remeasured only when its text id
            // changes.
            if ((sceneState[2] & 0x40000) != 0) {
                lastTouchIndex = -1;
                lastHoverIndex = -1;
                if ((sceneState[3] & 1) != 0) {
                    lastHoverIndex = 4;
                }
                if ((sceneState[3] & 0xc) != 0) {
                    lastTouchIndex = 5;
                } else if ((sceneState[3] & 2) != 0) {
                    lastTouchIndex = 43;
                } else if ((sceneState[3] & 0x10) != 0) {
                    lastTouchIndex = 5;
                } else if ((sceneState[3] & 0x20) != 0) {
                    lastTouchIndex = 12;
                }
                if (lastHoverIndex != -1 && lastHoverIndex != rightButton.value) {
                    rightButton.setup(lastHoverIndex, paramArray);
                    rightButton.draw(null, 4, 0, 0, null);
                }
                if (lastTouchIndex != -1 && lastTouchIndex != leftButton.value) {
                    leftButton.setup(lastTouchIndex, paramArray);
                    leftButton.draw(null, 4, 0, 0, null);
                }
            }
            // Flag 0x800 counts index 8 down once per tick. At 0 it stays at 0 and, with flag
            // 0x1000, leaves forward. A table value of 3 becomes 33 ticks.
            if ((sceneState[2] & 0x800) != 0) {
                sceneState[8]--;
                if (sceneState[8] <= 0) {
                    sceneState[8] = 0;
                    if ((sceneState[2] & 0x1000) != 0) {
                        sceneState[53] |= 2;
                    }
                }
            }
            return 0;
        }
        return 0;
    }

    /**
     * Redraws the active scene when run bit 8 is set; otherwise it only updates flags. The drawing
     * order is: background color, tiled background, Stage layer below, items by depth 0 to 4,
     * scene image, text, Stage layer above, soft keys, overlay. The hit list is cleared first, so
     * the areas the buttons register this frame are the ones updateItems tests next.
     */
    public static void drawScene(Graphics graphics) {
        if (sceneState != null && (sceneState[53] & 1) != 0) {
            // Game.flags bit 0x40 forces a redraw of every scene slot.
            if ((Game.flags & 0x40) != 0) {
                markDirty(1);
            }
            currentText = textLines;
            if ((sceneState[53] & 8) != 0) {
                if ((sceneState[2] & 0x10) == 0) {
                    Painter.setColorRgb(graphics, sceneState[9] >> 16 & 0xff, sceneState[9] >> 8 & 0xff, sceneState[9] & 0xff);
                    Engine.drawClipped(graphics, layoutX, layoutY, layoutWidth, layoutHeight);
                }
                clearHitList(overlayQueue);
                if (sceneState[57] != -1) {
                    int areaWidth = layoutWidth;
                    int areaHeight = layoutHeight;
                    // The tile repeats from the layout origin and is clipped to the layout.
                    // Afterwards the clip is reset to the whole screen.
                    ImageSet tile = (ImageSet) slotObjects[imageSlots[1]];
                    int tileWidth = sceneState[58];
                    int tileHeight = sceneState[59];
                    int startX = layoutX;
                    int startY = layoutY;
                    int srcX = 0;
                    graphics.clipRect(startX, startY, areaWidth, areaHeight);
                    for (int y = startY; y < startY + areaHeight; y += tileHeight) {
                        for (int x = startX; x < startX + areaWidth; x += tileWidth) {
                            Painter.drawImageRegion(graphics, tile.images[0], srcX, 0, tileWidth, tileHeight, Engine.transformModes[0], x, y);
                        }
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                if ((sceneState[2] & 0x10000) != 0) {
                    Stage.drawLayer(graphics, true);
                }
                if (sceneState[63] != -1) {
                    for (int depth = 0; depth < 5; depth++) {
                        if (depth == 3) {
                            switch (GameMode.current) {
                                case 2: {
                                    int value = Stage.counters[1];
                                    // Game mode 2 centers a counter; a call with a null Graphics
                                    // measures the number's width first.
                                    int halfWidth = drawNumber(null, value, 0, 0, 6, -1, 2) >> 1;
                                    drawNumber(graphics, value, (layoutWidth >> 1) - halfWidth, 10, 6, -1, 2);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        for (int item = itemStart; item < itemEnd; item++) {
                            // An item draws on the pass whose depth matches its row. Highlighted
                            // buttons register tap areas only while no popup is open.
                            if (itemShorts[itemList[item].dataIndex * 7 + 6] == depth) {
                                switch (itemList[item].type) {
                                    case 9:
                                    case 10: {
                                        Button button = (Button) itemList[item];
                                        if (itemList[item].highlighted) {
                                            button.draw(graphics, 0, itemList[item].x, itemList[item].y, Stage.popupCount == 0 ? overlayQueue : null);
                                            break;
                                        }
                                        button.draw(graphics, 0, itemList[item].x, itemList[item].y, null);
                                        break;
                                    }
                                    case 27: {
                                        ((TextItem) itemList[item]).render(graphics, itemList[item].x, itemList[item].y);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                Stage.drawItemExtras(graphics, item);
                            }
                        }
                    }
                }
                if (sceneState[7] != -1) {
                    ImageSet image;
                    int width = (image = (ImageSet) slotObjects[imageSlots[0]]).images[0].getWidth();
                    int height = image.images[0].getHeight();
                    itemList[0].drawImage(graphics, 0, image, width, height, sceneState[36]);
                    int offset = 0;
                    int anchor = 0;
                    if ((sceneState[2] & 2) != 0) {
                        offset = 262144;
                        anchor = 3;
                    } else if ((sceneState[2] & 4) != 0) {
                        offset = 524288;
                        anchor = 12;
                    }
                    if (offset != 0) {
                        itemList[0].drawImage(graphics, offset, image, width, height, anchor);
                    }
                }
                if ((sceneState[2] & 0x10000000) == 0) {
                    drawSceneText(graphics);
                }
                if ((sceneState[2] & 0x10000000) != 0) {
                    drawSceneText(graphics);
                }
                if ((sceneState[2] & 0x20000) != 0) {
                    Stage.drawLayer(graphics, false);
                }
                // Soft keys draw only when flags 0x40000 and 0x80000 are both set. The right
                // button is centered on the right edge of the full-screen record, and the left
                // button sits half its width from x 0; both are at the bottom.
                if ((sceneState[2] & 0xc0000) == 786432) {
                    int right = packedSizes[0] >> 16;
                    short bottom = (short) packedSizes[0];
                    HitList hits = overlayQueue;
                    if (lastHoverIndex != -1) {
                        int buttonX = right - (rightButton.width >> 1);
                        rightButton.draw(graphics, 0, buttonX, bottom, hits);
                    }
                    if (lastTouchIndex != -1) {
                        int buttonX = leftButton.width >> 1;
                        leftButton.draw(graphics, 0, buttonX, bottom, hits);
                    }
                }
                // Without flag 0x20, the redraw bit is cleared and flag 0x10 is set, so later
                // frames skip the background fill. With flag 0x20, every frame redraws.
                if ((sceneState[2] & 0x20) == 0) {
                    sceneState[53] &= ~8;
                    sceneState[2] |= 0x10;
                }
                if (sceneState[63] != -1) {
                    Stage.drawOverlay(graphics);
                }
            }
            // Marks a completed draw, which updateScene requires before leaving. Flag 0x400 leaves
            // forward right after the first draw.
            Game.flags |= 0x1000000;
            if ((sceneState[2] & 0x400) != 0) {
                sceneState[53] |= 2;
                Game.flags |= 0x1000000;
            }
        }
    }

    /**
     * Draws text line sceneState[6] placed by the alignment code in index 43: 11 centered, 3
     * shifted by the layout width, 15 centered both ways. Then draws line sceneState[5] centered
     * near the bottom. Both use font sceneState[64].
     */
    private static void drawSceneText(Graphics graphics) {
        if (sceneState[6] != -1) {
            int width = textWidth(sceneState[64], currentText[sceneState[6]]);
            int x = sceneState[50];
            int y = sceneState[51];
            int anchor = 0;
            if (sceneState[43] == 11) {
                x += layoutWidth - width >> 1;
            } else if (sceneState[43] == 3) {
                x += layoutWidth;
            } else if (sceneState[43] == 15) {
                // The height for code 15 is rows * (font height + gap) - gap; 3 rows of height 12
                // with gap 2 give 40.
                int textHeight = drawTextBlock(null, sceneState[6], 0, 0, 0, 0x1000000 | layoutWidth, 0, sceneState[64])
                        * (fontHeight(sceneState[64]) + lineSpacing(sceneState[64])) - lineSpacing(sceneState[64]);
                x += layoutWidth >> 1;
                y += layoutHeight - textHeight >> 1;
                anchor = 11;
            }
            drawTextBlock(graphics, sceneState[6], x, y, anchor, 0x1000000 | layoutWidth, 0, sceneState[64]);
        }
        if (sceneState[5] >= 0) {
            int width = textWidth(sceneState[64], currentText[sceneState[5]]);
            int x = layoutWidth - width >> 1;
            int height = layoutHeight;
            // The bottom line sits one font height above the layout bottom, shifted by index 61.
            drawTextBlock(graphics, sceneState[5], x, height + sceneState[61] - fontHeight(sceneState[64]), 0,
                    0x1000000 | layoutWidth, 0, sceneState[64]);
        }
    }

    /**
     * Sets the redraw bit on every scene slot for mode 1, and only on slot 0 otherwise.
     */
    private static void markDirty(int mode) {
        int count = mode == 1 ? sceneSlots : 1;
        int slot = 0;
        int base = 0;
        while (slot < count) {
            sceneState[base + 53] |= 8;
            slot++;
            base += 65;
        }
    }

    /**
     * Runs the action of an item's row. Some row indexes change Stage state. Indexes 6 and 23, and
     * one branch of 406, leave the scene themselves and cancel the row's next scene. Returns true
     * when a next scene remains, storing it in nextSceneId and clearing hover. Otherwise it runs
     * the row's event, if there is one.
     */
    public static boolean activateItem(int item) {
        if (item == -1) {
            return false;
        }
        if (itemList[item].dataIndex == -1) {
            return false;
        }
        short nextScene = itemShorts[itemList[item].dataIndex * 7];
        short event = itemShorts[itemList[item].dataIndex * 7 + 1];
        int handled;
        if (itemList[item].dataIndex >= 0) {
            short param = itemShorts[itemList[item].dataIndex * 7 + 2];
            if (Stage.popupCount > 0) {
                Stage.popupItem = itemList[item].dataIndex;
            }
            switch (itemList[item].dataIndex) {
                case 1:
                    Stage.nextAction = 58;
                    Stage.actionParam = param;
                    handled = 0;
                    break;
                case 4:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    Stage.popupValue = param;
                    handled = 0;
                    break;
                case 5:
                    Stage.popupValue = param;
                    Stage.canSkip = false;
                    handled = 0;
                    break;
                case 6:
                case 23:
                    Stage.popupValue = param;
                    sceneState[53] |= 4;
                    handled = 1;
                    break;
                case 8: {
                    Stage.handleMenuKeys(false, false, true, false);
                    handled = 0;
                    break;
                }
                case 9: {
                    Stage.handleMenuKeys(false, false, false, true);
                    handled = 0;
                    break;
                }
                case 20:
                case 21:
                    Stage.popupValue = param;
                    handled = 0;
                    break;
                case 28:
                    Stage.actionParam = param;
                    handled = 0;
                    break;
                case 30:
                    Stage.popupValue = param;
                    Stage.canSkip = false;
                    handled = 0;
                    break;
                case 32:
                    Stage.menuMode = 14;
                    Stage.popupValue = param;
                    Stage.canSkip = false;
                    handled = 0;
                    break;
                case 35:
                    Stage.menuMode = 2;
                    Stage.popupValue = param;
                    handled = 0;
                    break;
                case 36:
                    Stage.menuMode = 3;
                    Stage.popupValue = param;
                    Stage.canSkip = false;
                    handled = 0;
                    break;
                case 37:
                    GameMode.flags |= 0x8000000;
                    handled = 0;
                    break;
                case 39:
                    Stage.popupValue = param;
                    handled = 0;
                    break;
                case 406:
                    if (Stage.hasFlag(0, 64)) {
                        if (Stage.hasFlag(0, 32)) {
                            sceneState[0] = 12;
                            sceneState[53] |= 2;
                            handled = 1;
                            break;
                        }
                        // Compares stats[6] * 111 with the little-endian int in saveData bytes 2
                        // to 5 to choose event 9 or event 4.
                        if (Stage.stats[6] * 111 <= ((Stage.saveData[5] & 0xff) << 24) + ((Stage.saveData[4] & 0xff) << 16)
                                + ((Stage.saveData[3] & 0xff) << 8) + (Stage.saveData[2] & 0xff)) {
                            Stage.runEvent(9);
                        } else {
                            Stage.runEvent(4);
                        }
                    }
                    handled = 0;
                    break;
                default:
                    handled = 0;
                    break;
            }
        } else {
            handled = 0;
        }
        if (handled != 0) {
            hoverItem = -1;
            nextScene = -1;
        }
        if (nextScene != -1) {
            nextSceneId = nextScene;
            hoverItem = -1;
            return true;
        }
        if (event != -1) {
            Stage.runEvent(event);
        }
        return false;
    }

    /**
     * Also allocates slotOwners, which initItems and resetSlotOwners write, so this must run
     * before them.
     */
    public static void setInputBuffer(int[] buffer) {
        inputBuffer = buffer;
        slotOwners = new byte[4];
    }

    public static void clearInputBuffer() {
        inputBuffer = null;
        slotOwners = null;
    }

    /**
     * Empties the item list, with room for capacity items and a hit list of the same capacity.
     */
    public static void initItems(int capacity) {
        itemCount = -1;
        itemList = new SceneItem[capacity];
        overlayQueue = new HitList(capacity);
        nextSceneId = -1;
        hoverItem = -1;
        pressedItem = -1;
        for (int i = 0; i < 4; i++) {
            slotOwners[i] = -1;
        }
    }

    public static void freeItems() {
        if (itemList != null) {
            for (int i = 0; i < itemList.length; i++) {
                if (itemList[i] != null) {
                    itemList[i].release();
                    itemList[i] = null;
                }
            }
            itemList = null;
        }
        releaseHitList(overlayQueue);
        overlayQueue = null;
        itemCount = -1;
    }

    public static void resetSlotOwners() {
        for (int i = 0; i < 4; i++) {
            slotOwners[i] = -1;
        }
    }

    private static SceneItem addPlainItem() {
        createItem(0);
        return itemList[itemCount];
    }

    public static SceneItem addSpriteItem() {
        createItem(8);
        return itemList[itemCount];
    }

    public static SceneItem addButton(int textId, int[] params) {
        createItem(9);
        ((Button) itemList[itemCount]).setup(textId, params);
        return itemList[itemCount];
    }

    public static SceneItem addDualButton(int firstId, int secondId, int[] params) {
        createItem(10);
        ((Button) itemList[itemCount]).setupPair(firstId, secondId, params);
        return itemList[itemCount];
    }

    public static SceneItem addTextItem(int textId, int[] params) {
        createItem(27);
        ((TextItem) itemList[itemCount]).init(textId, params);
        return itemList[itemCount];
    }

    /**
     * Appends an item at the next index and passes that index to the constructor. Types 9 to 12
     * become Buttons, 8 a SpriteItem, 27 a TextItem, and any other type a plain SceneItem. Returns
     * true.
     */
    private static boolean createItem(int type) {
        itemCount++;
        if (type != 9 && type != 10 && type != 11 && type != 12) {
            if (type == 8) {
                itemList[itemCount] = new SpriteItem(itemCount);
            } else if (type == 27) {
                itemList[itemCount] = new TextItem(itemCount);
            } else {
                itemList[itemCount] = new SceneItem(itemCount);
            }
        } else {
            itemList[itemCount] = new Button(itemCount);
        }
        itemList[itemCount].type = type;
        return true;
    }

    /**
     * Updates every item, then resolves the pointer against overlayQueue. A press sets hoverItem,
     * or -1 for a disabled item. A move sets prevHover. A release over the same item as the press
     * activates it. Returns the pointer state read at the start.
     */
    public static int updateItems() {
        for (int i = 0; i <= itemCount; i++) {
            itemList[i].update();
        }
        int state;
        if (((state = inputState) & 2) != 0) {
            int x = inputSlots[1] >> 16;
            short y = (short) inputSlots[1];
            if ((hoverItem = clipToROI(overlayQueue, x, y)) != -1) {
                hoverItem &= 0xffff;
                if (!itemList[hoverItem].isEnabled()) {
                    hoverItem = -1;
                } else {
                    prevHover = hoverItem;
                }
            }
        }
        if (hoverItem != -1) {
            if ((state & 4) != 0) {
                int x = inputSlots[2] >> 16;
                short y = (short) inputSlots[2];
                if ((prevHover = clipToROI(overlayQueue, x, y)) != -1) {
                    prevHover &= 0xffff;
                }
            }
            if ((state & 1) != 0) {
                int x = inputSlots[0] >> 16;
                short y = (short) inputSlots[0];
                if ((pressedItem = clipToROI(overlayQueue, x, y)) != -1) {
                    pressedItem &= 0xffff;
                    if (hoverItem == pressedItem) {
                        int group;
                        // Group -1 means no group. Group -2 deselects the leading run of buttons
                        // in the list. Any other group deselects its buttons when it has more than
                        // one member. Both loops stop at the first non-button they reach.
                        if ((group = itemList[pressedItem].group) != -1) {
                            if (group == -2) {
                                for (int i = 0; i <= itemCount
                                        && (itemList[i].type == 9 || itemList[i].type == 10 || itemList[i].type == 11 || itemList[i].type == 12); i++) {
                                    ((Button) itemList[i]).deselect();
                                }
                            } else {
                                int members = 0;
                                for (int i = 0; i <= itemCount; i++) {
                                    if (itemList[i].group == group) {
                                        members++;
                                    }
                                }
                                if (members > 1) {
                                    for (int i = 0; i <= itemCount; i++) {
                                        if (itemList[i].group == group) {
                                            if (itemList[i].type != 9 && itemList[i].type != 10 && itemList[i].type != 11
                                                    && itemList[i].type != 12) {
                                                break;
                                            }
                                            ((Button) itemList[i]).deselect();
                                        }
                                    }
                                }
                            }
                        }
                        itemList[hoverItem].activate();
                    }
                }
            }
        }
        return state;
    }

    public static void resetHover() {
        hoverItem = -1;
        pressedItem = -1;
        prevHover = -1;
    }

    /**
     * Prepares four font slots and loads the font table. loadFonts must follow before any text is
     * measured or drawn.
     */
    public static void initFonts() {
        glyphBytes = new Object[(glyphImages = new ImageSet[4]).length];
        digitBuffer = new char[10];
        drawnChars = 0;
        charLimit = 0;
        truncated = false;
        glyphTable = Engine.loadShorts(65);
        screenIndex = 0;
        Loader.init(0);
    }

    /** 每个字体 9 项；第 3 项不为 -1 时复用已有字体并换调色板 */
    public static void loadFonts() {
        // Table row per font: 0 image id, 1 data id, 2 source font or -1, 3 palette id, 4 space
        // width, 5 spacing, 6 line gap, 7 baseline, 8 descent.
        int row = 0;
        int font = 0;
        while (font < glyphImages.length) {
            fontDone: {
                if (glyphTable[row + 2] == -1) {
                    short imageId = glyphTable[row];
                    short dataId = glyphTable[row + 1];
                    short spaceWidth = glyphTable[row + 4];
                    short spacing = glyphTable[row + 5];
                    short lineGap = glyphTable[row + 6];
                    glyphImages[font] = Engine.loadImageSet(imageId);
                    ResourceData resource;
                    Engine.readInt(resource = Engine.openResource(dataId));
                    glyphBytes[font] = Engine.readByteArray(resource, resource.length - 4);
                    resource.data = null;
                    // Characters 32 and 215 get the table's space width.
                    setCharWidth(font, 32, spaceWidth);
                    setCharWidth(font, 215, spaceWidth);
                    byte[] data = (byte[]) glyphBytes[font];
                    glyphBase = 3 + ((data[2] & 0xff) << 2 << 1);
                    data[glyphBase + 2] = (byte) spacing;
                    byte[] lineData = (byte[]) glyphBytes[font];
                    glyphBase = 3 + ((lineData[2] & 0xff) << 2 << 1);
                    lineData[glyphBase + 3] = (byte) lineGap;
                } else {
                    // A derived font must name an earlier font and a palette, or it stays empty.
                    // It shares the source's glyph bytes, so the baseline and descent written next
                    // also change the source font.
                    if (glyphTable[row + 2] >= font || glyphTable[row + 3] < 0) {
                        break fontDone;
                    }
                    short source = glyphTable[row + 2];
                    short paletteId = glyphTable[row + 3];
                    glyphImages[font] = Engine.patchImages(glyphImages[source], loadPalette(paletteId));
                    glyphBytes[font] = glyphBytes[source];
                }
                short baseline = glyphTable[row + 7];
                byte[] data = (byte[]) glyphBytes[font];
                glyphBase = 3 + ((data[2] & 0xff) << 2 << 1);
                data[glyphBase + 5] = (byte) baseline;
                short descent = glyphTable[row + 8];
                byte[] descentData = (byte[]) glyphBytes[font];
                glyphBase = 3 + ((descentData[2] & 0xff) << 2 << 1);
                descentData[glyphBase + 4] = (byte) descent;
            }
            font++;
            row += 9;
        }
    }

    public static void freeFonts() {
        for (int i = 0; i < glyphImages.length; i++) {
            if (glyphImages[i] != null) {
                Engine.releaseImages(glyphImages[i]);
                glyphImages[i] = null;
            }
            if (glyphBytes[i] != null) {
                glyphBytes[i] = null;
            }
        }
        glyphImages = null;
        glyphBytes = null;
        digitBuffer = null;
        glyphTable = null;
    }

    /**
     * Splits the string on the pilcrow into currentText and returns the line count.
     */
    public static int loadText(int id) {
        return (currentText = Engine.split(Engine.loadString(id), String.valueOf('\u00b6'))).length;
    }

    /**
     * Sums advance plus spacing per character, adding spacing only for nonzero advances. '@'
     * escapes the next character: "@@" counts as one '@', any other pair counts as nothing, and a
     * lone final '@' counts as itself.
     */
    public static int textWidth(int font, String text) {
        byte[] data = (byte[]) glyphBytes[font];
        glyphBase = 3 + ((data[2] & 0xff) << 2 << 1);
        byte spacing = data[glyphBase + 2];
        int length = text.length();
        int width = 0;
        for (int i = 0; i < length; i++) {
            char ch;
            if ((ch = text.charAt(i)) == '@' && i + 1 < length) {
                i++;
                if ((ch = text.charAt(i)) != '@') {
                    continue;
                }
            }
            int charW = charWidth(font, ch);
            width += charW + (charW != 0 ? spacing : (byte) 0);
        }
        return width;
    }

    /**
     * Header height minus descent.
     */
    public static int fontHeight(int font) {
        byte[] data = (byte[]) glyphBytes[font];
        glyphBase = 3 + ((data[2] & 0xff) << 2 << 1);
        return (data[glyphBase + 1] & 0xff) - (data[glyphBase + 4] & 0xff);
    }

    public static int menuFontSpacing() {
        byte[] data = (byte[]) glyphBytes[3];
        glyphBase = 3 + ((data[2] & 0xff) << 2 << 1);
        return data[glyphBase + 2];
    }

    public static int lineSpacing(int font) {
        byte[] data = (byte[]) glyphBytes[font];
        glyphBase = 3 + ((data[2] & 0xff) << 2 << 1);
        return data[glyphBase + 3];
    }

    public static int fontBaseline(int font) {
        byte[] data = (byte[]) glyphBytes[font];
        glyphBase = 3 + ((data[2] & 0xff) << 2 << 1);
        return data[glyphBase + 5] & 0xff;
    }

    /**
     * Codes 191 and 96 trade glyph entries, as in drawChar and setCharWidth. The width is the
     * second short of the character's 4-byte entry.
     */
    private static int charWidth(int font, int ch) {
        byte[] data = (byte[]) glyphBytes[font];
        glyphBase = 3 + ((data[2] & 0xff) << 2 << 1);
        if (ch == 191) {
            ch = 96;
        } else if (ch == 96) {
            ch = 191;
        }
        return (short) (((data[glyphBase + 6 + (ch << 2) + 2 + 1] & 0xff) << 8) + (data[glyphBase + 6 + (ch << 2) + 2] & 0xff));
    }

    private static void setCharWidth(int font, int ch, int width) {
        byte[] data = (byte[]) glyphBytes[font];
        glyphBase = 3 + ((data[2] & 0xff) << 2 << 1);
        if (ch == 191) {
            ch = 96;
        } else if (ch == 96) {
            ch = 191;
        }
        int entry = glyphBase + 6 + (ch << 2) + 2;
        short value = (short) width;
        data[entry + 1] = (byte) (value >> 8);
        data[entry] = (byte) value;
    }

    /**
     * Keeps a separate String copy of every line containing '~'. replaceInText tells an untouched
     * template line from a replaced one by comparing identity with this copy.
     */
    public static void backupText() {
        plainText = new String[currentText.length];
        for (int i = 0; i < currentText.length; i++) {
            if (currentText[i].indexOf(126) != -1) {
                plainText[i] = new String(currentText[i]);
            }
        }
    }

    public static void freeTextBackup() {
        if (plainText != null) {
            for (int i = 0; i < plainText.length; i++) {
                plainText[i] = null;
            }
            plainText = null;
        }
    }

    /**
     * Replaces token in the first line that contains it, using the first length characters of
     * text, or number when text is null. Returns that line's index, or -1; later lines are left as
     * they are.
     */
    public static int replaceInText(String token, int number, String text, int length) {
        int found = -1;
        String replacement;
        if (text != null) {
            replacement = text.substring(0, length);
        } else {
            replacement = String.valueOf(number);
        }
        int count = currentText.length;
        int line = 0;
        while (line < count) {
            String replaced;
            if ((replaced = Engine.replaceToken(currentText[line], token, replacement)) == null) {
                line++;
                continue;
            }
            if (plainText == null) {
                currentText[line] = null;
            } else if (currentText[line] != plainText[line]) {
                currentText[line] = null;
            }
            currentText[line] = replaced;
            found = line;
            break;
        }
        return found;
    }

    /**
     * Draws one glyph at the layout-relative position and returns the next x. A character with no
     * advance draws nothing and does not move x. Spaces, the multiplication sign and the pilcrow
     * move x without counting. Other characters count toward drawnChars and are skipped once
     * charLimit is reached, which sets truncated, but they still move x. The source width used is
     * the advance.
     */
    public static int drawChar(Graphics graphics, char ch, int x, int y, int font, boolean reset) {
        if (ch == '\u00bf') {
            ch = '`';
        } else if (ch == '`') {
            ch = '\u00bf';
        }
        byte[] data = (byte[]) glyphBytes[font];
        int entry = (glyphBase = 3 + ((data[2] & 0xff) << 2 << 1)) + 6 + ((ch & 0xff) << 2);
        short module = (short) (((data[entry + 1] & 0xff) << 8) + (data[entry] & 0xff));
        short advance = (short) (((data[entry + 2 + 1] & 0xff) << 8) + (data[entry + 2] & 0xff));
        if (reset) {
            drawnChars = 0;
            charLimit = 0;
        }
        if (advance > 0) {
            if (ch > ' ' && ch != '\u00d7' && ch != '\u00b6' && graphics != null) {
                if (charLimit != 0 && drawnChars >= charLimit) {
                    truncated = true;
                } else {
                    int modulePos = 3 + (module << 2 << 1);
                    int srcX = (short) (((data[modulePos + 1] & 0xff) << 8) + (data[modulePos] & 0xff)) << 1;
                    int srcY = (short) (((data[modulePos + 2 + 1] & 0xff) << 8) + (data[modulePos + 2] & 0xff)) << 1;
                    int srcHeight = (short) (((data[modulePos + 6 + 1] & 0xff) << 8) + (data[modulePos + 6] & 0xff)) << 1;
                    Painter.drawImageRegion(graphics, glyphImages[font].images[0], srcX, srcY, advance, srcHeight,
                            Engine.transformModes[0], layoutX + x, layoutY + y);
                }
                drawnChars++;
            }
            x += advance + data[glyphBase + 2];
        }
        return x;
    }

    /**
     * Draws count characters from start, skipping '$' and '~' and handling '@' escapes as
     * textWidth does. truncated is reset first, so it reflects only this run.
     */
    private static int drawSubstring(Graphics graphics, String text, int start, int count, int x, int y, int font) {
        int end = count + start;
        truncated = false;
        for (; start < end; start++) {
            char ch;
            if ((ch = text.charAt(start)) != '$' && ch != '~') {
                if (ch == '@' && start + 1 < end) {
                    start++;
                    if ((ch = text.charAt(start)) != '@') {
                        continue;
                    }
                }
                x = drawChar(graphics, ch, x, y, font, false);
            }
        }
        return x;
    }

    /**
     * 绘制一段文本，按宽度自动换行；graphics 为 null 时返回行数。
     * layout：高 8 位为行数上限，次 8 位为最多绘制行数，低 16 位为最大宽度。
     */
    public static int drawTextBlock(Graphics graphics, int line, int x, int y, int anchor, int layout, int skipLines, int font) {
        // 0x1000000 | 240 draws one source line with no row cap, wrapped at 240 pixels. A
        // lineLimit of 0, or one reaching past the end, runs to the last line.
        int lineLimit = layout >> 24;
        int maxLines = layout >> 16 & 0xff;
        int maxWidth = layout & 0xffff;
        byte[] data = (byte[]) glyphBytes[font];
        glyphBase = 3 + ((data[2] & 0xff) << 2 << 1);
        int height = fontHeight(font);
        int lastLine;
        if (lineLimit > 0 && line + lineLimit <= currentText.length) {
            lastLine = lineLimit + line;
        } else {
            lastLine = currentText.length;
        }
        byte gap = data[glyphBase + 3];
        int length = currentText[line].length();
        int rowCount = 0;
        int endX;
        if (maxWidth != 0) {
            // Each row ends at the last space before the width reaches maxWidth, or at a pilcrow.
            // The next row starts two past breakIndex, which drops the space or the pilcrow. If no
            // space came before the overflow, the rest of the source line stays on one row.
            lines: while (true) {
                int start = 0;
                endX = x;
                int hasText;
                // An empty line advances y by one row when drawn and counts as a row.
                if (length == 0) {
                    if (graphics != null && (lastLine == 0 || lastLine != 0 && rowCount >= skipLines)) {
                        y += height + gap;
                        if (lastLine != 0 && maxLines != 0 && --maxLines <= 0) {
                            if ((anchor >> 16 & 0xff) == 0) {
                                return y;
                            }
                            return x;
                        }
                        hasText = 0;
                    } else {
                        hasText = 0;
                    }
                } else {
                    hasText = 1;
                }
                while (true) {
                    if (hasText != 0) {
                        if (start < length) {
                            int drawY = y;
                            int width = 0;
                            int breakWidth = 0;
                            endX = 0;
                            int breakIndex = start;
                            int index;
                            for (index = start; index < length; index++) {
                                char ch;
                                if ((ch = currentText[line].charAt(index)) != '$' && ch != '~') {
                                    if (ch == '@' && index + 1 < length) {
                                        index++;
                                        if ((ch = currentText[line].charAt(index)) == '@') {
                                            width += charWidth(font, ch) + data[glyphBase + 2];
                                        }
                                    } else {
                                        if (ch == '\u00b6') {
                                            breakIndex = index - 1;
                                            breakWidth = width;
                                            break;
                                        }
                                        if (ch == ' ') {
                                            breakWidth = width;
                                            breakIndex = index - 1;
                                        }
                                        width += charWidth(font, ch) + data[glyphBase + 2];
                                    }
                                    if (width >= maxWidth) {
                                        if (breakIndex == start) {
                                            index++;
                                            for (; index < length; index++) {
                                                width += charWidth(font, currentText[line].charAt(index));
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            if (index >= length) {
                                breakIndex = length - 1;
                                breakWidth = width;
                            } else if (breakIndex == start) {
                                breakIndex = index + 1;
                                breakWidth = width;
                            }
                            // Rows before skipLines are measured but not drawn, so drawing can
                            // start part-way down. maxLines stops after that many drawn rows.
                            if (graphics != null && (lastLine == 0 || lastLine != 0 && rowCount >= skipLines)) {
                                int count = breakIndex - start + 1;
                                int drawX = x;
                                // Anchor 3 right-aligns within maxWidth, and 11 centers on x. 15
                                // centers on x and falls through to 13, which centers vertically
                                // on y.
                                switch (anchor & 0xff) {
                                    case 3:
                                        drawX = x + maxWidth - breakWidth;
                                        break;
                                    case 11:
                                        drawX = x - (breakWidth >> 1);
                                        break;
                                    case 15:
                                        drawX = x - (breakWidth >> 1);
                                    case 13:
                                        drawY = y - (height + gap >> 1);
                                        break;
                                    default:
                                        break;
                                }
                                endX = drawSubstring(graphics, currentText[line], start, count, drawX, drawY, font);
                                y += height + gap;
                                // When drawing stops early, anchor bits 16-23 pick the return
                                // value: 0 gives the next y, anything else the end x of the row.
                                if (lastLine != 0 && maxLines != 0 && --maxLines <= 0) {
                                    if ((anchor >> 16 & 0xff) == 0) {
                                        return y;
                                    }
                                    return endX;
                                }
                            }
                            start = breakIndex + 2;
                            hasText = 0;
                            continue;
                        }
                        if (++line < lastLine) {
                            if (currentText[line] == null) {
                                length = 0;
                                break;
                            }
                            length = currentText[line].length();
                            break;
                        }
                        break lines;
                    }
                    rowCount++;
                    hasText = 1;
                }
            }
        } else {
            // Without a width limit the line is drawn unwrapped with the same anchors; measuring
            // this way returns 0 rows.
            endX = x;
            int width = textWidth(font, currentText[line]);
            switch (anchor & 0xff) {
                case 11:
                    x -= width >> 1;
                    break;
                case 15:
                    x -= width >> 1;
                case 13:
                    y -= height >> 1;
                    break;
                default:
                    break;
            }
            if (graphics != null) {
                endX = drawSubstring(graphics, currentText[line], 0, length, x, y, font);
            }
            y += height + gap;
        }
        // With a Graphics the result is the next y or the end x; without one it is the row count.
        if (graphics != null) {
            if ((anchor >> 16 & 0xff) == 0) {
                return y;
            }
            return endX;
        }
        return rowCount;
    }

    /** width 为 -2 时只返回字符数，为 -1 时不居中 */
    public static int drawNumber(Graphics graphics, int value, int x, int y, int digits, int width, int font) {
        // Digits go into digitBuffer least significant first, followed by zero padding and then
        // the sign, and are drawn in reverse. digits includes the sign, and the total stays within
        // 10 characters. -42 with digits 4 stores 2, 4, 0, - and draws -042.
        int count = 0;
        int negative = 0;
        int drawX = x + layoutX;
        int drawY = y + layoutY;
        if (value < 0) {
            negative = 1;
            value = -value;
        }
        if (value == 0) {
            digitBuffer[count++] = '0';
        } else {
            for (; value > 0; value /= 10) {
                digitBuffer[count++] = (char) (48 + value % 10);
            }
        }
        if (digits > 0 && digits - count - negative > 0) {
            int padding = Math.min(digits - count - negative, 10 - count - negative);
            for (int i = 0; i < padding; i++) {
                digitBuffer[count++] = '0';
            }
        }
        if (negative != 0) {
            digitBuffer[count++] = '-';
        }
        if (width == -2) {
            return count;
        }
        byte[] data = (byte[]) glyphBytes[font];
        glyphBase = 3 + ((data[2] & 0xff) << 2 << 1);
        // A width other than -1 centers the number in that width, measured by glyph advances.
        if (width != -1) {
            int total = 0;
            int i = count;
            while (--i >= 0) {
                char ch = digitBuffer[i];
                int entry = glyphBase + 6 + (ch << 2);
                short advance;
                if ((advance = (short) (((data[entry + 2 + 1] & 0xff) << 8) + (data[entry + 2] & 0xff))) != 0) {
                    total += advance + data[glyphBase + 2];
                }
            }
            drawX += width - total >> 1;
        }
        if (graphics != null) {
            while (--count >= 0) {
                char ch = digitBuffer[count];
                int entry = glyphBase + 6 + (ch << 2);
                short module = (short) (((data[entry + 1] & 0xff) << 8) + (data[entry] & 0xff));
                short advance;
                if ((advance = (short) (((data[entry + 2 + 1] & 0xff) << 8) + (data[entry + 2] & 0xff))) != 0) {
                    int modulePos = 3 + (module << 2 << 1);
                    int srcX = (short) (((data[modulePos + 1] & 0xff) << 8) + (data[modulePos] & 0xff)) << 1;
                    int srcY = (short) (((data[modulePos + 2 + 1] & 0xff) << 8) + (data[modulePos + 2] & 0xff)) << 1;
                    int srcWidth = (short) (((data[modulePos + 4 + 1] & 0xff) << 8) + (data[modulePos + 4] & 0xff)) << 1;
                    int srcHeight = (short) (((data[modulePos + 6 + 1] & 0xff) << 8) + (data[modulePos + 6] & 0xff)) << 1;
                    Painter.drawImageRegion(graphics, glyphImages[font].images[0], srcX, srcY, srcWidth, srcHeight,
                            Engine.transformModes[0], drawX, drawY);
                    drawX += advance + data[glyphBase + 2];
                }
            }
        } else {
            // Measuring without a Graphics still advances x, so a call at x 0 with width -1
            // returns the number's width; drawScene relies on this.
            while (--count >= 0) {
                char ch = digitBuffer[count];
                int entry = glyphBase + 6 + (ch << 2);
                short advance;
                if ((advance = (short) (((data[entry + 2 + 1] & 0xff) << 8) + (data[entry + 2] & 0xff))) != 0) {
                    drawX += advance + data[glyphBase + 2];
                }
            }
        }
        // The result is relative to the layout.
        return drawX - layoutX;
    }

    /**
     * Starts a dialog in state 30 with the menu font (font 3). It runs updateDialog once, which
     * loads the text and counts the pages.
     */
    public static void openDialog(int textId) {
        menuFontIndex = 3;
        lineHeight = fontHeight(3) - 3;
        dialogTextId = textId;
        dialogState = 30;
        dialogFlags = 16;
        dialogFlags = 16;
        drawnChars = 0;
        pageFlag = 1;
        truncated = true;
        dialogCounter = 0;
        dialogLastLine = -1;
        dialogPage = 0;
        if (dialogState != 30 && dialogState != 35) {
            dialogPageCount = drawDialog(null, 0, 0, 0, false);
        }
        updateDialog();
    }

    /**
     * Clears the dialog lines, and also drops currentText when it points at them.
     */
    public static void freeDialogText() {
        if (savedText != null) {
            for (int i = 0; i < savedText.length; i++) {
                savedText[i] = null;
            }
            if (savedText == currentText) {
                currentText = null;
            }
            savedText = null;
        }
    }

    /**
     * Accepts keys only in state 34: -7 or 8 go to the next page, and -6 skips.
     */
    public static boolean dialogKey(int key) {
        if (dialogState != 34) {
            return false;
        }
        return dialogInput(key == -7 || key == 8, key == -6);
    }

    /**
     * A first next clears pageFlag, so the whole page draws. A second next, with pageFlag at 0,
     * advances the page, sets pageFlag again and returns true. Skip jumps past the last page,
     * moves to state 35 and leaves -7 pending.
     */
    public static boolean dialogInput(boolean next, boolean skip) {
        if (next) {
            if (pageFlag == 0) {
                pageFlag = 1;
                dialogPage++;
                return true;
            }
            pageFlag = 0;
        } else if (skip) {
            dialogPage = dialogPageCount;
            dialogState = 35;
            pendingAction = -7;
        }
        return false;
    }

    /**
     * Steps the dialog state and returns true once the dialog has closed. currentText is pointed
     * at the dialog lines first. State 30 loads the text and counts pages, 32 moves to 34, 34
     * moves to 35 after the last page, and 35 frees the text and resets input.
     */
    public static boolean updateDialog() {
        currentText = savedText;
        switch (dialogState) {
            case 30: {
                loadText(dialogTextId);
                savedText = currentText;
                dialogPage = 0;
                dialogPageCount = drawDialog(null, 0, 0, 0, false);
                dialogFlags |= 3;
                dialogState = 31;
                break;
            }
            case 32:
                dialogState = 34;
                break;
            case 34:
                if (dialogPage >= dialogPageCount) {
                    dialogState = 35;
                }
                break;
            case 35:
                freeDialogText();
                resetInput();
                return true;
            default:
                break;
        }
        return false;
    }

    /** 每页 3 行；graphics 为 null 时返回页数 */
    public static int drawDialog(Graphics graphics, int x, int y, int page, boolean measure) {
        // Rows wrap at lineWidthLimit in the menu font and are grouped three to a page; row counts
        // pages. Text starts 8 to the right of and 4 above the given point, and each row moves
        // lineHeight down. A lastLine of -1 means every line.
        int lastLine = dialogLastLine;
        int textY = y - 4;
        int textX = x + 8;
        drawnChars = 0;
        // pageFlag doubles as the character limit; at 1, only the first visible character of the
        // page draws.
        charLimit = pageFlag;
        byte[] data = (byte[]) glyphBytes[menuFontIndex];
        glyphBase = 3 + ((data[2] & 0xff) << 2 << 1);
        byte spacing = data[glyphBase + 2];
        int line = 0;
        int endLine = lastLine == -1 ? -1 : lastLine - 1;
        int cut = 0;
        int pageDone = 0;
        int row = 0;
        int rowInPage = 0;
        int pageBreak = 0;
        do {
            int length = currentText[line].length();
            int start = 0;
            while (start < length) {
                pageDone = 0;
                int end = start - 1;
                int width = 0;
                int index;
                for (index = start; index < length; index++) {
                    // '@' ends the page when the page already has rows. The same text is then
                    // scanned again on a fresh page, where the '@' and the character after it are
                    // skipped.
                    if (currentText[line].charAt(index) == '@') {
                        index++;
                        if (rowInPage > 0) {
                            pageBreak = 1;
                            break;
                        }
                        lineBreakFlag = 0;
                    } else {
                        if (currentText[line].charAt(index) == ' ') {
                            end = index - 1;
                        }
                        int charW = charWidth(menuFontIndex, currentText[line].charAt(index)) + spacing;
                        // A character that would reach lineWidthLimit ends the row; width holds
                        // the row's total so far.
                        if (width + charW >= lineWidthLimit) {
                            break;
                        }
                        width += charW;
                    }
                }
                if (index >= length) {
                    end = length - 1;
                } else if (end < start) {
                    // No space to break at: the row ends before the character that did not fit,
                    // and holds at least one.
                    end = Math.max(index, start + 1) - 1;
                }
                if (pageBreak == 0) {
                    // Only rows of the requested page are drawn, and any truncation there marks
                    // the page as cut.
                    if (graphics != null && row == page) {
                        drawSubstring(graphics, currentText[line], start, end - start + 1, textX, textY, menuFontIndex);
                        if (truncated) {
                            cut = 1;
                        }
                        textY += lineHeight;
                    }
                    start = end + 1;
                    // The space at a break is skipped.
                    if (start < length && currentText[line].charAt(start) == ' ') {
                        start++;
                    }
                }
                // Three rows or a forced break finish a page. With a Graphics or measure set, the
                // scan stops once the requested page is done.
                if (++rowInPage < 3 && pageBreak == 0) {
                    continue;
                }
                rowInPage = 0;
                pageBreak = 0;
                pageDone = 1;
                row++;
                if ((graphics != null || measure) && row > page) {
                    break;
                }
            }
            if ((graphics != null || measure) && row > page) {
                break;
            }
            line++;
        } while (endLine == -1 && line < currentText.length || endLine != -1 && line <= endLine);
        // A page drawn without truncation clears pageFlag, so the next draw shows it whole.
        if (graphics != null && cut == 0) {
            pageFlag = 0;
        }
        // A partly filled last page still counts as a page.
        if (pageDone == 0) {
            row++;
        }
        drawnChars = 0;
        charLimit = 0;
        // Returns the page count when measuring and the final y when drawing.
        return graphics == null ? row : textY;
    }
}
