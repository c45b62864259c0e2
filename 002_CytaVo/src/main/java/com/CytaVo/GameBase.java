/*
 * Base for the game object that a MIDlet creates: the constructor builds the GameScreen canvas and
 * shows it, and subclasses receive its size, key, visibility, render and tick callbacks. Static
 * helpers post a UrlOpener to the UI application's event queue and read a 16-entry integer table
 * from a resource file, loading it once and caching it.
 */
package com.CytaVo;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import net.rim.device.api.ui.UiApplication;

public abstract class GameBase {
    public static MIDlet midlet;

    public static GameScreen canvas;

    /**
     * GameScreen.paint clears this flag and then sets its running flag.
     */
    static boolean repaintPending = false;

    abstract public void onSizeChanged(int width, int height);
    abstract public void onKeyPressed(int keyCode);
    abstract public void onKeyReleased(int keyCode);
    abstract public void onHide();
    abstract public void onShow();
    abstract public void render(Graphics g);
    abstract public void onTick();

    private static int[] wordTable = null;

    /**
     * The MIDlet must be stored before Display.getDisplay is called with it, and the canvas gets
     * this game so it can forward events to it.
     */
    public GameBase(MIDlet m) {
        GameBase.midlet = m;

        canvas = new GameScreen(this);

        Display.getDisplay(GameBase.midlet).setCurrent(canvas);

    }

    /**
     * Does nothing when no MIDlet is set, and returns false either way.
     */
    public static boolean  showMessage(final String message)
    {
    	if(midlet != null)
	    {
	    	UiApplication.getUiApplication().invokeLater(new UrlOpener(message));
	    }
    	
    	
		return false;
    }

/**
 * Index must be 0..15, or the array access throws; the table is read on the first call only.
 */
public static int getWord(final int index) {
    if (GameBase.wordTable == null) {
        DataInputStream stream = null;
        GameBase.wordTable = new int[16];
        try {
            stream = new DataInputStream(ResourceReader.openResource("/res/wrdat.res"));
            stream.skipBytes(4);
            final byte[] array = new byte[4];
            for (int i = 0; i < GameBase.wordTable.length; ++i) {
                for (int k = 0; k < 4; ++k) {
                    array[k] = stream.readByte();
                }
                // Bytes are big-endian, so 0x00 0x01 0x02 0x03 gives 65536 + 512 + 3 = 66051.
                GameBase.wordTable[i] = ((array[0] & 0xFF) << 24) + ((array[1] & 0xFF) << 16) + ((array[2] & 0xFF) << 8) + (array[3] & 0xFF);
            }
        }
        catch (Exception ex) {
            // Any failure, including a short file, zeroes the whole table; it stays non-null, so
            // the read is not retried.
            for (int j = 0; j < GameBase.wordTable.length; ++j) {
                GameBase.wordTable[j] = 0;
            }
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (Exception ex2) {}
            }
        }
    }
    return GameBase.wordTable[index];
}
}
