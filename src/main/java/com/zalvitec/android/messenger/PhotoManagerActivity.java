/*
 * Fills a grid from one of two sources, chosen once in onCreate. A non-blank dir extra gives the
 * MediaStore pictures of that folder; otherwise the grid shows picture files referenced by this
 * chat's file messages. photos is filled before the grid adapter is built over it, and the adapter
 * and PhotoPickerListener both receive the mode. Check box changes come back through
 * onPhotoChecked, which stores the flag on each ImageInfo, and sendPhotos collects those flags.
 * getJid and getRoomName expose the chat the screen was started for.
 */
package com.zalvitec.android.messenger;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.bizbean.messenger.BucketInfo;
import com.zalvitec.android.bizbean.messenger.ImageInfo;
import com.zalvitec.android.common.chat.PhotoPickerListener;
import com.zalvitec.android.mail.adapter.PhotoGridAdapter;
import com.zalvitec.android.messenger.data.ChatProvider;
import com.zalvitec.android.utils.FileUtils;
import com.zalvitec.android.utils.messenger.MessengerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A grid of photos in one of two modes. MODE_PICK (from PhotoListActivity.launch) shows the
 * pictures of one folder with check boxes; send hands the checked paths, joined by commas, to
 * the chat screen in the "path_images_send" extra. MODE_VIEW (from start, the chat's photo tab)
 * shows the pictures sent and received in one chat; a tap opens ViewPhotoActivity.
 */
public class PhotoManagerActivity extends BaseActivity {

	/**
	 * The mode travels in the "mode" extra. An intent without it falls back to MODE_VIEW.
	 */
	public static final int MODE_PICK = 1;

	public static final int MODE_VIEW = 2;

	private static final String[] IMAGE_COLUMNS = { MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATA };

	private String jid;
	private String roomName;
	private String dir;
	private int mode = MODE_VIEW;
	/**
	 * Handed to the grid adapter, and grid positions are used as indices into this list by
	 * onPhotoChecked.
	 */
	private List<ImageInfo> photos = new ArrayList<ImageInfo>();
	private PhotoGridAdapter gridAdapter;

	/**
	 * The photos of a chat: room is the room id of a group chat, else null or blank. A non-blank
	 * dir shows that folder's photos instead.
	 */
	public static void start(Context context, String jid, String room, String dir) {
		Intent intent = new Intent(context, PhotoManagerActivity.class);
		intent.putExtra("jid", jid);
		intent.putExtra("room", room);
		intent.putExtra("dir", dir);
		intent.putExtra("mode", MODE_VIEW);
		context.startActivity(intent);
	}

	/**
	 * Picks photos of the folder dir ("/sdcard/DCIM/"); the bucket gives the title.
	 */
	public static void launch(PhotoListActivity context, String dir, BucketInfo info) {
		Intent intent = new Intent(context, PhotoManagerActivity.class);
		intent.putExtra("dir", dir);
		intent.putExtra("title", info.getName());
		intent.putExtra("mode", MODE_PICK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_manager);

		Intent intent = getIntent();
		this.jid = intent.getStringExtra("jid");
		this.roomName = intent.getStringExtra("room");
		this.dir = intent.getStringExtra("dir");
		this.mode = intent.getIntExtra("mode", MODE_VIEW);

		TextView title = (TextView) findViewById(R.id.photo_manager_title);
		String titleText = intent.getStringExtra("title");
		// Picking starts carry the folder name as title; chat starts carry none and show the photo
		// tab label.
		title.setText(titleText != null ? titleText : getString(R.string.tab_photo));

		// The dir extra decides the source regardless of mode, so start with a non-blank dir shows
		// that folder in view mode.
		if (!StringUtils.isBlank(this.dir))
			loadFolderPhotos(this.dir);
		else
			loadChatPhotos();

		// One listener handles grid taps, the back button and the send button, and it gets the
		// mode so taps can behave per mode.
		PhotoPickerListener listener = new PhotoPickerListener(this, this.mode);
		this.gridAdapter = new PhotoGridAdapter(this, this.photos, this.mode);
		GridView grid = (GridView) findViewById(R.id.photo_grid);
		grid.setAdapter(this.gridAdapter);
		grid.setOnItemClickListener(listener);
		findViewById(R.id.back_ll).setOnClickListener(listener);
		Button sendButton = (Button) findViewById(R.id.send_btn);
		sendButton.setOnClickListener(listener);
		// The send button exists only when picking.
		sendButton.setVisibility(this.mode == MODE_PICK ? View.VISIBLE : View.GONE);
	}

	/**
	 * Pictures directly in the folder, not in its subfolders, newest first.
	 */
	private void loadFolderPhotos(String folder) {
		// The trailing slash keeps a folder from matching siblings that share its prefix. Example:
		// /sdcard/DCIM/Camera becomes /sdcard/DCIM/Camera/, so the pattern ".../Camera/%" matches
		// .../Camera/a.jpg. The excluding pattern ".../Camera/%/%" then drops
		// .../Camera/sub/b.jpg.
		if (!folder.endsWith("/"))
			folder = folder + "/";
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_COLUMNS,
					MediaStore.Images.Media.DATA + " like ? and "
							+ MediaStore.Images.Media.DATA + " not like ?",
					new String[] { folder + "%", folder + "%/%" },
					MediaStore.Images.Media.DATE_ADDED + " desc");
			if (cursor != null) {
				int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
				int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				while (cursor.moveToNext()) {
					long id = cursor.getLong(idIndex);
					// The content URI is built from the MediaStore row id of the picture.
					addPhoto(id, cursor.getString(dataIndex), ContentUris.withAppendedId(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
				}
			}
		} catch (Exception e) {
			Log.e(PhotoManagerActivity.class.getSimpleName(), "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Picture files of this chat's file messages that are on this device, newest first.
	 */
	private void loadChatPhotos() {
		String user = DubuMessengerApplication.getDataManager(this).ownUser;
		// chat_type 1 selects file messages. In a one-to-one chat, group_chat must be null so that
		// room messages carrying the same jid are left out.
		String where = "chat_type = 1 and user = ? and jid = ? and group_chat is null";
		String[] args = { user, this.jid };
		// A non-blank room replaces the whole selection, so jid no longer matters.
		if (!StringUtils.isBlank(this.roomName)) {
			where = "chat_type = 1 and user = ? and group_chat = ?";
			args = new String[] { user, this.roomName };
		}
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(ChatProvider.chatUri,
					new String[] { "path" }, where, args, "date desc");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String path = cursor.getString(0);
					// Only rows whose path names an image file that is still on disk are kept.
					// Files deleted since they were sent or received drop out.
					if (StringUtils.isBlank(path) || !FileUtils.isImageFile(path)
							|| !new File(path).exists())
						continue;
					// The id comes from MessengerUtils.getImageId. The URI points at the file
					// itself rather than at a MediaStore row.
					long id = MessengerUtils.getImageId(this, path);
					addPhoto(id, path, Uri.fromFile(new File(path)));
				}
			}
		} catch (Exception e) {
			Log.e(PhotoManagerActivity.class.getSimpleName(), "", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private void addPhoto(long id, String path, Uri uri) {
		ImageInfo info = new ImageInfo();
		info.setId(id);
		info.setPath(path);
		info.setUri(uri);
		this.photos.add(info);
	}

	/**
	 * Called by the grid when a check box changes; send is enabled while any photo is checked.
	 */
	public void onPhotoChecked(int position, boolean checked) {
		// Positions outside the list are ignored.
		if (position < 0 || position >= this.photos.size())
			return;
		this.photos.get(position).setChecked(checked);
		// All photos are rescanned on every change, so the button follows the whole list rather
		// than a running counter.
		findViewById(R.id.send_btn).setEnabled(getCheckedPaths().size() > 0);
	}

	private List<String> getCheckedPaths() {
		List<String> paths = new ArrayList<String>();
		for (ImageInfo info : this.photos) {
			if (info.isChecked())
				paths.add(info.getPath());
		}
		return paths;
	}

	/**
	 * Returns to the chat screen below (closing the folder list on the way) with the checked
	 * paths. Nothing happens while none is checked.
	 */
	public void sendPhotos() {
		List<String> paths = getCheckedPaths();
		if (paths.isEmpty())
			return;
		Intent intent = new Intent(this, MessengerManagerActivity.class);
		// Example: checked a.jpg and b.jpg are sent as "a.jpg,b.jpg".
		intent.putExtra("path_images_send", TextUtils.join(",", paths));
		// CLEAR_TOP removes this screen and the folder list above an existing chat screen.
		// SINGLE_TOP then delivers the intent to that chat screen instead of creating a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	public String getJid() {
		return this.jid;
	}

	public String getRoomName() {
		return this.roomName;
	}
}
