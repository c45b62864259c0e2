package com.CytaVo;

import javax.microedition.lcdui.Graphics;

// Central rendering engine: manages the ShortBuffer command queue, viewport,
// tile layer drawing, sprite frame blitting, resource slot pool, and level state.
public final class GameRenderer {

  // Slot 0 of screenBuffer holds the viewport origin, slot 0 of colorBuffer its size (both packed x<<16|y)
  private static int[] screenBuffer;
  static int[] colorBuffer;
  /**
   * Only updateViewport touches this here, and it sets it to 0.
   */
  public static int frameCounter;
  public static int screenWidth;      // Full screen width (pixels)
  public static int screenHeight;     // Full screen height (pixels)
  public static int viewWidth;        // Current viewport width
  public static int viewHeight;       // Current viewport height
  public static int offsetX;          // Viewport X offset from left edge
  public static int offsetY;          // Viewport Y offset from top edge
  /**
   * applyLayout sets the border bits: 0x80 for the left bar, 0x20 for the right, 0x10 for the top
   * and 0x40 for the bottom. drawOverlay fills only the bars whose bit is set.
   */
  private static int overlayFlags;    // Low bits reset by setViewport, 0xf0 bits select the border bars to fill
  // Bounding box of the last drawn sprite frame (set by drawTileObject)
  public static int hitMinX;
  public static int hitMinY;
  public static int hitMaxX;
  public static int hitMaxY;
  public static int menuState;
  public static boolean actionPending; // Set when a key was pressed
  public static int lastKey;          // Last key code reported by handleKeyPress
  public static int cursorX;
  public static int cursorY;
  public static int tickCount;
  public static int scrollX;
  public static int scrollY;
  public static int selectedItem;     // Sprite id shown in the left soft-key widget (-1 = none)
  public static int hoverItem;        // Sprite id shown in the right soft-key widget (-1 = none)
  private static boolean keyQueued;   // True if releasedKeys has new events
  private static boolean repeatActive; // True if any key repeat counter is running
  public static int heldKeys;         // Bitmask of currently held keys
  private static int releasedKeys;    // Bitmask of keys released this frame
  // Repeat counters for the four direction slots
  protected static int[] keyRepeatCounters;
  // Resource slot pool (300 slots)
  private static int[] slotIds;         // Resource key for each slot, or -1
  /**
   * While bit 0 of slotFlags is set, findSlot does not raise the count and releaseResource refuses
   * to lower it, so a locked slot keeps its count and is not freed.
   */
  private static int[] slotRefCounts;   // Reference count per slot
  public static Object[] slotObjects;   // Loaded object per slot
  protected static byte[] slotFlags;    // Per-slot flags (bit 0 = locked)
  // Level loading state
  private static int layerCount;
  private static int tileCount;
  /**
   * Record fields, offset from layer*26: [0] layer flags (1 = has zones, 2 and 4 copied from the
   * map flags), [1] cols, [2] rows, [3] cell count, [4]/[5] full pixel size, [6]/[7] tile size,
   * [8]/[9] maximum scroll, [10]/[11] current scroll, [12]/[13] visible size, [17] image id,
   * [19]/[20] position, [21] anchor, [22] variant count, [23] map id minus 61, [24..] map palettes
   * and [25..] chunk palettes.
   */
  public static int[] layerData;        // 26 ints per layer
  /**
   * Only index layer*10 is filled, by loadLevel; moveLayer and enterScreen read that same entry.
   */
  public static TileLayer[] layers;     // 10 entries per layer
  private static ImageSet[] tileImages;
  private static int[] layerImageIds;
  /**
   * Indexed by tileOffset plus the variant number, so the entries of consecutive layers follow one
   * another.
   */
  private static int[] tileFlagTable;   // Each int: high 16 bits and low 16 bits of a tile flag pair
  public static int currentLevelId;
  private static byte[] levelBytes;     // Raw level file bytes
  private static int levelReadPos;
  private static int savedReadPos;
  private static int savedLayerIndex;
  /**
   * Advanced by each layer's variant count after its tiles are set, so a later layer's variant
   * numbers point past the earlier layer's entries.
   */
  private static int tileOffset;        // Running tile index accumulator across layers
  /**
   * applyLayout sets this to 0, with lastLayoutLayer = layerCount - 1, when several layers are
   * loaded. enterScreen reads zones only from lastLayoutLayer.
   */
  private static int firstLayoutLayer;  // -1 when only one layer is laid out
  private static int lastLayoutLayer;

  // Layout of the visible play area inside the viewport
  public static int layoutOffsetX;
  public static int layoutOffsetY;
  private static int layoutWidth;
  private static int layoutHeight;

  public static int[] objectFrames;      // Zone count per layer
  public static Object[] layerExtras;    // int[] per layer: zone ids
  public static Object[] layerTileSets;  // short[] per layer: 12 shorts per zone

  public static byte[] sprBytes;
  public static byte[] sprDataBytes;
  /**
   * The definition of screen s starts at s*35. enterScreen copies these fields into gameVars in a
   * fixed order.
   */
  public static short[] sprShorts;       // Screen definitions, 35 shorts per screen
  private static byte[] animBytes;       // Palette records, 22 bytes each
  private static int[] animInts;
  public static short[] objectTypeTable; // Object type records, 7 shorts each
  private static int[] textureRefs;
  public static int[] paletteData;
  /**
   * Word 53 holds the run state: 1 active, 2 leave to gameVars[0], 4 leave to gameVars[1], 8
   * redraw pending, 0x10 keys go to the dialog, 0x40 wait for the widgets. Word 2 holds the
   * screen's feature flags, read from animInts.
   */
  public static int[] gameVars;          // Screen parameters, 65 ints per scene
  private static int[] paletteTable;
  public static String[] stringTable;
  private static int sceneCount;

  public static int objEndIndex;
  /**
   * Both bounds are set only by enterScreen, around the objects it creates for level zones.
   * drawScreen walks [firstRenderIdx, renderEndIdx) once per depth.
   */
  public static int firstRenderIdx; // First object to render
  public static int renderEndIdx;   // One past the last object to render

  private static AnimatedSprite2 hudWidget;
  private static AnimatedSprite2 menuWidget;

  public static int[] inputAxes;

  public static SpriteBase[] objectPool;

  public static ShortBuffer drawBuffer;

  /**
   * Starts at -1 for an empty pool. createObject raises it before storing, so the newest object is
   * objectPool[objectTop].
   */
  public static int objectTop;       // Index of the last created object

  /**
   * Holds objectTypeTable word 0 of the object last activated. updateScreen copies it into
   * gameVars[0] when activateObject returns true.
   */
  private static int pendingActivate;
  public static int pendingObject;
  public static int activeObject;

  // Focused object per navigation direction
  public static byte[] inputSlots;

  private static short[] textShortTable; // Font definitions, 9 shorts each
  private static char[] charScratch;     // Digit buffer for drawNumber
  public static String[] activeStrings;
  private static String[] backupStringArray;
  /**
   * When maxGlyphs is nonzero, drawChar stops drawing once glyphCount reaches it and sets
   * textOverflow. drawDialog uses this to reveal a page one glyph at a time.
   */
  private static int glyphCount;
  private static int maxGlyphs;
  private static boolean textOverflow;
  public static int langIndex;

  private static ImageSet[] textImages;  // Glyph images per font
  private static Object[] textData;      // Glyph data (byte[]) per font
  /**
   * This is shared scratch state. Each font routine recomputes it from byte 2 of the font data as
   * 3 + frameCount*8 before reading the header, so a value left by another font is never relied
   * on.
   */
  private static int textDataOffset;     // Offset of the font header in the current glyph data

  // Dialog state
  public static int dialogMode;
  public static int dialogFlags;
  private static int dialogTextId;
  private static int dialogPage;
  private static int dialogLastPage;
  /**
   * updateDialog compares this against dialogMaxCounter, the page count, and moves to mode 35 once
   * the counter reaches it.
   */
  public static int dialogCounter;
  public static int dialogMaxCounter;
  private static int dialogLineY;
  private static int dialogLineHeight;
  private static int dialogFontId;
  /**
   * Copied into maxGlyphs by drawDialog. 0 lifts the glyph limit, which happens after a page has
   * been drawn without overflow.
   */
  public static int dialogReveal;
  public static String[] dialogStrings;
  /**
   * The wrap width drawDialog uses, in pixels. A line breaks before the character whose advance
   * would make its width reach this value.
   */
  public static int dialogWidth;

  // Unused color table
  static {
    final int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFFFD29E3, 0xFFFFFF00,
                          0xFFFF00FF, 0xFF00FFFF, 0xFFFFFFFF, 0xFF5010A0};
  }

  // Reset the viewport slots: slot 0 holds the full screen size, the rest are cleared.
  public static void clearBuffers() {
    // clearBuffers requires screenWidth and screenHeight to be set first. For example, a 240x320
    // screen packs to 0x00F00140, which updateViewport then turns into a 240x320 view at origin
    // 0,0.
    screenBuffer[0] = 0;
    colorBuffer[0] = ((screenWidth & 0xFFFF) << 16) | (screenHeight & 0xFFFF);
    for (int i = 1; i < screenBuffer.length; i++) {
      screenBuffer[i] = 0;
      colorBuffer[i] = 0;
    }
  }

  // Derive viewport offset and size from slot 0.
  public static void updateViewport() {
    // The arithmetic shift keeps the sign of the high half, and the (short) casts sign-extend the
    // low half. A slot value of 0x0000FFF6 therefore gives offsetX 0 and offsetY -10.
    offsetX = screenBuffer[0] >> 16;
    offsetY = (short)screenBuffer[0];
    viewWidth = colorBuffer[0] >> 16;
    viewHeight = (short)colorBuffer[0];
    frameCounter = 0;
  }

  public static void releaseBuffer(ShortBuffer buf) {
    if (buf == null) return;
    // Only the array is dropped, and count keeps its value. resetBuffer and appendQuad index data,
    // so the buffer must not be used again after this call.
    buf.data = null;
  }

  // Reset ShortBuffer for reuse: clear array, reset count to 0
  public static void resetBuffer(ShortBuffer buf) {
    if (buf == null) return;
    // Each element is cleared on every call, so the cost grows with the buffer's capacity rather
    // than with count.
    for (int i = 0; i < buf.data.length; i++) buf.data[i] = 0;
    buf.count = 0;
  }

  // Append a [type, x, y, right, bottom] record, offset by the viewport origin.
  public static void appendQuad(ShortBuffer buf, int type, int x, int y, int w, int h) {
    // A record takes five shorts, and the buffer must have room for them because capacity is not
    // checked. With a viewport origin of (0,40), the call x=10, y=5, w=20, h=30 stores [type, 10,
    // 45, 30, 75]: edges, not sizes.
    if (buf == null) return;
    x += offsetX;
    y += offsetY;
    buf.data[buf.count++] = (short)type;
    buf.data[buf.count++] = (short)x;
    buf.data[buf.count++] = (short)y;
    buf.data[buf.count++] = (short)(x + w);
    buf.data[buf.count++] = (short)(y + h);
  }

  // Map alignment flags to a viewport-relative position.
  // 1=top, 4=bottom (both = center), 8=left, 2=right (both = center). Returns packed (offY<<16)|offX.
  public static int alignOffset(int width, int height, int align) {
    int offY, offX;

    // The shift binds after the subtraction, so this is (viewHeight - height)/2. Setting both bits
    // 1 and 4 wins over either one alone: with viewHeight 320 and height 100, align 5 gives 110
    // and align 4 gives 220.
    if ((align & 5) == 5) offY = viewHeight - height >> 1;
    else if ((align & 1) != 0) offY = 0;
    else if ((align & 4) != 0) offY = viewHeight - height;
    else offY = 0;

    if ((align & 10) == 10) offX = viewWidth - width >> 1;
    else if ((align & 8) != 0) offX = 0;
    else if ((align & 2) != 0) offX = viewWidth - width;
    else offX = 0;

    // An item larger than the view gives a negative offset, which is kept as 16-bit two's
    // complement. Callers unpack it with >> 16 for y and (short) for x.
    return ((offY & 0xFFFF) << 16) | (offX & 0xFFFF);
  }

  // Reset input state.
  public static void resetState() {
    // The two soft-key widget ids are set to -1 as well, so drawScreen shows no widgets until
    // updateScreen picks them again.
    lastKey = 0;
    menuState = 0;
    heldKeys = 0;
    releasedKeys = 0;
    actionPending = false;
    keyQueued = false;
    repeatActive = false;
    for (int i = 0; i < keyRepeatCounters.length; i++) keyRepeatCounters[i] = 0;
    hoverItem = -1;
    selectedItem = -1;
  }

  // Wrap a value into [0, 65536): negatives get 65536 added, 65536 and above reset to 0.
  public static int clampUnsigned16(int value) {
    // Only one wrap is applied, and values at or above 65536 go to 0 instead of being reduced. So
    // -10 gives 65526, but 70000 gives 0 rather than 4464.
    if (value < 0) value += 0x10000;
    else if (value >= 0x10000) value = 0;
    return value;
  }

  // Random integer in [min, max).
  public static int randomRange(int min, int max) {
    // The early return handles min == max before the modulus, so no division by zero occurs. For
    // example, (3, 7) yields 3, 4, 5 or 6.
    if (max == min) return min;
    return min + Math.abs(GameResources.random.nextInt()) % (max - min);
  }

  // Blend two ARGB colors at ratio t (0=c1, 256=c2).
  public static int blendColor(int c1, int c2, int t) {
    // t is clamped first, so a caller may pass any counter value. Every channel, including alpha,
    // is mixed the same way.
    if (t < 0) t = 0;
    else if (t > 256) t = 256;
    // Each weighted half is truncated on its own. At t=128, mixing 0xFF000000 with 0xFFFFFFFF
    // gives alpha 127+127=254 and each color channel 0+127, that is 0xFE7F7F7F. At t=0 the result
    // is c1 exactly, because 256*a>>8 equals a.
    return ((256 - t) * (c1 >>> 24) >> 8) + (t * (c2 >>> 24) >> 8) << 24
         | ((256 - t) * (c1 >> 16 & 0xFF) >> 8) + (t * (c2 >> 16 & 0xFF) >> 8) << 16
         | ((256 - t) * (c1 >> 8 & 0xFF) >> 8) + (t * (c2 >> 8 & 0xFF) >> 8) << 8
         | ((256 - t) * (c1 & 0xFF) >> 8) + (t * (c2 & 0xFF) >> 8);
  }

  /**
   * A non-positive size means full screen, and the view is centered. On a 240x320 screen,
   * setViewport(240, 280) gives offsetX 0 and offsetY (320-280)>>1 = 20. Only the low nibble of
   * overlayFlags is cleared; the border bits stay until applyLayout recomputes them.
   */
  public static void setViewport(int width, int height) {
    int cx = screenWidth;
    viewWidth = width <= 0 ? screenWidth : width;
    viewHeight = height <= 0 ? screenHeight : height;
    int cy = screenHeight - viewHeight >> 1;
    offsetX = cx - viewWidth >> 1;
    offsetY = cy;
    overlayFlags &= 0xFFFFFFF0;
  }

  // Fill the black bars around the laid-out play area.
  public static void drawOverlay(Graphics graphics) {
    // The bars use the layout fields from applyLayout and are shifted by the viewport origin. Each
    // bar spans from a viewport edge to the edge of the play area, and the left and right bars
    // take the full view height.
    if ((overlayFlags & 0xF0) == 0) return;
    Painter.setColor(graphics, 0, 0, 0);
    if ((overlayFlags & 0x80) != 0) GameResources.fillArea(graphics, offsetX, offsetY, layoutOffsetX, viewHeight);
    if ((overlayFlags & 0x20) != 0) GameResources.fillArea(graphics, offsetX + layoutOffsetX + layoutWidth, offsetY, viewWidth - layoutWidth - layoutOffsetX, viewHeight);
    if ((overlayFlags & 0x10) != 0) GameResources.fillArea(graphics, offsetX, offsetY, viewWidth, layoutOffsetY);
    if ((overlayFlags & 0x40) != 0) GameResources.fillArea(graphics, offsetX, offsetY + layoutHeight + layoutOffsetY, viewWidth, viewHeight - layoutHeight - layoutOffsetY);
  }

  // ===== Drawing helpers =====

  // Draw a two-pixel-wide white line between two points.
  public static void drawArrow(Graphics graphics, int x1, int y1, int x2, int y2) {
    // The segment is drawn twice, stepped by a fixed-point unit normal. For a horizontal line with
    // dx=10 and dy=0: len=10, nx=0, ny=-256, oy=1. The first pass draws at y+1 and the second,
    // after oy becomes -255 and shifts to -1, at y, so the line is two pixels thick.
    int dx = x2 - x1, dy = y2 - y1;
    int len;
    if ((len = GameResources.sqrt(dx * dx + dy * dy)) == 0) return;
    // The normal is scaled by 256 (8.8 fixed point). The zero-length return above keeps these
    // divisions from dividing by zero.
    int nx = (dy << 8) / len, ny = -(dx << 8) / len;
    int ox = -nx >> 8, oy = -ny >> 8;
    x1 += offsetX + ox;
    y1 += offsetY + oy;
    x2 += offsetX + ox;
    y2 += offsetY + oy;
    for (int k = 0; k < 2; k++) {
      Painter.setColor(graphics, 255, 255, 255);
      graphics.drawLine(x1 + (ox >> 8), y1 + (oy >> 8), x2 + (ox >> 8), y2 + (oy >> 8));
      ox += nx;
      oy += ny;
    }
  }

  // Draw a vertical gradient bar in 64 bands from colorFrom to colorTo.
  public static void drawGradientBar(Graphics graphics, int x, int y, int width, int height, int colorFrom, int colorTo) {
    // step is height/64, so 64 bands cover 64*step pixels and any remainder keeps the colorTo fill
    // made first. With height 200 and step 3, the bottom 8 pixels stay colorTo; with height below
    // 64, step is 0 and only the flat fill shows.
    int step = height / 64;
    int acc = 0;
    int pos = 0;
    Painter.setColor(graphics, colorTo >> 16 & 0xFF, colorTo >> 8 & 0xFF, colorTo & 0xFF);
    GameResources.fillArea(graphics, x, y, width, height);
    for (int i = 0; i < 64; i++) {
      // acc grows by 1024 per band, so the ratio is 4*i: band 0 is colorFrom and band 63 uses
      // t=252, just short of colorTo. The same blend is computed three times, once per channel.
      Painter.setColor(graphics, blendColor(colorFrom, colorTo, acc >> 8) >> 16 & 0xFF, blendColor(colorFrom, colorTo, acc >> 8) >> 8 & 0xFF, blendColor(colorFrom, colorTo, acc >> 8) & 0xFF);
      GameResources.fillArea(graphics, x, y + pos, width, step);
      pos += step;
      acc += 256 * 4;
    }
  }

  // Fill a centered ellipse.
  public static void fillCircle(Graphics graphics, int cx, int cy, int w, int h, int color) {
    // (cx, cy) is the center, and the bounding box starts half the size up and left. Unlike
    // appendQuad or drawChar, the viewport origin is not added.
    int x = cx - (w >> 1);
    int y = cy - (h >> 1);
    Painter.setColor(graphics, color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF);
    graphics.fillArc(x, y, w, h, 0, 360);
  }

  // Draw a centered ellipse outline.
  public static void drawCircleOutline(Graphics graphics, int cx, int cy, int w, int h, int color) {
    int x = cx - (w >> 1);
    int y = cy - (h >> 1);
    Painter.setColor(graphics, color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF);
    graphics.drawArc(x, y, w, h, 0, 506);
  }

  // ===== Sprite animation =====

  // Number of steps in the given animation of a sprite definition.
  public static int readFrameByte(int frame, byte[] data) {
    // Bytes 0-1 hold, little-endian, the number N of 4-byte header entries. The animation table
    // follows at 2 + 4N, with 4 bytes per animation and the step count in byte 1. With N=3,
    // animation 2 reads byte 2+12+8+1 = 23.
    return data[2 + (((short)(((data[1] & 0xFF) << 8) + (data[0] & 0xFF)) << 2) + (frame << 2)) + 1] & 0xFF;
  }

  // Draw one step of a sprite animation and record its bounding box in hitMin/hitMax.
  // Returns true when the last step was reached.
  public static boolean drawTileObject(Graphics graphics, int x, int y, int frame, int step, int flags, byte[] data) {
    // The same record address as readFrameByte. All later offsets for this animation are relative
    // to base.
    int base = 2 + (((short)(((data[1] & 0xFF) << 8) + (data[0] & 0xFF)) << 2) + (frame << 2));
    int count = data[base + 1] & 0xFF;

    boolean finished;
    // Steps past the end show the last step and report finished, so a caller may keep counting.
    // With count 5, step 7 draws step 4 and returns true.
    if (step >= count - 1) {
      step = count - 1;
      finished = true;
    } else {
      finished = false;
    }
    {
      // A little-endian table of step offsets follows the 2-byte record head. Each offset points,
      // relative to base, to the step's piece list: byte 1 is the piece count, and the 11-byte
      // pieces start 4 bytes later.
      int idx = base + 2 + (step << 1);
      int entry = base + (short)(((data[idx + 1] & 0xFF) << 8) + (data[idx] & 0xFF));
      int n = data[entry + 1] & 0xFF;
      entry += 4;
      // With no pieces this returns before the bounding box is reset, so hitMin/hitMax still
      // describe the previous call.
      if (n == 0) return finished;
      // The box starts inverted so that the first piece sets all four edges.
      hitMinX = Integer.MAX_VALUE; hitMinY = Integer.MAX_VALUE;
      hitMaxX = -1; hitMaxY = -1;
      int k = 0;
      while (k < n) {
        // A shift by any byte value leaves a single bit set, and ~0 keeps it, so this test passes
        // for every piece.
        if ((~0 & (1 << (data[entry + 10] & 0xFF))) != 0) {
          // Resolve the image and rectangle slots of this piece
          short imageRef = (short)(((data[entry + 1] & 0xFF) << 8) + (data[entry] & 0xFF));
          short rectRef = (short)(((data[entry + 2 + 1] & 0xFF) << 8) + (data[entry + 2] & 0xFF));
          // imageRef and rectRef are byte offsets into this definition. The two bytes two past
          // each one hold a slot index that loadResource (type 3) wrote over the original resource
          // id, which is how a piece reaches the pooled ImageSet and rectangle table.
          short imageSlot = (short)(((data[imageRef + 2 + 1] & 0xFF) << 8) + (data[imageRef + 2] & 0xFF));
          short rectSlot = (short)(((data[rectRef + 2 + 1] & 0xFF) << 8) + (data[rectRef + 2] & 0xFF));
          ImageSet imageSet = (ImageSet)slotObjects[imageSlot];
          byte[] rects = (byte[])slotObjects[rectSlot];

          // Piece flag bits: 0x10 flips horizontally, 0x20 flips vertically, 0x40 adds a
          // horizontally mirrored copy, and 0x80 adds a vertically mirrored copy.
          byte pieceFlags = data[entry + 4];
          // The rectangle number times 4, the index of its first value.
          int rectIndex = (data[entry + 9] & 0xFF) << 2;
          int sx, sy, sw, sh; // Source rectangle
          // Bit 4 of byte 1 selects 16-bit fields. Coordinates are stored halved in either form,
          // hence the << 1. Rectangle 2 starts at byte 2*8+3 = 19 in the 16-bit form and at 2*4+3
          // = 11 in the 8-bit form.
          if ((rects[1] & 4) != 0) {
            // 16-bit coordinates
            int rectPos = (rectIndex << 1) + 3;
            sx = (short)(((rects[rectPos + 1] & 0xFF) << 8) + (rects[rectPos] & 0xFF)) << 1;
            sy = (short)(((rects[rectPos + 2 + 1] & 0xFF) << 8) + (rects[rectPos + 2] & 0xFF)) << 1;
            sw = (short)(((rects[rectPos + 4 + 1] & 0xFF) << 8) + (rects[rectPos + 4] & 0xFF)) << 1;
            sh = (short)(((rects[rectPos + 6 + 1] & 0xFF) << 8) + (rects[rectPos + 6] & 0xFF)) << 1;
          } else {
            // 8-bit coordinates
            rectIndex += 3;
            sx = (rects[rectIndex] & 0xFF) << 1;
            sy = (rects[rectIndex + 1] & 0xFF) << 1;
            sw = (rects[rectIndex + 2] & 0xFF) << 1;
            sh = (rects[rectIndex + 3] & 0xFF) << 1;
          }

          int mirror;   // Piece mirror flags
          mirror = 0;
          // The piece's own flips form a 2-bit transform index, and XOR with the caller's flags
          // makes a flip in the data and a flip in the call cancel each other. The result indexes
          // GameResources.transforms.
          if ((pieceFlags & 0x10) != 0) mirror = 2;
          if ((pieceFlags & 0x20) != 0) mirror |= 1;
          int transform = mirror ^ flags;

          short ox = (short)(((data[entry + 5 + 1] & 0xFF) << 8) + (data[entry + 5] & 0xFF));
          short oy = (short)(((data[entry + 7 + 1] & 0xFF) << 8) + (data[entry + 7] & 0xFF));

          int dx, dy;
          // When the whole object is flipped, the piece's offset is mirrored about x. With x=100,
          // ox=10 and sw=20, the piece lands at 70 instead of 110; the same holds for y with bit
          // 1.
          if ((flags & 2) != 0) dx = x - (ox + sw); else dx = x + ox;
          if ((flags & 1) != 0) dy = y - (oy + sh); else dy = y + oy;

          // With null graphics nothing is drawn but the bounding box is still computed, which lets
          // callers measure a frame.
          if (graphics != null)
            Painter.drawRegion(graphics, imageSet.images[0], sx, sy, sw, sh, GameResources.transforms[transform], dx, dy);

          int offX = 0;      // X offset of the mirrored copy
          int offY = 0;      // Y offset of the mirrored copy
          int extW = sw;     // Bounding width (doubled with a horizontal copy)
          int extH = sh;     // Bounding height (doubled with a vertical copy)

          // Horizontally mirrored copy
          if ((pieceFlags & 0x40) != 0) {
            // The copy goes on the side facing away from the piece's own flip, and to the other
            // side when the object is flipped, so the pair stays adjacent. The bounding width
            // doubles to cover both halves.
            if ((flags & 2) != 0) offX = (pieceFlags & 0x10) != 0 ? sw : -sw;
            else offX = (pieceFlags & 0x10) != 0 ? -sw : sw;
            extW <<= 1;
            if (graphics != null)
              Painter.drawRegion(graphics, imageSet.images[0], sx, sy, sw, sh, GameResources.transforms[transform ^ 2], dx + offX, dy);
          }

          // Vertically mirrored copy
          if ((pieceFlags & 0x80) != 0) {
            if ((flags & 1) != 0) offY = (pieceFlags & 0x20) != 0 ? sh : -sh;
            else offY = (pieceFlags & 0x20) != 0 ? -sh : sh;
            extH <<= 1;
            if (graphics != null)
              Painter.drawRegion(graphics, imageSet.images[0], sx, sy, sw, sh, GameResources.transforms[transform ^ 1], dx, dy + offY);
          }

          // Copy mirrored both ways
          if (graphics != null && (pieceFlags & 0xc0) == 0xc0)
            Painter.drawRegion(graphics, imageSet.images[0], sx, sy, sw, sh, GameResources.transforms[transform ^ 3], dx + offX, dy + offY);

          // Expand the bounding box
          if (offX < 0) dx += offX;
          if (offY < 0) dy += offY;
          // A copy to the left or above moves the box origin, so the box covers both halves. The
          // edges are compared in screen coordinates, including the caller's x and y.
          if (dx < hitMinX) hitMinX = dx;
          if (dy < hitMinY) hitMinY = dy;
          if (dx + extW > hitMaxX) hitMaxX = dx + extW;
          if (dy + extH > hitMaxY) hitMaxY = dy + extH;
        }
        k++;
        entry += 11; // Next 11-byte piece entry
      }
      // The maxima become sizes: hitMaxX and hitMaxY hold width and height, not right and bottom.
      // Pieces spanning x 70..110 leave hitMinX 70 and hitMaxX 40.
      hitMaxX -= hitMinX;
      hitMaxY -= hitMinY;
      return finished;
    }
  }

  /**
   * The layout is [x scale, y scale, progress], with scales in 16.16 fixed point, so 65536 means
   * 1.0.
   */
  public static void resetTransform(int[] transform) {
    transform[0] = 65536; transform[1] = 65536; transform[2] = 0;
  }

  // Advance a squash animation by 16 steps of 256; returns true once it has finished and reset.
  public static boolean stepTransform(int[] transform) {
    int t;
    if ((t = transform[2]) < 256) {
      // The x scale grows by the bounce amount and the y scale shrinks by the same amount, both in
      // 1/256 units shifted to 16.16. The (256 - t) factor shrinks the amplitude as progress
      // rises. t steps by 16, so 16 calls return false and the 17th call resets the array and
      // returns true.
      int bounce = (256 - t) * GameResources.frameTable[(t << 1 < 0 ? -(t << 1) : t << 1) & 0xff] >> 16 >> 2;
      t += 16;
      transform[0] = (bounce + 256 << 8);
      transform[1] = (256 - bounce << 8);
      transform[2] = t;
      return false;
    }
    transform[0] = 65536; transform[1] = 65536; transform[2] = 0;
    return true;
  }


  // Shift elements right: arr[i] = arr[i-1] for i from count-1 down to index, then arr[index] = 0.
  public static void insertZeroAt(int[] arr, int count, int index) {
    // count is the number of used entries, and the last one is pushed out. Inserting at index 1
    // into [a,b,c,d] with count 4 gives [a,0,b,c]. index must be below count.
    count--;
    while (count > index) { arr[count] = arr[count - 1]; count--; }
    arr[index] = 0;
  }

  // Write int to bytes[offset..offset+3] in little-endian.
  public static void writeIntLE(byte[] buf, int off, int value) {
    // 0x12345678 is stored as 78 56 34 12, the same order the readers in this class decode.
    buf[off + 3] = (byte)(value >> 24);
    buf[off + 2] = (byte)(value >> 16);
    buf[off + 1] = (byte)(value >> 8);
    buf[off] = (byte)value;
  }

  // Map a key code to a key bit and record a press or release.
  public static void handleKeyPress(int key, boolean pressed) {
    int bit, slot = -1;

    // The negative device codes are turned into the direction codes 1, 6, 2 and 5 and get repeat
    // slots 0-3; each slot equals the bit number of its direction (bits 1, 2, 4, 8). The codes -6
    // and -7 are soft keys: they only record the press. The codes 49, 51, 55 and 57 set two
    // direction bits at once.
    switch (key) {
      case -12: bit = 2; slot = 1; key = 6; break;
      case -11: bit = 8; slot = 3; key = 5; break;
      case -10: bit = 1; slot = 0; key = 1; break;
      case -9: bit = 4; slot = 2; key = 2; break;
      case -7:
      case -6:
        if (pressed) { actionPending = true; lastKey = key; }
        return;
      case 1: bit = 1; break;
      case 2: bit = 4; break;
      case 5: bit = 8; break;
      case 6: bit = 2; break;
      case 8:
      case 53: bit = 16; break;
      case 9: bit = 256; break;
      case 10: bit = 512; break;
      case 11: bit = 1024; break;
      case 12: bit = 2048; break;
      case 35: bit = 64; break;
      case 42: bit = 32; break;
      case 48: bit = 128; break;
      case 49: bit = 5; break;
      case 51: bit = 9; break;
      case 55: bit = 6; break;
      case 57: bit = 10; break;
      default:
        return;
    }

    if (pressed) {
      actionPending = true;
      lastKey = key;
      int held = heldKeys;
      int merged = held | bit;
      // Pressing a direction clears the opposite held one: bit 4 against 8, bit 1 against 2. With
      // 4 held, pressing 8 leaves 8 held, not 12.
      if ((merged & 0xF) != 0) {
        // A new direction cancels the opposite held direction
        if ((held & 4) != 0 && (bit & 8) != 0) merged &= ~4;
        else if ((held & 8) != 0 && (bit & 4) != 0) merged &= ~8;
        if ((held & 1) != 0 && (bit & 2) != 0) merged &= ~1;
        else if ((held & 2) != 0 && (bit & 1) != 0) merged &= ~2;
      }
      heldKeys = merged;
    } else {
      // A release is not applied here. It is queued in releasedKeys for consumeKeyEvents, and keys
      // mapped from device codes also start a 7-tick countdown in updateKeyRepeat.
      keyQueued = true;
      releasedKeys |= bit;
      if (slot != -1) {
        keyRepeatCounters[slot] = 7;
        repeatActive = true;
      }
    }
  }

  // Tick down the direction repeat counters; at zero the key's release is reported.
  public static void updateKeyRepeat() {
    // The early return keeps idle frames cheap, and the flag is set again below while any counter
    // is still running.
    if (!repeatActive) return;
    repeatActive = false;
    for (int i = 0; i < 4; i++) {
      int bit = 1 << i;
      if ((heldKeys & bit) == 0) continue;
      // From 7 the counter keeps the key held for six calls and releases it on the seventh. For
      // this delay to work, updateKeyRepeat has to run between a release and the next
      // consumeKeyEvents; otherwise the queued release is applied right away.
      keyRepeatCounters[i]--;
      if (keyRepeatCounters[i] > 0) {
        releasedKeys &= ~bit;
        keyQueued = false;
        repeatActive = true;
      } else {
        keyRepeatCounters[i] = 0;
        releasedKeys |= bit;
        keyQueued = true;
      }
    }
  }

  // Apply pending releases to the held key mask.
  public static boolean consumeKeyEvents() {
    // Returns false when nothing is queued, so callers can skip their input work.
    if (!keyQueued) return false;
    keyQueued = false;
    int held = heldKeys;
    // The held bits are snapshotted first so that only releases of keys that were held are
    // consumed. With held 0101 and released 0100, held becomes 0001 and released 0000. A release
    // bit for a key that was not held stays pending.
    heldKeys &= ~releasedKeys;
    releasedKeys &= ~held;
    return true;
  }

  /**
   * A slot is free when its key is -1 and its object is null; findFreeSlot checks both.
   */
  public static void allocateSlots() {
    slotIds = new int[300];
    slotObjects = new Object[300];
    slotRefCounts = new int[300];
    slotFlags = new byte[300];
    for (int i = 0; i < 300; i++) {
      slotIds[i] = -1;
      slotObjects[i] = null;
      slotRefCounts[i] = 0;
      slotFlags[i] = 0;
    }
  }

  public static void freeSlots() {
    slotFlags = null;
    slotIds = null;
    slotRefCounts = null;
    if (slotObjects != null) {
      for (int i = 0; i < slotObjects.length; i++) slotObjects[i] = null;
    }
    slotObjects = null;
  }

  // ===== Resource manager: load/release with reference counting =====

  // Find a loaded slot by id and palette group, adding a reference.
  private static int findSlot(int id, int group) {
    // The key puts the palette group in the high 16 bits. id 0x20 in group 3 matches key 0x30020,
    // and a negative group matches the bare id. Only slots that still hold an object match, and a
    // hit counts as a new reference unless the slot is locked.
    int key = (group < 0) ? (id & 0xFFFF) : ((group << 16) + (id & 0xFFFF));
    for (int i = 0; i < slotIds.length; i++) {
      if (slotIds[i] == key && slotObjects[i] != null) {
        if ((slotFlags[i] & 0x1) == 0) slotRefCounts[i]++;
        return i;
      }
    }
    return -1;
  }

  // Load a resource of the given type into a slot, or reuse an existing one.
  public static int loadResource(int id, int group, int type, String prefix) {
    int found;
    // A hit returns at once with the reference already added by findSlot. The type argument is
    // then not checked against how the slot was first loaded.
    if ((found = findSlot(id, group)) != -1) return found;

    // All 300 slots must not be in use, because findFreeSlot then returns -1 and the stores below
    // index with it.
    int slot = findFreeSlot();
    int key = (group < 0) ? (id & 0xFFFF) : ((group << 16) + (id & 0xFFFF));

    switch (type) {
      case 0: // Images
        slotObjects[slot] = GameResources.loadImages(id);
        break;
      case 1: // Palette-patched images
        ImageSet imgs = GameResources.loadImages(id);
        // Only the recolored copy is kept; the unpatched set is cleared as soon as the copy
        // exists.
        slotObjects[slot] = GameResources.patchImages(imgs, buildPalette(group));
        GameResources.clearImageSet(imgs);
        break;
      case 3: // Sprite definition with nested image and rectangle resources
        ByteReader reader;
        reader = GameResources.openStream(id);
        byte[] bs = GameResources.readBytes(reader, reader.size);
        reader.data = null;
        slotObjects[slot] = bs;
        // This case returns early, so it sets the key and reference count here instead of at the
        // common tail below. The object is stored first, so the nested findFreeSlot calls cannot
        // pick this slot.
        slotIds[slot] = key;
        if ((slotFlags[slot] & 0x1) == 0) slotRefCounts[slot]++;
        // Replace the image ids in the table with slot indices
        int count = ((bs[0] & 0xFF)) + (((bs[1] & 0xFF)) << 8);
        for (int entry = 2; entry < 2 + (count << 2); entry += 4) {
          int ref = ((bs[entry] & 0xFF)) + (((bs[entry + 1] & 0xFF)) << 8);
          // The id is 0x10 plus the low 15 bits, and the high bit asks for the sprite's palette
          // group. A reference of 0x8005 in group 2 looks up image 0x15 under key 0x20015.
          int imageId = 0x10 + (ref & 0x7FFF);
          int existing;
          // The high bit selects the palette group
          if ((ref & 0x8000) != 0) existing = findSlot(imageId, group);
          else existing = findSlot(imageId, -1);

          // A new nested slot gets its first reference here, and a found slot got one from
          // findSlot. Either way the sprite holds one reference per header entry, which the type 3
          // release drops.
          if (existing == -1) {
            int freeSlot = findFreeSlot();
            ImageSet images;
            images = GameResources.loadImages(imageId);
            // A palette reference with no group (-1) loads the plain set and stores it under the
            // bare id.
            if ((ref & 0x8000) != 0 && group != -1) {
              slotObjects[freeSlot] = GameResources.patchImages(images, buildPalette(group));
              GameResources.clearImageSet(images);
            } else {
              slotObjects[freeSlot] = images;
            }
            slotIds[freeSlot] = (group < 0 || (ref & 0x8000) == 0) ? (imageId & 0xFFFF) : ((group << 16) + (imageId & 0xFFFF));
            // The reference is replaced in place by the slot index. From here on the in-memory
            // definition holds slots rather than ids, and drawTileObject and releaseResource rely
            // on that.
            bs[entry] = (byte)freeSlot; bs[entry + 1] = (byte)(freeSlot >> 8);
            slotRefCounts[freeSlot]++;
          } else {
            bs[entry] = (byte)existing; bs[entry + 1] = (byte)(existing >> 8);
          }
        }
        // Second pass: rectangle tables
        for (int entry = 2; entry < 2 + (count << 2); entry += 4) {
          int rectId;
          int existing;
          // Rectangle tables always use group -1, with id 0x64 plus the low 15 bits of the
          // reference.
          if ((existing = findSlot(rectId = 0x64 + ((bs[entry + 2] & 0xFF) + ((bs[entry + 3] & 0xFF) << 8) & 0x7FFF), -1)) == -1) {
            int freeSlot = findFreeSlot();
            Object[] objects = slotObjects;
            ByteReader stream;
            // The first 4 bytes are read and dropped, so the stored table starts after them and is
            // size-4 bytes long.
            GameResources.readInt(stream = GameResources.openStream(rectId));
            byte[] rects = GameResources.readBytes(stream, stream.size - 4);
            stream.data = null;
            objects[freeSlot] = rects;
            slotIds[freeSlot] = rectId & 0xFFFF;
            bs[entry + 2] = (byte)freeSlot; bs[entry + 3] = (byte)(freeSlot >> 8);
            slotRefCounts[freeSlot]++;
          } else {
            bs[entry + 2] = (byte)existing; bs[entry + 3] = (byte)(existing >> 8);
          }
        }
        return slot;

      case 4: // Open stream
        slotObjects[slot] = GameResources.openStream(id);
        break;
      case 5: // Palette
        slotObjects[slot] = buildPalette(id);
        break;
      case 6: { // Named PNG
        // The remaining value becomes one character of the file name: id 0xAE+65 loads "A.png"
        // with a null prefix. enterScreen passes gameVars[7]+174, and 174 is 0xAE, so that
        // character is gameVars[7].
        id -= 0xAE;
        String name;
        if (prefix != null) name = prefix + (char)id + ".png";
        else name = String.valueOf((char)id) + ".png";
        slotObjects[slot] = GameResources.loadResource(name, 2);
        break;
      }
      // An unknown type returns -1 and leaves the free slot untouched.
      default: return -1;
    }
    // Reached by every type except 3, which returned above. A locked slot gets no count.
    slotIds[slot] = key;
    if ((slotFlags[slot] & 0x1) == 0) slotRefCounts[slot]++;
    return slot;
  }

  // Drop a reference; at zero the slot is freed, type 3 also releases its nested slots.
  public static boolean releaseResource(int slot, int type) {
    if (slot < 0) return false;
    // Locked slots and slots already at zero are left as they are. type must be the type used to
    // load the slot, because it selects the cleanup below.
    if (slotRefCounts[slot] - 1 < 0 || (slotFlags[slot] & 1) != 0) return false;
    slotRefCounts[slot]--;
    if (slotRefCounts[slot] == 0) {
      switch(type) {
        case 0:
        case 1:
        case 6:
          GameResources.clearImageSet((ImageSet) slotObjects[slot]);
          slotObjects[slot] = null;
          break;
        case 3:
          byte[] bs;
          bs = (byte[]) slotObjects[slot];
          // Each header entry drops the one image reference and one rectangle reference that
          // loading took. Rectangle slots are lowered even when locked, while image slots respect
          // the lock.
          int end = 2 + (((bs[0] & 0xFF) + ((bs[1] & 0xFF) << 8)) << 2);
          for (int entry = 2; entry < end; entry += 4) {
            int imageSlot = ((bs[entry] & 0xFF) + ((bs[entry + 1] & 0xFF) << 8));
            if (slotRefCounts[imageSlot] - 1 >= 0 && (slotFlags[imageSlot] & 1) == 0) {
              slotRefCounts[imageSlot]--;
              if (slotRefCounts[imageSlot] == 0) {
                GameResources.clearImageSet((ImageSet) slotObjects[imageSlot]);
                slotObjects[imageSlot] = null;
                slotIds[imageSlot] = -1;
              }
            }

            int rectSlot = ((bs[entry + 2] & 0xFF) + (((bs[entry + 3] & 0xFF)) << 8));
            if (slotRefCounts[rectSlot] - 1 >= 0) {
              slotRefCounts[rectSlot]--;
              if (slotRefCounts[rectSlot] == 0) {
                slotIds[rectSlot] = -1;
                slotObjects[rectSlot] = null;
              }
            }
          }
          break;
        case 4: {
          ByteReader reader;
          reader = (ByteReader) slotObjects[slot];
          reader.data = null;
          slotObjects[slot] = null;
          break;
        }
        default:
          break;
      }
      // The slot becomes free for findFreeSlot once both its key and its object are cleared.
      slotIds[slot] = -1;
      slotObjects[slot] = null;
      return true;
    }
    return false;
  }

  private static int findFreeSlot() {
    int length = slotIds.length;
    for (int i = 0; i < length; i++) {
      // The lowest free slot is reused first. The scan is linear over all 300 slots.
      if (slotIds[i] == -1 && slotObjects[i] == null) return i;
    }
    return -1;
  }

  public static void setResourceLocked(int slot, boolean locked) {
    if (slot < 0) return;
    // Locking freezes the count at its current value, and unlocking does not change it.
    if (locked) slotFlags[slot] |= 0x1;
    else slotFlags[slot] &= 0xFFFFFFFE;
  }

  // Read a 16-color palette; color 0 is written without alpha.
  private static byte[] buildPalette(int id) {
    ByteReader reader;
    // A 4-byte header is skipped. The 48 bytes after it are 16 RGB triples.
    GameResources.readInt(reader = GameResources.openStream(id));
    byte[] bs = GameResources.readBytes(reader, 48);
    byte[] out;
    out = new byte[48];
    // Index 0 is masked to 24 bits, so it carries alpha 0 while indices 1-15 get alpha 0xFF.
    GameResources.writeRgb(out, 0, (0xFF000000 | (bs[0] & 0xFF) << 16 |
            (bs[1] & 0xFF) << 8 | (bs[2] & 0xFF)) & 0xFFFFFF);
    for (int i = 1; i < 16; i++) {
      GameResources.writeRgb(out, i, 0xFF000000 | ((bs[i * 3]) & 0xFF) << 16 |
              ((bs[i * 3 + 1]) & 0xFF) << 8 | ((bs[i * 3 + 2]) & 0xFF));
    }
    reader.data = null;
    return out;
  }

  /**
   * Unlike unloadLevel, this drops the references without releasing any pool slot. It is also the
   * only place that sets currentLevelId to -1.
   */
  public static void resetLevelData() {
    layers = null;
    layerData = null;
    tileImages = null;
    layerImageIds = null;
    tileFlagTable = null;
    levelBytes = null;
    layerTileSets = null;
    layerExtras = null;
    objectFrames = null;
    tileCount = 0;
    layerCount = 0;
    levelReadPos = 0;
    savedReadPos = 0;
    savedLayerIndex = 0;
    tileOffset = 0;
    currentLevelId = -1;
  }

  // Unload a level: release all layer resources.
  public static void unloadLevel() {
    // The per-layer zone arrays are cleared before the outer arrays are dropped.
    if (layerTileSets != null) {
      for (int i = 0; i < layerTileSets.length; i++) {
        layerTileSets[i] = null;
        layerExtras[i] = null;
      }
      layerTileSets = null;
      layerExtras = null;
    }
    objectFrames = null;
    levelBytes = null;
    if (tileFlagTable != null) {
      tileFlagTable = null;
    }
    layerData = null;
    layerCount = 0;
    tileCount = 0;
    if (layers != null) {
      for (int i = 0; i < layers.length; i++) {
        if (layers[i] != null) GameResources.clearTileMap(layers[i]);
        layers[i] = null;
      }
      layers = null;
    }
    if (layerImageIds != null) {
      for (int i = 0; i < layerImageIds.length; i++) {
        // Each layer's image slot is released once as type 0. Its id is cleared unless the slot is
        // locked, and the whole array is dropped right after.
        for (int j = 0; j <= 0; j++) {
          releaseResource(layerImageIds[i + j], 0);
          if (layerImageIds[i + j] < 0 || (slotFlags[layerImageIds[i + j]] & 0x1) == 0) {
            layerImageIds[i + j] = -1;
          }
        }
      }
      layerImageIds = null;
      tileImages = null;
    }
  }

  private static void clampLayerSize(int layer, int w, int h) {
    // The visible size is clamped to the layer's full size, and the remainder becomes the maximum
    // scroll. A 1000-pixel-wide layer in a 240-pixel view gets [12]=240 and [8]=760.
    int b = layer * 26;
    if (w > layerData[b + 4]) w = layerData[b + 4];
    if (h > layerData[b + 5]) h = layerData[b + 5];
    layerData[b + 12] = w;
    layerData[b + 13] = h;
    layerData[b + 8] = layerData[b + 4] - layerData[b + 12];
    layerData[b + 9] = layerData[b + 5] - layerData[b + 13];
  }

  public static int moveLayer(int layer, int x, int y) {
    int b = layer * 26;
    int tl = layer * 10;
    int flags = 0;
    // The scroll is clamped to [0, max]. The return bits report which edge stopped it: 4 left, 8
    // right, 1 top, 2 bottom. With a maximum of 760, x=800 scrolls to 760 and returns 8.
    // clampLayerSize must have run first, so applyLayout has to come before this.
    layerData[b + 10] = x;
    layerData[b + 11] = y;
    if (layerData[b + 10] < 0) { layerData[b + 10] = 0; flags = 4; }
    else if (layerData[b + 10] > layerData[b + 8]) { layerData[b + 10] = layerData[b + 8]; flags = 8; }
    if (layerData[b + 11] < 0) { layerData[b + 11] = 0; flags |= 1; }
    else if (layerData[b + 11] > layerData[b + 9]) { layerData[b + 11] = layerData[b + 9]; flags |= 2; }
    GameResources.scrollTo(layers[tl], layerData[b + 10], layerData[b + 11],
                  layerData[b + 12], layerData[b + 13]);
    return flags;
  }

  // Parse the level file chunk by chunk, then lay out the loaded layers.
  public static void loadLevel(int id) {
    int more;
    // Each pass handles one top-level chunk and saves its position in levelReadPos, savedReadPos
    // and savedLayerIndex. A non-null levelBytes means a load is in progress and the next pass
    // resumes from those fields. The loop ends at the end marker or on any failure.
    do {
      int imagesReplaced = 0;
      int readPos, layerIdx, levelPos;

      // Only the first pass reads the file and header. A missing stream sets more to 0, and
      // continue then ends the loop.
      if (levelBytes == null) {
        currentLevelId = -1;
        ByteReader reader;
        if ((reader = GameResources.openStream(id)) == null) {
          more = 0;
          continue;
        }
        levelBytes = GameResources.readBytes(reader, reader.size);
        reader.data = null;
        savedLayerIndex = 0; savedReadPos = 0; levelReadPos = 0;
        readPos = 0; layerIdx = 0; levelPos = 0; tileOffset = 0;

        // File header
        int magic = ((levelBytes[3] & 0xFF) << 24) + ((levelBytes[2] & 0xFF) << 16) +
                ((levelBytes[1] & 0xFF) << 8) + (levelBytes[0] & 0xFF);
        // The position moves past the 4-byte signature and 4 more header bytes. The signature must
        // match the expected value, or the file is dropped.
        levelPos += 4;
        levelPos += 4;
        if (magic != 1280920903) {
          levelBytes = null;
          more = 0;
          continue;
        }

        // Byte 8 holds the header flags, byte 9 the layer count and byte 10 the tile-flag count.
        // They are read at fixed indexes while levelPos advances alongside.
        levelPos++;
        int flagsByte = levelBytes[8] & 0xFF;
        levelPos++;
        objectFrames = new int[layerCount = levelBytes[9] & 0xFF];
        layerTileSets = new Object[layerCount];
        layerExtras = new Object[layerCount];
        levelPos++;
        tileCount = levelBytes[10] & 0xFF;
        // Flag 1 adds a 16-bit level id at bytes 11-12; flag 2 adds one more byte, which is
        // skipped.
        if ((flagsByte & 1) != 0) {
          currentLevelId = (short)(((levelBytes[12] & 0xFF) << 8) + (levelBytes[11] & 0xFF));
          levelPos += 2;
        }
        if ((flagsByte & 2) != 0) { levelPos++; }

        // A file with no layers allocates nothing. applyLayout still runs after the loop.
        if (layerCount == 0) {
          levelBytes = null;
          more = 0;
          continue;
        }
        // Sized from the header: 10 TileLayer entries and 26 ints per layer, and one flag word per
        // tile-flag entry.
        layers = new TileLayer[layerCount * 10];
        tileImages = new ImageSet[layerCount];
        layerImageIds = new int[layerCount];
        tileFlagTable = new int[tileCount];
        layerData = new int[layerCount * 26];
      } else {
        levelPos = levelReadPos;
        readPos = savedReadPos;
        layerIdx = savedLayerIndex;
      }

      // Each chunk is a 4-byte id and a 4-byte size, both little-endian. The size includes these 8
      // bytes, because the chunk ends at levelPos + size.
      int chunkId = ((levelBytes[levelPos + 3] & 0xFF) << 24) + ((levelBytes[levelPos + 2] & 0xFF) << 16) +
                ((levelBytes[levelPos + 1] & 0xFF) << 8) + (levelBytes[levelPos] & 0xFF);
      int chunkSize = ((levelBytes[levelPos + 4 + 3] & 0xFF) << 24) + ((levelBytes[levelPos + 4 + 2] & 0xFF) << 16) +
                ((levelBytes[levelPos + 4 + 1] & 0xFF) << 8) + (levelBytes[levelPos + 4] & 0xFF);

      // The end marker drops the file bytes, so a later loadLevel starts over.
      if (chunkId == 1162757152) { // End marker
        levelBytes = null;
        GameResources.reset(2);
        more = 0;
      } else {
        if (chunkId == 1279351122) { // Layer chunk
          int chunkEnd = levelPos + chunkSize;
          levelPos += 8;
          // A layer chunk body holds a flags byte, a 16-bit map id and an image id byte, followed
          // by the optional palette data.
          int layerFlags = levelBytes[levelPos++] & 0xFF;
          short mapId = (short)(((levelBytes[levelPos + 1] & 0xFF) << 8) + (levelBytes[levelPos] & 0xFF));
          levelPos += 2;
          int imageId = levelBytes[levelPos++] & 0xFF;

          layerData[layerIdx * 26 + 23] = mapId - 61;
          // The unpatched images are always loaded and referenced first. The reference is dropped
          // further down if a palette-patched set replaces them.
          int baseSlot = loadResource(imageId, -1, 0, null);

          // Layer flag 2 brings a palette list: a count, two 16-bit flag halves, then one palette
          // id per entry. Each entry is given the same flag pair in tileFlagTable.
          if ((layerFlags & 2) != 0) {
            int paletteCount = levelBytes[levelPos++] & 0xFF;
            short flagsHigh = (short)(((levelBytes[levelPos + 1] & 0xFF) << 8) + (levelBytes[levelPos] & 0xFF));
            levelPos += 2;
            short flagsLow = (short)(((levelBytes[levelPos + 1] & 0xFF) << 8) + (levelBytes[levelPos] & 0xFF));
            levelPos += 2;
            for (int n = 0; n < paletteCount; n++) {
              short paletteId = (short)(((levelBytes[levelPos + 1] & 0xFF) << 8) + (levelBytes[levelPos] & 0xFF));
              levelPos += 2;
              layerData[layerIdx * 26 + 25 + n] = paletteId;
              tileFlagTable[tileOffset + n] = (flagsHigh & 0xFFFF) << 16 | (flagsLow & 0xFFFF);
            }
            int firstPalette = layerData[layerIdx * 26 + 25];
            // A single valid palette patches the whole layer; otherwise the base set is used.
            if (paletteCount == 1 && firstPalette != -1) {
              layerImageIds[layerIdx] = loadResource(imageId, firstPalette, 1, null);
              tileImages[layerIdx] = (ImageSet) slotObjects[layerImageIds[layerIdx]];
              imagesReplaced = 1;
              buildPalette(firstPalette);
            } else {
              layerImageIds[layerIdx] = baseSlot;
              tileImages[layerIdx] = (ImageSet) slotObjects[baseSlot];
            }
          } else if ((layerFlags & 1) != 0) {
            // Layer flag 1 brings exactly one palette id.
            short paletteId = (short)(((levelBytes[levelPos + 1] & 0xFF) << 8) + (levelBytes[levelPos] & 0xFF));
            if ((layerFlags & 1) != 0) levelPos += 2;
            layerImageIds[layerIdx] = loadResource(imageId, paletteId, 1, null);
            tileImages[layerIdx] = (ImageSet) slotObjects[layerImageIds[layerIdx]];
            imagesReplaced = 1;
            buildPalette(paletteId);
          } else {
            layerImageIds[layerIdx] = baseSlot;
            tileImages[layerIdx] = (ImageSet) slotObjects[baseSlot];
          }

          // Position ([19], [20]) and anchor ([21]) as stored in the file. applyLayout later
          // converts right and bottom anchors in place.
          layerData[layerIdx * 26 + 19] = (short)(((levelBytes[levelPos + 1] & 0xFF) << 8) + (levelBytes[levelPos] & 0xFF));
          levelPos += 2;
          layerData[layerIdx * 26 + 20] = (short)(((levelBytes[levelPos + 1] & 0xFF) << 8) + (levelBytes[levelPos] & 0xFF));
          levelPos += 2;
          layerData[layerIdx * 26 + 21] = levelBytes[levelPos++] & 0xFF;

          int layer = layerIdx;
          int k = layerIdx * 26;
          int t = layer * 10;
          // Load the tile map of this layer
          ByteReader mapReader = GameResources.openStream(mapId);
          // The map is read whole and decoded from memory.
          byte[] spd = GameResources.readBytes(mapReader, mapReader.size);
          mapReader.data = null;

          int i = 0;
          int loaded;
          // A map without the expected signature makes the whole level fail: unloadLevel runs and
          // the loop stops.
          if (((spd[3] & 0xff) << 24) + ((spd[2] & 0xff) << 16) + ((spd[1] & 0xff) << 8) + (spd[0] & 0xff)
                  != 1347174745) {
            loaded = 0;
          } else {
            // The map header gives cols (byte 8), rows (byte 9), per-cell flag bit count (10), map
            // flags (11), 16-bit tile width and height (12, 14) and one byte for [18]. i ends at
            // 17.
            i += 8;
            int cols = spd[8] & 0xff;
            int rows = spd[9] & 0xff;
            byte flagBits = spd[10];
            int mapFlags = spd[11] & 0xff;
            int tileW = (short)(((spd[13] & 0xff) << 8) + (spd[12] & 0xff));
            int tileH = (short)(((spd[15] & 0xff) << 8) + (spd[14] & 0xff));
            int value18 = spd[16] & 0xff;
            i += 9;
            layerData[k + 18] = value18;
            // Map flag 1 stores tile sizes as powers of two, so a stored 4 means 16 pixels.
            if ((mapFlags & 1) != 0) { tileW = 1 << tileW; tileH = 1 << tileH; }
            layerData[k + 1] = cols;
            layerData[k + 2] = rows;
            layerData[k + 6] = tileW;
            layerData[k + 7] = tileH;
            // For example, 20 cols of 16-pixel tiles make [4] = 320 pixels.
            layerData[k + 3] = cols * rows;
            layerData[k + 4] = cols * tileW;
            layerData[k + 5] = rows * tileH;
            layerData[k + 14] = layerData[k + 1];
            layerData[k + 16] = 0xFF000000;
            layerData[k + 10] = 0;
            layerData[k + 11] = 0;
            layers[t] = new TileLayer(cols, rows, tileImages, tileFlagTable, tileW, tileH);
            int variantBits = 0;
            // Map flag 0x10 brings a variant count (byte 17), a variant bit width (byte 18) and
            // 16-bit palette ids. A palette from the layer chunk ([25+n]) overrides the map's;
            // otherwise a map palette other than -1 is loaded into image index layer+n.
            if ((mapFlags & 0x10) != 0) {
              i++;
              layerData[k + 22] = spd[17] & 0xff;
              i++;
              variantBits = spd[18] & 0xff;
              for (int n = 0; n < layerData[k + 22]; n++) {
                layerData[k + 24 + n] = (short)(((spd[i + 1] & 0xff) << 8) + (spd[i] & 0xff));
                i += 2;
                if (layerData[k + 25 + n] != -1) layerData[k + 24 + n] = layerData[k + 25 + n];
                else if (layerData[k + 24 + n] != -1) {
                  int paletteId = layerData[k + 24 + n];
                  layerImageIds[layer + n] = loadResource(imageId, paletteId, 1, null);
                  tileImages[layer + n] = (ImageSet) slotObjects[layerImageIds[layer + n]];
                }
              }
            }
            // When cells carry flag bits, map flag 4 reserves bits 0-1 for flips and map flag 2
            // adds a priority bit, and the skip bit comes after them. With both flags the priority
            // mask is 4 and the skip mask 8; with only flag 2 they are 1 and 2; with only flag 4
            // both are 4.
            int skipMask = 0;
            int priorityMask = 0;
            if (flagBits != 0) {
              if ((mapFlags & 4) != 0) { layerData[k] |= 4; priorityMask += 2; skipMask += 2; }
              if ((mapFlags & 2) != 0) { layerData[k] |= 2; skipMask++; }
              priorityMask = 1 << priorityMask;
              skipMask = 1 << skipMask;
            }
            GameResources.setBitSource(spd);
            // The tile bytes come first, one per cell, and the packed cell bits start right after
            // them. The shift binds last, so this is (i + cols*rows)*8.
            GameResources.bitPosition = i + cols * rows << 3;
            int variant = 0;
            for (int row = 0; row < rows; row++) {
              for (int col = 0; col < cols; col++) {
                // The stored byte is raised by one before it is passed to setTile.
                int tile = 1 + (spd[i++] & 0xff);
                int tileFlags = 0;
                if (flagBits != 0) {
                  int bits = GameResources.readBits(flagBits);
                  // A skipped cell is not written. Its tile byte has been consumed, but its
                  // variant bits are not read.
                  if ((mapFlags & 8) != 0 && (bits & skipMask) != 0) continue;
                  if ((mapFlags & 2) != 0 && (bits & priorityMask) != 0) tileFlags = 8;
                  if ((mapFlags & 4) != 0) {
                    // Cell bit 1 becomes tile flag 1 and cell bit 0 becomes tile flag 2.
                    if ((bits & 2) != 0) tileFlags |= 1;
                    if ((bits & 1) != 0) tileFlags |= 2;
                  }
                }
                if (variantBits != 0) variant = GameResources.readBits(variantBits);
                // The variant indexes this layer's entries in tileFlagTable and tileImages,
                // starting at tileOffset.
                GameResources.setTile(layers[t], col, row, tile, tileFlags, tileOffset + variant);
              }
            }
            // Later layers index past this layer's variants.
            tileOffset += layerData[k + 22];
            GameResources.setBitSource(null);
            loaded = 1;
          }
          if (loaded == 0) {
            unloadLevel();
            levelBytes = null;
            more = 0;
            continue;
          }
          // A palette list whose chunk palette was not used still counts as replaced when the map
          // loaded a different set.
          if ((layerFlags & 2) != 0 && layerImageIds[layerIdx] != baseSlot) imagesReplaced = 1;
          // Layer flag 2 (set by map flag 2) puts a second reference to the plain images in the
          // next image index.
          if ((layerData[layerIdx * 26] & 2) != 0) {
            layerImageIds[layerIdx + 1] = loadResource(imageId, -1, 0, null);
            tileImages[layerIdx + 1] = (ImageSet) slotObjects[layerImageIds[layerIdx + 1]];
          }
          // The base reference taken at the start of the chunk is dropped once a patched set has
          // taken its place.
          if (imagesReplaced != 0) {
            releaseResource(baseSlot, 0);
            tileImages[layerIdx] = null;
          }
          layerData[layerIdx * 26 + 17] = imageId;

          // Nested chunks of the layer
          while (levelPos < chunkEnd) {
            // Sub-chunks use the same 8-byte header. An end marker stops the layer early.
            int subId = ((levelBytes[levelPos + 3] & 0xFF) << 24) + ((levelBytes[levelPos + 2] & 0xFF) << 16) +
                  ((levelBytes[levelPos + 1] & 0xFF) << 8) + (levelBytes[levelPos] & 0xFF);
            int subSize = ((levelBytes[levelPos + 4 + 3] & 0xFF) << 24) + ((levelBytes[levelPos + 4 + 2] & 0xFF) << 16) +
                  ((levelBytes[levelPos + 4 + 1] & 0xFF) << 8) + (levelBytes[levelPos + 4] & 0xFF);

            if (subId == 1162757152) break;

            // A zone chunk holds a 16-bit count, then for each zone a 32-bit id, four 16-bit
            // values (x, y, width, height, all stored halved) and eight 32-bit values kept as
            // shorts.
            if (subId == 1515146821) {
              // Zone list: an id and a rectangle with 8 extra values per zone
              byte[] zoneBytes = levelBytes;
              int chunkPos = levelPos;
              int zoneLayer = layerIdx;
              if (((zoneBytes[chunkPos + 3] & 0xFF) << 24) + ((zoneBytes[chunkPos + 2] & 0xFF) << 16)
                      + ((zoneBytes[chunkPos + 1] & 0xFF) << 8) + (zoneBytes[chunkPos] & 0xFF) == 1515146821) {
                chunkPos += 8;
                objectFrames[zoneLayer] = (short)(((zoneBytes[chunkPos + 1] & 0xFF) << 8) + (zoneBytes[chunkPos] & 0xFF));
                chunkPos += 2;
                if (objectFrames[zoneLayer] != 0) {
                  layerData[zoneLayer * 26] |= 1;
                  layerExtras[zoneLayer] = new int[objectFrames[zoneLayer]];
                  layerTileSets[zoneLayer] = new short[objectFrames[zoneLayer] * 12];
                  int zone = 0;
                  int tileIdx = 0;
                  int frameIdx = 0;
                  while (zone < objectFrames[zoneLayer]) {
                    int[] propArr = (int[]) layerExtras[zoneLayer];
                    short[] propData = (short[]) layerTileSets[zoneLayer];
                    propArr[frameIdx] = ((zoneBytes[chunkPos + 3] & 0xFF) << 24) + ((zoneBytes[chunkPos + 2] & 0xFF) << 16)
                            + ((zoneBytes[chunkPos + 1] & 0xFF) << 8) + (zoneBytes[chunkPos] & 0xFF);
                    chunkPos += 4;
                    // Stored as edges rather than sizes: a raw x of 10 and width of 20 become left
                    // 20 and right 60.
                    propData[tileIdx] = (short) ((short) (((zoneBytes[chunkPos + 1] & 0xFF) << 8) + (zoneBytes[chunkPos] & 0xFF))
                            << 1);
                    chunkPos += 2;
                    propData[tileIdx + 1] = (short) ((short) (((zoneBytes[chunkPos + 1] & 0xFF) << 8) + (zoneBytes[chunkPos] & 0xFF))
                            << 1);
                    chunkPos += 2;
                    propData[tileIdx + 2] = (short) (propData[tileIdx]
                            + ((short) (((zoneBytes[chunkPos + 1] & 0xFF) << 8) + (zoneBytes[chunkPos] & 0xFF)) << 1));
                    chunkPos += 2;
                    propData[tileIdx + 3] = (short) (propData[tileIdx + 1]
                            + ((short) (((zoneBytes[chunkPos + 1] & 0xFF) << 8) + (zoneBytes[chunkPos] & 0xFF)) << 1));
                    chunkPos += 2;
                    for (int n = 4; n < 12; n++) {
                      propData[tileIdx + n] = (short) (((zoneBytes[chunkPos + 3] & 0xFF) << 24)
                              + ((zoneBytes[chunkPos + 2] & 0xFF) << 16) + ((zoneBytes[chunkPos + 1] & 0xFF) << 8)
                              + (zoneBytes[chunkPos] & 0xFF));
                      chunkPos += 4;
                    }
                    zone++;
                    tileIdx += 12;
                    frameIdx++;
                  }
                }
              }
              // The position moves to the end of the parsed zone data rather than by subSize.
              levelPos = chunkPos;
              continue;
            }
            // This id and every other unknown id are skipped by their size.
            if (subId == 1346458696) {
              levelPos += subSize;
              continue;
            }
            levelPos += subSize;
          }
          // Each layer chunk fills exactly one layer record.
          layerIdx++;
        } else {
          levelPos += chunkSize;
        }

        // Saved for the next pass of the outer loop.
        levelReadPos = levelPos;
        savedReadPos = readPos;
        savedLayerIndex = layerIdx;
        more = 1;
      }
    } while (more != 0);

    // The layout is applied once all chunks are read, and also when loading stopped early.
    applyLayout(0, 0, 51);
  }

  // Fit the layers into the viewport and center the play area.
  public static void applyLayout(int unusedX, int unusedY, int unusedAlign) {
    // With one layer only that layer is fitted; with several, all layers are fitted and
    // lastLayoutLayer is the last one.
    if (layerCount == 1) {
      firstLayoutLayer = -1;
      lastLayoutLayer = 0;
    } else {
      firstLayoutLayer = 0;
      lastLayoutLayer = layerCount - 1;
    }
    // The play area is capped at 819x480 and at the viewport.
    int width = Math.min(819, viewWidth);
    int height = Math.min(480, viewHeight);
    if (firstLayoutLayer != -1) {
      for (int layer = 0; layer < layerCount; layer++) {
        clampLayerSize(layer, width, height);
      }
      for (int layer = 0; layer < layerCount - 1; layer++) {
        // The width shrinks to the wider layer of each adjacent pair. Layers 180 and 200 pixels
        // wide in a 240 view leave a 200-pixel area.
        width = Math.min(width, Math.max(layerData[layer * 26 + 4], layerData[26 * (layer + 1) + 4]));
        height = Math.min(height, Math.max(layerData[layer * 26 + 5], layerData[26 * (layer + 1) + 5]));
      }
    } else {
      clampLayerSize(lastLayoutLayer, width, height);
      width = Math.min(width, layerData[26 * lastLayoutLayer + 4]);
      height = Math.min(height, layerData[26 * lastLayoutLayer + 5]);
    }
    // The area is centered in the view: 240 wide with an area of 200 gives layoutOffsetX 20.
    layoutOffsetX = viewWidth - width >> 1;
    layoutOffsetY = viewHeight - height >> 1;
    layoutWidth = width;
    layoutHeight = height;
    // Anchor layers to the right or bottom edge where requested
    int b = 0;
    int layer = 0;
    while (layer < layerCount) {
      int anchor;
      // Anchor 5 measures the y position from the bottom, 2 the x position from the right, and 7
      // both. With layoutWidth 240, [19]=10 and a visible width of 100, x becomes 130. The
      // conversion is done in place, so a second call on the same data flips it back.
      if ((anchor = layerData[b + 21]) == 5) {
        layerData[b + 20] = layoutHeight - layerData[b + 20] - layerData[b + 13];
      } else if (anchor == 7) {
        layerData[b + 19] = layoutWidth - layerData[b + 19] - layerData[b + 12];
        layerData[b + 20] = layoutHeight - layerData[b + 20] - layerData[b + 13];
      } else if (anchor == 2) {
        layerData[b + 19] = layoutWidth - layerData[b + 19] - layerData[b + 12];
      }
      layer++;
      b += 26;
    }
    // A bar is flagged only where the area leaves a gap on that side.
    overlayFlags &= ~0xF0;
    if (layoutWidth < viewWidth) {
      if (layoutOffsetX > 0) overlayFlags |= 0x80;
      if (viewWidth - layoutWidth - layoutOffsetX > 0) overlayFlags |= 0x20;
    }
    if (layoutHeight < viewHeight) {
      if (layoutOffsetY > 0) overlayFlags |= 0x10;
      if (viewHeight - layoutHeight - layoutOffsetY > 0) overlayFlags |= 0x40;
    }
  }

  public static void initEngine() {
    // Loads the definition tables by fixed resource ids. screenWidth and screenHeight must already
    // be set, because clearBuffers packs them.
    sprBytes = GameResources.loadBytes(111);
    sprDataBytes = GameResources.loadBytes(112);
    sprShorts = GameResources.loadShorts(109);
    animBytes = GameResources.loadBytes(117);
    animInts = GameResources.loadInts(110);
    objectTypeTable = GameResources.loadShorts(113);
    // One scene of 65 words. textureRefs[0] holds the screen texture and textureRefs[1] the tiled
    // background.
    sceneCount = 1;
    gameVars = new int[65 * sceneCount];
    textureRefs = new int[2];
    for (int i = 0; i < textureRefs.length; i++) textureRefs[i] = -1;
    screenBuffer = new int[3];
    colorBuffer = new int[3];
    clearBuffers();
    updateViewport();
  }

  public static void releaseEngine() {
    gameVars = null;
    textureRefs = null;
    sprBytes = null;
    sprDataBytes = null;
    sprShorts = null;
    animBytes = null;
    animInts = null;
    objectTypeTable = null;
    screenBuffer = null;
    colorBuffer = null;
  }

  // Set up the current screen from its definition.
  public static void enterScreen(int[] palette) {
    paletteData = palette;
    for (int i = 0; i < gameVars.length; i++) gameVars[i] = 0;
    // objEndIndex is set to the definition's start. Each scene reads the definition currentScreen
    // - scene, 35 shorts each.
    objEndIndex = GameConfig.currentScreen * 35;
    for (int scene = 0; scene < sceneCount; scene++) {
      int def = (GameConfig.currentScreen - scene) * 35;
      int colorIdx = GameConfig.currentScreen - scene << 1;
      int b = scene * 65;
      gameVars[b] = sprShorts[def];
      gameVars[b + 1] = sprShorts[def + 1];
      gameVars[b + 3] = sprShorts[def + 2];
      gameVars[b + 10] = sprShorts[def + 3];
      gameVars[b + 14] = sprShorts[def + 4];
      gameVars[b + 16] = sprShorts[def + 5];
      gameVars[b + 60] = sprShorts[def + 6];
      gameVars[b + 62] = sprShorts[def + 7];
      gameVars[b + 42] = sprShorts[def + 8];
      gameVars[b + 40] = sprShorts[def + 9];
      gameVars[b + 55] = sprShorts[def + 10];
      gameVars[b + 38] = sprShorts[def + 11];
      gameVars[b + 37] = sprShorts[def + 12];
      gameVars[b + 5] = sprShorts[def + 13];
      gameVars[b + 6] = sprShorts[def + 15];
      gameVars[b + 43] = sprShorts[def + 16];
      gameVars[b + 50] = sprShorts[def + 17];
      gameVars[b + 51] = sprShorts[def + 18];
      gameVars[b + 7] = sprShorts[def + 19];
      gameVars[b + 47] = sprShorts[def + 20];
      gameVars[b + 48] = sprShorts[def + 21];
      gameVars[b + 36] = sprShorts[def + 22];
      // The stored value is scaled by 22 into an update count that updateScreen counts down: 5
      // becomes 110 updates.
      gameVars[b + 8] = sprShorts[def + 23] * 22;
      gameVars[b + 57] = sprShorts[def + 24];
      gameVars[b + 58] = sprShorts[def + 25];
      gameVars[b + 59] = sprShorts[def + 26];
      gameVars[b + 49] = sprShorts[def + 28];
      gameVars[b + 52] = sprShorts[def + 27];
      gameVars[b + 27] = sprShorts[def + 29];
      gameVars[b + 44] = sprShorts[def + 30];
      gameVars[b + 45] = sprShorts[def + 31];
      gameVars[b + 61] = sprShorts[def + 14];
      gameVars[b + 63] = sprShorts[def + 34];
      // The fill color and the feature flags come from the 2-int entry of this screen in animInts.
      gameVars[b + 9] = animInts[colorIdx];
      gameVars[b + 2] = animInts[colorIdx + 1];
      gameVars[b + 4] = 7;
      gameVars[b + 64] = 4;
      gameVars[b + 53] = 0;
      // Flag 0x80 sets [33] to 34 and, when there is a title, [32] as well. Flag 0x4000000 clears
      // [33] instead.
      if ((gameVars[b + 2] & 0x80) != 0) {
        if (gameVars[b + 6] != -1) {
          gameVars[b + 32] = 34;
        }
        gameVars[b + 33] = 34;
      } else if ((gameVars[b + 2] & 0x4000000) != 0) {
        if (gameVars[b + 6] != -1) {
          gameVars[b + 32] = 34;
        }
        gameVars[b + 33] = 0;
      }
      if (gameVars[b + 7] != -1) {
        // Loaded only when the slot is still empty. Flag 8 loads a named PNG (type 6, id offset
        // 174); otherwise the images use the same id.
        if (textureRefs[scene] == -1) {
          int type;
          int resId;
          if ((gameVars[b + 2] & 8) != 0) {
            type = 6;
            resId = gameVars[b + 7] + 174;
          } else {
            type = 0;
            resId = gameVars[b + 7];
          }
          textureRefs[scene] = loadResource(resId, -1, type, "");
        }
        if ((gameVars[b + 36] & 1) != 0 && (gameVars[b + 36] & 4) == 0) {
          gameVars[b + 32] = gameVars[b + 48];
        }
      }
      // The tiled background goes in the next texture slot, which drawScreen reads as
      // textureRefs[1].
      if (gameVars[b + 57] != -1) {
        textureRefs[scene + 1] = loadResource(gameVars[b + 57], -1, 0, null);
      }
      if (gameVars[b + 63] != -1) {
        // Loading the level also fits it to the viewport. Each layer's first TileLayer then gets
        // bit 1 of params[15] and is scrolled to its origin.
        loadLevel(gameVars[b + 63]);
        for (int layer = 0; layer < layerCount; layer++) {
          layers[layer * 10].params[15] |= 1;
          moveLayer(layer, 0, 0);
        }
        GameLogic.layerScroll = 0;
      }
      gameVars[b + 53] |= 9;
    }
    loadScreenText();
    updateViewport();
    int widgetHeight = 0;
    // Objects 0 and 1 are plain placeholders; drawScreen paints the cursor through object 0.
    initObjectPool(96);
    for (int n = 0; n < 2; n++) {
      addObject();
    }
    if ((gameVars[2] & 0x40000) != 0) {
      // The widgets are painted with null graphics only to measure them. The taller one can raise
      // the bar height [33] when flag 0x80 is set.
      if ((gameVars[3] & 0x3e) != 0) {
        (hudWidget = (AnimatedSprite2) addSprite(83, paletteData)).paint(null, 4, 0, 0, null);
        widgetHeight = hudWidget.height;
      }
      if ((gameVars[3] & 1) != 0) {
        (menuWidget = (AnimatedSprite2) addSprite(4, paletteData)).paint(null, 4, 0, 0, null);
        if (widgetHeight < menuWidget.height) {
          widgetHeight = menuWidget.height;
        }
      }
      if (gameVars[33] < widgetHeight && (gameVars[2] & 0x80) != 0) {
        gameVars[33] = widgetHeight;
      }
    }
    if (gameVars[63] != -1) {
      // Create an object for every zone of the last layer
      firstRenderIdx = objectTop + 1;
      // Only zones of the last laid-out layer whose id bits 16-18 equal 3 (0x30000) become
      // objects. The low 16 bits pick a 7-short objectTypeTable row: next screen, message,
      // argument, kind, parameter, variant, depth.
      int idIdx = 0;
      int rectIdx = 0;
      int zone = 0;
      int[] zoneIds = (int[]) layerExtras[lastLayoutLayer];
      short[] zoneRects = (short[]) layerTileSets[lastLayoutLayer];
      while (zone < objectFrames[lastLayoutLayer]) {
        if ((zoneIds[idIdx] & 0x70000) != 196608) {
          rectIdx += 12;
          idIdx++;
          zone++;
          continue;
        }
        int typeId = zoneIds[idIdx] & 0xffff;
        short left = zoneRects[rectIdx];
        short top = zoneRects[rectIdx + 1];
        short right = zoneRects[rectIdx + 2];
        short bottom = zoneRects[rectIdx + 3];
        int typeDef = typeId * 7;
        short kind = objectTypeTable[typeDef + 3];
        short param = objectTypeTable[typeDef + 4];
        // kind selects the object class through createObject. Kinds 4, 9 and 10 load a sprite, and
        // only 9 and 10 mark it mirrored, which lets drawScreen record its hit area.
        switch (kind) {
          case 4:
            {
              addSprite(param, paletteData);
              objectPool[objectTop].mirrored = false;
              break;
            }
          case 5:
            {
              createObject(5);
              objectPool[objectTop].dataIndex = param;
              break;
            }
          case 6:
            {
              createObject(6);
              objectPool[objectTop].dataIndex = param;
              break;
            }
          case 9:
            {
              addSprite(param, paletteData);
              objectPool[objectTop].mirrored = true;
              break;
            }
          case 10:
            {
              addSpriteVariant(objectTypeTable[typeDef + 5], param, paletteData);
              objectPool[objectTop].mirrored = true;
              break;
            }
          case 27:
            {
              addPanel(param, paletteData);
              break;
            }
          default:
            addObject().dataIndex = param;
            break;
        }
        objectPool[objectTop].spriteIndex = typeId;
        // Zone centers are mapped from an 819x480 design space onto the screen. A zone touching
        // the left edge or reaching 819 snaps to 0 or screenWidth. Left 200 and right 400 on a
        // 240-wide screen give 300*240/819 = 87.
        if (left == 0) {
          objectPool[objectTop].originX = 0;
        } else if (right >= 819) {
          objectPool[objectTop].originX = screenWidth;
        } else {
          objectPool[objectTop].originX = (left + right >> 1) * screenWidth / 819;
        }
        // A zone with top 0 keeps originY unchanged. A bottom of 600 or more snaps to
        // screenHeight; top 100 and bottom 200 on a 320-high screen give 100.
        if (top != 0) {
          if (bottom >= 600) {
            objectPool[objectTop].originY = screenHeight;
          } else {
            objectPool[objectTop].originY = (top + bottom >> 1) * screenHeight / 480;
          }
        }
        zone++;
        rectIdx += 12;
        idIdx++;
      }
      // One past the last zone object, so widgets created earlier stay outside the render range.
      renderEndIdx = objectTop + 1;
    }
    if (gameVars[63] != -1) {
      GameLogic.initDialogs(GameLogic.spriteHandles);
    }
    GameResources.playSound(gameVars[27], 2);
    int paletteId;
    // The palette record has 22 bytes: a color count, then 3-byte colors whose second byte becomes
    // bits 16-23, first byte bits 8-15 and third byte bits 0-7.
    if ((paletteId = gameVars[40]) != -1) {
      int record = GameLogic.initMenu(paletteId) * 22;
      byte colorCount;
      paletteTable = new int[colorCount = animBytes[record]];
      int n = 0;
      int pos = record + 1;
      while (n < paletteTable.length) {
        paletteTable[n] = (animBytes[pos + 1] & 0xff) << 16 | (animBytes[pos] & 0xff) << 8 | animBytes[pos + 2] & 0xff;
        n++;
        pos += 3;
      }
      // -1 means all colors, and a larger value is clamped to the count. The result is also copied
      // into [41].
      if (gameVars[16] == -1) {
        gameVars[16] = colorCount;
      }
      if (gameVars[16] > colorCount) {
        gameVars[16] = colorCount;
      }
      gameVars[41] = gameVars[16];
    } else if ((gameVars[2] & 0x32000) != 0) {
      GameLogic.initMenu(-1);
    }
    // Clears the drawn flag. drawScreen sets it again after painting, and updateScreen will not
    // leave the screen before then.
    GameConfig.appFlags &= 0xfeffffff;
    resetState();
  }

  public static void exitScreen() {
    // activeStrings is pointed back at stringTable before releaseScreenText, so that the alias is
    // seen and nulled too.
    activeStrings = stringTable;
    paletteTable = null;
    if (gameVars[63] != -1) {
      GameLogic.unloadMenu();
      unloadLevel();
    }
    releaseObjectPool();
    hudWidget = null;
    menuWidget = null;
    releaseScreenText();
    if (textureRefs != null) {
      for (int i = 0; i < textureRefs.length; i++) {
        // Type 0 is passed for both textures; releaseResource cleans up types 0 and 6 the same
        // way.
        releaseResource(textureRefs[i], 0);
        textureRefs[i] = -1;
      }
    }
    releaseStringBackup();
    GameConfig.appFlags |= 0x10;
  }

  // Per-frame screen logic. Returns 3 or 4 when the screen ends, 0 otherwise.
  public static int updateScreen() {
    // Only an active screen is updated; otherwise this returns 0.
    if (gameVars != null && (gameVars[53] & 1) != 0) {
      activeStrings = stringTable;
      updateViewport();
      // The screen is left only after it has been drawn and either bit 2 or bit 4 is set. Bit 2
      // chooses gameVars[0] as the next screen and bit 4 gameVars[1].
      if ((GameConfig.appFlags & 0x1000000) != 0 && (gameVars[53] & 6) != 0) {
        // Bit 0x40 keeps the screen until neither soft-key widget is busy.
        if ((gameVars[53] & 0x40) != 0) {
          gameVars[13] = updateFocus();
          if (!(hudWidget != null && !hudWidget.isFinished() || menuWidget != null && !menuWidget.isFinished())) {
            gameVars[53] &= ~0x40;
          }
          return 0;
        }
        gameVars[53] &= ~1;
        if ((gameVars[53] & 2) != 0) {
          GameConfig.nextScreen = gameVars[0];
        } else {
          GameConfig.nextScreen = gameVars[1];
        }
        if (GameConfig.nextScreen == 12) {
          GameConfig.appFlags |= 0x8000000;
        }
        GameLogic.releaseDialogs();
        // Next screen 13 returns 4 and any other returns 3. Screen 12 also sets app flag
        // 0x8000000.
        if (GameConfig.nextScreen == 13) {
          return 4;
        }
        return 3;
      }
      boolean confirmed = false;
      int selected = -1;
      // A navigation key that selected something hands over pendingObject and clears it, so the
      // same selection is not processed twice.
      if (handleNavigation(lastKey)) {
        lastKey = 0;
        selected = pendingObject;
        pendingObject = -1;
      }
      gameVars[13] = updateFocus();
      int handled;
      if (selected != -1) {
        confirmed = true;
        // Activating a zone object that leads elsewhere starts the exit through bit 2 and skips
        // the rest of this update.
        if (gameVars[63] != -1 && activateObject(selected)) {
          gameVars[0] = pendingActivate;
          gameVars[53] |= 2;
          handled = 1;
        } else {
          if ((gameVars[2] & 0x40000) != 0) {
            int isWidget = 1;
            // Selecting a soft-key widget object is turned into its key code, -6 for the left
            // widget and -7 for the right. The key is then handled below as an ordinary press.
            if (hudWidget != null && selected == hudWidget.layer) {
              lastKey = -6;
            } else if (menuWidget != null && selected == menuWidget.layer) {
              lastKey = -7;
            } else {
              isWidget = 0;
            }
            if (isWidget != 0) {
              actionPending = true;
              confirmed = false;
            }
          }
          GameLogic.updateMenu(selected, confirmed, false);
          handled = 0;
        }
      } else {
        GameLogic.updateMenu(selected, confirmed, false);
        handled = 0;
      }
      if (handled != 0) {
        return 0;
      }
      if (gameVars[63] != -1) {
        GameLogic.updateInput();
      }
      if (gameVars[63] != -1) {
        GameLogic.scrollClouds(GameLogic.cloudTimer += 4, 0);
      }
      // Each press is handled once. In dialog mode only dialogKey sees it.
      if (gameVars != null && actionPending) {
        actionPending = false;
        if ((gameVars[53] & 0x10) != 0) {
          dialogKey(0);
        } else {
          if ((gameVars[2] & 0x8000) != 0) {
            int key = lastKey;
            switch (GameConfig.currentScreen) {
              case 0:
              case 1:
              case 5:
              case 10:
                if (key == -6) {
                  gameVars[53] |= 4;
                }
                break;
              case 2:
                if (key == -6 && GameLogic.dialogCount > 0) {
                  GameLogic.dialogResult = 5;
                  GameLogic.dialogAction = 1;
                  lastKey = 0;
                }
                break;
              case 6:
              case 7:
              case 8:
              case 9:
                {
                  // Screens 6-9 map -7 or 8 to confirm, -6 to back and codes 2 and 5 to left and
                  // right.
                  GameLogic.handleSlideInput(key == -7 || key == 8, key == -6, lastKey == 2, lastKey == 5);
                  break;
                }
              default:
                break;
            }
          }
          // -6 leaves through gameVars[1] when flag 6 is set, or through gameVars[0] with flag
          // 0x18. -7 or 8 with flag 1 leaves through gameVars[0].
          if (lastKey == -6) {
            if ((gameVars[3] & 6) != 0) {
              gameVars[53] |= 4;
            } else if ((gameVars[3] & 0x18) != 0) {
              gameVars[53] |= 2;
            }
          } else if ((lastKey == -7 || lastKey == 8) && (gameVars[3] & 1) != 0) {
            gameVars[53] |= 2;
          }
          requestRedraw(0);
        }
      }
      // The widget ids are rebuilt every update from flag word 3, and the first matching flag wins
      // for the left widget. A sprite is reloaded only when its id changed. The right widget
      // exists whenever flag 1 is set, because enterScreen created it under the same flags.
      if ((gameVars[2] & 0x40000) != 0) {
        selectedItem = -1;
        hoverItem = -1;
        if ((gameVars[3] & 1) != 0) {
          hoverItem = 4;
        }
        if ((gameVars[3] & 0xc) != 0) {
          selectedItem = 5;
        } else if ((gameVars[3] & 2) != 0) {
          selectedItem = 83;
        } else if ((gameVars[3] & 0x10) != 0) {
          selectedItem = 5;
        } else if ((gameVars[3] & 0x20) != 0) {
          selectedItem = 23;
        }
        if (hoverItem != -1 && hoverItem != menuWidget.dataIndex) {
          menuWidget.loadSprite(hoverItem, paletteData);
          menuWidget.paint(null, 4, 0, 0, null);
        }
        if (selectedItem != -1 && selectedItem != hudWidget.dataIndex) {
          hudWidget.loadSprite(selectedItem, paletteData);
          hudWidget.paint(null, 4, 0, 0, null);
        }
      }
      // With flag 0x800, [8] counts down one per update. At zero it stays 0, and with flag 0x1000
      // the screen leaves through gameVars[0].
      if ((gameVars[2] & 0x800) != 0) {
        gameVars[8]--;
        if (gameVars[8] <= 0) {
          gameVars[8] = 0;
          if ((gameVars[2] & 0x1000) != 0) {
            gameVars[53] |= 2;
          }
        }
      }
      return 0;
    }
    return 0;
  }

  public static void drawScreen(Graphics graphics) {
    // Nothing is painted unless the screen is active, and the body runs only while redraw bit 8 is
    // set.
    if (gameVars != null && (gameVars[53] & 1) != 0) {
      // GameConfig flag 0x40 forces every scene to redraw.
      if ((GameConfig.appFlags & 0x40) != 0) {
        requestRedraw(1);
      }
      activeStrings = stringTable;
      if ((gameVars[53] & 8) != 0) {
        // Flag 0x10 suppresses the fill; it is set after a single-draw screen's first pass.
        if ((gameVars[2] & 0x10) == 0) {
          Painter.setColor(graphics, gameVars[9] >> 16 & 0xff, gameVars[9] >> 8 & 0xff, gameVars[9] & 0xff);
          GameResources.fillArea(graphics, offsetX, offsetY, viewWidth, viewHeight);
        }
        // drawBuffer is emptied each pass before sprites append their hit areas to it.
        resetBuffer(drawBuffer);
        // The tile loop covers the viewport from its top-left corner, and the clip trims partial
        // tiles at the right and bottom. Each tile copies the source region at x 0.
        if (gameVars[57] != -1) {
          // Tile a background image over the viewport
          int width = viewWidth;
          int height = viewHeight;
          ImageSet tiles = (ImageSet) slotObjects[textureRefs[1]];
          int tileW = gameVars[58];
          int tileH = gameVars[59];
          int left = offsetX;
          int top = offsetY;
          int srcX = 0;
          graphics.clipRect(left, top, width, height);
          for (int ty = top; ty < top + height; ty += tileH) {
            for (int tx = left; tx < left + width; tx += tileW) {
              Painter.drawRegion(graphics, tiles.images[0], srcX, 0, tileW, tileH, GameResources.transforms[0], tx, ty);
            }
          }
          // The clip is reset to the whole screen rather than to the clip that was in effect
          // before.
          graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if ((gameVars[2] & 0x10000) != 0) {
          GameLogic.drawMenu(graphics, true);
        }
        if (gameVars[63] != -1) {
          // Depths 0-4 are drawn in order, objects within a depth in pool order. Screen-specific
          // content is drawn just before the depth 3 objects.
          for (int depth = 0; depth < 5; depth++) {
            if (depth == 3) {
              switch (GameConfig.currentScreen) {
                case 2:
                  {
                    int value = GameLogic.stats[1];
                    // Measuring with null graphics at x 0 returns the text width, half of which
                    // centers the number.
                    int half = drawNumber(null, value, 0, 0, 6, -1, 7) >> 1;
                    drawNumber(graphics, value, (viewWidth >> 1) - half, 20, 6, -1, 7);
                    break;
                  }
                case 4:
                  {
                    int statsY = 0;
                    int statsX = 0;
                    int buttonCount = 0;
                    // Level items start at mid-height plus the smoothed scroll, 92 pixels apart,
                    // and are drawn only while inside the view. The first ten pool entries from
                    // spawnBase are level items; later ones are upgrade buttons.
                    int itemY = (viewHeight >> 1) + GameLogic.smoothedScroll;
                    drawGradientBar(graphics, offsetX + 40, offsetY, 80, viewHeight, -16777216, 3954141);
                    for (int obj = firstRenderIdx; obj < renderEndIdx; obj++) {
                      if (objectPool[obj].spriteIndex == 49) {
                        statsX = objectPool[obj].originX + (((AnimatedSprite2) objectPool[obj]).frameRenderer.getPackedOffset(0) >> 16) + 130;
                        statsY = objectPool[obj].originY + (short) ((AnimatedSprite2) objectPool[obj]).frameRenderer.getPackedOffset(0) + 12 - 35;
                      } else if (objectPool[obj].spriteIndex == 61 && GameLogic.hasFlag(GameLogic.selectedLevel, 64)
                              && !GameLogic.hasFlag(GameLogic.selectedLevel, 32)) {
                        // The price is the table value times 111, centered on the object's x with
                        // 20 pixels extra width.
                        int half = drawNumber(null, GameLogic.enemyData[GameLogic.selectedLevel * 9 + 6] * 111, 0, 0, 0, -1, 7) + 20 >> 1;
                        drawNumber(graphics, GameLogic.enemyData[GameLogic.selectedLevel * 9 + 6] * 111, objectPool[obj].originX - half,
                                objectPool[obj].originY + 12, 0, -1, 7);
                      }
                    }
                    drawTileObject(graphics, 80, viewHeight >> 1, 695, 0, 0, (byte[]) slotObjects[GameLogic.spriteHandles[0]]);
                    int buttonY = 0;
                    int buttonX = 0;
                    // Pass 0 counts the upgrade buttons, pass 1 draws them
                    for (int pass = 0; pass <= 1; pass++) {
                      for (int item = GameLogic.spawnBase; item < GameLogic.spawnEnd; item++) {
                        if (item < GameLogic.spawnBase + 10) {
                          if (itemY > 0 && itemY < viewHeight) {
                            int index = item - GameLogic.spawnBase;
                            if (pass != 0) {
                              continue;
                            }
                            AnimatedSprite2 sprite;
                            (sprite = (AnimatedSprite2) objectPool[item]).dirty = false;
                            if (index == GameLogic.selectedLevel) {
                              sprite.dirty = true;
                            } else {
                              sprite.frameRenderer.setFrame(0);
                            }
                            if (GameLogic.hasFlag(index, 64)) {
                              sprite.paint(graphics, 0, 80, itemY, GameLogic.dialogCount == 0 ? drawBuffer : null);
                              sprite.originX = 80;
                              sprite.originY = itemY;
                              if (!GameLogic.hasFlag(index, 32)) {
                                drawTileObject(graphics, offsetX + 80, offsetY + itemY, 694, 0, 0,
                                        (byte[]) slotObjects[GameLogic.spriteHandles[14]]);
                              }
                            } else {
                              sprite.paint(null, 0, 80, itemY, GameLogic.dialogCount == 0 ? drawBuffer : null);
                              sprite.originX = 80;
                              sprite.originY = itemY;
                              drawChar(graphics, '?', 80 - (drawChar(null, '?', 0, 0, 4, true) >> 1),
                                      itemY - 10, 4, true);
                            }
                          }
                          itemY += 92;
                        } else {
                          // The button row is centered on its count from pass 0. Three buttons
                          // around x 120 sit at 32, 120 and 208.
                          if (pass == 1 && item == GameLogic.spawnBase + 10) {
                            int centerX = screenWidth >> 1;
                            buttonY = screenHeight - 20;
                            drawOverlay(graphics);
                            drawTileObject(graphics, offsetX + centerX, offsetY + buttonY, 0, 0, 0, (byte[]) slotObjects[GameLogic.spriteHandles[14]]);
                            buttonX = centerX - ((buttonCount - 1) * 88 >> 1);
                          }
                          if (GameLogic.hasFlag(GameLogic.selectedLevel, 64)) {
                            int upgrade = item - (GameLogic.spawnBase + 10);
                            // The first -1 entry ends the list of upgrades for the level.
                            if (GameLogic.spawnTable[GameLogic.selectedLevel * 3 * 5 + upgrade * 3] == -1) {
                              break;
                            }
                            if (pass == 0) {
                              buttonCount++;
                            } else {
                              int price;
                              // An owned upgrade shows column 1; otherwise column 2 times 100 is
                              // shown.
                              if (GameLogic.hasFlag(GameLogic.selectedLevel, 1 << upgrade)) {
                                price = GameLogic.spawnTable[GameLogic.selectedLevel * 3 * 5 + upgrade * 3 + 1];
                              } else {
                                price = GameLogic.spawnTable[GameLogic.selectedLevel * 3 * 5 + upgrade * 3 + 2] * 100;
                              }
                              ((AnimatedSprite2) objectPool[item]).paint(graphics, 0, buttonX, buttonY, GameLogic.dialogCount == 0 ? drawBuffer : null);
                              ((AnimatedSprite2) objectPool[item]).originX = buttonX;
                              ((AnimatedSprite2) objectPool[item]).originY = buttonY;
                              // The price ends 14 pixels right of the button center, because the
                              // measured width is subtracted from that point.
                              drawNumber(graphics, price, buttonX + 14 - drawNumber(null, price, 0, 0, 0, -1, 6),
                                      buttonY - 25, 0, -1, 6);
                              buttonX += 88;
                            }
                          }
                        }
                      }
                    }
                    // Labels come from strings 59-62. Each value is added to 63 or 66 to pick a
                    // string, which is drawn after the label.
                    for (int stat = 0; stat < 4; stat++) {
                      drawString(graphics, stat + 59, statsX - 3, statsY, 0, 65536, 0, 6);
                      int labelWidth = textWidth(6, activeStrings[stat + 59]);
                      int valueString = GameLogic.enemyData[GameLogic.selectedLevel * 9 + 2 + stat];
                      switch (stat + 59) {
                        case 59:
                        case 62:
                          valueString += 63;
                          break;
                        case 60:
                        case 61:
                          valueString += 66;
                          break;
                        default:
                          break;
                      }
                      drawString(graphics, valueString, statsX + 2 + labelWidth, statsY, 0, 65536, 0, 6);
                      statsY += fontHeight(6) + lineSpacing(6);
                    }
                    // The level name, string 36 plus the level, is centered 128 pixels above the
                    // middle of the screen.
                    int half = textWidth(7, activeStrings[36 + GameLogic.selectedLevel]) >> 1;
                    drawString(graphics, 36 + GameLogic.selectedLevel, (screenWidth >> 1) - half, (screenHeight >> 1) - 128, 0, 65536, 0, 7);
                    drawTileObject(graphics, 80, (viewHeight >> 1) - 80, 8, 0, 0, (byte[]) slotObjects[GameLogic.spriteHandles[0]]);
                    drawTileObject(graphics, 80, (viewHeight >> 1) + 80, 439, 0, 0, (byte[]) slotObjects[GameLogic.spriteHandles[0]]);
                    break;
                  }
                default:
                  break;
              }
            }
            // The speed field holds the kind from createObject: 9 and 10 are AnimatedSprite2 and
            // 27 is AnimatedSprite. Mirrored sprites pass drawBuffer only while no dialog is open.
            for (int obj = firstRenderIdx; obj < renderEndIdx; obj++) {
              if (objectTypeTable[objectPool[obj].spriteIndex * 7 + 6] == depth) {
                GameLogic.animateMenuObject(obj);
                switch (objectPool[obj].speed) {
                  case 9:
                  case 10:
                    {
                      AnimatedSprite2 sprite = (AnimatedSprite2) objectPool[obj];
                      if (objectPool[obj].mirrored) {
                        sprite.paint(graphics, 0, objectPool[obj].originX, objectPool[obj].originY, GameLogic.dialogCount == 0 ? drawBuffer : null);
                        break;
                      }
                      sprite.paint(graphics, 0, objectPool[obj].originX, objectPool[obj].originY, null);
                      break;
                    }
                  case 27:
                    {
                      ((AnimatedSprite) objectPool[obj]).draw(graphics, objectPool[obj].originX, objectPool[obj].originY);
                      break;
                    }
                  default:
                    break;
                }
                GameLogic.drawMenuObject(graphics, obj);
              }
            }
          }
        }
        // The screen texture is drawn through object 0. Flags 2 and 4 add a second copy with
        // another offset and mode.
        if (gameVars[7] != -1) {
          ImageSet cursor;
          int width = (cursor = (ImageSet) slotObjects[textureRefs[0]]).images[0].getWidth();
          int height = cursor.images[0].getHeight();
          objectPool[0].drawSprite(graphics, 0, cursor, width, height, gameVars[36]);
          int offset = 0;
          int mode = 0;
          if ((gameVars[2] & 2) != 0) {
            offset = 262144;
            mode = 3;
          } else if ((gameVars[2] & 4) != 0) {
            offset = 524288;
            mode = 12;
          }
          if (offset != 0) {
            objectPool[0].drawSprite(graphics, offset, cursor, width, height, mode);
          }
        }
        if ((gameVars[2] & 0x10000000) == 0) {
          drawScreenText(graphics);
        }
        if ((gameVars[2] & 0x10000000) != 0) {
          drawScreenText(graphics);
        }
        if ((gameVars[2] & 0x20000) != 0) {
          GameLogic.drawMenu(graphics, false);
        }
        if ((gameVars[2] & 0xc0000) == 786432) {
          // Soft-key widgets at the bottom of the screen
          int barX = colorBuffer[0] >> 16;
          // After clearBuffers, slot 0 of colorBuffer holds the screen size, so barX and barY are
          // its right and bottom edges. The right widget is drawn half its width left of barX and
          // the left one at half its width.
          short barY = (short) colorBuffer[0];
          ShortBuffer buffer = drawBuffer;
          if (hoverItem != -1) {
            int left = barX - (menuWidget.width >> 1);
            menuWidget.paint(graphics, 0, left, barY, buffer);
            switch (hoverItem) {
              case 4:
                {
                  drawChar(graphics, 'P', left + (menuWidget.getAnchorX() - 51), barY + (menuWidget.getAnchorY() - 48), 7, true);
                  break;
                }
              default:
                break;
            }
          }
          if (selectedItem != -1) {
            int left = 0 + (hudWidget.width >> 1);
            hudWidget.paint(graphics, 0, left, barY, buffer);
            switch (selectedItem) {
              case 5:
              case 23:
              case 83:
                {
                  drawChar(graphics, 'Q', left + (hudWidget.getAnchorX() + 40), barY + (hudWidget.getAnchorY() - 48), 7, true);
                  break;
                }
              default:
                break;
            }
          }
        }
        // Without 0x20 a screen is drawn once; later draws need requestRedraw or GameConfig flag 0x40.
        if ((gameVars[2] & 0x20) == 0) {
          gameVars[53] &= ~8;
          gameVars[2] |= 0x10;
        }
        if (gameVars[63] != -1) {
          GameLogic.drawDialogs(graphics);
        }
      }
      // Marks the screen as drawn so that updateScreen may act on an exit request. Flag 0x400
      // requests the exit to gameVars[0] at once.
      GameConfig.appFlags |= 0x1000000;
      if ((gameVars[2] & 0x400) != 0) {
        gameVars[53] |= 2;
        GameConfig.appFlags |= 0x1000000;
      }
      return;
    }
  }

  // Draw the screen's title and footer strings.
  private static void drawScreenText(Graphics graphics) {
    // Alignment mode 11 centers the title, 3 shifts it by the view width, and 15 centers it in
    // both directions. Layout 0x1000000 | viewWidth means one string wrapped at the view width.
    if (gameVars[6] != -1) {
      int width = textWidth(gameVars[64], activeStrings[gameVars[6]]);
      int x = gameVars[50];
      int y = gameVars[51];
      int align = 0;
      if (gameVars[43] == 11) {
        x += viewWidth - width >> 1;
      } else if (gameVars[43] == 3) {
        x += viewWidth;
      } else if (gameVars[43] == 15) {
        // Block height is lines times line pitch minus one spacing: 3 lines of height 10 with
        // spacing 2 give 34.
        int textHeight = drawString(null, gameVars[6], 0, 0, 0, 0x1000000 | viewWidth, 0, gameVars[64])
                * (fontHeight(gameVars[64]) + lineSpacing(gameVars[64])) - lineSpacing(gameVars[64]);
        x += viewWidth >> 1;
        y += viewHeight - textHeight >> 1;
        align = 11;
      }
      drawString(graphics, gameVars[6], x, y, align, 0x1000000 | viewWidth, 0, gameVars[64]);
    }
    if (gameVars[5] >= 0) {
      int width = textWidth(gameVars[64], activeStrings[gameVars[5]]);
      int x = viewWidth - width >> 1;
      // The footer is centered and placed fontHeight above viewHeight plus the offset in [61].
      drawString(graphics, gameVars[5], x, viewHeight + gameVars[61] - fontHeight(gameVars[64]), 0, 0x1000000 | viewWidth, 0, gameVars[64]);
    }
  }

  public static void loadScreenText() {
    // -1 means the screen has no text.
    if (gameVars[10] == -1) {
      return;
    }
    loadStrings(gameVars[10]);
    stringTable = activeStrings;
    // Flag 0x2000000 keeps copies of the strings that contain '~' so that substitutions can be
    // undone.
    if ((gameVars[2] & 0x2000000) != 0) {
      backupStrings(true);
    }
  }

  public static void releaseScreenText() {
    if (stringTable != null) {
      for (int i = 0; i < stringTable.length; i++) {
        stringTable[i] = null;
      }
      // An alias in activeStrings is cleared too, so no reference to the freed table stays behind.
      if (stringTable == activeStrings) {
        activeStrings = null;
      }
      stringTable = null;
    }
  }

  // Mark one scene (mode 0) or all scenes (mode 1) for redraw.
  private static void requestRedraw(int mode) {
    // Mode 0 marks only scene 0, because b starts at the first record.
    int count = mode == 1 ? sceneCount : 1;
    int scene = 0;
    int b = 0;
    while (scene < count) {
      gameVars[b + 53] |= 8;
      scene++;
      b += 65;
    }
  }

  // Run the action of an activated object; returns true when it leads to another screen.
  public static boolean activateObject(int index) {
    if (index == -1) {
      return false;
    }
    if (objectPool[index].spriteIndex == -1) {
      return false;
    }
    // Row words 0 and 1 are the next screen and the message, -1 meaning none.
    short nextScreen = objectTypeTable[objectPool[index].spriteIndex * 7];
    short message = objectTypeTable[objectPool[index].spriteIndex * 7 + 1];
    int closed;
    // "break handled" keeps both. "break done" sets closed, which cancels the screen change but
    // still lets the message open. Cases that simply break fall through to the screen-4 check
    // below.
    done: {
      handled: {
        if (objectPool[index].spriteIndex >= 0) {
          short arg = objectTypeTable[objectPool[index].spriteIndex * 7 + 2];
          if (GameLogic.dialogCount > 0) {
            GameLogic.dialogResult = objectPool[index].spriteIndex;
          }
          switch (objectPool[index].spriteIndex) {
            case 1:
              GameLogic.selectedLevel = 0;
              GameLogic.stageMarker = 99;
              GameLogic.gameMode = arg;
              break handled;
            case 4:
              GameLogic.dialogAction = arg;
              break handled;
            case 5:
              GameLogic.dialogAction = arg;
              GameLogic.dialogConfirmed = false;
              break handled;
            case 6:
            case 34:
              GameLogic.dialogAction = arg;
              gameVars[53] |= 4;
              closed = 1;
              break done;
            case 8:
              {
                GameLogic.handleSlideInput(false, false, true, false);
                break handled;
              }
            case 9:
              {
                GameLogic.handleSlideInput(false, false, false, true);
                break handled;
              }
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
              break;
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
              GameLogic.savedState = arg;
              break handled;
            case 30:
            case 66:
              GameLogic.dialogAction = arg;
              GameLogic.dialogConfirmed = false;
              GameLogic.toggleAudio(GameConfig.currentScreen == 12, 2);
              break handled;
            case 31:
            case 32:
              GameLogic.dialogAction = arg;
              break handled;
            case 39:
              GameLogic.selectedLevel = 0;
              GameLogic.gameMode = arg;
              break handled;
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
              // The price is compared with the 32-bit little-endian amount in bytes 2-5 of
              // saveData; dialog 10 confirms the purchase and dialog 4 refuses it.
              if (GameLogic.spawnTable[GameLogic.selectedLevel * 3 * 5 + arg * 3 + 2] * 100 <= ((GameLogic.saveData[5] & 0xff) << 24)
                      + ((GameLogic.saveData[4] & 0xff) << 16) + ((GameLogic.saveData[3] & 0xff) << 8) + (GameLogic.saveData[2] & 0xff)) {
                GameLogic.lastPos = arg;
                GameLogic.openDialog(10);
                break handled;
              }
              GameLogic.openDialog(4);
              break handled;
            case 60:
              if (GameLogic.hasFlag(GameLogic.selectedLevel, 64)) {
                if (GameLogic.hasFlag(GameLogic.selectedLevel, 32)) {
                  gameVars[0] = 12;
                  gameVars[53] |= 2;
                  closed = 1;
                  break done;
                }
                if (GameLogic.enemyData[GameLogic.selectedLevel * 9 + 6] * 111 <= ((GameLogic.saveData[5] & 0xff) << 24)
                        + ((GameLogic.saveData[4] & 0xff) << 16) + ((GameLogic.saveData[3] & 0xff) << 8) + (GameLogic.saveData[2] & 0xff)) {
                  GameLogic.openDialog(9);
                  break;
                }
                GameLogic.openDialog(4);
              }
              break;
            case 61:
              if (GameLogic.hasFlag(GameLogic.selectedLevel, 64)) {
                if (GameLogic.enemyData[GameLogic.selectedLevel * 9 + 6] * 111 <= ((GameLogic.saveData[5] & 0xff) << 24)
                        + ((GameLogic.saveData[4] & 0xff) << 16) + ((GameLogic.saveData[3] & 0xff) << 8) + (GameLogic.saveData[2] & 0xff)) {
                  GameLogic.openDialog(9);
                } else {
                  GameLogic.openDialog(4);
                }
              }
              break handled;
            case 63:
              GameLogic.dialogAction = arg;
              GameLogic.dialogConfirmed = false;
              break handled;
            case 65:
              GameLogic.gameState = 14;
              GameLogic.dialogAction = arg;
              GameLogic.dialogConfirmed = false;
              break handled;
            case 67:
            case 71:
              GameLogic.dialogAction = arg;
              GameLogic.dialogConfirmed = false;
              GameLogic.toggleAudio(GameConfig.currentScreen == 12, 1);
              break handled;
            case 68:
              // Case 68 falls through into 72 and also sets dialogAction.
              GameLogic.gameState = 2;
            case 72:
              GameLogic.dialogAction = arg;
              break handled;
            case 69:
              GameLogic.gameState = 3;
              GameLogic.dialogAction = arg;
              GameLogic.dialogConfirmed = false;
              break handled;
            case 70:
              GameConfig.appFlags |= 0x8000000;
              break handled;
            default:
              break handled;
          }
          // On screen 4 an owned and finished level that is not scrolling leads to screen 12.
          if (GameConfig.currentScreen == 4 && GameLogic.scrollOffset == GameLogic.smoothedScroll
                  && GameLogic.hasFlag(GameLogic.selectedLevel, 64) && GameLogic.hasFlag(GameLogic.selectedLevel, 32)) {
            gameVars[0] = 12;
            gameVars[53] |= 2;
            closed = 1;
            break done;
          }
        }
      }
      closed = 0;
    }
    // closed suppresses only the screen change; a message still opens below.
    if (closed != 0) {
      pendingObject = -1;
      nextScreen = -1;
    }
    // Returning true makes updateScreen copy pendingActivate into gameVars[0] and start the exit.
    if (nextScreen != -1) {
      pendingActivate = nextScreen;
      pendingObject = -1;
      return true;
    }
    if (message != -1) {
      GameLogic.openDialog(message);
    }
    return false;
  }

  public static void initInput(int[] axes) {
    inputAxes = axes;
    inputSlots = new byte[4];
  }

  public static void releaseInput() {
    inputAxes = null;
    inputSlots = null;
  }

  public static void initObjectPool(int count) {
    // initInput must have run first, because the navigation slots are reset here.
    objectTop = -1;
    objectPool = new SpriteBase[count];
    drawBuffer = new ShortBuffer(count);
    pendingActivate = -1;
    pendingObject = -1;
    activeObject = -1;
    for (int i = 0; i < 4; i++) {
      inputSlots[i] = -1;
    }
  }

  public static void releaseObjectPool() {
    if (objectPool != null) {
      for (int i = 0; i < objectPool.length; i++) {
        if (objectPool[i] != null) {
          // Each object is released before being dropped.
          objectPool[i].release();
          objectPool[i] = null;
        }
      }
      objectPool = null;
    }
    releaseBuffer(drawBuffer);
    drawBuffer = null;
    objectTop = -1;
  }

  public static void clearInputSlots() {
    for (int i = 0; i < 4; i++) {
      inputSlots[i] = -1;
    }
  }

  private static SpriteBase addObject() {
    createObject(0);
    return objectPool[objectTop];
  }

  public static SpriteBase addStaticObject() {
    createObject(8);
    return objectPool[objectTop];
  }

  public static SpriteBase addSprite(int spriteId, int[] palette) {
    createObject(9);
    ((AnimatedSprite2) objectPool[objectTop]).loadSprite(spriteId, palette);
    return objectPool[objectTop];
  }

  public static SpriteBase addSpriteVariant(int variant, int spriteId, int[] palette) {
    createObject(10);
    ((AnimatedSprite2) objectPool[objectTop]).loadSpriteAt(variant, spriteId, palette);
    return objectPool[objectTop];
  }

  public static SpriteBase addPanel(int id, int[] palette) {
    createObject(27);
    ((AnimatedSprite) objectPool[objectTop]).load(id, palette);
    return objectPool[objectTop];
  }

  private static boolean createObject(int kind) {
    // The pool is not grown, so callers must stay within the 96 entries enterScreen allocates.
    objectTop++;
    // Kinds 9-12 become AnimatedSprite2, 8 AnimationTrack, 27 AnimatedSprite, all others SpriteBase.
    // Each object's index equals its pool position.
    if (kind != 9 && kind != 10 && kind != 11 && kind != 12) {
      if (kind == 8) {
        objectPool[objectTop] = new AnimationTrack(objectTop);
      } else if (kind == 27) {
        objectPool[objectTop] = new AnimatedSprite(objectTop);
      } else {
        objectPool[objectTop] = new SpriteBase(objectTop);
      }
    } else {
      objectPool[objectTop] = new AnimatedSprite2(objectTop);
    }
    // Kept in the speed field, which drawScreen and releaseGroup switch on.
    objectPool[objectTop].speed = kind;
    return true;
  }

  // Pick a default focus for every empty navigation slot, then update all objects.
  public static int updateFocus() {
    // An empty slot takes a visible object with flag 2 whose savedX equals the slot. Slot 2
    // prefers the smallest originX and slot 3 the smallest originY, while slots 0 and 1 take the
    // last match in pool order.
    for (int slot = 0; slot < 4; slot++) {
      if (inputSlots[slot] == -1) {
        int bestX = screenWidth;
        int bestY = screenHeight;
        for (int obj = 0; obj <= objectTop; obj++) {
          if (objectPool[obj].visible && (objectPool[obj].flags & 2) != 0 && objectPool[obj].savedX == slot) {
            if (inputSlots[slot] == -1) {
              inputSlots[slot] = (byte) obj;
              bestX = objectPool[obj].originX;
              bestY = objectPool[obj].originY;
            } else {
              switch (slot) {
                case 2:
                  if (objectPool[obj].originX < bestX) {
                    inputSlots[slot] = (byte) obj;
                    bestX = objectPool[obj].originX;
                    bestY = objectPool[obj].originY;
                  }
                  break;
                case 3:
                  if (objectPool[obj].originY < bestY) {
                    inputSlots[slot] = (byte) obj;
                    bestX = objectPool[obj].originX;
                    bestY = objectPool[obj].originY;
                  }
                  break;
                default:
                  inputSlots[slot] = (byte) obj;
                  break;
              }
            }
          }
        }
      }
    }
    // visible is cleared before each update, so an object is a focus candidate on the next call
    // only if its own update sets it again.
    for (int obj = 0; obj <= objectTop; obj++) {
      objectPool[obj].visible = false;
      objectPool[obj].update();
    }
    // Always 0; updateScreen stores the result in gameVars[13].
    return 0;
  }

  // Deselect the sprites of a group (-2 = all leading sprites), as radio buttons before one is chosen.
  private static void releaseGroup(int group) {
    if (group == -1) {
      return;
    }
    // -2 deselects the leading run of animated sprites and stops at the first other kind.
    if (group == -2) {
      for (int obj = 0; obj <= objectTop && (objectPool[obj].speed == 9 || objectPool[obj].speed == 10
              || objectPool[obj].speed == 11 || objectPool[obj].speed == 12); obj++) {
        ((AnimatedSprite2) objectPool[obj]).pause();
      }
      return;
    }
    // Counted first so that a group of one is left alone.
    int count = 0;
    for (int obj = 0; obj <= objectTop; obj++) {
      if (objectPool[obj].anchor == group) {
        count++;
      }
    }
    // A group of one is left alone. Otherwise members are deselected in pool order until the first
    // non-animated member.
    if (count > 1) {
      for (int obj = 0; obj <= objectTop; obj++) {
        if (objectPool[obj].anchor == group) {
          if (objectPool[obj].speed != 9 && objectPool[obj].speed != 10 && objectPool[obj].speed != 11 && objectPool[obj].speed != 12) {
            return;
          }
          ((AnimatedSprite2) objectPool[obj]).pause();
        }
      }
    }
  }

  public static void clearPending() {
    pendingObject = -1;
    activeObject = -1;
  }

  // Move the focus or activate the focused object for a key.
  public static boolean handleNavigation(int key) {
    boolean activated = false;
    int axis = -1;
    // Codes 1 and 6 move along axis slot 3 (vertical) and codes 2 and 5 along slot 2 (horizontal).
    // Slot 0 belongs to -7 and slot 1 to -6.
    if (key != 6 && key != 1) {
      if (key != 2 && key != 5) {
        if (key == -7) {
          if (inputSlots[0] != -1) {
            pendingObject = activeObject = inputSlots[0];
            releaseGroup(objectPool[pendingObject].anchor);
            objectPool[pendingObject].isVisible();
            return true;
          }
          // With slot 0 empty, -7 acts like code 8.
          key = 8;
        } else if (key == -6) {
          if (inputSlots[1] != -1) {
            pendingObject = activeObject = inputSlots[1];
            objectPool[pendingObject].isVisible();
            activated = true;
          }
          return activated;
        }
      } else {
        axis = 2;
      }
    } else {
      axis = 3;
    }
    // Code 8 activates slot 2 or, failing that, slot 3, after deselecting the object's group.
    if (key == 8) {
      if (inputSlots[2] != -1) {
        pendingObject = activeObject = inputSlots[2];
        releaseGroup(objectPool[pendingObject].anchor);
        objectPool[pendingObject].isVisible();
        activated = true;
      } else if (inputSlots[3] != -1) {
        pendingObject = activeObject = inputSlots[3];
        releaseGroup(objectPool[pendingObject].anchor);
        objectPool[pendingObject].isVisible();
        activated = true;
      }
      return activated;
    }
    int best = -1;
    if (axis == -1) {
      return false;
    }
    // Without a current focus on that axis there is nothing to move from.
    if (inputSlots[axis] == -1) {
      return false;
    }
    // The move picks the nearest object past the current one in the key's direction. Code 2 takes,
    // among objects left of it, the one with the largest originX.
    for (int obj = 0; obj <= objectTop; obj++) {
      if (objectPool[obj].visible && (objectPool[obj].flags & 2) != 0 && objectPool[obj].savedX == axis && inputSlots[axis] != obj) {
        switch (axis) {
          case 2:
            if (key == 2) {
              if (objectPool[obj].originX < objectPool[inputSlots[axis]].originX) {
                if (best == -1) {
                  best = obj;
                  break;
                }
                if (objectPool[obj].originX > objectPool[best].originX) {
                  best = obj;
                }
              }
              break;
            }
            if (key == 5 && objectPool[obj].originX > objectPool[inputSlots[axis]].originX) {
              if (best == -1) {
                best = obj;
                break;
              }
              if (objectPool[obj].originX < objectPool[best].originX) {
                best = obj;
              }
            }
            break;
          case 3:
            if (key == 1) {
              if (objectPool[obj].originY < objectPool[inputSlots[axis]].originY) {
                if (best == -1) {
                  best = obj;
                  break;
                }
                if (objectPool[obj].originY > objectPool[best].originY) {
                  best = obj;
                }
              }
              break;
            }
            if (key == 6 && objectPool[obj].originY > objectPool[inputSlots[axis]].originY) {
              if (best == -1) {
                best = obj;
                break;
              }
              if (objectPool[obj].originY < objectPool[best].originY) {
                best = obj;
              }
            }
            break;
          default:
            break;
        }
      }
    }
    if (best != -1) {
      inputSlots[axis] = (byte) best;
    }
    // True for any direction key once the slot is set, even when nothing nearer exists. The caller
    // then reads pendingObject, which a move leaves unchanged.
    return true;
  }

  // ===== Fonts and text =====

  public static void initFonts() {
    // Room for 9 fonts. The digit buffer holds 10 characters, the limit drawNumber pads to.
    textData = new Object[(textImages = new ImageSet[9]).length];
    charScratch = new char[10];
    glyphCount = 0;
    maxGlyphs = 0;
    textOverflow = false;
    textShortTable = GameResources.loadShorts(106);
    setLanguage(0);
  }

  // Load every font; a font may reuse another font's glyphs with a different palette.
  public static void loadFonts() {
    // Each 9-short font row holds image id, data id, source font (-1 for none), palette, space
    // width, tracking, leading, baseline and height trim.
    int def = 0;
    int font = 0;
    while (font < textImages.length) {
      entry: {
        if (textShortTable[def + 2] == -1) {
          short imageId = textShortTable[def];
          short dataId = textShortTable[def + 1];
          short spaceWidth = textShortTable[def + 4];
          short tracking = textShortTable[def + 5];
          short leading = textShortTable[def + 6];
          textImages[font] = GameResources.loadImages(imageId);
          ByteReader reader;
          GameResources.readInt(reader = GameResources.openStream(dataId));
          textData[font] = GameResources.readBytes(reader, reader.size - 4);
          reader.data = null;
          // Char 215 gets the space width, and drawChar never draws it, so it spaces like a blank
          // but drawString does not break lines at it.
          setCharWidth(font, 32, spaceWidth);
          setCharWidth(font, 215, spaceWidth);
          byte[] bs = (byte[]) textData[font];
          // Font data: byte 2 is the frame count F and the header starts at 3 + 8F. Header bytes
          // 1-5 are height, tracking, leading, trim and baseline, and 4-byte glyph entries (frame,
          // advance) follow from byte 6.
          textDataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
          bs[textDataOffset + 2] = (byte) tracking;
          textDataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
          bs[textDataOffset + 3] = (byte) leading;
        } else {
          // A derived font must name an earlier font and a valid palette; otherwise it stays
          // empty.
          if (textShortTable[def + 2] >= font || textShortTable[def + 3] < 0) {
            break entry;
          }
          short source = textShortTable[def + 2];
          short paletteId = textShortTable[def + 3];
          // The derived font shares the source's byte array, so the baseline and trim written
          // below also change the source font.
          textImages[font] = GameResources.patchImages(textImages[source], buildPalette(paletteId));
          textData[font] = textData[source];
        }
        short baseline = textShortTable[def + 7];
        byte[] bs = (byte[]) textData[font];
        textDataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
        bs[textDataOffset + 5] = (byte) baseline;
        short heightTrim = textShortTable[def + 8];
        textDataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
        bs[textDataOffset + 4] = (byte) heightTrim;
      }
      font++;
      def += 9;
    }
  }

  public static void releaseFonts() {
    for (int i = 0; i < textImages.length; i++) {
      if (textImages[i] != null) {
        GameResources.clearImageSet(textImages[i]);
        textImages[i] = null;
      }
      if (textData[i] != null) {
        textData[i] = null;
      }
    }
    textImages = null;
    textData = null;
    charScratch = null;
    textShortTable = null;
  }

  // Load a text resource and split it into strings; returns the string count.
  public static int loadStrings(int id) {
    return (activeStrings = GameResources.split(GameResources.readString(id), String.valueOf('\u00b6'))).length;
  }

  public static void setLanguage(int language) {
    langIndex = language;
    ResourceReader.setLanguage(language);
  }

  // Width of a string in pixels; "@x" sequences are skipped, "@@" is a literal '@'.
  public static int textWidth(int font, String text) {
    byte[] bs = (byte[]) textData[font];
    textDataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
    byte tracking = bs[textDataOffset + 2];
    int length = text.length();
    int width = 0;
    for (int i = 0; i < length; i++) {
      char ch;
      // '@' consumes the next character unless that is another '@'. A trailing '@' is measured as
      // a normal character.
      if ((ch = text.charAt(i)) == '@' && i + 1 < length) {
        i++;
        if ((ch = text.charAt(i)) != '@') {
          continue;
        }
      }
      int advance = charWidth(font, ch);
      // Glyphs with zero advance add no tracking. With tracking 1, widths 5 and 6 give 13.
      width += advance + (advance != 0 ? tracking : (byte) 0);
    }
    return width;
  }

  public static int fontHeight(int font) {
    byte[] bs = (byte[]) textData[font];
    textDataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
    // Height minus trim, both unsigned bytes.
    return (bs[textDataOffset + 1] & 0xff) - (bs[textDataOffset + 4] & 0xff);
  }

  public static int defaultCharSpacing() {
    byte[] bs = (byte[]) textData[0];
    textDataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
    return bs[textDataOffset + 2];
  }

  public static int lineSpacing(int font) {
    byte[] bs = (byte[]) textData[font];
    textDataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
    return bs[textDataOffset + 3];
  }

  public static int fontBaseline(int font) {
    byte[] bs = (byte[]) textData[font];
    textDataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
    return bs[textDataOffset + 5] & 0xff;
  }

  // Glyph advance; the glyphs for 191 and 96 are stored swapped.
  private static int charWidth(int font, int ch) {
    byte[] bs = (byte[]) textData[font];
    textDataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
    // Both char codes are swapped in lookups, so the table can be indexed directly by the
    // character.
    if (ch == 191) {
      ch = 96;
    } else if (ch == 96) {
      ch = 191;
    }
    return (short) (((bs[textDataOffset + 6 + (ch << 2) + 2 + 1] & 0xff) << 8) + (bs[textDataOffset + 6 + (ch << 2) + 2] & 0xff));
  }

  private static void setCharWidth(int font, int ch, int width) {
    byte[] bs = (byte[]) textData[font];
    textDataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
    if (ch == 191) {
      ch = 96;
    } else if (ch == 96) {
      ch = 191;
    }
    int pos = textDataOffset + 6 + (ch << 2) + 2;
    short value = (short) width;
    bs[pos + 1] = (byte) (value >> 8);
    bs[pos] = (byte) value;
  }

  // Keep copies of strings containing '~' (true) or restore them (false).
  public static void backupStrings(boolean save) {
    // Only strings that contain '~' are copied; other entries stay null.
    if (save) {
      backupStringArray = new String[activeStrings.length];
      for (int i = 0; i < activeStrings.length; i++) {
        if (activeStrings[i].indexOf(126) != -1) {
          backupStringArray[i] = new String(activeStrings[i]);
        }
      }
    } else {
      for (int i = 0; i < backupStringArray.length; i++) {
        if (backupStringArray[i] != null && activeStrings[i] != backupStringArray[i]) {
          activeStrings[i] = null;
          activeStrings[i] = backupStringArray[i];
        }
      }
    }
  }

  public static void releaseStringBackup() {
    if (backupStringArray != null) {
      for (int i = 0; i < backupStringArray.length; i++) {
        backupStringArray[i] = null;
      }
      backupStringArray = null;
    }
  }

  // Replace a token in the first string that contains it; returns that string's index or -1.
  public static int replaceInStrings(String token, int number, String text, int length) {
    // The replacement is the first length characters of text, or the number as decimal when text
    // is null.
    int found = -1;
    String replacement;
    if (text != null) {
      replacement = text.substring(0, length);
    } else {
      replacement = String.valueOf(number);
    }
    int count = activeStrings.length;
    int i = 0;
    while (i < count) {
      String replaced;
      // A null result means the token is not in this string.
      if ((replaced = GameResources.replaceString(activeStrings[i], token, replacement)) == null) {
        i++;
        continue;
      }
      if (backupStringArray == null) {
        activeStrings[i] = null;
      } else if (activeStrings[i] != backupStringArray[i]) {
        activeStrings[i] = null;
      }
      activeStrings[i] = replaced;
      // Only the first matching string is changed.
      found = i;
      break;
    }
    return found;
  }

  // Draw one glyph; returns the x position after it.
  public static int drawChar(Graphics graphics, char ch, int x, int y, int font, boolean resetCount) {
    if (ch == '\u00bf') {
      ch = '`';
    } else if (ch == '`') {
      ch = '\u00bf';
    }
    byte[] bs = (byte[]) textData[font];
    // The glyph entry for the low byte of the character: a 16-bit frame and a 16-bit advance.
    int glyph = (textDataOffset = 3 + ((bs[2] & 0xff) << 2 << 1)) + 6 + ((ch & 0xff) << 2);
    short frame = (short) (((bs[glyph + 1] & 0xff) << 8) + (bs[glyph] & 0xff));
    short advance = (short) (((bs[glyph + 2 + 1] & 0xff) << 8) + (bs[glyph + 2] & 0xff));
    // True starts a new glyph count and drops any limit set by drawDialog.
    if (resetCount) {
      glyphCount = 0;
      maxGlyphs = 0;
    }
    if (advance > 0) {
      if (ch > ' ' && ch != '\u00d7' && ch != '\u00b6' && graphics != null) {
        // A glyph past the limit is not drawn but still advances x, and textOverflow tells the
        // caller the page is not complete.
        if (maxGlyphs != 0 && glyphCount >= maxGlyphs) {
          textOverflow = true;
        } else {
          // Frame rectangles start at byte 3, 8 bytes each, with halved values. The draw width is
          // the advance, not the rectangle width.
          int rect = 3 + (frame << 2 << 1);
          int srcX = (short) (((bs[rect + 1] & 0xff) << 8) + (bs[rect] & 0xff)) << 1;
          int srcY = (short) (((bs[rect + 2 + 1] & 0xff) << 8) + (bs[rect + 2] & 0xff)) << 1;
          int srcH = (short) (((bs[rect + 6 + 1] & 0xff) << 8) + (bs[rect + 6] & 0xff)) << 1;
          Painter.drawRegion(graphics, textImages[font].images[0], srcX, srcY, advance, srcH, GameResources.transforms[0], offsetX + x, offsetY + y);
        }
        glyphCount++;
      }
      // Tracking is added only after a glyph with an advance.
      x += advance + bs[textDataOffset + 2];
    }
    return x;
  }

  // Draw part of a string, skipping '$' and '~' and "@x" codes; returns the end x.
  private static int drawSubstring(Graphics graphics, String text, int start, int count, int x, int y, int font) {
    int end = count + start;
    // textOverflow is reset for each call so that drawDialog sees overflow from this line only.
    textOverflow = false;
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

  // Draw string index with optional word wrap. layout packs string count (bits 24+),
  // line limit (bits 16-23) and wrap width (bits 0-15). Without graphics the line count is returned.
  public static int drawString(Graphics graphics, int index, int x, int y, int align, int layout, int skipLines, int font) {
    // For example, 0x1000000 | 240 draws one string wrapped at 240 with no line limit. A string
    // count of 0, or a count past the table, runs to the end of the table.
    int maxStrings = layout >> 24;
    int lineLimit = layout >> 16 & 0xff;
    int wrapWidth = layout & 0xffff;
    byte[] bs = (byte[]) textData[font];
    textDataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
    int height = fontHeight(font);
    int end;
    if (maxStrings > 0 && index + maxStrings <= activeStrings.length) {
      end = maxStrings + index;
    } else {
      end = activeStrings.length;
    }
    byte leading = bs[textDataOffset + 3];
    int length = activeStrings[index].length();
    int lineCount = 0;
    int lastX;
    // A zero wrap width draws the single string on one line and ignores skipLines.
    if (wrapWidth != 0) {
      lines: while (true) {
        int start = 0;
        lastX = x;
        int hasText;
        // An empty string takes a line only when drawing and past skipLines.
        if (length == 0) {
          if (graphics != null && (end == 0 || end != 0 && lineCount >= skipLines)) {
            y += height + leading;
            if (end != 0 && lineLimit != 0 && --lineLimit <= 0) {
              if ((align >> 16 & 0xff) == 0) {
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
              int lineY = y;
              int lineWidth = 0;
              int breakWidth = 0;
              lastX = 0;
              int breakAt = start;
              int pos;
              for (pos = start; pos < length; pos++) {
                char ch;
                if ((ch = activeStrings[index].charAt(pos)) != '$' && ch != '~') {
                  if (ch == '@' && pos + 1 < length) {
                    pos++;
                    if ((ch = activeStrings[index].charAt(pos)) == '@') {
                      lineWidth += charWidth(font, ch) + bs[textDataOffset + 2];
                    }
                  } else {
                    if (ch == '\u00b6') {
                      breakAt = pos - 1;
                      breakWidth = lineWidth;
                      break;
                    }
                    if (ch == ' ') {
                      breakWidth = lineWidth;
                      breakAt = pos - 1;
                    }
                    lineWidth += charWidth(font, ch) + bs[textDataOffset + 2];
                  }
                  // At the wrap width the line ends at the last space. When there is no earlier
                  // break point, the rest of the string is measured into this line and kept on it.
                  if (lineWidth >= wrapWidth) {
                    if (breakAt == start) {
                      pos++;
                      for (; pos < length; pos++) {
                        lineWidth += charWidth(font, activeStrings[index].charAt(pos));
                      }
                    }
                    break;
                  }
                }
              }
              if (pos >= length) {
                breakAt = length - 1;
                breakWidth = lineWidth;
              } else if (breakAt == start) {
                breakAt = pos + 1;
                breakWidth = lineWidth;
              }
              // Lines before skipLines are measured and counted but not drawn, and y does not
              // advance for them.
              if (graphics != null && (end == 0 || end != 0 && lineCount >= skipLines)) {
                int count = breakAt - start + 1;
                int lineX = x;
                // Alignment 3 is right-aligned inside the wrap width, 11 centered on x, and 15
                // centered both ways. Mode 15 falls into 13, which only shifts y.
                switch (align & 0xff) {
                  case 3:
                    lineX = x + wrapWidth - breakWidth;
                    break;
                  case 11:
                    lineX = x - (breakWidth >> 1);
                    break;
                  case 15:
                    lineX = x - (breakWidth >> 1);
                  case 13:
                    lineY = y - (height + leading >> 1);
                    break;
                  default:
                    break;
                }
                lastX = drawSubstring(graphics, activeStrings[index], start, count, lineX, lineY, font);
                y += height + leading;
                if (end != 0 && lineLimit != 0 && --lineLimit <= 0) {
                  if ((align >> 16 & 0xff) == 0) {
                    return y;
                  }
                  return lastX;
                }
              }
              // The +2 skips the break character after the line.
              start = breakAt + 2;
              hasText = 0;
              continue;
            }
            // The next string in range continues on the next line. A null string counts as empty.
            if (++index < end) {
              if (activeStrings[index] == null) {
                length = 0;
                break;
              }
              length = activeStrings[index].length();
              break;
            }
            break lines;
          }
          lineCount++;
          hasText = 1;
        }
      }
    } else {
      lastX = x;
      int width = textWidth(font, activeStrings[index]);
      switch (align & 0xff) {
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
        lastX = drawSubstring(graphics, activeStrings[index], 0, length, x, y, font);
      }
      y += height + leading;
    }
    // Alignment bits 16-23 select the return value: 0 gives y below the last line and any other
    // value gives x after it. Without graphics the line count is returned.
    if (graphics != null) {
      if ((align >> 16 & 0xff) == 0) {
        return y;
      }
      return lastX;
    }
    return lineCount;
  }

  // Draw a number padded to minDigits, centered in centerWidth unless it is -1.
  // centerWidth -2 only returns the digit count; otherwise the end x is returned.
  public static int drawNumber(Graphics graphics, int value, int x, int y, int minDigits, int centerWidth, int font) {
    int count = 0;
    int negative = 0;
    int drawX = x + offsetX;
    int drawY = y + offsetY;
    // Digits are stored in reverse and drawn from the end. -42 with 4 digits gives '2','4','0','-'
    // and draws "-042".
    if (value < 0) {
      negative = 1;
      value = -value;
    }
    if (value == 0) {
      charScratch[count++] = '0';
    } else {
      for (; value > 0; value /= 10) {
        charScratch[count++] = (char) (48 + value % 10);
      }
    }
    // Padding stops when the 10-character buffer would fill.
    if (minDigits > 0 && minDigits - count - negative > 0) {
      int pad = Math.min(minDigits - count - negative, 10 - count - negative);
      for (int n = 0; n < pad; n++) {
        charScratch[count++] = '0';
      }
    }
    if (negative != 0) {
      charScratch[count++] = '-';
    }
    // -2 only counts characters and returns before any font data is read.
    if (centerWidth == -2) {
      return count;
    }
    byte[] bs = (byte[]) textData[font];
    textDataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
    if (centerWidth != -1) {
      int total = 0;
      int n = count;
      while (--n >= 0) {
        char ch = charScratch[n];
        int glyph = textDataOffset + 6 + (ch << 2);
        short advance;
        if ((advance = (short) (((bs[glyph + 2 + 1] & 0xff) << 8) + (bs[glyph + 2] & 0xff))) != 0) {
          total += advance + bs[textDataOffset + 2];
        }
      }
      // Centering uses the summed advances plus tracking.
      drawX += centerWidth - total >> 1;
    }
    // Null graphics walks the same advances without drawing, so the return value with x 0 is the
    // text width.
    if (graphics != null) {
      while (--count >= 0) {
        char ch = charScratch[count];
        int glyph = textDataOffset + 6 + (ch << 2);
        short frame = (short) (((bs[glyph + 1] & 0xff) << 8) + (bs[glyph] & 0xff));
        short advance;
        if ((advance = (short) (((bs[glyph + 2 + 1] & 0xff) << 8) + (bs[glyph + 2] & 0xff))) != 0) {
          int rect = 3 + (frame << 2 << 1);
          int srcX = (short) (((bs[rect + 1] & 0xff) << 8) + (bs[rect] & 0xff)) << 1;
          int srcY = (short) (((bs[rect + 2 + 1] & 0xff) << 8) + (bs[rect + 2] & 0xff)) << 1;
          int srcW = (short) (((bs[rect + 4 + 1] & 0xff) << 8) + (bs[rect + 4] & 0xff)) << 1;
          int srcH = (short) (((bs[rect + 6 + 1] & 0xff) << 8) + (bs[rect + 6] & 0xff)) << 1;
          Painter.drawRegion(graphics, textImages[font].images[0], srcX, srcY, srcW, srcH, GameResources.transforms[0], drawX, drawY);
          drawX += advance + bs[textDataOffset + 2];
        }
      }
    } else {
      while (--count >= 0) {
        char ch = charScratch[count];
        int glyph = textDataOffset + 6 + (ch << 2);
        short advance;
        if ((advance = (short) (((bs[glyph + 2 + 1] & 0xff) << 8) + (bs[glyph + 2] & 0xff))) != 0) {
          drawX += advance + bs[textDataOffset + 2];
        }
      }
    }
    return drawX - offsetX;
  }

  // ===== Dialog =====

  public static void openDialog(int textId) {
    // Dialogs always use font 8.
    dialogFontId = 8;
    dialogLineHeight = fontHeight(8);
    dialogTextId = textId;
    dialogMode = 30;
    dialogFlags = 16;
    dialogFlags = 16;
    glyphCount = 0;
    // One glyph at first. textOverflow starts true so the page counts as incomplete.
    dialogReveal = 1;
    textOverflow = true;
    dialogPage = 0;
    dialogLastPage = -1;
    dialogCounter = 0;
    if (dialogMode != 30 && dialogMode != 35) {
      dialogMaxCounter = drawDialog(null, 0, 0, 0, false);
    }
    updateDialog();
  }

  public static void releaseDialogStrings() {
    if (dialogStrings != null) {
      for (int i = 0; i < dialogStrings.length; i++) {
        dialogStrings[i] = null;
      }
      if (dialogStrings == activeStrings) {
        activeStrings = null;
      }
      dialogStrings = null;
    }
  }

  public static boolean dialogKey(int key) {
    // Keys are taken only in mode 34; -7 or 8 advance and -6 skips.
    if (dialogMode != 34) {
      return false;
    }
    return advanceDialog(key == -7 || key == 8, key == -6);
  }

  // next reveals the rest of the page or turns to the next page; skip closes the dialog.
  public static boolean advanceDialog(boolean next, boolean skip) {
    // The first press shows the whole page (reveal 0); the next turns the page and restarts the
    // reveal.
    if (next) {
      if (dialogReveal == 0) {
        dialogReveal = 1;
        dialogCounter++;
        return true;
      }
      dialogReveal = 0;
    } else if (skip) {
      // Skipping jumps to the last page, closes the dialog and leaves -7 in lastKey.
      dialogCounter = dialogMaxCounter;
      dialogMode = 35;
      lastKey = -7;
    }
    return false;
  }

  public static boolean updateDialog() {
    // The dialog strings are activated for the duration of the update.
    activeStrings = dialogStrings;
    switch (dialogMode) {
      // Mode 30 loads the strings, counts the pages and moves to 31; the move from 31 to 32 is
      // made outside this method.
      case 30:
        {
          loadStrings(dialogTextId);
          dialogStrings = activeStrings;
          dialogCounter = 0;
          dialogMaxCounter = drawDialog(null, 0, 0, 0, false);
          dialogFlags |= 3;
          dialogMode = 31;
          break;
        }
      case 32:
        dialogMode = 34;
        break;
      case 34:
        // The dialog closes once the counter reaches the page count.
        if (dialogCounter >= dialogMaxCounter) {
          dialogMode = 35;
        }
        break;
      // Mode 35 frees the strings, resets input and reports that the dialog has closed.
      case 35:
        releaseDialogStrings();
        resetState();
        return true;
      default:
        break;
    }
    return false;
  }

  // Draw one page (three lines) of the dialog. Without graphics the page count is returned,
  // otherwise the y below the last drawn line.
  public static int drawDialog(Graphics graphics, int x, int y, int page, boolean countOnly) {
    // -1 means all strings; otherwise strings up to dialogLastPage - 1 are used.
    int lastString = dialogLastPage;
    int lineY = y - 12;
    int lineX = x + 8;
    glyphCount = 0;
    // Drawing stops after dialogReveal glyphs. 0 lifts the limit.
    maxGlyphs = dialogReveal;
    byte[] bs = (byte[]) textData[dialogFontId];
    textDataOffset = 3 + ((bs[2] & 0xff) << 2 << 1);
    byte tracking = bs[textDataOffset + 2];
    int index = 0;
    int last = lastString == -1 ? -1 : lastString + 0 - 1;
    int overflowed = 0;
    int pageDone = 0;
    int pageIdx = 0;
    int lineInPage = 0;
    int pageBreak = 0;
    do {
      int length = activeStrings[index].length();
      int start = 0;
      while (start < length) {
        pageDone = 0;
        int breakAt = start - 1;
        int width = 0;
        int pos;
        for (pos = start; pos < length; pos++) {
          // '@' starts a new page unless the page is still empty.
          if (activeStrings[index].charAt(pos) == '@') {
            pos++;
            if (lineInPage > 0) {
              pageBreak = 1;
              break;
            }
            dialogLineY = 0;
          } else {
            if (activeStrings[index].charAt(pos) == ' ') {
              breakAt = pos - 1;
            }
            int advance = charWidth(dialogFontId, activeStrings[index].charAt(pos)) + tracking;
            // The line breaks before the character that would reach dialogWidth.
            if (width + advance >= dialogWidth) {
              break;
            }
            width += advance;
          }
        }
        if (pos >= length) {
          breakAt = length - 1;
        } else if (breakAt < start) {
          // No space to break at: the line ends before the character that did not fit, and holds
          // at least one.
          breakAt = Math.max(pos, start + 1) - 1;
        }
        if (pageBreak == 0) {
          if (graphics != null && pageIdx == page) {
            drawSubstring(graphics, activeStrings[index], start, breakAt - start + 1, lineX, lineY, dialogFontId);
            if (textOverflow) {
              overflowed = 1;
            }
            lineY += dialogLineHeight;
          }
          start = breakAt + 1;
          // The space at a break is skipped.
          if (start < length && activeStrings[index].charAt(start) == ' ') {
            start++;
          }
        }
        // Three lines make a page; a forced page break ends one early.
        if (++lineInPage < 3 && pageBreak == 0) {
          continue;
        }
        lineInPage = 0;
        pageBreak = 0;
        pageDone = 1;
        pageIdx++;
        // With graphics or countOnly, the walk stops after the requested page.
        if ((graphics != null || countOnly) && pageIdx > page) {
          break;
        }
      }
      if ((graphics != null || countOnly) && pageIdx > page) {
        break;
      }
      index++;
    } while (last == -1 && index < activeStrings.length || last != -1 && index <= last);
    // A page drawn without overflow sets reveal 0, so later draws show it whole.
    if (graphics != null && overflowed == 0) {
      dialogReveal = 0;
    }
    // A started but unfinished page still counts. Seven lines give 3 pages and six lines give 2.
    if (pageDone == 0) {
      pageIdx++;
    }
    glyphCount = 0;
    maxGlyphs = 0;
    // Null graphics returns the page count; otherwise the y below the last line.
    return graphics == null ? pageIdx : lineY;
  }
}
