package com.CytaVo;

/**
 * Lightweight object state holder: backdrop animation plus counters and transform values.
 */
public abstract class BaseObject {
    public FrameRenderer backdrop = new FrameRenderer();
    public int layer;
    public int pivotX;
    public int pivotY;
    public int speedX;
    public int speedY;
    public int angle;
    public int extra;
    public int tint;
    public int startTick;
    public int elapsed;
    public int phase;
    public int repeat;
    public int targetIndex;
    public int lastFrame;
    public int nextFrame;
    public int hits;
    public int delay;

    /**
     * init() is overridable and runs before any subclass field initializers.
     */
    public BaseObject() {
        init();
    }

    public void init() {
        layer = 1;
        pivotX = 0;
        pivotY = 0;
        speedX = 0;
        speedY = 0;
        angle = 0;
        tint = 0;
        // init resets the backdrop with -65536, while clearState uses 0.
        backdrop.reset(-65536);
    }

    public final void resetCounters() {
        startTick = 0;
        elapsed = 0;
        phase = 0;
        repeat = 0;
        targetIndex = -1;
        lastFrame = 0;
        nextFrame = 0;
        hits = 0;
        delay = 0;
    }

    /**
     * After this, backdrop is null, so init, clearState and getProgress would throw.
     */
    public void dispose() {
        backdrop.release();
        backdrop = null;
    }

    public void clearState() {
        backdrop.reset(0);
    }

    public int getProgress() {
        // Layer bits 2 or 4 skip the step. The return value is always 0.
        if ((layer & 6) != 0) {
            return 0;
        } else {
            backdrop.step();
            return 0;
        }
    }
}
