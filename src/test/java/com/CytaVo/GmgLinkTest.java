/*
 * Walks the emulated game from the sound prompt (screen 1) and the main menu (screen 2) into a
 * paged list shown as screens 6 to 9. It turns the pages both ways, fires on page 2, then checks
 * that the MIDlet stops with next screen 13 and that a message carrying the page's URL arrives. A
 * MessageListener is added before Emulator.start so it collects every message's title and text
 * from the run, and both the listener and the final wait lock that list.
 */
package com.CytaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class GmgLinkTest {
    @Test
    public void gmgPagesTurnAndSelectOpensThatPagesUrlThenLeaves() {
        final List<String> messages = new ArrayList<String>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                synchronized (messages) {
                    messages.add(title + " " + text);
                }
            }
        });
        Emulator.start();
        assertTrue(Emulator.screen(1));
        Emulator.sleep(200);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.screen(2));
        Emulator.sleep(200);
        // Three DOWN presses move the focus from the first main-menu button to the fourth.
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE); // More games
        assertTrue("page 1", Emulator.screen(6));
        // LEFT from page 1 (screen 6) wraps to screen 9, and two RIGHTs then go 9 to 6 to 7, so
        // the pages wrap in both directions.
        Emulator.press(Emulator.LEFT);
        assertTrue("wraps to page 4", Emulator.screen(9));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertTrue("page 2", Emulator.screen(7));
        Emulator.press(Emulator.FIRE);
        assertTrue("MIDlet ended", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !GameConfig.running;
            }
        }));
        assertEquals(13, GameConfig.nextScreen);
        assertTrue("platformRequest", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                synchronized (messages) {
                    // toString joins all collected entries, so the text may be found in any
                    // message.
                    return messages.toString().contains("URL: http://localhost/games/1");
                }
            }
        }));
    }
}
