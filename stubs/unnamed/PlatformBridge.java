package unnamed;

import main.GameMIDlet;

/**
 * Stand-in for the operator's billing service, which is not part of this project. It shows no
 * dialog and sends no message: every payment request is answered unpaid, so the purchases and the
 * licence check ("正版验证") that depend on it stay locked.
 */
public final class PlatformBridge {

    private PlatformBridge() {
    }

    /**
     * Asks the billing service to charge amount (in tenths of a yuan) for the product described
     * by the texts; true means paid. The stand-in always answers false.
     */
    public static boolean show(GameMIDlet midlet, MainCanvas canvas, String title, String leftText,
            String message, String rightText, String tipPrefix, int amount) {
        return false;
    }

    /**
     * The service's confirmation cue after a successful payment; nothing is ever paid here.
     */
    public static void playCue(String code, int volume) {
    }
}
