/*
 * Sends one audio.setBroadcast call with the file and the target list.
 */
package com.syvitix.androidgvnu.api;

import android.text.TextUtils;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.AudioFile;

import java.util.ArrayList;

/**
 * Shows the audio file in the status of each target (the user, or a group as a negative id); a
 * null file stops showing one.
 */
public class AudioSetBroadcast extends APIRequest {
	public AudioSetBroadcast(AudioFile file, ArrayList<Integer> targets) {
		super("audio.setBroadcast");
		if (file != null)
			param("audio", file.oid + "_" + file.aid);
		// Targets 5 and -2 become "5,-2".
		param("target_ids", TextUtils.join(",", targets));
	}
}
