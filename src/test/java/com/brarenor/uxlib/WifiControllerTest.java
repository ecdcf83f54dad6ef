/*
 * Tests the Wi-Fi service. After StartWifiService, each network-state broadcast makes MainActivity
 * send 1 with the quoted SSID when the active network is Wi-Fi, and 0 otherwise. The Wi-Fi lock
 * calls are checked through IsWifiLocked.
 */
package com.brarenor.uxlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiControllerTest {
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sets the active network type and the connection's SSID, then broadcasts a network change. It
	 * idles the looper so that the receiver runs before this method returns.
	 */
	void activeNetwork(int type) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The SSID is set without quotes, and the expected message shows it wrapped in quotes.
		shadowOf(info).setSSID("home");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wifiStateIsSentWithTheSsidOnEachChange() {
		MainActivity unity = Robolectric.setupActivity(MainActivity.class);

		unity.StartWifiService();
		activeNetwork(ConnectivityManager.TYPE_WIFI);
		// A mobile network gives a bare 0 with no SSID.
		activeNetwork(ConnectivityManager.TYPE_MOBILE);

		assertEquals(Arrays.asList("AndroidManager.And_WifiStateChanged: 1,\"home\"",
				"AndroidManager.And_WifiStateChanged: 0"), Unity.messages());
	}

	@Test
	public void wifiLockIsHeldUntilUnlocked() {
		MainActivity unity = Robolectric.setupActivity(MainActivity.class);

		unity.StartWifiService();
		unity.LockWifi();
		// IsWifiLocked answers 1 while the lock is held and 0 after UnlockWifi.
		assertEquals(1, unity.IsWifiLocked());
		unity.UnlockWifi();
		assertEquals(0, unity.IsWifiLocked());
	}
}
