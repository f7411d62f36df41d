/*
 * Shows a caller-given title with a fixed message. Confirm closes the dialog and opens the system
 * Wi-Fi settings screen; cancel only closes. With no content view, BaseDialog renders the message
 * as plain text.
 */
package com.melnovio.netmaster.app.dialog;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnovio.netmaster.R;

public class ForgetNetworkDialog extends BaseDialog implements View.OnClickListener {

    private String title;

    public ForgetNetworkDialog(String title, CancelListener cancelListener) {
        super(cancelListener);
        this.title = title;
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
        // Both branches call dismiss(), which also notifies the cancel listener. The settings
        // intent is started with the context BaseDialog kept from show().
        if(buttonType == ButtonType.Positive) {
            dismiss();
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            context.startActivity(intent);
        } else {
            dismiss();
        }
    }

    @Override
    protected String getMessage(Context context) {
        return context.getString(R.string.wfsdk_forget_content);
    }
}
