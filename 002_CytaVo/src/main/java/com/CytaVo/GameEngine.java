/*
 * Runs the game side of a MIDP application through static hooks that share state with GameLogic,
 * GameRenderer and the inherited appFlags, currentScreen and nextScreen fields. initGame builds
 * the tables, save data, locale language and GMG link settings, and destroyGame saves and then
 * releases them. Each frame, tick advances input and game logic according to GameLogic.gameState
 * and turns its outcome into a return code plus appFlags bits, and renderScene draws the matching
 * picture. Entering a game screen goes through setLevel, which runs one load step per call by
 * advancing GameLogic.resetMode, and renderScene shows that count as a loading bar.
 */
package com.CytaVo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends GameConfig {
    /**
     * The string table captured by initResources right after string set 0 loads. renderFrame and
     * the loading screen in renderScene point GameRenderer.activeStrings at it while they draw,
     * and releaseResources empties it.
     */
    private static String[] savedStrings;
    
    public GameEngine(MIDlet midlet) {
        super(midlet);
    }

    /**
     * Reads one GMG setting. In property mode the key is looked up with a null line and the index
     * is ignored. In file mode line i of gmg.txt is searched for the key, and an index past the
     * last line gives null, which ends the URL loop and sends the colour keys to their defaults.
     */
    private static String configValue(boolean fromProperty, String[] lines, int i, String key) {
        if (fromProperty) {
            return GameResources.getManifestValue(null, key);
        }
        // In every call from initGame, lines is non-null in file mode, because file mode is
        // entered only after split returned a non-empty array.
        return i < lines.length ? GameResources.getManifestValue(lines[i], key) : null;
    }
    
    /**
     * Must run after GameLogic.playerState holds the language index, since setLanguage reads it
     * before string set 0 is loaded. initGame calls it only once that value has come from the save
     * or the locale.
     */
    public static void initResources() {
        GameRenderer.setLanguage(GameLogic.playerState);
        GameRenderer.loadStrings(0);
        // Keeps a second reference so this table can be put back into activeStrings after other
        // code swaps in GameLogic.savedStrings or dialogStrings.
        savedStrings = GameRenderer.activeStrings;
    }

    public static void releaseResources() {
        // A second call finds savedStrings null and does nothing.
        if (savedStrings != null) {
            // Entries are nulled in place, so any other holder of the same array sees an empty
            // table from then on.
            for (int i = 0; i < savedStrings.length; i++) {
                savedStrings[i] = null;
            }
            // activeStrings is dropped only when it still points at this array; if another table
            // has been swapped in, it is left alone.
            if (savedStrings == GameRenderer.activeStrings) {
                GameRenderer.activeStrings = null;
            }
            savedStrings = null;
        }
    }
    
    /**
     * Returns 0 while appFlags bit 5 is clear, 2 on the tick a pending action arrives with a
     * nonzero lastKey, and 1 otherwise. cursorX is loaded with frameCount first, and tick and
     * renderScene test its low bits to act on every second, fourth or eighth frame.
     */
    public static int update() {
        GameRenderer.cursorX = frameCount;
        if ((appFlags & ((1 << 5))) == 0) {
            return 0;
        } else {
            // actionPending is cleared whether or not lastKey is nonzero, so an action with
            // lastKey 0 is consumed without returning 2.
            if (GameRenderer.actionPending) {
                GameRenderer.actionPending = false;
                if (GameRenderer.lastKey != 0) {
                    // Bit 6 makes the next tick call GameLogic.prepareView and the next
                    // renderScene set stateFlags 0x48; bit 3 is set along with it.
                    appFlags |= (1 << 3) | (1 << 6);
                    GameRenderer.resetState();
                    return 2;
                }
            }
            return 1;
        }
    }

    /**
     * Draws only while appFlags bit 5 is set and then returns 1; otherwise it returns 0 without
     * touching g.
     */
    public static int renderFrame(Graphics g) {
        if ((appFlags & ((1 << 5))) == 0) {
            return 0;
        }
        
        Painter.setColor(g, 0, 0, 0);
        GameResources.fillArea(g, 0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
        // The table saved by initResources replaces activeStrings for this one drawString call and
        // is then swapped back, so the table the rest of the frame uses is unchanged.
        String[] tempStrings = GameRenderer.activeStrings;
        GameRenderer.activeStrings = savedStrings;
        // String 0 is drawn at the view centre, with viewWidth >> 1 halving the width, so 240
        // gives 120.
        GameRenderer.drawString(g, 0, GameRenderer.viewWidth >> 1, GameRenderer.viewHeight >> 1, 15, 0, 0, 3);
        GameRenderer.activeStrings = tempStrings;
        
        return 1;
    }

    /**
     * Builds all game state in a fixed order: screen and fonts, save buffer, data tables, save or
     * locale values, GMG link settings, string table, sprite and sound slots, then the remaining
     * tables and channels. The language must be known before initResources runs, and saveBuffer
     * must exist before loadSaveData and verifySave.
     */
    public static void initGame() {
        GameRenderer.screenWidth = canvasWidth;
        GameRenderer.screenHeight = canvasHeight;
        GameRenderer.setViewport(GameRenderer.screenWidth, GameRenderer.screenHeight);
        GameRenderer.initFonts();
        
        GameLogic.stats = new int[3];
        GameLogic.saveLength = 20;
        GameLogic.saveLength = 20;
        GameLogic.saveLength = 20;
        GameLogic.saveLength = 20;
        // checksumOffset is set to 1 * saveLength, which is 20, inside the size expression. The
        // buffer therefore holds 20 + 250 = 270 bytes, and the offset is fixed before verifySave
        // reads it.
        GameLogic.saveBuffer = new byte[(GameLogic.checksumOffset = 1 * GameLogic.saveLength) + 250];
        GameLogic.saveData = new byte[GameLogic.saveLength];
        // The buffer is filled before verifySave so that check has bytes to examine; when the save
        // is accepted, it is read again below.
        GameResources.loadSaveData(GameLogic.saveBuffer);
        
        GameLogic.spawnTable = GameResources.loadShorts(118);
        GameLogic.enemyData = GameResources.loadShorts(121);
        GameLogic.weaponData = GameResources.loadShorts(126);
        
        boolean dataLoaded;
        // dataLoaded records whether the stored save was accepted. It chooses both branches here
        // and the statusFlags bits set afterwards.
        if (dataLoaded = GameLogic.verifySave()) {
            GameResources.loadSaveData(GameLogic.saveBuffer);
            GameLogic.transferProgress(0, 0);
            // stats[0] takes byte 9 as a signed value, and stats[2] takes byte 10 as unsigned, 0
            // to 255.
            GameLogic.stats[0] = GameLogic.saveBuffer[9];
            GameLogic.stats[2] = GameLogic.saveBuffer[10] & 0xFF;
            // Bytes 11 to 14 form a little-endian 32-bit integer, lowest byte first. For example,
            // bytes 0x10, 0x27, 0x00, 0x00 give 0x2710, which is 10000. setLevel later copies
            // stats[1] into markerDistance.
            GameLogic.stats[1] = ((GameLogic.saveBuffer[14] & 0xFF) << 24) + ((GameLogic.saveBuffer[13] & 0xFF) << 16) + ((GameLogic.saveBuffer[12] & 0xFF) << 8) + (GameLogic.saveBuffer[11] & 0xFF);
        } else {
            // Without a valid save, the whole buffer is zeroed, including the 250 bytes past
            // offset 20, so later saves start from known contents.
            for (int i = 0; i < GameLogic.saveBuffer.length; i++) {
                GameLogic.saveBuffer[i] = 0;
            }
            
            // A null locale becomes an empty string and so maps to language 0 below.
            String lang = System.getProperty("microedition.locale");
            if (lang == null) {
                lang = "";
            }
            lang = lang.replace('-', '_');
            // The nested ternary maps exact locale strings, a hyphen read as an underscore (MIDP
            // gives "fr-FR"). fr, fr_FR and fr_CA give 1; de and
            // de_DE give 2; es and es_ES give 3; it and it_IT give 4. Any other string, including
            // other regions such as fr_BE, gives 0. This runs only when no save was loaded, so a
            // saved language wins.
            GameLogic.playerState = !lang.equals("fr") && !lang.equals("fr_FR") && !lang.equals("fr_CA")
                ? !lang.equals("de") && !lang.equals("de_DE")
                ? !lang.equals("it") && !lang.equals("it_IT")
                ? !lang.equals("es") && !lang.equals("es_ES") ? 0 : 3 : 4
                : 2
            : 1;
            // statusFlags is cleared here and gets 0x60 just after, so a fresh start ends with
            // exactly bits 5 and 6 set.
            GameLogic.statusFlags = 0;
            GameLogic.resetProgress();
        }
        
        // Only a rejected save sets these bits; a loaded save keeps whatever statusFlags already
        // held.
        if (!dataLoaded) {
            GameLogic.statusFlags |= 0x60;
        }
        
        // Four link slots. The URL loop below fills them by index and stops at this length.
        GameLogic.linkTargets = new String[4];
        GameLogic.slideLines = null;
        
        boolean fromFile = false;
        boolean hasUrl = false;
        boolean modesOn = false;
        String[] lines = null;
        GameLogic.slideCount = 0;
        GameLogic.slideIndex = 0;
        String manifestValue;
        boolean fromProperty;
        
        // A property lookup wins, and only when it finds no GMG-Modes does the code try the
        // bundled GMG/gmg.txt. Either source must name GMG-Modes, on the first line in file mode,
        // or all link settings are skipped and slideMode stays 0.
        if ((manifestValue = GameResources.getManifestValue(null, "GMG-Modes")) != null) {
            fromProperty = true;
        } else {
            fromProperty = false;
            byte[] array;
            // The loader result is cast to byte[], so type 4 must yield a byte array or null. Null
            // means no file and no file mode.
            if ((array = (byte[]) GameResources.loadResource("GMG/gmg.txt", 4)) != null) {
                String string;
                try {
                    // ISO-8859-1 decodes each byte to one character. If the device rejects that
                    // charset name, the platform default encoding is used instead.
                    string = new String(array, "ISO-8859-1");
                } catch (Exception ex) {
                    string = new String(array);
                }
                // File mode needs a non-empty split result whose first line carries GMG-Modes;
                // later keys are read from fixed lines after it.
                if ((lines = GameResources.split(string, "\n")) != null && lines.length > 0 && (manifestValue = GameResources.getManifestValue(lines[0], "GMG-Modes")) != null) {
                    fromFile = true;
                }
            }
        }
        
        // In both modes manifestValue is non-null here, since each mode is entered only after
        // GMG-Modes was found.
        if (fromProperty || fromFile) {
            int urlIndex = 0;
            if (manifestValue.equals("On")) {
                modesOn = true;

                String urlValue = configValue(fromProperty, lines, 1, "GMG-URL");
                do {
                    if (urlValue == null) {
                        break;
                    }
                    // An empty value still uses up its slot and index, but it leaves that
                    // linkTargets entry null, adds nothing to slideCount and does not set hasUrl.
                    if (urlValue.length() > 0) {
                        hasUrl = true;
                        if (!urlValue.startsWith("http://")) {
                            GameLogic.linkTargets[urlIndex] = "http://".concat(urlValue);
                        } else {
                            GameLogic.linkTargets[urlIndex] = urlValue;
                        }
                        GameLogic.slideCount++;
                    }
                    urlIndex++;
                    urlValue = configValue(fromProperty, lines, urlIndex + 1, "GMG-URL" + urlIndex);
                } while (urlIndex < GameLogic.linkTargets.length);
            }

            // The value is parsed as hexadecimal and its low 32 bits are kept. If the parse
            // throws (bad digits), gmgColorDefault keeps its earlier value instead of the default.
            // -16777216 is FF000000 in hex.
            if ((manifestValue = configValue(fromProperty, lines, urlIndex + 1, "GMG-BGCOLOR-DEFAULT")) != null) {
                try {
                    // The cast keeps the low 32 bits. FF0000FF parses to 4278190335 and becomes
                    // the int -16776961, and a value such as 1FF000000 keeps only FF000000.
                    GameLogic.gmgColorDefault = (int) Long.parseLong(manifestValue.toUpperCase(), 16);
                } catch (Exception ex) {}
            } else {
                GameLogic.gmgColorDefault = -16777216;
            }
            // Read from the same position as the key above when in file mode. The parse-failure
            // and default rules match gmgColorDefault.
            if ((manifestValue = configValue(fromProperty, lines, urlIndex + 1, "GMG-BGCOLOR-OPERATOR")) != null) {
                try {
                    GameLogic.gmgColorOperator = (int) Long.parseLong(manifestValue.toUpperCase(), 16);
                } catch (Exception ex) {}
            } else {
                GameLogic.gmgColorOperator = -16777216;
            }
            
            // Once the settings are copied, each line is nulled, so the strings are dropped even
            // if the array itself is still referenced.
            if (lines != null) {
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = null;
                }
            }
        }
        
        // slideMode is 0 when GMG-Modes is absent or not On, 2 when it is On with at least one
        // non-empty URL, and 1 when it is On with none.
        if (!modesOn) {
            GameLogic.slideMode = 0;
        } else if (hasUrl) {
            GameLogic.slideMode = 2;
        } else {
            GameLogic.slideMode = 1;
        }
        
        GameLogic.slideFlags = 0;
        // slideFlags bit 1 records whether the image GMG/o.png is bundled.
        if (GameResources.resourceExists("GMG/o.png")) {
            GameLogic.slideFlags |= 2;
        }
        GameLogic.slideIndex = 0;
        
        // Called here because playerState now holds either the saved language or the locale
        // language.
        initResources();
        
        GameRenderer.allocateSlots();
        GameRenderer.resetLevelData();
        
        // Both byte tables feed setLevel, which reads soundBytes two bytes per sound and takes the
        // first byte as an unsigned resource id.
        GameLogic.spriteBytes = GameResources.loadBytes(107);
        GameLogic.soundBytes = GameResources.loadBytes(108);
        // soundHandles has one entry, so every sound slot that sprDataBytes lists for a screen
        // must be 0.
        GameLogic.soundHandles = new int[1];
        // During the sort in setLevel step 3, tempBuffer and spareBuffer each hold one 12-short
        // record, leaving 3 entries unused.
        GameLogic.tempBuffer = new int[15];
        GameLogic.spareBuffer = new int[15];
        GameLogic.spriteHandles = new int[15];
        // renderScene treats a visible-list id below 78 as an index into these 78 sprites and ids
        // 78 to 193 as particles. tick uses slot 0 as the player and slot 1 for hazard objects.
        GameLogic.flightSprites = new FlightSprite[78];
        for (int i = 0; i < 78; i++) {
            GameLogic.flightSprites[i] = new FlightSprite();
        }
        
        // -1 marks an empty handle, and setLevel loads a sound only while its handle is still -1.
        for (int i = 0; i < GameLogic.spriteHandles.length; i++) {
            GameLogic.spriteHandles[i] = -1;
        }
        for (int i = 0; i < GameLogic.soundHandles.length; i++) {
            GameLogic.soundHandles[i] = -1;
        }
        for (int i = 0; i < GameLogic.tempBuffer.length; i++) {
            GameLogic.tempBuffer[i] = 0;
        }
        for (int i = 0; i < GameLogic.spareBuffer.length; i++) {
            GameLogic.spareBuffer[i] = 0;
        }
        
        GameRenderer.initInput(GameResources.loadInts(127));
        GameRenderer.initEngine();
        
        GameLogic.extraShorts = GameResources.loadShorts(120);
        GameLogic.itemTable = GameResources.loadShorts(123);
        GameLogic.obstacleTable = GameResources.loadShorts(101);
        GameLogic.missionTable = GameResources.loadShorts(114);
        GameLogic.reserveShorts = GameResources.loadShorts(100);
        GameLogic.colorKeys = GameResources.loadInts(115);
        GameLogic.miscShorts = GameResources.loadShorts(125);
        
        // Each slot's trail uses 128 ints starting at slot * 128 (slot << 5 << 2), as 64 x and y
        // pairs, so 256 entries cover slots 0 and 1. renderScene writes screen positions into
        // enemyCooldowns from world positions held in enemyTimers.
        GameLogic.enemyTimers = new int[256];
        GameLogic.enemyCooldowns = new int[256];
        GameLogic.particleData = new int[1776];
        // renderScene uses blendedColors entries 0 and 1 for the particle ellipses and entries 3
        // and 4 for the sky gradient.
        GameLogic.blendedColors = new int[5];
        GameLogic.lastCheck = 0;
        GameLogic.selectedLevel = 0;
        GameLogic.waveData = GameResources.loadBytes(102);
        GameLogic.cloudData = new int[30];
        
        // resetRun gets true here, as in the state 14 and 15 exits of tick, while state 3 passes
        // gameMode != 3.
        GameLogic.resetRun(true);
        
        // destroyGame casts every non-null dialogTexts entry to String[], so only string arrays
        // may be stored in its 15 slots.
        GameLogic.eventState = new int[255];
        GameLogic.eventOrder = new int[15][2];
        GameLogic.dialogTexts = new Object[15];
        GameLogic.eventCount = 0;
        GameLogic.dialogCount = 0;
        GameLogic.eventStatus = GameResources.loadShorts(122);
        // Four key repeat counters, which updateKeyRepeat advances at the start of every tick.
        GameRenderer.keyRepeatCounters = new int[4];
        
        // Channels are initialised last, after every table above is in place.
        GameResources.initChannels();
    }
    
    /**
     * Saves first, while saveBuffer and saveData still exist, then releases each group of state
     * that initGame built and nulls the references.
     */
    public static void destroyGame() {
        GameLogic.saveGame();
        GameLogic.saveData = null;
        GameLogic.saveBuffer = null;
        GameLogic.spawnTable = null;
        GameLogic.enemyData = null;
        GameLogic.weaponData = null;
        GameLogic.stats = null;
        GameLogic.releaseDialogs();
        GameLogic.eventState = null;
        GameLogic.eventOrder = null;
        
        // Entries that are the shared dialogStrings table are left untouched so that table is not
        // emptied. Every other non-null string array is cleared and its slot nulled.
        if (GameLogic.dialogTexts != null) {
            for (int i = 0; i < GameLogic.dialogTexts.length; i++) {
                String[] array;
                if ((array = (String[]) GameLogic.dialogTexts[i]) != GameLogic.dialogStrings && array != null) {
                    GameLogic.clearStrings(array);
                    GameLogic.dialogTexts[i] = null;
                }
            }
            GameLogic.dialogTexts = null;
        }
        GameLogic.eventStatus = null;
        // nextScreen is set to 13 before releaseGame and again before unloadMenu, so both calls
        // run with that value.
        nextScreen = 13;
        GameLogic.releaseGame();
        GameLogic.itemTable = null;
        GameLogic.obstacleTable = null;
        GameLogic.extraShorts = null;
        GameLogic.missionTable = null;
        GameLogic.reserveShorts = null;
        GameLogic.colorKeys = null;
        GameLogic.miscShorts = null;
        GameLogic.enemyTimers = null;
        GameLogic.enemyCooldowns = null;
        GameLogic.particleData = null;
        GameLogic.blendedColors = null;
        GameLogic.roundBonus = 0;
        GameLogic.waveData = null;
        GameLogic.cloudData = null;
        
        nextScreen = 13;
        GameLogic.unloadMenu();
        GameRenderer.releaseInput();
        // Sprites and sounds are released with 13, the same value put in nextScreen.
        GameLogic.releaseSprites(13);
        GameLogic.releaseSounds(13);
        
        // Each sprite's own release runs before its slot is nulled.
        if (GameLogic.flightSprites != null) {
            for (int i = 0; i < GameLogic.flightSprites.length; i++) {
                if (GameLogic.flightSprites[i] != null) {
                    GameLogic.flightSprites[i].release();
                    GameLogic.flightSprites[i] = null;
                }
            }
            GameLogic.flightSprites = null;
        }
        
        GameLogic.tempBuffer = null;
        GameLogic.spareBuffer = null;
        GameLogic.spriteHandles = null;
        GameLogic.soundHandles = null;
        GameLogic.spriteBytes = null;
        GameLogic.soundBytes = null;
        GameRenderer.releaseObjectPool();
        GameResources.data = null;
        
        // The link URLs read from the GMG settings are nulled slot by slot, and then the array
        // itself is nulled.
        if (GameLogic.linkTargets != null) {
            for (int i = 0; i < GameLogic.linkTargets.length; i++) {
                GameLogic.linkTargets[i] = null;
            }
            GameLogic.linkTargets = null;
        }
        
        GameLogic.releaseSlides();
        GameRenderer.freeSlots();
        GameRenderer.releaseFonts();
        GameRenderer.keyRepeatCounters = null;
    }
    
    /**
     * Advances one frame and returns a code to the caller. It returns 0 after result 1 (a normal
     * game frame) or result 3 (a screen exit), 3 after result 0 or 2, and 1 or 2 after result 4
     * (the game stopping). Results 2 and 3 also set appFlags bit 29 for this tick only, and result
     * 3 sets bits 1 and 2.
     */
    public static int tick() {
        // Key repeat counters are advanced before any logic reads the keys.
        GameRenderer.updateKeyRepeat();
        
        int result;
        // A stopped game skips all logic and reports 4.
        if (!running) {
            result = 4;
        } else if (currentScreen < 12) {
            result = GameRenderer.updateScreen();
        } else {
            // Bit 6, set by update or resetState, makes the view be prepared again before logic
            // runs; the bit itself is not cleared here.
            if ((appFlags & (1 << 6)) != 0) {
                GameLogic.prepareView();
            }
            
            // Game logic reads the game string table, so it is made active for the whole frame.
            GameRenderer.activeStrings = GameLogic.savedStrings;
            
            switch (GameLogic.gameState) {
                // gameState 1 does nothing except report 2.
                case 1:
                    result = 2;
                    break;
                // State 3 restarts and reloads from level 1. resetRun gets true except in mode 3,
                // the game is saved, sounds stop, and appFlags bit 27 is set. stateFlags 0x10
                // makes renderScene show the loading bar until resetMode reaches 4.
                case 3:
                    GameLogic.resetRun(GameLogic.gameMode != 3);
                    GameLogic.saveGame();
                    GameResources.stopSounds(-3, 0);
                    GameLogic.resetLevel(1);
                    appFlags |= 1 << 27;
                    GameLogic.stateFlags |= 0x10;
                    result = 2;
                    break;
                // Normal play. When handleKey or updateInput returns true, the rest is skipped and
                // the tick reports 0. Otherwise the frame runs messages, the shop popup, steering,
                // hazards and round logic, and reports 0 or 1 based on messageState.
                case 4:
                    if (!GameLogic.handleKey()) {
                        GameLogic.updateSpriteSets();
                        
                        // stateFlags bit 0 is talk-box mode: the talk box is advanced instead of
                        // moving queued messages.
                        if ((GameLogic.stateFlags & 1) != 0) {
                            if (GameLogic.updateTransition()) {
                                GameLogic.messageX = 0;
                            } else if (GameLogic.dialogCount == 0 && GameRenderer.dialogReveal == 0) {
                                if (GameLogic.gameMode != 3 && GameLogic.messageX > 0) {
                                    GameLogic.messageX--;
                                }
                                if (GameLogic.messageX <= 0 && GameRenderer.advanceDialog(true, false)) {
                                    GameLogic.messageX = 66;
                                }
                            }
                        } else {
                            // messageText -1 means no message is queued. A queued message moves
                            // into the shown fields (pendingEvent, iconFrame, messageY, messageX),
                            // and the queue is cleared in the same step, so the message is taken
                            // only once.
                            if (GameLogic.messageText != -1) {
                                GameLogic.pendingEvent = GameLogic.messageText;
                                GameLogic.iconFrame = GameLogic.messageValue;
                                GameLogic.messageY = GameLogic.messageStyle;
                                GameLogic.messageX = GameLogic.messageTime;
                                GameLogic.messageText = -1;
                                GameLogic.messageValue = 0;
                                GameLogic.messageStyle = 0;
                                GameLogic.messageTime = 0;
                            }
                            
                            GameLogic.updatePendingEvent();
                        }
                        
                        if (!GameLogic.updateInput()) {
                            // frozen stops steering, object updates, shake, collisions and round
                            // logic while a talk box is open and messageY bit 4 is clear.
                            // Particles and the visible list still update.
                            boolean frozen = false;
                            if ((GameLogic.stateFlags & 1) != 0 && (GameLogic.messageY & ((1 << 4))) == 0) {
                                frozen = true;
                            }
                            
                            GameLogic.stateFlags &= ~0x80;
                            
                            // popupState 1 is the open shop popup. It moves to state 2 once
                            // popupHeight counts down to 0 or a purchase sets it to 0.
                            if (GameLogic.popupState == 1) {
                                GameLogic.popupHeight--;
                                byte lane = -1;
                                
                                // Direction bits are checked in the order 0, 3, 1, 2, and the
                                // first one set picks lanePositionBytes 0 to 3, an objectPool
                                // index.
                                if ((GameRenderer.menuState & (1 << 0)) != 0) {
                                    lane = GameLogic.lanePositionBytes[0];
                                } else if ((GameRenderer.menuState & (1 << 3)) != 0) {
                                    lane = GameLogic.lanePositionBytes[1];
                                } else if ((GameRenderer.menuState & (1 << 1)) != 0) {
                                    lane = GameLogic.lanePositionBytes[2];
                                } else if ((GameRenderer.menuState & (1 << 2)) != 0) {
                                    lane = GameLogic.lanePositionBytes[3];
                                }
                                
                                if (lane != -1) {
                                    // The item's dataIndex minus 28 is the power-up id looked up
                                    // in spawnTable.
                                    int powerup = ((AnimatedSprite2) GameRenderer.objectPool[lane]).dataIndex - 28;
                                    // spawnTable has 5 entries of 3 shorts for each selectedLevel,
                                    // with the id first and the cost second. For selectedLevel 2
                                    // and slot 3, entry = 30 + 9 = 39, so the id is spawnTable[39]
                                    // and the cost spawnTable[40].
                                    int tableBase = GameLogic.selectedLevel * 5 * 3;
                                    
                                    for (int slot = 0; slot < 5; slot++) {
                                        int entry = tableBase + slot * 3;
                                        if (GameLogic.spawnTable[entry] == powerup) {
                                            short cost;
                                            // A matching id ends the search whether or not
                                            // coinTotal covers the cost. A purchase sends mission
                                            // event 7, passes the cost to fireShots, applies the
                                            // power-up and sets popupHeight to 0.
                                            if ((cost = GameLogic.spawnTable[entry + 1]) <= GameLogic.coinTotal) {
                                                GameLogic.onMissionEvent(7);
                                                GameLogic.flightSprites[0].fireShots(cost);
                                                GameLogic.flightSprites[0].applyPowerup(powerup);
                                                GameLogic.popupHeight = 0;
                                            }
                                            break;
                                        }
                                    }
                                }
                                
                                if (GameLogic.popupHeight <= 0) {
                                    GameLogic.popupState = 2;
                                }
                            }
                            
                            if (!frozen) {
                                FlightSprite player = GameLogic.flightSprites[0];
                                boolean fire = false;
                                boolean pressed = false;
                                int target = -1;
                                
                                // While bonusActive is set, steering is disabled: the player gets
                                // phase 3 and a target heading of 0.
                                if (GameLogic.bonusActive) {
                                    player.phase = 3;
                                    player.targetHeading = 0;
                                } else {
                                    // Menu bit 4 is fire. Mask 0x000a (bits 1 and 3) sets target
                                    // to screenHeight and mask 0x0005 (bits 0 and 2) sets it to 0;
                                    // 0x000a is tested first, so it wins when both are held.
                                    if ((GameRenderer.menuState & (1 << 4)) != 0) {
                                        pressed = true;
                                        fire = true;
                                    }
                                    
                                    if ((GameRenderer.menuState & 0x000a) != 0) {
                                        pressed = true;
                                        target = GameRenderer.screenHeight;
                                    } else if ((GameRenderer.menuState & 0x0005) != 0) {
                                        pressed = true;
                                        target = 0;
                                    }
                                    
                                    // Fire takes precedence, so with fire held the direction keys
                                    // do not change the heading. popupState -1 opens the popup
                                    // (state 0) and sends mission event 6, and state 1 closes it
                                    // only when no renderer object is pending or active.
                                    if (pressed) {
                                        if (fire) {
                                            if (GameLogic.popupState == -1) {
                                                GameLogic.onMissionEvent(6);
                                                GameLogic.popupState = 0;
                                            } else if (GameLogic.popupState == 1 && GameRenderer.pendingObject == -1 && GameRenderer.activeObject == -1) {
                                                GameLogic.popupState = 2;
                                            }
                                        } else if (target < GameRenderer.screenHeight >> 1) {
                                            player.targetHeading -= GameLogic.bonusTotal;
                                        } else {
                                            player.targetHeading += GameLogic.bonusTotal;
                                        }
                                    } else {
                                        // With no key held, the target follows the current
                                        // heading, so turning stops at once.
                                        player.targetHeading = player.heading;
                                    }
                                }
                                
                                // Both the steering path and the bonus path pass through
                                // clampUnsigned16 before the heading is used.
                                player.targetHeading = GameRenderer.clampUnsigned16(player.targetHeading);
                            }
                            
                            // Particles move even while frozen.
                            GameLogic.updateParticles();
                            
                            if (!frozen) {
                                GameLogic.updateObjects(3);
                                GameLogic.updateObjects(4);
                                
                                // blinkTick advances only on ticks that are not frozen.
                                GameLogic.blinkTick++;
                                
                                // screen shake alternates direction while it decays
                                if (GameRenderer.scrollX > 0) {
                                    // With scrollX starting at 4 and cursorY at 0, the offsets
                                    // over four ticks are -4, 3, -2 and 1; the size always equals
                                    // the remaining count. renderScene adds cursorY to every
                                    // sprite x and scrollY to every sprite y.
                                    if ((GameRenderer.cursorY = -GameRenderer.cursorY) > 0) {
                                        GameRenderer.cursorY = GameRenderer.scrollX;
                                    } else {
                                        GameRenderer.cursorY = -GameRenderer.scrollX;
                                    }
                                    GameRenderer.scrollX--;
                                }
                                // The vertical shake works the same way, with tickCount as the
                                // count and scrollY as the offset. A new hazard sets tickCount to
                                // 4 and a coin theft sets it to 5.
                                if (GameRenderer.tickCount > 0) {
                                    if ((GameRenderer.scrollY = -GameRenderer.scrollY) > 0) {
                                        GameRenderer.scrollY = GameRenderer.tickCount;
                                    } else {
                                        GameRenderer.scrollY = -GameRenderer.tickCount;
                                    }
                                    GameRenderer.tickCount--;
                                }
                                
                                // The camera follows only while the player is in phase 0.
                                if (GameLogic.flightSprites[0].phase == 0) {
                                    GameLogic.updateCamera(false);
                                }
                                
                                GameLogic.markVisible();
                                
                                // Bits 12 and 15 are sampled before bits 12, 14 and 15 (mask
                                // 0xd000) are cleared. checkHit against each active sprite with
                                // bit 0 set, in slots 1 to lastActiveSlot, then decides them
                                // afresh this tick.
                                boolean hadShield = (GameLogic.flightSprites[0].stateFlags & (1 << 12)) != 0;
                                boolean hadBoost = (GameLogic.flightSprites[0].stateFlags & (1 << 15)) != 0;
                                
                                GameLogic.flightSprites[0].stateFlags &= ~0xd000;
                                
                                for (int n = 1; n <= GameLogic.lastActiveSlot; n++) {
                                    if (GameLogic.flightSprites[n].active == 1 && (GameLogic.flightSprites[n].stateFlags & (1 << 0)) != 0) {
                                        GameLogic.flightSprites[0].checkHit(GameLogic.flightSprites[n]);
                                    }
                                }
                                
                                // Losing bit 12 this tick spawns sparks at the player.
                                if (hadShield && (GameLogic.flightSprites[0].stateFlags & (1 << 12)) == 0) {
                                    FlightSprite.spawnSparks(GameLogic.flightSprites[0].posX, GameLogic.flightSprites[0].posY, 4, 23, 66);
                                }
                                
                                // enemyData holds 9 shorts per index. Dropping bit 15 restores the
                                // animation in entry 1, and gaining it switches to the one in
                                // entry 8.
                                if (hadBoost && (GameLogic.flightSprites[0].stateFlags & (1 << 15)) == 0) {
                                    short animation = GameLogic.enemyData[GameLogic.flightSprites[0].index * 9 + 1];
                                    GameLogic.flightSprites[0].frameRenderer.setAnimation(animation);
                                } else if (!hadBoost && (GameLogic.flightSprites[0].stateFlags & (1 << 15)) != 0) {
                                    short animation = GameLogic.enemyData[GameLogic.flightSprites[0].index * 9 + 8];
                                    FrameRenderer sprite;
                                    // only switch if the current animation differs
                                    if ((sprite = GameLogic.flightSprites[0].frameRenderer).cursor - (2 + ((short)(((sprite.data[1] & 255) << 8) + (sprite.data[0] & 255)) << 2)) >> 2 != animation) {
                                        GameLogic.flightSprites[0].frameRenderer.setAnimation(animation);
                                    }
                                }
                                
                                // layerData holds 26 shorts per level. Entries 10 and 11 are the
                                // scroll position in pixels, which renderScene subtracts from
                                // every sprite.
                                GameLogic.scrollClouds(
                                    GameRenderer.layerData[26 * GameLogic.levelNumber + 10],
                                    GameRenderer.layerData[26 * GameLogic.levelNumber + 11]
                                );
                            }
                            
                            // The visible list is rebuilt on every tick, frozen or not, with
                            // sprites first and particles appended after them.
                            GameLogic.collectVisibleSprites();
                            GameLogic.visibleCount = GameLogic.collectParticles(GameLogic.visibleCount);
                            
                            if (!frozen) {
                                boolean roundOver = false;
                                // Mode 0 compares distance with the saved marker and rolls
                                // hazards, while mode 3 steps through rounds scripted by
                                // miscShorts.
                                GameLogic.updateColors();
                                
                                switch (GameLogic.gameMode) {
                                    case 0:
                                        {
                                            // The marker fires once per level, when
                                            // currentDistance reaches markerDistance (stats[1]).
                                            // shotCount gets the percentage of energy lost, so
                                            // maxEnergy 200 and energy 150 give 25. The particle
                                            // appears 80 pixels ahead, written as 80 << 8 in 8.8
                                            // fixed point.
                                            if (!GameLogic.noIntro && GameLogic.currentDistance() >= GameLogic.markerDistance) {
                                                GameLogic.noIntro = true;
                                                GameLogic.shotCount = (GameLogic.maxEnergy - GameLogic.energy) * 100 / GameLogic.maxEnergy;
                                                GameLogic.spawnParticle(GameLogic.flightSprites[0].posX + (80 << 8), GameLogic.flightSprites[0].posY, 1 << 10, 46, 16, -408, 0, 0, 0, 22, 0, 0);
                                            }
                                            
                                            // Player phase 2 ends the run with startResults(6).
                                            if (GameLogic.flightSprites[0].phase == 2) {
                                                GameLogic.startResults(6);
                                                break;
                                            }
                                            
                                            // The level end is reached when scroll entry 10 plus
                                            // entry 12 meets entry 4. The level advances only once
                                            // the player's x minus bonusValue reaches entry 4 in
                                            // 8.8 units. Until then the particle spawns only while
                                            // the player is not yet in phase 3, which steering
                                            // sets once bonusActive is true.
                                            if (GameRenderer.layerData[26 * GameLogic.levelNumber + 10] + GameRenderer.layerData[26 * GameLogic.levelNumber + 12] >= GameRenderer.layerData[26 * GameLogic.levelNumber + 4]) {
                                                if (!GameLogic.bonusActive) {
                                                    GameLogic.bonusActive = true;
                                                }
                                                
                                                if (GameLogic.flightSprites[0].posX - GameLogic.bonusValue < GameRenderer.layerData[26 * GameLogic.levelNumber + 4] << 8) {
                                                    if (GameLogic.flightSprites[0].phase != 3) {
                                                        GameLogic.spawnParticle(GameRenderer.viewWidth >> 1 << 8,
                                                            GameRenderer.viewHeight << 8,
                                                            1 << 10, 5,
                                                            GameRenderer.viewWidth >> 1 << 8,
                                                            GameRenderer.viewHeight >> 1 << 8,
                                                            0, 768, 0, 44, 0, 4 << 6);
                                                    }
                                                    break;
                                                }
                                                // Passing the end counts a round, stores the
                                                // distance as distanceOffset and moves to state 10,
                                                // which saves and reloads a level on the next tick.
                                                GameLogic.roundBonus++;
                                                GameLogic.distanceOffset = GameLogic.currentDistance();
                                                GameLogic.gameState = 10;
                                                break;
                                            }
                                            
                                            int hazardChance;
                                            // The odds of a hazard rise with roundBonus: at
                                            // roundBonus 10 the range is (240 - 20) * 22 = 4840.
                                            // Once 240 - 2 * roundBonus turns negative, from
                                            // roundBonus 121 on, the value is fixed at 6, giving a
                                            // range of 132.
                                            if ((hazardChance = 240 - (GameLogic.roundBonus << 1)) < 0) {
                                                hazardChance = 6;
                                            }
                                            
                                            if (GameRenderer.randomRange(0, hazardChance * 22) == 0) {
                                                // A hazard is rolled whenever randomRange returns 0,
                                                // but it starts only when none is active (triggerId
                                                // -1).
                                                int hazard = GameRenderer.randomRange(0, 5);
                                                if (GameLogic.triggerId == -1) {
                                                    GameLogic.scoreStep = 0;
                                                    GameLogic.scoreBase = 0;
                                                    GameLogic.triggerId = hazard;
                                                    GameLogic.triggerDone = false;
                                                    GameLogic.triggerCount = 0;
                                                    // reserveShorts holds 3 shorts per hazard: target,
                                                    // event and message id. For hazard 2 these are
                                                    // entries 6, 7 and 8.
                                                    GameLogic.triggerTarget = GameLogic.reserveShorts[hazard * 3];
                                                    GameLogic.triggerEvent = GameLogic.reserveShorts[hazard * 3 + 1];
                                                    GameLogic.iconFrame = 2;
                                                    GameLogic.showMessage(GameLogic.reserveShorts[hazard * 3 + 2], 2, 2);
                                                    // A new hazard shakes the screen vertically for 4
                                                    // ticks. Its icon particle (36 + triggerId) slides
                                                    // toward the centre from x -12288, which is 48
                                                    // pixels left of the screen in 8.8 units.
                                                    GameRenderer.tickCount = 4;
                                                    GameLogic.spawnParticle(-3 << 12,
                                                        (GameRenderer.screenHeight >> 1) + 10 << 8,
                                                        1 << 10, 36 + GameLogic.triggerId,
                                                        GameRenderer.viewWidth >> 1 << 8,
                                                        (GameRenderer.screenHeight >> 1) + 10 << 8,
                                                        0, 768, 0, 44, 0, 0);
                                                    GameLogic.spawnParticle(GameRenderer.screenWidth >> 1 << 8,
                                                        (GameRenderer.screenHeight >> 1) - 24 << 8,
                                                        1000 << 10, 41, 0, 0, 0, 768, 0, 22, 0, 0);
                                                    // Hazards 1 to 4 spawn an object and then set up
                                                    // flightSprites[1]; hazard 0 spawns nothing. Case 3
                                                    // places it 64 pixels behind the player at y -64,
                                                    // and case 4 places it 32 pixels behind and 350
                                                    // below, both in 8.8 units.
                                                    switch (GameLogic.triggerId) {
                                                        case 1:
                                                            GameLogic.spawnObject(1, 1, 0, 0, 2, 0, null, 0);
                                                            GameLogic.flightSprites[1].fillSegments();
                                                            GameLogic.flightSprites[1].accel = 6;
                                                            GameLogic.flightSprites[1].turnRate = 768;
                                                            break;
                                                        case 2:
                                                            GameLogic.spawnObject(1, 1, 0, -300, 2, 2, null, 0);
                                                            GameLogic.flightSprites[1].fillSegments();
                                                            GameLogic.flightSprites[1].accel = 6;
                                                            GameLogic.flightSprites[1].turnRate = 768;
                                                            GameLogic.flightSprites[1].speed = 0;
                                                            break;
                                                        case 3:
                                                            GameLogic.spawnObject(1, 1, 0, 0, 2, 3, null, 0);
                                                            GameLogic.flightSprites[1].fillSegments();
                                                            GameLogic.flightSprites[1].posX = GameLogic.flightSprites[0].posX - (64 << 8);
                                                            GameLogic.flightSprites[1].posY = -64 << 8;
                                                            GameLogic.flightSprites[1].accel = 6;
                                                            GameLogic.flightSprites[1].turnRate = 768;
                                                            break;
                                                        case 4:
                                                            GameLogic.spawnObject(1, 1, 0, 512, 2, 1, null, 0);
                                                            GameLogic.flightSprites[1].fillSegments();
                                                            GameLogic.flightSprites[1].posX = GameLogic.flightSprites[0].posX - (32 << 8);
                                                            GameLogic.flightSprites[1].posY = GameLogic.flightSprites[0].posY + (350 << 8);
                                                            GameLogic.flightSprites[1].accel = 6;
                                                            GameLogic.flightSprites[1].turnRate = 6 << 8;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }

                                            if (GameLogic.triggerId != -1) {
                                                // Entry 12 counts twice here, so the hazard
                                                // completes before the level ends. With entry 4 at
                                                // 3000 and entry 12 at 200, it completes at scroll
                                                // 2600 while the level ends at 2800.
                                                if (GameRenderer.layerData[26 * GameLogic.levelNumber + 10] + (GameRenderer.layerData[26 * GameLogic.levelNumber + 12] << 1) >= GameRenderer.layerData[26 * GameLogic.levelNumber + 4] && !GameLogic.triggerDone) {
                                                    GameLogic.completeTrigger();
                                                }
                                                
                                                // On completion each hazard object leaves. Hazard 0
                                                // just clears, 1 stops, and 2 lifts by 1638 units
                                                // and gains 2048 speed. Hazards 3 and 4 turn toward
                                                // headings 32768 and 16384 at speed 2458. Every case
                                                // except 0 then calls resetPartner(false).
                                                if (GameLogic.triggerDone) {
                                                    switch (GameLogic.triggerId) {
                                                        case 0:
                                                            GameLogic.clearTrigger();
                                                            break;
                                                        case 1:
                                                            GameLogic.flightSprites[1].speed = 0;
                                                            GameLogic.resetPartner(false);
                                                            break;
                                                        case 2:
                                                            GameLogic.flightSprites[1].posY -= 1638;
                                                            GameLogic.flightSprites[1].speed += 2048;
                                                            GameLogic.resetPartner(false);
                                                            break;
                                                        case 3:
                                                            GameLogic.flightSprites[1].targetHeading = 32768;
                                                            GameLogic.flightSprites[1].turnToward(GameLogic.flightSprites[1].turnRate, false);
                                                            GameLogic.flightSprites[1].speed = 2458;
                                                            GameLogic.resetPartner(false);
                                                            break;
                                                        case 4:
                                                            GameLogic.flightSprites[1].targetHeading = 16384;
                                                            GameLogic.flightSprites[1].turnToward(GameLogic.flightSprites[1].turnRate, false);
                                                            GameLogic.flightSprites[1].speed = 2458;
                                                            GameLogic.resetPartner(false);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                } else {
                                                    switch (GameLogic.triggerId) {
                                                        case 0:
                                                            // Hazard 0 drains 5 energy per tick, held within 0
                                                            // to maxEnergy. Every eighth frame (cursorX & 7) it
                                                            // spawns particle 32 with a random x speed: a random
                                                            // value of 1500 gives (500 * 80 / 100) << 1 = 800.
                                                            if ((GameLogic.energy -= 5) <= 0) {
                                                                GameLogic.energy = 0;
                                                            } else if (GameLogic.energy >= GameLogic.maxEnergy) {
                                                                GameLogic.energy = GameLogic.maxEnergy;
                                                            }
                                                            
                                                            if ((GameRenderer.cursorX & 7) == 0) {
                                                                GameLogic.spawnParticle(
                                                                    GameLogic.flightSprites[0].posX,
                                                                    GameLogic.flightSprites[0].posY,
                                                                    1000 << 10, 32,
                                                                    (GameRenderer.randomRange(0, 2000) - 1000) * 80 / 100 << 1,
                                                                    -1638, 0, 0, 0, 22, 51, 0);
                                                            }
                                                            break;

                                                        case 1:
                                                            {
                                                                // Speed rises with progress, from 2048 at scroll 0
                                                                // to 2867 at the level end, so halfway it is 2048 +
                                                                // 409 = 2457. The object is held at heading 0 and
                                                                // 204 pixels below the scroll y.
                                                                GameLogic.flightSprites[1].speed = 2048 + 819 * GameRenderer.layerData[26 * GameLogic.levelNumber + 10] / GameRenderer.layerData[26 * GameLogic.levelNumber + 4];
                                                                FlightSprite pursuer = GameLogic.flightSprites[1];
                                                                GameLogic.flightSprites[1].targetHeading = 0;
                                                                pursuer.heading = 0;
                                                                GameLogic.flightSprites[1].posY = GameRenderer.layerData[26 * GameLogic.levelNumber + 11] + 204 << 8;
                                                                
                                                                // A scoreStep of 0 or above means catching up. Each
                                                                // tick closes 1/14 of the gap to a point 160 pixels
                                                                // (40960) behind the player, plus 256, until the
                                                                // object is within 240 pixels (61440); then -1
                                                                // switches to the chase. A gap of 100000 gives a
                                                                // step of 4217 + 256 = 4473.
                                                                if (GameLogic.scoreStep >= 0) {
                                                                    int step = (GameLogic.flightSprites[0].posX - 40960 - GameLogic.flightSprites[1].posX) / 14;
                                                                    step += 1 << 8;
                                                                    if (GameLogic.flightSprites[1].posX <= GameLogic.flightSprites[0].posX - 61440) {
                                                                        GameLogic.flightSprites[1].posX += step;
                                                                    } else {
                                                                        GameLogic.scoreStep = -1;
                                                                    }
                                                                } else {
                                                                    // While chasing, an overlap with the player spawns
                                                                    // particle 2 every fourth frame. Dropping more than
                                                                    // 480 pixels (240 << 9) behind cameraMinX restarts
                                                                    // the catch-up.
                                                                    if (GameLogic.flightSprites[1].overlaps(GameLogic.flightSprites[0], GameLogic.bonusValue, -1, -1) && (GameRenderer.cursorX & 3) == 0) {
                                                                        GameLogic.spawnParticle(GameLogic.flightSprites[0].posX,
                                                                            GameLogic.flightSprites[0].posY,
                                                                            1024256, 2, 0, 0, 0, 768, 0, 22, 0,
                                                                            GameLogic.flightSprites[0].heading >> 8);
                                                                    }
                                                                    
                                                                    if (GameLogic.flightSprites[1].posX + (240 << 9) < GameLogic.cameraMinX) {
                                                                        GameLogic.scoreStep = 0;
                                                                    }
                                                                }
                                                                
                                                                // If the object gets more than 240 pixels (30 << 11)
                                                                // ahead of the player, the run ends with
                                                                // startResults(6).
                                                                if (GameLogic.flightSprites[0].posX + (30 << 11) < GameLogic.flightSprites[1].posX) {
                                                                    GameLogic.startResults(6);
                                                                }
                                                                break;
                                                            }

                                                        case 2:
                                                            {
                                                                // Each tick the object eases a quarter of the way
                                                                // toward half the player's y minus 3072. Its x is
                                                                // the midpoint between the player and a point 409
                                                                // pixels past scroll entry 10.
                                                                int targetY = GameLogic.flightSprites[0].posY / 2 - 3072;
                                                                GameLogic.flightSprites[1].posY += targetY - GameLogic.flightSprites[1].posY >> 2;
                                                                GameLogic.flightSprites[1].posX = GameLogic.flightSprites[0].posX + (GameRenderer.layerData[26 * GameLogic.levelNumber + 10] + 409 << 8) >> 1;
                                                                // scoreStep counts a cycle. From 0 it falls to -111
                                                                // over 111 idle ticks and jumps to 22. It then pulls
                                                                // for 21 ticks, being pre-decremented down to 1,
                                                                // before idling again.
                                                                if (--GameLogic.scoreStep > 0) {
                                                                    int pull;
                                                                    // The lift is 1638 minus the vertical gap in pixels,
                                                                    // with the gap capped at 819. A gap of 200 pixels
                                                                    // lifts the player by 1438 units, and any gap of 819
                                                                    // or more lifts it by 819.
                                                                    if ((pull = GameLogic.flightSprites[0].posY - GameLogic.flightSprites[1].posY >> 8) > 819) {
                                                                        pull = 819;
                                                                    }
                                                                    GameLogic.flightSprites[0].posY -= 1638 - pull;
                                                                    if ((GameRenderer.cursorX & 3) == 0) {
                                                                        GameLogic.spawnParticle(GameLogic.flightSprites[1].posX, GameLogic.flightSprites[1].posY + 52224, -1024000, 44, 0, -16380, 0, 0, 0, 66, 0, 0);
                                                                    }
                                                                    break;
                                                                }
                                                                if (GameLogic.scoreStep < -110) {
                                                                    GameLogic.scoreStep = 22;
                                                                }
                                                                break;
                                                            }
                                                        case 3:
                                                            // Hazard 3 completes once it has taken 50 coins.
                                                            if (GameLogic.scoreBase >= 50) {
                                                                GameLogic.completeTrigger();
                                                                break;
                                                            }

                                                            // Falling more than half a screen behind cameraMinX
                                                            // sends the object back to catching up (scoreStep
                                                            // 0).
                                                            if (GameLogic.flightSprites[1].posX + (GameRenderer.screenWidth >> 1 << 8) < GameLogic.cameraMinX) {
                                                                GameLogic.scoreStep = 0;
                                                            }

                                                            // A scoreStep below 0 chases at 2458 plus up to 409
                                                            // with progress. At 0 the object catches up and
                                                            // stops 192 pixels (49152) behind the player. Above
                                                            // 0 it waits, stopped, counting down.
                                                            if (GameLogic.scoreStep < 0) {
                                                                GameLogic.flightSprites[1].speed = 2458 + 409 * GameRenderer.layerData[26 * GameLogic.levelNumber + 10] / GameRenderer.layerData[26 * GameLogic.levelNumber + 4];
                                                            } else if (GameLogic.scoreStep == 0) {
                                                                int step = (GameLogic.flightSprites[0].posX - 40960 - GameLogic.flightSprites[1].posX) / 14;
                                                                step += 1 << 8;
                                                                if (GameLogic.flightSprites[1].posX <= GameLogic.flightSprites[0].posX - 49152) {
                                                                    GameLogic.flightSprites[1].posX += step;
                                                                } else {
                                                                    GameLogic.scoreStep = -1;
                                                                }
                                                            } else {
                                                                GameLogic.flightSprites[1].speed = 0;
                                                                GameLogic.scoreStep--;
                                                            }

                                                            // The target heading is the angle from the object to
                                                            // the player, shifted left by 8.
                                                            GameLogic.flightSprites[1].targetHeading = GameResources.angle(GameLogic.flightSprites[0].posX - GameLogic.flightSprites[1].posX, GameLogic.flightSprites[0].posY - GameLogic.flightSprites[1].posY) << 8;
                                                            GameLogic.flightSprites[1].turnToward(GameLogic.flightSprites[1].turnRate, false);
                                                            
                                                            // Each touch shakes the screen for 5 ticks. If the
                                                            // player has coins, it takes up to 10, each adding
                                                            // to scoreBase with its own particle, then stops and
                                                            // waits 66 ticks; with no coins it only shakes.
                                                            if (GameLogic.flightSprites[1].overlaps(GameLogic.flightSprites[0], GameLogic.bonusValue, -1, -1)) {
                                                                GameRenderer.tickCount = 5;
                                                                if (GameLogic.coinTotal > 0) {
                                                                    for (int n = 0; n < 10; n++) {
                                                                        GameLogic.coinTotal--;
                                                                        GameLogic.scoreBase++;
                                                                        GameLogic.spawnParticle(
                                                                            GameLogic.flightSprites[0].posX, GameLogic.flightSprites[0].posY, 1000 << 10, 33,
                                                                            (GameRenderer.randomRange(0, 2000) - 500) * 80 / 100 << 1,
                                                                            -GameRenderer.randomRange(0, 2000) * 80 / 100 << 1,
                                                                            0, 0, 0, 22, 102, 0);
                                                                        if (GameLogic.coinTotal == 0) {
                                                                            break;
                                                                        }
                                                                    }
                                                                    GameLogic.flightSprites[1].speed = 0;
                                                                    GameLogic.scoreStep = 66;
                                                                }
                                                            }
                                                            break;

                                                        case 4:
                                                            // Hazard 4 never falls behind cameraMinX. Its speed
                                                            // is 2867 + bonusLimit - 409 plus up to 409 with
                                                            // progress. Its frame follows its heading, so
                                                            // heading 16384 gives frame (16384 >> 8) / 8 = 8.
                                                            if (GameLogic.flightSprites[1].posX < GameLogic.cameraMinX) {
                                                                GameLogic.flightSprites[1].posX = GameLogic.cameraMinX;
                                                            }

                                                            GameLogic.flightSprites[1].speed = 2867 + GameLogic.bonusLimit - 409 + 409 * GameRenderer.layerData[26 * GameLogic.levelNumber + 10] / GameRenderer.layerData[26 * GameLogic.levelNumber + 4];
                                                            GameLogic.flightSprites[1].targetHeading = GameResources.angle(GameLogic.flightSprites[0].posX - GameLogic.flightSprites[1].posX, GameLogic.flightSprites[0].posY - GameLogic.flightSprites[1].posY) << 8;
                                                            GameLogic.flightSprites[1].turnToward(GameLogic.flightSprites[1].turnRate, false);
                                                            GameLogic.flightSprites[1].frameRenderer.setFrame((GameLogic.flightSprites[1].heading >> 8) / 8);
                                                            GameLogic.flightSprites[1].updateSegments();
                                                            
                                                            // A touch sets the player to phase 1 and kills the
                                                            // object.
                                                            if (GameLogic.flightSprites[1].overlaps(GameLogic.flightSprites[0], GameLogic.bonusValue, -1, -1)) {
                                                                GameLogic.flightSprites[0].phase = 1;
                                                                GameLogic.flightSprites[1].die(false);
                                                                GameLogic.spawnParticle(GameLogic.flightSprites[0].posX, GameLogic.flightSprites[0].posY, -1000 << 10, 43, 0, 0, 0, 0, 0, 0, 0, 0);
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                }
                                            }
                                            
                                            // Reached unless an earlier break has already left the
                                            // mode 0 case.
                                            GameLogic.updateMission();
                                            break;
                                        }
                                    case 3:
                                        // Mode 3 rounds run while roundBonus is below 10 and
                                        // bonusActive is false. miscShorts holds 5 shorts per
                                        // round: a message and its trigger frame, a mission id and
                                        // its trigger frame, and a flag that is nonzero for
                                        // mission rounds.
                                        if (GameLogic.roundBonus < 10 && !GameLogic.bonusActive) {
                                            // cloudTimer keeps the last GameLogic.frameCount it
                                            // saw, so each frame value is checked at most once.
                                            // The script fires only when frameCount equals the
                                            // trigger exactly on such a tick.
                                            if (GameLogic.cloudTimer < GameLogic.frameCount) {
                                                GameLogic.cloudTimer = GameLogic.frameCount;
                                                short trigger = GameLogic.miscShorts[GameLogic.roundBonus * 5 + GameLogic.lastCheck + 1];
                                                if (GameLogic.frameCount == trigger) {
                                                    short action = GameLogic.miscShorts[GameLogic.roundBonus * 5 + GameLogic.lastCheck];
                                                    // lastCheck selects the pair: 0 reads entries 0 and
                                                    // 1 of the round, and 2 reads entries 2 and 3; after
                                                    // either fires, lastCheck becomes 2. For round 1,
                                                    // the message is miscShorts[5] with frame
                                                    // miscShorts[6], and the mission is miscShorts[7]
                                                    // with frame miscShorts[8].
                                                    if (GameLogic.lastCheck == 2) {
                                                        if (GameLogic.missionType == -1 && action != -1) {
                                                            // A mission starts only if none is running and the
                                                            // action entry is not -1.
                                                            GameLogic.startMission(GameLogic.miscShorts[GameLogic.roundBonus * 5 + 2], false);
                                                        }
                                                    } else if (action != -1) {
                                                        GameLogic.showMessage(action, 4, 1);
                                                    }
                                                    GameLogic.lastCheck = 2;
                                                }
                                            }
                                            
                                            // phaseResult 1 leads to failMission below and 2 to a
                                            // won round. Player phase 2 sets 1.
                                            int phaseResult = 0;
                                            if (GameLogic.flightSprites[0].phase == 2) {
                                                phaseResult = 1;
                                                roundOver = true;
                                            }
                                            
                                            // A round with flag 0 is won at the level end. In a
                                            // mission round the result of updateMission is used,
                                            // and reaching the level end counts as a win only for
                                            // mission type 3; for any other type it counts as a
                                            // loss.
                                            if (GameLogic.miscShorts[GameLogic.roundBonus * 5 + 4] == 0) {
                                                if (GameRenderer.layerData[26 * GameLogic.levelNumber + 10] + GameRenderer.layerData[26 * GameLogic.levelNumber + 12] >= GameRenderer.layerData[26 * GameLogic.levelNumber + 4]) {
                                                    roundOver = true;
                                                    GameLogic.musicOn = true;
                                                }
                                            } else {
                                                phaseResult = GameLogic.updateMission();
                                                if (GameRenderer.layerData[26 * GameLogic.levelNumber + 10] + GameRenderer.layerData[26 * GameLogic.levelNumber + 12] >= GameRenderer.layerData[26 * GameLogic.levelNumber + 4]) {
                                                    roundOver = true;
                                                    if (GameLogic.missionType == 3) {
                                                        GameLogic.musicOn = true;
                                                    } else {
                                                        phaseResult = 1;
                                                    }
                                                }
                                            }
                                            
                                            if (phaseResult == 2) {
                                                GameLogic.musicOn = true;
                                            } else if (phaseResult == 1) {
                                                roundOver = true;
                                            }
                                            
                                            // The first two rounds refill energy every tick.
                                            // Rounds below 8 reset popupState to -1, the state
                                            // from which fire opens the shop popup.
                                            if (GameLogic.roundBonus < 2) {
                                                GameLogic.energy = GameLogic.maxEnergy;
                                            }
                                            if (GameLogic.roundBonus < 8) {
                                                GameLogic.popupState = -1;
                                            }
                                        } else {
                                            // From round 10 on, or once bonusActive is set, the
                                            // round counts as won on every tick.
                                            roundOver = true;
                                            GameLogic.musicOn = true;
                                        }
                                        
                                        // musicOn marks a won round here. roundBonus is counted
                                        // only on the tick that first sets bonusActive, so the
                                        // waiting ticks that follow do not count it again.
                                        if (roundOver) {
                                            GameLogic.cloudTimer = 0;
                                            if (GameLogic.musicOn) {
                                                if (!GameLogic.bonusActive) {
                                                    GameLogic.roundBonus++;
                                                    GameLogic.bonusActive = true;
                                                    if (GameLogic.roundBonus >= 10) {
                                                        GameLogic.showMessage(31, 0, 1);
                                                    }
                                                }
                                                
                                                // After the tenth round, the player must fly four
                                                // times bonusValue past the level end before
                                                // startResults(14) runs.
                                                if (GameLogic.roundBonus >= 10) {
                                                    GameLogic.roundBonus = 10;
                                                    
                                                    if (GameLogic.flightSprites[0].posX - (GameLogic.bonusValue << 2) < GameRenderer.layerData[26 * GameLogic.levelNumber + 4] << 8) {
                                                        if (GameLogic.flightSprites[0].phase != 3) {
                                                            GameLogic.spawnParticle(GameRenderer.viewWidth >> 1 << 8,
                                                                GameRenderer.viewHeight << 8,
                                                                1 << 10, 5,
                                                                GameRenderer.viewWidth >> 1 << 8,
                                                                GameRenderer.viewHeight >> 1 << 8,
                                                                0, 768, 0, 44, 0, 4 << 6);
                                                        }
                                                        break;
                                                    }
                                                    GameLogic.startResults(14);
                                                    GameLogic.updateResults();
                                                    break;
                                                }
                                                
                                                // Mission state is cleared at once, but the level
                                                // changes only after the player passes the end by
                                                // bonusValue. levelNumber then becomes roundBonus,
                                                // and state 10 reloads it.
                                                GameLogic.musicOn = false;
                                                GameLogic.missionType = -1;
                                                GameLogic.lastCheck = 0;
                                                
                                                if (GameLogic.flightSprites[0].posX - GameLogic.bonusValue < GameRenderer.layerData[26 * GameLogic.levelNumber + 4] << 8) {
                                                    if (GameLogic.flightSprites[0].phase != 3) {
                                                        GameLogic.spawnParticle(GameRenderer.viewWidth >> 1 << 8, GameRenderer.viewHeight << 8, 1 << 10, 5, GameRenderer.viewWidth >> 1 << 8, GameRenderer.viewHeight >> 1 << 8, 0, 768, 0, 44, 0, 4 << 6);
                                                    }
                                                    break;
                                                }
                                                GameLogic.levelNumber = GameLogic.roundBonus;
                                                GameLogic.distanceOffset = GameLogic.currentDistance();
                                                GameLogic.gameState = 10;
                                                break;
                                            }
                                            // A lost round fails the mission and goes to state 10
                                            // with the same roundBonus, so setLevel replays that
                                            // round.
                                            GameLogic.failMission();
                                            GameLogic.gameState = 10;
                                            GameLogic.tickCounter = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            
                            // spriteSets 0 and 1 become playerSprite and partnerSprite. In
                            // talk-box mode only the partner runs, showing item 4; otherwise only
                            // the player runs, showing item 23. A sprite is reloaded and painted
                            // with a null Graphics only when its dataIndex differs from the wanted
                            // item.
                            GameLogic.playerSprite = (AnimatedSprite2) GameLogic.spriteSets[0];
                            GameLogic.partnerSprite = (AnimatedSprite2) GameLogic.spriteSets[1];
                            GameRenderer.hoverItem = -1;
                            GameRenderer.selectedItem = -1;
                            
                            if ((GameLogic.stateFlags & 1) != 0) {
                                GameRenderer.hoverItem = 4;
                            } else {
                                GameRenderer.selectedItem = 23;
                            }
                            
                            GameLogic.playerSprite.setUpdating(GameRenderer.selectedItem != -1);
                            GameLogic.partnerSprite.setUpdating(GameRenderer.hoverItem != -1);
                            
                            if (GameRenderer.hoverItem != -1 && GameRenderer.hoverItem != GameLogic.partnerSprite.dataIndex) {
                                GameLogic.partnerSprite.loadSprite(GameRenderer.hoverItem, GameLogic.spriteHandles);
                                GameLogic.partnerSprite.paint(null, 4, 0, 0, null);
                            }
                            
                            if (GameRenderer.selectedItem != -1 && GameRenderer.selectedItem != GameLogic.playerSprite.dataIndex) {
                                GameLogic.playerSprite.loadSprite(GameRenderer.selectedItem, GameLogic.spriteHandles);
                                GameLogic.playerSprite.paint(null, 4, 0, 0, null);
                            }
                            
                            GameRenderer.updateFocus();
                            
                            // A messageState of 0 or above is reset to 0 and reports 0, which tick
                            // turns into 3. A negative value counts up by one per tick and reports
                            // 1, which tick turns into 0.
                            if (++GameLogic.messageState > 0) {
                                GameLogic.messageState = 0;
                                result = 0;
                                break;
                            }
                            result = 1;
                            break;
                        }
                    }
                    // Reached only when handleKey or updateInput returned true, because the normal
                    // path leaves the switch from inside.
                    result = 0;
                    break;
                // State 8 is the results phase. Messages and the talk box run as in state 4, but
                // each line holds for 110 ticks and also advances on lastKey -7 or fire (menu bit
                // 4).
                case 8:
                    if (!GameLogic.handleKey()) {
                        GameLogic.updateSpriteSets();
                        
                        if ((GameLogic.stateFlags & 1) != 0) {
                            if (GameLogic.updateTransition()) {
                                GameLogic.messageX = 0;
                            } else if (GameLogic.dialogCount == 0) {
                                if (GameLogic.gameMode != 3 && GameLogic.messageX > 0) {
                                    GameLogic.messageX--;
                                }
                                if ((GameLogic.messageX <= 0 || GameRenderer.lastKey == -7 || (GameRenderer.menuState & (1 << 4)) != 0) && GameRenderer.advanceDialog(true, false)) {
                                    GameLogic.messageX = 110;
                                }
                            }
                        } else {
                            if (GameLogic.messageText != -1) {
                                GameLogic.pendingEvent = GameLogic.messageText;
                                GameLogic.iconFrame = GameLogic.messageValue;
                                GameLogic.messageY = GameLogic.messageStyle;
                                GameLogic.messageX = GameLogic.messageTime;
                                GameLogic.messageText = -1;
                                GameLogic.messageValue = 0;
                            }

                            GameLogic.updatePendingEvent();
                        }

                        if (!GameLogic.updateInput()) {
                            // When updateResults reports true, mode 0 puts the distance into ~2
                            // and opens dialog 6, while mode 3 moves to state 14, which saves and
                            // leaves for screen 2 on the next tick.
                            if (GameLogic.updateResults()) {
                                GameRenderer.activeStrings = GameLogic.savedStrings;
                                if (GameLogic.gameMode == 0) {
                                    GameRenderer.replaceInStrings("~2", GameLogic.currentDistance(), null, 0);
                                    GameLogic.openDialog(6);
                                } else if (GameLogic.gameMode == 3) {
                                    GameLogic.gameState = 14;
                                }
                            }
                            
                            // Particles and sprites keep animating behind the results.
                            GameLogic.updateParticles();
                            GameLogic.collectVisibleSprites();
                            GameLogic.visibleCount = GameLogic.collectParticles(GameLogic.visibleCount);
                            GameRenderer.updateFocus();
                        }
                    }
                    
                    result = 0;
                    break;
                // State 10 is the same reload as state 3, but without resetRun.
                case 10:
                    GameLogic.saveGame();
                    GameResources.stopSounds(-3, 0);
                    GameLogic.resetLevel(1);
                    appFlags |= 1 << 27;
                    GameLogic.stateFlags |= 0x10;
                    result = 2;
                    break;
                // State 14 ends the run: it resets, saves, releases game data, sets nextScreen to
                // 2 and reports 3, which sets appFlags bits 1, 2 and 29.
                case 14:
                    GameLogic.resetRun(true);
                    GameLogic.saveGame();
                    GameLogic.releaseGame();
                    nextScreen = 2;
                    appFlags |= 1 << 27;
                    result = 3;
                    break;
                // State 15 resets and releases without saving, then reports 4 just as a stopped
                // game does.
                case 15:
                    GameLogic.resetRun(true);
                    GameLogic.releaseGame();
                    result = 4;
                    break;
                default:
                    result = 0;
                    break;
            }
        }
        
        int status = result;
        // Once the tick's key events are consumed, menuState, which the logic above reads, is
        // replaced by heldKeys.
        if (GameRenderer.consumeKeyEvents()) {
            GameRenderer.menuState = GameRenderer.heldKeys;
        }
        
        // Bit 29 is cleared on every tick, so it is set only on a tick that reports 2 or 3.
        appFlags &= ~(1 << 29);
        
        switch (status) {
            case 1:
                return 0;
            case 2:
                appFlags |= 1 << 29;
                break;
            case 3:
                appFlags |= (1 << 29) | (1 << 1) | (1 << 2);
                return 0;
            case 4:
                // Result 4 always sets bit 2. If bit 7 was also set, it is cleared and 2 is
                // returned; otherwise 1 is returned.
                if (((appFlags |= 1 << 2) & ((1 << 7))) != 0) {
                    appFlags &= ~((1 << 7));
                    return 2;
                }
                return 1;
            default:
                break;
        }
        
        return 3;
    }
    
    /**
     * Draws the frame for the current state. Screens below 12 go through the renderer, and a
     * loading bar is shown while stateFlags bit 4 is set. Game states 4 to 8 get the sky, clouds,
     * depth-sorted sprites and particles, overlays, HUD, talk box or mission panel, and the two
     * item sprites.
     */
    public static void renderScene(Graphics g) {
        if (currentScreen < 12) {
            GameRenderer.drawScreen(g);
            return;
        }
        
        // Bit 6 also requests a full clear: stateFlags 0x48 sets bits 3 and 6, and bit 3 blacks
        // out the screen just below. updateViewport then runs twice on this frame.
        if ((appFlags & ((1 << 6))) != 0) {
            GameLogic.stateFlags |= 0x48;
            GameRenderer.updateViewport();
        }
        
        GameRenderer.updateViewport();
        
        // Bit 3 is reset as soon as it is seen, so the black fill happens on one frame only.
        if ((GameLogic.stateFlags & 8) != 0) {
            GameLogic.stateFlags &= ~8;
            Painter.setColor(g, 0, 0, 0);
            GameResources.fillArea(g, 0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
        }
        
        if ((GameLogic.stateFlags & 0x10) != 0) {
            // loading screen with progress bar
            int loadStep = GameLogic.resetMode;
            // The table saved by initResources is made active for the loading text and is not
            // switched back; the game path below sets its own table.
            GameRenderer.activeStrings = savedStrings;
            int textOffset = GameRenderer.defaultCharSpacing();
            // String 2 is centred, then shifted right by half of defaultCharSpacing.
            GameRenderer.drawString(g, 2, GameRenderer.viewWidth + textOffset >> 1, GameRenderer.viewHeight >> 1, 15, 0, 0, 0);
            int barX = GameRenderer.offsetX + 10;
            int barY = GameRenderer.offsetY + GameRenderer.viewHeight - 12 - 10;
            int barWidth = GameRenderer.viewWidth - 20;
            Painter.setColor(g, 255, 255, 255);
            Painter.drawHLine(g, barX, barY, barWidth - 1);
            Painter.setColor(g, 59, 203, 216);
            // The bar fills (resetMode + 1) fifths of its inner width, capped at five fifths. With
            // viewWidth 240 the bar is 220 wide and its fill area 218, so resetMode 2 fills 218 *
            // 3 / 5 = 130 pixels.
            GameResources.fillArea(g, barX + 1, barY + 1, (barWidth - 2) * Math.min(loadStep + 1, 5) / 5, 8);
            // The loading screen is dropped once resetMode reaches 4, which happens after setLevel
            // has run step 3.
            if (GameLogic.resetMode >= 4) {
                GameLogic.stateFlags &= ~0x10;
            }
            return;
        }
        
        GameRenderer.activeStrings = GameLogic.savedStrings;
        // States 4 to 8 draw the play field; other states draw nothing further here.
        if (GameLogic.gameState >= 4 && GameLogic.gameState <= 8) {
            GameRenderer.resetBuffer(GameRenderer.drawBuffer);
            GameRenderer.resetBuffer(GameLogic.soundPlayer);
            
            // The sky is a gradient from blendedColors 3 to 4 across the whole screen.
            GameRenderer.drawGradientBar(g, 0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, GameLogic.blendedColors[3], GameLogic.blendedColors[4]);
            
            GameLogic.drawClouds(g);
            
            int count = GameLogic.visibleCount;
            
            // draw sprites layer by layer, sorted by depth
            int depth = -4 << 8;
            // depth and depthEnd bound a band 256 wide, and the loop makes 9 passes from -1024 to
            // 1024. The first pass also takes every entry below -768 and the last takes every
            // entry from 1024 up, so an entry at depth 300 is drawn in the pass for 256.
            int depthEnd = -3 << 8;
            
            while (depth <= 4 << 8) {
                // The two ellipse layers are drawn just before the pass for depth 768, between the
                // sprites below it and those above.
                if (depth == 3 << 8) {
                    GameLogic.drawParticleEllipses(g, -3, -3, GameLogic.blendedColors[0], 12, 30);
                    GameLogic.drawParticleEllipses(g, 3, 3, GameLogic.blendedColors[1], 4, 15);
                }

                for (int n = 0; n < count; n++) {
                    if ((GameLogic.visibleSprites[n][2] >= depth || depth == -4 << 8) && (GameLogic.visibleSprites[n][2] < depthEnd || depth == 4 << 8)) {
                        // The last field picks the object: below 78 it is a flight sprite, from 78
                        // to 193 it is particle (value - 78), and anything higher is skipped.
                        if (GameLogic.visibleSprites[n][3] < 78) {
                            FlightSprite actor = GameLogic.flightSprites[GameLogic.visibleSprites[n][3]];
                            
                            // A sprite needs stateFlags bit 0 to be drawn, except when g is null;
                            // every sprite needs active == 1.
                            if ((g == null || (actor.stateFlags & (1 << 0)) != 0) && actor.active == 1) {
                                // Positions are 8.8 fixed point. x is the pixel position minus
                                // scroll entry 10 plus the origin (the layout offset and entry
                                // 19), scaled back to 8.8 so shakeOffset can add a sub-pixel
                                // shift, then turned into pixels with the horizontal shake added.
                                // Origin 10, posX 25600 (100 pixels), scroll 40 and shakeOffset
                                // 384 give (70 * 256 + 384) >> 8 = 71.
                                int screenX = ((GameRenderer.layoutOffsetX + GameRenderer.layerData[26 * GameLogic.levelNumber + 19] + (actor.posX >> 8) - GameRenderer.layerData[26 * GameLogic.levelNumber + 10] << 8) + actor.shakeOffset >> 8) + GameRenderer.cursorY;
                                // y has no sub-pixel term. The << 8 >> 8 pair keeps only the low
                                // 24 bits with their sign, and the vertical shake scrollY is then
                                // added.
                                int screenY = (GameRenderer.layoutOffsetY + GameRenderer.layerData[26 * GameLogic.levelNumber + 20] + (actor.posY >> 8) - GameRenderer.layerData[26 * GameLogic.levelNumber + 11] << 8 >> 8) + GameRenderer.scrollY;
                                
                                // For type 4 sprites, the screen position is kept in cameraX and
                                // cameraY as the centre of the mask drawn when activeTarget is 11.
                                if (actor.type == 4) {
                                    GameLogic.cameraX = screenX;
                                    GameLogic.cameraY = screenY;
                                    // slot << 5 << 2 is slot * 128, so slot 0 converts entries 0
                                    // to 127 and slot 1 entries 128 to 255. These 64 x and y pairs
                                    // go from world 8.8 in enemyTimers to screen pixels in
                                    // enemyCooldowns before drawTrail is called.
                                    int point = actor.slot << 5 << 2;
                                    int step = 0;
                                    while (step < 64) {
                                        GameLogic.enemyCooldowns[point] = GameRenderer.layoutOffsetX + GameRenderer.layerData[26 * GameLogic.levelNumber + 19] + (GameLogic.enemyTimers[point] >> 8) - GameRenderer.layerData[26 * GameLogic.levelNumber + 10] << 8 >> 8;
                                        GameLogic.enemyCooldowns[point + 1] = GameRenderer.layoutOffsetY + GameRenderer.layerData[26 * GameLogic.levelNumber + 20] + (GameLogic.enemyTimers[point + 1] >> 8) - GameRenderer.layerData[26 * GameLogic.levelNumber + 11] << 8 >> 8;
                                        step++;
                                        point += 2;
                                    }
                                    
                                    actor.drawTrail(g);
                                    
                                    // Tile 996 blinks on even frames while spawnIndex is above 0.
                                    // Tiles 1076 and 1024 show steadily while tempIndex is above 0
                                    // and while activeTarget is 13. All three come from the object
                                    // in spriteHandles[1].
                                    if (GameLogic.spawnIndex > 0 && (GameRenderer.cursorX & 1) == 0) {
                                        GameRenderer.drawTileObject(g, GameRenderer.offsetX + screenX, GameRenderer.offsetY + screenY, 996, 0, 0, (byte[]) GameRenderer.slotObjects[GameLogic.spriteHandles[1]]);
                                    }
                                    
                                    if (GameLogic.tempIndex > 0) {
                                        GameRenderer.drawTileObject(g, GameRenderer.offsetX + screenX, GameRenderer.offsetY + screenY, 1076, 0, 0, (byte[]) GameRenderer.slotObjects[GameLogic.spriteHandles[1]]);
                                    }
                                    
                                    if (GameLogic.activeTarget == 13) {
                                        GameRenderer.drawTileObject(g, GameRenderer.offsetX + screenX, GameRenderer.offsetY + screenY, 1024, 0, 0, (byte[]) GameRenderer.slotObjects[GameLogic.spriteHandles[1]]);
                                    }
                                    
                                    actor.frameRenderer.draw(g, screenX, screenY);
                                } else {
                                    // Slot 1 holds the hazard object. Hazard 1 fills dark blue
                                    // from the left edge to the object's x, hazard 2 draws no
                                    // trail, and the others draw the trail from entries 128 to
                                    // 255.
                                    if (actor.slot == 1) {
                                        if (GameLogic.triggerId == 1) {
                                            Painter.setColor(g, 8, 33, 100);
                                            if (screenX > 0) {
                                                GameResources.fillArea(g, GameRenderer.offsetX + GameRenderer.layoutOffsetX, GameRenderer.offsetY + GameRenderer.layoutOffsetY, screenX + 1, 480);
                                            }
                                        } else if (GameLogic.triggerId != 2) {
                                            int point = actor.slot << 5 << 2;
                                            int step = 0;
                                            while (step < 64) {
                                                GameLogic.enemyCooldowns[point] = GameRenderer.layoutOffsetX + GameRenderer.layerData[26 * GameLogic.levelNumber + 19] + (GameLogic.enemyTimers[point] >> 8) - GameRenderer.layerData[26 * GameLogic.levelNumber + 10] << 8 >> 8;
                                                GameLogic.enemyCooldowns[point + 1] = GameRenderer.layoutOffsetY + GameRenderer.layerData[26 * GameLogic.levelNumber + 20] + (GameLogic.enemyTimers[point + 1] >> 8) - GameRenderer.layerData[26 * GameLogic.levelNumber + 11] << 8 >> 8;
                                                step++;
                                                point += 2;
                                            }
                                            
                                            actor.drawTrail(g);
                                        }
                                    }
                                    
                                    // Type 3 sprites, and sprites with flags 0 or index 10, draw
                                    // plainly. The rest draw scaled and rotated by heading when
                                    // flags bit 0 is clear, or draw with a null Graphics when it
                                    // is set.
                                    if (actor.type != 3) {
                                        if (actor.flags != 0 && actor.index != 10) {
                                            if ((actor.flags & (1 << 0)) == 0) {
                                                actor.frameRenderer.drawTransformed(g, screenX, screenY, actor.scale, actor.heading);
                                            } else {
                                                actor.frameRenderer.draw(null, screenX, screenY);
                                            }
                                        } else {
                                            actor.frameRenderer.draw(g, screenX, screenY);
                                        }
                                    } else {
                                        actor.frameRenderer.draw(g, screenX, screenY);
                                    }
                                }
                                
                                // Bit 5 marks the sprite as drawn this frame.
                                actor.stateFlags |= (1 << 5);
                            }
                        } else if (GameLogic.visibleSprites[n][3] < 194) {
                            GameLogic.drawParticle(g, GameLogic.visibleSprites[n][3] - 78);
                        }
                    }
                }

                depth += 1 << 8;
                depthEnd += 1 << 8;
            }
            
            // With zero offsets, activeTarget 11 darkens everything except a window 296 wide and
            // 248 high around cameraX + viewWidth / 8 and cameraY, then draws tile 1030 at its
            // centre.
            if (GameLogic.activeTarget == 11) {
                Painter.setColor(g, 5, 24, 99);
                GameResources.fillArea(g, GameRenderer.offsetX + GameRenderer.layoutOffsetX, GameRenderer.offsetY + GameRenderer.layoutOffsetY, GameLogic.cameraX - 148 + GameRenderer.viewWidth / 8, 480);
                GameResources.fillArea(g, GameLogic.cameraX + 148 + GameRenderer.viewWidth / 8, GameRenderer.offsetY + GameRenderer.layoutOffsetY, 819, 480);
                GameResources.fillArea(g, GameRenderer.offsetX + GameRenderer.layoutOffsetX, GameRenderer.offsetY + GameRenderer.layoutOffsetY, 819, GameLogic.cameraY - 124 - GameRenderer.layoutOffsetY);
                GameResources.fillArea(g, GameRenderer.offsetX + GameRenderer.layoutOffsetX, GameLogic.cameraY + 124, 819, 480);
                GameRenderer.drawTileObject(g, GameRenderer.offsetX + GameLogic.cameraX + GameRenderer.viewWidth / 8, GameRenderer.offsetY + GameLogic.cameraY, 1030, 0, 0, (byte[]) GameRenderer.slotObjects[GameLogic.spriteHandles[1]]);
            }
            
            if (GameLogic.gameMode == 0) {
                GameLogic.drawMarker(g);
            }
            
            GameRenderer.drawOverlay(g);
            
            if (GameLogic.gameState == 8) {
                GameLogic.drawResults(g);
            }
            
            // actorTable rows whose first column names a levelData record (14 shorts each) with
            // bit 12 of entry 13 set are drawn on top of the play field.
            int rows = GameLogic.actorTable.length;
            
            for (int n = 0; n < rows; n++) {
                if (GameLogic.actorTable[n][0] != -1 && (GameLogic.levelData[GameLogic.actorTable[n][0] * 14 + 13] & (1 << 12)) != 0) {
                    GameLogic.drawParticle(g, n);
                }
            }
            
            GameLogic.drawHud(g);
            
            // In talk-box mode, a number replaces ~1 while a mission or hazard message with the
            // matching messageY bit (0 for missions, 1 for hazards) is showing. The dialog table
            // is active only for that drawTalkBox call.
            if ((GameLogic.stateFlags & 1) != 0) {
                if (GameLogic.missionType != -1) {
                    if (GameLogic.messageX != 0 && (GameLogic.messageY & 1) != 0) {
                        int limit;
                        // Mission types 2 and 3 divide the goal by 22, as the panel below also
                        // does for their progress and for missionTimer.
                        if (GameLogic.missionType != 2 && GameLogic.missionType != 3) {
                            limit = GameLogic.missionGoal;
                        } else {
                            limit = GameLogic.missionGoal / 22;
                        }
                        
                        GameRenderer.activeStrings = GameRenderer.dialogStrings;
                        GameRenderer.replaceInStrings("~1", limit, null, 0);
                        GameLogic.drawTalkBox(g, GameRenderer.viewHeight);
                        GameRenderer.activeStrings = GameLogic.savedStrings;
                        
                        int iconY = GameRenderer.viewHeight - 128;
                        
                        // The reward icon comes from entry 1 of the reward's 5-short record in
                        // obstacleTable and is drawn at x 425, with the count at 417.
                        if (GameLogic.missionReward != -1) {
                            GameRenderer.drawTileObject(g, GameRenderer.offsetX + 417 + 8, GameRenderer.offsetY + iconY, GameLogic.obstacleTable[GameLogic.missionReward * 5 + 1], 0, 0, (byte[]) GameRenderer.slotObjects[GameLogic.spriteHandles[1]]);
                            GameRenderer.drawNumber(g, GameLogic.missionRewardCount, 417, iconY, 0, -1, 3);
                        }
                    }
                } else if (GameLogic.triggerId != -1) {
                    if (GameLogic.messageX != 0 && (GameLogic.messageY & 2) != 0) {
                        GameRenderer.activeStrings = GameRenderer.dialogStrings;
                        GameRenderer.replaceInStrings("~1", GameLogic.triggerTarget, null, 0);
                        GameLogic.drawTalkBox(g, GameRenderer.viewHeight);
                        GameRenderer.activeStrings = GameLogic.savedStrings;
                    } else {
                        GameLogic.drawTalkBox(g, GameRenderer.viewHeight);
                    }
                } else {
                    GameLogic.drawTalkBox(g, GameRenderer.viewHeight);
                }
            } else if (GameLogic.missionType != -1 && GameLogic.messageX <= 0) {
                int panelY = GameRenderer.viewHeight - 160;
                
                Painter.setColor(g, 0, 0, 0);
                GameResources.fillArea(g, GameRenderer.offsetX + GameLogic.laneStartX, GameRenderer.offsetY + panelY + GameLogic.laneStartY, GameLogic.laneWidth, GameLogic.laneHeight);
                // missionDisplay is in 1/64 units, so the bar compares it with missionGoal << 6
                // and the number shows missionDisplay / 64; a missionDisplay of 640 shows 10.
                GameLogic.drawBar(g, GameLogic.missionDisplay, GameLogic.missionGoal << 6, 0 + GameLogic.laneStartX, panelY + GameLogic.laneStartY, GameLogic.laneWidth, GameLogic.laneHeight, -256);
                GameLogic.mainPlayer.setFrame(7 + GameLogic.missionType);
                GameLogic.mainPlayer.draw(g, 0, panelY);
                
                int progress = GameLogic.missionDisplay / 64;
                if (GameLogic.missionType == 2 || GameLogic.missionType == 3) {
                    progress /= 22;
                }
                
                // The first drawNumber call, with a null Graphics, gives the amount subtracted
                // from 57, placing the progress left of the goal drawn at 57, with the slash at
                // 51.
                GameRenderer.drawNumber(g, progress, 57 - GameRenderer.drawNumber(null, progress, 0, 0, 0, -1, 2) - 6, panelY - 25, 0, -1, 2);
                GameRenderer.drawChar(g, '/', 51, panelY - 20, 2, true);
                
                int limit = GameLogic.missionGoal;
                if (GameLogic.missionType == 2 || GameLogic.missionType == 3) {
                    limit /= 22;
                }
                
                GameRenderer.drawNumber(g, limit, 57, panelY - 25, 0, -1, 2);
                GameRenderer.activeStrings = GameLogic.savedStrings;
                GameRenderer.drawString(g, 23, 0, panelY, 0, 65536, 0, 2);
                GameRenderer.drawNumber(g, GameLogic.missionTimer / 22, 128, panelY - 51, 0, -1, 3);
            }
            
            GameRenderer.activeStrings = GameLogic.savedStrings;
            // stateFlags bit 1 shows string 49 in place of the two item sprites.
            if ((GameLogic.stateFlags & 2) != 0) {
                GameRenderer.drawString(g, 49, GameRenderer.viewWidth >> 1, GameRenderer.viewHeight >> 1, 15, 65536, 0, 4);
            } else {
                ShortBuffer buffer = GameLogic.soundPlayer;
                
                if (GameRenderer.hoverItem != -1) {
                    // colorBuffer[0] packs y into its low 16 bits, read as signed, and x into its
                    // high 16, so 0x00C80100 gives x 200 and y 256. The partner sprite is centred
                    // on that x, while the player sprite's x is half its own width.
                    short keyY = (short) GameRenderer.colorBuffer[0];
                    int keyX = (GameRenderer.colorBuffer[0] >> 16) - (GameLogic.partnerSprite.width >> 1);
                    GameLogic.partnerSprite.paint(g, 0, keyX, keyY, buffer);
                    
                    switch (GameRenderer.hoverItem) {
                        case 4:
                            // Item 4 is labelled P and item 23 Q, each placed relative to its
                            // sprite's anchor.
                            GameRenderer.drawChar(g, 'P', keyX + (GameLogic.partnerSprite.getAnchorX() - 51), keyY + (GameLogic.partnerSprite.getAnchorY() - 48), 7, true);
                            break;
                        default:
                            break;
                    }
                }
                
                if (GameRenderer.selectedItem != -1) {
                    short keyY = (short) GameRenderer.colorBuffer[0];
                    int keyX = GameLogic.playerSprite.width >> 1;
                    GameLogic.playerSprite.paint(g, 0, keyX, keyY, buffer);
                    
                    switch (GameRenderer.selectedItem) {
                        case 23:
                            GameRenderer.drawChar(g, 'Q', keyX + (GameLogic.playerSprite.getAnchorX() + 40), keyY + (GameLogic.playerSprite.getAnchorY() - 48), 7, true);
                            break;
                        default:
                            break;
                    }
                }
            }
            
            // Dialogs are drawn last, over everything else.
            GameLogic.drawDialogs(g);
            return;
        }
    }
    
    /**
     * Forwards key code n to the renderer as a press; hideScreen forwards the release.
     */
    public static void showScreen(int n) {
        GameRenderer.handleKeyPress(n, true);
    }
    
    public static void hideScreen(int n) {
        GameRenderer.handleKeyPress(n, false);
    }
    
    /**
     * Resizes the view to the full canvas with zero offsets and sets appFlags bit 6, so the next
     * tick calls prepareView and the next renderScene clears the screen.
     */
    public static void resetState() {
        GameRenderer.viewWidth = GameRenderer.screenWidth = canvasWidth;
        GameRenderer.viewHeight = GameRenderer.screenHeight = canvasHeight;
        GameRenderer.offsetY = 0;
        GameRenderer.offsetX = 0;
        GameRenderer.clearBuffers();
        appFlags |= 1 << 6;
    }
    
    /**
     * Setting resetMode to 0 makes the next setLevel call on a game screen start from step 0,
     * GameLogic.initGame.
     */
    public static void resetProgress() {
        GameRenderer.loadFonts();
        nextScreen = 0;
        GameLogic.resetMode = 0;
    }
    
    /**
     * On a change of screen, loads that screen's sprites and sounds. Screens below 12 are entered
     * at once, while game screens run one load step per call, chosen by resetMode and then
     * advanced.
     */
    public static void setLevel(int screen) {
        if (currentScreen != screen) {
            currentScreen = screen;
            appFlags &= ~(1 << 2);
            
            // sprBytes and sprDataBytes hold 6 entries per screen, with -1 meaning none, so screen
            // 12 uses entries 72 to 77.
            int base = currentScreen * 6;
            for (int n = 0; n < 6; n++) {
                int index = n + base;
                if (GameRenderer.sprBytes[index] != -1) {
                    // loadSprite gets the same byte as its first two arguments and -1 as its
                    // third.
                    GameLogic.loadSprite(GameRenderer.sprBytes[index],
                        GameRenderer.sprBytes[index], -1);
                }
            }
            
            base = currentScreen * 6;
            for (int n = 0; n < 6; n++) {
                int index = n + base;
                if (GameRenderer.sprDataBytes[index] != -1) {
                    // The same byte serves as both the handle slot and the sound index. The
                    // resource id is the unsigned first byte of the sound's 2-byte entry in
                    // soundBytes, so sound 3 reads soundBytes[6]. A sound already in its slot is
                    // kept.
                    byte slot = GameRenderer.sprDataBytes[index];
                    byte sound = GameRenderer.sprDataBytes[index];
                    if (GameLogic.soundHandles[slot] == -1) {
                        GameLogic.soundHandles[slot] = GameRenderer.loadResource(GameLogic.soundBytes[sound << 1] & 255,
                            -1, 0, null);
                    }
                }
            }
        }
        
        // For screens below 12, the scroll state is reset and appFlags bits 1 and 2 are cleared;
        // resetMode is left unchanged.
        if (currentScreen < 12) {
            GameRenderer.enterScreen(GameLogic.spriteHandles);
            GameLogic.scrollOffset = 0;
            GameLogic.scrollVelocity = 0;
            GameLogic.smoothedScroll = 0;
            GameResources.reset(2);
            appFlags &= ~((1 << 1) | (1 << 2));
            return;
        }
        
        // Each call runs the step for resetMode and then increments it. Step 0 builds game data, 1
        // resets messages and hazards and loads a level, 2 loads and spawns the player sprite, 3
        // sorts and spawns level objects, and 4 finishes setup and enters state 4. Values above 4
        // do nothing but still count up.
        switch (GameLogic.resetMode) {
            case 0:
                GameLogic.initGame();
                break;
            case 1:
                GameLogic.messageText = -1;
                GameLogic.messageValue = 0;
                GameLogic.messageStyle = 0;
                GameLogic.messageTime = 0;
                // -1 marks no active hazard, the state tick requires before rolling a new one.
                GameLogic.triggerId = -1;
                GameLogic.triggerCount = -1;
                GameLogic.triggerTarget = -1;
                GameLogic.triggerEvent = -1;
                GameLogic.tickCounter = 0;
                GameLogic.countPhase = -1;
                GameLogic.countRemaining = -1;
                GameLogic.rewardCount = 0;
                GameLogic.messageX = 0;
                GameLogic.messageY = 0;
                GameLogic.bonusActive = false;
                GameLogic.musicOn = false;
                GameLogic.nextSlot = 4;
                GameLogic.layerEntry = 0;
                GameLogic.layerCursor = 0;
                
                switch (GameLogic.gameMode) {
                    case 0:
                        // pick a new random value, different from the previous one
                        do {
                            // fireCooldown acts as a step: it becomes a random value minus its old
                            // value, is added to shotsFired, and shotsFired is pulled back into 0
                            // to 29. From fireCooldown 0, shotsFired 10 and a random 4, the step
                            // is 4, shotsFired becomes 14 and fireCooldown 3.
                            GameLogic.fireCooldown = GameRenderer.randomRange(0, 6) - GameLogic.fireCooldown;
                            if ((GameLogic.shotsFired += GameLogic.fireCooldown) >= 30) {
                                GameLogic.shotsFired = 29 - GameRenderer.randomRange(0, 12);
                                GameLogic.fireCooldown = 0;
                            }
                            
                            if (GameLogic.shotsFired <= 0) {
                                GameLogic.shotsFired = 0;
                                GameLogic.fireCooldown = 0;
                            }
                            
                            GameLogic.fireCooldown--;
                        } while (GameLogic.stageMarker == GameLogic.shotsFired);

                        // The level loaded is stageMarker + 66, which is 66 to 95 in mode 0.
                        GameLogic.stageMarker = GameLogic.shotsFired;
                        GameLogic.levelNumber = 0;
                        break;
                    
                    case 3:
                        // Mode 3 loads level id 99 (33 + 66) and uses roundBonus, capped at 9, as
                        // levelNumber.
                        if (GameLogic.roundBonus >= 10) {
                            GameLogic.roundBonus = 9;
                        }
                        
                        GameLogic.levelNumber = 0 + GameLogic.roundBonus;
                        GameLogic.stageMarker = 33;
                        break;
                    default:
                        break;
                }
                
                GameRenderer.loadLevel(GameLogic.stageMarker + 66);
                break;
            case 2:
                {
                    GameLogic.pendingEvent = GameRenderer.currentLevelId;
                    GameLogic.eventDelay = 0;
                    GameLogic.iconFrame = 0;
                    GameLogic.eventDelay = 0;
                    GameLogic.stateFlags |= 0x40;
                    GameResources.playSound(33, 2);
                    
                    // enemyData holds 9 shorts per selectedLevel, and entry 0 is the sprite that
                    // is loaded and then spawned with spawnObject.
                    short spriteIndex = GameLogic.enemyData[GameLogic.selectedLevel * 9];
                    short spriteId = spriteIndex;
                    GameLogic.loadSprite(spriteIndex, spriteIndex, 0);
                    GameLogic.spawnObject(0, spriteId, 0, 0, 4, GameLogic.selectedLevel, null, 0);
                    GameLogic.initClouds();
                    break;
                }
            case 3:
                {
                    // sort the level objects by their first two parameters
                    int levelId = GameLogic.levelNumber;
                    // Names are taken as they stand: tiles is the int array from layerExtras, and
                    // extras is the short array from layerTileSets, with 12 shorts per record and
                    // objectFrames records in all.
                    int[] tiles = (int[]) GameRenderer.layerExtras[levelId];
                    short[] extras = (short[]) GameRenderer.layerTileSets[levelId];
                    int end = GameRenderer.objectFrames[levelId] * 12;
                    int outer = 0;
                    int outerOffset = 0;
                    
                    // Each record is compared with every later one and swapped when its field 0 is
                    // greater, or when field 0 is equal and field 1 is greater. The int array is
                    // swapped in step so index i keeps matching record i. Records (5,2), (3,9),
                    // (3,1) end as (3,1), (3,9), (5,2).
                    while (outerOffset < end - 12) {
                        int innerOffset = outerOffset + 12;
                        int inner = outer + 1;
                        
                        while (innerOffset < end) {
                            int swap = 0;
                            
                            // Both records are copied out first because the swap writes each one
                            // over the other.
                            for (int n = 0; n < 12; n++) {
                                GameLogic.tempBuffer[n] = extras[outerOffset + n];
                                GameLogic.spareBuffer[n] = extras[innerOffset + n];
                            }
                            
                            if (GameLogic.tempBuffer[0] == GameLogic.spareBuffer[0]) {
                                if (GameLogic.tempBuffer[1] > GameLogic.spareBuffer[1]) {
                                    swap = 1;
                                }
                            } else if (GameLogic.tempBuffer[0] > GameLogic.spareBuffer[0]) {
                                swap = 1;
                            }
                            
                            if (swap != 0) {
                                int tile = tiles[outer];
                                tiles[outer] = tiles[inner];
                                tiles[inner] = tile;
                                
                                for (int n = 0; n < 12; n++) {
                                    extras[outerOffset + n] = (short) GameLogic.spareBuffer[n];
                                    extras[innerOffset + n] = (short) GameLogic.tempBuffer[n];
                                }
                            }
                            
                            innerOffset += 12;
                            inner++;
                        }
                        
                        outerOffset += 12;
                        outer++;
                    }
                    
                    // Objects are spawned from the records only after sorting.
                    GameLogic.spawnFromLayer(GameLogic.levelNumber, GameRenderer.screenWidth << 1);
                    break;
                }
            case 4:
                // The last step clears particles and both shake counts and offsets before the view
                // is prepared.
                GameLogic.clearParticles();
                GameRenderer.scrollX = 0;
                GameRenderer.tickCount = 0;
                GameRenderer.cursorY = 0;
                GameRenderer.scrollY = 0;
                
                GameLogic.prepareView();
                GameRenderer.resetState();
                
                // reset(2) runs only when pendingEvent is -1 after step 2.
                if (GameLogic.pendingEvent == -1) {
                    GameResources.reset(2);
                }
                
                GameLogic.coinsCounted = 0;
                GameLogic.distanceCounted = 0;
                GameLogic.countPending = 0;
                GameLogic.cloudTimer = 0;
                GameLogic.cloudTimer = 0;
                // The -2 is replaced at once by stats[1], the value loaded from save bytes 11 to
                // 14.
                GameLogic.markerDistance = -2;
                GameLogic.cameraMinX = 0;
                GameLogic.stateFlags &= ~2;
                GameLogic.markerDistance = GameLogic.stats[1];
                
                // When the level starts at or past the marker, noIntro is set so tick does not
                // spawn the marker particle.
                if (GameLogic.distanceOffset >= GameLogic.markerDistance) {
                    GameLogic.noIntro = true;
                } else {
                    GameLogic.noIntro = false;
                }
                
                // gameState 4 hands control to the play logic in tick. animFrame cycles through 0
                // to 4 with roundBonus, so round 7 gives 2.
                GameLogic.gameState = 4;
                GameLogic.lastCheck = 0;
                GameLogic.animFrame = GameLogic.roundBonus % 5;
                GameLogic.updateColors();
                GameLogic.visibleCount = 0;
                break;
            default:
                break;
        }
        
        // Incremented after every step, including step 0, so the loading bar in renderScene shows
        // progress, and step 4 leaves resetMode at 5.
        GameLogic.resetMode++;
    }
}
