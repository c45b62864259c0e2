package com.CytaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each kind of data file the build generates opens through the game's own loaders. */
public class DataTest {
    @Test
    public void eachKindOfDataOpensThroughTheGamesLoaders() {
        Emulator.start();
        assertTrue(Emulator.screen(1));
        synchronized (GameConfig.class) {
            // strings (/res/data.res) and the two sound files (entry id in file id - 31)
            assertTrue(ResourceReader.readString(12, 0).length() > 0);
            assertEquals("the sound prompt's own table", "Sound", GameRenderer.stringTable[0]);
            // the talk-box messages that the code names by number hold a string each
            for (int id : new int[] {11, 24, 28, 31, 50, 59, 60, 62}) {
                assertEquals("message " + id, 1, GameResources.split(GameResources.readString(id), "\u00b6").length);
            }
            assertEquals("RIFF", new String(ResourceReader.readBytes(32, 1), 0, 4));
            assertEquals("MThd", new String(ResourceReader.readBytes(33, 2), 0, 4));
            // the archive /h: tables of each width, an image group entry
            short[] screens = GameResources.loadShorts(109); // 35 shorts a screen, 0 to 13
            assertTrue(screens.length >= 35 * 14 && screens.length % 35 == 0);
            assertTrue(GameResources.loadInts(110).length > 0);
            assertTrue(GameResources.loadBytes(111).length > 0);
            assertNotNull(GameResources.loadImages(16).images[0]);
            // the GMG files, by path
            assertNotNull(GameResources.loadResource("GMG/gmg.txt", 4));
            assertNotNull(GameResources.loadResource("GMG/o.png", 2));
            assertNotNull(GameResources.loadResource("GMG/l1/a.png", 2));
            assertNotNull(GameResources.loadResource("GMG/l1/t.txt", 4));
            // /res/wrdat.res, the word table that GameBase.getWord reads
            assertNotNull(ResourceReader.openResource("/res/wrdat.res"));
        }
    }
}
