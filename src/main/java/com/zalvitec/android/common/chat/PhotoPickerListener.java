/*
 * Handles taps on a photo manager screen. The back and send buttons call the activity. A tap on a
 * photo grid cell toggles that photo's selection in pick mode; in any other mode it opens the
 * photo viewer for the photo's path, with the activity's jid and room name.
 */
package com.zalvitec.android.common.chat;

import android.view.View;
import android.widget.AdapterView;

import com.zalvitec.android.mail.adapter.PhotoGridAdapter;
import com.zalvitec.android.messenger.PhotoManagerActivity;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.photo.ViewPhotoActivity;

public class PhotoPickerListener implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	PhotoManagerActivity activity;
	/**
	 * 0 when built with the one-argument constructor. With MODE_PICK, grid taps toggle selection; any
	 * other value opens the viewer.
	 */
	int mode;

	public PhotoPickerListener(PhotoManagerActivity photoManager) {
		this.activity = photoManager;
	}
	
	/**
	 * The one-argument constructor stores the activity first, and then the mode is set.
	 */
	public PhotoPickerListener(PhotoManagerActivity photoManager, int mode) {
		this(photoManager);
		this.mode = mode;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_ll:
			activity.onBackPressed();
			break;
		case R.id.send_btn:
			activity.sendPhotos();
			break;
		}
	}

	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// Taps from a list backed by any other adapter are ignored.
		if (parent.getAdapter() instanceof PhotoGridAdapter) {
			PhotoGridAdapter adapter = (PhotoGridAdapter) parent.getAdapter();
			if (mode == PhotoManagerActivity.MODE_PICK) {

				adapter.toggleCheck(v, position);

			} else {
				// The viewer gets the file path from the adapter's image info at the tapped
				// position.
				String path = adapter.getImageInfo(position).getPath();
				ViewPhotoActivity.start(activity, activity.getJid(),
						activity.getRoomName(), path);
			}

		}
	}

}
