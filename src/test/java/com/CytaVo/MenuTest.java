/*
 * Plays the menus in the emulator on one game started once by startGame. The tests run in name
 * order a_ to h_, each beginning on the screen the previous one left, so h_, which ends the
 * MIDlet, must stay last. object finds the first pool object whose sprite index lies in a range,
 * open waits for a dialog to be open or for none, and menu fires a main-menu button by its
 * position.
 */
package com.CytaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus as a player walks them, one started game (in-memory record stores), in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void startGame() {
        Emulator.start();
        assertTrue("sound prompt", Emulator.screen(1));
        Emulator.sleep(200);
    }

    @Test
    public void a_soundPromptIgnoresSidewaysThenOkLeadsToTheMenu() {
        // The focus is read first so the check after LEFT shows it did not move.
        int focus = Emulator.focused();
        Emulator.press(Emulator.LEFT); // no object takes left and right here
        assertTrue(Emulator.screen(1));
        assertEquals(focus, Emulator.focused());
        Emulator.press(Emulator.FIRE); // OK
        assertTrue("main menu", Emulator.screen(2));
    }

    @Test
    public void b_mainMenuMovesFocusAndPlanesDrift() {
        // The first main-menu button focuses as 74 and the one below it as 75.
        assertEquals(74, Emulator.focused());
        Emulator.press(Emulator.UP); // nothing above the first button
        assertEquals(74, Emulator.focused());
        Emulator.press(Emulator.DOWN);
        assertEquals(75, Emulator.focused());
        Emulator.press(Emulator.UP);
        assertEquals(74, Emulator.focused());
        // The first object with sprite index 50 to 59 is a plane; the wait ends once its originX
        // differs from the value read here.
        final SpriteBase plane = object(50, 59);
        final int x = plane.originX;
        assertTrue("a plane drifts", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return plane.originX != x;
            }
        }));
    }

    @Test
    public void c_introOfferDeclinedStaysOnModeChoiceAndIsNotOfferedAgain() {
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.screen(3));
        // Play opens screen 3 with dialog 14, the intro offer; DOWN then FIRE picks its second
        // button.
        assertTrue("dialog 14", open(14));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // No
        assertTrue(open(-1));
        assertEquals(3, GameConfig.currentScreen);
        // Declining sets bit 8 of saveData[0]; after leaving, coming back to screen 3 and waiting
        // 300 ms, no dialog is open.
        assertEquals(8, GameLogic.saveData[0] & 8);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.screen(2));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.screen(3));
        Emulator.sleep(300);
        assertEquals(0, GameLogic.dialogCount);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.screen(2));
    }

    @Test
    public void d_helpPagesTurnWithFireAndBackWithTheSoftKey() {
        menu(1);
        assertTrue(Emulator.screen(5));
        Emulator.press(Emulator.FIRE);
        assertTrue("page 2", Emulator.screen(10));
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("page 1", Emulator.screen(5));
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.screen(2));
    }

    @Test
    public void e_creditsShowTheApplicationPropertiesPageByPageThenLeave() {
        menu(4);
        assertTrue(Emulator.screen(11));
        // The page text lies in stringTable[3] to [5], joined so a match may run across entries;
        // the year comes from the clock at test time.
        String page = GameRenderer.stringTable[3] + GameRenderer.stringTable[4] + GameRenderer.stringTable[5];
        assertTrue(page, page.contains("CytaVo flight game (placeholder art)"));
        assertTrue(page, page.contains("Version 1.0.0"));
        assertTrue(page, page.contains("Year " + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)));
        // No key is pressed: gameVars[19] reaching 7 marks the second page, and after the last
        // page the main menu returns by itself.
        assertTrue("second page", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameRenderer.gameVars[19] == 7;
            }
        }));
        assertTrue("back to the menu after the last page", Emulator.screen(2));
    }

    @Test
    public void f_languageDialogShowsAndKeepsTheChosenLanguage() {
        menu(5);
        assertTrue("dialog 0", open(0));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // Francais
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        // DOWN and FIRE chose the second language; four more DOWNs move the focus to OK (31),
        // after which playerState and stringTable[0] already show French.
        assertEquals(31, Emulator.focused());
        Emulator.press(Emulator.FIRE); // OK
        assertTrue(open(-1));
        assertEquals(1, GameLogic.playerState);
        assertEquals("Main menu (fr)", GameRenderer.stringTable[0]);
    }

    @Test
    public void g_textWrapsIntoLinesAndAPageSpansSeveralStrings() {
        // activeStrings is swapped and restored under GameConfig's class lock, the lock the other
        // tests take around game state.
        synchronized (GameConfig.class) {
            String[] saved = GameRenderer.activeStrings;
            GameRenderer.activeStrings = new String[] {"Fly", "Fly up", "Flyupanddown", "$"};
            int wide = GameRenderer.textWidth(0, "Fly up");
            // With 0x1000000 ORed into the width, "Fly up" fits one line at wide + 10 but breaks
            // at its space into two at wide - 2, while the spaceless "Flyupanddown" stays one
            // line.
            assertEquals(1, GameRenderer.drawString(null, 1, 0, 0, 0, 0x1000000 | wide + 10, 0, 0));
            assertEquals("wrapped at the space", 2, GameRenderer.drawString(null, 1, 0, 0, 0, 0x1000000 | wide - 2, 0, 0));
            assertEquals("a long word is not cut", 1, GameRenderer.drawString(null, 2, 0, 0, 0, 0x1000000 | wide - 2, 0, 0));
            // With 0x2000000 the count runs on past string 0: "Fly" takes one line and "Fly up"
            // two at this width, giving the 3 expected.
            assertEquals("a page of two strings", 3, GameRenderer.drawString(null, 0, 0, 0, 0, 0x2000000 | wide - 2, 0, 0));
            GameRenderer.activeStrings = saved;
        }
    }

    @Test
    public void h_exitEndsTheMidletAndSavesTheLanguage() throws Exception {
        menu(8);
        assertTrue("quit confirm", open(13));
        Emulator.press(Emulator.FIRE); // Yes
        assertTrue("MIDlet ended", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !GameConfig.running && GameConfig.nextScreen == 13;
            }
        }));
        byte[] save = Emulator.savedRecord();
        // Byte 4 of the saved record holds the language, 1 since f_ chose it.
        assertEquals("language", 1, save[4]);
    }

    private static SpriteBase object(int from, int to) {
        // Scans 0 to objectTop inclusive; an AssertionError fails the test when no spriteIndex
        // lies in from..to.
        for (int i = 0; i <= GameRenderer.objectTop; i++) {
            int type = GameRenderer.objectPool[i].spriteIndex;
            if (type >= from && type <= to) {
                return GameRenderer.objectPool[i];
            }
        }
        throw new AssertionError("no object " + from + ".." + to);
    }

    // Dialog id open and resting, or -1: none open; then a frame or two to draw it.
    private static boolean open(final int id) {
        boolean held = Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Each dialog has 17 entries in eventState, the second being its phase with 1
                // meaning open; for dialog 14 that is eventState[239].
                return id < 0 ? GameLogic.dialogCount == 0 : GameLogic.eventState[id * 17 + 1] == 1;
            }
        });
        Emulator.sleep(200);
        return held;
    }

    // Selects the main menu's button at this position (0 Play .. 8 Exit).
    private static void menu(int position) {
        assertTrue(Emulator.screen(2));
        Emulator.sleep(200);
        // position counts DOWN presses from the first button, so 0 is Play and 8 is Exit.
        for (int i = 0; i < position; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }
}
