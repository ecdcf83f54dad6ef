/*
 * Checks MainActivity's REST calls against a local RestServer. StartHttpConnect points the
 * activity at the server's base address. After that, SyncRequest reports its outcome at once,
 * while AsyncRequest reports it later through the main looper. Every outcome is read back as a
 * logged Unity message, so the assertions either compare the ordered list from Unity.messages() or
 * count messages by prefix. A new server and activity are made before each test.
 */
package com.brarenor.uxlib;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.RestServer;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectTest {
	RestServer server;
	MainActivity unity;

	@Before
	public void start() throws Exception {
		server = new RestServer();
		unity = Robolectric.setupActivity(MainActivity.class);
	}

	@After
	public void stop() {
		// This runs after every test, failing ones included, so each test's server is closed
		// before the next one is made.
		server.close();
	}

	@Test
	public void syncRequestStoresAndReadsARecord() {
		unity.StartHttpConnect(server.base());

		// The POST and the later GET are both expected to answer with the stored JSON, which gives
		// two identical success messages.
		unity.SyncRequest("/players/7", "POST", "{\"name\":\"kim\"}");
		unity.SyncRequest("/players/7", "GET", "");

		assertEquals(Arrays.asList(
				"AndroidManager.And_RESTSucceeded: {\"name\":\"kim\"}",
				"AndroidManager.And_RESTSucceeded: {\"name\":\"kim\"}"), Unity.messages());
	}

	@Test
	public void asyncRequestAnswersFromTheBackground() throws Exception {
		unity.StartHttpConnect(server.base());

		unity.AsyncRequest("/players/7", "PUT", "{\"score\":3}");

		// await idles the main looper until the reply is posted. The GET below raises the count to
		// 2 because its reply carries the same text.
		Unity.await("AndroidManager.And_AsyncSuccessed: {\"score\":3}", 1);
		unity.AsyncRequest("/players/7", "GET", null);
		Unity.await("AndroidManager.And_AsyncSuccessed: {\"score\":3}", 2);
	}

	@Test
	public void failuresAreReportedWithWhatCameBack() throws Exception {
		// This runs before StartHttpConnect, and the expected failure carries a
		// NullPointerException's name after the slash.
		unity.SyncRequest("/players/7", "GET", "");
		assertEquals(1, Unity.count("AndroidManager.And_RESTFailed: /java.lang.NullPointerException"));

		unity.StartHttpConnect(server.base());
		unity.SyncRequest("/players/7", "GET", "");
		// The index is 1 because the previous failure sits at index 0. A GET of a path that was
		// never stored fails with nothing around the slash.
		assertEquals("AndroidManager.And_RESTFailed: /", Unity.messages().get(1));

		// A body that is not JSON is left out, and the reply is reported as failed.
		unity.SyncRequest("/players/7", "PUT", "{\"name\":\"kim\"}");
		unity.SyncRequest("/players/7", "GET", "{name");
		// The index is 3 because the PUT's success is index 2. The failure text shows the stored
		// JSON after '::' and before the slash.
		assertEquals("AndroidManager.And_RESTFailed: ::{\"name\":\"kim\"}/", Unity.messages().get(3));

		// /players/8 was never stored, and the async path reports this as Connection Error.
		unity.AsyncRequest("/players/8", "GET", "");
		Unity.await("AndroidManager.And_AsyncFailed: Connection Error", 1);
	}
}
