package com.syvitix.androidgvnu.data;

import com.syvitix.androidgvnu.Attachment;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The messages' side of the uploads that messages wait for: the attachment of each finished
 * upload, by the upload's id, and the ids of the uploads that failed.
 */
public class Messages {
	private static final HashMap<Integer, Attachment> uploaded = new HashMap<Integer, Attachment>();
	private static final HashSet<Integer> failed = new HashSet<Integer>();

	public static void uploadDone(int id, Attachment att) {
		synchronized (uploaded) {
			uploaded.put(id, att);
			failed.remove(id);
		}
	}

	public static void uploadFailed(int id) {
		synchronized (uploaded) {
			failed.add(id);
		}
	}
}
