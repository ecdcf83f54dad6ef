// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: it only logs each
// message that the plug-in sends to a script, so that a run or a test can read what Unity would
// receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "UnityPlayer";

	public static void UnitySendMessage(String gameObject, String method, String text) {
		Log.i(TAG, gameObject + "." + method + ": " + text);
	}
}
