/*
 * Wraps one private SharedPreferences file that holds fixed flags plus long values under keys
 * chosen by callers. Every instance opens the same file, so separate instances see each other's
 * writes. Writes use apply, which updates memory at once and saves to disk in the background.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings and config times (SharedPreferences "ralredex_config").
 */
public class ConfigTimestampStore {

    private static final String PREFS = "ralredex_config";
    private static final String SWITCH_RECEIVER = "switch_receiver_enabled";
    private static final String CHARGING = "charging_enabled";
    private static final String DEFAULT_CONFIG = "default_config";
    private static final String REQUEST_TIME = "first_request_time";

    private final SharedPreferences prefs;

    public ConfigTimestampStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Separates never-set from false, since isSwitchReceiverEnabled reads true when the key is
     * absent.
     */
    public boolean isSwitchReceiverSettingMissing() {
        return !prefs.contains(SWITCH_RECEIVER);
    }

    public void setSwitchReceiverEnabled(boolean enabled) {
        prefs.edit().putBoolean(SWITCH_RECEIVER, enabled).apply();
    }

    public boolean isSwitchReceiverEnabled() {
        return prefs.getBoolean(SWITCH_RECEIVER, true);
    }

    /**
     * The charging flag reads false when unset, the opposite default from the switch receiver.
     */
    public boolean isChargingSettingMissing() {
        return !prefs.contains(CHARGING);
    }

    public void setChargingEnabled(boolean enabled) {
        prefs.edit().putBoolean(CHARGING, enabled).apply();
    }

    public boolean isChargingEnabled() {
        return prefs.getBoolean(CHARGING, false);
    }

    /**
     * True until a switch config has been parsed once.
     */
    public boolean isDefaultConfig() {
        return prefs.getBoolean(DEFAULT_CONFIG, true);
    }

    /**
     * Passing false ends the default state that isDefaultConfig reports; passing true restores it.
     */
    public void setDefault(boolean isDefault) {
        prefs.edit().putBoolean(DEFAULT_CONFIG, isDefault).apply();
    }

    /**
     * True until the first-run time has been recorded.
     */
    public boolean shouldUpdateRequestTime() {
        // Checks presence, not value, so a recorded time of 0 still counts as recorded.
        return !prefs.contains(REQUEST_TIME);
    }

    public void setRequestTime(long time) {
        prefs.edit().putLong(REQUEST_TIME, time).apply();
    }

    /**
     * The first-run time recorded by setRequestTime.
     */
    public long getRequestTime() {
        return prefs.getLong(REQUEST_TIME, 0L);
    }

    public void saveLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * defValue comes back when the key is absent. A key that holds a non-long value makes
     * SharedPreferences throw ClassCastException.
     */
    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }
}
