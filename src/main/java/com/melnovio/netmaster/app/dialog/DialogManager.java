/*
 * Queues dialogs, each with the context to show it in and an optional group, and shows them in
 * insertion order. enqueue starts the queue when nothing is current. Each shown dialog gets a
 * dismiss listener that removes its queued copies and advances to the next dialog. currentGroup,
 * when set, limits which queued items may show next. active, when false, stops showNext from
 * advancing.
 */
package com.melnovio.netmaster.app.dialog;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shared singleton that shows one queued ManagedDialog at a time. The rest wait in pending until the
 * current one is dismissed.
 */
public class DialogManager {
    private static DialogManager instance = new DialogManager();
    private List<PendingDialog> pending = new ArrayList<>();
    /**
     * Null when nothing is showing; enqueue checks this to decide whether to start the queue.
     */
    private PendingDialog current;
    private boolean active = true;
    private DialogManager.DialogGroup currentGroup;

    public static DialogManager getInstance() {
        return instance;
    }

    /**
     * The dismiss listener is attached after show(). BaseDialog reads its listener field only when
     * the window closes, so attaching it late still works.
     */
    private void showPending(PendingDialog dialog) {
        this.current = dialog;
        this.current.dialog.show(this.current.context);
        this.current.dialog.setDismissListener(new ManagedDialog.DismissListener() {
                                                   @Override
                                                   public void onDismiss(ManagedDialog dismissed) {
                                                       // Drops queued copies of the same dialog, so a
                                                       // dialog enqueued twice is not shown again after
                                                       // this dismiss. Matching uses equals, which is
                                                       // identity unless a dialog overrides it.
                                                       Iterator<PendingDialog> it = DialogManager.this.pending.iterator();

                                                       while(it.hasNext()) {
                                                           PendingDialog item = it.next();
                                                           if(item.dialog.equals(dismissed)) {
                                                               it.remove();
                                                           }
                                                       }

                                                       // Only the current dialog advances the queue; a
                                                       // dismiss from any other dialog stops after the
                                                       // cleanup above.
                                                       if(DialogManager.this.current != null &&
                                                               dismissed.equals(DialogManager.this.current.dialog)) {
                                                           if(DialogManager.this.current.dialog.isShowing()) {
                                                               DialogManager.this.current.dialog.dismiss();
                                                           }
                                                           DialogManager.this.showNext();
                                                       }

                                                   }
                                               });
    }

    /**
     * Takes the first pending item, or, while a currentGroup is set, the first whose group is null
     * or equals currentGroup. Items of any other group are then skipped and stay queued.
     */
    private void showNext() {
        if(this.active) {
            // current is cleared before searching. If nothing matches, it stays null and the next
            // enqueue restarts the queue.
            this.current = null;
            Iterator<PendingDialog> it = this.pending.iterator();

            PendingDialog item;
            // Example: with currentGroup A and queue [B, null, A], B is skipped and the null-group
            // item is shown, while B stays queued. Groups are compared by reference.
            do {
                if(!it.hasNext()) {
                    return;
                }

                item = it.next();
            } while(this.currentGroup != null && item.group != this.currentGroup && item.group != null);

            this.pending.remove(item);
            this.showPending(item);
        }
    }

    public void enqueue(Context context, DialogManager.DialogGroup group, ManagedDialog dialog) {
        this.pending.add(new PendingDialog(context, group, dialog));
        // While a dialog is showing, the new item only waits; the dismiss listener shows it later.
        if(this.current == null) {
            this.showNext();
        }
    }

    public void removeDialog(ManagedDialog dialog) {
        Iterator<PendingDialog> it = this.pending.iterator();
        while(it.hasNext()) {
            PendingDialog item = it.next();
            if(item.dialog.equals(dialog)) {
                it.remove();
            }
        }

        // Dismissing the current dialog triggers its dismiss listener, which moves on to the next
        // queued one.
        if(this.current != null && dialog.equals(this.current.dialog) && this.current.dialog.isShowing()) {
            this.current.dialog.dismiss();
        }
    }

    /**
     * Pairs a dialog with the group and context captured at enqueue time; the context is the one
     * later passed to show().
     */
    private static class PendingDialog {
        private DialogManager.DialogGroup group;
        private Context context;
        private ManagedDialog dialog;

        PendingDialog(Context context, DialogManager.DialogGroup group, ManagedDialog dialog) {
            this.context = context;
            this.group = group;
            this.dialog = dialog;
        }
    }

    /**
     * Marker type: any object implementing it names a group, and matching is by identity.
     */
    public interface DialogGroup {
    }
}
