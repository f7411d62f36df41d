/*
 * Dialog titled with the given SSID that offers to share an access point. A positive click
 * dismisses it and queues a ShareDialog for the same point through DialogManager. A negative click
 * only dismisses. The content comes from an inflated layout and the message is empty.
 */
package com.melnovio.netmaster.app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melnovio.netmaster.R;
import com.melnovio.speedwifilibrary.api.AccessPointInfo;

/**
 * Remark share hint dialog
 */
public class RemarkHintDialog extends BaseDialog implements View.OnClickListener {
    private boolean visible = true;
    private String ssid;
    private AccessPointInfo accessPoint;
    private View view;

    /**
     * ssid is used only as the title. accessPoint must be non-null before a positive click,
     * because that click reads its SSID.
     */
    public RemarkHintDialog(String ssid, AccessPointInfo accessPoint,
                            ManagedDialog.CancelListener dialogCallback) {
        super(dialogCallback);
        this.ssid = ssid;
        this.accessPoint = accessPoint;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        // The parent is passed for layout parameters, but the view is not attached to it.
        view = inflater.inflate(R.layout.wfsdk_dialog_remark_hint, parent, false);

        return view;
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
                buttonText = context.getString(R.string.wfsdk_remarkhint_share);
                break;
            case Negative:
                buttonText = context.getString(R.string.wfsdk_remarkhint_cancel);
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
            // The share dialog's title comes from the point's own SSID, not from the ssid field,
            // so the two titles can differ.
            ShareDialog dialog = new ShareDialog(accessPoint.getSsid(), accessPoint, null);
            DialogManager.getInstance().enqueue(context, null, dialog);
        } else {
            dismiss();
        }
    }

    @Override
    protected String getMessage(Context context) {
        return "";
    }

    @Override
    public void onClick(View view) {

    }
}
