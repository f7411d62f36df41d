/*
 * Checks that WFActivity requests fine location either directly or after a rationale dialog, and
 * that the library's server calls then carry the device position. A local HTTP server collects
 * each request body in a queue, and the test polls that queue. A system property points the
 * library at that server. The test also swaps CommonUtils.arpFile and restores both of these in
 * the finally block. Location fixes are simulated on the shadow LocationManager, and the main
 * looper is idled between steps so that dialogs, permission callbacks and location updates are
 * delivered before each assertion.
 */
package com.melnovio.netmaster.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;

import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WFActivityPermissionTest {
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * Builds a GPS fix stamped with the current time, so the listener does not receive a fix that
     * is older than the last one it saw.
     */
    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void locationAskedAfterTheRationaleThenSentWithTheLibrarysServerCalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No rationale due: the request goes straight out.
        ActivityController<WFActivity> first = Robolectric.buildActivity(WFActivity.class).setup();
        assertEquals(LOCATION, shadowOf(first.get()).getLastRequestedPermission().requestedPermissions[0]);
        // The first activity is torn down so the second launch starts fresh under the rationale
        // flag.
        first.pause().stop().destroy();

        // With the rationale flag set, setup shows the "dialog" fragment instead of requesting,
        // which is why no request is recorded until the positive button is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        ActivityController<WFActivity> main = Robolectric.buildActivity(WFActivity.class).setup();
        // Lets the rationale fragment's transaction commit before it is looked up by tag.
        ShadowLooper.idleMainLooper();
        ShadowActivity shadow = shadowOf(main.get());
        DialogFragment rationale = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("dialog");
        assertNull(shadow.getLastRequestedPermission());

        ((AlertDialog) rationale.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(LOCATION, request.requestedPermissions[0]);

        // Granted: the app's first library server call (the device list's lookup) has LocationHelper ask for
        // updates and carries the last known position with the app's fields; a later call carries the next one.
        shadowOf(app).grantPermissions(LOCATION);
        // The result is delivered by hand with the request code the shadow recorded, because
        // Robolectric does not answer permission requests itself.
        main.get().onRequestPermissionsResult(request.requestCode, new String[]{LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        BlockingQueue<String> sent = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free loopback port, and backlog 0 takes the default, so
        // parallel runs don't collide.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            sent.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // A length of -1 sends no response body, and the handler closes the exchange so the
            // client call completes.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The property is set only after the server has started, because the port is unknown until
        // then.
        System.setProperty(SpeedWiFiManager.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        String arp = CommonUtils.arpFile;
        // Points the device list at an empty temp file, so its lookup does not depend on what the
        // old path held; the old value is restored in finally.
        CommonUtils.arpFile = File.createTempFile("arp", null).getPath();
        DeviceListActivityTest.bindP2PService(app);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        try {
            locations.simulateLocation(fix(48.8584, 2.2945));
            Robolectric.buildActivity(DeviceListActivity.class).setup();
            // poll waits at most 10 seconds and returns null on a timeout, so a missing call fails
            // the assertion instead of hanging; the coordinates come back exactly as fix() set
            // them.
            assertEquals("app_key=" + CommonUtils.getDeviceId() + "&channel=11017_6001_001&device_id=" + CommonUtils.getDeviceKey()
                    + "&latitude=48.8584&longitude=2.2945", sent.poll(10, TimeUnit.SECONDS));
            ShadowLooper.idleMainLooper();
            // The looper is idled on both sides of the second fix so that the first call's work
            // finishes and the new position reaches the listener before the next activity asks for
            // it.
            locations.simulateLocation(fix(48.8606, 2.3376));
            ShadowLooper.idleMainLooper();
            Robolectric.buildActivity(DeviceListActivity.class).setup();
            // Only the tail is checked, because the leading app fields are the same as in the
            // first body.
            assertTrue(sent.poll(10, TimeUnit.SECONDS).endsWith("&latitude=48.8606&longitude=2.3376"));
        } finally {
            server.stop(0);
            System.clearProperty(SpeedWiFiManager.SERVER_PROPERTY);
            CommonUtils.arpFile = arp;
        }
        // The permission activity is destroyed only after the server calls, since it is the one
        // that was granted location.
        main.pause().stop().destroy();
    }
}
