/*
 * Tests the Wi-Fi library's static facade, SpeedWiFiManager, and its access point list against
 * Robolectric's WifiManager and ConnectivityManager shadows. setUp initialises the library before
 * every test. The helpers feed scan results, capture the library's own broadcasts, and send system
 * broadcasts, draining the main looper so receivers have run before the assertions. The steps
 * listener turns each connection callback into a short string in events, so a whole connection
 * sequence can be compared as one list.
 */
package com.melnovio.speedwifilibrary.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeedWiFiManagerTest {
    private Application app;
    private WifiManager wifi;
    private ConnectivityManager cm;
    private final List<String> events = new ArrayList<>();

    /**
     * Records the step count as "progress" and each attempt's number as "change"; the other
     * callbacks record a fixed word.
     */
    private final WifiEventListener steps = new WifiEventListener() {
        public void onConnectStarted(String ssid, int stepCount) { events.add("progress " + stepCount); }
        public void onAttemptStarted(String ssid, int step) { events.add("change " + step); }
        public void onAssigningIp(String ssid) { events.add("ip"); }
        public void onVerifyingIdentity(String ssid) { events.add("verify"); }
        public void onCheckingInternet(String ssid) { events.add("check"); }
        public void onSuccess(String ssid, boolean isOnline) { events.add("success " + ssid + " " + isOnline); }
        public void onFailure(String ssid, ConnectErrorType type) { events.add("failure " + type); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Initialisation must succeed with both optional arguments null.
        assertTrue(SpeedWiFiManager.init(app, null, null));
    }

    /**
     * Builds a ScanResult field by field; rssi is the raw level in dBm, usually negative.
     */
    public static ScanResult scan(String ssid, String bssid, String caps, int rssi) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = caps;
        r.level = rssi;
        return r;
    }

    /**
     * The returned list fills only when the main looper runs, so callers go through broadcast() or
     * idle().
     */
    private List<Intent> capture(String... actions) {
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : actions) {
            filter.addAction(a);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, filter);
        return got;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanKeepsEachNetworksStrongestPointAndOffersAFreeOneUntilShown() {
        // Two points of Home, an open Cafe, and an open network with an empty SSID.
        shadowOf(wifi).setScanResults(Arrays.asList(
                scan("Home", "aa:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -80),
                scan("Home", "aa:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -64),
                scan("Cafe", "bb:00:00:00:00:01", "[ESS]", -50),
                scan("", "dd:00:00:00:00:01", "[ESS]", -40)));
        List<AccessPointInfo> list = SpeedWiFiAccessPointManager.getInstance().getAccessPoints();
        // The empty-SSID entry is dropped and the two Home points merge into one entry.
        assertEquals(2, list.size());
        // Cafe at −50 comes before Home at −64.
        assertEquals("Cafe", list.get(0).getSsid());
        assertEquals("aa:00:00:00:00:02", list.get(1).getBssid());
        // Home keeps its stronger point, aa:…:02 at −64, and its level is reported as 80 rather
        // than the raw −64.
        assertEquals(80, list.get(1).getLevel());

        List<Intent> got = capture(SpeedWiFiManager.getFreeApCountAction(), SpeedWiFiManager.getFreeApFoundAction());
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Only Cafe counts as free, since the empty-SSID network was dropped; the second broadcast
        // carries Cafe itself.
        assertEquals(1, got.get(0).getIntExtra("intent_extra_free_accesspoint_count", -1));
        assertEquals("Cafe", ((AccessPointInfo) got.get(1).getSerializableExtra("intent_extra_accesspoint_info")).getSsid());
        // Once the app says it showed the offer, later scans only count.
        broadcast(new Intent(SpeedWiFiManager.getFreeApShownAction()));
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals(3, got.size());
        assertEquals(SpeedWiFiManager.getFreeApCountAction(), got.get(2).getAction());
    }

    @Test
    public void connectFailuresCarryTheirType() {
        SpeedWiFiManager.addWifiListener(steps);

        // Wrong password: the network this run added is dropped and the failure counted.
        SpeedWiFiManager.connect("Home", null, "wrong-pass", "[WPA2-PSK-CCMP]", false);
        broadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        assertEquals("failure PASSWORD_ERROR", events.get(events.size() - 1));
        // The network this connection added is removed again, and the next scan shows one failure
        // for Home.
        assertFalse(SpeedWiFiManager.isConfigured("Home"));
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Home", "aa", "[WPA2-PSK-CCMP]", -60)));
        assertEquals(1, SpeedWiFiAccessPointManager.getInstance().getAccessPoints().get(0).getFailCount());

        // A secured network that is neither saved nor given a password cannot be configured.
        events.clear();
        // With no password and no saved network, the three steps are announced and configuration
        // fails before any attempt.
        SpeedWiFiManager.connect("Home", null, "", "[WPA2-PSK-CCMP]", false);
        assertEquals(Arrays.asList("progress 3", "failure CONFIG_ERROR"), events);

        // Never joined: three attempts, then a timeout.
        events.clear();
        SpeedWiFiManager.connect("Cafe", null, null, "[ESS]", false);
        // Each attempt gets ATTEMPT_TIMEOUT_MS of looper time; three of them exhaust the attempts,
        // so the timeout failure follows the third.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * SpeedWiFiManager.ATTEMPT_TIMEOUT_MS));
        assertEquals(Arrays.asList("progress 3", "change 1", "change 2", "change 3", "failure CONNECT_TIMEOUT"), events);
    }

    @Test
    public void systemBroadcastsReachNetworkStateListeners() {
        List<String> got = new ArrayList<>();
        NetworkEvents listener = new NetworkEvents(got);
        SpeedWiFiManager.addNetworkListener(listener);

        // Wi-Fi disabled produces "wifiDisabled".
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // A disconnected Wi-Fi state produces both "state DISCONNECTED" and "disconnected".
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, down));
        // Mobile is also disconnected, so the connectivity broadcast reports "mobile false" before
        // "networkLost".
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.DISCONNECTED));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // startScan notifies listeners synchronously; there is no looper idle before the
        // assertion.
        SpeedWiFiManager.startScan();
        assertEquals(Arrays.asList("wifiDisabled", "state DISCONNECTED", "disconnected", "mobile false",
                "networkLost", "scanStarted"), got);

        SpeedWiFiManager.unregisterListener(listener);
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // After unregisterListener the Wi-Fi enabled broadcast adds nothing, so the six events
        // stay.
        assertEquals(6, got.size());
        assertFalse(SpeedWiFiManager.isWifiConnected() || SpeedWiFiManager.isMobileConnected());
        // With both networks down there is no current access point.
        assertNull(SpeedWiFiAccessPointManager.getInstance().getCurrent());
    }

    /**
     * One string per callback, in the order the library calls them.
     */
    private static class NetworkEvents implements NetworkStateListener {
        private final List<String> got;

        NetworkEvents(List<String> got) {
            this.got = got;
        }

        public void onConnected() { got.add("connected"); }
        public void onDisconnected() { got.add("disconnected"); }
        public void onStateChanged(NetworkInfo.DetailedState state) { got.add("state " + state); }
        public void onScanStarted() { got.add("scanStarted"); }
        public void onScanFinished() { got.add("scanFinished"); }
        public void onMobileDataChanged(boolean connected) { got.add("mobile " + connected); }
        public void onWifiEnabled() { got.add("wifiEnabled"); }
        public void onWifiDisabled() { got.add("wifiDisabled"); }
        public void onNetworkLost() { got.add("networkLost"); }
    }
}
