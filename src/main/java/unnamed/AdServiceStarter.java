/*
 * Lazily created singleton; its start only writes a debug line, so calling it has no effect beyond
 * the log.
 */
package unnamed;

/**
 * Started by SdkCore.init; the SDK gives it no further work.
 */
public class AdServiceStarter {

    private static AdServiceStarter instance;

    public static AdServiceStarter getInstance() {
        if (instance == null) {
            instance = new AdServiceStarter();
        }
        return instance;
    }

    public void start() {
        Logger.debug("AdServiceStarter", "start()");
    }
}
