/*
 * Runs the network check end to end. One loopback HttpServer serves /generate_204 with a 204,
 * /file as a 256 KiB download, /missing as a 404 and a short "login" page for every other path.
 * System properties point the check URL, the download URL and the library server at it. joinWifi
 * shadows the scan result, connection, DHCP DNS and connectivity state, and runCheck starts the
 * activity with action "tool" and pumps the looper until the result text is set. Row status icons
 * and texts are then read through tag strings, along with the bottom summary, the current access
 * point's verified flag and the promoted app list.
 */
package com.melnovio.netmaster.app.activities;

import static com.melnovio.speedwifilibrary.api.SpeedWiFiManagerTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.speedwifilibrary.api.SpeedWiFiAccessPointManager;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;
import com.melnovio.speedwifilibrary.connection.ConnectionWatcher;
import com.melnovio.speedwifilibrary.server.SpeedWiFiServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;

/** J7: the network check from its start, against a check URL, a download and the library's server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetWorkCheckActivityTest {
    /**
     * System property that runCheck's download test reads for its URL; one test points it at
     * /missing.
     */
    private static final String SPEED_URL = "netmaster.speedtest.url";
    private Application app;
    private HttpServer web;
    private SpeedWiFiServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is chosen before the status, so /missing still sends the "login" bytes with
            // its 404.
            byte[] body = path.equals("/file") ? new byte[256 * 1024] : "login".getBytes();
            if (path.equals("/generate_204")) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                // Any path but /generate_204, /file and /missing gets a 200 with the login body,
                // which is how /login stands for a portal.
                exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        web.start();
        base = "http://127.0.0.1:" + web.getAddress().getPort();
        System.setProperty(ConnectionWatcher.CHECK_URL_PROPERTY, base + "/generate_204");
        System.setProperty(SPEED_URL, base + "/file");
        server = new SpeedWiFiServer(0, SpeedWiFiServer.OUI_FILE, SpeedWiFiServer.DATA_DIR);
        System.setProperty(SpeedWiFiManager.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void tearDown() {
        web.stop(0);
        server.stop();
        // The check URL is left on a fixed loopback address on port 9 rather than cleared, unlike
        // the other two properties.
        System.setProperty(ConnectionWatcher.CHECK_URL_PROPERTY, "http://127.0.0.1:9");
        System.clearProperty(SPEED_URL);
        System.clearProperty(SpeedWiFiManager.SERVER_PROPERTY);
    }

    /** Wi-Fi joined to ssid (scanned with caps), mobile data off, DHCP handing out dns1. */
    private void joinWifi(String ssid, String caps, int dns1) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A single scan entry carrying caps decides the encryption check, for example
        // "[WPA2-PSK-CCMP][ESS]" passes and "[ESS]" alone fails.
        shadowOf(wifi).setScanResults(Collections.singletonList(scan(ssid, "aa:00:00:00:00:01", caps, -60)));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.dns1 = dns1;
        shadowOf(wifi).setDhcpInfo(dhcp);
        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // A null mobile entry means mobile data is off, so Wi-Fi is the only connected network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, up);
        shadowOf(cm).setActiveNetworkInfo(up);
    }

    private NetWorkCheckActivity runCheck() throws InterruptedException {
        // The "tool" action on the intent starts the activity the way the check is launched from
        // the tools entry.
        NetWorkCheckActivity activity = Robolectric.buildActivity(NetWorkCheckActivity.class,
                new Intent(app, NetWorkCheckActivity.class).setAction("tool")).setup().get();
        TextView result = activity.findViewById(R.id.wfsdk_network_res_text);
        // At most 1500 steps of 50 ms looper time and 5 ms real sleep; the loop ends as soon as
        // any result text appears.
        for (int i = 0; i < 1500 && result.getText().length() == 0; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return activity;
    }

    private static String text(View row) {
        // Each check row's label and icon have no ids of their own and are found by shared tag
        // strings.
        return ((TextView) row.findViewWithTag(row.getContext().getString(R.string.wfsdk_network_tag_text)))
                .getText().toString();
    }

    private static int status(View row) {
        ImageView icon = row.findViewWithTag(row.getContext().getString(R.string.wfsdk_network_tag_status));
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static boolean verified() {
        return SpeedWiFiAccessPointManager.getInstance().getCurrent().isVerified();
    }

    @Test
    public void fullCheckOnSecuredWifiShowsSafeResultSpeedAndPromotedApps() throws Exception {
        // WPA2 caps with the DNS value used in this test make every row pass.
        joinWifi("Home", "[WPA2-PSK-CCMP][ESS]", 0x08080808);
        NetWorkCheckActivity activity = runCheck();

        assertEquals(activity.getString(R.string.network_check_finish),
                ((TextView) activity.findViewById(R.id.wfsdk_network_res_text)).getText().toString());
        for (int id : new int[]{R.id.wfsdk_network_internet_connection, R.id.wfsdk_network_wifi_encrypted,
                R.id.wfsdk_network_dns_security, R.id.wfsdk_network_ssl_security, R.id.wfsdk_network_arp_security,
                R.id.wfsdk_network_download_test}) {
            assertEquals(R.drawable.wfsdk_finish, status(activity.findViewById(id)));
        }
        assertEquals(activity.getString(R.string.wfsdk_network_security_res_safe),
                text(activity.findViewById(R.id.wfsdk_network_bottom_security)));
        String speed = text(activity.findViewById(R.id.wfsdk_network_bottom_speed));
        // The 256 KiB download gives a speed above zero, so the text must differ from the
        // zero-bytes rate.
        assertTrue(speed, speed.endsWith("/s") && !speed.equals(Formatter.formatFileSize(app, 0) + "/s"));
        assertTrue(verified());

        ListView promoted = activity.findViewById(R.id.wfsdk_network_ad_list);
        // Two promoted apps are listed, and the second is clicked.
        assertEquals(2, promoted.getAdapter().getCount());
        View row = promoted.getAdapter().getView(1, null, promoted);
        assertEquals("Battery Saver", ((TextView) row.findViewById(R.id.wfsdk_network_ad_name)).getText().toString());
        row.findViewById(R.id.wfsdk_network_ad_btn).performClick();
        assertEquals("market://details?id=com.example.batterysaver",
                shadowOf(app).getNextStartedActivity().getDataString());
        ImageView icon = row.findViewById(R.id.wfsdk_network_ad_icon);
        // The icon loads in the background, so the looper is pumped until a drawable is set, for
        // up to 20 s of looper time.
        for (int i = 0; i < 400 && icon.getDrawable() == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertNotNull(icon.getDrawable());
    }

    @Test
    public void noNetworkOffersToConnectAndPortalShowsInvalidNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the check stops before any request is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        NetWorkCheckActivity activity = runCheck();
        TextView result = activity.findViewById(R.id.wfsdk_network_res_text);
        assertEquals(activity.getString(R.string.no_network), result.getText().toString());
        assertEquals(activity.getString(R.string.wfsdk_network_disconnect),
                text(activity.findViewById(R.id.wfsdk_network_bottom_connected)));
        // In this case the promoted list never gets an adapter.
        assertNull(((ListView) activity.findViewById(R.id.wfsdk_network_ad_list)).getAdapter());
        // Clicking the result opens WFActivity with action "CONNECT" and finishes the check.
        result.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WFActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("CONNECT", started.getAction());
        assertTrue(activity.isFinishing());

        joinWifi("Hotel", "[ESS]", 0x08080808);
        // /login answers 200 instead of 204, so the joined Wi-Fi is reported as invalid.
        System.setProperty(ConnectionWatcher.CHECK_URL_PROPERTY, base + "/login");
        activity = runCheck();
        assertEquals(activity.getString(R.string.invalid_network),
                ((TextView) activity.findViewById(R.id.wfsdk_network_res_text)).getText().toString());
    }

    @Test
    public void failedDownloadAndOpenWifiWithLocalDnsShowUnsafeResult() throws Exception {
        // Open caps and a different DNS value than the passing test's make both the encryption and
        // DNS rows fail.
        joinWifi("Cafe", "[ESS]", 0x0101A8C0);
        // The 404 from /missing fails the download, so the speed text shows a zero rate.
        System.setProperty(SPEED_URL, base + "/missing");
        NetWorkCheckActivity activity = runCheck();

        assertEquals(activity.getString(R.string.unsafe_network),
                ((TextView) activity.findViewById(R.id.wfsdk_network_res_text)).getText().toString());
        assertEquals(R.drawable.wfsdk_ic_failed, status(activity.findViewById(R.id.wfsdk_network_wifi_encrypted)));
        assertEquals(R.drawable.wfsdk_ic_failed, status(activity.findViewById(R.id.wfsdk_network_dns_security)));
        assertEquals(R.drawable.wfsdk_ic_failed, status(activity.findViewById(R.id.wfsdk_network_download_test)));
        assertEquals(activity.getString(R.string.wfsdk_network_security_res_unsafe),
                text(activity.findViewById(R.id.wfsdk_network_bottom_security)));
        assertEquals(Formatter.formatFileSize(app, 0) + "/s", text(activity.findViewById(R.id.wfsdk_network_bottom_speed)));
        ImageView top = activity.findViewById(R.id.wfsdk_network_top_finish);
        // A failed result swaps the top icon for the big white warning drawable.
        assertEquals(R.drawable.warn_white_big, shadowOf(top.getDrawable()).getCreatedFromResId());
        // An unsafe result leaves the current access point unverified.
        assertFalse(verified());
    }
}
