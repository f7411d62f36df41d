/*
 * Static hooks called at the stages of a load: start, per-source request, loaded or failed, the
 * unit's final result, the show and the elapsed time. Each writes one debug line under a shared
 * tag and keeps no state. So repeated calls, or calls out of order, change nothing.
 */
package unnamed;

import android.content.Context;

/**
 * The SDK's load funnel events. Here they only go to the log.
 */
public class AdReporter {

    private static final String TAG = "AdReporter";

    public static void init(Context context) {
        Logger.debug(TAG, "init()");
    }

    /**
     * millis is an elapsed time supplied by the caller. NativeAdCore passes the time since
     * startLoad, for example 1250 when the ad loaded 1.25 s after the request.
     */
    public static void reportLoadTime(String unitId, long millis) {
        Logger.debug(TAG, "loadTime unit:" + unitId + ", ms:" + millis);
    }

    public static void reportLoadStart(String unitId) {
        Logger.debug(TAG, "loadStart unit:" + unitId);
    }

    public static void reportSourceRequest(String unitId, String source) {
        Logger.debug(TAG, "sourceRequest unit:" + unitId + ", source:" + source);
    }

    public static void reportSourceLoaded(String unitId, String source) {
        Logger.debug(TAG, "sourceLoaded unit:" + unitId + ", source:" + source);
    }

    public static void reportSourceFailed(String unitId, String source, String error) {
        Logger.debug(TAG, "sourceFailed unit:" + unitId + ", source:" + source + ", error:" + error);
    }

    public static void reportAdLoaded(String unitId, String source) {
        Logger.debug(TAG, "adLoaded unit:" + unitId + ", source:" + source);
    }

    public static void reportAdFailed(String unitId, String source, String error) {
        Logger.debug(TAG, "adFailed unit:" + unitId + ", source:" + source + ", error:" + error);
    }

    public static void reportAdShown(String unitId, String source) {
        Logger.debug(TAG, "adShown unit:" + unitId + ", source:" + source);
    }
}
