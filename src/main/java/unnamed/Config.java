package unnamed;

/** MainCanvas's, MenuScreen's and Game's name for Constants. */
final class Config extends Constants {
}
