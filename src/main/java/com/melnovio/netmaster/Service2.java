/*
 * Started-only Android service with no behaviour of its own; onBind returns null, so binding
 * yields no interface.
 */
package com.melnovio.netmaster;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The daemon's second process service. Does nothing; it exists so that process can be kept alive.
 */
public class Service2 extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
