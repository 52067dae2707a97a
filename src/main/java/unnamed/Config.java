package unnamed;

final class Config extends Constants {
}
