/*
 * Tests profile-image capture and gallery pick. MainActivity starts a camera or pick activity for
 * result. The test plays that other app, either by writing a JPEG or by supplying a content Uri,
 * and then feeds the result back with receiveResult. The saved file is named after the number
 * given to StartCamera or StartGallery and lies in the app's files directory, and a success sends
 * its path to Unity. MediaProvider is registered for the media authority, so MediaStore.scanFile
 * indexes files there and the resulting Uris resolve to paths and contents.
 */
package com.brarenor.uxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import standin.MediaProvider;

@RunWith(RobolectricTestRunner.class)
public class ProfileImageTest {
	MainActivity unity;

	/**
	 * Registers an activity under com.example.<name> for the filter. CATEGORY_DEFAULT is added
	 * because startActivity resolves implicit intents only to activities with that category.
	 */
	static void app(ShadowPackageManager pm, String name, IntentFilter filter) {
		ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
		pm.addActivityIfNotPresent(component);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(component, filter);
	}

	static void photo(OutputStream out, int width, int height) throws Exception {
		// A blank bitmap is enough, because only the size of the saved file is checked.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	static void assertSaved(String path, int width, int height) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// With inJustDecodeBounds, only outWidth and outHeight are filled and no bitmap is built.
		BitmapFactory.decodeFile(path, bounds);
		assertEquals(width + "x" + height, bounds.outWidth + "x" + bounds.outHeight);
		assertEquals(Arrays.asList("AndroidManager.And_ProfileImageChanged: " + path), Unity.messages());
	}

	@Before
	public void deviceWithCameraAndGallery() {
		// Registered before the activity is made, so that media content Uris resolve to this
		// provider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		unity = Robolectric.setupActivity(MainActivity.class);
		ShadowPackageManager pm = shadowOf(unity.getPackageManager());
		app(pm, "camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
		IntentFilter pick = new IntentFilter(Intent.ACTION_PICK);
		pick.addDataScheme("content");
		app(pm, "gallery", pick);
	}

	@Test
	public void cameraPhotoIsScaledIntoFiles() throws Exception {
		unity.StartCamera(42);

		// The capture request names the Uri the camera must write to in EXTRA_OUTPUT, and the test
		// writes the photo there before answering.
		Intent request = shadowOf(unity).getNextStartedActivityForResult().intent;
		Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		photo(unity.getContentResolver().openOutputStream(output), 4000, 3000);
		// The result intent is empty, so the saved image can only come from the EXTRA_OUTPUT file.
		shadowOf(unity).receiveResult(request, Activity.RESULT_OK, new Intent());

		// 4000x3000 is saved as 1000x750, a quarter on each side, which keeps the 4:3 ratio.
		assertSaved(new File(unity.getFilesDir(), "42.jpg").getPath(), 1000, 750);
	}

	@Test
	public void galleryPickIsCopiedIntoFiles() throws Exception {
		File picked = new File(unity.getExternalFilesDir(null), "beach.jpg");
		photo(new FileOutputStream(picked), 800, 600);
		// scanFile reaches MediaProvider.call, which answers a content Uri whose id is the file's
		// index in its list.
		Uri indexed = MediaStore.scanFile(unity.getContentResolver(), picked);

		unity.StartGallery(5);

		Intent request = shadowOf(unity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, request.getAction());
		shadowOf(unity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(indexed));

		// The 800x600 pick is stored at its own size.
		assertSaved(new File(unity.getFilesDir(), "5.jpg").getPath(), 800, 600);
	}

	@Test
	public void pickThatIsNoImageOrHasNoPathSavesNothing() throws Exception {
		File notes = new File(unity.getExternalFilesDir(null), "notes.jpg");
		Files.write(notes.toPath(), "not a photo".getBytes());
		// As on a device, a file that is no image decodes to null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// This Uri names an authority that has no provider, so no path can be read for it.
		Uri cloud = Uri.parse("content://com.example.cloud/photos/1");

		// Both picks use number 9, so one check at the end covers both cases.
		for (Uri picked : Arrays.asList(MediaStore.scanFile(unity.getContentResolver(), notes), cloud)) {
			unity.StartGallery(9);
			Intent request = shadowOf(unity).getNextStartedActivityForResult().intent;
			shadowOf(unity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
		}

		assertFalse(new File(unity.getFilesDir(), "9.jpg").exists());
	}

	@Test
	public void cancelledCaptureSendsNothing() {
		unity.StartCamera(7);

		Intent request = shadowOf(unity).getNextStartedActivityForResult().intent;
		// A cancelled result with no data intent.
		shadowOf(unity).receiveResult(request, Activity.RESULT_CANCELED, null);

		assertFalse(new File(unity.getFilesDir(), "7.jpg").exists());
		assertEquals(Collections.emptyList(), Unity.messages());
	}
}
