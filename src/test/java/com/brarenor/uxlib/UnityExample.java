package com.brarenor.uxlib;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RestServer;

/**
 * The start: Android launches MainActivity with the codes, then this does what Unity's scripts do
 * and prints every message that MainActivity sends back through UnityPlayer.UnitySendMessage.
 * Kept out of the default test run; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void run() throws Exception {
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("ucode", 1001).putExtra("lcode", 7).putExtra("ccode", 82);
		MainActivity unity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		System.out.println("GetUserCode() = " + unity.GetUserCode());
		System.out.println("GetCountryCode() = " + unity.GetCountryCode());
		unity.Vibrate(300);
		unity.StartMouseService(1920, 1080, SensorController.MTYPE_GRAVITY, 1);
		// The server closes before TTT, so only the three requests use it.
		try (RestServer server = new RestServer()) {
			unity.StartHttpConnect(server.base());
			unity.SyncRequest("/players/1001", "POST", "{\"name\":\"kim\",\"score\":10}");
			unity.SyncRequest("/players/1001", "GET", "");
			// Player 2002 was never stored, so this prints a failure message.
			unity.SyncRequest("/players/2002", "GET", "");
		}
		unity.TTT();

		// Printed at the end, in sending order, as read back from the log.
		for (String message : Unity.messages()) System.out.println("UnitySendMessage " + message);
	}
}
