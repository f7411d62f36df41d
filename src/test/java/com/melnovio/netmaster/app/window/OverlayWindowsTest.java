/*
 * Exercises the two overlays that StartUpService brings up: a floating live-speed window, and a
 * banner that offers a network check or a device list when the network changes. network() replaces
 * the active NetworkInfo, sets the Wi-Fi SSID, broadcasts CONNECTIVITY_ACTION and drains the main
 * looper so receivers have run before the assertions. overlays() reads the views currently added
 * through the shadow WindowManager. Every test starts on mobile data through onMobileData. Every
 * test ends by hiding the speed window and running the main looper 8 seconds ahead, so delayed
 * work is settled before the next test.
 */
package com.melnovio.netmaster.app.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.activities.BoostActivity;
import com.melnovio.netmaster.app.activities.DeviceListActivity;
import com.melnovio.netmaster.app.activities.NetWorkCheckActivity;
import com.melnovio.netmaster.startUp.StartUpService;
import com.melnovio.netmaster.util.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * UidStats replaces ShadowTrafficStats for every test here; the total counters are still set
 * through ShadowTrafficStats.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OverlayWindowsTest.UidStats.class)
public class OverlayWindowsTest {
    /** A device that counts the app's own traffic (Robolectric's answers "unsupported"). */
    @Implements(TrafficStats.class)
    public static class UidStats extends ShadowTrafficStats {
        /**
         * Any uid, the app's own included, reads as zero bytes received.
         */
        @Implementation
        protected static long getUidRxBytes(int uid) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Before
    public void onMobileData() {
        // Set without a broadcast, so the speed window's first icon comes from this state; the
        // first test expects the mobile-data icon.
        shadowOf(cm).setActiveNetworkInfo(info(ConnectivityManager.TYPE_MOBILE, null));
    }

    @After
    public void tearDown() {
        SpeedFloatingWindow.getInstance().hide();
        // Advances the main looper clock by 8 seconds and runs every task that falls due.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
    }

    /**
     * Views attached through the WindowManager, in the order they were added; empty when no
     * overlay is up.
     */
    private List<View> overlays() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * A connected NetworkInfo of the given type, with the SSID carried as extra info (null for
     * mobile).
     */
    private static NetworkInfo info(int type, String ssid) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(ssid);
        return info;
    }

    /** The active network becomes info (null: none) and the system says so. */
    private void network(NetworkInfo info) {
        // For Wi-Fi the SSID is also set on WifiManager's connection info, so both sources name
        // the same network.
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
            shadowOf(wifiInfo).setSSID(info.getExtraInfo());
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        }
        shadowOf(cm).setActiveNetworkInfo(info);
        // Even when info is null the broadcast carries a Wi-Fi info with no SSID, while cm reports
        // no active network.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                info != null ? info : info(ConnectivityManager.TYPE_WIFI, null)));
        // Runs the receivers of the broadcast now, so the overlay has already reacted when the
        // next line asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * DOWN then UP at the same point and time with no move in between, which the windows treat as
     * a click.
     */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The resource id the icon's drawable was created from, compared with R.drawable ids.
     */
    private static int icon(View window) {
        return shadowOf(((ImageView) window.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    @Test
    public void floatingWindowShowsLiveSpeedMovesAndOpensBoost() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // 10 << 20 is 10485760 bytes, the baseline read when the window starts sampling.
        ShadowTrafficStats.setTotalRxBytes(10 << 20);
        // Location permission is granted, so creating the service shows the speed window at once.
        Robolectric.buildService(StartUpService.class).create();

        assertEquals(1, overlays().size());
        View window = overlays().get(0);
        assertEquals(R.drawable.wfsdk_speed_data, icon(window));
        // 4 MB received by the first sample, one second after show: about 4000 KB/s, shown whole.
        ShadowTrafficStats.setTotalRxBytes(14 << 20);
        // Polls in real time, up to 50 × 100 ms, about 5 s, draining the looper each round until
        // the speed shows four digits.
        for (int i = 0; i < 50 && !text(window, R.id.wifi_speed).matches("\\d{4}"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String speed = text(window, R.id.wifi_speed);
        // 14 << 20 minus 10 << 20 is 4194304 bytes, or 4096 KB, the upper bound if the sample
        // spans exactly one second; a longer span gives less, for example 4096 / 1.5 ≈ 2730.
        assertTrue(speed, speed.matches("\\d{4}") && Integer.parseInt(speed) > 1000 && Integer.parseInt(speed) <= 4096);

        // A drag moves the window under the finger and opens nothing.
        long t = SystemClock.uptimeMillis();
        // The drag starts at (10, 10) and ends at (200, 300), and all three events share one
        // timestamp.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 300, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 300, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // x follows the finger's shift of 200 − 10 = 190.
        assertEquals(190, params.x);
        // y is the finger's shift of 300 − 10 = 290, less half the window's height.
        assertEquals(290 - window.getHeight() / 2, params.y);
        // A drag must not count as a click.
        assertNull(shadowOf(app).getNextStartedActivity());
        // A tap with no movement opens BoostActivity.
        tap(window, 20, 20);
        assertEquals(BoostActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void floatingWindowNeedsLocationAndItsIconFollowsTheNetwork() {
        SpeedFloatingWindow window = SpeedFloatingWindow.getInstance();
        // No location permission has been granted yet, so starting the service must add no window.
        Robolectric.buildService(StartUpService.class).create();
        assertTrue(overlays().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        window.show();
        // A second show() while the window is up must not add a second view.
        window.show();
        assertEquals(1, overlays().size());
        View view = overlays().get(0);
        // The icon tracks the network: none, then Wi-Fi, then mobile data.
        network(null);
        assertEquals(R.drawable.wfsdk_speed_none, icon(view));
        network(info(ConnectivityManager.TYPE_WIFI, "Cafe"));
        assertEquals(R.drawable.wfsdk_speed, icon(view));
        network(info(ConnectivityManager.TYPE_MOBILE, null));
        assertEquals(R.drawable.wfsdk_speed_data, icon(view));
        window.hide();
        // hide() removes exactly this view from the WindowManager.
        assertFalse(overlays().contains(view));
    }

    @Test
    public void checkWindowOffersSecurityCheckOnNetworkChange() {
        Robolectric.buildService(StartUpService.class).create();
        // Leaving the network first makes the following Wi-Fi connection a change; no network
        // alone brings up no banner.
        network(null);
        assertTrue(overlays().isEmpty());
        network(info(ConnectivityManager.TYPE_WIFI, "Cafe"));

        assertEquals(1, overlays().size());
        View banner = overlays().get(0);
        // The SSID appears in quotes in the title.
        assertEquals("Check the security of \"Cafe\"", text(banner, R.id.wifi_title));
        assertEquals("Check", text(banner, R.id.wifi_confirm));
        // Another new network while the banner is up: the banner shows it.
        network(null);
        // The same banner view is reused and now names the newer network, so there is still a
        // single overlay.
        network(info(ConnectivityManager.TYPE_WIFI, "Home"));
        assertEquals(1, overlays().size());
        assertEquals("Check the security of \"Home\"", text(banner, R.id.wifi_title));
        // Tapping the banner starts the security check and removes the banner.
        tap(banner, 10, 10);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(NetWorkCheckActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void checkWindowShowsDevicesOncePerDayOnKnownNetworks() {
        Robolectric.buildService(StartUpService.class).create();
        network(null);
        // The first connection to Cafe shows the security banner as in the previous test; after 8
        // seconds of looper time it must be gone.
        network(info(ConnectivityManager.TYPE_WIFI, "Cafe"));
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertTrue(overlays().isEmpty());
        // Known network, same day: nothing.
        network(null);
        network(info(ConnectivityManager.TYPE_WIFI, "Cafe"));
        assertTrue(overlays().isEmpty());
        // Known network, last shown another day: the device count (this machine's ARP table).
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("Cafe", "2000-01-01").commit();
        network(null);
        network(info(ConnectivityManager.TYPE_WIFI, "Cafe"));
        View banner = overlays().get(0);
        // The expected count is computed at assertion time with CommonUtils.countArpEntries, so
        // the test holds for whatever the host's table contains.
        assertEquals(CommonUtils.countArpEntries() + " devices are on this Wi-Fi", text(banner, R.id.wifi_title));
        assertEquals("View", text(banner, R.id.wifi_confirm));
        tap(banner, 10, 10);
        assertEquals(DeviceListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Tapping opens the device list and removes the banner.
        assertFalse(overlays().contains(banner));
    }
}
