/*
 * Helpers for the screens: setBeamLink offers the current screen's link to nearby devices through
 * Android Beam.
 */
package com.syvitix.androidgvnu;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;

/**
 * Helpers for the screens.
 */
public class ActivityUtils {
	/**
	 * What Android Beam hands another device from this screen: the link of the screen's page
	 * (such as "albums5") on the app's server. Devices without NFC are left as they are.
	 */
	public static void setBeamLink(Activity act, String link) {
		// NFC push messages need API level 14, so older systems return at once.
		if (Build.VERSION.SDK_INT < 14)
			return;
		// Any NFC failure is logged and ignored, so the screen opens either way.
		try {
			NfcAdapter nfc = NfcAdapter.getDefaultAdapter(act);
			if (nfc != null)
				nfc.setNdefPushMessage(new NdefMessage(new NdefRecord[] {NdefRecord.createUri(APIController.getServer() + link)}), act);
		} catch (Exception x) {
			Log.w("vk", x);
		}
	}
}
