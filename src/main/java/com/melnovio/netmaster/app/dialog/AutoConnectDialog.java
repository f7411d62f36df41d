/*
 * Asks whether to connect to the network named by ssid and, on yes, opens ConnectingActivity with
 * the access point. It supplies no content view, so BaseDialog shows the formatted message as
 * plain text under the title, with a connect button and a cancel button. Both buttons report the
 * answer to AnalyticsManager, labelled with the access point's SSID. Only the positive button
 * starts an activity.
 */
package com.melnovio.netmaster.app.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.app.activities.ConnectingActivity;
import com.melnovio.speedwifilibrary.api.AccessPointInfo;

/**
 * 自动联网弹窗
 */

public class AutoConnectDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Used only in the message text; the analytics labels read accessPoint.getSsid() instead.
     */
    private String ssid;
    /**
     * Must be non-null, since both button branches call getSsid() on it.
     */
    private AccessPointInfo accessPoint;

    public AutoConnectDialog(String ssid, CancelListener cancelListener, AccessPointInfo info) {
        super(cancelListener);
        this.ssid = ssid;
        this.accessPoint = info;
    }


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup viewGroup) {
        return null;
    }

    @Override
    protected String getTitle(Context context) {
        // The title is a fixed string resource and does not depend on the network.
        return context.getString(R.string.wfsdk_auto_connect_title);
    }

    @Override
    protected String getButtonText(Context context, ButtonType buttonType) {
        switch (buttonType) {
            case Positive:
                return context.getString(R.string.wfsdk_auto_connect_button);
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
        // dismiss() also fires the cancel listener, and context stays usable afterwards because
        // BaseDialog keeps it in a field. Example: for SSID "Cafe" this branch reports "yes-Cafe"
        // and the other reports "no-Cafe".
        if(buttonType == ButtonType.Positive) {
            dismiss();
            Intent intent = new Intent(context, ConnectingActivity.class);
            AnalyticsManager.getInstance().reportAutoConnect("yes-" + accessPoint.getSsid());
            intent.putExtra("intent_extra_accesspoint_info", accessPoint);
            context.startActivity(intent);
        } else {
            dismiss();
            AnalyticsManager.getInstance().reportAutoConnect("no-" + accessPoint.getSsid());
        }
    }

    @Override
    protected String getMessage(Context context) {
        return context.getString(R.string.wfsdk_auto_connect_hint, ssid);
    }
}
