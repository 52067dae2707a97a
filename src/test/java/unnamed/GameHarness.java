package unnamed;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import main.GameMIDlet;

/**
 * Starts the real MIDlet in this JVM on MicroEmulator's headless 240x320 device with an in-memory
 * record store, as the README's start command does in a window, and drives it with keys.
 */
final class GameHarness {

    static MainCanvas canvas;
    /** Platform requests (the browser) the MIDlet made since start. */
    static int platformRequests;

    private GameHarness() {
    }

    static MainCanvas start() {
        stop();
        platformRequests = 0;
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return GameHarness.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequests++;
                return false;
            }
        };
        Common common = new Common(context);
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
                "--appclassloader", "system", "main.GameMIDlet")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        canvas = GameMIDlet.getInstance().canvas;
        return canvas;
    }

    static void stop() {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            return;
        }
        try {
            if (canvas != null) {
                canvas.stop();
            }
            MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
            Thread.sleep(300);
        } catch (Exception e) {
            // already gone
        }
        canvas = null;
    }

    /** stop(), then every record store deleted: a save would make the next new game a title. */
    static void stopAndDeleteStores() throws Exception {
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        stop();
        for (int i = 0; stores != null && i < stores.length; i++) {
            javax.microedition.rms.RecordStore.deleteRecordStore(stores[i]);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /**
     * A key press and release as the device sends them, held for three frames of the game loop so
     * that it sees the key however slow the machine is.
     */
    static void press(int keyCode) {
        hold(keyCode, 3);
    }

    /**
     * Holds a key down for the given number of frames of the game loop, then one frame after it.
     */
    static void hold(int keyCode, int frames) {
        display().keyPressed(keyCode);
        frames(frames);
        display().keyReleased(keyCode);
        frames(1);
    }

    /** Waits until the game loop has ended the given number of frames. */
    private static void frames(int count) {
        for (int n = 0; n < count; n++) {
            final long end = canvas.frameEndTime;
            waitFor(() -> canvas.frameEndTime != end, 5000);
        }
    }

    interface Condition {
        boolean holds();
    }

    static boolean waitFor(Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return true;
                }
            } catch (RuntimeException e) {
                // state not built yet
            }
            sleep(20);
        }
        return condition.holds();
    }

    /**
     * Waits until the value is the expected one; on a time-out, asserts the value found. It is not
     * read again once it matched: the game paints into the screen image that frame() returns, so a
     * second read of a pixel can meet a half-drawn frame.
     */
    static void waitEquals(long expected, LongSupplier actual) {
        if (!waitFor(() -> actual.getAsLong() == expected, 15000)) {
            org.junit.Assert.assertEquals(expected, actual.getAsLong());
        }
    }

    static void waitEquals(Object expected, Supplier<Object> actual) {
        if (!waitFor(() -> Objects.equals(expected, actual.get()), 15000)) {
            org.junit.Assert.assertEquals(expected, actual.get());
        }
    }

    static boolean waitForState(final int state, long millis) {
        return waitFor(new Condition() {
            public boolean holds() {
                return canvas.pendingState == state;
            }
        }, millis);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static BufferedImage frame() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    /**
     * Starts the MIDlet and a new game from the title (no save yet: the sound question's fire
     * starts it), and waits until the leader can walk on the first map.
     */
    static MainCanvas startNewGame() {
        start();
        if (!waitForState(2, 30000)) {
            throw new IllegalStateException("no title, state " + canvas.pendingState);
        }
        sleep(500);
        press(-5);
        if (!waitForState(11, 30000)) {
            throw new IllegalStateException("no map, state " + canvas.pendingState);
        }
        sleep(2000);
        return canvas;
    }

    /** The leader's tile column and row. */
    static int tileX() {
        return canvas.playScreen.playerPositions[0][0] / 20;
    }

    static int tileY() {
        return canvas.playScreen.playerPositions[0][1] / 20;
    }

    /**
     * Walks the leader with the arrow keys, one tile a press, first along x and then along y,
     * until it stands on (x, y) or leaves the map (an exit or a door), then waits for the map and
     * for the party's last step to end.
     */
    static void walkTo(int x, int y) {
        int map = canvas.playScreen.currentMap;
        for (int n = 0; n < 80 && canvas.playScreen.currentMap == map && (tileX() != x || tileY() != y); n++) {
            if (tileX() != x) {
                press(tileX() < x ? -4 : -3);
            } else {
                press(tileY() < y ? -2 : -1);
            }
            waitForRest();
        }
        waitForState(11, 10000);
        waitForRest();
        sleep(500);
    }

    /** Waits until the party's step has ended (or none was taken). */
    private static void waitForRest() {
        waitFor(new Condition() {
            public boolean holds() {
                return canvas.playScreen.moveCounter >= canvas.playScreen.moveThreshold;
            }
        }, 5000);
    }

    private static java.io.File fileStoreHome;

    /**
     * start() with MicroEmulator's file record store, as the README's start command has it, in a
     * temporary user.home kept for this JVM: what the game saves outlives stop() and the next start,
     * as it outlives closing the emulator. The store is swapped in before the game first opens it
     * (at the sound question).
     */
    static MainCanvas startWithFileStore() throws java.io.IOException {
        if (fileStoreHome == null) {
            fileStoreHome = java.nio.file.Files.createTempDirectory("rms").toFile();
            System.setProperty("user.home", fileStoreHome.getPath());
        }
        start();
        org.microemu.app.util.FileRecordStoreManager files = new org.microemu.app.util.FileRecordStoreManager();
        files.init(MIDletBridge.getMicroEmulator());
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(files);
        return canvas;
    }
}
