/*
 * Requests runtime permissions for a FragmentActivity, showing an explanation dialog first when
 * the platform says a rationale should be shown. The dialog is a DialogFragment whose request code
 * and finish flag travel in its arguments bundle, so they are restored when the fragment is
 * re-created. isPermissionGranted reads the arrays handed to the activity's permission-result
 * callback.
 */
package com.melnovio.netmaster.util;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.melnovio.netmaster.R;

public class PermissionHelper {
    public static void requestPermission(FragmentActivity activity,
                                         int requestCode, String permission,
                                         boolean finishOnDismiss)
    {
        // True when the user has previously denied the permission; otherwise the system request is
        // made directly with the given request code.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
        {
            PermissionRationaleDialog.newInstance(requestCode, finishOnDismiss).show(
                activity.getSupportFragmentManager(), "dialog");
        }
        else
        {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * The two arrays are parallel, and the first matching entry decides. Returns false when the
     * permission is absent, for example when a cancelled request delivers empty arrays.
     */
    public static boolean isPermissionGranted(String[] permissions,
                                              int[] grantResults, String permission)
    {
        for (int i = 0; i < permissions.length; i++)
        {
            if (permission.equals(permissions[i]))
            {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    public static class PermissionRationaleDialog extends DialogFragment {
        private boolean finishOnDismiss = false;

        /**
         * onCreateDialog reads both values back from these arguments, which a bare constructor
         * leaves unset, so dialogs should come from this factory.
         */
        public static PermissionRationaleDialog newInstance(int requestCode,
                                                            boolean finishOnDismiss)
        {
            Bundle arguments = new Bundle();
            arguments.putInt("requestCode", requestCode);
            arguments.putBoolean("wfsdk_finish", finishOnDismiss);

            PermissionRationaleDialog dialog = new PermissionRationaleDialog();
            dialog.setArguments(arguments);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final int requestCode = getArguments().getInt("requestCode");
            finishOnDismiss = getArguments().getBoolean("wfsdk_finish");

            return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.wfsdk_permission_rationale_location)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which)
                        {
                            // The OK button requests fine location under the stored request code,
                            // so the answer arrives in the activity's permission-result callback.
                            // It then clears finishOnDismiss, so onDismiss sees false after OK but
                            // keeps the requested value after Cancel or a back press.
                            ActivityCompat.requestPermissions(getActivity(),
                                                              new String[]{
                                                                  Manifest.permission
                                                                      .ACCESS_FINE_LOCATION
                                                              },
                                                              requestCode);
                            finishOnDismiss = false;
                        }
                    }
                )
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            super.onDismiss(dialog);
            if (finishOnDismiss)
            {
            }
        }
    }
}
