/*
 * Runs one kind of game unit whose role is picked by `repeat`: 4 is the steered unit, 2 is an
 * obstacle that may move, fire or explode, and 3 is a pickup. `configure` must run first; it loads
 * the parameter row, converts positions to 8-bit fixed point and fills the static `GameWorld`
 * tables a role-4 unit relies on. Each frame, `update` advances animation, counters, the gauge,
 * the trail and turning. `getProgress` then moves the unit, and `handleCollision` tests a role-4
 * unit against another unit and applies effects. Almost all state shared between units lives in
 * static fields of `GameWorld` and `GameScene`.
 */
package com.CytaVo;

import javax.microedition.lcdui.Graphics;

public final class PlaneEntity extends BaseObject {
    /**
     * Motion sub-mode for role 2: `getProgress` handles 0, 1, 2, 3 and 6, and 5 makes `update`
     * spawn child units; `configure` shrinks some values for 1 and 5.
     */
    private int behavior;

    /**
     * Phase in 65536-per-turn units for behaviours 1 and 3; for behaviour 0 it instead accumulates
     * the distance travelled, which is compared against `range`.
     */
    private int angle2;

    /**
     * Distance limit or amplitude for role 2, shrinking reach for a descending pickup, and one
     * term of `scale` in `configure`.
     */
    private int range;

    /**
     * Per-frame speed or rotation step; `configure` doubles the raw parameter before any other
     * scaling.
     */
    private int turnRate;

    /**
     * Reload period for firing in role 2 (the `tint` countdown restarts from it); for a descending
     * pickup it is the growing approach step; for an obstacle it is also a push distance or script
     * id.
     */
    private int cooldown;

    /**
     * Fixed-point start position saved by `configure`, used as the anchor for behaviour 1
     * oscillation.
     */
    private int centerX;

    private int centerY;

    /**
     * Frames of sign-alternating `extra` offset still to apply; it is set to 2 when the gauge is
     * low or when a hit is absorbed.
     */
    private int shotsLeft;

    /**
     * Bitmask read from the definition tables; `handleCollision` gives the meaning of each bit for
     * the other unit.
     */
    int abilityFlags;

    /**
     * Heading that a role-4 unit turns toward by at most `GameWorld.pendingSpawn` per frame.
     */
    int targetHeading;

    /**
     * Current direction in 65536 units per full turn; it is shifted right by 8 to index the
     * 256-entry lookup table.
     */
    int heading;

    /**
     * Size factor where 256 is unscaled; box sizes and radii are multiplied by it and shifted
     * right by 8.
     */
    public int scale;

    public PlaneEntity() {
        resetCounters();
    }

    /**
     * Reads a parameter row by fixed index, converts it to internal units, then runs role-specific
     * setup. Degrees become 65536 units per turn: 90 gives 90*65536/360 = 16384.
     */
    public final void configure(int[] params) {
        this.repeat = params[0];
        this.delay = params[1];
        this.layer = params[3];
        this.elapsed = params[4];
        this.startTick = params[5];
        this.behavior = params[7];
        this.turnRate = params[8] << 1;
        this.cooldown = params[9];
        this.range = params[10];
        this.angle2 = params[11] * 256 * 256 / 360;
        this.heading = params[12] * 256 * 256 / 360;
        // Behaviours 1 and 5 keep 40% of their reach; for example, range 100 becomes 40. Behaviour
        // 5 also keeps 40% of its speed.
        switch (this.behavior) {
        case 1:
            this.range = this.range * 40 / 100;
            break;
        case 5:
            this.range = this.range * 40 / 100;
            this.turnRate = this.turnRate * 40 / 100;
            break;
        }
        // Sets a minimum reload period for firing units; this is the number that `update` counts
        // down in steps of 2.
        if (this.behavior == 5 && this.cooldown < 22)
            this.cooldown = 22;
        // The lookup entry at the `angle2` index is multiplied by `range` and shifted right by 16,
        // then added to the base of 256. This only survives for role 2, because of the reset
        // below.
        this.scale = 256 + (range * GameEngine.lookupA[Math.abs(angle2 >> 8) & 255] >> 16);
        this.targetHeading = angle2;
        // The loops in `update` and `handleCollision` only consider units whose `lastFrame` is 1;
        // pickups that are collected are set back to 0.
        this.lastFrame = 1;
        // Sets bits 1 and 8 together. Both are cleared together with the mask 0xFFFFFFF6 when a
        // unit is exploding or collected.
        this.layer |= 9;
        this.hits = nextFrame;
        this.backdrop.data = (byte[]) GameScene.slotObjects[GameWorld.resourceIds[this.hits]];
        // Starting animation frame; the default branch may replace it before `checkFrame` applies
        // it at the end.
        int frame = params[2];
        this.abilityFlags = 0;
        if (this.repeat != 2)
            this.scale = 256;
        this.angle = 0;
        // Java matches case labels regardless of their order, so case 4 is still reached even
        // though it follows `default`; each branch ends with `break`.
        switch (this.repeat) {
        case 3:
            // Pickups shift their position into fixed point, and take their flags from the same
            // five-int `type3Defs` row that `applyWeapon` reads.
            phase = 0;
            this.abilityFlags = GameWorld.type3Defs[this.delay * 5 + 4];
            this.elapsed <<= 8;
            this.startTick <<= 8;
            break;
        case 5:
            // Role 5 leaves its position unshifted.
            break;
        default:
            if (behavior == 3 && this.delay == 10) {
                frame = 1320;
            } else if (this.scale > 256 && this.delay == 10)
                frame = 1320;
            // Obstacles read flags and phase from a four-int `atlasDefs` row. They also store
            // their shifted start as the oscillation anchor.
            this.abilityFlags = GameWorld.atlasDefs[(delay << 2) + 2];
            phase = GameWorld.atlasDefs[(delay << 2) + 3];
            this.centerX = this.elapsed <<= 8;
            this.centerY = this.startTick <<= 8;
            break;
        case 4:
            // A role-4 unit ignores the parameter position: it starts at `elapsed` 30720, and
            // `startTick` is 40960 plus 10240 for each `targetIndex` step.
            targetHeading = 0;
            GameWorld.oScrollFrac = speedY = 2867;
            phase = 1044;
            elapsed = 30720;
            startTick = 40960 + 10240 * targetIndex;
            // Each `targetIndex` owns a block of 128 ints in `slotFlags`, that is, 32 trail
            // entries of four ints (two points).
            int off = targetIndex << 5 << 2;
            // The conditional works out to the absolute value of the heading index, and the next
            // line's index to the absolute value of index+128. Both offsets are added to
            // `startTick`.
            int rx = startTick + (512 * GameEngine.lookupA[(64 - ((heading >> 8) + 64) < 0 ? (heading >> 8) + 64 - 64 : 64 - ((heading >> 8) + 64)) & 255] >> 16);
            int ry = startTick + (512 * GameEngine.lookupA[(64 - ((heading >> 8) + 192) < 0 ? (heading >> 8) + 192 - 64 : 64 - ((heading >> 8) + 192)) & 255] >> 16);
            // Fills all 32 trail entries with the same point pair, so the trail starts collapsed.
            for (int i = off; i < (targetIndex + 1) << 5 << 2; i += 4) {
                GameWorld.slotFlags[i] = 0;
                GameWorld.slotFlags[i + 1] = rx;
                GameWorld.slotFlags[i + 2] = 0;
                GameWorld.slotFlags[i + 3] = ry;
            }
            // A nine-int `spriteDefs` row for this `delay` selects rows of `rowData`, which yield
            // the turn limit `pendingSpawn` and half-size `spawnCount` (both shifted into fixed
            // point), the acceleration `scoreDelta` and the gauge capacity `gaugeMax`.
            GameWorld.pendingSpawn = GameWorld.spriteDefs[(off = delay * 9) + 4];
            GameWorld.spawnCount = GameWorld.spriteDefs[off + 2];
            GameWorld.scoreDelta = GameWorld.spriteDefs[off + 3];
            GameWorld.gaugeMax = GameWorld.spriteDefs[off + 5];
            GameWorld.pendingSpawn = GameWorld.rowData[GameWorld.pendingSpawn << 2] << 8;
            GameWorld.scoreDelta = GameWorld.rowData[(GameWorld.scoreDelta << 2) + 1];
            GameWorld.spawnCount = GameWorld.rowData[(GameWorld.spawnCount << 2) + 2] << 8;
            GameWorld.gaugeMax = GameWorld.rowData[(GameWorld.gaugeMax << 2) + 3];
            // The gauge is refilled to capacity only when `altitudeOffset` is 0 or `continuesLeft`
            // is 3; otherwise it keeps its value.
            if (GameWorld.altitudeOffset == 0 || GameWorld.continuesLeft == 3)
                GameWorld.gaugeValue = GameWorld.gaugeMax;
            // Only the unit in slot 0 resets the camera.
            if (GameWorld.units[0] == this) {
                GameWorld.camLeftBound = 0;
                GameWorld.ambientLevel = 0;
                GameWorld.camBias = -120;
                GameWorld.camTargetX = GameWorld.units[0].elapsed + GameWorld.camOffsetX;
                GameWorld.camTargetY = GameWorld.units[0].startTick + GameWorld.camOffsetY;
                // With `curveIndex` 2, the first branch is the one taken, giving camera angle 0
                // and zero offsets.
                GameWorld.curveIndex = 2;
                if ((GameWorld.curveIndex & 2) != 0) {
                    GameWorld.cameraAngle = 0;
                    GameWorld.camX = (GameWorld.camOffsetX = 0);
                    GameWorld.camY = (GameWorld.camOffsetY = 0);
                } else if ((GameWorld.curveIndex & 1) != 0) {
                    GameWorld.cameraAngle = 192;
                    GameWorld.camX = (GameWorld.camOffsetX = 0);
                    GameWorld.camY = (GameWorld.camOffsetY = 0);
                } else {
                    GameWorld.cameraAngle = 64;
                    GameWorld.camX = (GameWorld.camOffsetX = 0);
                    GameWorld.camY = (GameWorld.camOffsetY = 0);
                }
                GameWorld.updateCameraTarget(true);
            }
            break;
        }
        // Applies the start frame after every branch has had a chance to change it.
        this.backdrop.checkFrame(frame);
    }

    public final void dispose() {
        super.dispose();
    }

    public final void clearState() {
        super.clearState();
    }

    public final void init() {
        super.init();
        resetCounters();
    }

    /**
     * Only advances the animation. Some paths call it twice in one frame, which advances the
     * animation two steps.
     */
    private void clearBuffers() {
        backdrop.step();
    }

    /**
     * Per-frame logic by role. Layer bit 2 suspends all of it, and `getProgress` makes the same
     * check.
     */
    public final void update() {
        if ((layer & 2) != 0)
            return;
        switch (repeat) {
        // A pickup in state 4 (set by `beginDescent`) closes in on unit 0. Its radius shrinks by a
        // step that grows 336 per frame: starting at 10240 with step 0, the radius goes 10240,
        // 9904, 9232, and is floored at 0.
        case 3:
            clearBuffers();
            if (angle == 4) {
                range -= cooldown;
                cooldown += 336;
                if (range < 0)
                    range = 0;
                // Re-aims each frame from unit 0 toward the pickup, so it stays on the line
                // through both as the radius shrinks.
                this.targetHeading = GameEngine.angleOf(elapsed - GameWorld.units[0].elapsed, startTick - GameWorld.units[0].startTick) << 8;
                this.elapsed = GameWorld.units[0].elapsed + (range * GameEngine.lookupA[Math.abs(targetHeading >> 8) & 255] >> 16);
                this.startTick = GameWorld.units[0].startTick + (range * GameEngine.lookupA[Math.abs(64 - (targetHeading >> 8)) & 255] >> 16);
            }
            return;
        case 2:
            clearBuffers();
            // While `cooldown` is non-zero, `tint` drops by 2 and firing happens when it goes
            // negative. With `cooldown` 22 that is every 12 frames (22, 20, …, 0, -2).
            boolean doFire = false;
            if (this.cooldown != 0) {
                this.tint -= 2;
                if (this.tint < 0) {
                    this.tint = this.cooldown;
                    doFire = true;
                }
            }
            if (doFire) {
                if (this.delay == 27)
                    this.backdrop.seekFrame(0);
                // Behaviour 5 spawns a child at its own pixel position. Only when a slot is found
                // does it copy the fields that make the child fly straight (behaviour 0, `angle2`
                // 0) at the parent's speed, range and heading.
                if (this.behavior == 5) {
                    int x = this.elapsed >> 8;
                    int y = this.startTick >> 8;
                    int slot = GameWorld.findFreeUnitSlot();
                    GameWorld.initUnit(slot, GameWorld.atlasDefs[24], x, y, 2, 6, null, -1);
                    if (slot != -1) {
                        GameWorld.units[slot].behavior = 0;
                        GameWorld.units[slot].turnRate = this.turnRate;
                        GameWorld.units[slot].range = this.range;
                        GameWorld.units[slot].angle2 = 0;
                        GameWorld.units[slot].heading = this.heading;
                    }
                }
            }
            switch (this.angle) {
            case 0:
                break;
            // State 1, set by `explode`, counts `tint` down from 30 (the countdown above may also
            // subtract) and then moves to state 2. While the state lasts, bits 1 and 8 stay
            // cleared.
            case 1:
                this.tint--;
                if (this.tint <= 0)
                    this.angle = 2;
                this.layer &= 0xFFFFFFF6;
                break;
            }
            break;
        case 4:
            // Half-width of the trail ribbon: 512 plus half of `spawnCount`, scaled by `scale`.
            int w = (512 + (GameWorld.spawnCount >> 1)) * scale >> 8;
            int off = (targetIndex << 5 << 2);
            // Midpoint of the second trail entry, which is the last sample stored before the head.
            int ox = GameWorld.slotFlags[off + 4] + GameWorld.slotFlags[off + 6] >> 1;
            int oy = GameWorld.slotFlags[off + 5] + GameWorld.slotFlags[off + 7] >> 1;
            // Two points at distance `w`, on either side of the heading, a quarter turn (64 index
            // steps) each way.
            int lx = w * GameEngine.lookupA[Math.abs((heading >> 8) + 64) & 255] >> 16;
            int ly = w * GameEngine.lookupA[Math.abs(64 - ((heading >> 8) + 64)) & 255] >> 16;
            int rx = w * GameEngine.lookupA[Math.abs((heading >> 8) + 192) & 255] >> 16;
            int ry = w * GameEngine.lookupA[Math.abs(64 - ((heading >> 8) + 192)) & 255] >> 16;
            int distToCenter = GameEngine.squaredDistance(0, 0, elapsed - ox >> 8, startTick - oy >> 8);
            // A new head entry is stored and the block is shifted only when the unit has moved
            // past the 1024 threshold from the previous sample. Otherwise only the head is
            // overwritten, just below.
            if (distToCenter > 1024) {
                GameWorld.slotFlags[off] = elapsed + lx;
                GameWorld.slotFlags[off + 1] = startTick + ly;
                GameWorld.slotFlags[off + 2] = elapsed + rx;
                GameWorld.slotFlags[off + 3] = startTick + ry;
                for (int i = 0; i < 4; i++)
                    GameScene.shiftIntArray(GameWorld.slotFlags, (targetIndex + 1) << 5 << 2, targetIndex << 5 << 2);
            }
            GameWorld.slotFlags[off] = elapsed + lx;
            GameWorld.slotFlags[off + 1] = startTick + ly;
            GameWorld.slotFlags[off + 2] = elapsed + rx;
            GameWorld.slotFlags[off + 3] = startTick + ry;
            // pull each pair of trail points towards each other
            for (int i = off; i < (targetIndex + 1) << 5 << 2; i += 4) {
                int dx = GameWorld.slotFlags[i] - GameWorld.slotFlags[i + 2];
                int dy = GameWorld.slotFlags[i + 1] - GameWorld.slotFlags[i + 3];
                int mx = dx / (1 + Math.abs(6 * (dx >> 8)));
                int my = dy / (1 + Math.abs(6 * (dy >> 8)));
                GameWorld.slotFlags[i] += mx;
                GameWorld.slotFlags[i + 1] += my;
                GameWorld.slotFlags[i + 2] -= mx;
                GameWorld.slotFlags[i + 3] -= my;
            }
            // Bit 4096 (set by an obstacle hit in `handleCollision`) queues a sound and, every
            // fourth frame, emits a particle at the backdrop offset. The offset is packed with x
            // in the high 16 bits and y in the low 16 bits.
            if ((layer & 4096) != 0) {
                GameScene.queuedSound = 2;
                if ((GameScene.frameCounter & 3) == 0) {
                    int lx2 = backdrop.getPackedOffset(0) >> 16;
                    int ly2 = (short) backdrop.getPackedOffset(0);
                    GameWorld.spawnParticle(elapsed + (lx2 << 8), startTick + (ly2 << 8), 4096, 2, 0, 0, 0, 1536, 0, 11, 0, heading >> 8);
                }
            }
            switch (angle) {
            // State 0 is the normal running state: it ticks down the effect timers that
            // `applyWeapon` starts, and drains or refills the gauge.
            case 0:
                {
                    if (GameWorld.enemyCount > 0)
                        GameWorld.enemyCount--;
                    if (GameWorld.bulletsFired > 0)
                        GameWorld.bulletsFired--;
                    if (GameWorld.waveTimer > 0)
                        GameWorld.waveTimer--;
                    if (GameWorld.lootCount > 0) {
                        // Halves the distance to 128 each frame (256, 192, 160, …), and jumps back
                        // to 256 when the loot timer runs out.
                        scale = scale + 128 >> 1;
                        if (--GameWorld.lootCount == 0)
                            scale = 256;
                    }
                    if (GameWorld.killCount > 0) {
                        GameWorld.killCount--;
                        if ((GameScene.frameCounter & 3) == 0)
                            GameWorld.spawnParticle(elapsed, startTick, GameScene.randomRange(0, 1024) - 512, 0, 0, 0, 0, 1536, 0, 11, 0, 0);
                    }
                    // Moves pending `distanceDelta` into `distance`: ten at a time every 8 frames
                    // when at least 10 are pending and the particle count allows it, otherwise one
                    // every 2 frames. If blocked, it is retried on the next frame because
                    // `activeCount` stays at or below 0.
                    if (--GameWorld.activeCount <= 0)
                        if (GameWorld.distanceDelta >= 10) {
                            if (GameWorld.particleCounts[1] <= 100) {
                                GameWorld.activeCount = 8;
                                for (int i = 0; i < 10; i++)
                                    transferAmmo();
                            }
                        } else if (GameWorld.distanceDelta > 0) {
                            GameWorld.activeCount = 2;
                            transferAmmo();
                        }
                    if (!GameWorld.levelLoaded) {
                        // Per-frame effect of the active power-up. 9 eases `scale` toward 768
                        // (256, 512, 640, …); 15 pins x at `camLeftBound+spawnCount`, shifting the
                        // bound and unit 1 by the difference, and zeroes the timer so it ends this
                        // frame.
                        switch (GameWorld.targetIndex) {
                        case 9:
                            this.scale = this.scale + 768 >> 1;
                            break;
                        case 13:
                            this.startTick += (320 - (GameWorld.spawnCount >> 8) * 10) << 1;
                            break;
                        case 14:
                            if ((GameScene.frameCounter & 3) == 0 && GameScene.randomRange(0, 3) == 0)
                                this.layer ^= 1;
                            break;
                        case 15:
                            int xx = this.elapsed - (GameWorld.camLeftBound + GameWorld.spawnCount);
                            this.elapsed = GameWorld.camLeftBound + GameWorld.spawnCount;
                            GameWorld.camLeftBound -= xx;
                            if (GameWorld.triggerSlot != -1)
                                GameWorld.units[1].elapsed -= xx;
                            GameWorld.tickCounter = 0;
                            break;
                        }
                        // Every power-up except 14, which toggles bit 1 at random, keeps bit 1
                        // set.
                        if (GameWorld.targetIndex != 14)
                            this.layer |= 1;
                        // When the power-up timer expires, resets the `pointCache` entries counted
                        // by the frame byte, restores `scale` after power-up 9, and clears
                        // `targetIndex`.
                        if (GameWorld.tickCounter <= 0) {
                            int n = this.backdrop.data[this.backdrop.frameAddr + 1] & 255;
                            for (int i = 0, j = 0; i < n; i++, j += 4) {
                                this.backdrop.pointCache[j] = -1;
                                this.backdrop.pointCache[j + 1] = -1;
                                this.backdrop.pointCache[j + 2] = -1;
                                this.backdrop.pointCache[j + 3] = -1;
                            }
                            GameWorld.tickCounter = 0;
                            if (GameWorld.targetIndex == 9)
                                this.scale = 256;
                            GameWorld.targetIndex = -1;
                        } else {
                            if ((this.layer & 1) != 0 && (GameScene.frameCounter & 1) == 0) {
                                GameWorld.spawnParticle(elapsed, startTick, GameScene.randomRange(0, 1024) - 512, 35, GameScene.randomRange(0, 16384) - 8192, -GameScene.randomRange(8192, 32768), 0, 1536, 0, 11, 0, 0);
                            }
                            GameWorld.tickCounter--;
                        }
                        // Gauge per frame: a refill of `gaugeMax`/100 while `cameraYOffset` lasts,
                        // otherwise a drain of 100 under bit 4096; then 240 under bit 32768 or
                        // else 4; then always 6. With no bits set the net is −10 per frame, and
                        // each extra drain grows by 10 when `altitudeOffset` is 0.
                        if (GameWorld.cameraYOffset > 0) {
                            GameWorld.cameraYOffset--;
                            GameWorld.gaugeValue += GameWorld.gaugeMax / 100;
                        } else if ((this.layer & 4096) != 0) {
                            GameWorld.gaugeValue -= 100;
                            if (GameWorld.altitudeOffset == 0)
                                GameWorld.gaugeValue -= 10;
                        }
                        if ((this.layer & 32768) != 0) {
                            GameWorld.gaugeValue -= 240;
                            if (GameWorld.altitudeOffset == 0)
                                GameWorld.gaugeValue -= 10;
                        } else {
                            GameWorld.gaugeValue -= 4;
                        }
                        GameWorld.gaugeValue -= 6;
                        if (GameWorld.gaugeValue >= GameWorld.gaugeMax)
                            GameWorld.gaugeValue = GameWorld.gaugeMax;
                        // At a quarter of capacity or below, `shotsLeft` is set to 2 every frame,
                        // so `extra` keeps alternating between 512 and −512.
                        if (GameWorld.gaugeValue <= GameWorld.gaugeMax / 4)
                            this.shotsLeft = 2;
                        if (this.shotsLeft > 0) {
                            this.extra = -this.extra;
                            if (this.extra > 0)
                                this.extra = this.shotsLeft << 8;
                            else
                                this.extra = -this.shotsLeft << 8;
                            this.shotsLeft--;
                        }
                        // An empty gauge moves to state 1, where the next frames force
                        // `targetHeading` to 8192.
                        if (GameWorld.gaugeValue <= 0) {
                            GameWorld.gaugeValue = 0;
                            this.angle = 1;
                        }
                        GameWorld.warningFlash = false;
                        // This `break` leaves `switch (angle)`, so `warningFlash` stays false. The
                        // flash is only raised under bit 4096, at half capacity or below, or when
                        // `triggerSlot` is 0.
                        if ((this.layer & 4096) == 0 && GameWorld.gaugeValue > GameWorld.gaugeMax >> 1 && GameWorld.triggerSlot != 0)
                            break;
                        if (GameWorld.gaugeValue <= GameWorld.gaugeMax >> 1 && (GameScene.frameCounter & 31) == 0) {
                            GameWorld.spawnParticle(elapsed, startTick, 1024, 45, 0, 0, 0, 1536, 0, 11, 0, heading >> 8);
                        }
                        GameWorld.warningFlash = true;
                    }
                    break;
                }
            case 1:
                targetHeading = 8192;
                break;
            }
            // Bit 32768 blocks turning entirely and advances the animation a second time.
            if ((layer & 32768) != 0) {
                clearBuffers();
                return;
            }
            int maxDelta = GameWorld.pendingSpawn;
            if ((layer & 4096) != 0)
                GameWorld.comboCount = 0;
            // `d0` and `d1` are the two ways round the circle, wrapped into 0..65535. For heading
            // 1000 and target 64000, `d0` is 63000 and `d1` is 2536, so the heading decreases by
            // at most `maxDelta`. `comboCount` sums the signed turning.
            if (heading != targetHeading) {
                GameWorld.reserveCount = 6;
                int d0 = targetHeading - heading, d1 = heading - targetHeading;
                if (d0 < 0)
                    d0 += 65536;
                if (d1 < 0)
                    d1 += 65536;
                if (d0 < d1) {
                    if (d0 < maxDelta) {
                        GameWorld.comboCount += d0;
                        heading = targetHeading;
                    } else {
                        heading += maxDelta;
                        GameWorld.comboCount += maxDelta;
                    }
                } else if (d1 < maxDelta) {
                    GameWorld.comboCount -= d1;
                    heading = targetHeading;
                } else {
                    heading -= maxDelta;
                    GameWorld.comboCount -= maxDelta;
                }
                // Turning almost a full circle (more than 61696) in one direction without pausing
                // sets off a sweep a quarter turn to that side. The reach `step` derives from the
                // turn limit and `oScrollFrac`.
                if (GameWorld.comboCount > 65536 - 3840 || GameWorld.comboCount < -(65536 - 3840)) {
                    int step = 65536 / GameWorld.pendingSpawn * GameWorld.oScrollFrac / 804 << 8;
                    int goodHeading = GameWorld.comboCount < 0 ? heading - 16384 : heading + 16384;
                    goodHeading = GameScene.clampPacked(goodHeading);
                    if (GameWorld.units[0] == this) {
                        GameWorld.notifyScriptHit(0);
                        GameWorld.advanceDelay(0);
                    }
                    int badX = elapsed + (step * GameEngine.lookupA[Math.abs(goodHeading >> 8) & 255] >> 16);
                    int badY = startTick + (step * GameEngine.lookupA[Math.abs(64 - (goodHeading >> 8)) & 255] >> 16);
                    GameWorld.spawnParticle(badX, badY, 1024, 22, 0, 0, 0, 0, 0, 11, 0, 0);
                    // Starts any active pickup (bit 1 set, ability bit 1 clear, role 3) within
                    // `step` of the sweep point descending toward unit 0.
                    for (int i = 4; i <= GameWorld.lastUnitIndex; i++)
                        if (GameWorld.units[i].lastFrame == 1 && (GameWorld.units[i].layer & 1) != 0 && (GameWorld.units[i].abilityFlags & 1) == 0) {
                            if (GameWorld.units[i].repeat != 3) {
                                continue;
                            }
                            if (!GameWorld.units[i].overlapsTarget(null, step, badX, badY)) {
                                continue;
                            }
                            GameWorld.units[i].beginDescent();
                            GameWorld.notifyScriptHit(4);
                        }
                    GameWorld.comboCount = 0;
                }
            } else if (GameWorld.reserveCount < 0)
                GameWorld.comboCount = 0;
            else
                GameWorld.reserveCount--;
            heading = GameScene.clampPacked(heading);
            // Picks the sprite frame: 33 for power-up 9, 32 while the loot timer runs, otherwise
            // one of 32 heading frames. For example, heading 16384 gives 64/8 = frame 8.
            if (GameWorld.targetIndex == 9 && GameWorld.lootCount == 0) {
                this.backdrop.seekFrame(33);
            } else if (GameWorld.lootCount > 0 && GameWorld.targetIndex != 9) {
                this.backdrop.seekFrame(32);
            } else
                this.backdrop.seekFrame((heading >> 8) / 8);
        }
    }

    /**
     * Enters state 4, which `update` handles for role 3, starting from the current distance to
     * unit 0 (pixels shifted back into fixed point) with an approach step of 0.
     */
    private void beginDescent() {
        angle = 4;
        range = GameEngine.distance(GameWorld.units[0].elapsed - elapsed >> 8, GameWorld.units[0].startTick - startTick >> 8) << 8;
        cooldown = 0;
    }

    /**
     * Spends one unit of `GameWorld.distance` per particle. If the count runs out mid-burst it
     * returns false, after spawning whatever it could.
     */
    public final boolean fireBurst(int burstSize) {
        for (int i = 0; i < burstSize; i++) {
            if (GameWorld.distance == 0)
                return false;
            GameWorld.distance--;
            // The random value is scaled to 40% and doubled; for example, a raw value of 1000
            // gives (1000−500)*40/100*2 = 400.
            int vx = (GameScene.randomRange(0, 2000) - 500) * 40 / 100 << 1;
            int vy = -GameScene.randomRange(0, 2000) * 40 / 100 << 1;
            GameWorld.spawnParticle(elapsed, startTick, 1024000, 33, vx, vy, 0, 0, 0, 11, 50, 0);
        }
        return true;
    }

    /**
     * Moves one unit from pending `distanceDelta` to `distance`; only unit 0 reports it.
     */
    private void transferAmmo() {
        GameWorld.distanceDelta--;
        GameWorld.distance++;
        if (GameWorld.units[0] == this)
            GameWorld.notifyScriptHit(1);
    }

    static void spawnDebris(int x, int y, int number, int particleType, int particleFlags) {
        for (int i = 0; i < number; i++)
            GameWorld.spawnParticle(x, y, GameScene.randomRange(0, 1024) - 512, particleType, GameScene.randomRange(0, 16384) - 8192, GameScene.randomRange(0, 16384) - 8192, 0, 1536, 13107, particleFlags, 0, 0);
    }

    /**
     * Emits one particle at the world centre of each collision box: the sum of the two corner
     * coordinates, each offset by position, halved.
     */
    private void spawnShapeEffects(int particleType) {
        int frameType = Sprite.getFrameType(backdrop);
        for (int f = 0; f < frameType; f++) {
            backdrop.readTransform(f, GameWorld.spriteParams, 0);
            int x0 = GameWorld.spriteParams[0];
            int y0 = GameWorld.spriteParams[1];
            int x1 = GameWorld.spriteParams[2];
            int y1 = GameWorld.spriteParams[3];
            GameWorld.spawnParticle(x0 + elapsed + (x1 + elapsed) >> 1, y0 + startTick + (y1 + startTick) >> 1, -512, particleType, 0, 0, 0, 1536, 0, 0, 0, 0);
        }
    }

    /**
     * Scatters particles at random points inside the backdrop's coordinate box, offset by
     * position, with random velocities.
     */
    private void spawnSparks(int count, int particleType) {
        for (int j = 0; j < count; j++) {
            int x = elapsed + GameScene.randomRange(backdrop.coords[0], backdrop.coords[2]);
            int y = startTick + GameScene.randomRange(backdrop.coords[1], backdrop.coords[3]);
            int vx = GameScene.randomRange(0, 16384) - 8192;
            int vy = GameScene.randomRange(0, 16384) - 8192;
            int vz = GameScene.randomRange(0, 16384) - 8192;
            int lt = GameScene.randomRange(0, 1024) - 512;
            GameWorld.spawnParticle(x, y, lt, particleType, vx, vy, vz, 1536, 0, 0, 0, 0);
        }
    }

    /**
     * Moves the unit for one frame and always returns 0. Layer bit 2 freezes it.
     */
    public final int getProgress() {
        if ((layer & 2) != 0)
            return 0;
        switch (repeat) {
        case 4:
            // `speedY` is rebuilt each frame as the speed cap. `speedX` grows by `scoreDelta` and
            // is then held at or below `oScrollFrac`.
            speedY = 2867;
            if ((layer & 32768) == 0) {
                speedX += GameWorld.scoreDelta;
                int targetFrac = 460, slowdown = 128;
                speedY = 2867;
                // Under bit 4096 (unless the gauge is empty), the target speed drops to 1228 and
                // `oScrollFrac` falls by 640 per frame instead of 128.
                if ((layer & 4096) != 0 && this.angle != 1) {
                    targetFrac = 1228;
                    slowdown = 640;
                    speedY = 1228;
                }
                if (GameWorld.bulletsFired > 0)
                    speedY += 2969;
                // Bit 8192, set by a near miss in `handleCollision`, adds a one-time boost once
                // `speedX` reaches 672 and is then cleared.
                if ((layer & 8192) != 0 && speedX >= 672) {
                    if (GameWorld.units[0] == this)
                        GameWorld.notifyScriptHit(2);
                    layer &= 0xFFFFDFFF;
                    speedY += 1843;
                }
                speedY += GameWorld.scoreDelta;
                if (speedY > 6963)
                    speedY = 6963;
                if (speedX > GameWorld.oScrollFrac)
                    speedX = GameWorld.oScrollFrac;
                // Power-up 10 occasionally jumps all three speeds to one random value. Otherwise
                // `oScrollFrac` eases toward `speedY`: from 6963 down to 2867 at 128 per frame
                // takes 32 frames.
                if (GameWorld.targetIndex == 10) {
                    if (GameScene.randomRange(0, 8) == 0) {
                        speedY = GameScene.randomRange(1228, 6963);
                        GameWorld.oScrollFrac = speedX = speedY;
                    }
                } else {
                    if (GameWorld.oScrollFrac < speedY) {
                        GameWorld.oScrollFrac += GameWorld.scoreDelta;
                        if (GameWorld.oScrollFrac > speedY)
                            GameWorld.oScrollFrac = speedY;
                    } else if (GameWorld.oScrollFrac > speedY) {
                        GameWorld.oScrollFrac -= slowdown;
                        if (GameWorld.oScrollFrac < speedY)
                            GameWorld.oScrollFrac = speedY;
                    }
                }
                // Bit 16384 spins the heading at random and leaves the velocity unchanged.
                // Otherwise the velocity is damped by `fixedRatio`, then pushed along the heading
                // by `speedX`.
                if ((layer & 16384) != 0) {
                    heading = GameScene.randomRange(0, 65536);
                } else {
                    pivotY = GameEngine.fixedRatio(pivotY, targetFrac + (GameWorld.spawnCount >> 8));
                    pivotX = GameEngine.fixedRatio(pivotX, targetFrac + (GameWorld.spawnCount >> 8));
                    pivotY += speedX * GameEngine.lookupA[Math.abs(heading >> 8) & 255] >> 16;
                    pivotX += speedX * GameEngine.lookupA[Math.abs(64 - (heading >> 8)) & 255] >> 16;
                }
                // If the velocity length exceeds `oScrollFrac`, it is replaced by exactly
                // `oScrollFrac` along the heading.
                if (GameEngine.distance(pivotY >> 8, pivotX >> 8) << 8 > GameWorld.oScrollFrac) {
                    pivotY = GameWorld.oScrollFrac * GameEngine.lookupA[Math.abs(heading >> 8) & 255] >> 16;
                    pivotX = GameWorld.oScrollFrac * GameEngine.lookupA[Math.abs(64 - (heading >> 8)) & 255] >> 16;
                }
                elapsed += pivotY;
                startTick += pivotX;
            }
            switch (this.angle) {
            case 0:
            case 2:
                // Keeps unit 0 at least `spawnCount` inside the level area. The level table row is
                // 26 ints; entries 10 and 12 give the horizontal start and width, and entry 5 the
                // height, all in pixels.
                if (GameWorld.units[0] == this) {
                    if (elapsed - GameWorld.spawnCount < GameScene.spriteData[GameWorld.currentLevelIndex * 26 + 10] << 8)
                        elapsed = GameWorld.spawnCount + (GameScene.spriteData[GameWorld.currentLevelIndex * 26 + 10] << 8);

                    if (elapsed + GameWorld.spawnCount > (GameScene.spriteData[GameWorld.currentLevelIndex * 26 + 10] << 8) + (GameScene.spriteData[GameWorld.currentLevelIndex * 26 + 12] << 8))
                        elapsed = (GameScene.spriteData[GameWorld.currentLevelIndex * 26 + 10] << 8) + (GameScene.spriteData[GameWorld.currentLevelIndex * 26 + 12] << 8) - GameWorld.spawnCount;

                    if (startTick - GameWorld.spawnCount < 0)
                        startTick = 0 + GameWorld.spawnCount;
                    else {
                        if (startTick + GameWorld.spawnCount > GameScene.spriteData[GameWorld.currentLevelIndex * 26 + 5] << 8) {
                            startTick = (GameScene.spriteData[GameWorld.currentLevelIndex * 26 + 5] << 8) - GameWorld.spawnCount;
                        }
                    }
                }
                break;
            // With the gauge empty, the unit leaves the bottom edge, drops one burst and moves to
            // state 2.
            case 1:
                if (startTick + GameWorld.spawnCount > GameScene.spriteData[GameWorld.currentLevelIndex * 26 + 5] << 8) {
                    fireBurst(1);
                    this.angle = 2;
                }
                break;
            }
            // Whole-screen column that unit 0 is in; for example, x 76800 is pixel 300, which is
            // column 1 on a 240-wide screen.
            GameWorld.spawnTimer = (elapsed >> 8) / GameScene.screenWidth;
            break;
        case 2:
            // Role 2 only moves in state 0, so exploding or finished obstacles stay in place.
            if (this.angle != 0)
                return 0;
            switch (this.behavior) {
            case 6:
                pivotY = this.speedX * GameEngine.lookupA[Math.abs(this.heading >> 8) & 255] >> 16;
                pivotX = this.speedX * GameEngine.lookupA[Math.abs(64 - (this.heading >> 8)) & 255] >> 16;
                elapsed += pivotY;
                startTick += pivotX;
                break;

            // Flies straight; `angle2` gains `turnRate>>8` per frame. For a child spawned with
            // `angle2` 0, `turnRate` 512 and range 40, it explodes on frame 21 (42 > 40).
            case 0:
                if (this.turnRate != 0) {
                    pivotY = this.turnRate * GameEngine.lookupA[Math.abs(this.heading >> 8) & 255] >> 16;
                    pivotX = this.turnRate * GameEngine.lookupA[Math.abs(64 - (this.heading >> 8)) & 255] >> 16;
                    elapsed += pivotY;
                    startTick += pivotX;
                    this.angle2 += this.turnRate >> 8;
                    if (this.angle2 > this.range)
                        explode();
                }
                break;

            // The phase advances by `turnRate<<7` per frame. The position is the anchor plus an
            // offset along the fixed heading, equal to half the range times the table entry at 64
            // minus the phase index.
            case 1:
                this.angle2 += this.turnRate << 7;
                if (this.angle2 >= 65536)
                    this.angle2 -= 65536;
                int dist = (this.range << 8) * GameEngine.lookupA[Math.abs(64 - (this.angle2 >> 8)) & 255] >> 16 >> 1;
                elapsed = this.centerX + (dist * GameEngine.lookupA[Math.abs(this.heading >> 8) & 255] >> 16);
                startTick = this.centerY + (dist * GameEngine.lookupA[Math.abs(64 - (this.heading >> 8)) & 255] >> 16);
                break;

            // Spins in place: `turnRate` may be negative, so the heading wraps in both directions.
            case 2:
                this.targetHeading += this.turnRate << 6;
                if (this.targetHeading >= 65536) {
                    this.targetHeading -= 65536;
                } else if (this.targetHeading < 0)
                    this.targetHeading += 65536;
                this.heading = this.targetHeading;
                break;

            // Pulses size only: `scale` is 256 plus `range`, plus half of `range` times the table
            // entry at the phase index.
            case 3:
                this.angle2 += this.turnRate << 6;
                if (this.angle2 >= 65536)
                    this.angle2 -= 65536;
                this.scale = 256 + this.range + (this.range * GameEngine.lookupA[Math.abs(this.angle2 >> 8) & 255] >> 16 >> 1);
                break;
            }
            break;
        }
        return 0;
    }

    /**
     * Moves an obstacle to state 1: 30 frames of `tint` countdown in `update`, no movement, and
     * exclusion from the chain scan.
     */
    private void explode() {
        GameScene.queuedSound = 4;
        this.tint = 30;
        spawnShapeEffects(25);
        spawnSparks(3, 25);
        this.angle = 1;
    }

    /**
     * Applies a pickup's `type3Defs` row (five ints: [2] duration, [3] amount, [4] flags). Each
     * flag bit starts its own timer or adds its own amount.
     */
    public final void applyWeapon(int pickup) {
        int flags = GameWorld.type3Defs[pickup * 5 + 4];
        spawnDebris(elapsed, startTick, 1, 3, 11);
        // A timed power-up (bit 1) only replaces the current one while `waveTimer` is not running.
        // Leaving power-up 9 restores normal size.
        if (GameWorld.waveTimer <= 0 && (flags & 1) != 0) {
            if (GameWorld.targetIndex == 9)
                this.scale = 256;
            GameWorld.targetIndex = pickup;
            GameWorld.tickCounter = GameWorld.type3Defs[pickup * 5 + 2];
        }
        if ((flags & 2) != 0)
            GameWorld.distanceDelta += GameWorld.type3Defs[pickup * 5 + 3];
        if ((flags & 4) != 0) {
            GameWorld.cameraYOffset += GameWorld.type3Defs[pickup * 5 + 3];
            GameWorld.advanceDelay(3);
        }
        if ((flags & 8) != 0)
            GameWorld.killCount = GameWorld.type3Defs[pickup * 5 + 2];
        if ((flags & 16) != 0)
            GameWorld.waveTimer = GameWorld.type3Defs[pickup * 5 + 2];
        if ((flags & 128) != 0)
            GameWorld.lootCount = GameWorld.type3Defs[pickup * 5 + 2];
        if ((flags & 32) != 0) {
            GameScene.queuedEffect = 3;
            GameWorld.bulletsFired = GameWorld.type3Defs[pickup * 5 + 2];
            GameWorld.spawnParticle(elapsed, startTick, -200, 34, 0, 0, 0, 1536, 52428, 11, 0, heading >> 8);
        }
        if ((flags & 512) != 0)
            GameWorld.enemyCount = GameWorld.type3Defs[pickup * 5 + 2];
        // Bit 256 suppresses the collection particle, whose type is offset from the pickup id by
        // 6.
        if ((flags & 256) == 0)
            GameWorld.spawnParticle(elapsed, startTick, 1024000, pickup + 6, 0, 0, 0, 0, 0, 11, 0, 0);
    }

    /**
     * Called on a role-4 unit with another unit. Its half-size is `spawnCount` scaled by `scale`.
     * It always returns true.
     */
    public final boolean handleCollision(PlaneEntity other) {
        int slumHalf = GameWorld.spawnCount * scale >> 8;
        switch (other.repeat) {
        case 3:
            // While `enemyCount` runs, pickups with ability bit 2 inside a wide radius (35840)
            // start descending toward unit 0.
            if (GameWorld.enemyCount > 0 && (other.abilityFlags & 2) != 0 && other.angle != 4 && other.overlapsTarget(this, 7168 * 5, -1, -1))
                other.beginDescent();
            int weaponRadius = slumHalf;
            if (GameWorld.targetIndex == 9)
                weaponRadius *= 3;
            // A collected pickup applies its effects, then is marked inactive and loses bits 1 and
            // 8, so later scans skip it.
            if (other.overlapsTarget(this, weaponRadius, -1, -1)) {
                applyWeapon(other.delay);
                other.lastFrame = 0;
                other.layer &= 0xFFFFFFF6;
            }
            break;
        case 2:
            boolean slumCollided;
            // Obstacles with ability bit 1 are tested box by box. Each box centre is scaled,
            // rotated by the obstacle's heading and offset by its position, then compared against
            // the unit's circle. A wider circle (`spawnCount` plus 6144) records a near miss.
            if ((other.abilityFlags & 1) != 0) {
                int nearRadius = GameWorld.spawnCount + 0x1800;

                slumCollided = false;
                int clumpHalf = 0;
                int n = Sprite.getFrameType(other.backdrop);
                if (n == 0)
                    ;
                else {
                    for (int i = 0; i < n; i++) {
                        other.backdrop.readTransform(i, GameWorld.spriteParams, 0);
                        int x0 = GameWorld.spriteParams[0];
                        int y0 = GameWorld.spriteParams[1];
                        int x1 = GameWorld.spriteParams[2];
                        int y1 = GameWorld.spriteParams[3];
                        int hw = x1 - x0 >> 1;
                        int cx = x0 + x1 >> 1;
                        int cy = y0 + y1 >> 1;
                        int rx = cx * other.scale;
                        int ry = cy * other.scale;
                        int rhw = hw * other.scale;
                        rx >>= 8;
                        ry >>= 8;
                        rhw >>= 8;
                        if (other.heading != 0) {
                            int ang = GameEngine.angleOf(rx, ry) + (other.heading >> 8);
                            int d = GameEngine.distance(rx >> 8, ry >> 8) << 8;
                            rx = d * GameEngine.lookupA[Math.abs(ang) & 255] >> 16;
                            ry = d * GameEngine.lookupA[Math.abs(64 - ang) & 255] >> 16;
                        }
                        rx += other.elapsed;
                        ry += other.startTick;
                        int rhh = (GameWorld.spriteParams[3] - GameWorld.spriteParams[1]) * other.scale >> 8 >> 1;

                        // Records each box (centre, full width, full height) in `emitterData`,
                        // four ints per box.
                        if (GameWorld.emitterCount < GameWorld.emitterData.length) {
                            GameWorld.emitterData[GameWorld.emitterCount] = rx;
                            GameWorld.emitterData[GameWorld.emitterCount + 1] = ry;
                            GameWorld.emitterData[GameWorld.emitterCount + 2] = rhw << 1;
                            GameWorld.emitterData[GameWorld.emitterCount + 3] = rhh << 1;
                            GameWorld.emitterCount += 4;
                        }

                        // Distances are compared in whole pixels: a reach of 16 hits when dx²+dy²
                        // ≤ 256.
                        if (!slumCollided || clumpHalf == 0) {
                            int sdx = rx - elapsed >> 8;
                            int sdy = ry - startTick >> 8;
                            int distSq = sdx * sdx + sdy * sdy;
                            int hitReach = rhw + slumHalf >> 8;
                            if (hitReach * hitReach >= distSq) {
                                slumCollided = true;
                            } else if (clumpHalf == 0) {
                                // close pass without a hit
                                int nearReach = rhw + nearRadius >> 8;
                                if (nearReach * nearReach >= distSq) {
                                    clumpHalf = 1;
                                    if ((GameScene.frameCounter & 1) == 0)
                                        GameWorld.spawnParticle(elapsed - (pivotY << 1), startTick - (pivotX << 1), -1024, 24, -pivotY, -pivotX, 0, 1536, 0, 5, 0, 0);
                                    layer |= 8192;
                                }
                            }
                        }
                    }
                }
            } else {
                slumCollided = other.overlapsTarget(this, slumHalf, -1, -1);
            }
            if (slumCollided) {
                // Obstacle id 28 starts the script stored in its `cooldown` instead of applying
                // any hit effects.
                if (other.delay == 28) {
                    GameWorld.startScript(other.cooldown, true);
                    other.angle = 1;
                    other.tint = 0;
                    break;
                }
                // Outside `waveTimer`, ability bits map to unit state: 8 → bit 32768 (heavy drain,
                // no turning), 1 → bit 4096 unless `killCount` runs, 2 → bit 16384 (random spin),
                // 4 → a push of twice the obstacle's `cooldown` along its heading. During
                // `waveTimer` only the shake is applied.
                if (GameWorld.waveTimer <= 0) {
                    if ((other.abilityFlags & 8) != 0)
                        layer |= 32768;
                    if ((other.abilityFlags & 1) != 0 && GameWorld.killCount == 0)
                        layer |= 4096;
                    if ((other.abilityFlags & 2) != 0)
                        layer |= 16384;
                    if ((other.abilityFlags & 4) != 0) {
                        elapsed += ((other.cooldown << 8) * GameEngine.lookupA[Math.abs(other.heading >> 8) & 255] >> 16) << 1;
                        startTick += ((other.cooldown << 8) * GameEngine.lookupA[Math.abs(64 - (other.heading >> 8)) & 255] >> 16) << 1;
                    }
                } else {
                    this.shotsLeft = 2;
                }
                // While `killCount` runs, the hit destroys the obstacle. An obstacle whose
                // `targetIndex` is 1 instead fires the trigger event and clears the trigger state.
                if (GameWorld.killCount != 0) {
                    GameWorld.notifyScriptHit(5);
                    if (other.targetIndex == 1) {
                        boolean reboss = GameWorld.triggerSlot == 1;
                        int f = reboss ? 25 : 43;
                        GameScene.queuedSound = 4;
                        other.tint = 30;
                        other.spawnShapeEffects(f);
                        other.spawnSparks(6, f);
                        other.angle = 1;
                        GameWorld.triggerEvent();
                        GameWorld.units[1].spawnShapeEffects(25);
                        GameWorld.triggerSlot = -1;
                        GameWorld.triggered = false;
                        GameWorld.units[1].layer &= 0xFFFFFFF6;
                        break;
                    }
                    other.explode();
                    PlaneEntity boss = other;
                    // chain reaction: obstacles whose frame boxes touch the exploded one go too
                    for (int i = 4; i < GameWorld.units.length; i++)
                        if (GameWorld.units[i].lastFrame == 1 && (GameWorld.units[i].abilityFlags & 1) != 0 && GameWorld.units[i].repeat == 2 && GameWorld.units[i] != boss && GameWorld.units[i].angle != 1) {
                            PlaneEntity target = GameWorld.units[i];
                            int[] box = GameWorld.spriteParams;
                            int bossFrames = Sprite.getFrameType(boss.backdrop);
                            int targetFrames = Sprite.getFrameType(target.backdrop);
                            boolean touching = false;
                            scan:
                            for (int bossFrame = 0; bossFrame < bossFrames; bossFrame++) {
                                boss.backdrop.readTransform(bossFrame, box, 0);
                                int bx0 = box[0];
                                int by0 = box[1];
                                int bx1 = box[2];
                                int by1 = box[3];
                                if (targetFrames != 0) {
                                    for (int targetFrame = 0; targetFrame < targetFrames; targetFrame++) {
                                        target.backdrop.readTransform(targetFrame, box, 4);
                                        int tx0 = box[4];
                                        int ty0 = box[5];
                                        int tx1 = box[6];
                                        int ty1 = box[7];
                                        if (bx0 + boss.elapsed <= tx1 + target.elapsed && by0 + boss.startTick <= ty1 + target.startTick
                                                && bx1 + boss.elapsed >= tx0 + target.elapsed && by1 + boss.startTick >= ty0 + target.startTick) {
                                            touching = true;
                                            break scan;
                                        }
                                    }
                                } else if (bx0 + boss.elapsed <= target.elapsed && by0 + boss.startTick <= target.startTick
                                        && bx1 + boss.elapsed >= target.elapsed && by1 + boss.startTick >= target.startTick) {
                                    touching = true;
                                    break scan;
                                }
                            }
                            if (touching) {
                                GameWorld.units[i].explode();
                            }
                        }
                }
            }
            break;
        }
        return true;

    }

    /**
     * True if any of this unit's boxes, scaled and rotated by heading, reaches within `radius` of
     * the other unit's position, or of (`tx`, `ty`) when `other` is null. A sprite with no boxes
     * never overlaps.
     */
    private boolean overlapsTarget(PlaneEntity other, int radius, int tx, int ty) {
        boolean res = false;
        int n = Sprite.getFrameType(backdrop);
        if (n == 0) {
            res = false;
        } else {
            for (int i = 0; i < n; i++) {
                backdrop.readTransform(i, GameWorld.spriteParams, 0);
                int x0 = GameWorld.spriteParams[0];
                int y0 = GameWorld.spriteParams[1];
                int x1 = GameWorld.spriteParams[2];
                int y1 = GameWorld.spriteParams[3];
                int hw = x1 - x0 >> 1;
                int cx = x0 + x1 >> 1;
                int cy = y0 + y1 >> 1;
                int rx = cx * scale;
                int ry = cy * scale;
                int rhw = hw * scale;
                rx >>= 8;
                ry >>= 8;
                rhw >>= 8;
                if (heading != 0) {
                    int ang = GameEngine.angleOf(rx, ry) + (heading >> 8);
                    // Distance is taken in pixels and shifted back, so the rotated offset loses
                    // its fractional part.
                    int d = GameEngine.distance(rx >> 8, ry >> 8) << 8;
                    rx = d * GameEngine.lookupA[Math.abs(ang) & 255] >> 16;
                    ry = d * GameEngine.lookupA[Math.abs(64 - ang) & 255] >> 16;
                }
                rx += elapsed;
                ry += startTick;
                int sdx = rx - (other == null ? tx : other.elapsed) >> 8;
                int sdy = ry - (other == null ? ty : other.startTick) >> 8;
                int reach = rhw + radius >> 8;
                if (reach * reach >= (sdx = sdx * sdx) + (sdy = sdy * sdy))
                    res = true;
            }
        }
        return res;
    }

    /**
     * Draws 32 white line segments from this `targetIndex`'s block of `slotTimers`. The start
     * advances 2 ints at a time, so each segment runs from one point to the point two entries
     * later.
     */
    final void render(Graphics graphics) {
        int j = targetIndex << 5 << 2;
        for (int i = 0; i < 128; i += 4) {
            GraphicsUtil.setColorRgb(graphics, 255, 255, 255);
            graphics.drawLine(GameWorld.slotTimers[j], GameWorld.slotTimers[j + 1], GameWorld.slotTimers[j + 4], GameWorld.slotTimers[j + 5]);
            j += 2;
        }
    }

}
