package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Saving and continuing through RecordStore, played with keys on MicroEmulator's file record store;
 * a restart is the MIDlet stopped and started again on the same files.
 */
public class SaveTest {

    private MainCanvas canvas;

    @After
    public void tearDown() {
        GameHarness.stop();
        Game.paidUnlock = 0;
        PlatformBridge.paid = false;
    }

    /** The game started on empty record stores (a new device). */
    private void startOnEmptyStores() throws Exception {
        canvas = GameHarness.startWithFileStore();
        RecordStore store = new RecordStore();
        store.store(0, null, 3);
        store.storeAlt(0, null, 3);
        store.storeNamed("sms", 0, null, 3);
        store.storeNamed("free", 0, null, 3);
        assertTrue(GameHarness.waitForState(2, 30000));
        GameHarness.sleep(500);
    }

    /** No save yet: fire at the sound question starts a new game on map 10. */
    private void newGame() throws Exception {
        startOnEmptyStores();
        GameHarness.press(-5);
        assertTrue(GameHarness.waitForState(11, 30000));
        GameHarness.sleep(1000);
    }

    /** Closed and started again (statics as a new JVM has them); fire at the sound question. */
    private void restartToTitle() throws Exception {
        GameHarness.stop();
        Game.paidUnlock = 0;
        canvas = GameHarness.startWithFileStore();
        assertTrue(GameHarness.waitForState(2, 30000));
        GameHarness.sleep(500);
        GameHarness.press(-5);
        waitTitle();
    }

    private void waitTitle() {
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.pendingState == 3 && canvas.menuScreen.menuStep >= 19;
            }
        }, 15000));
    }

    /** Title menu, on 继续游戏: fire, then the staged load up to the map. */
    private void continueGame() {
        assertEquals(1, canvas.gameState.menuIndex);
        GameHarness.press(-5);
        assertTrue(GameHarness.waitForState(11, 30000));
        GameHarness.sleep(1000);
    }

    /** Game menu, 系统 tab, down to a row (0 随身商店, 1 保存游戏, 2 音乐, 3 帮助, 4 回主菜单), fire. */
    private void openSystemRow(int row) {
        GameHarness.press(-6);
        assertTrue(GameHarness.waitForState(8, 5000));
        GameHarness.sleep(300);
        GameHarness.press(-3);
        for (int i = 0; i < row; i++) {
            GameHarness.press(-2);
        }
        GameHarness.press(-5);
    }

    private void waitText(final String text) {
        assertTrue(text, GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return text.equals(canvas.overlay.text);
            }
        }, 15000));
    }

    /** The message box has opened fully and takes keys. */
    private void waitOpen() {
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return Painter.popupReady;
            }
        }, 5000));
    }

    private void waitNoText() {
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.overlay.text == null;
            }
        }, 15000));
    }

    /** The position record: map, tile x, tile y. */
    private static byte[] savedPosition() {
        byte[] record = new RecordStore().store(2, null, 1);
        new RecordStore().store(0, null, 4);
        return new byte[] {record[0], record[1], record[2]};
    }

    @Test
    public void menuSaveDrawsTheProgressBarAndTheTitleThenContinuesFromIt() throws Exception {
        newGame();
        GameHarness.walkTo(7, 9);
        // the screen as the save writes its map flags (record 8), after progress stage 14 of 24
        final int[] bar = new int[2];
        canvas.playScreen.recordStore = new RecordStore() {
            public byte[] store(int id, byte[] data, int op) {
                if (id == 8 && op == 2) {
                    bar[0] = GameHarness.frame().getRGB(60, 296) & 0xffffff;
                    bar[1] = GameHarness.frame().getRGB(160, 296) & 0xffffff;
                }
                return super.store(id, data, op);
            }
        };
        openSystemRow(1);
        waitText("游戏保存完毕!");
        // MenuScreen.drawProgressBar at x 10, 188 wide: 14/24 filled (109 px), the rest empty
        assertArrayEquals(new int[] {0x6bfff3, 0x004457}, bar);
        assertArrayEquals(new byte[] {10, 7, 9}, savedPosition());

        // walk on, then back to the title (系统, 回主菜单 twice): it offers the save
        waitNoText();
        GameHarness.press(-7);
        GameHarness.walkTo(9, 9);
        openSystemRow(4);
        GameHarness.press(-5);
        waitTitle();
        // 继续游戏 reloads the save into the play screen in use (as a defeat's 继续游戏 does)
        continueGame();
        assertEquals(10, canvas.playScreen.currentMap);
        assertEquals(7, GameHarness.tileX());
        assertEquals(9, GameHarness.tileY());
        GameHarness.walkTo(8, 9);
        assertEquals(8, GameHarness.tileX());
    }

    private static Vector[] copy(Vector[] lists) {
        Vector[] copy = new Vector[lists.length];
        for (int i = 0; i < lists.length; i++) {
            copy[i] = new Vector();
            for (int j = 0; j < lists[i].size(); j++) {
                copy[i].addElement(((int[]) lists[i].elementAt(j)).clone());
            }
        }
        return copy;
    }

    private static void assertListsEqual(Vector[] expected, Vector[] actual) {
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            assertEquals("list " + i, expected[i].size(), actual[i].size());
            for (int j = 0; j < expected[i].size(); j++) {
                assertArrayEquals("list " + i, (int[]) expected[i].elementAt(j), (int[]) actual[i].elementAt(j));
            }
        }
    }

    @Test
    public void continueAfterARestartRestoresTheSavedGame() throws Exception {
        newGame();
        // 老道's script: items, money, exp (level 2, a skill point), main quest 3, his next line
        GameHarness.walkTo(7, 5);
        GameHarness.press(-1);
        final short[][] positions = canvas.playScreen.script.savedPositions;
        for (int i = 0; i < 80 && (positions[10][1] < 197 || positions[10][2] < 64); i++) {
            GameHarness.press(-5);
            GameHarness.sleep(300);
        }
        GameHarness.sleep(500);
        // map 10's changed objects are kept in memory on leaving it, and written by the save
        GameHarness.walkTo(7, 7);
        GameHarness.walkTo(1, 8);
        GameHarness.walkTo(0, 8);
        assertEquals(9, canvas.playScreen.currentMap);
        openSystemRow(1);
        waitText("游戏保存完毕!");

        ImageBank was = canvas.gameState;
        Vector[] lists = copy(was.lists);
        byte[] levels = was.levels.clone();
        short[] exp = was.expAndHp.clone();
        byte[] points = was.skillPoints.clone();
        byte[] skills = was.skillLevels.clone();
        short[] skillValues = was.skillValues.clone();
        byte[] equip = was.equipSlots.clone();
        int x = GameHarness.tileX();
        int y = GameHarness.tileY();
        byte facing = canvas.playScreen.directions[0][0];
        short[] flags10 = {canvas.playScreen.mapFlags[20], canvas.playScreen.mapFlags[21]};
        assertEquals(100, was.money);
        assertEquals(3, was.storyIndex);
        assertEquals(2, levels[0]);
        assertEquals(8, Painter.countItem(was.lists[0], 0));

        restartToTitle();
        continueGame();
        ImageBank now = canvas.gameState;
        assertEquals(9, canvas.playScreen.currentMap);
        assertEquals(x, GameHarness.tileX());
        assertEquals(y, GameHarness.tileY());
        assertEquals(facing, canvas.playScreen.directions[0][0]);
        assertEquals(100, now.money);
        assertEquals(3, now.storyIndex);
        assertListsEqual(lists, now.lists);
        assertArrayEquals(levels, now.levels);
        assertArrayEquals(exp, now.expAndHp);
        assertArrayEquals(points, now.skillPoints);
        assertArrayEquals(skills, now.skillLevels);
        assertArrayEquals(skillValues, now.skillValues);
        assertArrayEquals(equip, now.equipSlots);
        assertEquals(2, canvas.playScreen.actors[0].level);
        assertArrayEquals(flags10, new short[] {canvas.playScreen.mapFlags[20], canvas.playScreen.mapFlags[21]});

        // back on map 10: 老道 says his next line, his script does not run again
        GameHarness.walkTo(23, 8);
        assertEquals(10, canvas.playScreen.currentMap);
        assertEquals(1, canvas.playScreen.npcData[0][5]);
        assertEquals(24224, canvas.playScreen.script.savedPositions[10][1]);
    }

    /** Talks to the NPC above until the script has the game in the given state. */
    private void talkUntil(final int state) {
        GameHarness.press(-1);
        for (int i = 0; i < 20 && canvas.pendingState != state; i++) {
            GameHarness.press(-5);
            GameHarness.sleep(200);
        }
        assertEquals(state, canvas.pendingState);
        GameHarness.sleep(300);
    }

    @Test
    public void restPromptAndDiaryScriptSave() throws Exception {
        newGame();
        // map 9's teleport (传送阵) to the village, then the door of the house (map 75)
        GameHarness.walkTo(1, 8);
        GameHarness.walkTo(0, 8);
        GameHarness.walkTo(5, 12);
        GameHarness.press(-3);
        GameHarness.press(-5);
        GameHarness.press(-5);
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.playScreen.currentMap == 14 && canvas.pendingState == 11;
            }
        }, 15000));
        GameHarness.sleep(500);
        GameHarness.walkTo(12, 5);
        GameHarness.walkTo(4, 5);
        GameHarness.walkTo(4, 4);
        assertEquals(75, canvas.playScreen.currentMap);

        // the mother: rest (fire heals), then "要保存游戏吗?" - clear does not save
        GameHarness.walkTo(3, 4);
        canvas.gameState.expAndHp[4] = 1; // hurt in an earlier battle
        canvas.playScreen.actors[0].hp = 1;
        talkUntil(12);
        waitText("您是否要回复体力吗?");
        waitOpen();
        GameHarness.press(-5);
        waitText("酒不足饭不饱该干正事了");
        assertEquals(-1, canvas.gameState.expAndHp[4]);
        assertEquals(canvas.playScreen.actors[0].maxHp, canvas.playScreen.actors[0].hp);
        assertTrue(GameHarness.waitForState(13, 10000));
        waitText("要保存游戏吗?");
        waitOpen();
        GameHarness.press(-7);
        assertTrue(GameHarness.waitForState(11, 15000));
        assertEquals(-1, savedPosition()[0]);
        waitText("一夜无话。");
        waitNoText();

        // the diary: 写日记 saves from the script (opcode 66 with 0)
        // (walking up into it faces it; pressed against it the leader would slide aside)
        GameHarness.walkTo(9, 4);
        GameHarness.walkTo(9, 3);
        // the narration pages on with key 0, then the choice opens on 写日记
        GameHarness.press(-5);
        waitText("桌上摊着一本旧日记。");
        waitOpen();
        for (int i = 0; i < 10 && !"".equals(canvas.overlay.text); i++) {
            GameHarness.press(48);
            GameHarness.sleep(300);
        }
        waitText("");
        waitOpen();
        GameHarness.press(-5);
        waitText("游戏保存成功");
        assertArrayEquals(new byte[] {75, 9, 3}, savedPosition());
        waitNoText();

        // the mother again: no rest (clear), "您是否要存盘吗?", fire saves
        GameHarness.walkTo(9, 4);
        GameHarness.walkTo(3, 4);
        talkUntil(12);
        waitOpen();
        GameHarness.press(-7);
        assertTrue(GameHarness.waitForState(13, 15000));
        waitText("您是否要存盘吗?");
        waitOpen();
        GameHarness.press(-5);
        waitText("已经记录在<2我的微博>中,请继续");
        assertArrayEquals(new byte[] {75, 3, 4}, savedPosition());
    }

    @Test
    public void newGameOverASaveDeletesItAndKeepsThePaidStores() throws Exception {
        newGame();
        // map 9's licence gate, bought (billing answers paid): the paid stores and a full save
        GameHarness.walkTo(1, 8);
        GameHarness.walkTo(0, 8);
        GameHarness.walkTo(11, 2);
        GameHarness.press(-1);
        waitText("站住！前面是后山深处，须经正版验证才能通行。");
        for (int i = 0; i < 10 && canvas.pendingState != 45; i++) {
            GameHarness.press(-5);
            GameHarness.sleep(300);
        }
        assertEquals(45, canvas.pendingState);
        GameHarness.sleep(500);
        PlatformBridge.paid = true;
        GameHarness.press(-6);
        assertTrue(GameHarness.waitForState(11, 10000));
        // the unlock sets state 11, then saves in the same frame; the save ends clearing noSave
        GameHarness.waitFor(() -> !canvas.menuScreen.noSave, 15000);
        GameHarness.sleep(500);
        assertEquals(1, Game.paidUnlock);
        byte[] sms = canvas.gameState.smsData.clone();
        assertTrue(sms[12] > 0);
        assertEquals(9, savedPosition()[0]);

        restartToTitle();
        // 新游戏 (left of 继续游戏): the question, fire deletes the save and starts a new game
        GameHarness.press(-3);
        GameHarness.press(-5);
        waitText("是否要删除旧的存档?");
        GameHarness.press(-5);
        assertTrue(GameHarness.waitForState(11, 30000));
        assertEquals(10, canvas.playScreen.currentMap);
        assertEquals(0, canvas.gameState.money);
        assertEquals(5, Painter.countItem(canvas.gameState.lists[0], 0));
        assertEquals(-1, savedPosition()[0]);
        assertEquals(-1, new RecordStore().storeAlt(1, null, 1)[0]);
        // the paid purchases stay
        assertArrayEquals(sms, canvas.gameState.smsData);
        assertEquals(1, Game.paidUnlock);
    }

    @Test
    public void storeReadsMissingRecordsAsMinusOneReopensAndDeletesOnlyTheSave() throws Exception {
        canvas = GameHarness.startWithFileStore();
        RecordStore store = new RecordStore();
        store.store(0, null, 3);
        store.storeAlt(0, null, 3);
        // a new game reads the map flag records before any save: one byte (record 1) and two
        // shorts (record 8) for every map id, with no more map pairs than flag bytes
        byte[] flags = store.store(1, null, 1);
        short[] sizes = Painter.toShorts(store.store(8, null, 1));
        assertTrue(sizes.length / 2 >= Game.mapMusic.length && sizes.length / 2 <= flags.length);
        for (int i = 0; i < flags.length; i++) {
            assertEquals(-1, flags[i]);
        }
        assertEquals(-1, store.storeNamed("nothing", 1, null, 1)[0]);

        // a write after the close reopens the store (saveSkills writes record 5 so)
        store.store(5, new byte[] {1, 2}, 2);
        store.store(0, null, 4);
        store.store(5, new byte[] {3, 4, 5}, 2);
        store.storeAlt(1, new byte[] {6}, 2);
        store.store(0, null, 4);
        store.storeAlt(0, null, 4);
        assertArrayEquals(new byte[] {3, 4, 5}, store.store(5, null, 1));
        assertEquals(-1, store.store(4, null, 1)[0]);

        // the title's new game over a save deletes the main and the second store only
        store.storeNamed("sms", 1, new byte[] {7}, 2);
        store.storeNamed("free", 1, new byte[] {8, 9}, 2);
        store.store(2, null, 3);
        store.storeAlt(1, null, 3);
        assertEquals(-1, store.store(5, null, 1)[0]);
        assertEquals(-1, store.storeAlt(1, null, 1)[0]);
        assertArrayEquals(new byte[] {7}, store.storeNamed("sms", 1, null, 1));
        assertArrayEquals(new byte[] {8, 9}, store.storeNamed("free", 1, null, 1));
        store.store(0, null, 4);
        store.storeAlt(0, null, 4);
    }
}
