package com.melnovio.netmaster.app.dialog;

import static com.melnovio.netmaster.app.activities.WifiListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.app.activities.ConnectingActivity;
import com.melnovio.netmaster.app.activities.WFActivity;
import com.melnovio.speedwifilibrary.api.AccessPointInfo;
import com.melnovio.speedwifilibrary.api.SpeedWiFiAccessPointManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J4: the access point menu of a list row, its actions and the dialogs they queue. */
@RunWith(RobolectricTestRunner.class)
public class AccessPointMenuTest {
    private WFActivity activity;
    private ListView list;

    private PopupMenuFragment menu(int row) {
        list.getChildAt(row).findViewById(R.id.right).performClick();
        ShadowLooper.idleMainLooper();
        return (PopupMenuFragment) activity.getFragmentManager().findFragmentByTag("");
    }

    private static List<String> items(PopupMenuFragment menu) {
        ListAdapter adapter = ((GridView) menu.getDialog().findViewById(R.id.container)).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add((String) ((Map<?, ?>) adapter.getItem(i)).get("text"));
        }
        return texts;
    }

    private void tap(PopupMenuFragment menu, int textRes) {
        android.app.Dialog dialog = menu.getDialog();
        ((GridView) dialog.findViewById(R.id.container)).performItemClick(null, items(menu).indexOf(activity.getString(textRes)), 0);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing() || menu.isAdded());
    }

    private List<String> texts(int... res) {
        List<String> texts = new ArrayList<>();
        for (int r : res) {
            texts.add(activity.getString(r));
        }
        return texts;
    }

    private String lastEvent() {
        List<Map<String, String>> hits = AnalyticsManager.getInstance().getTracker().getHits();
        return hits.get(hits.size() - 1).get("&ea");
    }

    @Test
    public void menuActionsDoTheirActionAndQueueTheirDialogs() {
        nearby();
        // Home saved but not shared (state 1): it may be shared.
        RuntimeEnvironment.getApplication().getSharedPreferences("speedwifi_access_points", 0).edit()
                .remove("shared:Home").commit();
        activity = Robolectric.buildActivity(WFActivity.class).setup().get();
        list = wifiList(activity);

        PopupMenuFragment menu = menu(0);
        assertEquals("Cafe", ((TextView) menu.getDialog().findViewById(R.id.name)).getText().toString());
        assertEquals(texts(R.string.wfsdk_menu_connect, R.string.wfsdk_menu_report), items(menu));
        tap(menu, R.string.wfsdk_menu_connect);
        Intent connect = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectingActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals("Cafe", ((AccessPointInfo) connect.getSerializableExtra("intent_extra_accesspoint_info")).getSsid());

        assertEquals(texts(R.string.wfsdk_menu_connect, R.string.wfsdk_menu_disconnect, R.string.wfsdk_menu_forget,
                R.string.wfsdk_menu_share, R.string.wfsdk_menu_report), items(menu = menu(1)));
        tap(menu, R.string.wfsdk_menu_disconnect);
        assertEquals("disconnect", lastEvent());

        // Forget opens its dialog; report, asked meanwhile, waits in the queue until forget closes.
        tap(menu(1), R.string.wfsdk_menu_forget);
        AlertDialog forget = latestDialog();
        assertEquals(activity.getString(R.string.wfsdk_forget_content),
                ((TextView) ((android.view.ViewGroup) forget.findViewById(R.id.hold_content)).getChildAt(0)).getText().toString());
        tap(menu(1), R.string.wfsdk_menu_report);
        assertSame(forget, latestDialog());
        forget.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        AlertDialog report = latestDialog();
        assertNotSame(forget, report);
        assertEquals("Report Home", ((TextView) report.findViewById(R.id.alertTitle)).getText().toString());
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(report.isShowing());
        assertEquals("report", lastEvent());

        tap(menu(1), R.string.wfsdk_menu_share);
        AlertDialog share = latestDialog();
        type(share, "1234567");
        assertFalse(share.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        type(share, "homepass");
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        connect = shadowOf(activity).getNextStartedActivity();
        assertEquals("homepass", ((AccessPointInfo) connect.getSerializableExtra("intent_extra_accesspoint_info")).getErrorInfo());
        assertTrue(connect.getBooleanExtra("intent_extra_if_share_ap", false));

        // A locked network's menu offers only the password.
        PopupMenuFragment locked = new PopupMenuFragment();
        locked.bind(activity, SpeedWiFiAccessPointManager.getInstance().getAccessPoints().get(2), activity);
        locked.show(activity.getFragmentManager(), "");
        ShadowLooper.idleMainLooper();
        assertEquals(texts(R.string.wfsdk_menu_password), items(locked));
        tap(locked, R.string.wfsdk_menu_password);
        AlertDialog password = latestDialog();
        assertEquals("Neighbour", ((TextView) password.findViewById(R.id.alertTitle)).getText().toString());
        password.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }
}
