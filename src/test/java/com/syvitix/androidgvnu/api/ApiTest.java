/*
 * Base for the api/ tests. Before each test it starts the server and signs a user in, and after
 * each test it stops the server. runAll sets a recording proxy as the request's callback and runs
 * the request synchronously. run requires exactly one recorded call, and call builds the list that
 * a recorded call is compared with.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.StandIns;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;

/**
 * The base of the api/ tests: the API stand-in up, Anna signed in, and a way to run a request.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTest {
	/**
	 * Set again in setUp before every test. Subclasses use its URL and rows to check side effects.
	 */
	ApiServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		StandIns.signIn("anna@example.com", "anna-pass");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the request with execSync; each call its callback gets is a list: the method's name, then its arguments. */
	static List<List<Object>> runAll(APIRequest req) throws Exception {
		final List<List<Object>> calls = new ArrayList<List<Object>>();
		// Every public setCallback method gets its own proxy, and all of them record into the same
		// list, in the order the calls arrive.
		for (Method m : req.getClass().getMethods())
			if (m.getName().equals("setCallback")) {
				// The callback type comes from setCallback's parameter, so the helper works for
				// any request class.
				Class<?> cb = m.getParameterTypes()[0];
				m.invoke(req, Proxy.newProxyInstance(cb.getClassLoader(), new Class<?>[] { cb }, (proxy, method, args) -> {
					List<Object> call = new ArrayList<Object>(Arrays.asList(method.getName()));
					// A callback method with no arguments gets null args and is recorded as its
					// name alone.
					call.addAll(Arrays.asList(args == null ? new Object[0] : args));
					calls.add(call);
					return null;
				}));
			}
		req.execSync();
		return calls;
	}

	/** The one call the request's callback gets. */
	static List<Object> run(APIRequest req) throws Exception {
		List<List<Object>> calls = runAll(req);
		// Zero calls or several calls both fail the test, with the recorded calls in the message.
		if (calls.size() != 1)
			throw new AssertionError("calls: " + calls);
		return calls.get(0);
	}

	static List<Object> call(Object... nameAndArgs) {
		return Arrays.asList(nameAndArgs);
	}
}
