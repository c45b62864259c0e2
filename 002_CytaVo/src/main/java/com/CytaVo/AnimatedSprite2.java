package com.CytaVo;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite whose behaviour is chosen by speed: 9 comes from loadSprite, 10 from loadSpriteAt, and 28
 * draws the image set at effectDataIndex. The other speed branches all fall through to the speed
 * 10 path.
 */
public final class AnimatedSprite2
extends SpriteBase {
    private boolean active;
    private int dataIndex2;
    private int startFrame;
    private int moveFrame;
    private int idleFrame;
    private int loopFrame;
    private int baseFrame;
    public FrameRenderer frameRenderer;
    public boolean dirty;
    private int attachWidth;
    private int attachHeight;
    private int attachImage;
    private int attachFrame;
    public int extraFlags;
    private int[] spriteInfo;
    private int[] boundsBuffer;
    private int effectDataIndex;
    public boolean hasAttachment;

    /**
     * Every index and frame starts at -1, meaning unset. An attachImage of -1 keeps paint from
     * drawing the attachment.
     */
    public AnimatedSprite2(int id) {
        super(id);
        this.speed = 9;
        this.active = false;
        this.dataIndex2 = -1;
        this.startFrame = -1;
        this.moveFrame = -1;
        this.idleFrame = -1;
        this.loopFrame = -1;
        this.baseFrame = -1;
        this.dataIndex = -1;
        this.attachWidth = -1;
        this.attachHeight = -1;
        this.attachImage = -1;
        this.attachFrame = -1;
        this.frameRenderer = new FrameRenderer();
        this.boundsBuffer = new int[4];
        this.targetWidth = GameRenderer.viewWidth;
        this.dirty = true;
        this.hasAttachment = true;
        this.visible = true;
        this.effectDataIndex = -1;
        this.extraFlags = 0;
    }

    /**
     * After release, frameRenderer is null. Calling reset, paint, setTick or a load method
     * afterwards would throw.
     */
    public final void release() {
        super.release();
        if (this.frameRenderer != null) {
            this.frameRenderer.release();
            this.frameRenderer = null;
        }
        if (this.effectDataIndex != -1) {
            GameRenderer.releaseResource(this.effectDataIndex, 0);
            this.effectDataIndex = -1;
        }
        this.boundsBuffer = null;
    }

    public final void loadSprite(int index, int[] resourceSlots) {
        this.dataIndex = index;
        // Each entry is eleven ints. Index 2 starts at 26: slot, base frame, loop frame, sound, y
        // offset, attachment image and frame, frame speed, flags, marker slot, marker tile.
        int base = 4 + index * 11;
        int[] table = GameRenderer.inputAxes;
        this.speed = 9;
        this.spriteInfo = resourceSlots;
        this.hasAttachment = true;
        this.dataIndex2 = this.spriteInfo[table[base]];
        this.baseFrame = table[base + 1];
        this.loopFrame = table[base + 2];
        this.setAttachment(table[base + 5], table[base + 6]);
        this.frameRenderer.data = (byte[])GameRenderer.slotObjects[this.dataIndex2];
        this.frameRenderer.setAnimation(this.baseFrame);
        this.active = false;
        this.spriteIndex = -1;
        this.savedX = table[base + 9];
        this.savedY = table[base + 10];
        this.resetMatrix();
        this.dirty = true;
        // Keeps only the two low bits, which gate reset, isVisible, pause and start, then takes
        // the entry's own flags.
        this.flags &= 3;
        this.flags |= table[base + 8];
    }

    public final void loadSpriteAt(int anchor, int index, int[] resourceSlots) {
        this.anchor = anchor;
        this.speed = 10;
        this.dataIndex = index;
        this.spriteInfo = resourceSlots;
        // Each entry is ten ints starting at 928, so index 3 starts at 958: slot, start, idle,
        // move, sound, attachment pair, flags, marker slot, marker tile.
        this.dataIndex2 = this.spriteInfo[GameRenderer.inputAxes[928 + index * 10]];
        this.startFrame = GameRenderer.inputAxes[928 + index * 10 + 1];
        this.idleFrame = GameRenderer.inputAxes[928 + index * 10 + 2];
        this.moveFrame = GameRenderer.inputAxes[928 + index * 10 + 3];
        this.resetMatrix();
        this.frameRenderer.data = (byte[])GameRenderer.slotObjects[this.dataIndex2];
        this.frameRenderer.setAnimation(this.startFrame);
        this.setAttachment(GameRenderer.inputAxes[928 + index * 10 + 5], GameRenderer.inputAxes[928 + index * 10 + 6]);
        this.savedX = GameRenderer.inputAxes[928 + index * 10 + 8];
        this.savedY = GameRenderer.inputAxes[928 + index * 10 + 9];
        this.flags &= 3;
        this.flags |= GameRenderer.inputAxes[928 + index * 10 + 7];
    }

    private void setAttachment(int image, int frame) {
        this.attachImage = image;
        this.attachFrame = frame;
        if (image != -1 && frame != -1) {
            // measure the attachment without disturbing the current size
            int savedWidth = this.width;
            int savedHeight = this.height;
            // Called with no Graphics, this only measures. It overwrites width and height, so they
            // are restored afterwards.
            this.drawText(null, 8, 0, 0, image, frame, this.targetWidth);
            this.attachWidth = this.width;
            this.attachHeight = this.height;
            this.width = savedWidth;
            this.height = savedHeight;
        }
    }

    /**
     * Runs only when both low flag bits are set.
     */
    public final void reset() {
        if ((this.flags & 3) != 3) {
            return;
        }
        if (this.speed == 9) {
            if (this.dirty) {
                this.frameRenderer.update();
            }
            if ((this.flags & 0x20000000) != 0) {
                // A true result from stepTransform ends the transform run.
                if (this.active && GameRenderer.stepTransform(this.matrix)) {
                    this.active = false;
                }
            } else if (this.active && this.frameRenderer.isLooped()) {
                this.frameRenderer.setAnimation(this.baseFrame);
                this.active = false;
            }
        } else if (this.speed == 28) {
            if ((this.flags & 0x20000000) != 0 && this.active && GameRenderer.stepTransform(this.matrix)) {
                this.active = false;
            }
        }
        this.frameRenderer.applyDelta(this.matrix[0], this.matrix[1]);
    }

    /**
     * Starting from inactive plays the sound once. In speed 10 mode each call toggles between the
     * idle and move frames.
     */
    public final boolean isVisible() {
        if ((this.flags & 3) != 3) {
            return false;
        }
        if (this.speed == 9) {
            if (!this.active) {
                if ((this.flags & 0x20000000) != 0) {
                    GameRenderer.resetTransform(this.matrix);
                } else {
                    this.frameRenderer.setAnimation(this.loopFrame);
                }
                this.syncTimer();
            }
            this.active = true;
        } else if (this.speed == 28) {
            if (!this.active) {
                if ((this.flags & 0x20000000) != 0) {
                    GameRenderer.resetTransform(this.matrix);
                }
                this.syncTimer();
            }
            this.active = true;
        } else {
            this.active = !this.active;
            this.syncTimer();
        }
        return true;
    }

    public final int paint(Graphics graphics, int mode, int x, int y, ShortBuffer shortBuffer) {
        int originX;
        int originY;
        // A non-null buffer makes the sprite a focus candidate until updateFocus clears visible,
        // and also receives its quad.
        this.visible = shortBuffer != null;
        if (this.speed == 9) {
            int mirror = 0;
            int base = 4 + this.dataIndex * 11;
            int[] table = GameRenderer.inputAxes;
            y += table[base + 4];
            // Bit 0x40000 sets mirror value 2 and bit 0x80000 adds 1, so both bits give 3.
            if ((mode & 786432) != 0) {
                if ((mode & 262144) != 0) {
                    mirror = 2;
                }
                if ((mode & 524288) != 0) {
                    mirror |= 1;
                }
            }
            this.frameRenderer.flip = mirror;
            this.frameRenderer.advance(true);
            this.frameRenderer.visibleMask = table[base + 7];
            if (graphics != null && (this.flags & 2) != 0) {
                this.frameRenderer.draw(graphics, x, y);
            } else {
                this.frameRenderer.draw(null, x, y);
            }
            // Zero-width bounds at 0 count as empty, so the renderer's own size is used instead.
            if (this.frameRenderer.coords[0] == this.frameRenderer.coords[2] && this.frameRenderer.coords[0] == 0) {
                this.width = this.frameRenderer.clipMaxX;
                this.height = this.frameRenderer.clipMaxY;
            } else {
                // Bounds are fixed point with 8 fraction bits: 0x2800 minus 0 gives 40 pixels.
                this.width = this.frameRenderer.coords[2] - this.frameRenderer.coords[0] >> 8;
                this.height = this.frameRenderer.coords[3] - this.frameRenderer.coords[1] >> 8;
            }
            originX = this.frameRenderer.clipMinX;
            originY = this.frameRenderer.clipMinY;
        } else if (this.speed == 28) {
            ImageSet imageSet = (ImageSet)GameRenderer.slotObjects[this.effectDataIndex];
            int imageWidth = imageSet.images[0].getWidth();
            int imageHeight = imageSet.images[0].getHeight();
            int savedWidth = this.width;
            int savedHeight = this.height;
            originX = x;
            originY = y;
            this.drawLayered(graphics, mode, imageSet, x, y, imageWidth, imageHeight, shortBuffer);
            this.width = savedWidth;
            this.height = savedHeight;
        } else {
            int startTile = this.startFrame;
            int frame = this.active ? this.moveFrame : this.idleFrame;
            int dataSlot = this.dataIndex2;
            int mirror = 0;
            if ((mode & 786432) != 0) {
                if ((mode & 262144) != 0) {
                    mirror = 2;
                }
                if ((mode & 524288) != 0) {
                    mirror |= 1;
                }
            }
            GameRenderer.drawTileObject(graphics, GameRenderer.offsetX + x, GameRenderer.offsetY + y, startTile, frame, mirror, (byte[])GameRenderer.slotObjects[dataSlot]);
            if ((this.flags & 1) != 0) {
                GameRenderer.appendQuad((ShortBuffer)null, this.layer, GameRenderer.hitMinX, GameRenderer.hitMinY, GameRenderer.hitMaxX, GameRenderer.hitMaxY);
            }
            // Size and origin are taken from the GameRenderer hit extents, read right after the
            // tile draw.
            this.width = GameRenderer.hitMaxX;
            this.height = GameRenderer.hitMaxY;
            originX = GameRenderer.hitMinX;
            originY = GameRenderer.hitMinY;
        }
        int ascent = 0;
        if (this.hasAttachment && this.attachImage >= 0) {
            this.frameRenderer.fillBounds(1, this.boundsBuffer, 0);
            int attachLeft = this.boundsBuffer[0] >> 8;
            int attachTop = this.boundsBuffer[1] >> 8;
            int attachRight = this.boundsBuffer[2] >> 8;
            int attachBottom = this.boundsBuffer[3] >> 8;
            // The scale is 16.16 fixed point: 0x8000 times 20, shifted right by 16, gives 10.
            int scaledLeft = this.matrix[0] * attachLeft >> 16;
            int scaledTop = this.matrix[1] * attachTop >> 16;
            int areaWidth;
            int areaHeight;
            int areaX;
            int areaY;
            if (scaledLeft == attachRight && scaledLeft == 0) {
                areaWidth = this.width;
                areaHeight = this.height;
                areaX = originX;
                areaY = originY;
            } else {
                areaWidth = attachRight - scaledLeft;
                areaHeight = attachBottom - scaledTop;
                areaX = scaledLeft + x;
                areaY = scaledTop + y;
            }
            int savedWidth = this.width;
            int savedHeight = this.height;
            ascent = GameRenderer.fontBaseline(this.attachFrame);
            // center the attachment inside its area
            this.drawText(graphics, 0, areaX + (areaWidth - this.attachWidth >> 1), areaY + (areaHeight - this.attachHeight - ascent >> 1), this.attachImage, this.attachFrame, areaWidth);
            this.width = savedWidth;
            this.height = savedHeight;
        }
        this.frameRenderer.fillBounds(0, this.boundsBuffer, 0);
        int left = this.boundsBuffer[0] >> 8;
        int top = this.boundsBuffer[1] >> 8;
        int right = this.boundsBuffer[2] >> 8;
        int bottom = this.boundsBuffer[3] >> 8;
        int boxWidth;
        int boxHeight;
        int boxX;
        int boxY;
        if (left == right && left == 0) {
            boxWidth = this.width;
            boxHeight = this.height;
            boxX = originX;
            boxY = originY;
        } else {
            boxWidth = right - left;
            boxHeight = bottom - top;
            boxX = x + left;
            boxY = y + top;
        }
        if ((this.flags & 1) != 0) {
            GameRenderer.appendQuad(shortBuffer, this.layer, boxX, boxY, boxWidth, boxHeight);
        }
        this.width = this.width;
        this.height = this.height;
        // The marker is drawn only when the layer matches the slot savedX selects.
        if (this.savedX != -1 && this.layer == GameRenderer.inputSlots[this.savedX] && this.savedY != -1) {
            // place the marker tile relative to the sprite box
            switch (this.savedY) {
                // Tile 15 sits at the bottom centre and 446 at the top centre. Tiles 710 and 716
                // sit at the left and right middle, lowered by the font ascent.
                case 15: {
                    boxX += boxWidth >> 1;
                    boxY += boxHeight;
                    break;
                }
                case 446: {
                    boxX += boxWidth >> 1;
                    break;
                }
                case 710: {
                    boxY = boxY + (boxHeight >> 1) + ascent;
                    break;
                }
                case 716: {
                    boxX += boxWidth;
                    boxY = boxY + (boxHeight >> 1) + ascent;
                    break;
                }
            }
            GameRenderer.drawTileObject(graphics, GameRenderer.offsetX + boxX, GameRenderer.offsetY + boxY, this.savedY, 0, 0, (byte[])GameRenderer.slotObjects[this.spriteInfo[0]]);
        }
        // Mode bit 8 selects whether width or height is returned.
        return (mode & 8) != 0 ? this.width : this.height;
    }

    public final void pause() {
        if ((this.flags & 3) != 3) {
            return;
        }
        // With the transform flag set, the sprite stays active until matrix[2] reaches 256.
        if ((this.flags & 0x20000000) == 0 || this.matrix[2] >= 256) {
            this.active = false;
        }
    }

    public final void start() {
        if ((this.flags & 3) != 3) {
            return;
        }
        this.active = true;
    }

    /**
     * In transform mode, finished means active with matrix[2] at 256 or more. Otherwise it is
     * simply active.
     */
    public final boolean isFinished() {
        if ((this.flags & 0x20000000) != 0) {
            if (this.active && this.matrix[2] >= 256) {
                return true;
            }
            return false;
        }
        return this.active;
    }

    public final void setTick(int tick) {
        if (this.speed == 9) {
            this.frameRenderer.setFrame(tick);
            return;
        }
        if (this.speed == 28) {
            return;
        }
        // In speed 10 mode the tick replaces both the idle and move frames.
        this.idleFrame = tick;
        this.moveFrame = tick;
    }

    private void syncTimer() {
        int[] table = GameRenderer.inputAxes;
        if (this.speed == 9) {
            GameResources.playSound(table[4 + this.dataIndex * 11 + 3], 5);
            return;
        }
        if (this.speed == 28) {
            return;
        }
        GameResources.playSound(table[928 + this.dataIndex * 10 + 4], 5);
    }

    public final int getAnchorX() {
        // The high 16 bits hold X.
        return this.frameRenderer.getPackedOffset(0) >> 16;
    }

    public final int getAnchorY() {
        // The cast keeps the low 16 bits with their sign: 0x0010FFF0 gives an X of 16 and a Y of
        // -16.
        return (short)this.frameRenderer.getPackedOffset(0);
    }
}
