package com.melnovio.netmaster.app.dialog;

import android.content.Context;

/**
 * Contract that DialogManager queues and BaseDialog implements.
 */
public interface Dialog2 {
    void setDismissListener(DismissListener listener);

    boolean isShowing();

    void dismiss();

    void show(Context context);

    public interface DismissListener {
        void onDismiss(Dialog2 dialog);
    }

    public interface CancelListener {
        void onCancel(Dialog2 dialog);
    }

    /**
     * Maps onto the AlertDialog's positive, negative and neutral buttons.
     */
    public static enum ButtonType {
        Positive,
        Negative,
        Neutral;
    }
}
