package unnamed;

/** Game's name for Painter. */
final class Utils extends Painter {
}
