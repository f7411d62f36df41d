/*
 * Checks how NativeAd chooses among a placement's ad sources. The first test expects every source
 * to be asked at once; the second sets mode 0 and expects the sources to be tried one by one.
 * AdTestSupport.useSources installs the sources, and the third field scripts each adapter, "fail"
 * making it fail. ScriptedAdapter.requested logs those fields in request order.
 */
package com.ralredex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import unnamed.AdManager;
import unnamed.AdSource;

/** J23: a native ad mediated across the placement's sources, simultaneously and sequentially. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdMediationTest {

    private static final String UNIT = "native_connect_success";

    private Context app;

    @Before
    public void start() throws Exception {
        app = AdTestSupport.startSdk();
        // requested is static, so it is emptied before each test, or requests made by an earlier
        // test would be counted.
        AdTestSupport.ScriptedAdapter.requested.clear();
    }

    /**
     * Returns the recorder's own list, so the caller sees every event delivered during idle, one
     * entry per callback.
     */
    private List<String> load(NativeAd ad) {
        AdTestSupport.Events events = new AdTestSupport.Events();
        ad.setAdListener(events);
        ad.loadAd();
        AdTestSupport.idle();
        return events.heard;
    }

    @Test
    public void simultaneousLoadPicksTheHighestPriorityLoadedSource() {
        // MobV (7) ranks first; DU (3) reports first, yet the ad waits for MobV and takes it.
        AdTestSupport.useSources(UNIT, new AdSource("MobV", 7, "mobv", 0, 0), new AdSource("DU", 3, "du", 0, 0));
        NativeAd ad = new NativeAd(app, UNIT);
        assertEquals(Arrays.asList("loaded 7"), load(ad));
        assertEquals("title mobv", ad.getAdTitle());
        assertEquals(7, ad.getAdSourceType());

        // The first source fails, the second one loads and wins.
        AdTestSupport.useSources(UNIT, new AdSource("MobV", 7, "fail", 0, 0), new AdSource("DU", 3, "du", 0, 0));
        ad = new NativeAd(app, UNIT);
        assertEquals(Arrays.asList("loaded 3"), load(ad));
        assertEquals("title du", ad.getAdTitle());

        // Every source failing reports the error; nothing is shown.
        AdTestSupport.useSources(UNIT, new AdSource("MobV", 7, "fail", 0, 0), new AdSource("DU", 3, "fail", 0, 0));
        ad = new NativeAd(app, UNIT);
        assertEquals(Arrays.asList("failed 3"), load(ad));
        assertNull(ad.getAdTitle());
    }

    @Test
    public void sequentialLoadFallsBackInOrderAndReportsWhenAllFail() {
        // mode is a public field on the shared unit object, so the change holds for every load
        // below.
        AdManager.getInstance().getAdUnit(UNIT).mode = 0;
        // Source 0 fails with no fill: the next one loads, and source 0 is off for this unit.
        AdTestSupport.useSources(UNIT, new AdSource("AdMob", 0, "fail", 0, 0), new AdSource("DU", 3, "du", 0, 0));
        NativeAd ad = new NativeAd(app, UNIT);
        assertEquals(Arrays.asList("loaded 3"), load(ad));
        assertEquals("title du", ad.getAdTitle());
        // Both sources were asked in list order: the failing one first, then the one that loaded.
        assertEquals(Arrays.asList("fail", "du"), AdTestSupport.ScriptedAdapter.requested);
        assertTrue(AdManager.getInstance().isAdSourceDisabled(UNIT, 0));
        // Disabling is per unit: the same source id stays on for another placement.
        assertFalse(AdManager.getInstance().isAdSourceDisabled("native_boost_success", 0));

        AdTestSupport.ScriptedAdapter.requested.clear();
        // With source 0 now off, a fresh ad skips it and requests only DU.
        assertEquals(Arrays.asList("loaded 3"), load(new NativeAd(app, UNIT)));
        assertEquals(Arrays.asList("du"), AdTestSupport.ScriptedAdapter.requested);

        // All sources failing: the last source's error reaches the app.
        AdTestSupport.useSources(UNIT, new AdSource("MobV", 7, "fail", 0, 0), new AdSource("DU", 3, "fail", 0, 0));
        // 3 is the id of DU, the last source tried.
        assertEquals(Arrays.asList("failed 3"), load(new NativeAd(app, UNIT)));

        // No enabled source at all ("BMob" is off by default): failure code 1.
        AdTestSupport.useSources(UNIT, new AdSource("BMob", 9, "bmob", 0, 0));
        assertEquals(Arrays.asList("failed 1"), load(new NativeAd(app, UNIT)));
    }
}
