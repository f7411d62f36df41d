/*
 * Edits a remark for a network. The positive button swaps the input area for a progress view and
 * disables itself while SpeedWiFiManager.sendRemark runs. The callback's answer returns to
 * uiHandler as msgSaved or msgFailed. Success closes the dialog and passes the text to the
 * RemarkListener. Failure restores the input area, re-enables the button and shows a result text.
 * The listener given to the constructor is stored as BaseDialog's cancelListener and read back
 * with a cast.
 */
package com.melnovio.netmaster.app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.app.widget.XEditText;
import com.melnovio.speedwifilibrary.api.ResultCallback;
import com.melnovio.speedwifilibrary.api.SpeedWiFiManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Dialog that takes a remark for a network. Its positive button passes ssid and the typed text to
 * SpeedWiFiManager.sendRemark. It stays open until the callback answers, and closes only on
 * success.
 */
public class RemarkDialog extends BaseDialog implements View.OnClickListener {

    private String title;
    private String ssid;
    /**
     * Initial text for the field; null leaves it empty.
     */
    private String remark;

    /**
     * Points at the field of the second inflation, the one displayed, because BaseDialog calls
     * createContentView twice.
     */
    private XEditText remarkInput;
    /**
     * Final fields with constant values, which lets uiHandler use them as switch case labels.
     */
    private final int msgSaved = 0;
    private final int msgFailed = 1;

    private View contentView;

    public RemarkDialog(String title, String ssid, String remark, RemarkListener listener) {
        // The listener doubles as the cancel listener, so it also hears onCancel whenever
        // dismiss() runs.
        super(listener);
        this.title = title;
        this.ssid = ssid;
        this.remark = remark;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup viewGroup) {
        contentView = inflater.inflate(R.layout.wfsdk_dialog_add_remark, viewGroup, false);
        remarkInput = contentView.findViewById(R.id.password);
        // The prefill happens before the text watcher is added, so it never reaches the watcher,
        // which reads alertDialog while that field is still null.
        if(remark != null) {
            remarkInput.setText(remark);
        }
        remarkInput.setFocusableInTouchMode(true);
        remarkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: clearing the field to zero characters disables the button, and typing
                // one character enables it.
                if (s.length() < 1) {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.wfsdk_dialog_secondary_text_color));
                } else {
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.wfsdk_brand));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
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
                return context.getString(R.string.wfsdk_remark_ok);
            case Negative:
                return context.getString(R.string.wfsdk_remark_cancel);
        }
        return null;
    }

    @Override
    protected void onDialogShown() {
        // Disabled even when a remark was prefilled, so nothing can be sent until the text is
        // edited.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.wfsdk_dialog_secondary_text_color));
        Timer timer = new Timer();
        // Opens the keyboard on the field 200 ms after showing, from the timer's thread;
        // cancelling inside the task lets that thread end.
        timer.schedule(new TimerTask() {
            public void run() {
                // The only task: cancelling lets the timer's thread end after it.
                timer.cancel();
                XEditText input = contentView.findViewById(R.id.password);
                InputMethodManager imm = ((InputMethodManager)(input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)));
                imm.showSoftInput(input, 0);
            }

        }, 200);
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * A no-argument Handler uses the looper of the thread that builds the dialog. All view changes
     * from the result therefore run there, whatever thread sendRemark answers on.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgSaved:
                    // dismiss() first notifies the listener's onCancel, then onRemarkSaved follows
                    // with the text still in remarkInput. The cast holds because the only
                    // constructor stores a RemarkListener.
                    dismiss();
                    final RemarkListener listener = (RemarkListener)cancelListener;
                    if (listener != null) {
                        listener.onRemarkSaved(remarkInput.getText().toString());
                    }
                    break;
                case msgFailed:
                    // Returns the dialog to an editable state with the result text shown, so the
                    // user can press the button again.
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.wfsdk_brand));
                    contentView.findViewById(R.id.remark_progressing).setVisibility(View.INVISIBLE);
                    contentView.findViewById(R.id.remark_container).setVisibility(View.VISIBLE);
                    ((TextView)contentView.findViewById(R.id.remark_result)).setText(R.string.wfsdk_remark_result);
                    break;
                default:
            }
        }
    };

    @Override
    protected void onButtonClick(ButtonType buttonType) {
        if(buttonType == ButtonType.Positive) {
            // With the button disabled while the request is pending, a second request can't start
            // until msgFailed re-enables it.
            contentView.findViewById(R.id.remark_container).setVisibility(View.INVISIBLE);
            contentView.findViewById(R.id.remark_progressing).setVisibility(View.VISIBLE);
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.wfsdk_dialog_secondary_text_color));
            SpeedWiFiManager.sendRemark(ssid, remarkInput.getText().toString(), new ResultCallback() {
                @Override
                public void onResult(String key, boolean successful) {
                    // The callback only posts a message, so it does no UI work on the thread it
                    // runs on.
                    if(successful) {
                        if(uiHandler != null) {
                            uiHandler.sendEmptyMessage(msgSaved);
                        }
                    } else {
                        if(uiHandler != null) {
                            uiHandler.sendEmptyMessage(msgFailed);
                        }
                    }

                }
            });
        } else {
            dismiss();
        }
    }

    @Override
    protected String getMessage(Context context) {
        // Not displayed, because the content view takes precedence.
        return "";
    }

    /**
     * Extends CancelListener so it fits BaseDialog's constructor and can later be cast back from
     * cancelListener.
     */
    public interface RemarkListener extends ManagedDialog.CancelListener {
        void onRemarkSaved(String remark);
    }
}
