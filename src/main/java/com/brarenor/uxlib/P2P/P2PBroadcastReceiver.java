/*
 * Turns Wi-Fi P2P broadcasts into one of the STATE_ codes below and passes each one, with an int
 * value, to the P2PController given at construction. onReceive picks the code from the intent
 * action. Only the P2P state-change action fills the value, with the Wi-Fi P2P state extra; every
 * other action sends 0.
 */
package com.brarenor.uxlib.P2P;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

public class P2PBroadcastReceiver extends BroadcastReceiver {
    public static final int STATE_NONE = 0;
    public static final int STATE_P2P_ENABLED = 1;
    public static final int STATE_P2P_DISABLED = 2;
    public static final int STATE_P2P_CONNECTED = 3;
    public static final int STATE_PEERS_CHANGED = 4;
    public static final int STATE_P2P_DISCONNECTED = 5;
    public static final int STATE_DEVICE_CHANGED = 6;

    /**
     * Labels indexed by the STATE_ codes, so STATE_STRING[STATE_PEERS_CHANGED] is "Peers Changed";
     * the order must follow the constants 0 to 6.
     */
    public static String[] STATE_STRING = new String[]{
            "None",
            "P2P Enabled",
            "P2P Disabled",
            "P2P Connected",
            "Peers Changed",
            "P2P Disconnected",
            "Device Changed"
    };

    private P2PController p2pController;

    public P2PBroadcastReceiver(P2PController p2pController) {
        this.p2pController = p2pController;
    }

    public interface Listener {
        void updateState(int changedState, int value);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // An action that matches none of the branches still reaches the controller, as STATE_NONE
        // with value 0.
        int state = STATE_NONE;
        int val = 0;

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra reads as -1, which, like any state other than enabled, becomes
            // STATE_P2P_DISABLED.
            val = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (val == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                state = STATE_P2P_ENABLED;
            } else {
                state = STATE_P2P_DISABLED;
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            state = STATE_PEERS_CHANGED;
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent
                    .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // The connection's NetworkInfo decides between connected and disconnected; val stays 0
            // for this action.
            if (networkInfo.isConnected()) {
                state = STATE_P2P_CONNECTED;
            } else {
                state = STATE_P2P_DISCONNECTED;
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            state = STATE_DEVICE_CHANGED;
        }

        //이벤트 별 동작.
        p2pController.updateState(state, val);
    }
}
