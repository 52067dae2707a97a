package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class SaveTest {

    private MainCanvas canvas;

    @After
    public void tearDown() {
        GameHarness.stop();
    }

    private void dump(String tag) {
        Game g = canvas.playScreen;
        ImageBank b = canvas.gameState;
        System.out.println("== " + tag + " state=" + canvas.pendingState + " map=" + g.currentMap + " pos=" + GameHarness.tileX() + "," + GameHarness.tileY()
                + " dir=" + g.directions[0][0] + " money=" + b.money + " story=" + b.storyIndex);
        for (int i = 0; i < 7; i++) {
            StringBuilder s = new StringBuilder();
            for (int j = 0; j < b.lists[i].size(); j++) s.append(Arrays.toString((int[]) b.lists[i].elementAt(j)));
            System.out.println("  list" + i + " " + s);
        }
        System.out.println("  levels " + Arrays.toString(b.levels) + " b_5 " + Arrays.toString(b.b_5) + " sp " + Arrays.toString(b.skillPoints));
        System.out.println("  equip " + Arrays.toString(b.equipSlots) + " skl " + Arrays.toString(b.skillLevels));
        System.out.println("  flags " + (g.saveSizes == null ? null : Arrays.toString(Arrays.copyOf(g.saveSizes, 30))));
        System.out.println("  vars10 " + Arrays.toString(g.script.savedPositions[10]) + " npc0 " + Arrays.toString(g.npcData[0]));
    }

    @Test
    public void explore() throws Exception {
        canvas = GameHarness.startWithFileStore();
        assertTrue(GameHarness.waitForState(2, 30000));
        GameHarness.sleep(500);
        GameHarness.press(-5);
        assertTrue(GameHarness.waitForState(11, 30000));
        GameHarness.sleep(2000);
        dump("new");
        GameHarness.walkTo(7, 5);
        GameHarness.press(-1);
        for (int i = 0; i < 60 && (canvas.playScreen.script.savedPositions[10][1] < 197 || canvas.playScreen.script.savedPositions[10][2] < 64); i++) {
            GameHarness.press(-5);
            GameHarness.sleep(300);
        }
        GameHarness.sleep(1000);
        dump("talked");
        GameHarness.press(-6);
        assertTrue(GameHarness.waitForState(8, 5000));
        GameHarness.sleep(300);
        GameHarness.press(-3);
        GameHarness.press(-2);
        GameHarness.press(-5);
        System.out.println("text " + canvas.overlay.text);
        GameHarness.press(-7);
        GameHarness.sleep(1000);
        GameHarness.press(-7);
        GameHarness.sleep(1000);
        System.out.println("state " + canvas.pendingState);
        GameHarness.stop();
        canvas = GameHarness.startWithFileStore();
        assertTrue(GameHarness.waitForState(2, 30000));
        GameHarness.sleep(500);
        GameHarness.press(-5);
        GameHarness.sleep(3000);
        System.out.println("title state " + canvas.pendingState + " idx " + canvas.gameState.menuIndex + " step " + canvas.menuScreen.menuStep);
        GameHarness.press(-5);
        assertTrue(GameHarness.waitForState(11, 30000));
        GameHarness.sleep(2000);
        dump("continued");
    }
}
