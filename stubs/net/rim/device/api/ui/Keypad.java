// Stand-in for the BlackBerry device API (net.rim.device.api.ui.Keypad), which no registry
// serves: a device key code holds the key in its high 16 bits and the status in the low 16 bits.
package net.rim.device.api.ui;

public final class Keypad {
    private Keypad() {
    }

    public static int key(int keycode) {
        return keycode >>> 16;
    }

    public static int map(int keycode) {
        return key(keycode);
    }

    public static boolean isOnKeypad(char key) {
        return key >= 32 && key < 127;
    }
}
