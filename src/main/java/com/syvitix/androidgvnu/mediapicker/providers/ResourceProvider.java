package com.syvitix.androidgvnu.mediapicker.providers;

import android.content.Context;

import com.syvitix.androidgvnu.VKApplication;

public class ResourceProvider {
    public static Context getApplicationContext() {
        return VKApplication.context;
    }
}
