package com.syvitix.androidgvnu.mediapicker.providers;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.syvitix.androidgvnu.Global;

/**
 * The picker's activity base and its sizes. The static helpers work before any activity exists:
 * they read the density the app set at start and the display of the app, or of the system.
 */
public class ActivityClassProvider extends FragmentActivity {
    private static Context staticLocalContext;

    public static void setStaticLocalContext(Context context) {
        staticLocalContext = context;
    }

    public static Context getStaticLocalContext() {
        return staticLocalContext;
    }

    public static int dp(int value) {
        return Global.scale(value);
    }

    public static int dp(float value) {
        return Global.scale(value);
    }

    /**
     * The density counts at most maxDensity: dp(146, 2.5f) is 365 px on any screen of density
     * 2.5 or more.
     */
    public static int dp(float value, float maxDensity) {
        return Math.round(value * Math.min(Global.displayDensity, maxDensity));
    }

    public static float getDensity() {
        return Global.displayDensity;
    }

    private static DisplayMetrics getMetrics() {
        Context context = staticLocalContext != null ? staticLocalContext : ResourceProvider.getApplicationContext();
        return context != null ? context.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenMaxSize() {
        DisplayMetrics metrics = getMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getScreenMinSize() {
        DisplayMetrics metrics = getMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static Typeface getDefaultTypeface() {
        return Global.regFont;
    }

    public static Typeface getDefaultTypeface(boolean bold) {
        return bold ? Global.boldFont : Global.regFont;
    }

    /**
     * Keeps the orientation the screen has now, until unblockOrientation.
     */
    public void blockOrientation() {
        setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void unblockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * The horizontal padding of the album list and its rows.
     */
    public int getListPadding() {
        return dp(8);
    }
}
