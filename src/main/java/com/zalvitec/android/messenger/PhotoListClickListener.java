package com.zalvitec.android.messenger;

import android.view.View;
import android.widget.AdapterView;

import com.zalvitec.android.bizbean.messenger.BucketInfo;

import java.util.regex.Pattern;

class PhotoListClickListener implements View.OnClickListener, AdapterView.OnItemClickListener {
	final PhotoListActivity listActivity;
	/**
	 * context is handed to PhotoManagerActivity.launch. listActivity supplies the adapter and back
	 * handling.
	 */
	PhotoListActivity context = null;

	public PhotoListClickListener(PhotoListActivity listActivity, PhotoListActivity context) {
		this.listActivity = listActivity;
		this.context = context;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_ll:
			{
				listActivity.onBackPressed();
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View convertView, int position, long id) {
		BucketInfo info = listActivity.bucketAdapter.getBucket(position);
		// Only the part before the bucket name's first occurrence is kept, the name taken as
		// plain text. For example, "/sdcard/DCIM/a.jpg" with the name "DCIM" gives "/sdcard/DCIM/".
		String[] splitter = info.getFirstImage().split(Pattern.quote(info.getName()));
		String dir = splitter[0] + info.getName() + "/";
		PhotoManagerActivity.launch(context, dir, info);
	}
}
