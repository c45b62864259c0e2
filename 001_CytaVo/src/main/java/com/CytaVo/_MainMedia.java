package com.CytaVo;

import javax.microedition.lcdui.Display;

/**
 * Holder of the three statics MainApp (the MIDlet) keeps between its calls: the game object, its
 * canvas and the display. display stays null until the first startApp.
 */
final class _MainMedia {
    static GameConfig currentScreen;
    static GameScreen canvas2;
    static Display display;
}
