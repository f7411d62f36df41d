/*
 * Tests the LAN device list. A fake ARP table is written to a temp file that CommonUtils.arpFile
 * is pointed at, and a loopback SpeedWiFiServer is set up for the manufacturer lookup. The current
 * Wi-Fi reports SSID "Home" and address 192.168.1.20. open binds a running WifiP2PService, starts
 * DeviceListActivity and pumps the looper until the title is filled, which marks the end of the
 * scan. The tests then read each row's name, IP and icon entry name, feed NsdManager discovery and
 * resolve callbacks, and check the scan button and unbinding on destroy. tearDown puts the static
 * arpFile back so later tests read their usual path.
 */
package com.melnovio.netmaster.app.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.service.WifiP2PService;
import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;
import com.melnovio.speedwifilibrary.server.SpeedWiFiServer;
import com.mobvista.msdk.out.MvWallHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;

/** J10: the LAN device list from an ARP table, the library's server on 127.0.0.1 and service discovery. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    /**
     * Each test's rows are written after this header line, so the file has the layout of the
     * system ARP table.
     */
    private static final String HEADER = "IP address       HW type     Flags       HW address            Mask     Device\n";
    private Application app;
    private SpeedWiFiServer server;
    private String savedArp;
    private File arp;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new SpeedWiFiServer(0, SpeedWiFiServer.OUI_FILE, SpeedWiFiServer.DATA_DIR);
        System.setProperty(SpeedWiFiManager.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // arpFile is static and shared, so the old value is saved here and restored in tearDown.
        savedArp = CommonUtils.arpFile;
        arp = File.createTempFile("arp", null);
        arp.deleteOnExit();
        CommonUtils.arpFile = arp.getPath();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(SpeedWiFiManager.SERVER_PROPERTY);
        CommonUtils.arpFile = savedArp;
    }

    /** Lets DeviceListActivity bind to a running WifiP2PService. */
    static void bindP2PService(Application app) {
        Intent bind = new Intent(app, WifiP2PService.class);
        // Creating the service and registering its binder for this exact intent makes the
        // activity's bindService connect to a live instance.
        WifiP2PService service = Robolectric.buildService(WifiP2PService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, WifiP2PService.class), service.onBind(bind));
    }

    /** Opens the list with the ARP table given, bound to a running WifiP2PService, and waits for the lookup. */
    private ActivityController<DeviceListActivity> open(String arpRows) throws Exception {
        // The file is overwritten on every open, so a test can open the list several times with
        // different tables.
        Files.write(arp.toPath(), (HEADER + arpRows).getBytes("UTF-8"));
        bindP2PService(app);
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        TextView title = controller.get().findViewById(R.id.list_title);
        // The title stays empty until the lookup finishes; 500 steps give up to 50 s of looper
        // time, and the test goes on even if it never fills.
        for (int i = 0; i < 500 && title.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return controller;
    }

    /** Name and icon of each row as the list shows them. */
    private static String rows(DeviceListActivity activity) {
        ListView list = activity.findViewById(R.id.device_list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as convertView builds a fresh row for each position, regardless of what
            // the ListView has laid out.
            View row = list.getAdapter().getView(i, null, list);
            // The drawable's source resource id turns into an entry name such as wfsdk_unknown,
            // which keeps the expected text readable.
            int icon = shadowOf(((ImageView) row.findViewById(R.id.device_icon)).getDrawable()).getCreatedFromResId();
            out.append(((TextView) row.findViewById(R.id.device_name)).getText()).append(" ")
                    .append(((TextView) row.findViewById(R.id.device_ip)).getText()).append(" ")
                    .append(activity.getResources().getResourceEntryName(icon)).append("\n");
        }
        return out.toString();
    }

    private static String title(DeviceListActivity activity) {
        return ((TextView) activity.findViewById(R.id.list_title)).getText().toString();
    }

    @Test
    public void arpHostsGetManufacturerNamesIconsAndDiscoveredServiceNames() throws Exception {
        // Five hosts are listed, but the .23 entry does not appear among the rows; the header
        // count of 5 is the own device plus the four hosts shown.
        ActivityController<DeviceListActivity> controller = open(
                "192.168.1.1      0x1         0x2         98:06:37:11:22:33     *        wlan0\n"
                + "192.168.1.23     0x1         0x0         00:00:00:00:00:00     *        wlan0\n"
                + "192.168.1.30     0x1         0x2         60:8b:0e:aa:bb:cc     *        wlan0\n"
                + "192.168.1.40     0x1         0x2         00:1b:21:aa:bb:cc     *        wlan0\n"
                + "192.168.1.50     0x1         0x2         02:00:00:00:00:01     *        wlan0\n");
        DeviceListActivity activity = controller.get();
        String ssid = SpeedWiFiManager.getWifiInfo().getSSID();
        assertEquals(activity.getString(R.string.wfsdk_device_list_header, 5, ssid), title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_btn).getVisibility());
        // The own device always comes first, labelled with its WifiInfo address; hosts come in
        // table order, and a vendor prefix the server does not know gives "Unknown device" with
        // the unknown icon.
        assertEquals("My device 192.168.1.20 wfsdk_my\n"
                + "IEEE Registration Authority 192.168.1.1 wfsdk_android\n"
                + "Apple, Inc. 192.168.1.30 wfsdk_apple\n"
                + "Intel Corporate 192.168.1.40 wfsdk_windows\n"
                + "Unknown device 192.168.1.50 wfsdk_unknown\n", rows(activity));

        // Another phone on the LAN announces its service: the system finds and resolves it.
        NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Ann's phone");
        found.setServiceType("_http._tcp.");
        // The activity has registered a discovery listener for "_http._tcp."; the found callback
        // leads it to ask for a resolve, whose listener is called next.
        shadowOf(nsd).getDiscoveryListeners("_http._tcp.").get(0).onServiceFound(found);
        // The host is set before resolving, and is what ties the service to the .50 row.
        found.setHost(InetAddress.getByName("192.168.1.50"));
        shadowOf(nsd).getResolveListeners(found).get(0).onServiceResolved(found);
        shadowOf(Looper.getMainLooper()).idle();
        // The lookbehind split keeps each trailing newline, so index 4 is the fifth row, the
        // former unknown device now showing the service name.
        assertEquals("Ann's phone 192.168.1.50 wfsdk_unknown\n", rows(activity).split("(?<=\n)")[4]);

        activity.findViewById(R.id.scan_btn_view).performClick();
        // The scan button opens the MvWallHandler wall exactly once.
        assertEquals(1, MvWallHandler.opened);
        controller.destroy();
        // Destroying the activity must unbind the P2P service connection it bound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void emptyArpTableAndUnreachableServerLeaveUnknownRows() throws Exception {
        // An empty table still gives one row, the own device, and a count of 1.
        DeviceListActivity activity = open("").get();
        assertEquals(activity.getString(R.string.wfsdk_device_list_header, 1,
                SpeedWiFiManager.getWifiInfo().getSSID()), title(activity));
        assertEquals("My device 192.168.1.20 wfsdk_my\n", rows(activity));

        // With no server configured, the manufacturer lookup cannot run and the host falls back to
        // the unknown row.
        System.clearProperty(SpeedWiFiManager.SERVER_PROPERTY);
        activity = open("192.168.1.30     0x1         0x2         60:8b:0e:aa:bb:cc     *        wlan0\n").get();
        assertEquals("My device 192.168.1.20 wfsdk_my\nUnknown device 192.168.1.30 wfsdk_unknown\n", rows(activity));

        // An ARP table that cannot be read still ends the scan.
        CommonUtils.arpFile = arp.getPath() + ".missing";
        assertEquals(View.VISIBLE, open("").get().findViewById(R.id.scan_btn).getVisibility());
    }
}
