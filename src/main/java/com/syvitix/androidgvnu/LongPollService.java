/*
 * A service that refuses binding and carries three static counters that live for the whole
 * process.
 */
package com.syvitix.androidgvnu;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The counters of new things that the screens show and lower as the user sees them.
 */
public class LongPollService extends Service {
	/**
	 * These are static, so any screen reads and lowers them without a service instance; each
	 * starts at zero.
	 */
	public static int numFriendRequests, numGroupInvitations, numNotifications;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind to this service.
		return null;
	}
}
