package com.melnovio.netmaster.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import com.melnovio.netmaster.util.LocationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WFActivityPermissionTest {
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    @Test
    public void locationAskedAfterTheRationaleThenTracked() {
        Application app = RuntimeEnvironment.getApplication();
        // No rationale due: the request goes straight out.
        ActivityController<WFActivity> first = Robolectric.buildActivity(WFActivity.class).setup();
        assertEquals(LOCATION, shadowOf(first.get()).getLastRequestedPermission().requestedPermissions[0]);
        first.pause().stop().destroy();

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        ActivityController<WFActivity> main = Robolectric.buildActivity(WFActivity.class).setup();
        ShadowLooper.idleMainLooper();
        ShadowActivity shadow = shadowOf(main.get());
        DialogFragment rationale = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("dialog");
        assertNull(shadow.getLastRequestedPermission());

        ((AlertDialog) rationale.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(LOCATION, request.requestedPermissions[0]);

        // Granted: LocationHelper starts and keeps the last fix the Wi-Fi library's provider hands out.
        shadowOf(app).grantPermissions(LOCATION);
        main.get().onRequestPermissionsResult(request.requestCode, new String[]{LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        LocationHelper.getInstance().getLastLocation();
        ShadowLooper.idleMainLooper();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(48.8584, LocationHelper.getInstance().getLastLocation().getLatitude(), 1e-9);
        main.pause().stop().destroy();
    }
}
