/*
 * Static drawing helpers. Image regions are trimmed to the image before drawing, and text is
 * reordered for right-to-left runs before being drawn with a shared default font. The two
 * rectangle helpers draw rounded shapes whose sizes are adjusted by GameBase word-table entries.
 */
package com.CytaVo;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Graphics helpers: clipped image region drawing, color setting,
 * text drawing with reversed right-to-left runs and rounded rectangles.
 */
public final class Painter {
   private static FontInfo fontInfo = new FontInfo(Font.getDefaultFont());

   /**
    * Trims the source rectangle to the image and moves the destination by the amount cut off the
    * left or top. For example, srcX -5, width 20 and destX 10 become srcX 0, width 15 and destX
    * 15. The region is drawn anchored top-left.
    */
   public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY) {
      if (srcX < 0) {
          width += srcX;
          destX -= srcX;
          srcX = 0;
      }

      if (srcY < 0) {
          height += srcY;
          destY -= srcY;
          srcY = 0;
      }

      if (srcX + width > image.getWidth()) {
          width = image.getWidth() - srcX;
      }

      if (srcY + height > image.getHeight()) {
          height = image.getHeight() - srcY;
      }

      g.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, 20);
   }

   public static void setColor(Graphics g, int red, int green, int blue) {
      g.setColor(red, green, blue);
   }

   /** Draws a string, reversing runs of U+06xx characters so they read right to left. */
   public static void drawBidiText(Graphics g, String text, int y) {
      // Left-to-right runs are copied as they are, and each run of U+0600 to U+06FF characters is
      // written in reverse. So ab, U+0627, U+0628, c becomes ab, U+0628, U+0627, c, and the length
      // never changes.
      char[] chars = new char[text.length()];
      int runStart = 0;
      int leftToRight = 1;
      int runLength = 0;

      int pos;
      for (pos = 0; pos < text.length(); ++pos) {
         if (((short) text.charAt(pos) >> 8 & 255) == 6) {
            if (leftToRight != 0) {
               for (int k = runStart; k < runStart + runLength; ++k) {
                  chars[k] = text.charAt(k);
               }

               runStart += runLength;
               leftToRight = 0;
               runLength = 0;
            }

            ++runLength;
         } else {
            if (leftToRight == 0) {
               for (int k = runStart; k < runStart + runLength; ++k) {
                  chars[k] = text.charAt(pos - 1 - (k - runStart));
               }

               runStart += runLength;
               leftToRight = 1;
               runLength = 0;
            }

            ++runLength;
         }
      }

      // Flushes the final run, which the loop leaves pending.
      if (leftToRight != 0) {
         for (int k = runStart; k < runStart + runLength; ++k) {
            chars[k] = text.charAt(k);
         }
      } else {
         for (int k = runStart; k < runStart + runLength; ++k) {
            chars[k] = text.charAt(pos - 1 - (k - runStart));
         }
      }

      String ordered = new String(chars);
      int oldColor = g.getColor();
      g.setFont(fontInfo.font);
      if (fontInfo.color != -1) {
         g.setColor(fontInfo.color);
      }

      // Text is drawn at a fixed x of 30, lowered by the font's word-table offset, and the
      // previous color is restored afterwards.
      g.drawString(ordered, 30, y + fontInfo.ascent, 20);
      g.setColor(oldColor);
   }

   public static void drawHLine(Graphics g, int x, int y, int width) {
      if (width > 0) {
         // The outline's height is 9 plus word 5 and its width grows by word 4; a non-positive
         // width draws nothing.
         g.drawRoundRect(x, y, width + GameBase.getWord(4), 9 + GameBase.getWord(5), 1, 1);
      }

   }

   public static void fillRect(Graphics g, int x, int y, int width, int height) {
      if (width > 0 && height > 0) {
         // Both sizes must be positive; words 6 and 7 adjust the width and height.
         g.fillRoundRect(x, y, width + GameBase.getWord(6), height + GameBase.getWord(7), 1, 1);
      }

   }
}
