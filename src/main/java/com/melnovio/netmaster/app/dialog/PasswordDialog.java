/*
 * Collects a Wi-Fi password for an access point and hands it to ConnectingActivity. The content
 * view holds the password field with a visibility-toggle icon and a share checkbox. The connect
 * button stays disabled until the text reaches the minimum length for the network's security type.
 * The keyboard is opened on a timer after the window appears. On connect, the password is stored
 * in the access point object that goes out as an intent extra, with an optional share flag.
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
import android.widget.CheckBox;
import android.widget.EditText;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.activities.ConnectingActivity;
import com.melnovio.netmaster.app.widget.XEditText;
import com.melnovio.netmaster.util.CommonUtils;
import com.melnovio.speedwifilibrary.api.AccessPointInfo;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;

import java.util.Timer;
import java.util.TimerTask;

public class PasswordDialog extends BaseDialog implements View.OnClickListener {

    private String title;
    private AccessPointInfo accessPoint;
    /**
     * Starts true because createContentView first shows the password as plain text.
     */
    private boolean passwordVisible = true;

    /**
     * createContentView runs twice per show, so this ends up holding the second inflation, the one
     * displayed. Later lookups therefore find the live views.
     */
    private View contentView;
    /**
     * 5 when the capabilities mark WEP, otherwise 8. The constructor sets it before any text
     * watcher can read it.
     */
    private int minLength = 8;

    public PasswordDialog(String title, AccessPointInfo info, CancelListener cancelListener) {
        super(cancelListener);
        this.title = title;
        this.accessPoint = new AccessPointInfo(info);
        if(this.accessPoint != null && SpeedWiFiManager.isWep(accessPoint.getCapabilities())) {
            minLength = 5;
        } else {
            minLength = 8;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup viewGroup) {
        // context is already set here because BaseDialog.setupBuilder stores it before calling
        // this method.
        contentView = inflater.inflate(R.layout.wfsdk_dialog_input_password, viewGroup, false);
        final XEditText passwordInput = contentView.findViewById(R.id.password);
        passwordInput.setFocusableInTouchMode(true);
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text changes before the dialog and its buttons exist are ignored. Example: for
                // WEP the fifth character enables connect, for other types the eighth does, and
                // deleting back below the limit disables it again.
                if(alertDialog != null && alertDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                    if (s.length() < minLength) {
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.wfsdk_dialog_secondary_text_color));
                    } else {
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.wfsdk_brand));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final int iconSize = CommonUtils.dpToPx(context, 16.0F);
        passwordInput.setDrawableRightListener(new XEditText.OnDrawableRightClickListener() {
            @Override
            public void onDrawableRightClick(View view) {
                // A range selection collapses to the end of the text; otherwise the caret position
                // is kept across the input-type change below.
                int start = passwordInput.getSelectionStart();
                int end = passwordInput.getSelectionEnd();
                if (start != end) {
                    start = passwordInput.getText().length();
                }

                Drawable icon;
                // Tests the state before the flip at the end: a hidden password becomes visible
                // with the open-eye icon, and a visible one becomes masked with the other icon.
                if (!passwordVisible) {
                    icon = ContextCompat.getDrawable(context, R.drawable.wfsdk_ic_view_on);
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    icon = ContextCompat.getDrawable(context, R.drawable.wfsdk_ic_view);
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }

                passwordInput.setSelection(start);
                // setCompoundDrawables draws with the drawable's own bounds, so the size must be
                // set first.
                icon.setBounds(0, 0, iconSize, iconSize);
                passwordInput.setCompoundDrawables(null, null, icon, null);
                passwordVisible = !passwordVisible;
            }
        });

        // The initial look matches passwordVisible = true: plain-text input and the open-eye icon.
        Drawable icon = ContextCompat.getDrawable(context, R.drawable.wfsdk_ic_view_on);
        icon.setBounds(0, 0, iconSize, iconSize);
        passwordInput.setCompoundDrawables(null, null, icon, null);
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);

        return contentView;
    }

    @Override
    protected String getTitle(Context context) {
        return this.title;
    }

    @Override
    protected String getButtonText(Context context, ButtonType buttonType) {
        switch (buttonType) {
            case Positive:
                return context.getString(R.string.wfsdk_password_connect);
            case Negative:
                return context.getString(R.string.wfsdk_password_cancel);
            }
        return null;
    }

    @Override
    protected void onDialogShown() {
        // onShow has just given the positive button the brand color. It is reset to disabled grey
        // here because the field starts empty.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.wfsdk_dialog_secondary_text_color));
        Timer timer = new Timer();
        // 200 ms later, on the timer's own thread, the keyboard is requested for the displayed
        // password field.
        timer.schedule(new TimerTask() {
            public void run() {
                // The only task: cancelling lets the timer's thread end after it.
                timer.cancel();
                XEditText passwordInput = contentView.findViewById(R.id.password);
                InputMethodManager imm = ((InputMethodManager)(passwordInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)));
                imm.showSoftInput(passwordInput, 0);
            }

        }, 200);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onButtonClick(ButtonType buttonType) {
        if(buttonType == ButtonType.Positive) {
            // The password and checkbox are still read from contentView after dismiss(), since
            // this object keeps the views referenced.
            dismiss();
            Intent intent = new Intent(context, ConnectingActivity.class);
            EditText editText = contentView.findViewById(R.id.password);
            AccessPointInfo info = this.accessPoint;
            // The typed password reaches ConnectingActivity through the access point's
            // password field.
            info.setPassword(editText.getText().toString());
            // The state is always set to 4.
            info.setState(4);
            intent.putExtra("intent_extra_accesspoint_info", info);
            CheckBox shareCheckBox = contentView.findViewById(R.id.wifi_share);
            if(shareCheckBox.isChecked()) {
                // Added only when checked; when unchecked the extra is absent rather than false.
                intent.putExtra("intent_extra_if_share_ap", true);
            }
            context.startActivity(intent);
        } else {
            dismiss();
        }
    }

    @Override
    protected String getMessage(Context context) {
        // Never displayed, because a non-null content view takes precedence in BaseDialog.
        return "";
    }
}
