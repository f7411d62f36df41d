package com.melnovio.netmaster.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private static final String LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    @Test
    public void rationaleFirstWhenDueThenRequestOnOk() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // No rationale due: the request goes straight out.
        PermissionHelper.requestPermission(activity, 7, LOCATION, false);
        assertEquals(7, shadow.getLastRequestedPermission().requestCode);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        PermissionHelper.requestPermission(activity, 8, LOCATION, false);
        ShadowLooper.idleMainLooper();
        DialogFragment rationale = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(rationale);
        assertEquals(7, shadow.getLastRequestedPermission().requestCode);

        ((AlertDialog) rationale.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(8, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{LOCATION}, shadow.getLastRequestedPermission().requestedPermissions);
    }
}
