// Stand-in for the device's media provider (MediaStore's "media" authority), which Robolectric
// does not play. It indexes the files handed to MediaStore.scanFile, answers each with a content
// Uri, answers a query of that Uri with the file's path in the DATA column, and opens the file.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider {
	private final List<String> paths = new ArrayList<String>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) return null;
		if (!paths.contains(arg)) paths.add(arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM,
				ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), paths.indexOf(arg)));
		return out;
	}

	private String path(Uri uri) throws FileNotFoundException {
		int id = (int) ContentUris.parseId(uri);
		if (id < 0 || id >= paths.size()) throw new FileNotFoundException(uri.toString());
		return paths.get(id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		try {
			String path = path(uri);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				if (MediaStore.MediaColumns.DATA.equals(projection[i])) row[i] = path;
			}
			cursor.addRow(row);
		} catch (FileNotFoundException e) {
			// An unknown Uri answers no row.
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(path(uri)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		// Every Uri has no MIME type in this version, unlike the platform's media provider, which
		// reports each item's type.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
