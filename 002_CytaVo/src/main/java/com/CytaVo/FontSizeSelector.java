/*
 * Looks up an entry in GameBase's word table chosen by the font's size (Font.SIZE_SMALL,
 * SIZE_MEDIUM, SIZE_LARGE give entries 1, 2, 3); the first lookup loads the table.
 */
package com.CytaVo;

import javax.microedition.lcdui.Font;

public final class FontSizeSelector {
private Font font;

public FontSizeSelector(Font font) {
  this.font = font;

  if(this.font == null) return;

  if(this.font.getSize() == 8)
  {
	  GameBase.getWord(1);
  }
  else if(this.font.getSize() == 0)
  {
	  GameBase.getWord(2);
  }
  else if(this.font.getSize() == 16)
  {
	  GameBase.getWord(3);
  }
}
}
