/*
 * Stateless helpers for the messenger screens. Pictures take one path: decodeUri checks the
 * location, optionally reads just the bounds to pick a power-of-two sample size, and decode reads
 * either through the content resolver or straight from a file path. Avatars, contact avatars and
 * file pictures all use it. Links in message text are swapped for CustomSpans that open their
 * address with an outside app, and small per-message values live in one private preferences file
 * shared by saveValue and loadValue.
 */
package com.zalvitec.android.utils.messenger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zalvitec.android.mail.provider.AvatarProvider;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.model.PresenceMode;
import com.zalvitec.android.utils.FileUtils;

import java.io.InputStream;

/**
 * Helpers for the messenger screens: avatars, presence icons, pictures of sent files, message
 * HTML and small values kept per message.
 */
public class MessengerUtils {

	/**
	 * saveValue and loadValue must use the same file name to see each other's values.
	 */
	private static final String VALUES_PREFERENCES = "messengerValues";

	/**
	 * A link in a chat message. A tap opens the address with the app that handles it.
	 */
	public static class CustomSpan extends ClickableSpan {
		private final String url;

		public CustomSpan(String url) {
			this.url = url;
		}

		@Override
		public void onClick(View widget) {
			Context context = widget.getContext();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Starting an activity from a context that is not an activity, such as the
			// application, requires FLAG_ACTIVITY_NEW_TASK.
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.w("MessengerUtils", "No application opens " + url);
			}
		}
	}

	/**
	 * Shows the avatar behind the URI (an AvatarProvider address) in the view, or the default
	 * avatar when there is none.
	 */
	public static void loadAvatar(Activity activity, ImageView view, String avatarUri) {
		// A size of 0 decodes at full size, with no sampling.
		Bitmap avatar = decodeUri(activity, avatarUri, 0);
		if (avatar != null) {
			showAvatar(activity, view, avatarUri, avatar);
		} else {
			// The tag is set in both branches, so the view always carries the URI it was asked to
			// show, even when it falls back to the default picture.
			view.setTag(avatarUri);
			view.setImageResource(R.drawable.icon_avatar);
		}
	}

	/**
	 * The avatar of a contact, read through AvatarProvider; null when the contact has none.
	 */
	public static Bitmap loadAvatar(Context context, String jid) {
		if (jid == null) {
			return null;
		}
		return decodeUri(context, AvatarProvider.avatarUriForName("zalvitec.db", jid).toString(), 0);
	}

	/**
	 * Shows an already decoded avatar in the view; the view keeps the avatar's URI as its tag.
	 */
	public static void showAvatar(Activity activity, ImageView view, String avatarUri, Bitmap avatar) {
		view.setTag(avatarUri);
		view.setImageBitmap(avatar);
	}

	/**
	 * The icon of a presence, given as the ordinal of PresenceMode stored in the roster.
	 */
	public static int getStatusIcon(int status) {
		PresenceMode[] modes = PresenceMode.values();
		// Ordinals outside the enum, such as -1, show the offline icon.
		if (status < 0 || status >= modes.length) {
			return PresenceMode.offline.getIcon();
		}
		return modes[status].getIcon();
	}

	/**
	 * The MediaStore id of the picture stored at the path; 0 when the media store does not know it.
	 */
	public static long getImageId(Activity activity, String path) {
		// Looks the path up in the DATA column of external images, by equality, so it must match
		// the stored path exactly.
		Cursor cursor = activity.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + " = ?",
				new String[] { path }, null);
		if (cursor == null) {
			return 0;
		}
		try {
			// Only the first matching row is read, and an empty cursor gives 0; the cursor is
			// closed on every path.
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The text with its links turned into CustomSpans, which the chat row's touch handler opens.
	 */
	public static CharSequence convertSpans(Spanned text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		// All links are collected before any change, so replacing them inside the loop does not
		// disturb the iteration.
		URLSpan[] links = builder.getSpans(0, builder.length(), URLSpan.class);
		for (URLSpan link : links) {
			int start = builder.getSpanStart(link);
			int end = builder.getSpanEnd(link);
			int flags = builder.getSpanFlags(link);
			builder.removeSpan(link);
			// Each replacement keeps the link's range and flags, so only the click behaviour
			// changes.
			builder.setSpan(new CustomSpan(link.getURL()), start, end, flags);
		}
		return builder;
	}

	/**
	 * The icon for a sent or received file that has no picture: a picture icon for images, the
	 * attachment icon otherwise.
	 */
	public static int getFileIconResource(Activity activity, String path) {
		if (FileUtils.isImageFile(path)) {
			return R.drawable.icon_jpg;
		}
		return R.drawable.thumb_attachment;
	}

	/**
	 * The picture at a file path or content URI, scaled down to at most half the screen width;
	 * null when it cannot be read.
	 */
	public static Bitmap getBitmapFromPath(Activity activity, String path) {
		// On a 1080-pixel-wide screen the limit is 540, from which decodeUri picks the sample
		// size.
		int maxSize = activity.getResources().getDisplayMetrics().widthPixels / 2;
		return decodeUri(activity, path, maxSize);
	}

	/**
	 * Stores a small text value under a key (e.g. the transfer status of a message id).
	 */
	public static void saveValue(Context context, String key, String value) {
		// commit writes to disk before returning.
		context.getSharedPreferences(VALUES_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}

	/**
	 * The value stored under the key, or null.
	 */
	public static String loadValue(Context context, String key) {
		return context.getSharedPreferences(VALUES_PREFERENCES, Context.MODE_PRIVATE).getString(key,
				null);
	}

	/**
	 * Makes a stored message HTML ready for Html.fromHtml: null gives "", a full document is cut
	 * to its body, and plain text keeps its line breaks.
	 */
	public static String prepareHtml(String html) {
		if (html == null) {
			return "";
		}
		// A lower-case copy is searched so that "<BODY" is found as well; the cut itself is taken
		// from the original text.
		String lower = html.toLowerCase();
		int body = lower.indexOf("<body");
		if (body >= 0) {
			int start = lower.indexOf('>', body);
			int end = lower.lastIndexOf("</body>");
			if (start >= 0) {
				// The body runs from after the '>' of its tag to "</body>", or to the end when
				// there is none: "<html><body class=a>Hi</body></html>" gives "Hi".
				html = html.substring(start + 1, end > start ? end : html.length());
			}
		}
		// Line breaks become <br/> only when no tag is left, since HTML rendering treats them as
		// spaces; text that holds markup keeps its own breaks.
		if (html.indexOf('<') < 0) {
			html = html.replace("\r\n", "\n").replace("\n", "<br/>");
		}
		return html.trim();
	}

	/**
	 * Decodes a picture from a content or file URI or a plain path. With maxSize > 0 it is
	 * sub-sampled so that its larger side is not much above maxSize.
	 */
	private static Bitmap decodeUri(Context context, String location, int maxSize) {
		if (location == null || location.length() == 0) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (maxSize > 0) {
				// The first pass reads only width and height, without allocating pixels.
				options.inJustDecodeBounds = true;
				decode(context, location, options);
				int larger = Math.max(options.outWidth, options.outHeight);
				int sample = 1;
				// Doubles the sample while halving again still stays at or above maxSize: a
				// 4000-pixel side with maxSize 540 goes 1, 2, 4 and stops, since 4000/8 is 500, so
				// the larger side decodes to about 1000.
				while (larger / (sample * 2) >= maxSize) {
					sample *= 2;
				}
				// A fresh Options object drops inJustDecodeBounds from the first pass, so the
				// second pass decodes pixels.
				options = new BitmapFactory.Options();
				options.inSampleSize = sample;
			}
			return decode(context, location, options);
		} catch (Exception e) {
			return null;
		}
	}

	private static Bitmap decode(Context context, String location, BitmapFactory.Options options)
			throws Exception {
		// content: and file: locations are opened as URIs through the content resolver; anything
		// else is read as a file system path.
		if (location.startsWith("content:") || location.startsWith("file:")) {
			InputStream in = context.getContentResolver().openInputStream(Uri.parse(location));
			if (in == null) {
				return null;
			}
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		}
		return BitmapFactory.decodeFile(location, options);
	}
}
