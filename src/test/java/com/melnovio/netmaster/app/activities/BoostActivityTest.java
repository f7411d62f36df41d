/*
 * Installs fake apps whose per-UID traffic counters come from a TrafficStats shadow backed by the
 * static received map. It then resets AppTrafficHelper's cached app list and counters, and drives
 * BoostActivity or FastBoostActivity by pumping the main looper. The tests check row order,
 * checkbox toggling, which packages the shadow ActivityManager saw killed, and the result views.
 * install must run before forgetLoads and before the activity starts, so that the next load reads
 * the new packages; setUp clears the map so each test starts with no UIDs reporting traffic.
 */
package com.melnovio.netmaster.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.net.TrafficStats;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.util.AppTrafficHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
// A phone screen, tall enough for the three rows.
@Config(qualifiers = "w360dp-h640dp", shadows = BoostActivityTest.ShadowUidTrafficStats.class)
public class BoostActivityTest {

    /** uid -> received bytes since boot (sent bytes are half as many). */
    private static final Map<Integer, Long> received = new HashMap<>();

    /**
     * Replaces only the per-UID counters; a UID not in received reports UNSUPPORTED. An app's
     * total is received plus half of it, so 6000 received gives 9000 bytes and 400 gives 600,
     * which fixes the row order asserted below.
     */
    @Implements(TrafficStats.class)
    public static class ShadowUidTrafficStats extends ShadowTrafficStats {
        @Implementation
        protected static long getUidRxBytes(int uid) {
            return received.containsKey(uid) ? received.get(uid) : TrafficStats.UNSUPPORTED;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return received.containsKey(uid) ? received.get(uid) / 2 : TrafficStats.UNSUPPORTED;
        }
    }

    private Application context;

    /** Installs an app whose UID has received the given bytes since boot. */
    private void install(String packageName, int uid, long receivedBytes) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The label is what follows the 12-character "com.example." prefix, for example "news";
        // the rows' app_info text still shows the full package name, as asserted below.
        info.applicationInfo.nonLocalizedLabel = packageName.substring(12);
        info.applicationInfo.uid = uid;
        shadowOf(context.getPackageManager()).installPackage(info);
        // The shadow reads this map at query time, so the bytes only have to be in place before
        // the helper loads.
        received.put(uid, receivedBytes);
    }

    /**
     * Drops the helper's cached app list and previous counters. BaseApplication's preload may still
     * be reading the list in the background: the helper's lock makes this wait for it.
     */
    private static void forgetLoads() {
        synchronized (AppTrafficHelper.class) {
            // A null list makes the next load rebuild it from the package manager, and an empty
            // counter map leaves no earlier readings to compare against.
            ReflectionHelpers.setStaticField(AppTrafficHelper.class, "appList", null);
            ReflectionHelpers.setStaticField(AppTrafficHelper.class, "lastTraffic", new HashMap<String, Long>());
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Without this, UIDs installed by an earlier test would still report traffic.
        received.clear();
    }

    /**
     * Runs the main looper 100 ms at a time until done, with 20 ms of real time between steps for
     * the helper's thread and for BoostActivity's 3 s minimum, which it takes from the wall clock.
     */
    private static void runUntil(Callable<Boolean> done) throws Exception {
        // At most 400 steps: 40 s of looper time and about 8 s of real sleep. The assertion after
        // the loop fails the test if done never turns true.
        for (int i = 0; i < 400 && !done.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private String killed() {
        // The shadow ActivityManager records the most recent package passed to it for killing, and
        // null if none was.
        return shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
    }

    @Test
    public void boostKillsTheCheckedAppsAndShowsTheBoostedResult() throws Exception {
        install("com.example.news", 10005, 400L);
        install("com.example.maps", 10001, 2000L);
        install("com.example.chat", 10002, 6000L);
        forgetLoads();
        // setup() runs create, start and resume, so the helper's load is already under way when
        // the list is fetched.
        ActivityController<BoostActivity> controller = Robolectric.buildActivity(BoostActivity.class).setup();
        final BoostActivity activity = controller.get();
        final ListView list = (ListView) activity.findViewById(R.id.boost_list);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Rows appear only after the helper's thread has delivered the app list to the
                // main looper.
                return list.getChildCount() == 3;
            }
        });
        // The title begins with the app count, so three installed apps give a title starting "3 ".
        assertTrue(((TextView) activity.findViewById(R.id.list_title)).getText().toString().startsWith("3 "));

        // Rows run largest usage first: chat 9000, maps 3000, news 600 bytes. The user unchecks news.
        View news = list.getChildAt(2);
        assertEquals("com.example.news", ((TextView) news.findViewById(R.id.app_info)).getText());
        // A click toggles the row, so news goes from checked to unchecked.
        list.performItemClick(news, 2, 2);
        // The checkbox is found by its tag string, and its selected state is the checked state.
        View check = news.findViewWithTag(activity.getString(R.string.wfsdk_net_speed_checkbox));
        assertFalse(check.isSelected());
        assertTrue(activity.findViewById(R.id.boost_btn).isEnabled());
        // With nothing checked the boost button is off, until an app is checked again.
        for (int round = 0; round < 2; round++) {
            // Round 0 unchecks chat and maps, leaving nothing checked, so the button is off. Round
            // 1 checks them again, so the assertion expects true only when round is 1.
            list.performItemClick(list.getChildAt(0), 0, 0);
            list.performItemClick(list.getChildAt(1), 1, 1);
            assertEquals(round == 1, activity.findViewById(R.id.boost_btn).isEnabled());
        }

        activity.findViewById(R.id.boost_btn).performClick();
        // chat then maps were killed, news was not: 12000 of the 12600 bytes.
        assertEquals("com.example.maps", killed());
        final TextView rate = (TextView) activity.findViewById(R.id.boost_rate);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // 12000 freed of 12600 bytes is 95.2 percent, shown rounded down to "95%".
                return rate.getText().toString().equals("95%");
            }
        });
        assertEquals(activity.getString(R.string.wfsdk_boost_res_text_boosted),
                ((TextView) activity.findViewById(R.id.boost_text)).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_container).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void noAppUsedTrafficShowsTheNothingToBoostResult() throws Exception {
        // Zero received bytes means zero sent bytes too, so the only app has no usage to free.
        install("com.example.idle", 10003, 0L);
        forgetLoads();
        final BoostActivity activity = Robolectric.buildActivity(BoostActivity.class).setup().get();
        final TextView text = (TextView) activity.findViewById(R.id.boost_text);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.ad_container).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(activity.getString(R.string.wfsdk_boost_perfect), text.getText());
        assertEquals("", ((TextView) activity.findViewById(R.id.boost_rate)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.boost_list_layout).getVisibility());
        // null means no package was killed at all.
        assertNull(killed());
    }

    private Intent boostShortcutIntent() {
        // BaseApplication asked the launcher for the boost shortcut at start.
        for (Intent install : shadowOf(context).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(install.getAction())
                    && context.getString(R.string.shortcut_boost).equals(install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))) {
                // The copy gets the launcher flag added without touching the extra held in the
                // recorded broadcast.
                Intent shortcut = new Intent((Intent) install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
                // As a launcher starts it.
                shortcut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The shortcut must resolve through the package manager to FastBoostActivity, not
                // BoostActivity.
                assertEquals(FastBoostActivity.class.getName(),
                        context.getPackageManager().resolveActivity(shortcut, 0).activityInfo.name);
                return shortcut;
            }
        }
        // Reached only when no recorded broadcast both installs a shortcut and carries the boost
        // shortcut's name.
        throw new AssertionError("no boost shortcut");
    }

    private FastBoostActivity fastBoost(Intent shortcut) throws Exception {
        final FastBoostActivity activity = Robolectric.buildActivity(FastBoostActivity.class, shortcut).setup().get();
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // wfsdk_boost_res becomes visible only once the fast boost has finished and shown
                // its result.
                return activity.findViewById(R.id.wfsdk_boost_res).getVisibility() == View.VISIBLE;
            }
        });
        return activity;
    }

    @Test
    public void fastBoostFromTheShortcutShowsItsResult() throws Exception {
        install("com.example.chat", 10002, 6000L);
        forgetLoads();
        Intent shortcut = boostShortcutIntent();
        // A 96-pixel square icon whose top-left corner is at (100, 300).
        shortcut.setSourceBounds(new Rect(100, 300, 196, 396));
        FastBoostActivity activity = fastBoost(shortcut);
        // chat is the only app with traffic, so all 9000 of 9000 bytes are freed, giving 100%.
        assertEquals("100%", ((TextView) activity.findViewById(R.id.wfsdk_fast_boost_text_2)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wfsdk_fast_boost_bg_2).getVisibility());
        assertEquals("com.example.chat", killed());

        // Again without icon bounds and with no traffic since: the window frame stands in, nothing
        // is freed.
        activity = fastBoost(boostShortcutIntent());
        assertEquals(activity.getString(R.string.wfsdk_boost_perfect),
                ((TextView) activity.findViewById(R.id.wfsdk_fast_boost_text_1)).getText().toString());
        // With nothing freed, the percentage text stays empty and the "perfect" message shows
        // instead.
        assertEquals("", ((TextView) activity.findViewById(R.id.wfsdk_fast_boost_text_2)).getText().toString());
    }
}
