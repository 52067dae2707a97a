/*
 * Each test drives the game through GameHarness: it starts or resumes play, sends key codes (-6
 * left soft key, -5 fire, -3 left, -4 right, -2 down, -7 clear), waits until the canvas reaches a
 * state or field value, then asserts. openTitleFromGameMenu is the shared way into the title menu,
 * select moves its cursor, and assertStopped checks that the emulator left the game. tearDown
 * stops the harness after every test, so each test begins with a fresh start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import main.GameMIDlet;

/**
 * The start and the title screens: splash, loading, the sound question, the title menu and its
 * items, and the pause.
 */
public class TitleTest {

    private MainCanvas canvas;

    @After
    public void tearDown() {
        GameHarness.stop();
    }

    /** From a new game: game menu, 系统 tab, 回主菜单, confirmed: the title menu (state 5, phase 3). */
    private void openTitleFromGameMenu() {
        canvas = GameHarness.startNewGame();
        GameHarness.press(-6);
        assertTrue(GameHarness.waitForState(8, 5000));
        GameHarness.sleep(300);
        // Left moves the menu to the 系统 tab; the four downs that follow land on 回主菜单.
        GameHarness.press(-3);
        for (int i = 0; i < 4; i++) {
            GameHarness.press(-2);
        }
        GameHarness.press(-5);
        // The first fire picks 回主菜单 and the second confirms the question it raises.
        GameHarness.press(-5);
        assertTrue(GameHarness.waitForState(3, 8000));
        // the intro animation runs to step 19 before the menu takes keys
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.menuScreen.menuStep >= 19;
            }
        }, 5000));
    }

    /** The game thread ended and destroyed the MIDlet: the emulator went back to its launcher. */
    private void assertStopped() {
        // Taken before the wait, so the condition compares against the MIDlet that was running
        // when the stop began.
        final GameMIDlet midlet = GameMIDlet.getInstance();
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        }, 5000));
    }

    private void select(int item) {
        // Each right press is followed by a wait for the index to change, so presses are not sent
        // faster than the menu takes them. The wait's result is unchecked; if the index does not
        // change, the loop simply presses again.
        while (canvas.gameState.menuIndex != item) {
            // A local copy is needed because the lambda can only read an effectively final value.
            int was = canvas.gameState.menuIndex;
            GameHarness.press(-4);
            GameHarness.waitFor(() -> canvas.gameState.menuIndex != was, 15000);
        }
    }

    @Test
    public void startRunsSplashLoadingAndTheSoundQuestionThenANewGame() {
        canvas = GameHarness.start();
        // The first state is 46, then the harness waits for 1 and 2, in that order.
        assertEquals(46, canvas.pendingState);
        assertTrue(GameHarness.waitForState(1, 15000));
        assertTrue(GameHarness.waitForState(2, 5000));
        // the loading steps loaded the soft keys and the digit fonts
        assertNotNull(canvas.gameState.sysButtons[1]);
        assertNotNull(ImageBank.fontImages[2]);
        // Fire answers the sound question with yes, which turns Constants.soundOn on.
        GameHarness.press(-5);
        assertTrue(GameHarness.waitFor(() -> Constants.soundOn, 15000));
        // no save yet: straight into a new game on map 10
        assertTrue(GameHarness.waitForState(11, 15000));
        assertEquals(10, canvas.playScreen.currentMap);
        assertEquals(Game.mapMusic[10], canvas.sound.currentTrack);
    }

    @Test
    public void titleMenuCyclesItemsAndShowsTheHelpPages() {
        openTitleFromGameMenu();
        assertEquals(0, canvas.gameState.menuIndex);
        // From item 0, left wraps to 6 and right then wraps back to 0, so the menu has items 0 to
        // 6.
        GameHarness.press(-3);
        GameHarness.waitEquals(6, () -> canvas.gameState.menuIndex);
        GameHarness.press(-4);
        GameHarness.waitEquals(0, () -> canvas.gameState.menuIndex);

        select(4);
        GameHarness.press(-5);
        GameHarness.waitEquals(0x58d6f1, () -> canvas.menuScreen.overlayColor);
        assertTrue(GameHarness.waitFor(() -> canvas.menuScreen.pageCount >= 1, 15000));
        GameHarness.press(-4);
        // The expected index is computed once, when the call is made: with a single help page it
        // is 0, and otherwise it is 1.
        GameHarness.waitEquals(Math.min(1, canvas.menuScreen.pageCount - 1), () -> canvas.menuScreen.pageIndex);
        GameHarness.press(-3);
        GameHarness.waitEquals(0, () -> canvas.menuScreen.pageIndex);
        GameHarness.press(-7);
        GameHarness.waitEquals(-1, () -> canvas.menuScreen.overlayColor);

        select(3);
        GameHarness.press(-5);
        GameHarness.waitEquals(0x58d6f1, () -> canvas.menuScreen.overlayColor);
        assertTrue(GameHarness.waitFor(() -> canvas.menuScreen.helpLines.length > 0, 15000));
        GameHarness.press(-7);
        GameHarness.waitEquals(null, () -> canvas.menuScreen.helpLines);
        assertEquals(3, canvas.pendingState);
    }

    @Test
    public void soundItemSwitchesTheMusicWhenClosed() {
        openTitleFromGameMenu();
        select(5);
        // Fire opens the sound setting, and left turns the sound off before any confirmation.
        GameHarness.press(-5);
        GameHarness.press(-3);
        assertTrue(GameHarness.waitFor(() -> !Constants.soundOn, 15000));
        // Closing the setting with fire leaves the sound off; the next fire reopens it, and right
        // followed by fire turns the sound back on.
        GameHarness.press(-5);
        assertFalse(Constants.soundOn);
        GameHarness.press(-5);
        GameHarness.press(-4);
        GameHarness.press(-5);
        assertTrue(GameHarness.waitFor(() -> Constants.soundOn, 15000));
        // Back on the title screen, track 0 is the one expected to be playing.
        GameHarness.waitEquals(0, () -> canvas.sound.currentTrack);
    }

    @Test
    public void moreGamesOpensTheBrowserAndStops() {
        openTitleFromGameMenu();
        select(2);
        GameHarness.press(-5);
        // Exactly one platform request is made before the game stops.
        GameHarness.waitEquals(1, () -> GameHarness.platformRequests);
        assertStopped();
    }

    @Test
    public void exitStopsTheGame() {
        openTitleFromGameMenu();
        select(6);
        GameHarness.press(-5);
        assertEquals(0, GameHarness.platformRequests);
        assertStopped();
    }

    @Test
    public void newGameWithoutASaveStartsOnTheMap() {
        openTitleFromGameMenu();
        // with no save, 继续游戏 does nothing
        select(1);
        GameHarness.press(-5);
        // The state stays 3 right after the press.
        assertEquals(3, canvas.pendingState);
        select(0);
        GameHarness.press(-5);
        assertTrue(GameHarness.waitForState(11, 15000));
        assertNotNull(canvas.playScreen.actors);
        GameHarness.sleep(500);
        // On the map a down press keeps the state at 11.
        GameHarness.press(-2);
        assertEquals(11, canvas.pendingState);
    }

    @Test
    public void hidingTheCanvasPausesUntilKeyZero() {
        canvas = GameHarness.startNewGame();
        Display display = Display.getDisplay(GameMIDlet.getInstance());
        // Making another Displayable current hides the canvas, which sets paused.
        display.setCurrent(new Form("call"));
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.paused;
            }
        }, 3000));
        display.setCurrent(canvas);
        GameHarness.sleep(500);
        int x = canvas.playScreen.playerPositions[0][0];
        GameHarness.press(-4);
        // While paused, a right press neither resumes the game nor moves the first player's x
        // position.
        assertTrue(canvas.paused);
        assertEquals(x, canvas.playScreen.playerPositions[0][0]);
        // Key code 48 is the character code of the digit 0.
        GameHarness.press(48);
        assertTrue(GameHarness.waitFor(() -> !canvas.paused, 15000));
        // the music restarts when the resume countdown has run out
        assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
            public boolean holds() {
                return canvas.countdown == 0;
            }
        }, 8000));
        assertEquals(Game.mapMusic[canvas.playScreen.currentMap], canvas.sound.currentTrack);
    }
}
