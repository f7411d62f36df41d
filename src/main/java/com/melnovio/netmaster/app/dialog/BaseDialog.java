/*
 * Builds and shows an AppCompat AlertDialog from what subclasses supply: a title, a message or
 * custom content view, button labels and a per-button click handler. show() builds everything once
 * through setupBuilder and createDialog, recolors the buttons when the window appears, and then
 * hands over to onDialogShown. Button presses reach onButtonClick, and cancel and dismiss events
 * go out through CancelListener and DismissListener. The context given to show() is kept in a
 * field that subclasses read in their handlers.
 */
package com.melnovio.netmaster.app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnovio.netmaster.R;

public abstract class BaseDialog implements ManagedDialog{
    /**
     * Protected so subclasses can cast it to a wider listener type. It is told about a cancel such
     * as the back key, and also about every call to dismiss().
     */
    protected CancelListener cancelListener;
    private DismissListener dismissListener;
    protected AlertDialog.Builder dialogBuilder;
    protected AlertDialog alertDialog;
    /**
     * Set at the start of setupBuilder, so it is null until show() is first called.
     */
    protected Context context;

    public BaseDialog(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    private void notifyCancel() {
        if (cancelListener != null) {
            cancelListener.onCancel(this);
        }
    }

    private void notifyDismiss() {
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
    }

    @Override
    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Returning null selects the message layout. setupBuilder and buildContentView each call this,
     * so a non-null implementation inflates twice per show, and the second result is the one
     * displayed.
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup viewGroup);

    /**
     * The returned view has no layout params, so buildContentView gives it match_parent width and
     * wrap_content height.
     */
    protected View createMessageView(Context context, String message) {
        TextView textView = new TextView(context);
        textView.setText(message);
        textView.setTextAppearance(context, R.style.WFSDK_DialogMessageStyle);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        return textView;
    }

    protected abstract String getMessage(Context context);

    protected abstract String getTitle(Context context);

    protected abstract String getButtonText(Context context, ManagedDialog.ButtonType buttonType);

    protected abstract void onDialogShown();

    protected abstract void onButtonClick(ManagedDialog.ButtonType buttonType);

    protected void createDialog() {
        alertDialog = dialogBuilder.create();
    }

    /**
     * context is stored before createContentView runs because subclasses read it there. The
     * content view from this call only picks the branch; the view actually set on the builder
     * comes from buildContentView.
     */
    protected void setupBuilder(Context context) {
        this.context = context;

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.WFSDK_DialogStyle);
        this.dialogBuilder = builder;
        LinearLayout contentHolder = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.wfsdk_dialog_content_holder, null, false);
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = this.createContentView(inflater, contentHolder);
        if (contentView != null) {
            builder.setView(this.buildContentView(context));
        } else {
            String message = this.getMessage(context);
            if (!TextUtils.isEmpty(message)) {
                View messageContentView = inflater.inflate(R.layout.wfsdk_dialog_base_content, contentHolder, false);
                TextView messageTextView = messageContentView.findViewById(R.id.dialog_content);
                messageTextView.setText(message);
                builder.setView(this.buildContentView(context));
            }
        }

        // A null or empty title leaves the dialog without one.
        String title = this.getTitle(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        // A button is added only when its label is non-empty; subclasses return null for types
        // they don't use, such as Neutral.
        String positiveText = this.getButtonText(context, ButtonType.Positive);
        if (!TextUtils.isEmpty(positiveText)) {
            // The null listener is replaced in show() once the button exists.
            builder.setPositiveButton(positiveText, null);
        }

        String neutralText = this.getButtonText(context, ButtonType.Neutral);
        if (!TextUtils.isEmpty(neutralText)) {
            // Neutral and negative clicks go through AlertDialog's own handler, so the dialog
            // closes after onButtonClick returns even if that method does not call dismiss().
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BaseDialog.this.onButtonClick(ButtonType.Neutral);
                }
            });
        }

        String negativeText = this.getButtonText(context, ButtonType.Negative);
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BaseDialog.this.onButtonClick(ButtonType.Negative);
                }
            });
        }

        // Fires when the dialog is cancelled, for example by the back key; the dismiss callback
        // follows.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                BaseDialog.this.notifyCancel();
            }
        });
        // Runs however the window closes; DialogManager relies on this to move on to its next
        // dialog.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BaseDialog.this.notifyDismiss();
            }
        });
    }

    @Override
    public boolean isShowing() {
        // Returns false before the first show() has built the dialog.
        return this.alertDialog != null ? this.alertDialog.isShowing() : false;
    }

    @Override
    public void dismiss() {
        // A call here reports a cancel first, then a dismiss through the window's dismiss
        // callback. Before show() it does nothing.
        if (this.alertDialog != null) {
            this.notifyCancel();
            this.alertDialog.dismiss();
        }

    }

    @Override
    public void show(Context context) {
        // Builds only once: alertDialog stays set after the first call, so later calls on the same
        // instance do nothing, even after a dismiss.
        if (this.alertDialog == null) {
            try {
                this.setupBuilder(context);
                this.createDialog();
                // Buttons are recolored here because they exist only once the window is shown.
                // onDialogShown runs last, so subclasses can override these colors.
                this.alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        if (negativeButton != null) {
                            negativeButton.setTextColor(BaseDialog.this.context.getResources().getColor(R.color.wfsdk_dialog_secondary_text_color));
                        }

                        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        if (positiveButton != null) {
                            positiveButton.setTextColor(BaseDialog.this.context.getResources().getColor(R.color.wfsdk_brand));
                        }

                        Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                        if (neutralButton != null) {
                            neutralButton.setTextColor(BaseDialog.this.context.getResources().getColor(R.color.wfsdk_brand));
                        }

                        BaseDialog.this.onDialogShown();
                    }
                });
                this.alertDialog.show();
                // Buttons exist only after show().
                // Replacing the button's own click listener bypasses AlertDialog's handler, which
                // dismisses after any button click. The positive button therefore closes the
                // dialog only when onButtonClick calls dismiss().
                this.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseDialog.this.onButtonClick(ButtonType.Positive);
                    }
                });
            } catch (WindowManager.BadTokenException e) {
                if (this.alertDialog != null) {
                    this.alertDialog.dismiss();
                }
            }

        }
    }

    /**
     * Wraps the content in the holder's frame. It keeps the content's own layout params, or falls
     * back to match_parent width and wrap_content height.
     */
    protected View buildContentView(Context context) {
        // A fresh holder is inflated here, separate from the one setupBuilder used.
        LinearLayout contentHolder = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.wfsdk_dialog_content_holder, null, false);
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = this.createContentView(inflater, contentHolder);
        if (contentView == null) {
            contentView = this.createMessageView(context, this.getMessage(context));
        }

        FrameLayout contentHolderFrame = contentHolder.findViewById(R.id.hold_content);
        ViewGroup.LayoutParams params = null;

        try {
            params = contentView.getLayoutParams();
        } catch (Exception e) {
        }

        // Only width and height carry over. The static type selects the
        // FrameLayout.LayoutParams(ViewGroup.LayoutParams) constructor, so margins set in a layout
        // file are dropped.
        if (params != null) {
            contentHolderFrame.addView(contentView, new FrameLayout.LayoutParams(params));
        } else {
            contentHolderFrame.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        return contentHolder;
    }
}
