/*
 * The installed packages are queried once and cached. Each load walks them, samples the per-UID
 * byte counters, diffs each sample against the one stored for the package, and records the sum as
 * totalTraffic. killBackgroundApps measures the checked entries against that sum, so its
 * percentage means something only after a load. getAppList and readTrafficDelta are both static
 * synchronized and share the class lock, so a preload and a load never query the packages twice.
 */
package com.melnovio.netmaster.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import com.melnovio.netmaster.app.model.AppEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-app traffic for the boost screens, read from TrafficStats' per-UID counters against the
 * counters of the previous load, and the killing of the chosen apps' background processes.
 */
public class AppTrafficHelper {

    public interface Callback {
        void onAppsLoaded(List<AppEntry> apps);
    }

    /**
     * Filled on first need and never reassigned, so apps installed later are missing until the
     * process restarts.
     */
    private static List<PackageInfo> appList;
    /**
     * Each app's counter at the previous load. Before the first load an app's usage is all its
     * traffic since boot.
     */
    private static Map<String, Long> lastTraffic = new HashMap<>();
    /**
     * The usage of all apps of the last load, the whole the boost percentages are taken of.
     */
    private static long totalTraffic;

    /**
     * Reads the installed apps in the background so that the first boost need not wait for them.
     */
    public static void preloadAppList(final Context context) {
        // Only warms the cache; the returned list is dropped, and a load that runs meanwhile waits
        // on the class lock and then gets the cached list.
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                getAppList(context);
            }
        });
    }

    /**
     * A lazy load under the class lock: a caller that arrives during a preload waits instead of
     * querying again.
     */
    private static synchronized List<PackageInfo> getAppList(Context context) {
        if (appList == null) {
            appList = InstalledPackageQuery.getInstalledPackages(context, 0);
        }
        return appList;
    }

    /**
     * Hands the apps (this one aside) that used traffic since the last load to the callback, from
     * a background thread, with that usage set, largest first: the order BoostListAdapter shows, so
     * BoostActivity's row positions index this list.
     */
    public static void loadTrafficDelta(final Context context, final Callback callback) {
        ThreadUtil.dispatch(new Runnable() {
            @Override
            public void run() {
                callback.onAppsLoaded(readTrafficDelta(context));
            }
        }, true);
    }

    private static synchronized List<AppEntry> readTrafficDelta(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<AppEntry> apps = new ArrayList<>();
        Set<Integer> uids = new HashSet<>();
        long total = 0;
        for (PackageInfo pack : getAppList(context)) {
            ApplicationInfo info = pack.applicationInfo;
            // Apps sharing a UID share its counters; the first of them stands for all.
            if (info == null || pack.packageName.equals(context.getPackageName()) || !uids.add(info.uid)) {
                continue;
            }
            // Bytes received plus sent since boot for the UID. Where the counters are unsupported,
            // each call returns TrafficStats.UNSUPPORTED (-1), giving -2 here, so the usage below
            // is not positive and the app is left out.
            long traffic = TrafficStats.getUidRxBytes(info.uid) + TrafficStats.getUidTxBytes(info.uid);
            // put stores the new sample and returns the old one in one step, so the next load
            // diffs against this sample, including for apps left out below.
            Long last = lastTraffic.put(pack.packageName, traffic);
            // A counter below the stored one counts as fresh, so the usage is the whole counter.
            // Example: stored 1,000 and now 1,500 gives 500; stored 1,500 and now 300 gives 300.
            long usage = last != null && traffic >= last ? traffic - last : traffic;
            if (usage > 0) {
                // The entry's traffic gets the raw counter, while setUsage carries the delta that
                // sorting and killing use.
                AppEntry app = new AppEntry(pack.packageName, traffic, packageManager.getApplicationIcon(info),
                        packageManager.getApplicationLabel(info).toString());
                app.setUsage(usage);
                apps.add(app);
                total += usage;
            }
        }
        // Overwritten on every load, with 0 when nothing moved, in which case killBackgroundApps
        // returns 0.
        totalTraffic = total;
        return sortByTraffic(apps);
    }

    /**
     * Kills the background processes of the checked apps and returns their share of the loaded
     * usage in percent.
     */
    public static int killBackgroundApps(Context context, List<AppEntry> apps) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        long killed = 0;
        for (AppEntry app : apps) {
            if (app.isChecked()) {
                Logger.logDebug("kill " + app.getLabel());
                // killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission and does
                // not affect foreground processes.
                activityManager.killBackgroundProcesses(app.getPackageName());
                killed += app.getUsage();
            }
        }
        // The percentage is truncated: checked usage 250 of 1,000 gives 25, and 999 of 1,000 gives
        // 99. The guard avoids dividing by zero before any load.
        return totalTraffic > 0 ? (int) (killed * 100 / totalTraffic) : 0;
    }

    /**
     * A copy of the list, largest usage first.
     */
    public static List<AppEntry> sortByTraffic(List<AppEntry> apps) {
        List<AppEntry> sorted = new ArrayList<>(apps);
        Collections.sort(sorted, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry a, AppEntry b) {
                // The arguments are reversed to sort in descending order; Collections.sort is
                // stable, so apps with equal usage keep the order of the package list.
                return Long.compare(b.getUsage(), a.getUsage());
            }
        });
        return sorted;
    }

    public static long getTotalTraffic() {
        return totalTraffic;
    }
}
