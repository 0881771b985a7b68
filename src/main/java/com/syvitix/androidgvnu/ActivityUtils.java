package com.syvitix.androidgvnu;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

/**
 * Helpers for screens.
 */
public class ActivityUtils {
	/**
	 * What the screen shows, as a link of the app's own ("video1_2", "albums1"), for Android Beam:
	 * another phone that gets it opens it in this app. Nothing happens on a device without NFC.
	 */
	public static void setBeamLink(Activity act, String link) {
		try {
			NfcAdapter nfc = NfcAdapter.getDefaultAdapter(act);
			if (nfc != null)
				nfc.setNdefPushMessage(new NdefMessage(new NdefRecord[] { NdefRecord.createMime("text/plain", link.getBytes("UTF-8")),
						NdefRecord.createApplicationRecord(act.getPackageName()) }), act);
		} catch (Exception x) {
			Log.w("vk", x);
		}
	}
}
