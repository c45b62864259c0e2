/*
 * Keeps the running MIDlet and its canvas in static fields and declares the input, lifecycle and
 * paint callbacks that a concrete game implements. It also offers two static services: a lazily
 * loaded table of 16 integers and URL opening through the platform.
 */
package com.CytaVo;

import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base game class.
 * Loads the word table, installs the canvas and declares the input and lifecycle callbacks.
 */
public abstract class GameBase {
   public static MIDlet                         midlet;
   public static GameCanvasView                 canvas;
   private static int[]                         wordTable = null;

   /** Returns a value from /res/wrdat.res (16 big-endian ints after a 4-byte header); zeros if it cannot be read. */
   public static int getWord(int index) {
      // The table is loaded once, on first use. On any read failure, including a missing resource,
      // it is zero-filled and never retried, because it is already non-null.
      if (wordTable == null) {
         DataInputStream stream = null;
         wordTable = new int[16];

         try {
             stream = new DataInputStream(ResourceReader.openResource("/res/wrdat.res"));
             stream.skipBytes(4);
             byte[] bytes = new byte[4];

             for(int i = 0; i < wordTable.length; ++i) {
                 for(int b = 0; b < 4; ++b) {
                     bytes[b] = stream.readByte();
                }

                 // Bytes 00 00 01 02 give 258.
                 wordTable[i] = (bytes[0] & 255) << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
            }
         } catch (Exception e) {
            for(int i = 0; i < wordTable.length; ++i) {
                wordTable[i] = 0;
            }
         } finally {
            if (stream != null) {
               try {
                  stream.close();
               } catch (Exception e) {
               }
            }

         }
      }

       // Valid indexes are 0 to 15; any other index throws ArrayIndexOutOfBoundsException.
       return wordTable[index];
   }

   /**
    * Each construction replaces the static midlet and canvas and makes the new canvas current.
    */
   public GameBase(MIDlet midlet) {
       GameBase.midlet = midlet;
       GameCanvasView view = canvas = new GameCanvasView(this);
       Display.getDisplay(GameBase.midlet).setCurrent(view);
   }

   public abstract void keyPressed(int keyCode);

   public abstract void keyReleased(int keyCode);

   public abstract void pointerPressed(int x, int y);

   public abstract void pointerDragged(int x, int y);

   public abstract void pointerReleased(int x, int y);

   public abstract void start();

   public abstract void stop();

   public abstract void onEvent(int type, int value);

   public abstract void paint(Graphics g);

   public abstract void destroy();

   /**
    * Returns false when no MIDlet is set or the platform throws ConnectionNotFoundException;
    * otherwise it returns the platform's answer.
    */
   public static boolean openUrl(String url) {
      boolean result = false;
      if (midlet != null) {
         try {
            result = midlet.platformRequest(url);
         } catch (ConnectionNotFoundException e) {
            result = false;
         }
      }

      return result;
   }
}
