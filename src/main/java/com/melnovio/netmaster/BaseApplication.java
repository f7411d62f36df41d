/*
 * Sets up the whole process. attachBaseContext builds a two-process daemon configuration and
 * passes the base context to a DaemonClient before onCreate runs. onCreate then initializes
 * analytics, the speed WiFi library, statistics, attribution, crash reporting and the ad SDK,
 * creates home-screen shortcuts once, starts StartUpService and initializes two floating windows.
 * The channel string "11017_6001_001" is written out separately for analytics, CommonUtils, the
 * WiFi library, StatService and the ad SDK, so changing the channel means editing each of those
 * places. If SpeedWiFiManager.init returns false, the process exits before any later step runs.
 */
package com.melnovio.netmaster;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.appsflyer.AppsFlyerLib;
import com.baidu.crabsdk.CrabSDK;
import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.google.android.gms.analytics.Tracker;
import com.marswin89.marsdaemon.DaemonClient;
import com.marswin89.marsdaemon.DaemonConfigurations;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.app.window.SpeedFloatingWindow;
import com.melnovio.netmaster.app.window.WifiCheckWindow;
import com.melnovio.netmaster.startUp.StartUpService;
import com.melnovio.netmaster.util.AppTrafficHelper;
import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.netmaster.util.LocationHelper;
import com.melnovio.netmaster.util.ShortcutHelper;
import com.melnovio.speedwifilibrary.api.AppInfoProvider;
import com.melnovio.speedwifilibrary.api.ReportCallback;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;
import com.ralredex.ads.Sdk;

public class BaseApplication extends Application {
    /**
     * Created in attachBaseContext, so it exists before onCreate, and kept for as long as the
     * application object lives.
     */
    private DaemonClient        daemon;

    /**
     * Each shortcut has its own flag in the private preferences file named after the package. The
     * flag is written only after the helper call returns, so each shortcut is created once, and a
     * throw leaves the flag unset so the next launch tries again.
     */
    private void createShortcuts() {
        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        if (!prefs.getBoolean("short_cut", false)) {
            ShortcutHelper.createAppShortcut(this);
            prefs.edit().putBoolean("short_cut", true).apply();
        }

        if (!prefs.getBoolean("boost_short_cut", false)) {
            ShortcutHelper.createBoostShortcut(this);
            prefs.edit().putBoolean("boost_short_cut", true).apply();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The daemon client is given the base context here, before onCreate, right after
        // super.attachBaseContext has attached it.
        daemon = new DaemonClient(createDaemonConfig());
        daemon.onAttachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The tracker is initialized first; the dimension, screen name and run report that follow
        // all go through the same AnalyticsManager singleton.
        AnalyticsManager.getInstance().initTracker(this, R.xml.global_tracker);
        AnalyticsManager.getInstance().setCustomDimension("11017_6001_001");// channel id
        AnalyticsManager.getInstance().setScreenName("1.5.4");// version
        AnalyticsManager.getInstance().reportRunApp();

        // CommonUtils is initialized before the provider below, whose callbacks read device
        // identifiers from it.
        CommonUtils.init(this, "11017_6001_001");
        // A false result from init ends the process at once through System.exit(0), so no
        // shortcut, service, SDK or window setup below takes place.
        if (!SpeedWiFiManager.init(this, new AppInfoProvider() {
            @Override
            public String getAppKey() {
                return CommonUtils.getDeviceId();
            }

            @Override
            public Location getLocation() {
                return LocationHelper.getInstance().getLastLocation();
            }

            @Override
            public String getChannel() {
                return "11017_6001_001";
            }

            @Override
            public String getDeviceId() {
                return CommonUtils.getDeviceKey();
            }

            @Override
            public Tracker getTracker() {
                return AnalyticsManager.getInstance().getTracker();
            }
        }, new ReportCallback() {
            @Override
            public void onReport(String key, String value) {
                StatService.onEvent(BaseApplication.this, key, value, 1);
            }
        })) {
            System.exit(0);
        }

        createShortcuts();
        startService(new Intent(this, StartUpService.class));

        // A null or empty country code becomes "unknown", so the event below is named
        // "cc_unknown"; a code of "US" gives "cc_US".
        String country = CommonUtils.getCountryCode(this);
        if (country == null || country.isEmpty()) {
            country = "unknown";
        }
        StatService.setAppChannel(this, "11017_6001_001", true);
        StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 1, false);
        StatService.a(this, true);
        StatService.onEvent(this, "cc_" + country, "country_code", 1);
        // 初始化AppsFlyer
        AppsFlyerLib.getInstance().b(getApplicationContext(), "88888888");
        AppsFlyerLib.getInstance().startTracking(this, "YOUR_APPSFLYER_DEV_KEY");
        // 初始化Crab
        CrabSDK.init(this, "YOUR_CRAB_APP_KEY");
        Sdk.instance().setAppKey("YOUR_RALREDEX_APP_KEY");
        Sdk.instance().setChannelId("11017_6001_001");
        Sdk.instance().init(this);
        // The SDK-initialized report and the app list preload both run only when CommonUtils
        // reports an official package.
        if (CommonUtils.isOfficialPackage()) {
            AnalyticsManager.getInstance().reportInitializeSdk();
        }

        if (CommonUtils.isOfficialPackage()) {
            AppTrafficHelper.preloadAppList(this);
        }

        //初始化NetSpeedWindow窗体
        SpeedFloatingWindow.getInstance().init(this);

        // Both floating windows are singletons initialized with the application context, after all
        // SDK setup.
        WifiCheckWindow.getInstance().init(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    /**
     * The process names are the package name with ":process1" and ":process2" appended. The first
     * entry pairs StartUpService with Receiver1, and the second pairs Service2 with Receiver2.
     */
    private DaemonConfigurations createDaemonConfig () {
        DaemonConfigurations.DaemonConfiguration persistentConfig = new DaemonConfigurations.DaemonConfiguration(getPackageName() + ":process1",
                StartUpService.class.getCanonicalName(),
                Receiver1.class.getCanonicalName());

        DaemonConfigurations.DaemonConfiguration daemonAssistantConfig = new DaemonConfigurations.DaemonConfiguration(getPackageName() + ":process2",
                Service2.class.getCanonicalName(),
                Receiver2.class.getCanonicalName());

        return new DaemonConfigurations(persistentConfig, daemonAssistantConfig, new DefaultDaemonListener());
    }

    /**
     * All three callbacks are empty, so daemon events lead to no action in this app.
     */
    class DefaultDaemonListener implements DaemonConfigurations.DaemonListener {
        @Override
        public void onWatchDaemonDaed() {

        }

        @Override
        public void onPersistentStart(Context context) {
        }

        @Override
        public void onDaemonAssistantStart(Context context) {

        }
    }

}
