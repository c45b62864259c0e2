/*
 * Holds the game's shared static state and runs much of its per-frame logic. It covers the save
 * record with its checksum, a pooled particle system, the guide and credits screens, the HUD, a
 * camera that follows the player, sliding panels ("waves") built from pooled items, and spawning
 * of units from level data. startGame loads text, sprites and definition tables, allocates the
 * particle pool and calls beginWave to reserve panel items. It must run before the particle, panel
 * and HUD methods, because unloadLevel nulls those tables again. Each frame, updateUnits runs
 * phase 3 then phase 4, and updateParticles, updateWaves and the camera methods advance state for
 * the draw methods to read. Save writes go writeSaveHeader, then transferSaveBytes, then
 * finalizeSave; verifySaveHeader checks the same layout on load.
 */
package com.CytaVo;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {

	/**
	 * Payload copied to and from saveData at byte 250. Byte 0 holds flags: initLevelFlags sets it
	 * to 1, and bit 3 is set once panel 14 has been closed. Byte 10 holds one bit per slotDefs
	 * entry, and startGame turns each set bit into a menu item.
	 */
	public static byte[] saveBuffer;
	/**
	 * Whole stored record. Bytes 0–8 are the header (three marker bytes, version, mode, then a
	 * 32-bit sum as two 16-bit halves). Bytes 9–14 hold headerFields and the payload starts at
	 * byte 250. The checksum covers bytes 9 to checksumOffset + 249.
	 */
	public static byte[] saveData;
	static int payloadLength;
	static int checksumOffset;
	public static int saveVersion;
	public static int saveMode;
	/**
	 * [0] is written as the byte at 9 and [2] as the byte at 10. [1] is a little-endian int at 11;
	 * recordBestScore keeps the best score there, and [2] the item count collected on that run.
	 */
	public static int[] headerFields;
	/**
	 * Three shorts per entry for five entries: [0] item type (-1 for none), [1] label number and
	 * [2] a value that must be 0 for initLevelFlags to unlock the entry.
	 */
	static short[] slotDefs;
	public static short[] spriteDefs;
	/**
	 * Fourteen shorts per particle kind. [0] first pool slot, [1] group, [2] group capacity, [3]
	 * base radius, [4] ring count, [5] ring shrink, [6]/[7] frame and resource or palette indices,
	 * [8] text parameter, [10] growth or spin rate, [11] draw style, [13] behaviour flags.
	 */
	static short[] entityDefs;
	private static int[] paletteColors;
	/**
	 * 116 slots of 12 ints. [0] is the kind, or -1 when free. [1..3] position and [4..6] velocity
	 * in 8.8 fixed point; homing particles use [4],[5] as the target. [7] is the speed or drag
	 * factor, [8] radius growth in 16.16 and [9] life or frame. [10] is gravity or turn rate and
	 * [11] the type or heading from 0 to 255.
	 */
	static int[][] particleTable;
	/**
	 * Live particle count for each of six groups, compared against the group capacity in
	 * entityDefs.
	 */
	public static byte[] particleCounts;
	public static int scrollX;
	public static int scrollY;
	public static int smoothedScrollX;
	static int smoothedScrollY;
	private static int lastTouchX;
	private static int lastTouchY;
	public static short[] atlasDefs;
	public static short[] type3Defs;
	public static short[] scriptDefs;
	public static short[] extraDefs;
	public static int[] animKeyframes;
	public static short[] miscDefs;
	public static int[] interpolatedPos;
	public static int menuBaseX;
	public static int menuBaseY;
	private static int menuItemCount;
	public static int targetIndex;
	public static int tickCounter;
	public static int bonusPoints;
	public static int roundCount;
	public static int shakeX;
	public static int shakeY;
	public static boolean levelLoaded;
	public static int comboCount;
	public static int respawnTimer;
	public static int gaugeMax;
	public static int gaugeValue;
	public static int cameraYOffset;
	public static boolean warningFlash;
	public static int spawnFlags;
	public static int bulletsFired;
	public static int waveTimer;
	public static int lootCount;
	public static int killCount;
	public static int enemyCount;
	public static int activeCount;
	public static int distance;
	public static int distanceDelta;
	public static int altitudeOffset;
	/**
	 * Four clouds of five ints: x and y pre-multiplied by the depth divisor, the divisor itself
	 * ((5 - i) << 8) and a random variant.
	 */
	public static int[] cloudData;
	static int waveIndex;
	static int gameState;
	public static int animTick;
	public static int frameIndex;
	public static int stateFlags;
	public static int completionRank;
	static int lives;
	private static int distanceLeft;
	public static int targetDistance;
	public static boolean frozen;
	static int blinkCounter;
	static int pendingLevel;
	static int hitCount;
	static int missCount;
	public static int pendingMessage;
	static int objectiveId;
	static int objectiveProgress;
	static int objectiveTarget;
	static int objectiveType;
	static boolean objectiveDone;
	static int scriptKind;
	private static int scriptStep;
	static int scriptProgress;
	static int scriptTimer;
	static int scriptLimit;
	static int scriptRewardItem;
	static int scriptRewardCount;
	static int bannerId;
	static int bannerValue;
	static int bannerTimer;
	static int bannerStyle;
	static int bannerX;
	static int bannerY;
	static int rewardIndex;
	private static int cloudOriginX;
	private static int cloudOriginY;
	public static EntryBuffer imageCache;
	public static Sprite2[] spriteSlots;
	static int pendingSprite;
	public static int[] slotFlags;
	public static int[] slotTimers;
	public static int[] splashData;
	public static int splashDataSize;
	static Actor primarySprite;
	static Actor secondarySprite;
	static String[] messageLines;
	public static boolean dirty;
	static Sprite animator;
	static byte[] menuSpriteIds;
	static int animMinX;
	static int animMinY;
	static int animWidth;
	static int animHeight;
	static int bubbleTimer;
	static int bubbleState;
	private static int slideOffset;
	static byte[] angleTable;
	public static int angleSpeed;
	private static int cameraVelocity;
	public static int cameraAngle;
	public static int angleIndex;
	public static int cameraHeightOffset;
	public static int camX;
	public static int camY;
	public static int camTargetX;
	public static int camTargetY;
	public static int followX;
	static int followY;
	public static int camLeftBound;
	public static int currentLevelIndex;
	public static int[][] projectiles;
	public static int mapCursor;
	/**
	 * Thirty shorts per panel. [0] is the frame and [1..24] are eight triples of element kind,
	 * parameter and font. [25..27] are edge flags for the start, rest and exit positions, [28]
	 * style bits and [29] a text id or -1.
	 */
	static short[] slotTable;
	private static Sprite slotAnimator;
	static int visibleCount;
	private static int nextHandle;
	public static int activeSlots;
	/**
	 * Seventeen ints per panel. [0] is the panel index, or -1 when closed, and [1] the state: 0
	 * sliding in, 1 resting, 2 sliding out. [2,3] hold the current position, [4,5] the rest
	 * position and [6,7] the exit position. [8] is the draw-order handle, and [9..16] give each
	 * element's offset into its item pool.
	 */
	static int[] slotRecords;
	/**
	 * Pairs of draw handle and panel index for the visible panels, sorted each frame so that newer
	 * panels draw last.
	 */
	static int[][] sortedSlots;
	public static int sequenceState;
	public static int pendingAction;
	public static int selectedSlot;
	private static int baseIndexSprites;
	private static int baseIndexEnemies;
	private static int baseIndexTowers;
	private static int baseIndexEffects;
	private static int spriteUsed;
	private static int enemyUsed;
	private static int towerUsed;
	private static int effectUsed;
	private static int[] sceneTable;
	public static boolean changed;
	static String[] savedMessages;
	static Object[] slotPayloads;
	public static byte[] resourceTable;
	public static byte[] secondaryTable;
	public static int pauseState;
	public static int[] resourceIds2;
	public static int[] resourceIds;
	public static PlaneEntity[] units;
	public static int[] spriteParams;
	public static int[] savedParams;
	public static int spawnReadPos;
	public static int spawnReadLine;
	public static int nextUnitSlot;
	public static int lastUnitIndex;
	public static int unitCount;
	public static int bossIndex;
	private static int[] levelOffsets;
	private static int viewOffsetY;
	private static int viewOffsetX;
	public static int fadeAlpha;
	static String[] levelNames;
	static String[] hintLines;
	static int levelCount;
	public static int selectedOption;
	static int menuMode;
	private static ImageBank currentImage;
	static int imageFlags;
	static int gmgColorDefault;
	static int gmgColorOperator;
	private static Actor buttonA;
	private static Actor buttonB;

	/**
	 * Header fields must be in place, and the payload copied in, before finalizeSave sums bytes 9
	 * onward; otherwise the stored sum would not match on the next verifySaveHeader.
	 */
	public static void writeSaveHeader() {
		saveData[9] = (byte) headerFields[0];
		saveData[10] = (byte) headerFields[2];
		GameScene.writeIntLE(saveData, 11, headerFields[1]);
		transferSaveBytes(0, 1);
		finalizeSave();
	}

	/**
	 * Reads the same nine header bytes that finalizeSave writes, rebuilding the 32-bit sum from
	 * its high and low halves. It returns true only when all three marker bytes match and the sum
	 * recomputed over the body equals the stored one. saveVersion and saveMode are overwritten
	 * even when the check fails.
	 */
	static boolean verifySaveHeader() {
		GameEngine.openBits(saveData);
		GameEngine.bitPos = 0;
		byte magic1 = (byte) GameEngine.readBits(8);
		byte magic2 = (byte) GameEngine.readBits(8);
		byte magic3 = (byte) GameEngine.readBits(8);
		saveVersion = (byte) GameEngine.readBits(8);
		saveMode = (byte) GameEngine.readBits(8);
		int storedSum = (GameEngine.readBits(16) << 16) + GameEngine.readBits(16);
		if (magic1 == 6 && magic2 == 16 && magic3 == 1) {
			if (checksumRange(checksumOffset + 241) == storedSum) {
				return true;
			}
			return false;
		}
		return false;
	}

	// direction 0 reads the payload from the stream, any other value writes it
	static void transferSaveBytes(int block, int direction) {
		GameEngine.openBits(saveData);
		// The payload starts at bit 2000, which is byte 250, past the header and header fields.
		GameEngine.bitPos = 250 + 0 * payloadLength << 3;
		if (direction == 0) {
			for (int i = 0; i < payloadLength; i++) {
				saveBuffer[i] = (byte) GameEngine.readBits(8);
			}
		} else {
			for (int i = 0; i < payloadLength; i++) {
				// Masking with 0xff writes negative bytes as their 0–255 pattern, so a stored -1
				// reads back as 0xff and then casts back to -1.
				GameEngine.writeBits(saveBuffer[i] & 0xff, 8);
			}
		}
	}

	/**
	 * Rewrites the marker bytes and mode, and forces bit 0 of saveVersion on (the field itself is
	 * updated too). It then stores the body checksum high half first and passes the whole buffer
	 * to GameEngine.saveData. The header is excluded from the sum, so writing it last does not
	 * disturb the value.
	 */
	static void finalizeSave() {
		GameEngine.openBits(saveData);
		GameEngine.bitPos = 0;
		GameEngine.writeBits(6, 8);
		GameEngine.writeBits(16, 8);
		GameEngine.writeBits(1, 8);
		GameEngine.writeBits(saveVersion |= 1, 8);
		GameEngine.writeBits(saveMode, 8);
		int sum = checksumRange(checksumOffset + 241);
		GameEngine.writeBits(sum >> 16, 16);
		GameEngine.writeBits(sum & 0xffff, 16);
		GameEngine.saveData(saveData);
	}

	/**
	 * Unsigned sum of `length` bytes starting at index 9. For example, bytes 0x01, 0xFF, 0x10 sum
	 * to 1 + 255 + 16 = 272. Masking with 0xff keeps negative Java bytes from reducing the total.
	 */
	private static int checksumRange(int length) {
		int sum = 0;
		for (int i = 9; i < length + 9; i++) {
			sum += saveData[i] & 0xff;
		}
		return sum;
	}

	/**
	 * True when any bit of mask is set in unlock byte 10. With the byte at 0b0101, mask 4 gives
	 * true and mask 2 gives false.
	 */
	static boolean hasUnlockFlag(int index, int mask) {
		if ((saveBuffer[10] & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Resets the payload to defaults and then saves immediately. Every byte is cleared, byte 0
	 * becomes 1 and the best score and its count become 0. An entry gets its unlock bit only when
	 * its type is defined and its third value is 0. For example, if only entries 0 and 3 qualify,
	 * byte 10 becomes 0b1001 = 9.
	 */
	static void initLevelFlags() {
		for (int i = 0; i < saveBuffer.length; i++) {
			saveBuffer[i] = 0;
		}
		saveBuffer[0] = 1;
		headerFields[0] = -1;
		headerFields[1] = 0;
		headerFields[2] = 0;
		GameScene.writeIntLE(saveBuffer, 2, 0);
		for (int i = 0; i < 5; i++) {
			int base = i * 3;
			if (slotDefs[base] != -1 && slotDefs[base + 2] == 0) {
				saveBuffer[10] |= 1 << i;
			}
		}
		writeSaveHeader();
	}

	/**
	 * Frees every slot by writing -1 into all twelve fields, then zeroes the group counts.
	 * startGame and unloadLevel create and null both arrays together, so one null test covers
	 * both.
	 */
	static void clearParticles() {
		if (particleTable != null) {
			for (int i = 0; i < 116; i++) {
				for (int j = 0; j < 12; j++) {
					particleTable[i][j] = -1;
				}
			}
		}
		if (particleTable != null) {
			for (int i = 0; i < particleCounts.length; i++) {
				particleCounts[i] = 0;
			}
		}
	}

	/**
	 * Claims a pool slot for a particle of the given kind and returns false only when its group is
	 * at capacity. Group 5 has no cap and always reuses the kind's first slot. Other groups scan
	 * at most capacity - 1 slots from the first for a free one and otherwise take the last slot of
	 * the range. For example, with first slot 10 and capacity 3, slots 10 and 11 are checked; if
	 * both are busy, slot 12 is overwritten.
	 */
	static boolean spawnParticle(int x, int y, int z, int kind, int vx, int vy, int vz, int angle, int pathOffset, int life, int r, int type) {
		int base = kind * 14;
		short group = entityDefs[base + 1];
		int limit = entityDefs[base + 2];
		if (group != 5 && particleCounts[group] >= limit) {
			return false;
		}
		particleCounts[group]++;
		short first = entityDefs[base];
		// Style-0 particles use [9] as a frame counter that counts up from 0, so any life passed
		// in is dropped for them.
		if (life != 0 && entityDefs[base + 11] == 0) {
			life = 0;
		}
		int slot;
		if (group == 5 && particleCounts[group] > 0) {
			slot = first;
		} else {
			limit--;
			int checked = 0;
			for (slot = first; checked < limit && particleTable[slot][0] != -1; slot++, checked++) {
			}
		}
		particleTable[slot][0] = kind;
		particleTable[slot][1] = x;
		particleTable[slot][2] = y;
		particleTable[slot][3] = z;
		particleTable[slot][4] = vx;
		particleTable[slot][5] = vy;
		particleTable[slot][6] = vz;
		particleTable[slot][7] = angle;
		// The 65536 adds one whole pixel to the radius that drawParticle derives from [8] >> 16.
		particleTable[slot][8] = pathOffset + 65536;
		particleTable[slot][9] = life;
		particleTable[slot][10] = r;
		particleTable[slot][11] = type;
		return true;
	}

	/**
	 * Advances every live particle by one tick. Flag 0x800 selects homing movement; otherwise a
	 * ballistic step is taken. Then come frame or life countdown, radius growth or shrink (flags
	 * 0x20/0x40) and spin (0x4000). A removed slot is freed and its group count decremented, which
	 * lets spawnParticle reuse it.
	 */
	static void updateParticles() {
		for (int i = 0; i < 116; i++) {
			boolean remove = false;
			if (particleTable[i][0] != -1) {
				int[] particle = particleTable[i];
				int base = particle[0] * 14;
				short flags = entityDefs[base + 13];
				if ((flags & 0x800) != 0) {
					// homing: steer towards the target stored in slots 4 and 5
					int dx = Math.abs(particle[1] - particle[4] >> 1);
					int dy = Math.abs(particle[2] - particle[5] >> 1);
					// The target speed is roughly the larger axis distance, clamped to 819..6553.
					// Speed [7] then moves toward it by at most 819 per tick, so a homing particle
					// accelerates gradually and slows as it nears the target.
					int targetSpeed = dx << 1;
					int doubledY = dy << 1;
					if (doubledY >= targetSpeed) {
						targetSpeed = doubledY;
					}
					if (targetSpeed > 6553) {
						targetSpeed = 6553;
					}
					if (targetSpeed < 819) {
						targetSpeed = 819;
					}
					if (particle[7] - 819 > targetSpeed) {
						particle[7] -= 819;
					} else if (particle[7] + 819 < targetSpeed) {
						particle[7] += 819;
					} else if (particle[7] != targetSpeed) {
						particle[7] = targetSpeed;
					}
					int heading = GameEngine.angleOf(particle[4] - particle[1], particle[5] - particle[2]);
					if (particle[11] != heading) {
						if (Math.abs(particle[11] - heading) <= particle[10]) {
							particle[11] = heading;
						} else {
							// The gaps are measured both ways round the 256-step circle and the
							// turn goes the shorter way. For example, heading 250 toward target 10
							// with rate 8 gives forward 16 and backward 240, so the heading
							// becomes 258, which the wrap below sets to 0.
							int forward = heading - particle[11];
							int backward = particle[11] - heading;
							if (forward < 0) {
								forward += 256;
							}
							if (backward < 0) {
								backward += 256;
							}
							if (forward < backward) {
								particle[11] += particle[10];
							} else {
								particle[11] -= particle[10];
							}
						}
					}
					if (particle[11] < 256) {
						// The turn rate grows by 4 every tick, so a particle that keeps missing
						// turns harder until it reaches its target.
						particle[10] += 4;
					}
					if (particle[11] < 0) {
						particle[11] += 256;
					} else if (particle[11] >= 256) {
						particle[11] = 0;
					}
					particle[1] += particle[7] * GameEngine.lookupA[(particle[11] < 0 ? -particle[11] : particle[11]) & 0xff] >> 16;
					particle[2] += particle[7]
							* GameEngine.lookupA[(64 - particle[11] < 0 ? particle[11] - 64 : 64 - particle[11]) & 0xff] >> 16;
					int ex = particle[1] - particle[4] >> 8;
					int ey = particle[2] - particle[5] >> 8;
					// Arrival means being within 16 pixels: the offsets are in whole pixels, so
					// the squared distance is compared with 256.
					if (256 >= ex * ex + ey * ey) {
						if ((flags & 0x80) == 0) {
							remove = true;
						} else {
							particle[9]--;
							if (particle[9] <= 0) {
								remove = true;
							}
						}
					}
				} else {
					// Velocity [4..6] is added to position [1..3]. Velocity is then scaled by
					// factor [7], by plain multiplication under flag 0x200 or through
					// GameEngine.fixedRatio under 0x400.
					for (int axis = 1; axis <= 3; axis++) {
						int velocity = axis + 3;
						particle[axis] += particle[velocity];
						if ((flags & 0x200) != 0) {
							particle[velocity] *= particle[7];
						} else if ((flags & 0x400) != 0 && particle[7] != 0) {
							particle[velocity] = GameEngine.fixedRatio(particle[velocity], particle[7]);
						}
					}
					// Gravity [10] builds vertical speed, capped at 4096 (16 pixels per tick in
					// 8.8).
					particle[5] += particle[10];
					if (particle[5] >= 4096) {
						particle[5] = 4096;
					}
				}
				if (entityDefs[base + 11] == 0) {
					short frame = entityDefs[base + 6];
					short resource = entityDefs[base + 7];
					// A style-0 particle steps its frame until it reaches the value readFrameAlpha
					// returns for the sprite; with flag 0x80 it is then removed.
					if (particle[9] >= GameScene.readFrameAlpha(frame, (byte[]) GameScene.slotObjects[resourceIds[resource]])) {
						if ((flags & 0x80) != 0) {
							remove = true;
						}
					} else {
						particle[9]++;
					}
				} else if ((flags & 0x80) != 0) {
					particle[9]--;
					if (particle[9] <= 0) {
						remove = true;
					}
				}
				if ((flags & 0x20) != 0) {
					particle[8] += entityDefs[base + 10] << 8;
				} else if ((flags & 0x40) != 0) {
					// A shrinking particle is removed once [8] exceeds the base radius shifted to
					// 16.16; until then [8] drops by the rate each tick.
					if ((entityDefs[base + 3] << 16) - particle[8] < 0) {
						remove = true;
					} else {
						particle[8] -= entityDefs[base + 10] << 8;
					}
				}
				if ((flags & 0x4000) != 0) {
					particle[11] += entityDefs[base + 10];
				}
				if (remove) {
					particle[0] = -1;
					particleCounts[entityDefs[base + 1]]--;
				}
			}
		}
	}

	/**
	 * Draws one particle. Flag 0x1000 means [1],[2] are screen coordinates. Otherwise they are
	 * world coordinates, converted by adding the view origin and level offset (spriteData fields
	 * 19/20) and subtracting the level scroll (fields 10/11). The << 8 >> 8 keeps the low 24 bits,
	 * sign-extended.
	 */
	public static void drawParticle(Graphics graphics, int index) {
		int base = particleTable[index][0] * 14;
		short style = entityDefs[base + 11];
		short flags = entityDefs[base + 13];
		int x;
		int y;
		if ((flags & 0x1000) != 0) {
			x = GameScene.layoutX + (particleTable[index][1] >> 8);
			y = GameScene.layoutY + (particleTable[index][2] >> 8);
		} else {
			x = GameScene.layoutX + (GameScene.viewX + GameScene.spriteData[26 * currentLevelIndex + 19] + (particleTable[index][1] >> 8) - GameScene.spriteData[26 * currentLevelIndex + 10] << 8 >> 8);
			y = GameScene.layoutY + (GameScene.viewY + GameScene.spriteData[26 * currentLevelIndex + 20] + (particleTable[index][2] >> 8) - GameScene.spriteData[26 * currentLevelIndex + 11] << 8 >> 8);
		}
		int ring = 0;
		short rings = entityDefs[base + 4];
		short shrink = entityDefs[base + 5];
		// The radius is the kind's base plus the whole-pixel part of the growth accumulator.
		int radius = entityDefs[base + 3] + (particleTable[index][8] >> 16);
		int colorIndex = base + 6;
		// With flag 0x10 the colour entry alternates each frame between definition entries 6 and
		// 7, making the particle flicker.
		if ((GameScene.frameCounter & 1) != 0 && (flags & 0x10) != 0) {
			colorIndex = base + 7;
		}
		switch (style) {
		case 0: {
			short frame = entityDefs[base + 6];
			short resource = entityDefs[base + 7];
			GameScene.drawSprite(graphics, x, y, frame, particleTable[index][9], 0, (byte[]) GameScene.slotObjects[resourceIds[resource]]);
			return;
		}
		case 6:
			return;
		case 7:
			GameScene.currentText = messageLines;
			GameScene.drawWrappedText(graphics, entityDefs[base + 6], x, y, 15, 65536, 0, entityDefs[base + 8]);
			return;
		default:
			// The do-while draws at least one ring. Each further ring takes the next palette entry
			// and a radius smaller by shrink. For example, rings 3, shrink 2 and radius 10 draw
			// radii 10, 8 and 6. Flag 0x100 blends each colour with the following one, weighted by
			// [9] << 5.
			do {
				int color = paletteColors[entityDefs[colorIndex + ring]];
				if ((flags & 0x100) != 0) {
					color = GameScene.blendColor(paletteColors[entityDefs[colorIndex + ring + 1]], color, particleTable[index][9] << 5);
				}
				switch (style) {
				case 2:
				case 4:
				case 5:
					GameScene.fillCircle(graphics, x, y, radius, radius, color);
					break;
				case 3:
					GameScene.drawCircle(graphics, x, y, radius, radius, color);
					break;
				case 6:
					ring = GameScene.drawTextBlock((Graphics) null, Math.abs(particleTable[index][8]), 0, 0, 0, -2, 1);
					break;
				case 8:
					GameScene.drawCircle(graphics, x, y, radius, radius >> 1, color);
					break;
				default:
					break;
				}
				ring++;
				radius -= shrink;
			} while (ring < rings);
			return;
		}
	}

	/**
	 * Restores the default text array, drops guide images and hints and ends the scene. For
	 * screens below 12, it then releases every resource slot the next screen does not list as
	 * kept.
	 */
	public static void enterLevel() {
		GameScene.currentText = GameScene.textLines;
		releaseHints();
		GameScene.endScene();
		if (GameCanvas2.currentScreen < 12) {
			unloadUnusedSprites(GameCanvas2.nextScreen);
			unloadUnusedSecondary(GameCanvas2.nextScreen);
		}
	}

	/**
	 * Sets up the screen in GameCanvas2.currentScreen and returns state unchanged. Screens 6–9
	 * load a guide page image, its hint lines and two arrow buttons. Screen 11 fills the ~1/~2/~3
	 * tokens with the MIDlet description, the current year and the version. Other screens hide
	 * menu items of certain types and reset the camera. Screen 3 also opens panel 14 until save
	 * flag bit 3 is set.
	 */
	public static int handleStateChange(int state) {
		if (GameScene.sceneState[63] != -1) {
			randomizeClouds();
		}
		frameIndex = 0;
		switch (GameCanvas2.currentScreen) {
		case 1:
			break;
		case 5:
			GameScene.sceneState[64] = 3;
			break;
		case 6:
			// Falling into the 7–9 case after resetting the option makes screen 6 open on the
			// first page.
			selectedOption = 0;
		case 7:
		case 8:
		case 9: {
			GameScene.sceneState[12] = selectedOption;
			imageFlags &= ~4;
			GameScene.sceneState[9] = gmgColorDefault;
			// imageFlags bit 2 means an extra page from the letter 'o' occupies option 0; bit 4
			// records that this page is the one loaded.
			if (selectedOption == 0 && (imageFlags & 2) != 0) {
				currentImage = (ImageBank) loadAssetBytes('o', "GMG/", ".png");
				imageFlags |= 4;
				GameScene.sceneState[9] = gmgColorOperator;
			}
			boolean loadPage = false;
			char page = '\0';
			if ((imageFlags & 2) == 0) {
				loadPage = true;
				page = (char) (97 + selectedOption);
			} else if (selectedOption > 0) {
				loadPage = true;
				page = (char) (97 + selectedOption - 1);
			}
			if (loadPage) {
				String folder = new StringBuffer().append("GMG/l").append(1).append("/").toString();
				currentImage = (ImageBank) loadAssetBytes(page, folder, ".png");
				byte[] text;
				if ((text = (byte[]) loadAssetBytes('t', folder, ".txt")) != null) {
					hintLines = GameEngine.splitString(new String(text), "\n");
				}
			}
			buttonB = (Actor) GameScene.newItemWithData(40, resourceIds);
			buttonA = (Actor) GameScene.newItemWithData(39, resourceIds);
			if (menuMode == 2) {
				GameScene.sceneState[0] = 13;
				GameScene.sceneState[1] = 2;
				GameScene.sceneState[3] = 5;
			} else {
				GameScene.sceneState[1] = 2;
				GameScene.sceneState[3] = 2;
			}
			break;
		}
		case 10:
			GameScene.sceneState[64] = 3;
			break;
		case 11: {
			String description = GameCanvas2.midlet.getAppProperty("MIDlet-Description");
			GameScene.findTextIndex("~1", 0, description, description.length());
			GameScene.findTextIndex("~2", GameEngine.getCurrentYear(), null, 0);
			String version = GameCanvas2.midlet.getAppProperty("MIDlet-Version");
			GameScene.findTextIndex("~3", 0, version, version.length());
			GameScene.sceneState[19] = GameScene.sceneState[14];
			break;
		}
		default:
			// Item types 4 and 45 are always hidden and type 37 only in menuMode 0. Type 22 gets a
			// frame chosen from the screen number, and all other items are left alone.
			for (int i = GameScene.itemStart; i < GameScene.itemEnd; i++) {
				switch (GameScene.itemList[i].selectedIndex) {
				case 4:
					GameScene.itemList[i].setActive(false);
					continue;
				case 22: {
					AnimatedSprite item = (AnimatedSprite) GameScene.itemList[i];
					item.setFrame(19 + GameCanvas2.currentScreen, item.effects.font, item.anchorX, item.anchorY, item.maxSteps);
					continue;
				}
				case 37:
					if (menuMode == 0) {
						break;
					}
					continue;
				case 45:
					break;
				default:
					continue;
				}
				GameScene.itemList[i].setActive(false);
			}
			updateCamera(-1, -1, -1, true);
			break;
		}
		if (GameCanvas2.currentScreen == 3 && (saveBuffer[0] & 8) == 0) {
			spawnWaveGroup(14);
		}
		return state;
	}

	/**
	 * Runs in two passes. With background true it draws the gradient and clouds when the scene
	 * enables them, and on screen 11 the current credits page. Otherwise it draws the guide page
	 * image, its hint line and the arrow buttons on screens 6–9.
	 */
	public static void renderOverlay(Graphics graphics, boolean background) {
		if (background) {
			if (GameScene.sceneState[63] != -1) {
				GameScene.drawGradientBar(graphics, GameScene.screenWidth, GameScene.screenHeight, 3954141, 4322298, 64);
			}
			if (GameScene.sceneState[63] != -1) {
				drawClouds(graphics);
			}
			switch (GameCanvas2.currentScreen) {
			case 11: {
				int font = GameScene.sceneState[4];
				int lineHeight = GameScene.glyphHeight(font) + GameScene.glyphDescent(font);
				int line;
				if ((line = GameScene.sceneState[19]) < 0) {
					line = 0;
				}
				int firstLine = line;
				int lineCount = 0;
				// a page ends at the next line starting with '$'
				while (line < GameScene.currentText.length
						&& (GameScene.currentText[line] == null || GameScene.currentText[line].length() <= 0 || GameScene.currentText[line].charAt(0) != '$')) {
					line++;
					lineCount++;
				}
				// sceneState[8] counts down the frames a page stays up. On expiry it is reloaded
				// from the layout and sceneState[19] jumps past the '$' marker to the next page.
				// Running past the last line sets the done bits and stops drawing.
				GameScene.sceneState[8]--;
				if (GameScene.sceneState[8] <= 0) {
					GameScene.sceneState[8] = GameScene.layoutShorts[GameScene.lineIndex + 23] * 11;
					GameScene.sceneState[19] = line + 1;
					GameScene.sceneState[2] &= ~0x10;
				}
				if (GameScene.sceneState[19] >= GameScene.currentText.length) {
					GameScene.sceneState[2] |= 0x10;
					GameScene.sceneState[53] |= 4;
					return;
				}
				// The first call, with no Graphics, returns the number of wrapped rows; the page
				// is then centred vertically. For example, height 320, 5 rows and line height 16
				// give a top of (320 - 80) / 2 = 120.
				int rows = GameScene.drawWrappedText((Graphics) null, firstLine, 0, 0, 11, lineCount << 24 | GameScene.layoutWidth, 0, 3);
				GameScene.drawWrappedText(graphics, firstLine, GameScene.layoutWidth >> 1, GameScene.layoutHeight - lineHeight * rows >> 1, 11, lineCount << 24 | GameScene.layoutWidth, 0, 3);
				break;
			}
			default:
				break;
			}
			return;
		}
		switch (GameCanvas2.currentScreen) {
		case 6:
		case 7:
		case 8:
		case 9: {
			int width = currentImage.images[0].getWidth();
			int height = currentImage.images[0].getHeight();
			int x = GameScene.layoutWidth - width >> 1;
			int y;
			if ((imageFlags & 4) != 0) {
				y = GameScene.layoutHeight - height >> 1;
			} else {
				// Without the extra page, the image is raised by one text line so the hint fits
				// under it; the hint index shifts down by one when option 0 is that extra page.
				y = GameScene.layoutHeight - (height + GameScene.glyphHeight(3)) >> 1;
				if (hintLines != null) {
					int hint;
					if ((imageFlags & 2) != 0) {
						hint = GameScene.sceneState[12] - 1;
					} else {
						hint = GameScene.sceneState[12];
					}
					GameScene.measureText(3, hintLines[hint]);
					GameScene.currentText = hintLines;
					GameScene.drawWrappedText(graphics, hint, GameScene.layoutWidth >> 1, y + height, 11, 0x1000000 | GameScene.layoutWidth, 0, 3);
					GameScene.currentText = GameScene.textLines;
				}
			}
			GraphicsUtil.drawImageRegion(graphics, currentImage.images[0], 0, 0, width, height, GameEngine.transformModes[0], GameScene.layoutX + x, GameScene.layoutY + y);
			// Arrows are only useful with at least two pages to cycle through.
			if (levelCount >= 2) {
				buttonA.render((Graphics) null, 8, 0, 0, null);
				int middleY = GameScene.layoutHeight >> 1;
				buttonA.render(graphics, 8, 0, middleY, GameScene.overlayQueue);
				buttonB.render(graphics, 8, GameScene.layoutWidth, middleY, GameScene.overlayQueue);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * With reset false it first applies drag scrolling. This happens only when no panel is open
	 * and input bit 4 is held, and vertical drag only on the left half of the screen. A -1 touch
	 * is stored too, so the next drag restarts without a jump. Guide screens send taps to
	 * handleMenuInput and return. Other screens ease the smoothed scroll halfway toward the target
	 * each call, snapping when within 1. For example, 60 toward 100 goes 80, 90, 95, 97, 98, 99,
	 * 100.
	 */
	public static void updateCamera(int itemIndex, int touchX, int touchY, boolean reset) {
		if (!reset) {
			int input = GameScene.inputState;
			if (activeSlots == 0 && (input & 4) != 0) {
				if (touchY != -1 && touchX < GameScene.screenWidth >> 1 && lastTouchY != -1) {
					scrollY -= lastTouchY - touchY;
				}
				if (touchX != -1 && lastTouchX != -1) {
					scrollX -= lastTouchX - touchX;
				}
			}
			lastTouchX = touchX;
			lastTouchY = touchY;
		}
		switch (GameCanvas2.currentScreen) {
		case 6:
		case 7:
		case 8:
		case 9:
			if (menuMode == 2) {
				if (itemIndex == -1) {
					break;
				}
				// pendingAction -7 or 8 counts as confirm and -6 as back; taps on the two arrow
				// buttons count as previous and next.
				handleMenuInput(GameScene.pendingAction == -7 || GameScene.pendingAction == 8, GameScene.pendingAction == -6, itemIndex == buttonA.index, itemIndex == buttonB.index);
			}
			return;
		default:
			break;
		}
		if (Math.abs(scrollY - smoothedScrollY) <= 1) {
			smoothedScrollY = scrollY;
		} else {
			smoothedScrollY = scrollY + smoothedScrollY >> 1;
		}
		if (Math.abs(scrollX - smoothedScrollX) <= 1) {
			smoothedScrollX = scrollX;
			return;
		}
		smoothedScrollX = scrollX + smoothedScrollX >> 1;
	}

	/**
	 * Only items whose selectedIndex is 412 draw anything. Their text block is right-aligned at
	 * the actor's packed offset, whose high 16 bits are x and low 16 bits a signed y. The width
	 * comes from a first pass with no Graphics.
	 */
	public static void drawAnimatedUnit(Graphics graphics, int index) {
		switch (GameScene.itemList[index].selectedIndex) {
		case 412: {
			Actor actor = (Actor) GameScene.itemList[index];
			int textWidth = GameScene.drawTextBlock((Graphics) null, 0, 0, 0, 0, -1, 2);
			GameScene.drawTextBlock(graphics, 0, GameScene.itemList[index].lastIndex + (actor.animator.getPackedOffset(0) >> 16) - textWidth,
					GameScene.itemList[index].spaceAfter + (short) actor.animator.getPackedOffset(0), 0, -1, 2);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Builds the level session. Order matters: sprite resources 1–4 must be loaded before the
	 * actors, animators and frame 239 read their data. GameScene.initItems must precede beginWave,
	 * which reserves the pooled panel items. Menu items are added last, so menuSpriteIds records
	 * indices after the pools.
	 */
	public static void startGame() {
		GameScene.resetPackedBuffers();
		GameScene.loadLayoutBounds();
		GameScene.loadText(1);
		GameScene.buildPlainText();
		messageLines = GameScene.currentText;
		stateFlags = 28;
		gameState = 1;
		rewardIndex = 0;
		frozen = false;
		for (int i = 1; i <= 4; i++) {
			loadSprite(i, i, resourceTable[(i << 1) + 1]);
		}
		reloadSprites(true);
		imageCache = new EntryBuffer(2);
		spriteSlots = new Sprite2[2];
		(primarySprite = new Actor(0)).bindSprite(5, resourceIds);
		spriteSlots[0] = primarySprite;
		(secondarySprite = new Actor(1)).bindSprite(4, resourceIds);
		spriteSlots[1] = secondarySprite;
		stateFlags &= ~0x20;
		pendingSprite = -1;
		int hudResource = resourceIds[3];
		bubbleState = -1;
		slideOffset = 0;
		(animator = new Sprite()).data = (byte[]) GameScene.slotObjects[hudResource];
		menuSpriteIds = new byte[5];
		animator.checkFrame(0);
		animator.seekFrame(1);
		animator.updateTransform(true);
		animator.seekFrame(7);
		animator.updateTransform(true);
		// The bounds of HUD frame 7 (coords 8–11 are minimum and maximum in 8.8) become the
		// animation box in whole pixels.
		animMinX = animator.coords[8] >> 8;
		animMinY = animator.coords[9] >> 8;
		animWidth = animator.coords[10] - animator.coords[8] >> 8;
		animHeight = animator.coords[11] - animator.coords[9] >> 8;
		GameEngine.random.setSeed(GameEngine.random.nextInt());
		entityDefs = GameEngine.loadShortArray(78);
		paletteColors = GameEngine.loadIntArray(62);
		particleTable = new int[116][12];
		particleCounts = new byte[6];
		clearParticles();
		projectiles = new int[194][4];
		mapCursor = 0;
		int frameResource = resourceIds[3];
		Sprite frameSprite;
		(frameSprite = new Sprite()).data = (byte[]) GameScene.slotObjects[frameResource];
		// Drawing frame 239 with no Graphics only fills in its clip bounds, which become the view
		// offsets used by drawLevelBanner.
		frameSprite.checkFrame(239);
		frameSprite.drawFrame((Graphics) null, 0, 0);
		viewOffsetX = frameSprite.clipMinX;
		viewOffsetY = frameSprite.clipMaxY;
		int pointCount;
		if ((pointCount = frameSprite.data[frameSprite.frameAddr + 3] & 0xff) > 0) {
			levelOffsets = new int[pointCount << 1];
			int[] points = levelOffsets;
			int out = 0;
			int count = frameSprite.data[frameSprite.frameAddr + 3] & 0xff;
			int end = 0 + (count << 1);
			if (count == 0) {
				for (int i = 0; i < end; i++) {
					points[i] = 0;
				}
			} else {
				// each point: a flag byte, then little-endian x and y
				int pos = frameSprite.rectsStart;
				for (int i = 0; i < count; i++) {
					byte pointFlags;
					int addX = ((pointFlags = frameSprite.data[pos++]) & 4) != 0 ? frameSprite.offsetX : 0;
					int addY = (pointFlags & 8) != 0 ? frameSprite.offsetY : 0;
					// Each point is five bytes: a flag byte, then little-endian signed x and y.
					// Flag bit 4 adds the sprite's offsetX and bit 8 its offsetY. For example,
					// bytes 04 10 00 F0 FF with offsetX 3 give x = 19 and y = -16, stored as 4864
					// and -4096.
					points[out] = (short) (((frameSprite.data[pos + 1] & 0xff) << 8) + (frameSprite.data[pos] & 0xff)) + addX << 8;
					pos += 2;
					points[out + 1] = (short) (((frameSprite.data[pos + 1] & 0xff) << 8) + (frameSprite.data[pos] & 0xff)) + addY << 8;
					pos += 2;
					if ((frameSprite.flip & 2) != 0) {
						points[out] = -points[out];
					}
					if ((frameSprite.flip & 1) != 0) {
						points[out + 1] = -points[out + 1];
					}
					out += 2;
				}
			}
			// Brings the parsed points back from 8.8 to whole pixels after the flip negation has
			// been applied.
			for (int i = 0; i < pointCount; i++) {
				levelOffsets[i << 1] >>= 8;
				levelOffsets[(i << 1) + 1] >>= 8;
			}
		}
		// The text width for the banner is the x gap between anchor points 3 and 1 (array entries
		// 6 and 2).
		GameScene.lineWidthLimit = levelOffsets[6] - levelOffsets[2];
		frameSprite.release();
		GameScene.initItems(37);
		beginWave(resourceIds);
		for (int i = 0; i < 5; i++) {
			menuSpriteIds[i] = -1;
		}
		menuItemCount = 0;
		// One menu item is created per unlocked entry, of type 17 plus the entry's type, and its
		// item index is kept for drawHud's bubble menu.
		for (int i = 0; i < 5; i++) {
			int base = 0 + i * 3;
			if ((saveBuffer[10] & 1 << i) != 0) {
				GameScene.newItemWithData(17 + slotDefs[base], resourceIds);
				menuSpriteIds[menuItemCount] = (byte) GameScene.itemCount;
				menuItemCount++;
			}
		}
	}

	/**
	 * Tears down what startGame built, releasing the panel animator and items before the resource
	 * slots they draw from. Text arrays are emptied and currentText is cleared if it points at
	 * them. Resources 1–4 are released, and an id is kept only when its slot still has flag bit 0
	 * set; the < 0 test comes first to avoid a negative index. Afterwards the particle, panel and
	 * HUD tables are null until startGame runs again.
	 */
	static void unloadLevel() {
		releaseWaveBuffers();
		GameScene.disposeItems();
		resetLevel(0);
		GameScene.clearPlainText();
		if (messageLines != null) {
			for (int i = 0; i < messageLines.length; i++) {
				messageLines[i] = null;
			}
			if (messageLines == GameScene.currentText) {
				GameScene.currentText = null;
			}
			messageLines = null;
		}
		reloadSprites(false);
		if (resourceIds != null) {
			for (int i = 1; i < 5; i++) {
				GameScene.releaseSlot(resourceIds[i], 3);
				if (resourceIds[i] < 0 || (GameScene.slotFlags[resourceIds[i]] & 1) == 0) {
					resourceIds[i] = -1;
				}
			}
		}
		unloadUnusedSprites(GameCanvas2.nextScreen);
		unloadUnusedSecondary(GameCanvas2.nextScreen);
		if (animator != null) {
			animator.release();
			animator = null;
		}
		if (menuSpriteIds != null) {
			menuSpriteIds = null;
		}
		if (spriteSlots != null) {
			for (int i = 0; i < spriteSlots.length; i++) {
				if (spriteSlots[i] != null) {
					spriteSlots[i].release();
					spriteSlots[i] = null;
				}
			}
			spriteSlots = null;
		}
		GameScene.releaseQueue(imageCache);
		imageCache = null;
		primarySprite = null;
		secondarySprite = null;
		resetSoundState();
		projectiles = null;
		entityDefs = null;
		paletteColors = null;
		particleTable = null;
		particleCounts = null;
		levelOffsets = null;
	}

	/**
	 * Clears the 78-unit pool, particles and slot flags and timers, and sets gameState back to 1.
	 * It relies on slotFlags and slotTimers being allocated, since neither is null-checked.
	 */
	static void resetLevel(int pause) {
		GameScene.unloadSpriteTables();
		GameScene.clearMenuText();
		resetSoundState();
		if (units != null) {
			for (int i = 0; i < 78; i++) {
				units[i].clearState();
				units[i].status = 0;
			}
		}
		clearParticles();
		gameState = 1;
		pauseState = pause;
		for (int i = 0; i < slotFlags.length; i++) {
			slotFlags[i] = 0;
			slotTimers[i] = 0;
		}
		GameMidlet.stateFlags |= 0x10;
	}

	/**
	 * Clears per-round counters. The pending distanceDelta is added to distance before being
	 * cleared, but a full reset then zeroes both. For example, distance 120 and delta 30 give 150
	 * with full false, and 0 with full true.
	 */
	public static void resetTransientState(boolean full) {
		missCount = 0;
		hitCount = 0;
		comboCount = 0;
		cameraYOffset = 0;
		gaugeMax = 0;
		gaugeValue = 0;
		tickCounter = 0;
		targetIndex = -1;
		bulletsFired = 0;
		waveTimer = 0;
		lootCount = 0;
		killCount = 0;
		enemyCount = 0;
		if (full) {
			altitudeOffset = 0;
		}
		activeCount = 0;
		distance += distanceDelta;
		if (full) {
			distance = 0;
			distanceDelta = 0;
			pendingLevel = 0;
		}
		distanceDelta = 0;
		warningFlash = false;
		scriptKind = -1;
		scriptStep = -1;
		scriptTimer = -1;
		scriptLimit = -1;
	}

	/**
	 * For game states 4–8, lays out the items, marks bit 0 of pixel field 15 on sprite slot 0 and
	 * on the current level's slot (level × 10), then pushes the camera and recomputes unit
	 * visibility.
	 */
	public static void tickGameState() {
		if (gameState >= 4 && gameState <= 8) {
			GameScene.layoutItems(0, 0, 51);
			for (int i = 0; i <= 0; i++) {
				GameScene.spriteSlots[0].pixels[15] |= 1;
			}
			GameScene.spriteSlots[currentLevelIndex * 10].pixels[15] |= 1;
			pushCameraToRenderer();
			updateUnitVisibility();
		}
	}

	/**
	 * Each call advances animTick. Half of it is the blend weight passed to GameScene.blendColor
	 * for five keyframe pairs, taken from row frameIndex (ten ints per row), into interpolatedPos.
	 */
	static void updateKeyframes() {
		animTick++;
		int row = 0 + frameIndex;
		int progress = animTick >> 1;
		for (int i = 0; i < 5; i++) {
			interpolatedPos[i] = GameScene.blendColor(animKeyframes[row * 10 + (i << 1)], animKeyframes[row * 10 + 1 + (i << 1)], progress);
		}
	}

	/**
	 * The score is the player's x in pixels divided by 40, plus altitudeOffset. For example, posX
	 * 102400 (400 pixels) gives 10 + altitudeOffset. drawDistanceMarker multiplies by 40 to turn a
	 * target back into pixels.
	 */
	static int getScore() {
		return (units[0].posX >> 8) / 40 + altitudeOffset;
	}

	/**
	 * Does nothing without an objective (id -1) or once it is done. Each matching event adds one,
	 * and the report that reaches the target completes it; with target 3 this happens on the
	 * third.
	 */
	static void reportObjective(int type) {
		if (objectiveId == -1) {
			return;
		}
		if (type == objectiveType && !objectiveDone && ++objectiveProgress >= objectiveTarget) {
			completeObjective();
		}
	}

	static void completeObjective() {
		objectiveDone = true;
		fadeAlpha = 0;
		showBanner(11, 16, 0);
	}

	/**
	 * Reads six shorts per script: kind, limit, timer, reward item, reward count and banner id.
	 * The optional particle of kind 26 starts at screen centre and drifts up at -204 (about 0.8
	 * pixels per tick in 8.8).
	 */
	static void startScript(int index, boolean withEffect) {
		if (index != -1) {
			scriptKind = scriptDefs[index * 6];
			scriptLimit = scriptDefs[index * 6 + 1];
			scriptTimer = scriptDefs[index * 6 + 2];
			scriptRewardItem = scriptDefs[index * 6 + 3];
			scriptRewardCount = scriptDefs[index * 6 + 4];
			scriptStep = 0;
			scriptProgress = 0;
			if (withEffect) {
				spawnParticle(GameScene.screenWidth >> 1 << 8, GameScene.screenHeight >> 1 << 8, 1024, 26, 0, -204, 0, 0, 0, 22, 0, 0);
			}
			fadeAlpha = 0;
			showBanner(scriptDefs[index * 6 + 5], 1, 0);
		}
	}

	// returns 0 while running, 1 when failed, 2 when completed
	static int updateScript() {
		boolean failed = false;
		boolean succeeded = false;
		if (scriptKind == -1) {
			return 0;
		}
		if ((stateFlags & 1) == 0 && scriptTimer >= 0 && --scriptTimer <= 0) {
			if (scriptKind == 3) {
				succeeded = true;
			} else {
				failed = true;
			}
		}
		// Progress eases halfway toward step × 64 and snaps when one short. For example, step 2
		// takes 64 through 96, 112, 120, 124, 126 and 127 to 128; with limit 2, 128 / 64 = 2
		// succeeds.
		int target = scriptStep << 6;
		if (scriptProgress + 1 == scriptStep << 6) {
			scriptProgress = target;
		} else if (scriptProgress != target) {
			scriptProgress = scriptProgress + target >> 1;
		}
		switch (scriptKind) {
		case 3:
			// Kind 3 counts every tick as a step and fails as soon as the player has flag 0x1000;
			// other kinds rely on advanceScript for steps.
			scriptStep++;
			if ((units[0].flags & 0x1000) != 0) {
				failed = true;
			}
			break;
		default:
			if (scriptProgress / 64 >= scriptLimit) {
				succeeded = true;
			}
			break;
		}
		// Success is checked before failure, so a script that does both in one tick counts as
		// succeeded. The reward is added count times, and a kind-28 particle flies from 48 pixels
		// off the left edge toward screen centre.
		if (succeeded) {
			if (scriptRewardItem != -1) {
				for (int i = 0; i < scriptRewardCount; i++) {
					units[0].addItem(scriptRewardItem);
				}
			}
			scriptKind = -1;
			spawnParticle(-12288, GameScene.layoutHeight >> 1 << 8, 1024, 28, GameScene.layoutWidth >> 1 << 8, GameScene.layoutHeight >> 1 << 8, 0, 1536, 0, 22, 0, 0);
			return 2;
		}
		if (failed) {
			failScript();
			return 1;
		}
		return 0;
	}

	/**
	 * Ends the script and sends the kind-27 particle on the same path that success uses.
	 */
	static void failScript() {
		scriptKind = -1;
		spawnParticle(-12288, GameScene.layoutHeight >> 1 << 8, 1024, 27, GameScene.layoutWidth >> 1 << 8, GameScene.layoutHeight >> 1 << 8, 0, 1536, 0, 22, 0, 0);
	}

	/**
	 * Counts one step for the running script only when the event kind matches it.
	 */
	static void advanceScript(int kind) {
		if (kind == scriptKind) {
			scriptStep++;
		}
	}

	/**
	 * Sets the banner's id, style and value, and gives it a timer of 22.
	 */
	static void showBanner(int id, int style, int value) {
		bannerStyle = style;
		bannerTimer = 22;
		bannerId = id;
		bannerValue = value;
	}

	/**
	 * Opens panel 6, then keeps the best score. A tie does not replace the stored score or its
	 * collected count.
	 */
	static void recordBestScore() {
		spawnWaveGroup(6);
		if (getScore() > headerFields[1]) {
			headerFields[2] = units[0].collected;
			headerFields[1] = getScore();
		}
	}

	/**
	 * wobble comes from the lookupA entry for frameCounter × 4 + phase, scaled by 25 and shifted
	 * right by 16. scaleX and scaleY move in opposite directions around 256, so each splash
	 * stretches on one axis while it squashes on the other. Each four-int record is x, y and two
	 * radii in 8.8, placed like world-space particles; grow enlarges both radii.
	 */
	public static void drawSplashes(Graphics graphics, int offsetX, int offsetY, int color, int grow, int phase) {
		int wobble;
		int scaleX = (wobble = 25 * GameEngine.lookupA[((GameScene.frameCounter << 2) + phase < 0 ? -((GameScene.frameCounter << 2) + phase) : (GameScene.frameCounter << 2) + phase) & 0xff] >> 16)
				+ 256;
		int scaleY = 256 - wobble;
		for (int i = 0; i < splashDataSize; i += 4) {
			GameScene.fillCircle(graphics, offsetX + (GameScene.drawOffsetX + (GameScene.viewX + GameScene.spriteData[26 * currentLevelIndex + 19] + (splashData[i] >> 8) - GameScene.spriteData[26 * currentLevelIndex + 10] << 8 >> 8)),
					offsetY + (GameScene.drawOffsetY + (GameScene.viewY + GameScene.spriteData[26 * currentLevelIndex + 20] + (splashData[i + 1] >> 8) - GameScene.spriteData[26 * currentLevelIndex + 11] << 8 >> 8)),
					((splashData[i + 2] >> 8) * scaleX >> 8) + grow, ((splashData[i + 3] >> 8) * scaleY >> 8) + grow, color);
		}
	}

	/**
	 * Clears visibility bit 0 on every non-reserved unit. It then sets the bit for active-range
	 * units with flag 8 whose x lies between one layout width left of the scroll and two widths
	 * right of it; for a 240-pixel layout that is -240 to 480.
	 */
	static void updateUnitVisibility() {
		for (int i = 4; i < 78; i++) {
			units[i].flags &= ~1;
		}
		for (int i = 4; i <= lastUnitIndex; i++) {
			PlaneEntity unit;
			int screenX;
			if (((unit = units[i]).flags & 8) != 0 && (screenX = (unit.posX >> 8) - GameScene.spriteData[26 * currentLevelIndex + 10]) <= GameScene.layoutWidth << 1 && screenX >= -GameScene.layoutWidth) {
				unit.flags |= 1;
			}
		}
	}

	/**
	 * Depth divisors are 1280, 1024, 768 and 512. Positions are stored pre-multiplied by them, so
	 * dividing recovers the pixel. For example, layer 1 with a random x of 300 stores 300 × 4 ×
	 * 256 = 307200, which draws at 307200 / 1024 = 300. The current level scroll becomes the
	 * origin for scrollClouds.
	 */
	public static void randomizeClouds() {
		for (int i = 0; i < 4; i++) {
			int base = i * 5;
			cloudData[base + 2] = 5 - i << 8;
			cloudData[base] = GameScene.randomRange(0, 1024) * cloudData[base + 2] >> 8 << 8;
			cloudData[base + 1] = GameScene.randomRange(0, 320) * cloudData[base + 2] >> 8 << 8;
			cloudData[base + 3] = GameScene.randomRange(0, 3);
		}
		cloudOriginX = GameScene.spriteData[26 * currentLevelIndex + 10];
		cloudOriginY = GameScene.spriteData[26 * currentLevelIndex + 11];
	}

	/**
	 * The scroll delta is added in 8.8 to every layer, but dividing by depth makes nearer layers
	 * move more. A 10-pixel delta moves layer 0 by 2 pixels and layer 3 by 5. A cloud whose screen
	 * x reaches -512 is moved to x 1536, with a new height and variant.
	 */
	public static void scrollClouds(int originX, int originY) {
		int dx = cloudOriginX - originX;
		int dy = cloudOriginY - originY;
		int shiftX = dx << 8;
		int shiftY = dy << 8;
		for (int i = 0; i < 4; i++) {
			int base = i * 5;
			cloudData[base] += shiftX;
			cloudData[base + 1] += shiftY;
			if (cloudData[base] / cloudData[base + 2] <= -512) {
				cloudData[base] = 1536 * cloudData[base + 2] >> 8 << 8;
				cloudData[base + 1] = GameScene.randomRange(0, 320) * cloudData[base + 2] >> 8 << 8;
				cloudData[base + 3] = GameScene.randomRange(0, 3);
			}
		}
		cloudOriginX = originX;
		cloudOriginY = originY;
	}

	public static void drawClouds(Graphics graphics) {
		for (int i = 0; i < 4; i++) {
			int base = i * 5;
			GameScene.drawSprite(graphics, GameScene.layoutX + cloudData[base] / cloudData[base + 2], GameScene.layoutY + cloudData[base + 1] / cloudData[base + 2], 1199, frameIndex, 0,
					(byte[]) GameScene.slotObjects[resourceIds[1]]);
		}
	}

	/**
	 * Draws the HUD gauge, score, distance icon and bubble menu. Gauge width is half the screen
	 * scaled by gaugeMax / 22000; a 240-pixel screen and gaugeMax 11000 give 60 pixels. While
	 * warningFlash is on, the inner box turns red whenever blinkCounter is a multiple of
	 * (gaugeValue >> 8) + 2, so lower values blink faster. For example, gaugeValue 512 turns it
	 * red on every fourth count.
	 */
	static void drawHud(Graphics graphics) {
		GameScene.currentText = messageLines;
		int barWidth = (GameScene.screenWidth >> 1) * gaugeMax / 22000;
		int barX = GameScene.layoutX + (GameScene.screenWidth >> 2);
		int barY = GameScene.layoutY + 20;
		GraphicsUtil.setColorRgb(graphics, 255, 255, 255);
		GameEngine.drawClipped(graphics, barX, barY, barWidth, 16);
		if (warningFlash) {
			int rate;
			if ((rate = gaugeValue >> 8) < 0) {
				rate = 0;
			}
			if (blinkCounter % (rate + 2) == 0) {
				GraphicsUtil.setColorRgb(graphics, 255, 0, 0);
			} else {
				GraphicsUtil.setColorRgb(graphics, 0, 0, 0);
			}
		} else {
			GraphicsUtil.setColorRgb(graphics, 0, 0, 0);
		}
		GameEngine.drawClipped(graphics, barX + 2, barY + 2, barWidth - 4, 12);
		drawBar(graphics, gaugeValue, gaugeMax, barX + 4 - GameScene.layoutX, barY + 4 - GameScene.layoutY, barWidth - 2 - 5, 8, -13312);
		animator.seekFrame(1);
		animator.drawFrame(graphics, barX, barY);
		int scoreX = GameScene.screenWidth - 40;
		int scoreHalf = GameScene.drawTextBlock((Graphics) null, getScore(), 0, 0, 0, -1, 3) >> 1;
		GameScene.drawTextBlock(graphics, getScore(), scoreX - scoreHalf, 12, 0, -1, 3);
		int iconX = GameScene.drawTextBlock((Graphics) null, 0, 0, 0, 3, -1, 3);
		// The distance icon bobs only while distance is growing (distanceDelta > 0).
		GameScene.drawSprite(graphics, GameScene.layoutX + iconX,
				GameScene.layoutY + 4 + (distanceDelta > 0 ? 2 * GameEngine.lookupA[(GameScene.frameCounter * 12 < 0 ? -(GameScene.frameCounter * 12) : GameScene.frameCounter * 12) & 0xff] >> 16 : 0), 0, 2,
				0, (byte[]) GameScene.slotObjects[resourceIds[3]]);
		int distanceHalf = GameScene.drawTextBlock((Graphics) null, distance, 0, 0, 4, -1, 3) >> 1;
		GameScene.drawTextBlock(graphics, distance, iconX - distanceHalf, 18, 4, -1, 3);
		if (bubbleState != -1) {
			// bubbleState: 0 opening, 1 open, 2 closing
			if (bubbleState == 0) {
				bubbleTimer = 33;
				if ((slideOffset += 6) >= 38) {
					slideOffset = 38;
					bubbleState = 1;
				}
			} else if (bubbleState == 2 && (slideOffset -= 6) <= 0) {
				slideOffset = 0;
				bubbleState = -1;
			}
			int centerX = menuBaseX;
			int centerY = menuBaseY;
			// Items sit round menuBaseX/Y at 192, then steps of 64 (quarter turns of the 256-step
			// circle), pushed out by slideOffset. They get the overlay queue, and so can be
			// tapped, only while the bubble is fully open.
			int angle = 192;
			short label = 0;
			for (int i = 0; i < menuItemCount; i++) {
				angle = GameScene.wrapAngle(angle);
				int itemX = centerX + (slideOffset * GameEngine.lookupA[(angle < 0 ? -angle : angle) & 0xff] >> 16);
				int itemY = centerY + (slideOffset * GameEngine.lookupA[(64 - angle < 0 ? angle - 64 : 64 - angle) & 0xff] >> 16);
				int itemType = ((Actor) GameScene.itemList[menuSpriteIds[i]]).itemType - 17;
				for (int j = 0; j < 5; j++) {
					int base = 0 + j * 3;
					if (slotDefs[base] == itemType) {
						label = slotDefs[base + 1];
						break;
					}
				}
				((Actor) GameScene.itemList[menuSpriteIds[i]]).render(graphics, 0, itemX, itemY, bubbleState == 1 ? GameScene.overlayQueue : null);
				GameScene.drawSprite(graphics, GameScene.layoutX + itemX, GameScene.layoutY + itemY, 0, 15, 0, (byte[]) GameScene.slotObjects[resourceIds[3]]);
				GameScene.drawTextBlock(graphics, label, itemX, itemY, 0, -1, 3);
				angle += 64;
			}
		}
	}

	static void drawDistanceMarker(Graphics graphics) {
		if (!frozen) {
			int left = GameScene.layoutX;
			int y = GameScene.layoutY + GameScene.viewY + 14 + (4 * GameEngine.lookupA[(GameScene.frameCounter << 2 < 0 ? -(GameScene.frameCounter << 2) : GameScene.frameCounter << 2) & 0xff] >> 16);
			int worldX = (targetDistance * 40 << 8) - (GameScene.spriteData[26 * currentLevelIndex + 10] << 8);
			int x;
			if ((x = GameScene.viewX + GameScene.spriteData[26 * currentLevelIndex + 19] + (worldX + (GameScene.spriteData[26 * currentLevelIndex + 10] << 8) >> 8) - GameScene.spriteData[26 * currentLevelIndex + 10] << 8 >> 8)
					>= GameScene.layoutWidth) {
				x = GameScene.layoutWidth;
			} else {
				GameScene.drawLine(graphics, left + x, y + 16, left + x, GameScene.layoutHeight);
			}
			int markerX = left + x;
			if ((distanceLeft = targetDistance - getScore()) < 0) {
				distanceLeft = 0;
			}
			int textX = markerX - (GameScene.measureText(3, GameScene.currentText[72]) + 2);
			y += 19;
			GameScene.drawWrappedText(graphics, 72, textX - (GameScene.measureText(3, GameScene.currentText[72]) >> 1), y, 0, 65536, 0, 3);
			int valueY = y + (GameScene.glyphHeight(3) + GameScene.glyphDescent(3));
			int valueHalf = GameScene.drawTextBlock((Graphics) null, distanceLeft, 0, 0, 0, -1, 3) >> 1;
			GameScene.drawTextBlock(graphics, distanceLeft, textX - valueHalf, valueY, 0, -1, 3);
			int unitY = valueY + (GameScene.glyphHeight(3) + GameScene.glyphDescent(3));
			GameScene.drawWrappedText(graphics, 20, textX - (GameScene.measureText(3, GameScene.currentText[20]) >> 1), unitY, 0, 65536, 0, 3);
		}
	}

	/**
	 * Filled width is value × width / max, rounded down; value 30, max 120 and width 100 give 25.
	 * max must be nonzero, since integer division by zero throws ArithmeticException. Coordinates
	 * are relative to the layout origin, and the filled width is returned.
	 */
	static int drawBar(Graphics graphics, int value, int max, int x, int y, int width, int height, int color) {
		int filled = value * width / max;
		GraphicsUtil.setColorRgb(graphics, color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff);
		GameEngine.drawClipped(graphics, GameScene.layoutX + x, GameScene.layoutY + y, filled, height);
		return filled;
	}

	/**
	 * Skipped in phase 30 unless resetting. Outside a reset, the follow point is updated first.
	 * The x offset then chases its target at a speed that changes by 1200 per call up to 3686;
	 * starting from 0 it goes 1200, 2400, 3600, 3686. The y offset moves a quarter of its gap,
	 * capped at the same 3686, and snaps once the step is under 25. cameraAngle turns 32 per call
	 * the shorter way and snaps within 32. On reset the offsets are set directly before the follow
	 * point is recomputed, so the renderer gets final values.
	 */
	public static void updateCameraTarget(boolean reset) {
		if (GameScene.phase == 30 && !reset) {
			return;
		}
		int angle = angleTable[angleIndex] & 0xff;
		if (!reset) {
			updateCameraPosition(reset);
		}
		if (angle < 0) {
			angle += 256;
		}
		if (angle > 256) {
			angle -= 256;
		}
		camX = camTargetX;
		camY = camTargetY;
		int targetX = 0 * GameEngine.lookupA[(angle < 0 ? -angle : angle) & 0xff] >> 16;
		int targetY = 0 * GameEngine.lookupA[(64 - angle < 0 ? angle - 64 : 64 - angle) & 0xff] >> 16;
		int step = 0;
		if (reset) {
			camTargetX = targetX;
			angle = 0;
		} else {
			if ((step = Math.abs(camTargetX - targetX >> 1)) > 3686) {
				step = 3686;
			}
			if (cameraVelocity - 1200 > step) {
				cameraVelocity -= 1200;
			} else if (cameraVelocity + 1200 < step) {
				cameraVelocity += 1200;
			} else if (cameraVelocity != step) {
				cameraVelocity = step;
			}
			if (camX + cameraVelocity < targetX) {
				camTargetX += cameraVelocity;
			} else if (camX - cameraVelocity > targetX) {
				camTargetX -= cameraVelocity;
			} else {
				camTargetX = targetX;
			}
		}
		if (reset) {
			camTargetY = targetY;
		} else {
			if ((step = Math.abs(camTargetY - targetY >> 2)) > 3686) {
				step = 3686;
			}
			if (camY < targetY) {
				camTargetY += step;
			} else if (camY > targetY) {
				camTargetY -= step;
			}
		}
		if (step < 25) {
			camTargetY = targetY;
		}
		if (cameraAngle <= angle + 32 && cameraAngle >= angle - 32) {
			cameraAngle = angle;
		} else {
			int forward = angle - cameraAngle;
			int backward = cameraAngle - angle;
			if (forward < 0) {
				forward += 256;
			}
			if (backward < 0) {
				backward += 256;
			}
			if (forward < backward) {
				cameraAngle += 32;
			} else {
				cameraAngle -= 32;
			}
		}
		if (cameraAngle < 0) {
			cameraAngle = 256 + cameraAngle;
		}
		if (cameraAngle > 256) {
			cameraAngle -= 256;
		}
		if (reset) {
			camX = camTargetX;
			camY = camTargetY;
			updateCameraPosition(reset);
		}
	}

	/**
	 * The follow point snaps to the player when within 51 (a fifth of a pixel). Otherwise it moves
	 * by the gap, limited to 7372 per call. camLeftBound only ever rises: it is at least one
	 * layout width behind the player and otherwise creeps forward 1228 per call. The follow point
	 * is never left of it, which keeps the view advancing. findFreeUnitSlot uses the same bound to
	 * reuse units.
	 */
	private static void updateCameraPosition(boolean reset) {
		int playerX = units[0].posX;
		int playerY = units[0].posY;
		if (!reset) {
			int dx;
			if ((dx = Math.abs(followX - playerX)) < 51) {
				followX = playerX;
			} else {
				if (dx > 7372) {
					dx = 7372;
				}
				if (playerX > followX) {
					followX += dx;
				} else {
					followX -= dx;
				}
			}
			int bound = playerX - (GameScene.layoutWidth << 8);
			if (camLeftBound < bound) {
				camLeftBound = bound;
			} else {
				camLeftBound += 1228;
			}
			if (followX < camLeftBound) {
				followX = camLeftBound;
			}
		} else {
			if ((camLeftBound = playerX - (GameScene.layoutWidth << 8)) < 0) {
				camLeftBound = 0;
			}
			followX = playerX;
		}
		int dy;
		if ((dy = Math.abs(followY - playerY)) >= 51 && !reset) {
			if (dy > 7372) {
				dy = 7372;
			}
			if (playerY > followY) {
				followY += dy;
			} else {
				followY -= dy;
			}
		} else {
			followY = playerY;
		}
		pushCameraToRenderer();
	}

	/**
	 * Converts the follow point plus offset to pixels and places the player 3/8 of the way across
	 * the view. For a 240-pixel layout the left edge is x - 90.
	 */
	private static void pushCameraToRenderer() {
		int x = followX + camX >> 8;
		int y = (followY + camY >> 8) + cameraHeightOffset;
		int left = x - GameScene.layoutWidth / 2 + GameScene.layoutWidth / 8;
		GameScene.scrollLayer(currentLevelIndex, left, y);
	}

	/**
	 * Resets all panel bookkeeping and loads the panel frame animator. It also keeps the current
	 * text array so panel methods can restore it after swapping in a panel's own text. The loop
	 * reserves eight pooled items each for text (kind 8), enemies (9), towers (10) and effects
	 * (27), recording each pool's first index. Effects are skipped when screen 12 is current or
	 * next.
	 */
	public static void beginWave(int[] table) {
		sceneTable = table;
		activeSlots = 0;
		nextHandle = 0;
		spriteUsed = 0;
		enemyUsed = 0;
		towerUsed = 0;
		effectUsed = 0;
		sequenceState = 0;
		if (slotRecords != null) {
			for (int i = 0; i < slotRecords.length; i++) {
				slotRecords[i] = -1;
			}
		}
		for (int i = 0; i < 15; i++) {
			if (sortedSlots != null) {
				for (int j = 0; j < 2; j++) {
					sortedSlots[i][j] = -1;
				}
			}
		}
		activeSlots = 0;
		visibleCount = 0;
		(slotAnimator = new Sprite()).data = (byte[]) GameScene.slotObjects[resourceIds[0]];
		slotAnimator.checkFrame(143);
		savedMessages = GameScene.currentText;
		// reserve eight items for every kind of slot content
		for (int kind = 0; kind < 29; kind++) {
			switch (kind) {
			case 8:
				baseIndexSprites = GameScene.itemCount + 1;
				for (int i = 0; i < 8; i++) {
					GameScene.newItemType8();
				}
				break;
			case 9:
				baseIndexEnemies = GameScene.itemCount + 1;
				for (int i = 0; i < 8; i++) {
					GameScene.newItemWithData(0, sceneTable);
				}
				break;
			case 10:
				baseIndexTowers = GameScene.itemCount + 1;
				for (int i = 0; i < 8; i++) {
					GameScene.newItemWithPosData(-1, 0, sceneTable);
				}
				break;
			case 27:
				if (GameCanvas2.nextScreen != 12 && GameCanvas2.currentScreen != 12) {
					baseIndexEffects = GameScene.itemCount + 1;
					for (int i = 0; i < 8; i++) {
						GameScene.newItemType27(0, sceneTable);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	public static void releaseWaveBuffers() {
		if (slotAnimator != null) {
			slotAnimator.release();
			slotAnimator = null;
		}
	}

	/**
	 * Opens panel index, unless 15 panels are already open or this one is (record [0] is not -1).
	 * Each panel index has its own fixed record and table row.
	 */
	public static void spawnWaveGroup(int index) {
		if (activeSlots == 15) {
			return;
		}
		changed = true;
		int record = index * 17;
		int row = index * 30;
		if (slotRecords[record] == -1) {
			slotRecords[record] = index;
			GameScene.resetItemSlots();
			slotRecords[record + 1] = 0;
			int pos = record;
			// start, resting and exit positions from the edge flags
			for (int i = 0; i < 3; i++) {
				short edge = slotTable[row + 25];
				int offsetX;
				int offsetY;
				if (i == 1) {
					offsetX = 0;
					offsetY = 0;
				} else {
					offsetX = GameScene.layoutWidth;
					offsetY = GameScene.layoutHeight;
				}
				// Edge bits 8 and 2 put x at the left or right, and both together centre it. Bits
				// 4 and 1 do the same for bottom and top. The start and exit positions sit a
				// further layout width or height away, and the rest position does not. For
				// example, flags 8, 10 and 2 give x at -width, width / 2 and width × 2. An axis
				// with no bit keeps its previous value.
				if ((edge & 0xa) == 10) {
					slotRecords[pos + 2] = GameScene.layoutWidth >> 1;
				} else if ((edge & 8) != 0) {
					slotRecords[pos + 2] = -offsetX;
				} else if ((edge & 2) != 0) {
					slotRecords[pos + 2] = GameScene.layoutWidth + offsetX;
				}
				if ((edge & 5) == 5) {
					slotRecords[pos + 3] = GameScene.layoutHeight >> 1;
				} else if ((edge & 4) != 0) {
					slotRecords[pos + 3] = GameScene.layoutHeight + offsetY;
				} else if ((edge & 1) != 0) {
					slotRecords[pos + 3] = -offsetY;
				}
				pos += 2;
				row++;
			}
			int entry = index * 30;
			short textId = slotTable[entry + 29];
			if (textId != -1) {
				GameScene.loadText(textId);
				slotPayloads[index] = GameScene.currentText;
			}
			// Each defined element takes the next unused item from its pool. Enemies and towers
			// read spawnTable rows of seven shorts: [4] sprite, [5] mode and [2] owner. Its pool
			// offset is stored so updateWaves and drawWaves can find it.
			for (int i = 0; i < 8; i++) {
				short kind;
				if ((kind = slotTable[entry + 1]) != -1) {
					short param = slotTable[entry + 2];
					switch (kind) {
					case 8:
						GameScene.itemList[baseIndexSprites + spriteUsed].setActive(true);
						slotRecords[record + 9 + i] = spriteUsed;
						spriteUsed++;
						break;
					case 9: {
						GameScene.itemList[baseIndexEnemies + enemyUsed].setActive(true);
						short sprite = GameScene.spawnTable[param * 7 + 4];
						((Actor) GameScene.itemList[baseIndexEnemies + enemyUsed]).bindSprite(sprite, sceneTable);
						GameScene.itemList[baseIndexEnemies + enemyUsed].selectedIndex = param;
						slotRecords[record + 9 + i] = enemyUsed;
						enemyUsed++;
						break;
					}
					case 10: {
						int base = param * 7;
						short sprite = GameScene.spawnTable[base + 4];
						short mode = GameScene.spawnTable[base + 5];
						short owner = GameScene.spawnTable[base + 2];
						GameScene.itemList[baseIndexTowers + towerUsed].setActive(true);
						((Actor) GameScene.itemList[baseIndexTowers + towerUsed]).bindInstance(mode, sprite, sceneTable);
						GameScene.itemList[baseIndexTowers + towerUsed].selectedIndex = param;
						boolean owned = false;
						switch (mode) {
						case 0:
							// In mode 0 a tower counts as owned when the saved mode equals its
							// owner. An owned tower with both flag bits 1 and 2 is drawn flipped,
							// and an unowned one has its flip reset.
							owned = saveMode == owner;
							break;
						default:
							break;
						}
						if (owned) {
							Actor tower;
							if (((tower = (Actor) GameScene.itemList[baseIndexTowers + towerUsed]).flags & 3) == 3) {
								tower.flipped = true;
							}
						} else {
							((Actor) GameScene.itemList[baseIndexTowers + towerUsed]).resetFlip();
						}
						slotRecords[record + 9 + i] = towerUsed;
						towerUsed++;
						break;
					}
					case 27:
						GameScene.itemList[baseIndexEffects + effectUsed].setActive(true);
						((AnimatedSprite) GameScene.itemList[baseIndexEffects + effectUsed]).setAnimation(param, sceneTable);
						GameScene.itemList[baseIndexEffects + effectUsed].selectedIndex = -1;
						slotRecords[record + 9 + i] = effectUsed;
						effectUsed++;
						break;
					default:
						break;
					}
				}
				entry += 3;
			}
			// Handles rise with each opening, so the sort in updateWaves puts the newest panel
			// last, on top.
			slotRecords[record + 8] = nextHandle;
			nextHandle++;
			activeSlots++;
		}
	}

	/**
	 * Advances every open panel through its states, then sorts the visible ones by handle for
	 * drawWaves, and returns how many remain open. A panel sliding in moves halfway to its rest
	 * position each tick and rests once within 1 pixel on both axes. A resting panel stops its
	 * actors, and starts sliding out when sequenceState is 1 and drawWaves chose it as topmost.
	 */
	public static int updateWaves() {
		boolean outOfView = false;
		visibleCount = 0;
		for (int slot = 0; slot < 15; slot++) {
			int record = slot * 17;
			if (slotRecords[record] != -1) {
				switch (slotRecords[record + 1]) {
				case 0:
					// sliding in
					selectWaveMessages(slot);
					slotRecords[record + 2] = slotRecords[record + 2] + slotRecords[record + 4] >> 1;
					slotRecords[record + 3] = slotRecords[record + 3] + slotRecords[record + 5] >> 1;
					if (Math.abs(slotRecords[record + 2] - slotRecords[record + 4]) <= 1 && Math.abs(slotRecords[record + 3] - slotRecords[record + 5]) <= 1) {
						slotRecords[record + 1] = 1;
					}
					break;
				case 1: {
					selectWaveMessages(slot);
					int base = slot * 17;
					int entry = slot * 30;
					for (int i = 0; i < 8; i++) {
						short kind;
						if ((kind = slotTable[entry + 1]) != -1) {
							switch (kind) {
							case 9: {
								int item = baseIndexEnemies + slotRecords[base + 9 + i];
								GameScene.itemList[item].onStop();
								break;
							}
							case 10: {
								int item = baseIndexTowers + slotRecords[base + 9 + i];
								GameScene.itemList[item].onStop();
								break;
							}
							case 27: {
								int item = baseIndexEffects + slotRecords[base + 9 + i];
								GameScene.itemList[item].onStop();
								break;
							}
							default:
								break;
							}
						}
						entry += 3;
					}
					if (sequenceState == 1 && selectedSlot == slot) {
						slotRecords[record + 1] = 2;
						sequenceState = 0;
						GameScene.resetState();
					}
					break;
				}
				case 2: {
					// sliding out
					selectWaveMessages(slot);
					int stepX;
					// The exit step is a seventh of the remaining gap, and at least 1 pixel; a
					// 70-pixel gap starts with 10, and a 5-pixel gap moves 1 at a time.
					if ((stepX = (slotRecords[record + 6] - slotRecords[record + 2]) / 7) == 0) {
						if (slotRecords[record + 2] > slotRecords[record + 6]) {
							stepX = -1;
						} else if (slotRecords[record + 2] < slotRecords[record + 6]) {
							stepX = 1;
						}
					}
					slotRecords[record + 2] += stepX;
					int stepY;
					if ((stepY = (slotRecords[record + 7] - slotRecords[record + 3]) / 7) == 0) {
						if (slotRecords[record + 3] > slotRecords[record + 7]) {
							stepY = -1;
						} else if (slotRecords[record + 3] < slotRecords[record + 7]) {
							stepY = 1;
						}
					}
					slotRecords[record + 3] += stepY;
					slotAnimator.readTransform(8, spriteParams, 0);
					int minX = spriteParams[0] >> 8;
					int minY = spriteParams[1] >> 8;
					int maxX = spriteParams[2] >> 8;
					int maxY = spriteParams[3] >> 8;
					// Area 8 of the panel frame gives its bounds; a panel entirely outside the
					// layout counts as finished even before it reaches its exit point.
					if (minX + slotRecords[record + 2] > GameScene.layoutWidth || minY + slotRecords[record + 3] > GameScene.layoutHeight || maxX + slotRecords[record + 2] < 0
							|| maxY + slotRecords[record + 3] < 0) {
						outOfView = true;
					}
					if (!outOfView && (Math.abs(slotRecords[record + 2] - slotRecords[record + 6]) > 2
							|| Math.abs(slotRecords[record + 3] - slotRecords[record + 7]) > 2)) {
						break;
					}
					slotRecords[record + 1] = 1;
					// Closing returns each element's item to its pool, clears all 17 record
					// entries and frees the panel slot.
					if (activeSlots != 0) {
						int base = slot * 17;
						int entry = slot * 30;
						GameScene.resetItemSlots();
						for (int i = 0; i < 8; i++) {
							short kind;
							if ((kind = slotTable[entry + 1]) != -1) {
								switch (kind) {
								case 8:
									GameScene.itemList[baseIndexSprites + slotRecords[base + 9 + i]].setActive(false);
									spriteUsed--;
									break;
								case 9:
									GameScene.itemList[baseIndexEnemies + slotRecords[base + 9 + i]].setActive(false);
									enemyUsed--;
									break;
								case 10:
									GameScene.itemList[baseIndexTowers + slotRecords[base + 9 + i]].setActive(false);
									towerUsed--;
									break;
								case 27:
									GameScene.itemList[baseIndexEffects + slotRecords[base + 9 + i]].setActive(false);
									effectUsed--;
									break;
								default:
									break;
								}
							}
							entry += 3;
						}
						for (int i = 0; i < 17; i++) {
							slotRecords[base + i] = -1;
						}
						activeSlots--;
					}
					if (!changed) {
						switch (slot) {
						case 14:
							saveBuffer[0] |= 8;
							break;
						default:
							break;
						}
					} else {
						// Closing panels 11 or 13 with pendingAction 4 either sets gameState 15 on
						// screen 12 or requests the screen in sceneState[0] on screen 2. Panel 12
						// resets the save on action 4 and closes every panel. Panel 14 sets the
						// flag that stops it reopening on screen 3, and requests screen 12.
						switch (slot) {
						case 11:
						case 13:
							if (pendingAction == 4) {
								if (GameCanvas2.currentScreen == 12) {
									gameState = 15;
									break;
								}
								if (GameCanvas2.currentScreen == 2) {
									GameScene.sceneState[53] |= 2;
									GameCanvas2.nextScreen = GameScene.sceneState[0];
								}
							}
							break;
						case 12:
							if (pendingAction == 4) {
								initLevelFlags();
							}
							sequenceState = 2;
							break;
						case 14:
							pendingMessage = 58;
							completionRank = 3;
							saveBuffer[0] |= 8;
							GameScene.sceneState[0] = 12;
							GameScene.sceneState[53] |= 2;
							break;
						default:
							break;
						}
					}
					clearStrings((String[]) slotPayloads[slot]);
					slotPayloads[slot] = null;
					continue;
				}
				default:
					break;
				}
				sortedSlots[visibleCount][0] = slotRecords[slot * 17 + 8];
				sortedSlots[visibleCount][1] = slot;
				visibleCount++;
			}
		}
		if (sequenceState == 2) {
			for (int slot = 0; slot < 15; slot++) {
				int record = slot * 17;
				// Setting state 2 on every record closes all open panels next tick; closed records
				// are ignored because their first entry stays -1.
				if (sequenceState == 2) {
					slotRecords[record + 1] = 2;
				}
			}
			sequenceState = 0;
		}
		int count = visibleCount;
		// An exchange sort on handle, ascending, so older panels draw first. Only visibleCount
		// entries are sorted, and closed panels never entered the list because of the continue
		// above.
		for (int i = 0; i < count - 1; i++) {
			for (int j = i + 1; j < count; j++) {
				boolean swap = false;
				int[] first = sortedSlots[i];
				int[] second = sortedSlots[j];
				if (first[0] == second[0]) {
					if (first[1] <= second[1]) {
						swap = true;
					}
				} else if (first[0] > second[0]) {
					swap = true;
				}
				if (swap) {
					sortedSlots[i] = second;
					sortedSlots[j] = first;
				}
			}
		}
		GameScene.currentText = savedMessages;
		return activeSlots;
	}

	/**
	 * Draws open panels oldest first. The last one, if resting, becomes selectedSlot and is the
	 * only one whose actors get the overlay queue for taps. Style bit 2 draws a full-width black
	 * band from 28 pixels above the panel down. Otherwise a box around area 9 is drawn with a
	 * 4-pixel border. Area n of the frame hosts element n, centred in it. Text is also centred
	 * vertically using its measured height, and each item keeps the position where it was drawn.
	 */
	public static void drawWaves(Graphics graphics) {
		if (visibleCount <= 0) {
			return;
		}
		for (int i = 0; i < visibleCount; i++) {
			int record = sortedSlots[i][1] * 17;
			boolean topmost = false;
			if (i == visibleCount - 1) {
				topmost = true;
			}
			if (slotRecords[record + 1] != 1) {
				topmost = false;
			}
			if (topmost) {
				selectedSlot = sortedSlots[i][1];
			}
			selectWaveMessages(sortedSlots[i][1]);
			int slot = sortedSlots[i][1];
			int base = slot * 17;
			int entry = slot * 30;
			int originX = slotRecords[base + 2];
			int originY = slotRecords[base + 3];
			slotAnimator.seekFrame(slotTable[entry]);
			if ((slotTable[entry + 28] & 2) != 0) {
				GraphicsUtil.setColorRgb(graphics, 0, 0, 0);
				GameEngine.drawClipped(graphics, 0, originY - 28, GameScene.layoutWidth, GameScene.layoutHeight);
			} else {
				slotAnimator.updateTransform(true);
				slotAnimator.readTransform(9, spriteParams, 0);
				int minX = spriteParams[0] >> 8;
				int minY = spriteParams[1] >> 8;
				int maxX = spriteParams[2] >> 8;
				int maxY = spriteParams[3] >> 8;
				GraphicsUtil.setColorRgb(graphics, 96, 37, 1);
				GameEngine.drawClipped(graphics, GameScene.layoutX + originX + minX - 4, GameScene.layoutY + originY + minY - 4, maxX - minX + 8, maxY - minY + 8);
				GraphicsUtil.setColorRgb(graphics, 247, 255, 152);
				GameEngine.drawClipped(graphics, GameScene.layoutX + originX + minX, GameScene.layoutY + originY + minY, maxX - minX, maxY - minY);
			}
			slotAnimator.drawFrame(graphics, originX, originY);
			int areaCount = Sprite.getFrameType(slotAnimator);
			for (int n = 0; n < 8 && n < areaCount; n++) {
				slotAnimator.readTransform(n, spriteParams, 0);
				int left = spriteParams[0] >> 8;
				int top = spriteParams[1] >> 8;
				int right = spriteParams[2] >> 8;
				int bottom = spriteParams[3] >> 8;
				int width = right - left;
				int height = bottom - top;
				int centerX = left + right >> 1;
				int centerY = top + bottom >> 1;
				int screenX = centerX + originX;
				int screenY = centerY + originY;
				int topY = top + originY;
				short kind;
				if ((kind = slotTable[entry + 1]) != -1) {
					short param = slotTable[entry + 2];
					switch (kind) {
					case 8: {
						short font = slotTable[entry + 3];
						int item = baseIndexSprites + slotRecords[base + 9 + n];
						GameScene.itemList[item].setActive(true);
						TextItem text;
						(text = (TextItem) GameScene.itemList[item]).setup(param, width, 8192, font, GameScene.glyphDescent(font), height, 1);
						text.draw(graphics, 0, screenX, topY + (height - text.textHeight >> 1));
						GameScene.itemList[item].lastIndex = screenX;
						GameScene.itemList[item].spaceAfter = topY + (height - text.textHeight >> 1);
						drawSlotItem(graphics, slot, item);
						break;
					}
					case 9: {
						int item = baseIndexEnemies + slotRecords[base + 9 + n];
						GameScene.itemList[item].setActive(true);
						((Actor) GameScene.itemList[item]).render(graphics, 0, screenX, screenY, topmost ? GameScene.overlayQueue : null);
						GameScene.itemList[item].lastIndex = screenX;
						GameScene.itemList[item].spaceAfter = screenY;
						drawSlotItem(graphics, slot, item);
						break;
					}
					case 10: {
						int item = baseIndexTowers + slotRecords[base + 9 + n];
						GameScene.itemList[item].setActive(true);
						((Actor) GameScene.itemList[item]).render(graphics, 0, screenX, screenY, topmost ? GameScene.overlayQueue : null);
						GameScene.itemList[item].lastIndex = screenX;
						GameScene.itemList[item].spaceAfter = screenY;
						drawSlotItem(graphics, slot, item);
						break;
					}
					case 27: {
						int item = baseIndexEffects + slotRecords[base + 9 + n];
						GameScene.itemList[item].setActive(true);
						((AnimatedSprite) GameScene.itemList[item]).drawAt(graphics, screenX, screenY);
						GameScene.itemList[item].lastIndex = screenX;
						GameScene.itemList[item].spaceAfter = screenY;
						drawSlotItem(graphics, slot, item);
						break;
					}
					default:
						break;
					}
				}
				entry += 3;
			}
		}
		GameScene.currentText = savedMessages;
	}

	/**
	 * Empties the array, and clears currentText if it points at it so nothing later draws from the
	 * emptied strings.
	 */
	public static void clearStrings(String[] strings) {
		if (strings != null) {
			for (int i = 0; i < strings.length; i++) {
				strings[i] = null;
			}
			if (strings == GameScene.currentText) {
				GameScene.currentText = null;
			}
		}
	}

	/**
	 * Panels without their own text leave currentText as it was; callers restore the saved array
	 * after their loops.
	 */
	private static void selectWaveMessages(int index) {
		if (slotPayloads[index] != null) {
			GameScene.currentText = (String[]) slotPayloads[index];
		}
	}

	/**
	 * Only the listed panels draw the extra text of selectedIndex-412 items; all other panels add
	 * nothing.
	 */
	private static void drawSlotItem(Graphics graphics, int slot, int item) {
		switch (slot) {
		case 2:
		case 3:
		case 4:
		case 7:
		case 11:
		case 12:
		case 14:
			drawAnimatedUnit(graphics, item);
			break;
		case 9:
			return;
		case 10:
			return;
		default:
			break;
		}
	}

	/**
	 * Picks the sprite by kind. Kind 4 uses spriteDefs (stride 9), 2 atlasDefs (stride 4) and 5
	 * the given id; others use type3Defs (stride 5), taking entry 1 of each. spriteParams then
	 * carries kind, definition, sprite, 0, x, y and slot + 10000 into configure. The rest of
	 * spriteParams is filled from the object's coordinate record starting four shorts in, or
	 * zeroed when coords is null.
	 */
	public static void initUnit(int slot, int unitIndex, int x, int y, int kind, int defIndex, short[] coords, int coordOffset) {
		int sprite;
		if (kind == 4) {
			sprite = spriteDefs[defIndex * 9 + 1];
		} else if (kind == 2) {
			sprite = atlasDefs[(defIndex << 2) + 1];
		} else if (kind == 5) {
			sprite = defIndex;
		} else {
			sprite = type3Defs[defIndex * 5 + 1];
		}
		spriteParams[0] = kind;
		spriteParams[1] = defIndex;
		spriteParams[2] = sprite;
		spriteParams[3] = 0;
		spriteParams[4] = x;
		spriteParams[5] = y;
		spriteParams[6] = slot + 10000;
		if (coords != null) {
			for (int i = 7; i < spriteParams.length; i++) {
				spriteParams[i] = coords[coordOffset + 4 + (i - 7)];
			}
		} else {
			for (int i = 7; i < spriteParams.length; i++) {
				spriteParams[i] = 0;
			}
		}
		units[slot].init();
		units[slot].slot = slot;
		units[slot].status = 0;
		units[slot].kind = kind;
		units[slot].index = unitIndex;
		units[slot].configure(spriteParams);
	}

	/**
	 * resourceTable holds two bytes per entry: the resource id, then (as startGame passes it) the
	 * load mode. A slot that is already loaded is left alone.
	 */
	public static void loadSprite(int slot, int index, int mode) {
		if (resourceIds[slot] == -1) {
			resourceIds[slot] = GameScene.loadSlot(resourceTable[index << 1] & 0xff, mode, 3, null);
		}
	}

	/**
	 * spriteKeepTable lists six kept slot indices per screen; screen 2, for example, reads entries
	 * 12–17. Every other loaded slot is released in mode 3 and marked -1. Returns whether anything
	 * was released.
	 */
	public static boolean unloadUnusedSprites(int screen) {
		if (resourceIds == null) {
			return false;
		}
		boolean released = false;
		int row = screen * 6;
		for (int i = 0; i < resourceIds.length && i < resourceTable.length; i++) {
			if (resourceIds[i] != -1) {
				boolean unused = true;
				for (int j = 0; j < 6; j++) {
					if (i == GameScene.spriteKeepTable[j + row]) {
						unused = false;
						break;
					}
				}
				if (unused) {
					GameScene.releaseSlot(resourceIds[i], 3);
					resourceIds[i] = -1;
					released = true;
				}
			}
		}
		return released;
	}

	/**
	 * Sets or clears retention on resources 1–4, the ones startGame loads.
	 */
	private static void reloadSprites(boolean keep) {
		if (resourceIds == null) {
			return;
		}
		for (int i = 1; i < 5; i++) {
			GameScene.retainSlot(resourceIds[i], keep);
		}
	}

	/**
	 * Same rule as unloadUnusedSprites, applied to the secondary slots with secondaryKeepTable and
	 * release mode 0.
	 */
	public static boolean unloadUnusedSecondary(int screen) {
		if (resourceIds2 == null) {
			return false;
		}
		boolean released = false;
		int row = screen * 6;
		for (int i = 0; i < resourceIds2.length && i < secondaryTable.length; i++) {
			if (resourceIds2[i] != -1) {
				boolean unused = true;
				for (int j = 0; j < 6; j++) {
					if (i == GameScene.secondaryKeepTable[j + row]) {
						unused = false;
						break;
					}
				}
				if (unused) {
					GameScene.releaseSlot(resourceIds2[i], 0);
					resourceIds2[i] = -1;
					released = true;
				}
			}
		}
		return released;
	}

	/**
	 * Searches units 4–77 round-robin from nextUnitSlot; units 0–3 are never handed out. A unit is
	 * reusable when inactive or when its right edge (posX plus half its scaled width) is at or
	 * behind camLeftBound. The cursor stays on the slot it returns, so the next call checks that
	 * slot again first. Returns -1 when all 74 are active and ahead of the bound.
	 */
	static int findFreeUnitSlot() {
		for (int i = 0; i < 74; i++) {
			if (units[nextUnitSlot].status == 0) {
				return nextUnitSlot;
			}
			// units scrolled behind the left bound can be reused
			if (units[nextUnitSlot].posX + (units[nextUnitSlot].model.width * units[nextUnitSlot].scale >> 1) <= camLeftBound) {
				return nextUnitSlot;
			}
			if (++nextUnitSlot >= 78) {
				nextUnitSlot = 4;
			}
		}
		return -1;
	}

	/**
	 * Phase 3 updates the reserved units 0–3 and spawns level objects up to 613 pixels ahead of
	 * the player. It then updates the rest and records the highest active index. Phase 4 calls
	 * finishUpdate on the same set, bounded by that index, so phase 3 must run first each frame.
	 */
	public static void updateUnits(int phase) {
		switch (phase) {
		case 3: {
			splashDataSize = 0;
			for (int i = 0; i < 4; i++) {
				PlaneEntity unit;
				if ((unit = units[i]).status == 1) {
					unit.update();
				}
			}
			int aheadX = (units[0].posX >> 8) + 613;
			spawnUnitsUntil(currentLevelIndex, aheadX);
			int length = units.length;
			lastUnitIndex = 0;
			for (int i = 4; i < length; i++) {
				PlaneEntity unit;
				if ((unit = units[i]).status == 1) {
					unit.update();
					lastUnitIndex = i;
				}
			}
			break;
		}
		case 4:
			for (int i = 0; i < 4; i++) {
				PlaneEntity unit;
				if ((unit = units[i]).status == 1) {
					unit.finishUpdate();
				}
			}
			for (int i = 4; i <= lastUnitIndex; i++) {
				PlaneEntity unit;
				if ((unit = units[i]).status == 1) {
					unit.finishUpdate();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Walks the level's object list in order, one code int and twelve coordinate shorts per
	 * object. spawnReadPos and spawnReadLine persist between calls, so each object is considered
	 * once. It returns at the first object starting beyond limitX, or when no unit slot is free.
	 * Neither cursor advances then, so that object is retried on the next call.
	 */
	public static boolean spawnUnitsUntil(int level, int limitX) {
		int[] codes = (int[]) GameScene.levelCodes[level];
		short[] coords = (short[]) GameScene.levelCoords[level];
		int end = GameScene.levelObjectCounts[level] * 12;
		while (spawnReadPos < end) {
			int type;
			// Code bits 16–18 equal to 0x40000 give a 6-bit definition in bits 10–15; 0x60000
			// without bit 15 gives a 5-bit one in bits 10–14. For example, code 0x40C00 yields
			// definition 3 from atlasDefs. Other objects are skipped.
			if ((type = codes[spawnReadLine] & 0x70000) == 262144 || type == 393216 && (codes[spawnReadLine] & 0x8000) == 0) {
				int group;
				int defIndex;
				if (type == 262144) {
					group = 1;
					defIndex = (codes[spawnReadLine] & 0xfc00) >> 10;
				} else {
					group = 2;
					defIndex = (codes[spawnReadLine] & 0x7c00) >> 10;
				}
				short left = coords[spawnReadPos];
				short top = coords[spawnReadPos + 1];
				// The unit is placed at the centre of the object's rectangle, whose second corner
				// is in coords 2 and 3.
				int centerX = left + coords[spawnReadPos + 2] >> 1;
				int centerY = top + coords[spawnReadPos + 3] >> 1;
				if (coords[spawnReadPos] > limitX) {
					return true;
				}
				boolean spawned = true;
				short unitIndex;
				int kind;
				if (group == 1) {
					unitIndex = atlasDefs[defIndex << 2];
					kind = 2;
				} else {
					unitIndex = type3Defs[defIndex * 5];
					kind = 3;
				}
				int slot;
				if ((slot = findFreeUnitSlot()) != -1) {
					initUnit(slot, unitIndex, centerX, centerY, kind, defIndex, coords, spawnReadPos);
				} else {
					spawned = false;
				}
				if (!spawned) {
					return true;
				}
			}
			spawnReadPos += 12;
			spawnReadLine++;
		}
		return true;
	}

	/**
	 * Runs only when ticker bits 1 and 2 are set in phase 34. A first pass with no Graphics
	 * prepares the ticker at a position clamped to its last character. The banner frame 239 is
	 * drawn with fadeAlpha, mirrored under ticker bit 0x80. Text goes at anchor point 1 parsed in
	 * startGame. Once scrolling has started, it advances 2 per frame.
	 */
	public static void drawLevelBanner(Graphics graphics, int y) {
		if ((GameScene.tickerFlags & 1) != 0 && (GameScene.tickerFlags & 2) != 0 && GameScene.phase == 34) {
			int x = 0 - viewOffsetX;
			GameScene.currentText = GameScene.tickerText;
			int position;
			if ((position = GameScene.tickerPos) >= GameScene.tickerLength) {
				position = GameScene.tickerLength - 1;
			}
			GameScene.drawTicker((Graphics) null, 0, 0, position, true);
			int textX = levelOffsets[2];
			int flip = (GameScene.tickerFlags & 0x80) != 0 ? 2 : 0;
			GameScene.drawSprite(graphics, GameScene.layoutX + x, GameScene.layoutY + y, 239, fadeAlpha, flip, (byte[]) GameScene.slotObjects[resourceIds[3]]);
			GameScene.drawTicker(graphics, x + textX, y - 4 + levelOffsets[3], position, false);
			if (GameScene.tickerScroll != 0) {
				GameScene.tickerScroll += 2;
			}
		}
	}

	/**
	 * Stops sound channel 2, clears stateFlags bits 0 and 6 and sets bit 3. Clearing bit 0 lets
	 * updateScript's timer run again.
	 */
	public static void resetSoundState() {
		GameEngine.stopSound(2);
		stateFlags = stateFlags & ~0x41 | 8;
	}

	/**
	 * Any exception from playback, including an index outside levelNames, is reported as false
	 * rather than passed on.
	 */
	public static boolean startMusic(int index) {
		try {
			GameEngine.playTrack(levelNames[index]);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static void releaseHints() {
		if (hintLines != null) {
			for (int i = 0; i < hintLines.length; i++) {
				hintLines[i] = null;
			}
			hintLines = null;
		}
		if (currentImage != null) {
			GameEngine.releaseImages(currentImage);
			currentImage = null;
		}
	}

	/**
	 * Back sets scene bit 4. Confirm does something only in menuMode 2, setting bit 2 and pending
	 * mode 13. Previous and next cycle the page with wraparound and request screen 6 plus the
	 * option; with three pages, previous from 0 gives 2 and screen 8. Always returns false.
	 */
	public static boolean handleMenuInput(boolean confirm, boolean back, boolean previous, boolean next) {
		if (back) {
			GameScene.sceneState[53] |= 4;
		} else if (menuMode == 2 && confirm) {
			GameScene.sceneState[53] |= 2;
			GameMidlet.pendingMode = 13;
			GameMidlet.stateFlags |= 0x80;
		} else if (levelCount > 1 && (previous || next)) {
			if (previous) {
				if (--selectedOption < 0) {
					selectedOption = levelCount - 1;
				}
			} else if (++selectedOption > levelCount - 1) {
				selectedOption = 0;
			}
			GameScene.sceneState[0] = 6 + selectedOption;
			GameScene.sceneState[53] |= 2;
		}
		return false;
	}

	/**
	 * Builds the path as folder, then the letter, then the extension. .png files load with type 2
	 * and anything else with type 4, matching the ImageBank and byte[] casts the callers use.
	 */
	private static Object loadAssetBytes(char name, String folder, String extension) {
		return GameEngine.loadResource(new StringBuffer().append(folder).append(name).append(extension).toString(), extension.equals(".png") ? 2 : 4);
	}
}
