/*
 * Holds the running MIDlet and its MainCanvas: the constructor records itself as the shared
 * instance and builds the canvas, which other code reaches through getInstance to switch the
 * display, open a platform request or end the application.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class GameMIDlet extends MIDlet {

    /**
     * Set by the constructor, so getInstance returns the MIDlet the platform created and only
     * builds one when none exists yet.
     */
    private static GameMIDlet instance;
    public MainCanvas canvas;

    public GameMIDlet() {
        instance = this;
        canvas = new MainCanvas();
    }

    public static synchronized GameMIDlet getInstance() {
        if (instance == null) {
            instance = new GameMIDlet();
        }
        return instance;
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    /**
     * The conditional flag is ignored; the canvas run loop calls this once its loop ends.
     */
    public void destroyApp(boolean conditional) {
        notifyDestroyed();
    }

    public void setDisplay(Displayable obj) {
        // Showing the displayable that is already current again would hide it first on the host,
        // and the canvas pauses the game when hidden.
        if (Display.getDisplay(this).getCurrent() != obj) {
            Display.getDisplay(this).setCurrent(obj);
        }
    }

    public static void showDebug(String msg, String tag) {
    }


    public void wap() {
        try {

            platformRequest("http://g.uc.cn");
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
