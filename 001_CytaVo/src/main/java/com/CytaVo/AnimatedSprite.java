/*
 * Drives a sprite-backed panel from 14-int records in GameScene.itemData, which start at index
 * 703. setAnimation loads and measures the sprite, then calls setFrame, which sets up the
 * TextItem. When the record supplies flag bit 30, onStop ticks lift the text and step through text
 * frames. drawAnimated paints the sprite, the text and colored bands above and below the frame.
 * setAnimation must run before onStop or drawAnimated, because both read the record at
 * pendingIndex and the sizes it measures.
 */
package com.CytaVo;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite-backed element with a text item that can scroll vertically over it.
 */
public final class AnimatedSprite extends Sprite2 {

    private int currentFrame;
    private int[] frameData;
    private Sprite sprite;
    private int frameWidth;
    private int frameHeight;
    int effectStyle;
    int effectMode;
    TextItem effects;
    private int stepCounter;
    private int[] clip;
    private int spawnCounter;
    int number;
    private int maxEffects;
    private int trailLength;
    private int maxRepeats;
    private int delayCounter;

    public AnimatedSprite(int index) {
        super(index);
        this.originX = 27;
        this.spawnCounter = 0;
        this.sprite = new Sprite();
        this.clip = new int[4];
        this.effects = new TextItem(this.spawnCounter++);
        this.currentFrame = -1;
        this.pendingIndex = -1;
        this.frameData = null;
    }

    public final void release() {
        super.release();
        if (this.sprite != null) {
            this.sprite.release();
            this.sprite = null;
        }

        this.clip = null;
        if (this.effects != null) {
            this.effects.release();
            this.effects = null;
        }

    }

    /**
     * Record fields used here: 0 picks a slot through frames, 1 and 2 give the sprite frame and
     * seek position, 3 to 7 are the setFrame arguments, 8 holds the bit 30 flag, 9 the scroll step
     * and 10 the tick delay. For animIndex 2 the record starts at 703 + 2 * 14 = 731.
     */
    public final void setAnimation(int animIndex, int[] frames) {
        this.pendingIndex = animIndex;
        int base = 703 + animIndex * 14;
        int[] data = GameScene.itemData;
        this.frameData = frames;
        // Only bit 30 is copied from the record into flags; every other bit is kept.
        this.flags = this.flags & ~1073741824 | data[base + 8] & 1073741824;
        this.stepCounter = 0;
        this.maxRepeats = 0;
        this.delayCounter = data[base + 10];
        int slot = this.frameData[data[base]];
        this.sprite.data = (byte[])GameScene.slotObjects[slot];
        int frame = data[base + 1];
        int seek = data[base + 2];
        this.sprite.checkFrame(frame);
        this.sprite.seekFrame(seek);
        this.sprite.updateTransform(true);
        this.sprite.readTransform(0, this.clip, 0);
        if (this.clip[0] == this.clip[2] && this.clip[0] == 0) {
            // No explicit bounds: read the size from the first frame's shape header
            byte[] shape = Sprite.getFrameData(this.sprite, 0);
            int offset = Sprite.getShapeIndex(this.sprite, 0) << 2;
            int size;
            // Bit 2 of the shape header picks the layout: either a signed 16-bit little-endian
            // value or a single unsigned byte, doubled either way. Bytes 0x10 and 0x00 give a
            // width of 32.
            if ((shape[1] & 4) != 0) {
                int pos = (offset << 1) + 3;
                size = (short)(((shape[pos + 5] & 0xff) << 8) + (shape[pos + 4] & 0xff)) << 1;
            } else {
                offset += 3;
                size = (shape[offset + 2] & 0xff) << 1;
            }
            this.frameWidth = size;

            shape = Sprite.getFrameData(this.sprite, 0);
            offset = Sprite.getShapeIndex(this.sprite, 0) << 2;
            if ((shape[1] & 4) != 0) {
                int pos = (offset << 1) + 3;
                size = (short)(((shape[pos + 7] & 0xff) << 8) + (shape[pos + 6] & 0xff)) << 1;
            } else {
                offset += 3;
                size = (shape[offset + 3] & 0xff) << 1;
            }
            this.frameHeight = size;
        } else {
            // Clip values carry 8 fraction bits. The size is taken before the entries are shifted
            // to pixels in place, so clip bounds 0 to 0x2000 give a width of 32.
            this.frameWidth = this.clip[2] - this.clip[0] >> 8;
            this.frameHeight = this.clip[3] - this.clip[1] >> 8;
            this.clip[0] >>= 8;
            this.clip[1] >>= 8;
            this.clip[2] >>= 8;
            this.clip[3] >>= 8;
        }

        this.maxEffects = 0;
        this.setFrame(data[base + 3], data[base + 4], data[base + 5], data[base + 6], data[base + 7]);
        this.selectedIndex = -1;
    }

    /**
     * trailLength is the font's line pitch (height plus descent) and serves as both the scroll
     * distance per text frame and the band height. A frame of -1 leaves the TextItem untouched.
     * Without bit 30, maxEffects takes the new item's speed; with it, maxEffects keeps the largest
     * speed seen since setAnimation.
     */
    public final void setFrame(int frame, int font, int style, int mode, int extra) {
        this.effectStyle = style;
        this.effectMode = mode;
        this.currentFrame = frame;
        this.trailLength = GameScene.glyphHeight(font) + GameScene.glyphDescent(font);
        if (this.currentFrame != -1) {
            this.effects.setup(frame, this.frameWidth, mode, font, style, this.frameHeight, extra);
            TextItem item = this.effects;
            this.number = item.size;
            item = this.effects;
            if ((this.flags & 1073741824) == 0 || item.speed > this.maxEffects) {
                this.maxEffects = this.effects.speed;
            }
        }

    }

    /**
     * Runs only while flag bits 0 and 1 are both set. At each zero of delayCounter it adds field 9
     * to the scroll offset. When the offset reaches trailLength, it wraps to 0 and shows text
     * frame field 3 plus stepCounter. With delay 3, step 2 and pitch 12, the frame advances every
     * 18 calls.
     */
    public final void onStop() {
        if ((this.flags & 3) != 3) {
            return;
        }

        int base = 703 + this.pendingIndex * 14;
        int[] data = GameScene.itemData;
        if ((this.flags & 1073741824) != 0) {
            --this.delayCounter;
            if (this.delayCounter <= 0) {
                this.delayCounter = data[base + 10];
                this.maxRepeats += data[base + 9];
                if (this.maxRepeats >= this.trailLength) {
                    this.maxRepeats = 0;
                    ++this.stepCounter;
                    this.setFrame(data[base + 3] + this.stepCounter, data[base + 4], data[base + 5], data[base + 6], data[base + 7]);
                    // A one-line item resets the counter, so the next advance shows field 3 plus 1
                    // again.
                    if (this.number <= 1) {
                        this.stepCounter = 0;
                    }
                }
            }
        }

    }

    /**
     * The sprite goes through drawFrame even when it is not drawn, using a null Graphics. Its
     * clipMaxX and clipMaxY then become the drawn size that is returned and registered.
     */
    public final int drawAnimated(Graphics graphics, int x, int y) {
        int base = 703 + pendingIndex * 14;
        int[] data = GameScene.itemData;
        if (graphics != null && (flags & 2) != 0) {
            sprite.drawFrame(graphics, x, y);
        } else {
            sprite.drawFrame(null, 0, 0);
        }

        drawnWidth = sprite.clipMaxX;
        drawnHeight = sprite.clipMaxY;
        if (graphics != null && currentFrame >= 0) {
            int x2 = clip[0];
            int y2 = clip[1];

            // Without explicit bounds, the sprite's own clip minimum is an absolute position;
            // otherwise the stored clip offsets are relative to x and y.
            if (clip[0] == clip[2] && clip[0] == 0) {
                x2 = sprite.clipMinX;
                y2 = sprite.clipMinY;
            } else {
                x2 += x;
                y2 += y;
            }

            if ((flags & 1073741824) != 0) {
                GraphicsUtil.setColorRgb(graphics, data[base + 11] >> 16 & 255, data[base + 11] >> 8 & 255, data[base + 11] & 255);
                GameEngine.drawClipped(graphics, x2 - data[base + 12], y2 - trailLength, frameWidth + (data[base + 12] << 1), frameHeight);
            }

            // Centers the text in the frame, then lifts it by the scroll offset: frameHeight 40,
            // maxEffects 20 and maxRepeats 4 put it at y2 + 6.
            effects.draw(graphics, 0, x2 + (frameWidth >> 1), y2 + (frameHeight - maxEffects >> 1) - maxRepeats);
            // These bands are painted after the text, over the strip above the frame top and the
            // strip at the frame bottom. Each is trailLength plus field 13 tall and widened by
            // field 12 on both sides, in the RGB color from field 11.
            if ((flags & 1073741824) != 0) {
                GraphicsUtil.setColorRgb(graphics, data[base + 11] >> 16 & 255, data[base + 11] >> 8 & 255, data[base + 11] & 255);
                GameEngine.drawClipped(graphics, x2 - data[base + 12], y2 - trailLength, frameWidth + (data[base + 12] << 1), trailLength + data[base + 13]);
                GameEngine.drawClipped(graphics, x2 - data[base + 12], y2 + frameHeight - trailLength, frameWidth + (data[base + 12] << 1), trailLength + data[base + 13]);
            }
        }

        // The hit rectangle goes to the default buffer at the unadjusted x and y.
        if ((flags & 1) != 0) {
            GameScene.addRect((EntryBuffer) null, index, x, y, drawnWidth, drawnHeight);
        }

        drawnWidth = drawnWidth;
        drawnHeight = drawnHeight;
        return drawnHeight;
    }
}
