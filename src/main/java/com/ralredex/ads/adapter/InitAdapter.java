/*
 * Lets each network set up its own SDK from a context at SDK start.
 */
package com.ralredex.ads.adapter;

import android.content.Context;

/**
 * Initializes one network's SDK at SDK start.
 */
public interface InitAdapter {

    void init(Context context);
}
