/*
 * Drives the switch config from a start on defaults to a fetch that turns one placement off, then
 * to a cached copy read back on a fresh start, and to the fallback for a corrupt cache. The store
 * key AD_SWITCH_LR is written to hold off or allow a fetch. AD_SWITCH_LM is expected to be set by
 * a fetch and reset to 0 by a bad cache.
 */
package com.ralredex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import unnamed.ConfigTimestampStore;
import unnamed.StringCodec;
import unnamed.SwitchConfigManager;

/** J22: the SDK starts on defaults, fetches the switch config from the stand-in and caches it encoded. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private static final String BOOST = "native_boost_success";
    private static final String CONNECT = "native_connect_success";

    @After
    public void restoreServer() {
        AdTestSupport.SERVER.setConfig(AdTestSupport.DEFAULT_CONFIG);
    }

    @Test
    public void startsOnDefaultsThenFetchedConfigSwitchesPlacementOffAndIsReadBackFromCache() throws Exception {
        // replace must match the default text exactly, including the space after the colon, or the
        // server keeps BOOST on and the later checks fail.
        AdTestSupport.SERVER.setConfig(AdTestSupport.DEFAULT_CONFIG.replace("{\"" + BOOST + "\": true}", "{\"" + BOOST + "\": false}"));
        // A request made just now holds the first fetch back, so the start runs on the defaults.
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        new ConfigTimestampStore(app).saveLong("AD_SWITCH_LR", System.currentTimeMillis());
        AdTestSupport.startSdk();
        SwitchConfigManager switches = SwitchConfigManager.getInstance();
        assertTrue(switches.isSwitchEnabled(BOOST));
        assertTrue(switches.isSwitchEnabled(CONNECT));
        assertTrue(new ConfigTimestampStore(app).isDefaultConfig());

        // Once the interval has passed, the next switch lookup fetches the config in the background.
        new ConfigTimestampStore(app).saveLong("AD_SWITCH_LR", 0L);
        // This first lookup still answers from the defaults; the fetch it starts runs in the
        // background.
        assertTrue(switches.isSwitchEnabled(BOOST));
        File cache = new File(app.getCacheDir(), "ralredex/switch");
        // The cached form has no space after the colon, unlike the served text, so the config is
        // expected to be rewritten before caching. Polling ends once the text is there, or after
        // 10 seconds.
        waitFor(() -> cachedConfig(cache).contains("{\"" + BOOST + "\":false}"));
        assertFalse(switches.isSwitchEnabled(BOOST));
        assertTrue(switches.isSwitchEnabled(CONNECT));
        assertTrue(new ConfigTimestampStore(app).getLong("AD_SWITCH_LM", 0L) > 0);

        // The switched-off placement rejects its loads with code 5.
        AdTestSupport.Events events = new AdTestSupport.Events();
        NativeAd ad = new NativeAd(app, BOOST);
        ad.setAdListener(events);
        ad.loadAd();
        AdTestSupport.idle();
        assertEquals(Arrays.asList("failed 5"), events.heard);

        // The cache is encoded in one line, and a new start reads it back without fetching.
        String cached = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
        assertFalse(cached.contains(BOOST));
        assertFalse(cached.contains("\n"));
        AdTestSupport.SERVER.setConfig(AdTestSupport.DEFAULT_CONFIG);
        SwitchConfigManager restarted = restartSwitches(app);
        // Gives any background fetch time to land, so reading false shows that the cache was used
        // and the server was not.
        Thread.sleep(200);
        assertFalse(restarted.isSwitchEnabled(BOOST));

        // An unreadable cache falls back to the defaults and forgets Last-Modified.
        try (FileWriter writer = new FileWriter(cache)) {
            writer.write("{not encoded");
        }
        assertTrue(restartSwitches(app).isSwitchEnabled(BOOST));
        // -1 as the fallback tells a stored 0 apart from a missing key.
        assertEquals(0L, new ConfigTimestampStore(app).getLong("AD_SWITCH_LM", -1L));
    }

    /**
     * Any read or decode error, such as a file not yet written, gives an empty string, so waitFor
     * keeps polling.
     */
    private static String cachedConfig(File cache) {
        try {
            return StringCodec.decode(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns quietly at the deadline; a timeout shows up only as the next assertion failing.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    /**
     * Clearing the private static instance makes getInstance build a new manager, which init then
     * sets up as a fresh start would.
     */
    private static SwitchConfigManager restartSwitches(Context app) throws Exception {
        java.lang.reflect.Field f = SwitchConfigManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        SwitchConfigManager switches = SwitchConfigManager.getInstance();
        switches.init(app);
        return switches;
    }
}
