/*
 * Asks the user to grant device-admin rights to deviceAdminReceiver and, on confirm, opens the
 * matching system screen. If the receiver is not yet an active admin, the add-admin request is
 * launched for it. If it already is, the security settings page opens instead. AnalyticsManager
 * gets "init" on construction, and later "open" or "exception" depending on whether the launch
 * succeeded.
 */
package com.melnovio.netmaster.app.dialog;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.app.service.deviceAdminReceiver;

public class DeviceAdminDialog extends BaseDialog implements View.OnClickListener {

    private String title;

    public DeviceAdminDialog(String title, CancelListener cancelListener) {
        super(cancelListener);
        this.title = title;
        // Reported for each instance, even one that is never shown.
        AnalyticsManager.getInstance().reportDeviceAdmin("init");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup viewGroup) {
        return null;
    }

    @Override
    protected String getTitle(Context context) {
        return this.title;
    }

    @Override
    protected String getButtonText(Context context, ButtonType buttonType) {
        switch (buttonType) {
            case Positive:
                return context.getString(R.string.wfsdk_forget_setting);
            case Negative:
                return context.getString(R.string.wfsdk_forget_cancel);
        }
        return null;
    }

    @Override
    protected void onDialogShown() {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onButtonClick(ButtonType buttonType) {
        if(buttonType == ButtonType.Positive) {
            dismiss();
            // Uses the context saved by show(), which is still held after dismiss().
            DevicePolicyManager manager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName componentName = new ComponentName(context, deviceAdminReceiver.class);
            Intent intent;
            if(!manager.isAdminActive(componentName)) {
                intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
            } else {
                intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            }
            // When no screen handles the intent, startActivity throws ActivityNotFoundException.
            // It is caught so the click does not crash, and "open" is reported only when
            // startActivity returned normally.
            try {
                context.startActivity(intent);
                AnalyticsManager.getInstance().reportDeviceAdmin("open");
            } catch (ActivityNotFoundException e) {
                AnalyticsManager.getInstance().reportDeviceAdmin("exception");
            }
        } else {
            // Cancel reports nothing to analytics; dismiss() still notifies the cancel listener.
            dismiss();
        }
    }

    @Override
    protected String getMessage(Context context) {
        return context.getString(R.string.wfsdk_device_admin);
    }
}
