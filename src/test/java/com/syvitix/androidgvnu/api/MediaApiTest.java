/*
 * Checks the places, video and call requests. titles joins place titles with commas so a result
 * can be compared in one string. The call test moves one call from start to hangup and switches
 * Auth.accessToken between users 1 and 2 with server.newToken, so each step runs as the side of
 * the call it belongs to.
 */
package com.syvitix.androidgvnu.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syvitix.androidgvnu.Auth;
import com.syvitix.androidgvnu.GeoPlace;

import java.util.List;

import org.junit.Test;

public class MediaApiTest extends ApiTest {
	/**
	 * Anything other than a list of GeoPlace fails the cast or the loop.
	 */
	static String titles(Object places) {
		StringBuilder b = new StringBuilder();
		for (GeoPlace p : (List<GeoPlace>) places)
			b.append(b.length() > 0 ? ", " : "").append(p.title);
		return b.toString();
	}

	@Test
	public void placesAddedAndFound() throws Exception {
		assertEquals(call("success", 3), run(new PlacesAdd("Cafe Pushkin", "Tverskoy Blvd 26A", 55.7637, 37.6050)));
		// With the third argument at 1 only the new place is found. At 2 a second place appears,
		// and at 3 the query "red" keeps only that one.
		List<Object> r = run(new PlacesSearch(55.7637, 37.6050, 1, null));
		assertEquals("Cafe Pushkin Tverskoy Blvd 26A", titles(r.get(1)) + " " + ((List<GeoPlace>) r.get(1)).get(0).address);
		assertEquals("Cafe Pushkin, Red Square", titles(run(new PlacesSearch(55.7637, 37.6050, 2, "")).get(1)));
		assertEquals("Red Square", titles(run(new PlacesSearch(55.7637, 37.6050, 3, "red")).get(1)));
		// A null title is rejected, and the error names the title parameter.
		assertEquals(call("fail", 100, "One of the parameters specified was missing or invalid: title"), run(new PlacesAdd(null, "", 1, 1)));
	}

	@Test
	public void videoByIdAndCounters() throws Exception {
		assertEquals(call("success"), run(new VideoReportStats(1, 1, 360, false)));
		assertEquals(call("success"), run(new VideoReportStats(1, 1, 360, true)));
		VideoFile v = (VideoFile) run(new VideoGetById(1, 1, null)).get(1);
		assertEquals("1 1 Sunset timelapse 95 11", v.oid + " " + v.vid + " " + v.title + " " + v.duration + " " + v.views);
		// After the two reports, the stored plays count is 1.
		assertEquals(1, server.row("videos", 1, 0, "").getInt("plays"));
		// a private video comes only with its key
		assertNull(((VideoFile) run(new VideoGetById(2, 2, null)).get(1)).title);
		// The same video id with key "k2" does come back with its title.
		assertEquals("Cat", ((VideoFile) run(new VideoGetById(2, 2, "k2")).get(1)).title);
		assertEquals(call("fail", 100, "One of the parameters specified was missing or invalid: video_id"), run(new VideoReportStats(1, 9, 360, false)));
	}

	@Test
	public void callRingsIsAnsweredAndHungUp() throws Exception {
		List<Object> init = run(new VoipInit());
		// Init's arguments 2 and 3 are copied from the call itself, so only the URL is checked.
		// Argument 2 appears again in VoipStart's result and in VoipReply's.
		assertEquals(call("success", server.rtmp.url() + "voip", init.get(2), init.get(3)), init);
		assertEquals(call("success", 1, init.get(2)), run(new VoipStart(2)));
		// As user 2, the callee receives and answers call 1.
		Auth.accessToken = server.newToken(2);
		assertEquals(call("success"), run(new VoipReceived(1, 1)));
		List<Object> reply = run(new VoipReply(1, 1));
		assertEquals(init.get(2), reply.get(3));
		Auth.accessToken = server.newToken(1);
		// runAll is needed here because ping delivers each pending event as its own callback call
		// before success, which makes three calls.
		assertEquals("[[onReceived], [onReply, " + reply.get(2) + "], [success]]", runAll(new VoipPing(1)).toString());
		assertEquals(call("success"), run(new VoipHangup(1, 2, VoipHangup.REASON_USER_REPLIED)));
		Auth.accessToken = server.newToken(2);
		// After the hangup, user 2's ping gets onHangup.
		assertEquals("[[onHangup], [success]]", runAll(new VoipPing(1)).toString());
		// Unknown call 9 fails.
		assertEquals(call("fail", 100, "Invalid call id"), run(new VoipReply(9, 1)));
	}
}
