/*
 * Starts the ad SDK once per process: init saves the application context, resolves the key and
 * channel id, registers two optional broadcast receivers and then initializes the other SDK
 * singletons in a fixed sequence. The setters feed the key and channel id that init and later
 * callers read. Whether each receiver is registered depends on a setting kept in
 * ConfigTimestampStore, which is seeded from this class's defaults only when the store reports it
 * missing.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Constructor;

public final class SdkCore {

    private static SdkCore instance;

    /**
     * Set only after every step of init has returned. If a step throws, this flag stays false, and
     * because context is already set, a later init call does nothing.
     */
    private boolean initialized = false;

    private Context context;

    private String sdkKey;

    private String channelId;

    /**
     * Default written to the store only on first use; after that the store's value decides.
     */
    private boolean switchReceiverEnabled = true;

    /**
     * Created reflectively once and reused; stays null if the class cannot be loaded.
     */
    private BroadcastReceiver switchReceiver = null;

    private BroadcastReceiver lockScreenReceiver = null;

    private boolean chargingEnabled = false;

    private SdkCore() {

    }

    public static SdkCore getInstance() {
        if (instance == null) {
            instance = new SdkCore();
        }
        return instance;
    }

    /**
     * Both values are read together, so a value set earlier through a setter is replaced by the
     * manifest value, which is null if that key is absent. The key is masked as *** in the log,
     * and the log shows null when the key is unset.
     */
    private void readMetaData() {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                sdkKey = ai.metaData.getString("ralredex_key");
                channelId = ai.metaData.getString("ralredex_channel_id");
            }
            Logger.debug("SdkCore", "readMetaData() ralredex_key:" + (sdkKey != null ? "***" : null) + ", ralredex_channel_id:" + channelId);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.debug("SdkCore", "readMetaData() ralredex_key or ralredex_channel_id not set in Manifest.xml, e:" + e.getMessage());
        }
    }

    /**
     * Any failure, such as the receiver class being absent, is swallowed silently, so nothing is
     * registered and init continues.
     */
    private void registerSwitchReceiver() {
        if (context != null) {
            try {
                if (switchReceiver == null) {
                    Class<? extends BroadcastReceiver> cls = (Class<? extends BroadcastReceiver>) Class.forName("com.ralredex.ads.ooa.OOASwitchReceiver");
                    Constructor<? extends BroadcastReceiver> con = cls.getConstructor();
                    switchReceiver = con.newInstance();
                }

                IntentFilter filter = new IntentFilter();
                filter.addAction("com.ralredex.ads.switchConfigLoaded");
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_USER_PRESENT);
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                // Registered on the application context saved by init, so it stays registered for
                // as long as that context exists rather than being tied to an activity.
                context.registerReceiver(switchReceiver, filter);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Unlike the switch receiver, success and failure are both logged.
     */
    private void registerLockScreenReceiver() {
        if (context != null) {
            try {
                if (lockScreenReceiver == null) {
                    Class<? extends BroadcastReceiver> cls = (Class<? extends BroadcastReceiver>) Class.forName("com.ralredex.ads.charging.battery.LockScreenReceiver");
                    Constructor<? extends BroadcastReceiver> con = cls.getConstructor();
                    lockScreenReceiver = con.newInstance();
                }

                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);

                context.registerReceiver(lockScreenReceiver, filter);
                Logger.debug("SdkCore", "registerClsReceiver success.");
            } catch (Exception e) {
                Logger.debug("SdkCore", "registerClsReceiver failed.");
            }
        }
    }

    public void init(Context context) {
        // Guarding on this.context makes every call after the first with a non-null context a
        // no-op; a null context skips everything and leaves the SDK uninitialized.
        if (context != null && this.context == null) {
            this.context = context.getApplicationContext();
            AdReporter.init(context);
            // Values set through the setters before init are kept only when both are non-null.
            if (this.sdkKey == null || this.channelId == null) {
                readMetaData();
            }

            ConfigTimestampStore timestampStore = new ConfigTimestampStore(context);

            if (timestampStore.isSwitchReceiverSettingMissing()) {
                timestampStore.setSwitchReceiverEnabled(switchReceiverEnabled);
            }

            if (timestampStore.isSwitchReceiverEnabled()) {
                registerSwitchReceiver();
            }

            // The charging default is false, so the lock screen receiver registers only if the
            // store has already been set to enabled.
            if (timestampStore.isChargingSettingMissing()) {
                timestampStore.setChargingEnabled(chargingEnabled);
            }

            if (timestampStore.isChargingEnabled()) {
                registerLockScreenReceiver();
            }

            NativeConfigPusher.start(context);
            AdSdkInitializer.getInstance().init(context);
            SwitchConfigManager.getInstance().init(context);
            AdManager.getInstance().init(context);
            AdServiceStarter.getInstance().start();
            AdPreloadManager.getInstance().init();
            NativeAdFactory.getInstance().init();
            NativeAdsManagerFactory.getInstance().init();

            AdCacheManager.getInstance().init();
            // The scheduler is initialized before start is called.
            AdLoadScheduler.getInstance().init(context);
            AdLoadScheduler.getInstance().start();

            initialized = true;
        }
    }

    public void setSdkKey(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }

    public boolean isInitialized() { return initialized; }
}
