/*
 * Static helpers share one application Context and channel id that init sets; until init runs,
 * context is null and every method that reads preferences, the package name or the device id
 * throws NullPointerException. Preference flags are read fresh on each call, and writes use apply,
 * so they reach disk asynchronously while readers in the same process see them at once.
 */
package com.melnovio.netmaster.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mobvista.msdk.out.MvWallHandler;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * App-wide helpers. init must run first (BaseApplication.onCreate); the settings and flags live in
 * the package-named preferences file, next to the shortcut flags.
 */
public class CommonUtils {
    /**
     * isOfficialPackage compares this with the running package name, so a build under another
     * application id reports false.
     */
    private static final String OFFICIAL_PACKAGE = "com.melnovio.netmaster";
    private static final String MV_WALL_UNIT_ID = "YOUR_MV_WALL_UNIT_ID";
    /** Read by countArpEntries and DeviceListActivity. */
    public static String arpFile = "/proc/net/arp";

    private static Context context;
    private static String channelId;

    public static void init(Context ctx, String channel) {
        // Keeps the application context rather than the caller's, so holding it in a static field
        // does not keep an activity alive.
        context = ctx.getApplicationContext();
        channelId = channel;
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /** ANDROID_ID, or a random id kept in the preferences where the platform gives none. */
    public static String getDeviceId() {
        // ANDROID_ID can be missing on some devices; then a UUID is created once and stored under
        // device_id, so later calls return the same value until app data is cleared.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = prefs().getString("device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs().edit().putString("device_id", id).apply();
            }
        }
        return id;
    }

    public static String getDeviceKey() {
        // Changes whenever either the device id or the channel from init changes; a null channel
        // is concatenated as the text "null".
        return Md5Util.md5(getDeviceId() + channelId);
    }

    /** SIM country, else network country, else the locale's; upper case, may be empty. */
    public static String getCountryCode(Context ctx) {
        String code = null;
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            code = tm.getSimCountryIso();
            if (TextUtils.isEmpty(code)) {
                code = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the upper-casing free of locale rules, for example the Turkish handling
        // of i, so "us" always becomes "US".
        return code == null ? null : code.toUpperCase(Locale.US);
    }

    public static boolean isOfficialPackage() {
        return OFFICIAL_PACKAGE.equals(context.getPackageName());
    }

    public static int dpToPx(Context ctx, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 1.5 gives
        // 15.0 + 0.5, which is 15; 3 dp gives 4.5 + 0.5, which is 5.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Five stars for an access point that never failed, one fewer per failure, at least one. */
    public static int getSpeedLevel(int failCount) {
        // Examples: 0 failures gives 5, 2 gives 3, and 7 is clamped to 1.
        return Math.max(1, 5 - failCount);
    }

    /** Asks for the rating dialog to be shown (once) at the next chance. */
    public static void armRateDialog() {
        prefs().edit().putBoolean("rate_armed", true).apply();
    }

    public static boolean shouldShowRate() {
        // True from armRateDialog until setRated; this class never clears rate_armed, so the
        // dialog stays due until rated is set.
        return prefs().getBoolean("rate_armed", false) && !prefs().getBoolean("rated", false);
    }

    public static void setRated() {
        prefs().edit().putBoolean("rated", true).apply();
    }

    /** Complete entries (non-zero hardware address) of the ARP table; 0 when it cannot be read. */
    public static int countArpEntries() {
        int count = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(arpFile))) {
            // Skips the header row that the kernel writes before the entries.
            reader.readLine(); // header
            String line;
            while ((line = reader.readLine()) != null) {
                // The columns, split on whitespace, are IP address, HW type, flags, HW address,
                // mask and device, so index 3 holds the hardware address.
                String[] cols = line.trim().split("\\s+");
                // Requires the six-pair colon form and rejects the zero address that incomplete
                // entries show.
                if (cols.length >= 4 && cols[3].matches("..:..:..:..:..:..") && !cols[3].equals("00:00:00:00:00:00")) {
                    count++;
                }
            }
        } catch (IOException e) {
            // A missing or unreadable file is logged, and the count reached so far is returned,
            // which is 0 if nothing was read.
            Logger.logError(e.toString());
        }
        return count;
    }

    public static void showMvWall(Activity activity) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("unit_id", MV_WALL_UNIT_ID);
        new MvWallHandler(properties, activity).startWall();
    }

    public static boolean isIndicatorShown(String key) {
        // Each key has its own indicator_ flag, false until setIndicatorShown; this class offers
        // no way to reset one.
        return prefs().getBoolean("indicator_" + key, false);
    }

    public static void setIndicatorShown(String key) {
        prefs().edit().putBoolean("indicator_" + key, true).apply();
    }

    /** Setting: show the floating speed window (on by default). */
    public static boolean isShowFloating() {
        return prefs().getBoolean("show_floating", true);
    }

    /** Flag: while set, the receivers leave the floating window alone (off by default). */
    public static boolean isEnabled() {
        return prefs().getBoolean("enabled", false);
    }

    /** Setting: show the mobile data usage window on unlock (on by default). */
    public static boolean isShowDataUsageNotification() {
        return prefs().getBoolean("show_data_usage", true);
    }

    public static boolean isPackageInstalledAndEnabled(Context ctx, String pkg) {
        try {
            // An app that is installed but disabled returns false, and a missing package throws
            // NameNotFoundException, which also gives false.
            return ctx.getPackageManager().getApplicationInfo(pkg, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The first Google account's name, or null (none, or GET_ACCOUNTS not granted). */
    public static String getGoogleAccountName(Context ctx) {
        try {
            // Only accounts of type com.google are requested; without the permission the platform
            // either throws SecurityException or returns an empty array, and both give null.
            Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
            return accounts.length > 0 ? accounts[0].name : null;
        } catch (SecurityException e) {
            return null;
        }
    }
}
