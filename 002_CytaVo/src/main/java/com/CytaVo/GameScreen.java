/*
 * Double-buffered GameCanvas that forwards to a GameBase: paint renders the game into an
 * off-screen image and then copies it to the screen. Key events arrive through MIDP callbacks and,
 * while shown, through a BlackBerry KeyListener; both go through translateKey to negative codes
 * before reaching the game. startTimer runs a GameCanvasRepaintTask on a Timer, and the
 * package-level static getters expose the running flag, step, interval and game to other classes.
 * showNotify and hideNotify add and remove the key listener and switch the running flag.
 */
package com.CytaVo;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.ui.Keypad;

public final class GameScreen extends GameCanvas implements KeyListener {

    
    private boolean running = false;
    private int step;
    private int interval;
    private Timer timer;
    private TimerTask timerTask;
    private GameBase game;
	private Graphics backGraphics;
	private Image backBuffer;
	/**
	 * The first paint call returns without drawing anything.
	 */
	private boolean firstPaint = true;

    public static int lastKeyA = 0;
    public static int lastKeyB = 0;
    public static int lastKeyC = 0;
    public static int lastKeyD = 0;

    
    /**
     * Indexed by the negated translated key code; getKeyName uses the first name of each row, so
     * -5 gives "select", and row 0 is empty.
     */
    private static final String[][] KEY_NAMES = { new String[0], { "up", "navi-up" }, { "down", "navi-down" }, { "left", "navi-left" }, { "right", "navi-right" }, { "select", "confirm", "navi-center" }, { "soft1", "soft_1", "softkey 1", "soft 1", "sk2(left)" }, { "soft2", "soft_2", "softkey 4", "soft 2", "sk1(right)" }, { "clear", "backspace" }, { "back" }, { "send", "start" }, { "end", "on/off"}, {"soft3", "menu"} };

    /**
     * super(false) keeps MIDP key events enabled, and key-up events are turned on so keyUp reaches
     * keyReleased.
     */
    public GameScreen(final GameBase game) {
        super(false);
        this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
        this.backGraphics = this.backBuffer.getGraphics();
        this.game = game;
       
        Application.getApplication().enableKeyUpEvents(true);
    }

    /**
     * The translations of both graphics are reset to 0,0 so the game draws at absolute
     * coordinates; anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public final void paint(final Graphics g) {
    	if(firstPaint)
    	{
    		firstPaint = false;
    		return;
    	}
    	if(GameBase.repaintPending)
    	{
          GameBase.repaintPending = false;
          running = true;
    	}
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        this.backGraphics.translate(-this.backGraphics.getTranslateX(), -this.backGraphics.getTranslateY());
        this.game.render(this.backGraphics);
        g.drawImage(this.backBuffer, 0, 0, 20);
    }

    /**
     * Exceptions thrown by the game's handler are swallowed, so a failing handler never reaches
     * the platform.
     */
    protected final void keyPressed(int keyCode) {
        final int translateKey = GameScreen.translateKey(keyCode);

        try {
            this.game.onKeyPressed(translateKey);
        }
        catch (Exception ex) {}
    }

    protected final void keyRepeated(final int n) {
    }

    protected final void keyReleased(int keyCode) {
        final int translateKey = GameScreen.translateKey(keyCode);

        try {
            this.game.onKeyReleased(translateKey);
        }
        catch (Exception ex) {}
    }

	public final boolean keyChar(char key, int status, int time) {
		 return false;
	}

	/**
	 * Returning true consumes the key; the two raw codes tested here return false so the system
	 * also handles them.
	 */
	public final boolean keyDown(int keycode, int time) {
        keyPressed(mapKeyCode(keycode));
        if(keycode == 1114112 || keycode == 1179648)
        {        	
        	return false;
        }
        return true;
	}

	/**
	 * Repeats are not forwarded to the game and the event is never consumed.
	 */
	public final boolean keyRepeat(int keycode, int time) {
        mapKeyCode(keycode);
        return false;
	}

	public final boolean keyStatus(int keycode, int time) {
		return false;
	}

	public final boolean keyUp(int keycode, int time) {
        keyReleased(mapKeyCode(keycode));
        return false;
	}

    /**
     * Keypad.map gives the character for the key; when that lies outside 1..127 and the key's
     * character is not on the keypad, the raw key code from Keypad.key is used instead. Any
     * exception yields 0.
     */
    private static int mapKeyCode(final int n) {
        int key = 0;
        try {
            key = Keypad.map(n);
            if((key <= 0 || key > 127) && !Keypad.isOnKeypad((char)Keypad.key(n)))
                key = Keypad.key(n);
        }catch(Exception ex) {}

        return key;
    }

    protected final void pointerPressed(int n, int n2) { }

    protected final void pointerReleased(int n, int n2) { }

    protected final void pointerDragged(int n, int n2) { }

    /**
     * Removing the listener stops BlackBerry key events while the screen is hidden.
     */
    protected final void hideNotify() {
        try {
            Application.getApplication().removeKeyListener(this);
            this.game.onHide();
            running = false;
        }
        catch (Exception ex) {}
    }

    protected final void showNotify() {
        try {
            running = true;
            Application.getApplication().addKeyListener(this);
            this.game.onShow();
        }
        catch (Exception ex) {}
    }

    /**
     * The buffer is sized from getWidth and getHeight, and only the game is passed the new size.
     */
    protected final void sizeChanged(final int n, final int n2) {
    	this.backBuffer = Image.createImage(getWidth(),getHeight());
        this.backGraphics = backBuffer.getGraphics();
        this.game.onSizeChanged(n, n2);
    }

    /**
     * The usable area changes with full-screen mode, so the back buffer is rebuilt to match.
     */
    public final void setFullScreenMode(final boolean fullScreenMode) {
        super.setFullScreenMode(fullScreenMode);
        this.backBuffer = Image.createImage(getWidth(), getHeight());
        this.backGraphics = this.backBuffer.getGraphics();
    }

    /**
     * Stops any earlier task first so only one runs; the task then fires at once and every 45 ms,
     * with step 1 and interval 45.
     */
    public final void startTimer(final int interval) {
        if (this.timerTask != null) {
            this.stopTimer();
        }
        this.step = 1;
        this.interval = 45;
        this.running = true;
        this.timerTask = new GameCanvasRepaintTask(this);
        this.timer = new Timer();
        this.timer.schedule(this.timerTask, 0L, 45L);
    }

    /**
     * Cancels both the Timer and the task and clears running; calling it twice has no further
     * effect.
     */
    public final void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        if (this.timerTask != null) {
            this.timerTask.cancel();
        }
        this.running = false;
        this.timer = null;
    }

    public final void pause() {
        this.running = false;
    }

    public final int getHeight() {
        return super.getHeight();
    }

    /**
     * Maps key codes to negative codes, for example 1 to -1, 6 to -2, 8 to -8 and -8 to -5; any
     * other code passes through unchanged.
     */
    private static int translateKey(final int n) {
        int result = n;
        switch (n) {
            case -8: {
                result = -5;
                break;
            }
            case 1: {
                result = -1;
                break;
            }
            case 2: {
                result = -3;
                break;
            }
            case 5: {
                result = -4;
                break;
            }
            case 6: {
                result = -2;
                break;
            }
            case 8: {
                result = -8;
                break;
            }
            case 17: {
                result = -10;
                break;
            }
            case 18: {
                result = -11;
                break;
            }
            case 27: {
                result = -9;
                break;
            }
            case 4098: {
                result = -12;
                break;
            }
            default: {
                break;
            }
        }

        return result;
    }

    /**
     * Negative codes inside the table use its first name, for example -4 gives "right"; zero,
     * positive codes and codes of -13 or below go to the platform.
     */
    public final String getKeyName(final int n) {
        return (n >= 0 || -n >= GameScreen.KEY_NAMES.length) ? super.getKeyName(n) : GameScreen.KEY_NAMES[-n][0];
    }

    /**
     * -12, -7, -6, -8, -9, -10 and -11 give 0 (no action); -1, -2, -3, -4 and -5 give Canvas.UP,
     * DOWN, LEFT, RIGHT and FIRE (1, 6, 2, 5, 8); other codes ask the platform.
     */
    public final int getGameAction(final int n) {
        int result;
        if (n == -12 || n == -7 || n == -6) {
            result = 0;
        }
        else {
            switch (n) {
                case -5: {
                    result = 8;
                    break;
                }
                case -9: {
                    result = 0;
                    break;
                }
                case -4: {
                    result = 5;
                    break;
                }
                case -10: {
                    result = 0;
                    break;
                }
                case -11: {
                    result = 0;
                    break;
                }
                case -8: {
                    result = 0;
                    break;
                }
                case -3: {
                    result = 2;
                    break;
                }
                case -2: {
                    result = 6;
                    break;
                }
                case -1: {
                    result = 1;
                    break;
                }
                default: {
                    result = super.getGameAction(n);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * These static accessors let other classes in the package read the private state.
     */
    static boolean isRunning(final GameScreen gameScreen) {
        return gameScreen.running;
    }

    static int getStep(final GameScreen gameScreen) {
        return gameScreen.step;
    }

    static int getInterval(final GameScreen gameScreen) {
        return gameScreen.interval;
    }

    static GameBase getGame(final GameScreen gameScreen) {
        return gameScreen.game;
    }
}
