/*
 * Static helpers that fetch the activity's system Vibrator and either play a timed pattern,
 * repeating from index repeat, or vibrate once for the given number of milliseconds.
 */
package com.brarenor.uxlib;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

@SuppressWarnings("deprecation")
public class AndVibrator {
	public static void vibrate(Activity activity, long[] pattern, int repeat){	
		Vibrator vibe = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		vibe.vibrate(pattern, repeat);	        	        
	}
	public static void vibrate(Activity activity, long milliseconds){
		Vibrator vibe = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		vibe.vibrate(milliseconds);	        	        
	}
}
