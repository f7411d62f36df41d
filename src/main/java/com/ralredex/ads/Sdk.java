/*
 * A lazily created facade whose calls all forward to the SdkCore singleton. The app calls the key
 * and channel setters before init, so SdkCore already has them when it starts.
 */
package com.ralredex.ads;

import android.content.Context;

import unnamed.SdkCore;

/**
 * The SDK's entry point for the app. Set the key and channel before init.
 */
public class Sdk {

    private static Sdk instance;

    public static Sdk instance() {
        if (instance == null) {
            instance = new Sdk();
        }
        return instance;
    }

    public void setAppKey(String appKey) {
        SdkCore.getInstance().setSdkKey(appKey);
    }

    public void setChannelId(String channelId) {
        SdkCore.getInstance().setChannelId(channelId);
    }

    public void init(Context context) {
        SdkCore.getInstance().init(context);
    }
}
