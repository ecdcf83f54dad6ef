/*
 * Watches Wi-Fi network-state broadcasts for an activity that must implement Listener. On each one
 * it reports whether the active network is Wi-Fi and remembers its SSID. register and unregister
 * are guarded by mIsRegister, so calling either twice is harmless. lockWifi and unlockWifi take
 * and release a single WifiLock.
 */
package com.brarenor.uxlib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiController {
    public interface Listener {
        void OnWifiStateChanged(boolean isOn);
    }

    Activity mActivity;
    BroadcastReceiver mWifiReceiver;
    String mCurrentSSID;

    WifiManager.WifiLock mWifiLock;

    Listener mEventListener;
    boolean mIsRegister = false;

    public WifiController(Activity activity) {
        mActivity = activity;
        mEventListener = (Listener) activity;
        mWifiReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctx, final Intent intent) {


                // Every broadcast re-checks the active network, so the listener can receive the
                // same value several times in a row.
                if (checkWifi()) {
                    mEventListener.OnWifiStateChanged(true);
                } else {
                    mEventListener.OnWifiStateChanged(false);
                }

            }
        };
    }

    public boolean isRegister() {
        return mIsRegister;
    }

    public void register() {
        if (!mIsRegister) {
            IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);

            mActivity.registerReceiver(mWifiReceiver, filter);
            mIsRegister = true;
        }
    }

    public void unregister() {
        if (mIsRegister) {
            mActivity.unregisterReceiver(mWifiReceiver);
            mIsRegister = false;
        }
    }

    public String getSSID() {
        return mCurrentSSID;
    }

    /**
     * Wi-Fi counts only when it is the active network; the SSID then comes from the current
     * connection, otherwise it is cleared to null, so getSSID reflects the last check.
     */
    public boolean checkWifi() {
        boolean rt = false;
        ConnectivityManager conMan = (ConnectivityManager) mActivity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = conMan.getActiveNetworkInfo();
        if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wm = (WifiManager) mActivity
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            rt = true;
            mCurrentSSID = wi.getSSID();
        } else {
            rt = false;
            mCurrentSSID = null;

        }
        return rt;
	}

    public void lockWifi() {
        WifiManager wm = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        // The lock is only taken while Wi-Fi is enabled and no lock is held already, so the held
        // lock stays the one that unlockWifi releases.
        if (wm != null && wm.isWifiEnabled() && !isWifiLocked()) {
            // Each call creates a fresh lock object; the previous one was already released, so
            // unlockWifi only ever deals with the latest.
            mWifiLock = wm.createWifiLock("wifi lock");
            mWifiLock.acquire();
        }
    }

    public void unlockWifi() {
        if (mWifiLock == null) {
            return;
        }
        // Releases only a held lock and keeps the object, so isWifiLocked turns false and a later
        // lockWifi creates a new lock.
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    public boolean isWifiLocked() {
        if (mWifiLock == null) return false;
        return mWifiLock.isHeld();
    }
}
