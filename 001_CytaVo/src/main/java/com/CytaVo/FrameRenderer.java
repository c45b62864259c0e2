/*
 * Plays a keyframed sprite animation stored in a shared byte array and draws its parts through
 * Painter. setAnimation picks an animation record and setFrame decodes a frame header into section
 * offsets for parts, points, rectangles and an optional duration word. update steps ticks, adds
 * per-tick movement, and advances or loops frames. After each change, advance refreshes coords
 * with anchor boxes, the first point box and the first rectangle point in 8.8 fixed point. draw
 * and drawTransformed resolve each part's image and source rectangle through
 * GameRenderer.slotObjects and leave the union of the drawn rectangles in the clip fields; cursor
 * is -1 until setAnimation runs, and advance does nothing until then.
 */
package com.CytaVo;

import javax.microedition.lcdui.Graphics;

public final class FrameRenderer {
    /**
     * Resource bytes shared by every method. Multi-byte fields are little-endian shorts, except
     * the big-endian duration word. setAnimation places cursor at 2 + 4*N + 4*frame, where N is
     * the short at bytes 0-1.
     */
    public byte[] data = null;
    /**
     * Values are in 8.8 fixed point. Slots 0-3 hold the anchor A box (x0, y0, x1, y1), 4-7 the
     * anchor B box, 8-11 the first point box and 12-13 the first rectangle point. advance
     * fills them.
     */
    public int[] coords = new int[14];
    /**
     * Bit 1 means finished, 2 anchor A present, 4 anchor B present, and 8 and 16 mean anchor A or
     * B follows movement. reset keeps only the bits in its mask, and setFrame clears bit 1 and
     * rewrites bits 2-16.
     */
    int flags;
    /**
     * Bit 2 mirrors horizontally and bit 1 vertically. draw XORs it into each part's transform,
     * and advance, fillBounds and getPackedOffset negate coordinates by it.
     */
    public int flip;
    /**
     * Byte index of the current animation record: byte 0 holds the loop (1), anchor A (2) and
     * anchor B (4) bits, byte 1 the frame count, then one short per frame giving that frame's
     * distance from cursor.
     */
    int cursor;
    /**
     * Byte index of the current frame header: a flag byte and the part, point and rectangle
     * counts, then 11-byte parts, 9-byte points, 5-byte rectangles and, when flag 2 is set, the
     * duration word.
     */
    int frameAddr;
    /**
     * Copy of the frame's flag byte; bit 2 enables the duration word and per-tick movement, bit 4
     * the point boxes, and bit 8 the rectangles.
     */
    private int frameFlags;
    private int frameIndex;
    /**
     * Counts update calls within the current frame, starting at 1 after every frame change.
     */
    private int tick;
    /**
     * The top byte is ticks per frame, and bits 16-23 are compared with tick in setAnimation. Bytes
     * 1 and 0 are the signed per-tick x and y moves. 16777216 is 1 << 24: one tick and no
     * movement.
     */
    private int durationWord;
    /**
     * Movement summed since the current frame began, unflipped. It is cleared on each frame change
     * and added to parts, points and rectangles whose flag bits 4 or 8 ask for it.
     */
    int offsetX;
    int offsetY;
    /**
     * Movement summed over a whole animation pass, with the flip already in its sign. It is
     * cleared only when the last frame ends or setFrame runs, and added to anchor boxes that track
     * movement.
     */
    private int accumX;
    private int accumY;
    /**
     * Start of the 11-byte part records of the current frame; pointsStart and rectsStart follow
     * it, derived from the counts in the frame header.
     */
    private int partsStart;
    private int pointsStart;
    int rectsStart;
    /**
     * Byte index of each anchor record: a flag byte, then x, y, w and h shorts, with w and h
     * doubled on use. The index is 0 when the anchor is absent.
     */
    private int anchorA;
    private int anchorB;
    /**
     * Bit n lets draw show parts on layer n, and -1 shows every layer. Java masks the shift count
     * to five bits, so layer 33 tests bit 1.
     */
    public int visibleMask;
    /**
     * After draw or drawTransformed, clipMinX/Y hold the top-left corner of all processed part
     * rectangles and clipMaxX/Y their width and height. If no part is processed, the minimum stays
     * Integer.MAX_VALUE and -1 - Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
     */
    public int clipMinX;
    public int clipMinY;
    public int clipMaxX;
    public int clipMaxY;
    /**
     * Multiplies the ticks per frame in update; reset sets it to 1.
     */
    private int speed;
    /**
     * reset fills boxCache with -1, offsetCache with 0 and scaleCache with 65536, which is 1.0 in
     * 16.16. applyDelta stores three ints per part, so 96 slots cover 32 parts.
     */
    int[] boxCache = new int[128];
    private int[] offsetCache = new int[96];
    int[] scaleCache = new int[96];

    public FrameRenderer() {
        reset(0);
    }

    /**
     * Returns to the no-animation state: cursor -1, one-tick duration, zero movement, all layers
     * visible and speed 1. flags &= mask keeps the caller's chosen bits, so reset(1) keeps the
     * finished bit and reset(0) clears every bit.
     */
    public final void reset(int mask) {
        flags &= mask;
        flip = 0;
        cursor = -1;
        frameAddr = 0;
        frameFlags = 0;
        frameIndex = 0;
        tick = 1;
        durationWord = 16777216;
        offsetY = 0;
        offsetX = 0;
        accumY = 0;
        accumX = 0;
        pointsStart = 0;
        rectsStart = 0;
        partsStart = 0;
        anchorB = 0;
        anchorA = 0;
        visibleMask = -1;
        speed = 1;
        int length = boxCache.length;
        for (int idx = 0; idx < length; idx++) {
            boxCache[idx] = -1;
        }
        int length1 = offsetCache.length;
        for (int idx = 0; idx < length1; idx++) {
            offsetCache[idx] = 0;
        }
        int length2 = scaleCache.length;
        for (int idx = 0; idx < length2; idx++) {
            scaleCache[idx] = 65536;
        }
    }

    /**
     * After this, advance and applyDelta write into null arrays and throw NullPointerException, so
     * release ends use of the instance.
     */
    public final void release() {
        reset(0);
        coords = null;
        boxCache = null;
        offsetCache = null;
        scaleCache = null;
    }

    /**
     * True once a non-looping animation has ended: update sets the finished bit 1 of flags.
     */
    public final boolean isLooped() {
        return (flags & 1) != 0;
    }

    /**
     * Gives every part of the current step the 16.16 scale pair sx, sy, three ints per part in
     * scaleCache. draw does not read scaleCache, so the parts are still drawn unscaled.
     */
    public final void applyDelta(int sx, int sy) {
        int count = data[frameAddr + 1] & 255;
        int idx = 0;
        for (int part = 0; part < count; part++) {
            // Only the first two ints of each triple are written; the third keeps its value.
            scaleCache[idx] = sx;
            scaleCache[idx + 1] = sy;
            idx += 3;
        }
    }

    /**
     * Returns byte 2 of the frame header, which setFrame reads as the point count.
     */
    public static int getFrameCount(FrameRenderer sprite) {
        return sprite.data[sprite.frameAddr + 2] & 255;
    }

    /**
     * Byte 9 of a part record is the index of its source rectangle in the frame data. draw turns
     * it into byte offset index*4 + 3, or index*8 + 3 for 16-bit entries.
     */
    static int frameOffset(FrameRenderer sprite, int part) {
        return sprite.data[sprite.partsStart + part * 11 + 9] & 255;
    }

    /**
     * Follows the part's frame reference at bytes 2-3 to a field whose short at +2 is a slot in
     * GameRenderer.slotObjects, the same lookup draw makes for each part.
     */
    static byte[] frameData(FrameRenderer sprite, int part) {
        int base = sprite.partsStart + part * 11;
        short a1 = (short)(((sprite.data[base + 2 + 1] & 255) << 8) + (sprite.data[base + 2] & 255));
        short a2 = (short)(((sprite.data[a1 + 2 + 1] & 255) << 8) + (sprite.data[a1 + 2] & 255));
        return (byte[]) GameRenderer.slotObjects[a2];
    }

    /**
     * Jumps to frame frameIdx of the current animation and derives each section start from the
     * header counts. For example, 2 parts, 1 point and 1 rectangle at frameAddr 100 put parts at
     * 104, points at 126, rectangles at 135 and the duration word at 140. It also resets tick and
     * movement, clears the finished bit, and relocates the anchor records that follow the frame
     * table. frameIdx is not checked against the count in byte 1.
     */
    public final void setFrame(int frameIdx) {
        int count = data[cursor + 1] & 255;
        int off1 = cursor + 2 + (frameIdx << 1);
        frameAddr = cursor + (short)(((data[off1 + 1] & 255) << 8) + (data[off1] & 0xFF));
        frameFlags = data[frameAddr];
        int partCount = data[frameAddr + 1] & 255;
        int pointCount = data[frameAddr + 2] & 255;
        int rectCount = data[frameAddr + 3] & 255;
        int cur = frameAddr + 4;
        partsStart = cur;
        cur += partCount * 11;
        pointsStart = cur;
        cur += pointCount * 9;
        rectsStart = cur;
        cur += rectCount * 5;
        // Without flag 2 the frame lasts one tick and does not move.
        if ((frameFlags & 2) != 0) {
            durationWord = (((data[cur] << 24) + (data[cur + 1] << 16)) + ((data[cur + 2] & 255) << 8)) + (data[cur + 3] & 255);
        } else {
            durationWord = 16777216;
        }

        frameIndex = frameIdx;
        tick = 1;
        offsetY = 0;
        offsetX = 0;
        accumY = 0;
        accumX = 0;
        // 1 ^ -1 equals ~1, so only the finished bit is cleared.
        flags &= 1 ^ -1;

        // After the frame table sits a short; the anchor records start at that short's own
        // position plus its value plus 2.
        int offset = cursor + 2 + (count << 1);
        offset += (short)(((data[offset + 1] &255)<<8) + (data[offset] &255));

        offset += 2;
        if ((data[cursor] & 2) != 0) {
            anchorA = offset;
            flags |= 2;

            // Anchor flag bits 4 and 8 make the box follow horizontal and vertical movement.
            // Setting flags bit 8 (16 for B) makes update rebuild the anchors on every tick
            // instead of only on frame changes.
            if ((data[anchorA] &4) != 0 || (data[anchorA] &8) != 0) {
                flags |= 8;
            }

            // Anchor B's record follows anchor A's 9 bytes, or takes its place when A is absent.
            offset += 9;
        } else {
            flags &= ((2 | 8) ^ -1);
        }

        if ((data[cursor] & 4) != 0) {
            anchorB = offset;
            flags |= 4;

            if ((data[anchorB] &4) != 0 || (data[anchorB] &8) != 0) {
                flags |= 16;
            }
        } else {
            flags &= (((4 | 16) ^ -1));
        }
    }

    /**
     * Selects the animation record for frame and shows its first frame. Calling it again for the
     * current animation restarts at frame 0 only when the animation does not loop; a looping one
     * keeps its place. It returns true when bits 16-23 of durationWord equal tick, which is 1
     * right after a restart.
     */
    public final boolean setAnimation(int frame) {
        int count = 2 + ((short)(((data[1] &255)<<8) + (data[0] &255))<<2);
        if (cursor == count + (frame << 2)) {
            if ((data[cursor] & 1) == 0) {
                setFrame(0);
            }
        } else {
            cursor = count + (frame << 2);
            setFrame(0);
        }

        advance(true);

        return ((durationWord >> 16 & 255) == tick);
    }

    /**
     * Draws each part of the current frame on a visible layer at (x, y) plus GameRenderer's
     * offset, applying flip, per-part mirrors and movement, and grows the clip bounds. With g null
     * it draws nothing but still computes the bounds. It always returns 0; a frame with no parts
     * returns before the clip fields are reset, so they keep their previous values.
     */
    public final int draw(Graphics g, int x, int y) {
        int partCount;
        if ((partCount = data[frameAddr + 1] &255) == 0) {
            return 0;
        }
        
        this.clipMinX = Integer.MAX_VALUE;
        this.clipMinY = Integer.MAX_VALUE;
        this.clipMaxX = -1;
        this.clipMaxY = -1;
        
        x += GameRenderer.offsetX;
        y += GameRenderer.offsetY;
        
        int pos = this.partsStart;
        for (int part = 0; part < partCount; ++part, pos += 11) {
            // A part record is laid out as: 0-1 image ref, 2-3 frame ref, 4 flags, 5-6 x, 7-8 y, 9
            // rect index, 10 layer. Each ref points at a field whose short at +2 is a slot in
            // GameRenderer.slotObjects.
            int layer = data[pos + 10] & 255;
            if ((visibleMask & 1 << layer) != 0) {
                
                short imageRef = (short)(((data[pos + 1] & 255) << 8) + (data[pos + 0] & 255));
                short frameRef = (short)(((data[pos + 2 + 1] &255)<<8) + (data[pos+2] &255));
                short imageSlot = (short)(((data[imageRef + 2 + 1] &255)<<8) + (data[imageRef+2] &255));
                short frameSlot = (short)(((data[frameRef+2+1] &255)<<8) + (data[frameRef+2] &255));
                
                ImageSet mat = ((ImageSet)GameRenderer.slotObjects[imageSlot]);
                byte[] frameData = ((byte[])GameRenderer.slotObjects[frameSlot]);
                // Source rectangles begin at byte 3 of the frame data, as four one-byte fields or,
                // with bit 4 of byte 1 set, four shorts, all doubled on read. Index 2 reads bytes
                // 11-14, or 19-26 in the 16-bit form.
                int rectOff = (data[pos+9]&255)<<2;
                int srcX;
                int srcY;
                int width;
                int height;
                if ((frameData[1]&4) != 0) {
                    // 16-bit source rectangle entries
                    rectOff<<=1;
                    rectOff+=3;
                    
                    srcX = (short)(((frameData[rectOff+1]&255) << 8) + (frameData[rectOff+0]&255));
                    rectOff+=2;
                    srcX=srcX<<1;
                    srcY = (short)(((frameData[rectOff+1]&255) << 8) + (frameData[rectOff+0]&255));
                    rectOff+=2;
                    srcY=srcY<<1;
                    width = (short)(((frameData[rectOff+1]&255) << 8) + (frameData[rectOff+0]&255));
                    rectOff+=2;
                    width=width<<1;
                    height = (short)(((frameData[rectOff+1]&255) << 8) + (frameData[rectOff+0]&255));
                    height=height<<1;
                    
                } else {
                    rectOff+=3;
                    srcX = (frameData[rectOff]&255)<<1;
                    ++rectOff;
                    
                    srcY = (frameData[rectOff]&255)<<1;
                    ++rectOff;
                    
                    width = (frameData[rectOff]&255)<<1;
                    ++rectOff;
                    
                    height = (frameData[rectOff]&255)<<1;
                }
                
                // Part flag 16 sets transform bit 2 and flag 32 sets bit 1, matching flip's bits.
                // XORing flip therefore cancels a part's own mirror when both are set.
                int transform = 0;
                if ((data[pos+4] & 16) != 0) {
                    transform |= 2;
                }
                
                if ((data[pos+4] & 32) != 0) {
                    transform |= 1;
                }
                
                transform ^= flip;
                
                int partX = (short)(((data[pos+5+1]&255) << 8) + (data[pos+5]&255));
                int partY = (short)(((data[pos+7+1]&255) << 8) + (data[pos+7]&255));
                
                if ((data[pos+4] & 4) != 0) {
                    partX += offsetX;
                }
                
                if ((data[pos+4] & 8) != 0) {
                    partY += offsetY;
                }
                
                // Under a horizontal flip, the part's right edge lands at x - partX. With x 100,
                // partX 10 and width 20, the part covers 70-90 instead of 110-130.
                int drawX = (flip & 2) != 0 ? x - (partX + width) : x + partX;
                int drawY = (flip & 1) != 0 ? y - (partY + height) : y + partY;
                
                int boundW = width;
                int boundH = height;
                int mirrorX = 0;
                int mirrorY = 0;
                
                if (g != null) {
                    if (width > 0 && height > 0) {   
                        Painter.drawRegion(g, mat.images[0], srcX, srcY, width, height, GameResources.transforms[transform], drawX, drawY);
                        
                        // Flag 64 draws a second copy mirrored left-right beside the first, to its
                        // right or, under a horizontal flip, to its left, and doubles the bounding
                        // width. Flag 128 does the same vertically, and both together add a fourth
                        // copy mirrored both ways.
                        if ((data[pos+4] & 64) != 0) {
                            mirrorX = (flip & 2) != 0 ? -width : width;
                            boundW <<= 1;
                            
                            Painter.drawRegion(g, mat.images[0], srcX, srcY, width, height, GameResources.transforms[transform ^ 2], drawX + mirrorX, drawY);
                        }
                        
                        if ((data[pos+4] & 128) != 0) {
                            mirrorY = (flip & 1) != 0 ? -height : height;
                            boundH <<= 1;

                            Painter.drawRegion(g, mat.images[0], srcX, srcY, width, height, GameResources.transforms[transform ^ 1], drawX, drawY + mirrorY);
                        }
                        
                        if ((data[pos+4] & 192) == 192) {
                            Painter.drawRegion(g, mat.images[0], srcX, srcY, width, height, GameResources.transforms[transform ^ 3], drawX + mirrorX, drawY + mirrorY);
                        }
                    }
                } else if (width > 0 && height > 0) {    
                    if ((data[pos+4] & 64) != 0) {
                        mirrorX = (flip & 2) != 0 ? -width : width;
                        boundW <<= 1;
                    }
                    
                    if ((data[pos+4] & 128) != 0) {
                        mirrorY = (flip & 1) != 0 ? -height : height;
                        boundH <<= 1;
                    }
                }
                
                // A copy placed to the left or above moves the bounds' origin, so boundW and
                // boundH still cover both copies.
                if (mirrorX < 0) {
                    drawX += mirrorX;
                }
                if (mirrorY < 0) {
                    drawY += mirrorY;
                }

                if (drawX < this.clipMinX) {
                    this.clipMinX = drawX;
                }
                if (drawY < this.clipMinY) {
                    this.clipMinY = drawY;
                }
                
                if (drawX + boundW > this.clipMaxX) {
                    this.clipMaxX = drawX + boundW;
                }
                if (drawY + boundH > this.clipMaxY) {
                    this.clipMaxY = drawY + boundH;
                }
            }
        }
        // Converts the maximum corner into a width and height.
        this.clipMaxX -= this.clipMinX;
        this.clipMaxY -= this.clipMinY;
        return 0;
    }
    
    /**
     * Draws every part with transforms[0], ignoring visibleMask, flip and part flags, after moving
     * each part's centre. The centre is rotated when rotation is nonzero; otherwise it is scaled
     * by scale in 8.8, where 256 leaves positions unchanged. Part sizes never change, only
     * positions. It returns 0, and the clip fields behave as in draw.
     */
    public final int drawTransformed(Graphics g, int x, int y, int scale, int rotation) {
        int partCount;
        if ((partCount = data[frameAddr + 1] &255) == 0) {
            return 0;
        }
        
        this.clipMinX = Integer.MAX_VALUE;
        this.clipMinY = Integer.MAX_VALUE;
        this.clipMaxX = -1;
        this.clipMaxY = -1;
        
        x += GameRenderer.offsetX;
        y += GameRenderer.offsetY;
        int pos = this.partsStart;
        
        for (int part = 0; part < partCount; ++part, pos += 11) {
            short imageRef = (short)(((data[pos + 1] & 255) << 8) + (data[pos + 0] & 255));
            short frameRef = (short)(((data[pos + 2 + 1] &255)<<8) + (data[pos+2] &255));
            short imageSlot = (short)(((data[imageRef + 2 + 1] &255)<<8) + (data[imageRef+2] &255));
            short frameSlot = (short)(((data[frameRef+2+1] &255)<<8) + (data[frameRef+2] &255));
            
            ImageSet mat = ((ImageSet)GameRenderer.slotObjects[imageSlot]);
            byte[] frameData = ((byte[])GameRenderer.slotObjects[frameSlot]);
            int rectOff = (data[pos+9]&255)<<2;
            int srcX;
            int srcY;
            int width;
            int height;
            if ((frameData[1]&4) != 0) {
                // 16-bit source rectangle entries
                rectOff<<=1;
                rectOff+=3;
                
                srcX = (short)(((frameData[rectOff+1]&255) << 8) + (frameData[rectOff+0]&255));
                rectOff+=2;
                srcX=srcX<<1;
                srcY = (short)(((frameData[rectOff+1]&255) << 8) + (frameData[rectOff+0]&255));
                rectOff+=2;
                srcY=srcY<<1;
                width = (short)(((frameData[rectOff+1]&255) << 8) + (frameData[rectOff+0]&255));
                rectOff+=2;
                width=width<<1;
                height = (short)(((frameData[rectOff+1]&255) << 8) + (frameData[rectOff+0]&255));
                height=height<<1;
                
            } else {
                rectOff+=3;
                srcX = (frameData[rectOff]&255)<<1;
                ++rectOff;
                
                srcY = (frameData[rectOff]&255)<<1;
                ++rectOff;
                
                width = (frameData[rectOff]&255)<<1;
                ++rectOff;
                
                height = (frameData[rectOff]&255)<<1;
            }
                        
            int partX = (short)(((data[pos+5+1]&255) << 8) + (data[pos+5]&255));
            int partY = (short)(((data[pos+7+1]&255) << 8) + (data[pos+7]&255));

            int boundW = width;
            int boundH = height;
            
            if (rotation != 0) {
                // rotate the part's centre around the sprite origin
                int centerX = partX + (boundW>>1);
                int centerY = partY + (boundH>>1);
                // The centre's angle from GameResources.angle plus rotation >> 8 picks two
                // frameTable entries, indexed by |angle| and |64 - angle| masked to 0-255. Each
                // new coordinate is dist * entry >> 16, less half the part size.
                int angle = GameResources.angle(centerX, centerY) + (rotation >> 8);
                int dist = GameResources.distance(centerX, centerY);
                int idxA = angle < 0 ? -angle : angle;
                int idxB = (64 - angle < 0) ? (angle - 64) : (64 - angle);
                partX = ((dist * GameResources.frameTable[idxA & 255]) >> 16) - (boundW >> 1);
                partY = ((dist * GameResources.frameTable[idxB & 255]) >> 16) - (boundH >> 1);
            } else {
                if (scale != 256 || scale != 256) {
                    // For example, a centre of 40 with scale 128 becomes 20, so partX becomes 20
                    // minus half the width.
                    int scaledX = partX + (boundW>>1);
                    int scaledY = partY + (boundH>>1);
                    scaledX = (scaledX * scale) >> 8;
                    scaledY = (scaledY * scale) >> 8;
                    partX = scaledX - (boundW >> 1);
                    partY = scaledY - (boundH >> 1);
                }
            }
            
            int drawX = x + partX;
            int drawY = y + partY;
            
            if (g != null) {
                if (width > 0 && height > 0) {   
                    Painter.drawRegion(g, mat.images[0], srcX, srcY, width, height, GameResources.transforms[0], drawX, drawY);
                }
            }
            
            if (drawX < this.clipMinX) {
                this.clipMinX = drawX;
            }
            if (drawY < this.clipMinY) {
                this.clipMinY = drawY;
            }

            if (drawX + boundW > this.clipMaxX) {
                this.clipMaxX = drawX + boundW;
            }
            if (drawY + boundH > this.clipMaxY) {
                this.clipMaxY = drawY + boundH;
            }
        }
        
        this.clipMaxX -= this.clipMinX;
        this.clipMaxY -= this.clipMinY;
        return 0;
    }

    /**
     * Advances one tick. It returns true only when a non-looping animation has finished, and keeps
     * returning true on later calls because tick stays pinned at the limit and frameIndex at the
     * last frame.
     */
    public final boolean update() {
        int tc = data[cursor + 1] & 255;
        // Ticks per frame are the top byte times speed. Since tick restarts at 1, a one-tick frame
        // changes on the first call. With a top byte of 3, ticks 2 and 3 stay and the third call,
        // tick 4, changes frame.
        int spTick = (durationWord >>> 24) * speed;
        if (++tick > spTick) {
            if (frameIndex == tc - 1) {
                // Clearing accum lets the next pass's anchor movement start from zero.
                accumY = accumX = 0;

                if ((data[cursor] & 1) != 0) {
                    // looping animation: restart at the first frame
                    frameIndex = 0;
                    // This repeats setFrame's section decoding for frame 0 but leaves the anchors
                    // and flags alone, since the animation is unchanged.
                    int dm = (short)(((data[cursor + 2 + 1] & 255) << 8) + (data[cursor + 2] & 255));
                    frameAddr = cursor;
                    frameAddr += dm;
                    frameFlags = data[frameAddr];
                    partsStart = frameAddr + 4;
                    pointsStart = partsStart + ((data[frameAddr + 1] & 255)) * 11;
                    rectsStart = pointsStart + ((data[frameAddr + 2] & 255)) * 9;
                    int durAddr = rectsStart + ((data[frameAddr + 3] & 255)) * 5;

                    if ((frameFlags & 2) != 0) {
                        durationWord = ((data[durAddr] << 24) + (data[durAddr + 1] << 16) + ((data[durAddr + 2] & 255) << 8))
                            + (data[durAddr + 3] & 255);
                    } else {
                        durationWord = 16777216;
                    }
                } else {
                    flags |= 1;
                    tick = spTick;
                    return true;
                }
            } else {
                ++frameIndex;
                int entry = cursor + 2 + (frameIndex << 1);

                frameAddr = cursor;
                frameAddr += ((short)(((data[entry + 1] & 255) << 8) + (data[entry] & 0xFF)));
                frameFlags = data[frameAddr];
                partsStart = frameAddr + 4;
                pointsStart = partsStart + (data[frameAddr + 1] & 255) * 11;
                rectsStart = pointsStart + (data[frameAddr + 2] & 255) * 9;
                int durAddr = rectsStart + ((data[frameAddr + 3] & 255)) * 5;
                
                if ((frameFlags & 2) != 0) {
                    durationWord = (data[durAddr] << 24) + (data[durAddr + 1] << 16) + ((data[durAddr + 2] & 255) << 8) + (data[durAddr + 3] & 255);
                } else {
                    durationWord = 16777216;
                }
            }
            tick = 1;
            offsetY = offsetX = 0;
            advance(true);
        } else {
            // Movement applies only on ticks that keep the frame, using bytes 1 and 0 of
            // durationWord as signed bytes. An x move of 2 over a 3-tick frame adds 2 at ticks 2
            // and 3, making offsetX 4 before the reset. offset stays unflipped while accum takes
            // the flipped sign.
            if ((frameFlags & 2) != 0) {
                byte updX = (byte)(durationWord >> 8);
                byte updY = (byte)durationWord;
                offsetX += updX;
                offsetY += updY;
                accumX += (flip & 2) != 0 ? -updX : (int)updX;
                accumY += (flip & 1) != 0 ? -updY : (int)updY;
            }
            
            // Anchors are rebuilt only when one follows movement; the point box and the rectangle
            // point are rebuilt on every call.
            advance((flags & (8 | 16)) != 0);
        }

        return false;
    }

    /**
     * Refreshes coords. With z set, it rebuilds anchor boxes A and B into slots 0-3 and 4-7,
     * writing zero boxes for absent anchors. It then always writes the first point box into slots
     * 8-11 through fillBounds and the first rectangle point into slots 12-13.
     */
    public final void advance(boolean z) {
        if (cursor == -1) {
            return;
        }

        if (z) {
            for (int pass = 0; pass < 2; pass++) {
                int tx = 0;
                int ty = 0;
                boolean present;
                int idx;
                int ptr;

                if (pass == 0) {
                    present = (flags & 2) != 0;
                    idx = 0;  // anchorA slot
                    ptr = anchorA;
                    if (present) {
                        if ((data[ptr] & 0x4) != 0) {
                            tx = accumX;
                        }
                        if ((data[ptr] & 0x8) != 0) {
                            ty = accumY;
                        }
                    }
                } else {
                    present = (flags & 4) != 0;
                    idx = 4;  // anchorB slot
                    ptr = anchorB;
                    if (present) {
                        if ((data[ptr] & 0x4) != 0) {
                            tx = accumX;
                        }
                        if ((data[ptr] & 0x8) != 0) {
                            ty = accumY;
                        }
                    }
                }

                int hx0, hy0, hx1, hy1;
                if (present) {
                    ptr++;
                    hx0 = (short)(((data[ptr + 1] & 0xFF) << 8) + (data[ptr] & 0xFF)) + tx;
                    ptr += 2;
                    hy0 = (short)(((data[ptr + 1] & 0xFF) << 8) + (data[ptr] & 0xFF)) + ty;
                    ptr += 2;
                    // The stored size is doubled, so x1 = x0 + 2w. x0 5 with w 10 spans 5 to 25,
                    // stored as 1280 to 6400; a horizontal flip turns this into -6400 to -1280, so
                    // the minimum stays below the maximum.
                    hx1 = (short)(((data[ptr + 1] & 0xFF) << 8) + (data[ptr] & 0xFF)) << 1;
                    ptr += 2;
                    hy1 = (short)(((data[ptr + 1] & 0xFF) << 8) + (data[ptr] & 0xFF)) << 1;
                } else {
                    hx0 = hy0 = hx1 = hy1 = 0;
                }

                coords[idx]     = hx0 << 8;
                coords[idx + 1] = hy0 << 8;
                coords[idx + 2] = (hx0 + hx1) << 8;
                coords[idx + 3] = (hy0 + hy1) << 8;

                if ((flip & 2) != 0) {
                    int tmp = coords[idx + 2];
                    coords[idx + 2] = -coords[idx];
                    coords[idx] = -tmp;
                }
                if ((flip & 1) != 0) {
                    int tmp = coords[idx + 3];
                    coords[idx + 3] = -coords[idx + 1];
                    coords[idx + 1] = -tmp;
                }
            }
        }

        fillBounds(0, coords, 8);

        int pack0 = getPackedOffset(0);
        // x sits in the top 16 bits, and the arithmetic shift keeps its sign, while the (short)
        // cast sign-extends y. So x -3 and y 7, packed as 0xFFFD0007, unpack back to -3 and 7.
        int pack1 = pack0 >> 16;
        int pack2 = (short)pack0;
        coords[12] = pack1 << 8;
        coords[13] = pack2 << 8;
    }

    /**
     * Writes point box index of the current frame into values[off] to values[off+3] as 8.8 minimum
     * and maximum corners, mirrored by flip, and returns true. If frame flag 4 is clear or index
     * is not below the point count, it zeroes the four slots and returns false. A point record is
     * a flag byte followed by x, y, w and h shorts, with w and h doubled; flag bits 4 and 8 add
     * the per-frame offset.
     */
    public final boolean fillBounds(int index, int[] values, int off) {
        if ((data[frameAddr] & 0x4) != 0
            && index < (data[frameAddr + 2] & 0xFF)) {

            int idx = pointsStart + index * 9;
            int flagsByte = data[idx++];

            int baseX = (flagsByte & 4) != 0 ? offsetX : 0;
            int baseY = (flagsByte & 8) != 0 ? offsetY : 0;

            int x0 = (short)(((data[idx + 1] & 0xFF) << 8) + (data[idx] & 0xFF)) + baseX;
            int y0 = (short)(((data[idx + 2 + 1] & 0xFF) << 8) + (data[idx + 2] & 0xFF)) + baseY;
            idx += 4;
            int w = (short)(((data[idx + 1] & 0xFF) << 8) + (data[idx] & 0xFF)) << 1;
            idx += 2;
            int h = (short)(((data[idx + 1] & 0xFF) << 8) + (data[idx] & 0xFF)) << 1;

            values[off]     = x0;
            values[off + 1] = y0;
            values[off + 2] = (x0 + w) << 8;
            values[off + 3] = (y0 + h) << 8;

            values[off]        <<= 8;
            values[off + 1]    <<= 8;

            if ((flip & 2) != 0) {
                int tmp = values[off + 2];
                values[off + 2] = -values[off];
                values[off] = -tmp;
            }

            if ((flip & 1) != 0) {
                int tmp = values[off + 3];
                values[off + 3] = -values[off + 1];
                values[off + 1] = -tmp;
            }

            return true;
        }

        for (int i = off; i < off + 4; i++) {
            values[i] = 0;
        }
        return false;
    }

    /**
     * Returns the first 5-byte rectangle record's x and y, shifted by the per-frame offset when
     * its flag bits 4 or 8 are set and negated by flip. x is packed into the high 16 bits and y
     * into the low 16. The result is 0 when frame flag 8 is clear or the frame has no rectangles.
     */
    public final int getPackedOffset(int index) {
        // always reads the first rectangle of the frame
        if ((data[frameAddr] & 0x08) != 0 && 0 < (data[frameAddr + 3] & 0xFF)) {
            int idx = rectsStart;
            int flagsByte = data[idx];
            idx++;

            int dx = (flagsByte & 0x04) != 0 ? offsetX : 0;
            int dy = (flagsByte & 0x08) != 0 ? offsetY : 0;

            short mirrored0 = (short)(((data[idx + 1] & 0xFF) << 8) + (data[idx] & 0xFF));
            // The (short) cast keeps the sum in 16 bits, so it fits its half of the packed int.
            int x0 = (short)(mirrored0 + dx); idx += 2;
            short mirrored1 = (short)(((data[idx + 1] & 0xFF) << 8) + (data[idx] & 0xFF));
            int y0 = (short)(mirrored1 + dy);

            if ((flip & 0x02) != 0) x0 = -x0;
            if ((flip & 0x01) != 0) y0 = -y0;

            int packed = ((x0 & 0xFFFF) << 16) | (y0 & 0xFFFF);
            return packed;
        }
        return 0;
    }
    
}
