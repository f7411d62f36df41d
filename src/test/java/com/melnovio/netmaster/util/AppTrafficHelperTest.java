package com.melnovio.netmaster.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;

import com.melnovio.netmaster.app.model.AppEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTrafficHelperTest.ShadowUidTrafficStats.class)
public class AppTrafficHelperTest {

    /** uid -> received bytes since boot (sent bytes are half as many). */
    public static final Map<Integer, Long> received = new HashMap<>();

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

    @Before
    public void setUp() {
        received.clear();
        context = RuntimeEnvironment.getApplication();
        install(context, "com.example.maps", 10001, 2000L);
        install(context, "com.example.chat", 10002, 6000L);
        install(context, "com.example.chat.plugin", 10002, 6000L);
        install(context, "com.example.idle", 10003, 0L);
        install(context, "com.example.legacy", 10004, null);
        received.put(context.getApplicationInfo().uid, 9000L);
        forgetLoads();
    }

    /** Installs an app whose UID has received the given bytes since boot (null: no counters). */
    public static void install(Application context, String packageName, int uid, Long receivedBytes) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName.substring(12);
        info.applicationInfo.uid = uid;
        shadowOf(context.getPackageManager()).installPackage(info);
        if (receivedBytes != null) {
            received.put(uid, receivedBytes);
        }
    }

    /**
     * Drops the cached app list and the previous counters. BaseApplication's preload may still be
     * reading the list in the background: the helper's lock makes this wait for it.
     */
    public static void forgetLoads() {
        synchronized (AppTrafficHelper.class) {
            ReflectionHelpers.setStaticField(AppTrafficHelper.class, "appList", null);
            ReflectionHelpers.setStaticField(AppTrafficHelper.class, "lastTraffic", new HashMap<String, Long>());
        }
    }

    private List<AppEntry> load() throws InterruptedException {
        final List<AppEntry> loaded = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        AppTrafficHelper.loadTrafficDelta(context, new AppTrafficHelper.Callback() {
            @Override
            public void onAppsLoaded(List<AppEntry> apps) {
                loaded.addAll(apps);
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return loaded;
    }

    @Test
    public void appsWithTrafficSinceTheLastLoadAreListedLargestFirst() throws Exception {
        AppTrafficHelper.preloadAppList(context);
        // Not this app, not an app without traffic or counters, one entry for a shared UID.
        List<AppEntry> apps = AppTrafficHelper.sortByTraffic(load());
        assertEquals(2, apps.size());
        assertEquals("com.example.chat", apps.get(0).getPackageName());
        assertEquals(9000, apps.get(0).getUsage());
        assertEquals("chat", apps.get(0).getLabel());
        assertEquals("com.example.maps", apps.get(1).getPackageName());
        assertEquals(3000, apps.get(1).getUsage());
        assertEquals(12000, AppTrafficHelper.getTotalTraffic());

        // Nothing used since: nothing to boost.
        assertTrue(load().isEmpty());
        assertEquals(0, AppTrafficHelper.getTotalTraffic());
        assertEquals(0, AppTrafficHelper.killBackgroundApps(context, new ArrayList<AppEntry>()));

        // Only the growth since the last load counts.
        received.put(10001, 2400L);
        apps = load();
        assertEquals(1, apps.size());
        assertEquals(600, apps.get(0).getUsage());
        assertEquals(3600, apps.get(0).getTraffic());
    }

    @Test
    public void killingReachesOnlyTheCheckedAppsAndReturnsTheirShare() throws Exception {
        List<AppEntry> apps = AppTrafficHelper.sortByTraffic(load());
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        apps.get(0).setChecked(false);
        apps.get(1).setChecked(false);
        assertEquals(0, AppTrafficHelper.killBackgroundApps(context, apps));
        assertNull(shadowOf(activityManager).getBackgroundPackage());

        apps.get(1).setChecked(true);
        assertEquals(3000 * 100 / 12000, AppTrafficHelper.killBackgroundApps(context, apps));
        assertEquals("com.example.maps", shadowOf(activityManager).getBackgroundPackage());
    }
}
