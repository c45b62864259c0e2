/*
 * An on-screen actor unit that draws in one of three ways, picked by type. Type 9 plays a
 * byte-driven animation set up by loadPose from an 11-entry block of Engine.scriptData, type 28
 * draws the first image of a resource holder, and any other type draws a sprite frame that
 * switches between frameA and frameB. advance sets or toggles the paused state, update and settle
 * clear it once an animation or tween completes, and isFinished reports it. render can also draw a
 * centred label, add a hit quad when flag bit 1 is set, and draw a marker sprite when this actor
 * is the one recorded for its slot. update, advance and settle do nothing unless flag bits 1 and 2
 * are both set.
 */
package com.CytaVo;

import javax.microedition.lcdui.Graphics;

public final class Actor2 extends Unit {
    /**
     * Set by advance and cleared by update or settle; for types other than 9 and 28 it also
     * selects frameA over frameB in render.
     */
    private boolean paused;

    /**
     * The label in render is drawn only while this is true; the constructor and loadPose both set
     * it.
     */
    private boolean firstFrame;

    int spriteIndex;

    int bodyIndex;

    int frameA;

    int frameB;

    private int startFrame;

    private int animIndex;

    public ByteReader animator;

    private boolean needsInit;

    private int labelW;

    private int labelH;

    private int labelIndex;

    private int labelSize;

    /**
     * Resource index table given to loadPose; a script entry indexes it to find the animation
     * sprite, and entry 1 holds the marker sprite's resource.
     */
    int[] poseFrames;

    /**
     * Scratch box of four ints filled by animator.getBox; each value is shifted right by 8 before
     * use.
     */
    private int[] bounds;

    private int poseIndex;

    /**
     * Indices start at -1 to mark them unset, and needsInit starts true so update ticks the
     * animator.
     */
    public Actor2(int slotIndex) {
        super(slotIndex);
        type = 9;
        this.paused = false;
        this.spriteIndex = -1;
        this.bodyIndex = -1;
        this.frameA = -1;
        this.frameB = -1;
        this.startFrame = -1;
        this.animIndex = -1;
        pose = -1;
        this.labelW = -1;
        this.labelH = -1;
        this.labelIndex = -1;
        this.labelSize = -1;
        this.animator = new ByteReader();
        this.bounds = new int[4];
        maxWidth = Engine.viewWidth;
        this.needsInit = true;
        this.firstFrame = true;
        selectable = true;
        this.poseIndex = -1;
    }

    /**
     * poseIndex goes back to -1 after its resource is released, so a second call does not release
     * it again.
     */
    public final void release() {
        super.release();
        if (this.animator != null) {
            this.animator.release();
            this.animator = null;
        }

        if (this.poseIndex != -1) {
            Engine.releaseResource(this.poseIndex, 0);
            this.poseIndex = -1;
        }

        this.bounds = null;
    }

    /**
     * Block layout: +0 indexes resources for the sprite, +1 animation, +2 start frame, +5 and +6
     * label index and size, +8 extra flags, +9 slot, +10 marker frame; render also reads +4 as a y
     * offset and +7 as a variant. For example, p = 2 gives base 22, and the sprite is
     * resources[data[22]].
     */
    public final void loadPose(int p, int[] resources) {
        pose = p;
        // Each pose occupies 11 entries in the script data.
        int base = 0 + p * 11;
        int[] data = Engine.scriptData;
        type = 9;
        this.poseFrames = resources;
        this.firstFrame = true;
        this.spriteIndex = this.poseFrames[data[base]];
        this.animIndex = data[base + 1];
        this.startFrame = data[base + 2];
        this.setLabelSize(data[base + 5], data[base + 6]);
        // The animator's data must be set before setAnimation reads it.
        this.animator.data = (byte[]) Engine.resources[this.spriteIndex];
        this.animator.setAnimation(this.animIndex);
        this.paused = false;
        linkIndex = -1;
        slot = data[base + 9];
        markerFrame = data[base + 10];
        refresh();
        this.needsInit = true;
        // Only flag bits 1 and 2, which gate update, advance and settle, survive before the pose's
        // flags are ORed in.
        flags = flags & 3;
        flags = flags | data[base + 8];
    }

    /**
     * Measures the label by drawing it in mode 8 with null graphics, then keeps the width and
     * height that drawLabel leaves and restores the unit's own size. If either argument is -1, no
     * measuring happens and labelW and labelH keep their earlier values.
     */
    void setLabelSize(int index, int size) {
        this.labelIndex = index;
        this.labelSize = size;
        if (index != -1 && size != -1) {
            int savedWidth = this.width;
            int savedHeight = this.height;
            this.drawLabel((Graphics) null, 8, 0, 0, index, size, maxWidth);
            this.labelW = this.width;
            this.labelH = this.height;
            this.width = savedWidth;
            this.height = savedHeight;
        }

    }

    public final void update() {
        if ((flags & 3) != 3) {
            return;
        }

        if (type == 9) {
            if (this.needsInit) {
                this.animator.tick();
            }

            // With flag 536870912 set, the pause ends when Engine.stepFade returns true; without
            // it, the pause ends once animator flag bit 1 is set, and the animIndex animation
            // restarts.
            if ((flags & 536870912) != 0) {
                if (this.paused && Engine.stepFade(this.tween)) {
                    this.paused = false;
                }
            } else if (this.paused && (this.animator.flags & 1) != 0) {
                this.animator.setAnimation(this.animIndex);
                this.paused = false;
            }
        } else if (type == 28 && (flags & 536870912) != 0 && this.paused && Engine.stepFade(this.tween)) {
            this.paused = false;
        }

        // Move every layer of the current animation to the tween position.
        int tweenX = this.tween[0];
        int tweenY = this.tween[1];
        // The layer count is the byte after frameOffset, masked to 0..255; layer positions use a
        // stride of 3, and only the first two entries of each triple are written.
        int layerCount = this.animator.data[this.animator.frameOffset + 1] & 0xff;
        int index = 0;
        for (int layer = 0; layer < layerCount; layer++) {
            this.animator.layerPositions[index] = tweenX;
            this.animator.layerPositions[index + 1] = tweenY;
            index += 3;
        }
    }

    /**
     * Returns false while not enabled. Type 9 resets the tween, or switches to startFrame, only on
     * the step from unpaused to paused. Other types toggle the state, so repeated calls swap the
     * drawn frame.
     */
    public final boolean advance() {
        if ((flags & 3) != 3) {
            return false;
        }

        if (type == 9) {
            if (!this.paused) {
                if ((flags & 536870912) != 0) {
                    Engine.resetTweenState(this.tween);
                } else {
                    this.animator.setAnimation(this.startFrame);
                }
            }

            this.paused = true;
        } else if (type == 28) {
            if (!this.paused) {
                if ((flags & 536870912) != 0) {
                    Engine.resetTweenState(this.tween);
                }
            }

            this.paused = true;
        } else {
            this.paused = !this.paused;
        }

        return true;
    }

    /**
     * Returns width when halign bit 8 is set, otherwise height.
     */
    public final int render(Graphics g, int halign, int x, int y, Clip clip) {
        hasClip = clip != null;
        int originX;
        int originY;
        if (type == 9) {
            int base = 0 + pose * 11;
            int[] data = Engine.scriptData;
            y += data[base + 4];
            int flip = 0;
            // 786432 is 262144 | 524288; bit 262144 sets flip to 2 and bit 524288 ORs in 1, so
            // both bits together give 3.
            if ((halign & 786432) != 0) {
                if ((halign & 262144) != 0) {
                    flip = 2;
                }

                if ((halign & 524288) != 0) {
                    flip |= 1;
                }
            }

            this.animator.flip = flip;
            this.animator.setActive(true);
            this.animator.variant = data[base + 7];
            // Null graphics are passed when g is null or flag bit 2 is clear; the box and size are
            // read from the animator right after either call.
            if (g != null && (flags & 2) != 0) {
                this.animator.draw(g, x, y);
            } else {
                this.animator.draw(null, x, y);
            }

            // A box with zero left and zero right counts as no box, so the animator's own size is
            // used. Otherwise the edges are shifted right by 8, so a box from 0 to 2560 gives a
            // width of 10.
            if (this.animator.box[0] == this.animator.box[2] && this.animator.box[0] == 0) {
                this.width = this.animator.width;
                this.height = this.animator.height;
            } else {
                this.width = this.animator.box[2] - this.animator.box[0] >> 8;
                this.height = this.animator.box[3] - this.animator.box[1] >> 8;
            }

            originX = this.animator.drawX;
            originY = this.animator.drawY;
        } else if (type == 28) {
            ImageHolder holder = (ImageHolder) Engine.resources[this.poseIndex];
            int imageWidth = holder.images[0].getWidth();
            int imageHeight = holder.images[0].getHeight();
            int savedWidth = this.width;
            int savedHeight = this.height;
            // The saved size is restored, so changes drawImage makes to width and height are
            // undone.
            this.drawImage(g, halign, holder, x, y, imageWidth, imageHeight, clip);
            this.width = savedWidth;
            this.height = savedHeight;
            originX = x;
            originY = y;
        } else {
            int body = this.bodyIndex;
            int frame = this.paused ? this.frameA : this.frameB;
            int sprite = this.spriteIndex;
            int flip = 0;
            if ((halign & 786432) != 0) {
                if ((halign & 262144) != 0) {
                    flip = 2;
                }

                if ((halign & 524288) != 0) {
                    flip |= 1;
                }
            }

            Engine.drawSprite(g, Engine.viewX + x, Engine.viewY + y, body, frame, flip, (byte[]) Engine.resources[sprite]);
            // Engine.hitMinX and the other hit values are read right after drawSprite, so they
            // describe this draw.
            if ((flags & 1) != 0) {
                Engine.addDrawQuad((Clip) null, id, Engine.hitMinX, Engine.hitMinY, Engine.hitMaxX, Engine.hitMaxY);
            }

            this.width = Engine.hitMaxX;
            this.height = Engine.hitMaxY;
            originX = Engine.hitMinX;
            originY = Engine.hitMinY;
        }

        int textHeight = 0;
        // Box 1 is scaled by tween x and y (shifted right by 16), and the label is centred in it.
        // For example, areaW 100 and labelW 40 put the label at areaX + 30; the vertical offset
        // also subtracts the glyph height.
        if (this.firstFrame && this.labelIndex >= 0) {
            this.animator.getBox(1, this.bounds, 0);
            int left = this.bounds[0] >> 8;
            int top = this.bounds[1] >> 8;
            int right = this.bounds[2] >> 8;
            int bottom = this.bounds[3] >> 8;
            int scaledLeft = this.tween[0] * left >> 16;
            int scaledTop = this.tween[1] * top >> 16;
            int areaW;
            int areaH;
            int areaX;
            int areaY;
            if (scaledLeft == right && scaledLeft == 0) {
                areaW = this.width;
                areaH = this.height;
                areaX = originX;
                areaY = originY;
            } else {
                areaW = right - scaledLeft;
                areaH = bottom - scaledTop;
                areaX = scaledLeft + x;
                areaY = scaledTop + y;
            }

            int savedWidth = this.width;
            int savedHeight = this.height;
            textHeight = Engine.getGlyphHeight(this.labelSize);
            this.drawLabel(g, 0, areaX + (areaW - this.labelW >> 1), areaY + (areaH - this.labelH - textHeight >> 1), this.labelIndex, this.labelSize, areaW);
            this.width = savedWidth;
            this.height = savedHeight;
        }

        // Box 0 sets the hit quad and marker position, with the same zero-box fallback to the
        // drawn size and origin.
        this.animator.getBox(0, this.bounds, 0);
        int boxLeft = this.bounds[0] >> 8;
        int boxTop = this.bounds[1] >> 8;
        int boxRight = this.bounds[2] >> 8;
        int boxBottom = this.bounds[3] >> 8;
        int boxW;
        int boxH;
        int boxX;
        int boxY;
        if (boxLeft == boxRight && boxLeft == 0) {
            boxW = this.width;
            boxH = this.height;
            boxX = originX;
            boxY = originY;
        } else {
            boxW = boxRight - boxLeft;
            boxH = boxBottom - boxTop;
            boxX = x + boxLeft;
            boxY = y + boxTop;
        }

        if ((flags & 1) != 0) {
            Engine.addDrawQuad(clip, id, boxX, boxY, boxW, boxH);
        }

        this.width = this.width;
        this.height = this.height;
        // Offsets: 22 moves the marker to bottom centre, 337 to top centre, 512 to left middle,
        // and 518 to right middle; 512 and 518 also drop it by the label's text height. Any other
        // value leaves the box corner.
        if (this.slot != -1 && this.id == Engine.slotActors[this.slot] && this.markerFrame != -1) {
            switch (this.markerFrame) {
                case 22:
                    boxX += boxW >> 1;
                    boxY += boxH;
                    break;
                case 337:
                    boxX += boxW >> 1;
                    break;
                case 512:
                    boxY = boxY + (boxH >> 1) + textHeight;
                    break;
                case 518:
                    boxX += boxW;
                    boxY = boxY + (boxH >> 1) + textHeight;
                    break;
                default:
                    break;
            }

            Engine.drawSprite(g, Engine.viewX + boxX, Engine.viewY + boxY, this.markerFrame, 0, 0, (byte[]) Engine.resources[this.poseFrames[1]]);
        }

        int result;
        if ((halign & 8) != 0) {
            result = this.width;
        } else {
            result = this.height;
        }

        return result;
    }

    /**
     * With flag 536870912 set, the actor stays paused until tween[2] reaches 256; otherwise the
     * pause is cleared at once.
     */
    public final void settle() {
        if ((flags & 3) != 3) {
            return;
        }

        if ((flags & 536870912) != 0 && this.tween[2] < 256) {
            ;
        } else {
            this.paused = false;
        }
    }

    /**
     * With flag 536870912 set, finishing also needs tween[2] >= 256; otherwise being paused is
     * enough.
     */
    public final boolean isFinished() {
        if ((flags & 536870912) != 0) {
            if (this.paused && this.tween[2] >= 256) {
                return true;
            }

            return false;
        }

        return this.paused;
    }
}
