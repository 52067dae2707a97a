package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The item and shop screen, states 39 to 42.
 */
public final class ShopScreen extends BaseScreen {

    public byte mode;
    public byte selected;

    public ShopScreen(MainCanvas mainCanvas) {
        canvas = mainCanvas;
    }

    public final void reset() {
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
    }

    public final void tick() {
    }
}
