package com.brarenor.uxlib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What Unity would receive: the messages that the UnityPlayer stand-in logged, in order. */
final class Unity {
	static List<String> messages() {
		List<String> out = new ArrayList<String>();
		// The log holds the messages in the order they were sent.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) out.add(item.msg);
		return out;
	}

	/** How many messages start with the given text. */
	static int count(String start) {
		int n = 0;
		// Prefixes are counted, so a longer message with the same start counts too.
		for (String m : messages()) if (m.startsWith(start)) n++;
		return n;
	}

	/** Runs the main looper until n messages start with the text, for ten seconds at the most. */
	static void await(String start, int n) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// The looper is idled before each check so messages posted from background threads are
			// delivered; the 20 ms sleep gives those threads time.
			shadowOf(Looper.getMainLooper()).idle();
			if (count(start) >= n) return;
			Thread.sleep(20);
		}
		fail("waited for " + start + " in " + messages());
	}
}
