package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/**
 * The map screen (Game, states 9-20), played with keys from a new game on 后山路一 (map 10):
 * loading and drawing, walking, exits, talking, the crane, the leader, roaming monsters, the mini
 * map and the quest log; then the rules they rest on (blocking, exit kinds, draw order).
 */
public class MapTest {

    private static final int LEADER = 0xD64038, WOODCUTTER = 0x82465A, CRANE = 0xECECEC, GRASS = 0x6AAA3C,
            SKY = 0x7CDEFC;

    private MainCanvas canvas;
    private Game game;

    /** The in-memory store outlives the MIDlet. */
    @After
    public void tearDown() throws Exception {
        GameHarness.stopAndDeleteStores();
    }

    private void newGame() {
        canvas = GameHarness.startNewGame();
        game = canvas.playScreen;
    }

    private void assertAt(int map, int x, int y) {
        assertEquals(map, game.currentMap);
        assertEquals(x + "," + y, GameHarness.tileX() + "," + GameHarness.tileY());
    }

    /** Screen pixel at (dx, dy) from the bottom centre of tile (x, y). */
    private int pixel(int x, int y, int dx, int dy) {
        return GameHarness.frame().getRGB(game.viewOffsetX + x * 20 + 10 + dx, game.viewOffsetY + y * 20 + 19 + dy)
                & 0xffffff;
    }

    /** Waits until pixel(x, y, dx, dy) has the colour: a read can meet an old frame. */
    private void waitPixel(int rgb, int x, int y, int dx, int dy) {
        GameHarness.waitEquals(rgb, () -> pixel(x, y, dx, dy));
    }

    private void waitFor(GameHarness.Condition condition) {
        assertTrue(GameHarness.waitFor(condition, 15000));
    }

    private void waitText(final String part) {
        waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.overlay.text != null && canvas.overlay.text.indexOf(part) >= 0;
            }
        });
    }

    /** Fire until the condition holds (dialogue pages, script steps). */
    private void fireUntil(GameHarness.Condition condition) {
        for (int n = 0; n < 40 && !condition.holds(); n++) {
            GameHarness.press(-5);
            GameHarness.sleep(400);
        }
        assertTrue(condition.holds());
    }

    private GameHarness.Condition idle() {
        return new GameHarness.Condition() {
            public boolean holds() {
                return game.state == 0 && canvas.overlay.text == null && canvas.pendingState == 11;
            }
        };
    }

    /**
     * Flies toward (x, y), x first, with one-frame presses (a tile each: a longer press could
     * start a second step), until it is there or an exit changes the map.
     */
    private void flyTo(int x, int y) {
        int map = game.currentMap;
        for (int n = 0; n < 60 && game.currentMap == map && canvas.pendingState == 11
                && (GameHarness.tileX() != x || GameHarness.tileY() != y); n++) {
            int tx = GameHarness.tileX();
            GameHarness.hold(tx != x ? (tx < x ? -4 : -3) : (GameHarness.tileY() < y ? -2 : -1), 1);
        }
        assertTrue(GameHarness.waitForState(11, 5000));
        GameHarness.sleep(500);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** New game: map 10, member 0 at (7, 7), the staged load (bar to 16), then the map drawn. */
    @Test
    public void newGameLoadsTheFirstMapAndDrawsIt() {
        canvas = GameHarness.start();
        assertTrue(GameHarness.waitForState(2, 30000));
        GameHarness.sleep(500);
        GameHarness.press(-5);
        assertTrue(GameHarness.waitForState(16, 10000));
        assertEquals(16, canvas.gameState.loadTotal);
        // the loading screen
        assertTrue(GameHarness.waitFor(() -> (GameHarness.frame().getRGB(120, 100) & 0xffffff) == 0, 10000));
        assertTrue(GameHarness.waitForState(11, 10000));
        game = canvas.playScreen;
        assertAt(10, 7, 7);
        assertEquals(1, canvas.gameState.lists[6].size());
        assertEquals(0, ((int[]) canvas.gameState.lists[6].elementAt(0))[0]);
        assertEquals(1, game.actors.length);
        // ground, the sky of the rows without ground, the leader, a tree top of the overlay layer
        waitPixel(GRASS, 1, 4, 0, -10);
        GameHarness.waitEquals(SKY, () -> GameHarness.frame().getRGB(120, game.viewOffsetY + 10) & 0xffffff);
        waitPixel(LEADER, 7, 7, 0, -10);
        // (not grass where a frame has its ground drawn: a half-drawn one may have the sky there)
        assertTrue(GameHarness.waitFor(() -> GRASS == pixel(1, 4, 0, -10) && GRASS != pixel(3, 4, 0, -10), 15000));
        // the soft-key corners
        assertTrue(GameHarness.waitFor(() -> GRASS == pixel(1, 4, 0, -10)
                && GRASS != (GameHarness.frame().getRGB(5, 315) & 0xffffff), 15000));
        // an NPC, at his tile
        waitPixel(WOODCUTTER, 4, 12, 0, -10);
    }

    /** Walking: one tile a key; blocks stop the leader, a corner slides it; the camera follows. */
    @Test
    public void walkingStopsAtBlocksSlidesAroundCornersAndScrolls() {
        newGame();
        assertEquals(-30, game.viewOffsetX);
        GameHarness.press(54); // keypad 6
        GameHarness.waitFor(() -> GameHarness.tileX() == 8, 15000);
        assertAt(10, 8, 7);
        GameHarness.walkTo(16, 7);
        assertEquals(-210, game.viewOffsetX); // the leader stays in the middle
        // a tree ahead with both sides open: held against it the leader does not move
        GameHarness.hold(-4, 12);
        assertAt(10, 16, 7);
        // a tree ahead with a tree on the left: the leader slides right around it, then goes on
        GameHarness.walkTo(16, 11);
        GameHarness.hold(56, 12); // keypad 8
        GameHarness.waitFor(() -> GameHarness.tileX() == 17 && GameHarness.tileY() > 11, 15000);
        assertEquals(17, GameHarness.tileX());
        assertTrue(GameHarness.tileY() > 11);
        GameHarness.walkTo(17, 14);
        GameHarness.walkTo(22, 14);
        assertEquals(240 - 480, game.viewOffsetX); // pinned to the map's right and bottom edges
        assertEquals(320 - 400, game.viewOffsetY);
    }

    /**
     * Exits: east to map 11 (state 20) at its entrance, and back; the elder's dialogue line, as
     * his talk changes it (script opcode 11), is kept in memory for map 10 meanwhile.
     */
    @Test
    public void exitsChangeMapsAndBackKeepingTheObjectsState() {
        newGame();
        assertEquals(0, game.npcData[0][5]);
        game.npcData[0][5] = 1;

        GameHarness.walkTo(7, 8);
        GameHarness.walkTo(22, 8);
        GameHarness.press(-4);
        assertTrue(GameHarness.waitForState(20, 2000));
        assertTrue(GameHarness.waitForState(11, 5000));
        GameHarness.sleep(300);
        assertAt(11, 1, 8);
        assertEquals(4, Game.directions[0][0]);
        assertEquals(10, game.prevMap);
        assertEquals(1, game.mapFlags[10 * 2]);
        assertNotNull(game.saveData[10]);

        GameHarness.walkTo(0, 8);
        assertAt(10, 22, 8);
        assertEquals(3, Game.directions[0][0]);
        assertEquals(1, game.npcData[0][5]);
        assertEquals(11, game.prevMap);
    }

    /**
     * Talking: fire opens the woodcutter's line in a box with his name tag and pages it; key 0
     * skips a narration; a choice list moves with up and down (wrapping) and fire picks.
     */
    @Test
    public void talkingOpensPagesSkipsAndChooses() {
        newGame();
        GameHarness.walkTo(4, 11);
        GameHarness.press(-5);
        GameHarness.waitFor(() -> game.state == 4 && "樵夫".equals(canvas.overlay.speaker), 15000);
        assertEquals(4, game.state);
        assertEquals("樵夫", canvas.overlay.speaker);
        waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.overlay.lineBreakPending;
            }
        });
        assertEquals(0, canvas.overlay.topLine);
        GameHarness.press(-5);
        GameHarness.waitEquals(2, () -> canvas.overlay.topLine);
        assertFalse(canvas.overlay.finished);
        waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.overlay.finished;
            }
        });
        GameHarness.press(-5);
        GameHarness.waitFor(idle(), 15000);
        assertNull(canvas.overlay.text);
        assertEquals(0, game.state);

        // map 9: standing on (5, 5) facing up starts a narration (state 3)
        GameHarness.walkTo(4, 8);
        GameHarness.walkTo(0, 8);
        GameHarness.walkTo(6, 8);
        GameHarness.walkTo(6, 6);
        GameHarness.walkTo(5, 6);
        GameHarness.walkTo(5, 5);
        waitText("山风呼啸");
        GameHarness.waitEquals(3, () -> game.state); // set just after the text
        GameHarness.press(48); // the page is shown whole
        assertEquals(3, game.state);
        GameHarness.press(48);
        waitText("错觉"); // the narration is closed and the script goes on
        fireUntil(idle());

        // the teleport circle's choice: down, down (wraps), up (wraps), fire picks 还是算了
        GameHarness.walkTo(4, 11);
        GameHarness.press(-5);
        waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return game.state == 5;
            }
        });
        assertEquals(2, canvas.overlay.options.length);
        assertEquals(0, canvas.gameState.selection);
        GameHarness.press(-2);
        GameHarness.waitEquals(1, () -> canvas.gameState.selection);
        GameHarness.press(-2);
        GameHarness.waitEquals(0, () -> canvas.gameState.selection);
        GameHarness.press(-1);
        GameHarness.waitEquals(1, () -> canvas.gameState.selection);
        GameHarness.press(-5);
        GameHarness.waitEquals(0, () -> game.state);
        GameHarness.sleep(2000);
        assertAt(9, 4, 11);
    }

    /**
     * The crane: the keeper on map 9 gives it (script opcode 63); key 7 flies (sprite 5, layer 1,
     * a tile in two frames) over two exits to map 11, where no monster touches the flying party
     * (state 11 stays); key 7 lands, and the monster beside it starts a battle.
     */
    @Test
    public void key7FliesTheCraneWhereMonstersCannotReach() {
        newGame();
        GameHarness.walkTo(7, 8);
        GameHarness.walkTo(0, 8);
        GameHarness.walkTo(21, 8);
        GameHarness.walkTo(21, 13);
        GameHarness.press(-4); // face the keeper
        assertEquals(-1, game.partySlot);
        fireUntil(new GameHarness.Condition() {
            public boolean holds() {
                return game.partySlot == 0 && canvas.overlay.text == null;
            }
        });
        GameHarness.sleep(1000);
        assertEquals(0, Game.mode);

        GameHarness.press(55);
        GameHarness.waitFor(() -> Game.mode == 2 && game.layer == 1, 15000);
        assertEquals(2, Game.mode);
        assertEquals(1, game.layer);
        waitPixel(CRANE, 21, 13, 0, -5);
        flyTo(21, 9);
        flyTo(23, 9);
        assertAt(10, 1, 9);
        flyTo(23, 9);
        assertAt(11, 1, 9);
        flyTo(18, 9);
        assertAt(11, 18, 9); // beside the monster of (19, 9)
        assertEquals(0, game.playerPositions[0][0] % 20);
        GameHarness.sleep(3000);
        assertEquals(11, canvas.pendingState);

        GameHarness.press(55);
        GameHarness.waitFor(() -> Game.mode == 0 && game.layer == 0, 15000);
        assertEquals(0, Game.mode);
        assertEquals(0, game.layer);
        assertTrue(GameHarness.waitForState(29, 10000));
    }

    /**
     * The leader: 韩湘子 joins on map 11 and follows one tile behind; key 9 makes him leader
     * (state 9, then 11) and member 0 follows him.
     */
    @Test
    public void key9MakesTheNextMemberLeader() {
        newGame();
        GameHarness.walkTo(7, 8);
        GameHarness.walkTo(23, 8);
        GameHarness.walkTo(5, 8);
        GameHarness.walkTo(5, 11);
        waitFor(idle()); // a cry for help pops up on row 11
        fireUntil(new GameHarness.Condition() {
            public boolean holds() {
                return game.state == 5;
            }
        });
        fireUntil(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.gameState.lists[5].size() == 1; // the side task is the script's end
            }
        });
        fireUntil(idle());
        assertEquals(2, canvas.gameState.lists[6].size());
        assertEquals(2, game.actors.length);
        GameHarness.walkTo(5, 8);
        GameHarness.waitFor(() -> game.playerPositions[1][0] == 100 && game.playerPositions[1][1] == 180, 15000);
        assertArrayEquals(new int[] {100, 180}, game.playerPositions[1]);

        GameHarness.press(57);
        GameHarness.waitFor(() -> canvas.pendingState == 11 && game.actors[0].id == 1, 15000);
        assertEquals(11, canvas.pendingState);
        assertEquals(1, ((int[]) canvas.gameState.lists[6].elementAt(0))[0]);
        assertEquals(1, game.actors[0].id);
        assertEquals(0, game.actors[1].id);
        GameHarness.walkTo(8, 8);
        assertArrayEquals(new int[] {140, 160}, game.playerPositions[1]);
        waitPixel(0x28A0A0, 8, 8, 0, -10);
        waitPixel(LEADER, 7, 8, 0, -10);
    }

    /**
     * Roaming monsters of map 11 wander about their spawn tiles (mapmon.data); one the party
     * comes near chases it, and its touch starts a battle (state 29) against monsters of the map.
     */
    @Test
    public void roamingMonstersWanderChaseAndStartABattle() throws Exception {
        newGame();
        GameHarness.walkTo(7, 8);
        GameHarness.walkTo(23, 8);
        short[] mobs = (short[]) field(game, "mobData");
        byte[] spawns = (byte[]) field(game, "mobSpawnData");
        assertEquals(3 * 5, mobs.length);
        boolean moved = false;
        for (int t = 0; t < 30 || !moved && t < 300; t++) { // they wander off at random moments
            GameHarness.sleep(100);
            for (int m = 0; m < 3; m++) {
                int dx = mobs[m * 5 + 1] - spawns[m * 2] * 20, dy = mobs[m * 5 + 2] - spawns[m * 2 + 1] * 20;
                assertTrue("monster " + m + " off by " + dx + "," + dy, Math.abs(dx) <= 30 && Math.abs(dy) <= 30);
                moved |= dx != 0 || dy != 0;
            }
        }
        assertTrue(moved);

        GameHarness.walkTo(14, 8);
        for (int n = 0; n < 10 && canvas.pendingState == 11; n++) {
            GameHarness.press(-4);
        }
        assertTrue(GameHarness.waitForState(29, 10000));
        assertEquals(1, game.targetMob);
        assertEquals(1, game.partyCount); // one member, so one enemy
        assertEquals(1, game.enemyCount);
        java.util.Vector fighters = canvas.gameState.combatants;
        assertEquals(0, ((int[]) fighters.elementAt(0))[0]);
        int[] enemy = (int[]) fighters.elementAt(1);
        assertTrue(enemy[0] >= 4 && enemy[0] <= 6 && enemy[3] >= 1 && enemy[3] <= 2);
    }

    /** Key 0: the mini map on the current map; arrows follow the links inside the area; clear. */
    @Test
    public void key0OpensTheMiniMapWhoseArrowsFollowTheLinks() throws Exception {
        newGame();
        GameHarness.press(48);
        assertTrue(GameHarness.waitForState(10, 3000));
        GameHarness.waitFor(() -> canvas.transitionPending, 15000); // the map's first frame sets it up
        RegionMap map = canvas.regionMap;
        assertEquals(1, map.mode);
        assertEquals((byte) 10, field(map, "selectedRegion"));
        int[] keys = {-4, -2, -3, -3, -1, -2};
        int[] selected = {11, 11, 10, 9, 12, 9}; // 11 has no link down: 14 is in another area
        for (int i = 0; i < keys.length; i++) {
            GameHarness.press(keys[i]);
            for (int n = 0; n < 750 && !field(map, "selectedRegion").equals((byte) selected[i]); n++) {
                GameHarness.sleep(20); // the key is read on the map's next frame
            }
            assertEquals("key " + i, (byte) selected[i], field(map, "selectedRegion"));
        }
        GameHarness.press(-7);
        assertTrue(GameHarness.waitForState(11, 3000));
        waitPixel(LEADER, 7, 7, 0, -10);
    }

    /**
     * Keys 1 and 3: the quest log's main mission (as the elder leaves it) and side tasks (four,
     * as scripts add them): left and right switch pages, up and down scroll and wrap, clear.
     */
    @Test
    public void keys1And3OpenTheQuestLog() {
        newGame();
        canvas.gameState.storyIndex = 3;
        for (int i = 0; i < 4; i++) {
            canvas.gameState.lists[5].addElement(new int[] {i, 1});
        }
        GameHarness.press(49);
        assertTrue(GameHarness.waitForState(43, 3000));
        GameHarness.waitFor(() -> canvas.transitionPending, 15000); // the log's first frame sets it up
        MissionScene log = canvas.missionScene;
        assertEquals(MissionScene.storyTexts[3][1], log.dialog.text);
        GameHarness.press(-4);
        assertTrue(GameHarness.waitForState(44, 15000));
        int[] keys = {-2, -2, -2, -2, -1, -1};
        int[][] after = {{1, 0}, {2, 0}, {3, 1}, {0, 0}, {3, 1}, {2, 1}}; // {selected, top row}
        for (int i = 0; i < keys.length; i++) {
            GameHarness.press(keys[i]);
            int[] row = after[i];
            GameHarness.waitFor(() -> canvas.gameState.selectedIndex == row[0]
                    && canvas.gameState.topIndex == row[1], 15000);
            assertEquals("key " + i, after[i][0], canvas.gameState.selectedIndex);
            assertEquals("key " + i, after[i][1], canvas.gameState.topIndex);
        }
        GameHarness.waitEquals(MissionScene.taskTexts[2][1], () -> log.dialog.text);
        GameHarness.press(-3);
        assertTrue(GameHarness.waitForState(43, 15000));
        GameHarness.press(-7);
        assertTrue(GameHarness.waitForState(11, 3000));
        GameHarness.sleep(300);
        // key 3 opens the tasks on the newest one
        GameHarness.press(51);
        assertTrue(GameHarness.waitForState(44, 3000));
        GameHarness.waitFor(() -> canvas.gameState.selectedIndex == 3 && canvas.gameState.topIndex == 1, 15000);
        assertEquals(3, canvas.gameState.selectedIndex);
        assertEquals(1, canvas.gameState.topIndex);
        GameHarness.press(-7);
        assertTrue(GameHarness.waitForState(11, 3000));
    }

    /** NPC column 4: kinds 1 and 3 block, 0 and 2 let the leader through (script op 33 sets it). */
    @Test
    public void npcKindsDecideBlocking() {
        newGame();
        GameHarness.walkTo(7, 5);
        int[] kinds = {1, 3, 2, 0};
        int[] row = {5, 5, 4, 4};
        for (int i = 0; i < kinds.length; i++) {
            GameHarness.walkTo(7, 5);
            game.npcData[0][4] = (byte) kinds[i];
            GameHarness.press(-1);
            int y = row[i];
            GameHarness.waitFor(() -> GameHarness.tileY() == y, 15000);
            assertEquals("kind " + kinds[i], row[i], GameHarness.tileY());
            GameHarness.press(-2);
        }
    }

    /** Exit kind 0 fires only with its direction key; kind 2 on any step into it. */
    @Test
    public void exitKindsDecideWhenTheyFire() {
        newGame();
        GameHarness.walkTo(7, 8);
        GameHarness.walkTo(22, 8);
        game.triggers[3][2] = 1; // kind 0 facing up: stepping right onto it does nothing
        GameHarness.press(-4);
        GameHarness.press(-4);
        GameHarness.waitFor(() -> GameHarness.tileX() == 23, 15000);
        assertAt(10, 23, 8);
        GameHarness.press(-3);
        game.triggers[3][5] = 2;
        GameHarness.press(-4);
        assertTrue(GameHarness.waitForState(20, 2000));
        assertTrue(GameHarness.waitForState(11, 5000));
        GameHarness.sleep(300);
        assertAt(11, 1, 8);
    }

    /** Actors are drawn in the order of their feet: the lower one covers the upper one. */
    @Test
    public void actorsAreDrawnInTheOrderOfTheirFeet() {
        newGame();
        GameHarness.walkTo(4, 11);
        waitPixel(WOODCUTTER, 4, 11, 0, -8); // above him: his head covers the leader's feet
        GameHarness.walkTo(5, 11);
        GameHarness.walkTo(5, 13);
        GameHarness.walkTo(4, 13);
        waitPixel(LEADER, 4, 13, 0, -30); // below him: the leader's head covers his feet
    }
}
