package unnamed;

final class ResourceLoader extends ImageBank {
}
