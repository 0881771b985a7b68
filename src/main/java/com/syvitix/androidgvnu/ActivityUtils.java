package com.syvitix.androidgvnu;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;

public class ActivityUtils {
	/**
	 * Offers the link to this screen's page (path on the server's site) to a phone held against
	 * this one, where the device has NFC.
	 */
	public static void setBeamLink(Activity act, String path) {
		if (Build.VERSION.SDK_INT < 14)
			return;
		try {
			NfcAdapter nfc = NfcAdapter.getDefaultAdapter(act);
			if (nfc != null)
				nfc.setNdefPushMessage(new NdefMessage(new NdefRecord[] { NdefRecord.createUri(APIController.getServer() + path) }), act);
		} catch (Exception x) {
			Log.w("vk", x);
		}
	}
}
