package com.CytaVo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shop (screen 4) as a player uses it, in order: enter it, fail to pay, buy plane 1 and its
 * upgrade 1, fly with them, restart and find them still owned. Up and down choose the plane, left
 * and right the upgrade, FIRE buys the focused upgrade, the right soft key flies or buys the plane.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    private static final int PLANE = 1, UPGRADE = 1, PLANE_PRICE = 555, UPGRADE_PRICE = 200;

    @Test
    public void a_shopShowsThePlanesTheirUpgradesAndTheMoney() throws Exception {
        Emulator.start();
        assertTrue(Emulator.screen(1));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.screen(2));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.screen(3));
        assertTrue("intro offer", Emulator.waitFor(() -> open(14)));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // "No": past the intro mission
        assertTrue(Emulator.waitFor(ShopTest::closed));
        Emulator.press(Emulator.FIRE); // endless run
        assertTrue("shop", Emulator.screen(4));
        synchronized (GameConfig.class) {
            // ten plane cards and five upgrade icons (40..44) for the selected plane
            assertEquals(15, GameLogic.spawnEnd - GameLogic.spawnBase);
            assertEquals(44, GameRenderer.objectPool[GameLogic.spawnEnd - 1].spriteIndex);
            GameRenderer.writeIntLE(GameLogic.saveData, 2, 50);
        }
        java.lang.reflect.Field shown = GameLogic.class.getDeclaredField("pendingIndex");
        shown.setAccessible(true);
        assertTrue("the counter reaches the money", Emulator.waitFor(() -> {
            try {
                return shown.getInt(null) == 50;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
    }

    @Test
    public void b_withoutEnoughMoneyNothingIsBought() {
        Emulator.press(Emulator.DOWN);
        synchronized (GameConfig.class) {
            assertEquals(PLANE, GameLogic.selectedLevel);
        }
        byte[] before = save();
        Emulator.press(Emulator.SOFT_RIGHT); // plane 1 costs 555
        assertTrue(Emulator.waitFor(() -> open(4) && !open(9)));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(ShopTest::closed));
        Emulator.press(Emulator.FIRE); // upgrade 0 costs 100
        assertTrue(Emulator.waitFor(() -> open(4) && !open(10)));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(ShopTest::closed));
        assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(save()));
    }

    @Test
    public void c_buyingThePlaneTakesItsPriceAndMarksItOwned() {
        synchronized (GameConfig.class) {
            GameRenderer.writeIntLE(GameLogic.saveData, 2, 5000);
        }
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitFor(() -> open(9)));
        Emulator.sleep(300);
        synchronized (GameConfig.class) {
            assertEquals("Buy plane for " + PLANE_PRICE + "?", ((String[]) GameLogic.dialogTexts[9])[0]);
        }
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> open(2)));
        synchronized (GameConfig.class) {
            assertEquals(5000 - PLANE_PRICE, Emulator.money());
            assertTrue(GameLogic.hasFlag(PLANE, 0x20));
            // the setter adds the bit: unlocked (0x40) stays, and no upgrade is owned yet
            assertEquals(0x60, GameLogic.saveData[10 + PLANE]);
            assertEquals(0x60, GameLogic.saveData[10]); // plane 0 untouched
        }
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(ShopTest::closed));
    }

    @Test
    public void d_buyingAnUpgradeTakesItsPriceAndMarksItOwned() {
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> open(10)));
        Emulator.sleep(300);
        synchronized (GameConfig.class) {
            assertEquals("Buy upgrade for " + UPGRADE_PRICE + "?", ((String[]) GameLogic.dialogTexts[10])[0]);
        }
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> open(3)));
        synchronized (GameConfig.class) {
            assertEquals(5000 - PLANE_PRICE - UPGRADE_PRICE, Emulator.money());
            assertTrue(GameLogic.hasFlag(PLANE, 1 << UPGRADE));
            assertFalse(GameLogic.hasFlag(PLANE, 1));
            assertEquals(0x60 | 1 << UPGRADE, GameLogic.saveData[10 + PLANE]);
        }
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(ShopTest::closed));
    }

    private static int refill;

    @Test
    public void e_playFliesTheChosenPlaneWithItsUpgrade() {
        Emulator.press(Emulator.SOFT_RIGHT); // object 60: the plane is owned now, so it flies
        assertTrue("flight", Emulator.screen(12));
        assertTrue(Emulator.waitFor(() -> GameLogic.resetMode >= 4 && GameLogic.flightSprites[0] != null));
        Emulator.sleep(500);
        synchronized (GameConfig.class) {
            assertEquals(PLANE, GameLogic.flightSprites[0].index);
            assertEquals(GameLogic.extraShorts[(GameLogic.enemyData[PLANE * 9 + 5] << 2) + 3], GameLogic.maxEnergy);
            // the owned upgrade, and only it, is offered in the flight's popup
            short entry = GameLogic.spawnTable[PLANE * 15 + UPGRADE * 3];
            assertEquals(28 + entry, GameRenderer.objectPool[GameLogic.lanePositionBytes[0]].dataIndex);
            assertEquals(-1, GameLogic.lanePositionBytes[1]);
            GameLogic.coinTotal = GameLogic.spawnTable[PLANE * 15 + UPGRADE * 3 + 1];
            refill = GameLogic.shotCount;
        }
        Emulator.press(Emulator.FIRE); // opens the popup
        assertTrue(Emulator.waitFor(() -> GameLogic.popupState == 1));
        Emulator.press(Emulator.UP); // lane 0: pays its coins and applies it
        synchronized (GameConfig.class) {
            assertEquals(0, GameLogic.coinTotal);
            assertTrue("energy refill of pickup " + entry(), GameLogic.shotCount > refill);
        }
    }

    @Test
    public void f_whatWasBoughtIsKeptAfterARestart() {
        GameConfig.shutdown(); // MainApp.destroyApp: saves and lets go of everything
        GameConfig.start();    // a new start reads the record store savPF back
        assertTrue(Emulator.screen(1));
        synchronized (GameConfig.class) {
            assertTrue(GameLogic.hasFlag(PLANE, 0x20));
            assertTrue(GameLogic.hasFlag(PLANE, 1 << UPGRADE));
            assertFalse(GameLogic.hasFlag(2, 0x20));
        }
    }

    // No dialog, and the screen's objects take the focus again.
    private static boolean closed() {
        return GameLogic.dialogCount == 0 && (GameRenderer.inputSlots[2] != -1 || GameRenderer.inputSlots[3] != -1);
    }

    private static int entry() {
        return GameLogic.spawnTable[PLANE * 15 + UPGRADE * 3];
    }

    // The dialog is up and takes keys (phase 1: open).
    private static boolean open(int dialog) {
        return GameLogic.eventState[dialog * 17] == dialog && GameLogic.eventState[dialog * 17 + 1] == 1;
    }

    private static byte[] save() {
        synchronized (GameConfig.class) {
            return GameLogic.saveData.clone();
        }
    }
}
