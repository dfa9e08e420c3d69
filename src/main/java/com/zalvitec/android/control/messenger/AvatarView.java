/*
 * Shows one image that fills the frame with centre cropping and starts out as the default avatar
 * icon. setJid swaps it for the stored avatar of the first member named in the jid. It falls back
 * to the default icon when the jid is null or empty, when no avatar is stored, or when loading
 * fails.
 */
package com.zalvitec.android.control.messenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalvitec.android.messenger.R;
import com.zalvitec.android.utils.messenger.MessengerUtils;

/**
 * Avatar of a conversation row. The jid may be a comma-separated member list (a group chat); the
 * first member's avatar is shown then. Without a stored avatar the default icon is shown.
 */
public class AvatarView extends FrameLayout {

	private ImageView image;
	private String jid;

	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setImageResource(R.drawable.icon_avatar);
		addView(image, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public void setJid(String jid) {
		this.jid = jid;
		Bitmap avatar = null;
		if (jid != null && jid.length() > 0) {
			// For "a@x, b@x" this loads the avatar of "a@x"; trim drops the spaces that follow a
			// comma.
			String first = jid.split(",")[0].trim();
			try {
				avatar = MessengerUtils.loadAvatar(getContext(), first);
			} catch (Exception e) {
				// Any failure while loading is treated like a missing avatar, so the default icon
				// is shown.
				avatar = null;
			}
		}
		if (avatar != null)
			image.setImageBitmap(avatar);
		else
			image.setImageResource(R.drawable.icon_avatar);
	}
}
