package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Story scripts (EventScript) as the map screen runs them, played with keys from a new game on
 * the shipped world (data/make_data.py): each test follows the scripts of one or two maps.
 */
public class ScriptTest {

    private static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, KEY0 = 48;
    private static final short DONE = 24224;

    private MainCanvas canvas;
    private Game map;

    /** The in-memory store outlives the MIDlet: a save would make the next new game a title. */
    @After
    public void tearDown() {
        GameHarness.stop();
        RecordStore store = new RecordStore();
        store.store(0, null, 3);
        store.storeAlt(0, null, 3);
        store.storeNamed("sms", 0, null, 3);
        store.storeNamed("free", 0, null, 3);
    }

    private void newGame() {
        canvas = GameHarness.startNewGame();
        map = canvas.playScreen;
    }

    private ImageBank bank() {
        return canvas.gameState;
    }

    private int pos(int script) {
        return map.script.positions[script];
    }

    private String text() {
        return canvas.overlay.text;
    }

    private void waitFor(String what, GameHarness.Condition condition) {
        boolean held = GameHarness.waitFor(condition, 15000);
        assertTrue(what + ": state " + canvas.pendingState + "/" + map.state + " at " + GameHarness.tileX() + ","
                + GameHarness.tileY() + ", scripts at " + java.util.Arrays.toString(map.script.positions) + ", "
                + text(), held);
    }

    /** Waits until the open text contains part. */
    private void expect(final String part) {
        waitFor("expected " + part + ", shown " + text(), () -> text() != null && text().indexOf(part) >= 0);
    }

    /** Presses key until the open text is gone or another one shows. */
    private void page(int key) {
        String shown = text();
        for (int i = 0; i < 25 && shown != null && shown.equals(text()); i++) {
            GameHarness.press(key);
            GameHarness.sleep(100);
        }
        assertFalse(shown, shown != null && shown.equals(text()));
    }

    /** The text shows (with the speaker's name tag, if given), then fire pages it. */
    private void say(String part, String speaker) {
        expect(part);
        if (speaker != null) {
            assertEquals(speaker, canvas.overlay.speaker);
        }
        page(FIRE);
    }

    /** Steps once with key onto the tile next to a scripted NPC, facing it, and talks. */
    private void talk(int x, int y, int key) {
        int[] deltas = {0, 0, 0, -1, 0, 1, -1, 0, 1, 0};
        GameHarness.walkTo(x - deltas[-key * 2], y - deltas[-key * 2 + 1]);
        GameHarness.press(key);
        GameHarness.waitEquals(x, GameHarness::tileX);
        GameHarness.waitEquals(y, GameHarness::tileY);
        GameHarness.press(FIRE);
    }

    /** Closes the level-up popup (any key, once it has shown for a while). */
    private void closePopup() {
        waitFor("no level-up popup", () -> map.popupMode != 0);
        for (int i = 0; i < 20 && map.popupMode != 0; i++) {
            GameHarness.sleep(300);
            GameHarness.press(FIRE);
        }
        assertEquals(0, map.popupMode);
    }

    private void choose(int option) {
        waitFor("no choice", () -> map.state == 5);
        for (int i = 0; i < option; i++) {
            GameHarness.press(DOWN);
        }
        GameHarness.waitEquals(option, () -> bank().selection);
        GameHarness.press(FIRE);
    }

    private void toMap9() {
        GameHarness.walkTo(7, 8);
        GameHarness.walkTo(0, 8);
        assertEquals(9, map.currentMap);
    }

    private void warpToVillage() {
        toMap9();
        circle();
    }

    /** Map 9's teleport circle (script 1): a choice, a white flash, a warp to map 14. */
    private void circle() {
        talk(5, 12, LEFT);
        choose(0);
        waitFor("no flash", () -> map.timedEffect && map.effectStep == 2);
        waitFor("no warp", () -> map.currentMap == 14 && canvas.pendingState == 11);
        GameHarness.sleep(500);
    }

    /**
     * The elder's scene on the first map (speech with the name, portrait speech, item, silver,
     * experience with the level-up popup, main quest), then script 2 that waits for it (balloons,
     * a camera pan there and back, facing). Back from the next map, the finished scripts stay
     * finished and the elder says his own line.
     */
    @Test
    public void theEldersScenesRunOnceAndStayFinished() {
        newGame();
        assertNull(map.script.scripts[0]); // the opening transition ran at once
        bank().expAndHp[0] = 100; // won in a battle: with the elder's 200, enough for one level only
        talk(7, 5, UP);
        say("年轻人，你总算醒了", "老道");
        expect("这里是后山");
        assertEquals(0, canvas.overlay.portraitIndex);
        say("这里是后山", "吕洞宾");
        say("此地妖气正重", "老道");
        expect("鸡酥");
        GameHarness.waitEquals(8, () -> Painter.countItem(bank().lists[0], 0));
        expect("两银子");
        GameHarness.waitEquals(100, () -> bank().money);
        say("再传你些修行的心得", "老道");
        closePopup();
        assertEquals(2, bank().levels[0]);
        assertEquals(150, bank().expAndHp[0]);
        expect("主线任务已经更新");
        assertEquals(3, bank().storyIndex);
        say("快回村里去吧", "老道");

        expect("东边有妖怪出没");
        assertEquals("猎户", canvas.overlay.speaker);
        assertEquals(1, map.leaderBalloon);
        assertEquals(2, map.npcFlags[1][0]);
        assertEquals(-240, map.viewOffsetX);
        page(FIRE);
        waitFor("script 2 not finished", () -> map.script.scripts[2] == null);
        assertEquals(-30, map.viewOffsetX);
        assertEquals(0, map.leaderBalloon);
        assertEquals(0, map.npcFlags[1][0]);
        assertEquals(4, Game.directions[0][0]);
        assertEquals(7, map.mapFlags[21]);

        GameHarness.press(49); // the quest log shows the new main quest
        assertTrue(GameHarness.waitForState(43, 10000));
        GameHarness.waitEquals(MissionScene.storyTexts[3][1], () -> canvas.missionScene.dialog.text);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitForState(11, 10000));

        toMap9();
        GameHarness.walkTo(23, 8);
        assertEquals(10, map.currentMap);
        for (int s = 0; s < 3; s++) {
            assertEquals(DONE, pos(s));
            assertNull(map.script.scripts[s]);
        }
        GameHarness.walkTo(7, 5);
        GameHarness.press(FIRE);
        expect("村子在东边");
        assertEquals(4, map.state);
    }

    /**
     * Map 9: standing on a spot facing up starts a letterboxed narration (only key 0 pages it) and
     * a balloon; the crane keeper's ride (crane sprite, leader auto-walk, a wait); the licence
     * gate hands over to the paid shop on 正版验证 and, left unpaid, starts over.
     */
    @Test
    public void theMountainGateNarrationAndCraneRide() {
        newGame();
        toMap9();
        GameHarness.walkTo(6, 6);
        GameHarness.walkTo(5, 6);
        GameHarness.press(UP);
        expect("山风呼啸");
        assertTrue(map.fading);
        assertEquals(1, map.fadeType);
        GameHarness.waitEquals(3, () -> map.state);
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        assertEquals(3, map.state);
        page(KEY0);
        expect("大概是错觉吧");
        assertEquals(2, map.leaderBalloon);
        assertEquals(-1, canvas.overlay.speakerIndex);
        page(FIRE);
        waitFor("letterbox still shut", () -> !map.fading && map.script.scripts[2] == null);

        GameHarness.walkTo(20, 5);
        talk(21, 13, RIGHT);
        say("这只仙鹤认得路", "养鹤人");
        waitFor("no crane", () -> Game.mode == 2 && map.layer == 1);
        waitFor("no flight west", () -> GameHarness.tileX() == 14);
        waitFor("no flight back", () -> GameHarness.tileX() == 21 && Game.mode == 0 && map.state == 1);
        assertEquals(0, map.layer);
        assertEquals(4, Game.directions[0][0]);
        say("以后按7键就能骑上它飞", "养鹤人");
        waitFor("no restart", () -> pos(0) == 0);
        assertEquals(0, map.partySlot);

        GameHarness.walkTo(11, 13);
        GameHarness.walkTo(11, 2);
        GameHarness.press(UP);
        say("须经正版验证", "守山人");
        assertTrue(GameHarness.waitForState(45, 10000));
        GameHarness.waitEquals(1, () -> bank().menuIndex);
        GameHarness.sleep(500);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitForState(11, 10000));
        assertEquals(0, pos(10));
        assertEquals(2, Game.directions[0][0]);
        assertEquals(2, GameHarness.tileY());
    }

    /**
     * A choice jumps to the branch of the option taken: the circle's second option starts over,
     * its first warps to the village. There the chief's story closes the screen for a CG with
     * text (key 0), opens it again, flashes, narrates and gives the main quest and an item.
     */
    @Test
    public void choicesBranchTheWarpAndTheChiefsCg() {
        newGame();
        toMap9();
        talk(5, 12, LEFT);
        choose(1);
        waitFor("no restart", () -> map.state == 0 && pos(1) == 0);
        circle();
        assertEquals(12, GameHarness.tileX());
        assertEquals(12, GameHarness.tileY());
        assertEquals(2, Game.directions[0][0]);
        assertEquals(0, map.script.savedPositions[9][1]);

        talk(14, 9, UP);
        say("你就是老道长说的", "村长");
        choose(0);
        expect("三十年前");
        waitFor("no CG", () -> map.showCg);
        assertNotNull(bank().cgImages);
        assertEquals(5, map.fadeType);
        GameHarness.press(FIRE);
        assertEquals(3, map.state);
        page(KEY0);
        waitFor("screen still shut", () -> !map.fading);
        assertFalse(map.showCg);
        expect("从那天起");
        page(KEY0);
        expect("主线任务已经更新");
        assertEquals(4, bank().storyIndex);
        say("这件布衣你拿去", "村长");
        waitFor("script 0 not finished", () -> map.script.scripts[0] == null);
        assertEquals(1, Painter.countItem(bank().lists[2], 5));
        assertEquals(1, map.npcData[0][5]);
    }

    /**
     * The gambler's three options: a stake with too little silver opens the paid shop on 财神降临
     * (menu 5) and starts over; with silver won it is paid and doubled; the third option jumps
     * past both. The priest's skill reset acts on the role chosen, between two transitions.
     */
    @Test
    public void theGamblersSilverAndThePriestsSkillReset() {
        newGame();
        warpToVillage();
        talk(16, 13, RIGHT);
        say("买定离手", "赌徒");
        choose(0);
        expect("银子不足");
        GameHarness.waitEquals(7, () -> map.state);
        GameHarness.waitEquals(0, () -> pos(1));
        waitFor("no paid shop", () -> canvas.pendingState == 45 && bank().menuIndex == 5);
        assertTrue(GameHarness.waitForState(11, 10000));

        bank().money = 100; // won in battles
        GameHarness.sleep(3000);
        GameHarness.press(FIRE);
        say("买定离手", "赌徒");
        choose(0);
        expect("您失去了<2100>两银子");
        GameHarness.waitEquals(0, () -> bank().money);
        expect("我居然得到了<2200>");
        GameHarness.waitEquals(200, () -> bank().money);
        say("手气不错", "赌徒");
        GameHarness.sleep(500);
        GameHarness.press(FIRE);
        say("买定离手", "赌徒");
        choose(2);
        say("胆小鬼", "赌徒");

        bank().skillPoints[0] = 0; // one point spent on a skill in the game menu
        bank().skillPoints[4] = 1;
        bank().skillLevels[1] = 1;
        talk(6, 13, DOWN);
        say("心乱则技乱", "庙祝");
        choose(0);
        expect("技能点已经全部重置");
        assertEquals(8, map.fadeType);
        assertEquals(1, bank().skillPoints[0]);
        assertEquals(0, bank().skillLevels[1]);
        assertEquals(1, bank().skillLevels[0]);
        waitFor("no restart", () -> pos(2) == 0 && !map.fading);
        GameHarness.sleep(500);
        GameHarness.press(FIRE);
        say("心乱则技乱", "庙祝");
        choose(1);
        expect("韩湘子不在队伍中");
    }

    /**
     * Map 13: the kid runs off and back (NPC balloon, walks, facing), a hidden dog appears, a side
     * quest shows in the quest log; the ferry carries the party across the lake and back, then
     * places the leader on the shore.
     */
    @Test
    public void theKidRunsAndTheFerryCarriesTheParty() {
        newGame();
        warpToVillage();
        GameHarness.walkTo(12, 9);
        GameHarness.walkTo(23, 9);
        assertEquals(13, map.currentMap);
        talk(6, 11, DOWN);
        say("来追我呀", "小孩");
        waitFor("no run", () -> map.npcData[0][7] == 5 && map.npcFlags[0][0] == 3);
        expect("小黄自己跑回来了");
        assertEquals(6, map.npcData[0][0]);
        assertEquals(1, map.npcData[0][7]);
        assertEquals(0, map.npcFlags[0][0]);
        assertEquals(1, map.npcData[1][4]);
        page(FIRE);
        expect("分支任务已经更新");
        waitFor("script 0 not finished", () -> map.script.scripts[0] == null);
        assertEquals(1, bank().lists[5].size());
        GameHarness.press(51);
        assertTrue(GameHarness.waitForState(44, 10000));
        GameHarness.waitEquals(MissionScene.taskTexts[0][1], () -> canvas.missionScene.dialog.text);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitForState(11, 10000));

        GameHarness.walkTo(13, 11);
        GameHarness.walkTo(13, 13);
        GameHarness.press(RIGHT);
        say("开船喽", "船夫");
        waitFor("not carried", () -> map.followers == 1);
        waitFor("not across", () -> GameHarness.tileX() == 20 && map.npcData[3][0] == 20);
        say("湖上的风景真好", null);
        waitFor("not back", () -> pos(1) == 0 && map.state == 0);
        assertEquals(0, map.followers);
        assertEquals(14, map.npcData[3][0]);
        assertEquals(13, GameHarness.tileX());
        assertEquals(13, GameHarness.tileY());
        assertEquals(3, Game.directions[0][0]);
    }

    /**
     * Home: the mother's rest hides the party, heals it (state 12) and asks to save (state 13);
     * the diary saves through its choice, and its other option goes back to the title.
     */
    @Test
    public void homeRestsSavesAndGoesBackToTheTitle() throws Exception {
        newGame();
        warpToVillage();
        GameHarness.walkTo(12, 6);
        GameHarness.walkTo(4, 6);
        GameHarness.walkTo(4, 4);
        assertEquals(75, map.currentMap);
        map.actors[0].hp = 10; // hurt in a battle
        talk(3, 4, UP);
        say("累了就在家里歇一歇吧", "母亲");
        assertTrue(GameHarness.waitForState(12, 10000));
        expect("回复体力");
        assertFalse(map.showActors);
        GameHarness.sleep(1000);
        GameHarness.press(FIRE);
        expect("酒不足饭不饱");
        assertEquals(map.actors[0].maxHp, map.actors[0].hp);
        assertTrue(GameHarness.waitForState(13, 10000));
        GameHarness.sleep(1000);
        assertTrue(canvas.menuScreen.noSave); // no save yet
        GameHarness.press(-7); // and none now
        expect("一夜无话");
        assertTrue(map.showActors);
        assertEquals(7, map.fadeType);
        waitFor("no restart", () -> pos(0) == 0 && !map.fading);

        GameHarness.walkTo(9, 8);
        GameHarness.walkTo(9, 3);
        GameHarness.press(FIRE);
        expect("旧日记");
        page(KEY0);
        choose(0);
        expect("游戏保存成功");
        assertEquals(6, map.fadeType);
        assertFalse(canvas.menuScreen.noSave); // the title offers 继续游戏 now
        waitFor("no restart", () -> pos(1) == 0 && !map.fading);
        GameHarness.sleep(500);
        GameHarness.press(FIRE);
        page(KEY0);
        choose(1);
        assertTrue(GameHarness.waitForState(3, 10000));
    }

    /**
     * Map 11: a cry for help on entering row 11; 韩湘子 joins (roaming monsters hidden for the
     * scene, party changes, portrait speech, materials, treasure upgrade, side quest, another
     * script marked done). Stepping onto the bridge shakes the screen and starts the scripted
     * battle; won, the map loads again and the script goes on where it stopped.
     */
    @Test
    public void aMemberJoinsAndTheBridgeBattleResumesTheScript() {
        newGame();
        bank().levels[0] = 10; // won in earlier battles
        bank().levels[4] = 10;
        GameHarness.walkTo(7, 8);
        GameHarness.walkTo(23, 8);
        assertEquals(11, map.currentMap);
        GameHarness.walkTo(5, 10);
        GameHarness.walkTo(5, 11);
        expect("救命啊");
        waitFor("cry still shown", () -> text() == null);
        GameHarness.press(FIRE);
        say("多谢相救", "韩湘子");
        choose(0);
        expect("韩湘子加入了队伍");
        assertFalse(map.showMonsters);
        assertEquals(10, bank().levels[1]); // the party's mean level
        assertEquals(9, bank().skillPoints[1]);
        assertEquals(0, map.npcData[0][4]);
        expect("紫金箫");
        assertEquals(1, ((int[]) bank().lists[6].elementAt(0))[0]);
        say("紫金箫", "韩湘子");
        expect("千年木");
        expect("法宝升级需要");
        closePopup();
        assertEquals(2, bank().levels[9]);
        assertEquals(0, Painter.countItem(bank().lists[1], 4));
        expect("分支任务已经更新");
        waitFor("script 0 not finished", () -> map.script.scripts[0] == null);
        assertTrue(map.showMonsters);
        assertEquals(0, ((int[]) bank().lists[6].elementAt(0))[0]);
        assertEquals(2, bank().lists[6].size());
        assertEquals(DONE, pos(2));

        GameHarness.walkTo(12, 11);
        GameHarness.walkTo(12, 12);
        GameHarness.press(DOWN);
        expect("桥下有动静");
        assertTrue(map.timedEffect);
        assertEquals(1, map.effectStep);
        page(FIRE);
        assertTrue(GameHarness.waitForState(21, 10000));
        assertEquals(1, map.scriptedBattle);
        for (int n = 0; n < 100 && canvas.pendingState != 11 && canvas.pendingState != 27; n++) {
            GameHarness.waitFor(() -> canvas.pendingState != 21 || canvas.overlay.text == null, 10000);
            GameHarness.press(FIRE);
            GameHarness.sleep(200);
        }
        assertTrue("battle state " + canvas.pendingState, GameHarness.waitForState(11, 10000));
        GameHarness.sleep(1000);
        for (int i = 0; i < 20 && map.popupMode != 0; i++) {
            GameHarness.press(FIRE); // the battle's level-up popup
            GameHarness.sleep(300);
        }
        say("总算把这些妖怪打退了", null);
        expect("点经验");
        waitFor("script 1 not finished", () -> map.script.scripts[1] == null);
    }
}
