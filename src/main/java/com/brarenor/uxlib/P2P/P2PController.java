/*
 * Drives Wi-Fi Direct for an Activity. In server mode it creates a group and a listening server
 * socket; in client mode it discovers peers, connects to one, and opens a socket to the group
 * owner. Broadcast events arrive through updateState, which asks the manager for peer lists or
 * connection info. Those callbacks then refresh foundPeers or start a client socket. Socket
 * threads report back through the Handler, whose handleMessage adds established connections to
 * clientList and passes received text on. The Activity must implement Listener because it is cast
 * to it on each callback, and resume must come before pause.
 */
package com.brarenor.uxlib.P2P;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class P2PController implements WifiP2pManager.ChannelListener, Handler.Callback,
		WifiP2pManager.ConnectionInfoListener,
		WifiP2pManager.PeerListListener, P2PBroadcastReceiver.Listener {

	/**
	 * Callbacks delivered to the host Activity; index is the number given to a connection when it
	 * was created.
	 */
	public interface Listener {
		void socketConnected(int index);
		void peersChanged();
		void messageReceived(int index, String str);
		void stateChanged(int state);
		void setLog(String str);
	}

	public static final String TAG = "P2P";
	public static final int SERVER_MODE = 1;
	public static final int CLIENT_MODE = 2;
	/**
	 * Any value other than SERVER_MODE, including the default 0, takes the client branches in
	 * sendMessageToAll and onConnectionInfoAvailable.
	 */
	int mode;
	public boolean isServerOn = false;
	/**
	 * Set only by updateState, so findPeers refuses to run until an enabled broadcast has arrived.
	 */
	boolean isP2POn = false;

	private P2PBroadcastReceiver receiver;
	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;

	Activity activity;

	private ArrayList<P2PClientConnect> clientList = new ArrayList<P2PClientConnect>();
	private List<WifiP2pDevice> foundPeers = new ArrayList<WifiP2pDevice>();

	private P2PServerSocket serverSocket;
	/**
	 * Built with this as its callback and no explicit Looper, so socket-thread messages run
	 * handleMessage on the Looper of the thread that constructs the controller.
	 */
	private Handler handler = new Handler(this);

	private final IntentFilter intentFilter = new IntentFilter();

	private P2PClientSocket clientSocket;

	public P2PController(Activity activity) {
		this.activity = activity;

		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

		manager = (WifiP2pManager)this.activity.getSystemService(Context.WIFI_P2P_SERVICE);
		channel = manager.initialize(this.activity, this.activity.getMainLooper(), null);
		receiver = new P2PBroadcastReceiver(this);
		clientList = new ArrayList<P2PClientConnect>();
	}

	/**
	 * The server socket is created once; a repeated setMode(SERVER_MODE) neither recreates it nor
	 * creates the group again.
	 */
	public void setMode(int p2pMode) {
		mode = p2pMode;
		if(mode == SERVER_MODE) {
			if(serverSocket == null) {
				serverSocket = new P2PServerSocket(handler);
				// Group creation is asynchronous, so isServerOn stays false until the manager
				// calls back.
				runServer();
			}
		}
	}

	public void resume() {
		if(receiver != null)
			activity.registerReceiver(receiver, intentFilter);
	}

	public void pause() {
		// unregisterReceiver throws if the receiver is not registered, so pause needs a matching
		// earlier resume.
		if(receiver != null)
			activity.unregisterReceiver(receiver);

		// default stop
		if(manager != null && channel != null)
			manager.stopPeerDiscovery(channel, null);
	}

	/**
	 * Closes every known connection. In server mode it also closes the listener and removes the
	 * group, so disconnect then issues a second removeGroup.
	 */
	public void stop() {
		for(P2PClientConnect client : clientList) {
			client.close();
		}

		if (mode == SERVER_MODE) {
			if (serverSocket != null)
				serverSocket.close();

			manager.removeGroup(channel, null);
		}

		disconnect();
	}

	void runServer() {
		manager.createGroup(channel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				// The port is bound only after the group exists; if binding fails the accept
				// thread is never started.
				if(serverSocket.connect()) {
					serverSocket.start();
					isServerOn = true;
				} else {
					isServerOn = false;
				}
			}

			@Override
			public void onFailure(int reason) {
				isServerOn = false;
			}
		});
	}

	// peer machine finds server device.
	public boolean findPeers() {
		// True means only that discovery was requested; its outcome is only logged.
		if(isP2POn == false)
			return false;

		manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				Log.d(TAG, "discover success");
			}

			@Override
			public void onFailure(int reasonCode) {
				Log.d(TAG, "discover failure:" + reasonCode);
			}
		});
		return true;
	}

	/**
	 * Server mode returns the result of the last write, or false when there are no clients. A null
	 * entry or null text returns false, possibly after earlier clients have already been written
	 * to.
	 */
	public boolean sendMessageToAll(String str) {
		boolean rv = false;

		if (mode == SERVER_MODE) {
			// write to all clients
			for (P2PClientConnect connect : clientList) {
				if (connect == null) {
					Log.e("TTT", "connect is null1");
					return false;
				}

				if (str == null)
					return false;

				rv = connect.write(str);
			}
		} else {
			// With no client socket yet, rv stays false.
			if (clientSocket != null) {
				P2PClientConnect connect = clientSocket.getConnect();

				if (connect == null) {
					Log.e("TTT", "connect is null2");
					return false;
				}
				// disconnected
				if (connect.isConnected == false) {
					Log.e("TTT", "disconnected");
					return false;
				}

				rv = connect.write(str);
			}
		}

		return rv;
	}

	public boolean sendMessageTo(int index, String str) {
		// The index is not range-checked, so an out-of-range index makes get() throw.
		P2PClientConnect connect = clientList.get(index);

		if (connect == null)
			return false;

		if (str == null)
			return false;

		return connect.write(str);
	}

	private void connectToDevice(WifiP2pDevice connectDevice) {
		WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = connectDevice.deviceAddress;

		// Push-button WPS setup.
		config.wps.setup = WpsInfo.PBC;
		manager.connect(channel, config, new WifiP2pManager.ActionListener() {

			@Override
			public void onSuccess() {
				Log.d(TAG, "connect success");
			}

			@Override
			public void onFailure(int reason) {
				Log.d(TAG, "connect failure:" + reason);
			}
		});
	}

	/**
	 * Matches against the latest peer list only; true means the connect request was sent, not that
	 * a link exists.
	 */
	public boolean connect(String address) {
		WifiP2pDevice connectDevice = null;

		for (WifiP2pDevice device : foundPeers) {
			if (address.equals(device.deviceAddress)) {
				connectDevice = device;
				break;
			}
		}

		if (connectDevice == null)
			return false;

		connectToDevice(connectDevice);
		return true;
	}

	public boolean connect(int index) {
		// A negative index is not rejected here and makes get() throw.
		if (foundPeers.size() <= index)
			return false;

		WifiP2pDevice connectDevice = foundPeers.get(index);
		connectToDevice(connectDevice);
		return true;
	}

	public void disconnect() {
		manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
			}
			@Override
			public void onFailure(int i) {
			}
		});
	}

	@Override
	public void onChannelDisconnected() {
	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo p2pInfo) {
		// The group owner receives its connections through the accept loop instead.
		if(mode == SERVER_MODE)
			return;

		// A new client socket is started on every connection-changed broadcast, after the previous
		// one is closed, and the index is the current client count.
		if(clientSocket != null && clientSocket.getConnect() != null)
			clientSocket.getConnect().close();
		// The first client socket gets index 0 while clientList is empty.
		clientSocket = new P2PClientSocket(handler, p2pInfo.groupOwnerAddress, clientList.size());
		clientSocket.start();
	}

	@Override
	public void updateState(int state, int value) {
		// After this switch the Activity is told of every state, including values with no case
		// here.
		switch(state) {
			// p2p enabled
			case P2PBroadcastReceiver.STATE_P2P_ENABLED:
				isP2POn = true;
				break;
			// p2p disabled
			case P2PBroadcastReceiver.STATE_P2P_DISABLED:
				isP2POn = false;
				break;
			// connection changed
			case P2PBroadcastReceiver.STATE_P2P_CONNECTED:
				// The answer comes back through onConnectionInfoAvailable.
				manager.requestConnectionInfo(channel, this);
				break;
			// peers changed
			case P2PBroadcastReceiver.STATE_PEERS_CHANGED:
				// The answer comes back through onPeersAvailable.
				manager.requestPeers(channel, this);
				break;
		}

		((P2PController.Listener)activity).stateChanged(state);
	}

	/**
	 * Returns the live list, which is cleared and refilled on each peer update.
	 */
	public List<WifiP2pDevice> getPeersList() {
		return foundPeers;
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers) {
		// The list is replaced rather than merged, so peers no longer seen disappear and peer
		// indexes can shift.
		foundPeers.clear();
		foundPeers.addAll(peers.getDeviceList());

		((Listener)activity).peersChanged();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// CC_MESSAGE: data read from a connection, CC_START: a client connection was established
		if(msg.what == P2PClientConnect.CC_MESSAGE) {
			// arg1 holds the byte count and arg2 the connection index; the bytes are decoded with
			// the platform default charset.
			byte[] readBuf = (byte[])msg.obj;
			String readMessage = new String(readBuf, 0, msg.arg1);
			((P2PController.Listener)activity).messageReceived(msg.arg2, readMessage);
		} else if(msg.what == P2PClientConnect.CC_START) {
			// A start message without a connection is dropped.
			if(msg.obj == null) {
				Log.d(TAG, "msg is null..");
				return true;
			}
			P2PClientConnect client = (P2PClientConnect)msg.obj;
			// Appended in arrival order, which sendMessageTo relies on for its index.
			clientList.add(client);
			((P2PController.Listener)activity).socketConnected(client.index);
		}
		return true;
	}
}
