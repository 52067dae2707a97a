package unnamed;

final class Utils extends Painter {
}
