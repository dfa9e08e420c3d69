/*
 * Lists the device's picture folders, each with its newest picture and its picture count. onCreate
 * builds the adapter and one click listener, which serves both the list rows and the back button.
 * onResume posts a PhotoListRefreshRunnable to the list each time the screen returns.
 * refreshPhotoList queries MediaStore, groups the rows by folder name and replaces the adapter's
 * whole contents.
 */
package com.zalvitec.android.messenger;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ListView;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.bizbean.messenger.BucketInfo;
import com.zalvitec.android.mail.adapter.PhotoBucketAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * First step of sending several photos from the chat screen: the list of picture folders
 * (MediaStore buckets), newest picture first. A folder opens PhotoManagerActivity to pick the
 * photos, which then go back to the chat screen.
 */
public class PhotoListActivity extends BaseActivity {

	/**
	 * Only the folder name and the path are read. The name groups the rows, and the path of the
	 * first row seen in each folder becomes that folder's cover.
	 */
	private static final String[] BUCKET_COLUMNS = {
			MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
			MediaStore.Images.Media.DATA };

	PhotoBucketAdapter bucketAdapter;

	private ListView bucketList;

	public static void start(Context context) {
		Intent intent = new Intent(context, PhotoListActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_list);

		bucketAdapter = new PhotoBucketAdapter(this);
		PhotoListClickListener listener = new PhotoListClickListener(this, this);
		bucketList = (ListView) findViewById(R.id.photo_bucket_list);
		bucketList.setAdapter(bucketAdapter);
		bucketList.setOnItemClickListener(listener);
		findViewById(R.id.back_ll).setOnClickListener(listener);
	}

	/**
	 * The folders are read again each time the screen comes back, after it is shown.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Posting to the list's queue defers the MediaStore scan until work already queued for the
		// view has run.
		bucketList.post(new PhotoListRefreshRunnable(this));
	}

	/**
	 * Reads the pictures newest first and groups them by folder name, keeping each folder's newest
	 * picture and its count. Runs on the UI thread, since it refills the adapter.
	 */
	public void refreshPhotoList() {
		// LinkedHashMap keeps folders in first-seen order. Since rows arrive newest first, the
		// folder with the most recent picture comes first. Example: rows Camera, Screenshots,
		// Camera give Camera (2), then Screenshots (1).
		Map<String, BucketInfo> buckets = new LinkedHashMap<String, BucketInfo>();
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, BUCKET_COLUMNS,
					null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
			if (cursor != null) {
				int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				while (cursor.moveToNext()) {
					String name = cursor.getString(nameIndex);
					String path = cursor.getString(dataIndex);
					// Rows lacking a folder name or a path are neither listed nor counted.
					if (name == null || path == null)
						continue;
					BucketInfo bucket = buckets.get(name);
					if (bucket == null) {
						bucket = new BucketInfo();
						bucket.setName(name);
						// Only a folder's first row sets the cover, and because of the descending
						// sort that row is its newest picture.
						bucket.setFirstImage(path);
						buckets.put(name, bucket);
					}
					bucket.setTotal(bucket.getTotal() + 1);
				}
			}
		} catch (Exception e) {
			// A failed query keeps whatever was grouped before the failure, and the adapter is
			// still refilled below, possibly with nothing.
			Log.e(PhotoListActivity.class.getSimpleName(), "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// Clearing first stops repeated resumes from adding the same folders again.
		bucketAdapter.buckets.clear();
		for (BucketInfo bucket : buckets.values())
			bucketAdapter.addBucket(bucket);
		bucketAdapter.notifyDataSetChanged();
	}
}
