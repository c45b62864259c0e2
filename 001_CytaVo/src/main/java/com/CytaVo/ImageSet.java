package com.CytaVo;

import javax.microedition.lcdui.Image;

/**
 * Holds an array of images and the resource id they were loaded from.
 */
public final class ImageSet {
   public Image[]          images;
   public int    resourceId;

   public ImageSet(int count) {
      this.images = new Image[count];
      // -1 means no resource loaded yet. SpriteBase always draws images[0].
      this.resourceId = -1;
   }
}
