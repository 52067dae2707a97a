package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The paid shop (state 45), its payments and the licence gate, played with keys from a new game.
 * Billing answers unpaid unless a test sets the test copy of PlatformBridge to paid.
 */
public class PaidShopTest {

    private MainCanvas canvas;

    @After
    public void tearDown() {
        stop();
        // a new process starts locked and unpaid; these statics outlive stop() in this JVM
        Game.paidUnlock = 0;
        PlatformBridge.paid = false;
        PlatformBridge.requests = 0;
    }

    /** Closes the save stores the game keeps open in statics, so the next start opens its own. */
    private static void stop() {
        new RecordStore().store(0, null, 4);
        new RecordStore().storeAlt(0, null, 4);
        GameHarness.stop();
    }

    private void waitText(final String prefix) {
        assertTrue(prefix, GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.overlay.text != null && canvas.overlay.text.startsWith(prefix);
            }
        }, 8000));
    }

    /** Fire once a speech is fully written closes it (earlier, it only finishes the writing). */
    private void answerSpeech(String prefix) {
        waitText(prefix);
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.overlay.finished;
            }
        }, 8000));
        GameHarness.press(-5);
    }

    private void waitNoText() {
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.overlay.text == null;
            }
        }, 8000));
    }

    /** From the start of map 10 west into map 9, up to the guard: script 10 opens the shop on 正版验证. */
    private void walkToLicenceGate() {
        GameHarness.walkTo(1, 8);
        GameHarness.walkTo(0, 8);
        GameHarness.waitEquals(9, () -> canvas.playScreen.currentMap);
        GameHarness.walkTo(11, 2);
        GameHarness.press(-1);
        answerSpeech("站住");
        assertTrue(GameHarness.waitForState(45, 10000));
        GameHarness.sleep(300);
        GameHarness.waitEquals(1, () -> canvas.gameState.menuIndex);
    }

    /** A new game unlocked the only way a player can: the paid 正版验证 at the gate. */
    private void unlock() {
        canvas = GameHarness.startNewGame();
        walkToLicenceGate();
        PlatformBridge.paid = true;
        GameHarness.press(-6);
        assertTrue(GameHarness.waitForState(11, 8000));
        PlatformBridge.paid = false;
        assertEquals(1, Game.paidUnlock);
    }

    private void openShop() {
        GameHarness.press(-7);
        assertTrue(GameHarness.waitForState(45, 10000));
        GameHarness.sleep(300);
    }

    /**
     * Left soft key on a paid item: the purchase asks billing, then runs until it failed (3) or
     * ended (-1); -1 is also the state before any purchase, so the request is waited for too.
     */
    private void buy() {
        final int requests = PlatformBridge.requests;
        GameHarness.press(-6);
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return PlatformBridge.requests > requests
                        && (canvas.shopMenu.purchaseState == -1 || canvas.shopMenu.purchaseState == 3);
            }
        }, 8000));
    }

    /** Unpaid: the failure popup, then fire closes it. */
    private void buyUnpaid() {
        int requests = PlatformBridge.requests;
        buy();
        assertEquals(3, canvas.shopMenu.purchaseState);
        assertEquals(requests + 1, PlatformBridge.requests);
        GameHarness.press(-5);
        GameHarness.waitEquals(0, () -> canvas.shopMenu.purchaseState);
    }

    private void buyPaid() {
        PlatformBridge.paid = true;
        buy();
        PlatformBridge.paid = false;
    }

    private static byte[] record(String name) {
        return new RecordStore().storeNamed(name, 1, null, 1);
    }

    @Test
    public void rightSoftKeyOpensTheRootMenuWhichWrapsOpensSubmenusAndReturnsToTheMap() {
        unlock();
        openShop();
        ImageBank gs = canvas.gameState;
        GameHarness.waitEquals(0, () -> gs.menuIndex);
        GameHarness.waitEquals(0, () -> gs.cursor);
        GameHarness.press(-1);
        GameHarness.waitEquals(2, () -> gs.cursor);
        GameHarness.waitEquals("所有队友全部升级，让战斗更加轻松", () -> canvas.shopMenu.scrollPanel.text);
        GameHarness.press(-2);
        GameHarness.waitEquals(0, () -> gs.cursor);
        GameHarness.press(-2);
        GameHarness.press(-5);
        GameHarness.waitEquals(5, () -> gs.menuIndex);
        GameHarness.press(-7);
        GameHarness.waitEquals(0, () -> gs.menuIndex);
        GameHarness.waitEquals(1, () -> gs.cursor);
        GameHarness.press(-1);
        GameHarness.press(-5);
        GameHarness.waitEquals(4, () -> gs.menuIndex);
        GameHarness.press(-1);
        GameHarness.waitEquals(2, () -> gs.cursor);
        GameHarness.waitEquals(canvas.shopMenu.itemDescriptions[8], () -> canvas.shopMenu.scrollPanel.text);
        GameHarness.press(-7);
        GameHarness.waitEquals(0, () -> gs.menuIndex);
        GameHarness.waitEquals(0, () -> gs.cursor);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitForState(11, 10000));
        GameHarness.waitEquals(0, () -> canvas.playScreen.state);
        assertEquals(null, canvas.overlay.text);
    }

    @Test
    public void lockedShopClosesAtOnceWithItsNotice() {
        canvas = GameHarness.startNewGame();
        GameHarness.press(-7);
        waitText("短信商店未开启");
        GameHarness.waitEquals(11, () -> canvas.pendingState);
        assertEquals(0, PlatformBridge.requests);
    }

    @Test
    public void unpaidLicenceFailsAndTheGateStaysShut() {
        canvas = GameHarness.startNewGame();
        walkToLicenceGate();
        buyUnpaid();
        assertEquals(0, Game.paidUnlock);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitForState(11, 10000));
        // the licence text is the one that leaves without the closed-shop notice
        assertEquals(null, canvas.overlay.text);
        GameHarness.sleep(500);
        GameHarness.press(-1);
        answerSpeech("站住");
        assertTrue(GameHarness.waitForState(45, 10000));
        GameHarness.waitEquals(1, () -> canvas.gameState.menuIndex);
        assertEquals(2, GameHarness.tileY());
        assertEquals(0, Game.paidUnlock);
        assertEquals(-1, record("sms")[0]); // nothing recorded as bought
    }

    @Test
    public void paidLicenceUnlocksOnTheGameThreadOpensTheGateAndOutlivesARestart() throws Exception {
        canvas = GameHarness.startWithFileStore();
        assertTrue(GameHarness.waitForState(2, 30000));
        GameHarness.sleep(500);
        GameHarness.press(-5);
        assertTrue(GameHarness.waitForState(11, 30000));
        GameHarness.sleep(2000);
        walkToLicenceGate();
        buyPaid();
        assertTrue(GameHarness.waitForState(11, 10000));
        assertEquals(1, Game.paidUnlock);
        assertEquals(1, PlatformBridge.requests);
        StackTraceElement loop = PlatformBridge.caller[PlatformBridge.caller.length - 2];
        assertEquals(MainCanvas.class.getName() + ".run", loop.getClassName() + "." + loop.getMethodName());
        GameHarness.walkTo(11, 0);
        GameHarness.waitEquals(12, () -> canvas.playScreen.currentMap);

        // the game closed and started again: the licence comes back from the "free" record, the
        // total spent from the "sms" record
        stop();
        Game.paidUnlock = 0;
        canvas = GameHarness.startWithFileStore();
        assertTrue(GameHarness.waitForState(2, 30000));
        GameHarness.sleep(500);
        GameHarness.press(-5);
        GameHarness.sleep(3000);
        GameHarness.press(-5);
        assertTrue(GameHarness.waitForState(11, 30000));
        GameHarness.sleep(1000);
        GameHarness.waitEquals(1, () -> Game.paidUnlock);
        GameHarness.waitEquals(2, () -> canvas.gameState.smsData[12]);
        GameHarness.waitEquals(24224, () -> canvas.playScreen.script.savedPositions[9][10]);
        openShop();
        GameHarness.sleep(500);
        assertEquals(45, canvas.pendingState);
    }

    @Test
    public void freeGiftsAreClaimedOnceEachFromTheirThresholdAndSaved() {
        unlock();
        ImageBank gs = canvas.gameState;
        assertEquals(2, gs.smsData[12]);
        openShop();
        GameHarness.press(-5);
        GameHarness.waitEquals(4, () -> gs.menuIndex);
        GameHarness.press(-5);
        waitText("还不够领取聊表寸心");
        assertEquals(0, Painter.countItem(gs.lists[0], 8));
        waitNoText();
        // 大财神 raises the total spent from 2 to 6
        GameHarness.press(-7);
        GameHarness.press(-2);
        GameHarness.press(-5);
        buyPaid();
        assertEquals(6, gs.smsData[12]);
        GameHarness.press(-7);
        GameHarness.press(-1);
        GameHarness.press(-5);
        GameHarness.press(-5);
        waitText("获得聊表寸心奖励");
        assertEquals(5, Painter.countItem(gs.lists[0], 8));
        assertEquals(1, Painter.countItem(gs.lists[0], 11));
        waitNoText();
        GameHarness.press(-5);
        waitText("已经领取过聊表寸心");
        assertEquals(5, Painter.countItem(gs.lists[0], 8));
        waitNoText();
        GameHarness.press(-2);
        GameHarness.press(-5);
        waitText("还不够领取礼尚往来");
        assertEquals(0, Painter.countItem(gs.lists[0], 7));
        waitNoText();
        // the claim is saved with the game: game menu, 系统, 保存游戏
        GameHarness.press(-7);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitForState(11, 10000));
        GameHarness.press(-6);
        assertTrue(GameHarness.waitForState(8, 10000));
        GameHarness.sleep(300);
        GameHarness.press(-3);
        GameHarness.press(-2);
        GameHarness.press(-5);
        waitText("游戏保存完毕");
        assertArrayEquals(new byte[] {1, 0, 0, 1}, record("free"));
    }

    @Test
    public void moneyAndLevelsAreChargedGivenOnlyWhenPaidAndCappedAt99() {
        unlock();
        ImageBank gs = canvas.gameState;
        gs.levels[0] = gs.levels[4] = 97; // a leader near the cap, as long play makes him
        openShop();
        GameHarness.press(-2);
        GameHarness.press(-5);
        GameHarness.waitEquals(5, () -> gs.menuIndex);
        buyUnpaid();
        assertEquals(0, gs.money);
        assertEquals(2, gs.smsData[12]);
        buyPaid();
        assertEquals(30000, gs.money);
        byte[] saved = new RecordStore().store(2, null, 1);
        assertEquals(30000, (saved[21] & 0xff) << 16 | (saved[22] & 0xff) << 8 | saved[23] & 0xff);

        GameHarness.press(-7);
        GameHarness.press(-2);
        GameHarness.press(-5);
        GameHarness.waitEquals(6, () -> gs.menuIndex);
        buyUnpaid();
        assertEquals(97, gs.levels[0]);
        assertEquals(1, gs.levels[1]);
        buyPaid();
        // every role gains 5 levels, up to 99; the copy at role + 4 follows
        assertEquals(99, gs.levels[0]);
        assertEquals(99, gs.levels[4]);
        assertEquals(6, gs.levels[1]);
        assertEquals(6, gs.levels[5]);
        // keys first page through the level-up popup the purchase raised
        for (int i = 0; i < 10 && canvas.playScreen.popupMode != 0; i++) {
            GameHarness.press(-5);
        }
        int requests = PlatformBridge.requests;
        GameHarness.press(-6);
        waitText("您已到达等级上限");
        assertEquals(requests, PlatformBridge.requests);
    }

    @Test
    public void reviveAfterADefeatAsksForPaymentAndReturnsToTheBattle() {
        unlock();
        GameHarness.walkTo(11, 0);
        GameHarness.waitEquals(12, () -> canvas.playScreen.currentMap);
        // up past the spawn tile of map 12's roaming monster (12, 14) until it catches the leader
        for (int i = 0; i < 16 && canvas.pendingState == 11; i++) {
            GameHarness.press(i == 0 ? -4 : -1);
            GameHarness.sleep(200);
        }
        ImageBank gs = canvas.gameState;
        BattleScreen battle = canvas.battleScreen;
        loseTheBattle();
        int money = gs.money;
        buyUnpaid();
        assertEquals(money, gs.money);
        assertEquals(1, gs.levels[0]);
        assertEquals(0, battle.units[0].hp);
        buyPaid();
        assertTrue(GameHarness.waitForState(21, 10000));
        assertEquals(money + 5000, gs.money);
        assertEquals(2, gs.levels[0]);
        assertEquals(2, gs.levels[4]);
        assertEquals(battle.units[0].maxHp, battle.units[0].hp);
        assertEquals(4, record("sms")[12]);

        // a leader at the cap stays there
        gs.levels[0] = gs.levels[4] = 99;
        loseTheBattle();
        buyPaid();
        assertTrue(GameHarness.waitForState(21, 10000));
        assertEquals(99, gs.levels[0]);
        assertEquals(99, gs.levels[4]);
    }

    /** The party worn down to 1 hp attacks; the enemy's answer fells it and the shop opens on 死亡复活. */
    private void loseTheBattle() {
        assertTrue(GameHarness.waitForState(21, 20000));
        GameHarness.sleep(1000);
        for (int i = 0; i < canvas.playScreen.partyCount; i++) {
            canvas.battleScreen.units[i].hp = 1;
        }
        GameHarness.press(-5);
        GameHarness.press(-5);
        GameHarness.press(-5);
        assertTrue(GameHarness.waitForState(45, 20000));
        GameHarness.sleep(300);
        GameHarness.waitEquals(2, () -> canvas.gameState.menuIndex);
    }

    @Test
    public void notEnoughSilverOpensTheShopOnItsMoneyMenu() {
        canvas = GameHarness.startNewGame();
        // the party stands north of the gambler of map 14, as walking there would leave it
        Game map = canvas.playScreen;
        map.startMapId = 14;
        map.startX = 17;
        map.startY = 12;
        map.startDir = 1;
        map.moveCounter = 100;
        canvas.changeState(19);
        assertTrue(GameHarness.waitForState(11, 10000));
        GameHarness.sleep(1000);
        GameHarness.press(-5);
        answerSpeech("来来来");
        GameHarness.press(-2);
        GameHarness.press(-5);
        waitText("对不起,银子不足");
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.pendingState == 45 && canvas.gameState.menuIndex == 5;
            }
        }, 8000));
        // locked: the money menu closes at once
        waitText("短信商店未开启");
        GameHarness.waitEquals(11, () -> canvas.pendingState);
        assertEquals(0, canvas.gameState.money);
    }
}
