/*
 * A full-screen Nokia canvas that passes paint, key, visibility and size events to a GameLogic.
 * Painting goes straight to the screen when the platform double-buffers; otherwise it goes into an
 * offscreen image that is then copied to the screen. startTimer starts a GameTimerTask every 90
 * ms, and the static accessors give package code read access to the visible flag, mode, frame time
 * and game.
 */
package com.CytaVo;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas3 extends FullCanvas {
    private GameLogic game;

    private boolean visible = false;

    private Timer timer;

    private TimerTask timerTask;

    private int frameTime;

    private int mode;

    private Image backBuffer;

    private Graphics backGraphics;

    /**
     * The first paint call returns without drawing and clears this flag.
     */
    private boolean skipFirstPaint;

    static {
        // Multi-tap characters for the keys 0 to 9.
        String[] keyMap = new String[]{" +\n0", ".,-?!'@:;/\\()\"1{}_%", "abcçàâáä\u00E62", "deféèêë3", "ghiîïí4", "jkl5", "mnoôóöñ6", "pqrsß7", "tuvùûúü8", "wxyz9"};
    }

    /**
     * The back buffer is created only without platform double buffering, sized to the canvas at
     * construction.
     */
    public GameCanvas3(GameLogic game) {
        this.skipFirstPaint = true;
        if (!this.isDoubleBuffered()) {
            this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
            this.backGraphics = this.backBuffer.getGraphics();
        }
        this.game = game;
    }

    public final void paint(Graphics g) {
        if (this.skipFirstPaint) {
            this.skipFirstPaint = false;
            return;
        }
        if (this.isDoubleBuffered()) {
            this.game.paint(g);
        } else {
            this.game.paint(this.backGraphics);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, and manipulation 0 applies no flip or
            // rotation.
            DirectUtils.getDirectGraphics(g).drawImage(this.backBuffer, 0, 0, 20, 0);
        }
    }

    /**
     * Any exception from the game is caught and dropped, so key handling never throws.
     */
    protected final void keyPressed(int keyCode) {
        try {
            this.game.keyPressed(keyCode);
            this.getGameAction(keyCode);
            return;
        } catch (Exception e) {
            return;
        }
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        try {
            this.game.keyReleased(keyCode);
            this.getGameAction(keyCode);
            return;
        } catch (Exception e) {
            return;
        }
    }

    protected final void pointerPressed(int x, int y) {
    }
 
    protected final void pointerReleased(int x, int y) {
    }  
 
    protected final void pointerDragged(int x, int y) {

    }
        
    /**
     * The game is paused before visible is cleared; if pause throws, visible stays true.
     */
    protected final void hideNotify() {
        try {
            this.game.pause();
            this.visible = false;
        } catch (Exception e) {
            return;
        }
    }

    protected final void showNotify() {
        try {
            this.visible = true;
            this.game.resume();
        } catch (Exception e) {
            return;
        }
    }

    protected final void sizeChanged(int width, int height) {
        this.game.sizeChanged(width, height);
    }

    public final void setFullScreenMode(boolean enabled) {
        super.setFullScreenMode(enabled);
    }

    /**
     * Any earlier task is stopped first. The task runs at once and then every 90 ms, and mode 1
     * and frameTime 90 are stored for the accessors.
     */
    public final void startTimer(int millisecondsDelay) {
        if (this.timerTask != null) {
            this.stopTimer();
        }
            this.mode = 1;
            this.frameTime = 90;
            this.visible = true;
            this.timerTask = new GameTimerTask(this);
            this.timer = new Timer();
            this.timer.schedule(this.timerTask, 0L, 90L);

    }

    /**
     * The timer and task are both cancelled and visible is cleared; timer is nulled, but timerTask
     * keeps its reference.
     */
    public final void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
        }

        if (this.timerTask       != null) {
            this.timerTask.cancel();
        }

        this.visible = false;
        this.timer = null;
    }

    public final int getHeight() {
        return super.getHeight();
    }

    static boolean isVisible(GameCanvas3 canvas) {
        return canvas.visible;
    }

    static int getMode(GameCanvas3 canvas) {
        return canvas.mode;
    }

    static int getFrameTime(GameCanvas3 canvas) {
        return canvas.frameTime;
    }

    static GameLogic getGame(GameCanvas3 canvas) {
        return canvas.game;
    }
}
