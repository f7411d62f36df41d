/*
 * Lazily created singleton; its init only writes a debug line, so calling it has no effect beyond
 * the log.
 */
package unnamed;

/**
 * Started by SdkCore.init; the SDK gives it no further work.
 */
public class AdPreloadManager {

    private static AdPreloadManager instance;

    public static AdPreloadManager getInstance() {
        if (instance == null) {
            instance = new AdPreloadManager();
        }
        return instance;
    }

    public void init() {
        Logger.debug("AdPreloadManager", "init()");
    }
}
