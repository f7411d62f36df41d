/*
 * Runs the two Wi-Fi notification services with the intents StartUpService starts them with, then
 * reads back what they post. Notification 1 tracks Wi-Fi state, today's mobile usage and the count
 * of free access points, and its tap opens WFActivity. Notification 2 announces one free access
 * point, opens ConnectingActivity with that access point, and is cancelled once connecting starts.
 * Scan results, connection info and Wi-Fi state are set on the shadows and delivered by broadcasts
 * or by the library's startScan. The main looper is idled before each check so the notification
 * reflects the change. Helpers read either the title and text extras or the inflated custom
 * content view.
 */
package com.melnovio.netmaster.app.service;

import static com.melnovio.speedwifilibrary.api.SpeedWiFiManagerTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.activities.ConnectingActivity;
import com.melnovio.netmaster.app.activities.WFActivity;
import com.melnovio.netmaster.app.traffic.TrafficManager;
import com.melnovio.netmaster.startUp.StartUpService;
import com.melnovio.speedwifilibrary.api.AccessPointInfo;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WifiNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow supplies the scan results and connection info that the services read.
     */
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /**
     * Idles after sending, so the services' receivers have run before the caller asserts.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when nothing is posted under id, which is how cancellation is checked.
     */
    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Joins the title and text extras as "title / text"; an empty text leaves the trailing
     * separator, as in "Disconnected / ".
     */
    private String shown(int id) {
        Notification n = posted(id);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /**
     * Inflates the RemoteViews into a throwaway parent and joins the given TextViews' texts with
     * single spaces, trimming only the ends. The expected strings are therefore the views' texts
     * in the order the ids are given.
     */
    private String view(int id, int... textIds) {
        View v = posted(id).contentView.apply(app, new FrameLayout(app));
        StringBuilder text = new StringBuilder();
        for (int textId : textIds) {
            text.append(((TextView) v.findViewById(textId)).getText()).append(' ');
        }
        return text.toString().trim();
    }

    /** StartUpService's start of the service, as the system would run it. */
    private Intent startedByStartUp(Class<?> service) {
        // Creating StartUpService makes it start its services. The loop drains the started-service
        // queue, discarding other classes, until it finds the requested one, and fails if the
        // queue runs out. Returning that intent lets the test start the service with the same
        // extras.
        Robolectric.buildService(StartUpService.class).create();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                return i;
            }
        }
        throw new AssertionError(service + " not started");
    }

    @Test
    public void wifiNotificationShowsStateUsageAndFreeApCount() throws Exception {
        // 3 << 20 is 3 × 1,048,576 = 3,145,728 bytes, which the notification later shows as 3.00
        // MB.
        ShadowTrafficStats.setMobileRxBytes(3 << 20);
        Intent start = startedByStartUp(WifiNotificationService.class);
        // Flags 0 and start id 1, as a first start.
        Robolectric.buildService(WifiNotificationService.class, start).create().startCommand(0, 1);
        // Before the usage figure arrives the text extra is empty.
        assertEquals("Disconnected / ", shown(1));
        // Today's mobile usage arrives from TrafficManager's worker.
        idle();
        // The marker runs only after the tasks already queued on TrafficManager's worker,
        // including the usage query. The idle after it then delivers what that query posted to the
        // main thread.
        final CountDownLatch queried = new CountDownLatch(1);
        TrafficManager.getInstance(app).execute(new Runnable() {
            public void run() {
                queried.countDown();
            }
        });
        assertTrue(queried.await(5, TimeUnit.SECONDS));
        idle();
        assertEquals("Disconnected 3.00 MB", view(1, R.id.rcmd_notif_title, R.id.rcmd_notif_usage, R.id.rcmd_notif_size));
        // getSavedIntent reads the PendingIntent's wrapped intent without sending it.
        assertEquals(WFActivity.class.getName(), shadowOf(posted(1).contentIntent).getSavedIntent().getComponent().getClassName());

        // The library counts the free access points of a scan; the next scan shows the count.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Cafe", "c0", "[ESS]", -50), scan("Library", "l0", "[ESS]", -70)));
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        SpeedWiFiManager.startScan();
        assertEquals("2 free Wi-Fi found / Tap to connect for free", shown(1));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Cafe");
        shadowOf(wifi).setConnectionInfo(info);
        // Both the SSID and a connected Wi-Fi NetworkInfo are set, so the state reads as connected
        // and the SSID becomes the text.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SpeedWiFiManager.startScan();
        assertEquals("Connected / Cafe", shown(1));

        // The shadow's Wi-Fi is switched off, and the state broadcast carries the matching
        // WIFI_STATE_DISABLED extra, so either source the service reads agrees.
        wifi.setWifiEnabled(false);
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals("Wi-Fi is off / Tap to turn on Wi-Fi", shown(1));
    }

    @Test
    public void freeApNotificationConnectsAndIsCancelled() {
        Intent start = startedByStartUp(WifiFreeAPNotificationService.class);
        Robolectric.buildService(WifiFreeAPNotificationService.class, start).create().startCommand(0, 1);
        // A single open access point, so the announcement names it.
        shadowOf(wifi).setScanResults(Arrays.asList(scan("Cafe", "c0", "[ESS]", -50)));
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        assertEquals("Free Wi-Fi Cafe found / Tap to connect for free", shown(2));
        assertEquals("Free Wi-Fi Cafe found Tap to connect for free", view(2, R.id.rcmd_notif_title, R.id.rcmd_notif_desc));
        Intent tap = shadowOf(posted(2).contentIntent).getSavedIntent();
        assertEquals(ConnectingActivity.class.getName(), tap.getComponent().getClassName());
        // The access point travels as a Serializable extra under this key; its SSID must match the
        // scan.
        assertEquals("Cafe", ((AccessPointInfo) tap.getSerializableExtra("intent_extra_accesspoint_info")).getSsid());
        // Connecting sends the library's cancel broadcast, which takes the notification away.
        Robolectric.buildActivity(ConnectingActivity.class, tap).create();
        // Idling delivers the cancel broadcast, after which nothing is posted under id 2.
        idle();
        assertNull(posted(2));
    }
}
