// Stand-in for the BlackBerry device API (net.rim.device.api.system.KeyListener), which no
// registry serves: the callbacks GameScreen implements, so that the game compiles and runs on a
// MIDP host. MicroEmulator never calls them; keys reach the game through the MIDP Canvas methods.
package net.rim.device.api.system;

public interface KeyListener {
    boolean keyChar(char key, int status, int time);

    boolean keyDown(int keycode, int time);

    boolean keyRepeat(int keycode, int time);

    boolean keyStatus(int keycode, int time);

    boolean keyUp(int keycode, int time);
}
