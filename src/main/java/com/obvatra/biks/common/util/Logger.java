/*
 * Thin static wrapper over android.util.Log that logs under one fixed app tag by default and logs
 * exceptions at error level with their stack trace.
 */
package com.obvatra.biks.common.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "EntertainmentTube";

    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
