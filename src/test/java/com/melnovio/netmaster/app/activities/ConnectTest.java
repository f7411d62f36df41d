package com.melnovio.netmaster.app.activities;

import static com.melnovio.netmaster.app.activities.WifiListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.TextView;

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

/** J3 and J5: ConnectingActivity started as the list starts it, and the remark from its success view. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private HttpServer check;
    private SpeedWiFiServer server;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        // The internet check answers 204 on /ok (online) and a login page elsewhere.
        check = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        check.createContext("/", exchange -> {
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 204 : 200, -1);
            exchange.close();
        });
        check.start();
        checkPath("/ok");
        server = new SpeedWiFiServer(0, SpeedWiFiServer.OUI_FILE, SpeedWiFiServer.DATA_DIR);
        System.setProperty("speedwifi.server", "http://127.0.0.1:" + server.getPort());
        wifi = nearby();
    }

    @After
    public void tearDown() {
        check.stop(0);
        server.stop();
        System.clearProperty("speedwifi.check_url");
        System.clearProperty("speedwifi.server");
    }

    private void checkPath(String path) {
        System.setProperty("speedwifi.check_url", "http://127.0.0.1:" + check.getAddress().getPort() + path);
    }

    /** The intent a tap on row `row` of the Wi-Fi list sends (typing `password` when asked). */
    private Intent fromList(int row, String password) {
        WFActivity list = Robolectric.buildActivity(WFActivity.class).setup().get();
        wifiList(list).getChildAt(row).findViewById(R.id.wfsdk_middle).performClick();
        if (password != null) {
            AlertDialog dialog = latestDialog();
            type(dialog, password);
            ((CheckBox) dialog.findViewById(R.id.wifi_share)).setChecked(true);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return shadowOf(list).getNextStartedActivity();
    }

    /** The system joins ssid: supplicant done, then the Wi-Fi network connected. */
    private void systemJoins(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, up));
    }

    /** Runs the main looper until the view shows (background answers included). */
    private static void awaitVisible(ConnectingActivity activity, int id) throws InterruptedException {
        for (int i = 0; i < 300 && activity.findViewById(id).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }

    private static int statusIcon(ConnectingActivity activity, int row) {
        ImageView icon = (ImageView) activity.findViewById(row).findViewById(R.id.wifi_status);
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private ConnectingActivity connectedWithPassword() throws InterruptedException {
        ConnectingActivity activity = Robolectric.buildActivity(ConnectingActivity.class, fromList(2, "12345678")).setup().get();
        assertEquals("Neighbour", ((TextView) activity.findViewById(R.id.wifi_name)).getText().toString());
        assertEquals("\"12345678\"", wifi.getConfiguredNetworks().get(1).preSharedKey);
        systemJoins("Neighbour");
        awaitVisible(activity, R.id.wifi_success_container);
        return activity;
    }

    @Test
    public void connectStepsLeadToTheSuccessView() throws Exception {
        ConnectingActivity activity = connectedWithPassword();
        assertEquals(View.GONE, activity.findViewById(R.id.wifi_connect_container).getVisibility());
        for (int row : new int[]{R.id.build_connect, R.id.assign_ip, R.id.verify_identity, R.id.check_network}) {
            assertEquals(R.drawable.wfsdk_finish, statusIcon(activity, row));
        }
        assertEquals("Neighbour", ((TextView) activity.findViewById(R.id.wifi_success_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remark_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.boost_container).getVisibility());
        assertTrue(((ViewGroup) activity.findViewById(R.id.ad_container)).getChildAt(0) instanceof AdBannerView);
        activity.findViewById(R.id.boost_container).performClick();
        assertEquals(BoostActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void remarkFromTheSuccessViewIsSentAndShown() throws Exception {
        ConnectingActivity activity = connectedWithPassword();
        activity.findViewById(R.id.remark_add).performClick();
        AlertDialog dialog = latestDialog();
        View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        type(dialog, "window seat");
        assertTrue(ok.isEnabled());

        // Refused by the server: the dialog stays, says so, and offers OK again.
        server.stop();
        ok.performClick();
        awaitText(dialog, R.id.remark_result);
        assertTrue(dialog.isShowing() && ok.isEnabled());

        server = new SpeedWiFiServer(0, SpeedWiFiServer.OUI_FILE, SpeedWiFiServer.DATA_DIR);
        System.setProperty("speedwifi.server", "http://127.0.0.1:" + server.getPort());
        ok.performClick();
        awaitVisible(activity, R.id.wifi_success_remark);
        assertFalse(dialog.isShowing());
        assertEquals("window seat", ((TextView) activity.findViewById(R.id.wifi_success_remark)).getText().toString());
        assertEquals("window seat", server.getRemark("aa:bb:cc:00:00:09"));
        assertEquals("window seat", SpeedWiFiAccessPointManager.getInstance().getCurrent().getIdentity());
    }

    @Test
    public void failuresShowThePasswordViewsOrAnUnstableSuccess() throws Exception {
        // A wrong typed password: the failed step is marked and the password-again view offers the dialog.
        ConnectingActivity activity = Robolectric.buildActivity(ConnectingActivity.class, fromList(2, "wrongpass")).setup().get();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        awaitVisible(activity, R.id.wifi_fail_container);
        assertEquals(R.drawable.wfsdk_ic_failed, statusIcon(activity, R.id.build_connect));
        assertEquals(View.GONE, activity.findViewById(R.id.input_password_container).getVisibility());
        activity.findViewById(R.id.input_password_again_container).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals("Neighbour", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // An open network that never joins: the first password view.
        activity = Robolectric.buildActivity(ConnectingActivity.class, fromList(0, null)).setup().get();
        awaitVisible(activity, R.id.wifi_fail_container);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.input_password_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.input_password_again_container).getVisibility());

        // Joined, but the internet check meets a login page: success flagged unstable, with the check offered.
        checkPath("/portal");
        activity = Robolectric.buildActivity(ConnectingActivity.class, fromList(0, null)).setup().get();
        systemJoins("Cafe");
        awaitVisible(activity, R.id.check_container);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_success_container).getVisibility());
        assertEquals(activity.getString(R.string.wifi_connect_success_not_stable),
                ((TextView) activity.findViewById(R.id.wifi_success_result)).getText().toString());
        assertEquals(R.drawable.wfsdk_ic_failed, statusIcon(activity, R.id.check_network));
        activity.findViewById(R.id.check_container).performClick();
        assertEquals("ConnectingActivity", shadowOf(activity).getNextStartedActivity().getAction());
    }

    private static void awaitText(AlertDialog dialog, int id) throws InterruptedException {
        TextView view = (TextView) dialog.findViewById(id);
        for (int i = 0; i < 300 && view.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wfsdk_remark_result), view.getText().toString());
    }
}
