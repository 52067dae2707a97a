package unnamed;

/** The name BattleScreen, MessageBox and GameMenuScreen use for ImageBank's statics. */
final class ResourceLoader extends ImageBank {
    private ResourceLoader() {
        super(null);
    }
}
