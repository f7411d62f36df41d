/*
 * Wraps android.util.Log so that each message is followed by " at " and the stack frame of the
 * code that called the logging method. Messages use the NetMaster tag unless the caller supplies
 * one.
 */
package com.melnovio.netmaster.util;

import android.util.Log;

public class Logger {

	private Logger() {
	}

    public static void logLocation() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        assert elements.length >= 4;
        // Index 3 skips the two stack-walk frames and this method itself, leaving the caller's
        // frame on Android's runtime; the assert only takes effect when assertions are enabled.
        StackTraceElement element = elements[3];
        Log.d(NAME_SPACE, " at " + element.toString());
    }

	public static void logDebug(String m) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        assert elements.length >= 4;
        StackTraceElement element = elements[3];
		Log.d(NAME_SPACE, m+" at "+element.toString());
	}

    public static void logDebugWithTag(String tag, String m) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        assert elements.length >= 4;
        StackTraceElement element = elements[3];
        Log.d(tag, m+" at "+element.toString());
    }

    public static void logError(String m) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        assert elements.length >= 4;
        StackTraceElement element = elements[3];
		Log.e(NAME_SPACE, m+" at "+element.toString());
	}

    public static void logErrorWithTag(String tag, String m) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        assert elements.length >= 4;
        StackTraceElement element = elements[3];
        Log.e(tag, m+" at "+element.toString());
    }

	private static final String NAME_SPACE = "NetMaster";
}
