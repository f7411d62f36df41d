/*
 * Broadcast receiver named in the daemon's first process configuration; its onReceive does
 * nothing.
 */
package com.melnovio.netmaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver1 extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
    }
}
