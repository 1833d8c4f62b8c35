package unnamed;

/* Low-memory mode (GameConfig.mode 1): the sprites kept in memory go before a level loads. */
public final class Loader {
    public static final void preload() {
        GameConfig.assets.releaseSprites();
        System.gc();
    }
}
