package unnamed;

public class SoundManager {
}
