/*
 * Shows an incoming-message popup that turns the screen on, appears over the lock screen and
 * displays the sender's avatar, a name and the message text taken from the launching intent's
 * extras. The view button opens LoginActivity for the sender with any resource stripped from the
 * JID, and every click ends in dismiss(). The popup also closes itself through PopupTimeoutTask on
 * a Timer, or through ScreenOffReceiver when the screen turns off. onNewIntent reuses the open
 * popup for a later message and shortens its timeout, and onDestroy releases the avatar bitmap,
 * the timer, the receiver and the BitmapCache entry that onCreate set up.
 */
package com.zalvitec.android.messenger.dialogs;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.activity.LoginActivity;
import com.zalvitec.android.messenger.MessengerManagerActivity;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.service.BitmapCache;
import com.zalvitec.android.utils.messenger.MessengerUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

public class NotifyMessagePopup extends BaseActivity implements View.OnClickListener {
    private Timer timer;
    private TimerTask timerTask;
    private PowerManager powerManager;
    private KeyguardManager keyguardManager;
    private KeyguardManager.KeyguardLock keyguardLock;
    private String from;
    private String userName;
    private ImageView avatarView;
    private TextView userNameView;
    private BroadcastReceiver screenOffReceiver;
    private String room;
    private TextView messageView;
    private Bitmap avatar;
    /**
     * Set true at the end of onCreate and false in dismiss(); because it is static, other code can
     * read it without a reference to the activity.
     */
    public static boolean popupShowing = false;

    /**
     * Each button is bound only if the current layout contains its id, so a layout lacking one
     * does not throw; both buttons route to onClick.
     */
    private void bindButtons() {
        if (findViewById(R.id.popup_close_button) != null) {
            findViewById(R.id.popup_close_button).setOnClickListener(this);
        }
        if (findViewById(R.id.popup_view_button) != null) {
            findViewById(R.id.popup_view_button).setOnClickListener(this);
        }
    }

    /**
     * Shared exit path for button clicks, PopupTimeoutTask and ScreenOffReceiver;
     * overridePendingTransition after finish() applies the fade animation to this closing.
     */
    final void dismiss() {
        finish();
        popupShowing = false;
        overridePendingTransition(R.anim.splash_fade_hold, R.anim.splash_fade_out);

    }

    /**
     * Any id other than the view button skips the switch and only dismisses.
     */
    public void onClick(View source) {
        switch (source.getId()) {
            case R.id.popup_view_button:
                Intent intent = new Intent(this, LoginActivity.class);
                String fixedJID = from;

                if (fixedJID != null && fixedJID.contains("/")) {
                    //strip out a resource, if any
                    fixedJID = fixedJID.substring(0, fixedJID.indexOf("/"));
                }

                intent.setData(Uri.parse(fixedJID));
                intent.putExtra(MessengerManagerActivity.EXTRA_USERNAME, fixedJID);
                // CLEAR_TOP closes any activities above an existing LoginActivity instance in the
                // task instead of stacking a new copy on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.putExtra("room", room);
                intent.putExtra("jid", fixedJID);
                intent.putExtra("userName", userName);
                // Passes on the launching intent's "foreground" flag, defaulting to false when it
                // is absent.
                intent.putExtra("foreground", getIntent().getBooleanExtra("foreground", false));

                intent.setAction("Notification");
                startActivity(intent);

                break;
        }
        dismiss();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "onCreate() in DismissLock");

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        powerManager.isScreenOn();

        // Any of these extras may be null; a missing room falls back to a JID-based name below.
        from = getIntent().getStringExtra("from");
        userName = getIntent().getStringExtra("userName");
        room = getIntent().getStringExtra("room");
        String message = getIntent().getStringExtra("message");

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        setContentView(R.layout.messenger_receivemsg_lockscreen_dialog);

        // Together these flags let the popup wake the screen, show above the lock screen and
        // dismiss a non-secure keyguard.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        this.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        this.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Full dimming and fill-parent size make the popup cover the whole screen.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 1.0f;
        lp.width = ViewGroup.LayoutParams.FILL_PARENT;
        lp.height = ViewGroup.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(lp);

        // Recycles any earlier bitmap before the field is replaced, so the old one does not hold
        // memory.
        if (avatar != null) {
          avatar.recycle();
        }

        avatar = MessengerUtils.loadAvatar(this, from);

        // A non-blank room wins; a null, empty or whitespace-only room uses the name derived from
        // the sender JID.
        String name = room;
        if (StringUtils.isBlank(room)) {
          name = getNameForJid(from);
        }

        avatarView = (ImageView) findViewById(R.id.popup_image_avatar);
        // Falls back to the bundled icon when no avatar loads; the bitmap shown is registered in
        // BitmapCache, and onDestroy clears that entry.
        if (avatar == null) {
          Bitmap bmBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_avatar);
          avatarView.setImageBitmap(bmBitmap);
          BitmapCache.addBitmap(4, bmBitmap);
        } else {
          avatarView.setImageBitmap(avatar);
          BitmapCache.addBitmap(4, avatar);
        }

        userNameView = (TextView) findViewById(R.id.popup_user_name);
        userNameView.setText(name);

        messageView = (TextView) findViewById(R.id.popup_message);
        messageView.setText(message);

        bindButtons();
        // Auto-dismiss after 600000 ms, which is 10 minutes; onNewIntent replaces this timer.
        timerTask = new PopupTimeoutTask(this);
        timer = new Timer();
        timer.schedule(timerTask, 600000);

        // Registered only for ACTION_SCREEN_OFF; onDestroy must unregister it.
        screenOffReceiver = new ScreenOffReceiver(this);
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        popupShowing = true;
	}

	/**
	 * Undoes what onCreate acquired: recycles the avatar and clears the field, cancels the timer,
	 * unregisters the receiver and clears the cache entry.
	 */
	protected void onDestroy() {
	super.onDestroy();
        if (avatar != null) {
          avatar.recycle();
          avatar = null;
        }
        if (keyguardLock != null) {
          keyguardLock.reenableKeyguard();
        }
        if (timer != null) {
            timer.cancel();
        }
        unregisterReceiver(screenOffReceiver);
        BitmapCache.clearBitmaps(4);
    }
	
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent() calls, such as the "foreground"
		// lookup in onClick, read the new message's extras.
		setIntent(intent);
		String from = intent.getStringExtra("from");
		String userName = intent.getStringExtra("userName");
		String message = intent.getStringExtra("message");
		room = getIntent().getStringExtra("room");
		// Only a new, non-null sender replaces the header and avatar, and the header then always
		// shows the JID-based name even if a room is set. The same sender or a null sender updates
		// only the room and the message.
		if (from != null && !from.equals(this.from)) {
		this.from = from;
		this.userName = userName;
		userNameView.setText(getNameForJid(from));
		if (avatar != null) {
		  avatar.recycle();
		}
		avatar = MessengerUtils.loadAvatar(this, from);
		if (avatar == null) {
		  Bitmap bmBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_avatar);
		  avatarView.setImageBitmap(bmBitmap);
		  BitmapCache.addBitmap(4, bmBitmap);
		} else {
		avatarView.setImageBitmap(avatar);
		BitmapCache.addBitmap(4, avatar);
		}
		}
		messageView.setText(message);

        // The old timer is cancelled and a new one dismisses after 3000 ms. Example: popup opened
        // at 0 s, second message at 60 s, dismissed at 63 s.
        if (timer != null) {
            timer.cancel();
            timerTask.cancel();
            timerTask = new PopupTimeoutTask(this);
            timer = new Timer();
            timer.schedule(timerTask, 3000);
        }
		
	}


}
