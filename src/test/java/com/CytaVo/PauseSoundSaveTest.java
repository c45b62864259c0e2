/*
 * Plays one game started in the emulator through the sound prompt, the pause dialog, hiding and
 * showing, the sound toggles, a progress reset and the quit confirm; a_ to g_ run in name order,
 * each on the state the previous left. h_ reruns the start-up loading through nextStart to read
 * the saved record back, including after a bit in it is flipped. i_ to l_ drive the game's statics
 * directly: the save layout and checksum, the sound flag bits, waiting for a key while suspended,
 * and effect channels coming free.
 */
package com.CytaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Pause, sound toggles, hide and show, quit confirm and the save, played in order on one game
 * started through MainApp; the rule tests at the end run on the game's statics after it has left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseSoundSaveTest {
    /**
     * Bit 5 of GameConfig.appFlags is set while the game is suspended.
     */
    private static final int SUSPENDED = 1 << 5;

    @Test
    public void a_soundPromptTogglesTheMusicAndLeavesWithTheChoice() throws Exception {
        Emulator.start();
        assertTrue(Emulator.screen(1));
        // A new game has the music on, so the prompt starts it.
        assertTrue(Emulator.waitFor(() -> !GameResources.isAudioEnabled(2) && musicChannel()));
        // Object 66 toggles the music: it goes off, no channel plays it, and bit 0x20 of
        // statusFlags clears.
        Emulator.select(66);
        assertTrue(Emulator.waitFor(() -> GameResources.isAudioEnabled(2) && !musicChannel() && (GameLogic.statusFlags & 0x20) == 0));
        Emulator.select(73);
        assertTrue(Emulator.screen(2));
        assertTrue(GameResources.isAudioEnabled(2));
    }

    @Test
    public void b_pauseDialogStopsTheFlightAndOkResumesIt() throws Exception {
        // 74 is Play; DOWN and FIRE decline the intro offer, FIRE enters the shop (screen 4) and
        // SOFT_RIGHT starts the flight (screen 12).
        Emulator.select(74);
        assertTrue(Emulator.screen(3));
        assertTrue(Emulator.waitFor(() -> GameLogic.dialogCount == 1));
        Emulator.sleep(300);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // the intro offer (dialog 14): no
        assertTrue(Emulator.waitFor(() -> GameLogic.dialogCount == 0));
        Emulator.sleep(300);
        Emulator.press(Emulator.FIRE); // the endless run, from the shop
        assertTrue(Emulator.screen(4));
        Emulator.press(Emulator.SOFT_RIGHT); // Fly
        assertTrue(Emulator.screen(12));
        assertTrue(flightRuns());
        // SOFT_LEFT opens the pause dialog, seen as one open dialog with bit 2 of stateFlags;
        // selecting object 31 closes it and the flight runs again.
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.waitFor(() -> GameLogic.dialogCount == 1 && (GameLogic.stateFlags & 2) != 0));
        assertFalse(flightRuns());
        Emulator.select(31);
        assertTrue(Emulator.waitFor(() -> GameLogic.dialogCount == 0));
        assertTrue(flightRuns());
    }

    @Test
    public void c_hidingSuspendsAndAKeyAfterShowingResumes() throws Exception {
        // pauseApp sets the suspended bit, and startApp alone does not clear it: only the next key
        // resumes.
        MIDletBridge.getMIDletAccess(GameBase.midlet).pauseApp(); // what iconifying the window does
        assertTrue(Emulator.waitFor(() -> (GameConfig.appFlags & SUSPENDED) != 0));
        assertFalse(flightRuns());
        MIDletBridge.getMIDletAccess(GameBase.midlet).startApp();
        assertFalse("still waits for a key", flightRuns());
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> (GameConfig.appFlags & SUSPENDED) == 0));
        assertTrue(flightRuns());

        // Making another Displayable current hides the canvas, which also suspends; showing the
        // canvas again and pressing a key resumes.
        Display display = Display.getDisplay(GameBase.midlet);
        display.setCurrent(new Form("other"));
        assertTrue(Emulator.waitFor(() -> (GameConfig.appFlags & SUSPENDED) != 0 && !GameBase.canvas.isShown()));
        display.setCurrent(GameBase.canvas);
        assertTrue(Emulator.waitFor(() -> GameBase.canvas.isShown()));
        Emulator.press(Emulator.FIRE);
        assertTrue(flightRuns());
    }

    @Test
    public void d_lateHideOfTheShownCanvasDoesNotSuspend() {
        // MicroEmulator hides a canvas that is set current again after showing it, on its event
        // thread, before the repaint that the show asks for.
        Display.getDisplay(GameBase.midlet).setCurrent(GameBase.canvas);
        // The 100 ms give the event thread time to deliver that hide before the checks.
        Emulator.sleep(100);
        assertTrue(flightRuns());
        assertEquals(0, GameConfig.appFlags & SUSPENDED);
    }

    @Test
    public void e_pauseDialogTogglesStartAndStopTheSoundsAndMenuLeaves() throws Exception {
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.waitFor(() -> GameLogic.dialogCount == 1));
        // 66 turns the music on and sets 0x20; 67 turns the effects on and sets 0x40, and a second
        // 67 turns them off again; 65 leaves to the main menu with the music still on.
        Emulator.select(66);
        assertTrue(Emulator.waitFor(() -> !GameResources.isAudioEnabled(2) && musicChannel() && (GameLogic.statusFlags & 0x20) != 0));
        Emulator.select(67);
        assertTrue(Emulator.waitFor(() -> !GameResources.isAudioEnabled(1) && (GameLogic.statusFlags & 0x40) != 0));
        Emulator.select(67);
        assertTrue(Emulator.waitFor(() -> GameResources.isAudioEnabled(1) && (GameLogic.statusFlags & 0x40) == 0));
        Emulator.select(65);
        assertTrue(Emulator.screen(2));
        assertFalse(GameResources.isAudioEnabled(2));
    }

    @Test
    public void f_resetProgressDialogClearsTheSave() throws Exception {
        synchronized (GameConfig.class) {
            // Money is a little-endian int at saveData offset 2, set to 5000 here and saved so the
            // reset has something to clear.
            GameRenderer.writeIntLE(GameLogic.saveData, 2, 5000);
            GameLogic.saveGame();
        }
        assertEquals(8, GameLogic.saveData[0] & 8); // the intro was offered
        Emulator.select(80);
        assertTrue(Emulator.waitFor(() -> GameLogic.dialogCount == 1));
        // 80 opens the reset dialog and 4 confirms it.
        Emulator.select(4);
        assertTrue(Emulator.waitFor(() -> GameLogic.dialogCount == 0));
        byte[] record = Emulator.savedRecord();
        // saveData starts at byte 250 of the record, so saveData[0] is now 1 with the intro bit 8
        // cleared, and bytes 252 to 255, the money, are 0.
        assertEquals(1, record[250]);
        assertEquals(0, record[252] | record[253] | record[254] | record[255]);
    }

    @Test
    public void g_quitConfirmNoGoesBackYesLeavesTheGame() throws Exception {
        Emulator.select(74);
        assertTrue(Emulator.screen(3));
        // With the intro bit cleared, the offer comes again, and accepting it goes straight to the
        // flight.
        Emulator.select(4); // offered again after the reset
        assertTrue(Emulator.screen(12));
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.waitFor(() -> GameLogic.dialogCount == 1));
        // 88 in the pause dialog stacks the quit confirm as a second dialog; 5 declines back to
        // the pause dialog with gameState 4, and 4 accepts, ending the MIDlet.
        Emulator.select(88);
        assertTrue(Emulator.waitFor(() -> GameLogic.dialogCount == 2));
        Emulator.select(5);
        assertTrue(Emulator.waitFor(() -> GameLogic.dialogCount == 1 && GameLogic.gameState == 4));
        Emulator.select(88);
        assertTrue(Emulator.waitFor(() -> GameLogic.dialogCount == 2));
        Emulator.select(4);
        assertTrue(Emulator.waitFor(() -> !GameConfig.running));
    }

    @Test
    public void h_theSaveIsReadBackOnTheNextStartAndADamagedOneStartsANewGame() throws Exception {
        byte[] record = Emulator.savedRecord();
        nextStart();
        // 0x20 is the music and 0x40 the effects, as e_ left them; 0x01 is set as well.
        assertEquals(0x21, GameLogic.statusFlags & 0x61); // music on, effects off, as left
        assertEquals(8, GameLogic.saveData[0] & 8);
        for (int i = 0; i < 20; i++) {
            assertEquals(record[250 + i], GameLogic.saveData[i]);
        }
        // stats[1] is the little-endian 16-bit value in record bytes 11 and 12.
        assertEquals((record[11] & 0xff) | (record[12] & 0xff) << 8, GameLogic.stats[1]);

        // Byte 260 lies inside the checksummed range 9 to 269, so flipping a bit makes the record
        // fail verification and a new game starts.
        record[260] ^= 1;
        RecordStore store = RecordStore.openRecordStore("savPF", false);
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        System.setProperty("microedition.locale", "fr-FR"); // as MIDP writes it
        nextStart();
        // The new game has music and effects on (0x61), no intro bit, and language 1 taken from
        // the fr-FR locale.
        assertEquals(0x61, GameLogic.statusFlags);
        assertEquals(0, GameLogic.saveData[0] & 8);
        assertEquals("French", 1, GameLogic.playerState);
        assertTrue(GameLogic.verifySave()); // the new game is saved at once
        store = RecordStore.openRecordStore("savPF", false);
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        System.getProperties().remove("microedition.locale"); // MIDP allows none
        // The same damaged record, this time with no locale property, gives language 0.
        nextStart();
        assertEquals(0, GameLogic.playerState);
    }

    @Test
    public void i_saveHeaderAndChecksum() {
        // 0xF0 is -16 as a signed byte, so only the & 0xff sum below matches; saveData[19] is byte
        // 269, the last one summed.
        GameLogic.saveData[19] = (byte) 0xF0;
        GameLogic.statusFlags = 0x20;
        GameLogic.playerState = 3;
        GameLogic.saveGame();
        byte[] b = GameLogic.saveBuffer;
        // Header: bytes 0 to 2 are 6, 16 and 1; byte 3 is statusFlags | 1 (0x20 gives 0x21), byte
        // 4 is playerState, and bytes 5 to 8 are the big-endian unsigned sum of bytes 9 to 269.
        assertEquals(6, b[0]);
        assertEquals(16, b[1]);
        assertEquals(1, b[2]);
        assertEquals(0x21, b[3]);
        assertEquals(3, b[4]);
        int sum = 0;
        for (int i = 9; i < 270; i++) {
            sum += b[i] & 0xff;
        }
        assertEquals(sum, (b[5] & 0xff) << 24 | (b[6] & 0xff) << 16 | (b[7] & 0xff) << 8 | (b[8] & 0xff));
        assertTrue(GameLogic.verifySave());
        // A changed header byte or one flipped data bit (the sum moves by 1) each make verifySave
        // fail.
        b[2] = 2;
        assertFalse("bad header", GameLogic.verifySave());
        b[2] = 1;
        b[269] ^= 1;
        assertFalse("bad checksum", GameLogic.verifySave());
    }

    @Test
    public void j_soundFlags() {
        GameResources.initChannels();
        // statusFlags 0 mutes both sounds, so playSound gets no channel and returns -1.
        GameLogic.statusFlags = 0;
        assertTrue(GameResources.isAudioEnabled(1) && GameResources.isAudioEnabled(2)); // both muted
        assertEquals(-1, GameResources.playSound(33, 2));
        // With mode 0, as the prompt with music saved off, nothing changes; mode 2 turns the music
        // on (0x20) and mode 1 the effects (0x60 together).
        GameLogic.toggleAudio(true, 0); // the prompt with the music saved off
        assertTrue(GameResources.isAudioEnabled(2));
        assertEquals(0, GameLogic.statusFlags);
        GameLogic.toggleAudio(true, 2);
        assertFalse(GameResources.isAudioEnabled(2));
        assertTrue(GameResources.isAudioEnabled(1));
        assertEquals(0x20, GameLogic.statusFlags);
        assertTrue(musicChannel());
        GameLogic.toggleAudio(true, 1);
        assertEquals(0x60, GameLogic.statusFlags);
        // The second mode-2 toggle leaves 0x40; only after updateChannels is the music channel
        // free.
        GameLogic.toggleAudio(true, 2);
        GameResources.updateChannels();
        assertEquals(0x40, GameLogic.statusFlags);
        assertFalse(musicChannel());
        assertFalse(GameResources.isAudioEnabled(1));
    }

    @Test
    public void k_suspendedUntilAKnownKey() {
        GameConfig.appFlags = SUSPENDED;
        // While suspended, update returns 1, and an unknown key (99) keeps it at 1.
        assertEquals(1, GameEngine.update());
        GameEngine.showScreen(99); // a key the game does not know
        assertEquals(1, GameEngine.update());
        GameEngine.showScreen(8);
        // Key 8 returns 2, clears the suspended bit and leaves bits 3 and 6 (0x48); with appFlags
        // 0, update returns 0.
        assertEquals(2, GameEngine.update());
        assertEquals(1 << 3 | 1 << 6, GameConfig.appFlags & ~SUSPENDED);
        GameConfig.appFlags = 0;
        assertEquals(0, GameEngine.update());
    }

    @Test
    public void l_aFinishedEffectGivesItsChannelBack() {
        GameResources.initChannels();
        GameLogic.toggleAudio(true, 1); // effects on
        // Five effects in a row, each waited out, each get a channel only if a finished one is
        // released; each poll resumes and updates the channels before reading the slot.
        for (int i = 0; i < 5; i++) { // one after another, more than there are channels
            final int slot = GameResources.playSound(32, 5);
            assertTrue("effect " + i, slot >= 0);
            assertTrue(Emulator.waitFor(() -> {
                GameResources.resumeChannels();
                GameResources.updateChannels();
                return GameResources.channels[slot] == -1;
            }));
        }
    }

    private static boolean musicChannel() {
        for (int c : GameResources.channels) {
            // A slot of -1 is free; bit 1 of the upper 16 bits marks music.
            if (c != -1 && (c >> 16 & 2) != 0) {
                return true;
            }
        }
        return false;
    }

    // The flight's frame count, which stops while a dialog is open or the game is suspended. A
    // hazard's warning, which an endless run draws at random, holds it too until it times out.
    private static boolean flightRuns() {
        // While bit 0 of stateFlags is set and bit 0x10 of messageY is clear, the count is held by
        // the warning, so that wait passes first.
        Emulator.waitFor(() -> (GameLogic.stateFlags & 1) == 0 || (GameLogic.messageY & 0x10) != 0);
        // blinkTick must change within 400 ms for the flight to count as running.
        int frame = GameLogic.blinkTick;
        Emulator.sleep(400);
        return GameLogic.blinkTick != frame;
    }

    // What start() loads before the first screen.
    private static void nextStart() {
        // Runs the loading under GameConfig's class lock: init with the canvas size, then
        // initGame.
        synchronized (GameConfig.class) {
            GameResources.init(GameConfig.canvasWidth, GameConfig.canvasHeight);
            GameEngine.initGame();
        }
    }
}
