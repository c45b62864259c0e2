/*
 * Keeps the game's shared static state and the logic around it: the checksummed save record, the
 * menu screens (clouds, level shop, slides, credits), an in-game particle pool, missions, the
 * results tally, the camera, the HUD and a stack of sliding dialogs. All state is static and
 * shared with GameRenderer, GameResources and GameConfig, so call order matters: initGame
 * allocates the particle, HUD and dialog tables that later calls use, and releaseGame frees them
 * again. Progress lives in saveData; saveGame copies it and stats into saveBuffer, and writeHeader
 * then checksums and stores the buffer. Each frame, updateObjects and updateParticles move actors,
 * and collectVisibleSprites and collectParticles fill visibleSprites for drawing.
 */
package com.CytaVo;

import javax.microedition.lcdui.Graphics;

public final class GameLogic {
    /**
     * Progress bytes, stored from byte 250 of saveBuffer. Index 0 holds flags (resetProgress sets
     * it to 1, and closing dialog 14 sets bit 8). Bytes 2..5 hold the money and bytes 6..9 the
     * best single-run reward, both little-endian. Byte 10 + level holds that level's bits as read
     * by hasFlag: bits 0..4 for owned upgrade slots, 0x20 set by the dialog 9 purchase, and 0x40
     * set when updateResults unlocks the level.
     */
    public static byte[] saveData;
    /**
     * Record written by writeHeader and checked by verifySave. Bytes 0..2 hold 6, 16, 1; byte 3
     * holds statusFlags and byte 4 playerState. Bytes 5..8 hold the checksum as two 16-bit halves,
     * high half first. Byte 9 holds stats[0], byte 10 stats[2], bytes 11..14 stats[1]
     * little-endian, and saveData starts at byte 250.
     */
    public static byte[] saveBuffer;
    /**
     * Number of saveData bytes that transferProgress copies to or from saveBuffer.
     */
    static int saveLength;
    /**
     * checksum covers checksumOffset + 241 bytes starting at saveBuffer[9], so it ends just before
     * byte checksumOffset + 250. The first checksumOffset bytes of the saveData area (which starts
     * at 250) are covered.
     */
    static int checksumOffset;
    /**
     * writeHeader forces bit 0 on. Bits 0x20 and 0x40 track the audio masks 2 and 1 through
     * toggleAudio, and initMenu reads 0x20 on screen 1 to reapply the saved setting.
     */
    public static int statusFlags;
    private static int unlockedLevel;
    /**
     * Value handed to GameRenderer.setLanguage when dialog 0 is confirmed with a changed choice;
     * it is saved in byte 4 of saveBuffer.
     */
    public static int playerState;
    /**
     * Three values. stats[0] and stats[2] are saved as single bytes 9 and 10, and stats[1] as
     * bytes 11..14. updateResults stores the best distance in stats[1] and flightSprites[0].index
     * in stats[2]; resetProgress sets stats[0] to -1.
     */
    public static int[] stats;
    /**
     * Upgrade slots: 5 entries of 3 shorts per level, 15 shorts per level. Each entry holds the
     * upgrade id (or -1, which ends the level's list), the price drawHud shows in the popup, and
     * the cost in hundreds that dialog 10 charges.
     */
    static short[] spawnTable;
    /**
     * 9 shorts per level. Index 1 feeds spawnObject for type 4, and index 6 times 111 is the
     * dialog 9 price. Index 7 is the unlock rule number. resetProgress sets bit 0x20 for a zero at
     * index 6 and bit 0x40 for -1 at index 7.
     */
    public static short[] enemyData;
    /**
     * 7 unlock rules of 2 shorts each. A rule applies when its first short is 1 and its second is
     * at most the distance counted on the results screen.
     */
    public static short[] weaponData;
    /**
     * Particle type definitions, 14 shorts per type. Index 0 is the first pool row, 1 the group
     * and 2 the row limit. 3 is the base size, 4 the ring count and 5 the ring step. 6 and 7 are
     * frame, sprite or colour indexes, and 8 is the font for text. 10 is the growth or spin rate,
     * 11 the draw kind, 12 the depth bias and 13 the behaviour flags.
     */
    static short[] levelData;
    /**
     * Colour values indexed by the colour numbers in levelData; drawParticle reads it.
     */
    private static int[] spriteIndex;
    /**
     * Particle pool of 116 rows by 12 ints; column 0 holds the type, or -1 when the row is free.
     * Columns 1..3 hold x, y and z in 1/256 pixel. Columns 4..6 hold the velocity, or for homing
     * types the target x and y in 4 and 5. Column 7 is the speed or velocity factor and column 8
     * the size in 16.16. Column 9 is the life or animation frame, column 10 the gravity or turn
     * rate, and column 11 the angle in 256ths of a turn.
     */
    static int[][] actorTable;
    /**
     * Live rows per particle group (levelData index 1), six groups. spawnParticle compares the
     * count with the type's limit for every group except 5.
     */
    public static byte[] actorCounts;
    /**
     * Wanted scroll of the shop pages: 0 for level 0 and minus 92 for each level after it, clamped
     * to -920..0.
     */
    public static int scrollOffset;
    public static int scrollVelocity;
    /**
     * Eased copy of scrollOffset. updateMenu halves the gap on each call, and a tap only jumps to
     * a page while the two are equal.
     */
    static int smoothedScroll;
    /**
     * Upgrade slot that dialog 10 and drawDialogItem price and buy.
     */
    static int lastPos;
    /**
     * Pool index of the first object added for the current menu screen. On the shop screen the 10
     * page sprites come first and the 5 upgrade slots run from spawnBase + 10 up to spawnEnd.
     */
    public static int spawnBase;
    public static int spawnEnd;
    /**
     * Language choice copied from playerState when a toggle of kind 0 is set up; dialog 0 commits
     * it on confirm.
     */
    static int savedState;
    /**
     * Money figure shown in the shop. updateMenu eases it toward the stored money, and
     * drawMenuObject prints it.
     */
    private static int pendingIndex;
    /**
     * Resting y of sprite 7, recorded by initMenu so that updateMenu on screen 2 can bob the
     * sprite around it.
     */
    private static int timerValue;
    public static short[] itemTable;
    public static short[] obstacleTable;
    /**
     * 6 shorts per mission: the type, the goal, the timer in frames, a reward powerup or -1, the
     * reward count and the message text.
     */
    public static short[] missionTable;
    public static short[] extraShorts;
    public static short[] reserveShorts;
    /**
     * Rows of 10 colours, read as 5 pairs. updateColors blends each pair of row animFrame into
     * blendedColors.
     */
    public static int[] colorKeys;
    public static short[] miscShorts;
    public static int[] blendedColors;
    public static int cameraX;
    public static int cameraY;
    public static int selectedLevel;
    /**
     * Number of owned upgrades for the selected level; each has a pool index in lanePositionBytes.
     */
    private static int cellCount;
    public static int activeTarget;
    public static int comboCount;
    public static int bonusValue;
    public static int bonusLimit;
    public static int bonusStep;
    public static int bonusTotal;
    public static boolean bonusActive;
    public static int killCount;
    public static int lastKey;
    public static int maxEnergy;
    public static int energy;
    public static int shotCount;
    /**
     * When set, drawHud blinks the energy bar's background, faster as energy falls.
     */
    public static boolean lowEnergy;
    public static int frameCount;
    public static int flashColor;
    public static int spawnIndex;
    public static int highlightIndex;
    public static int tempIndex;
    public static int pendingScore;
    public static int bonusTimer;
    /**
     * Coins of the run. resetRun adds coinsPending to it, and the results screen counts it out.
     */
    public static int coinTotal;
    public static int scoreBase;
    public static int scoreStep;
    public static int coinsPending;
    /**
     * Added to the measured distance by currentDistance; resetRun(true) zeroes it.
     */
    public static int distanceOffset;
    /**
     * 6 clouds of 5 ints each. The first two are x and y multiplied by the depth, and the third is
     * the depth in 1/256 (7.0 for the first cloud down to 2.0 for the last). The fourth is a value
     * from randomRange(0, 3). Screen position is the stored coordinate divided by the depth.
     */
    public static int[] cloudData;
    static int cloudTimer;
    /**
     * Game phase. prepareView acts only in states 4..8, handleKey reacts to the back key in states
     * 4 and 8, startResults sets 8, and the dialogs set 14 or 15.
     */
    static int gameState;
    static int layerScroll; // GameRenderer.enterScreen: 0 after a level loads
    public static int tickCounter;
    public static int animFrame;
    /**
     * Bit flags. Bit 1 is set while a renderer dialog opened by updatePendingEvent is up, which
     * sends keys to it and stops the mission timer. Bit 2 is set while the pause dialog is open,
     * and updateSpriteSets clears 0x20. resetAudioState clears bits 1 and 0x40 and sets 8.
     */
    public static int stateFlags;
    /**
     * Run mode. Mode 0 keeps records and unlocks levels; mode 3 is the run started by dialog 14,
     * which only banks the reward.
     */
    public static int gameMode;
    static int lastCheck;
    private static int targetDistance;
    /**
     * Goal distance that drawMarker points at, in the 80-pixel units of currentDistance.
     */
    public static int markerDistance;
    public static boolean noIntro;
    static int blinkTick;
    /**
     * Distance tallied so far on the results screen. The HUD subtracts it, so the HUD figure
     * counts down as this one counts up.
     */
    public static int distanceCounted;
    private static int countDelay;
    /**
     * Results step: -1 before the start, 0 for coins, 1 for distance, 2 for the commit into
     * saveData and 3 when done.
     */
    static int countPhase;
    static int countRemaining;
    static int coinsCounted;
    static int countPending;
    /**
     * Units tallied on the results screen; each unit is worth 100 money.
     */
    static int rewardCount;
    static int roundBonus;
    static int shotsFired;
    static int fireCooldown;
    public static int stageMarker;
    /**
     * Current trigger id, or -1; onTriggerEvent does nothing while it is -1.
     */
    static int triggerId;
    static int triggerCount;
    static int triggerTarget;
    static int triggerEvent;
    static boolean triggerDone;
    /**
     * Current mission type, or -1 when no mission runs; updateMission returns 0 at once while it
     * is -1.
     */
    static int missionType;
    private static int missionProgress;
    /**
     * missionProgress times 64, eased toward its target; completion is judged on this eased value.
     */
    static int missionDisplay;
    static int missionTimer;
    static int missionGoal;
    static int missionReward;
    static int missionRewardCount;
    static int messageText;
    static int messageValue;
    /**
     * Frames left for the current message; showMessage sets it to 44.
     */
    static int messageTime;
    static int messageStyle;
    static int messageX;
    static int messageY;
    static int messageState;
    /**
     * Camera position at the last cloud update, so scrollClouds can move the clouds by the
     * camera's change.
     */
    private static int lastCameraX;
    private static int lastCameraY;
    public static ShortBuffer soundPlayer;
    public static SpriteBase[] spriteSets;
    public static int[] enemyTimers;
    public static int[] enemyCooldowns;
    public static int[] particleData;
    public static int particleCount;
    static AnimatedSprite2 playerSprite;
    static AnimatedSprite2 partnerSprite;
    /**
     * Game string table loaded by initGame; HUD, results and particle text switch activeStrings
     * back to it before drawing.
     */
    static String[] savedStrings;
    public static boolean musicOn;
    /**
     * HUD renderer on sprite set 3. initGame reads the lane rectangle from its frame 7, and
     * drawHud draws frame 1 over the energy bar.
     */
    static FrameRenderer mainPlayer;
    /**
     * Pool indexes of the owned upgrade sprites, at most 5, with -1 in unused entries.
     */
    static byte[] lanePositionBytes;
    static int laneStartX;
    static int laneStartY;
    static int laneWidth;
    static int laneHeight;
    static int popupHeight;
    /**
     * Upgrade popup state: -1 hidden, 0 opening, 1 open, 2 closing. drawHud advances it.
     */
    static int popupState;
    /**
     * Popup radius in pixels, 0..76, changed by 12 per frame.
     */
    private static int popupOffset;
    static byte[] waveData;
    public static int waveIndex;
    /**
     * Horizontal pan speed, moved toward the wanted step by at most 1200 per frame.
     */
    private static int panSpeed;
    /**
     * Angle in 256ths of a turn that updateCamera turns toward the wave angle in steps of 64.
     */
    public static int viewAngle;
    public static int wavePos;
    public static int viewOffsetY;
    public static int prevPanX;
    public static int prevPanY;
    /**
     * Pan offsets in 1/256 pixel. applyCamera adds prevPanX and prevPanY, which hold the values
     * from before the current step.
     */
    public static int panX;
    public static int panY;
    /**
     * Point the camera follows, in 1/256 pixel, chasing flightSprites[0].
     */
    public static int cameraTargetX;
    static int cameraTargetY;
    /**
     * Left limit for cameraTargetX. It advances at least 1228 per frame and stays within one view
     * width behind flightSprites[0]. findFreeSlot reuses sprites whose right edge has fallen
     * behind it.
     */
    public static int cameraMinX;
    public static int levelNumber;
    /**
     * Draw list of x, y, depth and id. Ids 0..77 are flight sprite slots and 78 upward are
     * particle rows plus 78, hence 194 = 78 + 116 rows.
     */
    public static int[][] visibleSprites;
    public static int visibleCount;
    /**
     * Dialog definitions, 30 shorts per dialog: a frame, then 8 items of type, parameter and font.
     * Next come three anchors for the start, resting and exit positions, then flags, then a string
     * table or -1.
     */
    static short[] eventStatus;
    /**
     * Renders the dialog frames (animation 136 of sprite set 0); each frame part gives the
     * rectangle for one item.
     */
    private static FrameRenderer eventPlayer;
    static int eventCount;
    /**
     * Stamp given to each dialog as it opens. Larger is newer, and updateDialogs sorts by it so
     * the newest is drawn last.
     */
    private static int dialogSerial;
    public static int dialogCount;
    /**
     * 17 ints per dialog id. They are the id or -1, the phase (0 sliding in, 1 open, 2 sliding
     * out), the current x and y, the resting x and y, the exit x and y, the open serial, and the
     * pool offset of each of the 8 items.
     */
    static int[] eventState;
    /**
     * Serial and id pairs of the open dialogs, sorted oldest first by updateDialogs.
     */
    static int[][] eventOrder;
    /**
     * 1 asks the focused dialog to close and 2 closes every dialog; updateDialogs sets it back to
     * 0 once it has acted.
     */
    public static int dialogAction;
    /**
     * Result of the last dialog choice. A value of 4 lets dialogs 11, 12 and 13 act, and handleKey
     * sets 5 on back.
     */
    public static int dialogResult;
    /**
     * Id of the topmost fully open dialog, set by drawDialogs; only that dialog reacts to
     * dialogAction 1.
     */
    private static int activeDialog;
    /**
     * Pool index of the first of 8 preallocated label objects; iconBase, toggleBase and buttonBase
     * do the same for the other item kinds.
     */
    private static int labelBase;
    private static int iconBase;
    private static int toggleBase;
    private static int buttonBase;
    /**
     * Objects of each kind in use by open dialogs. openDialog adds one per item, and closing a
     * dialog subtracts its items again.
     */
    private static int labelUsed;
    private static int iconUsed;
    private static int toggleUsed;
    private static int buttonUsed;
    private static int[] dialogSprites;
    /**
     * Cleared by the back and cancel paths, and set again by every openDialog call; a closing
     * dialog applies its effect only while this is true.
     */
    static boolean dialogConfirmed;
    static String[] dialogStrings;
    /**
     * Per dialog id, the string table loaded from its definition, or null. It is emptied and
     * dropped when the dialog closes.
     */
    static Object[] dialogTexts;
    public static byte[] spriteBytes;
    public static byte[] soundBytes;
    public static int resetMode;
    /**
     * Sound resource handles, -1 when not loaded; releaseSounds frees those the next screen does
     * not keep.
     */
    public static int[] soundHandles;
    /**
     * Sprite resource handles, -1 when not loaded. initGame loads and locks sets 1..3.
     */
    public static int[] spriteHandles;
    /**
     * Flight actors. Slot 0 is the one the camera and distance follow, and slot 1 is the one
     * resetPartner respawns. Slots 0..3 are fixed, while 4..77 are recycled by findFreeSlot for
     * layer objects.
     */
    public static FlightSprite[] flightSprites;
    /**
     * Scratch ints. spawnObject builds a setup record in it, and the dialog code reads frame part
     * bounds into its first 4 entries.
     */
    public static int[] tempBuffer;
    public static int[] spareBuffer;
    /**
     * Position in the layer's rectangle shorts (12 per object) and the index of the matching
     * object entry; spawnFromLayer only moves them forward.
     */
    public static int layerCursor;
    public static int layerEntry;
    /**
     * Where findFreeSlot starts its round-robin search over slots 4..77.
     */
    public static int nextSlot;
    /**
     * Highest active slot from 4 upward after the last updateObjects(3); the loops over slots 4
     * and above stop there.
     */
    public static int lastActiveSlot;
    /**
     * Renderer dialog to open once eventDelay frames have passed, or -1 for none.
     */
    public static int pendingEvent;
    public static int eventDelay;
    /**
     * Talk frame points in pixels, stored as x, y pairs. Point 1 places the talk text, and
     * dialogWidth is point 3's x minus point 1's x.
     */
    private static int[] pathPoints;
    /**
     * Bottom and left clip edges of the talk frame, measured once in initGame; drawTalkBox shifts
     * the box by frameOffsetX.
     */
    private static int frameOffsetY;
    private static int frameOffsetX;
    public static int iconFrame;
    static String[] linkTargets;
    static String[] slideLines;
    /**
     * Number of slides. Paging wraps at this count, and the arrows show only when there are 2 or
     * more.
     */
    static int slideCount;
    public static int slideIndex;
    /**
     * Slide screen mode. In mode 2 the slides react to input and confirm leads to screen 13, and
     * initMenu stops sprite 70 when the mode is 0.
     */
    static int slideMode;
    private static ImageSet slideImage;
    /**
     * Bit 2 makes slide 0 the 'o' picture. Bit 4 is set while that picture is shown, so drawMenu
     * centres it without a caption.
     */
    static int slideFlags;
    static int gmgColorDefault;
    static int gmgColorOperator;
    private static AnimatedSprite2 prevArrow;
    private static AnimatedSprite2 nextArrow;

    /**
     * Copies stats into bytes 9..14 and saveData into its area from byte 250, then writes the
     * header and persists the buffer. writeHeader has to come last because the checksum covers the
     * bytes written before it.
     */
    public static void saveGame() {
        saveBuffer[9] = (byte) stats[0];
        saveBuffer[10] = (byte) stats[2];
        GameRenderer.writeIntLE(saveBuffer, 11, stats[1]);
        transferProgress(0, 1);
        writeHeader();
    }

    /**
     * Reads the header back in the order writeHeader wrote it. statusFlags and playerState are
     * loaded even when the check fails. The result is true only when the three marker bytes are 6,
     * 16 and 1 and the stored sum equals a fresh sum over the covered bytes.
     */
    static boolean verifySave() {
        GameResources.setBitSource(saveBuffer);
        GameResources.bitPosition = 0;
        byte header1 = (byte) GameResources.readBits(8);
        byte header2 = (byte) GameResources.readBits(8);
        byte header3 = (byte) GameResources.readBits(8);
        statusFlags = (byte) GameResources.readBits(8);
        playerState = (byte) GameResources.readBits(8);
        // High half first, matching writeHeader.
        int storedSum = (GameResources.readBits(16) << 16) + GameResources.readBits(16);
        if (header1 == 6 && header2 == 16 && header3 == 1) {
            if (checksum(checksumOffset + 241) == storedSum) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Mode 0 loads saveData from the buffer and any other mode writes it back. The bit position is
     * 2000, which is byte 250, because the multiplication by 0 leaves (250 + 0) << 3.
     */
    static void transferProgress(int unusedIndex, int mode) {
        GameResources.setBitSource(saveBuffer);
        GameResources.bitPosition = 250 + 0 * saveLength << 3;
        if (mode == 0) {
            for (int i = 0; i < saveLength; i++) {
                saveData[i] = (byte) GameResources.readBits(8);
            }
        } else {
            for (int i = 0; i < saveLength; i++) {
                GameResources.writeBits(saveData[i] & 0xff, 8);
            }
        }
    }

    static void writeHeader() {
        // The sum covers bytes from 9 onward only, so writing bytes 0..8 here does not change it;
        // bit 0 of statusFlags is set for good by the |= below.
        GameResources.setBitSource(saveBuffer);
        GameResources.bitPosition = 0;
        GameResources.writeBits(6, 8);
        GameResources.writeBits(16, 8);
        GameResources.writeBits(1, 8);
        GameResources.writeBits(statusFlags |= 1, 8);
        GameResources.writeBits(playerState, 8);
        int sum;
        // Example: a sum of 70000 is written as 1 and then 4464.
        GameResources.writeBits((sum = checksum(checksumOffset + 241)) >> 16, 16);
        GameResources.writeBits(sum & 0xffff, 16);
        GameResources.saveSaveData(saveBuffer);
    }

    /**
     * Sums the unsigned bytes from saveBuffer[9] through saveBuffer[length + 8]. Bytes of value
     * 200 and 56 add to 256 rather than wrapping, because each byte is masked with 0xff.
     */
    private static int checksum(int length) {
        int sum = 0;
        for (int i = 9; i < length + 9; i++) {
            sum += saveBuffer[i] & 0xff;
        }
        return sum;
    }

    /**
     * Each level's bits sit at saveData[10 + level]; for example, hasFlag(3, 64) tests bit 0x40 of
     * saveData[13].
     */
    public static boolean hasFlag(int index, int flag) {
        if ((saveData[index + 10] & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Only sets bits; in this class only resetProgress clears them, by wiping saveData.
     */
    private static void setFlag(int index, int flag) {
        saveData[index + 10] |= flag;
    }

    /**
     * Wipes progress, rebuilds the starting bits from the level tables and saves at once.
     */
    static void resetProgress() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        // The flag byte restarts at 1 with bit 8 clear, so screen 3 shows dialog 14 again.
        saveData[0] = 1;
        stats[0] = -1;
        stats[1] = 0;
        stats[2] = 0;
        // Money goes back to 0; bytes 6..9 were already zeroed by the loop above.
        GameRenderer.writeIntLE(saveData, 2, 0);
        // 10 levels. A zero price or a missing unlock rule in the tables marks something as owned
        // or open from the start.
        for (int i = 0; i < 10; i++) {
            int slot = i + 10;
            int baseIndex = i * 9;
            int pathBase = i * 5 * 3;
            if (enemyData[baseIndex + 6] == 0) {
                saveData[slot] |= 0x20;
            }
            if (enemyData[baseIndex + 7] == -1) {
                saveData[slot] |= 0x40;
            }
            // Example: level 2 slot 1 reads spawnTable[33..35], and an id there with cost 0 sets
            // bit 2.
            for (int j = 0; j < 5; j++) {
                int k = pathBase + j * 3;
                if (spawnTable[k] != -1 && spawnTable[k + 2] == 0) {
                    saveData[slot] |= 1 << j;
                }
            }
        }
        saveGame();
    }

    /**
     * Frees every particle row and zeroes the group counts. Both steps need initGame to have
     * allocated the tables; before that nothing happens.
     */
    static void clearParticles() {
        if (actorTable != null) {
            for (int i = 0; i < 116; i++) {
                for (int j = 0; j < 12; j++) {
                    actorTable[i][j] = -1;
                }
            }
        }
        if (actorTable != null) {
            for (int i = 0; i < actorCounts.length; i++) {
                actorCounts[i] = 0;
            }
        }
    }

    // Each particle type has 14 shorts in levelData; each particle row holds 12 ints.
    static boolean spawnParticle(int x, int y, int z, int type, int velX, int velY, int velZ, int speed, int size,
            int life, int accel, int angle) {
        // Returns false without spawning when the type's group already holds its limit. Group 5 is
        // not limited and, while its count is positive, reuses the type's first row, overwriting
        // it.
        int typeBase;
        int countIndex = (typeBase = type * 14) + 1;
        short group = levelData[countIndex];
        int limit = levelData[typeBase + 2];
        if (group != 5 && actorCounts[group] >= limit) {
            return false;
        }
        actorCounts[group]++;
        short firstSlot = levelData[typeBase];
        // A sprite type (draw kind 0) uses column 9 as a frame counter that starts at 0; other
        // kinds keep the caller's life as a countdown.
        if (life != 0 && levelData[typeBase + 11] == 0) {
            life = 0;
        }
        int slot;
        if (group == 5 && actorCounts[group] > 0) {
            slot = firstSlot;
        } else {
            // Scans at most limit - 1 rows from firstSlot for a free one; if all are busy, the
            // loop ends on row firstSlot + limit - 1 and that row is written. Example: firstSlot
            // 20 with limit 4 checks rows 20, 21 and 22, and otherwise uses row 23.
            limit--;
            int count = 0;
            for (slot = firstSlot; count < limit && actorTable[slot][0] != -1; slot++, count++) {}
        }
        actorTable[slot][0] = type;
        actorTable[slot][1] = x;
        actorTable[slot][2] = y;
        actorTable[slot][3] = z;
        actorTable[slot][4] = velX;
        actorTable[slot][5] = velY;
        actorTable[slot][6] = velZ;
        actorTable[slot][7] = speed;
        // Size is kept in 16.16, and drawParticle adds its integer part to the type's base size,
        // so the stored value is the caller's size plus one pixel.
        actorTable[slot][8] = size + 65536;
        actorTable[slot][9] = life;
        actorTable[slot][10] = accel;
        actorTable[slot][11] = angle;
        return true;
    }

    /**
     * Steps each live row once. Homing types steer toward their target and the others integrate
     * their velocity. Life, size and spin are then updated, and a finished row is freed with its
     * group count decremented.
     */
    static void updateParticles() {
        for (int i = 0; i < 116; i++) {
            int done = 0;
            if (actorTable[i][0] != -1) {
                int baseIndex = actorTable[i][0] * 14;
                short flags;
                if (((flags = levelData[baseIndex + 13]) & 0x800) != 0) {
                    // homing: steer toward the target point stored in columns 4 and 5
                    int dist = Math.abs(actorTable[i][1] - actorTable[i][4] >> 1);
                    int distY = Math.abs(actorTable[i][2] - actorTable[i][5] >> 1);
                    if (distY >= dist) {
                        dist = distY;
                    }
                    // The wanted speed is half the larger axis gap, clamped to 819..6553. Example:
                    // gaps of 4000 and 10000 halve to 2000 and 5000, so the wanted speed is 5000.
                    if (dist > 6553) {
                        dist = 6553;
                    }
                    if (dist < 819) {
                        dist = 819;
                    }
                    // Speed moves toward the wanted value by at most 819 per frame: from 0 it goes
                    // 819, 1638, 2457, 3276, 4095, 4914 and then 5000.
                    if (actorTable[i][7] - 819 > dist) {
                        actorTable[i][7] -= 819;
                    } else if (actorTable[i][7] + 819 < dist) {
                        actorTable[i][7] += 819;
                    } else if (actorTable[i][7] != dist) {
                        actorTable[i][7] = dist;
                    }
                    int targetAngle = GameResources.angle(actorTable[i][4] - actorTable[i][1],
                            actorTable[i][5] - actorTable[i][2]);
                    // Within column 10 of the target angle the row snaps to it; otherwise it turns
                    // by column 10 the shorter way round the 256-unit circle. Example: angle 250
                    // with target 10 gives forward 16 and backward 240, so the angle goes up.
                    if (actorTable[i][11] != targetAngle) {
                        if (Math.abs(actorTable[i][11] - targetAngle) <= actorTable[i][10]) {
                            actorTable[i][11] = targetAngle;
                        } else {
                            int forward = targetAngle - actorTable[i][11];
                            int backward = actorTable[i][11] - targetAngle;
                            if (forward < 0) {
                                forward += 256;
                            }
                            if (backward < 0) {
                                backward += 256;
                            }
                            if (forward < backward) {
                                actorTable[i][11] += actorTable[i][10];
                            } else {
                                actorTable[i][11] -= actorTable[i][10];
                            }
                        }
                    }
                    // The turn rate grows by 2 on each frame where the angle is below 256, so a
                    // row that keeps missing curves ever tighter.
                    if (actorTable[i][11] < 256) {
                        actorTable[i][10] += 2;
                    }
                    if (actorTable[i][11] < 0) {
                        actorTable[i][11] += 256;
                    } else if (actorTable[i][11] >= 256) {
                        actorTable[i][11] = 0;
                    }
                    // frameTable lookups at the angle and at 64 minus the angle, a quarter turn
                    // apart, give the two axis factors in 16.16; speed times the factor >> 16 is
                    // the step in 1/256 pixel.
                    actorTable[i][1] += actorTable[i][7] * GameResources.frameTable[(actorTable[i][11] < 0
                            ? -actorTable[i][11] : actorTable[i][11]) & 0xff] >> 16;
                    actorTable[i][2] += actorTable[i][7] * GameResources.frameTable[(64 - actorTable[i][11] < 0
                            ? actorTable[i][11] - 64 : 64 - actorTable[i][11]) & 0xff] >> 16;
                    // The arrival test is in whole pixels: a row counts as arrived within 16 px of
                    // the target, where dx² + dy² ≤ 256.
                    int dx = actorTable[i][1] - actorTable[i][4] >> 8;
                    int dy = actorTable[i][2] - actorTable[i][5] >> 8;
                    if (256 >= dx * dx + dy * dy) {
                        // Without flag 0x80 a row ends on arrival; with it, column 9 counts down
                        // on every frame the row stays near the target.
                        if ((flags & 0x80) == 0) {
                            done = 1;
                        } else {
                            actorTable[i][9]--;
                            if (actorTable[i][9] <= 0) {
                                done = 1;
                            }
                        }
                    }
                } else {
                    // Axes 1..3 add velocity columns 4..6. Flag 0x200 multiplies each velocity by
                    // column 7, and flag 0x400 instead passes it through GameResources.ratio with
                    // column 7 when that is non-zero.
                    for (int axis = 1; axis <= 3; axis++) {
                        int vel = axis + 3;
                        actorTable[i][axis] += actorTable[i][vel];
                        if ((flags & 0x200) != 0) {
                            actorTable[i][vel] *= actorTable[i][7];
                        } else if ((flags & 0x400) != 0 && actorTable[i][7] != 0) {
                            actorTable[i][vel] = GameResources.ratio(actorTable[i][vel], actorTable[i][7]);
                        }
                    }
                    // Column 10 acts as gravity on the y velocity, capped at 16384, which is 64 px
                    // per frame.
                    actorTable[i][5] += actorTable[i][10];
                    if (actorTable[i][5] >= 16384) {
                        actorTable[i][5] = 16384;
                    }
                }
                // A sprite type advances column 9 by one frame per update until it reaches the
                // count readFrameByte returns. With flag 0x80 the row is then removed; otherwise
                // it holds its last frame. Other kinds with flag 0x80 count column 9 down to 0.
                if (levelData[baseIndex + 11] == 0) {
                    short frame = levelData[baseIndex + 6];
                    short sprite = levelData[baseIndex + 7];
                    if (actorTable[i][9] >= GameRenderer.readFrameByte(frame,
                            (byte[]) GameRenderer.slotObjects[spriteHandles[sprite]])) {
                        if ((flags & 0x80) != 0) {
                            done = 1;
                        }
                    } else {
                        actorTable[i][9]++;
                    }
                } else if ((flags & 0x80) != 0) {
                    actorTable[i][9]--;
                    if (actorTable[i][9] <= 0) {
                        done = 1;
                    }
                }
                // Flag 0x20 grows the size by definition index 10 per frame in 1/256 pixel. Flag
                // 0x40 shrinks it and ends the row once column 8 exceeds the base size << 16.
                if ((flags & 0x20) != 0) {
                    actorTable[i][8] += levelData[baseIndex + 10] << 8;
                } else if ((flags & 0x40) != 0) {
                    if ((levelData[baseIndex + 3] << 16) - actorTable[i][8] < 0) {
                        done = 1;
                    } else {
                        actorTable[i][8] -= levelData[baseIndex + 10] << 8;
                    }
                }
                // Flag 0x4000 spins the angle by the same definition rate.
                if ((flags & 0x4000) != 0) {
                    actorTable[i][11] += levelData[baseIndex + 10];
                }
                if (done != 0) {
                    actorTable[i][0] = -1;
                    actorCounts[levelData[baseIndex + 1]]--;
                }
            }
        }
    }

    /**
     * Appends world-space rows to visibleSprites from startIndex and returns the next free index;
     * screen-space rows (flag 0x1000) are skipped. Ids are the row plus 78, so they never clash
     * with the flight sprite slots 0..77 that collectVisibleSprites writes.
     */
    static int collectParticles(int startIndex) {
        for (int i = 0; i < actorTable.length; i++) {
            if (actorTable[i][0] != -1 && (levelData[actorTable[i][0] * 14 + 13] & 0x1000) == 0) {
                // Depth is the type's bias plus the row's z.
                int depth = levelData[actorTable[i][0] * 14 + 12] + actorTable[i][3];
                visibleSprites[startIndex][0] = actorTable[i][1];
                visibleSprites[startIndex][1] = actorTable[i][2];
                visibleSprites[startIndex][2] = depth;
                visibleSprites[startIndex][3] = i + 78;
                startIndex++;
            }
        }
        return startIndex;
    }

    /**
     * Draws one row according to its draw kind: 0 draws an animation frame, 7 a string and 6
     * nothing, while other kinds draw a set of circles or ellipses.
     */
    public static void drawParticle(Graphics graphics, int index) {
        int baseIndex = actorTable[index][0] * 14;
        short kind = levelData[baseIndex + 11];
        short flags;
        int screenX;
        int screenY;
        // Flag 0x1000 rows are in screen pixels. Other rows go from world to screen through the
        // level layer's layout offset (layerData index 19 and 20) and camera (index 10 and 11), 26
        // ints per level. The << 8 >> 8 keeps the low 24 bits as a signed value.
        if (((flags = levelData[baseIndex + 13]) & 0x1000) != 0) {
            screenX = GameRenderer.offsetX + (actorTable[index][1] >> 8);
            screenY = GameRenderer.offsetY + (actorTable[index][2] >> 8);
        } else {
            screenX = GameRenderer.offsetX + (GameRenderer.layoutOffsetX + GameRenderer.layerData[26 * levelNumber + 19]
                    + (actorTable[index][1] >> 8) - GameRenderer.layerData[26 * levelNumber + 10] << 8 >> 8);
            screenY = GameRenderer.offsetY + (GameRenderer.layoutOffsetY + GameRenderer.layerData[26 * levelNumber + 20]
                    + (actorTable[index][2] >> 8) - GameRenderer.layerData[26 * levelNumber + 11] << 8 >> 8);
        }
        int step = 0;
        short count = levelData[baseIndex + 4];
        short stepSize = levelData[baseIndex + 5];
        int size = levelData[baseIndex + 3] + (actorTable[index][8] >> 16);
        int colorIndex = baseIndex + 6;
        // With flag 0x10 the colour list starts one entry later whenever GameRenderer.cursorX is
        // odd, so the colours alternate as cursorX changes.
        if ((GameRenderer.cursorX & 1) != 0 && (flags & 0x10) != 0) {
            colorIndex = baseIndex + 7;
        }
        switch (kind) {
            case 0:
                {
                    short frame = levelData[baseIndex + 6];
                    short sprite = levelData[baseIndex + 7];
                    GameRenderer.drawTileObject(graphics, screenX, screenY, frame, actorTable[index][9], 0,
                            (byte[]) GameRenderer.slotObjects[spriteHandles[sprite]]);
                    return;
                }
            case 6:
                return;
            case 7:
                {
                    // Text kind draws string levelData[6] from the game strings in font
                    // levelData[8].
                    GameRenderer.activeStrings = savedStrings;
                    GameRenderer.drawString(graphics, levelData[baseIndex + 6], screenX, screenY, 15, 65536, 0,
                            levelData[baseIndex + 8]);
                    return;
                }
            // Ring loop: one ring is always drawn and then count - 1 more, each stepSize smaller.
            // Example: size 10, step 3 and count 3 give radii 10, 7 and 4.
            default:
                do {
                    int color = spriteIndex[levelData[colorIndex + step]];
                    // Flag 0x100 blends each colour toward the next entry by life << 5.
                    if ((flags & 0x100) != 0) {
                        color = GameRenderer.blendColor(spriteIndex[levelData[colorIndex + step + 1]], color,
                                actorTable[index][9] << 5);
                    }
                    switch (kind) {
                        case 2:
                        case 4:
                        case 5:
                            GameRenderer.fillCircle(graphics, screenX, screenY, size, size, color);
                            break;
                        case 3:
                            GameRenderer.drawCircleOutline(graphics, screenX, screenY, size, size, color);
                            break;
                        case 6:
                            step = GameRenderer.drawNumber(null, Math.abs(actorTable[index][8]), 0, 0, 0, -2, 1);
                            break;
                        case 8:
                            GameRenderer.drawCircleOutline(graphics, screenX, screenY, size, size >> 1, color);
                            break;
                        default:
                            break;
                    }
                    step++;
                    size -= stepSize;
                } while (step < count);
                return;
        }
    }

    /**
     * Undoes menu loading. Sprites and sounds not kept by the next screen are released only when
     * the current screen is below 12.
     */
    public static void unloadMenu() {
        GameRenderer.activeStrings = GameRenderer.stringTable;
        releaseSlides();
        GameRenderer.unloadLevel();
        if (GameConfig.currentScreen < 12) {
            releaseSprites(GameConfig.nextScreen);
            releaseSounds(GameConfig.nextScreen);
        }
    }

    /**
     * Sets up the menu for GameConfig.currentScreen. Case 4 runs initShop and then falls through
     * into the default setup, and case 6 resets slideIndex before sharing cases 7..9. Returns
     * timeStep unchanged.
     */
    public static int initMenu(int timeStep) {
        // A gameVars[63] of -1 turns off the cloud background; drawMenu checks the same value.
        if (GameRenderer.gameVars[63] != -1) {
            initClouds();
        }
        animFrame = 0;
        // Objects added from here on belong to this screen, and the default branch closes the
        // range with spawnEnd.
        spawnBase = GameRenderer.objectTop + 1;
        switch (GameConfig.currentScreen) {
            case 1:
                {
                    int mode = 0;
                    // Bit 0x20 set means mask 2 was switched by toggleAudio before the save, so it
                    // is toggled again to restore that state; mode 0 leaves every statusFlags bit
                    // alone.
                    if ((statusFlags & 0x20) != 0) {
                        mode = 2;
                    }
                    toggleAudio(false, mode);
                    break;
                }
            // Falls through, so spawnEnd lands after the 15 objects initShop added.
            case 4:
                initShop();
            default:
                spawnEnd = GameRenderer.objectTop + 1;
                for (int i = GameRenderer.firstRenderIdx; i < GameRenderer.renderEndIdx; i++) {
                    switch (GameRenderer.objectPool[i].spriteIndex) {
                        // Sprite 7's y is remembered so that screen 2 can bob it.
                        case 7:
                            timerValue = GameRenderer.objectPool[i].originY;
                            break;
                        // Screen title sprite: it shows frame 19 + screen, except on screen 4,
                        // where gameMode 0 shows frame 17 and other modes keep the current frame.
                        case 33:
                            {
                                AnimatedSprite sprite = (AnimatedSprite) GameRenderer.objectPool[i];
                                if (GameConfig.currentScreen == 4) {
                                    switch (gameMode) {
                                        case 0:
                                            sprite.setFrame(17, sprite.getDuration(), sprite.alignX, sprite.alignY,
                                                    sprite.frameCount);
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                                int frameIndex = 19 + GameConfig.currentScreen;
                                sprite.setFrame(frameIndex, sprite.getDuration(), sprite.alignX, sprite.alignY,
                                        sprite.frameCount);
                                break;
                            }
                        // Sprite 70 stops updating when slideMode is 0.
                        case 70:
                            if (slideMode == 0) {
                                GameRenderer.objectPool[i].setUpdating(false);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // flagB forces the full refresh: screen 2's drifting sprites are placed at random,
                // and the shop rebuilds the level page.
                updateMenu(-1, false, true);
                break;
            case 5:
                GameRenderer.gameVars[64] = 0;
                break;
            case 6:
                // Screen 6 starts at the first slide, while screens 7..9 keep slideIndex.
                slideIndex = 0;
            case 7:
            case 8:
            case 9:
                {
                    // gameVars[12] holds the slide whose caption drawMenu shows.
                    GameRenderer.gameVars[12] = slideIndex;
                    slideFlags &= ~4;
                    GameRenderer.gameVars[9] = gmgColorDefault;
                    // With slide flag 2, slide 0 is the 'o' picture from GMG/, shown without text
                    // and with gmgColorOperator, and the lettered pictures shift down by one. 97 is 'a',
                    // so slide 2 loads 'c' normally and 'b' with flag 2.
                    if (slideIndex == 0 && (slideFlags & 2) != 0) {
                        slideImage = (ImageSet) loadAsset('o', "GMG/", ".png");
                        slideFlags |= 4;
                        GameRenderer.gameVars[9] = gmgColorOperator;
                    }
                    boolean load = false;
                    char letter = '\0';
                    if ((slideFlags & 2) == 0) {
                        load = true;
                        letter = (char) (97 + slideIndex);
                    } else if (slideIndex > 0) {
                        load = true;
                        letter = (char) (97 + slideIndex - 1);
                    }
                    if (load) {
                        // Pictures and captions come per language from folder GMG/l plus langIndex
                        // + 1, for example GMG/l1/ for index 0; t.txt holds one caption per line.
                        String folder = new StringBuffer().append("GMG/l").append(GameRenderer.langIndex + 1)
                                .append("/").toString();
                        slideImage = (ImageSet) loadAsset(letter, folder, ".png");
                        byte[] textBytes;
                        // slideLines keeps its previous value when the text file does not load.
                        if ((textBytes = (byte[]) loadAsset('t', folder, ".txt")) != null) {
                            slideLines = GameResources.split(new String(textBytes), "\n");
                        }
                    }
                    nextArrow = (AnimatedSprite2) GameRenderer.addSprite(80, spriteHandles);
                    prevArrow = (AnimatedSprite2) GameRenderer.addSprite(79, spriteHandles);
                    // Mode 2 sets gameVars[0] to 13, the same screen handleSlideInput goes to on
                    // confirm, and sets gameVars[3] to 5 instead of 2.
                    if (slideMode == 2) {
                        GameRenderer.gameVars[0] = 13;
                        GameRenderer.gameVars[1] = 2;
                        GameRenderer.gameVars[3] = 5;
                        break;
                    }
                    GameRenderer.gameVars[1] = 2;
                    GameRenderer.gameVars[3] = 2;
                    break;
                }
            case 10:
                GameRenderer.gameVars[64] = 3;
                break;
            case 11:
                {
                    // Fills the credits placeholders: ~1 with the MIDlet-Description property, ~2
                    // with the current year and ~3 with MIDlet-Version.
                    String description = GameBase.midlet.getAppProperty("MIDlet-Description");
                    GameRenderer.replaceInStrings("~1", 0, description, description.length());
                    GameRenderer.replaceInStrings("~2", GameResources.currentYear(), null, 0);
                    String version = GameBase.midlet.getAppProperty("MIDlet-Version");
                    GameRenderer.replaceInStrings("~3", 0, version, version.length());
                    // Credits start at the string index held in gameVars[14].
                    GameRenderer.gameVars[19] = GameRenderer.gameVars[14];
                    break;
                }
        }
        // Screen 3 shows dialog 14 until that dialog has been closed once, since closing it either
        // way sets bit 8.
        if (GameConfig.currentScreen == 3 && (saveData[0] & 8) == 0) {
            openDialog(14);
        }
        // timeStep passes through unchanged.
        return timeStep;
    }

    /**
     * Two passes. With fullScreen it draws the sky gradient, the clouds and the credits page;
     * without it, the slide picture, its caption and the arrows.
     */
    public static void drawMenu(Graphics graphics, boolean fullScreen) {
        if (fullScreen) {
            if (GameRenderer.gameVars[63] != -1) {
                GameRenderer.drawGradientBar(graphics, 0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight,
                        3954141, 4322298);
            }
            if (GameRenderer.gameVars[63] != -1) {
                drawClouds(graphics);
            }
            switch (GameConfig.currentScreen) {
                case 11:
                    {
                        int font;
                        int lineHeight = GameRenderer.fontHeight(font = GameRenderer.gameVars[4])
                                + GameRenderer.lineSpacing(font);
                        int line;
                        if ((line = GameRenderer.gameVars[19]) < 0) {
                            line = 0;
                        }
                        int first = line;
                        int skipped = 0;
                        // a page of credits ends at the next line starting with '$'
                        while (line < GameRenderer.activeStrings.length && (GameRenderer.activeStrings[line] == null
                                || GameRenderer.activeStrings[line].length() <= 0
                                || GameRenderer.activeStrings[line].charAt(0) != '$')) {
                            line++;
                            skipped++;
                        }
                        // gameVars[8] counts down frames for the current credits page. When it
                        // runs out, the next page starts after the '$' line, so each page shows
                        // for sprShorts[objEndIndex + 23] * 22 frames.
                        GameRenderer.gameVars[8]--;
                        if (GameRenderer.gameVars[8] <= 0) {
                            GameRenderer.gameVars[8] = GameRenderer.sprShorts[GameRenderer.objEndIndex + 23] * 22;
                            GameRenderer.gameVars[19] = line + 1;
                            GameRenderer.gameVars[2] &= ~0x10;
                        }
                        // Once past the last string the credits end: bit 0x10 of gameVars[2] and
                        // bit 4 of gameVars[53] are set, and nothing is drawn.
                        if (GameRenderer.gameVars[19] >= GameRenderer.activeStrings.length) {
                            GameRenderer.gameVars[2] |= 0x10;
                            GameRenderer.gameVars[53] |= 4;
                            return;
                        }
                        // The null-graphics call measures the page's line count, and the page is
                        // then centred using lineHeight times that count. The top byte carries the
                        // page's string count and the low bits the wrap width.
                        int measured = GameRenderer.drawString(null, first, 0, 0, 11,
                                skipped << 24 | GameRenderer.viewWidth, 0, 3);
                        GameRenderer.drawString(graphics, first, GameRenderer.viewWidth >> 1,
                                GameRenderer.viewHeight - lineHeight * measured >> 1, 11,
                                skipped << 24 | GameRenderer.viewWidth, 0, 3);
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        switch (GameConfig.currentScreen) {
            case 6:
            case 7:
            case 8:
            case 9:
                {
                    // The picture is centred. When a caption goes under it, picture and caption
                    // are centred together, with the caption overlapping the picture's last 6
                    // pixels.
                    int width = slideImage.images[0].getWidth();
                    int height = slideImage.images[0].getHeight();
                    int xPosition = GameRenderer.viewWidth - width >> 1;
                    int yPosition;
                    if ((slideFlags & 4) != 0) {
                        yPosition = GameRenderer.viewHeight - height >> 1;
                    } else {
                        yPosition = GameRenderer.viewHeight - (height - 6 + GameRenderer.fontHeight(3)) >> 1;
                        if (slideLines != null) {
                            int line;
                            // With flag 2 the slide index runs one ahead of the caption lines,
                            // because slide 0 has no caption.
                            if ((slideFlags & 2) != 0) {
                                line = GameRenderer.gameVars[12] - 1;
                            } else {
                                line = GameRenderer.gameVars[12];
                            }
                            GameRenderer.textWidth(3, slideLines[line]);
                            // Captions are drawn from slideLines, and the main string table is
                            // restored right after.
                            GameRenderer.activeStrings = slideLines;
                            GameRenderer.drawString(graphics, line, GameRenderer.viewWidth >> 1,
                                    yPosition + height - 6, 11, 0x1000000 | GameRenderer.viewWidth, 0, 3);
                            GameRenderer.activeStrings = GameRenderer.stringTable;
                        }
                    }
                    Painter.drawRegion(graphics, slideImage.images[0], 0, 0, width, height, GameResources.transforms[0],
                            GameRenderer.offsetX + xPosition, GameRenderer.offsetY + yPosition);
                    // The arrows sit at the left and right edges at mid height.
                    if (slideCount >= 2) {
                        prevArrow.paint(null, 8, 0, 0, null);
                        int middle = GameRenderer.viewHeight >> 1;
                        prevArrow.paint(graphics, 8, 0, middle, GameRenderer.drawBuffer);
                        nextArrow.paint(graphics, 8, GameRenderer.viewWidth, middle, GameRenderer.drawBuffer);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Per-frame menu step. index is the tapped pool object or -1, and flagA or flagB forces the
     * shop page refresh; flagB also respawns screen 2's drifting sprites. Every screen except 6..9
     * ends by easing the shop scroll and decaying scrollVelocity.
     */
    public static void updateMenu(int index, boolean flagA, boolean flagB) {
        switch (GameConfig.currentScreen) {
            case 2:
                for (int i = GameRenderer.firstRenderIdx; i < GameRenderer.renderEndIdx; i++) {
                    switch (GameRenderer.objectPool[i].spriteIndex) {
                        case 7:
                            // Bobs the sprite ±2 px around the recorded timerValue.
                            GameRenderer.objectPool[i].originY = timerValue + (2 * GameResources.frameTable[(
                                    GameRenderer.cursorX << 2 < 0 ? -(GameRenderer.cursorX << 2)
                                            : GameRenderer.cursorX << 2) & 0xff] >> 16);
                            break;
                        case 50:
                        case 51:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                        case 58:
                        case 59:
                            {
                                // Sprites 50..59 drift right by 13 and vertically by extraFlags,
                                // both scaled by the sprite's 16.16 scale in matrix[0].
                                AnimatedSprite2 sprite = (AnimatedSprite2) GameRenderer.objectPool[i];
                                sprite.flags &= 0xdfffffff;
                                sprite.dirty = false;
                                sprite.frameRenderer.setFrame(0);
                                sprite.originX += 13 * sprite.matrix[0] >> 16;
                                sprite.originY += sprite.extraFlags * sprite.matrix[0] >> 16;
                                // Once a sprite is more than 300 px past the right edge, or on a
                                // forced refresh, it is reborn off the left side with a random
                                // look, height and scale.
                                if (sprite.originX < GameRenderer.viewWidth + 300 && !flagB) {
                                    break;
                                }
                                int rnd = GameRenderer.randomRange(0, 10);
                                sprite.loadSprite(rnd + 50, GameRenderer.paletteData);
                                GameRenderer.objectPool[i].spriteIndex = rnd + 50;
                                sprite.originX = -GameRenderer.randomRange(200, 1200);
                                sprite.originY = GameRenderer.randomRange(250, 400);
                                // The scale range grows with the pool index, randomRange(24·i,
                                // 24·i + 24) << 8. For i = 5 that is 120..144, about 0.47..0.56 in
                                // 16.16.
                                sprite.matrix[0] = GameRenderer.randomRange(i * 3 << 3, i * 3 + 3 << 3) << 8;
                                sprite.matrix[1] = sprite.matrix[0];
                                sprite.extraFlags = GameRenderer.randomRange(0, 8) - 5;
                                break;
                            }
                        default:
                            break;
                    }
                }
                break;
            case 4:
                {
                    // The parameters are crossed here, flagB becoming forceA and flagA forceB;
                    // either one forces the page refresh below.
                    boolean forceA = flagB;
                    boolean forceB = flagA;
                    int sel = index;
                    // money stored little-endian in saveData[2..5]; the shown value moves toward it
                    int delta;
                    // The shown money moves by a fifth of the gap, but by at least one unit.
                    // Example: with 1000 stored and 0 shown, the steps are 200, 160, 128 and so
                    // on.
                    if ((delta = (((saveData[5] & 0xff) << 24) + ((saveData[4] & 0xff) << 16)
                            + ((saveData[3] & 0xff) << 8) + (saveData[2] & 0xff) - pendingIndex) / 5) <= 1
                            && ((saveData[5] & 0xff) << 24) + ((saveData[4] & 0xff) << 16)
                            + ((saveData[3] & 0xff) << 8) + (saveData[2] & 0xff) - pendingIndex > 0) {
                        delta = 1;
                    } else if (delta >= -1 && ((saveData[5] & 0xff) << 24) + ((saveData[4] & 0xff) << 16)
                            + ((saveData[3] & 0xff) << 8) + (saveData[2] & 0xff) - pendingIndex < 0) {
                        delta = -1;
                    }
                    pendingIndex += delta;
                    if (dialogCount == 0) {
                        // Keys 1 and 6 step one page of 92 px, clamped to levels 0..9, and force a
                        // refresh.
                        if (GameRenderer.lastKey == 1) {
                            if (--selectedLevel < 0) {
                                selectedLevel = 0;
                            }
                            scrollOffset = -selectedLevel * 92;
                            GameRenderer.lastKey = 0;
                            forceB = true;
                        } else if (GameRenderer.lastKey == 6) {
                            if (++selectedLevel >= 10) {
                                selectedLevel = 9;
                            }
                            scrollOffset = -selectedLevel * 92;
                            GameRenderer.lastKey = 0;
                            forceB = true;
                        }
                    }
                    // The clamp lets a drag go one page past level 9, which sits at -828.
                    if (scrollOffset >= 0) {
                        scrollOffset = 0;
                    } else if (scrollOffset <= -920) {
                        scrollOffset = -920;
                    }
                    if (sel != -1) {
                        switch (GameRenderer.objectPool[sel].spriteIndex) {
                            case 50:
                            case 51:
                            case 52:
                            case 53:
                            case 54:
                            case 55:
                            case 56:
                            case 57:
                            case 58:
                            case 59:
                                // A tapped page sprite jumps to its level only while the scroll
                                // has settled.
                                if (scrollOffset == smoothedScroll) {
                                    scrollOffset = -(GameRenderer.objectPool[sel].spriteIndex - 50) * 92;
                                }
                                forceB = true;
                                break;
                            default:
                                break;
                        }
                    }
                    if (forceB || forceA) {
                        // Picks the nearest page, -((scrollOffset - 46) / 92). Example: -130 gives
                        // 1 and -140 gives 2, since Java division truncates toward zero.
                        if ((selectedLevel = -((scrollOffset - 46) / 92)) < 0) {
                            selectedLevel = 0;
                        } else if (selectedLevel >= 10) {
                            selectedLevel = 9;
                        }
                        for (int i = GameRenderer.firstRenderIdx; i < GameRenderer.renderEndIdx; i++) {
                            switch (GameRenderer.objectPool[i].spriteIndex) {
                                // Level preview: it is switched to sprite 13 + level, and it
                                // animates and shows only when the level has bit 0x40.
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                case 21:
                                case 22:
                                    ((AnimatedSprite2) GameRenderer.objectPool[i]).loadSprite(13 + selectedLevel,
                                            GameRenderer.paletteData);
                                    GameRenderer.objectPool[i].spriteIndex = 13 + selectedLevel;
                                    if (hasFlag(selectedLevel, 64)) {
                                        ((AnimatedSprite2) GameRenderer.objectPool[i]).setTick(0);
                                        ((AnimatedSprite2) GameRenderer.objectPool[i]).visible = true;
                                    } else {
                                        ((AnimatedSprite2) GameRenderer.objectPool[i]).setTick(1);
                                        ((AnimatedSprite2) GameRenderer.objectPool[i]).visible = false;
                                    }
                                    ((AnimatedSprite2) GameRenderer.objectPool[i]).dirty = false;
                                    break;
                                case 36:
                                    {
                                        AnimatedSprite sprite = (AnimatedSprite) GameRenderer.objectPool[i];
                                        sprite.setFrame(46 + selectedLevel, sprite.getDuration(), sprite.alignX,
                                                sprite.alignY, sprite.frameCount);
                                        break;
                                    }
                                case 38:
                                    {
                                        AnimatedSprite sprite = (AnimatedSprite) GameRenderer.objectPool[i];
                                        sprite.setFrame(36 + selectedLevel, sprite.getDuration(), sprite.alignX,
                                                sprite.alignY, sprite.frameCount);
                                        break;
                                    }
                                // Sprite 60 runs only for levels with bit 0x40. Sprite 61 runs
                                // only when bit 0x40 is set and bit 0x20 is not.
                                case 60:
                                    if (!hasFlag(selectedLevel, 64)) {
                                        GameRenderer.objectPool[i].setUpdating(false);
                                        break;
                                    }
                                    GameRenderer.objectPool[i].setUpdating(true);
                                    break;
                                case 61:
                                    if (!hasFlag(selectedLevel, 32) && hasFlag(selectedLevel, 64)) {
                                        GameRenderer.objectPool[i].setUpdating(true);
                                        break;
                                    }
                                    GameRenderer.objectPool[i].setUpdating(false);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // One upgrade icon per slot, until an id of -1. Owned slots show sprite id
                        // + 40 with spriteIndex -1, and the others show id + 68 with spriteIndex
                        // 40 + slot.
                        for (int i = spawnBase + 10; i < spawnEnd; i++) {
                            int slot = i - (spawnBase + 10);
                            short entry;
                            if ((entry = spawnTable[selectedLevel * 3 * 5 + slot * 3]) == -1) {
                                break;
                            }
                            if (hasFlag(selectedLevel, 1 << slot)) {
                                ((AnimatedSprite2) GameRenderer.objectPool[i]).loadSprite(entry + 40,
                                        GameRenderer.paletteData);
                                GameRenderer.objectPool[i].spriteIndex = -1;
                            } else {
                                ((AnimatedSprite2) GameRenderer.objectPool[i]).loadSprite(entry + 68,
                                        GameRenderer.paletteData);
                                GameRenderer.objectPool[i].spriteIndex = slot + 40;
                            }
                        }
                    } else {
                        // Without a refresh, the scroll is pinned to the selected page.
                        scrollOffset = -(selectedLevel * 92);
                    }
                    int selected = GameRenderer.pendingObject;
                    // Marks the upgrades not owned, and the pending object, with an attachment.
                    for (int i = spawnBase + 10; i < spawnEnd; i++) {
                        int slot = i - (spawnBase + 10);
                        if (spawnTable[selectedLevel * 3 * 5 + slot * 3] == -1) {
                            break;
                        }
                        if (hasFlag(selectedLevel, 1 << slot)) {
                            ((AnimatedSprite2) GameRenderer.objectPool[i]).hasAttachment = false;
                        } else {
                            ((AnimatedSprite2) GameRenderer.objectPool[i]).hasAttachment = true;
                        }
                        if (i == selected) {
                            ((AnimatedSprite2) GameRenderer.objectPool[i]).hasAttachment = true;
                        }
                    }
                    break;
                }
            case 6:
            case 7:
            case 8:
            case 9:
                if (slideMode == 2) {
                    if (index == -1) {
                        break;
                    }
                    // Confirm is key -7 or 8 and cancel is key -6; previous and next come from
                    // taps on the arrow sprites' layers.
                    handleSlideInput(GameRenderer.lastKey == -7 || GameRenderer.lastKey == 8,
                            GameRenderer.lastKey == -6, index == prevArrow.layer, index == nextArrow.layer);
                }
                // Slide screens return before the scroll easing.
                return;
            default:
                break;
        }
        // smoothedScroll halves its gap to scrollOffset each call and snaps once within 1.
        // Example: from 0 toward -92 it goes -46, -69, -81 and so on.
        if (Math.abs(scrollOffset - smoothedScroll) <= 1) {
            smoothedScroll = scrollOffset;
        } else {
            smoothedScroll = scrollOffset + smoothedScroll >> 1;
        }
        // scrollVelocity halves toward 0 and is zeroed once within 1.
        if (Math.abs(0 - scrollVelocity) <= 1) {
            scrollVelocity = 0;
            return;
        }
        scrollVelocity = 0 + scrollVelocity >> 1;
    }

    /**
     * When GameResources.isAudioEnabled(keys) is true, the flag is cleared and the matching
     * statusFlags bits (0x20 for mask 2, 0x40 for mask 1) are set; otherwise the bits are cleared
     * and the flag set again. In the first case mask 2 also plays a sound: 33 in menus,
     * gameVars[27] otherwise.
     */
    static void toggleAudio(boolean inMenu, int keys) {
        if (GameResources.isAudioEnabled(keys)) {
            GameResources.setAudioFlag(keys, false);
            if ((keys & 2) != 0) {
                statusFlags |= 0x20;
                if (!inMenu) {
                    GameResources.playSound(GameRenderer.gameVars[27], 10);
                } else {
                    GameResources.playSound(33, 10);
                }
            }
            if ((keys & 1) != 0) {
                statusFlags |= 0x40;
                return;
            }
        } else {
            if ((keys & 2) != 0) {
                statusFlags &= ~0x20;
            }
            if ((keys & 1) != 0) {
                statusFlags &= ~0x40;
            }
            GameResources.setAudioFlag(keys, true);
        }
    }

    private static void initShop() {
        // The shown money starts equal to the stored money, so entering the shop does not animate
        // it.
        pendingIndex = ((saveData[5] & 0xff) << 24) + ((saveData[4] & 0xff) << 16) + ((saveData[3] & 0xff) << 8)
                + (saveData[2] & 0xff);
        for (int i = 0; i < 15; i++) {
            // The first 10 objects are the level page sprites 50..59. The last 5 use sprite 68
            // with spriteIndex 40..44, matching the slots updateMenu handles from spawnBase + 10.
            if (i < 10) {
                GameRenderer.addSprite(i + 50, spriteHandles);
                GameRenderer.objectPool[GameRenderer.objectTop].spriteIndex = i + 50;
                GameRenderer.objectPool[GameRenderer.objectTop].visible = true;
            } else {
                GameRenderer.addSprite(68, spriteHandles);
                GameRenderer.objectPool[GameRenderer.objectTop].spriteIndex = i + 40 - 10;
                GameRenderer.objectPool[GameRenderer.objectTop].visible = true;
            }
        }
        for (int i = GameRenderer.firstRenderIdx; i < GameRenderer.renderEndIdx; i++) {
            // Only the first sprite 61 found is moved 56 px up.
            if (GameRenderer.objectPool[i].spriteIndex == 61) {
                GameRenderer.objectPool[i].originY -= 56;
                return;
            }
        }
    }

    /**
     * Bobs the level preview (sprites 13..22) by 12 px around a point 40 px above the view's
     * middle, driven by cursorX.
     */
    public static void animateMenuObject(int index) {
        switch (GameRenderer.objectPool[index].spriteIndex) {
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                ((AnimatedSprite2) GameRenderer.objectPool[index]).originY = (GameRenderer.viewHeight >> 1)
                        + (12 * GameResources.frameTable[(GameRenderer.cursorX << 1 < 0 ? -(GameRenderer.cursorX << 1)
                                : GameRenderer.cursorX << 1) & 0xff] >> 16)
                        - 40;
                break;
            default:
                break;
        }
    }

    /**
     * Extras for menu objects. Sprite 47 shows the eased money right-aligned at its anchor, with a
     * null-graphics call measuring the width first. Some sprites get a 'Q' or 'P' glyph beside
     * them.
     */
    public static void drawMenuObject(Graphics graphics, int index) {
        switch (GameRenderer.objectPool[index].spriteIndex) {
            case 47:
                {
                    AnimatedSprite2 sprite = (AnimatedSprite2) GameRenderer.objectPool[index];
                    int textWidth = GameRenderer.drawNumber(null, pendingIndex, 0, 0, 0, -1, 7);
                    GameRenderer.drawNumber(graphics, pendingIndex,
                            GameRenderer.objectPool[index].originX + sprite.getAnchorX() - textWidth,
                            GameRenderer.objectPool[index].originY + sprite.getAnchorY(), 0, -1, 7);
                    break;
                }
            default:
                break;
        }
        switch (GameRenderer.objectPool[index].spriteIndex) {
            case 0:
            case 5:
            case 6:
            case 31:
                {
                    AnimatedSprite2 sprite = (AnimatedSprite2) GameRenderer.objectPool[index];
                    GameRenderer.drawChar(graphics, 'Q', GameRenderer.objectPool[index].originX + sprite.getAnchorX() + 40 + 20,
                            GameRenderer.objectPool[index].originY + sprite.getAnchorY() - 48, 7, true);
                    return;
                }
            case 3:
            case 4:
            case 32:
            case 78:
                {
                    AnimatedSprite2 sprite = (AnimatedSprite2) GameRenderer.objectPool[index];
                    GameRenderer.drawChar(graphics, 'P', GameRenderer.objectPool[index].originX + sprite.getAnchorX() - 51 - 25,
                            GameRenderer.objectPool[index].originY + sprite.getAnchorY() - 48, 7, true);
                    return;
                }
            case 60:
                // Sprite 60 gets its glyph only when the selected level has bit 0x40.
                if (hasFlag(selectedLevel, 64)) {
                    AnimatedSprite2 sprite = (AnimatedSprite2) GameRenderer.objectPool[index];
                    GameRenderer.drawChar(graphics, 'P', GameRenderer.objectPool[index].originX + sprite.getAnchorX() - 51 - 25,
                            GameRenderer.objectPool[index].originY + sprite.getAnchorY() - 48, 7, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the in-game state. Sprites 1..3 have to load before the HUD and talk renderers read
     * slotObjects[spriteHandles[3]], and initObjectPool has to run before initDialogs and the
     * upgrade sprites append objects.
     */
    public static void initGame() {
        GameResources.stopSounds(-1, 0);
        GameRenderer.clearBuffers();
        GameRenderer.updateViewport();
        GameRenderer.loadStrings(1);
        GameRenderer.backupStrings(true);
        // Keeps the game strings for the HUD, particles and results, and for releaseGame to empty.
        savedStrings = GameRenderer.activeStrings;
        // Starts with stateFlags bits 4, 8 and 16 only.
        stateFlags = 28;
        gameState = 1;
        messageState = 0;
        noIntro = false;
        for (int i = 1; i <= 3; i++) {
            // Slot i loads resource spriteBytes[2i] with parameter spriteBytes[2i + 1]; a slot
            // that is already loaded keeps its handle.
            loadSprite(i, i, spriteBytes[(i << 1) + 1]);
        }
        // Locks sets 1..3 for the whole game; releaseGame unlocks them.
        lockSprites(true);
        soundPlayer = new ShortBuffer(2);
        spriteSets = new SpriteBase[2];
        (playerSprite = new AnimatedSprite2(0)).loadSprite(5, spriteHandles);
        spriteSets[0] = playerSprite;
        (partnerSprite = new AnimatedSprite2(1)).loadSprite(4, spriteHandles);
        spriteSets[1] = partnerSprite;
        stateFlags &= ~0x20;
        int hudSprite = spriteHandles[3];
        popupState = -1;
        popupOffset = 0;
        (mainPlayer = new FrameRenderer()).data = (byte[]) GameRenderer.slotObjects[hudSprite];
        lanePositionBytes = new byte[5];
        // Frame 7 of the HUD animation holds the lane rectangle in coords 8..11, in 1/256 pixel;
        // frame 1 is set and advanced before it.
        mainPlayer.setAnimation(0);
        mainPlayer.setFrame(1);
        mainPlayer.advance(true);
        mainPlayer.setFrame(7);
        mainPlayer.advance(true);
        laneStartX = mainPlayer.coords[8] >> 8;
        laneStartY = mainPlayer.coords[9] >> 8;
        laneWidth = mainPlayer.coords[10] - mainPlayer.coords[8] >> 8;
        laneHeight = mainPlayer.coords[11] - mainPlayer.coords[9] >> 8;
        GameResources.random.setSeed(GameResources.random.nextInt());
        // Particle definitions and colours for spawnParticle and drawParticle.
        levelData = GameResources.loadShorts(119);
        spriteIndex = GameResources.loadInts(103);
        actorTable = new int[116][12];
        actorCounts = new byte[6];
        clearParticles();
        // 194 rows: one for each of the 78 flight sprites and each of the 116 particle rows.
        visibleSprites = new int[194][4];
        visibleCount = 0;
        int talkSprite = spriteHandles[3];
        FrameRenderer talkFrame;
        (talkFrame = new FrameRenderer()).data = (byte[]) GameRenderer.slotObjects[talkSprite];
        // The talk frame (animation 239) is drawn with null graphics to compute its clip, and its
        // point list then fills pathPoints.
        talkFrame.setAnimation(239);
        talkFrame.draw(null, 0, 0);
        frameOffsetX = talkFrame.clipMinX;
        frameOffsetY = talkFrame.clipMaxY;
        int pointCount;
        // Each point record is a flag byte followed by x and y as little-endian signed shorts.
        // Flag 4 adds the frame's x offset and flag 8 its y offset, and flip bits 2 and 1 negate x
        // and y.
        if ((pointCount = talkFrame.data[talkFrame.frameAddr + 3] & 0xff) > 0) {
            pathPoints = new int[pointCount << 1];
            int pos = 0;
            int[] points = pathPoints;
            FrameRenderer frame = talkFrame;
            int count = talkFrame.data[frame.frameAddr + 3] & 0xff;
            int length = 0 + (count << 1);
            if (count == 0) {
                for (int i = 0; i < length; i++) {
                    points[i] = 0;
                }
            } else {
                int offset = frame.rectsStart;
                for (int i = 0; i < count; i++) {
                    byte pointFlags;
                    int xOff = ((pointFlags = frame.data[offset++]) & 4) != 0 ? frame.offsetX : 0;
                    int yOff = (pointFlags & 8) != 0 ? frame.offsetY : 0;
                    points[pos] = (short) (((frame.data[offset + 1] & 0xff) << 8) + (frame.data[offset] & 0xff)) + xOff << 8;
                    offset += 2;
                    points[pos + 1] = (short) (((frame.data[offset + 1] & 0xff) << 8) + (frame.data[offset] & 0xff)) + yOff << 8;
                    offset += 2;
                    if ((frame.flip & 2) != 0) {
                        points[pos] = -points[pos];
                    }
                    if ((frame.flip & 1) != 0) {
                        points[pos + 1] = -points[pos + 1];
                    }
                    pos += 2;
                }
            }
            // Points were built in 1/256 pixel and are shifted back to pixels here.
            for (int i = 0; i < pointCount; i++) {
                pathPoints[i << 1] >>= 8;
                pathPoints[(i << 1) + 1] >>= 8;
            }
        }
        // Needs a talk frame with at least four points, since this reads point 3.
        GameRenderer.dialogWidth = pathPoints[6] - pathPoints[2];
        talkFrame.release();
        GameRenderer.initObjectPool(37);
        initDialogs(spriteHandles);
        // Entries default to -1; cellCount counts the filled ones.
        for (int i = 0; i < 5; i++) {
            lanePositionBytes[i] = -1;
        }
        cellCount = 0;
        int rowBase = selectedLevel * 5 * 3;
        for (int i = 0; i < 5; i++) {
            int cell = rowBase + i * 3;
            // Each owned slot of the selected level adds sprite 28 + its id, and drawHud recovers
            // the id as dataIndex - 28.
            if ((saveData[10 + selectedLevel] & 1 << i) != 0) {
                GameRenderer.addSprite(28 + spawnTable[cell], spriteHandles);
                lanePositionBytes[cellCount] = (byte) GameRenderer.objectTop;
                cellCount++;
            }
        }
    }

    /**
     * Tears down initGame's state. Afterward the particle tables are null, so clearParticles does
     * nothing and spawnParticle needs initGame to run again.
     */
    static void releaseGame() {
        releaseDialogs();
        GameRenderer.releaseObjectPool();
        resetLevel(0);
        GameRenderer.releaseStringBackup();
        if (savedStrings != null) {
            for (int i = 0; i < savedStrings.length; i++) {
                savedStrings[i] = null;
            }
            // The shared table has just been emptied, so activeStrings is dropped as well if it
            // points there.
            if (savedStrings == GameRenderer.activeStrings) {
                GameRenderer.activeStrings = null;
            }
            savedStrings = null;
        }
        lockSprites(false);
        if (spriteHandles != null) {
            // Releases sets 1..3; a handle is kept only if bit 1 of its slotFlags is still set
            // after the release.
            for (int i = 1; i < 4; i++) {
                GameRenderer.releaseResource(spriteHandles[i], 3);
                if (spriteHandles[i] < 0 || (GameRenderer.slotFlags[spriteHandles[i]] & 1) == 0) {
                    spriteHandles[i] = -1;
                }
            }
        }
        releaseSprites(GameConfig.nextScreen);
        releaseSounds(GameConfig.nextScreen);
        if (mainPlayer != null) {
            mainPlayer.release();
            mainPlayer = null;
        }
        if (lanePositionBytes != null) {
            lanePositionBytes = null;
        }
        if (spriteSets != null) {
            for (int i = 0; i < spriteSets.length; i++) {
                if (spriteSets[i] != null) {
                    spriteSets[i].release();
                    spriteSets[i] = null;
                }
            }
            spriteSets = null;
        }
        GameRenderer.releaseBuffer(soundPlayer);
        soundPlayer = null;
        playerSprite = null;
        partnerSprite = null;
        resetAudioState();
        visibleSprites = null;
        levelData = null;
        spriteIndex = null;
        actorTable = null;
        actorCounts = null;
        pathPoints = null;
        GameResources.stopSounds(-1, 0);
    }

    /**
     * Returns the level to its start without freeing any table. All 78 flight sprites are resumed
     * and made inactive, particles are cleared, enemy timers are zeroed and bit 0x10 of
     * GameConfig.appFlags is set.
     */
    static void resetLevel(int level) {
        GameRenderer.releaseDialogStrings();
        GameRenderer.resetState();
        resetAudioState();
        if (flightSprites != null) {
            for (int i = 0; i < 78; i++) {
                flightSprites[i].resume();
                flightSprites[i].active = 0;
            }
        }
        clearParticles();
        gameState = 1;
        resetMode = level;
        for (int i = 0; i < enemyTimers.length; i++) {
            enemyTimers[i] = 0;
            enemyCooldowns[i] = 0;
        }
        GameConfig.appFlags |= 0x10;
    }

    /**
     * Clears the per-run counters and ends any mission. With resetAll false, coinsPending is
     * banked into coinTotal; with true, coins, distanceOffset and roundBonus all start from zero.
     */
    public static void resetRun(boolean resetAll) {
        fireCooldown = 0;
        shotsFired = 0;
        killCount = 0;
        shotCount = 0;
        maxEnergy = 0;
        energy = 0;
        comboCount = 0;
        activeTarget = -1;
        flashColor = 0;
        spawnIndex = 0;
        highlightIndex = 0;
        tempIndex = 0;
        pendingScore = 0;
        if (resetAll) {
            distanceOffset = 0;
        }
        bonusTimer = 0;
        // Banking happens before the resetAll check, so resetAll discards the banked coins as
        // well.
        coinTotal += coinsPending;
        if (resetAll) {
            coinTotal = 0;
            coinsPending = 0;
            roundBonus = 0;
        }
        coinsPending = 0;
        lowEnergy = false;
        missionType = -1;
        missionProgress = -1;
        missionTimer = -1;
        missionGoal = -1;
    }

    /**
     * Works only for gameState 4..8. It applies layout 51, sets bit 1 of param 15 on layer 0 and
     * on the level's layer (levelNumber · 10), places the camera and refreshes visibility.
     */
    public static void prepareView() {
        if (gameState >= 4 && gameState <= 8) {
            GameRenderer.applyLayout(0, 0, 51);
            for (int i = 0; i <= 0; i++) {
                GameRenderer.layers[0].params[15] |= 1;
            }
            GameRenderer.layers[levelNumber * 10].params[15] |= 1;
            applyCamera();
            markVisible();
            return;
        }
    }

    /**
     * Consumes one pending action and copies the held keys into menuState. Returns true when back
     * (-6) opened the pause dialog, or asked an open dialog to close while the pause bit was
     * clear.
     */
    static boolean handleKey() {
        if (!GameRenderer.actionPending) {
            return false;
        }
        GameRenderer.actionPending = false;
        GameRenderer.menuState = GameRenderer.heldKeys;
        int key = GameRenderer.lastKey;
        if ((stateFlags & 1) != 0) {
            // While a renderer dialog owns input (bit 1), keys go to it, with back mapped to 0.
            GameRenderer.dialogKey(key == -6 ? 0 : key);
        } else if (key == -6 && (gameState == 4 || gameState == 8)) {
            if ((stateFlags & 2) == 0) {
                if (dialogCount > 0) {
                    switch (activeDialog) {
                        // Backing out of dialog 6 also sets gameState 14 and marks the close as
                        // cancelled.
                        case 6:
                            gameState = 14;
                            dialogResult = 5;
                            dialogAction = 1;
                            dialogConfirmed = false;
                            break;
                        default:
                            dialogResult = 5;
                            dialogAction = 1;
                            break;
                    }
                } else {
                    openDialog(5);
                    stateFlags |= 2;
                }
                return true;
            }
            // Back with the pause bit set closes the focused dialog as cancelled, and returns
            // false.
            if (dialogCount > 0) {
                dialogResult = 5;
                dialogAction = 1;
                dialogConfirmed = false;
            }
        }
        return false;
    }

    /**
     * Handles navigation and focus, then runs the dialog stack. Returns true while any dialog
     * remains open after the update; once none is open, pause bit 2 is cleared.
     */
    public static boolean updateInput() {
        if (GameRenderer.handleNavigation(GameRenderer.lastKey)) {
            GameRenderer.lastKey = 0;
            GameRenderer.pendingObject = -1;
        }
        GameRenderer.updateFocus();
        if (dialogCount != 0) {
            int slot;
            GameRenderer.activateObject(slot = GameRenderer.activeObject);
            if (updateDialogs() != 0) {
                if (slot != -1) {
                    GameRenderer.clearPending();
                }
                return true;
            }
        } else if ((stateFlags & 2) != 0) {
            stateFlags &= ~2;
        }
        return false;
    }

    /**
     * Advances tickCounter and blends the 5 colour pairs of row animFrame with weight tickCounter
     * >> 1.
     */
    static void updateColors() {
        tickCounter++;
        int row = 0 + animFrame;
        int half = tickCounter >> 1;
        for (int i = 0; i < 5; i++) {
            blendedColors[i] = GameRenderer.blendColor(colorKeys[row * 10 + (i << 1)], colorKeys[row * 10 + 1 + (i << 1)],
                    half);
        }
    }

    /**
     * Turns slot 0's x in 1/256 pixel into units of 80 px. Example: posX 2048000 is 8000 px, which
     * is 100 units, plus distanceOffset.
     */
    static int currentDistance() {
        return (flightSprites[0].posX >> 8) / 80 + distanceOffset;
    }

    /**
     * Respawns slot 1 with effect 25 when forced, when it is more than 1024 px behind slot 0
     * (262144 in 1/256 pixel), or when its y is negative. It then ends the trigger and clears the
     * slot's state bits 1 and 8.
     */
    static void resetPartner(boolean force) {
        if (force || flightSprites[1].posX < flightSprites[0].posX - 262144 || flightSprites[1].posY < 0) {
            flightSprites[1].spawnEffect(25);
            clearTrigger();
            flightSprites[1].stateFlags &= ~9;
        }
    }

    static void onTriggerEvent(int event) {
        if (triggerId == -1) {
            return;
        }
        // Counts matching events only while the trigger is not done, so reaching triggerTarget
        // completes it once.
        if (event == triggerEvent && !triggerDone && ++triggerCount >= triggerTarget) {
            completeTrigger();
        }
    }

    static void completeTrigger() {
        // Shows message 11 in style 16 and restarts the icon animation.
        triggerDone = true;
        iconFrame = 0;
        showMessage(11, 16, 0);
    }

    static void clearTrigger() {
        triggerId = -1;
        triggerDone = false;
    }

    /**
     * Loads row mission of missionTable; -1 does nothing. With announce, particle type 26 starts
     * at the screen centre moving up 408/256 px per frame with life 44.
     */
    static void startMission(int mission, boolean announce) {
        if (mission != -1) {
            missionType = missionTable[mission * 6];
            missionGoal = missionTable[mission * 6 + 1];
            missionTimer = missionTable[mission * 6 + 2];
            missionReward = missionTable[mission * 6 + 3];
            missionRewardCount = missionTable[mission * 6 + 4];
            missionProgress = 0;
            missionDisplay = 0;
            if (announce) {
                spawnParticle(GameRenderer.screenWidth >> 1 << 8, GameRenderer.screenHeight >> 1 << 8, 1024, 26, 0, -408,
                        0, 0, 0, 44, 0, 0);
            }
            iconFrame = 0;
            showMessage(missionTable[mission * 6 + 5], 1, 0);
        }
    }

    /**
     * Returns 0 while running or with no mission, 1 on failure and 2 on completion; completion
     * wins when both happen in one frame. The timer does not run while stateFlags bit 1 is set.
     */
    static int updateMission() {
        int failed = 0;
        int completed = 0;
        if (missionType == -1) {
            return 0;
        }
        if ((stateFlags & 1) == 0 && missionTimer >= 0 && --missionTimer <= 0) {
            // When the timer runs out, type 3 counts as a success and every other type as a
            // failure.
            if (missionType == 3) {
                completed = 1;
            } else {
                failed = 1;
            }
        }
        // The display eases halfway to progress × 64, and the +1 case snaps the last unit.
        // Example: from 0 with progress 2 it goes 64, 96, 112, 120, 124, 126, 127, 128.
        int target = missionProgress << 6;
        if (missionDisplay + 1 == missionProgress << 6) {
            missionDisplay = target;
        } else if (missionDisplay != target) {
            missionDisplay = missionDisplay + target >> 1;
        }
        switch (missionType) {
            case 3:
                // Type 3 counts frames as progress and fails when slot 0 has state bit 0x1000.
                missionProgress++;
                if ((flightSprites[0].stateFlags & 0x1000) != 0) {
                    failed = 1;
                }
                break;
            default:
                // Other types complete when the eased display reaches the goal, so completion
                // trails the real progress by a few frames.
                if (missionDisplay / 64 >= missionGoal) {
                    completed = 1;
                }
                break;
        }
        if (completed != 0) {
            if (missionReward != -1) {
                for (int i = 0; i < missionRewardCount; i++) {
                    flightSprites[0].applyPowerup(missionReward);
                }
            }
            missionType = -1;
            // Completion launches particle 28 from 48 px left of the view and passes the view
            // centre as velX and velY, the columns homing types read as their target.
            spawnParticle(-12288, GameRenderer.viewHeight >> 1 << 8, 1024, 28, GameRenderer.viewWidth >> 1 << 8,
                    GameRenderer.viewHeight >> 1 << 8, 0, 768, 0, 44, 0, 0);
            return 2;
        }
        if (failed != 0) {
            failMission();
            return 1;
        }
        return 0;
    }

    /**
     * Same flight as a completion, but with particle 27.
     */
    static void failMission() {
        missionType = -1;
        spawnParticle(-12288, GameRenderer.viewHeight >> 1 << 8, 1024, 27, GameRenderer.viewWidth >> 1 << 8,
                GameRenderer.viewHeight >> 1 << 8, 0, 768, 0, 44, 0, 0);
    }

    static void onMissionEvent(int event) {
        if (event == missionType) {
            missionProgress++;
        }
    }

    static void showMessage(int text, int style, int value) {
        // Starts a 44-frame message.
        messageStyle = style;
        messageTime = 44;
        messageText = text;
        messageValue = value;
    }

    static void startResults(int mode) {
        missionType = -1;
        // countPhase -1 with nothing left to count makes the first updateResults call enter phase
        // 0. mode -1 leaves gameState unchanged.
        countDelay = 22;
        countPhase = -1;
        countRemaining = 0;
        coinsCounted = 0;
        distanceCounted = 0;
        countPending = 0;
        if (mode != -1) {
            gameState = 8;
        }
    }

    /**
     * Runs the results tally one frame at a time. Returns true once everything has been counted
     * and committed and the call found no new level to unlock. Only gameModes 0 and 3 do anything;
     * other modes return false.
     */
    static boolean updateResults() {
        boolean finished = false;
        int speed;
        // Holding the key with bit 0x10 speeds counting: the divisor becomes 3 instead of 17 for
        // coins and 2 instead of 13 for distance.
        if ((GameRenderer.menuState & 0x10) != 0) {
            speed = 8;
        } else {
            speed = 1;
        }
        switch (gameMode) {
            case 0:
            case 3:
                {
                    // When a phase has run dry, the next one starts after an 11-frame pause: coins
                    // first (none in mode 3), then distance, then the commit.
                    if (countRemaining <= 0 && countPhase < 2) {
                        countDelay = 11;
                        countPending = 0;
                        switch (++countPhase) {
                            case 0:
                                if (gameMode == 3) {
                                    countRemaining = 0;
                                    break;
                                }
                                countRemaining = coinTotal;
                                break;
                            case 1:
                                countRemaining = currentDistance();
                                break;
                            default:
                                break;
                        }
                        if (countRemaining < 0) {
                            countRemaining = 0;
                        }
                    }
                    if (countDelay > 0) {
                        countDelay--;
                        return false;
                    }
                    switch (countPhase) {
                        case 0:
                            {
                                int step;
                                // Example: 170 coins count 10, 9, 8 and so on, a seventeenth of
                                // what is left, then single units at the end.
                                if ((step = countRemaining / (1 + 16 / speed)) <= 1 && countRemaining > 0) {
                                    step = 1;
                                }
                                coinsCounted += step;
                                countRemaining -= step;
                                countPending += step;
                                // Each counted unit adds one to rewardCount and launches a coin
                                // particle (type 42) toward the reward line below the band.
                                while (countPending > 0) {
                                    spawnParticle((GameRenderer.viewWidth >> 1) - 80 << 8,
                                            (GameRenderer.viewHeight >> 1) - 38 << 8, 1024, 42,
                                            GameRenderer.viewWidth >> 1 << 8,
                                            GameRenderer.offsetY + (GameRenderer.viewHeight >> 1) + 51 - 16 << 8, 0, 0,
                                            -65536, 0, 0, 64);
                                    rewardCount++;
                                    countPending--;
                                }
                                return finished;
                            }
                        case 1:
                            {
                                int step;
                                if ((step = countRemaining / (1 + 12 / speed)) <= 1 && countRemaining > 0) {
                                    step = 1;
                                }
                                distanceCounted += step;
                                countRemaining -= step;
                                countPending += step;
                                while (countPending > 0) {
                                    spawnParticle((GameRenderer.viewWidth >> 1) - 80 << 8,
                                            (GameRenderer.viewHeight >> 1) - 38 << 8, 1024, 42,
                                            GameRenderer.viewWidth >> 1 << 8,
                                            GameRenderer.offsetY + (GameRenderer.viewHeight >> 1) + 51 - 16 << 8, 0, 0,
                                            -65536, 0, 0, 64);
                                    rewardCount++;
                                    countPending--;
                                }
                                return finished;
                            }
                        case 2:
                            switch (gameMode) {
                                case 0:
                                    // Mode 0 keeps the best reward in bytes 6..9, adds the reward
                                    // to the money in bytes 2..5 and records a better distance;
                                    // mode 3 only adds money. Nothing reaches storage here.
                                    if (rewardCount * 100 > ((saveData[9] & 0xff) << 24) + ((saveData[8] & 0xff) << 16)
                                            + ((saveData[7] & 0xff) << 8) + (saveData[6] & 0xff)) {
                                        GameRenderer.writeIntLE(saveData, 6, rewardCount * 100);
                                    }
                                    GameRenderer.writeIntLE(saveData, 2,
                                            rewardCount * 100 + (((saveData[5] & 0xff) << 24) + ((saveData[4] & 0xff) << 16)
                                            + ((saveData[3] & 0xff) << 8) + (saveData[2] & 0xff)));
                                    if (currentDistance() > stats[1]) {
                                        stats[2] = flightSprites[0].index;
                                        stats[1] = currentDistance();
                                    }
                                    break;
                                case 3:
                                    GameRenderer.writeIntLE(saveData, 2,
                                            rewardCount * 100 + (((saveData[5] & 0xff) << 24) + ((saveData[4] & 0xff) << 16)
                                            + ((saveData[3] & 0xff) << 8) + (saveData[2] & 0xff)));
                                    break;
                                default:
                                    break;
                            }
                            countPhase = 3;
                            break;
                        default:
                            break;
                    }
                    // Once counting is done, mode 0 checks the 7 unlock rules against
                    // distanceCounted on every call.
                    int unlockCheck = -1;
                    if (gameMode == 0) {
                        unlockCheck = 1;
                    }
                    int counted = distanceCounted;
                    int unlocked;
                    checkUnlock: {
                        if (unlockCheck != -1) {
                            for (int rule = 0; rule < 7; rule++) {
                                int ruleIndex = -1;
                                if (weaponData[rule << 1] == 1 && weaponData[(rule << 1) + 1] <= counted) {
                                    ruleIndex = rule;
                                }
                                if (ruleIndex != -1) {
                                    // Rules are tried in order, and the first locked level tied to
                                    // a met rule is unlocked. Its name fills placeholder ~9 and
                                    // dialog 7 announces it, and the call returns false, so later
                                    // calls look for further unlocks.
                                    for (int level = 0; level < 10; level++) {
                                        if (!hasFlag(level, 64) && enemyData[level * 9 + 7] == ruleIndex) {
                                            unlockedLevel = level;
                                            String name = GameRenderer.activeStrings[59 + unlockedLevel];
                                            GameRenderer.backupStrings(false);
                                            GameRenderer.replaceInStrings("~9", 0, name, name.length());
                                            setFlag(unlockedLevel, 64);
                                            openDialog(7);
                                            unlocked = 1;
                                            break checkUnlock;
                                        }
                                    }
                                }
                            }
                        }
                        unlocked = 0;
                    }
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
     * Draws blobs from particleData, 4 ints each (x, y, width, height in 1/256 pixel);
     * particleCount counts ints, not blobs. The width scale is 256 + wobble and the height scale
     * 256 - wobble, with wobble in ±25, so blobs squash and stretch together, and grow adds to
     * both radii.
     */
    public static void drawParticleEllipses(Graphics graphics, int x, int y, int color, int grow, int phase) {
        int wobble;
        int widthScale = (wobble = 25 * GameResources.frameTable[((GameRenderer.cursorX << 2) + phase < 0
                ? -((GameRenderer.cursorX << 2) + phase) : (GameRenderer.cursorX << 2) + phase) & 0xff] >> 16) + 256;
        int heightScale = 256 - wobble;
        for (int i = 0; i < particleCount; i += 4) {
            GameRenderer.fillCircle(graphics,
                    x + (GameRenderer.cursorY + (GameRenderer.layoutOffsetX + GameRenderer.layerData[26 * levelNumber + 19]
                            + (particleData[i] >> 8) - GameRenderer.layerData[26 * levelNumber + 10] << 8 >> 8)),
                    y + (GameRenderer.scrollY + (GameRenderer.layoutOffsetY + GameRenderer.layerData[26 * levelNumber + 20]
                            + (particleData[i + 1] >> 8) - GameRenderer.layerData[26 * levelNumber + 11] << 8 >> 8)),
                    ((particleData[i + 2] >> 8) * widthScale >> 8) + grow,
                    ((particleData[i + 3] >> 8) * heightScale >> 8) + grow, color);
        }
    }

    /**
     * Updates both sprite sets and clears bit 0x20; it returns false either way.
     */
    static boolean updateSpriteSets() {
        for (int i = 0; i < spriteSets.length; i++) {
            spriteSets[i].update();
        }
        if ((stateFlags & 0x20) != 0) {
            stateFlags &= ~0x20;
            return false;
        }
        return false;
    }

    /**
     * Rebuilds bit 1 for slots 4..77. It is set for slots up to lastActiveSlot that have bit 8 and
     * whose x relative to the level camera lies from -viewWidth to 2 · viewWidth; slots 0..3 keep
     * their bit.
     */
    static void markVisible() {
        for (int i = 4; i < 78; i++) {
            flightSprites[i].stateFlags &= ~1;
        }
        for (int i = 4; i <= lastActiveSlot; i++) {
            FlightSprite sprite;
            int relX;
            if (((sprite = flightSprites[i]).stateFlags & 8) != 0
                    && (relX = (sprite.posX >> 8) - GameRenderer.layerData[26 * levelNumber + 10]) <= GameRenderer.viewWidth << 1
                    && relX >= -GameRenderer.viewWidth) {
                sprite.stateFlags |= 1;
            }
        }
    }

    /**
     * Places 6 clouds at random and records the camera. Coordinates are stored as screen pixels
     * times the depth. Example: depth 1792 at screen x 100 stores 179200, since 100 · 1792 >> 8 <<
     * 8 keeps it whole.
     */
    public static void initClouds() {
        for (int i = 0; i < 6; i++) {
            int base = i * 5;
            cloudData[base + 2] = 7 - i << 8;
            cloudData[base] = GameRenderer.randomRange(0, 1024) * cloudData[base + 2] >> 8 << 8;
            cloudData[base + 1] = GameRenderer.randomRange(0, 640) * cloudData[base + 2] >> 8 << 8;
            cloudData[base + 3] = GameRenderer.randomRange(0, 3);
        }
        lastCameraX = GameRenderer.layerData[26 * levelNumber + 10];
        lastCameraY = GameRenderer.layerData[26 * levelNumber + 11];
    }

    /**
     * Moves clouds by the camera change with parallax: a camera shift of d px moves a cloud d ·
     * 256 / depth px on screen, which is d/7 for the first cloud and d/2 for the last. A cloud
     * whose screen x reaches -512 re-enters at screen x 1536 at a new random height.
     */
    public static void scrollClouds(int newCameraX, int newCameraY) {
        int dx = lastCameraX - newCameraX;
        int dy = lastCameraY - newCameraY;
        int shiftX = dx << 8;
        int shiftY = dy << 8;
        for (int i = 0; i < 6; i++) {
            int base = i * 5;
            cloudData[base] += shiftX;
            cloudData[base + 1] += shiftY;
            if (cloudData[base] / cloudData[base + 2] <= -512) {
                cloudData[base] = 1536 * cloudData[base + 2] >> 8 << 8;
                cloudData[base + 1] = GameRenderer.randomRange(0, 640) * cloudData[base + 2] >> 8 << 8;
                cloudData[base + 3] = GameRenderer.randomRange(0, 3);
            }
        }
        lastCameraX = newCameraX;
        lastCameraY = newCameraY;
    }

    /**
     * Draws tile 1192 of sprite set 1 at each cloud's stored position divided by its depth, in
     * frame animFrame.
     */
    public static void drawClouds(Graphics graphics) {
        for (int i = 0; i < 6; i++) {
            int base = i * 5;
            GameRenderer.drawTileObject(graphics, GameRenderer.offsetX + cloudData[base] / cloudData[base + 2],
                    GameRenderer.offsetY + cloudData[base + 1] / cloudData[base + 2], 1192, animFrame, 0,
                    (byte[]) GameRenderer.slotObjects[spriteHandles[1]]);
        }
    }

    /**
     * Draws the energy bar, distance, coins and the upgrade popup. The bar's width is half the
     * screen at a maxEnergy of 22000; for example, 11000 on a 240 px screen gives 60 px.
     */
    static void drawHud(Graphics graphics) {
        GameRenderer.activeStrings = savedStrings;
        int barWidth = (GameRenderer.screenWidth >> 1) * maxEnergy / 22000;
        int barX = GameRenderer.offsetX + (GameRenderer.screenWidth >> 2);
        int barY = GameRenderer.offsetY + 40;
        Painter.setColor(graphics, 255, 255, 255);
        GameResources.fillArea(graphics, barX, barY, barWidth, 20);
        // The blink period is (energy >> 8) + 2 ticks of blinkTick, so the red flashes come faster
        // as energy falls.
        if (lowEnergy) {
            int blinkRate;
            if ((blinkRate = energy >> 8) < 0) {
                blinkRate = 0;
            }
            if (blinkTick % (blinkRate + 2) == 0) {
                Painter.setColor(graphics, 255, 0, 0);
            } else {
                Painter.setColor(graphics, 0, 0, 0);
            }
        } else {
            Painter.setColor(graphics, 0, 0, 0);
        }
        GameResources.fillArea(graphics, barX + 2, barY + 2, barWidth - 4, 16);
        // drawBar divides by maxEnergy, so maxEnergy must be above zero whenever the HUD draws.
        drawBar(graphics, energy, maxEnergy, barX + 4 - GameRenderer.offsetX, barY + 4 - GameRenderer.offsetY,
                barWidth - 8, 12, -13312);
        mainPlayer.setFrame(1);
        mainPlayer.draw(graphics, barX, barY);
        int labelX = GameRenderer.screenWidth - 80;
        int titleWidth = GameRenderer.textWidth(0, GameRenderer.activeStrings[19]);
        GameRenderer.drawString(graphics, 19, GameRenderer.screenWidth - titleWidth - 2, 8, 0, 65536, 0, 0);
        int textY = 8 + (GameRenderer.fontHeight(0) + GameRenderer.lineSpacing(0));
        // The distance shown is currentDistance minus the part the results tally has already
        // counted.
        int halfWidth = GameRenderer.drawNumber(null, currentDistance() - distanceCounted, 0, 0, 0, -1, 3) >> 1;
        int numberY = textY - GameRenderer.fontBaseline(3);
        GameRenderer.drawNumber(graphics, currentDistance() - distanceCounted, labelX - halfWidth, numberY, 0, -1, 3);
        int unitY = numberY + (GameRenderer.fontHeight(3) + GameRenderer.lineSpacing(3));
        GameRenderer.drawString(graphics, 20, labelX - (GameRenderer.textWidth(6, GameRenderer.activeStrings[20]) >> 1),
                unitY - GameRenderer.fontBaseline(6), 0, 65536, 0, 6);
        // A null-graphics number call gives the coin column's x, and the coin icon bobs while
        // coins are pending.
        int coinX = GameRenderer.drawNumber(null, 0, 0, 0, 3, -1, 3);
        GameRenderer.drawTileObject(graphics, GameRenderer.offsetX + coinX,
                GameRenderer.offsetY + 8 + (coinsPending > 0 ? 2 * GameResources.frameTable[(GameRenderer.cursorX * 12 < 0
                        ? -(GameRenderer.cursorX * 12) : GameRenderer.cursorX * 12) & 0xff] >> 16 : 0), 0, 2, 0,
                (byte[]) GameRenderer.slotObjects[spriteHandles[3]]);
        int coinHalf = GameRenderer.drawNumber(null, coinTotal - coinsCounted, 0, 0, 4, -1, 3) >> 1;
        GameRenderer.drawNumber(graphics, coinTotal - coinsCounted, coinX - coinHalf, 36, 4, -1, 3);
        if (popupState != -1) {
            // The popup opens by 12 px per frame up to radius 76 and closes the same way down to
            // 0, then hides.
            if (popupState == 0) {
                popupHeight = 66;
                if ((popupOffset += 12) >= 76) {
                    popupOffset = 76;
                    popupState = 1;
                }
            } else if (popupState == 2 && (popupOffset -= 12) <= 0) {
                popupOffset = 0;
                popupState = -1;
            }
            int originX = cameraX;
            int originY = cameraY;
            // Cells start at angle 192 and step a quarter turn (64) around the camera point.
            int angle = 192;
            short price = 0;
            for (int cell = 0; cell < cellCount; cell++) {
                angle = GameRenderer.clampUnsigned16(angle);
                int cellX = originX + (popupOffset * GameResources.frameTable[(angle < 0 ? -angle : angle) & 0xff] >> 16);
                int cellY = originY + (popupOffset * GameResources.frameTable[(64 - angle < 0 ? angle - 64 : 64 - angle)
                        & 0xff] >> 16);
                int rowBase = selectedLevel * 5 * 3;
                // The upgrade id is dataIndex - 28, and the popup price comes from the first slot
                // with that id; when none matches, the previous cell's price stays.
                int upgrade = ((AnimatedSprite2) GameRenderer.objectPool[lanePositionBytes[cell]]).dataIndex - 28;
                for (int j = 0; j < 5; j++) {
                    int entry = rowBase + j * 3;
                    if (spawnTable[entry] == upgrade) {
                        price = spawnTable[entry + 1];
                        break;
                    }
                }
                ((AnimatedSprite2) GameRenderer.objectPool[lanePositionBytes[cell]]).paint(graphics, 0, cellX, cellY,
                        popupState == 1 ? GameRenderer.drawBuffer : null);
                // Each cell is painted with the draw buffer only while the popup is fully open.
                GameRenderer.drawTileObject(graphics, GameRenderer.offsetX + cellX, GameRenderer.offsetY + cellY, 0, 15, 0,
                        (byte[]) GameRenderer.slotObjects[spriteHandles[3]]);
                GameRenderer.drawNumber(graphics, price, cellX, cellY, 0, -1, 6);
                angle += 64;
            }
        }
    }

    /**
     * Unless noIntro, draws the goal marker: a downward arrow at the goal's screen x and the
     * number of units left to reach it. The goal lies at markerDistance · 80 px; past the view's
     * right edge the text is pinned to that edge and no arrow is drawn.
     */
    static void drawMarker(Graphics graphics) {
        if (!noIntro) {
            int originX = GameRenderer.offsetX;
            int y = GameRenderer.offsetY + GameRenderer.layoutOffsetY + 48 + (4 * GameResources.frameTable[(
                    GameRenderer.cursorX << 2 < 0 ? -(GameRenderer.cursorX << 2) : GameRenderer.cursorX << 2) & 0xff] >> 16);
            int markerPos = (markerDistance * 80 << 8) - (GameRenderer.layerData[26 * levelNumber + 10] << 8);
            int x;
            if ((x = GameRenderer.layoutOffsetX + GameRenderer.layerData[26 * levelNumber + 19]
                    + (markerPos + (GameRenderer.layerData[26 * levelNumber + 10] << 8) >> 8)
                    - GameRenderer.layerData[26 * levelNumber + 10] << 8 >> 8) >= GameRenderer.viewWidth) {
                x = GameRenderer.viewWidth;
            } else {
                GameRenderer.drawArrow(graphics, originX + x, y + 54, originX + x, GameRenderer.viewHeight);
            }
            int lineX = originX + x;
            // Units left, never below 0.
            if ((targetDistance = markerDistance - currentDistance()) < 0) {
                targetDistance = 0;
            }
            int textX = lineX - (GameRenderer.textWidth(6, GameRenderer.activeStrings[72]) + 2);
            y += 38;
            GameRenderer.drawString(graphics, 72, textX - (GameRenderer.textWidth(6, GameRenderer.activeStrings[72]) >> 1),
                    y, 0, 65536, 0, 6);
            int numberY = y + (GameRenderer.fontHeight(6) + GameRenderer.lineSpacing(6));
            int half = GameRenderer.drawNumber(null, targetDistance, 0, 0, 0, -1, 3) >> 1;
            GameRenderer.drawNumber(graphics, targetDistance, textX - half, numberY, 0, -1, 3);
            int unitY = numberY + (GameRenderer.fontHeight(3) + GameRenderer.lineSpacing(3));
            GameRenderer.drawString(graphics, 20, textX - (GameRenderer.textWidth(6, GameRenderer.activeStrings[20]) >> 1),
                    unitY, 0, 65536, 0, 6);
        }
    }

    /**
     * Fills value / max of width in the packed colour and returns the filled width. Example: value
     * 30 of max 60 over 100 px fills 50 px; max must not be zero.
     */
    static int drawBar(Graphics graphics, int value, int max, int x, int y, int width, int height, int color) {
        int filled = value * width / max;
        Painter.setColor(graphics, color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff);
        GameResources.fillArea(graphics, GameRenderer.offsetX + x, GameRenderer.offsetY + y, filled, height);
        return filled;
    }

    /**
     * Draws the results band with title string 43. Outside mode 3 the coin column sits 80 px left
     * of centre and the distance column 80 px right of it; mode 3 shows only the centred distance.
     * The reward, rewardCount · 100, goes below with its icon.
     */
    static void drawResults(Graphics graphics) {
        GameRenderer.activeStrings = savedStrings;
        int centerY = GameRenderer.viewHeight >> 1;
        int centerX = GameRenderer.viewWidth >> 1;
        Painter.setColor(graphics, 255, 255, 255);
        GameResources.fillArea(graphics, GameRenderer.offsetX - 1, GameRenderer.offsetY + centerY - 25 - 38 - 1,
                GameRenderer.viewWidth + 2, 52);
        Painter.setColor(graphics, 0, 0, 0);
        GameResources.fillArea(graphics, GameRenderer.offsetX, GameRenderer.offsetY + centerY - 25 - 38,
                GameRenderer.viewWidth, 51);
        GameRenderer.drawString(graphics, 43, centerX - (GameRenderer.textWidth(4, GameRenderer.activeStrings[43]) >> 1),
                centerY - 120, 0, 65536, 0, 4);
        int columnX = centerX;
        int rowY;
        int bounceY = rowY = centerY - 38;
        if (gameMode != 3) {
            columnX -= 80;
            // The coin icon bounces 3 px during phase 0, and the distance label does the same
            // during phase 1.
            if (countPhase == 0) {
                bounceY = rowY + (3 * GameResources.frameTable[(GameRenderer.cursorX << 3 < 0 ? -(GameRenderer.cursorX << 3)
                        : GameRenderer.cursorX << 3) & 0xff] >> 16);
            }
            GameRenderer.drawTileObject(graphics, GameRenderer.offsetX + columnX, GameRenderer.offsetY + bounceY - 32, 0, 2, 0,
                    (byte[]) GameRenderer.slotObjects[spriteHandles[3]]);
            int coinWidth = GameRenderer.drawNumber(null, coinsCounted, 0, 0, 0, -1, 3);
            GameRenderer.drawNumber(graphics, coinsCounted, columnX - coinWidth, rowY, 0, -1, 3);
        } else {
            columnX -= 160;
        }
        columnX += 160;
        int labelX = columnX;
        int numberY = rowY;
        int labelY = rowY;
        if (countPhase == 1) {
            labelY = numberY + (3 * GameResources.frameTable[(GameRenderer.cursorX << 3 < 0 ? -(GameRenderer.cursorX << 3)
                    : GameRenderer.cursorX << 3) & 0xff] >> 16);
        }
        GameRenderer.drawString(graphics, 20, labelX - (GameRenderer.textWidth(0, GameRenderer.activeStrings[20]) >> 1),
                labelY - 32, 0, 65536, 0, 0);
        int distanceWidth = GameRenderer.drawNumber(null, distanceCounted, 0, 0, 0, -1, 3);
        GameRenderer.drawNumber(graphics, distanceCounted, columnX - distanceWidth, numberY, 0, -1, 3);
        int rewardHalf = GameRenderer.drawNumber(null, rewardCount * 100, 0, 0, 0, -1, 1) >> 1;
        GameRenderer.drawTileObject(graphics, GameRenderer.offsetX + centerX + rewardHalf - 16,
                GameRenderer.offsetY + centerY + 51 - 16, 0, 16, 0, (byte[]) GameRenderer.slotObjects[spriteHandles[3]]);
        GameRenderer.drawNumber(graphics, rewardCount * 100, centerX - rewardHalf, centerY + 51, 0, -1, 1);
    }

    /**
     * Eases the pan offsets and view angle, then places the layer through followPlayer. With snap
     * everything jumps, and followPlayer runs last so applyCamera sees the new pan; otherwise
     * followPlayer runs first and uses the previous frame's pan. dialogMode 30 freezes the camera
     * unless snapping.
     */
    public static void updateCamera(boolean snap) {
        int offset = 0;
        if (GameRenderer.dialogMode == 30 && !snap) {
            return;
        }
        int angle = waveData[wavePos] & 0xff;
        if (!snap) {
            followPlayer(snap);
        }
        if (angle < 0) {
            angle += 256;
        }
        if (angle > 256) {
            angle -= 256;
        }
        prevPanX = panX;
        prevPanY = panY;
        // Both targets are multiplied by 0, so the pan always eases back to 0 and the wave angle
        // only steers viewAngle.
        int targetX = 0 * GameResources.frameTable[(angle < 0 ? -angle : angle) & 0xff] >> 16;
        int targetY = 0 * GameResources.frameTable[(64 - angle < 0 ? angle - 64 : 64 - angle) & 0xff] >> 16;
        int step = 0;
        if (snap) {
            panX = targetX;
            angle = 0;
        } else {
            // X step is half the gap, at most 3686. panSpeed approaches it by 1200 per frame, and
            // panX moves by panSpeed without overshooting the target.
            if ((step = Math.abs(panX - targetX >> 1)) > 3686) {
                step = 3686;
            }
            if (panSpeed - 1200 > step) {
                panSpeed -= 1200;
            } else if (panSpeed + 1200 < step) {
                panSpeed += 1200;
            } else if (panSpeed != step) {
                panSpeed = step;
            }
            if (prevPanX + panSpeed < targetX) {
                panX += panSpeed;
            } else if (prevPanX - panSpeed > targetX) {
                panX -= panSpeed;
            } else {
                panX = targetX;
            }
        }
        if (snap) {
            panY = targetY;
        } else {
            // Y moves a quarter of the gap per frame, at most 3686, and snaps once the step drops
            // below 25.
            if ((step = Math.abs(panY - targetY >> 2)) > 3686) {
                step = 3686;
            }
            if (prevPanY < targetY) {
                panY += step;
            } else if (prevPanY > targetY) {
                panY -= step;
            }
        }
        if (step < 25) {
            panY = targetY;
        }
        // viewAngle jumps to the angle when within 64; otherwise it turns by 64 the shorter way
        // round 256.
        if (viewAngle <= angle + 64 && viewAngle >= angle - 64) {
            viewAngle = angle;
        } else {
            int forward = angle - viewAngle;
            int backward = viewAngle - angle;
            if (forward < 0) {
                forward += 256;
            }
            if (backward < 0) {
                backward += 256;
            }
            if (forward < backward) {
                viewAngle += 64;
            } else {
                viewAngle -= 64;
            }
        }
        if (viewAngle < 0) {
            viewAngle = 256 + viewAngle;
        }
        if (viewAngle > 256) {
            viewAngle -= 256;
        }
        if (snap) {
            prevPanX = panX;
            prevPanY = panY;
            followPlayer(snap);
        }
    }

    /**
     * Moves the camera target toward slot 0 in 1/256 pixel. The target covers the whole gap up to
     * 7372 per frame and snaps within 51. x is held at or ahead of cameraMinX, which advances at
     * least 1228 per frame and never falls more than one view width behind. Snap puts the target
     * on slot 0 and resets cameraMinX, not below 0.
     */
    private static void followPlayer(boolean snap) {
        int playerX = flightSprites[0].posX;
        int playerY = flightSprites[0].posY;
        if (!snap) {
            int dist;
            if ((dist = Math.abs(cameraTargetX - playerX)) < 51) {
                cameraTargetX = playerX;
            } else {
                if (dist > 7372) {
                    dist = 7372;
                }
                if (playerX > cameraTargetX) {
                    cameraTargetX += dist;
                } else {
                    cameraTargetX -= dist;
                }
            }
            int minX = playerX - (GameRenderer.viewWidth << 8);
            if (cameraMinX < minX) {
                cameraMinX = minX;
            } else {
                cameraMinX += 1228;
            }
            if (cameraTargetX < cameraMinX) {
                cameraTargetX = cameraMinX;
            }
        } else {
            if ((cameraMinX = playerX - (GameRenderer.viewWidth << 8)) < 0) {
                cameraMinX = 0;
            }
            cameraTargetX = playerX;
        }
        int dist;
        if ((dist = Math.abs(cameraTargetY - playerY)) >= 51 && !snap) {
            if (dist > 7372) {
                dist = 7372;
            }
            if (playerY > cameraTargetY) {
                cameraTargetY += dist;
            } else {
                cameraTargetY -= dist;
            }
        } else {
            cameraTargetY = playerY;
        }
        applyCamera();
    }

    /**
     * Converts to pixels and places the followed point 3/8 of the way across the view. Example: a
     * viewWidth of 240 gives left = x - 90.
     */
    private static void applyCamera() {
        int x = cameraTargetX + prevPanX >> 8;
        int y = (cameraTargetY + prevPanY >> 8) + viewOffsetY;
        int left = x - GameRenderer.viewWidth / 2 + GameRenderer.viewWidth / 8;
        GameRenderer.moveLayer(levelNumber, left, y);
    }

    /**
     * Restarts the draw list with active flight sprites that have the visible bit from
     * markVisible; depth comes from spawnHeight and the id is the slot.
     */
    public static void collectVisibleSprites() {
        visibleCount = 0;
        for (int i = 0; i < 78; i++) {
            if (flightSprites[i].active == 1 && (flightSprites[i].stateFlags & 1) != 0) {
                visibleSprites[visibleCount][0] = flightSprites[i].posX;
                visibleSprites[visibleCount][1] = flightSprites[i].posY;
                visibleSprites[visibleCount][2] = flightSprites[i].spawnHeight;
                visibleSprites[visibleCount][3] = i;
                visibleCount++;
            }
        }
    }

    /**
     * Resets the dialog stack and preallocates 8 pool objects for each item kind: labels (8),
     * icons (9), toggles (10) and, unless either screen is 12, buttons (27). The loop over 0..28
     * acts only on those type numbers.
     */
    public static void initDialogs(int[] sprites) {
        dialogSprites = sprites;
        dialogCount = 0;
        dialogSerial = 0;
        labelUsed = 0;
        iconUsed = 0;
        toggleUsed = 0;
        buttonUsed = 0;
        dialogAction = 0;
        if (eventState != null) {
            for (int i = 0; i < eventState.length; i++) {
                eventState[i] = -1;
            }
        }
        for (int i = 0; i < 15; i++) {
            if (eventOrder != null) {
                for (int j = 0; j < 2; j++) {
                    eventOrder[i][j] = -1;
                }
            }
        }
        dialogCount = 0;
        eventCount = 0;
        (eventPlayer = new FrameRenderer()).data = (byte[]) GameRenderer.slotObjects[spriteHandles[0]];
        eventPlayer.setAnimation(136);
        // String table restored after each dialog switches to its own texts.
        dialogStrings = GameRenderer.activeStrings;
        for (int i = 0; i < 29; i++) {
            switch (i) {
                case 8:
                    labelBase = GameRenderer.objectTop + 1;
                    for (int j = 0; j < 8; j++) {
                        GameRenderer.addStaticObject();
                    }
                    break;
                case 9:
                    iconBase = GameRenderer.objectTop + 1;
                    for (int j = 0; j < 8; j++) {
                        GameRenderer.addSprite(0, dialogSprites);
                    }
                    break;
                case 10:
                    toggleBase = GameRenderer.objectTop + 1;
                    for (int j = 0; j < 8; j++) {
                        GameRenderer.addSpriteVariant(-1, 0, dialogSprites);
                    }
                    break;
                case 27:
                    if (GameConfig.nextScreen != 12 && GameConfig.currentScreen != 12) {
                        buttonBase = GameRenderer.objectTop + 1;
                        for (int j = 0; j < 8; j++) {
                            GameRenderer.addPanel(0, dialogSprites);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static void releaseDialogs() {
        if (eventPlayer != null) {
            eventPlayer.release();
            eventPlayer = null;
        }
    }

    // Dialog state: 17 ints per dialog in eventState, 30 shorts of definition per dialog in eventStatus.
    public static void openDialog(int id) {
        // Holds at most 15 dialogs, and a 16th request is ignored. Reopening an already open id
        // changes nothing but dialogConfirmed.
        if (dialogCount == 15) {
            return;
        }
        dialogConfirmed = true;
        int base = id * 17;
        int definition = id * 30;
        if (eventState[base] == -1) {
            eventState[base] = id;
            GameRenderer.clearInputSlots();
            eventState[base + 1] = 0;
            int pos = base;
            // Three positions, start (k 0), rest (k 1) and exit (k 2), each from its own anchor at
            // definition shorts 25, 26 and 27. Anchor bit 8 is left and 2 right, both together
            // centring x; bit 1 is top and 4 bottom, both together centring y. Start and exit lie
            // a full view beyond the edge, while rest sits on it. Coordinates without anchor bits
            // stay unchanged.
            for (int k = 0; k < 3; k++) {
                short anchor = eventStatus[definition + 25];
                int offX;
                int offY;
                if (k == 1) {
                    offX = 0;
                    offY = 0;
                } else {
                    offX = GameRenderer.viewWidth;
                    offY = GameRenderer.viewHeight;
                }
                if ((anchor & 0xa) == 10) {
                    eventState[pos + 2] = GameRenderer.viewWidth >> 1;
                } else if ((anchor & 8) != 0) {
                    eventState[pos + 2] = -offX;
                } else if ((anchor & 2) != 0) {
                    eventState[pos + 2] = GameRenderer.viewWidth + offX;
                }
                if ((anchor & 5) == 5) {
                    eventState[pos + 3] = GameRenderer.viewHeight >> 1;
                } else if ((anchor & 4) != 0) {
                    eventState[pos + 3] = GameRenderer.viewHeight + offY;
                } else if ((anchor & 1) != 0) {
                    eventState[pos + 3] = -offY;
                }
                pos += 2;
                definition++;
            }
            int stateBase = base;
            int itemDef = id * 30;
            short textTable;
            // A dialog with its own string table loads it; loadStrings leaves the table in
            // activeStrings, and dialogTexts keeps it.
            if ((textTable = eventStatus[itemDef + 29]) != -1) {
                GameRenderer.loadStrings(textTable);
                dialogTexts[id] = GameRenderer.activeStrings;
            }
            // Each item takes the next free object of its kind, and its offset from that kind's
            // base is stored in the dialog's row.
            for (int item = 0; item < 8; item++) {
                short itemType;
                if ((itemType = eventStatus[itemDef + 1]) != -1) {
                    short itemParam = eventStatus[itemDef + 2];
                    switch (itemType) {
                        case 8:
                            GameRenderer.objectPool[labelBase + labelUsed].setUpdating(true);
                            setupDialogItem(id, labelBase + labelUsed, itemParam);
                            eventState[stateBase + 9 + item] = labelUsed;
                            labelUsed++;
                            break;
                        case 9:
                            {
                                GameRenderer.objectPool[iconBase + iconUsed].setUpdating(true);
                                // objectTypeTable has 7 shorts per object type, with the sprite at
                                // index 4.
                                short sprite = GameRenderer.objectTypeTable[itemParam * 7 + 4];
                                ((AnimatedSprite2) GameRenderer.objectPool[iconBase + iconUsed]).loadSprite(sprite, dialogSprites);
                                GameRenderer.objectPool[iconBase + iconUsed].spriteIndex = itemParam;
                                setupDialogItem(id, iconBase + iconUsed, itemParam);
                                eventState[stateBase + 9 + item] = iconUsed;
                                iconUsed++;
                                break;
                            }
                        case 10:
                            {
                                int typeBase = itemParam * 7;
                                short sprite = GameRenderer.objectTypeTable[typeBase + 4];
                                short toggleKind = GameRenderer.objectTypeTable[typeBase + 5];
                                short toggleValue = GameRenderer.objectTypeTable[typeBase + 2];
                                GameRenderer.objectPool[toggleBase + toggleUsed].setUpdating(true);
                                ((AnimatedSprite2) GameRenderer.objectPool[toggleBase + toggleUsed]).loadSpriteAt(toggleKind,
                                        sprite, dialogSprites);
                                GameRenderer.objectPool[toggleBase + toggleUsed].spriteIndex = itemParam;
                                // A kind 0 toggle starts when its value equals playerState, which
                                // is also copied into savedState; a kind 1 toggle starts when
                                // audio mask 2 reports disabled.
                                int selected = 0;
                                switch (toggleKind) {
                                    case 0:
                                        selected = (savedState = playerState) == toggleValue ? 1 : 0;
                                        break;
                                    case 1:
                                        selected = !GameResources.isAudioEnabled(2) ? 1 : 0;
                                        break;
                                    default:
                                        break;
                                }
                                if (selected != 0) {
                                    ((AnimatedSprite2) GameRenderer.objectPool[toggleBase + toggleUsed]).start();
                                } else {
                                    ((AnimatedSprite2) GameRenderer.objectPool[toggleBase + toggleUsed]).pause();
                                }
                                setupDialogItem(id, toggleBase + toggleUsed, itemParam);
                                eventState[stateBase + 9 + item] = toggleUsed;
                                toggleUsed++;
                                break;
                            }
                        case 27:
                            GameRenderer.objectPool[buttonBase + buttonUsed].setUpdating(true);
                            ((AnimatedSprite) GameRenderer.objectPool[buttonBase + buttonUsed]).load(itemParam,
                                    dialogSprites);
                            GameRenderer.objectPool[buttonBase + buttonUsed].spriteIndex = -1;
                            setupDialogItem(id, buttonBase + buttonUsed, itemParam);
                            eventState[stateBase + 9 + item] = buttonUsed;
                            buttonUsed++;
                            break;
                        default:
                            break;
                    }
                }
                itemDef += 3;
            }
            // The serial fixes the stacking order.
            eventState[stateBase + 8] = dialogSerial;
            dialogSerial++;
            dialogCount++;
            return;
        }
    }

    /**
     * Steps every open dialog, closes those that have finished leaving, rebuilds eventOrder oldest
     * first and returns how many remain open. Closing a confirmed dialog applies its effect, which
     * can open another dialog.
     */
    public static int updateDialogs() {
        int offscreen = 0;
        eventCount = 0;
        for (int id = 0; id < 15; id++) {
            int base = id * 17;
            if (eventState[base] != -1) {
                switch (eventState[base + 1]) {
                    case 0:
                        useDialogStrings(id);
                        // Sliding in halves the gap to the rest position each frame and opens
                        // within 1 px. Example: x from -240 toward 0 goes -120, -60, -30 and so
                        // on.
                        eventState[base + 2] = eventState[base + 2] + eventState[base + 4] >> 1;
                        eventState[base + 3] = eventState[base + 3] + eventState[base + 5] >> 1;
                        if (Math.abs(eventState[base + 2] - eventState[base + 4]) <= 1
                                && Math.abs(eventState[base + 3] - eventState[base + 5]) <= 1) {
                            eventState[base + 1] = 1;
                        }
                        break;
                    case 1:
                        {
                            useDialogStrings(id);
                            int stateBase = id * 17;
                            int itemDef = id * 30;
                            for (int item = 0; item < 8; item++) {
                                short itemType;
                                if ((itemType = eventStatus[itemDef + 1]) != -1) {
                                    switch (itemType) {
                                        case 9:
                                            {
                                                int slot = iconBase + eventState[stateBase + 9 + item];
                                                // Items of an open dialog are reset every frame.
                                                GameRenderer.objectPool[slot].reset();
                                                break;
                                            }
                                        case 10:
                                            {
                                                int slot = toggleBase + eventState[stateBase + 9 + item];
                                                GameRenderer.objectPool[slot].reset();
                                                break;
                                            }
                                        case 27:
                                            {
                                                int slot = buttonBase + eventState[stateBase + 9 + item];
                                                GameRenderer.objectPool[slot].reset();
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }
                                itemDef += 3;
                            }
                            // Only the focused dialog honours a close request.
                            if (dialogAction == 1 && activeDialog == id) {
                                eventState[base + 1] = 2;
                                dialogAction = 0;
                                GameRenderer.clearPending();
                            }
                            break;
                        }
                    case 2:
                        {
                            useDialogStrings(id);
                            int stepX;
                            // Sliding out moves a seventh of the gap per frame, at least 1 px.
                            // Example: a gap of 70 steps 10, then 8, then 7.
                            if ((stepX = (eventState[base + 6] - eventState[base + 2]) / 7) == 0) {
                                if (eventState[base + 2] > eventState[base + 6]) {
                                    stepX = -1;
                                } else if (eventState[base + 2] < eventState[base + 6]) {
                                    stepX = 1;
                                }
                            }
                            eventState[base + 2] += stepX;
                            int stepY;
                            if ((stepY = (eventState[base + 7] - eventState[base + 3]) / 7) == 0) {
                                if (eventState[base + 3] > eventState[base + 7]) {
                                    stepY = -1;
                                } else if (eventState[base + 3] < eventState[base + 7]) {
                                    stepY = 1;
                                }
                            }
                            eventState[base + 3] += stepY;
                            // Frame part 8's bounds tell when the dialog has left the view; it
                            // closes then, or once within 2 px of the exit.
                            eventPlayer.fillBounds(8, tempBuffer, 0);
                            int left = tempBuffer[0] >> 8;
                            int top = tempBuffer[1] >> 8;
                            int right = tempBuffer[2] >> 8;
                            int bottom = tempBuffer[3] >> 8;
                            if (left + eventState[base + 2] > GameRenderer.viewWidth
                                    || top + eventState[base + 3] > GameRenderer.viewHeight
                                    || right + eventState[base + 2] < 0 || bottom + eventState[base + 3] < 0) {
                                offscreen = 1;
                            }
                            if (offscreen == 0 && (Math.abs(eventState[base + 2] - eventState[base + 6]) > 2
                                    || Math.abs(eventState[base + 3] - eventState[base + 7]) > 2)) {
                                break;
                            }
                            eventState[base + 1] = 1;
                            int closing = id;
                            // Items give their objects back, and the row is reset to -1.
                            if (dialogCount != 0) {
                                int stateBase = closing * 17;
                                int itemDef = closing * 30;
                                GameRenderer.clearInputSlots();
                                for (int item = 0; item < 8; item++) {
                                    short itemType;
                                    if ((itemType = eventStatus[itemDef + 1]) != -1) {
                                        switch (itemType) {
                                            case 8:
                                                GameRenderer.objectPool[labelBase + eventState[stateBase + 9 + item]].setUpdating(false);
                                                labelUsed--;
                                                break;
                                            case 9:
                                                GameRenderer.objectPool[iconBase + eventState[stateBase + 9 + item]].setUpdating(false);
                                                iconUsed--;
                                                break;
                                            case 10:
                                                GameRenderer.objectPool[toggleBase + eventState[stateBase + 9 + item]].setUpdating(false);
                                                toggleUsed--;
                                                break;
                                            case 27:
                                                GameRenderer.objectPool[buttonBase + eventState[stateBase + 9 + item]].setUpdating(false);
                                                buttonUsed--;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    itemDef += 3;
                                }
                                for (int k = 0; k < 17; k++) {
                                    eventState[stateBase + k] = -1;
                                }
                                dialogCount--;
                            }
                            int dialogId = id;
                            // Cancelled: only dialog 14 has an effect, marking its prompt as seen.
                            if (!dialogConfirmed) {
                                switch (dialogId) {
                                    case 14:
                                        saveData[0] |= 8;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                switch (dialogId) {
                                    case 0:
                                        // Dialog 0 commits a changed language and reloads the
                                        // resources and screen text.
                                        if (savedState != playerState) {
                                            GameRenderer.setLanguage(playerState = savedState);
                                            slideIndex = 0;
                                            GameEngine.releaseResources();
                                            GameEngine.initResources();
                                            GameRenderer.releaseScreenText();
                                            GameRenderer.loadScreenText();
                                        }
                                        break;
                                    case 9:
                                        {
                                            // Dialog 9 buys the selected level for enemyData[level
                                            // · 9 + 6] · 111, sets bit 0x20, refreshes the shop
                                            // and opens dialog 2.
                                            int money = ((saveData[5] & 0xff) << 24) + ((saveData[4] & 0xff) << 16)
                                                    + ((saveData[3] & 0xff) << 8) + (saveData[2] & 0xff)
                                                    - enemyData[selectedLevel * 9 + 6] * 111;
                                            GameRenderer.writeIntLE(saveData, 2, money);
                                            setFlag(selectedLevel, 32);
                                            updateMenu(-1, true, false);
                                            openDialog(2);
                                            break;
                                        }
                                    case 10:
                                        {
                                            // Dialog 10 buys slot lastPos for the spawnTable cost
                                            // · 100, sets its bit, refreshes the shop and opens
                                            // dialog 3.
                                            int money = ((saveData[5] & 0xff) << 24) + ((saveData[4] & 0xff) << 16)
                                                    + ((saveData[3] & 0xff) << 8) + (saveData[2] & 0xff)
                                                    - spawnTable[selectedLevel * 3 * 5 + lastPos * 3 + 2] * 100;
                                            GameRenderer.writeIntLE(saveData, 2, money);
                                            setFlag(selectedLevel, 1 << lastPos);
                                            updateMenu(-1, true, false);
                                            openDialog(3);
                                            break;
                                        }
                                    case 11:
                                    case 13:
                                        // With result 4, dialogs 11 and 13 set gameState 15 on
                                        // screen 12, or on screen 2 request the screen held in
                                        // gameVars[0].
                                        if (dialogResult == 4) {
                                            if (GameConfig.currentScreen == 12) {
                                                gameState = 15;
                                                break;
                                            }
                                            if (GameConfig.currentScreen == 2) {
                                                GameRenderer.gameVars[53] |= 2;
                                                GameConfig.nextScreen = GameRenderer.gameVars[0];
                                            }
                                        }
                                        break;
                                    case 12:
                                        // Dialog 12 resets progress on result 4 and then closes
                                        // every dialog.
                                        if (dialogResult == 4) {
                                            resetProgress();
                                        }
                                        dialogAction = 2;
                                        break;
                                    case 14:
                                        // Dialog 14 confirmed starts mode 3 on level 0 with
                                        // stageMarker 99 and requests screen 12.
                                        selectedLevel = 0;
                                        stageMarker = 99;
                                        gameMode = 3;
                                        saveData[0] |= 8;
                                        GameRenderer.gameVars[0] = 12;
                                        GameRenderer.gameVars[53] |= 2;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            clearStrings((String[]) dialogTexts[id]);
                            dialogTexts[id] = null;
                            // continue keeps the closed dialog out of eventOrder.
                            continue;
                        }
                    default:
                        break;
                }
                int visibleId = id;
                eventOrder[eventCount][0] = eventState[visibleId * 17 + 8];
                eventOrder[eventCount][1] = visibleId;
                eventCount++;
            }
        }
        // Every row's phase becomes 2; rows whose id is -1 are still skipped on later updates.
        if (dialogAction == 2) {
            for (int id = 0; id < 15; id++) {
                int base = id * 17;
                if (dialogAction == 2) {
                    eventState[base + 1] = 2;
                }
            }
            dialogAction = 0;
        }
        int count = eventCount;
        // Exchange sort by serial: after pass i the smallest remaining serial sits at i, so the
        // newest dialog ends up last and is drawn on top.
        for (int i = 0; i < count - 1; i++) {
            for (int j = i + 1; j < count; j++) {
                int ordered = 0;
                int[] first = eventOrder[i];
                int[] second = eventOrder[j];
                if (first[0] == second[0]) {
                    if (first[1] <= second[1]) {
                        ordered = 1;
                    }
                } else if (first[0] > second[0]) {
                    ordered = 1;
                }
                if (ordered != 0) {
                    eventOrder[i] = second;
                    eventOrder[j] = first;
                }
            }
        }
        GameRenderer.activeStrings = dialogStrings;
        return dialogCount;
    }

    /**
     * Draws open dialogs oldest first. The last one, if fully open, becomes activeDialog, and its
     * icons and toggles get the draw buffer.
     */
    public static void drawDialogs(Graphics graphics) {
        if (eventCount <= 0) {
            return;
        }
        for (int order = 0; order < eventCount; order++) {
            int base = eventOrder[order][1] * 17;
            int focused = 0;
            if (order == eventCount - 1) {
                focused = 1;
            }
            if (eventState[base + 1] != 1) {
                focused = 0;
            }
            if (focused != 0) {
                activeDialog = eventOrder[order][1];
            }
            useDialogStrings(eventOrder[order][1]);
            int id = eventOrder[order][1];
            int stateBase = id * 17;
            int itemDef = id * 30;
            int dialogX = eventState[stateBase + 2];
            int dialogY = eventState[stateBase + 3];
            eventPlayer.setFrame(eventStatus[itemDef]);
            // Flag 2 dims the view from 56 px above the dialog; otherwise part 9's bounds get a 4
            // px border and a filled box.
            if ((eventStatus[itemDef + 28] & 2) != 0) {
                Painter.setColor(graphics, 0, 0, 0);
                GameResources.fillArea(graphics, 0, dialogY - 56, GameRenderer.viewWidth, GameRenderer.viewHeight);
            } else {
                eventPlayer.advance(true);
                eventPlayer.fillBounds(9, tempBuffer, 0);
                int left = tempBuffer[0] >> 8;
                int top = tempBuffer[1] >> 8;
                int right = tempBuffer[2] >> 8;
                int bottom = tempBuffer[3] >> 8;
                Painter.setColor(graphics, 96, 37, 1);
                GameResources.fillArea(graphics, GameRenderer.offsetX + dialogX + left - 4,
                        GameRenderer.offsetY + dialogY + top - 4, right - left + 8, bottom - top + 8);
                Painter.setColor(graphics, 247, 255, 152);
                GameResources.fillArea(graphics, GameRenderer.offsetX + dialogX + left, GameRenderer.offsetY + dialogY + top,
                        right - left, bottom - top);
            }
            eventPlayer.draw(graphics, dialogX, dialogY);
            int segments = FrameRenderer.getFrameCount(eventPlayer);
            // Frame part n gives item n's rectangle, for up to 8 items or the frame's part count
            // if that is lower.
            for (int item = 0; item < 8 && item < segments; item++) {
                eventPlayer.fillBounds(item, tempBuffer, 0);
                int left = tempBuffer[0] >> 8;
                int top = tempBuffer[1] >> 8;
                int right = tempBuffer[2] >> 8;
                int bottom = tempBuffer[3] >> 8;
                int width = right - left;
                int height = bottom - top;
                int centerX = left + right >> 1;
                int centerY = top + bottom >> 1;
                int itemX = centerX + dialogX;
                int itemY = centerY + dialogY;
                int itemTop = top + dialogY;
                short itemType;
                if ((itemType = eventStatus[itemDef + 1]) != -1) {
                    short itemParam = eventStatus[itemDef + 2];
                    switch (itemType) {
                        case 8:
                            {
                                // Labels wrap to the part's width in the item's font and are
                                // centred vertically within it.
                                short font = eventStatus[itemDef + 3];
                                int slot = labelBase + eventState[stateBase + 9 + item];
                                GameRenderer.objectPool[slot].setUpdating(true);
                                AnimationTrack label;
                                (label = (AnimationTrack) GameRenderer.objectPool[slot]).setup(itemParam, width, 8192, font,
                                        GameRenderer.lineSpacing(font), height, 1);
                                ((AnimationTrack) GameRenderer.objectPool[slot]).draw(graphics, 0, itemX,
                                        itemTop + (height - label.height >> 1));
                                // Origins are stored so that drawMenuObject places its extras at
                                // the drawn position.
                                GameRenderer.objectPool[slot].originX = itemX;
                                GameRenderer.objectPool[slot].originY = itemTop + (height - label.height >> 1);
                                drawDialogItem(graphics, id, slot);
                                break;
                            }
                        case 9:
                            {
                                int slot = iconBase + eventState[stateBase + 9 + item];
                                GameRenderer.objectPool[slot].setUpdating(true);
                                ((AnimatedSprite2) GameRenderer.objectPool[slot]).paint(graphics, 0, itemX, itemY,
                                        focused != 0 ? GameRenderer.drawBuffer : null);
                                GameRenderer.objectPool[slot].originX = itemX;
                                GameRenderer.objectPool[slot].originY = itemY;
                                drawDialogItem(graphics, id, slot);
                                break;
                            }
                        case 10:
                            {
                                int slot = toggleBase + eventState[stateBase + 9 + item];
                                GameRenderer.objectPool[slot].setUpdating(true);
                                ((AnimatedSprite2) GameRenderer.objectPool[slot]).paint(graphics, 0, itemX, itemY,
                                        focused != 0 ? GameRenderer.drawBuffer : null);
                                GameRenderer.objectPool[slot].originX = itemX;
                                GameRenderer.objectPool[slot].originY = itemY;
                                drawDialogItem(graphics, id, slot);
                                break;
                            }
                        case 27:
                            {
                                int slot = buttonBase + eventState[stateBase + 9 + item];
                                GameRenderer.objectPool[slot].setUpdating(true);
                                ((AnimatedSprite) GameRenderer.objectPool[slot]).draw(graphics, itemX, itemY);
                                GameRenderer.objectPool[slot].originX = itemX;
                                GameRenderer.objectPool[slot].originY = itemY;
                                drawDialogItem(graphics, id, slot);
                                break;
                            }
                        default:
                            break;
                    }
                }
                itemDef += 3;
            }
        }
        GameRenderer.activeStrings = dialogStrings;
    }

    /**
     * Empties a table in place and drops activeStrings if it is that table, so nothing keeps
     * drawing from emptied strings.
     */
    public static void clearStrings(String[] strings) {
        if (strings != null) {
            for (int i = 0; i < strings.length; i++) {
                strings[i] = null;
            }
            if (strings == GameRenderer.activeStrings) {
                GameRenderer.activeStrings = null;
            }
        }
    }

    /**
     * activeStrings is left unchanged for dialogs without their own table.
     */
    private static void useDialogStrings(int id) {
        if (dialogTexts[id] != null) {
            GameRenderer.activeStrings = (String[]) dialogTexts[id];
        }
    }

    /**
     * Only the pause dialog (5) sets an initial item state: toggles 66 and 67 follow audio masks 2
     * and 1, paused when isAudioEnabled reports true and started otherwise.
     */
    private static void setupDialogItem(int dialogId, int slot, int param) {
        switch (dialogId) {
            case 5:
                {
                    AnimatedSprite2 toggle = (AnimatedSprite2) GameRenderer.objectPool[slot];
                    switch (param) {
                        case 66:
                            if (GameResources.isAudioEnabled(2)) {
                                toggle.pause();
                                return;
                            }
                            toggle.start();
                            return;
                        case 67:
                            if (GameResources.isAudioEnabled(1)) {
                                toggle.pause();
                                return;
                            }
                            toggle.start();
                            return;
                        default:
                            return;
                    }
                }
            case 6:
                return;
            default:
                break;
        }
    }

    /**
     * Adds menu-object extras to items of dialogs 2, 3, 4, 7, 9..12 and 14. For dialogs 9 and 10
     * it fills the price placeholder (~2 or ~3) with the same price the purchase in updateDialogs
     * charges.
     */
    private static void drawDialogItem(Graphics graphics, int dialogId, int slot) {
        switch (dialogId) {
            case 2:
            case 3:
            case 4:
            case 7:
            case 11:
            case 12:
            case 14:
                drawMenuObject(graphics, slot);
                break;
            case 9:
                {
                    drawMenuObject(graphics, slot);
                    int price = enemyData[selectedLevel * 9 + 6] * 111;
                    GameRenderer.backupStrings(false);
                    GameRenderer.replaceInStrings("~2", price, null, 0);
                    return;
                }
            case 10:
                {
                    drawMenuObject(graphics, slot);
                    int price = spawnTable[selectedLevel * 3 * 5 + lastPos * 3 + 2] * 100;
                    GameRenderer.backupStrings(false);
                    GameRenderer.replaceInStrings("~3", price, null, 0);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Builds a setup record in tempBuffer and restarts flight sprite slot with it, leaving it
     * inactive (active 0). The record holds the type and entry, a table value chosen by type (4
     * enemy, 2 item, 5 the entry itself, otherwise obstacle), then 0, x, y and slot + 10000. After
     * those come the layer record's shorts from offset + 4, or zeros.
     */
    public static void spawnObject(int slot, int kind, int x, int y, int type, int entry, short[] layerValues, int offset) {
        int value;
        if (type == 4) {
            value = enemyData[entry * 9 + 1];
        } else if (type == 2) {
            value = itemTable[(entry << 2) + 1];
        } else if (type == 5) {
            value = entry;
        } else {
            value = obstacleTable[entry * 5 + 1];
        }
        tempBuffer[0] = type;
        tempBuffer[1] = entry;
        tempBuffer[2] = value;
        tempBuffer[3] = 0;
        tempBuffer[4] = x;
        tempBuffer[5] = y;
        tempBuffer[6] = slot + 10000;
        if (layerValues != null) {
            int i = 7;
            int j = 0;
            while (i < tempBuffer.length) {
                tempBuffer[i] = layerValues[offset + 4 + j];
                i++;
                j++;
            }
        } else {
            for (int i = 7; i < tempBuffer.length; i++) {
                tempBuffer[i] = 0;
            }
        }
        // Restart runs first and setup last, because setup reads the fields set in between.
        flightSprites[slot].restart();
        flightSprites[slot].slot = slot;
        flightSprites[slot].active = 0;
        flightSprites[slot].type = type;
        flightSprites[slot].spriteHandle = kind;
        flightSprites[slot].setup(tempBuffer);
    }

    /**
     * Loads only into an empty slot, so repeated calls keep the existing handle.
     */
    public static void loadSprite(int slot, int index, int param) {
        if (spriteHandles[slot] == -1) {
            spriteHandles[slot] = GameRenderer.loadResource(spriteBytes[index << 1] & 0xff, param, 3, null);
        }
    }

    /**
     * GameRenderer.sprBytes has 6 entries per screen naming the sprites that screen keeps. Every other
     * loaded sprite is released. Returns whether any was. releaseSounds does the same with
     * sprDataBytes.
     */
    public static boolean releaseSprites(int screen) {
        if (spriteHandles == null) {
            return false;
        }
        boolean released = false;
        int base = screen * 6;
        // The loop stops at the shorter of the handle table and the byte table.
        for (int i = 0; i < spriteHandles.length && i < spriteBytes.length; i++) {
            if (spriteHandles[i] != -1) {
                int unused = 1;
                for (int j = 0; j < 6; j++) {
                    if (i == GameRenderer.sprBytes[j + base]) {
                        unused = 0;
                        break;
                    }
                }
                if (unused != 0) {
                    GameRenderer.releaseResource(spriteHandles[i], 3);
                    spriteHandles[i] = -1;
                    released = true;
                }
            }
        }
        return released;
    }

    /**
     * Locks or unlocks sets 1..3, the ones initGame loads.
     */
    private static void lockSprites(boolean locked) {
        if (spriteHandles == null) {
            return;
        }
        for (int i = 1; i < 4; i++) {
            GameRenderer.setResourceLocked(spriteHandles[i], locked);
        }
    }

    /**
     * Works like releaseSprites, but for soundHandles: it keeps the ids the screen lists in
     * sprDataBytes and releases with type 0.
     */
    public static boolean releaseSounds(int screen) {
        if (soundHandles == null) {
            return false;
        }
        boolean released = false;
        int base = screen * 6;
        for (int i = 0; i < soundHandles.length && i < soundBytes.length; i++) {
            if (soundHandles[i] != -1) {
                int unused = 1;
                for (int j = 0; j < 6; j++) {
                    if (i == GameRenderer.sprDataBytes[j + base]) {
                        unused = 0;
                        break;
                    }
                }
                if (unused != 0) {
                    GameRenderer.releaseResource(soundHandles[i], 0);
                    soundHandles[i] = -1;
                    released = true;
                }
            }
        }
        return released;
    }

    /**
     * Round-robin over slots 4..77 from nextSlot, trying each once (74 tries). A slot qualifies
     * when inactive, or when its right edge (posX plus half its scaled clip width) is at or behind
     * cameraMinX. nextSlot stays on the slot found. Returns -1 when none qualifies.
     */
    static int findFreeSlot() {
        for (int i = 0; i < 74; i++) {
            if (flightSprites[nextSlot].active == 0) {
                return nextSlot;
            }
            if (flightSprites[nextSlot].posX + (flightSprites[nextSlot].frameRenderer.clipMaxX * flightSprites[nextSlot].scale >> 1)
                    <= cameraMinX) {
                return nextSlot;
            }
            if (++nextSlot >= 78) {
                nextSlot = 4;
            }
        }
        return -1;
    }

    /**
     * Phase 3 updates state: fixed slots 0..3 first, then layer spawning up to 1228 px ahead of
     * slot 0, then slots 4 and up while recording lastActiveSlot. Phase 4 moves slots 0..3 and
     * 4..lastActiveSlot. Other phases do nothing.
     */
    public static void updateObjects(int phase) {
        switch (phase) {
            case 3:
                {
                    // particleCount restarts on every state update.
                    particleCount = 0;
                    for (int i = 0; i < 4; i++) {
                        FlightSprite sprite;
                        if ((sprite = flightSprites[i]).active == 1) {
                            sprite.updateState();
                        }
                    }
                    int limitX = (flightSprites[0].posX >> 8) + 1228;
                    spawnFromLayer(levelNumber, limitX);
                    int length = flightSprites.length;
                    lastActiveSlot = 0;
                    for (int i = 4; i < length; i++) {
                        FlightSprite sprite;
                        if ((sprite = flightSprites[i]).active == 1) {
                            sprite.updateState();
                            lastActiveSlot = i;
                        }
                    }
                    break;
                }
            case 4:
                for (int i = 0; i < 4; i++) {
                    FlightSprite sprite;
                    if ((sprite = flightSprites[i]).active == 1) {
                        sprite.updateMovement();
                    }
                }
                for (int i = 4; i <= lastActiveSlot; i++) {
                    FlightSprite sprite;
                    if ((sprite = flightSprites[i]).active == 1) {
                        sprite.updateMovement();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Walks the layer's objects from layerCursor, spawning items (kind 0x40000) and obstacles
     * (kind 0x60000 without bit 0x8000) as flight sprites and skipping other kinds. It stops,
     * keeping the cursor, at the first object whose left edge is past limitX or when no slot is
     * free, so objects must be ordered by left edge. Always returns true.
     */
    public static boolean spawnFromLayer(int layer, int limitX) {
        int[] objects = (int[]) GameRenderer.layerExtras[layer];
        short[] rects = (short[]) GameRenderer.layerTileSets[layer];
        int end = GameRenderer.objectFrames[layer] * 12;
        while (layerCursor < end) {
            int kind;
            if ((kind = objects[layerEntry] & 0x70000) == 262144 || kind == 393216 && (objects[layerEntry] & 0x8000) == 0) {
                int type;
                int entry;
                if (kind == 262144) {
                    type = 1;
                    // The entry number is bits 10..15 for items and bits 10..14 for obstacles.
                    entry = (objects[layerEntry] & 0xfc00) >> 10;
                } else {
                    type = 2;
                    entry = (objects[layerEntry] & 0x7c00) >> 10;
                }
                short left = rects[layerCursor];
                short top = rects[layerCursor + 1];
                // Rectangle shorts are left, top, right and bottom, and the sprite is placed at
                // the centre.
                int centerX = left + rects[layerCursor + 2] >> 1;
                int centerY = top + rects[layerCursor + 3] >> 1;
                if (rects[layerCursor] > limitX) {
                    return true;
                }
                int cursor = layerCursor;
                int spawned = 1;
                short objectKind;
                int objectType;
                // Items (4 shorts each in itemTable) become type 2, and obstacles (5 shorts each
                // in obstacleTable) type 3.
                if (type == 1) {
                    objectKind = itemTable[entry << 2];
                    objectType = 2;
                } else {
                    objectKind = obstacleTable[entry * 5];
                    objectType = 3;
                }
                int slot;
                if ((slot = findFreeSlot()) != -1) {
                    spawnObject(slot, objectKind, centerX, centerY, objectType, entry, rects, cursor);
                } else {
                    spawned = 0;
                }
                if (spawned == 0) {
                    return true;
                }
            }
            layerCursor += 12;
            layerEntry++;
        }
        return true;
    }

    /**
     * Counts eventDelay down, then opens the renderer dialog and sets stateFlags bit 1. It does
     * this again on each later call until updateTransition sets pendingEvent back to -1.
     */
    public static void updatePendingEvent() {
        if (pendingEvent == -1) {
            return;
        }
        if (--eventDelay <= 0) {
            eventDelay = 0;
            GameRenderer.openDialog(pendingEvent);
            stateFlags |= 1;
        }
    }

    /**
     * Returns true when the renderer dialog reports finished, after resetAudioState clears bit 1
     * and the pending event is dropped. dialogMode 31 moves on to 32.
     */
    public static boolean updateTransition() {
        if (GameRenderer.updateDialog()) {
            resetAudioState();
            pendingEvent = -1;
            return true;
        }
        if (GameRenderer.dialogMode == 31) {
            GameRenderer.dialogMode = 32;
        }
        return false;
    }

    /**
     * Draws only when dialogFlags bits 1 and 2 are set in dialogMode 34. The talk frame goes at x
     * -frameOffsetX, mirrored with flag 0x80, and the current line at pathPoints point 1, 12 px
     * higher; a null-graphics pass runs first.
     */
    public static void drawTalkBox(Graphics graphics, int y) {
        if ((GameRenderer.dialogFlags & 1) != 0 && (GameRenderer.dialogFlags & 2) != 0
                && GameRenderer.dialogMode == 34) {
            int x = 0 - frameOffsetX;
            GameRenderer.activeStrings = GameRenderer.dialogStrings;
            int line;
            if ((line = GameRenderer.dialogCounter) >= GameRenderer.dialogMaxCounter) {
                line = GameRenderer.dialogMaxCounter - 1;
            }
            GameRenderer.drawDialog(null, 0, 0, line, true);
            int textOffset = pathPoints[2];
            int flip = (GameRenderer.dialogFlags & 0x80) != 0 ? 2 : 0;
            GameRenderer.drawTileObject(graphics, GameRenderer.offsetX + x, GameRenderer.offsetY + y, 239, iconFrame, flip,
                    (byte[]) GameRenderer.slotObjects[spriteHandles[3]]);
            GameRenderer.drawDialog(graphics, x + textOffset, y - 12 + pathPoints[3], line, false);
            // dialogReveal grows by 2 per draw once it has started.
            if (GameRenderer.dialogReveal != 0) {
                GameRenderer.dialogReveal += 2;
            }
            return;
        }
    }

    /**
     * After GameResources.reset(2), clears stateFlags bits 1 and 0x40 and sets 8.
     */
    private static void resetAudioState() {
        GameResources.reset(2);
        stateFlags = (stateFlags & ~0x41) | 8;
    }

    /**
     * Any exception from the platform request gives false; success waits 100 ms before returning
     * true.
     */
    public static boolean openLink(int index) {
        try {
            GameResources.platformRequest(linkTargets[index]);
            Thread.sleep(100L);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Frees the captions and the slide picture; whichever is already null is skipped.
     */
    public static void releaseSlides() {
        if (slideLines != null) {
            for (int i = 0; i < slideLines.length; i++) {
                slideLines[i] = null;
            }
            slideLines = null;
        }
        if (slideImage != null) {
            GameResources.clearImageSet(slideImage);
            slideImage = null;
        }
    }

    /**
     * Cancel sets bit 4 of gameVars[53], and confirm sets bit 2, but only in slideMode 2. Paging
     * wraps around and selects screen 6 + slideIndex; screens 6..9 show slides. Always returns
     * false.
     */
    public static boolean handleSlideInput(boolean confirm, boolean cancel, boolean previous, boolean next) {
        if (cancel) {
            GameRenderer.gameVars[53] |= 4;
        } else if (slideMode == 2 && confirm) {
            GameRenderer.gameVars[53] |= 2;
            GameConfig.nextScreen = 13;
            GameConfig.appFlags |= 0x80;
        } else if (slideCount > 1 && (previous || next)) {
            // Example: with 4 slides, previous at index 0 gives 3, so gameVars[0] becomes 9.
            if (previous) {
                if (--slideIndex < 0) {
                    slideIndex = slideCount - 1;
                }
            } else if (++slideIndex > slideCount - 1) {
                slideIndex = 0;
            }
            GameRenderer.gameVars[0] = 6 + slideIndex;
            GameRenderer.gameVars[53] |= 2;
        }
        return false;
    }

    /**
     * The path is folder + letter + extension, for example GMG/l1/a.png. .png loads as type 2 and
     * anything else as type 4.
     */
    private static Object loadAsset(char letter, String folder, String extension) {
        return GameResources.loadResource(new StringBuffer().append(folder).append(letter).append(extension).toString(),
                extension.equals(".png") ? 2 : 4);
    }
}
