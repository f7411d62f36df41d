package com.melnovio.netmaster.app.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TrafficManagerTest.ShadowStatsManager.class, TrafficManagerTest.ShadowStats.class})
public class TrafficManagerTest {

    /** Per network type: uid -> bytes the device's statistics service reports. */
    static final Map<Integer, Map<Integer, Long>> usage = new HashMap<>();

    @Implements(NetworkStatsManager.class)
    public static class ShadowStatsManager {
        @Implementation
        protected NetworkStats querySummary(int networkType, String subscriberId, long start, long end) {
            NetworkStats stats = Shadow.newInstanceOf(NetworkStats.class);
            Map<Integer, Long> bytes = usage.get(networkType);
            ((ShadowStats) Shadow.extract(stats)).uids = bytes == null ? new HashMap<Integer, Long>() : bytes;
            return stats;
        }
    }

    @Implements(NetworkStats.class)
    public static class ShadowStats {
        Map<Integer, Long> uids;
        int next;

        @Implementation
        protected boolean hasNextBucket() {
            return next < uids.size();
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket bucket) {
            Map.Entry<Integer, Long> entry = new ArrayList<>(uids.entrySet()).get(next++);
            ReflectionHelpers.setField(bucket, "mUid", entry.getKey());
            ReflectionHelpers.setField(bucket, "mRxBytes", entry.getValue());
            ReflectionHelpers.setField(bucket, "mTxBytes", 0L);
            return true;
        }

        @Implementation
        protected void close() {
        }
    }

    private Application context;
    private TrafficManager manager;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(TrafficManager.class, "instance", null);
        usage.clear();
        context = RuntimeEnvironment.getApplication();
        manager = TrafficManager.getInstance(context);
        provideStats(context);
        setUsageAccess(context, AppOpsManager.MODE_IGNORED);
    }

    /** Robolectric publishes no statistics service; a manager answered by ShadowStatsManager. */
    static void provideStats(Application context) {
        ((ShadowContextImpl) Shadow.extract(context.getBaseContext())).setSystemService(Context.NETWORK_STATS_SERVICE,
                ReflectionHelpers.callConstructor(NetworkStatsManager.class, ClassParameter.from(Context.class, context),
                        ClassParameter.from(INetworkStatsService.class, null)));
    }

    static void install(Context context, String packageName, String label, int uid, Drawable icon) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).setPackagesForUid(uid, packageName);
        shadowOf(context.getPackageManager()).setApplicationIcon(packageName, icon);
    }

    static void use(int networkType, int uid, long bytes) {
        if (!usage.containsKey(networkType)) {
            usage.put(networkType, new HashMap<Integer, Long>());
        }
        usage.get(networkType).put(uid, bytes);
    }

    static void setUsageAccess(Context context, int mode) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    private long[] queryTraffic() throws InterruptedException {
        final long[] result = new long[2];
        final CountDownLatch done = new CountDownLatch(1);
        manager.queryTraffic(new TrafficManager.TrafficCallback() {
            @Override
            public void onResult(long totalBytes, long mobileBytes) {
                result[0] = totalBytes;
                result[1] = mobileBytes;
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void todaysUsageComesFromStoredSnapshotsAcrossAReboot() throws Exception {
        long dayStart = Long.parseLong(TrafficDatabase.getDayRange(new Date())[0]);
        long oldBoot = dayStart - 3600 * 1000;
        // Before midnight: the baseline. After midnight, same boot: 2000 total, 500 mobile more.
        manager.saveSnapshot(new TrafficSnapshot(0, "CONNECTED", 600, 400, 60, 40, oldBoot, dayStart - 600 * 1000));
        manager.saveSnapshot(new TrafficSnapshot(0, "CONNECTED", 1800, 1200, 400, 200, oldBoot, dayStart + 1));
        // Then a reboot: the counters start again from 0.
        ShadowTrafficStats.setTotalRxBytes(300);
        ShadowTrafficStats.setTotalTxBytes(200);
        ShadowTrafficStats.setMobileRxBytes(30);
        ShadowTrafficStats.setMobileTxBytes(20);

        long[] today = queryTraffic();
        assertEquals(2000 + 500, today[0]);
        assertEquals(500 + 50, today[1]);
        assertEquals(System.currentTimeMillis() - SystemClock.elapsedRealtime(), manager.takeSnapshot().getBootTime(), 1000);

        // Without a reading before midnight, a boot of today counts from 0.
        ReflectionHelpers.setStaticField(TrafficManager.class, "instance", null);
        context.deleteDatabase("traffic.db");
        manager = TrafficManager.getInstance(context);
        assertEquals(500, queryTraffic()[0]);
    }

    @Test
    public void countStateFollowsTheMobileNetworkAndUpdateStoresASnapshot() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
        assertTrue(manager.isCounting());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        assertFalse(manager.isCounting());

        assertFalse(manager.isMonitoring());
        manager.setCountState(TrafficManager.TrafficCountState.START_COUNT);
        assertTrue(manager.isMonitoring());
        manager.setCountState(TrafficManager.TrafficCountState.UPDATE);
        assertTrue(manager.isMonitoring());
        assertEquals(1, new TrafficDatabase(context).getTotalRecords().size());
        manager.setCountState(TrafficManager.TrafficCountState.END_COUNT);
        assertFalse(manager.isMonitoring());
    }

    @Test
    public void dailyPerAppTrafficIsListedStoredAndReported() {
        Drawable mapsIcon = new ColorDrawable(0xff00ff00);
        install(context, "com.example.maps", "Maps", 10001, mapsIcon);
        install(context, "com.example.chat", "Chat", 10002, new ColorDrawable(0xff0000ff));
        install(context, "com.example.idle", "Idle", 10003, new ColorDrawable(0xffff0000));
        use(ConnectivityManager.TYPE_WIFI, 10001, 3000);
        use(ConnectivityManager.TYPE_MOBILE, 10001, 2000);
        use(ConnectivityManager.TYPE_MOBILE, 10002, 1000);
        use(ConnectivityManager.TYPE_MOBILE, 10003, 0);

        // No usage access: no per-app figures.
        assertTrue(manager.getDailyTraffic(new Date()).isEmpty());

        setUsageAccess(context, AppOpsManager.MODE_ALLOWED);
        List<AppTraffic> today = manager.getDailyTraffic(new Date());
        assertEquals(2, today.size());
        assertEquals("Maps", today.get(0).getInfo());
        assertEquals(5000, today.get(0).getBytes());
        assertEquals(mapsIcon, today.get(0).getIcon());
        assertEquals("Chat", today.get(1).getInfo());
        assertEquals(6000, TrafficManager.sumBytes(today));
        assertEquals(6000, TrafficManager.sumUsage(today));
        assertEquals(6000, TrafficManager.getTotalTraffic(today));

        // The day-end report stores the day and hands usage and top icons to the listener.
        final Object[] report = new Object[2];
        manager.setTrafficListener(new TrafficListener() {
            @Override
            public void onDailyReport(long usage, Drawable[] icons) {
                report[0] = usage;
                report[1] = icons;
            }
        });
        manager.updateDailyTraffic();
        assertEquals(6000L, report[0]);
        Drawable[] icons = (Drawable[]) report[1];
        assertEquals(3, icons.length);
        assertEquals(mapsIcon, icons[0]);
        assertNotNull(icons[1]);
        assertNull(icons[2]);
        manager.release();
        report[0] = null;
        manager.updateDailyTraffic();
        assertNull(report[0]);

        // An earlier day is read back from the database; today stays first among the dates.
        Date yesterday = new Date(System.currentTimeMillis() - 24 * 3600 * 1000);
        AppTraffic gone = new AppTraffic("com.example.removed");
        gone.setBytes(700);
        new TrafficDatabase(context).saveDailyTraffic(Arrays.asList(gone), yesterday);
        List<Date> dates = manager.getDates();
        assertEquals(2, dates.size());
        assertEquals(Long.parseLong(TrafficDatabase.getDayRange(new Date())[0]), dates.get(0).getTime());
        List<AppTraffic> earlier = manager.getTraffic(dates.get(1));
        assertEquals(1, earlier.size());
        assertEquals("com.example.removed", earlier.get(0).getInfo());
        assertEquals(700, TrafficManager.sumUsage(earlier));

        // The usage window: mobile bytes per app since a snapshot, largest first.
        List<AppTraffic> snapshot = manager.takeAppSnapshot();
        use(ConnectivityManager.TYPE_MOBILE, 10002, 1500);
        use(ConnectivityManager.TYPE_MOBILE, 10003, 100);
        List<AppTraffic> since = manager.getUsageSince(snapshot);
        assertEquals("com.example.chat", since.get(0).getPackageName());
        assertEquals(500, since.get(0).getTotalBytes());
        assertEquals(100, since.get(1).getTotalBytes());
        assertEquals(0, since.get(2).getTotalBytes());
    }

    @Test
    public void permissionChecksAndRequests() {
        assertFalse(TrafficManager.hasRuntimePermission(context));
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(TrafficManager.hasRuntimePermission(context));
        assertFalse(TrafficManager.hasUsageAccess(context));
        setUsageAccess(context, AppOpsManager.MODE_ALLOWED);
        assertTrue(TrafficManager.hasUsageAccess(context));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "tool").commitNow();
        TrafficManager.requestRuntimePermission(fragment);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(11, request.requestCode & 0xffff);
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);

        TrafficManager.requestUsageAccess(activity);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
