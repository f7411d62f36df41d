/*
 * Tests RatingDialogManager's star dialog on top of WFActivity. A before-hook marks the device
 * admin active, so the only dialog shown is the one under test. The rate helper sets the stars,
 * presses "rate us", idles the main looper and checks the last analytics hit, then returns
 * whatever activity that press started. The tests cover a dialog armed through CommonUtils that
 * shows only once, a low rating that starts nothing, and a web fallback once the shadow resolves
 * intents only against registered activities.
 */
package com.melnovio.netmaster.app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.RatingBar;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.app.activities.WFActivity;
import com.melnovio.netmaster.app.service.deviceAdminReceiver;
import com.melnovio.netmaster.util.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RatingDialogManagerTest {
    /**
     * Shared by the before-hook and the rate helper, so the admin setup and the started-activity
     * checks use the same application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void deviceAdminGranted() {
        // Otherwise WFActivity asks for device admin in a dialog of its own.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, deviceAdminReceiver.class));
    }

    /** Rates with stars and presses "rate us"; returns the activity started then, if any. */
    private Intent rate(Dialog dialog, int stars) {
        assertTrue(dialog.isShowing());
        // Clears earlier starts, so a null return means this press started nothing.
        shadowOf(app).clearNextStartedActivities();
        ((RatingBar) dialog.findViewById(R.id.rating)).setRating(stars);
        dialog.findViewById(R.id.rateus).performClick();
        // The click's work is posted; idling runs it before the dialog and the analytics hit are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        List<Map<String, String>> hits = AnalyticsManager.getInstance().getTracker().getHits();
        // For example, 5 stars must leave a last hit with category "RateUs" and value "5".
        assertEquals("RateUs " + stars, hits.get(hits.size() - 1).get("category") + " " + hits.get(hits.size() - 1).get("value"));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void ratingDialogShowsOnceAndOpensStore() {
        // Arms the dialog before setup, so WFActivity shows it on its first launch.
        CommonUtils.armRateDialog();
        ActivityController<WFActivity> main = Robolectric.buildActivity(WFActivity.class).setup();

        Intent store = rate(ShadowDialog.getLatestDialog(), 5);
        assertEquals("market://details?id=com.melnovio.netmaster", store.getDataString());
        // Pausing and resuming shows nothing new: the shown-dialog count stays at one.
        main.pause().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void lowRatingOpensNothingAndNoStoreAppFallsBackToTheWeb() {
        ActivityController<WFActivity> main = Robolectric.buildActivity(WFActivity.class).setup();
        // Without arming, setup shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // The true argument shows the dialog even though it was not armed.
        RatingDialogManager.getInstance().showRatingDialog(main.get(), true);
        // Three stars close the dialog without opening the store.
        assertNull(rate(ShadowDialog.getLatestDialog(), 3));

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // From here, startActivity only succeeds for intents that some registered activity
        // resolves; only the http filter added here does.
        shadowOf(app).checkActivities(true);
        RatingDialogManager.getInstance().showRatingDialog(main.get(), true);
        // The market URI used in the first test no longer resolves, so the same store page is
        // opened over http instead.
        assertEquals("http://play.google.com/store/apps/details?id=com.melnovio.netmaster",
                rate(ShadowDialog.getLatestDialog(), 5).getDataString());
    }
}
