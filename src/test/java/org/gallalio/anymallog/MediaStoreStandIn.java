package org.gallalio.anymallog;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.Robolectric;

/**
 * The device's media store, which Robolectric lacks: its one entry is the picture that the camera
 * wrote or the gallery chose, and its DATA column names that file.
 */
public class MediaStoreStandIn extends ContentProvider {

	private static File picture;

	/** Registers the media store with the given picture as its entry. */
	public static void install(File picture) {
		MediaStoreStandIn.picture = picture;
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, 1);
	}

	/** Answers the columns DeviceUtil asks for: DATA, _ID and ORIENTATION. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		cursor.addRow(new Object[] { picture.getPath(), 1, 0 });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "image/*";
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
