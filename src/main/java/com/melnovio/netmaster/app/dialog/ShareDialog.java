/*
 * Collects a password for an access point and passes it to ConnectingActivity as a share. The
 * content view holds a password field whose right-hand icon switches the text between shown and
 * masked. A text watcher enables the Share button only once the text is at least minPasswordLength
 * long, and the constructor sets that length from the point's capabilities. onDialogShown starts
 * with the button disabled and asks for the soft keyboard after a short delay. A positive click
 * writes the password and state 4 into the point and starts ConnectingActivity with the point and
 * a share flag.
 */
package com.melnovio.netmaster.app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.activities.ConnectingActivity;
import com.melnovio.netmaster.app.widget.XEditText;
import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.speedwifilibrary.api.AccessPointInfo;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Share dialog
 */
public class ShareDialog extends BaseDialog implements View.OnClickListener {
    /**
     * True means the text is shown, which matches the input type set at the end of
     * createContentView.
     */
    private boolean passwordVisible = true;

    private String ssid;
    private View view;
    private AccessPointInfo accessPoint;
    /**
     * Always reassigned in the constructor; 8 is also the value used when the point is null.
     */
    private int minPasswordLength = 8;

    public ShareDialog(String ssid, AccessPointInfo accessPoint,
                       ManagedDialog.CancelListener dialogCallback) {
        super(dialogCallback);

        this.ssid = ssid;
        this.accessPoint = accessPoint;
        // The Share button needs at least 5 characters when isWep(capabilities) holds, otherwise 8.
        if (this.accessPoint != null && SpeedWiFiManager.isWep(accessPoint.getCapabilities())) {
            minPasswordLength = 5;
        } else {
            minPasswordLength = 8;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        view = inflater.inflate(R.layout.wfsdk_dialog_share, parent, false);

        TextView hint = view.findViewById(R.id.hint);
        // The context used here is the inherited field; the SSID is filled into the hint string.
        hint.setText(context.getString(R.string.wfsdk_share_hint, ssid));
        final XEditText passwordView = view.findViewById(R.id.password);
        passwordView.setFocusableInTouchMode(true);
        passwordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Does nothing until the alert dialog and its positive button exist. Example: when
                // minPasswordLength is 5, "abcd" leaves the button disabled and grey, and "abcde"
                // enables it in the brand color.
                if (alertDialog != null && alertDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                    if (s.length() < minPasswordLength) {
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(context.getResources().getColor(R.color.wfsdk_dialog_secondary_text_color));
                    } else {
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(context.getResources().getColor(R.color.wfsdk_brand));
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final int drawableSize = CommonUtils.dpToPx(context, 16);

        passwordView.setDrawableRightListener(new XEditText.OnDrawableRightClickListener() {
            @Override
            public void onDrawableRightClick(View target) {
                // The cursor is saved before the input type changes and restored after. If text is
                // selected, the cursor moves to the end instead.
                int start = passwordView.getSelectionStart();

                if (start != passwordView.getSelectionEnd()) {
                    start = passwordView.getText().length();
                }

                Drawable icon;
                // The icon shows the state being switched to: the view_on icon when the text
                // becomes visible, the view icon when it becomes masked.
                if (!passwordVisible) {
                    icon = ContextCompat.getDrawable(context, R.drawable.wfsdk_ic_view_on);
                    passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    icon = ContextCompat.getDrawable(context, R.drawable.wfsdk_ic_view);
                    passwordView.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                passwordView.setSelection(start);
                // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds
                // are set first.
                icon.setBounds(0, 0, drawableSize, drawableSize);
                passwordView.setCompoundDrawables(null, null, icon, null);

                // The flag is flipped last, once the field and icon already match the new state.
                passwordVisible = !passwordVisible;
            }
        });
        // The starting state is visible text with the view_on icon, matching passwordVisible being
        // true.
        Drawable icon = ContextCompat.getDrawable(context, R.drawable.wfsdk_ic_view_on);
        icon.setBounds(0, 0, drawableSize, drawableSize);
        passwordView.setCompoundDrawables(null, null, icon, null);
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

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
                buttonText = context.getString(R.string.wfsdk_share_confirm);
                break;
            case Negative:
                buttonText = context.getString(R.string.wfsdk_share_cancel);
                break;
        }

        return buttonText;
    }

    @Override
    protected void onDialogShown() {
        // The field is empty when the dialog is shown, so the button starts disabled and grey; the
        // text watcher enables it later.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(context.getResources().getColor(R.color.wfsdk_dialog_secondary_text_color));
        // The task runs once, 200 ms after the dialog is shown, on the Timer's own thread, and
        // then requests the keyboard for the password field.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // The only task: cancelling lets the timer's thread end after it.
                timer.cancel();
                XEditText passwordView = view.findViewById(R.id.password);
                InputMethodManager inputMethodManager = (InputMethodManager) passwordView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(passwordView, 0);
            }
        }, 200);
    }

    @Override
    protected void onButtonClick(ManagedDialog.ButtonType buttonType) {
        if (buttonType == ManagedDialog.ButtonType.Positive) {
            // Needs the content view to exist and accessPoint to be non-null, since both are read
            // below.
            dismiss();
            Intent intent = new Intent(context, ConnectingActivity.class);
            EditText passwordView = view.findViewById(R.id.password);
            // The entered password travels in the password field. The state is set to 4, as
            // the popup menu does before its password dialog.
            accessPoint.setPassword(passwordView.getText().toString());
            accessPoint.setState(4);
            intent.putExtra("intent_extra_accesspoint_info", accessPoint);
            // The share flag sets this start apart from the popup's connect action, which sends
            // only the point.
            intent.putExtra("intent_extra_if_share_ap", true);
            context.startActivity(intent);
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
