/*
 * Sends debug lines to logcat under a fixed tag or a given one, and stack traces as warnings.
 */
package com.netease.mpay.oversea.tools;

import android.util.Log;

public class Logging {
    private static final String TAG = "NeteaseMpay";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        // A null message is logged as the text "null".
        Log.d(tag, msg == null ? "null" : msg);
    }

    public static void logStackTrace(Throwable t) {
        Log.w(TAG, Log.getStackTraceString(t));
    }
}
