/*
 * Draws one element, either as a region of an ImageBank's first image or as a text line, and
 * reports its rectangle to GameScene.addRect. In the flags field, bit 1 enables drawing and bit 0
 * enables registration. Each draw method returns the drawn width when align bit 3 is set, and the
 * height otherwise. The public draw methods share the private layout, which keeps width, height
 * and source offsets in fields, so alignment bits 9 to 12 reuse the size from the previous call.
 */
package com.CytaVo;

import javax.microedition.lcdui.Graphics;

/**
 * Base UI element that draws an image region or a text line and registers its hit rectangle.
 */
public class Sprite2 {
    public int      flags                   = 3; // bit0=register hit rect, bit1=draw
    public int      originX;
    private int     originY                 = 0;
    private int     offsetY                 = 0;
    private int     height                  = 0;
    protected int   width                   = 0;
    public int      index;
    public int      frameIndex;
    public int      lastIndex;
    public int      spaceAfter;
    public int      selectedIndex;
    public int      pendingIndex;
    public boolean  visible;
    public int      drawnWidth              = 0;
    public int      drawnHeight             = 0;
    public int[]    matrix;

    public Sprite2(int index) {
        this.index          = index;
        this.offsetY        = 0;
        this.frameIndex     = -1;
        this.spaceAfter     = 0;
        this.lastIndex      = 0;
        this.selectedIndex  = -1;
        this.visible        = true;
        this.matrix         = new int[3];
        this.pendingIndex   = -1;
        this.originX        = 0;
        this.resetMatrix();
    }

    public void release() {
        this.matrix = null;
    }

    public void onStart() {}

    public void onStop() {}

    public boolean isReady() {
        return true;
    }

    public boolean isReadyAlt2() { return true; }

    public final void resetMatrix() {
        this.matrix[0] = 65536;
        this.matrix[1] = 65536;
        this.matrix[2] = 0;
    }

    /**
     * computeAlignOffset packs the x offset into the low 16 bits and y into the high 16. The short
     * cast and the arithmetic shift keep both signed, so 0x0005FFFE yields x -2 and y 5. The
     * parameter named flags here is the alignment, not the field.
     */
    public final int draw(Graphics g, int flags, ImageBank bank, int clipH, int clipV, int finalDrawFlags) {
        int packed = 0;
        packed = GameScene.computeAlignOffset(clipH, clipV, finalDrawFlags);
        short offsetX = (short)packed;
        packed >>= 16;
        this.layout(g, flags, offsetX, packed, bank, clipH, clipV);
        this.drawnWidth = this.width;
        this.drawnHeight = this.height;
        if ((flags & 8) != 0) {
            packed = this.drawnWidth;
        } else {
            packed = this.drawnHeight;
        }

        return packed;
    }

    /**
     * With field bit 0 set, the rectangle is added to clipBuffer as well as to the default buffer
     * that layout uses.
     */
    public final int drawWithClip(Graphics g, int align, ImageBank bank, int x, int y, int fullWidth, int fullHeight, EntryBuffer clipBuffer) {
        this.layout(g, align, x, y, bank, fullWidth, fullHeight);
        this.drawnWidth = this.width;
        this.drawnHeight = this.height;
        if ((this.flags & 1) != 0) {
            GameScene.addRect(clipBuffer, this.index, x, y, this.width, this.height);
        }

        if ((align & 8) != 0) {
            x = this.drawnWidth;
        } else {
            x = this.drawnHeight;
        }

        return x;
    }

    public final int drawBox(Graphics g, int align, int x, int y, int textIndex, int font, int color) {

        // Align bit 13 anchors the text. With bit 14 also set it is centered on both axes (anchor
        // 15); otherwise it is centered horizontally only (anchor 11).
        boolean anchored      = (align & 8192) != 0;
        int     anchor        = anchored ? ((align & 16384) != 0 ? 15 : 11) : 0;
        if (g != null && (this.flags & 2) != 0) {
            GameScene.drawWrappedText(g, textIndex, x, y, anchor, 16777216 | color, 0, font);
        }

        this.drawnWidth = GameScene.measureText(font, GameScene.currentText[textIndex]);
        this.drawnHeight = GameScene.glyphHeight(font);
        if ((this.flags & 1) != 0) {
            // The hit rectangle is moved to match the anchor: a 40 by 12 text centered at 100, 50
            // registers at 80, 44.
            if (anchor == 15) {
                x -= this.drawnWidth >> 1;
                y -= this.drawnHeight >> 1;
            } else if (anchor == 11) {
                x -= this.drawnWidth >> 1;
            }

            GameScene.addRect((EntryBuffer) null, this.index, x, y, this.drawnWidth, this.drawnHeight);
        }

        int result = 0;
        if ((align & 8) != 0) {
            result = this.drawnWidth;
        } else {
            result = this.drawnHeight;
        }
        return result;
    }

    /**
     * With neither bit 9 nor bit 10 set, the full width is taken from source x 0; bits 11 and 12
     * work the same way for height. Bit 9 takes the rightmost width columns of the image, and bit
     * 10 moves the destination right by the unused width. A size that reaches full size clears its
     * own flag bit.
     */
    private void layout ( Graphics g, int align, int x, int y, ImageBank bank, int fullWidth, int fullHeight ) {
        if ((align & 1536) == 0) {
            this.offsetY = 0;
            this.width = fullWidth;
        }

        if ((align & 6144) == 0) {
            this.originY = 0;
            this.height = fullHeight;
        }

        if ((align & 512) != 0) {
            if ((this.flags & 512) != 0) {
                this.width = this.width;
                if (this.width >= fullWidth) {
                    this.width = fullWidth;
                    this.flags &= -513;
                }
            }

            this.offsetY = fullWidth - this.width;
        } else if ((align & 1024) != 0) {
            if ((this.flags & 1024) != 0) {
                this.width = this.width;
                if (this.width >= fullWidth) {
                    this.width = fullWidth;
                    this.flags &= -1025;
                }
            }

            x += fullWidth - this.width;
        }

        if ((align & 2048) != 0) {
            if ((this.flags & 2048) != 0) {
                this.height = this.height;
                if (this.height >= fullHeight) {
                    this.height = fullHeight;
                    this.flags &= -2049;
                }
            }

            this.originY = fullHeight - this.height;
        } else if ((align & 4096) != 0) {
            if ((this.flags & 4096) != 0) {
                this.height = this.height;
                if (this.height >= fullHeight) {
                    this.height = fullHeight;
                    this.flags &= -4097;
                }
            }

            y += fullHeight - this.height;
        }

        if (g != null && (this.flags & 2) != 0) {
            // Align bits 18 to 21 are ORed into an index into GameEngine.transformModes; bits 18
            // and 19 alone give 3.
            int transform = 0;
            if ((align & 262144) != 0) {
                transform = 2;
            }

            if ((align & 524288) != 0) {
                transform |= 1;
            }

            if ((align & 1048576) != 0) {
                transform |= 5;
            }

            if ((align & 2097152) != 0) {
                transform |= 6;
            }

            // The image is shifted by GameScene.layoutX and layoutY, while the hit rectangle below
            // uses the unshifted position.
            GraphicsUtil.drawImageRegion(g, bank.images[0], this.offsetY, this.originY, this.width, this.height, GameEngine.transformModes[transform], GameScene.layoutX + x, GameScene.layoutY + y);
        }

        if ((this.flags & 1) != 0) {
            GameScene.addRect((EntryBuffer) null, this.index, x, y, this.width, this.height);
        }
    }

    /**
     * Changes only bit 0 (registration); setActive sets or clears bits 0 and 1 together.
     */
    public final void setEnabled(boolean on) {
        if (on) {
            this.flags |= 1;
        } else {
            this.flags &= -2;
        }
    }

    public final void setActive(boolean on) {
        if (on) {
            this.flags |= 3;
        } else {
            this.flags &= -4;
        }
    }
}
