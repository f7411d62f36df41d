/*
 * Shared fixture for the ad SDK tests. The static initialiser reads the default switch config,
 * starts an AdSwitchConfigServer on port 0 and reads its real port back, then points the SDK at it
 * through both a system property and BuildConfig.AD_HOST_BAK. A test calls startSdk first, then
 * useSources to give a unit ScriptedAdapter sources, and uses Events to record what the app's
 * listener hears. ScriptedAdapter succeeds or fails synchronously inside loadAd and keeps every
 * placement id it was asked for in a static list.
 */
package com.ralredex.ads;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.ralredex.ads.adapter.NativeAdAdapter;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import server.AdSwitchConfigServer;
import unnamed.AdManager;
import unnamed.AdSource;
import unnamed.NativeAdFactory;
import unnamed.NativeAdsManagerFactory;
import unnamed.SdkCore;
import unnamed.SwitchConfigManager;
import unnamed.WeightedPicker;

/**
 * One switch config stand-in server per test JVM, named by the ralredex.ad_hosts setting, and a
 * fresh SDK start per test.
 */
public final class AdTestSupport {

    public static final String DEFAULT_CONFIG;
    public static final AdSwitchConfigServer SERVER;

    static {
        try {
            // The config text is the file at AdSwitchConfigServer.DEFAULT_CONFIG, read as UTF-8;
            // the same text seeds the server.
            DEFAULT_CONFIG = new String(Files.readAllBytes(Paths.get(AdSwitchConfigServer.DEFAULT_CONFIG)), StandardCharsets.UTF_8);
            SERVER = new AdSwitchConfigServer(0, DEFAULT_CONFIG);
        } catch (Exception e) {
            // If reading the file or starting the server fails, the class cannot initialise, and
            // every later use of it throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("ralredex.ad_hosts", "http://127.0.0.1:" + SERVER.getPort());
        // BaseApplication may have started the SDK, and so read the setting, before this class loaded.
        BuildConfig.AD_HOST_BAK = new String[]{"http://127.0.0.1:" + SERVER.getPort()};
    }

    private AdTestSupport() {
    }

    /** Forgets the SDK singletons of an earlier test, then starts the SDK as the app does. */
    public static Context startSdk() throws Exception {
        // Nulls the static field named instance in each singleton so the next getInstance builds a
        // new one; a class without that field makes getDeclaredField throw NoSuchFieldException.
        for (Class<?> c : new Class<?>[]{SdkCore.class, SwitchConfigManager.class, AdManager.class,
                NativeAdFactory.class, NativeAdsManagerFactory.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Context app = RuntimeEnvironment.getApplication();
        // The key and the channel are set before init.
        Sdk.instance().setAppKey("test-key");
        Sdk.instance().setChannelId("test-channel");
        Sdk.instance().init(app);
        // Runs the work init posted to the main looper, so the SDK is started when this returns.
        idle();
        return app;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Replaces a unit's sources by these, in this priority order, all served by ScriptedAdapter. */
    public static void useSources(String unitId, AdSource... sources) {
        // Clears and refills the list getAdSources returns, then registers ScriptedAdapter for
        // each source id so the factory builds scripted adapters for them.
        List<AdSource> list = AdManager.getInstance().getAdSources(unitId);
        list.clear();
        for (AdSource source : sources) {
            list.add(source);
            NativeAdFactory.getInstance().registerAdapter(source.id, ScriptedAdapter.class);
        }
    }

    /** Records what the app's listener hears. */
    public static class Events implements AdListener {
        public final List<String> heard = new ArrayList<>();

        @Override
        public void onAdLoaded(int adSourceId) {
            heard.add("loaded " + adSourceId);
        }

        @Override
        public void onAdFailedToLoad(AdError adError) {
            heard.add("failed " + adError.errorCode);
        }

        @Override
        public void onAdOpened() {
            heard.add("opened");
        }

        @Override
        public void onAdClosed() {
            heard.add("closed");
        }
    }

    /**
     * A network adapter scripted by its placement id: "fail" reports no fill (3), anything else
     * loads an ad titled by it.
     */
    public static class ScriptedAdapter extends NativeAdAdapter {
        /**
         * Static, so it fills across adapters and tests until someone clears it.
         */
        public static final List<String> requested = new ArrayList<>();
        private final String pid;
        private boolean loaded;

        public ScriptedAdapter(Context context, WeightedPicker picker) {
            super(context, picker);
            // The placement id is picked once per adapter; with a single id in the picker it is
            // always that one.
            pid = picker.pickRandom();
        }

        @Override
        public void loadAd() {
            // The superclass's loadAd runs first; success or failure is then reported before this
            // method returns.
            super.loadAd();
            requested.add(pid);
            if (pid.equals("fail")) {
                // Error code 3 stands for no fill, as the class comment says.
                notifyLoadFailed(new AdError(3));
            } else {
                loaded = true;
                notifyLoaded();
            }
        }

        @Override
        public void destroy() {
        }

        @Override
        public int getAdSourceType() {
            // The source id comes from the adConfig set up by NativeAdAdapter.
            return adConfig.adSourceId;
        }

        @Override
        public String getAdTitle() {
            // The title is null until a load has succeeded, so a failed adapter has none.
            return loaded ? "title " + pid : null;
        }

        @Override
        public String getAdBody() {
            return "body " + pid;
        }

        @Override
        public String getAdSubtitle() {
            return null;
        }

        @Override
        public String getCallToAction() {
            return "Install";
        }

        @Override
        public String getCoverUrl() {
            return null;
        }

        @Override
        public String getIconUrl() {
            return null;
        }

        @Override
        public String getAdChoiceLinkUrl() {
            return null;
        }

        @Override
        public String getLandingUrl() {
            return null;
        }

        @Override
        public double getRating() {
            return 4;
        }

        @Override
        public void registerViewForInteraction(View view) {
        }

        @Override
        public void registerViewForInteraction(View view, List clickableViews) {
        }

        @Override
        public void unregisterView() {
        }
    }
}
