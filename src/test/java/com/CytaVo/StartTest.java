/*
 * Starts the game in the emulator, expects screen 1 (the sound prompt), presses FIRE, then expects
 * screen 2 (the main menu).
 */
package com.CytaVo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughMainAppToTheSoundPromptAndTheMainMenu() {
        Emulator.start();
        assertTrue("sound prompt", Emulator.screen(1));
        Emulator.press(Emulator.FIRE);
        assertTrue("main menu", Emulator.screen(2));
    }
}
