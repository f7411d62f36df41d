/*
 * Drives a connection the way the Wi-Fi list starts it. setUp starts a loopback HTTP server as the
 * internet check and a SpeedWiFiServer for remarks, and points the speedwifi.check_url and
 * speedwifi.server system properties at them. fromList opens WFActivity over the networks set up
 * by WifiListTest's nearby(), taps a row, answers any password dialog, and builds
 * ConnectingActivity from the intent the list started. systemJoins then plays the supplicant and
 * connectivity broadcasts, and await pumps the main looper until a view shows. The properties must
 * be set before the activities read them, which is why they are set in setUp and restored in
 * tearDown.
 */
package com.melnovio.netmaster.app.activities;

import static com.melnovio.netmaster.app.activities.WifiListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.ads.AdBannerView;
import com.melnovio.speedwifilibrary.api.SpeedWiFiAccessPointManager;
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
import java.util.function.BooleanSupplier;

/** J3 and J5: ConnectingActivity started as the list starts it, and the remark from its success view. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer check;
    private SpeedWiFiServer server;
    /**
     * The WifiManager returned by nearby(); systemJoins sets its connection info, and the saved
     * network configuration is read from it.
     */
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        // The internet check: 204 on /ok (online), a login page elsewhere.
        check = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        check.createContext("/", exchange -> {
            // A length of -1 sends headers with no body, so /ok answers 204 and any other path
            // answers an empty 200, which the test treats as a login page.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 204 : 200, -1);
            exchange.close();
        });
        check.start();
        // The default for each test is an online check; the last test switches to /portal.
        checkPath("/ok");
        server = new SpeedWiFiServer(0, SpeedWiFiServer.OUI_FILE, SpeedWiFiServer.DATA_DIR);
        System.setProperty("speedwifi.server", "http://127.0.0.1:" + server.getPort());
        wifi = nearby();
    }

    @After
    public void tearDown() {
        check.stop(0);
        server.stop();
        // check_url is left pointing at a fixed loopback address on port 9 rather than cleared,
        // while speedwifi.server is cleared.
        System.setProperty("speedwifi.check_url", "http://127.0.0.1:9");
        System.clearProperty("speedwifi.server");
    }

    private void checkPath(String path) {
        System.setProperty("speedwifi.check_url", "http://127.0.0.1:" + check.getAddress().getPort() + path);
    }

    /** ConnectingActivity as a tap on list row `row` starts it (`password` typed when asked). */
    private ConnectingActivity fromList(int row, String password) {
        WFActivity list = Robolectric.buildActivity(WFActivity.class).setup().get();
        // The tap goes to the row's wfsdk_middle view, not to the row itself.
        wifiList(list).getChildAt(row).findViewById(R.id.wfsdk_middle).performClick();
        if (password != null) {
            AlertDialog dialog = latestDialog();
            type(dialog, password);
            ((CheckBox) dialog.findViewById(R.id.wifi_share)).setChecked(true);
            press(dialog, OK);
        }
        // The list only records the intent it started, so the test builds ConnectingActivity from
        // that intent itself.
        return Robolectric.buildActivity(ConnectingActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** The system joins ssid: supplicant done, then Wi-Fi connected. */
    private void systemJoins(String ssid) {
        // Order matters: the supplicant first reports COMPLETED for ssid, then the active network
        // turns into connected Wi-Fi, and only then is the network-state broadcast sent.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, up));
    }

    /** Runs the main looper (up to a minute of its time) until done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            // The 10 ms real sleep lets the HTTP check and the server calls run on their own
            // threads between looper steps; 300 steps of 200 ms give the minute of looper time.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(done.getAsBoolean());
    }

    private static void awaitVisible(ConnectingActivity a, int id) throws InterruptedException {
        await(() -> a.findViewById(id).getVisibility() == View.VISIBLE);
    }

    private static int status(ConnectingActivity activity, int row) {
        // Reads the step row's status icon as a drawable resource id, using WifiListTest's image
        // helper.
        return image(activity.findViewById(row).findViewById(R.id.wifi_status));
    }

    private ConnectingActivity connectedWithPassword() throws InterruptedException {
        ConnectingActivity activity = fromList(2, "12345678");
        // Row 2 asks for a password, and the typed password is saved quoted, as a WPA passphrase,
        // in the second configured network.
        assertEquals("\"12345678\"", wifi.getConfiguredNetworks().get(1).preSharedKey);
        systemJoins("Neighbour");
        awaitVisible(activity, R.id.wifi_success_container);
        return activity;
    }

    @Test
    public void connectStepsLeadToTheSuccessView() throws Exception {
        ConnectingActivity activity = connectedWithPassword();
        // All four connection steps must show the finish icon once the success view is up.
        for (int row : new int[]{R.id.build_connect, R.id.assign_ip, R.id.verify_identity, R.id.check_network}) {
            assertEquals(R.drawable.wfsdk_finish, status(activity, row));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.boost_container).getVisibility());
        assertTrue(((ViewGroup) activity.findViewById(R.id.ad_container)).getChildAt(0) instanceof AdBannerView);
    }

    @Test
    public void remarkFromTheSuccessViewIsSentAndShown() throws Exception {
        ConnectingActivity activity = connectedWithPassword();
        activity.findViewById(R.id.remark_add).performClick();
        AlertDialog dialog = latestDialog();
        View ok = dialog.getButton(OK);
        type(dialog, "window seat");

        // Unanswered: the dialog stays, says so, and offers OK again.
        System.clearProperty("speedwifi.server");
        ok.performClick();
        await(() -> text(dialog.findViewById(R.id.remark_result)).equals(app.getString(R.string.wfsdk_remark_result)));
        // After the failure the dialog must still be open, and OK must be enabled again so the
        // user can retry.
        assertTrue(dialog.isShowing() && ok.isEnabled());

        // Restoring the property lets the second OK press reach the server.
        System.setProperty("speedwifi.server", "http://127.0.0.1:" + server.getPort());
        ok.performClick();
        awaitVisible(activity, R.id.wifi_success_remark);
        assertEquals("window seat", text(activity.findViewById(R.id.wifi_success_remark)));
        assertEquals("window seat", server.getRemark("n0")); // ConnectingActivity sends it under the BSSID
        // The remark is also stored on the access point manager's current entry, not only on the
        // server.
        assertEquals("window seat", SpeedWiFiAccessPointManager.getInstance().getCurrent().getRemark());
    }

    @Test
    public void failuresShowThePasswordViewsOrAnUnstableSuccess() throws Exception {
        // A wrong typed password: the step fails and the password-again view (not the first one) offers the dialog.
        ConnectingActivity activity = fromList(2, "wrongpass");
        // An authentication error on the supplicant broadcast fails the first step, since no join
        // follows.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        awaitVisible(activity, R.id.wifi_fail_container);
        assertEquals(R.drawable.wfsdk_ic_failed, status(activity, R.id.build_connect));
        // After a failure, only the password-again view is shown, and the first password view is
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.input_password_container).getVisibility());
        activity.findViewById(R.id.input_password_again_container).performClick();
        AlertDialog dialog = latestDialog();
        // The retry dialog is titled with the network's SSID.
        assertEquals("Neighbour", text(dialog.findViewById(R.id.alertTitle)));
        press(dialog, CANCEL);

        // Joined, but the internet check meets a login page: success flagged unstable, the check offered.
        checkPath("/portal");
        // Row 0 asks for no password, so no dialog is answered.
        activity = fromList(0, null);
        systemJoins("Cafe");
        awaitVisible(activity, R.id.check_container);
        assertEquals(app.getString(R.string.wifi_connect_success_not_stable), text(activity.findViewById(R.id.wifi_success_result)));
        assertEquals(R.drawable.wfsdk_ic_failed, status(activity, R.id.check_network));
    }
}
