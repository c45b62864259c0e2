/*
 * Sets up, runs, draws and tears down the game on top of BaseCanvas, and keeps all of its state in
 * static fields of GameWorld, GameScene and the inherited canvas fields (canvasFlags, mode,
 * pendingState, running). loadResources reads the save record and the GMG settings and allocates
 * the shared tables. setLevel then moves through a start sequence of phases 0 to 4, one phase per
 * call once mode is 12 or more. runFrame advances the simulation by one tick and turns gameState
 * into a return code and canvasFlags bits. paintFrame draws whatever runFrame left behind, and
 * unloadResources writes the save before it drops every table.
 */
package com.CytaVo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends BaseCanvas {
	/**
	 * String table that was active right after GameScene.setBank(0) in loadResources. paintMessage
	 * and the loading screen in paintFrame swap it into GameScene.activeStrings for one draw.
	 * releaseText empties it.
	 */
	private static String[] textBackup;

	public GameCanvas(MIDlet midlet) {
		super(midlet);
	}

	/**
	 * Reads one GMG setting. From the application properties the line index is ignored. From
	 * gmg.txt the key is looked up only on line i, and null comes back once i runs past the last
	 * line. That null is what ends the URL loop in loadResources. Callers pass fromProperty false
	 * only after the file was split, so data is not null on that path.
	 */
	private static String configValue(boolean fromProperty, String[] data, int i, String key) {
		if (fromProperty)
			return ResourceUtil.getParam(null, key);
		return i < data.length ? ResourceUtil.getParam(data[i], key) : null;
	}

	/**
	 * Nulls each string so the whole table can be collected. If GameScene still points at the same
	 * array, that reference is dropped too, so the scene never draws from an emptied table. A
	 * second call finds textBackup null and does nothing.
	 */
	public static void releaseText() {
		if (textBackup != null) {
			for (int i = 0; i < textBackup.length; i++)
				textBackup[i] = null;
			if (textBackup == GameScene.activeStrings)
				GameScene.activeStrings = null;
			textBackup = null;
		}
	}

	/**
	 * frameCount is copied from lastFrame before any test, so it stays current even when 0 is
	 * returned. The result is 0 while canvasFlags bit 32 is clear. It is 2 when a pending load
	 * with a nonzero sceneEvent starts the scene and raises bits 8 and 64 (72). Otherwise it is 1.
	 * pendingLoad is consumed even when sceneEvent is 0, so such a load is dropped rather than
	 * retried.
	 */
	public static int updateState() {
		GameScene.frameCount = lastFrame;
		if ((canvasFlags & 32) == 0)
			return 0;
		if (GameScene.pendingLoad) {
			GameScene.pendingLoad = false;
			if (GameScene.sceneEvent != 0) {
				canvasFlags |= 72;
				GameScene.startScene();
				return 2;
			}
		}
		return 1;
	}

	/**
	 * Draws only while canvasFlags bit 32 is set, and otherwise returns 0. It clears the view to
	 * black and draws string sprite 0 centred in the panel, for example at 120,160 on a 240x320
	 * panel. activeStrings is restored afterwards so the caller's table is unchanged.
	 */
	public static int paintMessage(Graphics gfx) {
		if ((canvasFlags & 32) == 0)
			return 0;
		DrawUtil.setColor(gfx, 0, 0, 0);
		ResourceUtil.fillRect(gfx, 0, 0, GameScene.viewWidth, GameScene.viewHeight);
		String[] saved = GameScene.activeStrings;
		GameScene.activeStrings = textBackup;
		GameScene.drawSprite(gfx, 0, GameScene.panelWidth >> 1, GameScene.panelHeight >> 1, 15, 0, 0, 3);
		GameScene.activeStrings = saved;
		return 1;
	}

	public static void loadResources() {
		// The view takes the full canvas size before the scene is initialised, so the tables built
		// next use these dimensions.
		GameScene.viewWidth = canvasWidth;
		GameScene.viewHeight = canvasHeight;
		GameScene.setViewport(GameScene.viewWidth, GameScene.viewHeight);
		GameScene.initScene();
		// Three values restored from a valid save: a signed byte, an unsigned byte and a four-byte
		// integer (see below).
		GameWorld.saveSlots = new int[3];
		GameWorld.saveLength = 4 + 1 + 15;
		GameWorld.saveLength = 4 + 1 + 15;
		GameWorld.saveLength = 4 + 1 + 15;
		GameWorld.saveLength = 4 + 1 + 15;
		// saveLength is 4 + 1 + 15 = 20, so saveDataBuffer holds 20 + 250 = 270 bytes and
		// writeSaveData holds 20.
		GameWorld.checksumBase = 1 * GameWorld.saveLength;
		GameWorld.saveDataBuffer = new byte[GameWorld.checksumBase + 250];
		GameWorld.writeSaveData = new byte[GameWorld.saveLength];
		// The record is read into the buffer before isSaveValid examines it. With no valid save
		// the buffer is zeroed below.
		ResourceUtil.readRecord(GameWorld.saveDataBuffer);
		GameWorld.formationTable = ResourceUtil.loadShorts(88);
		GameWorld.unitStats = ResourceUtil.loadShorts(91);
		GameWorld.triggerFlags = ResourceUtil.loadShorts(96);
		if (GameWorld.isSaveValid()) {
			ResourceUtil.readRecord(GameWorld.saveDataBuffer);
			GameWorld.transferFlags(0, 0);
			// Byte 9 stays signed (-128..127), byte 10 is masked to 0..255, and bytes 11 to 14
			// form a little-endian int. For example, bytes 0x10, 0x27, 0, 0 give 10000. setLevel
			// phase 4 later uses saveSlots[1] as scoreGoal.
			GameWorld.saveSlots[0] = GameWorld.saveDataBuffer[9];
			GameWorld.saveSlots[2] = GameWorld.saveDataBuffer[10] & 255;
			GameWorld.saveSlots[1] = ((GameWorld.saveDataBuffer[14] & 255) << 24) + ((GameWorld.saveDataBuffer[13] & 255) << 16) + ((GameWorld.saveDataBuffer[12] & 255) << 8) + (GameWorld.saveDataBuffer[11] & 255);
		} else {
			// Without a valid save the whole 270-byte buffer is cleared, and the language and
			// defaults are set fresh.
			for (int i = 0; i < GameWorld.saveDataBuffer.length; i++)
				GameWorld.saveDataBuffer[i] = 0;
			// The mapping is fr, fr_FR and fr_CA to 1, de and de_DE to 2, it and it_IT to 4, es
			// and es_ES to 3, and anything else to 0. Only these exact strings match (a hyphen
			// reads as an underscore), so a locale such as "de_AT" falls back to 0.
			String locale = System.getProperty("microedition.locale");
			// A missing locale becomes the empty string, so the comparisons below cannot throw and
			// give 0. A hyphenated tag such as de-DE is turned into de_DE before the match.
			locale = locale == null ? "" : locale.replace('-', '_');
			GameWorld.saveMinor = locale.equals("fr") || locale.equals("fr_FR") || locale.equals("fr_CA") ? 1 : locale.equals("de") || locale.equals("de_DE") ? 2
					: locale.equals("it") || locale.equals("it_IT") ? 4 : locale.equals("es") || locale.equals("es_ES") ? 3 : 0;
			GameWorld.saveRevision = 0;
			GameWorld.initSaveDefaults();
		}
		// Holds up to four GMG URLs. Slot indexes follow the key order, so an empty URL value
		// leaves a null gap.
		GameWorld.menuText = new String[4];
		GameWorld.hintText = null;
		boolean hasGmg = false;
		boolean hasGmgUrl = false;
		boolean gmgOn = false;
		String[] data = null;
		GameWorld.levelCount = 0;
		GameWorld.levelCursor = 0;
		String gmgModes;
		boolean fromProperty;
		// GMG settings come from the application properties, else from GMG/gmg.txt
		if ((gmgModes = ResourceUtil.getParam(null, "GMG-Modes")) != null) {
			fromProperty = true;
		} else {
			fromProperty = false;
			byte[] raw;
			if ((raw = (byte[]) ResourceUtil.readFile("GMG/gmg.txt", 4)) != null) {
				String text;
				try {
					text = new String(raw, "ISO-8859-1");
				} catch (java.lang.Exception _e) {
					text = new String(raw);
				}
				if ((data = ResourceUtil.split(text, "\n")) != null && data.length > 0) {
					if ((gmgModes = ResourceUtil.getParam(data[0], "GMG-Modes")) != null)
						hasGmg = true;
				}
			}
		}
		// li counts how many URL keys were tried. The two colour keys are then read from file line
		// li + 1, so the file layout is the mode line, the URL lines, and then the colour line.
		// With mode On and four URL lines, li ends at 4 and the colours come from data[5]. With
		// mode not On, li stays 0 and the colours come from data[1].
		if (fromProperty || hasGmg) {
			int li = 0;
			// The comparison is case-sensitive, so a value such as "on" leaves GMG off.
			if (gmgModes.equals("On")) {
				gmgOn = true;
				String gmgUrl = configValue(fromProperty, data, 1, "GMG-URL");
				do {
					if (gmgUrl == null)
						break;
					if (gmgUrl.length() > 0) {
						hasGmgUrl = true;
						if (!gmgUrl.startsWith("http://"))
							GameWorld.menuText[li] = "http://".concat(gmgUrl);
						else
							GameWorld.menuText[li] = gmgUrl;
						GameWorld.levelCount++;
					}
					li++;
					gmgUrl = configValue(fromProperty, data, li + 1, new StringBuffer().append("GMG-URL").append(li).toString());
				} while (li < GameWorld.menuText.length);
			}
			String gmgColor;
			// The colour is parsed as hex ARGB. On a parse error the previous gmgColorDefault is kept. A
			// missing key sets 0xFF000000 (-16777216).
			if ((gmgColor = configValue(fromProperty, data, li + 1, "GMG-BGCOLOR-DEFAULT")) != null) {
				try {
					// parseLong accepts eight hex digits that would overflow an int, and the cast
					// keeps the low 32 bits. For example, "FF000000" parses to 4278190080 and
					// casts to -16777216.
					GameWorld.gmgColorDefault = (int) java.lang.Long.parseLong(gmgColor.toUpperCase(), 16);
				} catch (java.lang.Exception _e) {
				}
			} else
				GameWorld.gmgColorDefault = -16777216;
			if ((gmgColor = configValue(fromProperty, data, li + 1, "GMG-BGCOLOR-OPERATOR")) != null) {
				try {
					GameWorld.gmgColorOperator = (int) java.lang.Long.parseLong(gmgColor.toUpperCase(), 16);
				} catch (java.lang.Exception _e) {
				}
			} else
				GameWorld.gmgColorOperator = -16777216;
			// The split file lines are no longer needed once every setting is read.
			if (data != null) {
				for (int i = 0; i < data.length; i++)
					data[i] = null;
			}
		}
		// difficulty is 0 with GMG off, 2 with GMG on and at least one non-empty URL, and 1 with
		// GMG on but no usable URL.
		if (!gmgOn) {
			GameWorld.difficulty = 0;
		} else if (hasGmgUrl)
			GameWorld.difficulty = 2;
		else
			GameWorld.difficulty = 1;
		GameWorld.musicFlags = 0;
		// musicFlags bit 2 depends only on whether GMG/o.png is present, not on the GMG mode.
		if (ResourceUtil.fileExists("GMG/o.png")) {
			GameWorld.musicFlags |= 2;
		}
		GameWorld.levelCursor = 0;
		GameScene.setBank(0);
		// The bank 0 string table is captured here for the loading screen and paintMessage before
		// the menus are set up.
		textBackup = GameScene.activeStrings;
		GameScene.resetCache();
		GameScene.initMenus();
		GameWorld.imageData = ResourceUtil.loadBytes(77);
		GameWorld.imageIndex = ResourceUtil.loadBytes(78);
		GameWorld.activeFlags = new int[1];
		GameWorld.tempBuffer = new int[15];
		GameWorld.gridCache = new int[15];
		GameWorld.imageIds = new int[8];
		// 78 Soldier objects are allocated once and reused. runFrame treats index 0 as the player
		// and index 1 as the camera-lock opponent. spriteOrder entries below 78 index this array.
		GameWorld.units = new com.CytaVo.Soldier[78];
		for (int i = 0; i < 78; i++)
			GameWorld.units[i] = new com.CytaVo.Soldier();
		// -1 marks an image slot as not loaded. setLevel tests activeFlags against -1 before
		// loading a lane image.
		for (int i = 0; i < GameWorld.imageIds.length; i++)
			GameWorld.imageIds[i] = -1;
		for (int i = 0; i < GameWorld.activeFlags.length; i++)
			GameWorld.activeFlags[i] = -1;
		for (int i = 0; i < GameWorld.tempBuffer.length; i++)
			GameWorld.tempBuffer[i] = 0;
		for (int i = 0; i < GameWorld.gridCache.length; i++)
			GameWorld.gridCache[i] = 0;
		GameScene.setSprites(ResourceUtil.loadInts(97));
		GameScene.initTables();
		GameWorld.reserveTable = ResourceUtil.loadShorts(90);
		GameWorld.typeAStats = ResourceUtil.loadShorts(93);
		GameWorld.typeBStats = ResourceUtil.loadShorts(71);
		GameWorld.unitTemplates = ResourceUtil.loadShorts(84);
		GameWorld.cachedSlots = ResourceUtil.loadShorts(70);
		GameWorld.pathPoints = ResourceUtil.loadInts(85);
		GameWorld.tileGrid = ResourceUtil.loadShorts(95);
		// paintFrame writes 64 screen-space point pairs into hudShadow starting at subtype * 128,
		// so these 256 entries cover subtypes 0 and 1.
		GameWorld.hudValues = new int[256];
		GameWorld.hudShadow = new int[256];
		// 444 * 2 * 2 = 1776 ints.
		GameWorld.shapeVerts = new int[444 * 2 * 2];
		GameWorld.colorCache = new int[5];
		GameWorld.introCounter = 0;
		GameWorld.laneIndex = 0;
		GameWorld.panTable = ResourceUtil.loadBytes(72);
		GameWorld.particleState = new int[20];
		GameWorld.resetCounters(true);
		GameWorld.unitTable = new int[255];
		GameWorld.sortedOrder = new int[15][2];
		GameWorld.slotCache = new java.lang.Object[15];
		GameWorld.activeCount = 0;
		GameWorld.liveUnits = 0;
		GameWorld.stepTable = ResourceUtil.loadShorts(92);
	}

	/**
	 * Writes the save first, while the save buffers and tables still exist, then drops each table
	 * loaded by loadResources. A slotCache entry that is the same array as GameWorld.savedStrings
	 * is neither cleared nor nulled, so that shared table keeps its strings. pendingState is set
	 * to 13 both before unloadLevel and before resumeLevel. Each Soldier is released before the
	 * units array itself is dropped.
	 */
	public static void unloadResources() {
		GameWorld.writeSave();
		GameWorld.writeSaveData = null;
		GameWorld.saveDataBuffer = null;
		GameWorld.formationTable = null;
		GameWorld.unitStats = null;
		GameWorld.triggerFlags = null;
		GameWorld.saveSlots = null;
		GameWorld.releaseDecoder();
		GameWorld.unitTable = null;
		GameWorld.sortedOrder = null;
		if (GameWorld.slotCache != null) {
			for (int i = 0; i < GameWorld.slotCache.length; i++) {
				String[] e;
				if ((e = (String[]) GameWorld.slotCache[i]) != GameWorld.savedStrings && e != null) {
					GameWorld.clearStrings(e);
					GameWorld.slotCache[i] = null;
				}
			}
			GameWorld.slotCache = null;
		}
		GameWorld.stepTable = null;
		pendingState = 13;
		GameWorld.unloadLevel();
		GameWorld.typeAStats = null;
		GameWorld.typeBStats = null;
		GameWorld.reserveTable = null;
		GameWorld.unitTemplates = null;
		GameWorld.cachedSlots = null;
		GameWorld.pathPoints = null;
		GameWorld.tileGrid = null;
		GameWorld.hudValues = null;
		GameWorld.hudShadow = null;
		GameWorld.shapeVerts = null;
		GameWorld.colorCache = null;
		GameWorld.chargeCounter = 0;
		GameWorld.panTable = null;
		GameWorld.particleState = null;
		pendingState = 13;
		GameWorld.resumeLevel();
		GameScene.releaseTables();
		GameWorld.unloadUnusedImages(13);
		GameWorld.unloadUnusedSounds(13);
		if (GameWorld.units != null) {
			for (int i = 0; i < GameWorld.units.length; i++) {
				if (GameWorld.units[i] != null) {
					GameWorld.units[i].release();
					GameWorld.units[i] = null;
				}
			}
			GameWorld.units = null;
		}
		GameWorld.tempBuffer = null;
		GameWorld.gridCache = null;
		GameWorld.imageIds = null;
		GameWorld.activeFlags = null;
		GameWorld.imageData = null;
		GameWorld.imageIndex = null;
		GameScene.releaseSprites();
		if (GameWorld.menuText != null) {
			for (int i = 0; i < GameWorld.menuText.length; i++)
				GameWorld.menuText[i] = null;
			GameWorld.menuText = null;
		}
		GameWorld.releaseAssets();
		GameScene.releaseCache();
		GameScene.releaseBuffers();
	}

	/**
	 * Runs one game tick. The result is 3 for a frame to draw (state 0, or state 2 after a level
	 * reset), 0 for a frame not drawn (state 1), and 1 or 2 when leaving (state 4). A state of 3
	 * raises the exit flags and returns 0.
	 */
	public static int runFrame() {
		int state;
		// Selects a state code that the switch at the end turns into the return value and
		// canvasFlags bits. Modes below 12 run the intro, and only modes 12 and up run the game
		// switch.
		if (!running) {
			state = 4;
		} else if (mode < 12) {
			state = GameScene.runIntro();
		} else {
			if ((GameCanvas.canvasFlags & 64) != 0)
				GameWorld.triggerWarning();
			// Game logic looks up strings in the localized table. paintFrame re-selects the table
			// it needs.
			GameScene.activeStrings = GameWorld.localizedStrings;
			switch (GameWorld.gameState) {
			case 1:
				state = 2;
				break;
			// Resets the counters (a full reset unless phase is 3), saves and restarts the level.
			// Bit 27 is raised on canvasFlags and bit 16 on flagBits, and paintFrame uses flagBits
			// bit 16 to show the loading bar. State 2 makes this tick return 3 with bit 29 set.
			case 3:
				GameWorld.resetCounters(GameWorld.phase != 3);
				GameWorld.writeSave();
				GameWorld.resetLevel(1);
				GameCanvas.canvasFlags |= 134217728;
				GameWorld.flagBits |= 16;
				state = 2;
				break;
			case 4:
				// When the back key or audio update takes the tick, the rest is skipped and state
				// stays 0.
				if (!GameWorld.handleBackKey() && !GameWorld.updateAudio()) {
					// With flagBits bit 1 set, selectedLevel works as a countdown. It drops by one
					// per tick (not in phase 3), and once it is at 0 a successful pressAction
					// re-arms it to 33. checkLoadComplete forces it to 0.
					if ((GameWorld.flagBits & 1) != 0) {
						if (GameWorld.checkLoadComplete()) {
							GameWorld.selectedLevel = 0;
						} else if (GameWorld.liveUnits == 0 && GameScene.actionLock == 0) {
							if (GameWorld.phase != 3 && GameWorld.selectedLevel > 0)
								GameWorld.selectedLevel--;
							if (GameWorld.selectedLevel <= 0 && GameScene.pressAction(true, false))
								GameWorld.selectedLevel = 33;
						}
					} else {
						// A pending target is moved into the live fields once, and pendingTargetX
						// -1 marks the slot empty again.
						if (GameWorld.pendingTargetX != -1) {
							GameWorld.pendingEvent = GameWorld.pendingTargetX;
							GameWorld.animFrame = GameWorld.pendingTargetY;
							GameWorld.queuedAction = GameWorld.moveTarget;
							GameWorld.selectedLevel = GameWorld.moveSpeed;
							GameWorld.pendingTargetX = -1;
							GameWorld.pendingTargetY = 0;
							GameWorld.moveTarget = 0;
							GameWorld.moveSpeed = 0;
						}
						GameWorld.tickCountdown();
					}
					if (!GameWorld.updateMenu()) {
						// skip holds back player control and most of the world update. Sprites are
						// still updated and collected, so the frame can be drawn.
						boolean skip = false;
						if ((GameWorld.flagBits & 1) != 0 && (GameWorld.queuedAction & 16) == 0)
							skip = true;
						// -129 clears flagBits bit 128 only.
						GameWorld.flagBits &= -129;
						// While introState is 1, the direction bits 1, 8, 2 and 4 pick unitQueue
						// entries 0 to 3, in that priority when several are held. cameraShakeTime
						// counts down, and introState becomes 2 when it runs out or a build
						// starts.
						if (GameWorld.introState == 1) {
							GameWorld.cameraShakeTime--;
							byte c = -1;
							if ((GameScene.inputBits & 1) != 0)
								c = GameWorld.unitQueue[0];
							else if ((GameScene.inputBits & 8) != 0)
								c = GameWorld.unitQueue[1];
							else if ((GameScene.inputBits & 2) != 0)
								c = GameWorld.unitQueue[2];
							else if ((GameScene.inputBits & 4) != 0)
								c = GameWorld.unitQueue[3];
							if (c != -1) {
								// typeId - 21 gives the formation type. The lane's block is 5
								// entries of 3 shorts starting at laneIndex * 15. For laneIndex 2,
								// idx takes the values 30, 33, 36, 39 and 42. The first entry with
								// that type ends the search whether or not its cost
								// formationTable[idx + 1] fits accumulatedTime.
								int t = ((com.CytaVo.Unit) GameScene.entities[c]).typeId - 21;
								int base = GameWorld.laneIndex * 5 * 3;
								for (int i = 0; i < 5; i++) {
									int idx = base + i * 3;
									if (GameWorld.formationTable[idx] == t) {
										short cd;
										if ((cd = GameWorld.formationTable[idx + 1]) <= GameWorld.accumulatedTime) {
											GameWorld.advanceBuild(7);
											GameWorld.units[0].setCharge(cd);
											GameWorld.units[0].setTypeId(t);
											GameWorld.cameraShakeTime = 0;
										}
										break;
									}
								}
							}
							if (GameWorld.cameraShakeTime <= 0)
								GameWorld.introState = 2;
						}
						if (!skip) {
							com.CytaVo.Soldier player = GameWorld.units[0];
							boolean hasDir = false;
							boolean fire = false;
							int dir = -1;
							// A paused player is forced into state 3 with angle 0 and ignores
							// input.
							if (GameWorld.isPaused) {
								player.state = 3;
								player.angle = 0;
							} else {
								// Input bit 16 is fire. Bits 2 or 8 (mask 10) set dir to
								// viewHeight and bits 1 or 4 (mask 5) set dir to 0. dir below half
								// the view height turns the angle down by timerSeed, and otherwise
								// turns it up. With fire held the turn is skipped and only the
								// introState transitions happen. With no input the angle returns
								// to targetAngle.
								if ((GameScene.inputBits & 16) != 0) {
									fire = true;
									hasDir = true;
								}
								if ((GameScene.inputBits & 10) != 0) {
									hasDir = true;
									dir = GameScene.viewHeight;
								} else if ((GameScene.inputBits & 5) != 0) {
									hasDir = true;
									dir = 0;
								}
								if (hasDir) {
									if (fire) {
										if (GameWorld.introState == -1) {
											GameWorld.advanceBuild(6);
											GameWorld.introState = 0;
										} else if (GameWorld.introState == 1 && GameScene.touchX == -1 && GameScene.touchY == -1)
											GameWorld.introState = 2;
									} else if (dir < GameScene.viewHeight >> 1)
										player.angle -= GameWorld.timerSeed;
									else
										player.angle += GameWorld.timerSeed;
								} else {
									player.angle = player.targetAngle;
								}
							}
							// The angle is wrapped every tick, so repeated turns cannot drift out
							// of range.
							player.angle = GameScene.wrapAngle(player.angle);
						}
						GameWorld.updateSprites();
						if (!skip) {
							GameWorld.updateUnitStates(3);
							GameWorld.updateUnitStates(4);
							GameWorld.blinkCounter++;
							// The shake alternates sign while its size shrinks with the remaining
							// time. Starting at shakeX 0 and shakeXTime 4, shakeX goes -4, 3, -2,
							// 1 over four ticks. The vertical shake below works the same way.
							if (GameScene.shakeXTime > 0) {
								if ((GameScene.shakeX = -GameScene.shakeX) > 0)
									GameScene.shakeX = GameScene.shakeXTime;
								else
									GameScene.shakeX = -GameScene.shakeXTime;
								GameScene.shakeXTime--;
							}
							if (GameScene.shakeYTime > 0) {
								if ((GameScene.shakeY = -GameScene.shakeY) > 0)
									GameScene.shakeY = GameScene.shakeYTime;
								else
									GameScene.shakeY = -GameScene.shakeYTime;
								GameScene.shakeYTime--;
							}
							// The camera follows the player only while the player is in state 0.
							if (GameWorld.units[0].state == 0)
								GameWorld.updateCamera(false);
							GameWorld.refreshVisibility();
							// Bits 4096 and 32768 are remembered, then they and bit 16384 are
							// cleared (-53249). absorb from each active kind-1 unit can set them
							// again. Comparing before and after finds what changed this tick:
							// losing 4096 spawns an effect at the player, and losing or gaining
							// 32768 swaps the sprite between entries 1 and 8 of the type's 9-short
							// unitStats record.
							boolean hadTest = (GameWorld.units[0].flags & 4096) != 0;
							boolean hadPick = (GameWorld.units[0].flags & 32768) != 0;
							GameWorld.units[0].flags &= -53249;
							for (int i = 1; i <= GameWorld.lastActive; i++) {
								if (GameWorld.units[i].kind == 1 && (GameWorld.units[i].flags & 1) != 0)
									GameWorld.units[0].absorb(GameWorld.units[i]);
							}
							if (hadTest && (GameWorld.units[0].flags & 4096) == 0)
								com.CytaVo.Soldier.spawnEffect(GameWorld.units[0].posX, GameWorld.units[0].posY, 4, 23, 33);
							if (hadPick && (GameWorld.units[0].flags & 32768) == 0) {
								short sid = GameWorld.unitStats[GameWorld.units[0].typeId * 9 + 1];
								GameWorld.units[0].sprite.setIndex(sid);
							} else if (!hadPick && (GameWorld.units[0].flags & 32768) != 0) {
								short sid = GameWorld.unitStats[GameWorld.units[0].typeId * 9 + 8];
								// The current frame count is (count - (2 + header * 4)) / 4, where
								// header is the little-endian short in data[0..1]. With count 50
								// and header 3 this gives (50 - 14) >> 2 = 9. The sprite is only
								// reset when that differs from the target.
								int frames = (GameWorld.units[0].sprite.count - (2 + ((short) (((GameWorld.units[0].sprite.data[1] & 0xff) << 8) + (GameWorld.units[0].sprite.data[0] & 0xff)) << 2))) >> 2;
								if (frames != sid)
									GameWorld.units[0].sprite.setIndex(sid);
							}
							// levelData holds 26 values per level, and offsets 10 and 11 of the
							// current level are passed on.
							GameWorld.scrollDebris(GameScene.levelData[26 * GameWorld.currentLevel + 10], GameScene.levelData[26 * GameWorld.currentLevel + 11]);
						}
						// Visible sprites are collected even on skipped ticks, so paintFrame
						// always has a current visibleCount and spriteOrder.
						GameWorld.collectVisible();
						GameWorld.visibleCount = GameWorld.collectSprites(GameWorld.visibleCount);
						if (!skip) {
							boolean fin = false;
							GameWorld.updateAnimations();
							switch (GameWorld.phase) {
							case 0:
								// hudHidden latches the first time the score reaches scoreGoal.
								// bonusCount is the percentage of totalDamage spent: with
								// totalDamage 200 and energy 150 it is 25. The sprite is spawned
								// 28 pixels right of the player, since positions carry 8
								// fractional bits.
								if (!GameWorld.hudHidden && GameWorld.getScore() >= GameWorld.scoreGoal) {
									GameWorld.hudHidden = true;
									GameWorld.bonusCount = ((((GameWorld.totalDamage) - (GameWorld.energy)) * 100) / GameWorld.totalDamage);
									GameWorld.spawnSprite(GameWorld.units[0].posX + 28 * 256, GameWorld.units[0].posY, 1024, 46, 4, -142, 0, 0, 0, 11, 0, 0);
								}
								if (GameWorld.units[0].state == 2) {
									GameWorld.resetBuildState(6);
								} else if (GameScene.levelData[26 * GameWorld.currentLevel + 10] + GameScene.levelData[26 * GameWorld.currentLevel + 12] >= GameScene.levelData[26 * GameWorld.currentLevel + 4]) {
									if (!GameWorld.isPaused)
										GameWorld.isPaused = true;
									if (GameWorld.units[0].posX - GameWorld.pauseTimer < GameScene.levelData[26 * GameWorld.currentLevel + 4] << 8) {
										if (GameWorld.units[0].state != 3)
											GameWorld.spawnSprite(GameScene.panelWidth >> 1 << 8, GameScene.panelHeight << 8, 1 * 1024, 5, GameScene.panelWidth >> 1 << 8, GameScene.panelHeight >> 1 << 8, 0, 6 * 256, 0, 22, 0,
													64 * 3);
									} else {
										GameWorld.chargeCounter++;
										GameWorld.elapsedTicks = GameWorld.getScore();
										GameWorld.gameState = 10;
									}
								} else {
									// The random event only fires when randomInt(0, cd * 11)
									// returns 0. For chargeCounter 0 the bound is 240 * 11 = 2640,
									// and for chargeCounter 5 it is 230 * 11 = 2530. A negative cd
									// (chargeCounter above 120) is replaced by 6.
									int cd = 240 - (GameWorld.chargeCounter << 1);
									if (cd < 0)
										cd = 6;
									if (GameScene.randomInt(0, cd * 11) == 0) {
										int type = GameScene.randomInt(0, 5);
										// A new lock only starts when none is active. cachedSlots
										// holds 3 shorts per type: lockLimit, lockTarget and a
										// camera target. Types 1 to 4 also reset units[1] and
										// place it, and type 0 does not use units[1].
										if (GameWorld.cameraLock == -1) {
											GameWorld.frameDelta = 0;
											GameWorld.lastSpriteTick = 0;
											GameWorld.cameraLock = type;
											GameWorld.lockReleased = false;
											GameWorld.lockCounter = 0;
											GameWorld.lockLimit = GameWorld.cachedSlots[type * 3];
											GameWorld.lockTarget = GameWorld.cachedSlots[type * 3 + 1];
											GameWorld.animFrame = 2;
											GameWorld.setCameraTarget(GameWorld.cachedSlots[type * 3 + 2], 2, 2);
											GameScene.shakeYTime = 4;
											GameWorld.spawnSprite(-48 * 256, (GameScene.viewHeight >> 1) + 10 << 8, 1 * 1024, 36 + GameWorld.cameraLock, GameScene.panelWidth >> 1 << 8, (GameScene.viewHeight >> 1) + 10 << 8, 0,
													6 * 256, 0, 22, 0, 0);
											GameWorld.spawnSprite(GameScene.viewWidth >> 1 << 8, (GameScene.viewHeight >> 1) - 24 << 8, 1 * 1024 * 1000, 41, 0, 0, 0, 6 * 256, 0, 11, 0, 0);
											switch (GameWorld.cameraLock) {
											case 1:
												GameWorld.queueSprite(1, 1, 0, 0, 2, 0, null, 0);
												GameWorld.units[1].initialize();
												GameWorld.units[1].cooldown = 6;
												GameWorld.units[1].speed = 3 * 256;
												break;
											case 2:
												GameWorld.queueSprite(1, 1, 0, -300, 2, 2, null, 0);
												GameWorld.units[1].initialize();
												GameWorld.units[1].cooldown = 6;
												GameWorld.units[1].speed = 3 * 256;
												GameWorld.units[1].velocity = 0;
												break;
											case 3:
												GameWorld.queueSprite(1, 1, 0, 0, 2, 3, null, 0);
												GameWorld.units[1].initialize();
												GameWorld.units[1].posX = GameWorld.units[0].posX - 16384;
												GameWorld.units[1].posY = -64 * 256;
												GameWorld.units[1].cooldown = 6;
												GameWorld.units[1].speed = 3 * 256;
												break;
											case 4:
												GameWorld.queueSprite(1, 1, 0, 512, 2, 1, null, 0);
												GameWorld.units[1].initialize();
												GameWorld.units[1].posX = GameWorld.units[0].posX - 32 * 256;
												GameWorld.units[1].posY = GameWorld.units[0].posY + 350 * 256;
												GameWorld.units[1].cooldown = 6;
												GameWorld.units[1].speed = 6 * 256;
											}
										}
									}
									if (GameWorld.cameraLock != -1) {
										// Once offset 10 plus twice offset 12 reaches offset 4,
										// beginCountdown is called, and only while the lock is not
										// yet released.
										if (GameScene.levelData[26 * GameWorld.currentLevel + 10] + (GameScene.levelData[26 * GameWorld.currentLevel + 12] << 1) >= GameScene.levelData[26 * GameWorld.currentLevel + 4] && !GameWorld.lockReleased)
											GameWorld.beginCountdown();
										// After release each type sends units[1] off its own way,
										// and type 0 just clears the countdown.
										if (GameWorld.lockReleased) {
											switch (GameWorld.cameraLock) {
											case 0:
												GameWorld.clearCountdown();
												break;
											case 1:
												GameWorld.units[1].velocity = 0;
												GameWorld.ensureHelper(false);
												break;
											case 2:
												GameWorld.units[1].posY -= 1146;
												GameWorld.units[1].velocity += 1434;
												GameWorld.ensureHelper(false);
												break;
											case 3:
												GameWorld.units[1].angle = 128 * 256;
												GameWorld.units[1].steer(GameWorld.units[1].speed, false);
												GameWorld.units[1].velocity = 1721;
												GameWorld.ensureHelper(false);
												break;
											case 4:
												GameWorld.units[1].angle = 64 * 256;
												GameWorld.units[1].steer(GameWorld.units[1].speed, false);
												GameWorld.units[1].velocity = 1721;
												GameWorld.ensureHelper(false);
											}
										} else {
											switch (GameWorld.cameraLock) {
											case 0:
												// Type 0 drains 5 energy per tick, clamped to
												// 0..totalDamage. Every 8th frame it spawns a sprite
												// whose x velocity is (r - 1000) * 28 / 100 * 2 for
												// a random r, so r = 0 gives -560.
												if ((GameWorld.energy -= 5) <= 0)
													GameWorld.energy = 0;
												else if (GameWorld.energy >= GameWorld.totalDamage)
													GameWorld.energy = GameWorld.totalDamage;
												if ((GameScene.frameCount & 7) == 0)
													GameWorld.spawnSprite(GameWorld.units[0].posX, GameWorld.units[0].posY, 1024 * 1000, 32, (GameScene.randomInt(0, 4 * 500) - 1000) * 28 / 100 << 1, -572,
															0, 0, 0, 11, 17, 0);
												break;
											case 1:
												// Speed grows with level progress: halfway through,
												// 573 * offset10 / offset4 is 286, which gives 1720.
												GameWorld.units[1].velocity = 1434 + 573 * GameScene.levelData[26 * GameWorld.currentLevel + 10] / GameScene.levelData[26 * GameWorld.currentLevel + 4];
												GameWorld.units[1].angle = 0;
												GameWorld.units[1].targetAngle = 0;
												GameWorld.units[1].posY = (71 + GameScene.levelData[26 * GameWorld.currentLevel + 11]) << 8;
												// While frameDelta is at least 0, units[1] closes on
												// a point 56 pixels behind the player by 1/14 of the
												// gap plus 256 per tick. With player x 100000 and
												// its x 30000 that step is 55664 / 14 + 256 = 4232.
												// Within 240 pixels it switches to chasing (-1), and
												// falling 168 pixels behind minFocusX starts the
												// approach again.
												if (GameWorld.frameDelta >= 0) {
													int speed = ((GameWorld.units[0].posX - 14336 - GameWorld.units[1].posX) / 14);
													speed += 256;
													if (GameWorld.units[1].posX <= GameWorld.units[0].posX - 240 * 256)
														GameWorld.units[1].posX += speed;
													else
														GameWorld.frameDelta = -1;
												} else {
													if (GameWorld.units[1].collidesWith(GameWorld.units[0], GameWorld.pauseTimer, -1, -1) && (GameScene.frameCount & 3) == 0)
														GameWorld.spawnSprite(GameWorld.units[0].posX, GameWorld.units[0].posY, 1024256, 2, 0, 0, 0, 6 * 256, 0, 11, 0, GameWorld.units[0].targetAngle >> 8);
													if (GameWorld.units[1].posX + 42 * 1024 < GameWorld.minFocusX)
														GameWorld.frameDelta = 0;
												}
												// If units[1] gets more than 84 pixels ahead of the
												// player, the build is reset with 6.
												if (GameWorld.units[0].posX + 21 * 1024 < GameWorld.units[1].posX)
													GameWorld.resetBuildState(6);
												break;
											case 2:
												// Type 2 eases units[1] a quarter of the way toward
												// half the player's y minus 4 pixels each tick, and
												// sets its x midway between the player and level
												// offset 10 plus 143 pixels.
												int v = (GameWorld.units[0].posY / 2) - 256 * 4;
												GameWorld.units[1].posY += ((v - GameWorld.units[1].posY)) >> 2;
												GameWorld.units[1].posX = (GameWorld.units[0].posX + (143 + GameScene.levelData[26 * GameWorld.currentLevel + 10] << 8)) >> 1;
												// The pull lifts the player by 1146 - g per tick,
												// with g the vertical gap in pixels capped at 573. A
												// 100 pixel gap lifts 1046 units, about 4 pixels.
												// After the counter is re-armed to 11 there are 10
												// pulling ticks, then 57 quiet ticks (0 down to -56)
												// before it re-arms.
												if (--GameWorld.frameDelta > 0) {
													int g = (GameWorld.units[0].posY - GameWorld.units[1].posY) >> 8;
													if (g > 573)
														g = 573;
													GameWorld.units[0].posY -= 1146 - g;
													if ((GameScene.frameCount & 3) == 0)
														GameWorld.spawnSprite(GameWorld.units[1].posX, GameWorld.units[1].posY + (71 << 8), -(1 * 1024 * 1000), 44, 0, -11460, 0, 0, 0, 33, 0, 0);
												} else if (GameWorld.frameDelta < -55)
													GameWorld.frameDelta = 11;
												break;
											case 3:
												// After 50 thefts counted in lastSpriteTick, type 3
												// moves to the countdown.
												if (GameWorld.lastSpriteTick >= 50) {
													GameWorld.beginCountdown();
												} else {
													if (GameWorld.units[1].posX + (GameScene.viewWidth >> 1 << 8) < GameWorld.minFocusX)
														GameWorld.frameDelta = 0;
													// frameDelta selects the mode. Below 0 is the chase
													// at a speed that grows with progress. At 0 is the
													// approach until within 67 pixels. Above 0 is the
													// pause after a hit, counting down to 0 and
													// approaching again.
													if (GameWorld.frameDelta < 0) {
														GameWorld.units[1].velocity = 1721 + 286 * GameScene.levelData[26 * GameWorld.currentLevel + 10] / GameScene.levelData[26 * GameWorld.currentLevel + 4];
													} else if (GameWorld.frameDelta == 0) {
														int speed = ((GameWorld.units[0].posX - 14336 - GameWorld.units[1].posX) / 14);
														speed += 256;
														if (GameWorld.units[1].posX <= GameWorld.units[0].posX - 67 * 256)
															GameWorld.units[1].posX += speed;
														else
															GameWorld.frameDelta = -1;
													} else {
														GameWorld.units[1].velocity = 0;
														GameWorld.frameDelta--;
													}
													GameWorld.units[1].angle = ResourceUtil.angleTo(GameWorld.units[0].posX - GameWorld.units[1].posX, GameWorld.units[0].posY - GameWorld.units[1].posY) << 8;
													GameWorld.units[1].steer(GameWorld.units[1].speed, false);
													if (GameWorld.units[1].collidesWith(GameWorld.units[0], GameWorld.pauseTimer, -1, -1)) {
														GameScene.shakeYTime = 5;
														// A hit takes up to 10 from accumulatedTime, one
														// spawned sprite each, and stops early at 0. Then
														// units[1] stands still for 33 ticks.
														if (GameWorld.accumulatedTime > 0) {
															for (int i = 0; i < 10; i++) {
																GameWorld.accumulatedTime--;
																GameWorld.lastSpriteTick++;
																GameWorld.spawnSprite(GameWorld.units[0].posX, GameWorld.units[0].posY, 1 * 1024 * 1000, 33, (GameScene.randomInt(0, 4 * 500) - 500) * 28 / 100 << 1,
																		-GameScene.randomInt(0, 4 * 500) * 28 / 100 << 1, 0, 0, 0, 11, 34, 0);
																if (GameWorld.accumulatedTime == 0)
																	break;
															}
															GameWorld.units[1].velocity = 0;
															GameWorld.frameDelta = 33;
														}
													}
												}
												break;
											case 4:
												// Type 4 is kept no further left than minFocusX and
												// homes on the player at a speed that rises with
												// stepCount and progress. Contact puts the player
												// into state 1 and deactivates it.
												if (GameWorld.units[1].posX < GameWorld.minFocusX)
													GameWorld.units[1].posX = GameWorld.minFocusX;
												GameWorld.units[1].velocity = 2007 + GameWorld.stepCount - 286 + 286 * GameScene.levelData[26 * GameWorld.currentLevel + 10] / GameScene.levelData[26 * GameWorld.currentLevel + 4];
												GameWorld.units[1].angle = ResourceUtil.angleTo(GameWorld.units[0].posX - GameWorld.units[1].posX, GameWorld.units[0].posY - GameWorld.units[1].posY) << 8;
												GameWorld.units[1].steer(GameWorld.units[1].speed, false);
												GameWorld.units[1].sprite.setSpeed(((GameWorld.units[1].targetAngle >> 8) / 8));
												GameWorld.units[1].tick();
												if (GameWorld.units[1].collidesWith(GameWorld.units[0], GameWorld.pauseTimer, -1, -1)) {
													GameWorld.units[0].state = 1;
													GameWorld.units[1].setActive(false);
													GameWorld.spawnSprite(GameWorld.units[0].posX, GameWorld.units[0].posY, -(1 * 1024 * 1000), 43, 0, 0, 0, 0, 0, 0, 0, 0);
												}
											}
										}
									}
									// Runs on every tick that has not reached the level end,
									// whether or not a lock is active.
									GameWorld.updatePlacement();
								}
								break;
							case 3:
								// Phase 3 uses a 5-short tileGrid record per stage chargeCounter
								// (0..9). offsetX keeps the highest killScore seen, so each new
								// kill total is checked once. For stage 2 with introCounter 0,
								// tileGrid[11] is compared and tileGrid[10] becomes the camera
								// target. After that introCounter is 2, so tileGrid[13] is checked
								// and tileGrid[12] picks a target only if no build is active.
								if (GameWorld.chargeCounter < 10 && !GameWorld.isPaused) {
									if (GameWorld.offsetX < GameWorld.killScore) {
										GameWorld.offsetX = GameWorld.killScore;
										if (GameWorld.killScore == GameWorld.tileGrid[GameWorld.chargeCounter * 5 + GameWorld.introCounter + 1]) {
											short qt = GameWorld.tileGrid[GameWorld.chargeCounter * 5 + GameWorld.introCounter];
											if (GameWorld.introCounter == 2) {
												if (GameWorld.activeBuildType == -1 && qt != -1)
													GameWorld.selectTarget(GameWorld.tileGrid[GameWorld.chargeCounter * 5 + 2], false);
											} else if (qt != -1)
												GameWorld.setCameraTarget(qt, 4, 1);
											GameWorld.introCounter = 2;
										}
									}
									// r is 0 to continue, 1 to finish the stage and 2 to finish
									// with a refresh. Player state 2 finishes at once.
									int r = 0;
									if (GameWorld.units[0].state == 2) {
										r = 1;
										fin = true;
									}
									// With record offset 4 at 0 the stage has no placement and
									// ends only at the level end. Otherwise updatePlacement
									// decides r, and at the level end build type 3 refreshes while
									// any other type finishes.
									if (GameWorld.tileGrid[GameWorld.chargeCounter * 5 + 4] == 0) {
										if (GameScene.levelData[26 * GameWorld.currentLevel + 10] + GameScene.levelData[26 * GameWorld.currentLevel + 12] >= GameScene.levelData[26 * GameWorld.currentLevel + 4]) {
											fin = true;
											GameWorld.pendingRefresh = true;
										}
									} else {
										r = GameWorld.updatePlacement();
										if (GameScene.levelData[26 * GameWorld.currentLevel + 10] + GameScene.levelData[26 * GameWorld.currentLevel + 12] >= GameScene.levelData[26 * GameWorld.currentLevel + 4]) {
											fin = true;
											if (GameWorld.activeBuildType == 3)
												GameWorld.pendingRefresh = true;
											else
												r = 1;
										}
									}
									if (r == 2)
										GameWorld.pendingRefresh = true;
									else if (r == 1) {
										fin = true;
									}
									// Stages 0 and 1 keep energy full, and stages below 8 put
									// introState back to -1 every tick.
									if (GameWorld.chargeCounter < 2)
										GameWorld.energy = GameWorld.totalDamage;
									if (GameWorld.chargeCounter < 8)
										GameWorld.introState = -1;
								} else {
									fin = true;
									GameWorld.pendingRefresh = true;
								}
								// On a refresh the first pass advances chargeCounter and pauses.
								// At 10 stages the counter is clamped, the player walks off, and
								// resetBuildState(14) with updateSpawnPhase closes the run. Below
								// 10 the next stage becomes the level once the player is past the
								// end. Without a refresh the build phase advances and gameState 10
								// restarts.
								if (fin) {
									GameWorld.offsetX = 0;
									if (GameWorld.pendingRefresh) {
										if (!GameWorld.isPaused) {
											GameWorld.chargeCounter++;
											GameWorld.isPaused = true;
											if (GameWorld.chargeCounter >= 10)
												GameWorld.setCameraTarget(31, 0, 1);
										}
										if (GameWorld.chargeCounter >= 10) {
											GameWorld.chargeCounter = 10;
											if (GameWorld.units[0].posX - (GameWorld.pauseTimer << 2) < GameScene.levelData[26 * GameWorld.currentLevel + 4] << 8) {
												if (GameWorld.units[0].state != 3)
													GameWorld.spawnSprite(GameScene.panelWidth >> 1 << 8, GameScene.panelHeight << 8, 1 * 1024, 5, GameScene.panelWidth >> 1 << 8, GameScene.panelHeight >> 1 << 8, 0, 6 * 256, 0, 22, 0,
															64 * 3);
											} else {
												GameWorld.resetBuildState(14);
												GameWorld.updateSpawnPhase();
											}
										} else {
											GameWorld.pendingRefresh = false;
											GameWorld.activeBuildType = -1;
											GameWorld.introCounter = 0;
											if (GameWorld.units[0].posX - GameWorld.pauseTimer < GameScene.levelData[26 * GameWorld.currentLevel + 4] << 8) {
												if (GameWorld.units[0].state != 3)
													GameWorld.spawnSprite(GameScene.panelWidth >> 1 << 8, GameScene.panelHeight << 8, 1 * 1024, 5, GameScene.panelWidth >> 1 << 8, GameScene.panelHeight >> 1 << 8, 0, 6 * 256, 0, 22, 0,
															64 * 3);
											} else {
												GameWorld.currentLevel = GameWorld.chargeCounter;
												GameWorld.elapsedTicks = GameWorld.getScore();
												GameWorld.gameState = 10;
											}
										}
									} else {
										GameWorld.advanceBuildPhase();
										GameWorld.gameState = 10;
										GameWorld.globalTick = 0;
									}
								}
							}
						}
						// Layers 0 and 1 are the side panels. flagBits bit 1 shows the left one
						// with slot 4, and otherwise the right one shows slot 16. A sprite is set
						// only when the slot differs from the panel's current typeId, so it is not
						// rebuilt on every tick.
						GameWorld.playerUnit = (com.CytaVo.Unit) GameWorld.layers[0];
						GameWorld.enemyUnit = (com.CytaVo.Unit) GameWorld.layers[1];
						GameScene.leftSlot = -1;
						GameScene.rightSlot = -1;
						if ((GameWorld.flagBits & 1) != 0) {
							GameScene.leftSlot = 4;
						} else {
							GameScene.rightSlot = 16;
						}
						GameWorld.playerUnit.setEnabled(GameScene.rightSlot != -1);
						GameWorld.enemyUnit.setEnabled(GameScene.leftSlot != -1);
						if (GameScene.leftSlot != -1 && GameScene.leftSlot != GameWorld.enemyUnit.typeId) {
							GameWorld.enemyUnit.setSprite(GameScene.leftSlot, GameWorld.imageIds);
							GameWorld.enemyUnit.updateFrame(null, 4, 0, 0, null);
						}
						if (GameScene.rightSlot != -1 && GameScene.rightSlot != GameWorld.playerUnit.typeId) {
							GameWorld.playerUnit.setSprite(GameScene.rightSlot, GameWorld.imageIds);
							GameWorld.playerUnit.updateFrame(null, 4, 0, 0, null);
						}
						GameScene.advanceScene();
						// unlockCount is reset whenever it passes 0, so state 1 (tick not drawn)
						// only comes out while it was negative. For example, -2 gives state 1, -1
						// gives state 1, and 0 gives state 0.
						if (++GameWorld.unlockCount > 0) {
							GameWorld.unlockCount = 0;
							state = 0;
							break;
						}
						state = 1;
						break;
					}
				}
				state = 0;
				break;
			// Same input and countdown handling as state 4, but the countdown re-arms to 55 and
			// can also be triggered by sceneEvent -7 or the fire bit. No player control runs, and
			// a finished spawn phase shows the score message in phase 0 or moves to state 14 in
			// phase 3.
			case 8:
				if (!GameWorld.handleBackKey() && !GameWorld.updateAudio()) {
					if ((GameWorld.flagBits & 1) != 0) {
						if (GameWorld.checkLoadComplete()) {
							GameWorld.selectedLevel = 0;
						} else if (GameWorld.liveUnits == 0) {
							if (GameWorld.phase != 3 && GameWorld.selectedLevel > 0)
								GameWorld.selectedLevel--;
							if ((GameWorld.selectedLevel <= 0 || GameScene.sceneEvent == -7 || (GameScene.inputBits & 16) != 0) && GameScene.pressAction(true, false))
								GameWorld.selectedLevel = 55;
						}
					} else {
						if (GameWorld.pendingTargetX != -1) {
							GameWorld.pendingEvent = GameWorld.pendingTargetX;
							GameWorld.animFrame = GameWorld.pendingTargetY;
							GameWorld.queuedAction = GameWorld.moveTarget;
							GameWorld.selectedLevel = GameWorld.moveSpeed;
							GameWorld.pendingTargetX = -1;
							GameWorld.pendingTargetY = 0;
						}
						GameWorld.tickCountdown();
					}
					if (!GameWorld.updateMenu()) {
						if (GameWorld.updateSpawnPhase()) {
							GameScene.activeStrings = GameWorld.localizedStrings;
							if (GameWorld.phase == 0) {
								GameScene.showMessage("~2", GameWorld.getScore(), null, 0);
								GameWorld.activateGroup(6);
							} else if (GameWorld.phase == 3) {
								GameWorld.gameState = 14;
							}
						}
						GameWorld.updateSprites();
						GameWorld.collectVisible();
						GameWorld.visibleCount = GameWorld.collectSprites(GameWorld.visibleCount);
						GameScene.advanceScene();
					}
				}
				state = 0;
				break;
			// Same as state 3 without resetting counters.
			case 10:
				GameWorld.writeSave();
				GameWorld.resetLevel(1);
				GameCanvas.canvasFlags |= 134217728;
				GameWorld.flagBits |= 16;
				state = 2;
				break;
			// State 3 makes the tick return 0 with canvasFlags bits 29, 2 and 4 raised, after
			// saving and unloading and with pendingState 2.
			case 14:
				GameWorld.resetCounters(true);
				GameWorld.writeSave();
				GameWorld.unloadLevel();
				pendingState = 2;
				GameCanvas.canvasFlags |= 134217728;
				state = 3;
				break;
			// Leaves without writing the save.
			case 15:
				GameWorld.resetCounters(true);
				GameWorld.unloadLevel();
				state = 4;
				break;
			default:
				state = 0;
			}
		}
		int renderState = state;
		// When the scene reports an input change, the saved input bits are restored for the next
		// tick.
		if (GameScene.hasInputChange())
			GameScene.inputBits = GameScene.savedInput;
		// Bit 29 is cleared every tick, so it is set only on ticks whose state was 2.
		GameCanvas.canvasFlags &= -536870913;
		switch (renderState) {
		case 2:
			GameCanvas.canvasFlags |= 536870912;
			break;
		case 3:
			// 536870918 is bit 29 together with bits 2 and 4.
			GameCanvas.canvasFlags |= 536870918;
			return 0;
		case 4:
			// Leaving raises bit 4. It returns 2 and consumes bit 128 if that was set, and returns
			// 1 otherwise.
			if (((GameCanvas.canvasFlags |= 4) & 128) != 0) {
				GameCanvas.canvasFlags &= -129;
				return 2;
			}
			return 1;
		case 1:
			return 0;
		default:
		}
		return 3;
	}

	/**
	 * Draws what runFrame left: the intro below mode 12, otherwise a loading bar or the game. Its
	 * only changes to world state are the flagBits and drawn-marker updates described below.
	 */
	public static void paintFrame(Graphics gfx) {
		if (mode < 12) {
			GameScene.paintScene(gfx);
			return;
		}
		// canvasFlags bit 64 raises flagBits 8 and 64 and runs one extra scene update. flagBits
		// bit 8 then blanks the view once and is cleared.
		if ((canvasFlags & 64) != 0) {
			GameWorld.flagBits |= 72;
			GameScene.updateScene();
		}
		GameScene.updateScene();
		if ((GameWorld.flagBits & 8) != 0) {
			GameWorld.flagBits &= -9;
			DrawUtil.setColor(gfx, 0, 0, 0);
			ResourceUtil.fillRect(gfx, 0, 0, GameScene.viewWidth, GameScene.viewHeight);
		}
		// The loading screen fills its bar in fifths of bw - 2 by startPhase. On a 240 wide panel
		// bw is 220, so startPhase 2 fills 218 * 3 / 5 = 130 pixels. Bit 16 is cleared once
		// startPhase reaches 4, the frame the bar is full. The game itself is not drawn while it
		// shows.
		if ((GameWorld.flagBits & 16) != 0) {
			int i = GameWorld.startPhase;
			GameScene.activeStrings = textBackup;
			GameScene.drawSprite(gfx, 2, GameScene.panelWidth + GameScene.measureTitle() >> 1, GameScene.panelHeight >> 1, 15, 0, 0, 3);
			int bx = GameScene.originX + 10;
			int by = GameScene.originY + GameScene.panelHeight - 3 - 10;
			int bw = GameScene.panelWidth - 20;
			DrawUtil.setColor(gfx, 255, 255, 255);
			DrawUtil.drawBorder(gfx, bx, by, bw - 1);
			DrawUtil.setColor(gfx, 59, 203, 216);
			ResourceUtil.fillRect(gfx, bx + 1, by + 1, (bw - 2) * java.lang.Math.min(i + 1, 5) / 5, 8);
			if (GameWorld.startPhase >= 4)
				GameWorld.flagBits &= -17;
			return;
		}
		GameScene.activeStrings = GameWorld.localizedStrings;
		// The world is drawn only for gameStates 4 to 8.
		if (GameWorld.gameState >= 4 && GameWorld.gameState <= 8) {
			GameScene.applyLayer(GameScene.hudLayer);
			GameScene.setAudio(GameWorld.audioManager);
			GameScene.drawBackdrop(gfx, 0, 0, GameScene.viewWidth, GameScene.viewHeight, GameWorld.colorCache[3], GameWorld.colorCache[4], 1 << 5);
			GameWorld.drawDebris(gfx);
			int vc = GameWorld.visibleCount;
			// Nine passes step ord from -1024 to 1024 by 256, and each pass draws sprites whose
			// depth spriteOrder[i][2] lies in [ord, ord + 256). The first pass also takes
			// everything lower and the last everything higher. Both particle layers go in just
			// before the 768 pass. Ids below 78 are units, ids 78 to 193 are GameWorld sprites 0
			// to 115, and higher ids are not drawn.
			for (int ord = -1024, nextOrd = -768; ord <= 1024; ord += 256, nextOrd += 256) {
				if (ord == 3 * 256) {
					GameWorld.drawParticles(gfx, -1, -1, GameWorld.colorCache[0], 4, 15);
					GameWorld.drawParticles(gfx, 1, 1, GameWorld.colorCache[1], 1, 7);
				}
				for (int i = 0; i < vc; i++) {
					if ((GameWorld.spriteOrder[i][2] >= ord || ord == -1024) && (GameWorld.spriteOrder[i][2] < nextOrd || ord == 1024)) {
						if (GameWorld.spriteOrder[i][3] < 78) {
							com.CytaVo.Soldier s = GameWorld.units[GameWorld.spriteOrder[i][3]];
							// With a null Graphics every kind-1 unit is processed regardless of
							// its flag bit 1.
							if ((gfx == null || (s.flags & 1) != 0) && s.kind == 1) {
								// Screen x is camera x plus level offset 19 plus the unit's pixel
								// x minus level offset 10, with drawOffset added in 1/256 pixel.
								// With cameraX 0, offset 19 of 10, posX 25600 (100 pixels), offset
								// 10 of 40 and no drawOffset this gives 70. Shake is added after.
								int sx = ((GameScene.cameraX + GameScene.levelData[26 * GameWorld.currentLevel + 19] + (s.posX >> 8) - GameScene.levelData[26 * GameWorld.currentLevel + 10]) * 256 + s.drawOffset) >> 8;
								int sy = ((GameScene.cameraY + GameScene.levelData[26 * GameWorld.currentLevel + 20] + (s.posY >> 8) - GameScene.levelData[26 * GameWorld.currentLevel + 11]) * 256) >> 8;
								sx += GameScene.shakeX;
								sy += GameScene.shakeY;
								// Type 4 records the cursor and converts 64 point pairs from
								// hudValues into screen space in hudShadow. Subtype 1 covers
								// entries 128 to 255. Overlay frames 996 (every other frame), 1076
								// and 1024 are drawn under the sprite when their conditions hold.
								if (s.type == 4) {
									GameWorld.cursorX = sx;
									GameWorld.cursorY = sy;
									int base = s.subtype * 32;
									base <<= 2;
									for (int j = 0; j < 64; j++) {
										GameWorld.hudShadow[base] = ((GameScene.cameraX + GameScene.levelData[26 * GameWorld.currentLevel + 19] + (GameWorld.hudValues[base] >> 8) - GameScene.levelData[26 * GameWorld.currentLevel + 10]) * 256) >> 8;
										GameWorld.hudShadow[base + 1] = ((GameScene.cameraY + GameScene.levelData[26 * GameWorld.currentLevel + 20] + (GameWorld.hudValues[base + 1] >> 8) - GameScene.levelData[26 * GameWorld.currentLevel + 11]) * 256) >> 8;
										base += 2;
									}
									s.paint(gfx);
									if (GameWorld.lastSpriteIndex > 0 && (GameScene.frameCount & 1) == 0)
										GameScene.drawImageFrame(gfx, GameScene.originX + sx, GameScene.originY + sy, 996, 0, 0, (byte[]) GameScene.imageCache[GameWorld.imageIds[1]]);
									if (GameWorld.overlayTimer > 0)
										GameScene.drawImageFrame(gfx, GameScene.originX + sx, GameScene.originY + sy, 1076, 0, 0, (byte[]) GameScene.imageCache[GameWorld.imageIds[1]]);
									if (GameWorld.selectedId == 13)
										GameScene.drawImageFrame(gfx, GameScene.originX + sx, GameScene.originY + sy, 1024, 0, 0, (byte[]) GameScene.imageCache[GameWorld.imageIds[1]]);
									s.sprite.draw(gfx, sx, sy);
								} else {
									// For subtype 1, lock type 1 fills the area left of the unit
									// and lock type 2 draws nothing. Any other lock state draws
									// the converted shape.
									if (s.subtype == 1) {
										if (GameWorld.cameraLock == 1) {
											DrawUtil.setColor(gfx, 8, 33, 100);
											if (sx > 0)
												ResourceUtil.fillRect(gfx, GameScene.originX + GameScene.cameraX, GameScene.originY + GameScene.cameraY, sx + 1, 84 * 2);
										} else if (GameWorld.cameraLock != 2) {
											int base = s.subtype * 32;
											base <<= 2;
											for (int j = 0; j < 64; j++) {
												GameWorld.hudShadow[base] = ((GameScene.cameraX + GameScene.levelData[26 * GameWorld.currentLevel + 19] + (GameWorld.hudValues[base] >> 8) - GameScene.levelData[26 * GameWorld.currentLevel + 10]) * 256) >> 8;
												GameWorld.hudShadow[base + 1] = ((GameScene.cameraY + GameScene.levelData[26 * GameWorld.currentLevel + 20] + (GameWorld.hudValues[base + 1] >> 8) - GameScene.levelData[26 * GameWorld.currentLevel + 11]) * 256) >> 8;
												base += 2;
											}
											s.paint(gfx);
										}
									}
									if (s.type != 3) {
										// A nonzero mode on a unit whose typeId is not 10 draws
										// rotated by targetAngle when even, and draws with a null
										// Graphics when odd.
										if (s.mode != 0 && s.typeId != 10) {
											if ((s.mode & 1) == 0)
												s.sprite.drawRotated(gfx, sx, sy, s.frameWidth, s.targetAngle);
											else
												s.sprite.draw(null, sx, sy);
										} else {
											s.sprite.draw(gfx, sx, sy);
										}
									} else {
										s.sprite.draw(gfx, sx, sy);
									}
								}
								// Flag 32 marks the unit as drawn this frame.
								s.flags |= 32;
							}
						} else if (GameWorld.spriteOrder[i][3] < 194) {
							GameWorld.drawSprite(gfx, GameWorld.spriteOrder[i][3] - 78);
						}
					}
				}
			}
			// Four dark rectangles leave an opening 104 pixels wide and 86 tall around the cursor,
			// shifted right by an eighth of the panel width, and frame 1030 is drawn in it.
			if (GameWorld.selectedId == 11) {
				DrawUtil.setColor(gfx, 5, 24, 99);
				ResourceUtil.fillRect(gfx, GameScene.originX + GameScene.cameraX, GameScene.originY + GameScene.cameraY, GameWorld.cursorX - 52 + GameScene.panelWidth / 8, 84 * 2);
				ResourceUtil.fillRect(gfx, GameWorld.cursorX + 52 + GameScene.panelWidth / 8, GameScene.originY + GameScene.cameraY, 143 * 2, 84 * 2);
				ResourceUtil.fillRect(gfx, GameScene.originX + GameScene.cameraX, GameScene.originY + GameScene.cameraY, 143 * 2, GameWorld.cursorY - 43 - GameScene.cameraY);
				ResourceUtil.fillRect(gfx, GameScene.originX + GameScene.cameraX, GameWorld.cursorY + 43, 143 * 2, 84 * 2);
				GameScene.drawImageFrame(gfx, GameScene.originX + GameWorld.cursorX + GameScene.panelWidth / 8, GameScene.originY + GameWorld.cursorY, 1030, 0, 0, (byte[]) GameScene.imageCache[GameWorld.imageIds[1]]);
			}
			if (GameWorld.phase == 0)
				GameWorld.drawTimer(gfx);
			GameScene.drawOverlay(gfx);
			if (GameWorld.gameState == 8)
				GameWorld.drawResults(gfx);
			// spriteDefs has 14 shorts per definition, and sprites whose entry 13 has bit 4096 are
			// drawn again here, above the world and before the HUD.
			for (int i = 0, l = GameWorld.activeSprites.length; i < l; i++) {
				if (GameWorld.activeSprites[i][0] != -1) {
					if ((GameWorld.spriteDefs[GameWorld.activeSprites[i][0] * 14 + 13] & 4096) != 0) {
						GameWorld.drawSprite(gfx, i);
					}
				}
			}
			GameWorld.drawHud(gfx);
			// Counts for build types 2 and 3 are shown divided by 11, so a stepLimit of 110 shows
			// as 10. menuStrings is active only for the ~1 message and the selection, and the
			// localized table is restored right after.
			if ((GameWorld.flagBits & 1) != 0) {
				if (GameWorld.activeBuildType != -1) {
					if (GameWorld.selectedLevel != 0 && (GameWorld.queuedAction & 1) != 0) {
						int count;
						if (GameWorld.activeBuildType == 2 || GameWorld.activeBuildType == 3)
							count = GameWorld.stepLimit / 11;
						else
							count = GameWorld.stepLimit;
						GameScene.activeStrings = GameScene.menuStrings;
						GameScene.showMessage("~1", count, null, 0);
						GameWorld.drawSelection(gfx, GameScene.panelHeight);
						GameScene.activeStrings = GameWorld.localizedStrings;
						int y = GameScene.panelHeight - 44;
						if (GameWorld.stepScript != -1) {
							GameScene.drawImageFrame(gfx, GameScene.originX + 146 + 3, GameScene.originY + y, GameWorld.typeBStats[GameWorld.stepScript * 5 + 1], 0, 0, (byte[]) GameScene.imageCache[GameWorld.imageIds[1]]);
							GameScene.drawNumber(gfx, GameWorld.scriptRepeat, 146, y, 0, -1, 3);
						}
					}
				} else if (GameWorld.cameraLock != -1) {
					if (GameWorld.selectedLevel != 0 && (GameWorld.queuedAction & 2) != 0) {
						GameScene.activeStrings = GameScene.menuStrings;
						GameScene.showMessage("~1", GameWorld.lockLimit, null, 0);
						GameWorld.drawSelection(gfx, GameScene.panelHeight);
						GameScene.activeStrings = GameWorld.localizedStrings;
					} else
						GameWorld.drawSelection(gfx, GameScene.panelHeight);
				} else
					GameWorld.drawSelection(gfx, GameScene.panelHeight);
			} else if (GameWorld.activeBuildType != -1)
				if (GameWorld.selectedLevel <= 0) {
					int y = GameScene.panelHeight - 56;
					DrawUtil.setColor(gfx, 0, 0, 0);
					ResourceUtil.fillRect(gfx, GameScene.originX + GameWorld.mapMinX, GameScene.originY + y + GameWorld.mapMinY, GameWorld.mapWidth, GameWorld.mapHeight);
					GameWorld.drawBar(gfx, GameWorld.smoothedProgress, GameWorld.stepLimit * 64, 0 + GameWorld.mapMinX, y + GameWorld.mapMinY, GameWorld.mapWidth, GameWorld.mapHeight, -256);
					GameWorld.bitReader.setFrame(7 + GameWorld.activeBuildType);
					GameWorld.bitReader.draw(gfx, 0, y);
					int v = GameWorld.smoothedProgress / 64;
					if (GameWorld.activeBuildType == 2 || GameWorld.activeBuildType == 3)
						v /= 11;
					// Drawing with a null Graphics only measures, so the first number ends 2
					// pixels before x 20. A 12 pixel wide number starts at 20 - 12 - 2 = 6, and
					// the slash and limit follow at 17 and 20.
					GameScene.drawNumber(gfx, v, 20 - GameScene.drawNumber(null, v, 0, 0, 0, -1, 3) - 2, y - 8, 0, -1, 3);
					GameScene.drawGlyph(gfx, '/', 17, y - 7, 3, true);
					v = GameWorld.stepLimit;
					if (GameWorld.activeBuildType == 2 || GameWorld.activeBuildType == 3)
						v /= 11;
					GameScene.drawNumber(gfx, v, 20, y - 8, 0, -1, 3);
					GameScene.activeStrings = GameWorld.localizedStrings;
					GameScene.drawSprite(gfx, 23, 0, y, 0, 1 << 16, 0, 3);
					GameScene.drawNumber(gfx, GameWorld.stepTimer / 11, 44, y - 17, 0, -1, 3);
				}
			GameScene.activeStrings = GameWorld.localizedStrings;
			// flagBits bit 2 replaces the side panels with sprite 49 centred.
			if ((GameWorld.flagBits & 2) != 0) {
				GameScene.drawSprite(gfx, 49, GameScene.panelWidth >> 1, GameScene.panelHeight >> 1, 15, 1 << 16, 0, 2);
			} else {
				com.CytaVo.AudioPlayer audio = GameWorld.audioManager;
				if (GameScene.leftSlot != -1) {
					// packed[0] gives the panel position in its low 16 bits, and for the left
					// panel the y in its high 16 bits less half the panel height.
					short pos = (short) GameScene.packed[0];
					int y = (GameScene.packed[0] >> 16) - (GameWorld.enemyUnit.height >> 1);
					GameWorld.enemyUnit.draw(gfx, 0, y, pos, audio);
				}
				if (GameScene.rightSlot != -1) {
					short pos = (short) GameScene.packed[0];
					int y = GameWorld.playerUnit.height >> 1;
					GameWorld.playerUnit.draw(gfx, 0, y, pos, audio);
				}
			}
			GameWorld.drawGroups(gfx);
		}
	}

	/**
	 * The two forwarders differ only in the flag passed to switchScene, true here and false in
	 * leaveState.
	 */
	public static void enterState(int id) {
		GameScene.switchScene(id, true);
	}

	public static void leaveState(int id) {
		GameScene.switchScene(id, false);
	}

	/**
	 * Clearing startPhase makes the following game-mode setLevel calls run the start sequence from
	 * phase 0 again.
	 */
	public static void resetGame() {
		GameScene.resetScene();
		pendingState = 0;
		GameWorld.startPhase = 0;
	}

	public static void setLevel(int level) {
		// A mode change clears canvasFlags bit 4 and loads the images named in that mode's 6-entry
		// rows of slotMap and laneMap. Mode 12, for example, uses entries 72 to 77. Lane images
		// load only into activeFlags slots still at -1, with the index taken as the unsigned first
		// byte of the lane's imageIndex pair.
		if (GameCanvas.mode != level) {
			GameCanvas.mode = level;
			GameCanvas.canvasFlags &= -5;
			int base = GameCanvas.mode * 6;
			for (int i = 0; i < 6; i++) {
				if (GameScene.slotMap[i + base] != -1) {
					GameWorld.loadImageIfMissing(GameScene.slotMap[i + base], GameScene.slotMap[i + base], -1);
				}
			}
			base = GameCanvas.mode * 6;
			for (int i = 0; i < 6; i++) {
				if (GameScene.laneMap[i + base] != -1) {
					byte type = GameScene.laneMap[i + base];
					if (GameWorld.activeFlags[type] == -1)
						GameWorld.activeFlags[type] = GameScene.loadImage(((int) GameWorld.imageIndex[GameScene.laneMap[i + base] << 1]) & 255, -1, 0, null);
				}
			}
		}
		// Below mode 12 only the scroll and key mode are reset and canvasFlags bits 2 and 4 are
		// cleared (-7). startPhase does not advance.
		if (GameCanvas.mode < 12) {
			GameScene.setImageIds(GameWorld.imageIds);
			GameWorld.scrollOffset = 0;
			GameWorld.scrollSpeed = 0;
			GameWorld.scrollTarget = 0;
			ResourceUtil.setKeyMode(2);
			GameCanvas.canvasFlags &= -7;
			return;
		}
		// Each game-mode call runs one phase and then increments startPhase. Values past 4 match
		// no case but are still incremented.
		switch (GameWorld.startPhase) {
		case 0:
			GameWorld.startLevel();
			break;
		case 1:
			// Phase 1 clears pending moves, lock and combat state, then chooses the level.
			GameWorld.pendingTargetX = -1;
			GameWorld.pendingTargetY = 0;
			GameWorld.moveTarget = 0;
			GameWorld.moveSpeed = 0;
			GameWorld.cameraLock = -1;
			GameWorld.lockCounter = -1;
			GameWorld.lockLimit = -1;
			GameWorld.lockTarget = -1;
			GameWorld.globalTick = 0;
			GameWorld.attackStep = -1;
			GameWorld.attackBudget = -1;
			GameWorld.combatKills = 0;
			GameWorld.selectedLevel = 0;
			GameWorld.queuedAction = 0;
			GameWorld.isPaused = false;
			GameWorld.pendingRefresh = false;
			GameWorld.spawnIndex = 4;
			GameWorld.scanStep = 0;
			GameWorld.scanIndex = 0;
			switch (GameWorld.phase) {
			case 0:
				// cooldownTimer moves by a random step, is kept within 0..17 (dropping to 17 -
				// randomInt(0, 8) at 18), and is redrawn until it differs from the previous
				// menuIndex.
				do {
					GameWorld.windowStart = GameScene.randomInt(0, 4) - (GameWorld.windowStart);
					if ((GameWorld.cooldownTimer += (GameWorld.windowStart)) >= 18) {
						GameWorld.cooldownTimer = 17 - GameScene.randomInt(0, 8);
						GameWorld.windowStart = 0;
					}
					if (GameWorld.cooldownTimer <= 0) {
						GameWorld.cooldownTimer = 0;
						GameWorld.windowStart = 0;
					}
					GameWorld.windowStart--;
				} while (GameWorld.menuIndex == GameWorld.cooldownTimer);
				GameWorld.menuIndex = GameWorld.cooldownTimer;
				GameWorld.currentLevel = 0;
				break;
			case 3:
				if (GameWorld.chargeCounter >= 10)
					GameWorld.chargeCounter = 9;
				GameWorld.currentLevel = 0 + GameWorld.chargeCounter;
				GameWorld.menuIndex = 21;
			}
			// 48 is the character code of '0', so menuIndex 5 gives '5'.
			GameScene.setTitleChar(GameWorld.menuIndex + 48);
			break;
		case 2:
			// Phase 2 loads the lane's background image, the first short of its 9-short unitStats
			// record, and queues it as sprite 0.
			GameWorld.pendingEvent = GameScene.eventSeed;
			GameWorld.eventTimer = 0;
			GameWorld.animFrame = 0;
			GameWorld.eventTimer = 0;
			GameWorld.flagBits |= 64;
			short bg = GameWorld.unitStats[GameWorld.laneIndex * 9];
			GameWorld.loadImageIfMissing(bg, bg, 0);
			GameWorld.queueSprite(0, bg, 0, 0, 4, GameWorld.laneIndex, null, 0);
			GameWorld.randomizeDebris();
			break;
		case 3:
			// Phase 3 compares every later record with record a and swaps both the 12 shorts and
			// the matching tab entry, so tab stays aligned with sec. For example, (5,2,...) before
			// (3,9,...) is swapped because 3 < 5. tempBuffer and gridCache, 15 ints each, serve as
			// scratch for 12 values.
			int r = GameWorld.currentLevel;
			int[] tab = (int[]) GameScene.indexTables[r];
			short[] sec = (short[]) GameScene.keyTables[r];
			int key = 0;
			int cnt = 12 * GameScene.tableSizes[r];
			// sort the level's 12-short records by their first value, then by their second
			for (int a = 0; a < cnt - 12; a += 12, key++) {
				for (int b = a + 12, other = key + 1; b < cnt; b += 12, other++) {
					boolean swap = false;
					for (int i = 0; i < 12; i++) {
						GameWorld.tempBuffer[i] = sec[a + i];
						GameWorld.gridCache[i] = sec[b + i];
					}
					if (GameWorld.tempBuffer[0] == GameWorld.gridCache[0]) {
						if (GameWorld.tempBuffer[1] > GameWorld.gridCache[1])
							swap = true;
					} else if (GameWorld.tempBuffer[0] > GameWorld.gridCache[0])
						swap = true;
					if (swap) {
						int tmp = tab[key];
						tab[key] = tab[other];
						tab[other] = tmp;
						for (int i = 0; i < 12; i++) {
							sec[a + i] = (short) GameWorld.gridCache[i];
							sec[b + i] = (short) GameWorld.tempBuffer[i];
						}
					}
				}
			}
			// Spawn events are scanned across twice the view width.
			GameWorld.scanSpawnEvents(GameWorld.currentLevel, GameScene.viewWidth << 1);
			break;
		case 4:
			GameWorld.clearSpriteTables();
			// Phase 4 clears the shakes, starts the scene, and takes scoreGoal from saveSlots[1].
			// hudHidden starts true if elapsedTicks already meets that goal. gameState 4 hands
			// control to runFrame, and activeMode is chargeCounter % 5, so 7 gives 2.
			GameScene.shakeXTime = 0;
			GameScene.shakeYTime = 0;
			GameScene.shakeX = 0;
			GameScene.shakeY = 0;
			GameWorld.triggerWarning();
			GameScene.startScene();
			if (GameWorld.pendingEvent == -1)
				ResourceUtil.setKeyMode(2);
			GameWorld.reserveDamage = 0;
			GameWorld.carryOverDamage = 0;
			GameWorld.pendingStep = 0;
			GameWorld.offsetX = 0;
			GameWorld.offsetX = 0;
			GameWorld.scoreGoal = -2;
			GameWorld.minFocusX = 0;
			GameWorld.flagBits &= -3;
			GameWorld.scoreGoal = GameWorld.saveSlots[1];
			if (GameWorld.elapsedTicks >= GameWorld.scoreGoal)
				GameWorld.hudHidden = true;
			else
				GameWorld.hudHidden = false;
			GameWorld.gameState = 4;
			GameWorld.introCounter = 0;
			GameWorld.activeMode = GameWorld.chargeCounter % 5;
			GameWorld.updateAnimations();
			GameWorld.visibleCount = 0;
		}
		GameWorld.startPhase++;
	}
}
