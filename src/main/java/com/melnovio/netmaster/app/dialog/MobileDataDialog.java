/*
 * Asks the user whether to turn on mobile data, using the title passed in and a message and button
 * labels from string resources. The hooks give no custom content view, so only the title, message
 * and the two buttons are shown. A positive click dismisses the dialog first and then tries to
 * enable mobile data through a reflective call on the connectivity service. That call is made only
 * when MODIFY_PHONE_STATE is granted. A negative click only dismisses.
 */
package com.melnovio.netmaster.app.dialog;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnovio.netmaster.R;

import java.lang.reflect.Method;

/**
 * Mobile Data dialog
 */
public class MobileDataDialog extends BaseDialog implements View.OnClickListener {
    private String title;

    /**
     * The cancel callback goes to the base class; the title is kept for getTitle.
     */
    public MobileDataDialog(String title, ManagedDialog.CancelListener dialogCallback) {
        super(dialogCallback);
        this.title = title;
    }

    private boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        // Returning null means the dialog has no custom content view.
        return null;
    }

    @Override
    protected String getTitle(Context context) {
        return title;
    }

    @Override
    protected String getButtonText(Context context, ManagedDialog.ButtonType buttonType) {
        // Any button type other than Positive or Negative gets a null label.
        String buttonText = null;
        switch (buttonType) {
            case Positive:
                buttonText = context.getString(R.string.wfsdk_open_mobiledata_open);
                break;

            case Negative:
                buttonText = context.getString(R.string.wfsdk_open_mobiledata_cancel);
                break;
        }

        return buttonText;
    }

    @Override
    protected void onDialogShown() {
        // empty
    }

    /**
     * Does nothing when MODIFY_PHONE_STATE is not granted. Otherwise it looks up
     * setMobileDataEnabled(boolean) on the runtime class of the ConnectivityManager and invokes
     * it. Any exception, such as a missing method or a refused call, is printed and swallowed, so
     * the caller never learns whether it worked.
     */
    public void setMobileDataEnabled(Context context, boolean enable) {
        if (hasPermission(context, Manifest.permission.MODIFY_PHONE_STATE)) {
            try {
                ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // setMobileDataEnabled is not public API, so it is called via reflection
                Class conmanClass = conman.getClass();
                Method setMobileDataEnabledMethod = conmanClass.getMethod("setMobileDataEnabled", Boolean.TYPE);
                setMobileDataEnabledMethod.invoke(conman, enable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onButtonClick(ManagedDialog.ButtonType buttonType) {
        if (buttonType == ManagedDialog.ButtonType.Positive) {
            dismiss();
            // Dismissal comes first, so the dialog closes even if the reflective call fails. The
            // context used here is the inherited field, not a parameter.
            setMobileDataEnabled(context, true);
        } else {
            dismiss();
        }
    }

    @Override
    protected String getMessage(Context context) {
        return context.getString(R.string.wfsdk_open_mobiledata_content);
    }

    @Override
    public void onClick(View view) {
    }
}
