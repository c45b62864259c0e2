/*
 * MIDlet entry point. The constructor builds the GameEngine and shares its canvas. The first
 * startApp, found by a null display, binds the display and starts the engine. Every startApp shows
 * the screen, and pauseApp hides it.
 */
package com.CytaVo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainApp extends MIDlet {
	public MainApp() {
		_MainMedia.currentScreen = new GameEngine(this);
		_MainMedia.canvas2 = GameEngine.canvas;

		_MainMedia.display = null;
	}
	public void startApp() { // See MIDlet
		if (_MainMedia.display == null) {
			_MainMedia.display = Display.getDisplay(this);
			_MainMedia.display.setCurrent(_MainMedia.canvas2);
			GameEngine.start();
		}
		_MainMedia.currentScreen.onShow();
	}
	public void destroyApp(boolean unconditional) { // See MIDlet
		GameEngine.shutdown();
	}
	public void pauseApp() { // See MIDlet
		GameConfig.midletPaused = true;
		_MainMedia.currentScreen.onHide();
	}
}
