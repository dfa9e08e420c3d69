/*
 * Opens with a chat's jid, room and picture path as intent extras and shows the picture. The
 * picture is decoded once in onCreate at a power-of-two reduction sized to the screen. The
 * activity owns that bitmap: onDestroy first detaches it from the view and then recycles it.
 * decode is static so it can be used without the activity, and it returns null instead of
 * throwing.
 */
package com.zalvitec.android.photo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.messenger.R;

import java.io.File;

/**
 * Shows one picture of a chat full screen, scaled down to the screen when it is larger. The jid
 * and room of the chat travel with it; the title is the file name.
 */
public class ViewPhotoActivity extends BaseActivity implements View.OnClickListener {

	private String jid;
	private String roomName;
	private String path;
	/**
	 * Owned by this activity from onCreate until onDestroy recycles it.
	 */
	private Bitmap bitmap;

	/**
	 * The extra keys written here are the ones onCreate reads back.
	 */
	public static void start(Context context, String jid, String room, String path) {
		Intent intent = new Intent(context, ViewPhotoActivity.class);
		intent.putExtra("jid", jid);
		intent.putExtra("room", room);
		intent.putExtra("path", path);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_photo);

		Intent intent = getIntent();
		this.jid = intent.getStringExtra("jid");
		this.roomName = intent.getStringExtra("room");
		this.path = intent.getStringExtra("path");

		findViewById(R.id.back_ll).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.view_photo_title);
		// Without a path, the title keeps whatever the layout sets.
		if (this.path != null)
			title.setText(new File(this.path).getName());

		this.bitmap = decode(this.path, getScreenWidth(), getScreenHeight());
		ImageView image = (ImageView) findViewById(R.id.view_photo_image);
		// A null bitmap (missing file or undecodable) leaves the image view empty.
		if (this.bitmap != null)
			image.setImageBitmap(this.bitmap);
	}

	/**
	 * Decodes the file at the smallest power-of-two reduction that still covers the given size.
	 * Returns null when the file is missing or not a picture.
	 */
	static Bitmap decode(String path, int width, int height) {
		if (path == null || !new File(path).exists())
			return null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this call only fills outWidth and outHeight; no pixels
			// are loaded.
			BitmapFactory.decodeFile(path, bounds);
			int sample = 1;
			// Doubles the reduction while the halved picture still covers the target. For a
			// 4000x3000 picture and a 900x700 target: 2000x1500 covers it, giving 2; 1000x750
			// still covers it, giving 4; 500x375 does not, so the picture decodes at 1000x750. A
			// width or height of 0 skips the loop and decodes at full size.
			while (width > 0 && height > 0
					&& bounds.outWidth / (sample * 2) >= width
					&& bounds.outHeight / (sample * 2) >= height)
				sample *= 2;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, options);
		} catch (Exception e) {
			// Any decode failure is logged and turned into null, so the caller only has to handle
			// the empty case.
			Log.e(ViewPhotoActivity.class.getSimpleName(), "", e);
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_ll)
			onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view lets go of the bitmap before it is recycled, so nothing tries to draw a
		// recycled bitmap.
		ImageView image = (ImageView) findViewById(R.id.view_photo_image);
		if (image != null)
			image.setImageDrawable(null);
		if (this.bitmap != null) {
			this.bitmap.recycle();
			this.bitmap = null;
		}
	}
}
