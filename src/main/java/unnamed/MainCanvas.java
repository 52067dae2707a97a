/*
 * Runs the game's single frame loop and routes display, input and state changes to whichever
 * screen object is current. The constructor builds the shared objects, enters state 46 and then
 * starts a thread whose loop calls frame on the overlay and current screen, repaints, waits out
 * the frame budget, and handles overlay dismissal and the music restart countdown. changeState
 * maps a state id to a mode, and setMode creates the matching screen on first use and makes it
 * currentScreen. Key presses are turned into negative direction codes and stored on the current
 * screen; hideNotify pauses the game and only the 0 key resumes it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import main.GameMIDlet;

public final class MainCanvas
        extends Canvas
        implements Runnable {

    /**
     * Set by startThread and cleared by stop; the loop exits after finishing its current pass.
     */
    private boolean running = false;
    public MenuScreen menuScreen;
    public BattleScreen battleScreen;
    public ShopScreen shopScreen;
    public ShopMenu shopMenu;
    public RegionMap regionMap;
    public MissionScene missionScene;
    public GameMenuScreen gameMenuScreen;
    public Game playScreen;
    private Vector keyHistory = new Vector();
    public BaseScreen currentScreen;
    /**
     * Starts at -1, so the first changeState(46) in initScreens differs from it and always reaches
     * setMode.
     */
    public int mode = -1;
    public SoundManager sound;
    public ImageBank gameState;
    public MessageBox overlay;
    public boolean transitionPending = false;
    /**
     * Last id passed to changeState; paint swaps it to 11 for one nested draw and then restores
     * it.
     */
    public int pendingState = -1;
    public long frameTime = 0;
    public boolean paused;
    /**
     * Frames left before music restarts: set to 60 on resume, decremented on each unpaused loop,
     * and at 1 the current track plays and it returns to 0.
     */
    public int countdown;
    public boolean platformResult;
    public long frameEndTime = 0;

    /**
     * Drops the play, battle, shop and game menu screens and the old image bank, requests
     * collection, then rebuilds the image bank, reloads base images, system buttons and number
     * fonts, and leaves the menu at step 19; menuScreen.advanceStep runs between loading the set
     * and initializing images.
     */
    public final void resetGame() {
        if (playScreen != null) {
            playScreen.mapTiles = null;
            playScreen.pathTiles = null;
            playScreen.routeTiles = null;
            playScreen.tileFlags = null;
            for (int i = 0; playScreen.tileImages != null && i < playScreen.tileImages.length; i++) {
                playScreen.tileImages[i] = null;
            }
            playScreen = null;
        }
        gameState = null;
        battleScreen = null;
        shopScreen = null;
        shopMenu = new ShopMenu(this);
        gameMenuScreen = null;
        // Requested after every old reference is cleared and before new images load, so the old
        // tile and image data can be reclaimed first.
        System.gc();
        gameState = new ImageBank(this);
        ImageBank.setQuality((byte) 0);
        gameState.loadSet(0);
        menuScreen.advanceStep();
        gameState.initImages();
        gameState.sysButtons = Painter.imageLoader.loadImages("/img/ui/sysbutton", 2);
        ImageBank.fontImages = Painter.imageLoader.loadImages("/img/num/", 3);
        menuScreen.menuStep = 19;
    }

    public final void stop() {
        running = false;
    }

    /**
     * Loops until running is false, then destroys the MIDlet; an exception prints its trace and
     * ends the thread without calling destroyApp.
     */
    public final void run() {
        long loopStart;
        try {
            while (running) {
                // serviceRepaints makes paint finish before frameEndTime is read, so frameTime
                // includes drawing. The sleep pads each loop to Constants.frameDelay; for example,
                // with 80 and a 30 ms frame it sleeps 50 ms.
                loopStart = now();
                overlay.frame();
                currentScreen.frame();
                this.repaint();
                this.serviceRepaints();
                frameEndTime = now();
                frameTime = frameEndTime - loopStart;
                if (frameTime < Constants.frameDelay) {
                    Thread.sleep(Constants.frameDelay - frameTime);
                }
                // Dismiss the overlay message once it has been shown long enough
                if (playScreen != null && overlay != null && (playScreen.state == 6 || overlay.autoClose)
                        && overlay.text != null) {
                    // stepCounter counts loop passes while the popup is ready. Because the
                    // increment is post-fix, the message closes by itself on the pass where the
                    // counter reads 51; once it passes 20, a current screen whose lastPressedKey
                    // is not -100 closes it earlier. Either way the counter resets, the play
                    // screen returns to state 0 and restConfirmed is set.
                    if (Painter.popupReady) {
                        if (gameState.stepCounter++ > 50) {
                            overlay.text = null;
                            gameState.stepCounter = 0;
                            playScreen.state = 0;
                            playScreen.restConfirmed = true;
                        } else if (gameState.stepCounter > 20) {
                            if (currentScreen != null && currentScreen.lastPressedKey != -100) {
                                overlay.text = null;
                                gameState.stepCounter = 0;
                                playScreen.state = 0;
                                playScreen.restConfirmed = true;
                            }
                        }
                    }
                }
                // Checked before the decrement, so a countdown of 60 plays the track about 59
                // passes later.
                if (countdown == 1) {
                    sound.play(sound.currentTrack);
                    countdown = 0;
                }
                // While paused the countdown stays frozen; resuming sets it to 60 anyway.
                if (!paused && countdown > 0) {
                    --countdown;
                }
            }
            GameMIDlet.getInstance().destroyApp(true);
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * gameState must be created before changeState, because changeState writes
     * gameState.stepCounter. sound is used by changeState(45).
     */
    private void initScreens() {
        this.sound = new SoundManager();
        this.gameState = new ImageBank(this);
        this.menuScreen = new MenuScreen(this);
        this.overlay = new MessageBox(this);
        this.shopMenu = new ShopMenu(this);
        // State 46 maps to mode 46, which shows a splash screen as the first current screen.
        this.changeState(46);
        ImageBank.setQuality((byte) 0);
        this.gameState.loadSet(0);
    }

    /**
     * Makes the canvas the displayed object and records the mode. Modes 3 to 9 create their screen
     * on first use and reuse it afterwards; 46 builds a new splash screen each time; 0 shows the
     * menu; 1 or any unlisted mode leaves currentScreen as it was.
     */
    public final void setMode(int iMode) {
        GameMIDlet.getInstance().setDisplay(this);
        this.mode = iMode;
        switch (iMode) {
            case 3: {
                if (this.gameMenuScreen == null) {
                    this.gameMenuScreen = new GameMenuScreen(this);
                }
                this.currentScreen = this.gameMenuScreen;
                break;
            }
            case 4: {
                if (this.playScreen == null) {
                    this.playScreen = new Game(this);
                }
                this.currentScreen = this.playScreen;
                return;
            }
            case 5: {
                if (this.battleScreen == null) {
                    this.battleScreen = new BattleScreen(this);
                }
                this.currentScreen = this.battleScreen;
                return;
            }
            case 6: {
                if (this.shopScreen == null) {
                    this.shopScreen = new ShopScreen(this);
                }
                this.currentScreen = this.shopScreen;
                return;
            }
            case 7: {
                if (this.regionMap == null) {
                    this.regionMap = new RegionMap(this);
                }
                this.currentScreen = this.regionMap;
                return;
            }
            case 8: {
                if (this.missionScene == null) {
                    this.missionScene = new MissionScene(this);
                }
                this.currentScreen = this.missionScene;
                return;
            }
            case 9: {
                if (this.shopMenu == null) {
                    this.shopMenu = new ShopMenu(this);
                }
                this.currentScreen = this.shopMenu;
                break;
            }
            case 46: {
                // Not kept in a field, so each entry into mode 46 gets a fresh splash instance.
                this.currentScreen = new SplashScreen(this, 2, new int[]{0xFF9000, 0});
                return;
            }
            case 0: {
                this.currentScreen = this.menuScreen;
                return;
            }
            case 1: {
                return;
            }
        }
    }

    /**
     * The image loader is set before the screens that use it. The thread starts last, so run never sees
     * a null overlay or currentScreen.
     */
    public MainCanvas() {
        this.setFullScreenMode(true);
        Painter.createPainter();
        this.initScreens();
        this.startThread();
    }

    /**
     * running is set before the thread starts so the loop's first test passes.
     */
    private void startThread() {
        running = true;
        new Thread(this).start();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /**
     * keyCode is not used: with an empty history the current screen's key is cleared, otherwise
     * keyState is set back to the history's last entry.
     */
    public final void keyReleased(int keyCode) {
        if (keyHistory.size() == 0) {
            currentScreen.clearKeyIf(true);
            return;
        }
        Integer lastKey = (Integer) keyHistory.lastElement();
        currentScreen.keyState = lastKey.intValue();
    }

    /**
     * Number keys 2, 4, 6, 8 and 5 are rewritten to -1, -3, -4, -2 and -5 so screens see one set
     * of direction and fire codes; for example, pressing 4 stores -3 in keyState.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == KEY_NUM2) {
            keyCode = -1;
        } else if (keyCode == KEY_NUM4) {
            keyCode = -3;
        } else if (keyCode == KEY_NUM6) {
            keyCode = -4;
        } else if (keyCode == KEY_NUM8) {
            keyCode = -2;
        } else if (keyCode == KEY_NUM5) {
            keyCode = -5;
        }
        // While paused only 0 has an effect: it unpauses and starts the 60-frame music countdown;
        // every other key is dropped.
        if (this.paused) {
            if (keyCode == KEY_NUM0) {
                this.paused = false;
                this.countdown = 60;
            }
            return;
        }
        // A nonzero popupMode sends input to the play screen, and the current screen never sees
        // the key.
        if (this.playScreen != null && this.playScreen.popupMode != 0) {
            this.playScreen.nextLevelUp();
            return;
        }
        // lastPressedKey is also what the run loop compares with -100 to let a key close the
        // overlay message.
        this.currentScreen.lastPressedKey = keyCode;
        this.currentScreen.keyState = keyCode;
    }

    /**
     * Drawing order sets the layering: current screen, then the save progress bar, then the
     * overlay, then the level-up drawing only while no overlay text is shown. Exceptions are
     * printed and the frame is abandoned.
     */
    public final void paint(Graphics g2) {
        try {
            g2.setFont(MessageBox.font);
            // The paused view fills the screen black, draws two text lines and returns, so no
            // screen content shows through.
            if (this.paused) {
                g2.setColor(0);
                g2.fillRect(0, 0, Constants.screenWidth, Constants.screenHeight);
                Painter.drawText(g2, "\u6e38\u620f\u6682\u505c", 120, 160, 6636321, 16702650, 1);
                Painter.drawText(g2, "\u63090\u952e\u7ee7\u7eed", 120, Constants.screenHeight - MessageBox.fontHeight - 5, 6636321, 16702650, 1);
                return;
            }
            // Shortly after a resume, while countdown reads 59 and the shop menu is current, the
            // play screen is drawn underneath it with pendingState forced to 11 for that one call.
            if (this.countdown == 59 && this.currentScreen instanceof ShopMenu && this.playScreen != null) {
                int prevState = this.pendingState;
                this.pendingState = 11;
                this.playScreen.paint(g2);
                this.pendingState = prevState;
            }
            if (this.currentScreen != null) {
                this.currentScreen.paint(g2);
            }
            if (this.playScreen != null && this.playScreen.saving) {
                MenuScreen.drawProgressBar(g2, this.playScreen.repaintStage, 24, 10, Constants.screenHeight - 10);
            }
            if (this.overlay != null) {
                this.overlay.paint(g2);
            }
            if (this.playScreen != null && this.overlay.text == null) {
                this.playScreen.drawLevelUp(g2);
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Records id, clears transitionPending and stepCounter, and maps id to a mode: 0-5 menu (0), 8
     * game menu (3), 9 and 11-19 play (4), 10 region map (7), 21-38 battle (5), 39-42 shop (6),
     * 43-44 mission (8), 45 shop menu (9) after stopping music, and 46 splash. Any other id, such
     * as 6, 7 or 20, keeps the current mode. setMode runs only when the mode changes, so
     * changeState(30) while in mode 5 just updates pendingState and keeps the same battle screen.
     */
    public final void changeState(int id) {
        int targetMode;
        this.transitionPending = false;
        this.pendingState = id;
        gameState.stepCounter = 0;
        targetMode = this.mode;
        switch (this.pendingState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                targetMode = 0;
                break;
            }
            case 8: {
                targetMode = 3;
                break;
            }
            case 18:
            case 19:
            case 13:
            case 12:
            case 9:
            case 11: {
                targetMode = 4;
                break;
            }
            case 10: {
                targetMode = 7;
                break;
            }
            case 15:
            case 14:
            case 16:
            case 17: {
                targetMode = 4;
                break;
            }
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38: {
                targetMode = 5;
                break;
            }
            case 39:
            case 40:
            case 41:
            case 42: {
                targetMode = 6;
                break;
            }
            case 43:
            case 44: {
                targetMode = 8;
                break;
            }
            case 45: {
                this.sound.stopMusic();
                targetMode = 9;
                break;
            }
            case 46: {
                targetMode = 46;
                break;
            }
        }
        if (targetMode != this.mode) {
            this.setMode(targetMode);
        }
        return;
    }

    /**
     * Each direction test accepts both the negative code keyPressed stores and the raw number key,
     * so it works on either form.
     */
    public static boolean isDownKey(int keyCode) {
        if (keyCode == -2 || keyCode == KEY_NUM8) {
            return true;
        }
        return false;
    }

    /**
     * Fire accepts -6 as well as -5 and the raw 5 key.
     */
    public static boolean isFireKey(int keyCode) {
        if (keyCode == -5 || keyCode == -6 || keyCode == KEY_NUM5) {
            return true;
        }
        return false;
    }

    public static boolean isLeftKey(int keyCode) {
        if (keyCode == -3 || keyCode == KEY_NUM4) {
            return true;
        }
        return false;
    }

    public static boolean isRightKey(int keyCode) {
        if (keyCode == -4 || keyCode == KEY_NUM6) {
            return true;
        }
        return false;
    }

    public static boolean isUpKey(int keyCode) {
        if (keyCode == -1 || keyCode == KEY_NUM2) {
            return true;
        }
        return false;
    }

    /**
     * Only -7 counts as clear; keyPressed maps no number key to it.
     */
    public static boolean isClearKey(int keyCode) {
        if (keyCode == -7) {
            return true;
        }
        return false;
    }

    /**
     * Skipped while the splash screen or shop menu is current; otherwise paused makes paint show
     * only the pause view and makes keyPressed wait for 0, and music stops when sound exists.
     */
    public final void hideNotify() {
        if (!(this.currentScreen instanceof SplashScreen) && !(this.currentScreen instanceof ShopMenu)) {
            this.paused = true;
            if (this.sound != null) {
                this.sound.stopMusic();
            }
        }
    }

    public final void showNotify() {
    }

    /**
     * platformResult holds the dialog's outcome and is returned. On success, action codes 0-5 and
     * 8-12 also play a cue named by rightText; codes 6, 7 and any others play none.
     */
    public final boolean showPlatformDialog(String title, String message, String leftText, String rightText, String tipPrefix, int amount, int actionCode) {
        this.platformResult = PlatformBridge.show(GameMIDlet.getInstance(), this, title, leftText, message, rightText, tipPrefix, amount);
        if (this.platformResult) {
            switch (actionCode) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    PlatformBridge.playCue(rightText, 0);
                    break;
            }
        }
        return this.platformResult;
    }
}
