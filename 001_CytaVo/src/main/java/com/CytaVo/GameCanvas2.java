/*
 * Runs one game session through static entry points that work on GameMidlet's shared fields.
 * initGame allocates the world tables, reads or resets the save block and applies operator
 * settings. setLevel switches screens and builds a level one step per call. updateGame advances a
 * frame and returns a status code, paintGame draws it, and releaseGame drops everything. The
 * methods pass state through the inherited stateFlags and lastKey plus GameScene and GameWorld
 * fields such as gameState and loadStep, and initGame must run before the others because it
 * creates the arrays they index. Screens below 12 go to GameScene's menu code, while resolveState
 * and renderFrame drive a separate text screen.
 */
package com.CytaVo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * All members are static and use fields inherited from GameMidlet (stateFlags, lastKey,
 * screenWidth, screenHeight, frameCount, running, pendingMode, destroyRequested, canvas2) together
 * with GameScene and GameWorld. The constructor only hands the MIDlet to the superclass.
 */
public final class GameCanvas2 extends GameMidlet {
    /**
     * Holds the text array that GameScene.loadText(0) leaves in initGame. renderFrame and the
     * loading screen in paintGame swap it into GameScene.currentText, and releaseResources empties
     * and drops it.
     */
    private static String[] savedTexts;
    /**
     * paintGame shows this instead of the game whenever destroyRequested is set, which initGame
     * does for a screen wider than it is tall.
     */
    private static String portraitWarning = "Please restart in portrait.";

    public GameCanvas2(MIDlet midlet) {
        super(midlet);
    }

    /**
     * Looks up one operator key. With fromProperty set the line argument is null and only the key
     * matters; otherwise the key is matched in lines[index] of the settings file. An index at or
     * past the end returns null, which callers treat like a missing key. lines is non-null on that
     * path because initGame only reaches it once fileModes is set.
     */
    private static String configValue(boolean fromProperty, String[] lines, int index, String key) {
        if (fromProperty) {
            return GameEngine.parseProperty(null, key);
        }
        return index < lines.length ? GameEngine.parseProperty(lines[index], key) : null;
    }

    /**
     * Nulls every entry of savedTexts before dropping the array. GameScene.currentText is detached
     * when it still refers to the same array, so the scene keeps no emptied text table. A second
     * call finds savedTexts null and does nothing.
     */
    public static void releaseResources() {
        if (savedTexts != null) {
            for (int i = 0; i < savedTexts.length; i++) {
                savedTexts[i] = null;
            }
            if (savedTexts == GameScene.currentText) {
                GameScene.currentText = null;
            }
            savedTexts = null;
        }
    }

    /**
     * Per-frame step for the text screen. It copies the inherited frameCount into GameScene and
     * polls input. It then returns 0 while stateFlags bit 32 is clear and 1 while bit 0x40000 is
     * set, without looking at input. It returns 2 once a non-zero pending action or input bit 2
     * arrives, and 1 otherwise.
     */
    public static int resolveState() {
        GameScene.frameCount = frameCount;
        GameScene.pollInput();
        if ((stateFlags & 32) == 0) {
            return 0;
        }
        if ((stateFlags & 262144) != 0) {
            return 1;
        }
        // actionPending is cleared even when pendingAction is 0. A zero action is therefore
        // consumed without leaving the screen, and the check falls through to the input bit.
        if (GameScene.actionPending) {
            GameScene.actionPending = false;
            if (GameScene.pendingAction != 0) {
                // 72 sets bits 8 and 64. On a game screen, bit 64 makes the next updateGame call
                // GameWorld.tickGameState and the next paintGame clear to black. The touch path
                // below applies the same flags and reset.
                stateFlags |= 72;
                GameScene.resetState();
                return 2;
            }
        }
        if ((GameScene.inputState & 2) != 0) {
            stateFlags |= 72;
            GameScene.resetState();
            return 2;
        }
        return 1;
    }

    /**
     * Draws the text screen and returns 0 when stateFlags bit 32 is clear, otherwise 1 after
     * painting. GameScene.currentText is swapped for savedTexts only during the draw and restored
     * before each return, so the caller's text table is unchanged.
     */
    public static int renderFrame(Graphics graphics) {
        if ((stateFlags & 32) == 0) {
            return 0;
        }
        GraphicsUtil.setColorRgb(graphics, 0, 0, 0);
        GameEngine.drawClipped(graphics, 0, 0, GameScene.screenWidth, GameScene.screenHeight);
        String[] prevText = GameScene.currentText;
        GameScene.currentText = savedTexts;
        // With bit 0x40000 set, the text is drawn with argument 3 and centred on the live canvas
        // size. Otherwise argument 1 is used and the text is centred on the GameScene layout area.
        if ((stateFlags & 262144) != 0) {
            // The canvas size is read again every frame and written into the inherited screenWidth
            // and screenHeight, so a size change shows on the next paint.
            screenHeight = canvas2.getHeight();
            screenWidth = canvas2.getWidth();
            GameScene.drawWrappedText(graphics, 3, screenWidth >> 1, screenHeight >> 1, 15, 0x1000000 | screenWidth, 0, 3);
            GameScene.currentText = prevText;
            return 1;
        }
        GameScene.drawWrappedText(graphics, 1, GameScene.layoutWidth >> 1, GameScene.layoutHeight >> 1, 15, 0, 0, 3);
        GameScene.currentText = prevText;
        return 1;
    }

    /**
     * Allocates every table the game loop and painter index, and fills the save and operator
     * state. The steps run in a fixed order: screen size and layout, save block, operator
     * settings, menu mode, then resource tables and the unit pool.
     */
    public static void initGame() {
        // GameScene gets the screen size here because layoutCentered and initText are given these
        // values.
        GameScene.screenWidth = screenWidth;
        GameScene.screenHeight = screenHeight;
        // A landscape screen only sets destroyRequested. The rest of initialisation still runs,
        // but paintGame then draws portraitWarning and nothing else.
        if (screenWidth > screenHeight) {
            GameMidlet.destroyRequested = true;
        }
        GameScene.layoutCentered(GameScene.screenWidth, GameScene.screenHeight);
        GameScene.initText();
        // Save block sizes: checksumOffset comes to 20, so saveData holds 20 + 250 = 270 bytes and
        // saveBuffer holds 20.
        GameWorld.headerFields = new int[3];
        GameWorld.payloadLength = 20;
        GameWorld.payloadLength = 20;
        GameWorld.payloadLength = 20;
        GameWorld.payloadLength = 20;
        GameWorld.checksumOffset = GameWorld.payloadLength * 1;
        GameWorld.saveData = new byte[GameWorld.checksumOffset + 250];
        GameWorld.saveBuffer = new byte[GameWorld.payloadLength];
        // saveData is filled from storage before validateSave inspects it. On success it is loaded
        // again before the header fields are read.
        GameEngine.loadSaveData(GameWorld.saveData);
        GameWorld.slotDefs = GameEngine.loadShortArray(77);
        GameWorld.spriteDefs = GameEngine.loadShortArray(80);
        if (GameWorld.validateSave()) {
            GameEngine.loadSaveData(GameWorld.saveData);
            GameWorld.transferSaveBytes(0, 0);
            // Header fields come from fixed save offsets. headerFields[0] is byte 9 sign-extended,
            // headerFields[2] is byte 10 as 0..255, and headerFields[1] is a little-endian 32-bit
            // value in bytes 11 to 14. For example, bytes 0x10, 0x27, 0x00, 0x00 give 0x2710 =
            // 10000. setLevel later copies headerFields[1] into GameWorld.targetLevel.
            GameWorld.headerFields[0] = GameWorld.saveData[9];
            GameWorld.headerFields[2] = GameWorld.saveData[10] & 255;
            GameWorld.headerFields[1] = ((GameWorld.saveData[12] & 255) << 8) + (GameWorld.saveData[11] & 255) + ((GameWorld.saveData[13] & 255) << 16) + ((GameWorld.saveData[14] & 255) << 24);
        } else {
            // Without a valid save, the whole block is zeroed, saveMode is chosen from the device
            // locale and level flags are initialised from scratch.
            for (int i = 0; i < GameWorld.saveData.length; i++) {
                GameWorld.saveData[i] = 0;
            }
            // A null locale becomes an empty string, and '-' is turned into '_' so "fr-CA" matches
            // "fr_CA". Matching is exact: fr, fr_FR and fr_CA give 1; de and de_DE give 2; es and
            // es_ES give 3; it and it_IT give 4. Anything else, such as "fr_BE", gives 0.
            String locale = System.getProperty("microedition.locale");
            if (locale == null) {
                locale = "";
            }
            locale = locale.replace('-', '_');
            if (locale.equals("fr") || locale.equals("fr_FR") || locale.equals("fr_CA")) {
                GameWorld.saveMode = 1;
            } else if (locale.equals("de") || locale.equals("de_DE")) {
                GameWorld.saveMode = 2;
            } else if (locale.equals("it") || locale.equals("it_IT")) {
                GameWorld.saveMode = 4;
            } else if (locale.equals("es") || locale.equals("es_ES")) {
                GameWorld.saveMode = 3;
            } else {
                GameWorld.saveMode = 0;
            }
            GameWorld.saveVersion = 0;
            GameWorld.initLevelFlags();
        }
        // levelNames holds up to four operator URLs. levelCount counts the non-empty ones actually
        // stored, and menuMode is derived from the flags declared below.
        GameWorld.levelNames = new String[4];
        GameWorld.hintLines = null;
        boolean fileModes = false;
        boolean hasScreenshots = false;
        boolean modesEnabled = false;
        String[] lines = null;
        GameWorld.levelCount = 0;
        GameWorld.selectedOption = 0;
        // Operator settings come from the application properties or from GMG/gmg.txt
        String modeValue;
        boolean fromProperty;
        // The application property is tried first. fromProperty then makes every later key read with
        // a null line.
        if ((modeValue = GameEngine.parseProperty(null, "GMG-Modes")) != null) {
            fromProperty = true;
        } else {
            fromProperty = false;
            byte[] data;
            // The settings file is decoded as ISO-8859-1, falling back to the platform default
            // charset if that encoding is refused.
            if ((data = (byte[]) GameEngine.loadResource("GMG/gmg.txt", 4)) != null) {
                String text;
                try {
                    text = new String(data, "ISO-8859-1");
                } catch (Exception unused) {
                    text = new String(data);
                }
                // The file only counts when its first line carries GMG-Modes. Otherwise fileModes
                // stays false, the block below is skipped and both colour fields keep their
                // previous values.
                if ((lines = GameEngine.splitString(text, "\n")) != null && lines.length > 0 && (modeValue = GameEngine.parseProperty(lines[0], "GMG-Modes")) != null) {
                    fileModes = true;
                }
            }
        }
        // This block is reached only with modeValue non-null. Both sources use the same order: URL
        // keys first, then the two colour keys.
        if (fromProperty || fileModes) {
            int urlIndex = 0;
            if (modeValue.equals("On")) {
                modesEnabled = true;
                String urlProp = configValue(fromProperty, lines, 1, "GMG-URL");
                do {
                    if (urlProp == null) {
                        break;
                    }
                    // An empty value still uses up a slot: urlIndex advances, that levelNames
                    // entry stays null and levelCount does not grow.
                    if (urlProp.length() > 0) {
                        hasScreenshots = true;
                        if (!urlProp.startsWith("http://")) {
                            GameWorld.levelNames[urlIndex] = "http://".concat(urlProp);
                        } else {
                            GameWorld.levelNames[urlIndex] = urlProp;
                        }
                        GameWorld.levelCount++;
                    }
                    urlIndex++;
                    urlProp = configValue(fromProperty, lines, urlIndex + 1, new StringBuffer().append("GMG-URL").append(urlIndex).toString());
                } while (urlIndex < GameWorld.levelNames.length);
            }
            String gameProp = configValue(fromProperty, lines, urlIndex + 1, "GMG-BGCOLOR-DEFAULT");
            if (gameProp != null) {
                // Parsing through long lets an eight-digit value above 0x7FFFFFFF succeed.
                // "FF336699" parses to 4281558681, and the int cast gives -13408615, which has the
                // same 32 bits.
                try {
                    // Values are parsed as hex ARGB. One that fails to parse leaves the field as
                    // it was, while a missing key gives -16777216
                    // (0xFF000000).
                    GameWorld.gmgColorDefault = (int) Long.parseLong(gameProp.toUpperCase(), 16);
                } catch (Exception unused2) {
                }
            } else {
                GameWorld.gmgColorDefault = -16777216;
            }
            // The operator colour follows the same parsing and default rules as the default
            // colour.
            String gameProp2 = configValue(fromProperty, lines, urlIndex + 1, "GMG-BGCOLOR-OPERATOR");
            if (gameProp2 != null) {
                try {
                    GameWorld.gmgColorOperator = (int) Long.parseLong(gameProp2.toUpperCase(), 16);
                } catch (Exception unused3) {
                }
            } else {
                GameWorld.gmgColorOperator = -16777216;
            }
            // The split lines are released once the settings are read. lines is null here when the
            // values came from the application property.
            if (lines != null) {
                for (int i5 = 0; i5 < lines.length; i5++) {
                    lines[i5] = null;
                }
            }
        }
        // menuMode is 0 when modes are off or unset, 2 when at least one non-empty URL was stored,
        // and 1 when modes are on without any URL.
        if (!modesEnabled) {
            GameWorld.menuMode = 0;
        } else if (hasScreenshots) {
            GameWorld.menuMode = 2;
        } else {
            GameWorld.menuMode = 1;
        }
        GameWorld.imageFlags = 0;
        // Bit 2 of imageFlags records that the resource GMG/o.png is present. No other bit is set
        // here.
        boolean exists = GameEngine.resourceExists("GMG/o.png");
        if (exists) {
            GameWorld.imageFlags = 2 | GameWorld.imageFlags;
        }
        GameWorld.selectedOption = 0;
        // Whatever loadText(0) leaves in GameScene.currentText is kept as savedTexts for the text
        // and loading screens.
        GameScene.loadText(0);
        savedTexts = GameScene.currentText;
        GameScene.initSlotCache();
        GameScene.initInputTable();
        GameScene.resetSpriteTables();
        GameWorld.resourceTable = GameEngine.loadBytes(66);
        GameWorld.secondaryTable = GameEngine.loadBytes(67);
        GameWorld.resourceIds2 = new int[1];
        GameWorld.spriteParams = new int[15];
        GameWorld.cornerBuffer = new int[15];
        GameWorld.resourceIds = new int[5];
        // A fixed pool of 78 units is created up front. 78 is also the boundary in column 3 of
        // GameWorld.projectiles between unit indices and particle indices, where particle i is
        // stored as i + 78.
        GameWorld.units = new PlaneEntity[78];
        for (int i6 = 0; i6 < 78; i6++) {
            GameWorld.units[i6] = new PlaneEntity();
        }
        // -1 marks a resource slot as not loaded, and setLevel only loads a palette into
        // resourceIds2 while its entry is still -1. resourceIds2 has a single entry, so
        // paletteIndices values used by setLevel must be 0.
        for (int i7 = 0; i7 < GameWorld.resourceIds.length; i7++) {
            GameWorld.resourceIds[i7] = -1;
        }
        for (int i8 = 0; i8 < GameWorld.resourceIds2.length; i8++) {
            GameWorld.resourceIds2[i8] = -1;
        }
        for (int i9 = 0; i9 < GameWorld.spriteParams.length; i9++) {
            GameWorld.spriteParams[i9] = 0;
        }
        for (int i10 = 0; i10 < GameWorld.cornerBuffer.length; i10++) {
            GameWorld.cornerBuffer[i10] = 0;
        }
        GameScene.setFrameData(GameEngine.loadIntArray(86));
        GameScene.loadDataTables();
        GameWorld.rowData = GameEngine.loadShortArray(79);
        GameWorld.atlasDefs = GameEngine.loadShortArray(82);
        GameWorld.type3Defs = GameEngine.loadShortArray(60);
        GameWorld.waveScript = GameEngine.loadShortArray(73);
        GameEngine.loadShortArray(59);
        GameWorld.animKeyframes = GameEngine.loadIntArray(74);
        GameWorld.gridData = GameEngine.loadShortArray(84);
        // slotFlags and slotTimers hold 256 ints each. paintGame converts 64 coordinate pairs
        // starting at pathIndex * 128, so pathIndex 0 and 1 fit.
        GameWorld.slotFlags = new int[256];
        GameWorld.slotTimers = new int[256];
        GameWorld.emitterData = new int[1776];
        GameWorld.interpolatedPos = new int[5];
        GameWorld.levelWidth = 0;
        GameWorld.cameraCurve = GameEngine.loadBytes(61);
        GameWorld.cloudData = new int[20];
        GameWorld.resetTransientState(true);
        GameWorld.extraTable = new int[255];
        GameWorld.pairTable = new int[15][2];
        // releaseGame casts every non-null slotPayloads entry to String[].
        GameWorld.slotPayloads = new Object[15];
        GameWorld.visibleCount = 0;
        GameWorld.activeSlots = 0;
        GameWorld.gridIndex = GameEngine.loadShortArray(81);
    }

    /**
     * Undoes initGame, releasing sprites, tables, units, level data and text in turn. Afterwards
     * initGame must run again before updateGame or paintGame, because they index the arrays nulled
     * here.
     */
    public static void releaseGame() {
        GameWorld.releaseSprites();
        GameWorld.saveBuffer = null;
        GameWorld.saveData = null;
        GameWorld.slotDefs = null;
        GameWorld.spriteDefs = null;
        GameWorld.headerFields = null;
        GameWorld.releaseWaveBuffers();
        GameWorld.extraTable = null;
        GameWorld.pairTable = null;
        if (GameWorld.slotPayloads != null) {
            for (int i = 0; i < GameWorld.slotPayloads.length; i++) {
                String[] strings = (String[]) GameWorld.slotPayloads[i];
                // The array shared with GameWorld.savedMessages is skipped here and left for
                // releaseMessages near the end.
                if (strings != GameWorld.savedMessages && strings != null) {
                    GameWorld.clearStrings(strings);
                    GameWorld.slotPayloads[i] = null;
                }
            }
            GameWorld.slotPayloads = null;
        }
        GameWorld.gridIndex = null;
        // pendingMode is set to 13 before unloadLevel and again before enterLevel. unloadSprites
        // and unloadSecondarySprites are also given 13.
        pendingMode = 13;
        GameWorld.unloadLevel();
        GameWorld.atlasDefs = null;
        GameWorld.type3Defs = null;
        GameWorld.rowData = null;
        GameWorld.waveScript = null;
        GameWorld.animKeyframes = null;
        GameWorld.gridData = null;
        GameWorld.slotFlags = null;
        GameWorld.slotTimers = null;
        GameWorld.emitterData = null;
        GameWorld.interpolatedPos = null;
        GameWorld.pendingLevel = 0;
        GameWorld.cameraCurve = null;
        GameWorld.cloudData = null;
        pendingMode = 13;
        GameWorld.enterLevel();
        GameScene.releaseSceneData();
        GameWorld.unloadSprites(13);
        GameWorld.unloadSecondarySprites(13);
        // Each unit is disposed before its slot is cleared. Null slots are skipped, so a partly
        // built pool is also handled.
        if (GameWorld.units != null) {
            for (int i2 = 0; i2 < GameWorld.units.length; i2++) {
                if (GameWorld.units[i2] != null) {
                    GameWorld.units[i2].dispose();
                    GameWorld.units[i2] = null;
                }
            }
            GameWorld.units = null;
        }
        GameWorld.spriteParams = null;
        GameWorld.cornerBuffer = null;
        GameWorld.resourceIds = null;
        GameWorld.resourceIds2 = null;
        GameWorld.resourceTable = null;
        GameWorld.secondaryTable = null;
        GameScene.releaseDataTables();
        if (GameWorld.levelNames != null) {
            for (int i3 = 0; i3 < GameWorld.levelNames.length; i3++) {
                GameWorld.levelNames[i3] = null;
            }
            GameWorld.levelNames = null;
        }
        GameWorld.releaseMessages();
        GameScene.inputSlots = null;
        GameScene.stopPending();
        GameScene.releaseGlyphs();
    }

    /**
     * Advances one frame and returns a code to the caller. Internal status 1 maps to 0. Status 2
     * maps to 3 with bit 0x20000000 set, and status 3 maps to 0 with bits 0x20000006 set. Status 4
     * maps to 2 or 1 depending on stateFlags bit 128, and status 0 maps to 3. The game branch
     * dispatches on GameWorld.gameState, where state 4 is the playing frame.
     */
    public static int updateGame() {
        int status;
        // When running is false, the frame goes straight to status 4, but the key and frame
        // bookkeeping after the switch still runs.
        if (!running) {
            status = 4;
        } else if (lastKey < 12) {
            status = GameScene.updateFrame();
        } else {
            // Bit 64, set by updateFrame and by resolveState, makes GameWorld.tickGameState run
            // before the state switch on every frame while the bit stays set.
            if ((stateFlags & 64) != 0) {
                GameWorld.tickGameState();
            }
            // messageLines becomes the current text for every game state before the switch.
            GameScene.currentText = GameWorld.messageLines;
            switch (GameWorld.gameState) {
                case 1:
                    status = 2;
                    break;
                // In state 3, resetTransientState receives false when continuesLeft is 3 and true
                // otherwise. GameWorld.stateFlags bit 16 is then set, so paintGame shows the
                // loading screen, and the inherited bit 0x8000000 is raised.
                case 3:
                    GameWorld.resetTransientState(GameWorld.continuesLeft != 3);
                    GameWorld.releaseSprites();
                    GameWorld.setFocus(1);
                    stateFlags |= 134217728;
                    GameWorld.stateFlags |= 16;
                    status = 2;
                    break;
                // Playing frame. An action press is handled first. When valid ends up true, the
                // world step below is skipped and the frame reports status 0.
                case 4: {
                    boolean valid;
                    // The pending action is consumed once: actionPending is cleared and the held
                    // keys are latched into selectedIndex before the action code is read.
                    if (GameScene.actionPending) {
                        GameScene.actionPending = false;
                        GameScene.selectedIndex = GameScene.heldKeys;
                        int key = GameScene.pendingAction;
                        // With bit 1 set, the action goes to handleMenuKey. Input bit 2 replaces
                        // it with 8, and -6 is passed as 0.
                        if ((GameWorld.stateFlags & 1) != 0) {
                            if ((GameScene.inputState & 2) != 0) {
                                key = 8;
                            }
                            GameScene.handleMenuKey(key == -6 ? 0 : key);
                            valid = false;
                        } else if (key == -6 && (GameWorld.gameState == 4 || GameWorld.gameState == 8)) {
                            if ((GameWorld.stateFlags & 2) == 0) {
                                if (GameWorld.activeSlots > 0) {
                                    switch (GameWorld.selectedSlot) {
                                        case 6:
                                            // The next updateGame picks up state 14: it resets,
                                            // unloads the level and returns status 3 with
                                            // pendingMode 2.
                                            GameWorld.gameState = 14;
                                            GameWorld.pendingAction = 5;
                                            GameWorld.sequenceState = 1;
                                            GameWorld.changed = false;
                                            break;
                                        default:
                                            GameWorld.pendingAction = 5;
                                            GameWorld.sequenceState = 1;
                                            break;
                                    }
                                } else {
                                    // With no active slots, wave group 5 is spawned and bit 2 set.
                                    // Until a later playing frame with activeSlots 0 clears the
                                    // bit, paintGame draws wrapped text with argument 49 in place
                                    // of the soft keys.
                                    GameWorld.spawnWaveGroup(5);
                                    GameWorld.stateFlags |= 2;
                                }
                                valid = true;
                            } else {
                                // A second -6 while bit 2 is still set only queues action 5, and
                                // only when slots are active. The frame then continues with the
                                // normal update.
                                if (GameWorld.activeSlots > 0) {
                                    GameWorld.pendingAction = 5;
                                    GameWorld.sequenceState = 1;
                                    GameWorld.changed = false;
                                }
                                valid = false;
                            }
                        } else {
                            valid = false;
                        }
                    } else {
                        valid = false;
                    }
                    if (!valid) {
                        // Every sprite slot gets onStart on each updated frame, before hit testing
                        // calls isReady on the slots.
                        for (int i2 = 0; i2 < GameWorld.spriteSlots.length; i2++) {
                            GameWorld.spriteSlots[i2].onStart();
                        }
                        // GameWorld bit 32 marks that last frame turned a touch on a soft-key
                        // sprite into a synthetic action. The bit is cleared here and hit testing
                        // is skipped for this one frame, so the same touch does not fire twice.
                        if ((GameWorld.stateFlags & 32) != 0) {
                            GameWorld.stateFlags &= ~32;
                        } else {
                            if ((GameScene.inputState & 2) != 0) {
                                // inputSlots packs a touch point with x in the high 16 bits and a
                                // signed y in the low 16 bits. For example, 0x00640032 gives x 100
                                // and y 50.
                                int touchX = GameScene.inputSlots[1] >> 16;
                                short touchY = (short) GameScene.inputSlots[1];
                                // findRectAt searches imageCache, which paintGame clears and
                                // passes to drawButton each frame. The low 16 bits of a hit are
                                // the sprite slot, and a slot that is not ready counts as no hit.
                                if ((GameWorld.pendingSprite = GameScene.findRectAt(GameWorld.imageCache, touchX, touchY)) != -1) {
                                    GameWorld.pendingSprite &= 65535;
                                    if (!GameWorld.spriteSlots[GameWorld.pendingSprite].isReady()) {
                                        GameWorld.pendingSprite = -1;
                                    }
                                }
                            }
                            int sprite;
                            if ((sprite = GameWorld.pendingSprite) != -1) {
                                boolean matched = false;
                                // A hit on soft-key slot 0 becomes action -6, and a hit on slot 1
                                // becomes -7. The action is raised for the next frame with bit 32
                                // set and the input reset.
                                if (sprite == GameWorld.primarySprite.index) {
                                    GameScene.pendingAction = -6;
                                    matched = true;
                                } else if (sprite == GameWorld.secondarySprite.index) {
                                    GameScene.pendingAction = -7;
                                    matched = true;
                                }
                                if (matched) {
                                    GameWorld.stateFlags |= 32;
                                    GameScene.actionPending = true;
                                    GameWorld.pendingSprite = -1;
                                    GameScene.resetInput();
                                }
                            }
                        }
                        // With bit 1 set, updateMenuPhase returning true resets sound state and
                        // sets lastFlag to -1 and lastPhase to 0. Otherwise phase 31 is moved on
                        // to 32. With no active slots and pageFlag 0, lastPhase counts down unless
                        // continuesLeft is 3. updateMenuState is tried only once lastPhase reaches
                        // 0, and a true result restarts the count at 33.
                        if ((GameWorld.stateFlags & 1) != 0) {
                            boolean deselect;
                            if (GameScene.updateMenuPhase()) {
                                GameWorld.resetSoundState();
                                GameWorld.lastFlag = -1;
                                deselect = true;
                            } else {
                                if (GameScene.phase == 31) {
                                    GameScene.phase = 32;
                                }
                                deselect = false;
                            }
                            if (deselect) {
                                GameWorld.lastPhase = 0;
                            } else if (GameWorld.activeSlots == 0 && GameScene.pageFlag == 0) {
                                if (GameWorld.continuesLeft != 3 && GameWorld.lastPhase > 0) {
                                    GameWorld.lastPhase--;
                                }
                                if (GameWorld.lastPhase <= 0 && GameScene.updateMenuState(true, false)) {
                                    GameWorld.lastPhase = 33;
                                }
                            }
                        } else {
                            // Focus values are handed over once. When focusX is set, they move
                            // into lastFlag, fadeAlpha, phaseDelta and lastPhase, and the focus
                            // fields return to -1 and 0.
                            if (GameWorld.focusX != -1) {
                                GameWorld.lastFlag = GameWorld.focusX;
                                GameWorld.fadeAlpha = GameWorld.focusY;
                                GameWorld.phaseDelta = GameWorld.focusTargetX;
                                GameWorld.lastPhase = GameWorld.focusTimer;
                                GameWorld.focusX = -1;
                                GameWorld.focusY = 0;
                                GameWorld.focusTargetX = 0;
                                GameWorld.focusTimer = 0;
                            }
                            // Because of the short-circuit, spareCounter is only decremented while
                            // lastFlag is set. setLevel leaves it at 0, so the first decrement to
                            // -1 starts the menu at once and sets bit 1.
                            if (GameWorld.lastFlag != -1 && --GameWorld.spareCounter <= 0) {
                                GameWorld.spareCounter = 0;
                                GameScene.startMenu(GameWorld.lastFlag);
                                GameWorld.stateFlags |= 1;
                            }
                        }
                        GameScene.processInput();
                        boolean cameraMoved;
                        // With active slots, the pressed item is handled first. A non-zero result
                        // from updateWaves skips the whole world step below, leaving the frame
                        // with status 0.
                        if (GameWorld.activeSlots != 0) {
                            int pressed = GameScene.pressedItem;
                            GameScene.handleAction(pressed);
                            if (GameWorld.updateWaves() != 0) {
                                if (pressed != -1) {
                                    GameScene.resetSelection();
                                }
                                cameraMoved = true;
                            } else {
                                cameraMoved = false;
                            }
                        } else {
                            // Bit 2, set when wave group 5 was spawned, is cleared on the first
                            // playing frame with no active slots.
                            if ((GameWorld.stateFlags & 2) != 0) {
                                GameWorld.stateFlags &= ~2;
                            }
                            cameraMoved = false;
                        }
                        if (!cameraMoved) {
                            // paused holds when bit 1 is set and phaseDelta lacks bit 16. The aim
                            // logic, camera update, draw list and soft keys still run while
                            // paused, but steering, stepping and the level logic do not.
                            boolean paused = (GameWorld.stateFlags & 1) != 0 && (GameWorld.phaseDelta & 16) == 0;
                            GameWorld.stateFlags &= ~128;
                            // In aim state 1, the timer counts down each frame. The weapon item
                            // comes from held keys 1, 8, 2 and 4, in that priority, selecting
                            // menuSpriteIds 0 to 3. Without a held key it falls back to the
                            // hovered item, then the pressed item.
                            if (GameWorld.aimState == 1) {
                                GameWorld.aimTimer--;
                                int item = -1;
                                if ((GameScene.selectedIndex & 1) != 0) {
                                    item = GameWorld.menuSpriteIds[0];
                                } else if ((GameScene.selectedIndex & 8) != 0) {
                                    item = GameWorld.menuSpriteIds[1];
                                } else if ((GameScene.selectedIndex & 2) != 0) {
                                    item = GameWorld.menuSpriteIds[2];
                                } else if ((GameScene.selectedIndex & 4) != 0) {
                                    item = GameWorld.menuSpriteIds[3];
                                }
                                if (item == -1 && (item = GameScene.hoverItem) == -1) {
                                    item = GameScene.pressedItem;
                                }
                                if (item != -1) {
                                    // The weapon number is the item's nodeId minus 17, looked up
                                    // in five slotDefs rows of three shorts whose first two are
                                    // compared as weapon and cost. Only the first matching row
                                    // counts: when its cost does not exceed distance, the burst
                                    // fires and aimTimer is zeroed. For example, nodeId 19 gives
                                    // weapon 2, and a row starting (2, 50) fires while distance is
                                    // at least 50.
                                    int weapon = ((Actor) GameScene.itemList[item]).nodeId - 17;
                                    for (int slot = 0; slot < 5; slot++) {
                                        int offset = 0 + slot * 3;
                                        if (GameWorld.slotDefs[offset] == weapon) {
                                            short cost;
                                            if ((cost = GameWorld.slotDefs[offset + 1]) <= GameWorld.distance) {
                                                GameWorld.notifyScriptHit(7);
                                                GameWorld.units[0].fireBurst(cost);
                                                GameWorld.units[0].applyWeapon(weapon);
                                                GameWorld.aimTimer = 0;
                                            }
                                            break;
                                        }
                                    }
                                }
                                // Aiming ends with aimState 2 once aimTimer runs out or a burst
                                // has zeroed it.
                                if (GameWorld.aimTimer <= 0) {
                                    GameWorld.aimState = 2;
                                }
                            }
                            if (!paused) {
                                PlaneEntity player = GameWorld.units[0];
                                int touchX = -1;
                                int targetX = -1;
                                short touchY = -1;
                                int targetY = -1;
                                // Past the level exit, the player is put in state 3 with heading
                                // target 0 and input is ignored.
                                if (GameWorld.exitReached) {
                                    player.state = 3;
                                    player.targetHeading = 0;
                                } else {
                                    // Touch point choice: bit 2 takes slot 1, and bit 4 overrides
                                    // it with slot 2. Without bit 4, bit 8 takes slot 1 and falls
                                    // back to slot 2 when slot 1 holds x -1. With no touch bit,
                                    // both coordinates stay -1.
                                    int input = GameScene.inputState;
                                    if ((input & 2) != 0) {
                                        targetX = touchX = GameScene.inputSlots[1] >> 16;
                                        targetY = touchY = (short) GameScene.inputSlots[1];
                                    }
                                    if ((input & 4) != 0) {
                                        targetX = touchX = GameScene.inputSlots[2] >> 16;
                                        targetY = touchY = (short) GameScene.inputSlots[2];
                                    } else if ((input & 8) != 0) {
                                        targetX = touchX = GameScene.inputSlots[1] >> 16;
                                        targetY = touchY = (short) GameScene.inputSlots[1];
                                        if (targetX == -1) {
                                            targetX = touchX = GameScene.inputSlots[2] >> 16;
                                            targetY = touchY = (short) GameScene.inputSlots[2];
                                        }
                                    }
                                    // Touching close to the plane triggers the weapon instead of steering
                                    boolean right = GameEngine.squaredDistance(touchX + GameScene.spriteData[26 * GameWorld.currentLevelIndex + 10] - GameScene.cameraX - GameScene.spriteData[26 * GameWorld.currentLevelIndex + 19],
                                            touchY + GameScene.spriteData[26 * GameWorld.currentLevelIndex + 11] - GameScene.cameraY - GameScene.spriteData[26 * GameWorld.currentLevelIndex + 20], player.posX >> 8,
                                            player.posY >> 8) <= 169 && (input & 2) != 0;
                                    // The squared distance is compared with 169, so a touch within
                                    // 13 pixels of the player counts as a weapon press, but only
                                    // with input bit 2. posX and posY carry 8 fractional bits.
                                    // left means a steering target exists. Held key bit 16 forces
                                    // both flags. Bits 2 or 8 steer with targetY at the bottom
                                    // edge, and bits 1 or 4 steer with targetY 0.
                                    boolean left = targetX != -1;
                                    if ((GameScene.selectedIndex & 16) != 0) {
                                        left = true;
                                        right = true;
                                    }
                                    if ((GameScene.selectedIndex & 10) != 0) {
                                        left = true;
                                        targetY = GameScene.screenHeight;
                                    } else if ((GameScene.selectedIndex & 5) != 0) {
                                        left = true;
                                        targetY = 0;
                                    }
                                    // A fire press moves aimState from -1 to 0 after notifying
                                    // script hit 6. It moves aimState from 1 to 2 when no item is
                                    // hovered or pressed. Otherwise, steering moves targetHeading
                                    // by pendingSpawn per frame. On a 320-pixel screen, a target y
                                    // of 100 is above 160 and lowers the heading. No input holds
                                    // the current heading.
                                    if (left) {
                                        if (right) {
                                            if (GameWorld.aimState == -1) {
                                                GameWorld.notifyScriptHit(6);
                                                GameWorld.aimState = 0;
                                            } else if (GameWorld.aimState == 1 && GameScene.hoverItem == -1 && GameScene.pressedItem == -1) {
                                                GameWorld.aimState = 2;
                                            }
                                        } else if (targetY < GameScene.screenHeight >> 1) {
                                            player.targetHeading -= GameWorld.pendingSpawn;
                                        } else {
                                            player.targetHeading += GameWorld.pendingSpawn;
                                        }
                                    } else {
                                        player.targetHeading = player.heading;
                                    }
                                }
                                // The heading target passes through clampPacked on every unpaused
                                // frame, whichever branch set it.
                                player.targetHeading = GameScene.clampPacked(player.targetHeading);
                            }
                            GameWorld.updateCamera();
                            if (!paused) {
                                GameWorld.stepGroup(3);
                                GameWorld.stepGroup(4);
                                GameWorld.spawnCount++;
                                // Screen shake flips sign each frame while its magnitude falls by
                                // one: shakeCountX 3 from shakeX 0 gives -3, then 2, then -1. The
                                // vertical shake works the same way.
                                if (GameScene.shakeCountX > 0) {
                                    GameScene.shakeX = -GameScene.shakeX;
                                    if (GameScene.shakeX > 0) {
                                        GameScene.shakeX = GameScene.shakeCountX;
                                    } else {
                                        GameScene.shakeX = -GameScene.shakeCountX;
                                    }
                                    GameScene.shakeCountX--;
                                }
                                if (GameScene.shakeCountY > 0) {
                                    GameScene.shakeY = -GameScene.shakeY;
                                    if (GameScene.shakeY > 0) {
                                        GameScene.shakeY = GameScene.shakeCountY;
                                    } else {
                                        GameScene.shakeY = -GameScene.shakeCountY;
                                    }
                                    GameScene.shakeCountY--;
                                }
                                // updateCameraTarget only runs while the player is in state 0.
                                if (GameWorld.units[0].state == 0) {
                                    GameWorld.updateCameraTarget(false);
                                }
                                GameWorld.updateUnitVisibility();
                                // Bits 4096, 16384 and 32768 of the player's flags are cleared
                                // with mask 0xD000. Collisions then run with every active kind-1
                                // unit from index 1 to lastUnitIndex, and handleCollision may set
                                // the bits again. The earlier values are kept to detect a bit lost
                                // or gained this frame.
                                boolean hadDebrisFlag = (GameWorld.units[0].flags & 4096) != 0;
                                boolean hadAltFrame = (GameWorld.units[0].flags & 32768) != 0;
                                GameWorld.units[0].flags &= ~0xd000;
                                for (int i16 = 1; i16 <= GameWorld.lastUnitIndex; i16++) {
                                    if (GameWorld.units[i16].kind == 1 && (GameWorld.units[i16].flags & 1) != 0) {
                                        GameWorld.units[0].handleCollision(GameWorld.units[i16]);
                                    }
                                }
                                // Losing bit 4096 this frame spawns debris at the player's
                                // position.
                                if (hadDebrisFlag && (GameWorld.units[0].flags & 4096) == 0) {
                                    PlaneEntity.spawnDebris(GameWorld.units[0].posX, GameWorld.units[0].posY, 4, 23, 33);
                                }
                                // Losing bit 32768 switches the sprite to the frame in column 1 of
                                // the player's 9-short spriteDefs row. Gaining the bit switches to
                                // column 8, but only when the current frame differs. The current
                                // frame number is the cursor, minus a header of 2 bytes plus 4
                                // bytes per entry counted by the little-endian short in
                                // data[0..1], divided by 4.
                                if (hadAltFrame && (GameWorld.units[0].flags & 32768) == 0) {
                                    short s22 = GameWorld.spriteDefs[(GameWorld.units[0].animId * 9) + 1];
                                    GameWorld.units[0].sprite.checkFrame(s22);
                                } else if (!hadAltFrame && (GameWorld.units[0].flags & 32768) != 0) {
                                    short s23 = GameWorld.spriteDefs[(GameWorld.units[0].animId * 9) + 8];
                                    if (((GameWorld.units[0].sprite.cursor - (2 + (((short) (((GameWorld.units[0].sprite.data[1] & 255) << 8) + (GameWorld.units[0].sprite.data[0] & 255))) << 2))) >> 2) != s23) {
                                        GameWorld.units[0].sprite.checkFrame(s23);
                                    }
                                }
                                // Scroll is driven from the current level's spriteData row of 26
                                // values per level index, and fields 10 and 11 are passed on here.
                                GameWorld.updateScroll(GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 10], GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 11]);
                            }
                            // The draw list is rebuilt every frame, paused or not. Each active
                            // kind-1 unit contributes (x, y, depth, index). Each live particle
                            // whose definition lacks bit 0x1000 follows, with definition field 12
                            // plus the particle's own field 3 as depth and i + 78 as index.
                            GameWorld.projectileCount = 0;
                            for (int i17 = 0; i17 < 78; i17++) {
                                if (GameWorld.units[i17].kind == 1 && (GameWorld.units[i17].flags & 1) != 0) {
                                    GameWorld.projectiles[GameWorld.projectileCount][0] = GameWorld.units[i17].posX;
                                    GameWorld.projectiles[GameWorld.projectileCount][1] = GameWorld.units[i17].posY;
                                    GameWorld.projectiles[GameWorld.projectileCount][2] = GameWorld.units[i17].posZ;
                                    GameWorld.projectiles[GameWorld.projectileCount][3] = i17;
                                    GameWorld.projectileCount++;
                                }
                            }
                            int npcCount = GameWorld.projectileCount;
                            // Particles whose definition has bit 0x1000 are left out here;
                            // paintGame draws them after the overlay instead.
                            for (int i18 = 0; i18 < GameWorld.particleTable.length; i18++) {
                                if (GameWorld.particleTable[i18][0] != -1 && (GameWorld.particleDefs[GameWorld.particleTable[i18][0] * 14 + 13] & 0x1000) == 0) {
                                    int depth = GameWorld.particleDefs[(GameWorld.particleTable[i18][0] * 14) + 12] + GameWorld.particleTable[i18][3];
                                    GameWorld.projectiles[npcCount][0] = GameWorld.particleTable[i18][1];
                                    GameWorld.projectiles[npcCount][1] = GameWorld.particleTable[i18][2];
                                    GameWorld.projectiles[npcCount][2] = depth;
                                    GameWorld.projectiles[npcCount][3] = i18 + 78;
                                    npcCount++;
                                }
                            }
                            GameWorld.projectileCount = npcCount;
                            // Only continuesLeft 0 and 3 have level rules; other values do
                            // nothing. A break inside these cases only leaves this inner switch,
                            // so the soft-key refresh and status code below still run.
                            if (!paused) {
                                boolean waveComplete = false;
                                GameWorld.updateKeyframes();
                                switch (GameWorld.continuesLeft) {
                                    case 0: {
                                        // Reaching targetLevel freezes the score once.
                                        // cameraYOffset becomes the used share of the gauge in
                                        // percent; for example, gaugeMax 200 and gaugeValue 50
                                        // give 75. A particle is spawned 40 pixels (10240 / 256)
                                        // ahead of the player.
                                        if (!GameWorld.frozen && GameWorld.computeScore() >= GameWorld.targetLevel) {
                                            GameWorld.frozen = true;
                                            GameWorld.cameraYOffset = (GameWorld.gaugeMax - GameWorld.gaugeValue) * 100 / GameWorld.gaugeMax;
                                            GameWorld.spawnParticle(GameWorld.units[0].posX + 10240, GameWorld.units[0].posY, 1024, 46, 8, -204, 0, 0, 0, 11, 0, 0);
                                        }
                                        // Player state 2 ends the run here with updateBestScore,
                                        // and no further level logic runs this frame.
                                        if (GameWorld.units[0].state == 2) {
                                            GameWorld.updateBestScore();
                                            break;
                                        }
                                        // The level end is reached when spriteData fields 10 and
                                        // 12 together reach field 4, and exitReached is then
                                        // latched. The level only changes once the player, less
                                        // exitMargin, is past field 4 in 8-bit fixed point. Until
                                        // then a particle is spawned each frame unless the player
                                        // is in state 3.
                                        if (GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 10] + GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 12] >= GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 4]) {
                                            if (!GameWorld.exitReached) {
                                                GameWorld.exitReached = true;
                                            }
                                            if (GameWorld.units[0].posX - GameWorld.exitMargin < GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 4] << 8) {
                                                if (GameWorld.units[0].state != 3) {
                                                    GameWorld.spawnParticle(GameScene.layoutWidth >> 1 << 8, GameScene.layoutHeight << 8, 1024, 5, GameScene.layoutWidth >> 1 << 8, GameScene.layoutHeight >> 1 << 8, 0, 1536, 0, 22, 0, 192);
                                                }
                                                break;
                                            }
                                            // On leaving, pendingLevel advances, the current score
                                            // is kept in altitudeOffset, and state 10 makes the
                                            // next updateGame raise the loading screen.
                                            GameWorld.pendingLevel++;
                                            GameWorld.altitudeOffset = GameWorld.computeScore();
                                            GameWorld.gameState = 10;
                                            break;
                                        }
                                        // Before the end, the level script advances one step per
                                        // frame.
                                        GameWorld.stepScript();
                                        break;
                                    }
                                    // Mode 3 runs scripted levels from gridData rows of five
                                    // shorts per pendingLevel, until pendingLevel reaches 10 or
                                    // the exit is latched.
                                    case 3:
                                        if (GameWorld.pendingLevel < 10 && !GameWorld.exitReached) {
                                            // stateTimer keeps the highest progress seen, so a
                                            // trigger fires only on the frame progress first rises
                                            // to its value. levelWidth acts as a column offset of
                                            // 0 or 2. Row pendingLevel * 5 holds event then
                                            // trigger in columns 0 and 1, and a second pair in
                                            // columns 2 and 3. For pendingLevel 3, the first
                                            // trigger is gridData[16] with event gridData[15],
                                            // then gridData[18] with gridData[17].
                                            if (GameWorld.stateTimer < GameWorld.progress) {
                                                GameWorld.stateTimer = GameWorld.progress;
                                                short trigger = GameWorld.gridData[(GameWorld.pendingLevel * 5) + GameWorld.levelWidth + 1];
                                                if (GameWorld.progress == trigger) {
                                                    short event = GameWorld.gridData[(GameWorld.pendingLevel * 5) + GameWorld.levelWidth];
                                                    // The second trigger starts the script in column 2
                                                    // only when none is running and its event is not -1;
                                                    // the first trigger queues its event instead. Either
                                                    // way levelWidth becomes 2, so the first pair cannot
                                                    // fire again.
                                                    if (GameWorld.levelWidth == 2) {
                                                        if (GameWorld.scriptKind == -1 && event != -1) {
                                                            GameWorld.startScript(GameWorld.gridData[(GameWorld.pendingLevel * 5) + 2], false);
                                                        }
                                                    } else if (event != -1) {
                                                        GameWorld.queueEvent(event, 4, 1);
                                                    }
                                                    GameWorld.levelWidth = 2;
                                                }
                                            }
                                            // result uses stepScript's codes: 1 completes the
                                            // wave, and 2 completes it and sets frozenCheck.
                                            // Player state 2 gives 1. A column 4 value of 0 means
                                            // no script, so the wave only ends at the level end,
                                            // with frozenCheck set.
                                            int result = 0;
                                            if (GameWorld.units[0].state == 2) {
                                                result = 1;
                                                waveComplete = true;
                                            }
                                            if (GameWorld.gridData[(GameWorld.pendingLevel * 5) + 4] == 0) {
                                                if (GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 10] + GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 12] >= GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 4]) {
                                                    waveComplete = true;
                                                    GameWorld.frozenCheck = true;
                                                }
                                            } else {
                                                result = GameWorld.stepScript();
                                                if (GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 10] + GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 12] >= GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 4]) {
                                                    waveComplete = true;
                                                    // At the level end, a script of kind 3 sets
                                                    // frozenCheck. Any other kind forces result 1, which
                                                    // completes the wave without advancing pendingLevel.
                                                    if (GameWorld.scriptKind == 3) {
                                                        GameWorld.frozenCheck = true;
                                                    } else {
                                                        result = 1;
                                                    }
                                                }
                                            }
                                            if (result == 2) {
                                                GameWorld.frozenCheck = true;
                                            } else if (result == 1) {
                                                waveComplete = true;
                                            }
                                            // The first two levels refill the gauge every frame,
                                            // and levels below 8 hold aimState at -1.
                                            if (GameWorld.pendingLevel < 2) {
                                                GameWorld.gaugeValue = GameWorld.gaugeMax;
                                            }
                                            if (GameWorld.pendingLevel < 8) {
                                                GameWorld.aimState = -1;
                                            }
                                        } else {
                                            waveComplete = true;
                                            GameWorld.frozenCheck = true;
                                        }
                                        // A finished wave resets stateTimer. With frozenCheck, the
                                        // level is advanced, guarded by exitReached so the
                                        // repeated frames spent waiting at the exit add only one;
                                        // reaching 10 queues event 31. Without frozenCheck, the
                                        // script restarts and state 10 reloads with pendingLevel
                                        // unchanged.
                                        if (waveComplete) {
                                            GameWorld.stateTimer = 0;
                                            if (GameWorld.frozenCheck) {
                                                if (!GameWorld.exitReached) {
                                                    GameWorld.pendingLevel++;
                                                    GameWorld.exitReached = true;
                                                    if (GameWorld.pendingLevel >= 10) {
                                                        GameWorld.queueEvent(31, 0, 1);
                                                    }
                                                }
                                                // After the last level, pendingLevel is clamped to
                                                // 10. The run ends with updateBestScore once the
                                                // player is past the end by four times exitMargin.
                                                if (GameWorld.pendingLevel >= 10) {
                                                    GameWorld.pendingLevel = 10;
                                                    if (GameWorld.units[0].posX - (GameWorld.exitMargin << 2) < GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 4] << 8) {
                                                        if (GameWorld.units[0].state != 3) {
                                                            GameWorld.spawnParticle(GameScene.layoutWidth >> 1 << 8, GameScene.layoutHeight << 8, 1024, 5, GameScene.layoutWidth >> 1 << 8, GameScene.layoutHeight >> 1 << 8, 0, 1536, 0, 22, 0, 192);
                                                        }
                                                        break;
                                                    }
                                                    GameWorld.updateBestScore();
                                                    break;
                                                }
                                                // Otherwise the script state is cleared. Once the
                                                // player is past the end by exitMargin, the new
                                                // level index is taken and state 10 starts the load.
                                                GameWorld.frozenCheck = false;
                                                GameWorld.scriptKind = -1;
                                                GameWorld.levelWidth = 0;
                                                if (GameWorld.units[0].posX - GameWorld.exitMargin < GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 4] << 8) {
                                                    if (GameWorld.units[0].state != 3) {
                                                        GameWorld.spawnParticle(GameScene.layoutWidth >> 1 << 8, GameScene.layoutHeight << 8, 1024, 5, GameScene.layoutWidth >> 1 << 8, GameScene.layoutHeight >> 1 << 8, 0, 1536, 0, 22, 0, 192);
                                                    }
                                                    break;
                                                }
                                                GameWorld.currentLevelIndex = GameWorld.pendingLevel;
                                                GameWorld.altitudeOffset = GameWorld.computeScore();
                                                GameWorld.gameState = 10;
                                                break;
                                            }
                                            GameWorld.restartScript();
                                            GameWorld.gameState = 10;
                                            GameWorld.animTick = 0;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Soft keys are rebuilt every frame from sprite slots 0 and 1. With
                            // bit 1 set, only the right key shows, with icon 4; otherwise only the
                            // left key shows, with icon 12. A key is rebound only when its icon
                            // differs from the node it already shows.
                            GameWorld.primarySprite = (Actor) GameWorld.spriteSlots[0];
                            GameWorld.secondarySprite = (Actor) GameWorld.spriteSlots[1];
                            GameScene.rightSoftIcon = -1;
                            GameScene.leftSoftIcon = -1;
                            if ((GameWorld.stateFlags & 1) != 0) {
                                GameScene.rightSoftIcon = 4;
                            } else {
                                GameScene.leftSoftIcon = 12;
                            }
                            GameWorld.primarySprite.setVisible(GameScene.leftSoftIcon != -1);
                            GameWorld.secondarySprite.setVisible(GameScene.rightSoftIcon != -1);
                            if (GameScene.rightSoftIcon != -1 && GameScene.rightSoftIcon != GameWorld.secondarySprite.nodeId) {
                                GameWorld.secondarySprite.bindSprite(GameScene.rightSoftIcon, GameWorld.resourceIds);
                                GameWorld.secondarySprite.render(null, 4, 0, 0, null);
                            }
                            if (GameScene.leftSoftIcon != -1 && GameScene.leftSoftIcon != GameWorld.primarySprite.nodeId) {
                                GameWorld.primarySprite.bindSprite(GameScene.leftSoftIcon, GameWorld.resourceIds);
                                GameWorld.primarySprite.render(null, 4, 0, 0, null);
                            }
                            GameScene.resetSelection();
                            // scoreDelta is incremented every frame. A value that becomes positive
                            // is reset to 0 and gives status 0; otherwise the status is 1.
                            // Starting from -2, the frames give status 1, 1, then 0.
                            if (++GameWorld.scoreDelta > 0) {
                                GameWorld.scoreDelta = 0;
                                status = 0;
                                break;
                            }
                            status = 1;
                            break;
                        }
                    }
                    // Reached when the action press set valid or when updateWaves returned
                    // non-zero.
                    status = 0;
                    break;
                }
                case 8:
                    status = 0;
                    break;
                // State 10 repeats state 3's hand-off without resetTransientState: sprites are
                // released, focus 1 is set and the loading screen bit is raised.
                case 10:
                    GameWorld.releaseSprites();
                    GameWorld.setFocus(1);
                    stateFlags |= 134217728;
                    GameWorld.stateFlags |= 16;
                    status = 2;
                    break;
                // State 14 resets and unloads the level and sets pendingMode 2. Status 3 then
                // raises stateFlags bits 2, 4 and 0x20000000.
                case 14:
                    GameWorld.resetTransientState(true);
                    GameWorld.releaseSprites();
                    GameWorld.unloadLevel();
                    pendingMode = 2;
                    stateFlags |= 134217728;
                    status = 3;
                    break;
                // State 15 ends play with status 4 after the same reset and unload, but without
                // releasing sprites.
                case 15:
                    GameWorld.resetTransientState(true);
                    GameWorld.unloadLevel();
                    status = 4;
                    break;
                default:
                    status = 0;
                    break;
            }
        }
        // This runs after every branch. A change in the held keys is latched into selectedIndex,
        // the frame is closed and bit 0x20000000 is cleared, so that bit only survives calls that
        // end in status 2 or 3.
        if (GameScene.keysChanged()) {
            GameScene.selectedIndex = GameScene.heldKeys;
        }
        GameScene.endFrame();
        stateFlags &= 0xdfffffff;
        switch (status) {
            case 1:
                return 0;
            case 2:
                stateFlags |= 0x20000000;
                break;
            case 3:
                stateFlags |= 0x20000006;
                return 0;
            case 4:
                // Status 4 always sets stateFlags bit 4. It returns 2 when bit 128 was set,
                // clearing it, and 1 otherwise.
                if (((stateFlags |= 4) & 128) != 0) {
                    stateFlags &= ~128;
                    return 2;
                }
                return 1;
            default:
                break;
        }
        return 3;
    }

    /**
     * Draws one frame in this order: portrait warning, menu screens, optional black clear, loading
     * screen. For gameState 4 to 8 it then draws the background, depth-sorted units and particles,
     * overlays, status panel, soft keys and HUD.
     */
    public static void paintGame(Graphics graphics) {
        if (destroyRequested) {
            String text = portraitWarning;
            GraphicsUtil.setColorRgb(graphics, 0, 0, 0);
            GameEngine.drawClipped(graphics, 0, 0, screenWidth, screenHeight);
            GraphicsUtil.setColorRgb(graphics, 255, 255, 255);
            // The warning is drawn in white on black, 10 pixels above mid-height.
            GraphicsUtil.drawBidiText(graphics, text, (screenHeight / 2) - 10);
            return;
        }
        if (lastKey < 12) {
            GameScene.paintMenu(graphics);
            return;
        }
        // Inherited bit 64 raises GameWorld.stateFlags bits 8 and 64. Bit 8 makes the block below
        // clear the screen to black once and then drop the bit.
        if ((stateFlags & 64) != 0) {
            GameWorld.stateFlags |= 72;
            GameScene.resetPackedBuffers();
        }
        GameScene.resetPackedBuffers();
        if ((GameWorld.stateFlags & 8) != 0) {
            GameWorld.stateFlags &= ~8;
            GraphicsUtil.setColorRgb(graphics, 0, 0, 0);
            GameEngine.drawClipped(graphics, 0, 0, GameScene.screenWidth, GameScene.screenHeight);
        }
        if ((GameWorld.stateFlags & 16) != 0) {
            // Loading screen with a five-step progress bar
            int loadProgress = GameWorld.loadStep;
            // The loading screen draws from savedTexts and leaves it as currentText. The game
            // branch sets messageLines again before drawing text.
            GameScene.currentText = savedTexts;
            int boxLeft = GameScene.getCenterX() + GameScene.layoutWidth >> 1;
            int boxTop = GameScene.layoutHeight >> 1;
            GameScene.drawWrappedText(graphics, 2, boxLeft, boxTop, 15, 0, 0, 3);
            // The bar is inset 10 pixels from each side and filled in five steps. With layoutWidth
            // 240 the bar is 220 wide, and loadStep 2 fills (218 * 3) / 5 = 130 pixels. loadStep 4
            // or more fills it completely and clears bit 16, so the next paint draws the game.
            int barLeft = GameScene.layoutX + 10;
            int barTop = (GameScene.layoutY + GameScene.layoutHeight) - 3;
            int barWidth = GameScene.layoutWidth - 20;
            GraphicsUtil.setColorRgb(graphics, 255, 255, 255);
            GraphicsUtil.drawRoundBorder(graphics, barLeft, barTop - 10, barWidth - 1);
            GraphicsUtil.setColorRgb(graphics, 59, 203, 216);
            int progressWidth = ((barWidth - 2) * Math.min(loadProgress + 1, 5)) / 5;
            GameEngine.drawClipped(graphics, barLeft + 1, (barTop - 10) + 1, progressWidth, 8);
            if (GameWorld.loadStep >= 4) {
                GameWorld.stateFlags &= ~16;
            }
            return;
        }
        GameScene.currentText = GameWorld.messageLines;
        // The world is only drawn for gameState 4 to 8. Other states leave the screen as it was,
        // apart from any clear above.
        if (GameWorld.gameState >= 4 && GameWorld.gameState <= 8) {
            // Both rectangle sets are emptied before drawing. imageCache is handed to drawButton
            // below and searched by findRectAt in updateGame.
            GameScene.clearRects(GameScene.sceneRects);
            GameScene.clearRects(GameWorld.imageCache);
            GameScene.drawBackground(graphics, GameScene.screenWidth, GameScene.screenHeight, GameWorld.interpolatedPos[3], GameWorld.interpolatedPos[4], 32);
            GameWorld.drawClouds(graphics);
            int count = GameWorld.projectileCount;
            // Draw entities and particles in depth slices, back to front
            for (int slice = -1024; slice <= 1024; slice += 256) {
                // There are nine slices of 256 from -1024 to 1024. The first slice also takes
                // every depth below -768 and the last takes every depth from 1024 up, so each list
                // entry falls into exactly one slice. Emitters are drawn before the entries of the
                // slice starting at 768.
                int depthNear = slice;
                int depthFar = slice + 256;
                if (depthNear == 768) {
                    GameWorld.drawEmitters(graphics, -1, -1, GameWorld.interpolatedPos[0], 6, 15);
                    GameWorld.drawEmitters(graphics, 1, 1, GameWorld.interpolatedPos[1], 2, 7);
                }
                for (int i = 0; i < count; i++) {
                    if ((GameWorld.projectiles[i][2] >= depthNear || depthNear == -1024) && (GameWorld.projectiles[i][2] < depthFar || depthNear == 1024)) {
                        // A column 3 value below 78 is a unit index. Values 78 to 193 are
                        // particles, drawn with the index minus 78, and larger values are not
                        // drawn.
                        if (GameWorld.projectiles[i][3] < 78) {
                            PlaneEntity unit = GameWorld.units[GameWorld.projectiles[i][3]];
                            // With a real Graphics, only units with flags bit 1 are processed; a
                            // null Graphics processes every unit.
                            if (graphics == null || (unit.flags & 1) != 0) {
                                if (unit.kind == 1) {
                                    // Screen position is the camera plus spriteData field 19, plus
                                    // the unit's whole-pixel position, minus the level scroll in
                                    // field 10. subX adds a sub-pixel part before the final shift,
                                    // and the shake offset comes last. For example, camera 0,
                                    // field 19 = 0, posX 25600 (100 pixels) and scroll 40 give x
                                    // 60.
                                    int drawX = (GameScene.cameraX + GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 19] + (unit.posX >> 8)) - GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 10];
                                    int drawXSub = ((drawX << 8) + unit.subX) >> 8;
                                    int drawXSubShake = drawXSub + GameScene.shakeX;
                                    int drawY = (GameScene.cameraY + GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 20] + (unit.posY >> 8)) - GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 11];
                                    int drawYSub = (drawY << 8) >> 8;
                                    int drawYSubShake = drawYSub + GameScene.shakeY;
                                    // The subType 4 unit records its screen position for the
                                    // specialMode 11 mask. Before render, it converts 64 stored
                                    // points of slotFlags, held in 8-bit fixed level coordinates,
                                    // into screen coordinates in slotTimers. It then draws up to
                                    // three extra sprites and its own frame on top.
                                    if (unit.subType == 4) {
                                        GameWorld.playerScreenX = drawXSubShake;
                                        GameWorld.playerScreenY = drawYSubShake;
                                        // Points start at pathIndex * 128, from the two shifts,
                                        // and are stored as x, y pairs.
                                        int ptr = unit.pathIndex << 5 << 2;
                                        int j = 0;
                                        while (j < 64) {
                                            GameWorld.slotTimers[ptr] = ((((GameScene.cameraX + GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 19]) + (GameWorld.slotFlags[ptr] >> 8)) - GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 10]) << 8) >> 8;
                                            GameWorld.slotTimers[ptr + 1] = ((((GameScene.cameraY + GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 20]) + (GameWorld.slotFlags[ptr + 1] >> 8)) - GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 11]) << 8) >> 8;
                                            j++;
                                            ptr += 2;
                                        }
                                        unit.render(graphics);
                                        // Sprite 952 blinks: it is drawn only on even frames while
                                        // shotsLeft is positive.
                                        if (GameWorld.shotsLeft > 0 && (GameScene.frameCount & 1) == 0) {
                                            GameScene.drawSprite(graphics, GameScene.layoutX + drawXSubShake, GameScene.layoutY + drawYSubShake, 952, 0, 0, (byte[]) GameScene.slotObjects[GameWorld.resourceIds[1]]);
                                        }
                                        if (GameWorld.centerX > 0) {
                                            GameScene.drawSprite(graphics, GameScene.layoutX + drawXSubShake, GameScene.layoutY + drawYSubShake, 1032, 0, 0, (byte[]) GameScene.slotObjects[GameWorld.resourceIds[1]]);
                                        }
                                        if (GameWorld.specialMode == 13) {
                                            GameScene.drawSprite(graphics, GameScene.layoutX + drawXSubShake, GameScene.layoutY + drawYSubShake, 980, 0, 0, (byte[]) GameScene.slotObjects[GameWorld.resourceIds[1]]);
                                        }
                                        unit.sprite.drawFrame(graphics, drawXSubShake, drawYSubShake);
                                    } else {
                                        // For a pathIndex 1 unit, triggerSlot 1 fills a
                                        // 240-pixel-tall band from the left of the view to the
                                        // unit's x, when that x is positive. triggerSlot 2 draws
                                        // nothing extra. Any other value converts and renders the
                                        // path the same way as for the player.
                                        if (unit.pathIndex == 1) {
                                            if (GameWorld.triggerSlot == 1) {
                                                GraphicsUtil.setColorRgb(graphics, 8, 33, 100);
                                                if (drawXSubShake > 0) {
                                                    GameEngine.drawClipped(graphics, GameScene.cameraX + GameScene.layoutX, GameScene.cameraY + GameScene.layoutY, 1 + drawXSubShake, 240);
                                                }
                                            } else if (GameWorld.triggerSlot != 2) {
                                                int ptr2 = unit.pathIndex << 5 << 2;
                                                int j2 = 0;
                                                while (j2 < 64) {
                                                    GameWorld.slotTimers[ptr2] = ((((GameScene.cameraX + GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 19]) + (GameWorld.slotFlags[ptr2] >> 8)) - GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 10]) << 8) >> 8;
                                                    GameWorld.slotTimers[ptr2 + 1] = ((((GameScene.cameraY + GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 20]) + (GameWorld.slotFlags[ptr2 + 1] >> 8)) - GameScene.spriteData[(GameWorld.currentLevelIndex * 26) + 11]) << 8) >> 8;
                                                    j2++;
                                                    ptr2 += 2;
                                                }
                                                unit.render(graphics);
                                            }
                                        }
                                        // Frame choice: subType 3, abilityFlags 0 or animId 10 use
                                        // the plain frame. abilityFlags without bit 1 draw with
                                        // unit.scale and unit.heading. With bit 1 set, drawFrame
                                        // gets a null Graphics.
                                        if (unit.subType != 3) {
                                            if (unit.abilityFlags == 0 || unit.animId == 10) {
                                                unit.sprite.drawFrame(graphics, drawXSubShake, drawYSubShake);
                                            } else if ((unit.abilityFlags & 1) == 0) {
                                                unit.sprite.drawScaled(graphics, drawXSubShake, drawYSubShake, unit.scale, unit.heading);
                                            } else {
                                                unit.sprite.drawFrame(null, drawXSubShake, drawYSubShake);
                                            }
                                        } else {
                                            unit.sprite.drawFrame(graphics, drawXSubShake, drawYSubShake);
                                        }
                                    }
                                    // Bit 32 marks the unit as handled in this paint.
                                    unit.flags |= 32;
                                }
                            }
                        } else if (GameWorld.projectiles[i][3] < 194) {
                            GameWorld.drawParticle(graphics, GameWorld.projectiles[i][3] - 78);
                        }
                    }
                }
            }
            // specialMode 11 fills the area around one point with dark blue and then draws sprite
            // 986 at that point, playerScreenX + layoutWidth / 8, playerScreenY. With camera and
            // layout offsets at 0, the fills leave a window from x - 74 to x + 74 and y - 62 to y
            // + 62.
            if (GameWorld.specialMode == 11) {
                GraphicsUtil.setColorRgb(graphics, 5, 24, 99);
                GameEngine.drawClipped(graphics, GameScene.cameraX + GameScene.layoutX, GameScene.cameraY + GameScene.layoutY, ((GameScene.layoutWidth / 8) + GameWorld.playerScreenX) - 74, 240);
                GameEngine.drawClipped(graphics, ((GameScene.layoutWidth / 8) + GameWorld.playerScreenX) + 74, GameScene.cameraY + GameScene.layoutY, 409, 240);
                GameEngine.drawClipped(graphics, GameScene.cameraX + GameScene.layoutX, GameScene.cameraY + GameScene.layoutY, 409, (GameWorld.playerScreenY - 62) - GameScene.cameraY);
                GameEngine.drawClipped(graphics, GameScene.cameraX + GameScene.layoutX, GameWorld.playerScreenY + 62, 409, 240);
                GameScene.drawSprite(graphics, GameScene.layoutX + GameWorld.playerScreenX + (GameScene.layoutWidth / 8), GameScene.layoutY + GameWorld.playerScreenY, 986, 0, 0, (byte[]) GameScene.slotObjects[GameWorld.resourceIds[1]]);
            }
            // Mode 0 draws its special effect above the world and below the overlay.
            if (GameWorld.continuesLeft == 0) {
                GameWorld.drawSpecialEffect(graphics);
            }
            GameScene.paintOverlay(graphics);
            // Particles whose definition has bit 0x1000 are drawn here, above the overlay, in
            // table order.
            int length = GameWorld.particleTable.length;
            for (int i = 0; i < length; i++) {
                if (GameWorld.particleTable[i][0] != -1 && (GameWorld.particleDefs[GameWorld.particleTable[i][0] * 14 + 13] & 0x1000) != 0) {
                    GameWorld.drawParticle(graphics, i);
                }
            }
            GameWorld.drawWaves(graphics);
            // Status panel with bit 1 set: an active script with phaseDelta bit 1 passes
            // scriptLimit (divided by 11 for kinds 2 and 3) to findTextIndex with the "~1" marker
            // and may add its sound sprite and repeat count. A trigger slot with phaseDelta bit 2
            // passes delayLimit instead. Other cases draw the bare status bar. findTextIndex works
            // on GameScene.savedText, and messageLines is restored afterwards.
            if ((GameWorld.stateFlags & 1) != 0) {
                if (GameWorld.scriptKind != -1) {
                    if (GameWorld.lastPhase != 0 && (GameWorld.phaseDelta & 1) != 0) {
                        int textWidth = (GameWorld.scriptKind != 2 && GameWorld.scriptKind != 3) ? GameWorld.scriptLimit : GameWorld.scriptLimit / 11;
                        GameScene.currentText = GameScene.savedText;
                        GameScene.findTextIndex("~1", textWidth, null, 0);
                        GameWorld.drawStatusBar(graphics, GameScene.layoutHeight);
                        GameScene.currentText = GameWorld.messageLines;
                        int panelBottom = GameScene.layoutHeight - 64;
                        if (GameWorld.scriptSound != -1) {
                            GameScene.drawSprite(graphics, GameScene.layoutX + 208 + 4, GameScene.layoutY + panelBottom, GameWorld.type3Defs[GameWorld.scriptSound * 5 + 1], 0, 0, (byte[]) GameScene.slotObjects[GameWorld.resourceIds[1]]);
                            GameScene.drawNumber(graphics, GameWorld.scriptRepeat, 208, panelBottom, 0, -1, 3);
                        }
                    }
                } else if (GameWorld.triggerSlot != -1) {
                    if (GameWorld.lastPhase != 0 && (GameWorld.phaseDelta & 2) != 0) {
                        GameScene.currentText = GameScene.savedText;
                        GameScene.findTextIndex("~1", GameWorld.delayLimit, null, 0);
                        GameWorld.drawStatusBar(graphics, GameScene.layoutHeight);
                        GameScene.currentText = GameWorld.messageLines;
                    } else {
                        GameWorld.drawStatusBar(graphics, GameScene.layoutHeight);
                    }
                } else {
                    GameWorld.drawStatusBar(graphics, GameScene.layoutHeight);
                }
            } else if (GameWorld.scriptKind != -1 && GameWorld.lastPhase <= 0) {
                int panelBottom2 = GameScene.layoutHeight - 80;
                GraphicsUtil.setColorRgb(graphics, 0, 0, 0);
                GameEngine.drawClipped(graphics, GameScene.layoutX + GameWorld.animMinX, GameScene.layoutY + panelBottom2 + GameWorld.animMinY, GameWorld.animWidth, GameWorld.animHeight);
                GameWorld.drawGauge(graphics, GameWorld.scriptEase, GameWorld.scriptLimit << 6, 0 + GameWorld.animMinX, panelBottom2 + GameWorld.animMinY, GameWorld.animWidth, GameWorld.animHeight, -256);
                GameWorld.animator.setAnimation(7 + GameWorld.scriptKind);
                GameWorld.animator.drawFrame(graphics, 0, panelBottom2);
                int hudValue = GameWorld.scriptEase / 64;
                if (GameWorld.scriptKind == 2 || GameWorld.scriptKind == 3) {
                    hudValue /= 11;
                }
                // The value is right-aligned to end 3 pixels before x 28: a first drawNumber call
                // with a null Graphics supplies the width to subtract. The slash sits at x 25, and
                // the limit starts at x 28.
                GameScene.drawNumber(graphics, hudValue, 28 - GameScene.drawNumber(null, hudValue, 0, 0, 0, -1, 3) - 3, panelBottom2 - 12, 0, -1, 3);
                GameScene.drawGlyph(graphics, '/', 25, panelBottom2 - 10, 3, true);
                int hudLimit = GameWorld.scriptLimit;
                if (GameWorld.scriptKind == 2 || GameWorld.scriptKind == 3) {
                    hudLimit /= 11;
                }
                GameScene.drawNumber(graphics, hudLimit, 28, panelBottom2 - 12, 0, -1, 3);
                GameScene.currentText = GameWorld.messageLines;
                GameScene.drawWrappedText(graphics, 23, 0, panelBottom2, 0, 65536, 0, 3);
                GameScene.drawNumber(graphics, GameWorld.scriptTimer / 11, 64, panelBottom2 - 25, 0, -1, 3);
            }
            GameScene.currentText = GameWorld.messageLines;
            // Bit 2, set while wave group 5 waits with no active slots, replaces both soft keys
            // with wrapped text 49 centred on the layout.
            if ((GameWorld.stateFlags & 2) != 0) {
                GameScene.drawWrappedText(graphics, 49, GameScene.layoutWidth >> 1, GameScene.layoutHeight >> 1, 15, 65536, 0, 2);
            } else {
                // Both buttons take y from the low 16 bits of softKeyPos[0]. The right button is
                // centred on the high 16 bits, and the left one sits at x equal to half its own
                // width.
                if (GameScene.rightSoftIcon != -1) {
                    short keyY = (short) GameScene.softKeyPos[0];
                    int keyX = (GameScene.softKeyPos[0] >> 16) - (GameWorld.secondarySprite.width >> 1);
                    GameWorld.secondarySprite.drawButton(graphics, 0, keyX, keyY, GameWorld.imageCache);
                }
                if (GameScene.leftSoftIcon != -1) {
                    short keyY = (short) GameScene.softKeyPos[0];
                    int keyX = GameWorld.primarySprite.width >> 1;
                    GameWorld.primarySprite.drawButton(graphics, 0, keyX, keyY, GameWorld.imageCache);
                }
            }
            GameWorld.drawHud(graphics);
        }
    }

    /**
     * Forwards the key code to GameScene.handleKeyEvent with true. setScreenInstant below differs
     * only by passing false.
     */
    public static void setScreenAnimated(int i) {
        GameScene.handleKeyEvent(i, true);
    }

    public static void setScreenInstant(int i) {
        GameScene.handleKeyEvent(i, false);
    }

    /**
     * Resets the GameScene screen and layout to the full midlet screen at origin 0 and resets the
     * fade. It also sets stateFlags bit 64, so the next updateGame ticks the world and the next
     * paintGame clears to black.
     */
    public static void updateFrame() {
        GameScene.layoutWidth = GameScene.screenWidth = screenWidth;
        GameScene.layoutHeight = GameScene.screenHeight = screenHeight;
        GameScene.layoutY = 0;
        GameScene.layoutX = 0;
        GameScene.resetFade();
        stateFlags |= 64;
    }

    /**
     * With loadStep back at 0, the next setLevel call for a game screen starts again from
     * GameWorld.startGame.
     */
    public static void resetCounters() {
        GameScene.resetLoader();
        pendingMode = 0;
        GameWorld.loadStep = 0;
    }

    /**
     * Switches to screen level and, for game screens, performs one load step per call. Sprite and
     * palette loads happen only when level differs from lastKey; calling again with the same value
     * skips them and runs the next step.
     */
    public static void setLevel(int level) {
        if (lastKey != level) {
            lastKey = level;
            // Bit 4, raised by updateGame's status 3 and 4, is cleared on every real screen
            // change.
            stateFlags &= ~4;
            // Each screen owns six consecutive entries in spriteIds and paletteIndices; screen 12,
            // for example, uses entries 72 to 77. Entries of -1 are skipped.
            int i2 = lastKey * 6;
            for (int i3 = i2 + 0; i3 < i2 + 6; i3++) {
                if (GameScene.spriteIds[i3] != -1) {
                    GameWorld.loadSprite(GameScene.spriteIds[i3], GameScene.spriteIds[i3], -1);
                }
            }
            int i4 = lastKey * 6;
            for (int i5 = i4 + 0; i5 < i4 + 6; i5++) {
                if (GameScene.paletteIndices[i5] != -1) {
                    byte palette = GameScene.paletteIndices[i5];
                    // A palette is loaded only while its resourceIds2 slot is -1, using the
                    // unsigned byte at secondaryTable[palette * 2] as the resource number. It
                    // stays cached afterwards.
                    if (GameWorld.resourceIds2[palette] == -1) {
                        GameWorld.resourceIds2[palette] = GameScene.loadCachedResource(GameWorld.secondaryTable[palette << 1] & 255, -1, 0, null);
                    }
                }
            }
        }
        // Menu screens below 12 load layout bounds, zero menu scrolling, release resource group 2
        // and clear stateFlags bits 2 and 4. loadStep is left untouched.
        if (lastKey < 12) {
            GameScene.loadLayoutBounds(GameWorld.resourceIds);
            GameWorld.menuScrollX = 0;
            GameWorld.menuScrollY = 0;
            GameWorld.menuSpeedX = 0;
            GameWorld.menuSpeedY = 0;
            GameEngine.releaseResources(2);
            stateFlags &= ~6;
            return;
        }
        // Level loading is spread over several frames
        switch (GameWorld.loadStep) {
            // loadStep is incremented after every call, so steps 0 to 4 run on five successive
            // calls. Later calls fall through the default and only keep counting.
            case 0:
                GameWorld.startGame();
                break;
            // Step 1 clears focus, trigger, exit and spawn bookkeeping. It then picks the level
            // index for the mode and resets the cache to rangeSeed + 40.
            case 1:
                GameWorld.focusX = -1;
                GameWorld.focusY = 0;
                GameWorld.focusTargetX = 0;
                GameWorld.focusTimer = 0;
                GameWorld.triggerSlot = -1;
                GameWorld.delayTimer = -1;
                GameWorld.delayLimit = -1;
                GameWorld.triggerId = -1;
                GameWorld.animTick = 0;
                GameWorld.lastPhase = 0;
                GameWorld.phaseDelta = 0;
                GameWorld.exitReached = false;
                GameWorld.frozenCheck = false;
                GameWorld.nextUnitSlot = 4;
                GameWorld.spawnWritePos = 0;
                GameWorld.spawnReadPos = 0;
                switch (GameWorld.continuesLeft) {
                    case 0:
                        // Mode 0 moves hitCount by a random step, with missCount carrying momentum
                        // between steps. Values of 16 or more are pulled back below 16 and values
                        // at 0 or below are floored at 0. The step repeats until hitCount differs
                        // from the previous rangeSeed, so two loads in a row never pick the same
                        // value.
                        do {
                            GameWorld.missCount = GameScene.randomRange(0, 4) - GameWorld.missCount;
                            GameWorld.hitCount += GameWorld.missCount;
                            if (GameWorld.hitCount >= 16) {
                                GameWorld.hitCount = 15 - GameScene.randomRange(0, 8);
                                GameWorld.missCount = 0;
                            }
                            if (GameWorld.hitCount <= 0) {
                                GameWorld.hitCount = 0;
                                GameWorld.missCount = 0;
                            }
                            GameWorld.missCount--;
                        } while (GameWorld.rangeSeed == GameWorld.hitCount);
                        GameWorld.rangeSeed = GameWorld.hitCount;
                        GameWorld.currentLevelIndex = 0;
                        break;
                    // Mode 3 caps a pendingLevel of 10 at 9 and uses it as currentLevelIndex.
                    // rangeSeed is fixed at 18, giving cache 58.
                    case 3:
                        if (GameWorld.pendingLevel >= 10) {
                            GameWorld.pendingLevel = 9;
                        }
                        GameWorld.currentLevelIndex = 0 + GameWorld.pendingLevel;
                        GameWorld.rangeSeed = 18;
                        break;
                    default:
                        break;
                }
                GameScene.resetCache(GameWorld.rangeSeed + 40);
                break;
            case 2: {
                // Step 2 takes the scene's last selection as lastFlag and sets
                // GameWorld.stateFlags bit 64. It then loads the player sprite from spriteDefs[0]
                // into unit 0 and resets the other units.
                GameWorld.lastFlag = GameScene.lastSelection;
                GameWorld.spareCounter = 0;
                GameWorld.fadeAlpha = 0;
                GameWorld.spareCounter = 0;
                GameWorld.stateFlags |= 64;
                short spriteId = GameWorld.spriteDefs[0];
                short unitSprite = spriteId;
                GameWorld.loadSprite(spriteId, spriteId, 0);
                GameWorld.initUnit(0, unitSprite, 0, 0, 4, 0, null, 0);
                GameWorld.resetUnits();
                break;
            }
            case 3: {
                // Sort the level's script entries by their first two keys
                int levelIndex = GameWorld.currentLevelIndex;
                // The level's keys form rows of 12 shorts, one per script entry, and sortIndices
                // holds a parallel index per row. Each row is compared with every later row by
                // field 0, then field 1, ascending, and swapped together with its index.
                // spriteParams and cornerBuffer serve as 12-value scratch rows. Keys (5,2), (3,9),
                // (5,1) end as (3,9), (5,1), (5,2). A level with no entries skips the loop.
                int[] sortIndices = (int[]) GameScene.sortOrders[levelIndex];
                short[] sortKeys = (short[]) GameScene.sortKeys[levelIndex];
                int count = GameScene.scriptCounts[levelIndex] * 12;
                int rowIndex = 0;
                for (int j = 0; j < count - 12; j += 12) {
                    int k = j + 12;
                    int otherIndex = rowIndex + 1;
                    while (k < count) {
                        boolean swap = false;
                        for (int idx = 0; idx < 12; idx++) {
                            GameWorld.spriteParams[idx] = sortKeys[idx + j];
                            GameWorld.cornerBuffer[idx] = sortKeys[idx + k];
                        }
                        if (GameWorld.spriteParams[0] == GameWorld.cornerBuffer[0]) {
                            if (GameWorld.spriteParams[1] > GameWorld.cornerBuffer[1]) {
                                swap = true;
                            }
                        } else if (GameWorld.spriteParams[0] > GameWorld.cornerBuffer[0]) {
                            swap = true;
                        }
                        if (swap) {
                            int tmp = sortIndices[rowIndex];
                            sortIndices[rowIndex] = sortIndices[otherIndex];
                            sortIndices[otherIndex] = tmp;
                            for (int idx2 = 0; idx2 < 12; idx2++) {
                                sortKeys[idx2 + j] = (short) GameWorld.cornerBuffer[idx2];
                                sortKeys[idx2 + k] = (short) GameWorld.spriteParams[idx2];
                            }
                        }
                        k += 12;
                        otherIndex++;
                    }
                    rowIndex++;
                }
                // After sorting, units are spawned across twice the screen width.
                GameWorld.spawnUnits(GameWorld.currentLevelIndex, GameScene.screenWidth << 1);
                break;
            }
            // Step 4 resets the level and the shake, ticks once and enters play with gameState 4.
            // Resource group 2 is released only when no lastFlag was carried over.
            case 4:
                GameWorld.resetLevel();
                GameScene.shakeCountX = 0;
                GameScene.shakeCountY = 0;
                GameScene.shakeX = 0;
                GameScene.shakeY = 0;
                GameWorld.tickGameState();
                GameScene.resetState();
                if (GameWorld.lastFlag == -1) {
                    GameEngine.releaseResources(2);
                }
                GameWorld.targetLevel = -2;
                GameWorld.distanceDelta = 0;
                GameWorld.stateFlags &= ~2;
                // The target comes from the saved 32-bit header field. frozen starts true when the
                // carried altitudeOffset already reaches it, the same test updateGame applies to
                // computeScore in mode 0.
                GameWorld.targetLevel = GameWorld.headerFields[1];
                if (GameWorld.altitudeOffset >= GameWorld.targetLevel) {
                    GameWorld.frozen = true;
                } else {
                    GameWorld.frozen = false;
                }
                GameWorld.gameState = 4;
                GameWorld.levelWidth = 0;
                // blinkTick cycles with the level, so pendingLevel 7 gives 2. The draw list stays
                // empty until the first updateGame fills it.
                GameWorld.blinkTick = GameWorld.pendingLevel % 5;
                GameWorld.updateKeyframes();
                GameWorld.projectileCount = 0;
                break;
            default:
                break;
        }
        GameWorld.loadStep++;
    }
}
