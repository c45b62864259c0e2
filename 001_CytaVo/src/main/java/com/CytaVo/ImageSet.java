package com.CytaVo;

import javax.microedition.lcdui.Image;

/**
 * Holds an array of images and a current index.
 */
public final class ImageSet {
   public Image[]          images;
   public int    currentIndex;

   public ImageSet(int count) {
      this.images = new Image[count];
      // -1 means no image is selected. Sprite2 always draws images[0].
      this.currentIndex = -1;
   }
}
