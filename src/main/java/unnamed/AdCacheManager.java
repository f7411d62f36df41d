/*
 * Lazily created singleton; its init only writes a debug line, so calling it has no effect beyond
 * the log.
 */
package unnamed;

/**
 * Started by SdkCore.init; the SDK gives it no further work.
 */
public class AdCacheManager {

    private static AdCacheManager instance;

    public static AdCacheManager getInstance() {
        if (instance == null) {
            instance = new AdCacheManager();
        }
        return instance;
    }

    public void init() {
        Logger.debug("AdCacheManager", "init()");
    }
}
