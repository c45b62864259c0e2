/*
 * Holds the game's shared static state and runs most of its non-entity logic: a checksummed save
 * buffer, a pool of 116 effect sprites, the lane and formation purchase screen, level start and
 * teardown, HUD and result drawing, camera following, and a stack of up to 15 animated menu
 * panels. Save fields are edited in writeSaveData and packed into saveDataBuffer by writeSave,
 * which must finish with writeSaveHeader so the stored checksum covers the bytes just written.
 * Per-frame work arrives through updateScreen on state entry, updateUnits and updateMenu for
 * input, updateSprites, updateUnitStatesFor and updateCamera for simulation, and the draw methods.
 * Units, sprites and panel items are addressed by fixed indices into parallel tables, so the
 * ranges recorded in turnStart, spriteBase and the type*Base pool starts must stay consistent with
 * the order entities are created. updateUnitStates and collectSprites share hitList, units taking
 * ids 0..77 and sprites 78 upward.
 */
package com.CytaVo;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {
   /**
    * Unpacked save record. Byte 0 holds global flags (value 8 is set once group 14 closes), bytes
    * 2..5 a money total read back here as little-endian, bytes 6..9 the best combatKills * 100,
    * and bytes 10..12 one bitmask per lane: values 1..16 mark owned formation slots, 32 and 64 are
    * lane flags tested through hasFlag.
    */
   public static byte[] writeSaveData;
   /**
    * Serialized save image: a nine-byte header (three marker bytes, headerFlags, saveMinor, then a
    * 32-bit checksum as two 16-bit halves), the saveSlots fields from byte 9, and the
    * writeSaveData copy from byte 250.
    */
   public static byte[] saveDataBuffer;
   /**
    * Number of writeSaveData bytes that transferFlags copies between the record and the buffer.
    */
   static int saveLength;
   /**
    * The checksum spans checksumBase + 241 bytes starting at byte 9.
    */
   static int checksumBase;
   public static int headerFlags;
   private static int selectedUnit;
   public static int saveMinor;
   /**
    * Three values packed at bytes 9, 10 and 11..14: [0] defaults to -1, [1] is the best getScore()
    * result and [2] the unit rank recorded with it.
    */
   public static int[] saveSlots;
   /**
    * Three lanes of five slots, three shorts each: unit type (-1 ends the lane), a price shown in
    * the deploy ring, and a cost multiplied by 100 when the slot is bought. Lane l, slot s starts
    * at l * 15 + s * 3.
    */
   static short[] formationTable;
   /**
    * Nine shorts per lane: [6] times 111 is the lane purchase cost, [7] drives the initial and
    * unlock flags, and [1] is the stat id for kind-4 units.
    */
   public static short[] unitStats;
   /**
    * [0] == 1 enables the post-run lane unlock; [1] is the carryOverDamage it needs.
    */
   public static short[] triggerFlags;
   /**
    * Fourteen shorts per sprite type: [0] first pool slot, [1] count group, [2] group limit, [3]
    * base size, [4] ring count, [5] shrink per ring, [6]/[7] frame and image or ring colour
    * entries, [8] string parameter, [10] growth or spin rate, [11] shape, [12] depth offset, [13]
    * behaviour flags.
    */
   static short[] spriteDefs;
   /**
    * Colour values looked up through the colour entries of spriteDefs.
    */
   private static int[] spriteIndexTable;
   /**
    * 116 slots of 12 ints: [0] type or -1 when free, [1..3] position in 8.8 fixed point, [4..6]
    * velocity or homing target, [7] speed or damping, [8] size offset in 16.16, [9] frame or
    * lifetime, [10] turn rate or gravity, [11] angle in 256ths of a turn.
    */
   static int[][] activeSprites;
   /**
    * Live sprites per group taken from spriteDefs[1], compared with spriteDefs[2] on each spawn.
    */
   public static byte[] spriteCounts;
   /**
    * Lane selection target in pixels, -32 per lane, clamped to 0..-96; scrollTarget eases toward
    * it.
    */
   public static int scrollOffset;
   public static int scrollSpeed;
   static int scrollTarget;
   static int slotIndex;
   /**
    * First entity made by spawnInitialUnits: three lane icons, then the formation slots from
    * turnStart + 3 up to spriteBase.
    */
   public static int turnStart;
   public static int spriteBase;
   /**
    * Money figure shown on the lane screen, stepped toward the saved total a fifth of the gap per
    * update.
    */
   private static int scoreBase;
   /**
    * Rest height of the type-7 entity, captured on screen entry so the title bob oscillates around
    * it.
    */
   private static int savedScroll;
   public static short[] typeAStats;
   public static short[] typeBStats;
   public static short[] unitTemplates;
   public static short[] reserveTable;
   public static short[] cachedSlots;
   public static int[] pathPoints;
   public static short[] tileGrid;
   public static int[] colorCache;
   public static int cursorX;
   public static int cursorY;
   /**
    * Selected lane 0..2, which also picks the bitmask byte writeSaveData[10 + laneIndex].
    */
   public static int laneIndex;
   /**
    * Entries used in unitQueue, one per owned formation slot of the current lane.
    */
   private static int deployCount;
   public static int selectedId;
   public static int comboCount;
   public static int pauseTimer;
   public static int stepCount;
   public static int frameTick;
   public static int timerSeed;
   public static boolean isPaused;
   public static int comboTimer;
   public static int chainLength;
   public static int totalDamage;
   public static int energy;
   public static int bonusCount;
   public static boolean alarmActive;
   public static int killScore;
   public static int firstSpriteIndex;
   public static int lastSpriteIndex;
   public static int spriteCursor;
   public static int focusSprite;
   public static int dragDistance;
   public static int hoverIndex;
   public static int accumulatedTime;
   public static int lastSpriteTick;
   public static int frameDelta;
   public static int pendingTime;
   public static int elapsedTicks;
   /**
    * Four debris layers of five ints: x and y premultiplied by the depth, the depth in 8.8 at [2],
    * and a random variant at [3].
    */
   public static int[] particleState;
   static int offsetX;
   static int gameState;
   public static int globalTick;
   public static int activeMode;
   /**
    * Value 1 marks a started event, routing keys to the loader in handleBackKey; value 2 marks an
    * open pause panel; resetSoundState clears 1 and 64 and sets 8.
    */
   public static int flagBits;
   public static int phase;
   static int introCounter;
   private static int resultIndex;
   public static int targetScore;
   public static boolean hudHidden;
   static int blinkCounter;
   public static int carryOverDamage;
   private static int nextActionDelay;
   static int attackStep;
   static int attackBudget;
   static int reserveDamage;
   static int pendingStep;
   static int combatKills;
   static int chargeCounter;
   static int cooldownTimer;
   static int windowStart;
   public static int menuIndex;
   static int cameraLock;
   static int lockCounter;
   static int lockLimit;
   static int lockTarget;
   static boolean lockReleased;
   static int activeBuildType;
   private static int buildProgress;
   static int smoothedProgress;
   static int stepTimer;
   static int stepLimit;
   static int stepScript;
   static int scriptRepeat;
   static int pendingTargetX;
   static int pendingTargetY;
   static int moveSpeed;
   static int moveTarget;
   static int selectedLevel;
   static int queuedAction;
   static int unlockCount;
   private static int cameraBaseX;
   private static int cameraBaseY;
   public static AudioPlayer audioManager;
   public static Layer[] layers;
   public static int[] hudValues;
   public static int[] hudShadow;
   public static int[] shapeVerts;
   public static int particleCount;
   static Unit playerUnit;
   static Unit enemyUnit;
   static String[] localizedStrings;
   public static boolean pendingRefresh;
   static SpriteAnim bitReader;
   static byte[] unitQueue;
   static int mapMinX;
   static int mapMinY;
   static int mapWidth;
   static int mapMinY2;
   static int cameraShakeTime;
   public static int introState;
   private static int introTimer;
   /**
    * Camera headings indexed by cameraLookIndex, read as unsigned bytes.
    */
   static byte[] panTable;
   public static int cameraHeading;
   private static int cameraSpeedX;
   public static int cameraAngle;
   public static int cameraLookIndex;
   public static int cameraOffsetHeight;
   public static int prevCameraX;
   public static int prevCameraY;
   public static int cameraX;
   public static int cameraY;
   public static int focusX;
   public static int focusY;
   /**
    * Left limit of the camera focus in 8.8; it only moves right, and units whose right edge lies
    * left of it are recycled by findFreeUnitSlot.
    */
   public static int minFocusX;
   public static int currentLevel;
   /**
    * Rows of [x, y, depth, id]; 194 rows fit the 78 units (ids 0..77) plus the 116 sprites (ids
    * 78..193).
    */
   public static int[][] hitList;
   public static int visibleCount;
   /**
    * Panel definitions, 30 shorts per group: [0] frame, eight items of three shorts (type,
    * argument, font) from [1], [25..27] anchors for the entering, shown and exit positions, [28]
    * flags, [29] strings id or -1.
    */
   static short[] stepTable;
   private static SpriteAnim menuReader;
   static int activeCount;
   private static int spawnCounter;
   public static int liveUnits;
   /**
    * Panel state, read as 17 ints per group: [0] group or -1, [1] phase (0 entering, 1 shown, 2
    * leaving), [2]/[3] current position, [4]/[5] shown position, [6]/[7] exit position, [8] open
    * order, [9..16] pool index of each item.
    */
   static int[] unitTable;
   /**
    * Pairs of [open order, group] for the open panels, sorted each pass by processGroups.
    */
   static int[][] sortedOrder;
   /**
    * Value 1 asks processGroups to close the topmost panel, 2 to close every panel.
    */
   public static int transitionPhase;
   public static int transitionStep;
   /**
    * Group of the topmost shown panel, set by drawGroups and used to decide which panel a back key
    * or transitionPhase 1 closes.
    */
   private static int lastDrawn;
   /**
    * Start of each eight-entry pool made by loadLevel; the matching counts track entries held by
    * open panels.
    */
   private static int typeABase;
   private static int typeBBase;
   private static int typeCBase;
   private static int typeDBase;
   private static int typeACount;
   private static int typeBCount;
   private static int typeCCount;
   private static int typeDCount;
   private static int[] levelData;
   static boolean buildQueued;
   static String[] savedStrings;
   static Object[] slotCache;
   public static byte[] imageData;
   public static byte[] imageIndex;
   public static int startPhase;
   public static int[] activeFlags;
   public static int[] imageIds;
   public static Soldier[] units;
   public static int[] tempBuffer;
   public static int[] gridCache;

   /**
    * Offset into the level's coordinate shorts, 12 per map object, kept equal to 12 * scanStep.
    */
   public static int scanIndex;

   /**
    * Index of the next map object spawnMapObjects considers; together with scanIndex it persists
    * so each object is spawned at most once.
    */
   public static int scanStep;

   /**
    * Round-robin start for findFreeUnitSlot within units 4..77.
    */
   public static int spawnIndex;
   /**
    * Highest live unit index found in the last update pass, bounding the later loops over units.
    */
   public static int lastActive;
   public static int pendingEvent;
   public static int eventTimer;

   /**
    * Marker points of animation 222 as x,y pixel pairs; entries 2, 3 and 6 place the loading bar.
    */
   private static int[] hitBoxes;
   private static int spriteWidth;
   private static int spriteHeight;
   public static int animFrame;

   static String[] menuText;
   static String[] hintText;
   static int levelCount;
   public static int levelCursor;

   static int difficulty;
   private static ImageHolder backgroundImage;

   /**
    * Value 2 means cursor 0 shows the opening page; value 4 means it is showing now.
    */
   static int musicFlags;
   static int gmgColorDefault;
   static int gmgColorOperator;
   private static Unit pauseButton;
   private static Unit okButton;

   /**
    * Packs the slot fields into bytes 9..14, copies writeSaveData to byte 250 onward, then
    * rewrites the header. The header goes last because its checksum sums bytes written before it.
    */
   public static void writeSave() {
      saveDataBuffer[9] = (byte)saveSlots[0];
      saveDataBuffer[10] = (byte)saveSlots[2];
      GameScene.writeInt(saveDataBuffer, 11, saveSlots[1]);
      transferFlags(0, 1);
      writeSaveHeader();
   }

   /**
    * Reads the nine-byte header and leaves headerFlags and saveMinor set even when the markers do
    * not match. Valid means markers 6, 16, 1 and a stored checksum equal to the sum recomputed
    * over the same span writeSaveHeader covers.
    */
   static boolean isSaveValid() {
      ResourceUtil.setBuffer(saveDataBuffer);
      ResourceUtil.bitPos = 0;
      byte magic0 = (byte)ResourceUtil.readBits(8);
      byte magic1 = (byte)ResourceUtil.readBits(8);
      byte magic2 = (byte)ResourceUtil.readBits(8);
      headerFlags = (byte)ResourceUtil.readBits(8);
      saveMinor = (byte)ResourceUtil.readBits(8);
      // High half first, then low, the order writeSaveHeader writes them.
      int checksum = (ResourceUtil.readBits(16) << 16) + ResourceUtil.readBits(16);
      if (magic0 == 6 && magic1 == 16 && magic2 == 1) {
         return computeChecksum(checksumBase + 241) == checksum;
      } else {
         return false;
      }
   }

   /**
    * Mode 0 loads writeSaveData from the buffer; any other mode stores it. The start position is
    * (250 + 0) << 3, that is 2000 bits or byte 250.
    */
   static void transferFlags(int slot, int mode) {
      ResourceUtil.setBuffer(saveDataBuffer);
      ResourceUtil.bitPos = 250 + 0 * saveLength << 3;
      if (mode == 0) {
         for(int i = 0; i < saveLength; ++i) {
            writeSaveData[i] = (byte)ResourceUtil.readBits(8);
         }
      } else {
         for(int i = 0; i < saveLength; ++i) {
            // Masking with 255 writes the raw byte, so negative bytes keep their bit pattern.
            ResourceUtil.writeBits(writeSaveData[i] & 255, 8);
         }
      }
   }

   /**
    * Writes the three markers, sets value 1 in headerFlags for good, writes saveMinor and the
    * checksum, and finally passes the whole buffer to ResourceUtil.saveBuffer.
    */
   static void writeSaveHeader() {
      ResourceUtil.setBuffer(saveDataBuffer);
      ResourceUtil.bitPos = 0;
      ResourceUtil.writeBits(6, 8);
      ResourceUtil.writeBits(16, 8);
      ResourceUtil.writeBits(1, 8);
      ResourceUtil.writeBits(headerFlags |= 1, 8);
      ResourceUtil.writeBits(saveMinor, 8);
      int checksum = computeChecksum(checksumBase + 241);
      ResourceUtil.writeBits(checksum >> 16, 16);
      ResourceUtil.writeBits(checksum & '\uffff', 16);
      ResourceUtil.saveBuffer(saveDataBuffer);
   }

   /**
    * Unsigned sum of length bytes from index 9. A length of 250 sums indices 9..258.
    */
   private static int computeChecksum(int length) {
      int sum = 0;

      for(int i = 9; i < length + 9; ++i) {
         sum += saveDataBuffer[i] & 255;
      }

      return sum;
   }

   /**
    * Tests the lane byte writeSaveData[10 + slot]; callers pass a lane 0..2 as slot.
    */
   public static boolean hasFlag(int slot, int mask) {
      return (writeSaveData[slot + 10] & mask) != 0;
   }

   private static void setFlag(int slot, int mask) {
      writeSaveData[slot + 10] = (byte)(writeSaveData[slot + 10] | mask);
   }

   /**
    * Zeroes the record, sets byte 0 to 1, clears the money, then seeds each lane's bitmask and
    * saves. A lane gets flag 32 when its cost stat is 0 and flag 64 when stat 7 is -1; each
    * formation slot that holds a unit and costs 0 starts owned. For lane 1 the flag byte is 11,
    * stats begin at 9, the formation at 15, and slot 2 reads entry 21.
    */
   static void initSaveDefaults() {
      for(int i = 0; i < writeSaveData.length; ++i) {
         writeSaveData[i] = 0;
      }

      writeSaveData[0] = 1;
      saveSlots[0] = -1;
      saveSlots[1] = 0;
      saveSlots[2] = 0;
      GameScene.writeInt(writeSaveData, 2, 0);

      for(int lane = 0; lane < 3; ++lane) {
         int flagIndex = lane + 10;
         int statBase = lane * 9;
         int formationBase = lane * 5 * 3;
         if (unitStats[statBase + 6] == 0) {
            writeSaveData[flagIndex] = (byte)(writeSaveData[flagIndex] | 32);
         }

         if (unitStats[statBase + 7] == -1) {
            writeSaveData[flagIndex] = (byte)(writeSaveData[flagIndex] | 64);
         }

         for(int slot = 0; slot < 5; ++slot) {
            int entry = formationBase + slot * 3;
            if (formationTable[entry] != -1 && formationTable[entry + 2] == 0) {
               writeSaveData[flagIndex] = (byte)(writeSaveData[flagIndex] | 1 << slot);
            }
         }
      }

      writeSave();
   }

   /**
    * Marks every sprite slot free (type -1) and zeroes the group counts; both loops run only when
    * the sprite table exists.
    */
   static void clearSpriteTables() {
      if (activeSprites != null) {
         for(int i = 0; i < 116; ++i) {
            for(int j = 0; j < 12; ++j) {
               activeSprites[i][j] = -1;
            }
         }
      }

      if (activeSprites != null) {
         for(int i = 0; i < spriteCounts.length; ++i) {
            spriteCounts[i] = 0;
         }
      }

   }

   /**
    * Claims a pool slot for a sprite of the given type, or returns false when its group is at the
    * spriteDefs limit. Positions and velocities are 8.8 fixed point; size is stored plus 65536, so
    * with size 0 the drawn radius is spriteDefs[3] + 1.
    */
   static boolean spawnSprite(int x, int y, int z, int type, int dx, int dy, int dz, int speed, int size, int frame, int turnRate, int angle) {
      int base = type * 14;
      short group = spriteDefs[base + 1];
      int limit = spriteDefs[base + 2];
      // Group 5 is never refused.
      if (group != 5 && spriteCounts[group] >= limit) {
         return false;
      }

      // The count rises before the slot search, so for group 5 the test below always holds and its
      // sprites always reuse slot spriteDefs[0].
      ++spriteCounts[group];
      short first = spriteDefs[base];
      // Shape-0 animations always start at frame 0; for other shapes [9] acts as a lifetime and
      // keeps the given value.
      if (frame != 0 && spriteDefs[base + 11] == 0) {
         frame = 0;
      }

      int slot;
      if (group == 5 && spriteCounts[group] > 0) {
         slot = first;
      } else {
         // Scans at most limit - 1 slots from the first; if all are busy it stops on first + limit
         // - 1 and overwrites it. With first 20 and limit 4 it checks 20, 21 and 22 and otherwise
         // lands on 23.
         --limit;
         int tried = 0;
         for(slot = first; tried < limit && activeSprites[slot][0] != -1; ++slot, ++tried) {
         }
      }

      activeSprites[slot][0] = type;
      activeSprites[slot][1] = x;
      activeSprites[slot][2] = y;
      activeSprites[slot][3] = z;
      activeSprites[slot][4] = dx;
      activeSprites[slot][5] = dy;
      activeSprites[slot][6] = dz;
      activeSprites[slot][7] = speed;
      activeSprites[slot][8] = size + 65536;
      activeSprites[slot][9] = frame;
      activeSprites[slot][10] = turnRate;
      activeSprites[slot][11] = angle;
      return true;
   }

   /**
    * Advances every live sprite one tick: homing sprites steer toward their target, others
    * integrate velocity with optional damping and gravity; then frames, size and spin update, and
    * expired sprites free their slot and group count.
    */
   static void updateSprites() {
      for(int index = 0; index < 116; ++index) {
         boolean expired = false;
         if (activeSprites[index][0] != -1) {
            int base = activeSprites[index][0] * 14;
            short flags = spriteDefs[base + 13];
            if ((flags & 2048) != 0) {
               // homing sprite: steer towards the target stored in slots 4 and 5
               int distX = Math.abs(activeSprites[index][1] - activeSprites[index][4] >> 1);
               int distY = Math.abs(activeSprites[index][2] - activeSprites[index][5] >> 1);
               // Desired speed is the larger axis distance, halved then doubled, clamped to
               // 573..4587; [7] moves toward it by at most 573 per tick. A sprite 10000 away on x
               // wants 10000, clamped to 4587.
               int wanted = distX << 1;
               int wantedY;
               if ((wantedY = distY << 1) >= wanted) {
                  wanted = wantedY;
               }

               if (wanted > 4587) {
                  wanted = 4587;
               }

               if (wanted < 573) {
                  wanted = 573;
               }

               if (activeSprites[index][7] - 573 > wanted) {
                  activeSprites[index][7] -= 573;
               } else if (activeSprites[index][7] + 573 < wanted) {
                  activeSprites[index][7] += 573;
               } else if (activeSprites[index][7] != wanted) {
                  activeSprites[index][7] = wanted;
               }

               // Heading is in 256ths of a turn; the sprite turns by [10] toward it the shorter
               // way round, compared through both wrapped differences.
               int heading = ResourceUtil.atan2(activeSprites[index][4] - activeSprites[index][1], activeSprites[index][5] - activeSprites[index][2]);
               if (activeSprites[index][11] != heading) {
                  if (Math.abs(activeSprites[index][11] - heading) <= activeSprites[index][10]) {
                     activeSprites[index][11] = heading;
                  } else {
                     int forward = heading - activeSprites[index][11];
                     int backward = activeSprites[index][11] - heading;
                     if (forward < 0) {
                        forward += 256;
                     }

                     if (backward < 0) {
                        backward += 256;
                     }

                     if (forward < backward) {
                        activeSprites[index][11] += activeSprites[index][10];
                     } else {
                        activeSprites[index][11] -= activeSprites[index][10];
                     }
                  }
               }

               // The turn rate grows by 4 per tick while the angle is below 256, so turns get
               // sharper the longer the flight lasts.
               if (activeSprites[index][11] < 256) {
                  activeSprites[index][10] += 4;
               }

               // Wraps into 0..255; an angle at or past 256 resets to 0 rather than subtracting
               // 256.
               if (activeSprites[index][11] < 0) {
                  activeSprites[index][11] += 256;
               } else if (activeSprites[index][11] >= 256) {
                  activeSprites[index][11] = 0;
               }

               // x follows sin(angle) and y sin(64 - angle), the cosine, each multiplied by the
               // speed and shifted down 16 bits of the table's scale.
               activeSprites[index][1] += activeSprites[index][7] * ResourceUtil.sinTable[(activeSprites[index][11] < 0 ? -activeSprites[index][11] : activeSprites[index][11]) & 255] >> 16;
               activeSprites[index][2] += activeSprites[index][7] * ResourceUtil.sinTable[(64 - activeSprites[index][11] < 0 ? activeSprites[index][11] - 64 : 64 - activeSprites[index][11]) & 255] >> 16;
               // Arrival means within 16 pixels: offsets in pixels whose squared sum is at most
               // 256. Without flag 128 arrival expires the sprite; with it, each tick in range
               // lowers [9] and it expires at 0.
               int offX = activeSprites[index][1] - activeSprites[index][4] >> 8;
               int offY = activeSprites[index][2] - activeSprites[index][5] >> 8;
               if (256 >= offX * offX + offY * offY) {
                  if ((flags & 128) == 0) {
                     expired = true;
                  } else {
                     --activeSprites[index][9];
                     if (activeSprites[index][9] <= 0) {
                        expired = true;
                     }
                  }
               }
            } else {
               // Axes 1..3 add velocities 4..6. Flag 512 multiplies each velocity by the integer
               // [7]; flag 1024 applies [7] as a fixed-point factor through fixedMul.
               for(int axis = 1; axis <= 3; ++axis) {
                  int velocity = axis + 3;
                  activeSprites[index][axis] += activeSprites[index][velocity];
                  if ((flags & 512) != 0) {
                     activeSprites[index][velocity] *= activeSprites[index][7];
                  } else if ((flags & 1024) != 0 && activeSprites[index][7] != 0) {
                     activeSprites[index][velocity] = ResourceUtil.fixedMul(activeSprites[index][velocity], activeSprites[index][7]);
                  }
               }

               // [10] acts as gravity on the y velocity, which is capped at 2007 per tick.
               activeSprites[index][5] += activeSprites[index][10];
               if (activeSprites[index][5] >= 2007) {
                  activeSprites[index][5] = 2007;
               }
            }

            // Shape 0 plays its animation once and holds the last frame, where flag 128 removes
            // it; other shapes with flag 128 use [9] as a countdown.
            if (spriteDefs[base + 11] == 0) {
               short frame = spriteDefs[base + 6];
               short image = spriteDefs[base + 7];
               if (activeSprites[index][9] >= GameScene.getFrameCount(frame, (byte[])GameScene.resourceData[imageIds[image]])) {
                  if ((flags & 128) != 0) {
                     expired = true;
                  }
               } else {
                  ++activeSprites[index][9];
               }
            } else if ((flags & 128) != 0) {
               --activeSprites[index][9];
               if (activeSprites[index][9] <= 0) {
                  expired = true;
               }
            }

            // Flag 32 grows [8] by spriteDefs[10] << 8 per tick; flag 64 shrinks it and expires
            // the sprite once [8] exceeds spriteDefs[3] << 16.
            if ((flags & 32) != 0) {
               activeSprites[index][8] += spriteDefs[base + 10] << 8;
            } else if ((flags & 64) != 0) {
               if ((spriteDefs[base + 3] << 16) - activeSprites[index][8] < 0) {
                  expired = true;
               } else {
                  activeSprites[index][8] -= spriteDefs[base + 10] << 8;
               }
            }

            if ((flags & 16384) != 0) {
               activeSprites[index][11] += spriteDefs[base + 10];
            }

            // The same group count spawnSprite raised must come down here, or the group would stay
            // full.
            if (expired) {
               activeSprites[index][0] = -1;
               --spriteCounts[spriteDefs[base + 1]];
            }
         }
      }

   }

   /**
    * Appends world-space sprites (flag 4096 clear) to hitList from row count and returns the new
    * count; depth is spriteDefs[12] plus z and ids are offset by 78 to follow the unit ids.
    */
   static int collectSprites(int count) {
      for(int index = 0; index < activeSprites.length; ++index) {
         if (activeSprites[index][0] != -1 && (spriteDefs[activeSprites[index][0] * 14 + 13] & 4096) == 0) {
            int depth = spriteDefs[activeSprites[index][0] * 14 + 12] + activeSprites[index][3];
            hitList[count][0] = activeSprites[index][1];
            hitList[count][1] = activeSprites[index][2];
            hitList[count][2] = depth;
            hitList[count][3] = index + 78;
            ++count;
         }
      }

      return count;
   }

   /**
    * Draws one sprite. Flag 4096 places it in screen space; otherwise world pixels are shifted by
    * the level's view offset and scroll from layerInfo (26 ints per level) and sign-extended from
    * 24 bits by << 8 >> 8.
    */
   public static void drawSprite(Graphics graphics, int index) {
      int base = activeSprites[index][0] * 14;
      short shape = spriteDefs[base + 11];
      short flags = spriteDefs[base + 13];
      int screenX;
      int screenY;
      if ((flags & 4096) != 0) {
         screenX = GameScene.originX + (activeSprites[index][1] >> 8);
         screenY = GameScene.originY + (activeSprites[index][2] >> 8);
      } else {
         screenX = GameScene.originX + (GameScene.viewX + GameScene.layerInfo[26 * currentLevel + 19] + (activeSprites[index][1] >> 8) - GameScene.layerInfo[26 * currentLevel + 10] << 8 >> 8);
         screenY = GameScene.originY + (GameScene.viewY + GameScene.layerInfo[26 * currentLevel + 20] + (activeSprites[index][2] >> 8) - GameScene.layerInfo[26 * currentLevel + 11] << 8 >> 8);
      }

      int ring = 0;
      short rings = spriteDefs[base + 4];
      short shrink = spriteDefs[base + 5];
      int size = spriteDefs[base + 3] + (activeSprites[index][8] >> 16);
      int colorBase = base + 6;
      // Flag 16 blinks: on odd frames the colour list starts one entry later.
      if ((GameScene.frameCount & 1) != 0 && (flags & 16) != 0) {
         colorBase = base + 7;
      }

      // Shape 0 draws an animation frame, 6 draws nothing and 7 draws string spriteDefs[6] with
      // parameter spriteDefs[8]. Any other shape draws [4] rings, each spriteDefs[5] smaller, with
      // colours taken in turn; at least one ring is drawn even when the count is 0.
      switch(shape) {
      case 0: {
         short frame = spriteDefs[base + 6];
         short image = spriteDefs[base + 7];
         GameScene.drawAnimFrame(graphics, screenX, screenY, frame, activeSprites[index][9], 0, (byte[])GameScene.resourceData[imageIds[image]]);
         return;
      }
      case 6:
         return;
      case 7: {
         GameScene.strings = localizedStrings;
         GameScene.drawString(graphics, spriteDefs[base + 6], screenX, screenY, 15, 65536, 0, spriteDefs[base + 8]);
         return;
      }
      default:
         do {
            int color = spriteIndexTable[spriteDefs[colorBase + ring]];
            // Flag 256 fades each ring toward the next colour by frame << 5.
            if ((flags & 256) != 0) {
               color = GameScene.blendColor(spriteIndexTable[spriteDefs[colorBase + ring + 1]], color, activeSprites[index][9] << 5);
            }

            switch(shape) {
            case 2:
            case 4:
            case 5:
               GameScene.fillOval(graphics, screenX, screenY, size, size, color);
               break;
            case 3:
               GameScene.drawOval(graphics, screenX, screenY, size, size, color);
               break;
            case 6:
               ring = GameScene.drawNumber(null, Math.abs(activeSprites[index][8]), 0, 0, 0, -2, 1);
               break;
            case 8:
               GameScene.drawOval(graphics, screenX, screenY, size, size >> 1, color);
               break;
            default:
               break;
            }

            ++ring;
            size -= shrink;
         } while(ring < rings);

         return;
      }
   }

   /**
    * Restores the default strings and frees page assets; below state 12 it also drops images and
    * sounds absent from the next state's sets.
    */
   public static void resumeLevel() {
      GameScene.strings = GameScene.defaultStrings;
      releaseAssets();
      GameScene.refreshLayout();
      if (GameCanvas.state < 12) {
         unloadUnusedImages(GameCanvas.nextState);
         unloadUnusedSounds(GameCanvas.nextState);
      }

   }

   /**
    * Sets up the screen for GameCanvas.state on entry and returns result unchanged. State 4 adds
    * the lane and slot entities, then falls into the default path that adjusts scene entities and
    * forces a lane rebuild.
    */
   public static int updateScreen(int result) {
      if (GameScene.menuState[63] != -1) {
         randomizeDebris();
      }

      activeMode = 0;
      // Entities created from here on belong to this screen; the slot loops in updateUnits count
      // from this index.
      turnStart = GameScene.lastEntity + 1;
      switch(GameCanvas.state) {
      case 1:
         break;
      case 4:
         spawnInitialUnits();
      default:
         spriteBase = GameScene.lastEntity + 1;

         for(int index = GameScene.entityStart; index < GameScene.entityEnd; ++index) {
            switch(GameScene.entities[index].type) {
            case 7:
               // Remembers the rest height for the bob applied in updateUnits.
               savedScroll = GameScene.entities[index].y;
               break;
            case 26: {
               Projectile projectile = (Projectile)GameScene.entities[index];
               // On the lane screen projectiles switch to animation 17 only in phase 0; other
               // screens use 19 + state.
               if (GameCanvas.state == 4) {
                  switch(phase) {
                  case 0:
                     projectile.reset(17, projectile.getFrame(), projectile.posX, projectile.posY, projectile.variant);
                     continue;
                  default:
                     continue;
                  }
               }

               projectile.reset(19 + GameCanvas.state, projectile.getFrame(), projectile.posX, projectile.posY, projectile.variant);
               break;
            }
            case 56:
               // Difficulty 0 hides entity type 56.
               if (difficulty == 0) {
                  GameScene.entities[index].setVisible(false);
               }
               break;
            default:
               break;
            }
         }

         updateUnits(-1, false, true);
         break;
      case 5:
         GameScene.menuState[64] = 3;
         break;
      // State 6 restarts at the first page; states 7..9 keep levelCursor.
      case 6:
         levelCursor = 0;
      case 7:
      case 8:
      case 9: {
         GameScene.menuState[12] = levelCursor;
         // Clears value 4 so only the opening-page branch below can set it again.
         musicFlags &= -5;
         GameScene.menuState[9] = gmgColorDefault;
         // musicFlags bit 2 means an opening page occupies cursor 0. Bit 4 records that it is
         // showing, and it switches to gmgColorOperator.
         if (levelCursor == 0 && (musicFlags & 2) != 0) {
            backgroundImage = (ImageHolder)openResource('o', "GMG/", ".png");
            musicFlags |= 4;
            GameScene.menuState[9] = gmgColorOperator;
         }

         boolean hasPage = false;
         char page = 0;
         // Without an opening page cursor 0 is page 'a'; with one, page letters shift down by one,
         // so cursor 2 loads page 'b'.
         if ((musicFlags & 2) == 0) {
            hasPage = true;
            page = (char)(97 + levelCursor);
         } else if (levelCursor > 0) {
            hasPage = true;
            page = (char)(97 + levelCursor - 1);
         }

         if (hasPage) {
            // The concatenation always yields the same folder with the digit 1.
            String folder = "GMG/l" + 1 + "/";
            backgroundImage = (ImageHolder)openResource(page, folder, ".png");
            byte[] text;
            if ((text = (byte[])openResource('t', folder, ".txt")) != null) {
               hintText = ResourceUtil.split(new String(text), "\n");
            }
         }

         // These two buttons serve as the next and previous arrows in paintScreen and updateUnits.
         okButton = (Unit)GameScene.createEntity(66, imageIds);
         pauseButton = (Unit)GameScene.createEntity(65, imageIds);
         // Difficulty 2 also sets menuState[0] to 13 and menuState[3] to 5 instead of 2.
         if (difficulty == 2) {
            GameScene.menuState[0] = 13;
            GameScene.menuState[1] = 2;
            GameScene.menuState[3] = 5;
            break;
         }

         GameScene.menuState[1] = 2;
         GameScene.menuState[3] = 2;
         break;
      }
      case 10:
         GameScene.menuState[64] = 3;
         break;
      case 11: {
         // The about screen fills ~1 with the app description, ~2 with the version code and ~3
         // with the app version; menuState[19] is the first line paintScreen shows.
         String description = GameCanvas.midlet.getAppProperty("MIDlet-Description");
         GameScene.setTextParam("~1", 0, description, description.length());
         GameScene.setTextParam("~2", ResourceUtil.getVersionCode(), null, 0);
         String version = GameCanvas.midlet.getAppProperty("MIDlet-Version");
         GameScene.setTextParam("~3", 0, version, version.length());
         GameScene.menuState[19] = GameScene.menuState[14];
         break;
      }
      }

      // Group 14 opens on state 3 until save flag 8 is set, which processGroups does when that
      // group closes.
      if (GameCanvas.state == 3 && (writeSaveData[0] & 8) == 0) {
         activateGroup(14);
      }

      return result;
   }

   /**
    * With background true it draws the gradient and debris and, in state 11, the current page of
    * text; otherwise it draws the picture pages of states 6..9.
    */
   public static void paintScreen(Graphics graphics, boolean background) {
      if (background) {
         if (GameScene.menuState[63] != -1) {
            GameScene.fillGradient(graphics, 0, 0, GameScene.canvasWidth, GameScene.canvasHeight, 3954141, 4322298, 64);
         }

         if (GameScene.menuState[63] != -1) {
            drawDebris(graphics);
         }

         switch(GameCanvas.state) {
         case 11: {
            int font = GameScene.menuState[4];
            int lineHeight = GameScene.fontHeight(font) + GameScene.lineSpacing(font);
            int line;
            if ((line = GameScene.menuState[19]) < 0) {
               line = 0;
            }

            // A page runs until the next line starting with '$'; null and empty lines count as
            // part of it.
            int firstLine = line;
            int lineCount = 0;
            while(line < GameScene.strings.length && (GameScene.strings[line] == null || GameScene.strings[line].length() <= 0 || GameScene.strings[line].charAt(0) != '$')) {
               ++line;
               ++lineCount;
            }

            // menuState[8] is the page timer; on expiry it reloads from timingTable and jumps past
            // the '$' line to the next page.
            --GameScene.menuState[8];
            if (GameScene.menuState[8] <= 0) {
               GameScene.menuState[8] = GameScene.timingTable[GameScene.styleIndex + 23] * 11;
               GameScene.menuState[19] = line + 1;
               GameScene.menuState[2] &= -17;
            }

            // After the last page it sets value 16 in menuState[2] and value 4 in menuState[53]
            // and draws nothing.
            if (GameScene.menuState[19] >= GameScene.strings.length) {
               GameScene.menuState[2] |= 16;
               GameScene.menuState[53] |= 4;
               return;
            }

            // A pass without Graphics gives the row count so the block can be centred vertically;
            // lineCount rides in the top byte of the width argument.
            int rows = GameScene.drawString(null, firstLine, 0, 0, 11, lineCount << 24 | GameScene.screenWidth, 0, 3);
            GameScene.drawString(graphics, firstLine, GameScene.screenWidth >> 1, GameScene.screenHeight - lineHeight * rows >> 1, 11, lineCount << 24 | GameScene.screenWidth, 0, 3);
            break;
         }
         default:
            break;
         }

         return;
      }

      switch(GameCanvas.state) {
      case 6:
      case 7:
      case 8:
      case 9: {
         // The image is centred; when a hint line follows, image and line are centred together
         // using font 3's height.
         int width = backgroundImage.images[0].getWidth();
         int height = backgroundImage.images[0].getHeight();
         int left = GameScene.screenWidth - width >> 1;
         int top;
         if ((musicFlags & 4) != 0) {
            top = GameScene.screenHeight - height >> 1;
         } else {
            top = GameScene.screenHeight - (height + GameScene.fontHeight(3)) >> 1;
            if (hintText != null) {
               int hint;
               // With an opening page, hint n belongs to cursor n + 1.
               if ((musicFlags & 2) != 0) {
                  hint = GameScene.menuState[12] - 1;
               } else {
                  hint = GameScene.menuState[12];
               }

               GameScene.stringWidth(3, hintText[hint]);
               GameScene.strings = hintText;
               GameScene.drawString(graphics, hint, GameScene.screenWidth >> 1, top + height, 11, 16777216 | GameScene.screenWidth, 0, 3);
               GameScene.strings = GameScene.defaultStrings;
            }
         }

         DrawUtil.drawRegion(graphics, backgroundImage.images[0], 0, 0, width, height, ResourceUtil.imageTransforms[0], GameScene.originX + left, GameScene.originY + top);
         // Arrows appear only with at least two pages, at mid height on the left and right edges.
         if (levelCount >= 2) {
            pauseButton.draw(null, 8, 0, 0, null);
            int middle = GameScene.screenHeight >> 1;
            pauseButton.draw(graphics, 8, 0, middle, GameScene.highlight);
            okButton.draw(graphics, 8, GameScene.screenWidth, middle, GameScene.highlight);
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Per-frame input and animation for the title and lane screens. entity is a tapped entity or
    * -1, changed forces a lane rebuild, and force also restarts every title sprite. States 6..9
    * only forward menu actions and return; the others end by easing scrollTarget and scrollSpeed.
    */
   public static void updateUnits(int entity, boolean changed, boolean force) {
      switch(GameCanvas.state) {
      case 2:
         for(int index = GameScene.entityStart; index < GameScene.entityEnd; ++index) {
            switch(GameScene.entities[index].type) {
            case 7:
               // Bobs 2 pixels around savedScroll using sin(frameCount * 4).
               GameScene.entities[index].y = savedScroll + (2 * ResourceUtil.sinTable[(GameScene.frameCount << 2 < 0 ? -(GameScene.frameCount << 2) : GameScene.frameCount << 2) & 255] >> 16);
               break;
            case 43:
            case 44:
            case 45:
            case 249:
            case 250:
            case 251:
            case 252:
            case 253:
            case 254:
            case 255: {
               ((Unit)GameScene.entities[index]).flags &= -536870913;
               ((Unit)GameScene.entities[index]).animating = false;
               ((Unit)GameScene.entities[index]).anim.setFrame(0);
               ((Unit)GameScene.entities[index]).x += 13 * ((Unit)GameScene.entities[index]).speeds[0] >> 16;
               ((Unit)GameScene.entities[index]).y += ((Unit)GameScene.entities[index]).drift * ((Unit)GameScene.entities[index]).speeds[0] >> 16;
               // A sprite keeps drifting right until 300 pixels past the edge, unless force is
               // set; then it restarts with a new look, a random start left of the screen, a new
               // height and speed. The speed range rises with the entity index.
               if (((Unit)GameScene.entities[index]).x < GameScene.screenWidth + 300 && !force) {
                  break;
               }

               int variant = GameScene.randomRange(0, 3);
               ((Unit)GameScene.entities[index]).setup(variant + 43, GameScene.sceneImages);
               GameScene.entities[index].type = variant + 43;
               ((Unit)GameScene.entities[index]).x = -GameScene.randomRange(200, 1200);
               ((Unit)GameScene.entities[index]).y = GameScene.randomRange(250, 400);
               ((Unit)GameScene.entities[index]).speeds[0] = GameScene.randomRange(index * 3 << 3, index * 3 + 3 << 3) << 8;
               ((Unit)GameScene.entities[index]).speeds[1] = ((Unit)GameScene.entities[index]).speeds[0];
               ((Unit)GameScene.entities[index]).drift = GameScene.randomRange(0, 8) - 5;
               break;
            }
            default:
               break;
            }
         }
         break;
      case 4: {
         int delta;
         // Steps the shown money a fifth of the way to the saved total, at least one in the gap's
         // direction. A gap of 23 steps 4; gaps of 3 or -3 step 1 or -1; a gap of 0 stays.
         if ((delta = (((writeSaveData[5] & 255) << 24) + ((writeSaveData[4] & 255) << 16) + ((writeSaveData[3] & 255) << 8) + (writeSaveData[2] & 255) - scoreBase) / 5) <= 1 && ((writeSaveData[5] & 255) << 24) + ((writeSaveData[4] & 255) << 16) + ((writeSaveData[3] & 255) << 8) + (writeSaveData[2] & 255) - scoreBase > 0) {
            delta = 1;
         } else if (delta >= -1 && ((writeSaveData[5] & 255) << 24) + ((writeSaveData[4] & 255) << 16) + ((writeSaveData[3] & 255) << 8) + (writeSaveData[2] & 255) - scoreBase < 0) {
            delta = -1;
         }

         scoreBase += delta;
         // Key 1 and key 6 change lanes only while no panel is open.
         if (liveUnits == 0) {
            if (GameScene.keyCode == 1) {
               if (--laneIndex < 0) {
                  laneIndex = 0;
               }

               scrollOffset = -laneIndex << 5;
               GameScene.keyCode = 0;
               changed = true;
            } else if (GameScene.keyCode == 6) {
               if (++laneIndex >= 3) {
                  laneIndex = 2;
               }

               scrollOffset = -laneIndex << 5;
               GameScene.keyCode = 0;
               changed = true;
            }
         }

         // Clamps to 0..-96; lanes 0..2 only produce 0, -32 and -64.
         if (scrollOffset >= 0) {
            scrollOffset = 0;
         } else if (scrollOffset <= -96) {
            scrollOffset = -96;
         }

         if (entity != -1) {
            switch(GameScene.entities[entity].type) {
            case 43:
            case 44:
            case 45:
            case 249:
            case 250:
            case 251:
            case 252:
            case 253:
            case 254:
            case 255:
               // A tapped lane icon takes effect only once the previous slide has settled.
               if (scrollOffset == scrollTarget) {
                  scrollOffset = -(GameScene.entities[entity].type - 43) << 5;
               }

               changed = true;
               break;
            default:
               break;
            }
         }

         if (changed || force) {
            // Rounds scrollOffset to the nearest lane with truncating division: -64 gives -(-80 /
            // 32) = 2, -40 gives 1, 0 gives 0.
            if ((laneIndex = -((scrollOffset - 16) / 32)) < 0) {
               laneIndex = 0;
            } else if (laneIndex >= 3) {
               laneIndex = 2;
            }

            for(int index = GameScene.entityStart; index < GameScene.entityEnd; ++index) {
               // Lane preview entities take the current lane's look and are pinned when flag 64 is
               // set; type 46 shows with flag 64, type 47 with 64 set and 32 clear.
               switch(GameScene.entities[index].type) {
               case 13:
               case 14:
               case 15:
               case 299:
               case 300:
               case 301:
               case 302:
               case 303:
               case 304:
               case 305:
                  ((Unit)GameScene.entities[index]).setup(13 + laneIndex, GameScene.sceneImages);
                  GameScene.entities[index].type = 13 + laneIndex;
                  if (hasFlag(laneIndex, 64)) {
                     ((Unit)GameScene.entities[index]).setState(0);
                     ((Unit)GameScene.entities[index]).pinned = true;
                  } else {
                     ((Unit)GameScene.entities[index]).setState(1);
                     ((Unit)GameScene.entities[index]).pinned = false;
                  }

                  ((Unit)GameScene.entities[index]).animating = false;
                  break;
               case 29: {
                  Projectile projectile = (Projectile)GameScene.entities[index];
                  projectile.reset(46 + laneIndex, projectile.getFrame(), projectile.posX, projectile.posY, projectile.variant);
                  break;
               }
               case 31: {
                  Projectile projectile = (Projectile)GameScene.entities[index];
                  projectile.reset(36 + laneIndex, projectile.getFrame(), projectile.posX, projectile.posY, projectile.variant);
                  break;
               }
               case 46:
                  if (!hasFlag(laneIndex, 64)) {
                     GameScene.entities[index].setVisible(false);
                     break;
                  }

                  GameScene.entities[index].setVisible(true);
                  break;
               case 47:
                  if (!hasFlag(laneIndex, 32) && hasFlag(laneIndex, 64)) {
                     GameScene.entities[index].setVisible(true);
                     break;
                  }

                  GameScene.entities[index].setVisible(false);
                  break;
               default:
                  break;
               }
            }

            // Formation slots start three after turnStart. Owned slots show look 33 + unit type
            // and get type -1 so taps ignore them; unowned ones show look 54 + type and carry type
            // 33 + slot. The loop stops at the lane's first empty table entry.
            for(int index = turnStart + 3; index < spriteBase; ++index) {
               int slot = index - (turnStart + 3);
               short unitType;
               if ((unitType = formationTable[laneIndex * 3 * 5 + slot * 3]) == -1) {
                  break;
               }

               if (hasFlag(laneIndex, 1 << slot)) {
                  ((Unit)GameScene.entities[index]).setup(unitType + 33, GameScene.sceneImages);
                  GameScene.entities[index].type = -1;
               } else {
                  ((Unit)GameScene.entities[index]).setup(unitType + 54, GameScene.sceneImages);
                  GameScene.entities[index].type = slot + 33;
               }
            }
         } else {
            scrollOffset = -(laneIndex << 5);
         }

         // Unowned slots and the selected entity are dimmed on every update, not only on rebuild.
         int selected = GameScene.selectedEntity;
         for(int index = turnStart + 3; index < spriteBase; ++index) {
            int slot = index - (turnStart + 3);
            if (formationTable[laneIndex * 3 * 5 + slot * 3] == -1) {
               break;
            }

            if (hasFlag(laneIndex, 1 << slot)) {
               ((Unit)GameScene.entities[index]).dimmed = false;
            } else {
               ((Unit)GameScene.entities[index]).dimmed = true;
            }

            if (index == selected) {
               ((Unit)GameScene.entities[index]).dimmed = true;
            }
         }
         break;
      }
      case 6:
      case 7:
      case 8:
      case 9:
         if (difficulty == 2) {
            if (entity == -1) {
               break;
            }

            // Only difficulty 2 reacts here: keys -7 or 8 confirm, -6 goes back, and the pause and
            // ok buttons act as previous and next.
            handleMenuAction(GameScene.keyCode == -7 || GameScene.keyCode == 8, GameScene.keyCode == -6, entity == pauseButton.id, entity == okButton.id);
         }

         return;
      default:
         break;
      }

      // scrollTarget halves its gap to scrollOffset each tick and snaps within 1: from 0 toward
      // -32 it reads -16, -24, -28, -30, -31, then -32.
      if (Math.abs(scrollOffset - scrollTarget) <= 1) {
         scrollTarget = scrollOffset;
      } else {
         scrollTarget = scrollOffset + scrollTarget >> 1;
      }

      // scrollSpeed decays the same way toward 0.
      if (Math.abs(0 - scrollSpeed) <= 1) {
         scrollSpeed = 0;
         return;
      }

      scrollSpeed = 0 + scrollSpeed >> 1;
   }

   /**
    * Starts the shown money at the saved total so it does not count up on entry, then creates
    * three lane icons (types 43..45) and five formation slots (types 33..37), all pinned;
    * updateUnits finds them by position from turnStart.
    */
   private static void spawnInitialUnits() {
      scoreBase = ((writeSaveData[5] & 255) << 24) + ((writeSaveData[4] & 255) << 16) + ((writeSaveData[3] & 255) << 8) + (writeSaveData[2] & 255);

      for(int i = 0; i < 8; ++i) {
         if (i < 3) {
            GameScene.createEntity(i + 43, imageIds);
            GameScene.entities[GameScene.lastEntity].type = i + 43;
            GameScene.entities[GameScene.lastEntity].pinned = true;
         } else {
            GameScene.createEntity(54, imageIds);
            GameScene.entities[GameScene.lastEntity].type = i + 33 - 3;
            GameScene.entities[GameScene.lastEntity].pinned = true;
         }
      }

      for(int index = GameScene.entityStart; index < GameScene.entityEnd; ++index) {
         if (GameScene.entities[index].type == 47) {
            Layer entity = GameScene.entities[index];
            entity.y = entity.y;
            return;
         }
      }

   }

   /**
    * Bobs lane preview entities 4 pixels around 28 pixels above mid screen using sin(frameCount *
    * 2).
    */
   public static void layoutSprite(int index) {
      switch(GameScene.entities[index].type) {
      case 13:
      case 14:
      case 15:
      case 299:
      case 300:
      case 301:
      case 302:
      case 303:
      case 304:
      case 305:
         ((Unit)GameScene.entities[index]).y = (GameScene.screenHeight >> 1) + (4 * ResourceUtil.sinTable[(GameScene.frameCount << 1 < 0 ? -(GameScene.frameCount << 1) : GameScene.frameCount << 1) & 255] >> 16) - 28;
         break;
      default:
         break;
      }

   }

   /**
    * Entity type 40 shows the lane screen money, right-aligned to its animation's first point;
    * getFramePos packs x in the high 16 bits and y in the low 16.
    */
   public static void drawSpriteOverlay(Graphics graphics, int index) {
      switch(GameScene.entities[index].type) {
      case 40: {
         Unit unit = (Unit)GameScene.entities[index];
         int width = GameScene.drawNumber(null, scoreBase, 0, 0, 0, -1, 3);
         GameScene.drawNumber(graphics, scoreBase, GameScene.entities[index].x + (unit.anim.getFramePos(0) >> 16) - width, GameScene.entities[index].y + (short)unit.anim.getFramePos(0), 0, -1, 3);
         break;
      }
      default:
         break;
      }

   }

   /**
    * Builds a play session: scene, strings, images 1..3 locked in the cache, the two layer units,
    * HUD readers, sprite tables, marker points and panel pools, then fills the deploy queue. Later
    * steps read what earlier ones loaded, and unloadLevel undoes them.
    */
   public static void startLevel() {
      GameScene.initScene();
      GameScene.initEntities();
      GameScene.loadStrings(1);
      GameScene.resetTextParams(true);
      localizedStrings = GameScene.strings;
      flagBits = 28;
      gameState = 1;
      unlockCount = 0;
      hudHidden = false;

      for(int i = 1; i <= 3; ++i) {
         loadImageIfMissing(i, i, imageData[(i << 1) + 1]);
      }

      reloadImages(true);
      audioManager = new AudioPlayer(2);
      layers = new Layer[2];
      (playerUnit = new Unit(0)).setup(5, imageIds);
      layers[0] = playerUnit;
      (enemyUnit = new Unit(1)).setup(4, imageIds);
      layers[1] = enemyUnit;
      flagBits &= -33;
      int hudImage = imageIds[3];
      introState = -1;
      introTimer = 0;
      (bitReader = new SpriteAnim()).data = (byte[])GameScene.resourceData[hudImage];
      unitQueue = new byte[5];
      bitReader.setAnimation(0);
      bitReader.setFrame(1);
      bitReader.refresh(true);
      bitReader.setFrame(7);
      bitReader.refresh(true);
      // Map bounds come from the reader's bound rectangle in 8.8, converted to pixels.
      mapMinX = bitReader.bounds[8] >> 8;
      mapMinY = bitReader.bounds[9] >> 8;
      mapWidth = bitReader.bounds[10] - bitReader.bounds[8] >> 8;
      mapMinY2 = bitReader.bounds[11] - bitReader.bounds[9] >> 8;
      // Reseeds the shared generator from its own next value.
      ResourceUtil.random.setSeed(ResourceUtil.random.nextInt());
      spriteDefs = ResourceUtil.loadShorts(89);
      spriteIndexTable = ResourceUtil.loadInts(73);
      // Sizes must match the loops elsewhere: 116 sprite slots and 194 hit rows (78 units plus 116
      // sprites).
      activeSprites = new int[116][12];
      spriteCounts = new byte[6];
      clearSpriteTables();
      hitList = new int[194][4];
      visibleCount = 0;
      int markerImage = imageIds[3];
      SpriteAnim markers;
      (markers = new SpriteAnim()).data = (byte[])GameScene.resourceData[markerImage];
      // Reads the anchor and marker points of animation 222, which drawSelection uses on the
      // loading screen.
      markers.setAnimation(222);
      markers.draw(null, 0, 0);
      spriteHeight = markers.anchorX;
      spriteWidth = markers.anchorY;
      int pointCount;
      // hitBoxes is filled only when the frame has points.
      if ((pointCount = markers.data[markers.offset + 3] & 255) > 0) {
         // read the frame's marker points as 8.8 fixed values, then drop the fraction
         hitBoxes = new int[pointCount << 1];
         int out = 0;
         int count = markers.data[markers.offset + 3] & 255;
         int total = 0 + (count << 1);
         if (count == 0) {
            for(int k = 0; k < total; ++k) {
               hitBoxes[k] = 0;
            }
         } else {
            int pos = markers.pointsOffset;
            for(int k = 0; k < count; ++k) {
               // Each point is a flag byte then two little-endian signed 16-bit values; flags 4
               // and 8 add the frame origin, and flip flags 2 and 1 negate x or y.
               byte pointFlags = markers.data[pos++];
               int addX = (pointFlags & 4) != 0 ? markers.originX : 0;
               int addY = (pointFlags & 8) != 0 ? markers.originY : 0;
               hitBoxes[out] = (short)(((markers.data[pos + 1] & 255) << 8) + (markers.data[pos] & 255)) + addX << 8;
               pos += 2;
               hitBoxes[out + 1] = (short)(((markers.data[pos + 1] & 255) << 8) + (markers.data[pos] & 255)) + addY << 8;
               pos += 2;
               if ((markers.flipFlags & 2) != 0) {
                  hitBoxes[out] = -hitBoxes[out];
               }

               if ((markers.flipFlags & 1) != 0) {
                  hitBoxes[out + 1] = -hitBoxes[out + 1];
               }

               out += 2;
            }
         }

         // Drops the 8-bit shift added on read, leaving plain pixels.
         for(int k = 0; k < pointCount; ++k) {
            hitBoxes[k << 1] >>= 8;
            hitBoxes[(k << 1) + 1] >>= 8;
         }
      }

      // Needs at least four points: this width is point 3's x minus point 1's x.
      GameScene.markerWidth = hitBoxes[6] - hitBoxes[2];
      markers.release();
      GameScene.prepareLayer(37);
      loadLevel(imageIds);

      for(int i = 0; i < 5; ++i) {
         unitQueue[i] = -1;
      }

      deployCount = 0;
      int formationBase = laneIndex * 5 * 3;

      // Queues one entity per owned slot of the current lane, at most five, in slot order.
      for(int slot = 0; slot < 5; ++slot) {
         int entry = formationBase + slot * 3;
         if ((writeSaveData[10 + laneIndex] & 1 << slot) != 0) {
            GameScene.createEntity(21 + formationTable[entry], imageIds);
            unitQueue[deployCount] = (byte)GameScene.lastEntity;
            ++deployCount;
         }
      }

   }

   /**
    * Tears down what startLevel built and clears shared references. Images 1..3 keep their id only
    * when the resource still has flag 1; otherwise the id returns to -1 so loadImageIfMissing
    * loads it again.
    */
   static void unloadLevel() {
      releaseDecoder();
      GameScene.clearEntities();
      resetLevel(0);
      GameScene.stopSounds();
      if (localizedStrings != null) {
         for(int i = 0; i < localizedStrings.length; ++i) {
            localizedStrings[i] = null;
         }

         // Detaches the shared string pointer when it is the array just emptied.
         if (localizedStrings == GameScene.strings) {
            GameScene.strings = null;
         }

         localizedStrings = null;
      }

      reloadImages(false);
      if (imageIds != null) {
         for(int i = 1; i < 4; ++i) {
            GameScene.releaseResource(imageIds[i], 3);
            if (imageIds[i] < 0 || (GameScene.resourceFlags[imageIds[i]] & 1) == 0) {
               imageIds[i] = -1;
            }
         }
      }

      unloadUnusedImages(GameCanvas.nextState);
      unloadUnusedSounds(GameCanvas.nextState);
      if (bitReader != null) {
         bitReader.release();
         bitReader = null;
      }

      if (unitQueue != null) {
         unitQueue = null;
      }

      if (layers != null) {
         for(int i = 0; i < layers.length; ++i) {
            if (layers[i] != null) {
               layers[i].release();
               layers[i] = null;
            }
         }

         layers = null;
      }

      GameScene.releaseAudio(audioManager);
      audioManager = null;
      playerUnit = null;
      enemyUnit = null;
      resetSoundState();
      hitList = null;
      spriteDefs = null;
      spriteIndexTable = null;
      activeSprites = null;
      spriteCounts = null;
      hitBoxes = null;
   }

   /**
    * Returns the world to its start: clears all 78 units, frees sprites, zeroes the HUD values and
    * sets value 16 in BaseCanvas.flags. hudShadow must be at least as long as hudValues.
    */
   static void resetLevel(int phaseValue) {
      GameScene.resetScroll();
      GameScene.resetEntities();
      resetSoundState();
      if (units != null) {
         for(int i = 0; i < 78; ++i) {
            units[i].clear();
            units[i].state = 0;
         }
      }

      clearSpriteTables();
      gameState = 1;
      startPhase = phaseValue;

      for(int i = 0; i < hudValues.length; ++i) {
         hudValues[i] = 0;
         hudShadow[i] = 0;
      }

      BaseCanvas.flags |= 16;
   }

   /**
    * Resets per-run counters. A partial reset banks pendingTime into accumulatedTime; a full one
    * zeroes both along with elapsedTicks and chargeCounter.
    */
   public static void resetCounters(boolean full) {
      windowStart = 0;
      cooldownTimer = 0;
      comboTimer = 0;
      bonusCount = 0;
      totalDamage = 0;
      energy = 0;
      comboCount = 0;
      selectedId = -1;
      firstSpriteIndex = 0;
      lastSpriteIndex = 0;
      spriteCursor = 0;
      focusSprite = 0;
      dragDistance = 0;
      if (full) {
         elapsedTicks = 0;
      }

      hoverIndex = 0;
      accumulatedTime += pendingTime;
      if (full) {
         accumulatedTime = 0;
         pendingTime = 0;
         chargeCounter = 0;
      }

      pendingTime = 0;
      alarmActive = false;
      activeBuildType = -1;
      buildProgress = -1;
      stepTimer = -1;
      stepLimit = -1;
   }

   /**
    * Only in game states 4..8: sets value 1 in attribute 15 of tile layer 0 and of the current
    * level's first tile layer, then reapplies the camera and visibility.
    */
   public static void triggerWarning() {
      if (gameState >= 4 && gameState <= 8) {
         GameScene.initLayerRange(0, 0, 51);

         for(int i = 0; i <= 0; ++i) {
            GameScene.tileLayers[0].attributes[15] |= 1;
         }

         GameScene.tileLayers[currentLevel * 10].attributes[15] |= 1;
         applyCamera();
         refreshVisibility();
         return;
      }
   }

   /**
    * Consumes one pending key. During an event (flag 1) it goes to the loader with -6 mapped to 0.
    * Key -6 in state 4 or 8 closes the top panel when one is open (group 6 also moves to state
    * 14), or opens pause group 5 and sets flag 2; only this branch returns true.
    */
   static boolean handleBackKey() {
      if (!GameScene.keyPending) {
         return false;
      }

      GameScene.keyPending = false;
      GameScene.keyFlags = GameScene.pendingKeyFlags;
      int key = GameScene.keyCode;
      if ((flagBits & 1) != 0) {
         GameScene.handleLoadKey(key == -6 ? 0 : key);
      } else if (key == -6 && (gameState == 4 || gameState == 8)) {
         if ((flagBits & 2) == 0) {
            if (liveUnits > 0) {
               switch(lastDrawn) {
               case 6:
                  gameState = 14;
                  transitionStep = 5;
                  transitionPhase = 1;
                  buildQueued = false;
                  break;
               default:
                  transitionStep = 5;
                  transitionPhase = 1;
                  break;
               }
            } else {
               activateGroup(5);
               flagBits |= 2;
            }

            return true;
         }

         // With the pause flag already set, -6 closes the top panel and returns false.
         if (liveUnits > 0) {
            transitionStep = 5;
            transitionPhase = 1;
            buildQueued = false;
         }
      }

      return false;
   }

   /**
    * Returns true while panels remain open so the caller can hold normal play; once all have
    * closed, the pause flag is cleared.
    */
   public static boolean updateMenu() {
      if (GameScene.handleKey(GameScene.keyCode)) {
         GameScene.keyCode = 0;
         GameScene.selectedEntity = -1;
      }

      GameScene.updateInput();
      if (liveUnits != 0) {
         int pointed;
         GameScene.pointerSelect(pointed = GameScene.pointerEntity);
         if (processGroups() != 0) {
            if (pointed != -1) {
               GameScene.redrawEntities();
            }

            return true;
         }
      } else if ((flagBits & 2) != 0) {
         flagBits &= -3;
      }

      return false;
   }

   /**
    * Fills five cached colours by blending pairs from the current mode's ten-int row of
    * pathPoints, with a step that rises every second tick.
    */
   static void updateAnimations() {
      ++globalTick;
      int mode = 0 + activeMode;
      int step = globalTick >> 1;

      for(int i = 0; i < 5; ++i) {
         colorCache[i] = GameScene.blendColor(pathPoints[mode * 10 + (i << 1)], pathPoints[mode * 10 + 1 + (i << 1)], step);
      }

   }

   /**
    * Distance score: player x in pixels over 28, plus elapsedTicks. An x of 71680 (280 pixels)
    * gives 10 + elapsedTicks.
    */
   static int getScore() {
      return (units[0].x >> 8) / 28 + elapsedTicks;
   }

   /**
    * Respawns unit 1 when forced, when more than 262144 (1024 pixels) behind unit 0, or when above
    * y 0; it also clears the countdown and unit flags 1 and 8.
    */
   static void ensureHelper(boolean force) {
      if (force || units[1].x < units[0].x - 262144 || units[1].y < 0) {
         units[1].trySpawn(25);
         clearCountdown();
         units[1].flags &= -10;
      }

   }

   /**
    * Counts deaths of lockTarget while a lock is set; reaching lockLimit starts the countdown
    * once, since lockReleased then blocks further counting.
    */
   static void onUnitDied(int kind) {
      if (cameraLock == -1) {
         return;
      }

      if (kind == lockTarget && !lockReleased && ++lockCounter >= lockLimit) {
         beginCountdown();
      }
   }

   static void beginCountdown() {
      lockReleased = true;
      animFrame = 0;
      setCameraTarget(11, 16, 0);
   }

   static void clearCountdown() {
      cameraLock = -1;
      lockReleased = false;
   }

   /**
    * Loads the six-short template row: build type, step limit, timer, item script, repeat count
    * and camera target; -1 does nothing. withEffect adds a type 26 sprite drifting up from screen
    * centre.
    */
   static void selectTarget(int template, boolean withEffect) {
      if (template != -1) {
         activeBuildType = unitTemplates[template * 6];
         stepLimit = unitTemplates[template * 6 + 1];
         stepTimer = unitTemplates[template * 6 + 2];
         stepScript = unitTemplates[template * 6 + 3];
         scriptRepeat = unitTemplates[template * 6 + 4];
         buildProgress = 0;
         smoothedProgress = 0;
         if (withEffect) {
            spawnSprite(GameScene.canvasWidth >> 1 << 8, GameScene.canvasHeight >> 1 << 8, 1024, 26, 0, -142, 0, 0, 0, 22, 0, 0);
         }

         animFrame = 0;
         setCameraTarget(unitTemplates[template * 6 + 5], 1, 0);
      }
   }

   /**
    * Advances the current placement goal one tick and returns 0 while running, 1 when cancelled
    * and 2 when finished. The timer pauses while an event runs.
    */
   static int updatePlacement() {
      boolean cancelled = false;
      boolean finished = false;
      if (activeBuildType == -1) {
         return 0;
      }

      if ((flagBits & 1) == 0 && stepTimer >= 0 && --stepTimer <= 0) {
         // Timing out completes type 3 and cancels any other type.
         if (activeBuildType == 3) {
            finished = true;
         } else {
            cancelled = true;
         }
      }

      // smoothedProgress eases toward buildProgress * 64 and snaps from one below: for progress 3
      // it reads 96, 144, 168, 180, 186, 189, 190, 191, then 192.
      int target = buildProgress << 6;
      if (smoothedProgress + 1 == buildProgress << 6) {
         smoothedProgress = target;
      } else if (smoothedProgress != target) {
         smoothedProgress = smoothedProgress + target >> 1;
      }

      switch(activeBuildType) {
      // Type 3 counts ticks as progress and is cancelled by unit 0's flag 4096; other types finish
      // once the eased value reaches stepLimit.
      case 3:
         ++buildProgress;
         if ((units[0].flags & 4096) != 0) {
            cancelled = true;
         }
         break;
      default:
         if (smoothedProgress / 64 >= stepLimit) {
            finished = true;
         }
         break;
      }

      // Finishing grants stepScript scriptRepeat times and sends a type 28 sprite from 48 pixels
      // past the left edge to screen centre.
      if (finished) {
         if (stepScript != -1) {
            for(int i = 0; i < scriptRepeat; ++i) {
               units[0].addItem(stepScript);
            }
         }

         activeBuildType = -1;
         spawnSprite(-12288, GameScene.screenHeight >> 1 << 8, 1024, 28, GameScene.screenWidth >> 1 << 8, GameScene.screenHeight >> 1 << 8, 0, 1536, 0, 22, 0, 0);
         return 2;
      }

      if (cancelled) {
         cancelPlacement();
         return 1;
      }

      return 0;
   }

   /**
    * Same fly-in as a finish, using sprite type 27.
    */
   static void cancelPlacement() {
      activeBuildType = -1;
      spawnSprite(-12288, GameScene.screenHeight >> 1 << 8, 1024, 27, GameScene.screenWidth >> 1 << 8, GameScene.screenHeight >> 1 << 8, 0, 1536, 0, 22, 0, 0);
   }

   static void advanceBuild(int type) {
      if (type == activeBuildType) {
         ++buildProgress;
      }

   }

   /**
    * Stores a pending camera move; moveSpeed is reset to 22 on every call.
    */
   static void setCameraTarget(int targetX, int target, int targetY) {
      moveTarget = target;
      moveSpeed = 22;
      pendingTargetX = targetX;
      pendingTargetY = targetY;
   }

   /**
    * Clears the tally counters before the results sequence; any state other than -1 also switches
    * gameState to 8.
    */
   static void resetBuildState(int state) {
      activeBuildType = -1;
      nextActionDelay = 11;
      attackStep = -1;
      attackBudget = 0;
      reserveDamage = 0;
      carryOverDamage = 0;
      pendingStep = 0;
      if (state != -1) {
         gameState = 8;
      }

   }

   /**
    * Runs the end-of-run tally one tick per call for phases 0 and 3 and returns true when done.
    * Step 0 moves accumulatedTime into reserveDamage (nothing in phase 3), step 1 moves getScore()
    * into carryOverDamage, step 2 writes the save; a five-tick pause comes before each step.
    */
   static boolean updateSpawnPhase() {
      boolean finished = false;
      int speedup;
      // Holding key flag 16 speeds the drain: step 0 divides by 1 + 16 / 8 = 3 instead of 17, step
      // 1 by 2 instead of 13.
      if ((GameScene.keyFlags & 16) != 0) {
         speedup = 8;
      } else {
         speedup = 1;
      }

      switch(phase) {
      case 0:
      case 3: {
         if (attackBudget <= 0 && attackStep < 2) {
            nextActionDelay = 5;
            pendingStep = 0;
            switch(++attackStep) {
            case 0:
               if (phase == 3) {
                  attackBudget = 0;
                  break;
               }

               attackBudget = accumulatedTime;
               break;
            case 1:
               attackBudget = getScore();
               break;
            default:
               break;
            }

            if (attackBudget < 0) {
               attackBudget = 0;
            }
         }

         if (nextActionDelay > 0) {
            --nextActionDelay;
            return false;
         }

         switch(attackStep) {
         case 0: {
            int step;
            // Moves a share of the budget, at least 1: a budget of 170 without speedup moves 10.
            // Each unit moved spawns a type 42 sprite and counts toward combatKills.
            if ((step = attackBudget / (1 + 16 / speedup)) <= 1 && attackBudget > 0) {
               step = 1;
            }

            reserveDamage += step;
            attackBudget -= step;
            pendingStep += step;
            while(pendingStep > 0) {
               spawnSprite((GameScene.screenWidth >> 1) - 28 << 8, (GameScene.screenHeight >> 1) - 13 << 8, 1024, 42, GameScene.screenWidth >> 1 << 8, GameScene.originY + (GameScene.screenHeight >> 1) + 17 - 5 << 8, 0, 0, -65536, 0, 0, 64);
               ++combatKills;
               --pendingStep;
            }

            return finished;
         }
         case 1: {
            int step;
            if ((step = attackBudget / (1 + 12 / speedup)) <= 1 && attackBudget > 0) {
               step = 1;
            }

            carryOverDamage += step;
            attackBudget -= step;
            pendingStep += step;
            while(pendingStep > 0) {
               spawnSprite((GameScene.screenWidth >> 1) - 28 << 8, (GameScene.screenHeight >> 1) - 13 << 8, 1024, 42, GameScene.screenWidth >> 1 << 8, GameScene.originY + (GameScene.screenHeight >> 1) + 17 - 5 << 8, 0, 0, -65536, 0, 0, 64);
               ++combatKills;
               --pendingStep;
            }

            return finished;
         }
         case 2:
            switch(phase) {
            case 0:
               // Phase 0 keeps the best combatKills * 100 in bytes 6..9, adds it to the money in
               // bytes 2..5, and records a new best distance with unit 0's rank; phase 3 only adds
               // the money.
               if (combatKills * 100 > ((writeSaveData[9] & 255) << 24) + ((writeSaveData[8] & 255) << 16) + ((writeSaveData[7] & 255) << 8) + (writeSaveData[6] & 255)) {
                  GameScene.writeInt(writeSaveData, 6, combatKills * 100);
               }

               GameScene.writeInt(writeSaveData, 2, combatKills * 100 + (((writeSaveData[5] & 255) << 24) + ((writeSaveData[4] & 255) << 16) + ((writeSaveData[3] & 255) << 8) + (writeSaveData[2] & 255)));
               if (getScore() > saveSlots[1]) {
                  saveSlots[2] = units[0].rank;
                  saveSlots[1] = getScore();
               }
               break;
            case 3:
               GameScene.writeInt(writeSaveData, 2, combatKills * 100 + (((writeSaveData[5] & 255) << 24) + ((writeSaveData[4] & 255) << 16) + ((writeSaveData[3] & 255) << 8) + (writeSaveData[2] & 255)));
               break;
            default:
               break;
            }
            ++attackStep;
            break;
         default:
            break;
         }

         // Only phase 0 can unlock: once carryOverDamage reaches triggerFlags[1], the first lane
         // lacking flag 64 whose stat 7 is 0 gets it, its name fills ~9 and group 7 opens. The
         // labelled block leaves unlocked at 1 on that path and 0 otherwise.
         int unlockMode = -1;
         if (phase == 0) {
            unlockMode = 1;
         }

         int kills = carryOverDamage;
         int unlocked;
         unlockCheck: {
            if (unlockMode != -1) {
               for(int round = 0; round <= 0; ++round) {
                  int trigger = -1;
                  if (triggerFlags[0] == 1 && triggerFlags[1] <= kills) {
                     trigger = 0;
                  }

                  if (trigger != -1) {
                     for(int lane = 0; lane < 3; ++lane) {
                        if (!hasFlag(lane, 64) && unitStats[lane * 9 + 7] == 0) {
                           selectedUnit = lane;
                           String name = GameScene.strings[59 + selectedUnit];
                           GameScene.resetTextParams(false);
                           GameScene.setTextParam("~9", 0, name, name.length());
                           setFlag(selectedUnit, 64);
                           activateGroup(7);
                           unlocked = 1;
                           break unlockCheck;
                        }
                     }
                  }
               }
            }

            unlocked = 0;
         }

         // The tally reports finished only on a call where nothing was unlocked, so each unlock
         // delays completion by at least one call.
         if (unlocked == 0) {
            finished = true;
         }
         break;
      }
      default:
         break;
      }

      return finished;
   }

   /**
    * Draws particleCount / 4 ovals from shapeVerts (x, y, width, height in 8.8) in world space. A
    * shared wobble of up to 25/256 widens them while flattening: wobble 25 scales width by 281/256
    * and height by 231/256.
    */
   public static void drawParticles(Graphics graphics, int offX, int offY, int color, int pad, int phaseShift) {
      int wobble;
      int grow = (wobble = 25 * ResourceUtil.sinTable[((GameScene.frameCount << 2) + phaseShift < 0 ? -((GameScene.frameCount << 2) + phaseShift) : (GameScene.frameCount << 2) + phaseShift) & 255] >> 16) + 256;
      int shrink = 256 - wobble;

      for(int i = 0; i < particleCount; i += 4) {
         GameScene.fillOval(graphics, offX + (GameScene.shakeX + (GameScene.viewX + GameScene.layerInfo[26 * currentLevel + 19] + (shapeVerts[i] >> 8) - GameScene.layerInfo[26 * currentLevel + 10] << 8 >> 8)), offY + (GameScene.shakeY + (GameScene.viewY + GameScene.layerInfo[26 * currentLevel + 20] + (shapeVerts[i + 1] >> 8) - GameScene.layerInfo[26 * currentLevel + 11] << 8 >> 8)), ((shapeVerts[i + 2] >> 8) * grow >> 8) + pad, ((shapeVerts[i + 3] >> 8) * shrink >> 8) + pad, color);
      }

   }

   /**
    * Ticks every layer unit.
    */
   static boolean updateAudio() {
      for(int i = 0; i < layers.length; ++i) {
         layers[i].tick();
      }

      if ((flagBits & 32) != 0) {
         if (((Unit)null).isPlaying()) {
            return true;
         }

         flagBits &= -33;
         return false;
      }

      return false;
   }

   /**
    * Flag 1 on units 4..77 marks those to draw: cleared first, then set for units with flag 8
    * whose screen x lies between -screenWidth and 2 * screenWidth.
    */
   static void refreshVisibility() {
      for(int i = 4; i < 78; ++i) {
         units[i].flags &= -2;
      }

      for(int i = 4; i <= lastActive; ++i) {
         Soldier soldier;
         int screenX;
         if (((soldier = units[i]).flags & 8) != 0 && (screenX = (soldier.x >> 8) - GameScene.layerInfo[26 * currentLevel + 10]) <= GameScene.screenWidth << 1 && screenX >= -GameScene.screenWidth) {
            soldier.flags |= 1;
         }
      }

   }

   /**
    * Scatters four debris layers with depths 5, 4, 3 and 2 in 8.8. Positions are stored times the
    * depth, so dividing by depth gives a screen coordinate within a 1024 by 224 range.
    */
   public static void randomizeDebris() {
      for(int i = 0; i < 4; ++i) {
         int base = i * 5;
         particleState[base + 2] = 5 - i << 8;
         particleState[base] = GameScene.randomRange(0, 1024) * particleState[base + 2] >> 8 << 8;
         particleState[base + 1] = GameScene.randomRange(0, 224) * particleState[base + 2] >> 8 << 8;
         particleState[base + 3] = GameScene.randomRange(0, 3);
      }

      cameraBaseX = GameScene.layerInfo[26 * currentLevel + 10];
      cameraBaseY = GameScene.layerInfo[26 * currentLevel + 11];
   }

   /**
    * Moves each layer by the camera delta in 8.8; dividing by depth on draw gives parallax. A 10
    * pixel camera move right shifts the depth-5 layer 2 pixels left and the depth-2 layer 5. A
    * layer past -512 wraps to 1536 with a new height and variant.
    */
   public static void scrollDebris(int newX, int newY) {
      int moveX = cameraBaseX - newX;
      int moveY = cameraBaseY - newY;
      int shiftX = moveX << 8;
      int shiftY = moveY << 8;

      for(int i = 0; i < 4; ++i) {
         int base = i * 5;
         particleState[base] += shiftX;
         particleState[base + 1] += shiftY;
         if (particleState[base] / particleState[base + 2] <= -512) {
            particleState[base] = 1536 * particleState[base + 2] >> 8 << 8;
            particleState[base + 1] = GameScene.randomRange(0, 224) * particleState[base + 2] >> 8 << 8;
            particleState[base + 3] = GameScene.randomRange(0, 3);
         }
      }

      cameraBaseX = newX;
      cameraBaseY = newY;
   }

   /**
    * Draws frame activeMode of animation 1239 from image set 1 for each layer.
    */
   public static void drawDebris(Graphics graphics) {
      for(int i = 0; i < 4; ++i) {
         int base = i * 5;
         GameScene.drawAnimFrame(graphics, GameScene.originX + particleState[base] / particleState[base + 2], GameScene.originY + particleState[base + 1] / particleState[base + 2], 1239, activeMode, 0, (byte[])GameScene.resourceData[imageIds[1]]);
      }

   }

   /**
    * Draws the distance bar, score, money and the radial deploy menu. The bar is half the canvas
    * wide at totalDamage 22000: canvas 240 with damage 11000 gives 60 pixels.
    */
   static void drawHud(Graphics graphics) {
      GameScene.strings = localizedStrings;
      int barWidth = (GameScene.canvasWidth >> 1) * totalDamage / 22000;
      int barX = GameScene.originX + (GameScene.canvasWidth >> 2);
      int barY = GameScene.originY + 14;
      DrawUtil.setColor(graphics, 255, 255, 255);
      ResourceUtil.fillRect(graphics, barX, barY, barWidth, 12);
      // While the alarm runs the bar border turns red every rate + 2 ticks of blinkCounter, rate
      // being energy >> 8 floored at 0.
      if (alarmActive) {
         int rate;
         if ((rate = energy >> 8) < 0) {
            rate = 0;
         }

         if (blinkCounter % (rate + 2) == 0) {
            DrawUtil.setColor(graphics, 255, 0, 0);
         } else {
            DrawUtil.setColor(graphics, 0, 0, 0);
         }
      } else {
         DrawUtil.setColor(graphics, 0, 0, 0);
      }

      ResourceUtil.fillRect(graphics, barX + 1, barY + 1, barWidth - 2, 10);
      drawBar(graphics, energy, totalDamage, barX + 2 - GameScene.originX, barY + 2 - GameScene.originY, barWidth - 4, 8, -13312);
      bitReader.setFrame(1);
      bitReader.draw(graphics, barX, barY);
      int column = GameScene.canvasWidth - 28;
      int titleWidth = GameScene.stringWidth(0, GameScene.strings[19]);
      GameScene.drawString(graphics, 19, GameScene.canvasWidth - titleWidth - 2, 2, 0, 65536, 0, 0);
      int rowY = 2 + (GameScene.fontHeight(0) + GameScene.lineSpacing(0));
      // The score excludes what the tally already moved into carryOverDamage; the money likewise
      // excludes reserveDamage.
      int halfWidth = GameScene.drawNumber(null, getScore() - carryOverDamage, 0, 0, 0, -1, 3) >> 1;
      int numberY = rowY - GameScene.fontAscent(3);
      GameScene.drawNumber(graphics, getScore() - carryOverDamage, column - halfWidth, numberY, 0, -1, 3);
      int labelY = numberY + (GameScene.fontHeight(3) + GameScene.lineSpacing(3));
      GameScene.drawString(graphics, 20, column - (GameScene.stringWidth(3, GameScene.strings[20]) >> 1), labelY - GameScene.fontAscent(3), 0, 65536, 0, 3);
      int iconX = GameScene.drawNumber(null, 0, 0, 0, 3, -1, 3);
      GameScene.drawAnimFrame(graphics, GameScene.originX + iconX, GameScene.originY + 2 + (pendingTime > 0 ? 2 * ResourceUtil.sinTable[(GameScene.frameCount * 12 < 0 ? -(GameScene.frameCount * 12) : GameScene.frameCount * 12) & 255] >> 16 : 0), 0, 2, 0, (byte[])GameScene.resourceData[imageIds[3]]);
      int coinHalf = GameScene.drawNumber(null, accumulatedTime - reserveDamage, 0, 0, 4, -1, 3) >> 1;
      GameScene.drawNumber(graphics, accumulatedTime - reserveDamage, iconX - coinHalf, 12, 4, -1, 3);
      // introState 0 grows the ring radius 4 per frame up to 26 and becomes 1; state 2 shrinks it
      // back to 0 and ends at -1. Items are highlighted only in state 1.
      if (introState != -1) {
         if (introState == 0) {
            cameraShakeTime = 33;
            if ((introTimer += 4) >= 26) {
               introTimer = 26;
               introState = 1;
            }
         } else if (introState == 2 && (introTimer -= 4) <= 0) {
            introTimer = 0;
            introState = -1;
         }

         int centerX = cursorX;
         int centerY = cursorY;
         int angle = 192;
         short price = 0;

         // lay the queued units out on a circle around the cursor
         for(int i = 0; i < deployCount; ++i) {
            // Angles start at 192 and each item advances by nextAngle then 64 more; its price is
            // read from the first formation entry whose unit type equals the queued entity's kind
            // minus 21.
            angle = GameScene.nextAngle(angle);
            int itemX = centerX + (introTimer * ResourceUtil.sinTable[(angle < 0 ? -angle : angle) & 255] >> 16);
            int itemY = centerY + (introTimer * ResourceUtil.sinTable[(64 - angle < 0 ? angle - 64 : 64 - angle) & 255] >> 16);
            int formationBase = laneIndex * 5 * 3;
            int unitKind = ((Unit)GameScene.entities[unitQueue[i]]).kind - 21;

            for(int slot = 0; slot < 5; ++slot) {
               int entry = formationBase + slot * 3;
               if (formationTable[entry] == unitKind) {
                  price = formationTable[entry + 1];
                  break;
               }
            }

            ((Unit)GameScene.entities[unitQueue[i]]).draw(graphics, 0, itemX, itemY, introState == 1 ? GameScene.highlight : null);
            GameScene.drawAnimFrame(graphics, GameScene.originX + itemX, GameScene.originY + itemY, 0, 15, 0, (byte[])GameScene.resourceData[imageIds[3]]);
            GameScene.drawNumber(graphics, price, itemX, itemY, 0, -1, 3);
            angle += 64;
         }
      }

   }

   /**
    * Marks the target distance with a vertical line at targetScore * 28 world pixels and labels
    * the remaining distance, floored at 0. When the mark lies past the right edge the label is
    * pinned there and no line is drawn.
    */
   static void drawTimer(Graphics graphics) {
      if (!hudHidden) {
         int left = GameScene.originX;
         int top = GameScene.originY + GameScene.viewY + 16 + (2 * ResourceUtil.sinTable[(GameScene.frameCount << 2 < 0 ? -(GameScene.frameCount << 2) : GameScene.frameCount << 2) & 255] >> 16);
         // The scroll term is subtracted here and added back below, leaving world x targetScore *
         // 28 before the usual world-to-screen conversion.
         int lineX = (targetScore * 28 << 8) - (GameScene.layerInfo[26 * currentLevel + 10] << 8);
         int screenX;
         if ((screenX = GameScene.viewX + GameScene.layerInfo[26 * currentLevel + 19] + (lineX + (GameScene.layerInfo[26 * currentLevel + 10] << 8) >> 8) - GameScene.layerInfo[26 * currentLevel + 10] << 8 >> 8) >= GameScene.screenWidth) {
            screenX = GameScene.screenWidth;
         } else {
            GameScene.drawLine(graphics, left + screenX, top + 17, left + screenX, GameScene.screenHeight);
         }

         int markX = left + screenX;
         if ((resultIndex = targetScore - getScore()) < 0) {
            resultIndex = 0;
         }

         int textX = markX - (GameScene.stringWidth(3, GameScene.strings[72]) + 2);
         top += 13;
         GameScene.drawString(graphics, 72, textX - (GameScene.stringWidth(3, GameScene.strings[72]) >> 1), top, 0, 65536, 0, 3);
         int numberY = top + (GameScene.fontHeight(3) + GameScene.lineSpacing(3));
         int halfWidth = GameScene.drawNumber(null, resultIndex, 0, 0, 0, -1, 3) >> 1;
         GameScene.drawNumber(graphics, resultIndex, textX - halfWidth, numberY, 0, -1, 3);
         int labelY = numberY + (GameScene.fontHeight(3) + GameScene.lineSpacing(3));
         GameScene.drawString(graphics, 20, textX - (GameScene.stringWidth(3, GameScene.strings[20]) >> 1), labelY, 0, 65536, 0, 3);
      }
   }

   /**
    * Fills value / max of width and returns the filled width; max must be non-zero.
    */
   static int drawBar(Graphics graphics, int value, int max, int x, int y, int width, int height, int color) {
      int filled = value * width / max;
      DrawUtil.setColor(graphics, color >> 16 & 255, color >> 8 & 255, color & 255);
      ResourceUtil.fillRect(graphics, GameScene.originX + x, GameScene.originY + y, filled, height);
      return filled;
   }

   /**
    * Draws the tally screen: a banner strip, the money column (left out in phase 3, which centres
    * the score column instead), the score column, and combatKills * 100 with its icon. The column
    * being counted bobs 3 pixels.
    */
   static void drawResults(Graphics graphics) {
      GameScene.strings = localizedStrings;
      int middleY = GameScene.screenHeight >> 1;
      int middleX = GameScene.screenWidth >> 1;
      DrawUtil.setColor(graphics, 255, 255, 255);
      ResourceUtil.fillRect(graphics, GameScene.originX - 1, GameScene.originY + middleY - 8 - 13 - 1, GameScene.screenWidth + 2, 18);
      DrawUtil.setColor(graphics, 0, 0, 0);
      ResourceUtil.fillRect(graphics, GameScene.originX, GameScene.originY + middleY - 8 - 13, GameScene.screenWidth, 17);
      GameScene.drawString(graphics, 43, middleX - (GameScene.stringWidth(2, GameScene.strings[43]) >> 1), middleY - 56, 0, 65536, 0, 2);
      int columnX = middleX;
      int rowY;
      int bounceY = rowY = middleY - 13;
      if (phase != 3) {
         columnX -= 28;
         if (attackStep == 0) {
            bounceY = rowY + (3 * ResourceUtil.sinTable[(GameScene.frameCount << 3 < 0 ? -(GameScene.frameCount << 3) : GameScene.frameCount << 3) & 255] >> 16);
         }

         GameScene.drawAnimFrame(graphics, GameScene.originX + columnX, GameScene.originY + bounceY - 11, 0, 2, 0, (byte[])GameScene.resourceData[imageIds[3]]);
         int width = GameScene.drawNumber(null, reserveDamage, 0, 0, 0, -1, 3);
         GameScene.drawNumber(graphics, reserveDamage, columnX - width, rowY, 0, -1, 3);
      } else {
         columnX -= 56;
      }

      columnX += 56;
      int labelY = rowY;
      if (attackStep == 1) {
         labelY = rowY + (3 * ResourceUtil.sinTable[(GameScene.frameCount << 3 < 0 ? -(GameScene.frameCount << 3) : GameScene.frameCount << 3) & 255] >> 16);
      }

      GameScene.drawString(graphics, 20, columnX - (GameScene.stringWidth(0, GameScene.strings[20]) >> 1), labelY - 11, 0, 65536, 0, 0);
      int width = GameScene.drawNumber(null, carryOverDamage, 0, 0, 0, -1, 3);
      GameScene.drawNumber(graphics, carryOverDamage, columnX - width, rowY, 0, -1, 3);
      int halfWidth = GameScene.drawNumber(null, combatKills * 100, 0, 0, 0, -1, 1) >> 1;
      GameScene.drawAnimFrame(graphics, GameScene.originX + middleX + halfWidth - 5, GameScene.originY + middleY + 17 - 5, 0, 16, 0, (byte[])GameScene.resourceData[imageIds[3]]);
      GameScene.drawNumber(graphics, combatKills * 100, middleX - halfWidth, middleY + 17, 0, -1, 1);
   }

   /**
    * Eases the camera offset and angle toward the heading from panTable. Outside snap mode the
    * focus moves first; in snap mode offsets jump and the focus is set last from the new
    * positions. Nothing happens while loadState is 30 unless snapping.
    */
   public static void updateCamera(boolean snap) {
      if (GameScene.loadState == 30 && !snap) {
         return;
      }

      int heading = panTable[cameraLookIndex] & 255;
      if (!snap) {
         updateFocus(snap);
      }

      if (heading < 0) {
         heading += 256;
      }

      if (heading > 256) {
         heading -= 256;
      }

      prevCameraX = cameraX;
      prevCameraY = cameraY;
      // Both targets are 0 * sin(...), which is 0, so cameraX and cameraY ease toward 0.
      int targetX = 0 * ResourceUtil.sinTable[(heading < 0 ? -heading : heading) & 255] >> 16;
      int targetY = 0 * ResourceUtil.sinTable[(64 - heading < 0 ? heading - 64 : 64 - heading) & 255] >> 16;
      int step = 0;
      if (snap) {
         cameraX = targetX;
         heading = 0;
      } else {
         // Horizontal speed chases half the remaining gap, capped at 2580, changing by at most 840
         // per tick; the move stops exactly on target.
         if ((step = Math.abs(cameraX - targetX >> 1)) > 2580) {
            step = 2580;
         }

         if (cameraSpeedX - 840 > step) {
            cameraSpeedX -= 840;
         } else if (cameraSpeedX + 840 < step) {
            cameraSpeedX += 840;
         } else if (cameraSpeedX != step) {
            cameraSpeedX = step;
         }

         if (prevCameraX + cameraSpeedX < targetX) {
            cameraX += cameraSpeedX;
         } else if (prevCameraX - cameraSpeedX > targetX) {
            cameraX -= cameraSpeedX;
         } else {
            cameraX = targetX;
         }
      }

      if (snap) {
         cameraY = targetY;
      } else {
         // Vertical movement is a quarter of the gap, capped at 2580, and snaps once the step
         // drops below 17.
         if ((step = Math.abs(cameraY - targetY >> 2)) > 2580) {
            step = 2580;
         }

         if (prevCameraY < targetY) {
            cameraY += step;
         } else if (prevCameraY > targetY) {
            cameraY -= step;
         }
      }

      if (step < 17) {
         cameraY = targetY;
      }

      // Within 32 of the heading the angle snaps; otherwise it turns 32 the shorter way.
      if (cameraAngle <= heading + 32 && cameraAngle >= heading - 32) {
         cameraAngle = heading;
      } else {
         int forward = heading - cameraAngle;
         int backward = cameraAngle - heading;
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

      if (snap) {
         prevCameraX = cameraX;
         prevCameraY = cameraY;
         updateFocus(snap);
      }
   }

   /**
    * Moves the focus onto unit 0: under 35 it snaps, otherwise it jumps the full gap capped at
    * 5160. minFocusX trails at most one screen behind the player and creeps right 860 per tick,
    * and the focus never goes left of it. Snap mode sets both directly, with minFocusX floored at
    * 0.
    */
   private static void updateFocus(boolean snap) {
      int playerX = units[0].x;
      int playerY = units[0].y;
      if (!snap) {
         int distance;
         if ((distance = Math.abs(focusX - playerX)) < 35) {
            focusX = playerX;
         } else {
            if (distance > 5160) {
               distance = 5160;
            }

            if (playerX > focusX) {
               focusX += distance;
            } else {
               focusX -= distance;
            }
         }

         int leftLimit = playerX - (GameScene.screenWidth << 8);
         if (minFocusX < leftLimit) {
            minFocusX = leftLimit;
         } else {
            minFocusX += 860;
         }

         if (focusX < minFocusX) {
            focusX = minFocusX;
         }
      } else {
         if ((minFocusX = playerX - (GameScene.screenWidth << 8)) < 0) {
            minFocusX = 0;
         }

         focusX = playerX;
      }

      int distanceY;
      if ((distanceY = Math.abs(focusY - playerY)) >= 35 && !snap) {
         if (distanceY > 5160) {
            distanceY = 5160;
         }

         if (playerY > focusY) {
            focusY += distanceY;
         } else {
            focusY -= distanceY;
         }
      } else {
         focusY = playerY;
      }

      applyCamera();
   }

   /**
    * Places the focus 3/8 of the way across: half a screen left plus an eighth back. A width of
    * 240 puts it at 90 pixels.
    */
   private static void applyCamera() {
      int viewLeft = focusX + cameraX >> 8;
      int viewTop = (focusY + cameraY >> 8) + cameraOffsetHeight;
      int scrollX = viewLeft - GameScene.screenWidth / 2 + GameScene.screenWidth / 8;
      GameScene.setCamera(currentLevel, scrollX, viewTop);
   }

   /**
    * Rebuilds hitList from row 0 with live units flagged for drawing; collectSprites can then
    * append from visibleCount.
    */
   public static void updateUnitStates() {
      visibleCount = 0;

      for(int i = 0; i < 78; ++i) {
         if (units[i].state == 1 && (units[i].flags & 1) != 0) {
            hitList[visibleCount][0] = units[i].x;
            hitList[visibleCount][1] = units[i].y;
            hitList[visibleCount][2] = units[i].z;
            hitList[visibleCount][3] = i;
            ++visibleCount;
         }
      }

   }

   /**
    * Resets panel state and builds eight-entry pools for labels (8), entities (9), unit entities
    * (10) and, unless state 12 is current or next, projectiles (27), recording where each pool
    * starts.
    */
   public static void loadLevel(int[] images) {
      levelData = images;
      liveUnits = 0;
      spawnCounter = 0;
      typeACount = 0;
      typeBCount = 0;
      typeCCount = 0;
      typeDCount = 0;
      transitionPhase = 0;
      if (unitTable != null) {
         for(int i = 0; i < unitTable.length; ++i) {
            unitTable[i] = -1;
         }
      }

      for(int i = 0; i < 15; ++i) {
         if (sortedOrder != null) {
            for(int j = 0; j < 2; ++j) {
               sortedOrder[i][j] = -1;
            }
         }
      }

      liveUnits = 0;
      activeCount = 0;
      (menuReader = new SpriteAnim()).data = (byte[])GameScene.resourceData[imageIds[0]];
      menuReader.setAnimation(123);
      // processGroups and drawGroups restore this array after swapping in panel strings.
      savedStrings = GameScene.strings;

      for(int type = 0; type < 29; ++type) {
         switch(type) {
         case 8:
            typeABase = GameScene.lastEntity + 1;

            for(int i = 0; i < 8; ++i) {
               GameScene.createLabel();
            }
            break;
         case 9:
            typeBBase = GameScene.lastEntity + 1;

            for(int i = 0; i < 8; ++i) {
               GameScene.createEntity(0, levelData);
            }
            break;
         case 10:
            typeCBase = GameScene.lastEntity + 1;

            for(int i = 0; i < 8; ++i) {
               GameScene.createUnitEntity(-1, 0, levelData);
            }
            break;
         case 27:
            // When skipped, typeDBase keeps its earlier value.
            if (GameCanvas.nextState != 12 && GameCanvas.state != 12) {
               typeDBase = GameScene.lastEntity + 1;

               for(int i = 0; i < 8; ++i) {
                  GameScene.createProjectile(0, levelData);
               }
            }
            break;
         default:
            break;
         }
      }

   }

   public static void releaseDecoder() {
      if (menuReader != null) {
         menuReader.release();
         menuReader = null;
      }

   }

   /**
    * Opens a panel for group unless 15 are open or it is already open. It records entering, shown
    * and exit positions from three anchors, loads its strings, claims pool entries for its items
    * and stamps its open order.
    */
   public static void activateGroup(int group) {
      if (liveUnits == 15) {
         return;
      }

      buildQueued = true;
      int base = group * 17;
      int defBase = group * 30;
      if (unitTable[base] == -1) {
         unitTable[base] = group;
         GameScene.playMenuSound();
         unitTable[base + 1] = 0;
         int slot = base;

         // start, shown and end positions of the group panel
         for(int k = 0; k < 3; ++k) {
            // Anchor values 8 and 2 pick left or right (both centre x); 4 and 1 pick bottom or top
            // (both centre y). The shown position (k = 1) sits at the edge, the others a full
            // screen further out; with neither value the slot keeps its old value.
            short anchor = stepTable[defBase + 25];
            int offX;
            int offY;
            if (k == 1) {
               offX = 0;
               offY = 0;
            } else {
               offX = GameScene.screenWidth;
               offY = GameScene.screenHeight;
            }

            if ((anchor & 10) == 10) {
               unitTable[slot + 2] = GameScene.screenWidth >> 1;
            } else if ((anchor & 8) != 0) {
               unitTable[slot + 2] = -offX;
            } else if ((anchor & 2) != 0) {
               unitTable[slot + 2] = GameScene.screenWidth + offX;
            }

            if ((anchor & 5) == 5) {
               unitTable[slot + 3] = GameScene.screenHeight >> 1;
            } else if ((anchor & 4) != 0) {
               unitTable[slot + 3] = GameScene.screenHeight + offY;
            } else if ((anchor & 1) != 0) {
               unitTable[slot + 3] = -offY;
            }

            slot += 2;
            ++defBase;
         }

         int entry = group * 30;
         short stringsId = stepTable[entry + 29];
         // Panel strings go into slotCache and are swapped in whenever this group runs or draws.
         if (stringsId != -1) {
            GameScene.loadStrings(stringsId);
            slotCache[group] = GameScene.strings;
         }

         for(int item = 0; item < 8; ++item) {
            short itemType;
            if ((itemType = stepTable[entry + 1]) != -1) {
               short itemArg = stepTable[entry + 2];
               switch(itemType) {
               case 8:
                  GameScene.entities[typeABase + typeACount].setVisible(true);
                  unitTable[base + 9 + item] = typeACount;
                  ++typeACount;
                  break;
               case 9: {
                  GameScene.entities[typeBBase + typeBCount].setVisible(true);
                  short look = GameScene.entityDefs[itemArg * 7 + 4];
                  ((Unit)GameScene.entities[typeBBase + typeBCount]).setup(look, levelData);
                  GameScene.entities[typeBBase + typeBCount].type = itemArg;
                  unitTable[base + 9 + item] = typeBCount;
                  ++typeBCount;
                  break;
               }
               case 10: {
                  int def = itemArg * 7;
                  short look = GameScene.entityDefs[def + 4];
                  short mode = GameScene.entityDefs[def + 5];
                  short requirement = GameScene.entityDefs[def + 2];
                  GameScene.entities[typeCBase + typeCCount].setVisible(true);
                  ((Unit)GameScene.entities[typeCBase + typeCCount]).setupVariant(mode, look, levelData);
                  GameScene.entities[typeCBase + typeCCount].type = itemArg;
                  int match = 0;
                  switch(mode) {
                  // Mode 0 items are enabled only when saveMinor matches the requirement; enabled
                  // items with unit flags 1 and 2 set are highlighted, others are disabled.
                  case 0:
                     match = saveMinor == requirement ? 1 : 0;
                     break;
                  default:
                     break;
                  }

                  if (match != 0) {
                     Unit unit;
                     if (((unit = (Unit)GameScene.entities[typeCBase + typeCCount]).flags & 3) == 3) {
                        unit.highlighted = true;
                     }
                  } else {
                     ((Unit)GameScene.entities[typeCBase + typeCCount]).disable();
                  }

                  unitTable[base + 9 + item] = typeCCount;
                  ++typeCCount;
                  break;
               }
               case 27:
                  GameScene.entities[typeDBase + typeDCount].setVisible(true);
                  ((Projectile)GameScene.entities[typeDBase + typeDCount]).setup(itemArg, levelData);
                  GameScene.entities[typeDBase + typeDCount].type = -1;
                  unitTable[base + 9 + item] = typeDCount;
                  ++typeDCount;
                  break;
               default:
                  break;
               }
            }

            entry += 3;
         }

         // The open order lets processGroups stack panels in creation order.
         unitTable[base + 8] = spawnCounter;
         ++spawnCounter;
         ++liveUnits;
         return;
      }
   }

   /**
    * Moves every open panel one step and returns how many remain. Entering panels halve their
    * distance to the shown position, shown ones update their items, and leaving ones move a
    * seventh of the gap (at least 1) until off-screen or within 2, then free their pool entries
    * and row and run their confirm action.
    */
   public static int processGroups() {
      int offscreen = 0;
      activeCount = 0;

      for(int group = 0; group < 15; ++group) {
         int base = group * 17;
         if (unitTable[base] != -1) {
            switch(unitTable[base + 1]) {
            case 0:
               selectGroupStrings(group);
               // Entering from x 240 toward 0 reads 120, 60, 30, 15, 7, 3, 1 and is then shown.
               unitTable[base + 2] = unitTable[base + 2] + unitTable[base + 4] >> 1;
               unitTable[base + 3] = unitTable[base + 3] + unitTable[base + 5] >> 1;
               if (Math.abs(unitTable[base + 2] - unitTable[base + 4]) <= 1 && Math.abs(unitTable[base + 3] - unitTable[base + 5]) <= 1) {
                  unitTable[base + 1] = 1;
               }
               break;
            case 1: {
               selectGroupStrings(group);
               int entry = group * 30;

               for(int item = 0; item < 8; ++item) {
                  short itemType;
                  if ((itemType = stepTable[entry + 1]) != -1) {
                     switch(itemType) {
                     case 9: {
                        int index = typeBBase + unitTable[base + 9 + item];
                        GameScene.entities[index].update();
                        break;
                     }
                     case 10: {
                        int index = typeCBase + unitTable[base + 9 + item];
                        GameScene.entities[index].update();
                        break;
                     }
                     case 27: {
                        int index = typeDBase + unitTable[base + 9 + item];
                        GameScene.entities[index].update();
                        break;
                     }
                     default:
                        break;
                     }
                  }

                  entry += 3;
               }

               // transitionPhase 1 closes only the topmost panel, as recorded by drawGroups.
               if (transitionPhase == 1 && lastDrawn == group) {
                  unitTable[base + 1] = 2;
                  transitionPhase = 0;
                  GameScene.closeMenu();
               }
               break;
            }
            case 2: {
               selectGroupStrings(group);
               int stepX;
               // A gap of 100 steps 14, then 12, then 10, and the last pixels move one per tick.
               if ((stepX = (unitTable[base + 6] - unitTable[base + 2]) / 7) == 0) {
                  if (unitTable[base + 2] > unitTable[base + 6]) {
                     stepX = -1;
                  } else if (unitTable[base + 2] < unitTable[base + 6]) {
                     stepX = 1;
                  }
               }

               unitTable[base + 2] += stepX;
               int stepY;
               if ((stepY = (unitTable[base + 7] - unitTable[base + 3]) / 7) == 0) {
                  if (unitTable[base + 3] > unitTable[base + 7]) {
                     stepY = -1;
                  } else if (unitTable[base + 3] < unitTable[base + 7]) {
                     stepY = 1;
                  }
               }

               unitTable[base + 3] += stepY;
               menuReader.getRect(8, tempBuffer, 0);
               int left = tempBuffer[0] >> 8;
               int top = tempBuffer[1] >> 8;
               int right = tempBuffer[2] >> 8;
               int bottom = tempBuffer[3] >> 8;
               // Off-screen is judged with frame rect 8 at the current position.
               if (left + unitTable[base + 2] > GameScene.screenWidth || top + unitTable[base + 3] > GameScene.screenHeight || right + unitTable[base + 2] < 0 || bottom + unitTable[base + 3] < 0) {
                  offscreen = 1;
               }

               if (offscreen == 0 && (Math.abs(unitTable[base + 2] - unitTable[base + 6]) > 2 || Math.abs(unitTable[base + 3] - unitTable[base + 7]) > 2)) {
                  break;
               }

               unitTable[base + 1] = 1;
               if (liveUnits != 0) {
                  int entry = group * 30;
                  GameScene.playMenuSound();

                  for(int item = 0; item < 8; ++item) {
                     short itemType;
                     if ((itemType = stepTable[entry + 1]) != -1) {
                        switch(itemType) {
                        case 8:
                           GameScene.entities[typeABase + unitTable[base + 9 + item]].setVisible(false);
                           --typeACount;
                           break;
                        case 9:
                           GameScene.entities[typeBBase + unitTable[base + 9 + item]].setVisible(false);
                           --typeBCount;
                           break;
                        case 10:
                           GameScene.entities[typeCBase + unitTable[base + 9 + item]].setVisible(false);
                           --typeCCount;
                           break;
                        case 27:
                           GameScene.entities[typeDBase + unitTable[base + 9 + item]].setVisible(false);
                           --typeDCount;
                           break;
                        default:
                           break;
                        }
                     }

                     entry += 3;
                  }

                  for(int i = 0; i < 17; ++i) {
                     unitTable[base + i] = -1;
                  }

                  --liveUnits;
               }

               // buildQueued false means closed without confirming; only group 14 still records
               // its save flag then. Confirmed groups 9 and 10 buy the lane or slot, deduct the
               // cost from money, rebuild the lane screen and open group 2 or 3.
               if (!buildQueued) {
                  switch(group) {
                  case 14:
                     writeSaveData[0] = (byte)(writeSaveData[0] | 8);
                     break;
                  default:
                     break;
                  }
               } else {
                  switch(group) {
                  case 9: {
                     int money = ((writeSaveData[5] & 255) << 24) + ((writeSaveData[4] & 255) << 16) + ((writeSaveData[3] & 255) << 8) + (writeSaveData[2] & 255) - unitStats[laneIndex * 9 + 6] * 111;
                     GameScene.writeInt(writeSaveData, 2, money);
                     setFlag(laneIndex, 32);
                     updateUnits(-1, true, false);
                     activateGroup(2);
                     break;
                  }
                  case 10: {
                     int money = ((writeSaveData[5] & 255) << 24) + ((writeSaveData[4] & 255) << 16) + ((writeSaveData[3] & 255) << 8) + (writeSaveData[2] & 255) - formationTable[laneIndex * 3 * 5 + slotIndex * 3 + 2] * 100;
                     GameScene.writeInt(writeSaveData, 2, money);
                     setFlag(laneIndex, 1 << slotIndex);
                     updateUnits(-1, true, false);
                     activateGroup(3);
                     break;
                  }
                  // Groups 11 and 13 act only when transitionStep is 4: in state 12 they set
                  // gameState 15, in state 2 they request the state held in menuState[0].
                  case 11:
                  case 13:
                     if (transitionStep == 4) {
                        if (GameCanvas.state == 12) {
                           gameState = 15;
                           break;
                        }

                        if (GameCanvas.state == 2) {
                           GameScene.menuState[53] |= 2;
                           GameCanvas.nextState = GameScene.menuState[0];
                        }
                     }
                     break;
                  // Group 12 resets the save when transitionStep is 4 and asks every panel to
                  // close.
                  case 12:
                     if (transitionStep == 4) {
                        initSaveDefaults();
                     }

                     transitionPhase = 2;
                     break;
                  case 14:
                     laneIndex = 0;
                     menuIndex = 69;
                     phase = 3;
                     writeSaveData[0] = (byte)(writeSaveData[0] | 8);
                     GameScene.menuState[0] = 12;
                     GameScene.menuState[53] |= 2;
                     break;
                  default:
                     break;
                  }
               }

               // Drops the panel's strings; continue keeps it out of the draw order.
               clearStrings((String[])slotCache[group]);
               slotCache[group] = null;
               continue;
            }
            default:
               break;
            }

            sortedOrder[activeCount][0] = unitTable[group * 17 + 8];
            sortedOrder[activeCount][1] = group;
            ++activeCount;
         }
      }

      // Every row is marked leaving; free rows are skipped by their [0] on the next pass.
      if (transitionPhase == 2) {
         for(int group = 0; group < 15; ++group) {
            int base = group * 17;
            if (transitionPhase == 2) {
               unitTable[base + 1] = 2;
            }
         }

         transitionPhase = 0;
      }

      int count = activeCount;

      // Sorts by open order ascending and ties by group descending, so the newest panel is drawn
      // last and on top.
      for(int i = 0; i < count - 1; ++i) {
         for(int j = i + 1; j < count; ++j) {
            boolean swap = false;
            int[] first = sortedOrder[i];
            int[] second = sortedOrder[j];
            if (first[0] == second[0]) {
               if (first[1] <= second[1]) {
                  swap = true;
               }
            } else if (first[0] > second[0]) {
               swap = true;
            }

            if (swap) {
               sortedOrder[i] = second;
               sortedOrder[j] = first;
            }
         }
      }

      GameScene.strings = savedStrings;
      return liveUnits;
   }

   /**
    * Draws panels in sorted order. The last one counts as active when shown: its items are
    * highlighted and it becomes lastDrawn. Each item is centred in frame rect k and its pool
    * entity is moved to where it was drawn.
    */
   public static void drawGroups(Graphics graphics) {
      if (activeCount <= 0) {
         return;
      }

      for(int order = 0; order < activeCount; ++order) {
         int slot = sortedOrder[order][1] * 17;
         int active = 0;
         if (order == activeCount - 1) {
            active = 1;
         }

         if (unitTable[slot + 1] != 1) {
            active = 0;
         }

         if (active != 0) {
            lastDrawn = sortedOrder[order][1];
         }

         selectGroupStrings(sortedOrder[order][1]);
         int group = sortedOrder[order][1];
         int base = group * 17;
         int entry = group * 30;
         int groupX = unitTable[base + 2];
         int groupY = unitTable[base + 3];
         menuReader.setFrame(stepTable[entry]);
         // Flag 2 blacks out from 19 pixels above the panel downward; otherwise a brown 4-pixel
         // border and a pale fill back frame rect 9.
         if ((stepTable[entry + 28] & 2) != 0) {
            DrawUtil.setColor(graphics, 0, 0, 0);
            ResourceUtil.fillRect(graphics, 0, groupY - 19, GameScene.screenWidth, GameScene.screenHeight);
         } else {
            menuReader.refresh(true);
            menuReader.getRect(9, tempBuffer, 0);
            int left = tempBuffer[0] >> 8;
            int top = tempBuffer[1] >> 8;
            int right = tempBuffer[2] >> 8;
            int bottom = tempBuffer[3] >> 8;
            DrawUtil.setColor(graphics, 96, 37, 1);
            ResourceUtil.fillRect(graphics, GameScene.originX + groupX + left - 4, GameScene.originY + groupY + top - 4, right - left + 8, bottom - top + 8);
            DrawUtil.setColor(graphics, 247, 255, 152);
            ResourceUtil.fillRect(graphics, GameScene.originX + groupX + left, GameScene.originY + groupY + top, right - left, bottom - top);
         }

         menuReader.draw(graphics, groupX, groupY);
         int rectCount = SpriteAnim.rectCount(menuReader);

         for(int item = 0; item < 8 && item < rectCount; ++item) {
            menuReader.getRect(item, tempBuffer, 0);
            int left = tempBuffer[0] >> 8;
            int top = tempBuffer[1] >> 8;
            int right = tempBuffer[2] >> 8;
            int bottom = tempBuffer[3] >> 8;
            int width = right - left;
            int height = bottom - top;
            int centerX = left + right >> 1;
            int centerY = top + bottom >> 1;
            int itemX = centerX + groupX;
            int itemY = centerY + groupY;
            int itemTop = top + groupY;
            short itemType;
            if ((itemType = stepTable[entry + 1]) != -1) {
               short itemArg = stepTable[entry + 2];
               switch(itemType) {
               case 8: {
                  short font = stepTable[entry + 3];
                  int index = typeABase + unitTable[base + 9 + item];
                  GameScene.entities[index].setVisible(true);
                  Tower label;
                  (label = (Tower)GameScene.entities[index]).setupText(itemArg, width, 8192, font, GameScene.lineSpacing(font), height, 1);
                  ((Tower)GameScene.entities[index]).draw(graphics, 0, itemX, itemTop + (height - label.height >> 1));
                  GameScene.entities[index].x = itemX;
                  GameScene.entities[index].y = itemTop + (height - label.height >> 1);
                  drawGroupExtras(graphics, group, index);
                  break;
               }
               case 9: {
                  int index = typeBBase + unitTable[base + 9 + item];
                  GameScene.entities[index].setVisible(true);
                  ((Unit)GameScene.entities[index]).draw(graphics, 0, itemX, itemY, active != 0 ? GameScene.highlight : null);
                  GameScene.entities[index].x = itemX;
                  GameScene.entities[index].y = itemY;
                  drawGroupExtras(graphics, group, index);
                  break;
               }
               case 10: {
                  int index = typeCBase + unitTable[base + 9 + item];
                  GameScene.entities[index].setVisible(true);
                  ((Unit)GameScene.entities[index]).draw(graphics, 0, itemX, itemY, active != 0 ? GameScene.highlight : null);
                  GameScene.entities[index].x = itemX;
                  GameScene.entities[index].y = itemY;
                  drawGroupExtras(graphics, group, index);
                  break;
               }
               case 27: {
                  int index = typeDBase + unitTable[base + 9 + item];
                  GameScene.entities[index].setVisible(true);
                  ((Projectile)GameScene.entities[index]).draw(graphics, itemX, itemY);
                  GameScene.entities[index].x = itemX;
                  GameScene.entities[index].y = itemY;
                  drawGroupExtras(graphics, group, index);
                  break;
               }
               default:
                  break;
               }
            }

            entry += 3;
         }
      }

      GameScene.strings = savedStrings;
   }

   /**
    * Empties the array in place and detaches it from GameScene.strings when current; null is
    * ignored.
    */
   public static void clearStrings(String[] lines) {
      if (lines != null) {
         for(int i = 0; i < lines.length; ++i) {
            lines[i] = null;
         }

         if (lines == GameScene.strings) {
            GameScene.strings = null;
         }
      }
   }

   /**
    * Keeps the current strings when the group has none of its own.
    */
   private static void selectGroupStrings(int group) {
      if (slotCache[group] != null) {
         GameScene.strings = (String[])slotCache[group];
      }

   }

   /**
    * Groups 9 and 10 set the price text parameter, ~2 or ~3, for the purchase panels; 11, 12 and
    * 14 draw the money overlay for the item entity.
    */
   private static void drawGroupExtras(Graphics graphics, int group, int entity) {
      switch(group) {
      case 9: {
         int price = unitStats[laneIndex * 9 + 6] * 111;
         GameScene.resetTextParams(false);
         GameScene.setTextParam("~2", price, null, 0);
         return;
      }
      case 10: {
         int price = formationTable[laneIndex * 3 * 5 + slotIndex * 3 + 2] * 100;
         GameScene.resetTextParams(false);
         GameScene.setTextParam("~3", price, null, 0);
         return;
      }
      case 11:
      case 12:
      case 14:
         drawSpriteOverlay(graphics, entity);
         break;
      default:
         break;
      }
   }

   /**
    * Initialises a unit from a seven-int header (kind, variant, stat id, 0, x, y, slot + 10000)
    * followed by map data copied from mapOffset + 4, or by zeros. The stat id table depends on
    * kind: 4 uses unitStats, 2 typeAStats, 5 the variant itself, others typeBStats.
    */
   public static void queueSprite(int slot, int template, int x, int y, int kind, int variant, short[] mapData, int mapOffset) {
      int statId;
      if (kind == 4) {
         statId = unitStats[variant * 9 + 1];
      } else if (kind == 2) {
         statId = typeAStats[(variant << 2) + 1];
      } else if (kind == 5) {
         statId = variant;
      } else {
         statId = typeBStats[variant * 5 + 1];
      }

      tempBuffer[0] = kind;
      tempBuffer[1] = variant;
      tempBuffer[2] = statId;
      tempBuffer[3] = 0;
      tempBuffer[4] = x;
      tempBuffer[5] = y;
      tempBuffer[6] = slot + 10000;
      if (mapData != null) {
         int target = 7;
         int source = 0;
         while(target < tempBuffer.length) {
            tempBuffer[target] = mapData[mapOffset + 4 + source];
            ++target;
            ++source;
         }
      } else {
         for(int target = 7; target < tempBuffer.length; ++target) {
            tempBuffer[target] = 0;
         }
      }

      units[slot].reset();
      units[slot].index = slot;
      units[slot].state = 0;
      units[slot].kind = kind;
      units[slot].template = template;
      units[slot].init(tempBuffer);
   }

   /**
    * imageData holds pairs: resource id at 2n and group at 2n + 1.
    */
   public static void loadImageIfMissing(int slot, int source, int group) {
      if (imageIds[slot] == -1) {
         imageIds[slot] = GameScene.loadResource(imageData[source << 1] & 255, group, 3, null);
      }

   }

   /**
    * Releases every loaded image whose index is not among the six imageSets entries for state;
    * state 4 checks imageSets[24..29]. Returns whether anything was released.
    */
   public static boolean unloadUnusedImages(int state) {
      if (imageIds == null) {
         return false;
      }

      boolean released = false;
      int setBase = state * 6;

      for(int i = 0; i < imageIds.length && i < imageData.length; ++i) {
         if (imageIds[i] != -1) {
            boolean unused = true;

            for(int k = 0; k < 6; ++k) {
               if (i == GameScene.imageSets[k + setBase]) {
                  unused = false;
                  break;
               }
            }

            if (unused) {
               GameScene.releaseResource(imageIds[i], 3);
               imageIds[i] = -1;
               released = true;
            }
         }
      }

      return released;
   }

   /**
    * Locks or unlocks image sets 1..3 in the resource cache.
    */
   private static void reloadImages(boolean locked) {
      if (imageIds == null) {
         return;
      }

      for(int i = 1; i < 4; ++i) {
         GameScene.lockResource(imageIds[i], locked);
      }

   }

   /**
    * Same as unloadUnusedImages for sounds, checked against soundSets.
    */
   public static boolean unloadUnusedSounds(int state) {
      if (activeFlags == null) {
         return false;
      }

      boolean released = false;
      int setBase = state * 6;

      for(int i = 0; i < activeFlags.length && i < imageIndex.length; ++i) {
         if (activeFlags[i] != -1) {
            boolean unused = true;

            for(int k = 0; k < 6; ++k) {
               if (i == GameScene.soundSets[k + setBase]) {
                  unused = false;
                  break;
               }
            }

            if (unused) {
               GameScene.releaseResource(activeFlags[i], 0);
               activeFlags[i] = -1;
               released = true;
            }
         }
      }

      return released;
   }

   /**
    * Searches units 4..77 round-robin from spawnIndex for a free unit or one whose right edge has
    * passed left of minFocusX, giving up with -1 after 74 tries. spawnIndex stays on the returned
    * unit, so the next search starts there.
    */
   static int findFreeUnitSlot() {
      for(int tries = 0; tries < 74; ++tries) {
         if (units[spawnIndex].state == 0) {
            return spawnIndex;
         }

         if (units[spawnIndex].x + (units[spawnIndex].sprite.width * units[spawnIndex].scale >> 1) <= minFocusX) {
            return spawnIndex;
         }

         if (++spawnIndex >= 78) {
            spawnIndex = 4;
         }
      }

      return -1;
   }

   /**
    * Step 3 updates units 0..3 first, spawns map objects up to 429 pixels ahead of the player,
    * then updates the rest and records lastActive; step 4 runs the post-update over the same
    * ranges.
    */
   public static void updateUnitStatesFor(int step) {
      switch(step) {
      case 3: {
         particleCount = 0;

         for(int i = 0; i < 4; ++i) {
            Soldier soldier;
            if ((soldier = units[i]).state == 1) {
               soldier.update();
            }
         }

         int spawnEdge = (units[0].x >> 8) + 429;
         spawnMapObjects(currentLevel, spawnEdge);
         int length = units.length;
         lastActive = 0;

         for(int i = 4; i < length; ++i) {
            Soldier soldier;
            if ((soldier = units[i]).state == 1) {
               soldier.update();
               lastActive = i;
            }
         }
         break;
      }
      case 4:
         for(int i = 0; i < 4; ++i) {
            Soldier soldier;
            if ((soldier = units[i]).state == 1) {
               soldier.postUpdate();
            }
         }

         for(int i = 4; i <= lastActive; ++i) {
            Soldier soldier;
            if ((soldier = units[i]).state == 1) {
               soldier.postUpdate();
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Spawns map objects in scanStep order until one's left edge is past edgeX or no unit is free;
    * the scan resumes there on the next call. Always returns true.
    */
   public static boolean spawnMapObjects(int level, int edgeX) {
      int[] objectFlags = (int[])GameScene.mapInts[level];
      short[] coords = (short[])GameScene.mapShorts[level];
      int end = GameScene.mapCounts[level] * 12;

      while(scanIndex < end) {
         int objectKind;
         // Only two kinds spawn: field value 262144 under mask 458752, and 393216 with the 32768
         // bit clear; the variant is read from bit 10 up.
         if ((objectKind = objectFlags[scanStep] & 458752) == 262144 || objectKind == 393216 && (objectFlags[scanStep] & '\u8000') == 0) {
            int category;
            int variant;
            if (objectKind == 262144) {
               category = 1;
               variant = (objectFlags[scanStep] & 64512) >> 10;
            } else {
               category = 2;
               variant = (objectFlags[scanStep] & 31744) >> 10;
            }

            // Coordinates are left, top, right, bottom; the unit spawns at the centre.
            short left = coords[scanIndex];
            short top = coords[scanIndex + 1];
            int centerX = left + coords[scanIndex + 2] >> 1;
            int centerY = top + coords[scanIndex + 3] >> 1;
            if (coords[scanIndex] > edgeX) {
               return true;
            }

            int placed = 1;
            short template;
            int kind;
            if (category == 1) {
               template = typeAStats[variant << 2];
               kind = 2;
            } else {
               template = typeBStats[variant * 5];
               kind = 3;
            }

            int slot;
            if ((slot = findFreeUnitSlot()) != -1) {
               queueSprite(slot, template, centerX, centerY, kind, variant, coords, scanIndex);
            } else {
               placed = 0;
            }

            if (placed == 0) {
               return true;
            }
         }

         scanIndex += 12;
         ++scanStep;
      }

      return true;
   }

   /**
    * Counts eventTimer down while an event is pending; at zero it starts the event and sets flag
    * 1.
    */
   public static void tickCountdown() {
      if (pendingEvent == -1) {
         return;
      }

      if (--eventTimer <= 0) {
         eventTimer = 0;
         GameScene.startEvent(pendingEvent);
         flagBits |= 1;
      }
   }

   /**
    * When loading finishes it resets the sound state and clears the pending event; otherwise load
    * state 31 advances to 32.
    */
   public static boolean checkLoadComplete() {
      if (GameScene.isLoadDone()) {
         resetSoundState();
         pendingEvent = -1;
         return true;
      }

      if (GameScene.loadState == 31) {
         GameScene.loadState = 32;
      }

      return false;
   }

   /**
    * Draws the loading marker only when load flags 1 and 2 are set in load state 34. The bar is
    * placed from marker point 1, load flag 128 mirrors the marker, and a running loadCounter
    * advances by 2.
    */
   public static void drawSelection(Graphics graphics, int y) {
      if ((GameScene.loadFlags & 1) != 0 && (GameScene.loadFlags & 2) != 0 && GameScene.loadState == 34) {
         int x = 0 - spriteHeight;
         GameScene.strings = GameScene.loadingStrings;
         int progress;
         if ((progress = GameScene.loadProgress) >= GameScene.loadTotal) {
            progress = GameScene.loadTotal - 1;
         }

         GameScene.drawProgress(null, 0, 0, progress, true);
         int barOffset = hitBoxes[2];
         int flip = (GameScene.loadFlags & 128) != 0 ? 2 : 0;
         GameScene.drawAnimFrame(graphics, GameScene.originX + x, GameScene.originY + y, 222, animFrame, flip, (byte[])GameScene.resourceData[imageIds[3]]);
         GameScene.drawProgress(graphics, x + barOffset, y - 4 + hitBoxes[3], progress, false);
         if (GameScene.loadCounter != 0) {
            GameScene.loadCounter += 2;
         }

         return;
      }
   }

   /**
    * Stops sound channel 2, clears flag values 1 and 64 and sets 8.
    */
   private static void resetSoundState() {
      ResourceUtil.stopSound(2);
      flagBits = (flagBits &= -66) | 8;
   }

   /**
    * Returns false on any exception from opening menuText[index].
    */
   public static boolean tryLoadText(int index) {
      try {
         ResourceUtil.openText(menuText[index]);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public static void releaseAssets() {
      if (hintText != null) {
         for(int i = 0; i < hintText.length; ++i) {
            hintText[i] = null;
         }

         hintText = null;
      }

      if (backgroundImage != null) {
         ResourceUtil.releaseImages(backgroundImage);
         backgroundImage = null;
      }

   }

   /**
    * Back sets value 4 in menuState[53]; confirm at difficulty 2 requests state 13; previous or
    * next cycle levelCursor with wrap and select screen 6 + cursor. With three pages, previous
    * from 0 gives 2. Always returns false.
    */
   public static boolean handleMenuAction(boolean confirm, boolean back, boolean previous, boolean next) {
      if (back) {
         GameScene.menuState[53] |= 4;
      } else if (difficulty == 2 && confirm) {
         GameScene.menuState[53] |= 2;
         BaseCanvas.pendingState = 13;
         BaseCanvas.flags |= 128;
      } else if (levelCount > 1 && (previous || next)) {
         if (previous) {
            if (--levelCursor < 0) {
               levelCursor = levelCount - 1;
            }
         } else if (++levelCursor > levelCount - 1) {
            levelCursor = 0;
         }

         GameScene.menuState[0] = 6 + levelCursor;
         GameScene.menuState[53] |= 2;
      }

      return false;
   }

   /**
    * Builds folder + page + extension and loads it as type 2 for .png, 4 otherwise.
    */
   private static Object openResource(char page, String folder, String extension) {
      return ResourceUtil.loadFile(folder + page + extension, extension.equals(".png") ? 2 : 4);
   }
}
