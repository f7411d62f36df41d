/*
 * Lazily created singleton holding a single running flag. init, start and schedule only log;
 * setRunning stores the flag that isRunning returns.
 */
package unnamed;

import android.content.Context;

/**
 * Poked by the mediators after every load. It keeps the running flag; nothing in the SDK reads
 * more of it.
 */
public class AdLoadScheduler {

    private static AdLoadScheduler instance;

    /**
     * Starts false; only setRunning changes it.
     */
    private boolean running;

    public static AdLoadScheduler getInstance() {
        if (instance == null) {
            instance = new AdLoadScheduler();
        }
        return instance;
    }

    public void init(Context context) {
        Logger.debug("AdLoadScheduler", "init()");
    }

    public void start() {
        Logger.debug("AdLoadScheduler", "start()");
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Logs only, so the mediators' calls after each load start no work.
     */
    public void schedule() {
        Logger.debug("AdLoadScheduler", "schedule()");
    }
}
