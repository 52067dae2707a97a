/*
 * Plays a new game's menu through the real MIDlet with the key codes GameHarness sends: -6 opens
 * the menu from the map, -5 is fire, -7 goes back, -4 and -3 are right and left, and -2 and -1 are
 * down and up. The game loop runs on its own thread, so each check after a key waits with
 * waitEquals or waitFor instead of reading once. The states used are 11 (map), 8 (menu), 42 (item
 * screen), 43 (quest log), 10 (region map), 40 (shop) and 3 (menu screen). Each test assigns
 * canvas from startNewGame before any helper runs, because every helper reads it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The game menu (state 8), opened from the map with the left soft key and played with keys from a
 * new game. State a player reaches through play elsewhere (levels, points, items, members) is set
 * as battles, shops and the story would leave it.
 */
public class GameMenuTest {

    /**
     * Null until a test calls startNewGame; bank(), leader() and the message helpers dereference
     * it.
     */
    private MainCanvas canvas;

    /** The in-memory store outlives the MIDlet. */
    @After
    public void tearDown() throws Exception {
        // Without this, a save made by one test stays in the store, and the next startNewGame
        // would not reach a new game as the harness expects.
        GameHarness.stopAndDeleteStores();
    }

    /**
     * The game's shared state; tests write levels, skill points, item lists and slots into it
     * directly.
     */
    private ImageBank bank() {
        return canvas.gameState;
    }

    /**
     * actors[0] is the leader's Unit on the play screen, the one whose hp, level, attack and
     * defense the tests check.
     */
    private Unit leader() {
        return canvas.playScreen.actors[0];
    }

    /** Map → game menu, then right to the tab. */
    private void openMenu(int tab) {
        // The left soft key; the menu only opens from the map, state 11, which startNewGame leaves
        // the game in.
        GameHarness.press(-6);
        assertTrue(GameHarness.waitForState(8, 5000));
        // Lets the menu draw before the first key, so that key is not lost while the screen is
        // still being built.
        GameHarness.sleep(300);
        // Assumes the menu opens on tab 0; for example, openMenu(3) presses right three times and
        // menuMode goes 0, 1, 2, 3.
        keys(-4, tab);
        GameHarness.waitEquals(tab, () -> bank().menuMode);
    }

    private void keys(int key, int times) {
        // Each press is held three frames and released for one, so presses in a row arrive as
        // separate keys.
        for (int i = 0; i < times; i++) {
            GameHarness.press(key);
        }
    }

    private void expectMessage(String part) {
        // The result of this wait is ignored, so on a time-out the two asserts below report what
        // was actually shown: no message at all, or other text.
        GameHarness.waitFor(() -> canvas.overlay.text != null && canvas.overlay.text.indexOf(part) >= 0, 15000);
        assertNotNull("no message, expected " + part, canvas.overlay.text);
        assertTrue(canvas.overlay.text, canvas.overlay.text.indexOf(part) >= 0);
    }

    /** Presses fire until the open message is gone (it closes once fully shown). */
    private void closeMessage() {
        // Each round gives the message 300 ms to close by itself and presses fire only if it is
        // still open, at most 20 times; the wait after the loop fails the test if it never closed.
        for (int i = 0; i < 20 && !GameHarness.waitFor(() -> canvas.overlay.text == null, 300); i++) {
            GameHarness.press(-5);
        }
        GameHarness.waitEquals(null, () -> canvas.overlay.text);
    }

    /** Waits for a message that closes by itself. */
    private void waitMessageGone() {
        // No key is pressed here, so a message that needs fire to close fails this after 10
        // seconds.
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.overlay.text == null;
            }
        }, 10000));
    }

    private void waitState(int state) {
        // The failure text shows the state reached instead; the sleep lets the new screen draw its
        // first frames before the next key.
        assertTrue("state " + canvas.pendingState, GameHarness.waitForState(state, 5000));
        GameHarness.sleep(300);
    }

    /** The fill a heal item starts (itemUseState 1), then its end. */
    private boolean waitFillDone() {
        // The first wait's result is not checked; the value returned says whether itemUseState
        // came back to 0 within 8 seconds.
        GameHarness.waitFor(() -> canvas.gameMenuScreen.itemUseState != 0, 8000);
        return GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.gameMenuScreen.itemUseState == 0;
            }
        }, 8000);
    }

    /** As if hurt in a battle. */
    private void hurtLeader(int hp) {
        leader().hp = hp;
        // expAndHp[4] is kept with the unit's hp; the heal test expects it to read -1 once hp is
        // back at its maximum.
        bank().expAndHp[4] = (short) hp;
    }

    private int hpBarPixel() {
        // A pixel of the leader card's hp bar, masked to RGB; it reads 0x202020 with hp at 20 and
        // another colour while hp is full.
        return GameHarness.frame().getRGB(200, 51) & 0xFFFFFF;
    }

    @Test
    public void opensOnFiveTabsAndClearReturnsToTheMap() {
        canvas = GameHarness.startNewGame();
        openMenu(0);
        // Five presses right from tab 0 reach 1, 2, 3, 4 and then wrap to 0, hence tab % 5.
        for (int tab = 1; tab <= 5; tab++) {
            GameHarness.press(-4);
            GameHarness.waitEquals(tab % 5, () -> bank().menuMode);
        }
        // Left from tab 0 wraps to the last tab, 4.
        GameHarness.press(-3);
        GameHarness.waitEquals(4, () -> bank().menuMode);
        GameHarness.press(-7);
        waitState(11);
        // Leaving to the map releases the menu's images, so menuImages goes back to null.
        GameHarness.waitEquals(null, () -> bank().menuImages);
    }

    @Test
    public void partyCardsOpenTheDetailWhereTheLastFighterCannotRest() {
        canvas = GameHarness.startNewGame();
        openMenu(0);
        // First waits until the card has been painted with a full bar, so the change after
        // hurtLeader can be seen.
        assertTrue(GameHarness.waitFor(() -> hpBarPixel() != 0x202020, 15000)); // full hp bar on the card
        hurtLeader(20);
        GameHarness.waitEquals(0x202020, () -> hpBarPixel());

        GameHarness.press(-5);
        GameHarness.waitEquals(5, () -> bank().menuMode);
        // Down twice moves from 属性 past 装备 to 休战, row 2.
        keys(-2, 2); // 属性, 装备, 休战
        GameHarness.waitEquals(2, () -> bank().cursor);
        GameHarness.press(-5);
        expectMessage("大家都休战");
        // lists[6] holds the party as int[] entries whose index 1 is the resting flag; the only
        // member is refused and stays at 0, still fighting.
        assertEquals(0, ((int[]) bank().lists[6].elementAt(0))[1]);
        waitMessageGone();
        GameHarness.press(-7);
        GameHarness.waitEquals(0, () -> bank().menuMode);
    }

    /** Three members join as the story joins them: the fourth comes in resting. */
    @Test
    public void atMostThreeMembersFight() {
        canvas = GameHarness.startNewGame();
        for (int role = 1; role <= 3; role++) {
            // Adds roles 1, 2 and 3 one at a time; after each change the test waits for the map
            // state and the rebuilt actors before the next.
            canvas.playScreen.changeParty(0, role, 0);
            assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
                public boolean holds() {
                    return canvas.pendingState == 11 && canvas.playScreen.actors != null;
                }
            }, 5000));
            GameHarness.sleep(300);
        }
        // The leader plus three joined members.
        assertEquals(4, bank().lists[6].size());
        openMenu(0);
        GameHarness.press(-5);
        keys(-3, 1); // left wraps to the last member
        GameHarness.waitEquals(3, () -> bank().selectedChar);
        keys(-2, 2);
        GameHarness.press(-5);
        expectMessage("同时只能3个人参战");
        // The fourth member joined resting and is still resting (flag 1) after the refusal.
        assertEquals(1, ((int[]) bank().lists[6].elementAt(3))[1]);
        waitMessageGone();

        // The cursor stays on the 休战 row, so the fire below toggles the first member's rest flag.
        GameHarness.press(-4); // right wraps to the first member, who rests
        GameHarness.waitEquals(0, () -> bank().selectedChar);
        GameHarness.press(-5);
        GameHarness.waitEquals(1, () -> ((int[]) bank().lists[6].elementAt(0))[1]);
        // Back to the fourth member; with only two fighting now, fire lets it fight (flag 0).
        GameHarness.press(-3);
        GameHarness.press(-5); // now the fourth may fight
        GameHarness.waitEquals(0, () -> ((int[]) bank().lists[6].elementAt(3))[1]);
    }

    @Test
    public void equipmentIsWornSwappedAndTakenOffWithTheLevelCheck() {
        canvas = GameHarness.startNewGame();
        // lists[2] is the equipment bag; addItem(list, id, count) puts one of each in it.
        Painter.addItem(bank().lists[2], 5, 1); // 布衣, level 1, bought
        Painter.addItem(bank().lists[2], 6, 1); // 麻衣, level 6
        int defense = leader().defense;
        openMenu(0);
        GameHarness.press(-5);
        GameHarness.press(-2);
        // Fire on the card, down to 装备, fire again: menuMode 6 is the equipment page, whose tip
        // reports the empty clothes slot.
        GameHarness.press(-5);
        GameHarness.waitEquals(6, () -> bank().menuMode);
        GameHarness.waitEquals("没穿衣服,有点惨", () -> canvas.gameMenuScreen.tipBox.text);

        GameHarness.press(-5);
        GameHarness.waitEquals(7, () -> bank().menuMode);
        // Mode 7 is the pick list: a take-off row followed by the two clothes.
        GameHarness.waitEquals(3, () -> bank().lists[4].size()); // 卸下装备, 布衣, 麻衣
        GameHarness.press(-2);
        GameHarness.press(-5);
        GameHarness.waitEquals(6, () -> bank().menuMode);
        GameHarness.waitEquals(5, () -> bank().equipSlots[1]);
        GameHarness.waitEquals(0, () -> Painter.countItem(bank().lists[2], 5));
        // equipSlots[1] is the clothes slot; wearing 布衣 takes it out of the bag and adds 10
        // defense.
        GameHarness.waitEquals(defense + 10, () -> leader().defense);
        GameHarness.waitFor(() -> canvas.gameMenuScreen.tipBox.text.indexOf("点,等级") >= 0, 15000);
        assertTrue(canvas.gameMenuScreen.tipBox.text, canvas.gameMenuScreen.tipBox.text.indexOf("点,等级") >= 0);

        GameHarness.press(-5);
        GameHarness.press(-2); // 麻衣
        GameHarness.press(-5);
        // 麻衣 is level 6 and the leader is level 1, so the swap is refused and the slot keeps item
        // 5.
        expectMessage("级别不够");
        assertEquals(5, bank().equipSlots[1]);
        closeMessage();

        // Level 6, as after battles: the swap gives 布衣 back.
        bank().levels[0] = 6;
        // The level is written in both places the game keeps it, the bank and the unit; fire then
        // retries 麻衣 from the still-open list.
        leader().level = 6;
        int clothed = leader().defense;
        GameHarness.press(-5);
        GameHarness.waitEquals(6, () -> bank().equipSlots[1]);
        // Swapping puts the worn 布衣 back in the bag and takes 麻衣 out.
        GameHarness.waitEquals(1, () -> Painter.countItem(bank().lists[2], 5));
        GameHarness.waitEquals(0, () -> Painter.countItem(bank().lists[2], 6));
        GameHarness.waitFor(() -> leader().defense != clothed, 15000);
        int worn = leader().defense;

        GameHarness.press(-5);
        GameHarness.press(-5); // row 0 takes it off
        GameHarness.waitEquals(0, () -> bank().equipSlots[1]);
        GameHarness.waitEquals(1, () -> Painter.countItem(bank().lists[2], 6));
        // Row 0 empties the slot and returns 麻衣 to the bag; defense drops by the 22 it gave at
        // level 6.
        GameHarness.waitEquals(worn - 22, () -> leader().defense);
    }

    @Test
    public void questLogAndRegionMapComeBackToTheMenu() {
        canvas = GameHarness.startNewGame();
        openMenu(1);
        GameHarness.press(-5);
        // Tab 1 row 0 opens the quest log at stage 0; back returns to the menu on the same tab and
        // row.
        waitState(43);
        assertEquals(0, canvas.missionScene.stage);
        GameHarness.press(-7);
        waitState(8);
        GameHarness.waitEquals(1, () -> bank().menuMode);
        GameHarness.waitEquals(0, () -> bank().cursor);

        GameHarness.press(-2);
        GameHarness.press(-5);
        waitState(10);
        // Row 1 opens the region map, mode 0, on the region of the current map; back restores
        // cursor 1.
        GameHarness.waitEquals(0, () -> canvas.regionMap.mode);
        GameHarness.waitEquals(canvas.playScreen.currentMap, () -> canvas.regionMap.targetRegion);
        GameHarness.press(-7);
        waitState(8);
        GameHarness.waitEquals(1, () -> bank().menuMode);
        GameHarness.waitEquals(1, () -> bank().cursor);
    }

    @Test
    public void treasureTabOpensTheSkillTree() {
        canvas = GameHarness.startNewGame();
        openMenu(2);
        assertEquals(1, bank().equipSlots[0]); // the leader's treasure, 纯阳剑
        GameHarness.press(-5);
        // menuMode 10 is the skill tree; selectedChar here is the tree node, starting at node 0.
        GameHarness.waitEquals(10, () -> bank().menuMode);
        GameHarness.waitEquals(0, () -> bank().selectedChar);
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return bank().subState == 5; // the requirement panel
            }
        }, 3000));
        GameHarness.press(-4);
        // From node 0, right goes to node 2, down to node 7, and two ups back to node 0.
        GameHarness.waitEquals(2, () -> bank().selectedChar);
        GameHarness.press(-2);
        GameHarness.waitEquals(7, () -> bank().selectedChar);
        GameHarness.press(-1);
        GameHarness.press(-1);
        GameHarness.waitEquals(0, () -> bank().selectedChar);
        GameHarness.press(-5);
        expectMessage("人物级别不足");
        closeMessage();
        GameHarness.press(-7);
        GameHarness.waitEquals(2, () -> bank().menuMode);
        // Leaving the tree returns to tab 2 and releases its images.
        GameHarness.waitEquals(null, () -> bank().geniusImages);
    }

    /** Max rank, treasure level, prerequisites, character level, points, then the confirmation. */
    @Test
    public void learningASkillChecksItsRequirements() {
        canvas = GameHarness.startNewGame();
        openMenu(2);
        GameHarness.press(-5);
        // Written after the tree is open, so its first check is skill points: the leader starts
        // with none.
        bank().levels[0] = 10; // as after battles
        GameHarness.press(-5);
        expectMessage("技能点数不足");
        closeMessage();

        bank().skillPoints[0] = 1;
        bank().skillPoints[4] = 1;
        GameHarness.press(-5);
        // Fire asks the question and -7 cancels it, so rank 1 and the point stay.
        GameHarness.press(-7); // the question is cancelled
        assertEquals(1, bank().skillLevels[0]);
        GameHarness.press(-5);
        GameHarness.press(-5);
        GameHarness.waitEquals(2, () -> bank().skillLevels[0]);
        GameHarness.waitEquals(0, () -> bank().skillPoints[0]);
        // After rank 2 the node's level requirement is expected to be 3 + 2 * 3 = 9.
        GameHarness.waitEquals(3 + 2 * 3, () -> bank().skillLevelReq[0]);

        GameHarness.press(-2); // node 1 needs treasure level 2
        GameHarness.press(-5);
        expectMessage("法宝等级提升到 <62> 级");
        closeMessage();

        // levels[8] holds the treasure level; 3 clears node 1's check, so the walk moves on to
        // node 4.
        bank().levels[8] = 3; // treasure raised twice
        GameHarness.press(-2);
        GameHarness.press(-4); // node 4 needs 剑气纵横 at rank 5
        GameHarness.waitEquals(4, () -> bank().selectedChar);
        GameHarness.press(-5);
        expectMessage("需要<45>级");
        closeMessage();

        // With node 4 at rank 10, the two presses leave rank, points and message unchanged.
        bank().skillLevels[4] = 10; // node 4 at its top rank: fire does nothing
        bank().skillPoints[0] = 1;
        GameHarness.press(-5);
        GameHarness.press(-5);
        assertEquals(10, bank().skillLevels[4]);
        assertEquals(1, bank().skillPoints[0]);
        assertEquals(null, canvas.overlay.text);
    }

    @Test
    public void itemRowsHandOverToTheItemScreen() {
        canvas = GameHarness.startNewGame();
        Painter.addItem(bank().lists[2], 5, 1); // clothes, bought
        Painter.addItem(bank().lists[2], 23, 1); // an accessory
        openMenu(3);
        // Per row of tab 3, the item kind the item screen opens with, and the single item listed
        // first in lists[4], where -1 means not checked.
        int[] itemKinds = { 0, 4, 4, 1 };
        int[] listed = { -1, 5, 23, -1 };
        for (int row = 0; row < 4; row++) {
            GameHarness.press(-5);
            waitState(42);
            GameHarness.waitEquals(itemKinds[row], () -> canvas.shopScreen.itemKind);
            if (listed[row] >= 0) {
                GameHarness.waitEquals(1, () -> bank().lists[4].size());
                GameHarness.waitEquals(listed[row], () -> ((int[]) bank().lists[4].elementAt(0))[0]);
            }
            GameHarness.press(-7);
            waitState(8);
            GameHarness.waitEquals(3, () -> bank().menuMode);
            // Back lands on the row just used; down then moves to the next row.
            GameHarness.waitEquals(row, () -> bank().cursor);
            GameHarness.press(-2);
        }
    }

    @Test
    public void systemTabShopSaveSoundHelpAndMainMenu() {
        canvas = GameHarness.startNewGame();
        openMenu(4);
        GameHarness.press(-5); // 随身商店
        // Row 0 opens the portable shop list in mode 12; down and fire opens shop category 1 with
        // item kind 2.
        GameHarness.waitEquals(12, () -> bank().menuMode);
        GameHarness.press(-2);
        GameHarness.press(-5);
        waitState(40);
        GameHarness.waitEquals(1, () -> canvas.shopScreen.shopCategory);
        GameHarness.waitEquals(2, () -> canvas.shopScreen.itemKind);
        GameHarness.press(-7);
        waitState(8);
        // The first back leaves the shop for state 8; the second goes from mode 12 back to the
        // system tab.
        GameHarness.press(-7);
        GameHarness.waitEquals(4, () -> bank().menuMode);

        GameHarness.press(-2);
        GameHarness.press(-5); // 保存
        expectMessage("游戏保存完毕!");
        RecordStore store = new RecordStore();
        // Record 6 of the saved data is expected to hold the same bytes as equipSlots.
        assertArrayEquals(bank().equipSlots, store.store(6, null, 1));
        store.store(0, null, 4);
        waitMessageGone();

        GameHarness.press(-2);
        assertTrue(Constants.soundOn);
        GameHarness.press(-5);
        // Fire on the sound row flips Constants.soundOn, and a second fire flips it back on.
        assertTrue(GameHarness.waitFor(() -> !Constants.soundOn, 15000));
        GameHarness.press(-5);
        assertTrue(GameHarness.waitFor(() -> Constants.soundOn, 15000));

        GameHarness.press(-2);
        GameHarness.press(-5); // 游戏帮助
        waitState(3);
        assertTrue(canvas.currentScreen == canvas.menuScreen);
        // Waits until the help screen has drawn its soft key in the bottom right corner before
        // leaving it.
        assertTrue(GameHarness.waitFor(() -> (GameHarness.frame().getRGB(236, 316) & 0xFFFFFF) != 0x58D6F2, 15000)); // its soft key
        GameHarness.press(-4);
        GameHarness.press(-7);
        waitState(8);
        assertTrue(canvas.currentScreen == canvas.gameMenuScreen);
        GameHarness.waitEquals(4, () -> bank().menuMode);
        // Leaving help returns to the game menu screen on the system tab, still on row 3.
        GameHarness.waitEquals(3, () -> bank().cursor);

        GameHarness.press(-2);
        GameHarness.waitEquals(4, () -> bank().cursor);
        GameHarness.press(-5);
        assertTrue(GameHarness.waitFor(() -> canvas.gameMenuScreen.confirmMainMenu, 15000));
        GameHarness.press(-7);
        // -7 cancels the main-menu question and the game stays in the menu; fire then opens it
        // again and a second fire confirms it, reaching state 3.
        assertTrue(GameHarness.waitFor(() -> !canvas.gameMenuScreen.confirmMainMenu, 15000));
        assertEquals(8, canvas.pendingState);
        GameHarness.press(-5);
        GameHarness.press(-5);
        waitState(3);
    }

    @Test
    public void itemsHealWithTheBarStatItemsActAndBattleItemsAreRefused() {
        canvas = GameHarness.startNewGame();
        // lists[0] holds consumables; 醒神汤 and 暴力丸 are added beside the 鸡酥 a new game brings.
        Painter.addItem(bank().lists[0], 4, 1); // 醒神汤, battle only
        Painter.addItem(bank().lists[0], 7, 1); // 暴力丸, +2 attack
        hurtLeader(20);
        openMenu(3);
        GameHarness.press(-5);
        waitState(42);
        GameHarness.press(-5); // 鸡酥
        waitState(8);
        // Picking 鸡酥 on the item screen comes back to the menu in mode 11 to choose who uses it.
        GameHarness.waitEquals(11, () -> bank().menuMode);

        GameHarness.press(-5);
        GameHarness.waitEquals(1, () -> canvas.gameMenuScreen.itemUseState); // the bar fills before hp is credited
        assertEquals(20, leader().hp);
        assertTrue(waitFillDone());
        assertEquals(120, leader().hp);
        assertEquals(120, bank().expAndHp[4]);
        // One 鸡酥 restores 100 hp (20 to 120) and leaves 4 in the bag.
        assertEquals(4, Painter.countItem(bank().lists[0], 0));
        GameHarness.press(-5);
        assertTrue(waitFillDone());
        assertEquals(leader().maxHp, leader().hp);
        // The second one fills hp to the maximum, and expAndHp[4] then reads -1.
        assertEquals(-1, bank().expAndHp[4]);
        GameHarness.press(-5);
        expectMessage("吃不了了");
        // With hp full the third is refused and not spent, so 3 remain.
        assertEquals(3, Painter.countItem(bank().lists[0], 0));
        closeMessage();

        GameHarness.press(-7);
        waitState(42);
        GameHarness.press(-2);
        GameHarness.press(-5); // 醒神汤
        waitState(8);
        GameHarness.press(-5);
        expectMessage("只能在战斗中使用");
        // 醒神汤 is refused outside battle and stays in the bag.
        assertEquals(1, Painter.countItem(bank().lists[0], 4));
        closeMessage();

        GameHarness.press(-7);
        waitState(42);
        GameHarness.press(-2);
        GameHarness.press(-5); // 暴力丸
        waitState(8);
        int attack = leader().attack;
        GameHarness.press(-5);
        expectMessage("已使用此物品");
        assertEquals(attack + 2, leader().attack);
        assertEquals(0, Painter.countItem(bank().lists[0], 7));
    }

    /** The last consumable used up empties the list; leaving and the next use still work. */
    @Test
    public void usingTheLastConsumableThenLeavingKeepsTheGameRunning() {
        canvas = GameHarness.startNewGame();
        // The removal leaves a single 鸡酥, so one use below empties lists[0].
        Painter.removeItem(bank().lists[0], 0, 4); // four 鸡酥 eaten before
        hurtLeader(20);
        openMenu(3);
        GameHarness.press(-5);
        waitState(42);
        GameHarness.press(-5);
        waitState(8);
        GameHarness.press(-5);
        assertTrue(waitFillDone());
        assertEquals(0, bank().lists[0].size());
        GameHarness.press(-7);
        waitState(42);
        GameHarness.press(-7);
        waitState(8);
        GameHarness.waitEquals(3, () -> bank().menuMode);

        Painter.addItem(bank().lists[0], 0, 1); // one bought
        GameHarness.press(-5);
        waitState(42);
        GameHarness.press(-5);
        waitState(8);
        GameHarness.press(-5);
        GameHarness.waitEquals(1, () -> canvas.gameMenuScreen.itemUseState);
        assertTrue(waitFillDone());
        // The bought 鸡酥 raises hp from 120 to 220 and uses up the list again.
        assertEquals(220, leader().hp);
        GameHarness.press(-5); // used up: reported, back to the item page
        expectMessage("吃光了");
        waitState(42);
        // Up to 20 presses of -7, each given 300 ms to leave state 42: the first closes the
        // message and a later one leaves the item page.
        for (int i = 0; i < 20 && !GameHarness.waitFor(() -> canvas.pendingState != 42, 300); i++) {
            GameHarness.press(-7); // closes the message, then leaves
        }
        waitState(8);
        GameHarness.waitEquals(3, () -> bank().menuMode);
    }
}
