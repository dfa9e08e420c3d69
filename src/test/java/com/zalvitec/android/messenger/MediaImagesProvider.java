/*
 * A test ContentProvider backed by an in-memory SQLite table that is built from FILES when the
 * provider is created. Each file becomes a row holding its absolute path, the name of its parent
 * directory as the bucket, and its index in the list as the date added, so a later entry counts as
 * newer. query() hands the projection, selection, arguments and sort order straight to SQLite,
 * whatever the URI. The write methods change nothing.
 */
package com.zalvitec.android.messenger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store as far as the photo picker reads it: the pictures in FILES, each added
 * after the one before it and lying in the bucket (folder) of its directory, in a table that
 * answers the app's selection and sort order.
 */
public class MediaImagesProvider extends ContentProvider {
	/**
	 * Static and read only in onCreate(), so it must be filled before the provider is set up;
	 * files added later never reach the table.
	 */
	static final List<File> FILES = new ArrayList<File>();
	private SQLiteDatabase images;

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database that lasts as long as this provider instance.
		images = SQLiteDatabase.create(null);
		images.execSQL("CREATE TABLE images (" + MediaStore.Images.Media._ID + " INTEGER PRIMARY KEY, "
				+ MediaStore.Images.Media.DATA + " TEXT, " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " TEXT, "
				+ MediaStore.Images.Media.DATE_ADDED + " INTEGER)");
		for (int i = 0; i < FILES.size(); i++) {
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DATA, FILES.get(i).getAbsolutePath());
			row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, FILES.get(i).getParentFile().getName());
			// The index becomes the date. With FILES holding trip, d, a, b and c, c gets 4 and
			// sorts first under DATE_ADDED DESC.
			row.put(MediaStore.Images.Media.DATE_ADDED, i);
			images.insert("images", null, row);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// The URI is ignored, so every media URI reads this one table.
		return images.query("images", projection, selection, args, null, null, order);
	}

	@Override
	public String getType(Uri uri) {
		// The same type is returned for every URI.
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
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
