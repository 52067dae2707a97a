package unnamed;

/** MainCanvas's, MenuScreen's, MissionScene's and ShopMenu's name for Painter. */
final class DrawUtil extends Painter {
}
