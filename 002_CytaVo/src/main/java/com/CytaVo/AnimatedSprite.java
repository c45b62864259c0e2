package com.CytaVo;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite that paints frame data through a FrameRenderer and overlays an AnimationTrack. When flag
 * bit 30 is set, the track scrolls up one line at a time behind a fill colour.
 */
public final class AnimatedSprite extends SpriteBase {
private AnimationTrack track;     // active animation track
private int[] frameSet;
private int nextTrackId;
private FrameRenderer renderer;   // software frame renderer
private int[] bounds;
int alignX;
int alignY;
int frameCount;
private int contentWidth;
private int contentHeight;
private int frameStep;         // added to the base frame index each time a full line has scrolled by
private int frame;
private int scrollDelay;       // ticks left before the next scroll step
private int maxTrackHeight;   // max frame height across all tracks
private int scrollOffset;   // current vertical scroll offset
private int lineHeight;

public AnimatedSprite(int layer) {
    // call SpriteBase constructor with rendering layer index
    super(layer);
    speed = 27;  // 0x1b
    nextTrackId = 0;
    renderer = new FrameRenderer();
    
    bounds = new int[4];
    // The first track takes id 0, so nextTrackId moves on to 1.
    track = new AnimationTrack(nextTrackId++);
    // A frame of -1 means no track content; draw() skips the track until setFrame() gets a
    // non-negative index.
    frame = -1;
    dataIndex = -1;
    frameSet = null;
}

public final void release() {
    super.release();
    if (renderer != null) {
        renderer.release();
        renderer = null;
    }
    bounds = null;
    if (track != null) {
        track.release();
        track = null;
    }
}

/**
 * Load a sprite/animation definition from the shared animation header table.
 * Each entry occupies 14 ints starting at GameRenderer.inputAxes[1143 + index*14].
 * Field [0] selects the frame data, [1..2] set up the renderer, [3..7] configure
 * the animation track, [8] holds the flags, [9..10] the scroll step and delay,
 * [11] the fill colour and [12..13] the fill margins.
 *
 * @param index    animation slot index
 * @param frameSet frame reference table for this category
 */
public final void load(int index, int[] frameSet) {
    dataIndex = index;
    // Header entries are 14 ints wide; slot 2, for example, starts at 1143 + 28 = 1171.
    int offset = 1143 + (index * 14);
    int[] hdr = GameRenderer.inputAxes;
    this.frameSet = frameSet;

    // flags: bit 30 enables the scrolling mode
    flags = (flags & ~1073741824) | (hdr[offset + 8] & 1073741824);
    frameStep = 0;
    scrollOffset = 0;
    scrollDelay = hdr[offset + 10];

    // obtain the main surface and set origin from header fields [1] and [2]
    int frameSetIdx = hdr[offset];
    // Field [0] indexes this category's frameSet, whose value in turn indexes slotObjects for the
    // frame bytes.
    renderer.data = (byte[]) GameRenderer.slotObjects[this.frameSet[frameSetIdx]];
    FrameRenderer frameRenderer = renderer;
    int x = hdr[offset + 1];
    int y = hdr[offset + 2];
    frameRenderer.setAnimation(x);
    frameRenderer.setFrame(y);

    renderer.advance(true);
    renderer.fillBounds(0, bounds, 0);

    // A left edge and right edge both at 0 count as no bounds, so the size is read from the raw
    // frame data instead.
    if (bounds[0] == bounds[2] && bounds[0] == 0) {
        // no bounds reported; read the frame size from the raw frame data
        byte[] data = FrameRenderer.frameData(renderer, 0);
        int lim = (FrameRenderer.frameOffset(renderer, 0) << 2);
        int right;
        int bottom;
        // Bit 2 of data[1] selects 16-bit little-endian size fields at a doubled offset; otherwise
        // a single unsigned byte is used. Either way the stored value is doubled, so a byte of 40
        // gives a width of 80.
        if ((data[1] & 4) != 0) {
            lim = lim << 1;
            right = (short) (((data[lim + 3 + 4 + 1] & 255) << 8) + (data[lim + 3 + 4] & 255));
            bottom = right << 1;
        } else {
            right = (data[lim + 3 + 2] & 255);
            bottom = right << 1;
        }
        contentWidth = bottom;
        data = FrameRenderer.frameData(renderer, 0);
        lim = (FrameRenderer.frameOffset(renderer, 0) << 2);
        if ((data[1] & 4) != 0) {
            lim = lim << 1;
            right = (short) (((data[lim + 3 + 6 + 1] & 255) << 8) + (data[lim + 3 + 6] & 255));
            bottom = right << 1;
        } else {
            right = (data[lim + 3 + 3] & 255);
            bottom = right << 1;
        }
        contentHeight = bottom;
    } else {
        // normalize bounds and dimensions to pixel units
        contentWidth = (bounds[2] - bounds[0] >> 8);
        contentHeight = (bounds[3] - bounds[1] >> 8);
        bounds[0] = bounds[0] >> 8;
        bounds[1] = bounds[1] >> 8;
        bounds[2] = bounds[2] >> 8;
        bounds[3] = bounds[3] >> 8;
    }

    // Reset here so a new definition's height is not compared against the maximum of the previous
    // one.
    maxTrackHeight = 0;
    // configure the initial animation track from header fields [3..7]
    int offset2 = 1143 + (dataIndex * 14);
    int[] hdr2 = GameRenderer.inputAxes;
    setFrame(hdr2[offset2 + 3], hdr2[offset2 + 4], hdr2[offset2 + 5],
             hdr2[offset2 + 6], hdr2[offset2 + 7]);
    spriteIndex = -1;
}

/**
 * Set the active animation frame and reconfigure the animation track.
 *
 * @param frame  frame index, or -1 for none
 * @param fontId font used to compute the line height
 * @param alignX first track parameter
 * @param alignY second track parameter
 * @param style  last track parameter
 */
public final void setFrame(int frame, int fontId, int alignX, int alignY, int style) {
    this.alignX = alignX;
    this.alignY = alignY;
    this.frame = frame;
    // One line is the font height plus its character spacing; this is the scroll distance per
    // frame step.
    lineHeight = GameRenderer.fontHeight(fontId) + GameRenderer.lineSpacing(fontId);

    if (this.frame != -1) {
        track.setup(frame, contentWidth, alignY, fontId, alignX, contentHeight, style);
        frameCount = track.frameCount;
        // accumulate maximum frame height so all frames can be centred together
        if ((flags & 1073741824) == 0 || track.height > maxTrackHeight) {
            maxTrackHeight = track.height;
        }
    }
}

public final void update() {
    // Both bit 0 and bit 1 must be set, as setUpdating(true) does.
    if ((flags & 3) != 3) {
        return;
    }
    int offset = 1143 + (dataIndex * 14);
    int[] hdr = GameRenderer.inputAxes;

    if ((flags & 1073741824) != 0) {
        // Every field-[10] ticks, scrollOffset grows by field [9]. With a delay of 2, a step of 3
        // and a line of 12, a new frame starts every 8 ticks.
        this.scrollDelay--;
        if (this.scrollDelay <= 0) {
            this.scrollDelay = hdr[offset + 10];
            this.scrollOffset += hdr[offset + 9];
            if (this.scrollOffset >= this.lineHeight) {
                this.scrollOffset = 0;
                this.frameStep++;
                this.setFrame(hdr[offset + 3] + this.frameStep, hdr[offset + 4],
                              hdr[offset + 5], hdr[offset + 6], hdr[offset + 7]);
                // When the new track has at most one frame, frameStep wraps to 0, so the next line
                // restarts at the base frame.
                if (this.frameCount <= 1) {
                    this.frameStep = 0;
                }
            }
        }
    }
}

/**
 * Render this animated sprite.
 *
 * @param    graphics  the graphics context, or null for layout-only measurement
 * @param x x position
 * @param y y position
 * @return       height in pixels of the sprite
 */
public final int draw(Graphics graphics, int x, int y) {
    int offset = 1143 + (dataIndex * 14);
    int[] hdr = GameRenderer.inputAxes;

    // The renderer is still painted with a null context so that its width and height are refreshed
    // for layout.
    if (graphics != null && (flags & 2) != 0) {
        renderer.draw(graphics, x, y);
    } else {
        renderer.draw(null, 0, 0);
    }

    width = renderer.clipMaxX;
    height = renderer.clipMaxY;

    if (graphics != null && this.frame >= 0) {
        int anchorX = bounds[0];
        int anchorY = bounds[1];
        int drawX;
        int drawY;
        // With bounds, drawing is offset from the given x and y; without them, the renderer's own
        // draw position is used.
        if (bounds[0] != bounds[2] || bounds[0] != 0) {
            drawX = x + anchorX;
            drawY = y + anchorY;
        } else {
            drawX = renderer.clipMinX;
            drawY = renderer.clipMinY;
        }
        // The background covers the content plus a margin of field [12] on each side, starting one
        // line above the top.
        if ((flags & 1073741824) != 0) {
            Painter.setColor(graphics,
                      hdr[offset + 11] >> 16 & 255,
                      hdr[offset + 11] >> 8 & 255,
                      hdr[offset + 11] & 255);
            GameResources.fillArea(graphics,
                             drawX - hdr[offset + 12],
                             drawY - lineHeight,
                             contentWidth + (hdr[offset + 12] << 1),
                             contentHeight);
        }
        // The track is centred horizontally, centred vertically on the largest track height, and
        // raised by the scroll offset.
        track.draw(graphics, 0,
            drawX + (contentWidth >> 1),
            drawY + (contentHeight - maxTrackHeight >> 1) - scrollOffset);
        // These bands must be painted after the track. They cover a strip above the top and one at
        // the bottom edge, hiding lines scrolled outside the content area.
        if ((flags & 1073741824) != 0) {
            Painter.setColor(graphics,
                      hdr[offset + 11] >> 16 & 255,
                      hdr[offset + 11] >> 8 & 255,
                      hdr[offset + 11] & 255);
            GameResources.fillArea(graphics,
                             drawX - hdr[offset + 12],
                             drawY - lineHeight,
                             contentWidth + (hdr[offset + 12] << 1),
                             lineHeight + hdr[offset + 13]);
            GameResources.fillArea(graphics,
                             drawX - hdr[offset + 12],
                             drawY + contentHeight - lineHeight,
                             contentWidth + (hdr[offset + 12] << 1),
                             lineHeight + hdr[offset + 13]);
        }
    }

    // When flag bit 0 is set, the quad uses the full renderer size, not the bounds.
    if ((flags & 1) != 0) {
        GameRenderer.appendQuad((ShortBuffer)null, layer, x, y, width, height);
    }

    width = width;
    height = height;
    return height;
}


/**
 * track is null after release(), so this must not be called then.
 */
public final int getDuration() {
	return track.duration;
}
}
