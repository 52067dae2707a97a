package unnamed;

import main.GameMIDlet;

/**
 * Test copy of the billing stand-in (stubs/unnamed/PlatformBridge.java), which it shadows on the
 * test class path. It answers unpaid like the stand-in unless a test sets paid.
 */
public final class PlatformBridge {

    static boolean paid;
    static int requests;

    private PlatformBridge() {
    }

    public static boolean show(GameMIDlet midlet, MainCanvas canvas, String title, String leftText,
            String message, String rightText, String tipPrefix, int amount) {
        requests++;
        return paid;
    }

    public static void playCue(String code, int volume) {
    }
}
