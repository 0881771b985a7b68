package com.syvitix.androidgvnu.mediapicker.providers;

import com.syvitix.androidgvnu.Log;

/**
 * The picker's log goes to the app's; verbose lines are logged as debug.
 */
public class LogProvider {
    public static void v(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable x) {
        Log.w(tag, msg, x);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable x) {
        Log.e(tag, msg, x);
    }
}
