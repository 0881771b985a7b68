/*
 * Holds app-wide values that are set elsewhere: the user id, display density, fonts, screen class
 * and clock offset. The helpers turn numbers and times into display text through the app's string
 * resources. They also fetch URLs over HTTP, rewrite server text and typed mentions, and fade
 * views in and out. The server-time helpers subtract timeDiff to get this device's time.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.AlphaAnimation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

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
	/**
	 * A screen of 600dp or more on its shorter side.
	 */
	public static boolean isTablet;
	/**
	 * A screen of 480dp or more on its shorter side, where the tablet layout may be chosen.
	 */
	public static boolean maybeTablet;
	/**
	 * Seconds that the server's clock is ahead of this device's.
	 */
	public static int timeDiff;

	public static int scale(float dp) {
		// Rounds to the nearest pixel, so 40dp at density 1.5 gives 60.
		return Math.round(dp * displayDensity);
	}

	/**
	 * 0 offline, 1 online, 2 online from a phone.
	 */
	public static int getUserOnlineStatus(JSONObject user) {
		// A missing online field counts as offline, and online_mobile matters only when online is
		// set.
		if (user.optInt("online") == 0)
			return 0;
		return user.optInt("online_mobile") == 1 ? 2 : 1;
	}

	/**
	 * The array's first item for one, the second for any other count; %d takes the count.
	 */
	public static String langPlural(int arrayRes, int n, Resources res) {
		// With a plural array of two items, 1 picks the first item and 0 or 5 pick the second; %d
		// then becomes n.
		return String.format(res.getStringArray(arrayRes)[n == 1 ? 0 : 1], n);
	}

	/**
	 * A file's size: "98 B", "1.2 KB", "3.4 MB" (1024 each), its units from R.array.file_size_units.
	 */
	public static String langFileSize(int bytes, Resources res) {
		String[] units = res.getStringArray(R.array.file_size_units);
		float size = bytes;
		int unit = 0;
		// Divides by 1024 until the value is under 1024 or the last unit is reached, so 1536 gives
		// 1.5 of the second unit and 98 stays in the first.
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		// Bytes are shown as a whole number; larger units get one decimal, with a point in any
		// locale.
		return unit == 0 ? bytes + " " + units[0] : String.format(Locale.US, "%.1f %s", size, units[unit]);
	}

	/**
	 * "today at 14:05", "yesterday at 9:30", or the date and time, for a unix time.
	 */
	public static String langDateRelativeNoDiff(int time, Resources res) {
		Calendar c = Calendar.getInstance(), day = Calendar.getInstance();
		c.setTimeInMillis(time * 1000L);
		// day becomes midnight today: a time at or after it counts as today, and after one day
		// back the same test catches yesterday.
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		String hm = String.format("%d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		if (!c.before(day))
			return res.getString(R.string.date_today_at, hm);
		day.add(Calendar.DAY_OF_MONTH, -1);
		if (!c.before(day))
			return res.getString(R.string.date_yesterday_at, hm);
		// Older times show the date in the device's medium format, plus the hour and minute.
		return res.getString(R.string.date_at, DateFormat.getDateInstance(DateFormat.MEDIUM).format(c.getTime()), hm);
	}

	public static byte[] getURL(String url) throws Exception {
		return getURL(url, null);
	}

	/**
	 * Fetches a URL, with a GET, or a form POST when post is given.
	 */
	public static byte[] getURL(String url, String post) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Throws if connecting takes over 15 s or any single read waits over 30 s.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		if (post != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(post.getBytes("UTF-8"));
			out.close();
		}
		// For a status of 400 or more, the body comes from the error stream, so a caller such as
		// Auth.authorize still gets the server's error JSON.
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0)
			buf.write(b, 0, n);
		in.close();
		return buf.toByteArray();
	}

	/**
	 * The numbers of a comma-separated list; blank or bad entries are left out, so "" gives an
	 * empty list and ",4,5" gives [4, 5].
	 */
	public static List<Integer> stringToIntArray(String csv) {
		List<Integer> r = new ArrayList<Integer>();
		// Each piece is trimmed before parsing, so " 7" gives 7; a bad piece such as "x" is logged
		// and skipped.
		for (String s : csv.split(",")) {
			try {
				if (s.trim().length() > 0)
					r.add(Integer.parseInt(s.trim()));
			} catch (NumberFormatException x) {
				Log.w("vk", x);
			}
		}
		return r;
	}

	/**
	 * The mentions a user types, "@id5 (Anna)" or "*club3 (Cats)", written as the server stores
	 * them: "[id5|Anna]", "[club3|Cats]".
	 */
	public static String replaceMentions(String text) {
		if (text == null)
			return null;
		// Only id, club, public or event followed by digits match, and the name in parentheses
		// can't contain ")".
		return text.replaceAll("[@*]((?:id|club|public|event)\\d+) \\(([^)]+)\\)", "[$1|$2]");
	}

	public static boolean isAppInstalled(Context context, String pkg) {
		try {
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException x) {
			return false;
		}
	}

	/**
	 * langDateRelativeNoDiff for a time of the server's clock.
	 */
	public static String langDateRelative(int time, Resources res) {
		// A server time minus timeDiff is the same moment on this device's clock; with the server
		// 30 s ahead, server time T is T-30 here.
		return langDateRelativeNoDiff(time - timeDiff, res);
	}

	/**
	 * The date and time in full, for a time of the server's clock.
	 */
	public static String langDate(Resources res, int time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis((time - timeDiff) * 1000L);
		return res.getString(R.string.date_at, DateFormat.getDateInstance(DateFormat.LONG).format(c.getTime()), String.format("%d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
	}

	/**
	 * The server's text as plain text: line breaks and the escaped characters.
	 */
	public static String replaceHTML(String text) {
		if (text == null)
			return "";
		// &amp; is replaced last, so "&amp;lt;" becomes the text "&lt;" rather than "<".
		return text.replace("<br>", "\n").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}

	/**
	 * The text as it is shown; emoji are shown by the system's font.
	 */
	public static CharSequence replaceEmoji(String text) {
		return text;
	}

	/**
	 * Shows a view, or hides it (GONE), with a fade of the given length; a view that already is so
	 * stays as it is.
	 */
	public static void showViewAnimated(View v, boolean show, int duration) {
		// Returning early keeps a view that is already in the wanted state from flashing through a
		// fade.
		if ((v.getVisibility() == View.VISIBLE) == show)
			return;
		AlphaAnimation anim = show ? new AlphaAnimation(0, 1) : new AlphaAnimation(1, 0);
		anim.setDuration(duration);
		v.startAnimation(anim);
		v.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
