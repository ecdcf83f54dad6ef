// Stand-in for the device's Wi-Fi Direct radio, which Robolectric does not play: a shadow of the
// three WifiP2pManager calls that Robolectric's own shadow leaves out. Discovery and stopping
// succeed, and requestPeers answers the devices that a test or run puts in range.
package standin;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.List;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRadio extends ShadowWifiP2pManager {
	public static final List<WifiP2pDevice> inRange = new ArrayList<WifiP2pDevice>();

	@Implementation
	protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		// Succeeds at once whatever the channel, unlike Android, which throws on a null one.
		if (listener != null) listener.onSuccess();
	}

	@Implementation
	protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		if (listener != null) listener.onSuccess();
	}

	@Implementation
	protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
		listener.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(inRange)));
	}

	@Resetter
	public static void reset() {
		inRange.clear();
		ShadowWifiP2pManager.reset();
	}
}
