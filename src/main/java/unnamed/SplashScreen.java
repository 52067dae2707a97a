package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends BaseScreen {
    public SplashScreen(MainCanvas c, int n, int[] colors) {}
    public void update() {}
    public void paint(Graphics g) {}
    public void tick() {}
}
