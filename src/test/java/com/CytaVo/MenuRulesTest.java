/*
 * Checks GameRenderer's focus and key rules and ResourceReader's language fallback on static state
 * alone, without the emulator. pool replaces objectPool, objectTop, inputSlots and the screen
 * size, so each focus test rebuilds them before calling updateFocus or handleNavigation and
 * reading inputSlots or pendingObject. Key codes 1, 2, 6 and 8 are the MIDP Canvas game actions
 * UP, LEFT, DOWN and FIRE.
 */
package com.CytaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the menus rest on, on a small object pool of their own (no emulator). */
public class MenuRulesTest {
    // Objects 1..n at these y, navigable (drawn with the hit buffer) in focus slot 3.
    private static SpriteBase[] pool(int... ys) {
        // Index 0 holds a filler object and the objects sit at 1..n, so the array has n + 1
        // entries and objectTop is n; pool(100, 200) gives length 3 and objectTop 2.
        GameRenderer.objectPool = new SpriteBase[ys.length + 1];
        GameRenderer.objectPool[0] = new SpriteBase(0);
        for (int i = 0; i < ys.length; i++) {
            SpriteBase o = GameRenderer.objectPool[i + 1] = new SpriteBase(i + 1);
            o.originY = ys[i];
            o.savedX = 3;
        }
        GameRenderer.objectTop = ys.length;
        GameRenderer.inputSlots = new byte[] {-1, -1, -1, -1};
        GameRenderer.screenWidth = 480;
        GameRenderer.screenHeight = 320;
        return GameRenderer.objectPool;
    }

    @Test
    public void focusStartsAtTheTopAndMovesToTheNearestNavigableObject() {
        // Objects 1 to 5 sit at y 100, 40, 160, 220 and 70; with 5 not drawn and 4 in slot 2,
        // object 2 at y 40 is the topmost navigable one in slot 3.
        SpriteBase[] p = pool(100, 40, 160, 220, 70);
        p[5].visible = false; // not drawn with the hit buffer this frame
        p[4].savedX = 2;      // another focus slot
        GameRenderer.updateFocus();
        assertEquals("topmost", 2, GameRenderer.inputSlots[3]);
        assertFalse("cleared until drawn again", p[2].visible);
        for (int i = 1; i <= 5; i++) {
            p[i].visible = i != 5;
        }
        // DOWN from y 40 goes to object 1 at y 100, not to object 5 at y 70, which is hidden
        // again.
        assertTrue(GameRenderer.handleNavigation(6));
        assertEquals("skips 70", 1, GameRenderer.inputSlots[3]);
        assertTrue(GameRenderer.handleNavigation(6));
        assertEquals("skips slot 2's object", 3, GameRenderer.inputSlots[3]);
        // Below object 3 at y 160 only object 4 remains, and it is in slot 2, so DOWN still
        // reports the key as handled but leaves the focus.
        assertTrue("nothing below: kept", GameRenderer.handleNavigation(6));
        assertEquals(3, GameRenderer.inputSlots[3]);
        assertTrue(GameRenderer.handleNavigation(1));
        assertEquals(1, GameRenderer.inputSlots[3]);
        assertFalse("-6 needs slot 1", GameRenderer.handleNavigation(-6));
    }

    @Test
    public void fireSelectsSlotTwoBeforeSlotThreeAndTheRightSoftKeyActsAsFire() {
        pool(100, 200);
        GameRenderer.inputSlots[3] = 1;
        // Slot 3 holds object 1 and slot 2 is empty, so LEFT is refused; the right soft key (-7)
        // selects the slot 3 object, and once slot 2 holds object 2, FIRE picks that one instead.
        assertFalse("no object in slot 2: left means nothing", GameRenderer.handleNavigation(2));
        assertTrue(GameRenderer.handleNavigation(-7));
        assertEquals(1, GameRenderer.pendingObject);
        GameRenderer.inputSlots[2] = 2;
        assertTrue(GameRenderer.handleNavigation(8));
        assertEquals(2, GameRenderer.pendingObject);
    }

    @Test
    public void choosingARadioToggleDeselectsTheOthersOfItsGroup() {
        GameResources.initChannels();
        GameRenderer.inputAxes = new int[1200];
        GameRenderer.objectPool = new SpriteBase[4];
        GameRenderer.objectPool[0] = new SpriteBase(0);
        for (int i = 1; i <= 3; i++) {
            AnimatedSprite2 t = new AnimatedSprite2(i);
            t.speed = 10;
            t.anchor = 0;
            t.savedX = 3;
            t.originY = 50 * i;
            GameRenderer.objectPool[i] = t;
        }
        GameRenderer.objectTop = 3;
        GameRenderer.inputSlots = new byte[] {-1, -1, -1, 3};
        ((AnimatedSprite2) GameRenderer.objectPool[1]).start();
        assertTrue(GameRenderer.handleNavigation(8));
        assertFalse("deselected", ((AnimatedSprite2) GameRenderer.objectPool[1]).isFinished());
        assertTrue("chosen", ((AnimatedSprite2) GameRenderer.objectPool[3]).isFinished());
        assertTrue("still usable", ((AnimatedSprite2) GameRenderer.objectPool[1]).frameRenderer != null);
    }

    @Test
    public void aStringTakesThePlayersLanguageOrBadLanguageWhenItHasNoVariantForIt() {
        try {
            ResourceReader.setLanguage(1);
            assertEquals("CytaVo (fr)", ResourceReader.readString(10, 0).substring(0, 11));
            ResourceReader.setLanguage(4);
            assertTrue(ResourceReader.readString(10, 0).startsWith("CytaVo (it)"));
            ResourceReader.setLanguage(5);
            assertEquals("Bad Language", ResourceReader.readString(10, 0));
        } finally {
            // The language goes back to 0 even when an assertion fails, so later tests read the
            // default strings.
            ResourceReader.setLanguage(0);
        }
    }
}
