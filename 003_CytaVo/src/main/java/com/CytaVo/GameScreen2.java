package com.CytaVo;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2 {
    public static byte[] saveData;
    public static byte[] saveBuffer;
    static int slotCount;
    static int slotBase;
    public static int saveVersion;
    public static int saveFlags;
    public static int[] saveHeader;
    static short[] tileTypes;
    public static short[] objectDefs;
    static short[] spriteData;
    private static int[] spriteImageIds; // color table
    static int[][] actorGrid; // actor slots
    public static byte[] spawnCounts;
    public static int shakeY;
    static int shakeX;
    public static short[] stats;
    public static short[] typeTable;
    public static short[] secondaryTable;
    public static short[] tertiaryTable;
    public static int[] pathTable;
    public static int[] pathCurrent;
    public static int centerX;
    public static int centerY;
    private static int activeCount;
    public static int lastIndex;
    public static int pendingIndex;
    public static int frameIndex;
    public static int levelBase;
    public static int mainCounter;
    public static int subCounter;
    public static boolean hasSaveSlot;
    public static int shotCount;
    public static int idleCount;
    public static int barMax;
    public static int barValue;
    public static int scrollTarget;
    public static boolean warningFlag;
    public static int pauseTimer;
    public static int comboCount;
    public static int comboTimer;
    public static int scoreFlash;
    public static int deathTimer;
    public static int spawnTimer;
    public static int levelOffset;
    public static int levelCount;
    public static int bonusScore;
    static int levelStage;
    public static int frameTick;
    public static int currentWave;
    public static int screenFlags;
    public static int hitFlags;
    private static int hpBarLength;
    public static int levelIndex;
    public static boolean skipIntro;
    static int blinkCounter;
    static int pendingScroll;
    static int cursorRow;
    static int cursorCol;
    public static int resumeIndex;
    static int trackedIndex;
    static int trackedCount;
    static int tickAccum;
    static int trackedA;
    static int trackedB;
    static int slotIndexA;
    static int slotIndexB;
    static int slotIndexC;
    static int slotCountA;
    static int slotCountB;
    static int slotCountC;
    static int lastSpawnIndex;
    static int lastSpawnCount;
    static int spawnAccum;
    public static Clip imageBank;
    public static Actor[] unitList;
    public static int[] waveTotals;
    public static int[] waveCounts;
    public static int[] particlePos;
    public static int particleCount;
    static Actor2 playerUnit;
    static Actor2 enemyUnit;
    static String[] levelText;
    static Animator stageObjects;
    static byte[] activeItems;
    static int boundsLeft;
    static int boundsTop;
    static int boundsWidth;
    static int boundsHeight;
    static int bounceFrame;
    static int bounceState;
    private static int bounceTimer;
    public static int cameraTargetX;
    public static int cameraMinX;
    public static int[][] trailPoints;
    public static int pathIndex;
    static short[] waveData;
    private static Animator cachedTexts;
    static int visibleWaves;
    private static int waveCursor;
    public static int liveWaves;
    static int[] waveState;
    static int[][] waveOrder;
    public static int pendingAction;
    public static int repeatMode;
    public static int lastWave;
    private static int firstTypeAIndex;
    private static int firstTypeBIndex;
    private static int firstTypeCIndex;
    private static int typeACount;
    private static int typeBCount;
    private static int typeCCount;
    private static int[] itemIds;
    public static boolean waveCleared;
    static String[] savedTexts;
    static Object[] waveTexts;
    public static byte[] imageIndex;
    public static byte[] imageAltIndex;
    public static int resumeMode;
    public static int[] slotIds;
    public static int[] imageIds;
    public static FlightActor[] sprites;
    public static int[] pathPoints;
    public static int[] pathCounts;
    public static int cursorX;
    public static int cursorY;
    public static int spawnIndex;
    public static int lastActiveSprite;
    public static int dragX;
    public static int dragY;
    private static int[] frameData;
    private static int baseY;
    private static int baseX;
    public static int scrollOffset;
    static String[] pauseTexts;
    static String[] menuLines;
    static int optionCount;
    public static int selectedOption;
    static int gameMode;
    private static Image2 backgroundImage;
    static int menuFlags;
    static int gmgColorDefault;
    static int gmgColorOperator;
    private static Actor2 buttonUp;
    private static Actor2 buttonDown;

    public static void writeHeader() {
        saveBuffer[9] = (byte) saveHeader[0];
        saveBuffer[10] = (byte) saveHeader[2];
        GameScreen.writeIntLE(saveBuffer, 11, saveHeader[1]);
        transferSave(0, 1);
        writeChecksum();
    }

    static boolean readHeader() {
        MathTables.startBits(saveBuffer);
        MathTables.bitPos = 0;
        byte major = (byte) MathTables.readBits(8);
        byte minor = (byte) MathTables.readBits(8);
        byte patch = (byte) MathTables.readBits(8);
        saveVersion = (byte) MathTables.readBits(8);
        saveFlags = (byte) MathTables.readBits(8);
        int high = MathTables.readBits(16);
        int low = MathTables.readBits(16);
        int stored = (high << 16) + low;
        if (major == 6 && minor == 16 && patch == 1) {
            int expected = computeChecksum(slotBase + 241);
            if (expected == stored) {
                return true;
            }
            return false;
        }
        return false;
    }

    static void transferSave(int slot, int direction) {
        MathTables.startBits(saveBuffer);
        MathTables.bitPos = 250 + 0 * slotCount << 3;
        if (direction == 0) {
            for (int n = 0; n < slotCount; ++n) {
                saveData[n] = (byte) MathTables.readBits(8);
            }
        } else {
            for (int n = 0; n < slotCount; ++n) {
                MathTables.writeBits(saveData[n] & 255, 8);
            }
        }
    }

    // header: magic 6/16/1, version, flags, then a 32-bit byte sum
    static void writeChecksum() {
        MathTables.startBits(saveBuffer);
        MathTables.bitPos = 0;
        MathTables.writeBits(6, 8);
        MathTables.writeBits(16, 8);
        MathTables.writeBits(1, 8);
        int n = saveVersion |= 1;
        MathTables.writeBits(n, 8);
        MathTables.writeBits(saveFlags, 8);
        n = computeChecksum(slotBase + 241);
        MathTables.writeBits(n >> 16, 16);
        MathTables.writeBits(n & 65535, 16);
        MathTables.endBits(saveBuffer);
    }

    private static int computeChecksum(int length) {
        int sum = 0;
        for (int n = 9; n < length + 9; ++n) {
            sum += saveBuffer[n] & 255;
        }
        return sum;
    }

    static boolean isFlagSet(int index, int mask) {
        if ((saveData[10] & mask) != 0) {
            return true;
        }
        return false;
    }

    static void resetSaveState() {
        for (int n = 0; n < saveData.length; ++n) {
            saveData[n] = 0;
        }
        saveData[0] = 1;
        saveHeader[0] = -1;
        saveHeader[1] = 0;
        saveHeader[2] = 0;
        GameScreen.writeIntLE(saveData, 2, 0);
        for (int n = 0; n < 5; ++n) {
            int base = n * 3;
            if (tileTypes[base] != -1 && tileTypes[base + 2] == 0) {
                saveData[10] = (byte) (saveData[10] | 1 << n);
            }
        }
        writeHeader();
    }

    static void clearActorGrid() {
        if (actorGrid != null) {
            for (int n = 0; n < 15; ++n) {
                for (int m = 0; m < 12; ++m) {
                    actorGrid[n][m] = -1;
                }
            }
        }
        if (actorGrid != null) {
            for (int n = 0; n < spawnCounts.length; ++n) {
                spawnCounts[n] = 0;
            }
        }
    }

    static boolean addActor(int n, int m, int n2, int n3, int n4, int n5, int n6, int n7, int n8, int n9, int n10, int n11) {
        int type = n3 * 14;
        short channel = spriteData[1 + type];
        int limit = spriteData[2 + type];
        if (channel != 5 && spawnCounts[channel] >= limit) {
            return false;
        }
        spawnCounts[channel]++;
        short pool = spriteData[0 + type];
        if (n9 != 0 && spriteData[11 + type] == 0) {
            n9 = 0;
        }
        int slot;
        if (channel == 5 && spawnCounts[channel] > 0) {
            slot = pool;
        } else {
            int n12 = 0;
            int limit2 = limit - 1;
            slot = pool;
            while (n12 < limit2 && actorGrid[slot][0] != -1) {
                ++slot;
                ++n12;
            }
        }
        actorGrid[slot][0] = n3;
        actorGrid[slot][1] = n;
        actorGrid[slot][2] = m;
        actorGrid[slot][3] = n2;
        actorGrid[slot][4] = n4;
        actorGrid[slot][5] = n5;
        actorGrid[slot][6] = n6;
        actorGrid[slot][7] = n7;
        actorGrid[slot][8] = n8 + 65536;
        actorGrid[slot][9] = n9;
        actorGrid[slot][10] = n10;
        actorGrid[slot][11] = n11;
        return true;
    }

    static void updateActors() {
        for (int n = 0; n < 15; ++n) {
            boolean remove = false;
            if (actorGrid[n][0] == -1) continue;
            int type = actorGrid[n][0] * 14;
            int flags = spriteData[13 + type];
            if ((flags & 0x800) != 0) {
                // homing: steer toward the target point
                int n2 = Math.abs(actorGrid[n][1] - actorGrid[n][4] >> 1);
                int n3 = Math.abs(actorGrid[n][2] - actorGrid[n][5] >> 1);
                int n4 = (n2 << 1) >= (n3 << 1) ? n2 << 1 : n3 << 1;
                if (n4 > 3276) {
                    n4 = 3276;
                }
                if (n4 < 409) {
                    n4 = 409;
                }
                if (actorGrid[n][7] - 409 > n4) {
                    actorGrid[n][7] -= 409;
                } else if (actorGrid[n][7] + 409 < n4) {
                    actorGrid[n][7] += 409;
                } else if (actorGrid[n][7] != n4) {
                    actorGrid[n][7] = n4;
                }
                int n5 = MathTables.angleOf(actorGrid[n][4] - actorGrid[n][1], actorGrid[n][5] - actorGrid[n][2]);
                if (actorGrid[n][11] != n5) {
                    if (Math.abs(actorGrid[n][11] - n5) <= actorGrid[n][10]) {
                        actorGrid[n][11] = n5;
                    } else {
                        int n6 = n5 - actorGrid[n][11];
                        int n7 = actorGrid[n][11] - n5;
                        if (n6 < 0) {
                            n6 += 256;
                        }
                        if (n7 < 0) {
                            n7 += 256;
                        }
                        if (n6 < n7) {
                            actorGrid[n][11] += actorGrid[n][10];
                        } else {
                            actorGrid[n][11] -= actorGrid[n][10];
                        }
                    }
                }
                if (actorGrid[n][11] < 256) {
                    actorGrid[n][10] += 4;
                }
                if (actorGrid[n][11] < 0) {
                    actorGrid[n][11] += 256;
                } else if (actorGrid[n][11] >= 256) {
                    actorGrid[n][11] = 0;
                }
                int angle = actorGrid[n][11];
                actorGrid[n][1] += actorGrid[n][7] * MathTables.sinTable[(angle < 0 ? -angle : angle) & 255] >> 16;
                actorGrid[n][2] += actorGrid[n][7] * MathTables.sinTable[(64 - angle < 0 ? angle - 64 : 64 - angle) & 255] >> 16;
                int n10 = (actorGrid[n][1] - actorGrid[n][4] >> 8) * (actorGrid[n][1] - actorGrid[n][4] >> 8) + (actorGrid[n][2] - actorGrid[n][5] >> 8) * (actorGrid[n][2] - actorGrid[n][5] >> 8);
                if (256 >= n10) {
                    if ((flags & 0x80) == 0) {
                        remove = true;
                    } else if (--actorGrid[n][9] <= 0) {
                        remove = true;
                    }
                }
            } else {
                for (int n11 = 1; n11 <= 3; ++n11) {
                    int n12 = n11 + 3;
                    actorGrid[n][n11] += actorGrid[n][n12];
                    if ((flags & 0x200) != 0) {
                        actorGrid[n][n12] *= actorGrid[n][7];
                        continue;
                    }
                    if ((flags & 0x400) == 0 || actorGrid[n][7] == 0) continue;
                    actorGrid[n][n12] = MathTables.scaleFixed(actorGrid[n][n12], actorGrid[n][7]);
                }
                actorGrid[n][5] += actorGrid[n][10];
                if (actorGrid[n][5] >= 1024) {
                    actorGrid[n][5] = 1024;
                }
            }
            if (spriteData[type + 11] == 0) {
                short max = spriteData[type + 6];
                short channel = spriteData[type + 7];
                if (actorGrid[n][9] >= GameScreen.readFrameValue(max, (byte[]) GameScreen.resources[imageIds[channel]])) {
                    if ((flags & 0x80) != 0) {
                        remove = true;
                    }
                } else {
                    ++actorGrid[n][9];
                }
            } else if ((flags & 0x80) != 0) {
                if (--actorGrid[n][9] <= 0) {
                    remove = true;
                }
            }
            if ((flags & 0x20) != 0) {
                actorGrid[n][8] += spriteData[10 + type] << 8;
            } else if ((flags & 0x40) != 0) {
                if ((spriteData[3 + type] << 16) - actorGrid[n][8] < 0) {
                    remove = true;
                } else {
                    actorGrid[n][8] -= spriteData[10 + type] << 8;
                }
            }
            if ((flags & 0x4000) != 0) {
                actorGrid[n][11] += spriteData[10 + type];
            }
            if (!remove) continue;
            actorGrid[n][0] = -1;
            spawnCounts[spriteData[1 + type]]--;
        }
    }

    public static void drawActor(Graphics g, int n) {
        int n2;
        int n3;
        int type = actorGrid[n][0] * 14;
        short flags = spriteData[11 + type];
        short flags2 = spriteData[13 + type];
        if ((flags2 & 0x1000) != 0) {
            n2 = GameScreen.viewX + (actorGrid[n][1] >> 8);
            n3 = GameScreen.viewY + (actorGrid[n][2] >> 8);
        } else {
            n2 = GameScreen.viewX + (GameScreen.offsetX + GameScreen.tileData[19] + (actorGrid[n][1] >> 8) - GameScreen.tileData[10] << 8 >> 8);
            n3 = GameScreen.viewY + (GameScreen.offsetY + GameScreen.tileData[20] + (actorGrid[n][2] >> 8) - GameScreen.tileData[11] << 8 >> 8);
        }
        int n6 = 0;
        short bank = spriteData[4 + type];
        short stride = spriteData[5 + type];
        int paletteT = spriteData[3 + type] + (actorGrid[n][8] >> 16);
        int colorOffset = 6 + type;
        if ((GameScreen.lastKey & 1) != 0 && (flags2 & 0x10) != 0) {
            colorOffset = 7 + type;
        }
        switch (flags) {
            case 0: {
                short paletteRes = spriteData[6 + type];
                short imageRes = spriteData[7 + type];
                GameScreen.drawSprite(g, n2, n3, paletteRes, actorGrid[n][9], 0, (byte[]) GameScreen.resources[imageIds[imageRes]]);
                return;
            }
            case 6: {
                return;
            }
            case 7: {
                GameScreen.texts = levelText;
                GameScreen.drawWrappedText(g, spriteData[6 + type], n2, n3, 15, 65536, 0, spriteData[8 + type]);
                return;
            }
            default: {
                do {
                    int color = spriteImageIds[spriteData[colorOffset + n6]];
                    if ((flags2 & 256) != 0) {
                        color = GameScreen.blendColor(spriteImageIds[spriteData[colorOffset + n6 + 1]], color, actorGrid[n][9] << 5);
                    }
                    switch (flags) {
                        case 2:
                        case 4:
                        case 5: {
                            GameScreen.fillCircle(g, n2, n3, paletteT, paletteT, color);
                            break;
                        }
                        case 3: {
                            GameScreen.drawCircle(g, n2, n3, paletteT, paletteT, color);
                            break;
                        }
                        case 6: {
                            n6 = GameScreen.drawNumber(null, Math.abs(actorGrid[n][8]), 0, 0, 0, -2);
                            break;
                        }
                        case 8: {
                            GameScreen.drawCircle(g, n2, n3, paletteT, paletteT >> 1, color);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    ++n6;
                    paletteT -= stride;
                } while (n6 < bank);
                return;
            }
        }
    }

    public static void refreshScreen() {
        GameScreen.texts = GameScreen.textStrings;
        freeImages();
        GameScreen.unloadStage();
        if (GameCanvas.screen < 10) {
            unloadImages(GameCanvas.stage);
            unloadFrames(GameCanvas.stage);
        }
    }

    public static int updateStatus(int n) {
        currentWave = 0;
        switch (GameCanvas.screen) {
            case 1: {
                break;
            }
            case 3: {
                GameScreen.stateFlags[64] = 0;
                break;
            }
            case 4: {
                selectedOption = 0;
            }
            case 5:
            case 6:
            case 7: {
                GameScreen.stateFlags[12] = selectedOption;
                menuFlags &= ~4;
                GameScreen.stateFlags[9] = gmgColorDefault;
                if (selectedOption == 0 && (menuFlags & 2) != 0) {
                    backgroundImage = (Image2) loadResource('o', "GMG/", ".png");
                    menuFlags |= 4;
                    GameScreen.stateFlags[9] = gmgColorOperator;
                }
                boolean bl = false;
                char c2 = '\u0000';
                if ((menuFlags & 2) == 0) {
                    bl = true;
                    c2 = (char) (97 + selectedOption);
                } else if (selectedOption > 0) {
                    bl = true;
                    c2 = (char) (97 + selectedOption - 1);
                }
                if (bl) {
                    String string = "GMG/l" + 1 + "/";
                    backgroundImage = (Image2) loadResource(c2, string, ".png");
                    byte[] arrby = (byte[]) loadResource('t', string, ".txt");
                    if (arrby != null) {
                        menuLines = MathTables.splitString(new String(arrby), "\n");
                    }
                }
                buttonDown = (Actor2) GameScreen.allocWidget(31, imageIds);
                buttonUp = (Actor2) GameScreen.allocWidget(30, imageIds);
                if (gameMode == 2) {
                    GameScreen.stateFlags[0] = 11;
                    GameScreen.stateFlags[1] = 2;
                    GameScreen.stateFlags[3] = 5;
                } else {
                    GameScreen.stateFlags[1] = 2;
                    GameScreen.stateFlags[3] = 2;
                }
                break;
            }
            case 8: {
                GameScreen.stateFlags[64] = 0;
                break;
            }
            case 9: {
                String string = GameCanvas.midlet.getAppProperty("MIDlet-Description");
                GameScreen.findString("~1", 0, string, string.length());
                GameScreen.findString("~2", MathTables.nextCount(), null, 0);
                String string2 = GameCanvas.midlet.getAppProperty("MIDlet-Version");
                GameScreen.findString("~3", 0, string2, string2.length());
                GameScreen.stateFlags[19] = GameScreen.stateFlags[14];
                break;
            }
            default: {
                for (int n2 = GameScreen.firstVisibleSlot; n2 < GameScreen.visibleSlotEnd; ++n2) {
                    switch (GameScreen.actors[n2].type) {
                        case 20: {
                            if (gameMode == 0) {
                                GameScreen.actors[n2].setEnabled(false);
                            }
                            break;
                        }
                        case 501: {
                            AnimActor animActor = (AnimActor) GameScreen.actors[n2];
                            animActor.configure(19 + GameCanvas.screen, animActor.container.count, animActor.valueA, animActor.valueB, animActor.valueC);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                updateOptions(-1);
                break;
            }
        }
        return n;
    }

    public static void drawMenu(Graphics g, boolean overlay) {
        if (overlay) {
            if (GameScreen.stateFlags[63] != -1) {
                GameScreen.drawGradientBar(g, GameScreen.screenWidth, GameScreen.screenHeight, 3954141, 4322298, 64);
            }
            switch (GameCanvas.screen) {
                case 9: {
                    int n4 = GameScreen.stateFlags[4];
                    int n5 = GameScreen.getLineAdvance(n4) + GameScreen.getBaseline(n4);
                    int n3 = GameScreen.stateFlags[19];
                    if (n3 < 0) {
                        n3 = 0;
                    }
                    int first = n3;
                    int n6 = 0;
                    // the current block runs up to the next line starting with '$'
                    while (n3 < GameScreen.texts.length && (GameScreen.texts[n3] == null || GameScreen.texts[n3].length() <= 0 || GameScreen.texts[n3].charAt(0) != '$')) {
                        ++n3;
                        ++n6;
                    }
                    --GameScreen.stateFlags[8];
                    if (GameScreen.stateFlags[8] <= 0) {
                        GameScreen.stateFlags[8] = GameScreen.spriteTable[GameScreen.entryStride + 23] * 11;
                        GameScreen.stateFlags[19] = n3 + 1;
                        GameScreen.stateFlags[2] &= ~0x10;
                    }
                    if (GameScreen.stateFlags[19] >= GameScreen.texts.length) {
                        GameScreen.stateFlags[2] |= 0x10;
                        GameScreen.stateFlags[53] |= 4;
                        return;
                    }
                    int n2 = GameScreen.drawWrappedText(null, first, 0, 0, 11, n6 << 24 | GameScreen.viewWidth, 0, 0);
                    GameScreen.drawWrappedText(g, first, GameScreen.viewWidth >> 1, GameScreen.viewHeight - n5 * n2 >> 1, 11, n6 << 24 | GameScreen.viewWidth, 0, 0);
                    break;
                }
                default: {
                    break;
                }
            }
            return;
        }
        switch (GameCanvas.screen) {
            case 4:
            case 5:
            case 6:
            case 7: {
                int width = backgroundImage.frames[0].getWidth();
                int height = backgroundImage.frames[0].getHeight();
                int x = GameScreen.viewWidth - width >> 1;
                int y;
                if ((menuFlags & 4) != 0) {
                    y = GameScreen.viewHeight - height >> 1;
                } else {
                    y = GameScreen.viewHeight - (height + GameScreen.getLineAdvance(0)) >> 1;
                    if (menuLines != null) {
                        int n15;
                        if ((menuFlags & 2) != 0) {
                            n15 = GameScreen.stateFlags[12] - 1;
                        } else {
                            n15 = GameScreen.stateFlags[12];
                        }
                        GameScreen.measureText(0, menuLines[n15]);
                        GameScreen.texts = menuLines;
                        GameScreen.drawWrappedText(g, n15, GameScreen.viewWidth >> 1, y + height, 11, 0x1000000 | GameScreen.viewWidth, 0, 0);
                        GameScreen.texts = GameScreen.textStrings;
                    }
                }
                Renderer.drawImage(g, backgroundImage.frames[0], 0, 0, width, height, MathTables.drawFlags[0], GameScreen.viewX + x, GameScreen.viewY + y);
                if (optionCount >= 2) {
                    buttonUp.render(null, 8, 0, 0, null);
                    int n14 = GameScreen.viewHeight >> 1;
                    buttonUp.render(g, 8, 0, n14, GameScreen.drawQueue);
                    buttonDown.render(g, 8, GameScreen.viewWidth, n14, GameScreen.drawQueue);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public static void updateOptions(int n) {
        switch (GameCanvas.screen) {
            case 4:
            case 5:
            case 6:
            case 7: {
                if (gameMode == 2) {
                    if (n == -1) {
                        break;
                    }
                    boolean bl = GameScreen.pendingKey == -7 || GameScreen.pendingKey == 8;
                    boolean bl2 = GameScreen.pendingKey == -6;
                    boolean bl3 = n == buttonUp.buttonId;
                    boolean bl4 = n == buttonDown.buttonId;
                    handleInput(bl, bl2, bl3, bl4);
                }
                return;
            }
            default: {
                break;
            }
        }
        int n2 = 0;
        if (Math.abs(n2 - shakeX) <= 1) {
            shakeX = n2;
        } else {
            shakeX = n2 + shakeX >> 1;
        }
        int n3 = 0;
        if (Math.abs(n3 - shakeY) <= 1) {
            shakeY = n3;
            return;
        }
        shakeY = n3 + shakeY >> 1;
    }

    public static void drawStageObject(Graphics g, int n) {
        switch (GameScreen.actors[n].type) {
            case 412: {
                Actor2 act2 = (Actor2) GameScreen.actors[n];
                int n7 = GameScreen.drawNumber(null, 0, 0, 0, 0, -1);
                GameScreen.drawNumber(g, 0, GameScreen.actors[n].x + (act2.animator.getValue(0) >> 16) - n7, GameScreen.actors[n].y + (short) act2.animator.getValue(0), 0, -1);
                break;
            }
            default: {
                break;
            }
        }
    }

    public static void initLevel() {
        GameScreen.initCameraArrays();
        GameScreen.syncViewFromCamera();
        GameScreen.splitLines(1);
        GameScreen.cacheTildeStrings();
        levelText = GameScreen.texts;
        screenFlags = 28;
        levelStage = 1;
        spawnAccum = 0;
        skipIntro = false;
        for (int n2 = 3; n2 <= 6; ++n2) {
            loadImageSlot(n2, n2, imageIndex[(n2 << 1) + 1]);
        }
        loadImages(true);
        imageBank = new Clip(2);
        unitList = new Actor[2];
        playerUnit = new Actor2(0);
        playerUnit.loadPose(2, imageIds);
        unitList[0] = playerUnit;
        enemyUnit = new Actor2(1);
        enemyUnit.loadPose(1, imageIds);
        unitList[1] = enemyUnit;
        screenFlags &= ~0x20;
        int n11 = imageIds[5];
        bounceState = -1;
        bounceTimer = 0;
        stageObjects = new Animator();
        stageObjects.data = (byte[]) GameScreen.resources[n11];
        activeItems = new byte[5];
        stageObjects.setPosition(0);
        stageObjects.setFrame(1);
        stageObjects.setActive(true);
        stageObjects.setFrame(7);
        stageObjects.setActive(true);
        boundsLeft = stageObjects.values[8] >> 8;
        boundsTop = stageObjects.values[9] >> 8;
        boundsWidth = stageObjects.values[10] - stageObjects.values[8] >> 8;
        boundsHeight = stageObjects.values[11] - stageObjects.values[9] >> 8;
        MathTables.random.setSeed(MathTables.random.nextInt());
        spriteData = MathTables.newShortArray(59);
        spriteImageIds = MathTables.newIntArray(44);
        actorGrid = new int[15][12];
        spawnCounts = new byte[6];
        clearActorGrid();
        trailPoints = new int[93][4];
        pathIndex = 0;
        int n16 = imageIds[5];
        Animator animator3 = new Animator();
        animator3.data = (byte[]) GameScreen.resources[n16];
        animator3.setPosition(239);
        animator3.draw(null, 0, 0);
        baseX = animator3.width;
        baseY = animator3.height;
        int n17 = animator3.data[animator3.pos + 3] & 255;
        if (n17 > 0) {
            // read the frame's anchor points (x, y pairs)
            frameData = new int[n17 << 1];
            int n19 = 0;
            int[] arrn = frameData;
            int count = animator3.data[animator3.pos + 3] & 255;
            int n20 = 0 + (count << 1);
            if (count == 0) {
                for (int n21 = 0; n21 < n20; ++n21) {
                    arrn[n21] = 0;
                }
            } else {
                int n24 = animator3.dataStart;
                for (int n25 = 0; n25 < count; ++n25) {
                    byte pointFlags = animator3.data[n24++];
                    int n26 = (pointFlags & 4) != 0 ? animator3.baseX : 0;
                    int n31 = (pointFlags & 8) != 0 ? animator3.baseY : 0;
                    arrn[n19] = (short) (((animator3.data[n24 + 1] & 255) << 8) + (animator3.data[n24] & 255)) + n26 << 8;
                    n24 += 2;
                    arrn[n19 + 1] = (short) (((animator3.data[n24 + 1] & 255) << 8) + (animator3.data[n24] & 255)) + n31 << 8;
                    n24 += 2;
                    if ((animator3.flags & 2) != 0) {
                        arrn[n19] = -arrn[n19];
                    }
                    if ((animator3.flags & 1) != 0) {
                        arrn[n19 + 1] = -arrn[n19 + 1];
                    }
                    n19 += 2;
                }
            }
            for (int n18 = 0; n18 < n17; ++n18) {
                frameData[n18 << 1] >>= 8;
                frameData[(n18 << 1) + 1] >>= 8;
            }
        }
        GameScreen.maxLineWidth = frameData[6] - frameData[2];
        animator3.release();
        GameScreen.initActors(29);
        startGame(imageIds);
        for (int n35 = 0; n35 < 5; ++n35) {
            activeItems[n35] = -1;
        }
        activeCount = 0;
        for (int n35 = 0; n35 < 5; ++n35) {
            int n36 = 0 + n35 * 3;
            if ((saveData[10] & 1 << n35) == 0) continue;
            GameScreen.allocWidget(20 + tileTypes[n36], imageIds);
            activeItems[activeCount] = (byte) GameScreen.lastActorIndex;
            activeCount++;
        }
    }

    static void unloadLevel() {
        releaseResources();
        GameScreen.disposeActors();
        restartLevel(0);
        GameScreen.clearTildeCache();
        if (levelText != null) {
            for (int n = 0; n < levelText.length; ++n) {
                levelText[n] = null;
            }
            if (levelText == GameScreen.texts) {
                GameScreen.texts = null;
            }
            levelText = null;
        }
        loadImages(false);
        if (imageIds != null) {
            for (int n = 3; n < 7; ++n) {
                GameScreen.releaseResource(imageIds[n], 3);
                if (imageIds[n] >= 0 && (GameScreen.resourceFlags[imageIds[n]] & 1) != 0) continue;
                imageIds[n] = -1;
            }
        }
        unloadImages(GameCanvas.stage);
        unloadFrames(GameCanvas.stage);
        if (stageObjects != null) {
            stageObjects.release();
            stageObjects = null;
        }
        if (activeItems != null) {
            activeItems = null;
        }
        if (unitList != null) {
            for (int n = 0; n < unitList.length; ++n) {
                if (unitList[n] == null) continue;
                unitList[n].release();
                unitList[n] = null;
            }
            unitList = null;
        }
        GameScreen.releaseDrawQueue(imageBank);
        imageBank = null;
        playerUnit = null;
        enemyUnit = null;
        resetCamera();
        trailPoints = null;
        spriteData = null;
        spriteImageIds = null;
        actorGrid = null;
        spawnCounts = null;
        frameData = null;
    }

    static void restartLevel(int n) {
        GameScreen.unloadLayers();
        GameScreen.clearDialogStrings();
        resetCamera();
        if (sprites != null) {
            for (int n2 = 0; n2 < 78; ++n2) {
                sprites[n2].resume();
                sprites[n2].activeState = 0;
            }
        }
        clearActorGrid();
        levelStage = 1;
        resumeMode = n;
        for (int n3 = 0; n3 < waveTotals.length; ++n3) {
            waveTotals[n3] = 0;
            waveCounts[n3] = 0;
        }
        GameCanvas2.requestFlags |= 16;
    }

    public static void resetLevelState(boolean bl) {
        cursorCol = 0;
        cursorRow = 0;
        shotCount = 0;
        scrollTarget = 0;
        barMax = 0;
        barValue = 0;
        pendingIndex = 0;
        lastIndex = -1;
        pauseTimer = 0;
        comboCount = 0;
        comboTimer = 0;
        scoreFlash = 0;
        deathTimer = 0;
        if (bl) {
            bonusScore = 0;
        }
        spawnTimer = 0;
        levelOffset += levelCount;
        if (bl) {
            levelOffset = 0;
            levelCount = 0;
            pendingScroll = 0;
        }
        levelCount = 0;
        warningFlag = false;
        trackedIndex = -1;
        trackedCount = -1;
        trackedA = -1;
        trackedB = -1;
    }

    public static void drawWorld() {
        if (levelStage >= 4 && levelStage <= 8) {
            GameScreen.layoutAllLayers(0, 0, 51);
            for (int n = 0; n <= 0; ++n) {
                GameScreen.layers[0].flags[15] |= 1;
            }
            GameScreen.layers[0].flags[15] |= 1;
            GameScreen.moveLayer(0, (cameraTargetX >> 8) - GameScreen.viewWidth / 2 + GameScreen.viewWidth / 8, (sprites[0].posY >> 8) - (GameScreen.viewHeight >> 1));
            updateVisibility();
            return;
        }
    }

    static void updateTiming() {
        ++frameTick;
        int n = 0 + currentWave;
        int n2 = frameTick >> 1;
        for (int n3 = 0; n3 < 5; ++n3) {
            pathCurrent[n3] = GameScreen.blendColor(pathTable[n * 10 + (n3 << 1)], pathTable[n * 10 + 1 + (n3 << 1)], n2);
        }
    }

    static int getDistance() {
        return (sprites[0].posX >> 8) / 20 + bonusScore;
    }

    static void recordHit(int n) {
        if (n == trackedIndex) {
            ++trackedCount;
        }
    }

    public static void drawParticles(Graphics g, int n) {
        // width and height pulse in opposite phase
        int n8 = 25 * MathTables.sinTable[(GameScreen.lastKey << 2 < 0 ? -(GameScreen.lastKey << 2) : GameScreen.lastKey << 2) & 255] >> 16;
        int n9 = n8 + 256;
        int n11 = 256 - n8;
        for (int n13 = 0; n13 < particleCount; n13 += 4) {
            GameScreen.fillCircle(g, GameScreen.shakeX + (GameScreen.offsetX + GameScreen.tileData[19] + (particlePos[n13] >> 8) - GameScreen.tileData[10] << 8 >> 8), GameScreen.shakeY + (GameScreen.offsetY + GameScreen.tileData[20] + (particlePos[n13 + 1] >> 8) - GameScreen.tileData[11] << 8 >> 8), ((particlePos[n13 + 2] >> 8) * n9 >> 8) - 2, ((particlePos[n13 + 3] >> 8) * n11 >> 8) - 2, n);
        }
    }

    static void updateVisibility() {
        for (int n = 4; n < 78; ++n) {
            sprites[n].stateBits &= ~1;
        }
        for (int n = 4; n <= lastActiveSprite; ++n) {
            int n2;
            FlightActor sprite = sprites[n];
            if ((sprite.stateBits & 8) == 0 || (n2 = (sprite.posX >> 8) - GameScreen.tileData[10]) > GameScreen.viewWidth << 1 || n2 < -GameScreen.viewWidth) continue;
            sprite.stateBits |= 1;
        }
    }

    static void drawHud(Graphics g) {
        GameScreen.texts = levelText;
        int n = (GameScreen.screenWidth >> 1) * barMax / 22000;
        int n2 = GameScreen.viewX + (GameScreen.screenWidth >> 2);
        int n3 = GameScreen.viewY + 10;
        Renderer.setColor(g, 255, 255, 255);
        MathTables.fillRect(g, n2, n3, n, 8);
        if (warningFlag) {
            int n4;
            if ((n4 = barValue >> 8) < 0) {
                n4 = 0;
            }
            if (blinkCounter % (n4 + 2) == 0) {
                Renderer.setColor(g, 255, 0, 0);
            } else {
                Renderer.setColor(g, 0, 0, 0);
            }
        } else {
            Renderer.setColor(g, 0, 0, 0);
        }
        MathTables.fillRect(g, n2 + 1, n3 + 1, n - 2, 6);
        drawBar(g, barValue, barMax, n2 + 2 - GameScreen.viewX, n3 + 2 - GameScreen.viewY, n - 2 - 5, 4, -13312);
        stageObjects.setFrame(1);
        stageObjects.draw(g, n2, n3);
        int n5 = GameScreen.screenWidth - 20;
        int n6 = GameScreen.drawNumber(null, getDistance(), 0, 0, 0, -1) >> 1;
        GameScreen.drawNumber(g, getDistance(), n5 - n6, 6, 0, -1);
        int n16 = GameScreen.drawNumber(null, 0, 0, 0, 3, -1);
        GameScreen.drawSprite(g, GameScreen.viewX + n16, GameScreen.viewY + 2 + (levelCount > 0 ? 2 * MathTables.sinTable[(GameScreen.lastKey * 12 < 0 ? -(GameScreen.lastKey * 12) : GameScreen.lastKey * 12) & 255] >> 16 : 0), 0, 2, 0, (byte[]) GameScreen.resources[imageIds[5]]);
        int n13 = GameScreen.drawNumber(null, levelOffset, 0, 0, 4, -1) >> 1;
        GameScreen.drawNumber(g, levelOffset, n16 - n13, 9, 4, -1);
        if (bounceState != -1) {
            if (bounceState == 0) {
                bounceFrame = 33;
                if ((bounceTimer += 3) >= 19) {
                    bounceTimer = 19;
                    bounceState = 1;
                }
            } else if (bounceState == 2 && (bounceTimer -= 3) <= 0) {
                bounceTimer = 0;
                bounceState = -1;
            }
            int n21 = centerX;
            int n22 = centerY;
            int n23 = 192;
            short s = 0;
            for (int k = 0; k < activeCount; ++k) {
                n23 = GameScreen.wrapU16(n23);
                int n17 = n21 + (bounceTimer * MathTables.sinTable[(n23 < 0 ? -n23 : n23) & 255] >> 16);
                int n18 = n22 + (bounceTimer * MathTables.sinTable[(64 - n23 < 0 ? n23 - 64 : 64 - n23) & 255] >> 16);
                int n24 = ((Actor2) GameScreen.actors[activeItems[k]]).kind - 20;
                for (int i = 0; i < 5; ++i) {
                    int n25 = 0 + i * 3;
                    if (tileTypes[n25] != n24) continue;
                    s = tileTypes[n25 + 1];
                    break;
                }
                ((Actor2) GameScreen.actors[activeItems[k]]).render(g, 0, n17, n18, bounceState == 1 ? GameScreen.drawQueue : null);
                GameScreen.drawSprite(g, GameScreen.viewX + n17, GameScreen.viewY + n18, 0, 15, 0, (byte[]) GameScreen.resources[imageIds[5]]);
                GameScreen.drawNumber(g, s, n17, n18, 0, -1);
                n23 += 64;
            }
        }
    }

    static void drawScoreBoard(Graphics g) {
        if (skipIntro) {
            return;
        }
        int viewLeft = GameScreen.viewX;
        int textY = GameScreen.viewY + GameScreen.offsetY + 12 + (2 * MathTables.sinTable[(GameScreen.lastKey << 2 < 0 ? -(GameScreen.lastKey << 2) : GameScreen.lastKey << 2) & 255] >> 16);
        int targetX = (levelIndex * 20 << 8) - (GameScreen.tileData[10] << 8);
        int lineX;
        if ((lineX = GameScreen.offsetX + GameScreen.tileData[19] + (targetX + (GameScreen.tileData[10] << 8) >> 8) - GameScreen.tileData[10] << 8 >> 8) >= GameScreen.viewWidth) {
            lineX = GameScreen.viewWidth;
        } else {
            GameScreen.drawOutlinedLine(g, viewLeft + lineX, textY + 12, viewLeft + lineX, GameScreen.viewHeight);
        }
        int n29 = viewLeft + lineX;
        if ((hpBarLength = levelIndex - getDistance()) < 0) {
            hpBarLength = 0;
        }
        int labelX = n29 - (GameScreen.measureText(0, GameScreen.texts[72]) + 2);
        textY += 9;
        GameScreen.drawWrappedText(g, 72, labelX - (GameScreen.measureText(0, GameScreen.texts[72]) >> 1), textY, 0, 65536, 0, 0);
        textY += GameScreen.getLineAdvance(0) + GameScreen.getBaseline(0);
        int n39 = GameScreen.drawNumber(null, hpBarLength, 0, 0, 0, -1) >> 1;
        GameScreen.drawNumber(g, hpBarLength, labelX - n39, textY, 0, -1);
        textY += GameScreen.getLineAdvance(0) + GameScreen.getBaseline(0);
        GameScreen.drawWrappedText(g, 20, labelX - (GameScreen.measureText(0, GameScreen.texts[20]) >> 1), textY, 0, 65536, 0, 0);
    }

    static int drawBar(Graphics g, int n, int n2, int n3, int n4, int n5, int n6, int n7) {
        int n8 = n * n5 / n2;
        int n9 = n7 >> 16 & 255;
        int n10 = n7 >> 8 & 255;
        n7 = n7 & 255;
        Renderer.setColor(g, n9, n10, n7);
        MathTables.fillRect(g, GameScreen.viewX + n3, GameScreen.viewY + n4, n8, n6);
        return n8;
    }

    public static void startGame(int[] arrn) {
        itemIds = arrn;
        liveWaves = 0;
        waveCursor = 0;
        typeACount = 0;
        typeBCount = 0;
        typeCCount = 0;
        pendingAction = 0;
        if (waveState != null) {
            for (int n = 0; n < waveState.length; ++n) {
                waveState[n] = -1;
            }
        }
        for (int n = 0; n < 7; ++n) {
            if (waveOrder != null) {
                for (int i = 0; i < 2; ++i) {
                    waveOrder[n][i] = -1;
                }
            }
        }
        liveWaves = 0;
        visibleWaves = 0;
        cachedTexts = new Animator();
        cachedTexts.data = (byte[]) GameScreen.resources[imageIds[1]];
        cachedTexts.setPosition(101);
        savedTexts = GameScreen.texts;
        for (int n4 = 0; n4 < 29; ++n4) {
            switch (n4) {
                case 8: {
                    firstTypeAIndex = GameScreen.lastActorIndex + 1;
                    for (int i = 0; i < 8; ++i) {
                        GameScreen.allocContainer();
                    }
                    break;
                }
                case 9: {
                    firstTypeBIndex = GameScreen.lastActorIndex + 1;
                    for (int i = 0; i < 8; ++i) {
                        GameScreen.allocWidget(0, itemIds);
                    }
                    break;
                }
                case 27: {
                    if (GameCanvas.stage != 10 && GameCanvas.screen != 10) {
                        firstTypeCIndex = GameScreen.lastActorIndex + 1;
                        for (int i = 0; i < 8; ++i) {
                            GameScreen.allocAnimActor(0, itemIds);
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    public static void releaseResources() {
        if (cachedTexts != null) {
            cachedTexts.release();
            cachedTexts = null;
        }
    }

    public static void spawnWave(int n) {
        if (liveWaves == 7) {
            return;
        }
        waveCleared = true;
        int n2 = n * 17;
        int n3 = n * 30;
        if (waveState[n2 + 0] == -1) {
            waveState[n2 + 0] = n;
            GameScreen.resetSlots();
            waveState[n2 + 1] = 0;
            int n5 = n2;
            // start positions: off screen on the side given by the wave's flags
            for (int i = 0; i < 3; ++i) {
                short n7 = waveData[n3 + 25];
                int n8;
                int n9;
                if (i == 1) {
                    n8 = 0;
                    n9 = 0;
                } else {
                    n8 = GameScreen.viewWidth;
                    n9 = GameScreen.viewHeight;
                }
                if ((n7 & 10) == 10) {
                    waveState[n5 + 2] = GameScreen.viewWidth >> 1;
                } else if ((n7 & 8) != 0) {
                    waveState[n5 + 2] = -n8;
                } else if ((n7 & 2) != 0) {
                    waveState[n5 + 2] = GameScreen.viewWidth + n8;
                }
                if ((n7 & 5) == 5) {
                    waveState[n5 + 3] = GameScreen.viewHeight >> 1;
                } else if ((n7 & 4) != 0) {
                    waveState[n5 + 3] = GameScreen.viewHeight + n9;
                } else if ((n7 & 1) != 0) {
                    waveState[n5 + 3] = -n9;
                }
                n5 += 2;
                ++n3;
            }
            int n11 = n * 30;
            short n12 = waveData[n11 + 29];
            if (n12 != -1) {
                GameScreen.splitLines(n12);
                waveTexts[n] = GameScreen.texts;
            }
            for (int i = 0; i < 8; ++i) {
                short n16 = waveData[n11 + 1];
                if (n16 != -1) {
                    short n20 = waveData[n11 + 2];
                    switch (n16) {
                        case 8: {
                            GameScreen.actors[firstTypeAIndex + typeACount].setEnabled(true);
                            waveState[n2 + 9 + i] = typeACount;
                            ++typeACount;
                            break;
                        }
                        case 9: {
                            GameScreen.actors[firstTypeBIndex + typeBCount].setEnabled(true);
                            short poseId = GameScreen.spriteDefs[n20 * 7 + 4];
                            ((Actor2) GameScreen.actors[firstTypeBIndex + typeBCount]).loadPose(poseId, itemIds);
                            GameScreen.actors[firstTypeBIndex + typeBCount].type = n20;
                            waveState[n2 + 9 + i] = typeBCount;
                            ++typeBCount;
                            break;
                        }
                        case 27: {
                            GameScreen.actors[firstTypeCIndex + typeCCount].setEnabled(true);
                            ((AnimActor) GameScreen.actors[firstTypeCIndex + typeCCount]).loadLayout(n20, itemIds);
                            GameScreen.actors[firstTypeCIndex + typeCCount].type = -1;
                            waveState[n2 + 9 + i] = typeCCount;
                            ++typeCCount;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                n11 += 3;
            }
            waveState[n2 + 8] = waveCursor;
            ++waveCursor;
            ++liveWaves;
            return;
        }
    }

    public static int updateWaves() {
        boolean outOfView = false;
        visibleWaves = 0;
        for (int n = 0; n < 7; ++n) {
            int n2 = n * 17;
            if (waveState[n2 + 0] == -1) continue;
            switch (waveState[n2 + 1]) {
                case 0: {
                    // slide in
                    selectWave(n);
                    waveState[n2 + 2] = waveState[n2 + 2] + waveState[n2 + 4] >> 1;
                    waveState[n2 + 3] = waveState[n2 + 3] + waveState[n2 + 5] >> 1;
                    if (Math.abs(waveState[n2 + 2] - waveState[n2 + 4]) > 1 || Math.abs(waveState[n2 + 3] - waveState[n2 + 5]) > 1) break;
                    waveState[n2 + 1] = 1;
                    break;
                }
                case 1: {
                    selectWave(n);
                    int n7 = n * 30;
                    for (int i = 0; i < 8; ++i) {
                        short n9 = waveData[n7 + 1];
                        if (n9 != -1) {
                            switch (n9) {
                                case 9: {
                                    int n10 = firstTypeBIndex + waveState[n2 + 9 + i];
                                    GameScreen.actors[n10].reset();
                                    break;
                                }
                                case 27: {
                                    int n11 = firstTypeCIndex + waveState[n2 + 9 + i];
                                    GameScreen.actors[n11].reset();
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        n7 += 3;
                    }
                    if (pendingAction == 1 && lastWave == n) {
                        waveState[n2 + 1] = 2;
                        pendingAction = 0;
                        GameScreen.resetInputState();
                    }
                    break;
                }
                case 2: {
                    // slide out
                    int n12;
                    int n13;
                    selectWave(n);
                    if ((n13 = (waveState[n2 + 6] - waveState[n2 + 2]) / 7) == 0) {
                        if (waveState[n2 + 2] > waveState[n2 + 6]) {
                            n13 = -1;
                        } else if (waveState[n2 + 2] < waveState[n2 + 6]) {
                            n13 = 1;
                        }
                    }
                    waveState[n2 + 2] += n13;
                    if ((n12 = (waveState[n2 + 7] - waveState[n2 + 3]) / 7) == 0) {
                        if (waveState[n2 + 3] > waveState[n2 + 7]) {
                            n12 = -1;
                        } else if (waveState[n2 + 3] < waveState[n2 + 7]) {
                            n12 = 1;
                        }
                    }
                    waveState[n2 + 3] += n12;
                    cachedTexts.fillBounds(8, pathPoints, 0);
                    int n22 = pathPoints[0] >> 8;
                    int n23 = pathPoints[1] >> 8;
                    int n24 = pathPoints[2] >> 8;
                    int n25 = pathPoints[3] >> 8;
                    if (n22 + waveState[n2 + 2] > GameScreen.viewWidth || n23 + waveState[n2 + 3] > GameScreen.viewHeight || n24 + waveState[n2 + 2] < 0 || n25 + waveState[n2 + 3] < 0) {
                        outOfView = true;
                    }
                    if (!outOfView && (Math.abs(waveState[n2 + 2] - waveState[n2 + 6]) > 2 || Math.abs(waveState[n2 + 3] - waveState[n2 + 7]) > 2)) break;
                    waveState[n2 + 1] = 1;
                    if (liveWaves != 0) {
                        int n28 = n * 17;
                        int n29 = n * 30;
                        GameScreen.resetSlots();
                        for (int j = 0; j < 8; ++j) {
                            short n31 = waveData[n29 + 1];
                            if (n31 != -1) {
                                switch (n31) {
                                    case 8: {
                                        GameScreen.actors[firstTypeAIndex + waveState[n28 + 9 + j]].setEnabled(false);
                                        --typeACount;
                                        break;
                                    }
                                    case 9: {
                                        GameScreen.actors[firstTypeBIndex + waveState[n28 + 9 + j]].setEnabled(false);
                                        --typeBCount;
                                        break;
                                    }
                                    case 27: {
                                        GameScreen.actors[firstTypeCIndex + waveState[n28 + 9 + j]].setEnabled(false);
                                        --typeCCount;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                            n29 += 3;
                        }
                        for (int j = 0; j < 17; ++j) {
                            waveState[n28 + j] = -1;
                        }
                        --liveWaves;
                    }
                    if (!waveCleared) {
                        switch (n) {
                            case 6: {
                                saveData[0] = (byte) (saveData[0] | 8);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    } else {
                        switch (n) {
                            case 3:
                            case 5: {
                                if (repeatMode == 1) {
                                    if (GameCanvas.screen == 10) {
                                        levelStage = 15;
                                        break;
                                    }
                                    if (GameCanvas.screen == 2) {
                                        GameScreen.stateFlags[53] |= 2;
                                        GameCanvas.stage = GameScreen.stateFlags[0];
                                    }
                                }
                                break;
                            }
                            case 4: {
                                if (repeatMode == 1) {
                                    resetSaveState();
                                }
                                pendingAction = 2;
                                break;
                            }
                            case 6: {
                                resumeIndex = -1;
                                hitFlags = 3;
                                saveData[0] = (byte) (saveData[0] | 8);
                                GameScreen.stateFlags[0] = 10;
                                GameScreen.stateFlags[53] |= 2;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    clearStrings((String[]) waveTexts[n]);
                    waveTexts[n] = null;
                    continue;
                }
                default: {
                    break;
                }
            }
            waveOrder[visibleWaves][0] = waveState[n * 17 + 8];
            waveOrder[visibleWaves][1] = n;
            ++visibleWaves;
        }
        if (pendingAction == 2) {
            for (int n = 0; n < 7; ++n) {
                int n38 = n * 17;
                if (pendingAction == 2) {
                    waveState[n38 + 1] = 2;
                }
            }
            pendingAction = 0;
        }
        // order visible waves by spawn order so the newest is drawn last
        int n40 = visibleWaves;
        for (int i = 0; i < n40 - 1; ++i) {
            for (int j = i + 1; j < n40; ++j) {
                boolean bl4 = false;
                int[] arrn = waveOrder[i];
                int[] arrn2 = waveOrder[j];
                if (arrn[0] == arrn2[0]) {
                    if (arrn[1] <= arrn2[1]) {
                        bl4 = true;
                    }
                } else if (arrn[0] > arrn2[0]) {
                    bl4 = true;
                }
                if (bl4) {
                    waveOrder[i] = arrn2;
                    waveOrder[j] = arrn;
                }
            }
        }
        GameScreen.texts = savedTexts;
        return liveWaves;
    }

    public static void drawWaves(Graphics g) {
        if (visibleWaves <= 0) {
            return;
        }
        for (int n = 0; n < visibleWaves; ++n) {
            boolean bl = false;
            int n2 = waveOrder[n][1] * 17;
            if (n == visibleWaves - 1) {
                bl = true;
            }
            if (waveState[n2 + 1] != 1) {
                bl = false;
            }
            if (bl) {
                lastWave = waveOrder[n][1];
            }
            selectWave(waveOrder[n][1]);
            int wave = waveOrder[n][1];
            boolean activeFlag = bl;
            int n7 = wave * 17;
            int n8 = wave * 30;
            int n9 = waveState[n7 + 2];
            int n11 = waveState[n7 + 3];
            cachedTexts.setFrame(waveData[n8]);
            if ((waveData[n8 + 28] & 2) != 0) {
                Renderer.setColor(g, 0, 0, 0);
                MathTables.fillRect(g, 0, n11 - 14, GameScreen.viewWidth, GameScreen.viewHeight);
            } else {
                cachedTexts.setActive(true);
                cachedTexts.fillBounds(9, pathPoints, 0);
                int n16 = pathPoints[0] >> 8;
                int n17 = pathPoints[1] >> 8;
                int n18 = pathPoints[2] >> 8;
                int n19 = pathPoints[3] >> 8;
                Renderer.setColor(g, 96, 37, 1);
                MathTables.fillRect(g, GameScreen.viewX + n9 + n16 - 4, GameScreen.viewY + n11 + n17 - 4, n18 - n16 + 8, n19 - n17 + 8);
                Renderer.setColor(g, 247, 255, 152);
                MathTables.fillRect(g, GameScreen.viewX + n9 + n16, GameScreen.viewY + n11 + n17, n18 - n16, n19 - n17);
            }
            cachedTexts.draw(g, n9, n11);
            int n21 = Animator.countParts(cachedTexts);
            for (int j = 0; j < 8 && j < n21; ++j) {
                cachedTexts.fillBounds(j, pathPoints, 0);
                int n25 = pathPoints[0] >> 8;
                int n26 = pathPoints[1] >> 8;
                int n27 = pathPoints[2] >> 8;
                int n28 = pathPoints[3] >> 8;
                int n29 = n27 - n25;
                int n30 = n28 - n26;
                int n31 = n25 + n27 >> 1;
                int n32 = n26 + n28 >> 1;
                int n33 = n31 + n9;
                int n34 = n32 + n11;
                int n35 = n26 + n11;
                short s = waveData[n8 + 1];
                if (s != -1) {
                    short s3 = waveData[n8 + 2];
                    switch (s) {
                        case 8: {
                            short n36 = waveData[n8 + 3];
                            int n37 = firstTypeAIndex + waveState[n7 + 9 + j];
                            GameScreen.actors[n37].setEnabled(true);
                            ContainerActor container = (ContainerActor) GameScreen.actors[n37];
                            container.setup(s3, n29, 8192, n36, GameScreen.getBaseline(n36), n30, 1);
                            container.draw(g, 0, n33, n35 + (n30 - container.height >> 1));
                            GameScreen.actors[n37].x = n33;
                            GameScreen.actors[n37].y = n35 + (n30 - container.height >> 1);
                            drawItem(g, wave, n37);
                            break;
                        }
                        case 9: {
                            int n50 = firstTypeBIndex + waveState[n7 + 9 + j];
                            GameScreen.actors[n50].setEnabled(true);
                            ((Actor2) GameScreen.actors[n50]).render(g, 0, n33, n34, activeFlag ? GameScreen.drawQueue : null);
                            GameScreen.actors[n50].x = n33;
                            GameScreen.actors[n50].y = n34;
                            drawItem(g, wave, n50);
                            break;
                        }
                        case 27: {
                            int n51 = firstTypeCIndex + waveState[n7 + 9 + j];
                            GameScreen.actors[n51].setEnabled(true);
                            ((AnimActor) GameScreen.actors[n51]).draw(g, n33, n34);
                            GameScreen.actors[n51].x = n33;
                            GameScreen.actors[n51].y = n34;
                            drawItem(g, wave, n51);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                n8 += 3;
            }
        }
        GameScreen.texts = savedTexts;
    }

    public static void clearStrings(String[] arrstring) {
        if (arrstring != null) {
            for (int n = 0; n < arrstring.length; ++n) {
                arrstring[n] = null;
            }
            if (arrstring == GameScreen.texts) {
                GameScreen.texts = null;
            }
        }
    }

    private static void selectWave(int n) {
        if (waveTexts[n] != null) {
            GameScreen.texts = (String[]) waveTexts[n];
        }
    }

    private static void drawItem(Graphics graphics, int n, int n2) {
        switch (n) {
            case 3:
            case 4:
            case 6: {
                drawStageObject(graphics, n2);
                break;
            }
            case 261: {
                return;
            }
            case 263: {
                return;
            }
            default: {
                break;
            }
        }
    }

    public static void setupActor(int n, int n2, int n3, int n4, int n5, int n6, short[] arrs, int n7) {
        int n8;
        if (n5 == 4) {
            n8 = objectDefs[n6 * 9 + 1];
        } else if (n5 == 2) {
            n8 = stats[(n6 << 2) + 1];
        } else if (n5 == 5) {
            n8 = n6;
        } else {
            n8 = typeTable[n6 * 5 + 1];
        }
        pathPoints[0] = n5;
        pathPoints[1] = n6;
        pathPoints[2] = n8;
        pathPoints[3] = 0;
        pathPoints[4] = n3;
        pathPoints[5] = n4;
        pathPoints[6] = n + 10000;
        if (arrs != null) {
            int i = 7;
            int n11 = 0;
            while (i < pathPoints.length) {
                pathPoints[i] = arrs[n7 + 4 + n11];
                ++i;
                ++n11;
            }
        } else {
            for (int i = 7; i < pathPoints.length; ++i) {
                pathPoints[i] = 0;
            }
        }
        sprites[n].restart();
        sprites[n].index = n;
        sprites[n].activeState = 0;
        sprites[n].kind = n5;
        sprites[n].groupId = n2;
        sprites[n].loadStats(pathPoints);
    }

    public static void loadImageSlot(int n, int n2, int n3) {
        if (imageIds[n] == -1) {
            imageIds[n] = GameScreen.loadResource(imageIndex[n2 << 1] & 255, n3, 3, null);
        }
    }

    public static boolean unloadImages(int n) {
        if (imageIds == null) {
            return false;
        }
        boolean bl = false;
        int n3 = n * 6;
        for (int n4 = 0; n4 < imageIds.length && n4 < imageIndex.length; ++n4) {
            if (imageIds[n4] != -1) {
                boolean unused = true;
                for (int i = 0; i < 6; ++i) {
                    if (n4 != GameScreen.tileMapBytes[i + n3]) continue;
                    unused = false;
                    break;
                }
                if (unused) {
                    GameScreen.releaseResource(imageIds[n4], 3);
                    imageIds[n4] = -1;
                    bl = true;
                }
            }
        }
        return bl;
    }

    private static void loadImages(boolean bl) {
        if (imageIds == null) {
            return;
        }
        for (int n = 3; n < 7; ++n) {
            GameScreen.setResourceLocked(imageIds[n], bl);
        }
    }

    public static boolean unloadFrames(int n) {
        if (slotIds == null) {
            return false;
        }
        boolean bl = false;
        int n3 = n * 6;
        for (int n4 = 0; n4 < slotIds.length && n4 < imageAltIndex.length; ++n4) {
            if (slotIds[n4] != -1) {
                boolean unused = true;
                for (int i = 0; i < 6; ++i) {
                    if (n4 != GameScreen.fontBytes[i + n3]) continue;
                    unused = false;
                    break;
                }
                if (unused) {
                    GameScreen.releaseResource(slotIds[n4], 0);
                    slotIds[n4] = -1;
                    bl = true;
                }
            }
        }
        return bl;
    }

    static int findFreeSlot() {
        for (int n = 0; n < 74; ++n) {
            if (sprites[spawnIndex].activeState == 0) {
                return spawnIndex;
            }
            if (sprites[spawnIndex].posX + (sprites[spawnIndex].actor.buttonId * sprites[spawnIndex].scale >> 1) <= cameraMinX) {
                return spawnIndex;
            }
            if (++spawnIndex >= 78) {
                spawnIndex = 4;
            }
        }
        return -1;
    }

    public static void updateSprites(int n) {
        switch (n) {
            case 3: {
                particleCount = 0;
                for (int n4 = 0; n4 < 4; ++n4) {
                    FlightActor fSt4 = sprites[n4];
                    if (fSt4.activeState == 1) {
                        fSt4.update();
                    }
                }
                scanCollisions(0, (sprites[0].posX >> 8) + 306);
                int n8 = sprites.length;
                lastActiveSprite = 0;
                for (int n10 = 4; n10 < n8; ++n10) {
                    FlightActor fSt = sprites[n10];
                    if (fSt.activeState == 1) {
                        fSt.update();
                        lastActiveSprite = n10;
                    }
                }
                break;
            }
            case 4: {
                for (int n2 = 0; n2 < 4; ++n2) {
                    FlightActor fSt2 = sprites[n2];
                    if (fSt2.activeState == 1) {
                        fSt2.move();
                    }
                }
                for (int n3 = 4; n3 <= lastActiveSprite; ++n3) {
                    FlightActor fSt3 = sprites[n3];
                    if (fSt3.activeState == 1) {
                        fSt3.move();
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    public static boolean scanCollisions(int n, int n2) {
        int[] arrn = (int[]) GameScreen.animFrames[0];
        short[] arrs = (short[]) GameScreen.animData[0];
        int n3 = GameScreen.animFrameCounts[0] * 12;
        while (cursorX < n3) {
            int n4 = arrn[cursorY] & 458752;
            if (n4 == 262144 || n4 == 393216 && (arrn[cursorY] & 32768) == 0) {
                int n5;
                int n6;
                if (n4 == 262144) {
                    n6 = 1;
                    n5 = (arrn[cursorY] & 64512) >> 10;
                } else {
                    n6 = 2;
                    n5 = (arrn[cursorY] & 31744) >> 10;
                }
                short s = arrs[cursorX];
                short s2 = arrs[cursorX + 1];
                int n7 = s + arrs[cursorX + 2] >> 1;
                int n8 = s2 + arrs[cursorX + 3] >> 1;
                if (arrs[cursorX] > n2) {
                    return true;
                }
                short s3;
                int n15;
                if (n6 == 1) {
                    s3 = stats[n5 << 2];
                    n15 = 2;
                } else {
                    s3 = typeTable[n5 * 5];
                    n15 = 3;
                }
                int n20 = findFreeSlot();
                if (n20 != -1) {
                    setupActor(n20, s3, n7, n8, n15, n5, arrs, cursorX);
                } else {
                    return true;
                }
            }
            cursorX += 12;
            ++cursorY;
        }
        return true;
    }

    public static void drawOverlay(Graphics g, int n) {
        if ((GameScreen.textFlags & 1) != 0 && (GameScreen.textFlags & 2) != 0 && GameScreen.textState == 34) {
            int n2 = 0 - baseX;
            GameScreen.texts = GameScreen.textBackupStrings;
            int n4 = GameScreen.textAdvance;
            if (n4 >= GameScreen.textTotal) {
                n4 = GameScreen.textTotal - 1;
            }
            GameScreen.drawDialog(null, 0, 0, n4, true);
            int n10 = frameData[2];
            int n16 = (GameScreen.textFlags & 128) != 0 ? 2 : 0;
            GameScreen.drawSprite(g, GameScreen.viewX + n2, GameScreen.viewY + n, 239, scrollOffset, n16, (byte[]) GameScreen.resources[imageIds[5]]);
            GameScreen.drawDialog(g, n2 + n10, n - 12 + frameData[3], n4, false);
            if (GameScreen.textWrapFlag != 0) {
                GameScreen.textWrapFlag += 2;
            }
            return;
        }
    }

    public static void resetCamera() {
        MathTables.setMode(2);
        screenFlags = screenFlags & ~0x41 | 8;
    }

    public static boolean tryLoadText(int n) {
        try {
            MathTables.loadText(pauseTexts[n]);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public static void freeImages() {
        if (menuLines != null) {
            for (int n = 0; n < menuLines.length; ++n) {
                menuLines[n] = null;
            }
            menuLines = null;
        }
        if (backgroundImage != null) {
            MathTables.releaseImage(backgroundImage);
            backgroundImage = null;
        }
    }

    public static boolean handleInput(boolean bl, boolean bl2, boolean bl3, boolean bl4) {
        if (bl2) {
            GameScreen.stateFlags[53] |= 4;
        } else if (gameMode == 2 && bl) {
            GameScreen.stateFlags[53] |= 2;
            GameCanvas2.pendingScreen = 11;
            GameCanvas2.requestFlags |= 128;
        } else if (optionCount > 1 && (bl3 || bl4)) {
            if (bl3) {
                if (--selectedOption < 0) {
                    selectedOption = optionCount - 1;
                }
            } else if (++selectedOption > optionCount - 1) {
                selectedOption = 0;
            }
            GameScreen.stateFlags[0] = 4 + selectedOption;
            GameScreen.stateFlags[53] |= 2;
        }
        return false;
    }

    private static Object loadResource(char c, String string, String string2) {
        return MathTables.openResource(string + c + string2, string2.equals(".png") ? 2 : 4);
    }
}
