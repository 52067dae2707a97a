package unnamed;

final class DrawUtil extends Painter {
}
