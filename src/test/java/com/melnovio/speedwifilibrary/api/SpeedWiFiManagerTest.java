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
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.melnovio.speedwifilibrary.connection.ConnectionListener;
import com.melnovio.speedwifilibrary.connection.ConnectionWatcher;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeedWiFiManagerTest {
    private Application app;
    private WifiManager wifi;
    private ConnectivityManager cm;
    private HttpServer checkServer;
    private final List<String> events = new ArrayList<>();

    private final WifiEventListener steps = new WifiEventListener() {
        public void onProgress(String ssid, int stepCount) { events.add("progress " + stepCount); }
        public void onChange(String ssid, int step) { events.add("change " + step); }
        public void onStart2(String ssid) { events.add("ip"); }
        public void onDisconnect(String ssid) { events.add("verify"); }
        public void onCancel(String ssid) { events.add("check"); }
        public void onSuccess(String ssid, boolean isOnline) { events.add("success " + ssid + " " + isOnline); }
        public void onFailure(String ssid, ConnectErrorType type) { events.add("failure " + type); }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Answers like a generate_204 URL on /ok and like a login portal elsewhere.
        checkServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        checkServer.createContext("/", exchange -> {
            boolean ok = exchange.getRequestURI().getPath().equals("/ok");
            exchange.sendResponseHeaders(ok ? 204 : 200, ok ? -1 : 5);
            if (!ok) {
                exchange.getResponseBody().write("login".getBytes());
            }
            exchange.close();
        });
        checkServer.start();
        checkUrl("/ok");
        assertTrue(SpeedWiFiManager.init(app, null, null));
    }

    @After
    public void tearDown() {
        checkServer.stop(0);
        System.clearProperty(ConnectionWatcher.CHECK_URL_PROPERTY);
    }

    private void checkUrl(String path) {
        System.setProperty(ConnectionWatcher.CHECK_URL_PROPERTY,
                "http://127.0.0.1:" + checkServer.getAddress().getPort() + path);
    }

    public static ScanResult scan(String ssid, String bssid, String caps, int rssi) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = caps;
        r.level = rssi;
        return r;
    }

    private int save(String ssid) {
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"" + ssid + "\"";
        c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        return wifi.addNetwork(c);
    }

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

    /** The system joins ssid: supplicant done, then the Wi-Fi network connected. */
    private void systemJoins(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        broadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(up);
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, up));
    }

    private void awaitEvents(int count) throws InterruptedException {
        awaitSize(events, count);
    }

    static void awaitSize(List<?> list, int count) throws InterruptedException {
        for (int i = 0; i < 500 && list.size() < count; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void scanResultsBecomeTheAccessPointListAndFreeApBroadcasts() {
        save("Home");
        SpeedWiFiAccessPointManager manager = SpeedWiFiAccessPointManager.getInstance();
        shadowOf(wifi).setScanResults(Arrays.asList(
                scan("Home", "aa:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -80),
                scan("Home", "aa:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -64),
                scan("Cafe", "bb:00:00:00:00:01", "[ESS]", -50),
                scan("Neighbour", "cc:00:00:00:00:01", "[WEP]", -90),
                scan("", "dd:00:00:00:00:01", "[ESS]", -40)));
        AccessPointInfo remarked = manager.getAccessPoints().get(1);
        remarked.setIdentity("upstairs");
        remarked.setVerified(true);
        manager.saveAccessPoint(app, remarked);
        List<Intent> got = capture(SpeedWiFiManager.getFieldMac(), SpeedWiFiManager.getFieldLongitude());
        final List<String> scanEvents = new ArrayList<>();
        SpeedWiFiManager.registerListener(new NetworkEvents(scanEvents));

        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        assertEquals(Arrays.asList("scanFinished"), scanEvents);
        List<AccessPointInfo> list = manager.getAccessPoints();
        assertEquals(3, list.size());
        AccessPointInfo cafe = list.get(0);
        AccessPointInfo home = new AccessPointInfo(list.get(1));
        AccessPointInfo neighbour = list.get(2);
        assertEquals("Cafe", cafe.getSsid());
        assertEquals(100, cafe.getSecurityType());
        assertEquals(3, cafe.getSignalLevel());
        assertTrue(cafe.isSecured());
        assertEquals(3, cafe.getSecurity());
        assertEquals("aa:00:00:00:00:02", home.getBssid());
        assertEquals(80, home.getLevel());
        assertTrue(home.isSaved() && home.isSecured() && home.isEnabled());
        assertEquals(1, home.getSignalLevel());
        assertEquals("upstairs", home.getIdentity());
        assertEquals("[WPA2-PSK-CCMP][ESS]", home.getPassword());
        assertFalse(neighbour.isSecured() || neighbour.isSaved());
        assertEquals(0, neighbour.getSignalLevel());
        assertEquals("", neighbour.getIdentity());

        assertEquals(1, got.get(0).getIntExtra("intent_extra_free_accesspoint_count", -1));
        assertEquals("Cafe", ((AccessPointInfo) got.get(1).getSerializableExtra("intent_extra_accesspoint_info")).getSsid());
        // Once the app says it showed the offer, later scans only count.
        broadcast(new Intent(SpeedWiFiManager.getFieldLatitude()));
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals(3, got.size());
        assertEquals(SpeedWiFiManager.getFieldMac(), got.get(2).getAction());
    }

    @Test
    public void capabilityRules() {
        assertTrue(SpeedWiFiManager.isSaved("[WEP][ESS]"));
        assertFalse(SpeedWiFiManager.isSaved("[WPA2-PSK-CCMP][ESS]"));
        assertTrue(SpeedWiFiManager.checkSsid("[ESS]"));
        assertTrue(SpeedWiFiManager.checkSsid("[WEP]"));
        assertFalse(SpeedWiFiManager.checkSsid("[WPA2-PSK-CCMP][ESS]"));
        assertFalse(SpeedWiFiManager.checkSsid("[RSN-SAE-CCMP]"));
        assertFalse(SpeedWiFiManager.checkSsid("[WPA2-EAP-CCMP]"));
    }

    @Test
    public void forgetOnlyTellsWhetherTheNetworkIsSaved() {
        int id = save("Home");
        assertTrue(SpeedWiFiManager.forget("Home"));
        assertTrue(SpeedWiFiManager.forget("Home"));
        assertFalse(SpeedWiFiManager.forget("Cafe"));
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertEquals(id, wifi.getConfiguredNetworks().get(0).networkId);
    }

    @Test
    public void connectReportsStepsInOrderAndSucceedsOnline() throws Exception {
        SpeedWiFiManager.addWifiListener(steps);
        SpeedWiFiManager.connect("Home", "aa:00:00:00:00:02", "secret123", "[WPA2-PSK-CCMP][ESS]", true);

        WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Home\"", config.SSID);
        assertEquals("\"secret123\"", config.preSharedKey);
        assertTrue(shadowOf(wifi).isNetworkEnabled(config.networkId));
        idle();
        assertEquals(Arrays.asList("progress 3", "change 1"), events);

        systemJoins("Home");
        awaitEvents(6);
        assertEquals(Arrays.asList("progress 3", "change 1", "ip", "verify", "check", "success Home true"), events);
        AccessPointInfo current = SpeedWiFiAccessPointManager.getInstance().getCurrentAccessPoint();
        assertEquals("Home", current.getSsid());
        assertEquals(2, current.getSignalLevel());
        assertEquals("[WPA2-PSK-CCMP]", current.getPassword());
        current.setIdentity("kitchen");
        SpeedWiFiAccessPointManager.getInstance().notifyAdded(app, current);
        assertEquals("kitchen", SpeedWiFiAccessPointManager.getInstance().getCurrent().getIdentity());
    }

    @Test
    public void connectFailuresCarryTheirType() throws Exception {
        SpeedWiFiManager.addWifiListener(steps);

        // Wrong password: the network this run added is dropped and the failure counted.
        SpeedWiFiManager.connect("Home", null, "wrong-pass", "[WPA2-PSK-CCMP]", false);
        broadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        assertEquals("failure PASSWORD_ERROR", events.get(events.size() - 1));
        assertFalse(SpeedWiFiManager.forget("Home"));
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Home", "aa", "[WPA2-PSK-CCMP]", -60)));
        assertEquals(1, SpeedWiFiAccessPointManager.getInstance().getAccessPoints().get(0).getFailCount());

        // A secured network that is neither saved nor given a password cannot be configured.
        events.clear();
        SpeedWiFiManager.connect("Home", null, "", "[WPA2-PSK-CCMP]", false);
        assertEquals(Arrays.asList("progress 3", "failure CONFIG_ERROR"), events);

        // Never joined: three attempts, then a timeout.
        events.clear();
        SpeedWiFiManager.connect("Cafe", null, null, "[ESS]", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * SpeedWiFiManager.ATTEMPT_TIMEOUT_MS));
        assertEquals(Arrays.asList("progress 3", "change 1", "change 2", "change 3", "failure CONNECT_TIMEOUT"), events);

        // Joined, but the internet answers with a login page: connected yet unusable; the network stays saved.
        events.clear();
        checkUrl("/portal");
        SpeedWiFiManager.connect("Cafe", null, null, "[ESS]", false);
        systemJoins("Cafe");
        awaitEvents(6);
        assertEquals("failure NET_WORK_ERROR", events.get(5));
        assertTrue(SpeedWiFiManager.forget("Cafe"));
    }

    @Test
    public void systemBroadcastsReachNetworkStateListeners() {
        List<String> got = new ArrayList<>();
        NetworkEvents listener = new NetworkEvents(got);
        SpeedWiFiManager.addNetworkListener(listener);

        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, down));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.DISCONNECTED));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        SpeedWiFiManager.startScan();
        assertEquals(Arrays.asList("wifiDisabled", "state DISCONNECTED", "disconnected", "mobile false",
                "networkLost", "scanStarted"), got);

        SpeedWiFiManager.unregisterListener(listener);
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertEquals(6, got.size());
        assertFalse(SpeedWiFiManager.isWifiConnected() || SpeedWiFiManager.isMobileConnected());
        assertNull(SpeedWiFiAccessPointManager.getInstance().getCurrent());
    }

    @Test
    public void watcherTellsOnlineFromPortalUnreachableAndNoNetwork() throws Exception {
        final List<String> got = new ArrayList<>();
        ConnectionListener listener = new ConnectionListener() {
            @Override
            public void onResult(boolean connected, int type) {
                got.add(connected + " " + type);
            }
        };
        new ConnectionWatcher(listener, app).start();
        awaitSize(got, 1);
        checkUrl("/portal");
        new ConnectionWatcher(listener, app).start();
        awaitSize(got, 2);
        checkServer.stop(0);
        new ConnectionWatcher(listener, app).start();
        awaitSize(got, 3);
        shadowOf(cm).setActiveNetworkInfo(null);
        new ConnectionWatcher(listener, app).start();
        awaitSize(got, 4);
        assertEquals(Arrays.asList("true 1", "false 3", "false 3", "false 2"), got);
    }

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
