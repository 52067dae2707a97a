package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends BaseScreen {
    public ShopScreen(MainCanvas c) {}
    public void update() {}
    public void paint(Graphics g) {}
    public void tick() {}
}
