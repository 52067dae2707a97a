package unnamed;

/** The name the map screen (Game) uses for ImageBank's statics. */
final class Animator extends ImageBank {
    private Animator() {
        super(null);
    }
}
