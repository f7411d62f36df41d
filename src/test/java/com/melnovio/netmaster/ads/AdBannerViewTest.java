/*
 * Robolectric test of AdBannerView against the ad SDK that AdTestSupport starts. A helper sets
 * each banner as the activity's content with a listener that records callbacks, in order, into
 * heard, then idles so loading finishes before anything is asserted. One test runs three cases on
 * the same activity and clears heard between them: the default source, a second placement whose
 * source list is replaced, and an unknown placement.
 */
package com.melnovio.netmaster.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.ralredex.ads.AdTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AdManager;
import unnamed.AdSource;

/** J23: the banner on the connect success view fills itself from the mediated native ad. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerViewTest {

    /**
     * Cleared between cases, so each assertion sees only that case's callbacks, in the order they
     * arrived.
     */
    private final List<String> heard = new ArrayList<>();

    private AdBannerView show(Activity activity, String placementId) {
        AdBannerView banner = new AdBannerView(activity, placementId);
        banner.setAdListener(new AdBannerView.AdBannerListener() {
            @Override
            public void onAdLoaded() {
                heard.add("loaded");
            }

            @Override
            public void onAdFailed() {
                heard.add("failed");
            }

            @Override
            public void onAdOpened() {
                heard.add("opened");
            }

            @Override
            public void onCoverLoaded() {
                heard.add("cover");
            }
        });
        activity.setContentView(banner);
        // Lets queued loading work run, so show returns only once the banner has a result.
        AdTestSupport.idle();
        return banner;
    }

    /**
     * Throws if the id is missing or is not a TextView.
     */
    private static String text(View banner, int id) {
        return ((TextView) banner.findViewById(id)).getText().toString();
    }

    @Test
    public void bannerShowsTheDefaultSourcesAdAndSourceType0MediaInItsMediaView() throws Exception {
        // The SDK is started before any banner is built.
        AdTestSupport.startSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Default config: the placement's DU source fills the banner; no cover, no rating.
        AdBannerView banner = show(activity, "native_connect_success");
        assertEquals(Arrays.asList("loaded"), heard);
        assertEquals(View.VISIBLE, banner.getChildAt(0).getVisibility());
        // The expected texts include the source's id, so they fail if another source fills the
        // banner.
        assertEquals("Ad 135232", text(banner, R.id.ad_title));
        assertEquals("Placement 135232", text(banner, R.id.ad_subtitle));
        assertEquals("Open", text(banner, R.id.ad_download));
        assertEquals(View.GONE, banner.findViewById(R.id.ad_rating).getVisibility());
        assertEquals(View.GONE, banner.findViewById(R.id.ad_cover).getVisibility());
        assertEquals(View.GONE, banner.findViewById(R.id.ad_media).getVisibility());
        // Destroyed before the next case, so this banner adds nothing to heard afterwards.
        banner.destroy();

        // A source of type 0 (with the app it needs installed) shows its media and ad choices in the MediaView.
        PackageInfo needed = new PackageInfo();
        needed.packageName = "com.facebook.katana";
        // The package is installed in the shadow package manager before the banner that needs it
        // is built.
        shadowOf(activity.getPackageManager()).installPackage(needed);
        // The returned list is edited in place, and the next banner is expected to use it, so only
        // the new type 0 source remains for this placement.
        List<AdSource> sources = AdManager.getInstance().getAdSources("native_boost_success");
        sources.clear();
        sources.add(new AdSource("Facebook", 0, "fb-boost", 0, 0));
        heard.clear();
        banner = show(activity, "native_boost_success");
        assertEquals(Arrays.asList("loaded"), heard);
        assertEquals("Ad fb-boost", text(banner, R.id.ad_title));
        ViewGroup media = (ViewGroup) banner.findViewById(R.id.ad_media);
        assertEquals(View.VISIBLE, media.getVisibility());
        // Exactly two children, in order: the media view, then the ad choices view.
        assertEquals(2, media.getChildCount());
        assertTrue(media.getChildAt(0) instanceof com.facebook.ads.MediaView);
        assertTrue(media.getChildAt(1) instanceof com.facebook.ads.AdChoicesView);

        // An unknown placement reports a failure and stays hidden.
        heard.clear();
        // No ad unit exists for this id, so only "failed" may be heard.
        banner = show(activity, "no_such_unit");
        assertEquals(Arrays.asList("failed"), heard);
        assertEquals(View.GONE, banner.getChildAt(0).getVisibility());
    }
}
