/*
 * Drives one flying actor whose behaviour is chosen by kind: kind 2 actors are obstacles that
 * fire, fly, swing, spin or pulse; kind 3 actors are pickups that can be pulled toward sprites[0];
 * kind 4 is the steered flyer that leaves a trail, burns energy, flies loops and collects.
 * loadStats must run first to fill the fields from a spawn record. After that, each tick calls
 * update for timers, trail, steering and frame, and move for velocity and position, while collide
 * tests the flyer against another actor and routes hits into applyPickup, explode or the warp
 * fields. Most timing, energy, ammo and effect state lives in static GameState2 fields that the
 * actors share rather than own. Positions are 8.8 fixed point, and angles use 65536 steps per
 * turn, with the top 8 bits indexing the sine table.
 */
package com.CytaVo;

public final class FlightActor extends GameObject {

	/** Motion variant of a type-2 actor. */
	private int variant;
	/**
	 * For kind 2 this starts as the spawn angle in 65536 steps and feeds the initial scale.
	 * Variant 0 reuses it as distance flown, and variants 1 and 3 use it as a phase angle.
	 */
	private int turnAngle;
	/**
	 * Cut to 20% for variants 1 and 5. Variant 0 explodes once turnAngle passes it, variant 1
	 * swings by it, and a kind 3 actor under attraction reuses it as its 8.8 distance from
	 * sprites[0].
	 */
	private int range;
	/**
	 * Doubled at load. Variant 0 uses it as speed per tick, and variants 1, 2 and 3 use it,
	 * shifted, as an angle step.
	 */
	private int turnRate;
	/**
	 * For kind 2 this is the firing interval in timer units, and the timer drops by 2 per tick. A
	 * typeId 24 actor uses it as a stage index (-1 for none), a flag-4 obstacle as push strength,
	 * and an attracted pickup as its growing pull speed.
	 */
	private int ammo;
	/**
	 * originX and originY hold the 8.8 spawn point that variant 1 swings around.
	 */
	private int originX;
	private int originY;
	/**
	 * Shake ticks left. In each tick where it is above zero, shakeOffset flips and is resized, and
	 * then this counts down.
	 */
	private int bounces;

	/**
	 * Behaviour bits read from GameState2 tables. In collide, bit 1 selects the per-rectangle test
	 * and sets slowdown 0x1000, bit 2 sets 0x4000, bit 4 pushes the flyer and bit 8 sets 0x8000.
	 * Pickups use bit 2 to allow magnet attraction.
	 */
	int flags;
	/** Heading the actor turns toward. */
	int targetAngle;
	/**
	 * Facing in 65536 steps per turn. After wrapAngle, heading >> 8 is a 0 to 255 table index: the
	 * sine term drives X and the 64-offset term drives Y.
	 */
	int heading;
	/** Current rendering scale (256 == 1:1). */
	public int scale;

	public FlightActor() {
		init();
	}

	/**
	 * Loads the actor from a spawn record.
	 *
	 * <pre>
	 * stats[0]  = kind
	 * stats[1]  = typeId
	 * stats[2]  = pose
	 * stats[3]  = props
	 * stats[4]  = posX
	 * stats[5]  = posY
	 * stats[7]  = variant
	 * stats[8]  = turnRate
	 * stats[9]  = ammo
	 * stats[10] = range
	 * stats[11] = turnAngle
	 * stats[12] = heading
	 * </pre>
	 */
	public final void loadStats(int[] stats) {
		kind = stats[0];
		typeId = stats[1];
		props = stats[3];
		posX = stats[4];
		posY = stats[5];
		variant = stats[7];
		turnRate = stats[8] << 1;
		ammo = stats[9];
		range = stats[10];
		// Converts degrees to 65536 steps per turn, so 90 becomes 90 * 65536 / 360 = 16384, a
		// quarter turn. Both shifts happen before the divide so no precision is lost.
		turnAngle = (stats[11] << 8 << 8) / 360;
		heading = (stats[12] << 8 << 8) / 360;

		// Variant 5 shooters and variant 1 swingers keep a fifth of their range. Variant 5 also
		// cuts its turnRate, which its projectiles inherit as speed.
		switch (variant) {
		case 5:
			range = range * 20 / 100;
			turnRate = turnRate * 20 / 100;
			break;
		case 1:
			range = range * 20 / 100;
			break;
		}
		// With timer reloaded to 22 and dropping 2 per tick (20, 18, ..., 0, -2), a variant 5
		// actor fires at most once every 12 ticks.
		if (variant == 5 && ammo < 22) {
			ammo = 22;
		}

		// Base pulse scale for kind 2: 256 plus range times the sine term of turnAngle, shifted
		// down 16 bits. Other kinds overwrite it with 256 below.
		scale = 0x100
				+ (range * MathTables.sineTable[(turnAngle >> 8 < 0 ? -(turnAngle >> 8) : turnAngle >> 8) & 0xff] >> 16);
		targetAngle = turnAngle;
		active = 1;

		// Sets props bits 1 and 8. update clears both while a kind 2 actor is in phase 1, and
		// collected pickups lose them too.
		props |= 9;
		imageIndex = spawnIndex;
		// The shape reads its rectangles and points from this resource, so it must be set before
		// setPose and before any collision test.
		shape.bytes = (byte[]) GameDisplay.resources[GameState2.imageIds[imageIndex]];

		int pattern = stats[2];
		flags = 0;
		// Only kind 2 keeps the derived scale. Collision math multiplies by scale >> 8, so 256
		// means unscaled.
		if (kind != 2)
			scale = 256;
		phase = 0;

		switch (kind) {
		case 3: {
			baseValue = 0;
			// Pickups take their flags from column 4 of the same five-column actionTable row that
			// applyPickup reads. Their positions become 8.8 fixed point.
			flags = GameState2.actionTable[typeId * 5 + 4];
			posX <<= 8;
			posY <<= 8;
			break;
		}
		case 4: {
			targetAngle = 0;
			// Kind 4 starts at a fixed spot, 60 pixels in and 80 plus 20 per slot down. Both its
			// cap and the shared speed ceiling mainCounter start at 1843.
			maxSpeed = 1843;
			GameState2.mainCounter = 1843;
			baseValue = 1044;
			int statBase = typeId * 9;
			posX = 15360;
			posY = 20480 + 5120 * slot;
			// Each slot owns 96 ints of pathPoints, stored as 24 entries of left X, left Y, right
			// X and right Y. For example, slot 1 spans indices 96 to 191.
			int index = slot * 24 << 2;
			// The trail is flattened at X 0. Each edge's Y is posY plus 512 times a table term
			// taken from indices half a turn apart, which puts the two edges on opposite sides.
			int leftY = posY + (512 * MathTables.sineTable[(64 - ((heading >> 8) + 64) < 0 ? (heading >> 8) + 64 - 64
					: 64 - ((heading >> 8) + 64)) & 0xff] >> 16);
			int rightY = posY + (512 * MathTables.sineTable[(64 - ((heading >> 8) + 192) < 0 ? (heading >> 8) + 192 - 64
					: 64 - ((heading >> 8) + 192)) & 0xff] >> 16);
			// reset this slot's trail to a flat line
			while (index < (slot + 1) * 24 << 2) {
				GameState2.pathPoints[index] = 0;
				GameState2.pathPoints[index + 1] = leftY;
				GameState2.pathPoints[index + 2] = 0;
				GameState2.pathPoints[index + 3] = rightY;
				index += 4;
			}
			// Row typeId * 9 of sinTable supplies indices into the four-column valueTable:
			// speedScale comes from column 0, accelRate from 1, radius from 2 and maxEnergy from
			// 3. speedScale and radius are then shifted into 8.8.
			GameState2.speedScale = GameState2.sinTable[statBase + 4];
			GameState2.radius = GameState2.sinTable[statBase + 2];
			GameState2.accelRate = GameState2.sinTable[statBase + 3];
			GameState2.maxEnergy = GameState2.sinTable[statBase + 5];
			GameState2.speedScale = GameState2.valueTable[GameState2.speedScale << 2] << 8;
			GameState2.accelRate = GameState2.valueTable[(GameState2.accelRate << 2) + 1];
			GameState2.radius = GameState2.valueTable[(GameState2.radius << 2) + 2] << 8;
			GameState2.maxEnergy = GameState2.valueTable[(GameState2.maxEnergy << 2) + 3];
			// Energy is refilled unless bonusScore is nonzero; in that case only hitFlags 3
			// refills it.
			if (GameState2.bonusScore != 0) {
				if (GameState2.hitFlags == 3) {
					GameState2.energy = GameState2.maxEnergy;
				}
			} else {
				GameState2.energy = GameState2.maxEnergy;
			}

			// Only for sprites[0], layer 0 is placed at the pixel X minus three eighths of
			// viewWidth (half minus an eighth).
			if (GameState2.sprites[0] == this) {
				GameDisplay.moveLayer(0, (posX >> 8) - GameDisplay.viewWidth / 2 + GameDisplay.viewWidth / 8,
						posY >> 8);
			}
			break;
		}
		case 5:
			break;
		default:
			// typeId 6 switches to pose 622 when its pulse scale exceeds 256 or when it is a
			// variant 3 pulser.
			if ((scale > 256 || variant == 3) && typeId == 6) {
				pattern = 622;
			}
			// Other kinds read flags and baseValue from the four-column stats row of their typeId.
			// originX and originY keep the 8.8 start point for variant 1.
			flags = GameState2.stats[(typeId << 2) + 2];
			baseValue = GameState2.stats[(typeId << 2) + 3];
			originX = posX <<= 8;
			originY = posY <<= 8;
			break;
		}
		shape.setPose(pattern);
	}

	@Override
	public final void activate() {
		super.activate();
	}

	@Override
	public final void deactivate() {
		super.deactivate();
	}

	@Override
	public final void restart() {
		super.restart();
		// init runs again after the superclass restart, matching the constructor.
		init();
	}

	private void resetAnimation() {
		shape.reset();
	}

	/**
	 * Per-tick logic, skipped entirely while props bit 2 is set. Kind 2 handles firing and the
	 * exploding phase, kind 3 handles attraction, and kind 4 runs the trail, timers, energy,
	 * steering and loop detection.
	 */
	public final void update() {
		if ((props & 2) != 0) {
			return;
		}

		switch (kind) {
		case 2: {
			resetAnimation();
			boolean fire = false;
			// ammo 0 disables firing. Otherwise timer drops 2 each tick and reloads from ammo once
			// it goes negative, so ammo 10 fires every 6 ticks.
			if (ammo != 0) {
				timer -= 2;
				if (timer < 0) {
					timer = ammo;
					fire = true;
				}
			}

			if (fire) {
				if (typeId == 23) {
					shape.setFrame(0);
				}

				// Only variant 5 spawns a projectile, of type GameState2.stats[8] at this pixel
				// position. The projectile flies straight as variant 0 along this heading with the
				// inherited speed and range, and its distance counter turnAngle is reset to 0.
				if (variant == 5) {
					int spawnX = posX >> 8;
					int spawnY = posY >> 8;
					short spawnType = GameState2.stats[8];
					int spawned = GameState2.findFreeSlot();
					GameState2.spawnActor(spawned, spawnType, spawnX, spawnY, 2, 2, null, -1);
					if (spawned != -1) {
						GameState2.sprites[spawned].variant = 0;
						GameState2.sprites[spawned].turnRate = turnRate;
						GameState2.sprites[spawned].range = range;
						GameState2.sprites[spawned].turnAngle = 0;
						GameState2.sprites[spawned].heading = heading;
					}
				}
			}

			// Phase 1 follows explode, which sets timer to 30. The timer counts down, faster if
			// firing also counts, and props bits 1 and 8 stay cleared until phase 2.
			switch (phase) {
			default:
				return;
			case 1:
				timer--;
				if (timer <= 0) {
					phase = 2;
				}

				props &= ~9;
				return;
			case 0:
				return;
			}
		}
		case 3: {
			resetAnimation();
			// pulled toward the player
			if (phase == 4) {
				// Attraction accelerates. ammo starts at 0 from startAttract and grows by 168 per
				// tick, so range shrinks by 0, 168, 336 and so on until it reaches 0, where the
				// pickup sits on sprites[0].
				range -= ammo;
				ammo += 168;
				if (range < 0) {
					range = 0;
				}
				// The bearing from sprites[0] is recomputed each tick and shifted from 256 to
				// 65536 steps, so the pickup stays on the line to the flyer even while the flyer
				// moves.
				targetAngle = MathTables.angleTo(posX - GameState2.sprites[0].posX,
						posY - GameState2.sprites[0].posY) << 8;
				posX = GameState2.sprites[0].posX + (range * MathTables.sineTable[(targetAngle >> 8 < 0
						? -(targetAngle >> 8)
						: targetAngle >> 8) & 0xff] >> 16);
				posY = GameState2.sprites[0].posY + (range * MathTables.sineTable[(64 - (targetAngle >> 8) < 0
						? (targetAngle >> 8) - 64
						: 64 - (targetAngle >> 8)) & 0xff] >> 16);
			}
			return;
		}
		case 4: {
			// Trail half-width is 512 plus half the radius, scaled. For example, radius 4096 at
			// scale 256 gives 2560, which is 10 pixels.
			int trailWidth = (512 + (GameState2.radius >> 1)) * scale >> 8;
			int base = slot * 24 << 2;
			// Midpoint of entry 1, the stored point just behind the head.
			int lastX = GameState2.pathPoints[base + 4] + GameState2.pathPoints[base + 6] >> 1;
			int lastY = GameState2.pathPoints[base + 5] + GameState2.pathPoints[base + 7] >> 1;
			int leftDx = trailWidth * MathTables.sineTable[((heading >> 8) + 64 < 0 ? -((heading >> 8) + 64)
					: (heading >> 8) + 64) & 0xff] >> 16;
			int leftDy = trailWidth * MathTables.sineTable[(64 - ((heading >> 8) + 64) < 0 ? (heading >> 8) + 64 - 64
					: 64 - ((heading >> 8) + 64)) & 0xff] >> 16;
			int rightDx = trailWidth * MathTables.sineTable[((heading >> 8) + 192 < 0 ? -((heading >> 8) + 192)
					: (heading >> 8) + 192) & 0xff] >> 16;
			int rightDy = trailWidth * MathTables.sineTable[(64 - ((heading >> 8) + 192) < 0 ? (heading >> 8) + 192 - 64
					: 64 - ((heading >> 8) + 192)) & 0xff] >> 16;
			// Once the flyer is more than 24 pixels from that entry (576 is 24 squared), the head
			// is written and the slot's span is passed to shiftTrail four times. Distances are
			// taken in pixels so the square fits in an int.
			if (MathTables.distanceSq(posX - lastX >> 8, posY - lastY >> 8) > 576) {
				GameState2.pathPoints[base] = posX + leftDx;
				GameState2.pathPoints[base + 1] = posY + leftDy;
				GameState2.pathPoints[base + 2] = posX + rightDx;
				GameState2.pathPoints[base + 3] = posY + rightDy;
				for (int repeat = 0; repeat < 4; repeat++) {
					GameDisplay.shiftTrail(GameState2.pathPoints, (slot + 1) * 24 << 2, slot * 24 << 2);
				}
			}
			// The head entry is rewritten every tick, so the front of the trail follows the flyer
			// even when no shift happened.
			GameState2.pathPoints[base] = posX + leftDx;
			GameState2.pathPoints[base + 1] = posY + leftDy;
			GameState2.pathPoints[base + 2] = posX + rightDx;
			GameState2.pathPoints[base + 3] = posY + rightDy;
			// narrow the trail toward its centre line
			for (int point = base; point < (slot + 1) * 24 << 2; point += 4) {
				int dx = GameState2.pathPoints[point] - GameState2.pathPoints[point + 2];
				int dy = GameState2.pathPoints[point + 1] - GameState2.pathPoints[point + 3];
				// step is the gap divided by 1 + 6 * |gap >> 8|. Adding it on one side and
				// subtracting it on the other grows the gap by twice step in its own sign. For a
				// gap of 2560, step is 2560 / 61 = 41 and the gap becomes 2642; below one pixel,
				// gap >> 8 is 0 and the gap triples.
				int stepX = dx / (1 + Math.abs(6 * (dx >> 8)));
				int stepY = dy / (1 + Math.abs(6 * (dy >> 8)));
				GameState2.pathPoints[point] += stepX;
				GameState2.pathPoints[point + 1] += stepY;
				GameState2.pathPoints[point + 2] -= stepX;
				GameState2.pathPoints[point + 3] -= stepY;
			}
			// While slowed (0x1000), frameCount is held at 2. Whenever lastKey & 3 is 0, a
			// particle is emitted at shape point 0, whose packed value holds X in the high 16 bits
			// and Y in the low 16.
			if ((props & 0x1000) != 0) {
				GameDisplay.frameCount = 2;
				if ((GameDisplay.lastKey & 3) == 0) {
					int offsetX = shape.readPoint(0) >> 16;
					short offsetY = (short) shape.readPoint(0);
					GameState2.spawnParticle(posX + (offsetX << 8), posY + (offsetY << 8), 4096, 2, 0, 0, 0, 1536, 0,
							11, 0, heading >> 8);
				}
			}

			switch (phase) {
			case 0: {
				// Phase 0 is normal flight, and every effect timer counts down here once per tick.
				if (GameState2.shotCooldown > 0) {
					GameState2.shotCooldown--;
				}

				if (GameState2.boostTimer > 0) {
					GameState2.boostTimer--;
				}

				if (GameState2.slowTimer > 0) {
					GameState2.slowTimer--;
				}

				// While shrinking, scale halves its distance to 128 each tick (256, 192, 160, 144
				// and so on) and snaps back to 256 when the timer ends.
				if (GameState2.shrinkTimer > 0) {
					scale = scale + 128 >> 1;
					if (--GameState2.shrinkTimer == 0) {
						scale = 256;
					}
				}

				if (GameState2.chainTimer > 0) {
					GameState2.chainTimer--;
					if ((GameDisplay.lastKey & 3) == 0) {
						GameState2.spawnParticle(posX, posY, GameDisplay.randomRange(0, 1024) - 512, 0, 0, 0, 0, 1536,
								0, 11, 0, 0);
					}
				}

				// Drains levelCount into ammo through refill. At 10 or more, it moves 10 units
				// every 8 ticks while spawnCounts[1] is at most 100; below 10, it moves one unit
				// every 2 ticks. If spawnCounts[1] is over 100, the timer is not reloaded and the
				// check repeats next tick.
				if (--GameState2.spawnTimer <= 0) {
					if (GameState2.levelCount >= 10) {
						if (GameState2.spawnCounts[1] <= 100) {
							GameState2.spawnTimer = 8;
							for (int repeat = 0; repeat < 10; repeat++) {
								refill();
							}
						}
					} else if (GameState2.levelCount > 0) {
						GameState2.spawnTimer = 2;
						refill();
					}
				}

				// Everything below, including energy drain and the switch into phase 1, runs only
				// while hasSaveSlot is false.
				if (!GameState2.hasSaveSlot) {
					// lastIndex is the actionTable row last applied with effect bit 1, or -1 when
					// none is active.
					switch (GameState2.lastIndex) {
					case 9:
						// Grows scale halfway toward 768 per tick: 256, 512, 640, 704 and so on.
						// collide also triples pickup reach under this index.
						scale = scale + 768 >> 1;
						break;
					case 13:
						// Shift binds after the subtraction, so this drifts posY by (160 - radius
						// pixels * 10) * 2 per tick. A 16-pixel radius gives 0 and a 10-pixel
						// radius gives 120.
						posY += 160 - (GameState2.radius >> 8) * 10 << 1;
						break;
					case 14:
						if ((GameDisplay.lastKey & 3) == 0 && GameDisplay.randomRange(0, 3) == 0) {
							props ^= 1;
						}
						break;
					case 15: {
						// Pins the flyer at cameraX + radius and moves cameraX back by the
						// overshoot. Setting abilityTimer to 0 ends the effect in this same tick.
						int shift = posX - (GameState2.cameraX + GameState2.radius);
						posX = GameState2.cameraX + GameState2.radius;
						GameState2.cameraX -= shift;
						GameState2.abilityTimer = 0;
						break;
					}
					default:
						break;
					}

					// Restores props bit 1 each tick, so only index 14 can leave it toggled off.
					if (GameState2.lastIndex != 14) {
						props |= 1;
					}

					// When the ability runs out, the shape's slot table is reset. The byte after
					// reader.pos gives the count, and each counted entry is four slot ints set to
					// -1.
					if (GameState2.abilityTimer <= 0) {
						ByteReader reader = shape;
						int count = reader.bytes[reader.pos + 1] & 0xff;
						int slotIndex = 0;
						int cleared = 0;
						while (cleared < count) {
							reader.slots[slotIndex] = -1;
							reader.slots[slotIndex + 1] = -1;
							reader.slots[slotIndex + 2] = -1;
							reader.slots[slotIndex + 3] = -1;
							cleared++;
							slotIndex += 4;
						}

						GameState2.abilityTimer = 0;
						if (GameState2.lastIndex == 9) {
							scale = 256;
						}

						GameState2.lastIndex = -1;
					} else {
						if ((props & 1) != 0 && (GameDisplay.lastKey & 1) == 0) {
							GameState2.spawnParticle(posX, posY, GameDisplay.randomRange(0, 1024) - 512, 35,
									GameDisplay.randomRange(0, 8192) - 4096, -GameDisplay.randomRange(4096, 16384), 0,
									1536, 0, 11, 0, 0);
						}

						GameState2.abilityTimer--;
					}

					// Energy per tick: freeze adds maxEnergy / 100, slowdown costs 100, halt costs
					// 240 in place of 4, and 6 is always taken; hitFlags 0 adds 10 to either
					// penalty. For example, maxEnergy 10000 with only freeze active nets 100 - 4 -
					// 6 = +90.
					if (GameState2.freezeTimer > 0) {
						GameState2.freezeTimer--;
						GameState2.energy += GameState2.maxEnergy / 100;
					} else if ((props & 0x1000) != 0) {
						GameState2.energy -= 100;
						if (GameState2.hitFlags == 0) {
							GameState2.energy -= 10;
						}
					}

					if ((props & 0x8000) != 0) {
						GameState2.energy -= 240;
						if (GameState2.hitFlags == 0) {
							GameState2.energy -= 10;
						}
					} else {
						GameState2.energy -= 4;
					}

					// The clamp comes after the fixed 6, so freeze gains never leave energy above
					// maxEnergy.
					if ((GameState2.energy -= 6) >= GameState2.maxEnergy) {
						GameState2.energy = GameState2.maxEnergy;
					}

					// At a quarter of maxEnergy or below, bounces is reloaded to 2 every tick,
					// which keeps the shake going.
					if (GameState2.energy <= GameState2.maxEnergy / 4) {
						bounces = 2;
					}

					// shake with alternating sign while bounces remain
					if (bounces > 0) {
						// From shakeOffset 0 the sign test fails, so the first value is -2 << 8 =
						// -512. The next tick gives +256 with bounces at 1.
						shakeOffset = -shakeOffset;
						if (shakeOffset > 0) {
							shakeOffset = bounces << 8;
						} else {
							shakeOffset = -bounces << 8;
						}
						bounces--;
					}

					// Empty energy clamps to 0 and starts phase 1. There, targetAngle is fixed at
					// 8192 (45 degrees), and move waits for the bottom edge.
					if (GameState2.energy <= 0) {
						GameState2.energy = 0;
						phase = 1;
					}

					GameState2.warningFlag = false;
					if ((props & 0x1000) != 0 || GameState2.energy <= GameState2.maxEnergy >> 1) {
						if (GameState2.energy <= GameState2.maxEnergy >> 1 && (GameDisplay.lastKey & 0x1f) == 0) {
							GameState2.spawnParticle(posX, posY, 1024, 45, 0, 0, 0, 1536, 0, 11, 0, heading >> 8);
						}

						GameState2.warningFlag = true;
					}
				}
				break;
			}
			case 1:
				targetAngle = 8192;
				break;
			default:
				break;
			}

			// A halted flyer (0x8000) skips steering and frame selection for this tick.
			if ((props & 0x8000) != 0) {
				resetAnimation();
				return;
			}
			// turnStep is the per-tick turn limit. Slowdown keeps turnAccum at 0, so no loop can
			// be counted.
			int turnStep = GameState2.speedScale;
			if ((props & 0x1000) != 0) {
				GameState2.turnAccum = 0;
			}

			// Turns the short way round, using the two wrapped differences. For heading 1000 and
			// target 64000, ccw is 63000 and cw is 2536, so heading decreases by up to turnStep.
			// turnAccum keeps the signed total turned.
			if (heading != targetAngle) {
				GameState2.turnDelay = 6;
				int ccw = targetAngle - heading;
				int cw = heading - targetAngle;
				if (ccw < 0) {
					ccw += 65536;
				}

				if (cw < 0) {
					cw += 65536;
				}

				if (ccw < cw) {
					if (ccw < turnStep) {
						GameState2.turnAccum += ccw;
						heading = targetAngle;
					} else {
						heading += turnStep;
						GameState2.turnAccum += turnStep;
					}
				} else if (cw < turnStep) {
					GameState2.turnAccum -= cw;
					heading = targetAngle;
				} else {
					heading -= turnStep;
					GameState2.turnAccum -= turnStep;
				}

				// a full loop was flown: pull in pickups inside it
				if (GameState2.turnAccum > 61696 || GameState2.turnAccum < -61696) {
					// A total turn beyond 61696 steps (about 339 degrees) counts as a loop. For
					// example, speedScale 1024 and mainCounter 1843 give 64 * 1843 / 804 = 146,
					// shifted to a loopRadius of 37376.
					int loopRadius = 65536 / GameState2.speedScale * GameState2.mainCounter / 804 << 8;
					int sideAngle;
					// The loop centre lies a quarter turn from heading, on the side the flyer has
					// been turning toward.
					if (GameState2.turnAccum < 0) {
						sideAngle = heading - 16384;
					} else {
						sideAngle = heading + 16384;
					}
					int angle = GameDisplay.wrapAngle(sideAngle);
					if (GameState2.sprites[0] == this) {
						GameState2.recordHit(0);
					}
					int centerX = posX
							+ (loopRadius * MathTables.sineTable[(angle >> 8 < 0 ? -(angle >> 8) : angle >> 8) & 0xff] >> 16);
					int centerY = posY + (loopRadius
							* MathTables.sineTable[(64 - (angle >> 8) < 0 ? (angle >> 8) - 64 : 64 - (angle >> 8)) & 0xff] >> 16);
					GameState2.spawnParticle(centerX, centerY, 1024, 22, 0, 0, 0, 0, 0, 11, 0, 0);
					// Scans indices 4 to lastSpriteIndex and attracts active kind 3 pickups with
					// props bit 1 and without flag bit 1 that lie within loopRadius of the centre.
					// turnAccum then restarts at 0.
					for (int index = 4; index <= GameState2.lastSpriteIndex; index++) {
						if (GameState2.sprites[index].active == 1 && (GameState2.sprites[index].props & 1) != 0
								&& (GameState2.sprites[index].flags & 1) == 0 && GameState2.sprites[index].kind == 3
								&& GameState2.sprites[index].overlaps(null, loopRadius, centerX, centerY)) {
							GameState2.sprites[index].startAttract();
							GameState2.recordHit(4);
						}
					}
					GameState2.turnAccum = 0;
				}
			} else if (GameState2.turnDelay < 0) {
				GameState2.turnAccum = 0;
			} else {
				GameState2.turnDelay--;
			}

			heading = GameDisplay.wrapAngle(heading);
			// Frame 17 is used under index 9 when not shrinking, and frame 16 while shrinking
			// otherwise. Frames 0 to 15 follow heading in sixteenths of a turn.
			if (GameState2.lastIndex == 9 && GameState2.shrinkTimer == 0) {
				shape.setFrame(17);
			} else if (GameState2.shrinkTimer <= 0 || GameState2.lastIndex == 9) {
				shape.setFrame((heading >> 8) / 16);
			} else {
				shape.setFrame(16);
			}
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Starts attraction. range becomes the distance to sprites[0], measured in pixels and shifted
	 * to 8.8, and ammo, reused as pull speed, starts at 0.
	 */
	private void startAttract() {
		phase = 4;
		range = MathTables.length(GameState2.sprites[0].posX - posX >> 8, GameState2.sprites[0].posY - posY >> 8) << 8;
		ammo = 0;
	}

	/**
	 * Takes up to count units from the shared GameState2.ammo, emitting one particle per unit. It
	 * returns false as soon as the pool is empty, and units already released stay spent.
	 */
	public final boolean releaseAmmo(int count) {
		for (int released = 0; released < count; released++) {
			if (GameState2.ammo == 0) {
				return false;
			}

			GameState2.ammo--;
			GameState2.spawnParticle(posX, posY, 1000 * 1024, 33,
					(GameDisplay.randomRange(0, 2000) - 500) * 20 / 100 << 1,
					-GameDisplay.randomRange(0, 2000) * 20 / 100 << 1, 0, 0, 0, 11, 24, 0);
		}
		return true;
	}

	/**
	 * Moves one unit from levelCount to the shared ammo pool. recordHit(1) is called only when
	 * this actor is sprites[0].
	 */
	private void refill() {
		GameState2.levelCount--;
		GameState2.ammo++;
		if (GameState2.sprites[0] == this) {
			GameState2.recordHit(1);
		}
	}

	/**
	 * Applies one tick of motion and always returns 0. Kind 2 moves only in phase 0, and kind 4
	 * handles thrust, speed limits and world bounds.
	 */
	public final int move() {
		if ((props & 2) != 0) {
			return 0;
		}

		switch (kind) {
		case 2: {
			if (phase != 0) {
				return 0;
			}
			switch (variant) {
			case 0:
				// Straight flight: turnRate is the speed, and turnAngle adds turnRate >> 8 pixels
				// per tick. Once it passes range, the actor explodes.
				if (turnRate != 0) {
					velX = turnRate * MathTables.sineTable[(heading >> 8 < 0 ? (-(heading >> 8)) : (heading >> 8))
							& 0xFF] >> 16;
					velY = turnRate * MathTables.sineTable[(64 - (heading >> 8) < 0 ? ((heading >> 8) - 64)
							: (64 - (heading >> 8))) & 0xFF] >> 16;
					posX += velX;
					posY += velY;
					turnAngle += turnRate >> 8;
					if (turnAngle > range) {
						explode();
					}
				}
				break;

			case 1: {
				// Swing: the phase angle steps by turnRate << 7 and wraps. swing is (range << 8)
				// times the cosine term shifted down 17 bits, applied along heading from the
				// origin, so the actor oscillates through originX, originY.
				turnAngle += turnRate << 7;
				if (turnAngle >= 65536) {
					turnAngle -= 65536;
				}
				int swing = (range << 8) * MathTables.sineTable[(64 - (turnAngle >> 8) < 0 ? ((turnAngle >> 8) - 64)
						: (64 - (turnAngle >> 8))) & 0xFF] >> 16 >> 1;
				posX = originX + (swing * MathTables.sineTable[(heading >> 8 < 0 ? (-(heading >> 8)) : (heading >> 8))
						& 0xFF] >> 16);
				posY = originY + (swing * MathTables.sineTable[(64 - (heading >> 8) < 0 ? ((heading >> 8) - 64)
						: (64 - (heading >> 8))) & 0xFF] >> 16);
				break;
			}
			case 2:
				// Spin in place: targetAngle, and with it heading, turns by turnRate << 6 per
				// tick. It wraps in both directions, so negative rates work.
				targetAngle += turnRate << 6;
				if (targetAngle >= 65536) {
					targetAngle -= 65536;
				} else if (targetAngle < 0) {
					targetAngle += 65536;
				}
				heading = targetAngle;
				break;
			case 3:
				turnAngle += turnRate << 6;
				if (turnAngle >= 65536) {
					turnAngle -= 65536;
				}
				// Pulse: scale is 256 + range plus half of range times the sine term, so it swings
				// around 256 + range.
				scale = 256 + range + (range * MathTables.sineTable[(turnAngle >> 8 < 0 ? (-(turnAngle >> 8))
						: (turnAngle >> 8)) & 0xFF] >> 16 >> 1);
				break;
			case 6:
				// Moves along heading at the speed field. Variants 4 and 5 stay put.
				velX = speed * MathTables.sineTable[(heading >> 8 < 0 ? (-(heading >> 8)) : (heading >> 8))
						& 0xFF] >> 16;
				velY = speed * MathTables.sineTable[(64 - (heading >> 8) < 0 ? ((heading >> 8) - 64)
						: (64 - (heading >> 8))) & 0xFF] >> 16;
				posX += velX;
				posY += velY;
				break;
			default:
				break;
			}
			break;
		}

		case 4: {
			// mainCounter is the shared ceiling that both speed and total velocity are clamped to,
			// and it drifts toward maxSpeed each tick.
			maxSpeed = 1843;
			if ((props & 0x8000) == 0) {
				speed += GameState2.accelRate;
				int drag = 230;
				int slowRate = 64;
				maxSpeed = 1843;
				// Slowdown outside phase 1 uses cap 614, drag 614 and a fall of 320 per tick. From
				// 1843 the ceiling goes 1523, 1203, 883 and then clamps at 614.
				if ((props & 0x1000) != 0 && phase != 1) {
					slowRate = 320;
					drag = 614;
					maxSpeed = 614;
				}
				if (GameState2.boostTimer > 0) {
					maxSpeed += 1484;
				}
				// A graze recorded by collide (0x2000) pays out once speed reaches 336: 921 is
				// added to the cap and the flag is cleared.
				if ((props & 0x2000) != 0 && speed >= 336) {
					if (GameState2.sprites[0] == this) {
						GameState2.recordHit(2);
					}
					props &= ~0x2000;
					maxSpeed += 921;
				}
				maxSpeed += GameState2.accelRate;
				if (maxSpeed > 3481) {
					maxSpeed = 3481;
				}
				if (speed > GameState2.mainCounter) {
					speed = GameState2.mainCounter;
				}
				// Index 10 may set speed, cap and ceiling together to one random value between 614
				// and 3481. Otherwise the ceiling rises by accelRate or falls by slowRate without
				// crossing maxSpeed.
				if (GameState2.lastIndex == 10) {
					if (GameDisplay.randomRange(0, 8) == 0) {
						int randomSpeed = GameDisplay.randomRange(614, 3481);
						GameState2.mainCounter = randomSpeed;
						maxSpeed = randomSpeed;
						speed = randomSpeed;
					}
				} else if (GameState2.mainCounter < maxSpeed) {
					GameState2.mainCounter += GameState2.accelRate;
					if (GameState2.mainCounter > maxSpeed) {
						GameState2.mainCounter = maxSpeed;
					}
				} else if (GameState2.mainCounter > maxSpeed) {
					GameState2.mainCounter -= slowRate;
					if (GameState2.mainCounter < maxSpeed) {
						GameState2.mainCounter = maxSpeed;
					}
				}
				// Without 0x4000, velocity goes through MathTables.approach with drag plus radius
				// in pixels, and then thrust along heading is added. With 0x4000, heading is
				// re-rolled each tick and velocity is left as it is.
				if ((props & 0x4000) == 0) {
					velX = MathTables.approach(velX, drag + (GameState2.radius >> 8));
					velY = MathTables.approach(velY, drag + (GameState2.radius >> 8));
					velX += speed * MathTables.sineTable[(heading >> 8 < 0 ? (-(heading >> 8)) : (heading >> 8))
							& 0xFF] >> 16;
					velY += speed * MathTables.sineTable[(64 - (heading >> 8) < 0 ? ((heading >> 8) - 64)
							: (64 - (heading >> 8))) & 0xFF] >> 16;
				} else {
					heading = GameDisplay.randomRange(0, 65536);
				}
				// If total speed exceeds the ceiling, velocity is rebuilt along heading at exactly
				// mainCounter, which drops any sideways drift.
				if (MathTables.length(velX >> 8, velY >> 8) << 8 > GameState2.mainCounter) {
					int limit = GameState2.mainCounter;
					velX = limit * MathTables.sineTable[(heading >> 8 < 0 ? (-(heading >> 8))
							: (heading >> 8)) & 0xFF] >> 16;
					velY = limit * MathTables.sineTable[(64 - (heading >> 8) < 0 ? ((heading >> 8) - 64)
							: (64 - (heading >> 8))) & 0xFF] >> 16;
				}
				posX += velX;
				posY += velY;
			}

			switch (phase) {
			case 0:
			case 2:
				// Only sprites[0] is kept inside the world, inset by radius. X stays between
				// tileData[10] and tileData[10] + tileData[12], and Y between 0 and tileData[5],
				// all given in pixels.
				if (GameState2.sprites[0] == this) {
					if (posX - GameState2.radius < GameDisplay.tileData[10] << 8) {
						posX = GameState2.radius + (GameDisplay.tileData[10] << 8);
					}
					if (posX + GameState2.radius > (GameDisplay.tileData[10] << 8)
							+ (GameDisplay.tileData[12] << 8)) {
						posX = (GameDisplay.tileData[10] << 8) + (GameDisplay.tileData[12] << 8) - GameState2.radius;
					}
					if (posY - GameState2.radius < 0) {
						posY = 0 + GameState2.radius;
					} else if (posY + GameState2.radius > GameDisplay.tileData[5] << 8) {
						posY = (GameDisplay.tileData[5] << 8) - GameState2.radius;
					}
				}
				break;
			case 1:
				// Phase 1 ends at the bottom edge: one ammo unit is dropped, and phase 2 stops
				// both the energy logic and this check.
				if (posY + GameState2.radius > GameDisplay.tileData[5] << 8) {
					releaseAmmo(1);
					phase = 2;
				}
				break;
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
		return 0;
	}

	/**
	 * Breaks up a kind 2 actor. It spawns particles at each rectangle centre and three debris
	 * pieces at random spots in shape.bounds, then sets phase 1 with timer 30 so update counts the
	 * remains down.
	 */
	private void explode() {
		GameDisplay.frameCount = 4;
		timer = 30;
		int count = ByteReader.countOf(shape);
		for (int rect = 0; rect < count; rect++) {
			shape.readRect(rect, GameState2.rectBuffer, 0);
			int left = GameState2.rectBuffer[0];
			int top = GameState2.rectBuffer[1];
			int right = GameState2.rectBuffer[2];
			int bottom = GameState2.rectBuffer[3];
			// Shift binds last, so this is (left + right + 2 * posX) / 2, the rectangle centre in
			// world units.
			GameState2.spawnParticle(left + posX + (right + posX) >> 1, top + posY + (bottom + posY) >> 1, -512, 25, 0,
					0, 0, 1536, 0, 0, 0, 0);
		}

		for (int piece = 0; piece < 3; piece++) {
			int debrisX = posX + GameDisplay.randomRange(shape.bounds[0], shape.bounds[2]);
			int debrisY = posY + GameDisplay.randomRange(shape.bounds[1], shape.bounds[3]);
			int spinX = GameDisplay.randomRange(0, 8192) - 4096;
			int spinY = GameDisplay.randomRange(0, 8192) - 4096;
			int spinZ = GameDisplay.randomRange(0, 8192) - 4096;
			GameState2.spawnParticle(debrisX, debrisY, GameDisplay.randomRange(0, 1024) - 512, 25, spinX, spinY, spinZ,
					1536, 0, 0, 0, 0);
		}

		phase = 1;
	}

	/**
	 * Applies row i of actionTable, five shorts per row: column 2 is a duration, column 3 an
	 * amount and column 4 the effect bits. Several bits may be set at once.
	 */
	public final void applyPickup(int i) {
		short effect = GameState2.actionTable[i * 5 + 4];
		// Bit 1 starts a timed ability unless slowTimer is running. Leaving index 9 first resets
		// its enlarged scale.
		if (GameState2.slowTimer <= 0 && (effect & 1) != 0) {
			if (GameState2.lastIndex == 9) {
				scale = 256;
			}
			GameState2.lastIndex = i;
			GameState2.abilityTimer = GameState2.actionTable[i * 5 + 2];
		}

		if ((effect & 2) != 0) {
			GameState2.levelCount += GameState2.actionTable[i * 5 + 3];
		}

		// Amount-based effects add to levelCount and freezeTimer, while duration-based effects
		// overwrite their timers.
		if ((effect & 4) != 0) {
			GameState2.freezeTimer += GameState2.actionTable[i * 5 + 3];
		}

		if ((effect & 8) != 0) {
			GameState2.chainTimer = GameState2.actionTable[i * 5 + 2];
		}

		if ((effect & 16) != 0) {
			GameState2.slowTimer = GameState2.actionTable[i * 5 + 2];
		}

		if ((effect & 128) != 0) {
			GameState2.shrinkTimer = GameState2.actionTable[i * 5 + 2];
		}

		if ((effect & 32) != 0) {
			GameDisplay.flashMode = 1;
			GameState2.boostTimer = GameState2.actionTable[i * 5 + 2];
			GameState2.spawnParticle(posX, posY, -200, 34, 0, 0, 0, 1536, 26214, 11, 0, heading >> 8);
		}

		// A running shotCooldown also enables magnet attraction of pickups in collide.
		if ((effect & 512) != 0) {
			GameState2.shotCooldown = GameState2.actionTable[i * 5 + 2];
		}

		// Bit 256 suppresses the pickup particle, whose type is i + 6.
		if ((effect & 256) == 0) {
			GameState2.spawnParticle(posX, posY, 1000 * 1024, i + 6, 0, 0, 0, 0, 0, 11, 0, 0);
		}
	}

	/**
	 * Tests this flyer against other and applies the outcome; it always returns true. reach is the
	 * flyer's radius times scale >> 8.
	 */
	public final boolean collide(FlightActor other) {
		int reach = GameState2.radius * scale >> 8;
		switch (other.kind) {
		case 2: {
			boolean hit;
			// Flag 1 obstacles are tested rectangle by rectangle so a near miss can be told from a
			// hit. Their world rectangles are also queued in hitRects, four ints each, while room
			// remains.
			if ((other.flags & 1) != 0) {
				// The graze band is 3072 (12 pixels) wider than radius and ignores scale.
				int nearReach = GameState2.radius + 3072;
				boolean touched = false;
				boolean grazed = false;
				int count;
				if ((count = ByteReader.countOf(other.shape)) == 0) {
					hit = false;
				} else {
					for (int rect = 0; rect < count; rect++) {
						other.shape.readRect(rect, GameState2.rectBuffer, 0);
						int left = GameState2.rectBuffer[0];
						int top = GameState2.rectBuffer[1];
						int right = GameState2.rectBuffer[2];
						int bottom = GameState2.rectBuffer[3];
						int halfWidth = right - left >> 1;
						int centerX = left + right >> 1;
						int centerY = top + bottom >> 1;
						int offsetX = centerX * other.scale >> 8;
						int offsetY = centerY * other.scale >> 8;
						int rectRadius = halfWidth * other.scale >> 8;
						if (other.heading != 0) {
							// Rotates the rectangle centre by the obstacle's heading, using its
							// bearing in 256 steps plus heading >> 8 and its pixel distance
							// shifted back to 8.8.
							int angle = MathTables.angleTo(offsetX, offsetY) + (other.heading >> 8);
							int distance = MathTables.length(offsetX >> 8, offsetY >> 8) << 8;
							offsetX = distance * MathTables.sineTable[(angle < 0 ? -angle : angle) & 0xff] >> 16;
							offsetY = distance * MathTables.sineTable[(64 - angle < 0 ? angle - 64 : 64 - angle) & 0xff] >> 16;
						}
						int worldX = offsetX + other.posX;
						int worldY = offsetY + other.posY;
						int halfHeight = (GameState2.rectBuffer[3] - GameState2.rectBuffer[1]) * other.scale >> 8 >> 1;
						if (GameState2.rectCount < GameState2.hitRects.length) {
							GameState2.hitRects[GameState2.rectCount] = worldX;
							GameState2.hitRects[GameState2.rectCount + 1] = worldY;
							GameState2.hitRects[GameState2.rectCount + 2] = rectRadius << 1;
							GameState2.hitRects[GameState2.rectCount + 3] = halfHeight << 1;
							GameState2.rectCount += 4;
						}
						// Tests stop once both a touch and a graze are found, but rectangles are
						// still queued. Distances are converted to pixels before squaring so the
						// products stay inside int range.
						if (!touched || !grazed) {
							int dx = worldX - posX >> 8;
							int dy = worldY - posY >> 8;
							int distanceSq = dy * dy + dx * dx;
							int hitRadius = rectRadius + reach >> 8;
							if (hitRadius * hitRadius >= distanceSq) {
								touched = true;
							} else if (!grazed) {
								// a near miss gives a speed bonus
								int grazeRadius = rectRadius + nearReach >> 8;
								if (grazeRadius * grazeRadius >= distanceSq) {
									grazed = true;
									if ((GameDisplay.lastKey & 1) == 0) {
										GameState2.spawnParticle(posX - (velX << 1), posY - (velY << 1), -1024, 24,
												-velX, -velY, 0, 1536, 0, 5, 0, 0);
									}
									props |= 0x2000;
								}
							}
						}
					}
					hit = touched;
				}
			} else {
				hit = other.overlaps(this, reach, -1, -1);
			}

			if (hit) {
				// typeId 24 is a stage gate. Its ammo indexes six-short rows of stageTable
				// (target, X, Y, scroll X, scroll Y, duration), and -1 skips the warp. The gate
				// enters phase 1 and the switch is left, so no obstacle effects apply.
				if (other.typeId == 24) {
					int stage = other.ammo;
					if (stage != -1) {
						GameState2.warpTarget = GameState2.stageTable[stage * 6];
						GameState2.warpX = GameState2.stageTable[stage * 6 + 1];
						GameState2.warpY = GameState2.stageTable[stage * 6 + 2];
						GameState2.warpScrollX = GameState2.stageTable[stage * 6 + 3];
						GameState2.warpScrollY = GameState2.stageTable[stage * 6 + 4];
						GameState2.warpOffsetX = 0;
						GameState2.warpOffsetY = 0;
						GameState2.spawnParticle(GameDisplay.screenWidth >> 1 << 8, GameDisplay.screenHeight >> 1 << 8,
								1024, 26, 0, -102, 0, 0, 0, 22, 0, 0);
						GameState2.warpCounter = 0;
						short duration = GameState2.stageTable[stage * 6 + 5];
						GameState2.warpActive = 1;
						GameState2.warpEffect = 22;
						GameState2.warpDuration = duration;
						GameState2.warpTimer = 0;
					}

					other.phase = 1;
					other.timer = 0;
					break;
				}

				// Obstacle effects apply only when slowTimer is idle; otherwise the hit just
				// starts a two-tick shake.
				if (GameState2.slowTimer <= 0) {
					if ((other.flags & 8) != 0) {
						props |= 0x8000;
					}
					if ((other.flags & 1) != 0 && GameState2.chainTimer == 0) {
						props |= 0x1000;
					}
					if ((other.flags & 2) != 0) {
						props |= 0x4000;
					}
					// Push: the flyer moves along the obstacle's heading by up to 2 * other.ammo
					// pixels, scaled by the table terms.
					if ((other.flags & 4) != 0) {
						posX += (other.ammo << 8) * MathTables.sineTable[(other.heading >> 8 < 0 ? -(other.heading >> 8)
								: other.heading >> 8) & 0xff] >> 16 << 1;
						posY += (other.ammo << 8) * MathTables.sineTable[(64 - (other.heading >> 8) < 0
								? (other.heading >> 8) - 64
								: 64 - (other.heading >> 8)) & 0xff] >> 16 << 1;
					}
				} else {
					bounces = 2;
				}
				// While chainTimer runs, the hit obstacle explodes. Every other active, unexploded
				// kind 2 sprite with flag 1 whose unscaled, unrotated rectangles touch its
				// rectangles explodes too; only direct neighbours of the first obstacle are
				// checked.
				if (GameState2.chainTimer != 0) {
					GameState2.recordHit(5);
					other.explode();
					GameObject source = other;
					for (int index = 4; index < GameState2.sprites.length; index++) {
						if (GameState2.sprites[index].active == 1 && (GameState2.sprites[index].flags & 1) != 0
								&& GameState2.sprites[index].kind == 2 && GameState2.sprites[index] != source
								&& GameState2.sprites[index].phase != 1) {
							GameObject target = GameState2.sprites[index];
							int[] buffer = GameState2.rectBuffer;
							int sourceCount = ByteReader.countOf(source.shape);
							int targetCount = ByteReader.countOf(target.shape);
							int overlap;
							search: {
								// overlap ends as the index of the first touching target
								// rectangle. It is 0 when a target without rectangles has its
								// position inside a source rectangle, and -1 when nothing touches
								// or the source has no rectangles.
								if (sourceCount != 0) {
									for (int sourceRect = 0; sourceRect < sourceCount; sourceRect++) {
										source.shape.readRect(sourceRect, buffer, 0);
										int left = buffer[0];
										int top = buffer[1];
										int right = buffer[2];
										int bottom = buffer[3];
										if (targetCount != 0) {
											for (int targetRect = 0; targetRect < targetCount; targetRect++) {
												target.shape.readRect(targetRect, buffer, 4);
												int otherLeft = buffer[4];
												int otherTop = buffer[5];
												int otherRight = buffer[6];
												int otherBottom = buffer[7];
												if (left + source.posX <= otherRight + target.posX
														&& top + source.posY <= otherBottom + target.posY
														&& right + source.posX >= otherLeft + target.posX
														&& bottom + source.posY >= otherTop + target.posY) {
													overlap = targetRect;
													break search;
												}
											}
										} else if (left + source.posX <= target.posX && top + source.posY <= target.posY
												&& right + source.posX >= target.posX
												&& bottom + source.posY >= target.posY) {
											overlap = 0;
											break search;
										}
									}
								}
								overlap = -1;
							}
							if (overlap != -1) {
								GameState2.sprites[index].explode();
							}
						}
					}
				}
			}
			break;
		}
		case 3: {
			// Magnet: with shotCooldown running, each flag 2 pickup not already attracted starts
			// attraction when within 17920 (70 pixels) plus its rectangle radius.
			if (GameState2.shotCooldown > 0 && (other.flags & 2) != 0 && other.phase != 4
					&& other.overlaps(this, 17920, -1, -1)) {
				other.startAttract();
			}

			if (GameState2.lastIndex == 9) {
				reach *= 3;
			}

			// A collected pickup applies its row, becomes inactive and loses props bits 1 and 8.
			if (other.overlaps(this, reach, -1, -1)) {
				applyPickup(other.typeId);
				other.active = 0;
				other.props &= ~9;
			}
			break;
		}
		default:
			break;
		}

		return true;
	}

	/**
	 * Circle test of each shape rectangle against a point. The radius is the rectangle's scaled
	 * half width plus reach, and the point is other's position, or pointX, pointY when other is
	 * null. Returns false when the shape has no rectangles.
	 */
	private boolean overlaps(FlightActor other, int reach, int pointX, int pointY) {
		boolean hit = false;
		int count;
		if ((count = ByteReader.countOf(shape)) == 0) {
			return false;
		}
		for (int rect = 0; rect < count; rect++) {
			shape.readRect(rect, GameState2.rectBuffer, 0);
			int left = GameState2.rectBuffer[0];
			int top = GameState2.rectBuffer[1];
			int right = GameState2.rectBuffer[2];
			int bottom = GameState2.rectBuffer[3];
			int halfWidth = right - left >> 1;
			int centerX = left + right >> 1;
			int centerY = top + bottom >> 1;
			int offsetX = centerX * scale >> 8;
			int offsetY = centerY * scale >> 8;
			int rectRadius = halfWidth * scale >> 8;
			// Rectangle centres are rotated by heading only when heading is nonzero.
			if (heading != 0) {
				int angle = MathTables.angleTo(offsetX, offsetY) + (heading >> 8);
				int distance = MathTables.length(offsetX >> 8, offsetY >> 8) << 8;
				offsetX = distance * MathTables.sineTable[(angle < 0 ? -angle : angle) & 0xff] >> 16;
				offsetY = distance * MathTables.sineTable[(64 - angle < 0 ? angle - 64 : 64 - angle) & 0xff] >> 16;
			}

			int worldX = offsetX + posX;
			int worldY = offsetY + posY;
			if (!hit) {
				int dx;
				int dy;
				if (other != null) {
					dx = worldX - other.posX >> 8;
					dy = worldY - other.posY >> 8;
				} else {
					dx = worldX - pointX >> 8;
					dy = worldY - pointY >> 8;
				}

				// Compared in pixels. For example, rectRadius 2048 and reach 1024 give 12, so any
				// point within a squared distance of 144 hits. After a hit, later rectangles are
				// still read but not compared.
				int hitRadius = rectRadius + reach >> 8;
				if (hitRadius * hitRadius >= dy * dy + dx * dx) {
					hit = true;
				}
			}
		}

		return hit;
	}
}
