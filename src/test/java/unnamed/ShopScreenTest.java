package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The item and shop screen (states 39, 40, 42), played with keys from a new game.
 */
public class ShopScreenTest {

    private MainCanvas canvas;

    @After
    public void tearDown() {
        GameHarness.stop();
    }

    /** Map → game menu (left soft key) → 物品 tab (right three times). */
    private void openItemsTab() {
        GameHarness.press(-6);
        assertTrue(GameHarness.waitForState(8, 10000));
        GameHarness.sleep(500);
        for (int i = 0; i < 3; i++) {
            GameHarness.press(-4);
        }
        GameHarness.waitEquals(3, () -> canvas.gameState.menuMode);
    }

    /** Map → game menu → 系统 tab (left once) → 随身商店 → the category row, fire. */
    private void openPortableShop(int category) {
        GameHarness.press(-6);
        assertTrue(GameHarness.waitForState(8, 10000));
        GameHarness.sleep(500);
        GameHarness.press(-3);
        GameHarness.waitEquals(4, () -> canvas.gameState.menuMode);
        GameHarness.press(-5);
        GameHarness.waitEquals(12, () -> canvas.gameState.menuMode);
        for (int i = 0; i < category; i++) {
            GameHarness.press(-2);
        }
        GameHarness.press(-5);
        assertTrue(GameHarness.waitForState(40, 10000));
        GameHarness.sleep(300);
    }

    /** Fire twice: the purchase question, then the purchase. */
    private void buyRow() {
        GameHarness.press(-5);
        GameHarness.press(-5);
        GameHarness.waitFor(() -> canvas.overlay.text != null, 15000);
        assertNotNull(canvas.overlay.text);
    }

    private void waitMessageClosed() {
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.overlay.text == null;
            }
        }, 10000));
    }

    @Test
    public void itemPageListsConsumablesAndFireUsesOneOnAMember() {
        canvas = GameHarness.startNewGame();
        openItemsTab();
        GameHarness.press(-5);
        assertTrue(GameHarness.waitForState(42, 10000));
        GameHarness.sleep(300);
        GameHarness.waitEquals(0, () -> canvas.shopScreen.itemKind);
        // A new game holds 5 鸡酥, the page's only row.
        assertEquals(1, canvas.gameState.lists[0].size());
        assertEquals(5, Painter.countItem(canvas.gameState.lists[0], 0));
        GameHarness.waitEquals(0, () -> canvas.gameState.cursor);

        GameHarness.press(-5);
        assertTrue(GameHarness.waitForState(8, 10000));
        GameHarness.waitEquals(11, () -> canvas.gameState.menuMode);
        GameHarness.waitEquals(0, () -> canvas.gameState.selectedChar);

        // The game menu's clear goes back to the items page, whose clear goes back to 物品.
        GameHarness.press(-7);
        assertTrue(GameHarness.waitForState(42, 10000));
        GameHarness.press(-7);
        assertTrue(GameHarness.waitForState(8, 10000));
        GameHarness.waitEquals(3, () -> canvas.gameState.menuMode);
        GameHarness.waitEquals(0, () -> canvas.gameState.cursor);
    }

    @Test
    public void buyingAddsTheItemAndTakesTheMoney() {
        canvas = GameHarness.startNewGame();
        canvas.gameState.money = 1000; // as if won in battles
        openPortableShop(0);
        GameHarness.waitEquals(0, () -> canvas.shopScreen.shopCategory);
        GameHarness.waitEquals(0, () -> canvas.shopScreen.itemKind);

        buyRow(); // 鸡酥, 200
        GameHarness.waitEquals(800, () -> canvas.gameState.money);
        GameHarness.waitEquals(6, () -> Painter.countItem(canvas.gameState.lists[0], 0));
        waitMessageClosed();

        // Clear leaves for the shop list; 材料 sells into the materials.
        GameHarness.press(-7);
        assertTrue(GameHarness.waitForState(8, 10000));
        GameHarness.waitEquals(12, () -> canvas.gameState.menuMode);
        GameHarness.press(-2);
        GameHarness.press(-2);
        GameHarness.press(-2);
        GameHarness.press(-5);
        assertTrue(GameHarness.waitForState(40, 10000));
        GameHarness.sleep(300);
        GameHarness.waitEquals(1, () -> canvas.shopScreen.itemKind);
        GameHarness.press(-2); // 铜矿, 200
        buyRow();
        GameHarness.waitEquals(600, () -> canvas.gameState.money);
        GameHarness.waitEquals(1, () -> Painter.countItem(canvas.gameState.lists[1], 1));
    }

    @Test
    public void tooLittleMoneyIsRefusedAndChangesNothing() {
        canvas = GameHarness.startNewGame();
        canvas.gameState.money = 1000;
        openPortableShop(1); // 防具
        GameHarness.waitEquals(2, () -> canvas.shopScreen.itemKind);
        GameHarness.press(-1); // wraps to the last row: 凌波履, 20000
        buyRow();
        assertTrue(GameHarness.waitFor(() -> canvas.overlay.text.indexOf("银子不足") >= 0, 15000));
        assertEquals(1000, canvas.gameState.money);
        assertEquals(0, canvas.gameState.lists[2].size());

        // Clear on the purchase question cancels it and buys nothing.
        waitMessageClosed();
        GameHarness.press(-2); // 布衣, 300
        GameHarness.press(-5);
        GameHarness.press(-7);
        assertEquals(40, canvas.pendingState);
        assertEquals(1000, canvas.gameState.money);
        assertEquals(0, canvas.gameState.lists[2].size());
    }

    @Test
    public void clearReturnsToTheGameMenuFromItsShop() {
        canvas = GameHarness.startNewGame();
        openPortableShop(2);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitForState(8, 10000));
        GameHarness.waitEquals(12, () -> canvas.gameState.menuMode);
        GameHarness.waitEquals(2, () -> canvas.gameState.cursor);
    }

    /**
     * The item shop's keeper on map 78, reached on foot through the teleporter of map 9 and the
     * village: talking to him opens his shop (script opcode 16); clear goes back to the map.
     */
    @Test
    public void npcShopOpensFromTheKeeperAndClearReturnsToTheMap() {
        canvas = GameHarness.startNewGame();
        GameHarness.walkTo(7, 8);
        GameHarness.walkTo(0, 8);
        GameHarness.waitEquals(9, () -> canvas.playScreen.currentMap);
        GameHarness.walkTo(5, 8);
        GameHarness.walkTo(5, 12);
        GameHarness.press(-3); // face the teleporter
        for (int i = 0; i < 10 && canvas.playScreen.currentMap == 9; i++) {
            GameHarness.press(-5); // talk, then the first choice: 传送到杏花村西
            GameHarness.sleep(500);
        }
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.playScreen.currentMap == 14 && canvas.pendingState == 11;
            }
        }, 10000));
        GameHarness.sleep(1000);
        GameHarness.walkTo(12, 9);
        GameHarness.walkTo(23, 9);
        GameHarness.waitEquals(13, () -> canvas.playScreen.currentMap);
        GameHarness.walkTo(5, 9);
        GameHarness.walkTo(5, 4);
        GameHarness.waitEquals(78, () -> canvas.playScreen.currentMap);
        GameHarness.walkTo(6, 5);
        GameHarness.press(-1); // face the keeper
        for (int i = 0; i < 10 && canvas.pendingState != 39; i++) {
            GameHarness.press(-5);
            GameHarness.sleep(300);
        }
        assertTrue(GameHarness.waitForState(39, 10000));
        GameHarness.sleep(300);
        GameHarness.waitEquals(0, () -> canvas.shopScreen.shopCategory);
        GameHarness.waitEquals(0, () -> canvas.shopScreen.itemKind);

        GameHarness.press(-7);
        assertTrue(GameHarness.waitForState(11, 10000));
        assertEquals(78, canvas.playScreen.currentMap);
    }
}
