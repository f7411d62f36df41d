package com.melnovio.netmaster.util;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {

    public static void runInBackground(Runnable r) {
        dispatch(r, false);
    }

    // When always = false, Run task immediately unless it's on the main thread.
    public static void dispatch(Runnable r, boolean always) {
        /*
	     * Post only if it's not already on a background thread or if always
	     * is true.
		 */
        if (!always && Looper.myLooper() != Looper.getMainLooper())
            r.run();
        else {
            if (executor == null)
                executor = Executors.newCachedThreadPool();
            executor.execute(r);
        }
    }

    private static ExecutorService executor;
}
