/*
 * Tests the access point menu that a Wi-Fi list row opens, together with the dialogs its items and
 * other callers queue through DialogManager. Helpers open a row's PopupMenuFragment, read its
 * GridView items as a comma-separated string, tap an item by its text, and read the last analytics
 * action. Each test builds WFActivity over the networks from nearby() and, where needed, enqueues
 * a dialog directly. Assertions cover the item sets for open, saved and locked networks, and the
 * order in which queued dialogs appear. They also cover the intents started on confirm and the
 * password field's input class.
 */
package com.melnovio.netmaster.app.dialog;

import static com.melnovio.netmaster.app.activities.WifiListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.app.activities.ConnectingActivity;
import com.melnovio.netmaster.app.activities.WFActivity;
import com.melnovio.netmaster.app.window.OverlayWindowsTest;
import com.melnovio.speedwifilibrary.api.AccessPointInfo;
import com.melnovio.speedwifilibrary.api.SpeedWiFiAccessPointManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * J4: the access point menu of a list row, its actions and the dialogs they queue; J5's remark hint;
 * J27 and J28: the auto-connect and mobile data dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessPointMenuTest {
    /**
     * Set by each test before the helpers that read it are called.
     */
    private WFActivity activity;

    private PopupMenuFragment menu(int row) {
        // The row's "right" view opens the menu; idling lets the menu show before it is looked up.
        wifiList(activity).getChildAt(row).findViewById(R.id.right).performClick();
        ShadowLooper.idleMainLooper();
        // The menu lives in the framework fragment manager under the tag "", not in the support
        // manager that holds the list.
        return (PopupMenuFragment) activity.getFragmentManager().findFragmentByTag("");
    }

    /** The menu's item texts, comma-separated. */
    private static String items(PopupMenuFragment menu) {
        ListAdapter adapter = ((GridView) menu.getDialog().findViewById(R.id.container)).getAdapter();
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is a map whose "text" entry is the label, so a menu with two items
            // gives "Connect,Report".
            texts.append(i > 0 ? "," : "").append(((Map<?, ?>) adapter.getItem(i)).get("text"));
        }
        return texts.toString();
    }

    private static void tap(PopupMenuFragment menu, String item) {
        Dialog dialog = menu.getDialog();
        // indexOf returns -1 for a missing label, so the item click goes to an invalid position.
        int position = Arrays.asList(items(menu).split(",")).indexOf(item);
        ((GridView) dialog.findViewById(R.id.container)).performItemClick(null, position, 0);
        ShadowLooper.idleMainLooper();
        // Every item must both dismiss the dialog and remove the fragment.
        assertFalse(dialog.isShowing() || menu.isAdded());
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String lastEvent() {
        List<Map<String, String>> hits = AnalyticsManager.getInstance().getTracker().getHits();
        // Throws if nothing has been tracked, because it indexes size minus one.
        return hits.get(hits.size() - 1).get("action");
    }

    @Test
    public void menuActionsDoTheirActionAndQueueTheirDialogs() {
        nearby();
        // Home saved but not shared (state 1): it may be shared.
        RuntimeEnvironment.getApplication().getSharedPreferences("speedwifi_access_points", 0).edit()
                .putBoolean("shared:Home", false).commit();
        activity = Robolectric.buildActivity(WFActivity.class).setup().get();
        PopupMenuFragment menu = menu(0);
        assertEquals("Connect,Report", items(menu));
        tap(menu, "Connect");
        assertEquals("Cafe", ap(started()).getSsid());

        // Home, being saved, also offers Disconnect and Forget.
        assertEquals("Connect,Disconnect,Forget,Share,Report", items(menu = menu(1)));
        tap(menu, "Disconnect");
        assertEquals("disconnect", lastEvent());

        // Forget opens its dialog; report, asked meanwhile, waits in the queue until forget closes.
        tap(menu(1), "Forget");
        AlertDialog forget = latestDialog();
        tap(menu(1), "Report");
        // The report dialog is held back because forget is still showing, so latestDialog still
        // returns forget.
        assertSame(forget, latestDialog());
        // Confirming forget opens the system Wi-Fi settings, and closing it releases the queued
        // report dialog.
        press(forget, OK);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
        AlertDialog report = latestDialog();
        assertEquals("Report Home", text(report.findViewById(R.id.alertTitle)));
        assertEquals("Report Home as a bad network?", message(report));
        assertEquals("Report", report.getButton(OK).getText().toString());
        press(report, OK);
        assertFalse(report.isShowing());
        assertEquals("report", lastEvent());

        tap(menu(1), "Share");
        AlertDialog share = latestDialog();
        // The password field takes text as shown at first and after the eye is tapped twice.
        assertEquals(InputType.TYPE_CLASS_TEXT, inputClass(share, 0));
        assertEquals(InputType.TYPE_CLASS_TEXT, inputClass(share, 2));
        type(share, "1234567");
        // Sharing uses the WPA2 rule, so 7 characters keep OK disabled.
        assertFalse(share.getButton(OK).isEnabled());
        type(share, "homepass");
        press(share, OK);
        Intent connect = started();
        assertEquals("homepass", ap(connect).getPassword());
        assertTrue(connect.getBooleanExtra("intent_extra_if_share_ap", false));

        // A locked network's menu offers only the password.
        menu = new PopupMenuFragment();
        menu.bind(activity, SpeedWiFiAccessPointManager.getInstance().getAccessPoints().get(2), activity);
        menu.show(activity.getFragmentManager(), "");
        ShadowLooper.idleMainLooper();
        assertEquals("Password", items(menu));
        tap(menu, "Password");
        AlertDialog password = latestDialog();
        assertEquals("Neighbour", text(password.findViewById(R.id.alertTitle)));
        assertEquals(InputType.TYPE_CLASS_TEXT, inputClass(password, 0));
        assertEquals(InputType.TYPE_CLASS_TEXT, inputClass(password, 2));
        press(password, CANCEL);
    }

    @Test
    public void remarkHintLeadsToSharing() {
        nearby();
        activity = Robolectric.buildActivity(WFActivity.class).setup().get();
        AccessPointInfo home = SpeedWiFiAccessPointManager.getInstance().getAccessPoints().get(1);
        // Queued with a null group; the hint's OK leads to the share dialog for the same network.
        DialogManager.getInstance().enqueue(activity, null, new RemarkHintDialog(home.getSsid(), home, null));
        press(latestDialog(), OK);
        AlertDialog share = latestDialog();
        // The hint is the format string filled with the network's SSID.
        assertEquals(activity.getString(R.string.wfsdk_share_hint, "Home"), text(share.findViewById(R.id.hint)));
        type(share, "homepass");
        press(share, OK);
        Intent connect = started();
        assertEquals("Home", ap(connect).getSsid());
        assertTrue(connect.getBooleanExtra("intent_extra_if_share_ap", false));
    }

    /** The input class of a dialog's password field after its eye icon is tapped the given times. */
    private static int inputClass(AlertDialog dialog, int eyeTaps) {
        TextView field = dialog.findViewById(R.id.password);
        for (int i = 0; i < eyeTaps; i++) {
            // Taps at the field's right edge, where the eye icon sits.
            OverlayWindowsTest.tap(field, field.getRight(), 0);
        }
        // Masking drops the variation: 0x81 (text plus password) and 0x91 (text plus visible
        // password) both give 1, TYPE_CLASS_TEXT.
        return field.getInputType() & InputType.TYPE_MASK_CLASS;
    }

    private static String message(AlertDialog dialog) {
        // The message is the first child of hold_content.
        return text(((ViewGroup) dialog.findViewById(R.id.hold_content)).getChildAt(0));
    }

    @Test
    public void autoConnectDialogConnectsOrIsCancelled() {
        nearby();
        activity = Robolectric.buildActivity(WFActivity.class).setup().get();
        AccessPointInfo cafe = SpeedWiFiAccessPointManager.getInstance().getAccessPoints().get(0);
        DialogManager.getInstance().enqueue(activity, null, new AutoConnectDialog(cafe.getSsid(), null, cafe));
        AlertDialog dialog = latestDialog();
        assertEquals("Connect to Cafe automatically?", message(dialog));
        press(dialog, OK);
        assertFalse(dialog.isShowing());
        Intent connect = started();
        assertEquals(ConnectingActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals("Cafe", ap(connect).getSsid());

        // Enqueued again after the first dialog has closed; cancelling must start nothing, and the
        // earlier intent was already taken by started().
        DialogManager.getInstance().enqueue(activity, null, new AutoConnectDialog(cafe.getSsid(), null, cafe));
        press(dialog = latestDialog(), CANCEL);
        assertFalse(dialog.isShowing());
        assertNull(started());
    }

    @Test
    public void mobileDataDialogButtonsCloseIt() {
        // nearby() is not called, since this dialog needs no networks.
        activity = Robolectric.buildActivity(WFActivity.class).setup().get();
        DialogManager.getInstance().enqueue(activity, null, new MobileDataDialog("Mobile data", null));
        AlertDialog dialog = latestDialog();
        assertEquals("No Wi-Fi. Turn on mobile data?", message(dialog));
        // Without MODIFY_PHONE_STATE the toggle is skipped, and the dialog still closes.
        press(dialog, OK);
        assertFalse(dialog.isShowing());
        // Queued with a group of its own, it shows all the same.
        DialogManager.getInstance().enqueue(activity, new DialogManager.DialogGroup() { }, new MobileDataDialog("Mobile data", null));
        assertTrue((dialog = latestDialog()).isShowing());
        press(dialog, CANCEL);
        assertFalse(dialog.isShowing());
    }
}
