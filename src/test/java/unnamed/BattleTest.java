package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/**
 * Battles (BattleScreen, states 21-38), played with keys from a new game: the roaming monsters
 * of 后山路二 (map 11, east of the start) and its scripted battle on the bridge (opcode 7).
 */
public class BattleTest {

    private MainCanvas canvas;
    private BattleScreen battle;

    @After
    public void tearDown() {
        GameHarness.stop();
    }

    /** A new game, then east into map 11 along row 9. */
    private void toMap11() {
        canvas = GameHarness.startNewGame();
        GameHarness.walkTo(7, 9);
        GameHarness.walkTo(23, 9);
        assertEquals(11, canvas.playScreen.currentMap);
    }

    /** East along row 9 until the roaming monster there touches the party (state 29). */
    private void meetMonster() {
        GameHarness.walkTo(GameHarness.tileX(), 9);
        for (int n = 0; n < 30 && canvas.pendingState == 11 && GameHarness.tileX() < 22; n++) {
            GameHarness.press(-4);
        }
        assertTrue(GameHarness.waitForState(29, 20000));
    }

    private void toCommands() {
        assertTrue(GameHarness.waitForState(21, 10000));
        battle = canvas.battleScreen;
        GameHarness.sleep(300);
    }

    /** From map 11's row 9 down onto the bridge (12, 13), whose script starts a battle. */
    private void toBridgeBattle() {
        GameHarness.walkTo(12, 9);
        GameHarness.walkTo(12, 12);
        GameHarness.press(-2);
        for (int n = 0; n < 20 && canvas.pendingState == 11; n++) {
            GameHarness.press(-5); // 桥下有动静！
            GameHarness.sleep(300);
        }
        toCommands();
    }

    /** Fire opens 战斗, fire picks the attack, fire aims at the first enemy. */
    private void attack() {
        GameHarness.press(-5);
        GameHarness.press(-5);
        GameHarness.press(-5);
    }

    /** Plays attacks until the battle ends in state 38 (won) or 27 (lost). */
    private void fightToEnd() {
        for (int n = 0; n < 15 && canvas.pendingState != 38 && canvas.pendingState != 27; n++) {
            GameHarness.waitFor(new GameHarness.Condition() {
                public boolean holds() {
                    int s = canvas.pendingState;
                    return s == 21 && canvas.overlay.text == null || s == 38 || s == 27;
                }
            }, 20000);
            if (canvas.pendingState == 21) {
                attack();
            }
        }
    }

    /** Waits for the defeat's options (继续游戏 / 退回菜单) after the paid shop has answered. */
    private void lose() {
        fightToEnd();
        assertEquals(27, canvas.pendingState);
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.pendingState == 45 && canvas.gameState.menuIndex == 2; // 死亡复活
            }
        }, 10000));
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.pendingState == 27 && BattleScreen.buyState == 1 && canvas.overlay.text != null;
            }
        }, 10000));
        assertEquals(0, canvas.gameState.selection);
    }

    /** The map's music plays again (state 11 is set just before it starts). */
    private void assertMapMusic() {
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.sound.currentTrack == Game.mapMusic[11];
            }
        }, 10000));
    }

    private int count(int item) {
        return Painter.countItem(canvas.gameState.lists[0], item);
    }

    /** The state of the map monster the party met: -1 once removed. */
    private short metMonster() throws Exception {
        Field f = Game.class.getDeclaredField("mobData");
        f.setAccessible(true);
        return ((short[]) f.get(canvas.playScreen))[canvas.playScreen.targetMob * 5];
    }

    /** Start, a round of attacks resolved, a skill, victory and the way back to the map. */
    @Test
    public void aRoamingMonsterBattleStartsResolvesRoundsAndIsWon() throws Exception {
        toMap11();
        canvas.gameState.expAndHp[0] = 100; // exp won in earlier battles
        meetMonster();
        // The blinds wipe covers the screen from the left while the battle loads.
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.gameState.stepCounter >= 15;
            }
        }, 10000));
        GameHarness.waitEquals(0, () -> GameHarness.frame().getRGB(60, 2) & 0xffffff);
        toCommands();
        assertEquals(4, canvas.sound.currentTrack);
        assertEquals(2, battle.units.length);
        Unit hero = battle.units[0];
        final Unit enemy = battle.units[1];
        assertEquals(0, hero.id);
        assertTrue(enemy.id >= 4 && enemy.id <= 6 && enemy.level >= 1 && enemy.level <= 2);
        assertNotNull(battle.bgImages[0]);
        assertNotNull(canvas.gameState.battleImages[1]); // the leader's genius sheet
        assertEquals(10, hero.rage);
        int gain = hero.exp;
        int money = (15 * enemy.level + 10) / 2;

        // The party acts first: (attack - defence) * 50% + 5..10 + 100, no critical hit at a
        // critical rate of 0.
        final int enemyHp = enemy.hp;
        int heroHp = hero.hp;
        GameHarness.press(-5);
        GameHarness.press(-4); // 剑气纵横 costs 15 rage: the cursor stays on the attack
        assertEquals(0, canvas.gameState.battleCursor);
        GameHarness.press(-5);
        GameHarness.press(-5);
        assertTrue(GameHarness.waitForState(30, 10000));
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return enemy.hp < enemyHp;
            }
        }, 10000));
        int base = (hero.attack - enemy.defense) * 50 / 100 + 100;
        int dealt = enemyHp - enemy.hp;
        assertTrue("dealt " + dealt, dealt >= base + 5 && dealt <= base + 10);

        // The enemy answers with an attack or a spell: attack (or magic) - defence + 5..10.
        toCommands();
        int taken = heroHp - hero.hp;
        int hit = enemy.command == 1 ? enemy.attack - hero.defense : enemy.magicAttack - hero.magicDefense;
        assertTrue("taken " + taken + " by command " + enemy.command, taken >= hit + 5 && taken <= hit + 10);
        // Rage: 10 at the start, +5 from the treasure and +10 for a basic attack each round, so
        // round 2 affords 剑气纵横.
        assertEquals(25, hero.rage);
        GameHarness.press(-5);
        GameHarness.press(-4);
        GameHarness.waitEquals(1, () -> canvas.gameState.battleCursor);
        GameHarness.press(-5);
        GameHarness.waitEquals(32, () -> canvas.pendingState);
        GameHarness.press(-5);
        GameHarness.waitEquals(10, () -> hero.rage);
        fightToEnd();
        assertEquals(38, canvas.pendingState);

        // The exp cards (26), fire, the money message (23), then the map.
        assertTrue(GameHarness.waitForState(26, 10000));
        for (int n = 0; n < 20 && canvas.pendingState == 26; n++) {
            GameHarness.press(-5);
        }
        assertTrue(GameHarness.waitForState(11, 10000));
        assertEquals(2, canvas.gameState.levels[0]);
        assertEquals(100 + gain - 150, canvas.gameState.expAndHp[0]);
        assertEquals(money, canvas.gameState.money);
        assertEquals(-1, metMonster());
        assertMapMusic();
        // The level-up popup lists the leader (old level 1) until a key is pressed.
        assertEquals(0, canvas.playScreen.levelUpList[0]);
        assertEquals(1, canvas.playScreen.oldStats[0][5]);
        GameHarness.waitFor(() -> canvas.playScreen.popupMode == 1, 15000); // keys close it from then on
        GameHarness.press(-5);
        GameHarness.waitEquals(0, () -> canvas.playScreen.popupMode);
        GameHarness.waitEquals(-1, () -> canvas.playScreen.levelUpList[0]);
    }

    /** The shop sells for money; 春哥神药 only takes the fallen, 鸡酥 heals a living member. */
    @Test
    public void theShopSellsForMoneyAndItemsFollowTheirTargetRules() {
        toMap11();
        canvas.gameState.expAndHp[4] = 100; // hurt in an earlier battle
        meetMonster();
        toCommands();
        final Unit hero = battle.units[0];
        assertEquals(100, hero.hp);
        canvas.gameState.money = 5600; // battle winnings
        GameHarness.press(-4);
        GameHarness.press(-4); // 商店
        GameHarness.press(-5); // open on 鸡酥 (200)
        GameHarness.press(-5); // quantity
        GameHarness.press(-3);
        GameHarness.waitEquals(1, () -> canvas.gameState.buyQuantity);
        GameHarness.press(-4);
        GameHarness.press(-4);
        GameHarness.press(-5); // 确定购买吗?
        GameHarness.press(-5);
        GameHarness.waitEquals(5000, () -> canvas.gameState.money);
        GameHarness.waitEquals(8, () -> count(0));

        // 春哥神药 (5000) once, then too little money buys nothing.
        for (int n = 0; n < 2; n++) {
            GameHarness.sleep(1000);
            GameHarness.press(-5); // closes the message
            for (int k = 0; k < 4; k++) {
                GameHarness.press(-4);
            }
            GameHarness.press(-5);
            GameHarness.press(-5);
            GameHarness.press(-5);
        }
        assertTrue(GameHarness.waitFor(
                () -> canvas.overlay.text != null && canvas.overlay.text.startsWith("钱不够"), 15000));
        assertEquals(0, canvas.gameState.money);
        assertEquals(1, count(6));

        // Used on the living leader it is refused, and nothing is queued.
        GameHarness.sleep(1000);
        GameHarness.press(-5);
        GameHarness.press(-1); // close the menu
        GameHarness.press(-3); // 道具
        GameHarness.press(-5);
        for (int k = 0; k < 4; k++) {
            GameHarness.press(-4);
        }
        GameHarness.press(-5);
        GameHarness.waitEquals(28, () -> canvas.pendingState);
        GameHarness.press(-5);
        GameHarness.waitEquals("不能给此人用这个道具", () -> canvas.overlay.text);
        assertEquals(28, canvas.pendingState);
        assertEquals(0, battle.actionQueue.size());
        assertEquals(1, count(6));

        // Clear goes back to the menu; 鸡酥 on the leader is taken and, first in the round,
        // heals 100.
        GameHarness.sleep(1000);
        GameHarness.press(-5);
        GameHarness.press(-7);
        GameHarness.waitEquals(21, () -> canvas.pendingState);
        for (int k = 0; k < 4; k++) {
            GameHarness.press(-3);
        }
        GameHarness.press(-5);
        GameHarness.press(-5);
        GameHarness.waitEquals(7, () -> count(0));
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return hero.hp == 200;
            }
        }, 10000));
    }

    /**
     * With 韩湘子 in the party, clear takes back the leader's choice once 韩湘子 is to choose;
     * then the party flees, and only the party's hp is kept.
     */
    @Test
    public void clearUndoesThePreviousChoiceAndFleeingKeepsThePartysHp() throws Exception {
        toMap11();
        GameHarness.walkTo(5, 11);
        GameHarness.press(-2); // face 韩湘子, then talk and take the first choice (一起走吧)
        for (int n = 0; n < 40 && canvas.gameState.lists[6].size() < 2; n++) {
            GameHarness.press(-5);
            GameHarness.sleep(300);
        }
        for (int n = 0; n < 60 && canvas.playScreen.script.scripts[0] != null; n++) { // until the join scene ends
            GameHarness.press(-5);
            GameHarness.sleep(300);
        }
        meetMonster();
        toCommands();
        assertEquals(2, canvas.playScreen.partyCount);
        GameHarness.press(-4); // 道具
        GameHarness.press(-5);
        GameHarness.press(-5);
        GameHarness.press(-5); // 鸡酥 on the leader
        GameHarness.waitEquals(1, () -> battle.currentUnit);
        assertEquals(4, count(0));
        GameHarness.press(-7);
        GameHarness.waitEquals(0, () -> battle.currentUnit);
        GameHarness.waitEquals(5, () -> count(0));
        GameHarness.waitEquals(0, () -> battle.actionQueue.size());

        int heroHp = battle.units[0].hp;
        int hanHp = battle.units[1].hp;
        GameHarness.press(-3); // 逃跑
        GameHarness.press(-5);
        GameHarness.press(-5);
        GameHarness.waitEquals(1, () -> battle.currentUnit);
        attack();
        assertTrue(GameHarness.waitForState(38, 10000));
        assertTrue(GameHarness.waitForState(24, 10000));
        assertTrue(GameHarness.waitForState(11, 10000));
        assertEquals(heroHp, canvas.gameState.expAndHp[4]);
        assertEquals(hanHp, canvas.gameState.expAndHp[5]);
        // No monster's hp lands in the slots of the roles not met yet; the monster stays.
        assertEquals(-1, canvas.gameState.expAndHp[6]);
        assertEquals(-1, canvas.gameState.expAndHp[7]);
        assertTrue(metMonster() != -1);
        assertMapMusic();
    }

    /**
     * The scripted battle on the bridge (opcode 7) refuses flight. Lost without a save, 继续游戏
     * does nothing (as on the title) and 退回菜单 goes to the title.
     */
    @Test
    public void theBridgeBattleCannotBeFledAndADefeatWithoutASaveGoesToTheTitle() {
        toMap11();
        canvas.gameState.expAndHp[4] = 1; // hurt in an earlier battle
        toBridgeBattle();
        assertEquals(1, canvas.playScreen.scriptedBattle);
        assertEquals(10, battle.units[1].id);
        assertEquals(6, battle.units[2].id);
        GameHarness.press(-3); // 逃跑
        GameHarness.press(-5);
        GameHarness.press(-5);
        GameHarness.waitEquals("还是打吧,能跑哪去", () -> canvas.overlay.text);
        assertEquals(0, battle.actionQueue.size());
        GameHarness.sleep(1000);
        GameHarness.press(-5);
        GameHarness.press(-1);
        GameHarness.press(-4); // back to 战斗
        lose();

        GameHarness.press(-5);
        GameHarness.sleep(500);
        assertEquals(27, canvas.pendingState);
        GameHarness.press(-2);
        GameHarness.waitEquals(1, () -> canvas.gameState.selection);
        GameHarness.press(-5);
        assertTrue(GameHarness.waitForState(3, 10000));
    }

    /**
     * A stunned member is passed over with its message until the stun wears off; a confused one
     * attacks the first enemy by itself.
     */
    @Test
    public void aStunnedMemberIsPassedOverAndAConfusedOneAttacksTheFirstEnemy() {
        toMap11();
        meetMonster();
        toCommands();
        final Unit hero = battle.units[0];
        hero.stunTurns = 1;
        hero.stunned = 1; // stunned by a spell, for this round
        closeStatusMessage("不幸昏迷了");
        assertEquals(1, battle.actionQueue.size()); // the enemy's action alone
        assertEquals(1, ((int[]) battle.actionQueue.elementAt(0))[0]);

        toCommands();
        assertEquals(0, hero.stunned); // worn off at the end of the round
        hero.confusionTurns = 2;
        hero.confused = 1; // confused
        closeStatusMessage("混乱了");
        assertEquals(0, ((int[]) battle.actionQueue.elementAt(0))[0]);
        assertEquals(1, hero.command);
        assertEquals(1, hero.target);
    }

    /** Waits for the status message, then fire until the round resolves (state 30). */
    private void closeStatusMessage(final String part) {
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.overlay.text != null && canvas.overlay.text.indexOf(part) >= 0;
            }
        }, 10000));
        for (int n = 0; n < 20 && canvas.pendingState == 21; n++) {
            GameHarness.sleep(300);
            GameHarness.press(-5);
        }
        assertEquals(30, canvas.pendingState);
    }

    /**
     * The hermit's sparring match on map 11 sets a sure loss (opcode 34) before its battle: the
     * defeat opens no paid shop and goes back to the map, the party healed, and the script goes on.
     */
    @Test
    public void aScriptedLossGoesBackToTheMapAndTheScriptGoesOn() {
        toMap11();
        GameHarness.walkTo(5, 9);
        GameHarness.walkTo(5, 4);
        GameHarness.press(-1);
        for (int n = 0; n < 20 && canvas.playScreen.state != 5; n++) {
            GameHarness.press(-5); // talk, then page 过几招 to 请赐教 / 改日吧
            GameHarness.sleep(300);
        }
        assertEquals(5, canvas.playScreen.state);
        GameHarness.press(-5);
        toCommands();
        assertEquals(5000, canvas.playScreen.enemyDamageBonus);
        assertEquals(32, battle.units[1].id);
        fightToEnd();
        assertEquals(27, canvas.pendingState);
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.pendingState == 11 && canvas.overlay.text != null
                        && canvas.overlay.text.indexOf("功夫还差得远") >= 0;
            }
        }, 15000));
        assertEquals(0, canvas.playScreen.enemyDamageBonus);
        assertEquals(-1, canvas.gameState.expAndHp[4]);
        assertMapMusic();
    }

    /**
     * Lost on the bridge, whose script waits after its battle (opcode 68): 继续游戏 loads the save
     * and the party walks again.
     */
    @Test
    public void afterADefeatContinueLoadsTheSave() {
        canvas = GameHarness.startNewGame();
        GameHarness.press(-6); // game menu, 系统, 保存游戏
        assertTrue(GameHarness.waitForState(8, 10000));
        GameHarness.sleep(500);
        GameHarness.press(-3);
        GameHarness.press(-2);
        GameHarness.press(-5);
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.overlay.text == null;
            }
        }, 10000));
        for (int n = 0; n < 5 && canvas.pendingState != 11; n++) {
            GameHarness.press(-7);
            GameHarness.sleep(300);
        }
        GameHarness.walkTo(7, 9);
        GameHarness.walkTo(23, 9);
        canvas.gameState.expAndHp[4] = 1; // hurt since the save
        toBridgeBattle();
        lose();

        GameHarness.press(-5); // 继续游戏: state 15 loads the save
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.pendingState == 11 && canvas.playScreen.currentMap == 10;
            }
        }, 10000));
        assertEquals(7, GameHarness.tileX());
        assertEquals(-1, canvas.gameState.expAndHp[4]);
        GameHarness.walkTo(5, GameHarness.tileY());
        assertEquals(5, GameHarness.tileX());
    }
}
