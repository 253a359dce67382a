/*
 * Stand-in for the liveness SDK's log helper (com.cytalin.libcommon.util.LogUtil): writes to logcat.
 */
package com.cytalin.libcommon.util;

import android.util.Log;

public class LogUtil {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logException(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
