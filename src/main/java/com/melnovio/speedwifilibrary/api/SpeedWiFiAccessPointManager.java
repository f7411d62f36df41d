/*
 * An eager singleton that reads the system through the static wifiManager and context of
 * SpeedWiFiManager and depends on both being set. getAccessPoints keeps one scan result per SSID,
 * and build turns each into an AccessPointInfo by merging the scaled signal, whether a saved
 * configuration exists, and the per-SSID keys kept here. getCurrent reuses that list or builds
 * from the live connection, and the writers add prefixed keys to the same preferences file that
 * build reads.
 */
package com.melnovio.speedwifilibrary.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The access points of the last scan joined with the saved networks and what the library keeps of
 * each network (remark, verified, failed attempts, shared) in SharedPreferences, by SSID.
 */
public class SpeedWiFiAccessPointManager {
    /**
     * Preference keys are a prefix plus the SSID, for example "fails:HomeNet", so two networks
     * with the same SSID share all their entries.
     */
    private static final String PREFS = "speedwifi_access_points";
    private static final String REMARK = "remark:";
    private static final String VERIFIED = "verified:";
    private static final String FAILS = "fails:";
    private static final String SHARED = "shared:";

    /**
     * Created when the class loads; it holds no state of its own and reads everything from
     * preferences or the system on each call.
     */
    private static final SpeedWiFiAccessPointManager instance = new SpeedWiFiAccessPointManager();

    public static SpeedWiFiAccessPointManager getInstance() {
        return instance;
    }

    /** The scanned networks, one per SSID (its strongest access point), strongest first. */
    public List<AccessPointInfo> getAccessPoints() {
        Map<String, ScanResult> strongest = new LinkedHashMap<>();
        // getScanResults returns the cached results of the last scan and may be null; nothing here
        // starts a scan.
        List<ScanResult> results = SpeedWiFiManager.wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                // Hidden networks report an empty SSID and are left out, since they cannot be
                // keyed.
                if (result.SSID == null || result.SSID.isEmpty()) {
                    continue;
                }
                ScanResult known = strongest.get(result.SSID);
                // Keeps the strongest BSSID per SSID; level is in dBm, so -50 beats -70. The
                // first-seen order of the LinkedHashMap is replaced by the sort below.
                if (known == null || result.level > known.level) {
                    strongest.put(result.SSID, result);
                }
            }
        }
        List<AccessPointInfo> list = new ArrayList<>();
        for (ScanResult result : strongest.values()) {
            list.add(build(result.SSID, result.BSSID, result.capabilities, result.level));
        }
        Collections.sort(list, new Comparator<AccessPointInfo>() {
            @Override
            public int compare(AccessPointInfo a, AccessPointInfo b) {
                // Sorts in descending order of the 0-100 level, where subtraction cannot overflow;
                // every network at -55 dBm or stronger ties at 100.
                return b.getLevel() - a.getLevel();
            }
        });
        return list;
    }

    /** The network Wi-Fi is connected to, or null. */
    public AccessPointInfo getCurrent() {
        if (!SpeedWiFiManager.isWifiConnected()) {
            return null;
        }
        WifiInfo info = SpeedWiFiManager.getWifiInfo();
        // getSSID wraps UTF-8 names in quotes, so they are stripped before the comparison.
        String ssid = info == null ? null : SpeedWiFiManager.unquote(info.getSSID());
        // The platform reports UNKNOWN_SSID when it withholds the name, for example when location
        // permission is missing.
        if (ssid == null || ssid.isEmpty() || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        // Each call rebuilds the whole scan list and reads preferences for every entry, so it
        // costs as much as getAccessPoints.
        for (AccessPointInfo ap : getAccessPoints()) {
            if (ssid.equals(ap.getSsid())) {
                return ap;
            }
        }
        // The network is not in the last scan, so it is built from the connection: the RSSI comes
        // from WifiInfo, and the capabilities are rebuilt from the saved configuration, so a saved
        // network still gets its security.
        return build(ssid, info.getBSSID(), capabilitiesOf(SpeedWiFiManager.findConfiguration(ssid)), info.getRssi());
    }

    public AccessPointInfo getCurrentAccessPoint() {
        return getCurrent();
    }

    /** Keeps the remark and the verified state of the access point. */
    public void saveAccessPoint(Context context, AccessPointInfo ap) {
        // Only the remark and verified are written; the fail count and shared flag come from
        // recordFailure and recordShared, and state is not stored but recomputed by build.
        prefs().edit()
                .putString(REMARK + ap.getSsid(), ap.getRemark())
                .putBoolean(VERIFIED + ap.getSsid(), ap.isVerified())
                .apply();
    }

    public void notifyAdded(Context context, AccessPointInfo ap) {
        saveAccessPoint(context, ap);
    }

    void recordFailure(String ssid) {
        SharedPreferences prefs = prefs();
        // The counter goes 0, 1, 2 and so on, and this class never resets it, so the stars from
        // CommonUtils.getSpeedLevel can only fall.
        prefs.edit().putInt(FAILS + ssid, prefs.getInt(FAILS + ssid, 0) + 1).apply();
    }

    void recordShared(String ssid) {
        // Affects state only for networks that also have a saved configuration; for other networks
        // build never reads it.
        prefs().edit().putBoolean(SHARED + ssid, true).apply();
    }

    private SharedPreferences prefs() {
        return SpeedWiFiManager.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private AccessPointInfo build(String ssid, String bssid, String capabilities, int rssi) {
        SharedPreferences prefs = prefs();
        AccessPointInfo ap = new AccessPointInfo();
        ap.ssid = ssid;
        ap.bssid = bssid;
        ap.capabilities = capabilities;
        // Stored as 0-100, so getLevel and the sorting never see raw dBm.
        ap.level = levelOf(rssi);
        ap.saved = SpeedWiFiManager.findConfiguration(ssid) != null;
        ap.remark = prefs.getString(REMARK + ssid, "");
        ap.verified = prefs.getBoolean(VERIFIED + ssid, false);
        ap.failCount = prefs.getInt(FAILS + ssid, 0);
        // Open takes priority over saved, so a saved open network is STATE_OPEN. Otherwise saved
        // with the shared key gives STATE_SHARED, saved alone gives STATE_SAVED, and neither gives
        // STATE_LOCKED.
        if (ap.getSecurity() == AccessPointInfo.SECURITY_OPEN) {
            ap.state = AccessPointInfo.STATE_OPEN;
        } else if (ap.saved) {
            ap.state = prefs.getBoolean(SHARED + ssid, false)
                    ? AccessPointInfo.STATE_SHARED : AccessPointInfo.STATE_SAVED;
        } else {
            ap.state = AccessPointInfo.STATE_LOCKED;
        }
        return ap;
    }

    /** dBm to 0-100: -100 dBm and below is 0, -55 dBm and above is 100. */
    static int levelOf(int rssi) {
        if (rssi <= -100) {
            return 0;
        }
        if (rssi >= -55) {
            return 100;
        }
        // Linear across the 45 dB span: -70 dBm gives 30 * 100 / 45 = 66 after integer division,
        // and -99 gives 2; at -55 the formula gives exactly 100, so it meets the clamp.
        return (rssi + 100) * 100 / 45;
    }

    /** Capabilities in scan-result form for a saved network ("" when open or unknown). */
    private static String capabilitiesOf(WifiConfiguration config) {
        if (config == null) {
            return "";
        }
        // Checked in the order EAP, PSK, SAE, WEP, so a configuration that allows both PSK and SAE
        // reports PSK.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return "[WPA2-EAP-CCMP]";
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return "[WPA2-PSK-CCMP]";
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.SAE)) {
            return "[RSN-SAE-CCMP]";
        }
        // WEP has no key-management bit of its own, so a first WEP key is what marks it.
        if (config.wepKeys != null && config.wepKeys[0] != null) {
            return "[WEP]";
        }
        return "";
    }
}
