/*
 * Runs one interstitial round trip twice, once with an AdMob adapter and once with a Facebook
 * adapter, each built by the factory lambda that the SequentialMediator calls. A listener on the
 * mediator records every callback as text. The test then loads, shows and destroys through the
 * mediator and compares that list. It drains the main looper with AdTestSupport.idle after each
 * step, because the stub SDK ads post their callbacks there.
 */
package com.ralredex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralredex.ads.adapter.InterstitialAdAdapter;
import com.ralredex.ads.adapter.interstitial.AdMobInterstitialAdAdapter;
import com.ralredex.ads.adapter.interstitial.FacebookInterstitialAdAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AdManager;
import unnamed.AdSourceListener;
import unnamed.SequentialMediator;

/** J25: an interstitial adapter's load, show and close reach the SDK's listener through a mediator. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdapterTest {

    private static final String UNIT = "native_connect_success";

    @Test
    public void loadShowAndCloseAreReportedWithTheSourceId() throws Exception {
        final Context app = AdTestSupport.startSdk();
        // adMob is final in each pass so the lambda can capture it; a fresh list and mediator per
        // pass keep the two runs apart.
        for (final boolean adMob : new boolean[]{true, false}) {
            final List<String> heard = new ArrayList<>();
            SequentialMediator<InterstitialAdAdapter> mediator = new SequentialMediator<>(UNIT,
                    AdManager.getInstance().getAdUnit(UNIT),
                    (id, picker) -> adMob ? new AdMobInterstitialAdAdapter(app, picker) : new FacebookInterstitialAdAdapter(app, picker));
            mediator.setListener(new AdSourceListener() {
                @Override
                public void onAdLoaded(int id) {
                    heard.add("loaded " + id);
                }

                @Override
                public void onAdFailedToLoad(int id, AdError adError) {
                    heard.add("failed " + id);
                }

                @Override
                public void onAdOpened(int id) {
                    heard.add("opened " + id);
                }

                @Override
                public void onAdClosed(int id) {
                    heard.add("closed " + id);
                }
            });

            mediator.loadAd();
            AdTestSupport.idle();
            InterstitialAdAdapter adapter = mediator.getLoadedAdapter();
            assertTrue(adapter.isLoaded());
            assertFalse(adapter.isShown());

            // Both stub ads open and close in one posted task, so a single idle yields both
            // events, and both adapters are expected to report id 3.
            mediator.show();
            AdTestSupport.idle();
            assertEquals(Arrays.asList("loaded 3", "opened 3", "closed 3"), heard);
            assertFalse(adapter.isShown());

            // Once destroyed and detached, the adapter reports nothing more.
            mediator.destroy();
            // Loading again after destroy and idling gives any late callback the chance to arrive;
            // the count must stay at the three earlier events.
            adapter.loadAd();
            AdTestSupport.idle();
            assertEquals(3, heard.size());
        }
    }
}
