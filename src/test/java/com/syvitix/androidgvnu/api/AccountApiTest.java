package com.syvitix.androidgvnu.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvitix.androidgvnu.Auth;

import java.util.List;

import org.junit.Test;

public class AccountApiTest extends ApiTest {
	@Test
	public void restoreAndUnregisterDevice() throws Exception {
		assertEquals(call("success"), run(new C2DMUnregisterDevice("push-token-1")));
		assertEquals("[]", server.user(1).getJSONArray("devices").toString());
		assertEquals(call("fail", 100, "One of the parameters specified was missing or invalid: token"), run(new C2DMUnregisterDevice("push-token-1")));
		// restoring needs no session
		Auth.accessToken = null;
		List<Object> r = run(new AuthRestore("+15550001", "sid-1", true));
		assertTrue(r.get(0) + " " + r.get(1), ((String) r.get(1)).length() > 0);
		assertEquals(call("fail", 100, "One of the parameters specified was missing or invalid: phone"), run(new AuthRestore("+10000000", "sid-1", false)));
	}
}
