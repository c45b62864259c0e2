package com.CytaVo;

import javax.microedition.lcdui.Graphics;

/**
 * Base for renderable game objects.
 * Provides the rendering entry points (drawSprite, drawLayered, drawText)
 * together with the transform function that applies clipping and mirroring.
 */
public class SpriteBase {
    public int width = 0;  // measured width of the last draw call
    public boolean mirrored;
    public int height = 0;    // measured height of the last draw call
    /**
     * Bit 0 records quads and bit 1 enables painting; both are set by default. Bits 9 to 12 mark
     * clips in progress for applyTransform.
     */
    public int flags = 3;     // rendering/update flags
    public int dataIndex;    // index of this sprite's header entry in GameRenderer.inputAxes
    public boolean visible;
    public int savedX;
    public int savedY;
    public int spriteIndex;
    public int anchor;
    public int originY;
    public int[] matrix;
    public int originX;
    public int layer;
    public int speed;
    /**
     * The target size persists between calls, so a clip in progress keeps its partial size from
     * the last pass.
     */
    protected int targetWidth; // width drawn by the last transform pass
    private int offsetX;	   // horizontal source-rect offset applied for right/horizontal clip
    private int offsetY=0;	   // vertical source-rect offset applied for top/bottom clip
    private int targetHeight;    // height drawn by the last transform pass

    /**
     * Constructor.
     *
     * @param layer rendering layer index
     */
    public SpriteBase(int layer) {
        this.offsetX = (0);
        this.targetHeight = 0;
        this.targetWidth = 0;
        this.speed = 0;
        this.height = 0;
        this.width = 0;
        this.layer = layer;
        this.anchor = -1;
        this.originY = 0;
        this.originX = 0;
        this.spriteIndex = -1;
        this.visible = true;
        this.matrix = new int[3];
        this.dataIndex = -1;
        // matrix must be allocated before resetMatrix() writes into it.
        this.resetMatrix();
        this.savedX = -1;
        this.savedY = -1;
    }

    public void release() {
        this.matrix = null;
    }

    public boolean isVisible() {
        return true;
    }

    public void reset() {
    }

    public void update() {
    }

    public final void resetMatrix() {
        // Sets 65536 (1 << 16), 65536, 0. This must not be called after release(), which nulls
        // matrix.
        this.matrix[0] = 65536;
        this.matrix[1] = 65536;
        this.matrix[2] = 0;
    }

    /**
     * Render an ImageSet region at a position computed by GameRenderer.alignOffset.
     *
     * @param g          the graphics context
     * @param transform
     * @param imageSet
     * @param srcWidth
     * @param imageHeight
     * @param alignment  packed alignment passed to GameRenderer.alignOffset
     * @return       horizontal or vertical dimension as requested
     */
    public final int drawSprite(Graphics g, int transform, ImageSet imageSet,
                                int srcWidth, int imageHeight, int alignment) {
        // x comes from the low 16 bits, sign-kept by the short cast, and y from the high 16 bits.
        // For example, 0x0005FFFE gives x -2 and y 5.
        int align = GameRenderer.alignOffset(srcWidth, imageHeight, alignment);
        applyTransform(g, transform, (short) align, align >> 16,
                       imageSet, srcWidth, imageHeight);
        width = this.targetWidth;
        height = this.targetHeight;
        // Bit 3 of transform selects returning the width instead of the height.
        if ((transform & 8) != 0) {
            return width;
        }
        return height;
    }

    /**
     * Render an ImageSet region at the given position and record its quad
     * in the given ShortBuffer.
     *
     * @param g           the graphics context, or null for layout-only
     * @param transform          transform / dimension flags
     * @param imageSet
     * @param x           horizontal position
     * @param y           vertical position
     * @param srcWidth    region width
     * @param srcHeight   region height
     * @param buf         the ShortBuffer receiving the quad
     * @return        dimension as requested by mode flag bit 3
     */
    public final int drawLayered(Graphics g, int transform, ImageSet imageSet,
                                 int x, int y, int srcWidth, int srcHeight,
                                 ShortBuffer buf) {
        applyTransform(g, transform, x, y, imageSet, srcWidth, srcHeight);
        width = this.targetWidth;
        height = this.targetHeight;
        if ((this.flags & 1) != 0) {
            GameRenderer.appendQuad(buf, layer, x, y, this.targetWidth, this.targetHeight);
        }
        if ((transform & 8) != 0) {
            return width;
        }
        return height;
    }


    public final int drawText(Graphics g, int mode, int x, int y,
                              int textIndex, int fontId, int colorFlags) {
        int alignBits = 0;
        // Bit 13 centres horizontally (11); with bit 14 as well it also centres vertically (15).
        // The quad is shifted to match, so a width of 40 at x 100 puts the quad at 80.
        if ((mode & 8192) != 0) {
            if ((mode & 16384) != 0) {
                alignBits = 15;
            } else {
                alignBits = 11;
            }
        }

        if (g != null && (this.flags & 2) != 0) {
            GameRenderer.drawString(g, textIndex, x, y, alignBits, 16777216 | colorFlags, 0, fontId);
        }

        // The size is measured even when nothing is painted, so layout works with a null context.
        width = GameRenderer.textWidth(fontId, GameRenderer.activeStrings[textIndex]);
        height = GameRenderer.fontHeight(fontId);

        if ((this.flags & 1) != 0) {
            if (alignBits == 15) {
                x -= width >> 1;
                y -= height >> 1;
            } else if (alignBits == 11) {
                x -= width >> 1;
            }
            GameRenderer.appendQuad((ShortBuffer)null, this.layer, x, y, width, height);
        }

        if ((mode & 8) != 0) {
            return width;
        }
        return height;
    }

    private void applyTransform(Graphics g, int mode, int srcX, int srcY,
                                 ImageSet img,int srcW, int srcH) {
        // Without bits 9 and 10 the full width is used with no offset; bits 11 and 12 do the same
        // for the height.
        if ((mode & 1536) == 0) {
            this.offsetX = 0;
            this.targetWidth = srcW;
        }
        if ((mode & 6144) == 0) {
            this.offsetY = 0;
            this.targetHeight = srcH;
        }

        // Bit 9 shows the right end of the source (srcW 40, target 10 gives offsetX 30). Bit 10
        // keeps the source at the left but moves the destination right by the hidden width. While
        // the matching flag bit is set, the previous target size is capped at srcW, and the flag
        // clears once it reaches it.
        if ((mode & 512) != 0) {
            if ((this.flags & 512) != 0) {
                this.targetWidth = this.targetWidth;
                if (this.targetWidth >= srcW) {
                    this.targetWidth = srcW;
                    this.flags &= -513;
                }
            }
            this.offsetX = (srcW - this.targetWidth);
        } else if ((mode & 1024) != 0) {
            if ((this.flags & 1024) != 0) {
                this.targetWidth = this.targetWidth;
                if (this.targetWidth >= srcW) {
                    this.targetWidth = srcW;
                    this.flags &= -1025;
                }
            }
            srcX += srcW - this.targetWidth;
        }

        if ((mode & 2048) != 0) {
            if ((this.flags & 2048) != 0) {
                this.targetHeight = this.targetHeight;
                if (this.targetHeight >= srcH) {
                    this.targetHeight = srcH;
                    this.flags &= -2049;
                }
            }
            this.offsetY = (srcH - this.targetHeight);
        } else if ((mode & 4096) != 0) {
            if ((this.flags & 4096) != 0) {
                this.targetHeight = this.targetHeight;
                if (this.targetHeight >= srcH) {
                    this.targetHeight = srcH;
                    this.flags &= -4097;
                }
            }
            srcY += srcH - this.targetHeight;
        }

        if (g != null && (this.flags & 2) != 0) {
            int transformIndex = 0;
            // Bits 18 to 21 are ORed into an index 0..7 into GameResources.transforms; bits 20 and
            // 21 overlap with the values of bits 18 and 19.
            if ((mode & 262144) != 0) {
                transformIndex = 2;
            }
            if ((mode & 524288) != 0) {
                transformIndex |= 1;
            }
            if ((mode & 1048576) != 0) {
                transformIndex |= 5;
            }
            if ((mode & 2097152) != 0) {
                transformIndex |= 6;
            }
            Painter.drawRegion(g, img.images[0],
                      this.offsetX, this.offsetY,
                      this.targetWidth, this.targetHeight,
                      GameResources.transforms[transformIndex],
                      GameRenderer.offsetX + srcX, GameRenderer.offsetY + srcY);
        }

        // The quad records the clipped size at the destination position.
        if ((this.flags & 1) != 0) {
            GameRenderer.appendQuad((ShortBuffer)null, this.layer,
                             srcX, srcY, this.targetWidth, this.targetHeight);
        }
    }

    public final void setRendered(boolean enabled) {
        if (enabled) {
            this.flags |= 1;
        } else {
            this.flags &= -2;
        }
    }

    public final void setUpdating(boolean enabled) {
        if (enabled) {
            this.flags |= 3;
        } else {
            // -4 clears bits 0 and 1 together, while setRendered() touches bit 0 only.
            this.flags &= -4;
        }
    }
}
