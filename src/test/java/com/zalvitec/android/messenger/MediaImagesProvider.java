package com.zalvitec.android.messenger;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store as far as the photo picker reads it: the pictures in FILES, newest
 * first, each in the bucket (folder) it lies in.
 */
public class MediaImagesProvider extends ContentProvider {
	static final List<File> FILES = new ArrayList<File>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (int i = FILES.size() - 1; i >= 0; i--) {
			File file = FILES.get(i);
			Object[] row = new Object[projection.length];
			for (int c = 0; c < projection.length; c++) {
				if (MediaStore.Images.Media._ID.equals(projection[c])) {
					row[c] = i + 1;
				} else if (MediaStore.Images.Media.DATA.equals(projection[c])) {
					row[c] = file.getAbsolutePath();
				} else if (MediaStore.Images.Media.BUCKET_DISPLAY_NAME.equals(projection[c])) {
					row[c] = file.getParentFile().getName();
				}
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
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
