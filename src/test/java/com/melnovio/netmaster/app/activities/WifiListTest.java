/*
 * Drives WFActivity's Wi-Fi list page and AccessPointAdapter's free access point rows, using
 * public helpers that AccessPointMenuTest also imports. nearby() seeds the shadow WifiManager with
 * four scan results, a saved configuration and stored per-network preferences; the list test then
 * reads rows by position in that order. The dialog helpers idle the main looper before reading or
 * after pressing, so the queued dialog work has run. Password dialogs are checked for minimum
 * lengths per security type, the eye icon is checked by tapping at window coordinates, and
 * recycled row views are checked to make sure each field is reset.
 */
package com.melnovio.netmaster.app.activities;

import static com.melnovio.speedwifilibrary.api.SpeedWiFiManagerTest.scan;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.accesspoint.AccessPoint;
import com.melnovio.netmaster.app.adapter.AccessPointAdapter;
import com.melnovio.netmaster.app.window.OverlayWindowsTest;
import com.melnovio.speedwifilibrary.api.AccessPointInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J2: the Wi-Fi list page of WFActivity and the password dialog its rows open; J26: free access point rows. */
@RunWith(RobolectricTestRunner.class)
public class WifiListTest {
    public static final int OK = AlertDialog.BUTTON_POSITIVE, CANCEL = AlertDialog.BUTTON_NEGATIVE;

    /** Cafe open; Home saved (remark, shared, verified, one failure); Neighbour (WPA2) and Old (WEP) locked. */
    public static WifiManager nearby() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so WFActivity does not stop at a location request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        WifiConfiguration c = new WifiConfiguration();
        // WifiConfiguration keeps the SSID in quotes, while the scan results and preference keys
        // use the bare name.
        c.SSID = "\"Home\"";
        c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifi.addNetwork(c);
        // Preference keys are "<field>:<ssid>" in the file "speedwifi_access_points" opened with
        // mode 0 (private); commit writes them synchronously, so they are in place before the
        // activity reads them.
        app.getSharedPreferences("speedwifi_access_points", 0).edit().putString("remark:Home", "upstairs")
                .putBoolean("shared:Home", true).putBoolean("verified:Home", true).putInt("fails:Home", 1).commit();
        // The order and falling signal levels (-50 to -80) match the row order the list test
        // asserts: Cafe, Home, Neighbour, Old.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Cafe", "c0", "[ESS]", -50), scan("Home", "h0", "[WPA2-PSK-CCMP]", -60),
                scan("Neighbour", "n0", "[WPA2-PSK-CCMP]", -70), scan("Old", "o0", "[WEP]", -80)));
        return wifi;
    }

    public static ListView wifiList(WFActivity activity) {
        ShadowLooper.idleMainLooper();
        // Assumes the list fragment is the first fragment added; idling first lets its transaction
        // and layout finish.
        return ((ListFragment) activity.getSupportFragmentManager().getFragments().get(0)).getListView();
    }

    public static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        AlertDialog latest = null;
        // Walks every dialog shown so far and keeps the last AlertDialog, skipping other dialog
        // types; it returns null when none has been shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            latest = d instanceof AlertDialog ? (AlertDialog) d : latest;
        }
        return latest;
    }

    /** Presses a dialog button and lets the dismissal reach DialogManager. */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The dismissal is posted, so without idling the queue in DialogManager would not move on
        // before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    /**
     * setText replaces the whole field, so successive calls test each length from scratch.
     */
    public static void type(AlertDialog dialog, String text) {
        ((TextView) dialog.findViewById(R.id.password)).setText(text);
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    public static int image(View view) {
        // Compares resource ids instead of drawables, since the shadow records which id a drawable
        // was inflated from.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    public static AccessPointInfo ap(Intent intent) {
        // Throws ClassCastException if the extra holds something other than an AccessPointInfo.
        return (AccessPointInfo) intent.getSerializableExtra("intent_extra_accesspoint_info");
    }

    /** Touches the dialog's window at x in the view's own coordinates, halfway down the view. */
    private static void tap(AlertDialog dialog, View view, int x) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // For example, a view at window (20, 100) with height 48, tapped at x 10, is touched at
        // (30, 124).
        OverlayWindowsTest.tap(dialog.getWindow().getDecorView(), at[0] + x, at[1] + view.getHeight() / 2);
    }

    private static int lock(View row) {
        View lock = row.findViewById(R.id.lock_icon);
        // Open networks hide the icon, so 0 stands for no lock here; GONE and INVISIBLE both count
        // as hidden.
        return lock.getVisibility() != View.VISIBLE ? 0 : image(lock);
    }

    @Test
    public void listShowsScanResultsAndTapsConnectOrAskPassword() {
        WifiManager wifi = nearby();
        WFActivity activity = Robolectric.buildActivity(WFActivity.class).setup().get();
        ListView list = wifiList(activity);
        // All four scan results are laid out as children, so child indexes equal list positions.
        assertEquals(4, list.getChildCount());
        View cafe = list.getChildAt(0), home = list.getChildAt(1), neighbour = list.getChildAt(2);
        assertEquals("Cafe", text(cafe.findViewById(R.id.name)));
        assertEquals(0, lock(cafe));
        assertEquals(View.GONE, cafe.findViewById(R.id.stars_view).getVisibility());
        assertEquals(R.drawable.wfsdk_ic_lock_open_on, lock(home));
        assertEquals("upstairs", text(home.findViewById(R.id.marks)));
        RatingBar stars = (RatingBar) home.findViewById(R.id.stars_view);
        assertTrue(stars.getVisibility() == View.VISIBLE && stars.getNumStars() == 4);
        assertEquals(View.VISIBLE, home.findViewById(R.id.more_option).getVisibility());
        assertEquals(R.drawable.wfsdk_ic_lock, lock(neighbour));
        assertEquals(View.GONE, neighbour.findViewById(R.id.more_option).getVisibility());

        // An open network connects at once.
        cafe.findViewById(R.id.wfsdk_middle).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees only later
        // starts.
        Intent connect = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectingActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals("Cafe", ap(connect).getSsid());

        // A locked one asks for its password: fewer than 8 characters are refused, 5 will do for WEP.
        neighbour.findViewById(R.id.wfsdk_middle).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals("Neighbour", text(dialog.findViewById(R.id.alertTitle)));
        // OK starts disabled while the field is empty.
        assertFalse(dialog.getButton(OK).isEnabled());
        type(dialog, "1234567");
        assertFalse(dialog.getButton(OK).isEnabled());
        type(dialog, "12345678");
        press(dialog, OK);
        connect = shadowOf(activity).getNextStartedActivity();
        assertEquals("12345678", ap(connect).getPassword());
        assertEquals(4, ap(connect).getState());

        list.getChildAt(3).findViewById(R.id.wfsdk_middle).performClick();
        dialog = latestDialog();
        // A tap on the text beside the eye icon leaves the password shown; a tap on the icon hides it.
        TextView field = (TextView) dialog.findViewById(R.id.password);
        // x is measured from the field's left edge, so width-40 lands on the text and width-3
        // lands on the eye icon.
        tap(dialog, field, field.getWidth() - 40);
        // The text tap leaves the input type unchanged, so a WEP field opens with its password
        // visible.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, field.getInputType());
        tap(dialog, field, field.getWidth() - 3);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
        // WEP accepts 5 characters where WPA2 needed 8, so 4 is the case refused here.
        type(dialog, "1234");
        assertFalse(dialog.getButton(OK).isEnabled());
        type(dialog, "12345");
        assertTrue(dialog.getButton(OK).isEnabled());
        press(dialog, CANCEL);

        // The open network's row, reused for the locked WEP one, shows Old's own state.
        View old = list.getAdapter().getView(3, cafe, list);
        assertEquals(R.drawable.wfsdk_ic_lock, lock(old));
        assertEquals(View.GONE, old.findViewById(R.id.more_option).getVisibility());
        assertEquals(View.VISIBLE, old.findViewById(R.id.feel_lucky).getVisibility());

        // A network that comes into range while the list is shown gets its row.
        List<ScanResult> inRange = new ArrayList<>(wifi.getScanResults());
        inRange.add(scan("Airport", "a0", "[ESS]", -90));
        shadowOf(wifi).setScanResults(inRange);
        // wifiList idles the looper, which lets the receiver rebuild the list before the row is
        // read.
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        assertEquals("Airport", text(wifiList(activity).getChildAt(4).findViewById(R.id.name)));
    }

    /**
     * Fills the public fields directly, because AccessPointAdapter only reads them.
     */
    private static AccessPoint free(String name, String marks, float rating, double distance) {
        AccessPoint ap = new AccessPoint();
        ap.name = name;
        ap.marks = marks;
        ap.rating = rating;
        ap.distance = distance;
        return ap;
    }

    @Test
    public void freeAccessPointRowsShowNameMarksRatingAndDistance() {
        // Built without an activity or parent, so the rows are inflated outside any list.
        AccessPointAdapter adapter = new AccessPointAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList(free("Library", "", 0, 12.9), free("Station", "fast, free", 4.5f, 230)));
        View row = adapter.getView(0, null, null);
        // The name and the meter text are joined with a space; 12.9 is shown as "12 m", so the
        // distance is cut down rather than rounded up.
        assertEquals("Library 12 m", text(row.findViewById(R.id.name)) + " " + text(row.findViewById(R.id.meter)));
        assertEquals(View.GONE, row.findViewById(R.id.marks).getVisibility());
        // With a rating of 0 the plain free icon is shown; Station's 4.5 gets the star icon.
        assertEquals(R.drawable.wfsdk_free_on, image(row.findViewById(R.id.icon)));

        // The row recycled for the next access point shows its marks and star.
        row = adapter.getView(1, row, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.marks).getVisibility());
        assertEquals("fast, free", text(row.findViewById(R.id.marks)));
        assertEquals(R.drawable.wfsdk_free_star_on, image(row.findViewById(R.id.icon)));
    }
}
