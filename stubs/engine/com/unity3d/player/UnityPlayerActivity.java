// Stand-in for the Unity engine's UnityPlayerActivity, which is not rebuilt here: a plain
// Activity, so that the plug-in's MainActivity can be launched without the engine.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
