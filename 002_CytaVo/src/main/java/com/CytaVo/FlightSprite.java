/*
 * Drives every flying object in the level: the player's craft (type 4), moving hazards (type 2)
 * and collectable pickups (type 3). setup reads a spawn record and converts it into 8.8
 * fixed-point positions and 16-bit angles. updateState handles per-type logic such as timers,
 * powerup effects and energy. updateMovement then integrates motion, and checkHit resolves the
 * player against another sprite. Nearly all tuning values and game-wide counters live in static
 * fields of GameLogic, so the order in which these calls run each update decides which values they
 * see. Angles are turned into x and y components through GameResources.frameTable, read at index a
 * and at index 64 - a, which are a quarter turn apart.
 */
package com.CytaVo;

import javax.microedition.lcdui.Graphics;

public final class FlightSprite extends BaseObject {
	/**
	 * Doubled from the spawn value in setup. It is scaled by 80% for kind 5, and a kind-5 shooter
	 * copies it to the bullets it spawns.
	 */
	int speed;
	public int kind;
	int flags;
	/**
	 * Meaning depends on use: the travel limit for kind 0, twice the swing amplitude for kind 1,
	 * the pulse size for kind 3, and the remaining 8.8 radius to the player while chasing (phase
	 * 4).
	 */
	private int distance;
	/**
	 * Holds the fire interval for type 2 and the mission id when index is 28. It sets the push
	 * strength when flags bit 4 is set, and it is the growing pull step during a chase.
	 */
	private int timeout;
	/**
	 * A 16-bit phase angle, where 65536 is one turn. It advances by speed for oscillating kinds
	 * and counts travelled pixels for kind 0.
	 */
	private int angle;
	int heading;
	/**
	 * Centre of the kind-1 swing, captured in 8.8 when setup shifts the position.
	 */
	private int originX;
	private int originY;
	/**
	 * 256 means 1.0. It scales hit radii, box offsets and trail width.
	 */
	public int scale;
	/**
	 * Shake countdown: each update while it is positive flips shakeOffset and shrinks its size by
	 * 256.
	 */
	private int bounces;
	int targetHeading;

	public FlightSprite() {
		resetFields();
	}

	/**
	 * Fields are read from fixed slots of the spawn record v. Slot 6 is never read. Slots 11 and
	 * 12 are in degrees and are turned into 16-bit angles: for example, 90 gives (90 << 16) / 360
	 * = 16384. frameRenderer.data has to be set before setAnimation at the end, so the sprite
	 * handle is resolved halfway through.
	 */
	public final void setup(int[] v) {
		this.type = v[0];
		this.index = v[1];
		this.stateFlags = v[3];
		this.posX = v[4];
		this.posY = v[5];
		this.kind = v[7];
		this.speed = v[8] << 1;
		this.timeout = v[9];
		this.distance = v[10];
		this.angle = (v[11] << 8 << 8) / 360;
		this.heading = (v[12] << 8 << 8) / 360;
		// Kinds 1 and 5 shrink distance to 80%, for example 100 becomes 80. Kind 5 also slows
		// speed the same way.
		switch (this.kind) {
		case 1:
			this.distance = this.distance * 80 / 100;
			break;
		case 5:
			this.distance = this.distance * 80 / 100;
			this.speed = this.speed * 80 / 100;
			break;
		default:
			break;
		}
		// A kind-5 shooter never fires more often than every 44 timer units. The timer drops by 2
		// per update, so that is about every 22 updates.
		if (this.kind == 5 && this.timeout < 44)
			this.timeout = 44;
		// Scale for type 2 starts at 256 plus the table value at the start angle times distance.
		// The line below resets it to 256 for every other type, so only hazards start out scaled.
		this.scale = 256 + (this.distance
				* GameResources.frameTable[(this.angle >> 8 < 0 ? -(this.angle >> 8) : this.angle >> 8) & 0xff] >> 16);
		this.targetHeading = this.angle;
		this.active = 1;
		// Sets bits 1 and 8. These are the bits that collection and phase 1 later clear with &=
		// -10.
		this.stateFlags |= 9;
		this.spriteSlot = this.spriteHandle;
		this.frameRenderer.data = (byte[]) GameRenderer.slotObjects[GameLogic.spriteHandles[this.spriteSlot]];
		int anim = v[2];
		this.flags = 0;
		if (this.type != 2)
			this.scale = 256;
		this.phase = 0;
		switch (this.type) {
		// Pickups keep their obstacle flags from obstacleTable, whose rows are five shorts wide,
		// and switch to 8.8 positions.
		case 3:
			this.spawnHeight = 0;
			this.flags = GameLogic.obstacleTable[this.index * 5 + 4];
			this.posX <<= 8;
			this.posY <<= 8;
			break;
		// Player setup. Slots are stacked 20 pixels apart starting at (60, 80), stored with << 10,
		// which is the pixel value times four in 8.8. fillSegments needs this start position and
		// heading, so it must run after they are set.
		case 4: {
			this.targetHeading = 0;
			this.rate = 2867;
			GameLogic.bonusStep = this.rate;
			this.spawnHeight = 1044;
			FlightSprite f = this;
			int i = this.index * 9;
			f.posX = 60 << 10;
			f.posY = (80 + 20 * f.slot) << 10;
			f.fillSegments();
			// Each enemyData row is nine ints wide. Entries 2 to 5 choose rows of extraShorts,
			// whose rows are four wide, and each stat reads its own column of its chosen row. Turn
			// step and max speed are shifted to 8.8.
			GameLogic.bonusTotal = GameLogic.enemyData[i + 4];
			GameLogic.bonusValue = GameLogic.enemyData[i + 2];
			GameLogic.bonusLimit = GameLogic.enemyData[i + 3];
			GameLogic.maxEnergy = GameLogic.enemyData[i + 5];
			GameLogic.bonusTotal = GameLogic.extraShorts[GameLogic.bonusTotal << 2] << 8;
			GameLogic.bonusLimit = GameLogic.extraShorts[(GameLogic.bonusLimit << 2) + 1];
			GameLogic.bonusValue = GameLogic.extraShorts[(GameLogic.bonusValue << 2) + 2] << 8;
			GameLogic.maxEnergy = GameLogic.extraShorts[(GameLogic.maxEnergy << 2) + 3];
			// energy is refilled to maxEnergy only when distanceOffset is 0 or gameMode is 3.
			// Otherwise it carries over.
			if (GameLogic.distanceOffset == 0 || GameLogic.gameMode == 3)
				GameLogic.energy = GameLogic.maxEnergy;
			// Only the craft in slot 0 resets the camera. View angle and pan are zeroed before
			// updateCamera(true) moves the camera to it.
			if (GameLogic.flightSprites[0] == f) {
				GameLogic.cameraMinX = 0;
				GameLogic.waveIndex = 0;
				GameLogic.viewOffsetY = -240;
				GameLogic.cameraTargetX = GameLogic.flightSprites[0].posX + GameLogic.prevPanX;
				GameLogic.cameraTargetY = GameLogic.flightSprites[0].posY + GameLogic.prevPanY;
				GameLogic.wavePos = 2;
				if ((GameLogic.wavePos & 2) != 0) {
					GameLogic.viewAngle = 0;
					GameLogic.panY = GameLogic.prevPanY = GameLogic.panX = GameLogic.prevPanX = 0;
				} else if ((GameLogic.wavePos & 1) != 0) {
					GameLogic.viewAngle = 64 * 3;
					GameLogic.panY = GameLogic.prevPanY = GameLogic.panX = GameLogic.prevPanX = 0;
				} else {
					GameLogic.viewAngle = 64;
					GameLogic.panY = GameLogic.prevPanY = GameLogic.panX = GameLogic.prevPanX = 0;
				}
				GameLogic.updateCamera(true);
			}
			break;
		}
		case 5:
			break;
		default:
			// Index 10 swaps to animation 1320 when it starts enlarged or is a kind-3 pulser.
			if ((this.scale > 256 || this.kind == 3) && this.index == 10)
				anim = 1320;
			// itemTable rows are four shorts wide: entry 2 holds hit flags and entry 3 holds spawn
			// height. Position and origin are shifted to 8.8 together, so a kind-1 swing starts
			// centred on the spawn point.
			this.flags = GameLogic.itemTable[(this.index << 2) + 2];
			this.spawnHeight = GameLogic.itemTable[(this.index << 2) + 3];
			this.originX = this.posX <<= 8;
			this.originY = this.posY <<= 8;
			break;
		}
		this.frameRenderer.setAnimation(anim);
	}

	public final void release() {
		super.release();
	}

	public final void resume() {
		super.resume();
	}

	/**
	 * resetFields runs after the base restart, so this class's fields are cleared last, as they
	 * are in the constructor.
	 */
	public final void restart() {
		super.restart();
		this.resetFields();
	}

	/**
	 * Only advances the frame renderer's animation by one step.
	 */
	private void releaseFrame() {
		this.frameRenderer.update();
	}

	/**
	 * Does nothing while stateFlags bit 2 is set. Otherwise it handles the per-type logic that is
	 * not movement. updateMovement applies the matching motion.
	 */
	public final void updateState() {
		int fired;
		int n;
		if ((this.stateFlags & 2) != 0)
			return;
		switch (this.type) {
		case 2:
			releaseFrame();
			FlightSprite self = this;
			fired = 0;
			// The fire timer shares phaseTimer with the explosion countdown. It drops by 2 each
			// update, and when it goes below zero it reloads from timeout and fires once. With
			// timeout 44 that gives a shot every 23 updates.
			if (self.timeout != 0) {
				self.phaseTimer -= 2;
				if (self.phaseTimer < 0) {
					self.phaseTimer = self.timeout;
					fired = 1;
				}
			}
			if (fired != 0) {
				if (self.index == 27)
					self.frameRenderer.setFrame(0);
				// A kind-5 shooter spawns a bullet of kind itemTable[24] at its pixel position.
				// The bullet becomes kind 0 with angle 0, so it flies straight along the shooter's
				// heading until it has covered the shooter's distance. If no slot is free, nothing
				// is copied.
				if (self.kind == 5) {
					int px = self.posX >> 8;
					int py = self.posY >> 8;
					int tx = px;
					short bulletKind = GameLogic.itemTable[24];
					int slot;
					GameLogic.spawnObject(slot = GameLogic.findFreeSlot(), bulletKind, tx, py, 2, 6, null, -1);
					int newSlot = slot;
					if (slot != -1) {
						GameLogic.flightSprites[newSlot].kind = 0;
						GameLogic.flightSprites[newSlot].speed = self.speed;
						GameLogic.flightSprites[newSlot].distance = self.distance;
						GameLogic.flightSprites[newSlot].angle = 0;
						GameLogic.flightSprites[newSlot].heading = self.heading;
					}
				}
			}
			switch (self.phase) {
			case 0:
				return;
			// Phase 1 is the explosion set by die or explodeSmall. When phaseTimer reaches zero it
			// moves to phase 2. Meanwhile bits 1 and 8 are cleared on every update of the phase.
			case 1:
				self.phaseTimer--;
				if (self.phaseTimer <= 0)
					self.phase = 2;
				self.stateFlags &= -10;
				return;
			default:
				return;
			}
		case 3:
			releaseFrame();
			FlightSprite f = this;
			// Phase 4 is set by startChase. The step grows by 336 on each update (0, 336, 672 and
			// so on), so the gap shrinks faster each time. It is clamped at zero, which leaves the
			// pickup on the player.
			if (this.phase == 4) {
				f.distance -= f.timeout;
				FlightSprite flightSprite;
				(flightSprite = f).timeout = flightSprite.timeout + 336;
				if (f.distance < 0)
					f.distance = 0;
				// The pickup is placed back along the line from the player to where it now is, at
				// the shrunken distance. It moves straight in while the player moves.
				f.targetHeading = GameResources.angle(f.posX - GameLogic.flightSprites[0].posX, f.posY - GameLogic.flightSprites[0].posY) << 8;
				f.posX = GameLogic.flightSprites[0].posX + (f.distance
						* GameResources.frameTable[(f.targetHeading >> 8 < 0 ? -(f.targetHeading >> 8) : f.targetHeading >> 8) & 0xff] >> 16);
				f.posY = GameLogic.flightSprites[0].posY
						+ (f.distance * GameResources.frameTable[(64 - (f.targetHeading >> 8) < 0 ? (f.targetHeading >> 8) - 64 : 64 - (f.targetHeading >> 8)) & 0xff]
								>> 16);
			}
			return;
		case 4:
			// Trails are updated on every update before the phase logic, including while the craft
			// is falling.
			updateSegments();
			switch (this.phase) {
			case 0: {
				FlightSprite self2 = this;
				// These powerup timers count down by one per update and stop at zero.
				if (GameLogic.pendingScore > 0)
					GameLogic.pendingScore--;
				if (GameLogic.flashColor > 0)
					GameLogic.flashColor--;
				if (GameLogic.spawnIndex > 0)
					GameLogic.spawnIndex--;
				if (GameLogic.highlightIndex > 0) {
					// Eases scale toward 128: 256, 192, 160, 144. It snaps back to 256 when
					// highlightIndex runs out.
					self2.scale = self2.scale + 128 >> 1;
					if (--GameLogic.highlightIndex == 0)
						self2.scale = 256;
				}
				if (GameLogic.tempIndex > 0) {
					GameLogic.tempIndex--;
					if ((GameRenderer.cursorX & 3) == 0)
						GameLogic.spawnParticle(self2.posX, self2.posY, GameRenderer.randomRange(0, 1024) - 512, 0, 0, 0, 0, 768, 0, 22, 0, 0);
				}
				// Pending coins are banked in batches. With 10 or more pending, ten are banked
				// every 8 updates, but only while actorCounts[1] is 100 or less; otherwise
				// bonusTimer keeps falling and the check repeats on the next update. With fewer
				// than 10 pending, one is banked every 2 updates.
				if (--GameLogic.bonusTimer <= 0)
					if (GameLogic.coinsPending >= 10) {
						if (GameLogic.actorCounts[1] <= 100) {
							GameLogic.bonusTimer = 8;
							for (n = 0; n < 10; n++)
								self2.collectPickup();
						}
					} else if (GameLogic.coinsPending > 0) {
						GameLogic.bonusTimer = 2;
						self2.collectPickup();
					}
				if (!GameLogic.bonusActive) {
					FlightSprite self3 = this;
					switch (GameLogic.activeTarget) {
					// Target 9 eases scale halfway toward 768 on each update: 256, 512, 640 and so
					// on.
					case 9:
						self3.scale = self3.scale + 768 >> 1;
						break;
					// Adds (640 - (bonusValue >> 8) * 10) << 1 to posY. For example, bonusValue >>
					// 8 of 20 gives (640 - 200) << 1 = 880.
					case 13:
						self3.posY += 640 - (GameLogic.bonusValue >> 8) * 10 << 1;
						break;
					// Toggles visibility bit 1 at random, on roughly one in four of every fourth
					// update.
					case 14:
						if ((GameRenderer.cursorX & 3) == 0 && GameRenderer.randomRange(0, 3) == 0)
							self3.stateFlags ^= 1;
						break;
					// Pins the craft to cameraMinX + bonusValue and moves the camera, and the
					// partner when triggerId is not -1, by the same shift. comboCount is zeroed,
					// so the branch below ends this effect in the same update.
					case 15: {
						int shift = self3.posX - (GameLogic.cameraMinX + GameLogic.bonusValue);
						self3.posX = GameLogic.cameraMinX + GameLogic.bonusValue;
						GameLogic.cameraMinX -= shift;
						if (GameLogic.triggerId != -1)
							GameLogic.flightSprites[1].posX -= shift;
						GameLogic.comboCount = 0;
						break;
					}
					default:
						break;
					}
					// Any target other than 14 forces the visible bit back on, so a blink never
					// outlasts its effect.
					if (GameLogic.activeTarget != 14)
						self3.stateFlags |= 1;
					// comboCount is the remaining time of the active effect. When it runs out, the
					// target is cleared and scale is reset if target 9 had enlarged it.
					if (GameLogic.comboCount <= 0) {
						// Invalidate the cached boxes of the current frame.
						FrameRenderer r = self3.frameRenderer;
						int boxCount = r.data[r.frameAddr + 1] & 0xff;
						int k = 0;
						for (int box = 0; box < boxCount; box++) {
							r.boxCache[k] = -1;
							r.boxCache[k + 1] = -1;
							r.boxCache[k + 2] = -1;
							r.boxCache[k + 3] = -1;
							k += 4;
						}
						GameLogic.comboCount = 0;
						if (GameLogic.activeTarget == 9)
							self3.scale = 256;
						GameLogic.activeTarget = -1;
					} else {
						if ((self3.stateFlags & 1) != 0 && (GameRenderer.cursorX & 1) == 0)
							GameLogic.spawnParticle(self3.posX, self3.posY, GameRenderer.randomRange(0, 1024) - 512, 35,
									GameRenderer.randomRange(0, 16384) - 8192, -GameRenderer.randomRange(8192, 32768), 0, 768, 0, 22, 0, 0);
						GameLogic.comboCount--;
					}
					FlightSprite self4 = this;
					// shotCount refills energy by 1% of maxEnergy per update. Bits 4096 and
					// 32768 drain it faster, each with 10 more in gameMode 0.
					if (GameLogic.shotCount > 0) {
						GameLogic.shotCount--;
						GameLogic.energy += GameLogic.maxEnergy / 100;
					} else if ((self4.stateFlags & 4096) != 0) {
						GameLogic.energy -= 100;
						if (GameLogic.gameMode == 0)
							GameLogic.energy -= 10;
					}
					if ((self4.stateFlags & 32768) != 0) {
						GameLogic.energy -= 240;
						if (GameLogic.gameMode == 0)
							GameLogic.energy -= 10;
					} else {
						GameLogic.energy -= 4;
					}
					// The base drain is 6 here plus the 4 above, which is 10 per update. For
					// example, with maxEnergy 10000 and shotCount running, the net change is +100
					// - 10 = +90 per update. The clamp to maxEnergy comes after all the changes.
					if ((GameLogic.energy -= 6) >= GameLogic.maxEnergy)
						GameLogic.energy = GameLogic.maxEnergy;
					// At a quarter of maxEnergy or below, bounces is reset to 2 on each update, so
					// the shake never stops.
					if (GameLogic.energy <= GameLogic.maxEnergy / 4)
						self4.bounces = 2;
					FlightSprite f5 = self4;
					// The shake alternates sign and its size shrinks with bounces. Starting from
					// zero offset and bounces 2, it gives -512 and then +256.
					if (self4.bounces > 0) {
						f5.shakeOffset = -f5.shakeOffset;
						if (f5.shakeOffset > 0)
							f5.shakeOffset = f5.bounces << 8;
						else
							f5.shakeOffset = -f5.bounces << 8;
						f5.bounces--;
					}
					// Empty energy clamps to zero and switches the craft to phase 1, the falling
					// phase handled in updateMovement.
					if (GameLogic.energy <= 0) {
						GameLogic.energy = 0;
						self4.phase = 1;
					}
					GameLogic.lowEnergy = false;
					// lowEnergy is recomputed on every update. At half energy or less, a smoke
					// particle is also emitted on every 32nd cursor tick.
					if ((self4.stateFlags & 4096) != 0 || GameLogic.energy <= GameLogic.maxEnergy >> 1 || GameLogic.triggerId == 0) {
						if (GameLogic.energy <= GameLogic.maxEnergy >> 1 && (GameRenderer.cursorX & 31) == 0)
							GameLogic.spawnParticle(self4.posX, self4.posY, 1024, 45, 0, 0, 0, 768, 0, 22, 0, self4.heading >> 8);
						GameLogic.lowEnergy = true;
					}
				}
				break;
			}
			case 1:
				// While falling, the craft steers toward the fixed angle 8192, one eighth of a
				// turn.
				this.targetHeading = 8192;
				break;
			default:
				break;
			}
			// Bit 32768 skips steering and frame selection and only advances the animation.
			if ((this.stateFlags & 32768) != 0) {
				this.releaseFrame();
				return;
			}
			// bonusTotal serves as the per-update turn step here.
			this.turnToward(GameLogic.bonusTotal, true);
			FlightSprite self5 = this;
			// Frames 0 to 31 follow the heading, with heading >> 8 divided by 8. For example,
			// heading 16384 gives 64 / 8 = frame 8. Frames 32 and 33 override it during the
			// highlight and target-9 effects.
			if (GameLogic.activeTarget == 9 && GameLogic.highlightIndex == 0)
				self5.frameRenderer.setFrame(33);
			else if (GameLogic.highlightIndex > 0 && GameLogic.activeTarget != 9)
				self5.frameRenderer.setFrame(32);
			else
				self5.frameRenderer.setFrame((self5.heading >> 8) / 8);
			return;
		default:
			break;
		}
	}

	// Each slot owns 32 trail segments of four ints in the span buffer.
	public final void fillSegments() {
		// base is slot * 128, because + binds tighter than <<. The loop below covers 32 segments
		// of four ints from slot * 128 up to (slot + 1) * 128.
		int base = this.slot + 0 << 5 << 2;
		int ptX = this.posY + (512
				* GameResources.frameTable[(64 - ((this.heading >> 8) + 64) < 0 ? (this.heading >> 8) + 64 - 64 : 64 - ((this.heading >> 8) + 64)) & 0xff] >> 16);
		int ptY = this.posY + (512
				* GameResources.frameTable[(64 - ((this.heading >> 8) + 64 * 3) < 0 ? (this.heading >> 8) + 64 * 3 - 64 : 64 - ((this.heading >> 8) + 64 * 3)) & 0xff]
				>> 16);
		// Every segment gets identical values, so the trail starts collapsed at one point.
		for (base = this.slot + 0 << 5 << 2; base < this.slot + 1 << 5 << 2; base += 4) {
			GameLogic.enemyTimers[base + 0] = 0;
			GameLogic.enemyTimers[base + 1] = ptX;
			GameLogic.enemyTimers[base + 2] = 0;
			GameLogic.enemyTimers[base + 3] = ptY;
		}
	}

	/**
	 * The trail head is two points, each half-width nx from the craft, a quarter and three
	 * quarters of a turn from its heading. For example, bonusValue 0 and scale 256 give nx = 512,
	 * or 2 pixels.
	 */
	public final void updateSegments() {
		int nx = (512 + (GameLogic.bonusValue >> 1)) * this.scale >> 8;
		int srcBase = this.slot + 0 << 5 << 2;
		int ax = GameLogic.enemyTimers[srcBase + 4];
		int ay = GameLogic.enemyTimers[srcBase + 5];
		int bx = GameLogic.enemyTimers[srcBase + 6];
		int by = GameLogic.enemyTimers[srcBase + 7];
		// (ix, iy) is the midpoint of the second segment. The head is kept on every update, and a
		// new one is pushed only once the craft is more than 32 pixels from it (1024 squared
		// pixels).
		int ix = ax + bx >> 1;
		int iy = ay + by >> 1;
		int ex1 = nx * GameResources.frameTable[((this.heading >> 8) + 64 < 0 ? -((this.heading >> 8) + 64) : (this.heading >> 8) + 64) & 0xff] >> 16;
		int ey1 = nx * GameResources.frameTable[(64 - ((this.heading >> 8) + 64) < 0 ? (this.heading >> 8) + 64 - 64
				: 64 - ((this.heading >> 8) + 64)) & 0xff] >> 16;
		int ex2 = nx * GameResources.frameTable[((this.heading >> 8) + 64 * 3 < 0 ? -((this.heading >> 8) + 64 * 3) : (this.heading >> 8) + 64 * 3) & 0xff] >> 16;
		int ey2 = nx * GameResources.frameTable[(64 - ((this.heading >> 8) + 64 * 3) < 0 ? (this.heading >> 8) + 64 * 3 - 64
				: 64 - ((this.heading >> 8) + 64 * 3)) & 0xff] >> 16;
		if (GameResources.squaredDistance(this.posX - ix >> 8, this.posY - iy >> 8) > 1024) {
			int x = this.posX + ex1;
			int y = this.posY + ey1;
			GameLogic.enemyTimers[srcBase + 0] = x;
			GameLogic.enemyTimers[srcBase + 1] = y;
			x = this.posX + ex2;
			y = this.posY + ey2;
			GameLogic.enemyTimers[srcBase + 2] = x;
			GameLogic.enemyTimers[srcBase + 3] = y;
			// Calls insertZeroAt four times over this slot's range, once for each int of a
			// segment, before the head is rewritten.
			for (int i = 0; i < 4; i++)
				GameRenderer.insertZeroAt(GameLogic.enemyTimers, this.slot + 1 << 5 << 2, this.slot + 0 << 5 << 2);
		}
		int x = this.posX + ex1;
		int y = this.posY + ey1;
		GameLogic.enemyTimers[srcBase + 0] = x;
		GameLogic.enemyTimers[srcBase + 1] = y;
		x = this.posX + ex2;
		y = this.posY + ey2;
		GameLogic.enemyTimers[srcBase + 2] = x;
		GameLogic.enemyTimers[srcBase + 3] = y;
		// Each segment's two endpoints are pulled toward each other. For example, deltaX of 2560
		// (10 pixels) gives stepX = 2560 / 61 = 41, so wide segments narrow slowly.
		int i = srcBase + 0;
		while (i < this.slot + 1 << 5 << 2) {
			int deltaX = GameLogic.enemyTimers[i + 0] - GameLogic.enemyTimers[i + 2];
			int deltaY = GameLogic.enemyTimers[i + 1] - GameLogic.enemyTimers[i + 3];
			int stepX = deltaX / (1 + Math.abs(6 * (deltaX >> 8)));
			int stepY = deltaY / (1 + Math.abs(6 * (deltaY >> 8)));
			GameLogic.enemyTimers[i + 0] += stepX;
			GameLogic.enemyTimers[i + 1] += stepY;
			GameLogic.enemyTimers[i + 2] -= stepX;
			GameLogic.enemyTimers[i + 3] -= stepY;
			i += 4;
		}
		// Boost bit 4096 sets GameRenderer.scrollX to 2. On every fourth cursor tick it emits a
		// particle at frame offset 0: the high 16 bits are x, the low 16 bits are signed y, and
		// both are shifted into 8.8.
		if ((this.stateFlags & 4096) != 0) {
			GameRenderer.scrollX = 2;
			if ((GameRenderer.cursorX & 3) == 0) {
				int offsetX = this.frameRenderer.getPackedOffset(0) >> 16;
				int tx = offsetX;
				short offsetY = (short) this.frameRenderer.getPackedOffset(0);
				GameLogic.spawnParticle(this.posX + (tx << 8), this.posY + (offsetY << 8), 4096, 2, 0, 0, 0, 768, 0, 22, 0, this.heading >> 8);
			}
		}
	}

	/**
	 * timeout restarts at zero here, because phase 4 uses it as the growing pull step and distance
	 * as the remaining 8.8 gap.
	 */
	private void startChase() {
		this.phase = 4;
		this.distance = GameResources.distance(GameLogic.flightSprites[0].posX - this.posX >> 8, GameLogic.flightSprites[0].posY - this.posY >> 8) << 8;
		this.timeout = 0;
	}

	/**
	 * Each shot spends one coin. The method returns false as soon as coins run out, and shots
	 * already spawned in this call are still spent.
	 */
	public final boolean fireShots(int n) {
		for (int i = 0; i < n; i++) {
			if (GameLogic.coinTotal == 0)
				return false;
			GameLogic.coinTotal--;
			GameLogic.spawnParticle(this.posX, this.posY, 1024000, 33, (GameRenderer.randomRange(0, 2000) - 500) * 80 / 100 << 1, -GameRenderer.randomRange(0, 2000) * 80 / 100 << 1,
					0, 0, 0, 22, 102, 0);
		}
		return true;
	}

	/**
	 * Moves one coin from pending to banked. Only the slot-0 craft raises trigger event 1.
	 */
	private void collectPickup() {
		GameLogic.coinsPending--;
		GameLogic.coinTotal++;
		if (GameLogic.flightSprites[0] == this)
			GameLogic.onTriggerEvent(1);
	}

	/**
	 * Turns heading toward targetHeading by at most step along the shorter way round, working in
	 * 16-bit angle units where 65536 is a full turn. For the player it also adds the signed turn
	 * to GameLogic.killCount so a full loop can be detected.
	 */
	public final void turnToward(int step, boolean player) {
		if (player && (this.stateFlags & 4096) != 0)
			GameLogic.killCount = 0;
		if (this.heading != this.targetHeading) {
			if (player)
				GameLogic.lastKey = 6;
			// la is the counter-clockwise gap and ra the clockwise gap, both wrapped into
			// 0..65535. For example, heading 1000 and target 64000 give la = 63000 and ra = 2536,
			// so the heading drops by min(step, 2536).
			int la = this.targetHeading - this.heading;
			int ra = this.heading - this.targetHeading;
			if (la < 0)
				la += 65536;
			if (ra < 0)
				ra += 65536;
			if (la < ra) {
				if (la < step) {
					if (player)
						GameLogic.killCount += la;
					this.heading = this.targetHeading;
				} else {
					this.heading += step;
					if (player)
						GameLogic.killCount += step;
				}
			} else if (ra < step) {
				if (player)
					GameLogic.killCount -= ra;
				this.heading = this.targetHeading;
			} else {
				this.heading -= step;
				if (player)
					GameLogic.killCount -= step;
			}
			// A full loop releases a ring that pulls nearby pickups in.
			if (player && (GameLogic.killCount > 48128 + 13568 || GameLogic.killCount < -(48128 + 13568))) {
				FlightSprite self = this;
				// Ring radius grows with bonusStep and shrinks as GameLogic.bonusTotal grows, so
				// bonusTotal must be nonzero here.
				int vx = 65536 / GameLogic.bonusTotal * GameLogic.bonusStep / 804 << 8;
				int vy;
				// The ring centre sits a quarter turn from the heading, on the side given by the
				// sign of killCount, which is the side the turn went.
				if (GameLogic.killCount < 0)
					vy = self.heading - 16384;
				else
					vy = self.heading + 16384;
				int angle = GameRenderer.clampUnsigned16(vy);
				if (GameLogic.flightSprites[0] == self) {
					GameLogic.onTriggerEvent(0);
					GameLogic.onMissionEvent(0);
				}
				int px = self.posX + (vx * GameResources.frameTable[(angle >> 8 < 0 ? -(angle >> 8) : angle >> 8) & 0xff] >> 16);
				int py = self.posY + (vx * GameResources.frameTable[(64 - (angle >> 8) < 0 ? (angle >> 8) - 64 : 64 - (angle >> 8)) & 0xff] >> 16);
				GameLogic.spawnParticle(px, py, 1024, 22, 0, 0, 0, 0, 0, 22, 0, 0);
				// Sprites from slot 4 up to lastActiveSlot that are active, visible, have flags
				// bit 1 clear, are pickups and are inside the ring all start chasing.
				for (int i = 4; i <= GameLogic.lastActiveSlot; i++)
					if (GameLogic.flightSprites[i].active == 1 && (GameLogic.flightSprites[i].stateFlags & 1) != 0 && (GameLogic.flightSprites[i].flags & 1) == 0
							&& GameLogic.flightSprites[i].type == 3 && GameLogic.flightSprites[i].overlaps(null, vx, px, py)) {
						GameLogic.flightSprites[i].startChase();
						GameLogic.onTriggerEvent(4);
					}
				GameLogic.killCount = 0;
			}
		} else if (player)
			if (GameLogic.lastKey < 0)
				GameLogic.killCount = 0;
			else
				GameLogic.lastKey--;
		// Wraps the heading back into 0..65535 after steps that crossed zero or a full turn.
		this.heading = GameRenderer.clampUnsigned16(this.heading);
	}

	static void spawnSparks(int x, int y, int n, int type, int age) {
		for (int i = 0; i < n; i++)
			GameLogic.spawnParticle(x, y, GameRenderer.randomRange(0, 1024) - 512, type, GameRenderer.randomRange(0, 16384) - 8192, GameRenderer.randomRange(0, 16384) - 8192, 0, 768, 26214,
					age, 0, 0);
	}

	/**
	 * Emits one particle at the centre of each of the current frame's boxes, offset by the sprite
	 * position.
	 */
	final void spawnEffect(int type) {
		int count = FrameRenderer.getFrameCount(this.frameRenderer);
		for (int i = 0; i < count; i++) {
			frameRenderer.fillBounds(i, GameLogic.tempBuffer, 0);
			int bx = GameLogic.tempBuffer[0];
			int by = GameLogic.tempBuffer[1];
			int bw = GameLogic.tempBuffer[2];
			int bh = GameLogic.tempBuffer[3];
			GameLogic.spawnParticle(bx + this.posX + (bw + this.posX) >> 1, by + this.posY + (bh + this.posY) >> 1, -512, type, 0, 0, 0, 768, 0, 0, 0, 0);
		}
	}

	/**
	 * Particles appear at random points inside the rectangle held in frameRenderer.coords,
	 * relative to the sprite position.
	 */
	private void spawnBurst(int n, int type) {
		for (int i = 0; i < n; i++) {
			int x = this.posX + GameRenderer.randomRange(this.frameRenderer.coords[0], this.frameRenderer.coords[2]);
			int y = this.posY + GameRenderer.randomRange(this.frameRenderer.coords[1], this.frameRenderer.coords[3]);
			int sa0 = GameRenderer.randomRange(0, 16384) - 8192;
			int sa1 = GameRenderer.randomRange(0, 16384) - 8192;
			int sa2 = GameRenderer.randomRange(0, 16384) - 8192;
			GameLogic.spawnParticle(x, y, GameRenderer.randomRange(0, 1024) - 512, type, sa0, sa1, sa2, 768, 0, 0, 0, 0);
		}
	}

	/**
	 * Always returns 0. It does nothing while bit 2 is set, and hazards move only in phase 0.
	 */
	public final int updateMovement() {
		if ((this.stateFlags & 2) != 0)
			return 0;
		switch (this.type) {
		case 2:
			if (this.phase != 0)
				return 0;
			switch (this.kind) {
			case 0:
				// Kind 0 flies straight. angle counts travelled pixels, adding speed >> 8 on each
				// update, and the sprite explodes once that count passes distance.
				if (this.speed != 0) {
					this.velX = this.speed * GameResources.frameTable[(this.heading >> 8 < 0 ? -(this.heading >> 8) : this.heading >> 8) & 0xff] >> 16;
					this.velY = this.speed * GameResources.frameTable[(64 - (this.heading >> 8) < 0 ? (this.heading >> 8) - 64 : 64 - (this.heading >> 8)) & 0xff]
							>> 16;
					this.posX += this.velX;
					this.posY += this.velY;
					this.angle += this.speed >> 8;
					if (this.angle > this.distance)
						explodeSmall();
				}
				break;
			case 1: {
				// Kind 1 swings along its heading around its origin, with an amplitude of half of
				// distance in pixels. For example, speed 2 adds 256 per update, which makes one
				// full swing take 256 updates.
				this.angle += this.speed << 7;
				if (this.angle >= 65536)
					this.angle -= 65536;
				int r = (this.distance << 8)
						* GameResources.frameTable[(64 - (this.angle >> 8) < 0 ? (this.angle >> 8) - 64 : 64 - (this.angle >> 8)) & 0xff] >> 16 >> 1;
				this.posX = this.originX + (r * GameResources.frameTable[(this.heading >> 8 < 0 ? -(this.heading >> 8) : this.heading >> 8) & 0xff] >> 16);
				this.posY = this.originY + (r * GameResources.frameTable[(64 - (this.heading >> 8) < 0 ? (this.heading >> 8) - 64 : 64 - (this.heading >> 8)) & 0xff]
						>> 16);
				break;
			}
			case 2:
				// Kind 2 spins in place at speed << 6 per update. A negative speed spins the other
				// way, and both directions wrap into 0..65535.
				this.targetHeading += this.speed << 6;
				if (this.targetHeading >= 65536)
					this.targetHeading -= 65536;
				else if (this.targetHeading < 0)
					this.targetHeading += 65536;
				this.heading = this.targetHeading;
				break;
			case 3:
				// Kind 3 pulses scale between 256 + distance / 2 and 256 + distance * 3 / 2.
				this.angle += this.speed << 6;
				if (this.angle >= 65536)
					this.angle -= 65536;
				this.scale = 256 + this.distance + (this.distance
						* GameResources.frameTable[(this.angle >> 8 < 0 ? -(this.angle >> 8) : this.angle >> 8) & 0xff] >> 16 >> 1);
				break;
			case 6:
				this.velX = this.thrust * GameResources.frameTable[(this.heading >> 8 < 0 ? -(this.heading >> 8) : this.heading >> 8) & 0xff] >> 16;
				this.velY = this.thrust * GameResources.frameTable[(64 - (this.heading >> 8) < 0 ? (this.heading >> 8) - 64 : 64 - (this.heading >> 8)) & 0xff] >> 16;
				this.posX += this.velX;
				this.posY += this.velY;
				break;
			default:
				break;
			}
			break;
		case 4:
			// rate is the target speed. Boosting gives 1228 with stronger drag (tValue 1228) and
			// faster slowdown (mValue 640). A flash adds 2969 and a near miss adds 1843 once. The
			// total is capped at 6963. For example, 2867 + 2969 + 1843 = 7679 is capped to 6963.
			this.rate = 2867;
			if ((this.stateFlags & 32768) == 0) {
				FlightSprite self = this;
				self.thrust += GameLogic.bonusLimit;
				int tValue = 460;
				int mValue = 128;
				self.rate = 2867;
				if ((self.stateFlags & 4096) != 0 && self.phase != 1) {
					tValue = 1228;
					mValue = 640;
					self.rate = 1228;
				}
				if (GameLogic.flashColor > 0)
					self.rate += 2969;
				// The near-miss bit 8192 set by checkHit pays out only once thrust reaches 672. It
				// is then cleared, so each near miss gives a single bonus.
				if ((self.stateFlags & 8192) != 0 && self.thrust >= 672) {
					if (GameLogic.flightSprites[0] == self)
						GameLogic.onTriggerEvent(2);
					self.stateFlags &= -8193;
					self.rate += 1843;
				}
				self.rate += GameLogic.bonusLimit;
				if (self.rate > 6963)
					self.rate = 6963;
				if (self.thrust > GameLogic.bonusStep)
					self.thrust = GameLogic.bonusStep;
				// bonusStep, the speed cap, moves toward rate: up by bonusLimit per update, down
				// by mValue. Target 10 instead sets cap, rate and thrust to one shared random
				// value on about one in eight updates.
				if (GameLogic.activeTarget == 10) {
					if (GameRenderer.randomRange(0, 8) == 0) {
						int n = GameRenderer.randomRange(1228, 6963);
						GameLogic.bonusStep = n;
						self.rate = n;
						self.thrust = n;
					}
				} else if (GameLogic.bonusStep < self.rate) {
					if ((GameLogic.bonusStep += GameLogic.bonusLimit) > self.rate)
						GameLogic.bonusStep = self.rate;
				} else if (GameLogic.bonusStep > self.rate) {
					GameLogic.bonusStep -= mValue;
					if (GameLogic.bonusStep < self.rate)
						GameLogic.bonusStep = self.rate;
				}
				// Spin bit 16384 leaves velocity as it was and picks a random heading on each
				// update.
				if ((self.stateFlags & 16384) == 0) {
					self.velX = GameResources.ratio(self.velX, tValue + (GameLogic.bonusValue >> 8));
					self.velY = GameResources.ratio(self.velY, tValue + (GameLogic.bonusValue >> 8));
					self.velX += self.thrust
							* GameResources.frameTable[(self.heading >> 8 < 0 ? -(self.heading >> 8) : self.heading >> 8) & 0xff] >> 16;
					self.velY += self.thrust
							* GameResources.frameTable[(64 - (self.heading >> 8) < 0 ? (self.heading >> 8) - 64 : 64 - (self.heading >> 8)) & 0xff] >> 16;
				} else {
					self.heading = GameRenderer.randomRange(0, 65536);
				}
				// Speed above bonusStep is reset to exactly bonusStep along the heading,
				// dropping any sideways drift.
				if (GameResources.distance(self.velX >> 8, self.velY >> 8) << 8 > GameLogic.bonusStep) {
					int n = GameLogic.bonusStep;
					self.velX = n * GameResources.frameTable[(self.heading >> 8 < 0 ? -(self.heading >> 8) : self.heading >> 8) & 0xff] >> 16;
					self.velY = n * GameResources.frameTable[(64 - (self.heading >> 8) < 0 ? (self.heading >> 8) - 64 : 64 - (self.heading >> 8)) & 0xff] >> 16;
				}
				self.posX += self.velX;
				self.posY += self.velY;
			}
			switch (this.phase) {
			case 0:
			case 2:
				FlightSprite self2 = this;
				if (GameLogic.flightSprites[0] == self2) {
					// Only the slot-0 craft is kept inside the level. Each level uses 26 layerData
					// entries, of which entry 10 is the left edge, entry 12 the width and entry 5
					// the height, all in pixels. bonusValue is the margin.
					if (self2.posX - GameLogic.bonusValue < GameRenderer.layerData[GameLogic.levelNumber * 26 + 10] << 8)
						self2.posX = GameLogic.bonusValue + (GameRenderer.layerData[GameLogic.levelNumber * 26 + 10] << 8);
					if (self2.posX + GameLogic.bonusValue > (GameRenderer.layerData[GameLogic.levelNumber * 26 + 10] << 8)
							+ (GameRenderer.layerData[GameLogic.levelNumber * 26 + 12] << 8))
						self2.posX = (GameRenderer.layerData[GameLogic.levelNumber * 26 + 10] << 8) + (GameRenderer.layerData[GameLogic.levelNumber * 26 + 12] << 8)
								- GameLogic.bonusValue;
					if (self2.posY - GameLogic.bonusValue < 0)
						self2.posY = 0 + GameLogic.bonusValue;
					else if (self2.posY + GameLogic.bonusValue > GameRenderer.layerData[GameLogic.levelNumber * 26 + 5] << 8)
						self2.posY = (GameRenderer.layerData[GameLogic.levelNumber * 26 + 5] << 8) - GameLogic.bonusValue;
				}
				break;
			case 1:
				// A falling craft whose lower edge passes the level height drops one coin and
				// moves to phase 2.
				int v = posY + GameLogic.bonusValue;
				if (v > GameRenderer.layerData[GameLogic.levelNumber * 26 + 5] << 8) {
					fireShots(1);
					this.phase = 2;
				}
			}
			// Records which screen-width column the craft is in, in whole pixels.
			GameLogic.frameCount = (posX >> 8) / GameRenderer.screenWidth;
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Emits a larger burst than explodeSmall (6 against 3). The effect is 25 when triggerId is 1
	 * and 43 otherwise. phaseTimer 30 times phase 1 in updateState. A player death also completes
	 * the trigger, and every call resets the partner.
	 */
	public final void die(boolean player) {
		int fx;
		if (GameLogic.triggerId == 1)
			fx = 25;
		else
			fx = 43;
		GameRenderer.scrollX = 4;
		this.phaseTimer = 30;
		spawnEffect(fx);
		spawnBurst(6, fx);
		this.phase = 1;
		if (player)
			GameLogic.completeTrigger();
		GameLogic.resetPartner(true);
	}

	private void explodeSmall() {
		GameRenderer.scrollX = 4;
		this.phaseTimer = 30;
		spawnEffect(25);
		spawnBurst(3, 25);
		this.phase = 1;
	}

	/**
	 * obstacleTable rows are five shorts wide: entry 2 is a duration, entry 3 an amount and entry
	 * 4 the flag bits that choose the effects below. Several bits can apply at once.
	 */
	public final void applyPowerup(int ei) {
		short flags = GameLogic.obstacleTable[ei * 5 + 4];
		spawnSparks(this.posX, this.posY, 1, 3, 22);
		// While spawnIndex is running, a new activeTarget cannot replace the current one.
		if (GameLogic.spawnIndex <= 0 && (flags & 1) != 0) {
			FlightSprite f3 = this;
			if (GameLogic.activeTarget == 9)
				f3.scale = 256;
			GameLogic.activeTarget = ei;
			GameLogic.comboCount = GameLogic.obstacleTable[ei * 5 + 2];
		}
		if ((flags & 2) != 0)
			GameLogic.coinsPending += GameLogic.obstacleTable[ei * 5 + 3];
		if ((flags & 4) != 0) {
			GameLogic.shotCount += GameLogic.obstacleTable[ei * 5 + 3];
			GameLogic.onMissionEvent(3);
		}
		if ((flags & 8) != 0)
			GameLogic.tempIndex = GameLogic.obstacleTable[ei * 5 + 2];
		if ((flags & 16) != 0)
			GameLogic.spawnIndex = GameLogic.obstacleTable[ei * 5 + 2];
		if ((flags & 128) != 0)
			GameLogic.highlightIndex = GameLogic.obstacleTable[ei * 5 + 2];
		if ((flags & 32) != 0) {
			GameRenderer.tickCount = 6;
			GameLogic.flashColor = GameLogic.obstacleTable[ei * 5 + 2];
			GameLogic.spawnParticle(this.posX, this.posY, -200, 34, 0, 0, 0, 768, 104856, 22, 0, this.heading >> 8);
		}
		if ((flags & 512) != 0)
			GameLogic.pendingScore = GameLogic.obstacleTable[ei * 5 + 2];
		// A particle of type ei + 6 is shown for the pickup unless flag 256 is set.
		if ((flags & 256) == 0)
			GameLogic.spawnParticle(this.posX, this.posY, 1024000, ei + 6, 0, 0, 0, 0, 0, 22, 0, 0);
	}

	/**
	 * Always returns true. range is the player's hit radius bonusValue scaled by this.scale.
	 */
	public final boolean checkHit(FlightSprite other) {
		int range = GameLogic.bonusValue * this.scale >> 8;
		switch (other.type) {
		case 2: {
			boolean overlapping;
			// Hazards with flags bit 1 are tested box by box, like overlaps. Each box is also
			// recorded in particleData as centre, full width and full height, while the array has
			// room. A second radius, 48 pixels larger, marks a near miss.
			if ((other.flags & 1) != 0) {
				int nearRange = GameLogic.bonusValue + 12288;
				FlightSprite self = this;
				FlightSprite f = other;
				int count;
				if ((count = FrameRenderer.getFrameCount(f.frameRenderer)) == 0) {
					overlapping = false;
				} else {
					boolean widthHits = false;
					int nearMiss = 0;
					int box = 0;
					while (box < count) {
						f.frameRenderer.fillBounds(box, GameLogic.tempBuffer, 0);
						int bx = GameLogic.tempBuffer[0];
						int by = GameLogic.tempBuffer[1];
						int bw = GameLogic.tempBuffer[2];
						int bh = GameLogic.tempBuffer[3];
						int boxW = bw - bx >> 1;
						int cx = bx + bw >> 1;
						int cy = by + bh >> 1;
						int px = cx * f.scale;
						int py = cy * f.scale;
						int pw = boxW * f.scale;
						int rx = px >> 8;
						int ry = py >> 8;
						int rw = pw >> 8;
						if (f.heading != 0) {
							int angle2 = GameResources.angle(rx, ry) + (f.heading >> 8);
							int radius = GameResources.distance(rx >> 8, ry >> 8) << 8;
							rx = radius * GameResources.frameTable[(angle2 < 0 ? -angle2 : angle2) & 0xFF] >> 16;
							ry = radius * GameResources.frameTable[(64 - angle2 < 0 ? angle2 - 64 : 64 - angle2) & 0xFF] >> 16;
						}
						int ax = rx + f.posX;
						int ay = ry + f.posY;
						int ah = (GameLogic.tempBuffer[3] - GameLogic.tempBuffer[1]) * f.scale >> 8 >> 1;
						int hitW = rw;
						int hitY = ay;
						int hitX = ax;
						if (GameLogic.particleCount < GameLogic.particleData.length) {
							GameLogic.particleData[GameLogic.particleCount + 0] = hitX;
							GameLogic.particleData[GameLogic.particleCount + 1] = hitY;
							GameLogic.particleData[GameLogic.particleCount + 2] = hitW << 1;
							GameLogic.particleData[GameLogic.particleCount + 3] = ah << 1;
							GameLogic.particleCount += 4;
						}
						// Distance tests stop after a hit and near-miss tests stop after the first
						// one, but the loop still records every box.
						if (!widthHits || nearMiss == 0) {
							int dx = ax - self.posX >> 8;
							int dy = ay - self.posY >> 8;
							int d2 = dy * dy + dx * dx;
							int outer = rw + range >> 8;
							if (outer * outer >= d2)
								widthHits = true;
							else if (nearMiss == 0) {
								int inner = rw + nearRange >> 8;
								// A near miss arms a speed boost.
								if (inner * inner >= d2) {
									nearMiss = 1;
									if ((GameRenderer.cursorX & 1) == 0)
										GameLogic.spawnParticle(self.posX - (self.velX << 1), self.posY - (self.velY << 1), -1024, 24, -self.velX, -self.velY, 0, 768, 0, 11, 0, 0);
									self.stateFlags |= 8192;
								}
							}
						}
						box++;
					}
					overlapping = widthHits;
				}
			} else {
				overlapping = other.overlaps(this, range, -1, -1);
			}
			if (overlapping)
				if (other.index == 28) {
					GameLogic.startMission(other.timeout, true);
					other.phase = 1;
					other.phaseTimer = 0;
				} else {
					// While spawnIndex runs, contact only shakes the sprite and sets none of the
					// flag bits.
					if (GameLogic.spawnIndex <= 0) {
						if ((other.flags & 8) != 0)
							this.stateFlags |= 32768;
						if ((other.flags & 1) != 0 && GameLogic.tempIndex == 0)
							this.stateFlags |= 4096;
						if ((other.flags & 2) != 0)
							this.stateFlags |= 16384;
						// Flag 4 pushes the craft along the hazard's heading by twice its timeout
						// in pixels.
						if ((other.flags & 4) != 0) {
							this.posX += (other.timeout << 8) * GameResources.frameTable[(other.heading >> 8 < 0 ? -(other.heading >> 8) : other.heading >> 8) & 0xff] >> 16
									<< 1;
							this.posY += (other.timeout << 8)
									* GameResources.frameTable[(64 - (other.heading >> 8) < 0 ? (other.heading >> 8) - 64 : 64 - (other.heading >> 8)) & 0xff] >> 16 << 1;
						}
					} else {
						this.bounces = 2;
					}
					// While tempIndex runs, contact destroys the hazard instead. The sprite in
					// slot 1 dies as a player. Any other hazard explodes, and every other active,
					// flagged, unexploded hazard whose boxes touch it explodes too.
					if (GameLogic.tempIndex != 0) {
						GameLogic.onTriggerEvent(5);
						if (other.slot == 1)
							other.die(true);
						else {
							other.explodeSmall();
							BaseObject base = other;
							int spriteIdx = 4;
							while (spriteIdx < GameLogic.flightSprites.length) {
								if (GameLogic.flightSprites[spriteIdx].active != 1 || (GameLogic.flightSprites[spriteIdx].flags & 1) == 0 || GameLogic.flightSprites[spriteIdx].type != 2
										|| GameLogic.flightSprites[spriteIdx] == base || GameLogic.flightSprites[spriteIdx].phase == 1) {
									spriteIdx++;
									continue;
								}
								BaseObject candidate = GameLogic.flightSprites[spriteIdx];
								int[] params = GameLogic.tempBuffer;
								BaseObject f1, f2;
								f2 = candidate;
								f1 = base;
								int count1 = FrameRenderer.getFrameCount(f1.frameRenderer);
								int count2 = FrameRenderer.getFrameCount(f2.frameRenderer);
								int hitIndex;
								// Finds the first pair of overlapping boxes. When the candidate
								// has no boxes, its position is tested as a point. hitIndex is -1
								// when nothing touches.
								search: {
									if (count1 != 0) {
										for (int box1 = 0; box1 < count1; box1++) {
											f1.frameRenderer.fillBounds(box1, params, 0);
											int s1x1 = params[0], s1y1 = params[1], s1x2 = params[2],
													s1y2 = params[3];
											if (count2 != 0) {
												for (int box2 = 0; box2 < count2; box2++) {
													f2.frameRenderer.fillBounds(box2, params, 4);
													int s2x1 = params[4], s2y1 = params[5], s2x2 = params[6],
															s2y2 = params[7];
													if (s1x1 + f1.posX <= s2x2 + f2.posX && s1y1 + f1.posY <= s2y2 + f2.posY && s1x2 + f1.posX >= s2x1 + f2.posX
															&& s1y2 + f1.posY >= s2y1 + f2.posY) {
														hitIndex = box2;
														break search;
													}
												}
											} else if (s1x1 + f1.posX <= f2.posX && s1y1 + f1.posY <= f2.posY && s1x2 + f1.posX >= f2.posX
													&& s1y2 + f1.posY >= f2.posY) {
												hitIndex = 0;
												break search;
											}
										}
									}
									hitIndex = -1;
								}
								boolean bl = hitIndex != -1;
								if (bl) {
									GameLogic.flightSprites[spriteIdx].explodeSmall();
								}
								++spriteIdx;
							}
						}
					}
				}
			break;
		}
		case 3: {
			// While pendingScore runs, pickups with flags bit 1 within 71680 (280 pixels) start
			// chasing.
			if (GameLogic.pendingScore > 0 && (other.flags & 2) != 0 && other.phase != 4 && other.overlaps(this, 71680, -1, -1))
				other.startChase();
			// Target 9 triples the pickup radius.
			if (GameLogic.activeTarget == 9)
				range *= 3;
			// A collected pickup applies its effect, then is deactivated and cleared of bits 1 and
			// 8.
			if (other.overlaps(this, range, -1, -1)) {
				applyPowerup(other.index);
				FlightSprite f = other;
				f.active = 0;
				f.stateFlags &= -10;
			}
			break;
		}
		default:
			break;
		}
		return true;
	}

	/**
	 * Each box centre is scaled by this.scale and rotated by the heading, then compared with
	 * other's position, or with (cx, cy) when other is null. A hit needs the squared pixel
	 * distance to be at most (half-width + range) squared. For example, half-width 0 and range
	 * 71680 (280 pixels) cover up to 78400 squared pixels.
	 */
	public final boolean overlaps(FlightSprite other, int range, int cx, int cy) {
		boolean inRange = false;
		int n;
		if ((n = FrameRenderer.getFrameCount(this.frameRenderer)) == 0)
			return false;
		for (int i = 0; i < n; i++) {
			this.frameRenderer.fillBounds(i, GameLogic.tempBuffer, 0);
			int bx = GameLogic.tempBuffer[0];
			int by = GameLogic.tempBuffer[1];
			int bw = GameLogic.tempBuffer[2];
			int bh = GameLogic.tempBuffer[3];
			int boxW = bw - bx >> 1;
			int cx2 = bx + bw >> 1;
			int cy2 = by + bh >> 1;
			int px = cx2 * this.scale;
			int py = cy2 * this.scale;
			int pw = boxW * this.scale;
			int rx = px >> 8;
			int ry = py >> 8;
			int rw = pw >> 8;
			if (this.heading != 0) {
				// Rotation works in polar form: angle gives the box's direction in 256-step units
				// plus heading >> 8, and distance gives its radius in pixels, converted back to
				// 8.8.
				int angle = GameResources.angle(rx, ry) + (this.heading >> 8);
				int radius = GameResources.distance(rx >> 8, ry >> 8) << 8;
				rx = radius * GameResources.frameTable[(angle < 0 ? -angle : angle) & 0xFF] >> 16;
				ry = radius * GameResources.frameTable[(64 - angle < 0 ? angle - 64 : 64 - angle) & 0xFF] >> 16;
			}
			int ax = rx + this.posX;
			int ay = ry + this.posY;
			if (!inRange) {
				int dx, dy;
				if (other != null) {
					dx = ax - other.posX >> 8;
					dy = ay - other.posY >> 8;
				} else {
					dx = ax - cx >> 8;
					dy = ay - cy >> 8;
				}
				int d2 = dy * dy + dx * dx;
				int reach = rw + range >> 8;
				if (reach * reach >= d2)
					inRange = true;
			}
		}
		return inRange;
	}

	/**
	 * Draws 32 white lines from the slot's block in enemyCooldowns. Each line joins the pair at
	 * base to the pair four ints later, and base moves by two ints per line.
	 */
	final void drawTrail(Graphics g) {
		int base = this.slot << 5 << 2;
		for (int i = 0; i < 64 << 1; i += 4) {
			Painter.setColor(g, 255, 255, 255);
			g.drawLine(GameLogic.enemyCooldowns[base + 0], GameLogic.enemyCooldowns[base + 1], GameLogic.enemyCooldowns[base + 4], GameLogic.enemyCooldowns[base + 5]);
			base += 2;
		}
	}
}
