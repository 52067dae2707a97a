package unnamed;

import main.GameMIDlet;

/**
 * Test copy of the billing stand-in (stubs/unnamed/PlatformBridge.java), which it shadows on the
 * test class path. It answers unpaid like the stand-in unless a test sets paid.
 */
public final class PlatformBridge {

    static boolean paid;
    static int requests;
    /** The caller of the last request (where the game asked for payment from). */
    static StackTraceElement[] caller;

    private PlatformBridge() {
    }

    public static boolean show(GameMIDlet midlet, MainCanvas canvas, String title, String leftText,
            String message, String rightText, String tipPrefix, int amount) {
        requests++;
        caller = new Throwable().getStackTrace();
        return paid;
    }

    public static void playCue(String code, int volume) {
    }
}
