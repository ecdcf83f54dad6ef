/*
 * Exercises MainActivity's plain device calls under Robolectric: launch codes read from intent
 * extras, package lookups and launches against the shadow package manager, vibration, an alert
 * dialog, the keep-screen-on window flag and a log ping to Unity. Package tests first register a
 * game with installGame so that version queries and launcher resolution can find it. The other
 * tests read back what the Robolectric shadows recorded. Each test builds its own activity.
 */
package com.brarenor.uxlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * This is the one package name that installGame registers, so lookups for it succeed while
	 * com.example.other stays unknown.
	 */
	static final String GAME = "com.example.game";

	/**
	 * Registers GAME with the given versionName and a Main activity. The MAIN/LAUNCHER filter is
	 * what lets execPackageLaunchesTheGameWithTheCodes see GAME.Main started.
	 */
	static void installGame(String versionName) {
		PackageInfo info = new PackageInfo();
		info.packageName = GAME;
		info.versionName = versionName;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		ComponentName main = new ComponentName(GAME, GAME + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
	}

	@Test
	public void launchCodesComeFromTheExtrasAndAreMinusOneWhenAbsent() {
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("ucode", 1001).putExtra("lcode", 7);
		// buildActivity(...).setup() is used instead of setupActivity so that the activity starts
		// with this intent and its extras.
		MainActivity unity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		assertEquals(1001, unity.GetUserCode());
		assertEquals(7, unity.GetLauncherCode());
		// No ccode extra was put, so the country code comes back as -1.
		assertEquals(-1, unity.GetCountryCode());
		// The setter replaces the user code that was read from the launch extra.
		unity.SetUserCode(1002);
		assertEquals(1002, unity.GetUserCode());
	}

	@Test
	public void installedGameIsPlayedWithItsVersionName() {
		installGame("1.2");
		MainActivity unity = Robolectric.setupActivity(MainActivity.class);

		// The installed version equals the requested one, so the answer is play.
		assertEquals("play", unity.getPackageInfo(GAME, "1.2"));
		assertEquals("1.2", unity.getVersionName(GAME));
	}

	@Test
	public void missingGameIsInstalledAndAnotherVersionUpdated() {
		installGame("1.2");
		MainActivity unity = Robolectric.setupActivity(MainActivity.class);

		// A package that is not installed answers install and has a null version name. An
		// installed package whose version differs (1.2 against the requested 1.3) answers update.
		assertEquals("install", unity.getPackageInfo("com.example.other", "1.2"));
		assertNull(unity.getVersionName("com.example.other"));
		assertEquals("update", unity.getPackageInfo(GAME, "1.3"));
	}

	@Test
	public void execPackageLaunchesTheGameWithTheCodes() {
		installGame("1.2");
		MainActivity unity = Robolectric.setupActivity(MainActivity.class);

		// The arguments are the user, launcher and country codes, and the started intent carries
		// them as ucode, lcode and ccode.
		unity.ExecPackage(GAME, 1001, 7, 82);

		Intent started = shadowOf(unity).getNextStartedActivity();
		assertEquals(GAME + ".Main", started.getComponent().getClassName());
		assertEquals(1001, started.getIntExtra("ucode", 0));
		assertEquals(7, started.getIntExtra("lcode", 0));
		assertEquals(82, started.getIntExtra("ccode", 0));

		unity.ExecPackage("com.example.other", 1001, 7, 82);
		// For a package that is not installed, no activity is started.
		assertNull(shadowOf(unity).getNextStartedActivity());
	}

	@Test
	public void vibratesForATimeAndInAPattern() {
		MainActivity unity = Robolectric.setupActivity(MainActivity.class);
		Vibrator vibrator = (Vibrator) unity.getSystemService(Context.VIBRATOR_SERVICE);

		unity.Vibrate(300);
		// The vibrator shadow records the last requested duration and pattern, so both calls can
		// be checked on the same instance.
		assertEquals(300, shadowOf(vibrator).getMilliseconds());

		// Under Vibrator's contract, repeat index 2 restarts the pattern at its third element, 50.
		unity.PatternVibrate(new long[] {0, 100, 50, 100}, 2);
		assertArrayEquals(new long[] {0, 100, 50, 100}, shadowOf(vibrator).getPattern());
		assertEquals(2, shadowOf(vibrator).getRepeat());
	}

	@Test
	public void alertShowsAndItsButtonClosesIt() {
		MainActivity unity = Robolectric.setupActivity(MainActivity.class);

		unity.Alert("Notice", "Server is busy", "OK");

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Notice", shadowOf(dialog).getTitle().toString());
		assertEquals("Server is busy", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dismissal goes through the main looper, so the looper is idled before the dialog is
		// checked as hidden.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void setScreenOnKeepsTheScreenOn() {
		MainActivity unity = Robolectric.setupActivity(MainActivity.class);

		unity.SetScreenOn();

		int flags = unity.getWindow().getAttributes().flags;
		// Only the FLAG_KEEP_SCREEN_ON bit is tested, so other window flags may also be set.
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void tttSendsALogPing() {
		MainActivity unity = Robolectric.setupActivity(MainActivity.class);

		unity.TTT();

		// The list holds exactly this one entry, so setting up the activity sends nothing to Unity
		// by itself.
		assertEquals(Arrays.asList("AndroidManager.And_SetLog: ttt"), Unity.messages());
	}
}
