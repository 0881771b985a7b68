/*
 * Asks the system connectivity service, through the application-wide context, whether the active
 * network is connected.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection now.
 */
public class NetworkStateReceiver {
	public static boolean isConnected() {
		// getActiveNetworkInfo returns null when there is no active network, hence the null check
		// before isConnected.
		NetworkInfo info = ((ConnectivityManager) VKApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
