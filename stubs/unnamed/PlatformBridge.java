package unnamed;

public final class PlatformBridge {
}
