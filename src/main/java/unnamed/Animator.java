package unnamed;

final class Animator extends ImageBank {
}
