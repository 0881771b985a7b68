/*
 * Keeps streamed tracks on external storage so they can play again offline, and indexes them in
 * preferences. The player fetches a track through Proxy. serve either sends a saved file, calling
 * updatePlayTime, or downloads into "oid_aid.part" while sending and marks the track as current
 * and incomplete. A download that arrives whole is marked complete, and saveCurrent renames it,
 * writes its row, adds its id and extracts its cover. cachedIDs mirrors the rows that have files
 * and is built lazily by fillIDs. The current-track fields are shared between threads and guarded
 * by the class lock.
 */
package com.syvitix.androidgvnu.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.syvitix.androidgvnu.AudioFile;
import com.syvitix.androidgvnu.AudioPlayerService;
import com.syvitix.androidgvnu.Log;
import com.syvitix.androidgvnu.VKApplication;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The tracks kept on the external storage, in the app's external cache folder "audio" as
 * "oid_aid", so that they play again without the network. The local Proxy saves each track it
 * streams there; each saved track has a row in the preferences "audio_cache" (artist, title,
 * duration, its size and when it was last played). The track the player has now ("current") is
 * the one the proxy streams or the one played from the cache.
 */
public class AudioCache {
	/**
	 * "oid_aid" of each saved track.
	 */
	public static Set<String> cachedIDs = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Set once refillIDs has run and never reset here. After that, cachedIDs stays correct only
	 * because every change also updates it.
	 */
	private static boolean filled;
	/**
	 * The track the proxy or the cache last made current; 0 and 0 when there is none.
	 */
	private static int currentOid, currentAid;
	/**
	 * True when all of the current track's bytes are present: at once for a cached track, and for
	 * a download only when the byte count matched.
	 */
	private static boolean currentComplete;

	private static File dir() {
		// mkdirs runs on every call so callers can create files in the folder straight away.
		File d = new File(VKApplication.context.getExternalCacheDir(), "audio");
		d.mkdirs();
		return d;
	}

	/**
	 * Where the track is (or would be) kept.
	 */
	public static File getFile(int oid, int aid) {
		return new File(dir(), oid + "_" + aid);
	}

	private static File partFile(int oid, int aid) {
		// A download in progress lives under this name. The final name appears only through the
		// rename in saveCurrent or in endPlayback.
		return new File(dir(), oid + "_" + aid + ".part");
	}

	private static SharedPreferences index() {
		return VKApplication.context.getSharedPreferences("audio_cache", Context.MODE_PRIVATE);
	}

	public static boolean isCached(int oid, int aid) {
		// The set is loaded once before the first lookup; after that this is a plain set check.
		fillIDs(VKApplication.context);
		return cachedIDs.contains(oid + "_" + aid);
	}

	public static void fillIDs(Context context) {
		if (!filled)
			refillIDs(context);
	}

	/**
	 * Reads the saved tracks again: the files that have a row (the rows without a file go).
	 */
	public static synchronized void refillIDs(Context context) {
		HashSet<String> ids = new HashSet<String>();
		SharedPreferences.Editor ed = index().edit();
		// Each row key is "oid_aid", the same as the file name. Rows whose file was deleted
		// outside this class are dropped here.
		for (String key : index().getAll().keySet()) {
			if (new File(dir(), key).exists())
				ids.add(key);
			else
				ed.remove(key);
		}
		ed.commit();
		// The shared set is updated in place: ids without a row and file go, and the rest are
		// added.
		cachedIDs.retainAll(ids);
		cachedIDs.addAll(ids);
		filled = true;
	}

	/**
	 * A saved track whose file has another size than the one saved is taken out of the cache.
	 */
	public static synchronized void checkFileSize(String url, int oid, int aid) {
		JSONObject row = row(oid, aid);
		// A row without "size" reads as 0, so any non-empty file then counts as broken. For
		// example, a row size of 5000000 against a 3000000-byte file removes the track.
		if (row != null && row.optLong("size") != getFile(oid, aid).length()) {
			Log.w("vk", "Cached audio " + oid + "_" + aid + " is broken");
			remove(oid, aid);
		}
	}

	private static JSONObject row(int oid, int aid) {
		try {
			// A missing key passes null to the JSONObject constructor, which throws. The catch
			// turns that, and any malformed row, into null.
			return new JSONObject(index().getString(oid + "_" + aid, null));
		} catch (Exception x) {
			return null;
		}
	}

	private static void remove(int oid, int aid) {
		getFile(oid, aid).delete();
		partFile(oid, aid).delete();
		index().edit().remove(oid + "_" + aid).commit();
		cachedIDs.remove(oid + "_" + aid);
	}

	/**
	 * The track is played from the cache now.
	 */
	public static synchronized void updatePlayTime(int oid, int aid) {
		// The whole file is already here, so the track is complete at once. A later saveCurrent
		// then does nothing, because no ".part" file exists.
		setCurrent(oid, aid, true);
		JSONObject row = row(oid, aid);
		if (row != null) {
			try {
				// put returns the same row, so the updated row is written back. "played" is in
				// milliseconds and orders getCachedList.
				index().edit().putString(oid + "_" + aid, row.put("played", System.currentTimeMillis()).toString()).commit();
			} catch (Exception x) {
				Log.w("vk", x);
			}
		}
	}

	private static void setCurrent(int oid, int aid, boolean complete) {
		currentOid = oid;
		currentAid = aid;
		currentComplete = complete;
	}

	/**
	 * The player leaves the track. A track that was given new ids (oid, aid, when it was added to
	 * the user's list) while it played is kept under them; a download that was not saved goes.
	 */
	public static synchronized void endPlayback(int oid, int aid, int oldOid, int oldAid) {
		// oldAid 0 means the track had no earlier ids. The rename happens only when the old copy
		// is saved and the new ids have none.
		if (oldAid != 0 && isCached(oldOid, oldAid) && !isCached(oid, aid)) {
			getFile(oldOid, oldAid).renameTo(getFile(oid, aid));
			// The row moves to the new key. The "" default would be stored only if the old row
			// vanished in between.
			index().edit().putString(oid + "_" + aid, index().getString(oldOid + "_" + oldAid, "")).remove(oldOid + "_" + oldAid).commit();
			cachedIDs.remove(oldOid + "_" + oldAid);
			cachedIDs.add(oid + "_" + aid);
		}
		// A match on either id pair clears current. For a track played from the cache there is no
		// ".part" file, so the delete does nothing.
		if ((currentOid == oid && currentAid == aid) || (currentOid == oldOid && currentAid == oldAid)) {
			partFile(currentOid, currentAid).delete();
			setCurrent(0, 0, false);
		}
	}

	/**
	 * Takes the current track out of the cache (its copy fails to play).
	 */
	public static synchronized void deleteCurrent() {
		remove(currentOid, currentAid);
		setCurrent(0, 0, false);
	}

	/**
	 * Saves the current track once the proxy has all of it: always when force, else when the
	 * setting "enableAudioCache" is on. Its artist, title and duration are the player's, or else
	 * the file's tags'.
	 */
	public static synchronized void saveCurrent(boolean force) {
		int oid = currentOid, aid = currentAid;
		// Nothing is saved until a download has arrived whole and its ".part" file is still there.
		// This also leaves out tracks played from the cache.
		if (!currentComplete || !partFile(oid, aid).exists())
			return;
		// The setting counts as on when it has never been set.
		if (!force && !PreferenceManager.getDefaultSharedPreferences(VKApplication.context).getBoolean("enableAudioCache", true))
			return;
		// The rename comes before the size is read, so the row records the final file's length.
		partFile(oid, aid).renameTo(getFile(oid, aid));
		AudioFile f = AudioPlayerService.sharedInstance != null ? AudioPlayerService.sharedInstance.getCurrentFile() : null;
		// The player's artist, title and duration are used only when the player is on this same
		// track. Otherwise the tag's artist and title are used with duration 0.
		if (f == null || f.oid != oid || f.aid != aid) {
			ID3Parser tag = readTag(oid, aid);
			f = new AudioFile(aid, oid, tag != null ? tag.getArtist() : null, tag != null ? tag.getTitle() : null, 0, null);
		}
		try {
			JSONObject row = new JSONObject().put("artist", f.artist).put("title", f.title).put("duration", f.duration)
					.put("size", getFile(oid, aid).length()).put("played", System.currentTimeMillis());
			index().edit().putString(oid + "_" + aid, row.toString()).commit();
			cachedIDs.add(oid + "_" + aid);
		} catch (Exception x) {
			Log.w("vk", x);
		}
		// Cover extraction starts after the row is stored and runs on a background thread.
		AlbumArtRetriever.saveCoversFromFile(oid, aid);
	}

	/**
	 * The saved tracks, the last played first.
	 */
	public static ArrayList<AudioFile> getCachedList(Context context) {
		final ArrayList<AudioFile> files = new ArrayList<AudioFile>();
		final ArrayList<Long> played = new ArrayList<Long>();
		// A snapshot array is iterated, so other threads changing the set cannot break the loop.
		for (String key : cachedIDs.toArray(new String[0])) {
			// The key splits into oid at index 0 and aid at index 1. A negative oid such as "-5_7"
			// still splits correctly. AudioFile's constructor takes aid first.
			String[] ids = key.split("_");
			JSONObject row = row(Integer.parseInt(ids[0]), Integer.parseInt(ids[1]));
			if (row == null)
				continue;
			AudioFile f = new AudioFile(Integer.parseInt(ids[1]), Integer.parseInt(ids[0]), row.optString("artist"), row.optString("title"), row.optInt("duration"), null);
			int i = 0;
			// This is an insertion sort by "played", newest first. With [300, 100] already placed,
			// a row played at 200 goes to index 1, giving [300, 200, 100]. A tie is placed before
			// the equal entries already there.
			while (i < played.size() && played.get(i) > row.optLong("played"))
				i++;
			files.add(i, f);
			played.add(i, row.optLong("played"));
		}
		return files;
	}

	/**
	 * Deletes every saved track and its cover.
	 */
	public static synchronized void clear() {
		// The folder holds track files and the "covers" folder. Folders are emptied one level
		// deep, then deleted.
		File[] files = dir().listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File[] inner = files[i].listFiles();
			for (int j = 0; inner != null && j < inner.length; j++)
				inner[j].delete();
			files[i].delete();
		}
		index().edit().clear().commit();
		cachedIDs.clear();
	}

	/**
	 * The ID3v2 tag at the start of a saved track; null when it has none.
	 */
	static ID3Parser readTag(int oid, int aid) {
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(getFile(oid, aid)));
			byte[] header = new byte[10];
			in.readFully(header);
			// A file that does not start with "ID3" has no tag to read.
			if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
				in.close();
				return null;
			}
			// the tag's size: four 7-bit bytes, after the 10-byte header
			int size = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14 | (header[8] & 0x7f) << 7 | (header[9] & 0x7f);
			byte[] tag = new byte[10 + size];
			System.arraycopy(header, 0, tag, 0, 10);
			// readFully throws on a file shorter than the stated tag. The catch below returns
			// null.
			in.readFully(tag, 10, size);
			in.close();
			return new ID3Parser(tag);
		} catch (Exception x) {
			Log.w("vk", x);
			return null;
		}
	}

	/**
	 * The local HTTP server that the player streams a track through (port 48329, as
	 * AudioPlayerService asks it): the path is Base64 (URL-safe) of "url___oid___aid", with
	 * ".mp3" after it for some players. It sends a saved track from the cache, or else fetches the
	 * url and sends it on while it writes it to the cache; a whole download is saved (saveCurrent).
	 */
	public static class Proxy implements Runnable {
		/**
		 * This port is fixed and must match the one AudioPlayerService builds its URLs with.
		 */
		private static final int PORT = 48329;
		private ServerSocket server;

		public Proxy(Context context) {
		}

		public void start() {
			try {
				server = new ServerSocket();
				// Address reuse lets the port be bound again right after an earlier socket on it
				// was closed.
				server.setReuseAddress(true);
				// Bound to loopback, so only connections from this device reach it.
				server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
				// The accept loop runs on its own thread. start must have bound the socket before
				// run uses it.
				new Thread(this).start();
			} catch (Exception x) {
				Log.w("vk", x);
			}
		}

		public void stop() {
			// Closing the socket makes the blocked accept throw, which ends the loop.
			try {
				if (server != null)
					server.close();
			} catch (Exception x) {
				Log.w("vk", x);
			}
		}

		@Override
		public void run() {
			while (!server.isClosed()) {
				try {
					final Socket s = server.accept();
					// One thread per connection, so several streams can be served at the same
					// time.
					new Thread(new Runnable() {
						@Override
						public void run() {
							serve(s);
						}
					}).start();
				} catch (Exception x) {
					// The exception thrown when stop closes the socket is expected and not logged.
					if (!server.isClosed())
						Log.w("vk", x);
				}
			}
		}

		private void serve(Socket s) {
			OutputStream save = null;
			InputStream in = null;
			HttpURLConnection conn = null;
			try {
				BufferedReader req = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				// The request line is "METHOD /path VERSION". The second token is taken without
				// its leading slash, then ".mp3" is removed; the URL-safe Base64 alphabet has no
				// '.', so only the suffix goes.
				String path = req.readLine().split(" ")[1].substring(1).replace(".mp3", "");
				String line;
				// Request headers are read up to the blank line and ignored, so range requests
				// also get the whole body with 200.
				while ((line = req.readLine()) != null && line.length() > 0)
					;
				// The decoded text is "url___oid___aid", so the parts are url at 0, oid at 1 and
				// aid at 2.
				String[] parts = new String(Base64.decode(path, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8").split("___");
				int oid = Integer.parseInt(parts[1]), aid = Integer.parseInt(parts[2]);
				OutputStream out = s.getOutputStream();
				long length;
				if (isCached(oid, aid)) {
					// A saved track becomes current and complete, and its file is sent as is.
					updatePlayTime(oid, aid);
					in = new FileInputStream(getFile(oid, aid));
					length = getFile(oid, aid).length();
				} else {
					conn = (HttpURLConnection) new URL(parts[0]).openConnection();
					in = conn.getInputStream();
					// getContentLength returns -1 when the server gives no length. Then no
					// Content-Length header is sent, and any byte total counts as whole.
					length = conn.getContentLength();
					synchronized (AudioCache.class) {
						// The current track is set under the class lock before the part file is
						// opened, so endPlayback and saveCurrent see it.
						setCurrent(oid, aid, false);
					}
					save = new FileOutputStream(partFile(oid, aid));
				}
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\n" + (length >= 0 ? "Content-Length: " + length + "\r\n" : "") + "Connection: close\r\n\r\n").getBytes("UTF-8"));
				byte[] buf = new byte[8192];
				long total = 0;
				int n;
				// Each chunk goes to the part file and to the player. If the player disconnects,
				// the write throws and the download stops. The part file stays until endPlayback
				// or deleteCurrent removes it.
				while ((n = in.read(buf)) > 0) {
					if (save != null)
						save.write(buf, 0, n);
					out.write(buf, 0, n);
					total += n;
				}
				in.close();
				if (save != null) {
					save.close();
					save = null;
					conn.disconnect();
					synchronized (AudioCache.class) {
						// Current may have moved to another track meanwhile. Saving needs this
						// track to still be current and the byte count to match: 3999000 bytes of
						// a 4000000-byte body is not saved.
						if (currentOid == oid && currentAid == aid && (length < 0 || total == length)) {
							currentComplete = true;
							// false means the enableAudioCache setting decides whether it is kept.
							saveCurrent(false);
						}
					}
				}
				out.flush();
			} catch (Exception x) {
				Log.w("vk", x);
			}
			// This cleanup runs after both success and failure. save is null here once it was
			// closed normally.
			try {
				if (save != null)
					save.close();
				s.close();
				if (in != null)
					in.close();
				if (conn != null)
					conn.disconnect();
			} catch (Exception x) {
				Log.w("vk", x);
			}
		}
	}
}
