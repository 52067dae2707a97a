package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class PaidShopTest {

    private MainCanvas canvas;

    @After
    public void tearDown() {
        GameHarness.stop();
        Game.paidUnlock = 0;
        PlatformBridge.paid = false;
    }

    void p(String s) {
        ShopMenu m = canvas.storyScreen;
        System.out.println(s + " st " + canvas.pendingState + " ps.state " + canvas.playScreen.state + " ov " + canvas.overlay.text + " menu " + canvas.gameState.menuIndex + " cur " + canvas.gameState.cursor
            + " purch " + m.purchaseState + " req " + PlatformBridge.requests + " unl " + Game.paidUnlock + " panel " + (m.scrollPanel == null ? "-" : m.scrollPanel.text + " " + m.scrollPanel.topLine + "/" + m.scrollPanel.pageCount + "/" + m.scrollPanel.visibleLines) + " money " + canvas.gameState.money + " spent " + canvas.gameState.smsData[12]);
    }

    @Test
    public void unpaid() throws Exception {
        canvas = GameHarness.startNewGame();
        GameHarness.walkTo(1, 8);
        GameHarness.walkTo(0, 8);
        GameHarness.walkTo(11, 2);
        GameHarness.press(-1);
        GameHarness.sleep(1500);
        GameHarness.press(-5);
        GameHarness.sleep(500);
        p("shop");
        GameHarness.press(-6);
        p("fail");
        GameHarness.press(-5);
        p("fire");
        GameHarness.press(-7);
        GameHarness.sleep(500);
        p("clear");
        GameHarness.sleep(1500);
        p("later " + GameHarness.tileX() + "," + GameHarness.tileY());
        GameHarness.press(-1);
        GameHarness.sleep(1500);
        p("up " + GameHarness.tileX() + "," + GameHarness.tileY());
        GameHarness.press(-5);
        GameHarness.sleep(500);
        p("fire " + GameHarness.tileX() + "," + GameHarness.tileY());
    }

    @Test
    public void silver() throws Exception {
        canvas = GameHarness.startNewGame();
        Game g = canvas.playScreen;
        g.startMapId = 14; g.startX = 17; g.startY = 12; g.startDir = 1; g.moveCounter = 100; g.stepX = 0; g.stepY = 0;
        canvas.changeState(19);
        GameHarness.waitForState(11, 10000);
        GameHarness.sleep(1000);
        p("warped " + g.currentMap + " " + GameHarness.tileX() + "," + GameHarness.tileY());
        GameHarness.press(-2);
        GameHarness.press(-5);
        GameHarness.sleep(500);
        p("talk");
        GameHarness.press(-5);
        GameHarness.sleep(500);
        p("talk2");
        GameHarness.press(-2);
        GameHarness.press(-5);
        for (int i = 0; i < 60; i++) { GameHarness.sleep(100); p("t" + i); }
    }

    public void xexplore() throws Exception {
        long t0 = System.currentTimeMillis();
        canvas = GameHarness.startNewGame();
        GameHarness.walkTo(1, 8);
        GameHarness.walkTo(0, 8);
        GameHarness.walkTo(11, 2);
        GameHarness.press(-1);
        GameHarness.sleep(1500);
        GameHarness.press(-5);
        GameHarness.sleep(500);
        PlatformBridge.paid = true;
        GameHarness.press(-6);
        p("bought");
        GameHarness.waitForState(11, 8000);
        p("after " + (System.currentTimeMillis() - t0));
        GameHarness.sleep(500);
        GameHarness.press(-7);
        GameHarness.sleep(500);
        p("shop");
        int[] keys = {-1, -2, -2, -2, -2, -5, -5, -5, -2, -7, -7, -7};
        for (int k : keys) {
            GameHarness.press(k);
            GameHarness.sleep(200);
            p("key " + k);
        }
        System.out.println("free " + java.util.Arrays.toString(new RecordStore().storeNamed("free", 1, null, 1)) + " sms " + java.util.Arrays.toString(new RecordStore().storeNamed("sms", 1, null, 1)));
        javax.imageio.ImageIO.write(GameHarness.frame(), "png", new java.io.File("/tmp/pst/a.png"));
    }
}
