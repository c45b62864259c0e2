package com.CytaVo;

/**
 * Lightweight object state holder: frameRenderer animation plus counters and transform values.
 */
public abstract class BaseObject {
    public FrameRenderer frameRenderer = new FrameRenderer();
    public int stateFlags;
    public int velY;
    public int velX;
    public int thrust;
    public int rate;
    public int phase;
    public int shakeOffset;
    public int phaseTimer;
    public int posY;
    public int posX;
    public int spawnHeight;
    public int type;
    public int slot;
    public int active;
    public int spriteHandle;
    public int spriteSlot;
    public int index;
    // Set by GameEngine on the pursuer: turnRate is its turnToward step; nothing reads accel.
    public int accel;
    public int turnRate;

    /**
     * restart() is overridable and runs before any subclass field initializers.
     */
    public BaseObject() {
        restart();
    }

    public void restart() {
        stateFlags = 1;
        velY = 0;
        velX = 0;
        thrust = 0;
        rate = 0;
        phase = 0;
        phaseTimer = 0;
        // restart resets the frameRenderer with -65536, while resume uses 0.
        frameRenderer.reset(-65536);
    }

    public final void resetFields() {
        posY = 0;
        posX = 0;
        spawnHeight = 0;
        type = 0;
        slot = -1;
        active = 0;
        spriteHandle = 0;
        spriteSlot = 0;
        index = 0;
    }

    /**
     * After this, frameRenderer is null, so restart, resume and updateMovement would throw.
     */
    public void release() {
        frameRenderer.release();
        frameRenderer = null;
    }

    public void resume() {
        frameRenderer.reset(0);
    }

    public int updateMovement() {
        // Layer bits 2 or 4 skip the step. The return value is always 0.
        if ((stateFlags & 6) != 0) {
            return 0;
        } else {
            frameRenderer.update();
            return 0;
        }
    }
}
