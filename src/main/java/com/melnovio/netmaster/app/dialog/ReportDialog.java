/*
 * Confirms that an access point should be reported. The string passed in is used as the title and
 * is also filled into the message. A positive click dismisses the dialog and logs a report click
 * to analytics; the class takes no other report action.
 */
package com.melnovio.netmaster.app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.analytics.AnalyticsManager;

/**
 * Report confirmation dialog
 */
public class ReportDialog extends BaseDialog implements View.OnClickListener {
    private String ssid;

    /**
     * PopupMenuFragment passes an already formatted report title here, and getMessage formats it
     * again into wfsdk_report_content.
     */
    public ReportDialog(String ssid, ManagedDialog.CancelListener dialogCallback) {
        super(dialogCallback);
        this.ssid = ssid;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    @Override
    protected String getTitle(Context context) {
        return ssid;
    }

    @Override
    protected String getButtonText(Context context, ManagedDialog.ButtonType buttonType) {
        String buttonText = null;
        switch (buttonType) {
            case Positive:
                buttonText = context.getString(R.string.wfsdk_report_hint);
                break;
            case Negative:
                // The negative label reuses the forget dialog's cancel string.
                buttonText = context.getString(R.string.wfsdk_forget_cancel);
                break;
        }

        return buttonText;
    }

    @Override
    protected void onDialogShown() {

    }

    @Override
    protected void onButtonClick(ManagedDialog.ButtonType buttonType) {
        if (buttonType == ManagedDialog.ButtonType.Positive) {
            dismiss();
            // The analytics event is sent only after the dialog has been dismissed.
            AnalyticsManager.getInstance().reportClickReport();
        } else {
            dismiss();
        }
    }

    @Override
    protected String getMessage(Context context) {
        return context.getString(R.string.wfsdk_report_content, ssid);
    }

    @Override
    public void onClick(View view) {

    }
}
