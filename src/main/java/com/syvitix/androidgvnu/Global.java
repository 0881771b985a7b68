package com.syvitix.androidgvnu;

import android.content.res.Resources;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The app's shared state and small helpers.
 */
public class Global {
	/**
	 * The signed-in user's id; 0 when nobody is signed in.
	 */
	public static int uid;
	public static float displayDensity = 1;
	public static Typeface boldFont = Typeface.DEFAULT_BOLD, regFont = Typeface.DEFAULT;

	public static int scale(float dp) {
		return Math.round(dp * displayDensity);
	}

	/**
	 * 0 offline, 1 online, 2 online from a phone.
	 */
	public static int getUserOnlineStatus(JSONObject user) {
		if (user.optInt("online") == 0)
			return 0;
		return user.optInt("online_mobile") == 1 ? 2 : 1;
	}

	/**
	 * The array's first item for one, the second for any other count; %d takes the count.
	 */
	public static String langPlural(int arrayRes, int n, Resources res) {
		return String.format(res.getStringArray(arrayRes)[n == 1 ? 0 : 1], n);
	}

	public static byte[] getURL(String url) throws Exception {
		return getURL(url, null);
	}

	/**
	 * Fetches a URL, with a GET, or a form POST when post is given.
	 */
	public static byte[] getURL(String url, String post) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		if (post != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(post.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0)
			buf.write(b, 0, n);
		in.close();
		return buf.toByteArray();
	}
}
