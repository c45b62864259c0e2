// Stand-in for the BlackBerry device API (net.rim.device.api.ui.UiApplication), which no
// registry serves: invokeLater runs the Runnable later on another thread, as the device's event
// thread does.
package net.rim.device.api.ui;

import net.rim.device.api.system.Application;

public class UiApplication extends Application {
    private static UiApplication uiApplication;

    public static synchronized UiApplication getUiApplication() {
        if (uiApplication == null) {
            uiApplication = new UiApplication();
        }
        return uiApplication;
    }

    public void invokeLater(Runnable runnable) {
        new Thread(runnable).start();
    }
}
