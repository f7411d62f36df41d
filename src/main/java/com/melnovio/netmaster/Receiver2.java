/*
 * Broadcast receiver paired with Service2 in the daemon's second process; it ignores every
 * broadcast.
 */
package com.melnovio.netmaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver2 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
