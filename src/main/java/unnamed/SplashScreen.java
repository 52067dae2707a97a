package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The opening screens (state 46): pages full-screen colour pages, colors[i] for page i, each
 * shown for about two seconds or until a key is pressed. After the last page the title flow
 * starts with state 0.
 */
public final class SplashScreen extends BaseScreen {

    private static final int PAGE_FRAMES = 25;

    private final int pages;
    private final int[] colors;
    private int page;
    private int frames;

    public SplashScreen(MainCanvas mainCanvas, int pages, int[] colors) {
        canvas = mainCanvas;
        this.pages = pages;
        this.colors = colors;
    }

    public final void tick() {
        if (keyState != -100) {
            frames = PAGE_FRAMES;
            clearKey();
        }
    }

    public final void update() {
        if (++frames < PAGE_FRAMES) {
            return;
        }
        frames = 0;
        if (++page >= pages) {
            canvas.changeState(0);
        }
    }

    public final void paint(Graphics g) {
        g.setColor(colors[Math.min(page, colors.length - 1)]);
        g.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
    }
}
