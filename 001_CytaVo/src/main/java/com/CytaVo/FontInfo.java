package com.CytaVo;

import javax.microedition.lcdui.Font;

/**
 * Holds a font, an optional text color and a size-dependent vertical offset.
 */
public final class FontInfo {
   public Font     font;
   public int      color = -1;
   public int      ascent = 0;

   public FontInfo(Font font) {
      this.font = font;

      // Font sizes small (8), medium (0) and large (16) read word table entries 1, 2 and 3; a null
      // font gets 0. A color of -1 means no color override.
      if (this.font == null) {
         this.ascent = 0;
      } else if (this.font.getSize() == 8) {
         this.ascent = GameBase.getWord(1);
      } else if (this.font.getSize() == 0) {
         this.ascent = GameBase.getWord(2);
      } else if (this.font.getSize() == 16) {
         this.ascent = GameBase.getWord(3);
      }
   }
}
