/*
 * Plays the flight screen through MicroEmulator and then checks its rules directly on the live
 * game objects. The tests run in name order and share one running MIDlet, started only in a_. Each
 * test starts where the one before it left off: b_ starts from the menu that a_ returned to, c_
 * flies from that menu again, and d_ to f_ reuse the plane c_ leaves flying. Reads and writes of
 * game state take the GameConfig class lock, so no timer tick runs between a set and its check.
 */
package com.CytaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The flight (screen 12) as a player runs it: endless mode to the crash, the results and an
 * unlock, back to the menu; the intro mission from its goal to its reward. Then the rules they rest
 * on, checked on the running game under its lock.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlightTest {
    @Test
    public void a_endlessFliesCollectsCrashesAndPaysOut() {
        // Only one MIDlet can run in a JVM, so this is the only start; every later test depends on
        // the game it leaves running.
        Emulator.start();
        assertTrue(Emulator.screen(1));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.screen(2));
        // Money is read before the flight so that the last assertion can require exactly one
        // payout on top of it.
        final int money = Emulator.money();
        flyEndless();
        // The assertion below treats layerData[10] as the camera position, so it only has to grow
        // while the plane flies.
        final int camera = GameRenderer.layerData[10];
        assertTrue("coins", Emulator.waitFor(() -> GameLogic.coinTotal > 0));
        assertTrue("camera follows", GameRenderer.layerData[10] > camera);
        assertTrue("energy falls", GameLogic.energy < GameLogic.maxEnergy);
        GameBase.canvas.keyPressed(Emulator.UP);
        assertTrue("climbs", Emulator.waitFor(() -> GameLogic.flightSprites[0].heading > 32768));
        GameBase.canvas.keyReleased(Emulator.UP);
        assertTrue("distance counts", Emulator.waitFor(() -> GameLogic.currentDistance() >= 25));
        synchronized (GameConfig.class) {
            // A near-empty tank makes the plane crash soon. Setting it under the lock keeps a tick
            // from running between the write and the wait.
            GameLogic.energy = 50;
        }
        assertTrue("crash", Emulator.waitFor(() -> GameLogic.flightSprites[0].phase == 1));
        // Read after the crash, this distance is the least that the best distance and the payout
        // are checked against.
        final int distance = GameLogic.currentDistance();
        assertTrue("results", Emulator.waitFor(() -> GameLogic.gameState == 8));
        assertTrue("unlock dialog", Emulator.waitFor(() -> GameLogic.dialogCount > 0 && GameLogic.hasFlag(1, 64)));
        assertTrue(GameLogic.hasFlag(1, 64));
        assertTrue("best distance kept", GameLogic.stats[1] >= distance);
        // Each coin and each unit of distance pays 100, as f_ shows: 7 coins and distance 59 give
        // a rewardCount of 66 and 6600 money.
        assertTrue("money", Emulator.money() >= (distance + GameLogic.coinTotal) * 100);
        final int payout = GameLogic.rewardCount * 100;
        // Each FIRE closes one unlock dialog or presses the results' button, with 1.2 seconds
        // between presses. The loop stops as soon as the screen leaves 12, or after 12 presses.
        for (int i = 0; i < 12 && GameConfig.currentScreen == 12; i++) {
            Emulator.press(Emulator.FIRE); // OK on each unlock, then the results' button
            Emulator.sleep(1200);
        }
        assertTrue("back to the menu", Emulator.screen(2));
        assertEquals("one payout, however many unlocks show", money + payout, Emulator.money());
    }

    @Test
    public void b_missionShowsItsGoalCountsAndRewards() {
        synchronized (GameConfig.class) {
            // Clearing bit 3 makes the intro mission offer appear again; flyEndless sets the bit
            // to skip it.
            GameLogic.saveData[0] &= ~8;
        }
        Emulator.press(Emulator.FIRE);
        assertTrue("intro offer", Emulator.waitFor(() -> GameConfig.currentScreen == 3 && GameLogic.dialogCount > 0));
        Emulator.press(Emulator.FIRE);
        assertTrue("flight", Emulator.screen(12));
        // Mode 3 is the intro mission; flyEndless expects mode 0 for the endless run.
        assertEquals(3, GameLogic.gameMode);
        assertTrue("stage shown", Emulator.waitFor(() -> GameLogic.pendingEvent == 50));
        // FIRE steps through the stage messages until mission type 0 shows event 60, its goal,
        // with at most 8 presses.
        for (int i = 0; i < 8 && !(GameLogic.missionType == 0 && GameLogic.pendingEvent == 60); i++) {
            Emulator.press(Emulator.FIRE);
            Emulator.sleep(400);
        }
        assertTrue("goal shown", GameLogic.missionType == 0 && GameLogic.pendingEvent == 60);
        for (int i = 0; i < 5 && (GameLogic.stateFlags & 1) != 0; i++) {
            Emulator.press(Emulator.FIRE);
        }
        // Collected coins first go into coinsPending (see c_), so the reward is measured on the
        // sum.
        final int coins = GameLogic.coinTotal + GameLogic.coinsPending;
        // Holding UP keeps the plane climbing until it loops, which is mission 0's goal.
        GameBase.canvas.keyPressed(Emulator.UP); // a loop is the goal
        assertTrue("success", Emulator.waitFor(() -> GameLogic.missionType == -1 && GameLogic.musicOn));
        GameBase.canvas.keyReleased(Emulator.UP);
        assertTrue("reward", GameLogic.coinTotal + GameLogic.coinsPending >= coins + 10);
        final Emulator.Condition stageTwo = () -> GameLogic.levelNumber == 1 && GameLogic.gameState == 4;
        boolean reached = false;
        // waitFor gives up after ten seconds, so nine tries give the stage up to ninety seconds to
        // end.
        for (int i = 0; i < 9 && !reached; i++) {
            reached = Emulator.waitFor(stageTwo); // on to the stage's end
        }
        assertTrue("stage 2", reached);
        for (int i = 0; i < 5 && (GameLogic.stateFlags & 1) != 0; i++) {
            Emulator.press(Emulator.FIRE);
        }
        // SOFT_LEFT opens the pause dialog, and select then finds and activates the object of type
        // 65, its Menu entry.
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue("pause", Emulator.waitFor(() -> GameLogic.dialogCount == 1));
        Emulator.select(65); // Menu
        assertTrue("back to the menu", Emulator.screen(2));
        // frameCount still rising shows that the timer keeps ticking after the flight has been
        // left.
        final int frame = GameConfig.frameCount;
        assertTrue("the game goes on", Emulator.waitFor(() -> GameConfig.frameCount > frame + 10));
    }

    @Test
    public void c_overlapAndHit() {
        flyEndless();
        synchronized (GameConfig.class) {
            FlightSprite plane = GameLogic.flightSprites[0];
            // Positions are in 8.8 fixed point, so 200 << 8 is 200 pixels. With a reach of 0 only
            // the plane's own position overlaps, and a reach of 200 << 8 covers the offset point.
            assertTrue(plane.overlaps(null, 0, plane.posX, plane.posY));
            assertFalse(plane.overlaps(null, 0, plane.posX + (200 << 8), plane.posY));
            assertTrue(plane.overlaps(null, 200 << 8, plane.posX + (200 << 8), plane.posY));
            FlightSprite pickup = find(3), hazard = find(2);
            int pending = GameLogic.coinsPending;
            pickup.posX = plane.posX + (300 << 8);
            pickup.posY = plane.posY;
            // At 300 pixels away the pickup is out of reach and stays active.
            plane.checkHit(pickup);
            assertEquals("out of reach", 1, pickup.active);
            pickup.posX = plane.posX;
            plane.checkHit(pickup);
            assertEquals("collected", 0, pickup.active);
            // The pickup pays column 3 of its five-int row in obstacleTable.
            assertEquals(pending + GameLogic.obstacleTable[pickup.index * 5 + 3], GameLogic.coinsPending);
            hazard.posX = plane.posX;
            hazard.posY = plane.posY;
            plane.stateFlags &= ~0x1000;
            // Per the shield comment, spawnIndex 5 keeps the hit flag clear; with 0 the same hit
            // sets 0x1000.
            GameLogic.spawnIndex = 5; // a shield
            plane.checkHit(hazard);
            assertEquals("shielded", 0, plane.stateFlags & 0x1000);
            GameLogic.spawnIndex = 0;
            plane.checkHit(hazard);
            assertEquals("hit", 0x1000, plane.stateFlags & 0x1000);
            // Clearing the hit flag and the hazard lets d_ and e_ start from an unhurt plane.
            plane.stateFlags &= ~0x1000;
            hazard.active = 0;
        }
    }

    @Test
    public void d_energyAndCoinAccounting() {
        synchronized (GameConfig.class) {
            FlightSprite plane = GameLogic.flightSprites[0];
            int max = GameLogic.maxEnergy;
            GameLogic.energy = max / 2;
            // With a tank of 1000, energy goes from 500 to 500 + 10 − 10 = 500.
            GameLogic.shotCount = 1; // one refill step: 1 % of the tank, less the 10 spent
            plane.updateState();
            assertEquals(max / 2 + max / 100 - 10, GameLogic.energy);
            GameLogic.energy = max;
            GameLogic.shotCount = 3;
            // Three refill steps from a full tank would overflow it, but the result is capped at
            // max.
            plane.updateState();
            assertEquals("never above the tank", max, GameLogic.energy);
            GameLogic.coinTotal = 3;
            // With 3 coins, fireShots(5) fails and still takes all 3.
            assertFalse("pays what there is", plane.fireShots(5));
            assertEquals(0, GameLogic.coinTotal);
            GameLogic.energy = 5;
            GameLogic.shotCount = 0;
            // Energy 5 with 10 spent is clamped to 0, and an empty tank sets phase 1, a crash.
            // Both values are restored afterwards.
            plane.updateState();
            assertEquals(0, GameLogic.energy);
            assertEquals("empty tank crashes", 1, plane.phase);
            plane.phase = 0;
            GameLogic.energy = max;
        }
    }

    @Test
    public void e_missionSuccessAndFailure() {
        synchronized (GameConfig.class) {
            FlightSprite plane = GameLogic.flightSprites[0];
            GameLogic.startMission(1, false); // stay unhurt until the timer runs out
            GameLogic.missionTimer = 2;
            // With the timer at 2, the first update returns 0 (still running) and the second
            // returns 2 (outlasted). The reward then adds the mission's obstacleTable column 3 to
            // shotCount.
            assertEquals(0, GameLogic.updateMission());
            int refill = GameLogic.shotCount;
            assertEquals("outlasted", 2, GameLogic.updateMission());
            assertEquals("reward: energy", refill + GameLogic.obstacleTable[1 * 5 + 3], GameLogic.shotCount);
            GameLogic.startMission(1, false);
            plane.stateFlags |= 0x1000;
            assertEquals("hurt", 1, GameLogic.updateMission());
            plane.stateFlags &= ~0x1000;
            GameLogic.startMission(0, false); // a loop before the timer runs out
            GameLogic.missionTimer = 1;
            // One update with the timer at 1 and no loop fails the mission and sets missionType to
            // −1; after that, updates return 0.
            assertEquals("too late", 1, GameLogic.updateMission());
            assertEquals(-1, GameLogic.missionType);
            assertEquals("no mission, nothing counts", 0, GameLogic.updateMission());
        }
    }

    @Test
    public void f_resultsArithmeticAndUnlocks() {
        synchronized (GameConfig.class) {
            GameLogic.gameMode = 0;
            // The offset cancels the plane's position term, so the results count a distance of 59.
            GameLogic.distanceOffset = 59 - (GameLogic.flightSprites[0].posX >> 8) / 80;
            GameLogic.coinTotal = 7;
            // A best distance of 1000 keeps 59 from replacing it.
            GameLogic.stats[1] = 1000;
            int before = Emulator.money();
            results();
            assertEquals("coins and distance", 66, GameLogic.rewardCount);
            assertEquals(before + 6600, Emulator.money());
            assertEquals("the best distance stays", 1000, GameLogic.stats[1]);
            // rule 1 (distance 60) is not met at 59: planes 2 and 9 (rule 1) stay locked
            assertFalse(GameLogic.hasFlag(2, 64));
            GameLogic.distanceOffset++;
            // With the best reset to 0, the distance of 60 becomes the new best and meets unlock
            // rule 1.
            GameLogic.stats[1] = 0;
            results();
            assertTrue("rule 1 met at 60", GameLogic.hasFlag(2, 64));
            assertEquals(60, GameLogic.stats[1]);
            assertFalse("rule 2 (distance 100) not met", GameLogic.hasFlag(3, 64));
        }
    }

    /** From the main menu: Play, the endless run, the shop's Fly, until the plane flies. */
    private static void flyEndless() {
        synchronized (GameConfig.class) {
            GameLogic.saveData[0] |= 8; // the intro offer was seen
        }
        Emulator.press(Emulator.FIRE);
        assertTrue("mode choice", Emulator.screen(3));
        Emulator.press(Emulator.FIRE);
        assertTrue("shop", Emulator.screen(4));
        Emulator.press(Emulator.SOFT_RIGHT); // Fly
        assertTrue("flight", Emulator.screen(12));
        assertTrue("flying", Emulator.waitFor(() -> GameLogic.gameState == 4 && GameLogic.flightSprites[0].posX > 0));
        assertEquals(0, GameLogic.gameMode);
    }

    /** Counts the results up to the call that pays out and checks the unlock rules. */
    private static void results() {
        GameLogic.startResults(-1);
        GameLogic.rewardCount = 0;
        int before = Emulator.money();
        // updateResults is called until money changes, which is the payout step. The cap of 400
        // calls turns a missing payout into a failed assertion rather than a hang.
        for (int i = 0; i < 400 && Emulator.money() == before; i++) {
            GameLogic.updateResults();
        }
    }

    private static FlightSprite find(int type) {
        // The search starts at slot 4, past the plane in slot 0. It fails the test if no active
        // sprite of that type is found.
        for (int i = 4; i < GameLogic.flightSprites.length; i++) {
            if (GameLogic.flightSprites[i].active == 1 && GameLogic.flightSprites[i].type == type) {
                return GameLogic.flightSprites[i];
            }
        }
        throw new AssertionError("no sprite of type " + type);
    }
}
