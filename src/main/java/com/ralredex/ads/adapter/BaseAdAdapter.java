/*
 * Base of every network adapter. A subclass does its network work and calls the notify methods.
 * Each notify method posts a Runnable to a handler bound to the main looper, and the Runnable
 * dispatches by event code to the AdSourceListener with adConfig.adSourceId. The listener and the
 * source id are read when the Runnable runs, not when it is posted. So the calling thread does not
 * matter, and whichever listener is set at that moment receives the event.
 */
package com.ralredex.ads.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralredex.ads.AdError;

import unnamed.AdSourceListener;
import unnamed.Logger;
import unnamed.WeightedPicker;

/**
 * An ad network adapter. Its events reach the listener on the main looper, keyed by the source id
 * the mediator put in adConfig.adSourceId; an event finds no listener after setAdListener(null).
 */
public abstract class BaseAdAdapter {

    /**
     * These event codes are used only inside post. Any value other than 0 to 2 falls through to
     * onAdClosed.
     */
    private static final int LOADED = 0;
    private static final int FAILED = 1;
    private static final int OPENED = 2;
    private static final int CLOSED = 3;

    protected Context context;
    protected WeightedPicker adConfig;
    private AdSourceListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BaseAdAdapter(Context context, WeightedPicker adConfig) {
        this.context = context;
        this.adConfig = adConfig;
    }

    public void setAdListener(AdSourceListener listener) {
        this.listener = listener;
    }

    /**
     * The base does no loading; it only logs the class name and source id.
     */
    public void loadAd() {
        Logger.debug("BaseAdAdapter", getClass().getSimpleName() + " loadAd() source:" + adConfig.adSourceId);
    }

    public abstract void destroy();

    /**
     * Empty by default, so calling it on an adapter that does not override it shows nothing.
     */
    public void show() {
    }

    protected void notifyLoaded() {
        post(LOADED, null);
    }

    protected void notifyLoadFailed(AdError adError) {
        post(FAILED, adError);
    }

    protected void notifyOpened() {
        post(OPENED, null);
    }

    protected void notifyClosed() {
        post(CLOSED, null);
    }

    /**
     * adError is meaningful only for FAILED and is null for the other three events.
     */
    private void post(final int event, final AdError adError) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                switch (event) {
                    case LOADED:
                        listener.onAdLoaded(adConfig.adSourceId);
                        break;
                    case FAILED:
                        listener.onAdFailedToLoad(adConfig.adSourceId, adError);
                        break;
                    case OPENED:
                        listener.onAdOpened(adConfig.adSourceId);
                        break;
                    default:
                        listener.onAdClosed(adConfig.adSourceId);
                        break;
                }
            }
        });
    }
}
