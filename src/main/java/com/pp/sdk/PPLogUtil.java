/*
 * Wraps android.util.Log; both i overloads log under the fixed tag PPLog, while d and e log under
 * the caller's tag.
 */
package com.pp.sdk;

import android.util.Log;

public class PPLogUtil {
    private static final String TAG = "PPLog";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        // The caller's tag is prefixed to the message text rather than used as the log tag.
        Log.i(TAG, tag + msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
