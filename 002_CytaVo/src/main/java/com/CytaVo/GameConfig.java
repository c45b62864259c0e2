package com.CytaVo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base of GameEngine: the state the game classes share, and the driver that runs GameEngine's
 * static steps from GameBase's callbacks. Ticks, paints, keys and notifications all take the lock
 * of this class, so the timer thread and the event thread never run the game at the same time.
 *
 * Screens 0 to 11 are menus, 12 is the flight and 13 means leaving. appFlags bits:
 * 1 << 1   set with bit 2 when tick() asks for another screen; setLevel clears it for menus.
 * 1 << 2   another screen is asked: the next tick leaves currentScreen and calls
 *          setLevel(nextScreen), which clears the bit once currentScreen has changed.
 * 1 << 3   set by update() when the game resumes; resumeChannels restarts the looping sounds.
 * 1 << 4   memory was let go; the end of the tick runs collectGarbage, which clears it.
 * 1 << 5   suspended (set on hide): update() and renderFrame() show "press a key" until a key.
 * 1 << 6   full redraw and layout; cleared once a frame has been drawn.
 * 1 << 7   set with nextScreen 13 by a GMG link: tick() returns 2 and the link is opened first.
 * 1 << 24  GameRenderer's: the screen has been drawn once.
 * 1 << 27  set before a level load and when the flight ends; nothing reads it.
 * 1 << 29  loading goes on: the next tick calls setLevel(currentScreen) again.
 */
public abstract class GameConfig extends GameBase {
    public static int appFlags;
    // -1 until the first screen is set, so that setLevel loads screen 0.
    public static int currentScreen = -1;
    public static int nextScreen;
    public static int frameCount;
    public static int canvasWidth;
    public static int canvasHeight;
    // True from the end of start() until the game is left.
    public static boolean running;
    // The last result of tick(); 0 leaves that frame undrawn.
    private static int frameResult;
    // Set by MainApp's pauseApp until the next show: MicroEmulator pauses a MIDlet (its window
    // iconified) without hiding the canvas, so that hide is real though the canvas is shown.
    static boolean midletPaused;

    public GameConfig(MIDlet midlet) {
        super(midlet);
        canvas.setFullScreenMode(true);
    }

    /**
     * Loads the game and starts the timer. MainApp calls it once, after the canvas is shown.
     */
    public static synchronized void start() {
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();
        GameResources.init(canvasWidth, canvasHeight);
        GameEngine.initGame();
        // resetProgress sets nextScreen 0; bit 2 makes the first tick enter it.
        GameEngine.resetProgress();
        appFlags |= 1 << 2;
        running = true;
        canvas.startTimer(45);
    }

    /**
     * MainApp's destroyApp: leaves the game unless a tick has already left it.
     */
    public static synchronized void shutdown() {
        if (running) {
            leave();
        }
    }

    // Saves and releases everything; the caller then ends the MIDlet if it has to.
    private static void leave() {
        running = false;
        canvas.stopTimer();
        // destroyGame writes the save first and sets nextScreen 13.
        GameEngine.destroyGame();
        GameEngine.releaseResources();
        GameRenderer.releaseEngine();
        GameResources.shutdown();
    }

    public void onTick() {
        boolean left = false;
        synchronized (GameConfig.class) {
            if (!running) {
                return;
            }
            frameCount++;
            // update() returns 1 while suspended, and 2 when a key ends the suspension.
            int state = GameEngine.update();
            if (state == 2) {
                appFlags &= ~(1 << 5);
            }
            if (state != 1) {
                if ((appFlags & (1 << 2)) != 0) {
                    // A menu lets go of its objects before the next screen loads; the flight
                    // let go of its own in tick().
                    if (currentScreen >= 0 && currentScreen < 12) {
                        GameRenderer.exitScreen();
                    }
                    // The flight loads from step 0 when it is entered from another screen.
                    if (nextScreen == 12 && currentScreen != 12) {
                        GameLogic.resetMode = 0;
                    }
                    GameEngine.setLevel(nextScreen);
                } else if ((appFlags & (1 << 29)) != 0) {
                    GameEngine.setLevel(currentScreen);
                }
                // 3 is a normal frame, 0 a frame not drawn, 1 leaves and 2 opens the link and
                // leaves.
                frameResult = GameEngine.tick();
                if (frameResult == 2) {
                    GameLogic.openLink(GameLogic.slideIndex);
                }
                if (frameResult == 1 || frameResult == 2) {
                    leave();
                    left = true;
                }
            }
            if (!left) {
                GameResources.resumeChannels();
                GameResources.updateChannels();
                if ((appFlags & (1 << 4)) != 0) {
                    GameResources.collectGarbage();
                }
            }
        }
        if (left) {
            midlet.notifyDestroyed();
        }
    }

    public void render(Graphics g) {
        synchronized (GameConfig.class) {
            if (!running) {
                return;
            }
            // While suspended only the "press a key" screen is drawn.
            if (GameEngine.renderFrame(g) == 0 && frameResult != 0) {
                GameEngine.renderScene(g);
                appFlags &= ~(1 << 6);
            }
        }
    }

    public void onKeyPressed(int keyCode) {
        synchronized (GameConfig.class) {
            if (running) {
                GameEngine.showScreen(gameKey(keyCode));
            }
        }
    }

    public void onKeyReleased(int keyCode) {
        synchronized (GameConfig.class) {
            if (running) {
                GameEngine.hideScreen(gameKey(keyCode));
            }
        }
    }

    // A code with no game action, such as the soft keys -6 and -7, is passed on unchanged.
    private static int gameKey(int keyCode) {
        int action = GameResources.toGameAction(canvas, keyCode);
        return action != 0 ? action : keyCode;
    }

    public void onHide() {
        synchronized (GameConfig.class) {
            if (canvas.isShown() && !midletPaused) {
                // A hide while the canvas is still shown is late: MicroEmulator sends one when the
                // shown canvas is set current again (GameBase and MainApp both set it). The canvas
                // ticks again from its next paint.
                repaintPending = true;
                canvas.repaint();
            } else if (running) {
                // The players are let go but the channels stay, so bit 3 can restart the loops.
                appFlags |= 1 << 5;
                GameResources.stopSounds(-1, 256);
            }
        }
    }

    public void onShow() {
        synchronized (GameConfig.class) {
            midletPaused = false;
            appFlags |= 1 << 6;
        }
    }

    public void onSizeChanged(int width, int height) {
        synchronized (GameConfig.class) {
            canvasWidth = width;
            canvasHeight = height;
            if (running) {
                GameEngine.resetState();
            }
        }
    }
}
