/*
 * Shows a short custom toast for each incoming chat message posted to this handler. handleMessage
 * builds the toast and inflates its layout only on the first message, then reuses it; each
 * message's bundle fields go to showNotification, which fills in the avatar, name and text before
 * the toast is shown. The previous avatar bitmap is recycled whenever a new one is loaded, so at
 * most one loaded avatar is held at a time.
 */
package com.zalvitec.android.common.chat;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.data.RosterProvider;
import com.zalvitec.android.messenger.service.BitmapCache;
import com.zalvitec.android.utils.messenger.MessengerUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Displays a toast for a receiving new message (IM)
 *
 */
public class MessageNotifier extends Handler {
	private Context context;
	private Toast toast;
	private Bitmap avatar;
	
	public MessageNotifier(Context context){	
		this.context = context;
	}
	
	 
	
	private void showNotification(String jid, String chatName, String messageFrom, String messageBody ) {
		// Recycling the last avatar frees its pixels before the image view is given the new one
		// below.
		if (avatar != null)
			avatar.recycle();

		avatar = MessengerUtils.loadAvatar(context, jid);
		// The bundle's "room" value arrives here as messageFrom and is shown when not blank;
		// otherwise the name comes from the roster lookup.
		String name = messageFrom;
		if(StringUtils.isBlank(name)){		
			name = resolveDisplayName(jid);
		}
		ImageView view = (ImageView)toast.getView().findViewById(R.id.popup_image_avatar);
		Bitmap avatarImage;
		if(avatar == null) {
			avatarImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_avatar);
			view.setImageBitmap(avatarImage);
			BitmapCache.addBitmap(4, avatarImage);
		}
		else {
			view.setImageBitmap(avatar);
			BitmapCache.addBitmap(4, avatar);
		}
		
		((TextView)toast.getView().findViewById(R.id.popup_user_name)).setText(name);
		((TextView)toast.getView().findViewById(R.id.popup_message)).setText(messageBody );

	}	
	/**
	 * The personal name is read from the roster entry for the jid with any "/resource" part
	 * dropped, so "alice@host/phone" is queried as "alice@host". If several rows match, the last
	 * row's name wins; a blank name falls back to the bare jid, and a blank jid returns an empty
	 * string.
	 */
	public String resolveDisplayName(String jid){
		String result = "";
		if (!StringUtils.isBlank(jid)) {
			if (jid != null && jid.contains("/")) {
				jid = jid.substring(0, jid.indexOf("/"));
			}
			String where = "jid=?";
			String[] whereArgs = new String[] { jid};
			Cursor c = context.getContentResolver().query(RosterProvider.rosterUri, null, where, whereArgs, null);
			final int nameIndex = c.getColumnIndex("user_personal_name");
			c.moveToFirst();
		    while(!c.isAfterLast()){
		    	result = c.getString(nameIndex);
		    	c.moveToNext();
		    }
		    c.close();
			if (StringUtils.isBlank(result)) {
				result = jid;
		    }
		}
		return result;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if(toast == null) {
			
			toast = new Toast(context) ;
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.messenger_receivemsg_dialog, null, false);
		
			toast.setView(view) ;
			toast.setDuration(Toast.LENGTH_SHORT) ;	
			
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();			
	
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			
			// The toast is centered vertically and moved up by 75 dp, so with a density of 2.0 the
			// offset is -150 pixels.
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, (int)(- 75 * displayMetrics.density));
			
		}	
		String jid = msg.getData().getString("from");
		String chatName =  msg.getData().getString("userName");
		String messageFrom = msg.getData().getString("room");
		String messageBody = msg.getData().getString("message");
		showNotification(jid, chatName, messageFrom, messageBody);
		toast.show();	
	}
}
