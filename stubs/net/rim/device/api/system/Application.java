// Stand-in for the BlackBerry device API (net.rim.device.api.system.Application), which no
// registry serves: the members GameScreen calls. A MIDP host has no device key listeners, so the
// listeners are only kept; keys reach the game through the MIDP Canvas methods.
package net.rim.device.api.system;

import java.util.Vector;

public class Application {
    private static Application application;

    private final Vector keyListeners = new Vector();

    private boolean keyUpEvents;

    public static synchronized Application getApplication() {
        if (application == null) {
            application = new Application();
        }
        return application;
    }

    public void addKeyListener(KeyListener listener) {
        keyListeners.addElement(listener);
    }

    public void removeKeyListener(KeyListener listener) {
        keyListeners.removeElement(listener);
    }

    public void enableKeyUpEvents(boolean enable) {
        keyUpEvents = enable;
    }
}
