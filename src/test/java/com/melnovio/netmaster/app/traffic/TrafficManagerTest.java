/*
 * Checks that TrafficManager reports today's total and mobile byte counts from stored snapshots,
 * even after the device counters restart. Robolectric shadows stand in for the platform statistics
 * classes. Values recorded by use() go into the static usage map, and ShadowStatsManager hands
 * each queried NetworkStats a ShadowStats that walks that map as one bucket per uid. setUp drops
 * the TrafficManager singleton so each test builds a manager against the current application.
 * queryTraffic blocks on a latch until the asynchronous callback has delivered its two numbers.
 * usage is static, so entries written by one test stay visible to later tests in the same JVM.
 */
package com.melnovio.netmaster.app.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.INetworkStatsService;
import android.os.Process;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Both shadows apply to every test in this class, so any NetworkStatsManager query made by the
 * code under test is answered from usage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TrafficManagerTest.ShadowStatsManager.class, TrafficManagerTest.ShadowStats.class})
public class TrafficManagerTest {

    /** Per network type: uid -> bytes the device's statistics service reports. */
    static final Map<Integer, Map<Integer, Long>> usage = new HashMap<>();

    // Ignores the subscriber id and the time range and answers only by network type; a type with
    // nothing recorded gets an empty map, so iteration ends at once.
    @Implements(NetworkStatsManager.class)
    public static class ShadowStatsManager {
        @Implementation
        protected NetworkStats querySummary(int networkType, String subscriberId, long start, long end) {
            // newInstanceOf builds the NetworkStats without its real constructor, and extract
            // returns the ShadowStats attached to it through the @Config list.
            NetworkStats stats = Shadow.newInstanceOf(NetworkStats.class);
            Map<Integer, Long> bytes = usage.get(networkType);
            ((ShadowStats) Shadow.extract(stats)).uids = bytes == null ? new HashMap<Integer, Long>() : bytes;
            return stats;
        }
    }

    // Iterates uids with next as a cursor, one bucket per entry.
    @Implements(NetworkStats.class)
    public static class ShadowStats {
        Map<Integer, Long> uids;
        int next;

        @Implementation
        protected boolean hasNextBucket() {
            // With an empty map this is false on the first call, so the caller sees no buckets at
            // all.
            return next < uids.size();
        }

        @Implementation
        protected boolean getNextBucket(NetworkStats.Bucket bucket) {
            // The entries are copied into a new list on every call and indexed by next, so the
            // n-th bucket is the n-th entry in HashMap order, which stays the same while the map
            // is unchanged.
            Map.Entry<Integer, Long> entry = new ArrayList<>(uids.entrySet()).get(next++);
            // Bucket offers no public setters, so its fields are written by reflection; everything
            // is reported as received with zero sent, so each uid's total equals the value passed
            // to use().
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
        // Without this reset getInstance would return the manager built for an earlier test's
        // application and database.
        ReflectionHelpers.setStaticField(TrafficManager.class, "instance", null);
        context = RuntimeEnvironment.getApplication();
        manager = TrafficManager.getInstance(context);
    }

    /** Robolectric publishes no statistics service; a manager answered by ShadowStatsManager. */
    static void provideStats(Application context) {
        ((ShadowContextImpl) Shadow.extract(context.getBaseContext())).setSystemService(Context.NETWORK_STATS_SERVICE,
                ReflectionHelpers.callConstructor(NetworkStatsManager.class, ClassParameter.from(Context.class, context),
                        ClassParameter.from(INetworkStatsService.class, null)));
    }

    // Registers a package with the shadow PackageManager so lookups by package name or by uid
    // resolve to this label and icon.
    static void install(Context context, String packageName, String label, int uid, Drawable icon) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        shadowOf(context.getPackageManager()).installPackage(info);
        // Maps the uid back to the package, so getPackagesForUid(uid) returns it.
        shadowOf(context.getPackageManager()).setPackagesForUid(uid, packageName);
        shadowOf(context.getPackageManager()).setApplicationIcon(packageName, icon);
    }

    // A second call for the same network type and uid replaces the earlier byte count rather than
    // adding to it.
    static void use(int networkType, int uid, long bytes) {
        if (!usage.containsKey(networkType)) {
            usage.put(networkType, new HashMap<Integer, Long>());
        }
        usage.get(networkType).put(uid, bytes);
    }

    // Sets the usage-stats app-op for this app's own uid and package, for example to allowed or
    // ignored.
    static void setUsageAccess(Context context, int mode) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    // Turns the asynchronous callback into a blocking call: result[0] is the total, result[1] the
    // mobile bytes.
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
        // Fails the test if no callback arrives within 5 seconds, instead of hanging.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void todaysUsageComesFromStoredSnapshotsAcrossAReboot() throws Exception {
        // dayStart is today's midnight in milliseconds, the first value of getDayRange; oldBoot
        // lies one hour before it.
        long dayStart = Long.parseLong(TrafficDatabase.getDayRange(new Date())[0]);
        long oldBoot = dayStart - 3600 * 1000;
        // Before midnight: the baseline. After midnight, same boot: 2000 total, 500 mobile more.
        manager.saveSnapshot(new TrafficSnapshot(0, "CONNECTED", 600, 400, 60, 40, oldBoot, dayStart - 600 * 1000));
        // Traced: totals go from 600+400=1000 to 1800+1200=3000, and mobile from 60+40=100 to
        // 400+200=600, so this boot's part of today is 2000 and 500.
        manager.saveSnapshot(new TrafficSnapshot(0, "CONNECTED", 1800, 1200, 400, 200, oldBoot, dayStart + 1));
        // Then a reboot: the counters start again from 0.
        ShadowTrafficStats.setTotalRxBytes(300);
        ShadowTrafficStats.setTotalTxBytes(200);
        ShadowTrafficStats.setMobileRxBytes(30);
        // After the reboot the counters read 300+200=500 in total and 30+20=50 on mobile, all of
        // it today.
        ShadowTrafficStats.setMobileTxBytes(20);

        long[] today = queryTraffic();
        // 2500 is the 2000 counted before the reboot plus the 500 on the new counters.
        assertEquals(2000 + 500, today[0]);
        // 550 is the same sum for mobile: 500 plus 50.
        assertEquals(500 + 50, today[1]);
        // The snapshot's boot time must be wall-clock time minus elapsed realtime, within one
        // second.
        assertEquals(System.currentTimeMillis() - SystemClock.elapsedRealtime(), manager.takeSnapshot().getBootTime(), 1000);

        // Without a reading before midnight, a boot of today counts from 0.
        ReflectionHelpers.setStaticField(TrafficManager.class, "instance", null);
        // Deleting the database removes both snapshots, so no baseline from before midnight
        // remains.
        context.deleteDatabase("traffic.db");
        manager = TrafficManager.getInstance(context);
        // Only the live counters count now: 300+200=500.
        assertEquals(500, queryTraffic()[0]);
    }
}
