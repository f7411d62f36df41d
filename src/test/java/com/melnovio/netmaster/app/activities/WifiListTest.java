package com.melnovio.netmaster.app.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.speedwifilibrary.api.AccessPointInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** J2: the Wi-Fi list page of WFActivity and the password dialog its rows open. */
@RunWith(RobolectricTestRunner.class)
public class WifiListTest {
    public static final String PSK = "[WPA2-PSK-CCMP][ESS]";

    public static ScanResult scan(String ssid, String caps, int rssi) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = "aa:bb:cc:00:00:0" + ssid.length();
        r.capabilities = caps;
        r.level = rssi;
        return r;
    }

    /** Home is saved (remark "upstairs", shared, verified, one failure); Cafe open; Neighbour and Old locked. */
    public static WifiManager nearby() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"Home\"";
        c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifi.addNetwork(c);
        app.getSharedPreferences("speedwifi_access_points", 0).edit().putString("remark:Home", "upstairs")
                .putBoolean("shared:Home", true).putBoolean("verified:Home", true).putInt("fails:Home", 1).commit();
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Cafe", "[ESS]", -50), scan("Home", PSK, -60),
                scan("Neighbour", PSK, -70), scan("Old", "[WEP]", -80)));
        return wifi;
    }

    public static ListView wifiList(WFActivity activity) {
        ShadowLooper.idleMainLooper();
        return ((ListFragment) activity.getSupportFragmentManager().getFragments().get(0)).getListView();
    }

    public static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        AlertDialog latest = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            latest = d instanceof AlertDialog ? (AlertDialog) d : latest;
        }
        return latest;
    }

    public static void type(AlertDialog dialog, String text) {
        ((TextView) dialog.findViewById(R.id.password)).setText(text);
    }

    public static int lock(View row) {
        ImageView lock = (ImageView) row.findViewById(R.id.lock_icon);
        return lock.getVisibility() != View.VISIBLE ? 0 : shadowOf(lock.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsScanResultsAndTapsConnectOrAskPassword() {
        nearby();
        WFActivity activity = Robolectric.buildActivity(WFActivity.class).setup().get();
        ListView list = wifiList(activity);
        assertEquals(4, list.getChildCount());

        View cafe = list.getChildAt(0), home = list.getChildAt(1), neighbour = list.getChildAt(2);
        assertEquals("Cafe", ((TextView) cafe.findViewById(R.id.name)).getText().toString());
        assertEquals(0, lock(cafe));
        assertEquals(View.VISIBLE, cafe.findViewById(R.id.more_option).getVisibility());
        assertEquals(View.GONE, cafe.findViewById(R.id.stars_view).getVisibility());
        assertEquals("Home", ((TextView) home.findViewById(R.id.name)).getText().toString());
        assertEquals(R.drawable.wfsdk_ic_lock_open_on, lock(home));
        assertEquals("upstairs", ((TextView) home.findViewById(R.id.marks)).getText().toString());
        RatingBar stars = (RatingBar) home.findViewById(R.id.stars_view);
        assertEquals(View.VISIBLE, stars.getVisibility());
        assertEquals(4, stars.getNumStars());
        assertEquals(R.drawable.wfsdk_ic_lock, lock(neighbour));
        assertEquals(View.GONE, neighbour.findViewById(R.id.marks).getVisibility());
        assertEquals(View.GONE, neighbour.findViewById(R.id.more_option).getVisibility());

        // An open network connects at once.
        cafe.findViewById(R.id.wfsdk_middle).performClick();
        Intent connect = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectingActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals("Cafe", ((AccessPointInfo) connect.getSerializableExtra("intent_extra_accesspoint_info")).getSsid());

        // A locked one asks for its password; fewer than 8 characters are refused.
        neighbour.findViewById(R.id.wfsdk_middle).performClick();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Neighbour", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        View connectButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(connectButton.isEnabled());
        type(dialog, "1234567");
        assertFalse(connectButton.isEnabled());
        type(dialog, "12345678");
        assertTrue(connectButton.isEnabled());
        ((CheckBox) dialog.findViewById(R.id.wifi_share)).setChecked(true);
        connectButton.performClick();
        assertFalse(dialog.isShowing());
        connect = shadowOf(activity).getNextStartedActivity();
        AccessPointInfo ap = (AccessPointInfo) connect.getSerializableExtra("intent_extra_accesspoint_info");
        assertEquals("Neighbour", ap.getSsid());
        assertEquals("12345678", ap.getErrorInfo());
        assertEquals(4, ap.getSignalLevel());
        assertTrue(connect.getBooleanExtra("intent_extra_if_share_ap", false));
    }
}
