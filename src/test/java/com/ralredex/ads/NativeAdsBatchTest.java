/*
 * Loads a batch of three native ads through NativeAdsManagerCore. It checks for a single load
 * event for the whole batch, then that each ad carries its own numbered title and source type 3. A
 * placement the SDK does not know is expected to fail with code 5 and leave the ad list null.
 */
package com.ralredex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import unnamed.NativeAdCore;
import unnamed.NativeAdsManagerCore;

/** J24: a batch of native ads loads through the mediator and each one is its own ad. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdsBatchTest {

    @Test
    public void batchLoadsThroughTheDefaultSourceAndExposesEachAd() throws Exception {
        Context app = AdTestSupport.startSdk();
        NativeAdsManagerCore manager = new NativeAdsManagerCore(app, "native_connect_success", 3);
        AdTestSupport.Events events = new AdTestSupport.Events();
        manager.setAdListener(events);
        // Nothing counts as loaded before loadAds has run and the looper has been drained.
        assertFalse(manager.isLoaded());

        manager.loadAds();
        AdTestSupport.idle();
        assertEquals(Arrays.asList("loaded 3"), events.heard);
        assertTrue(manager.isLoaded());
        List<NativeAdCore> ads = manager.getNativeAds();
        assertEquals(3, ads.size());
        assertEquals("Ad 135232 #1", ads.get(0).getAdTitle());
        assertEquals("Ad 135232 #3", ads.get(2).getAdTitle());
        assertEquals(3, ads.get(1).getAdSourceType());

        // An unknown placement is rejected with code 5 and yields no ads.
        NativeAdsManagerCore unknown = new NativeAdsManagerCore(app, "no_such_unit", 2);
        AdTestSupport.Events rejected = new AdTestSupport.Events();
        unknown.setAdListener(rejected);
        unknown.loadAds();
        AdTestSupport.idle();
        assertEquals(Arrays.asList("failed 5"), rejected.heard);
        // null, not an empty list, is expected when the load was rejected.
        assertEquals(null, unknown.getNativeAds());
    }
}
