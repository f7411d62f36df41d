/*
 * Checks the paths that keep the app running. A boot broadcast must start StartUpService exactly
 * once and leave the floating speed window on screen. The main screen shows a dialog whose
 * positive button requests device admin for the app's receiver. The admin enable and disable
 * broadcasts each start StartUpService again and are logged as analytics events. Once admin is
 * active, launching the main screen shows no new dialog. Both tests read the application's shared
 * queue of started services, so they clear it before sending the broadcasts they check.
 */
package com.melnovio.netmaster.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.app.activities.WFActivity;
import com.melnovio.netmaster.app.widget.MovableLayout;
import com.melnovio.netmaster.app.window.SpeedFloatingWindow;
import com.melnovio.netmaster.startUp.StartUpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records which services the application started and which permissions it holds.
     */
    private final ShadowApplication shadowApp = shadowOf(app);

    /**
     * Pops one start and requires it to be StartUpService, then requires the queue to be empty, so
     * a missing start or any extra start fails.
     */
    private void assertStartUpServiceStarted() {
        assertEquals(StartUpService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertNull(shadowApp.getNextStartedService());
    }

    /**
     * Keeps only the tracker hits in the "DeviceAdmin" category and returns their actions in
     * recorded order, so the test can check the sequence and not just membership.
     */
    private static List<String> deviceAdminEvents() {
        List<String> events = new ArrayList<>();
        for (Map<String, String> hit : AnalyticsManager.getInstance().getTracker().getHits()) {
            if ("DeviceAdmin".equals(hit.get("category"))) {
                events.add(hit.get("action"));
            }
        }
        return events;
    }

    @Test
    public void bootStartsStartUpServiceAndTheFloatingWindow() {
        // Drops starts left from earlier setup, so the check below sees only what the boot
        // broadcast caused.
        shadowApp.clearStartedServices();
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Registered and manifest receivers run on the main looper; idling it delivers the
        // broadcast before the assertions.
        ShadowLooper.idleMainLooper();
        assertStartUpServiceStarted();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The floating window must be the most recently added view in the window manager.
        assertTrue(windows.getViews().get(windows.getViews().size() - 1) instanceof MovableLayout);
        // The window is a singleton; hiding it removes its view so it does not remain for other
        // tests.
        SpeedFloatingWindow.getInstance().hide();
    }

    @Test
    public void deviceAdminIsAskedFromTheMainScreenAndItsEventsReported() {
        // The component that the admin request must name and that the enable and disable
        // broadcasts are addressed to.
        ComponentName admin = new ComponentName(app, deviceAdminReceiver.class);
        ActivityController<WFActivity> main = Robolectric.buildActivity(WFActivity.class).setup();
        // setup() takes the activity through create, start and resume, by which point the admin
        // dialog must already be showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Reads the intent the positive button started, without running it.
        Intent request = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        main.pause().stop().destroy();

        shadowApp.clearStartedServices();
        // setComponent makes the broadcast explicit, so only the admin receiver gets it.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        ShadowLooper.idleMainLooper();
        assertStartUpServiceStarted();
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        ShadowLooper.idleMainLooper();
        assertStartUpServiceStarted();
        // Hits accumulate over the whole test, so this covers the main-screen request and both
        // admin broadcasts, in the order they were recorded.
        assertEquals(List.of("init", "open", "enable", "disable"), deviceAdminEvents());

        // Once granted, the main screen no longer asks.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        // If the second launch showed a dialog, the latest dialog would differ from this one;
        // equal objects prove nothing was shown.
        Dialog before = ShadowDialog.getLatestDialog();
        Robolectric.buildActivity(WFActivity.class).setup().pause().stop().destroy();
        assertEquals(before, ShadowDialog.getLatestDialog());
    }
}
