package com.CytaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntroOfferTest {
    @Test
    public void acceptingTheIntroOfferStartsTheMissionMode() {
        Emulator.start();
        assertTrue(Emulator.screen(1));
        Emulator.sleep(200);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.screen(2));
        Emulator.sleep(200);
        Emulator.press(Emulator.FIRE); // Play
        assertTrue(Emulator.screen(3));
        assertTrue("dialog 14", Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameLogic.eventState[14 * 17 + 1] == 1;
            }
        }));
        Emulator.press(Emulator.FIRE); // Yes
        assertTrue("flight", Emulator.screen(12));
        assertEquals("mission mode", 3, GameLogic.gameMode);
        assertEquals(8, GameLogic.saveData[0] & 8);
    }
}
