/*
 * Measures data usage per day, for the whole device and per app, through one lazily created
 * singleton bound to the application context. Device totals come from queryTraffic, which runs on
 * a single worker thread and chains stored counter snapshots with a fresh one. Per-app figures are
 * summed from network statistics buckets keyed by package and stored by recordDailyTraffic, which
 * both uploadDailyTraffic and updateDailyTraffic call. Two alarms are scheduled: one for 23:50
 * when the instance is created, and one for 21:00 while a listener is set. Every database call is
 * wrapped in synchronized(database), since the worker thread and callers' threads share it.
 */
package com.melnovio.netmaster.app.traffic;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Traffic statistics. The device counters (TrafficStats, counted from boot) are stored as snapshots
 * in TrafficDatabase and give today's total and mobile usage. Per-app traffic comes from
 * NetworkStatsManager, which needs usage access (and the phone permission for the mobile
 * subscriber); the days that have passed are read back from the database.
 */
public class TrafficManager {

    /**
     * Only isMonitoring reads the state back, and anything but END_COUNT counts as monitoring.
     */
    public enum TrafficCountState {
        START_COUNT, END_COUNT, UPDATE
    }

    /**
     * Both values are byte counts for today, and the total includes the mobile bytes.
     */
    public interface TrafficCallback {
        void onResult(long totalBytes, long mobileBytes);
    }

    private static final int PERMISSION_REQUEST_CODE = 11;
    /**
     * Two readings whose boot times differ by more than this belong to different boots.
     */
    private static final long BOOT_TIME_TOLERANCE = 60 * 1000;

    private static TrafficManager instance;

    private Context context;
    private TrafficDatabase database;
    /**
     * A single thread, so queued queryTraffic runs never overlap each other.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private TrafficListener trafficListener;
    /**
     * Starts at END_COUNT, so isMonitoring is false until setCountState is called.
     */
    private TrafficCountState countState = TrafficCountState.END_COUNT;

    public static synchronized TrafficManager getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton holds no activity.
            instance = new TrafficManager(context.getApplicationContext());
        }
        return instance;
    }

    private TrafficManager(Context context) {
        this.context = context;
        database = new TrafficDatabase(context);
        // Scheduled once per process, when the singleton is first created.
        TrafficBroadCastReceiver.scheduleAlarm(context, "network.master.booster.vpn.share.wifi.key.end_day_count", nextTime(23, 50));
    }

    /**
     * The next time the clock shows hour:minute, today or tomorrow.
     */
    private static long nextTime(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time equal to now counts as passed. Example: at 23:55 a request for 23:50 gives 23:50
        // tomorrow, while at 23:40 it gives 23:50 today.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Runs the task on the manager's single worker thread, one task after another.
     */
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public void runAsync(Runnable runnable) {
        execute(runnable);
    }

    /**
     * The dates that have stored traffic, newest first, with today always first.
     */
    public List<Date> getDates() {
        List<Date> dates;
        synchronized (database) {
            // The stored list must be mutable, since today may be inserted into it below.
            dates = database.getRecordedDates();
        }
        Date today = new Date(startOfDay(new Date()));
        // contains uses Date.equals, an exact millisecond match, so today is added unless the
        // stored list holds that same day-start instant.
        if (!dates.contains(today)) {
            dates.add(0, today);
        }
        return dates;
    }

    /**
     * Per-app traffic of the day, largest first, with icon and label. Today is counted now, other
     * days are read from the database.
     */
    public List<AppTraffic> getDailyTraffic(Date date) {
        List<AppTraffic> apps;
        // Dates are compared by their day start, so any time of today counts as today.
        if (startOfDay(date) == startOfDay(new Date())) {
            apps = queryTodayTraffic();
        } else {
            synchronized (database) {
                apps = database.getDailyTraffic(date);
            }
        }
        for (AppTraffic app : apps) {
            // Loads the icon and label for every app in the list, one PackageManager lookup each.
            fillAppInfo(app);
        }
        return apps;
    }

    public List<AppTraffic> getTraffic(Date date) {
        return getDailyTraffic(date);
    }

    public static long sumBytes(List<AppTraffic> apps) {
        // An empty list sums to 0.
        long sum = 0;
        for (AppTraffic app : apps) {
            sum += app.getBytes();
        }
        return sum;
    }

    public static long sumUsage(List<AppTraffic> apps) {
        return sumBytes(apps);
    }

    public static long getTotalTraffic(List<AppTraffic> apps) {
        return sumBytes(apps);
    }

    /**
     * Hands today's total and mobile bytes to the callback, from the worker thread. They are the
     * increases between the stored snapshots and the current counters since the last snapshot
     * before midnight; after a reboot the counters start again from 0.
     */
    public void queryTraffic(final TrafficCallback callback) {
        execute(new Runnable() {
            @Override
            public void run() {
                long dayStart = startOfDay(new Date());
                List<TrafficSnapshot> records;
                synchronized (database) {
                    records = database.getTotalRecords();
                }
                // A fresh snapshot is appended so the counters since the last stored one are
                // included; sorting puts it last unless a stored timestamp is later.
                records.add(getSnapshot());
                Collections.sort(records, new Comparator<TrafficSnapshot>() {
                    @Override
                    public int compare(TrafficSnapshot a, TrafficSnapshot b) {
                        return Long.compare(a.getTimeStamp(), b.getTimeStamp());
                    }
                });

                long total = 0;
                long mobile = 0;
                TrafficSnapshot previous = null;
                for (TrafficSnapshot snapshot : records) {
                    // Snapshots before midnight are skipped but still become previous, so the
                    // first reading today is measured from the last one of yesterday.
                    if (snapshot.getTimeStamp() >= dayStart) {
                        if (previous != null) {
                            boolean sameBoot = Math.abs(snapshot.getBootTime() - previous.getBootTime()) <= BOOT_TIME_TOLERANCE;
                            total += increase(totalBytes(previous), totalBytes(snapshot), sameBoot);
                            mobile += increase(mobileBytes(previous), mobileBytes(snapshot), sameBoot);
                        } else if (snapshot.getBootTime() >= dayStart) {
                            total += totalBytes(snapshot);
                            mobile += mobileBytes(snapshot);
                        }
                    }
                    previous = snapshot;
                }
                callback.onResult(total, mobile);
            }
        });
    }

    private static long increase(long before, long after, boolean sameBoot) {
        // Counts the difference within one boot; after a reboot, or when a counter went backwards,
        // the whole new value counts. Example: 500 then 700 in the same boot gives 200, while 500
        // then 40 gives 40.
        return sameBoot && after >= before ? after - before : after;
    }

    private static long totalBytes(TrafficSnapshot snapshot) {
        return snapshot.getTotalRxBytes() + snapshot.getTotalTxBytes();
    }

    private static long mobileBytes(TrafficSnapshot snapshot) {
        return snapshot.getMobileRxBytes() + snapshot.getMobileTxBytes();
    }

    /**
     * The device counters now, with the active network.
     */
    public TrafficSnapshot getSnapshot() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        long now = System.currentTimeMillis();
        // Without an active network, the type is -1 and the state DISCONNECTED. Boot time is now
        // minus uptime: at 10:00:00 with one hour of uptime, it is 09:00:00.
        return new TrafficSnapshot(info != null ? info.getType() : -1,
                info != null ? info.getState().name() : NetworkInfo.State.DISCONNECTED.name(),
                TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes(),
                TrafficStats.getMobileRxBytes(), TrafficStats.getMobileTxBytes(),
                now - SystemClock.elapsedRealtime(), now);
    }

    public TrafficSnapshot takeSnapshot() {
        return getSnapshot();
    }

    public void saveSnapshot(TrafficSnapshot snapshot) {
        Logger.logDebug("save snapshot " + snapshot);
        // The database lock keeps this write from overlapping reads on the worker thread.
        synchronized (database) {
            database.insertTotal(snapshot);
        }
    }

    /**
     * Every installed app with its mobile bytes so far, to be compared later by getUsageSince.
     */
    public List<AppTraffic> takeAppSnapshot() {
        Map<String, Long> bytes = new HashMap<>();
        // Start time 0 asks for everything the statistics hold up to now; without usage access,
        // every app gets 0.
        addAppBytes(bytes, ConnectivityManager.TYPE_MOBILE, 0, System.currentTimeMillis());
        List<AppTraffic> apps = new ArrayList<>();
        // Every installed app is listed, even at 0 bytes, so a later comparison has a starting
        // value for each app installed now.
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            AppTraffic app = new AppTraffic(info.packageName);
            Long appBytes = bytes.get(info.packageName);
            app.setBytes(appBytes == null ? 0 : appBytes);
            apps.add(app);
        }
        return apps;
    }

    /**
     * The apps of a new snapshot with the mobile bytes used since the given one in totalBytes,
     * largest first; those that used some get their icon and label.
     */
    public List<AppTraffic> getUsageSince(List<AppTraffic> snapshot) {
        Map<String, Long> before = new HashMap<>();
        for (AppTraffic app : snapshot) {
            before.put(app.getPackageName(), app.getBytes());
        }
        List<AppTraffic> apps = takeAppSnapshot();
        for (AppTraffic app : apps) {
            Long bytesBefore = before.get(app.getPackageName());
            // bytes keeps the new cumulative value and totalBytes the difference; an app missing
            // from the old snapshot counts from 0. Example: 3 MB before and 5 MB now gives 2 MB.
            app.setTotalBytes(app.getBytes() - (bytesBefore == null ? 0 : bytesBefore));
            // Apps with no increase, or a negative one, get no icon or label.
            if (app.getTotalBytes() > 0) {
                fillAppInfo(app);
            }
        }
        Collections.sort(apps, new Comparator<AppTraffic>() {
            @Override
            public int compare(AppTraffic a, AppTraffic b) {
                return Long.compare(b.getTotalBytes(), a.getTotalBytes());
            }
        });
        return apps;
    }

    /**
     * End of the day: stores today's per-app traffic, drops the snapshots of earlier months and
     * reports the day's usage.
     */
    public void uploadDailyTraffic() {
        // Today's traffic is stored before old snapshots are cleared, and the reported label is
        // the formatted sum, such as 1.5 MB.
        List<AppTraffic> apps = recordDailyTraffic();
        synchronized (database) {
            database.clearOldTotalData();
        }
        AnalyticsManager.getInstance().reportDailyTraffic("upload", Formatter.formatFileSize(context, sumBytes(apps)));
    }

    /**
     * Stores today's per-app traffic and hands the day's usage with the top three apps' icons to
     * the listener.
     */
    public void updateDailyTraffic() {
        List<AppTraffic> apps = recordDailyTraffic();
        Drawable[] icons = new Drawable[3];
        // apps is sorted largest first, so these are the top three; only they get icons loaded,
        // and slots past the end of the list stay null.
        for (int i = 0; i < icons.length && i < apps.size(); i++) {
            fillAppInfo(apps.get(i));
            icons[i] = apps.get(i).getIcon();
        }
        // Without a listener the day is still stored; only the report is skipped.
        if (trafficListener != null) {
            trafficListener.onDailyReport(sumBytes(apps), icons);
        }
    }

    private List<AppTraffic> recordDailyTraffic() {
        List<AppTraffic> apps = queryTodayTraffic();
        synchronized (database) {
            // Saved under new Date(), the moment of the call.
            database.saveDailyTraffic(apps, new Date());
        }
        return apps;
    }

    /**
     * True while the active network is the mobile one, whose traffic is counted.
     */
    public boolean isCounting() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // Only a connected mobile network counts; Wi-Fi or no network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * START_COUNT and END_COUNT follow the mobile network coming and going; UPDATE (the screen
     * going off while counting) also stores a snapshot of the counters.
     */
    public void setCountState(TrafficCountState state) {
        Logger.logDebug("count state " + countState + " -> " + state);
        countState = state;
        if (state == TrafficCountState.UPDATE) {
            // The snapshot is taken and stored on the caller's thread, not on the worker.
            saveSnapshot(getSnapshot());
        }
    }

    /**
     * True while mobile traffic is being counted.
     */
    public boolean isMonitoring() {
        // Both START_COUNT and UPDATE count as monitoring.
        return countState != TrafficCountState.END_COUNT;
    }

    /**
     * The listener gets the day's report from the daily notify alarm, which runs while it is set.
     */
    public void setTrafficListener(TrafficListener listener) {
        trafficListener = listener;
        // Each call reschedules the 21:00 alarm, and release cancels it.
        TrafficBroadCastReceiver.scheduleAlarm(context, "network.master.booster.vpn.share.wifi.key.end_day_notify", nextTime(21, 0));
    }

    public void release() {
        trafficListener = null;
        TrafficBroadCastReceiver.cancelAlarm(context, "network.master.booster.vpn.share.wifi.key.end_day_notify");
    }

    /**
     * getSubscriberId needs READ_PHONE_STATE; without it, mobile stats are queried with a null
     * subscriber.
     */
    public static boolean hasRuntimePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The answer comes back in the fragment's onRequestPermissionsResult with request code 11.
     */
    public static void requestRuntimePermission(Fragment fragment) {
        // Requested through the fragment, so the result goes to the fragment rather than its
        // activity.
        fragment.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_CODE);
    }

    /**
     * Usage access (per-app network statistics) exists from Android 6 on, where it is granted in
     * the settings.
     */
    public static boolean hasUsageAccess(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing; only MODE_ALLOWED counts, so
        // MODE_DEFAULT reads as no access.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }

    public static void requestUsageAccess(Activity activity) {
        // Opens the settings page only and nothing comes back, so access has to be checked again
        // with hasUsageAccess afterwards.
        activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    /**
     * Today's bytes per app over Wi-Fi and mobile, apps that used none left out, largest first.
     */
    private List<AppTraffic> queryTodayTraffic() {
        long dayStart = startOfDay(new Date());
        long now = System.currentTimeMillis();
        Map<String, Long> bytes = new HashMap<>();
        // Wi-Fi and mobile bytes add into the same map, so each package gets its combined bytes.
        addAppBytes(bytes, ConnectivityManager.TYPE_WIFI, dayStart, now);
        addAppBytes(bytes, ConnectivityManager.TYPE_MOBILE, dayStart, now);

        List<AppTraffic> apps = new ArrayList<>();
        for (Map.Entry<String, Long> entry : bytes.entrySet()) {
            // Packages with 0 bytes are left out; without usage access the map is empty, and so is
            // the list.
            if (entry.getValue() > 0) {
                AppTraffic app = new AppTraffic(entry.getKey());
                app.setBytes(entry.getValue());
                apps.add(app);
            }
        }
        Collections.sort(apps, new Comparator<AppTraffic>() {
            @Override
            public int compare(AppTraffic a, AppTraffic b) {
                return Long.compare(b.getBytes(), a.getBytes());
            }
        });
        return apps;
    }

    /**
     * Adds the bytes each app (the first package of each UID) sent and received over the network
     * type between start and end. Without usage access nothing is added.
     */
    private void addAppBytes(Map<String, Long> bytes, int networkType, long start, long end) {
        if (!hasUsageAccess(context)) {
            return;
        }
        NetworkStatsManager statsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        PackageManager packageManager = context.getPackageManager();
        try {
            // Mobile queries are scoped to the subscriber, while Wi-Fi passes null.
            NetworkStats stats = statsManager.querySummary(networkType,
                    networkType == ConnectivityManager.TYPE_MOBILE ? getSubscriberId() : null, start, end);
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (stats.hasNextBucket()) {
                stats.getNextBucket(bucket);
                // Apps sharing a UID are all counted under its first package, and UIDs with no
                // package are skipped.
                String[] packages = packageManager.getPackagesForUid(bucket.getUid());
                if (packages != null) {
                    Long before = bytes.get(packages[0]);
                    bytes.put(packages[0], (before == null ? 0 : before) + bucket.getRxBytes() + bucket.getTxBytes());
                }
            }
            stats.close();
        } catch (RemoteException | SecurityException e) {
            Logger.logError("query network stats: " + e.toString());
        }
    }

    /**
     * The mobile subscriber; null (all mobile networks) without the phone permission.
     */
    private String getSubscriberId() {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * An app that cannot be found, for example one uninstalled since, gets the default icon and
     * its package name as label.
     */
    private void fillAppInfo(AppTraffic app) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(app.getPackageName(), 0);
            app.setIcon(packageManager.getApplicationIcon(info));
            app.setLabel(packageManager.getApplicationLabel(info).toString());
        } catch (PackageManager.NameNotFoundException e) {
            app.setIcon(packageManager.getDefaultActivityIcon());
            app.setLabel(app.getPackageName());
        }
    }

    private static long startOfDay(Date date) {
        // Takes the first element of the database's day range, which must be a decimal millisecond
        // string for parseLong to succeed.
        return Long.parseLong(TrafficDatabase.getDayRange(date)[0]);
    }
}
