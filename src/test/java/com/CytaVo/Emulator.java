package com.CytaVo;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the game as a player does, through MainApp in MicroEmulator's Headless mode (one MIDlet a
 * JVM), and feeds it keys through its canvas.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    private Emulator() {
    }

    static void start() {
        System.setProperty("microedition.locale", "en");
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "CytaVo.jad",
                "--rms", "memory", "--resizableDevice", "480", "320", "com.CytaVo.MainApp"});
    }

    /** Waits up to ten seconds of game time; false when the condition never held. */
    static boolean waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (GameConfig.class) {
                if (condition.holds()) {
                    return true;
                }
            }
            sleep(20);
        }
        return false;
    }

    static boolean screen(final int id) {
        return waitFor(new Condition() {
            public boolean holds() {
                return GameConfig.currentScreen == id && (GameConfig.appFlags & (1 << 2 | 1 << 29)) == 0;
            }
        });
    }

    static void press(int key) {
        GameBase.canvas.keyPressed(key);
        sleep(150);
        GameBase.canvas.keyReleased(key);
        sleep(150);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The type of the object that has the up/down focus (input slot 3), or -1. */
    static int focused() {
        synchronized (GameConfig.class) {
            int o = GameRenderer.inputSlots[3];
            return o < 0 ? -1 : GameRenderer.objectPool[o].spriteIndex;
        }
    }

    /** Moves the focus down, or up past the last object, to the object of that type; FIRE activates it. */
    static void select(final int type) {
        waitFor(() -> GameRenderer.inputSlots[3] != -1);
        int key = DOWN;
        for (int i = 0; i < 20 && focused() != type; i++) {
            int before = focused();
            press(key);
            if (focused() == before) {
                key = UP;
            }
        }
        press(FIRE);
    }

    /** The money in the save data (bytes 2..5, little-endian). */
    static int money() {
        byte[] s = GameLogic.saveData;
        return (s[2] & 0xff) | (s[3] & 0xff) << 8 | (s[4] & 0xff) << 16 | (s[5] & 0xff) << 24;
    }

    /** The savPF record as the game last wrote it. */
    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("savPF", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }
}
