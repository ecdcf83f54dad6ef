/*
 * Runs Wi-Fi Direct between MainActivity instances in one Robolectric process. ShadowWifiP2pRadio
 * supplies the peers in range, and a host activity runs StartP2PServer. Each joiner runs
 * StartP2PClient, and its connection info names the loopback address as group owner, so its socket
 * reaches the host. P2P state, peer and connection broadcasts are sent through the application,
 * and the main looper is idled so that the receivers run. Replies come back later, so they are
 * waited for with Unity.await. Every activity that is built goes into devices, which stopDevices
 * pauses and stops after each test.
 */
package com.brarenor.uxlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.brarenor.uxlib.P2P.P2PBroadcastReceiver;
import com.brarenor.uxlib.P2P.P2PController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ShadowWifiP2pRadio;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pRadio.class)
public class P2PTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This holds every activity built by device(), the host included, so stopDevices can shut each
	 * one down.
	 */
	final List<ActivityController<MainActivity>> devices = new ArrayList<ActivityController<MainActivity>>();
	ActivityController<MainActivity> host;

	/**
	 * The address is derived from the name, which gives each peer a distinct deviceAddress.
	 */
	static WifiP2pDevice device(String name, int status) {
		WifiP2pDevice device = new WifiP2pDevice();
		device.deviceName = name;
		device.deviceAddress = name + ":address";
		device.status = status;
		return device;
	}

	ActivityController<MainActivity> device() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		devices.add(controller);
		return controller;
	}

	void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// sendBroadcast only queues delivery, and idling the main looper runs the receivers before
		// this method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent connection(boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI_P2P, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		return new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info);
	}

	static Intent p2pState(int state) {
		return new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state);
	}

	/** Starts a joiner whose group owner, once connected, is the host on this machine. */
	MainActivity joiner() {
		MainActivity joiner = device().get();
		joiner.StartP2PClient();
		WifiP2pInfo group = new WifiP2pInfo();
		group.groupFormed = true;
		group.groupOwnerAddress = InetAddress.getLoopbackAddress();
		WifiP2pManager manager = (WifiP2pManager) joiner.getSystemService(Context.WIFI_P2P_SERVICE);
		// The connection info is bound to the joiner's own channel, which is read from its
		// P2PController by reflection. A connection-info request on that channel then reports a
		// formed group owned by loopback.
		shadowOf(manager).setConnectionInfo(ReflectionHelpers.getField(joiner.mP2PController, "channel"), group);
		// The enabled state is broadcast before FindPeers, and the peers-changed broadcast after
		// it prompts the peer-list message.
		broadcast(p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		joiner.FindPeers();
		broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
		return joiner;
	}

	@Before
	public void startHost() {
		// The busy peer has CONNECTED status and is left out of the list host*table, which joins
		// only the AVAILABLE peers with '*'.
		ShadowWifiP2pRadio.inRange.add(device("host", WifiP2pDevice.AVAILABLE));
		ShadowWifiP2pRadio.inRange.add(device("busy", WifiP2pDevice.CONNECTED));
		ShadowWifiP2pRadio.inRange.add(device("table", WifiP2pDevice.AVAILABLE));
		host = device();
		host.get().StartP2PServer();
		// Idled so that anything StartP2PServer posted to the main looper runs before a joiner is
		// made.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stopDevices() {
		for (ActivityController<MainActivity> device : devices) device.pause().stop();
	}

	@Test
	public void joinerFindsTheHostConnectsAndTheyTalk() throws Exception {
		MainActivity joiner = joiner();
		assertEquals(2, Unity.count("AndroidManager.And_P2PPeersChanged: host*table"));

		// Index 0 is the first peer in the list, host.
		joiner.ConnectToPeer(0);
		broadcast(connection(true));
		// Two index-0 messages are expected: one from each end of the first socket.
		Unity.await("AndroidManager.And_P2PConnected: 0", 2);

		// Both chunks are read before the host's looper runs, and each keeps its own text.
		joiner.SendMessageToAll("hello host");
		// The sleeps give the host time to read each message before the next one is sent.
		Thread.sleep(200);
		joiner.SendMessageToAll("bye");
		Thread.sleep(200);
		// The leading 0 is the sender's socket index on the receiving side, followed by the text.
		Unity.await("AndroidManager.And_P2PMessageReceived: 0bye", 1);
		assertEquals(1, Unity.count("AndroidManager.And_P2PMessageReceived: 0hello host"));
		host.get().SendMessageToAll("hello all");
		Unity.await("AndroidManager.And_P2PMessageReceived: 0hello all", 1);

		// Another connection broadcast opens a second socket, numbered 1 on both sides.
		broadcast(connection(true));
		Unity.await("AndroidManager.And_P2PConnected: 1", 2);
	}

	@Test
	public void secondJoinerHasIndexOneOnTheHost() throws Exception {
		joiner().ConnectToPeer(0);
		broadcast(connection(true));
		Unity.await("AndroidManager.And_P2PConnected: 0", 2);
		// The first joiner's own broadcasts are not the second one's.
		devices.get(1).pause();

		MainActivity second = joiner();
		second.ConnectToPeer(0);
		broadcast(connection(true));
		// The host numbers the second joiner 1, while the second joiner's only socket is its 0,
		// which makes the third index-0 message.
		Unity.await("AndroidManager.And_P2PConnected: 1", 1);
		Unity.await("AndroidManager.And_P2PConnected: 0", 3);
		// It is resumed before the targeted send, so the final single count shows that the first
		// joiner got nothing meant for index 1.
		devices.get(1).resume();

		second.SendMessageToAll("from two");
		Unity.await("AndroidManager.And_P2PMessageReceived: 1from two", 1);
		// The two-argument form sends only to the socket at host index 1.
		host.get().SendMessageToAll(1, "to two");
		Unity.await("AndroidManager.And_P2PMessageReceived: 0to two", 1);
		// This waits and idles again, so that a late copy to the first joiner would be counted and
		// fail the assertion.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Unity.count("AndroidManager.And_P2PMessageReceived: 0to two"));
	}

	@Test
	public void receiverMapsEachActionToItsState() {
		final List<Integer> states = new ArrayList<Integer>();
		// updateState is overridden to record only the state each intent maps to, so none of the
		// controller's own handling runs.
		P2PBroadcastReceiver receiver = new P2PBroadcastReceiver(new P2PController(host.get()) {
			@Override
			public void updateState(int state, int value) {
				states.add(state);
			}
		});

		receiver.onReceive(app, p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		receiver.onReceive(app, p2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED));
		receiver.onReceive(app, new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
		receiver.onReceive(app, connection(true));
		receiver.onReceive(app, connection(false));
		receiver.onReceive(app, new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION));

		assertEquals(Arrays.asList(P2PBroadcastReceiver.STATE_P2P_ENABLED,
				P2PBroadcastReceiver.STATE_P2P_DISABLED, P2PBroadcastReceiver.STATE_PEERS_CHANGED,
				P2PBroadcastReceiver.STATE_P2P_CONNECTED, P2PBroadcastReceiver.STATE_P2P_DISCONNECTED,
				P2PBroadcastReceiver.STATE_DEVICE_CHANGED), states);
	}
}
