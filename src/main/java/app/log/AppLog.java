/*
 * Thin static wrappers over android.util.Log that write every message at info, warn, error or
 * debug level under one shared tag.
 */
package app.log;

import android.util.Log;

/**
 *
 * log调试类
 *
 */
public class AppLog {


    private static String TAG = "Dalravex";


    public static void info(String infoStr)
    {
        Log.i(TAG, infoStr);
    }

    public static void warn(String warnStr)
    {
        Log.w(TAG, warnStr);
    }

    public static void error(String errorStr)
    {
        Log.e(TAG, errorStr);
    }

    public static void debug(String debugStr)
    {
        Log.d(TAG, debugStr);
    }


}
