/*
 * Abstract base for screens: frame() runs tick and then update, and painting is done separately.
 * keyState holds one pending key, and -100 marks it empty after each clear.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{

    public BaseScreen()
    {
        lastPressedKey = -100;
        keyState = -100;
    }

    public final void clearKeyIf(boolean flag)
    {
        if(flag)
            keyState = -100;
    }

    public final void clearKey()
    {
        keyState = -100;
    }

    public abstract void update();

    public abstract void paint(Graphics graphics);

    public abstract void tick();

    public void frame()
    {
        tick();
        update();
    }

    public int lastPressedKey;
    public int keyState;
    public static MainCanvas canvas = null;
}
