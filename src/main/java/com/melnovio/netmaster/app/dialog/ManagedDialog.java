/*
 * Lets DialogManager treat every queued dialog alike: show it against a Context, ask whether it is
 * showing, dismiss it, and learn through the one DismissListener when it goes away.
 */
package com.melnovio.netmaster.app.dialog;

import android.content.Context;

/**
 * Contract that DialogManager queues and BaseDialog implements.
 */
public interface ManagedDialog {
    void setDismissListener(DismissListener listener);

    boolean isShowing();

    void dismiss();

    void show(Context context);

    public interface DismissListener {
        void onDismiss(ManagedDialog dialog);
    }

    public interface CancelListener {
        void onCancel(ManagedDialog dialog);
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
