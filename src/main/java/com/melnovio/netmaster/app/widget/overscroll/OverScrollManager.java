/*
 * A process-wide singleton relays a pull-down flag from any caller of onPullDown to the one
 * registered listener. Events that arrive while no listener is set are dropped, not queued.
 */
package com.melnovio.netmaster.app.widget.overscroll;

/**
 * Hands a "pulled down while at the top" gesture from a scroll view to whoever listens (the main
 * screen).
 */
public class OverScrollManager {
    public interface OnPullDownListener {
        void onPullDown(boolean pulled);
    }

    private static OverScrollManager instance;
    /**
     * Only one listener is held: a later setOnPullDownListener replaces the earlier one, and
     * passing null stops delivery.
     */
    private OnPullDownListener listener;

    public static synchronized OverScrollManager getInstance() {
        if (instance == null) {
            instance = new OverScrollManager();
        }
        return instance;
    }

    public void setOnPullDownListener(OnPullDownListener listener) {
        this.listener = listener;
    }

    public void onPullDown(boolean pulled) {
        if (listener != null) {
            listener.onPullDown(pulled);
        }
    }
}
