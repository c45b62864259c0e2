/*
 * Runs the game's top level: loadGame allocates the shared tables, reads a saved record or picks a
 * language from the device locale, and reads the GMG settings; loadPhase then builds a level one
 * step per call; updateGame and paintGame run and draw each frame; unloadGame saves and releases
 * everything. All state lives in static fields of GameScreen and GameScreen2 and in the canvas
 * fields canvasFlags, phase and nextPhase, which these methods read and set to signal one another.
 * loadGame must run before the other methods, which assume its arrays exist, and unloadGame writes
 * the save header before it drops the buffers.
 */
package com.CytaVo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends GameCanvas2
{
	public GameCanvas(MIDlet mid) {
		super(mid);
	}
	
	/**
	 * In property mode the key is read from the application properties and lines and i are
	 * ignored. In file mode only line i is searched, and an index past the end gives null; with
	 * three lines, i = 3 returns null, which ends the URL loop below.
	 */
	private static String configValue(boolean fromJad, String[] lines, int i, String key)
	{
		if(fromJad)
			return MathTables.readSetting(null, key);
		return i < lines.length ? MathTables.readSetting(lines[i], key) : null;
	}
	
	/**
	 * The text table loaded by splitLines(0) in loadGame. drawFrame and paintGame put it into
	 * GameScreen.texts while they draw the startup and loading texts.
	 */
	private static String[] savedStrings;
	
	/**
	 * Each entry is set to null in place, so every holder of this array sees it emptied.
	 * GameScreen.texts is cleared as well when it still points here, so nothing is drawn from the
	 * emptied table.
	 */
	public static void clearSavedStrings()
	{
		if(savedStrings != null)
		{
			for(int i = 0; i < savedStrings.length; i++)
				savedStrings[i] = null;
			if(savedStrings == GameScreen.texts)
				GameScreen.texts = null;
			savedStrings = null;
		}
	}
	
	/**
	 * lastKey is copied from currentKey on every call, even when canvas bit 32 is clear and 0 is
	 * returned. A pending action is always consumed; it yields 2 only when it carries a nonzero
	 * key, and otherwise the result is 1.
	 */
	public static int handleInput()
	{
		GameScreen.lastKey = currentKey;
		
		if((canvasFlags & 32) == 0)
			return 0;
		
		if(GameScreen.actionPending)
		{
			GameScreen.actionPending = false;
			
			if(GameScreen.pendingKey != 0)
			{
				// Bit 64 makes updateGame call drawWorld and makes paintGame set screen flags
				// 0x48, whose 0x8 part clears the screen to black on the next paint.
				canvasFlags |= 8 | 64;
				
				GameScreen.resetInputState();
				
				return 2;
			}
		}
		return 1;
	}
	
	/**
	 * Draws nothing and returns 0 while canvas bit 32 is clear. Otherwise it clears to black and
	 * centres string 0 of savedStrings.
	 */
	public static int drawFrame(Graphics g)
	{
		if((canvasFlags & 32) == 0)
			return 0;
		
		Renderer.setColor(g, 0, 0, 0);
		MathTables.fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		
		String[] backTexts = GameScreen.texts;
		// The string index passed to drawWrappedText refers to savedStrings only while that table
		// is GameScreen.texts, so the caller's table is restored straight after the draw.
		GameScreen.texts = savedStrings;
		GameScreen.drawWrappedText(g, 0, GameScreen.viewWidth >> 1, GameScreen.viewHeight >> 1, 0x0f, 0, 0, 0);
		GameScreen.texts = backTexts;
		
		return 1;
	}
	
	public static void loadGame()
	{
		GameScreen.screenWidth = canvasWidth;
		GameScreen.screenHeight = canvasHeight;
		GameScreen.setViewSize(GameScreen.screenWidth, GameScreen.screenHeight);
		GameScreen.initGlyphs();
		GameScreen2.saveHeader = new int[3];
		GameScreen2.slotCount = 20;
		GameScreen2.slotCount = 20;
		GameScreen2.slotCount = 20;
		GameScreen2.slotCount = 20;
		// With slotCount 20, slotDataSize is 20 and saveBuffer holds 20 + 250 = 270 bytes;
		// saveData gets one byte per slot.
		GameScreen2.saveBuffer = new byte[(GameScreen2.slotDataSize = 1 * GameScreen2.slotCount) + 250];
		GameScreen2.saveData = new byte[GameScreen2.slotCount];
		MathTables.fillBuffer(GameScreen2.saveBuffer);
		GameScreen2.tileTypes = MathTables.loadShorts(58);
		GameScreen2.sinTable = MathTables.loadShorts(61);
		// A stored record exists. Byte 9 is kept signed and byte 10 unsigned, and bytes 11 to 14
		// form a little-endian int: 0x10, 0x27, 0, 0 gives 10000. saveHeader[1] is the best
		// distance written in updateGame, and saveHeader[2] is the player type of that run.
		if(GameScreen2.readHeader())
		{
			MathTables.fillBuffer(GameScreen2.saveBuffer);
			GameScreen2.transferSave(0, 0);
			GameScreen2.saveHeader[0] = GameScreen2.saveBuffer[9];
			GameScreen2.saveHeader[2] = GameScreen2.saveBuffer[10] & 0xff;
			GameScreen2.saveHeader[1] = ((GameScreen2.saveBuffer[14] & 0xff) << 24) + 
			((GameScreen2.saveBuffer[13] & 0xff) << 16) + ((GameScreen2.saveBuffer[12] & 0xff) << 8) +
			(GameScreen2.saveBuffer[11] & 0xff);
		}
		else
		{
			// With no record the buffer is zeroed, the language comes from the locale, and
			// resetSaveState sets up fresh data.
			for(int i = 0; i < GameScreen2.saveBuffer.length; i++)
				GameScreen2.saveBuffer[i] = 0;
			{
				// A device that reports no locale gets an empty string, which matches nothing and
				// leaves language 0.
				String locale = System.getProperty("microedition.locale");
				if(locale == null)
					locale = "";
				locale = locale.replace('-', '_');
				
				// Exact matches only, a hyphen read as an underscore; any other locale, such as
				// fr_BE, gets language 0. Spanish is 3 and Italian 4.
				if(locale.equals("fr") || locale.equals("fr_FR") || locale.equals("fr_CA"))
					GameScreen2.language = 1;
				else if(locale.equals("de") || locale.equals("de_DE"))
					GameScreen2.language = 2;
				else if(locale.equals("it") || locale.equals("it_IT"))
					GameScreen2.language = 4;
				else if(locale.equals("es") || locale.equals("es_ES"))
					GameScreen2.language = 3;
				else
					GameScreen2.language = 0;
			}
			
			GameScreen2.saveVersion = 0;
			
			GameScreen2.resetSaveState();
		}
		{
			// Up to four GMG URLs are stored here; an entry stays null when its URL was missing or
			// empty.
			GameScreen2.pauseTexts = new String[4];
			GameScreen2.menuLines = null;
			
			String gmgModes = null;
			String[] lines = null;
			
			boolean fromJad = false;
			boolean fromFile = false;
			boolean hasUrl = false;
			// on is set only when GMG-Modes is exactly "On". gameMode is derived from on and
			// hasUrl at the end of this block.
			boolean on = false;
			
			GameScreen2.optionCount = 0;
			GameScreen2.selectedOption = 0;
			
			// GMG settings come from the application properties or from GMG/gmg.txt
			if((gmgModes = MathTables.readSetting(null, "GMG-Modes")) != null)
				fromJad = true;
			else
			{
				byte[] ba = (byte[])MathTables.loadFile("GMG/gmg.txt", 4);
				if(ba != null)
				{
					String s;
					
					try {
						// ISO-8859-1 maps each byte to one char. If that encoding is unavailable,
						// the platform default is used.
						s = new String(ba, "ISO-8859-1");
					} catch(Exception e) {
						s = new String(ba);
					}
					
					if((lines = MathTables.split(s, "\n")) != null &&
							lines.length > 0)
					{
						if((gmgModes = MathTables.readSetting(lines[0], "GMG-Modes")) != null)
							fromFile = true;
					}
				}
			}
			// gmgModes is non-null on both paths into this block.
			if(fromJad || fromFile)
			{
				int m = 0;
				
				if(gmgModes.equals("On"))
				{
					on = true;
					
					String url = configValue(fromJad, lines, 1, "GMG-URL");
					
					do
					{
						if(url == null)
							break;
						
						if(url.length() > 0)
						{
							hasUrl = true;
							
							if(!url.startsWith("http://"))
								GameScreen2.pauseTexts[m] = "http://"+url;
							else
								GameScreen2.pauseTexts[m] = url;
							
							GameScreen2.optionCount++;
						}
						
						m++;
						url = configValue(fromJad, lines, m + 1,
								"GMG-URL"+ String.valueOf(m));
					} while(m < GameScreen2.pauseTexts.length);
				}
				
				String color;
				
				// In file mode, both colour keys are looked up in line m + 1, the line after the
				// last URL line visited.
				if((color = configValue(fromJad, lines, m + 1,
						"GMG-BGCOLOR-DEFAULT")) != null)
				{
					// The value is parsed as a long and then cast, so eight hex digits fit:
					// "FF000000" becomes 4278190080 and then the int 0xff000000.
					try {
						// A value that is not hex is ignored and gmgColorDefault keeps its previous
						// value. A missing key gives 0xff000000.
						GameScreen2.gmgColorDefault = (int) Long.parseLong(color.toUpperCase(), 16);
					} catch(Exception e) {
					}
				} else
					GameScreen2.gmgColorDefault = 0xff000000;
				
				if((color = configValue(fromJad, lines, m + 1,
						"GMG-BGCOLOR-OPERATOR")) != null)
				{
					try {
						GameScreen2.gmgColorOperator = (int) Long.parseLong(color.toUpperCase(), 16);
					} catch(Exception e) {
					}
				} else
					GameScreen2.gmgColorOperator = 0xff000000;
				
				// The split lines are not needed after this, so their references are dropped.
				if(lines != null)
					for(int i = 0; i < lines.length;i++)
						lines[i] = null;
			}
			// Mode 0 when GMG is not "On" or there is no configuration, 2 when at least one
			// non-empty URL was read, and 1 when it is "On" with no URL.
			if(!on)
				GameScreen2.gameMode = 0;
			else if(hasUrl)
				GameScreen2.gameMode = 2;
			else
				GameScreen2.gameMode = 1;
		}
		GameScreen2.bannerFlags = 0;
		
		// Bit 2 of bannerFlags records that the image GMG/o.png is present.
		if(MathTables.fileExists("GMG/o.png"))
			GameScreen2.bannerFlags |= 2;
		
		GameScreen2.selectedOption = 0;
		// After splitLines(0), the table left in GameScreen.texts is kept as savedStrings for the
		// loading screens.
		GameScreen.splitLines(0);
		savedStrings = GameScreen.texts;
		GameScreen.allocResources();
		GameScreen.clearLevelData();
		GameScreen2.imageIndex = MathTables.loadBytes(48);
		GameScreen2.imageAltIndex = MathTables.loadBytes(49);
		GameScreen2.slotIds = new int[1];
		GameScreen2.pathPoints = new int[15];
		GameScreen2.pathCounts = new int[15];
		GameScreen2.imageIds = new int[7];
		// Slot 0 is the player throughout updateGame and paintGame. In the draw list, ids below 78
		// name these sprites and ids from 78 up name decorations.
		GameScreen2.sprites = new FlightActor[78];
		for(int i = 0; i < 78; i++)
			GameScreen2.sprites[i] = new FlightActor();
		// -1 marks an empty image or slot id; loadPhase loads a font slot only while its id is
		// still -1.
		for(int i = 0; i < GameScreen2.imageIds.length; i++)
			GameScreen2.imageIds[i] = -1;
		for(int i = 0; i < GameScreen2.slotIds.length; i++)
			GameScreen2.slotIds[i] = -1;
		for(int i = 0; i < GameScreen2.pathPoints.length; i++)
			GameScreen2.pathPoints[i] = 0;
		for(int i = 0; i < GameScreen2.pathCounts.length; i++)
			GameScreen2.pathCounts[i] = 0;
		GameScreen.setScriptData(MathTables.loadData(65));
		GameScreen.initLevelTables();
		GameScreen2.spriteTable = MathTables.loadShorts(60);
		GameScreen2.stats = MathTables.loadShorts(63);
		GameScreen2.powerUpTable = MathTables.loadShorts(43);
		GameScreen2.effectTable = MathTables.loadShorts(55);
		GameScreen2.pathTable = MathTables.loadData(56);
		GameScreen2.waveTotals = new int[192];
		GameScreen2.waveCounts = new int[192];
		// Six values for each of 296 entries, 1776 ints in all.
		GameScreen2.particlePos = new int[296 * 6];
		GameScreen2.pathCurrent = new int[5];
		GameScreen2.resetLevelState(true);
		GameScreen2.waveState = new int[17 * 7];
		GameScreen2.waveOrder = new int[7][2];
		GameScreen2.waveTexts = new Object[7];
		GameScreen2.visibleWaves = 0;
		GameScreen2.liveWaves = 0;
		
		GameScreen2.waveData = MathTables.loadShorts(62);
		
	}
	
	/**
	 * writeHeader runs first, while the save buffers still exist; the rest only drops references
	 * or asks the owning classes to release their data.
	 */
	public static void unloadGame()
	{
		GameScreen2.writeHeader();
		GameScreen2.saveData = null;
		GameScreen2.saveBuffer = null;
		GameScreen2.tileTypes = null;
		GameScreen2.sinTable = null;
		GameScreen2.saveHeader = null;
		GameScreen2.releaseResources();
		GameScreen2.waveState = null;
		GameScreen2.waveOrder = null;
		
		if(GameScreen2.waveTexts != null)
		{
			for(int i = 0; i < GameScreen2.waveTexts.length; i++)
			{
				String[] str = (String[])GameScreen2.waveTexts[i];
				// savedTexts is shared and is skipped, so it is not cleared here. Only other
				// string tables are emptied and released.
				if(str != GameScreen2.savedTexts)
					if(str != null)
					{
						GameScreen2.clearStrings(str);
						GameScreen2.waveTexts[i] = null;
					}
			}
			GameScreen2.waveTexts = null;
		}
		
		GameScreen2.waveData = null;
		nextPhase = 11;
		GameScreen2.unloadLevel();
		GameScreen2.stats = null;
		GameScreen2.powerUpTable = null;
		GameScreen2.spriteTable = null;
		GameScreen2.effectTable = null;
		GameScreen2.pathTable = null;
		GameScreen2.waveTotals = null;
		GameScreen2.waveCounts = null;
		GameScreen2.particlePos = null;
		GameScreen2.pathCurrent = null;
		GameScreen2.levelsCompleted = 0;
		nextPhase = 11;
		
		GameScreen2.refreshScreen();
		GameScreen.releaseLevelTables();
		GameScreen2.unloadImages(11);
		GameScreen2.unloadFrames(11);
		
		// Each sprite is paused before its reference is dropped.
		if(GameScreen2.sprites != null)
		{
			for(int i = 0; i < GameScreen2.sprites.length; i++)
				if(GameScreen2.sprites[i] != null)
				{
					GameScreen2.sprites[i].pause();
					GameScreen2.sprites[i] = null;
				}
			GameScreen2.sprites = null;
		}
		GameScreen2.pathPoints = null;
		GameScreen2.pathCounts = null;
		GameScreen2.imageIds = null;
		GameScreen2.slotIds = null;
		GameScreen2.imageIndex = null;
		GameScreen2.imageAltIndex = null;
		GameScreen.clearScriptData();
		if(GameScreen2.pauseTexts != null)
		{
			for(int i = 0; i < GameScreen2.pauseTexts.length; i++)
				GameScreen2.pauseTexts[i] = null;
			GameScreen2.pauseTexts = null;
		}
		GameScreen2.freeImages();
		GameScreen.freeResources();
		GameScreen.freeGlyphs();
	}
	
	/**
	 * While phase is below 10, the work goes to GameScreen.updateGame. From phase 10 on,
	 * levelStage picks the action and sets an internal code, which the final switch maps to a
	 * return value and canvas flags. Internal 2 returns 3 and sets bit 0x20000000. Internal 3
	 * returns 0 and sets 0x20000006. Internal 1 returns 0. Internal 4 returns 2 or 1. Any other
	 * code returns 3.
	 */
	public static int updateGame()
	{
		int output = 0;
		
		if(!running)
			output = 4;
		else if(phase < 10)
			output = GameScreen.updateGame();
		else
		{
		if((canvasFlags & 64) != 0)
			GameScreen2.drawWorld();
		
		// The level's string table is active for all stage handling below.
		GameScreen.texts = GameScreen2.levelText;
		
		switch(GameScreen2.levelStage)
		{
		case 8:
			break;
		// Leaving the level: reset, save the header, unload, and set nextPhase 2. Internal code 3
		// sets canvas bits 2 and 4 through the final switch.
		case 14:
			GameScreen2.resetLevelState(true);
			GameScreen2.writeHeader();
			GameScreen2.unloadLevel();
			nextPhase = 2;
			canvasFlags |= 134217728;
			output = 3;
			break;
		// The level restarts. Screen flag 0x10 makes paintGame show the loading text and progress
		// bar while loadPhase rebuilds the level.
		case 10:
			GameScreen2.writeHeader();
			GameScreen2.restartLevel(1);
			canvasFlags |= 134217728;
			GameScreen2.screenFlags |= 0x10;
			output = 2;
			break;
		case 3:
			// Same as stage 10, except the level state is reset with true only when hitFlags is
			// not 3.
			GameScreen2.resetLevelState(
					GameScreen2.hitFlags != 3);
			GameScreen2.writeHeader();
			GameScreen2.restartLevel(1);
			canvasFlags |= 134217728;
			GameScreen2.screenFlags |= 0x10;
			output = 2;
			break;
		case 1:
			output = 2;
			break;
		case 4:
			{
				boolean dialog = false;
				
				// The pending key is consumed. Inside a dialog, key code -6 reaches
				// handleDialogKey as 0.
				if(GameScreen.actionPending)
				{
					GameScreen.actionPending = false;
					GameScreen.keyState = GameScreen.keyMask;
					int key = GameScreen.pendingKey;
					if((GameScreen2.screenFlags & 1) != 0)
					{
						GameScreen.handleDialogKey(key == -6? 0 : key);
					}
					else if(key == -6 && (GameScreen2.levelStage == 4 || GameScreen2.levelStage == 8))
					{
						// The first -6 press sets dialog, which skips the rest of this frame. With
						// live waves it sets repeatMode and pendingAction, and when lastWave is 2
						// it also moves to stage 14. With no live waves it spawns wave 1 and sets
						// screen bit 2. A later press with bit 2 set, and live waves, hides the
						// waves and lets the frame go on.
						if((GameScreen2.screenFlags & 2) == 0)
						{
							dialog = true;
							
							if(GameScreen2.liveWaves > 0)
					        {
					          switch(GameScreen2.lastWave)
					          {
					            case 2:
					              GameScreen2.levelStage = 14;
					              GameScreen2.repeatMode = 2;
					              GameScreen2.pendingAction = 1;
					              GameScreen2.waveVisible = false;
					              break;
					              
					            default:
					              GameScreen2.repeatMode = 2;
					              GameScreen2.pendingAction = 1;
					              break;
					          }
					        } else {
					          GameScreen2.spawnWave(1);
					          GameScreen2.screenFlags |= 0x2;
					        }
						} else {
							if(GameScreen2.liveWaves > 0){
								GameScreen2.repeatMode = 2;
						        GameScreen2.pendingAction = 1;
						        GameScreen2.waveVisible = false;
							}
						}
					}
				}
				
				if(!dialog)
				{
					for(int i = 0; i < GameScreen2.unitList.length; i++)
						GameScreen2.unitList[i].update();
					
					boolean actionSkip = false;
					
					// While bit 0x20 is set and Actor2.isFinished() returns true, the rest of the
					// frame is skipped. The first false result clears the bit.
					if((GameScreen2.screenFlags & 0x20) != 0)
					{
						if(Actor2.isFinished())
							actionSkip = true;
						else
							GameScreen2.screenFlags &= ~0x20;
					}
					if(!actionSkip)
					{
						if((GameScreen2.screenFlags & 1) != 0)
						{
							boolean dialogDone = false;
							
							// When the dialog finishes, the camera is reset and dragX becomes -1,
							// so no queued dialog restarts. Text state 31 is moved on to 32.
							if(GameScreen.updateDialogState())
							{
								GameScreen2.resetCamera();
								GameScreen2.dragX = -1;
								dialogDone = true;
							}
							else if(GameScreen.textState == 31)
								GameScreen.textState = 32;
							
							if(dialogDone)
								GameScreen2.menuDelay = 0;
							else if(GameScreen2.liveWaves == 0)
							{
								if(GameScreen.textWrapFlag == 0)
								{
									// menuDelay counts down once per frame, except when hitFlags
									// is 3. When it reaches 0 and handleMenuInput returns true, it
									// is reloaded with 33, so menu input is taken again only after
									// another 33 frames.
									if(GameScreen2.hitFlags != 3)
										if(GameScreen2.menuDelay > 0)
											GameScreen2.menuDelay--;
									if(GameScreen2.menuDelay <= 0)
									{
										if(GameScreen.handleMenuInput(true, false))
										{
											GameScreen2.menuDelay = 33;
										}
									}
								}
							}
						}
						else
						{
							// A queued dialog is moved into dragX. dragY then counts down one per
							// frame, and at 0 startDialog runs and screen bit 1 marks the dialog
							// as showing.
							if(GameScreen2.pendingDialog != -1)
							{
								GameScreen2.dragX = GameScreen2.pendingDialog;
								GameScreen2.dialogStep = 0;
								GameScreen2.dialogFlags = GameScreen2.pendingDialogFlags;
								GameScreen2.menuDelay = GameScreen2.pendingMenuDelay;
								GameScreen2.pendingDialog = -1;
								GameScreen2.pendingDialogArg = 0;
								GameScreen2.pendingDialogFlags = 0;
								GameScreen2.pendingMenuDelay = 0;
							}
							if(GameScreen2.dragX != -1)
							{
								if(--GameScreen2.dragY <= 0)
								{
									GameScreen2.dragY = 0;
									GameScreen.startDialog(GameScreen2.dragX);
									GameScreen2.screenFlags |= 0x1;
								}
							}
						}
						
						// A true result means the pending key was used to pick an actor, so the
						// key and the current selection are both cleared.
						if(GameScreen.selectNextActor(
								GameScreen.pendingKey))
						{
							GameScreen.pendingKey = 0;
							GameScreen.selectedActor = -1;
						}
						GameScreen.assignSlots();
						
						if(GameScreen2.liveWaves != 0)
						{
							int selected = GameScreen.lastSelectedActor;
							GameScreen.handleActorAction(selected);
							// A nonzero result from updateWaves skips the rest of this frame and
							// resets any selection.
							if(GameScreen2.updateWaves() != 0)
							{
								actionSkip = true;
								if(selected != -1)
									GameScreen.resetSelection();
							}
						}
						else if((GameScreen2.screenFlags & 2) != 0)
						{
							// -3 is ~2, so screen bit 2 is cleared once no waves are live.
							GameScreen2.screenFlags &= -3;
						}
						if(!actionSkip)
						{
							// litePlayer is set while a dialog shows without dialog flag 0x10. In
							// that case, player steering, layers, camera, collisions and timing
							// are skipped, but updateActors still runs.
							boolean litePlayer = false;
							if((GameScreen2.screenFlags & 1) != 0)
							{
								if((GameScreen2.dialogFlags & 0x10) == 0)
									litePlayer = true;
							}
							
							// -129 is ~0x80.
							GameScreen2.screenFlags &= -129;
							// In bounce state 1, key bits 1, 8, 2 and 4 pick activeItems 0 to 3;
							// only the first one pressed is used. bounceFrame counts down, and the
							// state moves to 2 when it runs out or an item is used.
							if(GameScreen2.bounceState == 1)
							{
								GameScreen2.bounceFrame--;
								byte slot = -1;
								
								if((GameScreen.keyState & 1) != 0)
									slot = GameScreen2.activeItems[0];
								else if((GameScreen.keyState & 8) != 0)
									slot = GameScreen2.activeItems[1];
								else if((GameScreen.keyState & 2) != 0)
									slot = GameScreen2.activeItems[2];
								else if((GameScreen.keyState & 4) != 0)
									slot = GameScreen2.activeItems[3];
								
								if(slot != -1)
								{
									// The item's pose minus 20 is matched against the first value
									// of each of five triples in tileTypes. On a match, the second
									// value, dist, must not exceed credits. For keyType 2 found at
									// g = 1, dist is tileTypes[4].
									int keyType = ((Actor2)GameScreen.actors[slot]).pose - 20;
									
									for(int g = 0; g < 5; g++)
									{
										int ch = g * 3;
										if(GameScreen2.tileTypes[0 * 15 + ch] == keyType)
										{
											short dist = GameScreen2.tileTypes[0 * 15 + ch + 1];
											if(dist <= GameScreen2.credits)
											{
												GameScreen2.recordHit(7);
												GameScreen2.sprites[0].fire(dist);
												GameScreen2.sprites[0].applyPowerUp(keyType);
												GameScreen2.bounceFrame = 0;
											}
											break;
										}
									}
								}
								
								if(GameScreen2.bounceFrame <= 0)
									GameScreen2.bounceState = 2;
							}
							if(!litePlayer)
							{
								FlightActor spr = GameScreen2.sprites[0];
								
								boolean action = false;
								boolean topBottom = false;
								int yPos = -1;
								if(GameScreen2.levelEnding)
								{
									spr.state = 3;
									spr.targetAngle = 0;
								}
								else
								{
									// Key bit 16 only uses the bounce item. Bits 2 or 8 turn by
									// +turnSpeed and bits 1 or 4 by -turnSpeed; if both groups are
									// pressed, the +turnSpeed group wins. With no key, targetAngle
									// snaps back to heading.
									if((GameScreen.keyState & 16) != 0)
									{
										topBottom = true;
										action = true;
									}
									
									if((GameScreen.keyState & 10) != 0)
									{
										action = true;
										yPos = GameScreen.screenHeight;
									}
									else if((GameScreen.keyState & 5) != 0)
									{
										action = true;
										yPos = 0;
									}
									
									if(action)
									{
										if(topBottom)
										{
											// Bounce state -1 records hit 6 and moves to state 0.
											// State 1 with nothing selected moves to state 2.
											if(GameScreen2.bounceState == -1)
											{
												GameScreen2.recordHit(6);
												GameScreen2.bounceState = 0;
											}
											else if(GameScreen2.bounceState == 1 &&
													GameScreen.selectedActor == -1
													&& GameScreen.lastSelectedActor == -1)
												GameScreen2.bounceState = 2;
										}
										else if(yPos < GameScreen.screenHeight >> 1)
											spr.targetAngle -= GameScreen2.turnSpeed;
										else
											spr.targetAngle += GameScreen2.turnSpeed;
									}
									else
										spr.targetAngle = spr.heading;
								}
								// Every branch reaches this line, so targetAngle always passes
								// through wrapU16 before updateActors.
								spr.targetAngle = GameScreen.wrapU16(spr.targetAngle);
							}
							
							GameScreen2.updateActors();
							
							if(!litePlayer)
							{
								GameScreen2.updateLayer(3);
								GameScreen2.updateLayer(4);
								GameScreen2.frameCounter++;
								if(GameScreen.frameCount > 0)
								{
									// Alternating shake: the sign flips every frame and the size
									// follows frameCount as it counts down. With shakeX 0 and
									// frameCount 3 the offsets are -3, 2, -1. paintGame adds
									// shakeX to each sprite's x and shakeY to its y.
									if((GameScreen.shakeX = -GameScreen.shakeX) > 0)
										GameScreen.shakeX = GameScreen.frameCount;
									else
										GameScreen.shakeX = -GameScreen.frameCount;
									GameScreen.frameCount--;
								}
								if(GameScreen.tickCounter > 0)
								{
									// Same alternating pattern as shakeX, driven by tickCounter.
									if((GameScreen.shakeY = -GameScreen.shakeY) > 0)
										GameScreen.shakeY = GameScreen.tickCounter;
									else
										GameScreen.shakeY = -GameScreen.tickCounter;
									GameScreen.tickCounter--;
								}
								// The camera follows only while the player is in state 0.
								if(GameScreen2.sprites[0].state == 0)
								{
									GameScreen2.cameraTargetX = GameScreen2.sprites[0].posX;
									
									// cameraMinX advances 614 per frame in 8.8 fixed point, about 2.4
									// pixels, but is never more than one view width behind the
									// player. cameraTargetX follows the player and never falls behind
									// cameraMinX, so the view only moves forward.
									int threshold =
											GameScreen2.sprites[0].posX - (GameScreen.viewWidth<<8);
									if(GameScreen2.cameraMinX < threshold)
										GameScreen2.cameraMinX = threshold;
									else
										GameScreen2.cameraMinX += 614;
									
									if(GameScreen2.cameraTargetX < GameScreen2.cameraMinX)
										GameScreen2.cameraTargetX = GameScreen2.cameraMinX;
									
									// The view's left edge is the camera x minus 3/8 of the view
									// width. With viewWidth 240 it is x - 120 + 30, which keeps
									// the player 90 pixels from the left edge and 60 pixels below
									// the layer top.
									GameScreen.moveLayer(0,
											(GameScreen2.cameraTargetX >> 8) - (GameScreen.viewWidth / 2) +
											GameScreen.viewWidth / 8,
											(GameScreen2.sprites[0].posY >> 8) - 60);
								}
								GameScreen2.updateVisibility();
								// The shield (0x1000) and beam (0x8000) bits are recorded, then
								// cleared along with 0x4000 (0xd000 in all). Only the bits that
								// updateCollision leaves set count for this frame, so comparing
								// before and after shows a shield or beam ending or starting.
								boolean wasShield = 
										(GameScreen2.sprites[0].flags & 0x1000) != 0;
								boolean wasBeam =
										(GameScreen2.sprites[0].flags & 0x8000) != 0;
								
								GameScreen2.sprites[0].flags &= ~0xd000;
								for(int i = 1; i <= GameScreen2.lastActiveSprite; i++)
									if(GameScreen2.sprites[i].active == 1 &&
											(GameScreen2.sprites[i].flags & 1) != 0)
										GameScreen2.sprites[0].updateCollision(GameScreen2.sprites[i]);
								// When the shield ends, four type 23 actors start at the player
								// with random spin and random velocities of about ±16 pixels in
								// 8.8 fixed point.
								if(wasShield && (GameScreen2.sprites[0].flags &
										0x1000) == 0)
								{
									int x = GameScreen2.sprites[0].posX;
									int y = GameScreen2.sprites[0].posY;
									int m = x;
									for(int i = 0; i < 4; i++)
										GameScreen2.addActor(m, y,
												GameScreen.randomRange(0, 1024) - 512, 23,
												GameScreen.randomRange(0, 32 * 256) - 16 * 256,
												GameScreen.randomRange(0, 32 * 256) - 16 * 256,
												0, 6 * 256, 6553, 33, 0, 0);
								}
								// When the beam ends, the player's animation is set from
								// sinTable[type * 9 + 1]; when it starts, from sinTable[type * 9 +
								// 8].
								if(wasBeam && (GameScreen2.sprites[0].flags &
										0x8000) == 0)
								{
									short dist = GameScreen2.sinTable[
									   (GameScreen2.sprites[0].type * 9) + 1];
									
									GameScreen2.sprites[0].anim.setAnimation(dist);
								}
								else if(!wasBeam && (GameScreen2.sprites[0].flags &
										0x8000) != 0)
								{
									short dist = GameScreen2.sinTable[
									  (GameScreen2.sprites[0].type * 9) + 8];
									
									Animator anim = GameScreen2.sprites[0].anim;
									
									// Only switch if the current animation differs
									if((anim.position - (2 +
											((short)(((anim.data[1] & 0xff) << 8) +
													(anim.data[0] & 0xff)) << 2)) >> 2) != dist)
										GameScreen2.sprites[0].anim.setAnimation(dist);
								}
							}
							
							// Builds the draw list in trailPoints as x, y, depth and id: first
							// each active sprite with flag 1, then each decoration in use whose
							// decorTable flag 0x1000 is clear. A decoration's depth is decorTable
							// entry 12 of its 14-value row plus its own value 3. Decorations with
							// flag 0x1000 are drawn later, on top, by paintGame.
							GameScreen2.drawCount = 0;
							for(int i = 0; i < 78; i++)
								if(GameScreen2.sprites[i].active == 1 &&
										(GameScreen2.sprites[i].flags & 1) != 0)
								{
									GameScreen2.trailPoints[GameScreen2.drawCount][0] = GameScreen2.sprites[i].posX;
									GameScreen2.trailPoints[GameScreen2.drawCount][1] = GameScreen2.sprites[i].posY;
									GameScreen2.trailPoints[GameScreen2.drawCount][2] = GameScreen2.sprites[i].depth;
									GameScreen2.trailPoints[GameScreen2.drawCount][3] = i;
									GameScreen2.drawCount++;
								}
							int count = GameScreen2.drawCount;
							for(int i = 0; i < GameScreen2.decorations.length; i++)
								if(GameScreen2.decorations[i][0] != -1 &&
									(GameScreen2.decorTable[GameScreen2.decorations[i][0] * 14 + 13] & 0x1000) == 0)
								{
									int z = GameScreen2.decorTable[GameScreen2.decorations[i][0] * 14 + 12];
									z += GameScreen2.decorations[i][3];
									GameScreen2.trailPoints[count][0] = GameScreen2.decorations[i][1];
									GameScreen2.trailPoints[count][1] = GameScreen2.decorations[i][2];
									GameScreen2.trailPoints[count][2] = z;
									GameScreen2.trailPoints[count][3] = i + 78;
									count++;
								}
							GameScreen2.drawCount = count;
							if(!litePlayer)
							{
								GameScreen2.updateTiming();
								
								// Only hitFlags 0 has level logic; any other value goes straight
								// to the empty default.
								switch(GameScreen2.hitFlags)
								{
								case 0:
									{
										// When the distance first reaches levelIndex (the saved
										// best distance, set by loadPhase), completionPercent is
										// computed and actor 46 appears 20 pixels ahead. With
										// totalCount 40 and remainingCount 10, the percentage is
										// 75.
										if(!GameScreen2.skipIntro &&
												GameScreen2.getDistance() >=
												GameScreen2.levelIndex)
										{
											GameScreen2.skipIntro = true;
											GameScreen2.completionPercent = ((GameScreen2.totalCount - GameScreen2.remainingCount) * 100) / GameScreen2.totalCount;
											GameScreen2.addActor(GameScreen2.sprites[0].posX + 20 * 256,
													GameScreen2.sprites[0].posY, 1024, 46,
													4, -102, 0, 0, 0, 11, 0, 0);
										}
										// Player state 2 spawns wave 2 and stores the distance and
										// player type when they beat the saved best.
										if(GameScreen2.sprites[0].state == 2)
										{
											GameScreen2.spawnWave(2);
											if(GameScreen2.getDistance() > GameScreen2.saveHeader[1])
											{
												GameScreen2.saveHeader[2] = GameScreen2.sprites[0].type;
												GameScreen2.saveHeader[1] = GameScreen2.getDistance();
											}
										}
										else if(GameScreen.tileData[10] + GameScreen.tileData[12] >=
												GameScreen.tileData[4])
										{
											if(!GameScreen2.levelEnding)
												GameScreen2.levelEnding = true;
											
											if(GameScreen2.sprites[0].posX - GameScreen2.startX <
													GameScreen.tileData[4] << 8)
											{
												if(GameScreen2.sprites[0].state != 3)
													GameScreen2.addActor((GameScreen.viewWidth >> 1) << 8,
															GameScreen.viewHeight << 8, 1024, 5,
															GameScreen.viewWidth >> 1 << 8,
															GameScreen.viewHeight >> 1 << 8,
															0, 6 * 256, 0, 22, 0, 48 * 4);
											}
											else
											{
												GameScreen2.levelsCompleted++;
												GameScreen2.bonusScore = GameScreen2.getDistance();
												GameScreen2.levelStage = 10;
											}
										}
										else
										{
											boolean next = false;
											boolean show = false;
											
											// challengeTimer counts down only while no dialog
											// shows. At 0, type 3 shows the reward and other types
											// go to next.
											if(GameScreen2.challengeType != -1)
											{
												if((GameScreen2.screenFlags & 1) == 0 &&
														GameScreen2.challengeTimer >= 0)
													if(--GameScreen2.challengeTimer <= 0)
													{
														if(GameScreen2.challengeType == 3)
															show = true;
														else
															next = true;
													}
												
												// Progress moves halfway to step * 64 each frame and
												// snaps when one short. For a target of 128: 64, 96,
												// 112, 120, 124, 126, 127, then 128.
												int xTarget = GameScreen2.challengeStep * 64;
												if(GameScreen2.challengeProgress + 1 == GameScreen2.challengeStep * 64)
													GameScreen2.challengeProgress = xTarget;
												else if(GameScreen2.challengeProgress != xTarget)
												{
													GameScreen2.challengeProgress = GameScreen2.challengeProgress + xTarget >> 1;
												}
												switch(GameScreen2.challengeType)
												{
												// Type 3 advances its step every frame and ends
												// through next when the shield bit is set. Other
												// types show the reward once progress / 64 reaches
												// challengeGoal.
												case 3:
													GameScreen2.challengeStep++;
													if((GameScreen2.sprites[0].flags & 0x1000)
															!= 0)
														next = true;
													break;
												default:
													if(GameScreen2.challengeProgress / 64 >= GameScreen2.challengeGoal)
														show = true;
													break;
												}
												
												// show wins over next. It applies rewardPowerUp
												// rewardCount times, and both outcomes end the
												// challenge and add a type 22 actor starting 48
												// pixels left of the view.
												if(show)
												{
													if(GameScreen2.rewardPowerUp != -1)
														for(int i = 0; i < GameScreen2.rewardCount; i++)
															GameScreen2.sprites[0].applyPowerUp(GameScreen2.rewardPowerUp);
													GameScreen2.challengeType = -1;
													GameScreen2.addActor((-(3 * 4096)),
															(GameScreen.viewHeight >> 1) << 8, 1024, 28,
															(GameScreen.viewWidth >> 1) << 8,
															(GameScreen.viewHeight >> 1) << 8,
															0, 6 * 256, 0, 22, 0, 0);
												}
												else if(next)
												{
													GameScreen2.challengeType = -1;
													GameScreen2.addActor((-(3 * 4096)),
															(GameScreen.viewHeight >> 1) << 8, 1024, 27,
															(GameScreen.viewWidth >> 1) << 8,
															(GameScreen.viewHeight >> 1) << 8,
															0, 6 * 256, 0, 22, 0, 0);
												}
											}
										}
									}
								default:
									break;
								}
							}
							// unitList 0 is the player unit and 1 the enemy unit. During a dialog
							// only the enemy unit shows, with pose 2; otherwise only the player
							// unit shows, with pose 10. A pose is loaded only when it differs from
							// the current one.
							GameScreen2.playerUnit = (Actor2)GameScreen2.unitList[0];
							GameScreen2.enemyUnit = (Actor2)GameScreen2.unitList[1];
							
							GameScreen.focusIndexPrev = -1;
							GameScreen.focusIndex = -1;
							if((GameScreen2.screenFlags & 1) != 0)
							{
								GameScreen.focusIndexPrev = 2;
							}
							else
								GameScreen.focusIndex = 10;
							
							GameScreen2.playerUnit.setVisible(GameScreen.focusIndex != -1);
							GameScreen2.enemyUnit.setVisible(GameScreen.focusIndexPrev != -1);
							
							if(GameScreen.focusIndexPrev != -1 && 
									GameScreen.focusIndexPrev != GameScreen2.enemyUnit.pose)
							{
								GameScreen2.enemyUnit.loadPose(GameScreen.focusIndexPrev, GameScreen2.imageIds);
								GameScreen2.enemyUnit.render(null, 4, 0, 0, null);
							}
							if(GameScreen.focusIndex != -1 && 
									GameScreen.focusIndex != GameScreen2.playerUnit.pose)
							{
								GameScreen2.playerUnit.loadPose(GameScreen.focusIndex, GameScreen2.imageIds);
								GameScreen2.playerUnit.render(null, 4, 0, 0, null);
							}
							GameScreen.resetSelection();
							// With frameSkip starting at 0, the increment always passes the test,
							// so the internal code is 0 and the method returns 3; a negative
							// frameSkip gives internal 1 and a return of 0.
							if(++GameScreen2.frameSkip > 0)
							{
								GameScreen2.frameSkip = 0;
								output = 0;
							}
							else
								output = 1;
						}
						else
							output = 0;
					}
					else
						output = 0;
				}
				else
					output = 0;
			}
			break;
		case 15:
			// Stage 15 unloads the level and takes the same exit as a stopped game, internal code
			// 4.
			GameScreen2.resetLevelState(true);
			GameScreen2.unloadLevel();
			output = 4;
			break;
		}
		}
		
		// keyState is reloaded from keyMask whenever consumeKeyChange returns true, after any
		// stage has run.
		if(GameScreen.consumeKeyChange())
			GameScreen.keyState = GameScreen.keyMask;
		
		// -536870913 is ~0x20000000. The bit is cleared on every call, so it stays set only after
		// a call that set it.
		canvasFlags &= -536870913;
		
		switch(output)
		{
		case 2:
			canvasFlags |= 536870912;
			output = 3;
			break;
		case 3:
			canvasFlags |= 536870918;
			output = 0;
			break;
		case 1:
			output = 0;
			break;
		case 4:
			// Internal 4 sets canvas bit 4. If bit 0x80 was set, it is cleared and 2 is returned;
			// otherwise 1.
			if(((canvasFlags |= 4) & 0x80) != 0)
			{
				canvasFlags &= ~0x80;
				output = 2;
			}
			else
				output = 1;
			break;
		default:
			output = 3;
			break;
		}
		
		return output;
	}
	
	/**
	 * Below phase 10, drawing goes to GameScreen.renderGame. Otherwise the frame is either the
	 * loading screen (screen bit 0x10) or, for stages 4 to 8, the world, HUD, challenge bar and
	 * units.
	 */
	public static void paintGame(Graphics g)
	{
		if(phase < 10)
		{
			GameScreen.renderGame(g);
			return;
		}
		
		if((canvasFlags & 64) != 0)
		{
			// 0x8 clears the screen to black further down.
			GameScreen2.screenFlags |= 0x48;
			GameScreen.syncViewFromCamera();
		}
		
		GameScreen.syncViewFromCamera();
		
		if((GameScreen2.screenFlags & 0x8) != 0)
		{
			GameScreen2.screenFlags &= ~0x8;
			Renderer.setColor(g, 0, 0, 0);
			MathTables.fillRect(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		}
		
		// The loading screen draws string 2 of savedStrings and leaves GameScreen.texts pointing
		// at it; the other branch and updateGame set levelText again.
		if((GameScreen2.screenFlags & 0x10) != 0)
		{
			int t = GameScreen2.resumeMode;
			GameScreen.texts = savedStrings;
			int sw = GameScreen.getSpaceWidth();
			GameScreen.drawWrappedText(g, 2, GameScreen.viewWidth + sw >> 1, GameScreen.viewHeight >> 1,
					0x08 | 0x04 | 0x02 | 0x01, 0, 0, 0);
			int viewX = GameScreen.viewX;
			int viewY = GameScreen.viewY;
			
			// Loading progress bar
			final int marg = 10;
			final int boxWidth = GameScreen.viewWidth - (marg << 1);
			final int boxHeight = 8;
			final int boxX = viewX + marg;
			final int boxY = viewY + GameScreen.viewHeight - 3 - marg;
			
			Renderer.setColor(g, 0xff, 0xff, 0xff);
			Renderer.drawBorder(g, boxX, boxY, boxWidth - 1);
			Renderer.setColor(g, 0x3b, 0xcb, 0xd8);
			// The fill is (t + 1) fifths of the inner width, capped at five fifths. With viewWidth
			// 240 the inner width is 218, so step 0 fills 43 pixels and step 4 fills all 218.
			MathTables.fillRect(g, boxX + 1, boxY + 1, (boxWidth - 2) * Math.min(t + 1, 5) / 5, boxHeight);
			
			// resumeMode reaches 4 only after loadPhase has run its last step, so the loading
			// screen ends with it.
			if(GameScreen2.resumeMode >= 4)
				GameScreen2.screenFlags &= ~0x10;
		}
		else
		{
			GameScreen.texts = GameScreen2.levelText;
			
			switch(GameScreen2.levelStage)
			{
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				{
					// Both draw queues are reset before the depth passes below.
					GameScreen.resetDrawQueue(GameScreen.drawQueue);
					GameScreen.resetDrawQueue(GameScreen2.imageBank);
					
					GameScreen.drawGradientBar(g, GameScreen.screenWidth,
							GameScreen.screenHeight, GameScreen2.pathCurrent[3], GameScreen2.pathCurrent[4], 12);
					
					int num = GameScreen2.drawCount;
					int depth = -4 * 256;
					int nextDepth = -3 * 256;
					int obstacleDepth = 3 * 256;
					
					// Draw entries in depth bands, back to front
					while(depth <= 4 * 256)
					{
						if(depth == obstacleDepth)
						{
							GameScreen2.drawParticles(g, GameScreen2.pathCurrent[2]);
						}
						FlightActor s;
						
						// There are nine passes, from -1024 to 1024 in steps of 256. The first
						// takes every depth below -768 and the last every depth from 1024 up, so
						// no entry is missed; particles are drawn at the start of the 768 pass.
						for(int i = 0; i < num; i++)
							if(
							(GameScreen2.trailPoints[i][2] >= depth || depth == -4 * 256) &&
							(GameScreen2.trailPoints[i][2] < nextDepth || depth == 4 * 256))
								{
									if(GameScreen2.trailPoints[i][3] < 78)
									{
										s = GameScreen2.sprites[GameScreen2.trailPoints[i][3]];
										// World x in 8.8 is turned into pixels, shifted back up so
										// drawOffset adds a fraction, then shifted down. For posX
										// 25600, tileData[10] 40, drawOffset 128, and offsetX plus
										// tileData[19] 0, the result is (60 << 8 + 128) >> 8 = 60,
										// plus shakeX.
										int x = GameScreen.offsetX + GameScreen.tileData[19] +
												(s.posX >> 8) - GameScreen.tileData[10] << 8;
										x = (x + s.drawOffset) >> 8;
										x += GameScreen.shakeX;
										int y = GameScreen.offsetY + GameScreen.tileData[20] +
												(s.posY >> 8) - GameScreen.tileData[11] << 8;
										y = y >> 8;
										y += GameScreen.shakeY;
										
										if((g == null || (s.flags & 1) != 0) && s.active == 1)
										{
											if(s.kind == 4)
											{
												GameScreen2.playerScreenX = x;
												GameScreen2.playerScreenY = y;
												// The first loop turns 48 x,y pairs at index * 96
												// from waveTotals world positions into screen pixels
												// in waveCounts. The second loop draws white lines
												// from each of the first 24 pairs to the pair two
												// places after it.
												int base = s.index * (8 * 3) << 2;
												for(int a = 0; a < 8 * 6;
														a++, base += 2)
												{
													GameScreen2.waveCounts[base] = GameScreen.offsetX + GameScreen.tileData[19] +
															(GameScreen2.waveTotals[base] >> 8) - GameScreen.tileData[10] << 8;
													GameScreen2.waveCounts[base + 1] = GameScreen.offsetY + GameScreen.tileData[20] +
															(GameScreen2.waveTotals[base + 1] >> 8) - GameScreen.tileData[11] << 8;
													GameScreen2.waveCounts[base] = (GameScreen2.waveCounts[base] >> 8);
													GameScreen2.waveCounts[base + 1] = (GameScreen2.waveCounts[base + 1] >> 8);
												}
												base = s.index * (8 * 3) << 2;
												for(int a = 0; a < 8 * 6;
														a += 1 << 1, base += 2)
												{
													Renderer.setColor(g, 0xff, 0xff, 0xff);
													g.drawLine(GameScreen2.waveCounts[base],
															GameScreen2.waveCounts[base + 1],
															GameScreen2.waveCounts[base + (1 << 2)],
															GameScreen2.waveCounts[base + (1 << 2) + 1]);
												}
												// Overlay frames 115, 157 and 143 come from the
												// image resource in imageIds[3]. The frame-115
												// overlay is drawn only while lastKey bit 1 is
												// clear.
												if(GameScreen2.shieldTime > 0 && (GameScreen.lastKey & 1) == 0)
													GameScreen.drawSprite(g, GameScreen.viewX + x, GameScreen.viewY + y,
														115, 0, 0, (byte[])GameScreen.resources[GameScreen2.imageIds[3]]);
												if(GameScreen2.boostTime > 0)
													GameScreen.drawSprite(g, GameScreen.viewX + x, GameScreen.viewY + y,
														157, 0, 0, (byte[])GameScreen.resources[GameScreen2.imageIds[3]]);
												if(GameScreen2.lastIndex == 13)
													GameScreen.drawSprite(g, GameScreen.viewX + x, GameScreen.viewY + y,
														143, 0, 0, (byte[])GameScreen.resources[GameScreen2.imageIds[3]]);
												s.anim.draw(g, x, y);
											}
											else if(s.kind == 3)
											{
												// Kind 3 type 12 is drawn as two filled circles, of
												// radius 12 and then 10, instead of an animation.
												if(s.kind == 3 && s.type == 12) {
													{
														GameScreen.fillCircle(g, x, y, 12, 12, 0xff000000);
														GameScreen.fillCircle(g, x, y, 10, 10, 0xfffffe0b);
													}
												} else
													s.anim.draw(g, x, y);
											}
											else
											{
												// Sprites with tilt, except type 6, are drawn
												// rotated by tiltAngle and heading.
												if(s.tilt != 0 && s.type != 6)
													s.anim.drawRotated(g, x, y, s.tiltAngle, s.heading);
												else
												{
													s.anim.draw(g, x, y);
												}
											}
											// Flag 0x20 marks each sprite drawn this frame.
											s.flags |= 0x20;
										}
									}
									else if(GameScreen2.trailPoints[i][3] < 1 * 15 + 78)
										GameScreen2.drawActor(g, GameScreen2.trailPoints[i][3] - 78);
								}
						depth += 256;
						nextDepth += 256;
					}
				}
				
				if(GameScreen2.hitFlags == 0)
					GameScreen2.drawScoreBoard(g);
				
				GameScreen.paintLayout(g);
				
				{
					// Decorations with decorTable flag 0x1000 were left out of the depth list and
					// are drawn here, after the layout.
					int num = GameScreen2.decorations.length;
					for(int i = 0; i < num; i++)
						if(GameScreen2.decorations[i][0] != -1 &&
								(GameScreen2.decorTable[GameScreen2.decorations[i][0] * 14 + 13] & 0x1000) != 0)
							GameScreen2.drawActor(g, i);
				}
				
				GameScreen2.drawHud(g);
				
				if((GameScreen2.screenFlags & 1) != 0)
				{
					if(GameScreen2.challengeType != -1)
					{
						// With dialog flag 1 and a nonzero menuDelay, the goal (divided by 11 for
						// types 2 and 3) is put into the backup string table through
						// findString("~1", ...) before drawOverlay. The reward icon is drawn at x
						// 105 and its count at x 103.
						if(GameScreen2.menuDelay != 0 && (GameScreen2.dialogFlags & 1) != 0)
						{
							int iw;
							
							if(GameScreen2.challengeType == 2 ||
									GameScreen2.challengeType == 3)
							{
								iw = GameScreen2.challengeGoal / 11;
							}
							else
								iw = GameScreen2.challengeGoal;
							
							GameScreen.texts = GameScreen.textBackupStrings;
							GameScreen.findString("~1", iw, null, 0);
							GameScreen2.drawOverlay(g, GameScreen.viewHeight);
							
							GameScreen.texts = GameScreen2.levelText;
							int y = GameScreen.viewHeight - 32;
							if(GameScreen2.rewardPowerUp != -1)
							{
								int xOffset = 103 + 2;
								GameScreen.drawSprite(g, GameScreen.viewX + xOffset, GameScreen.viewY + y,
										GameScreen2.powerUpTable[GameScreen2.rewardPowerUp * 5 + 1],
										0, 0, (byte[])GameScreen.resources[GameScreen2.imageIds[3]]);
								GameScreen.drawNumber(g, GameScreen2.rewardCount, 103, y,
										0, -1);
							}
						}
					}
					else
						GameScreen2.drawOverlay(g, GameScreen.viewHeight);
				}
				else
				{
					// Without a dialog, the bar shows once menuDelay is used up. Progress is
					// counted in 64ths, so the bar's maximum is challengeGoal * 64, and the frame
					// is 8 plus challengeType - 1.
					if(GameScreen2.challengeType != -1 && GameScreen2.menuDelay <= 0)
					{
						int x = 0;
						
						int y = GameScreen.viewHeight - 40;
						Renderer.setColor(g, 0, 0, 0);
						MathTables.fillRect(g, GameScreen.viewX + GameScreen2.boundsLeft, GameScreen.viewY + y + GameScreen2.boundsTop,
								GameScreen2.boundsWidth, GameScreen2.boundsHeight);
						GameScreen2.drawBar(g, GameScreen2.challengeProgress, GameScreen2.challengeGoal * 64, x + GameScreen2.boundsLeft, y + GameScreen2.boundsTop,
								GameScreen2.boundsWidth, GameScreen2.boundsHeight,
								-256);
						GameScreen2.stageObjects.setFrame((1 << 3) + (GameScreen2.challengeType - 1));
						GameScreen2.stageObjects.draw(g, x, y);
						
						{
							// Types 2 and 3 show their values divided by 11. The current value
							// ends one pixel left of x 13, the slash is at x 12, and the goal
							// starts at x 14.
							int display = GameScreen2.challengeProgress / 64;
							if(GameScreen2.challengeType == 2 ||
									GameScreen2.challengeType == 3)
								display /= 11;
							
							// Right-align the current value before the slash
							int sw = GameScreen.drawNumber(null, display, 0, 0, 0, -1);
							GameScreen.drawNumber(g, display, 14 - sw - 1, y - 6, 0, -1);
						}
						
						GameScreen.drawGlyph(g, '/', 12, y - 5, 0, true);
						
						{
							int display = GameScreen2.challengeGoal;
							if(GameScreen2.challengeType == 2 ||
									GameScreen2.challengeType == 3)
								display /= 11;
							
							GameScreen.drawNumber(g, display, 14, y - 6, 0, -1);
						}
						GameScreen.texts = GameScreen2.levelText;
						GameScreen.drawWrappedText(g, 23, 0, y, 0, 0x00010000, 0, 0);
						// The timer is shown divided by 11; 220 shows as 20.
						GameScreen.drawNumber(g, GameScreen2.challengeTimer / 11,
								32, y - 12, 0, -1);
					}
				}
				
				GameScreen.texts = GameScreen2.levelText;
				
				// Screen bit 2, set by the first -6 press, shows text 49 in the centre instead of
				// the units.
				if((GameScreen2.screenFlags & 2) != 0)
				{
					GameScreen.drawWrappedText(g, 49, GameScreen.viewWidth >> 1, GameScreen.viewHeight >> 1,
							0x08 | 0x04 | 0x02 | 0x01, 0x00010000, 0, 0);
				}
				else
				{
					Clip imageBank = GameScreen2.imageBank;
					if(GameScreen.focusIndexPrev != -1)
					{
						// cameraTarget[0] packs a heading in its low 16 bits and an x in its high
						// 16 bits. For (120 << 16) | 5, the heading is 5 and the enemy unit is
						// centred on x 120.
						short heading = (short)GameScreen.cameraTarget[0];
						int x = (GameScreen.cameraTarget[0] >> 16) -
								(GameScreen2.enemyUnit.size >> 1);
						GameScreen2.enemyUnit.render(
								g, 0, x, heading, imageBank);
					}
					if(GameScreen.focusIndex != -1)
					{
						short heading = (short)GameScreen.cameraTarget[0];
						int x = GameScreen2.playerUnit.size >> 1;
						GameScreen2.playerUnit.render(
								g, 0, x, heading, imageBank);
					}
				}
				
				// Waves are drawn last, on top of everything else in the frame.
				GameScreen2.drawWaves(g);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Key presses and releases both go to handleKeyEvent, with a flag for which one it was.
	 */
	public static void onKeyPressed(int k)
	{
		GameScreen.handleKeyEvent(k, true);
	}
	
	public static void onKeyReleased(int k)
	{
		GameScreen.handleKeyEvent(k, false);
	}
	
	/**
	 * resumeMode 0 makes the next level load in loadPhase start again from its first step.
	 */
	public static void resetLoading()
	{
		GameScreen.buildGlyphs();
		
		nextPhase = 0;
		GameScreen2.resumeMode = 0;
	}
	
	/**
	 * On a phase change, up to six image slots and six font slots listed at phase * 6 are loaded,
	 * and -1 entries are skipped. slotIds has a single entry, so any font index other than -1 must
	 * be 0. Below phase 10 the stage loads at once; from 10 on, each call runs one level step and
	 * then advances resumeMode.
	 */
	public static void loadPhase(int pt)
	{
		if(phase != pt)
		{
			phase = pt;
			// -5 is ~4; it clears the bit that updateGame sets when the game stops.
			canvasFlags &= -5;
			
			for(int i = 0, m = phase*6; i < 6; i++)
				if(GameScreen.tileMapBytes[i+m] != -1)
					GameScreen2.loadImageSlot(
							GameScreen.tileMapBytes[i + m],
							GameScreen.tileMapBytes[i + m], -1);
			
			for(int i = 0, m = phase*6; i < 6; i++)
				if(GameScreen.fontBytes[i+m] != -1)
				{
					if(GameScreen2.slotIds[GameScreen.fontBytes[i + m]] == -1)
						GameScreen2.slotIds[GameScreen.fontBytes[i + m]] =
							GameScreen.loadResource(GameScreen2.imageAltIndex[
							                                     GameScreen.fontBytes[i + m] << 1] & 0xff, -1, 0, null);
				}
		}
		
		if(phase < 10)
		{
			GameScreen.loadStageData(GameScreen2.imageIds);
			GameScreen2.phaseTimer = 0;
			GameScreen2.phaseTicks = 0;
			MathTables.setState(2);
			// ~6 clears canvas bits 2 and 4 once the stage has loaded.
			canvasFlags &= ~6;
			return;
		}
		
		int ival;
		
		// Level loading is spread over several calls, one step each
		switch(GameScreen2.resumeMode)
		{
		case 0:
			GameScreen2.initLevel();
			break;
		case 1:
			GameScreen2.pendingDialog = -1;
			GameScreen2.pendingDialogArg = 0;
			GameScreen2.pendingDialogFlags = 0;
			GameScreen2.pendingMenuDelay = 0;
			GameScreen2.dialogIndex = 0;
			GameScreen2.menuDelay = 0;
			GameScreen2.dialogFlags = 0;
			GameScreen2.levelEnding = false;
			GameScreen2.panelMode = 4;
			GameScreen2.panelTimer = 0;
			GameScreen2.panelFrame = 0;
			// Pick a level different from the previous one
			do
			{
				// The step moves around randomly and the choice stays in 0 to 15. Starting from
				// step 0 and choice 5, a random 3 gives step 3, choice 8, then step 2; next time a
				// random 1 gives step -1, choice 7, then step -2.
				GameScreen2.levelStep = GameScreen.randomRange(0, 4) - GameScreen2.levelStep;
				
				GameScreen2.levelChoice += GameScreen2.levelStep;
				if(GameScreen2.levelChoice >= 16)
				{
					GameScreen2.levelChoice = 16 - 1 - GameScreen.randomRange(0, 8);
					GameScreen2.levelStep = 0;
				}
				if(GameScreen2.levelChoice <= 0)
				{
					GameScreen2.levelChoice = 0;
					GameScreen2.levelStep = 0;
				}
				GameScreen2.levelStep--;
			}
			while(GameScreen2.lastLevel == GameScreen2.levelChoice);
			GameScreen2.lastLevel = GameScreen2.levelChoice;
			{
				// The level id is 26 plus the choice, and LevelTable.levels is indexed by the
				// choice itself.
				int level = 26 + GameScreen2.lastLevel;
				GameScreen.loadLevel(level, LevelTable.levels[level - 26]);
			}
			break;
		case 2:
			{
				GameScreen2.dragX = GameScreen.lastLayerId;
				// dragY 0 lets the first frame without a dialog start dialog dragX straight away,
				// since its countdown is already done.
				GameScreen2.dragY = ival = 0;
				GameScreen2.dialogStep = 0;
				GameScreen2.dragY = ival;
				GameScreen2.screenFlags |= 0x40;
				// The player's type comes from the first value of sinTable, and that image is
				// loaded before the actor in slot 0 is set up.
				short type = GameScreen2.sinTable[17 * 0 + 0];
				GameScreen2.loadImageSlot(type, type, 0);
				GameScreen2.setupActor(0, type, 0, 0, 4, 0,
						null, 0);
			}
			break;
		case 3:
			{
				// Sort the animation entries by their first two values
				int[] order = (int[])GameScreen.animFrames[0];
				short[] locations = (short[])GameScreen.animData[0];
				// Each record is 12 shorts. Records are compared by their first value and then
				// their second, and sorted in ascending order. order is kept in step by an XOR
				// swap, which works because b is always greater than a. pathPoints and pathCounts
				// serve as 12-value scratch buffers.
				int count = GameScreen.animFrameCounts[0] * 12;
				int h = 0;
				for(int j = 0; j < count - 12; j += 12, h++)
					for(int l = j + 12, h2 = h + 1; l < count; l += 12,
							h2++)
					{
						int a = h;
						int b = h2;
						boolean swap = false;
						
						for(int i = 0; i < 12; i++)
						{
							GameScreen2.pathPoints[i] = locations[j + i];
							GameScreen2.pathCounts[i] = locations[l + i];
						}
						 if(GameScreen2.pathPoints[0] == GameScreen2.pathCounts[0])
						 {
							 if(GameScreen2.pathPoints[1] > GameScreen2.pathCounts[1])
								 swap = true;
						 }
						 else if(GameScreen2.pathPoints[0] > GameScreen2.pathCounts[0])
							 swap = true;
						if(swap)
						{
							order[a] ^= order[b];
							order[b] ^= order[a];
							order[a] ^= order[b];
							for(int i = 0; i < 12; i++)
							{
								locations[j + i] = (short)GameScreen2.pathCounts[i];
								locations[l + i] = (short)GameScreen2.pathPoints[i];
							}
						}
					}
				GameScreen2.scanCollisions(0, GameScreen.screenWidth << 1);
			}
			break;
		case 4:
			GameScreen2.clearActorGrid();
			GameScreen.frameCount =
			GameScreen.tickCounter =
			GameScreen.shakeX =
			GameScreen.shakeY = 0;
			GameScreen2.drawWorld();
			GameScreen.resetInputState();
			if(GameScreen2.dragX == -1)
				MathTables.setState(2);
			GameScreen2.levelIndex = -2;
			GameScreen2.cameraMinX = 0;
			GameScreen2.screenFlags &= -3;
			// Overwrites the -2 set above with the saved best distance. skipIntro is set when
			// bonusScore already reaches it, so the new-best actor in updateGame is not added.
			GameScreen2.levelIndex = GameScreen2.saveHeader[1];
			
			if(GameScreen2.bonusScore >= GameScreen2.levelIndex)
				GameScreen2.skipIntro = true;
			else
				GameScreen2.skipIntro = false;
			GameScreen2.levelStage = 4;
			// currentWave cycles from 0 to 4 with each level completed; 7 levels gives 2.
			GameScreen2.currentWave = GameScreen2.levelsCompleted % 5;
			GameScreen2.updateTiming();
			GameScreen2.drawCount = 0;
			break;
		}
		// resumeMode keeps growing after step 4, while the switch has no case for it; paintGame
		// ends its loading screen at 4.
		GameScreen2.resumeMode++;
	}
}
