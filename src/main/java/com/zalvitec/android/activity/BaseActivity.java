/*
 * Base Activity that the app's screens extend: it hides the title bar, keeps a static resumed flag
 * and a splash handoff in step with the lifecycle, and runs a popup menu in the action bar whose
 * items launch sibling apps. It also reads the chat and roster content providers to turn stored
 * conversations into MessageInfo rows, resolving names through a ChatNameStore cache or the roster
 * and presence through RosterDao or roster columns. Other helpers save preferences, resolve file
 * paths from content and document URIs, register for GCM push and report screen metrics.
 * setupPopupMenu must run after the layout is set, and togglePopupMenu and dispatchTouchEvent
 * share the menuOpen flag.
 */
package com.zalvitec.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.mail.DubuMailSplashActivity;
import com.zalvitec.android.activity.mail.MailManagerActivity;
import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.bizbean.mail.VersionMobileAppInfo;
import com.zalvitec.android.bizbean.messenger.ConversationInfo;
import com.zalvitec.android.common.MenuClickListener;
import com.zalvitec.android.common.chat.EmoticonImageGetter;
import com.zalvitec.android.config.ServerConfig;
import com.zalvitec.android.format.DateFormatter;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.data.ChatNameStore;
import com.zalvitec.android.messenger.data.ChatProvider;
import com.zalvitec.android.messenger.data.RosterProvider;
import com.zalvitec.android.messenger.model.PresenceMode;
import com.zalvitec.android.messenger.service.RosterDao;
import com.zalvitec.android.utils.CommonUtils;
import com.zalvitec.android.utils.AppUtils;
import com.zalvitec.android.utils.NetworkUtils;
import com.zalvitec.android.utils.messenger.MessengerUtils;
import com.google.android.gcm.GCMRegistrar;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class BaseActivity extends Activity {

	/**
	 * Tracks whether the popup menu is showing; only togglePopupMenu flips it, and
	 * dispatchTouchEvent reads it to close the menu on an outside touch.
	 */
	private boolean menuOpen = false;
	/**
	 * Tags given to the popup menu's children by position in setupPopupMenu and matched again in
	 * openMenuApp; index i belongs to child i, so the menu may have at most five children.
	 */
	public static int[] menuIds = new int[]{0, 2, 3, 4, 5};
	public String dbName = "zalvitec.db";
	/**
	 * Stays null unless a subclass assigns it; getFallbackName returns it as is.
	 */
	public String fallbackName = null;
    /**
     * Static, so one flag is shared by every subclass instance rather than held per screen.
     */
    private static boolean resumed=false;
    /**
     * Set by launchSplash and read by finishSplash, so a splash started from this instance is
     * noticed on the next resume.
     */
    private boolean splashPending = false;
	
    /**
     * Created in onCreate and recreated lazily in getDisplayName if still null; it is checked
     * before any roster query.
     */
    private ChatNameStore rosterCache;
    /**
     * Renders emoticon images when loadConversations converts each message's HTML into a Spanned.
     */
    private Html.ImageGetter imageGetter = null;

    /**
     * Created on first use by getContactInfo and reused after that.
     */
    private RosterDao contactLookup;

    public static void setResumed(boolean resumed) {
		BaseActivity.resumed = resumed;
	}
    // Not isResumed(): the framework jar this builds against holds Activity.isResumed() (final).
    public static boolean isAnyResumed() {
        return resumed;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before any content view is set, so subclasses must call
		// super.onCreate before setContentView.
		requestNoTitleBar();

        rosterCache = new ChatNameStore(getApplicationContext());
        imageGetter = new EmoticonImageGetter(this, EmoticonImageGetter.sizeNormal);

	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs after every resume, so a pending splash screen is closed once this screen is fully
		// visible.
		finishSplash();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// cleanup runs from onStop, onPause, onResume, onDestroy and finish alike, so
		// CommonUtils.release must tolerate being called many times in a row.
		cleanup();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.i("BaseActivity", "onLowMemory");
		// System.gc only asks the runtime to collect; it gives no guarantee that memory is freed.
		System.gc();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		cleanup();
		// When one screen opens another, the old one's onPause runs before the new one's onResume,
		// so the shared flag ends true while any screen is in front.
		setResumed(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		cleanup();
		setResumed(true);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		cleanup();
	}
	@Override
	public void finish() {
		super.finish();
		cleanup();
	}
	
    /**
     * Empty callback here; a subclass overrides it to react to progress reports.
     */
    public void onProgressChanged(long workCompleted, long totalWork){
    }
    /**
     * Tests against the view's screen rectangle with inclusive edges: a 50x30 view at screen
     * (100,200) spans x 100..150 and y 200..230, so the point (150,230) still counts as inside.
     */
    protected boolean isPointInView(View v, int x, int y) {
    	int[] viewLocation = new int[2];
    	v.getLocationOnScreen(viewLocation);
    	int left = viewLocation[0];
    	int top = viewLocation[1];
    	int right = left + v.getWidth();
    	int bottom = top + v.getHeight();
    	
    	return (x >= left && x <= right && y >= top && y <= bottom);
    }
    
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			// While the menu is open, a touch outside the popup closes it and is consumed, so the
			// views underneath never receive it.
			if (menuOpen && !isPointInView(findViewById(R.id.popup_menubar), (int)ev.getX(), (int)ev.getY())) {
				togglePopupMenu();
				return true;
			}
		}catch(Exception e) {
			Log.e("BaseActivity.dispatchTouchEvent", "", e);
		}
		return super.dispatchTouchEvent(ev);
	}
    /**
     * Throws NullPointerException with the given message when the reference is null, and does
     * nothing otherwise.
     */
    protected void checkNotNull(Object reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException("Error message: " + errorMessage);
        }
    }
    /**
     * Detaches each background drawable's callback so it drops its reference to the view, then
     * walks the tree depth-first and removes children only after recursing into them.
     */
    protected void recycleView(View v){
    	if(v.getBackground()!=null)v.getBackground().setCallback(null);
		// AdapterView subclasses are skipped because removeAllViews on them throws
		// UnsupportedOperationException.
		if(v instanceof ViewGroup && !(v instanceof AdapterView)){
			for(int i=0;i<((ViewGroup)v).getChildCount();i++){
				recycleView(((ViewGroup)v).getChildAt(i));
			}
			((ViewGroup)v).removeAllViews();
		}
    }
    /**
     * Empty hook; a subclass overrides it to add its own setup.
     */
    protected void onInit(){

    }
    protected void registerForPush(){

        try {
            String senderId = ServerConfig.GCM_SENDER_ID;

            // A null sender id throws NullPointerException here; the catch below handles only
            // UnsupportedOperationException, so this error reaches the caller.
            checkNotNull(senderId, "SENDER_ID");
            // checkDevice and checkManifest throw UnsupportedOperationException on a device or
            // manifest that cannot use GCM, which lands in the catch below.
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);

            final String regId = GCMRegistrar.getRegistrationId(this);
            // A blank id means this device has no GCM registration yet, so a new one is requested;
            // the library delivers its result later, not from this call.
            if (StringUtils.isBlank(regId)) {
                GCMRegistrar.register(this, senderId);
            } else {
                // An id that already exists but is not yet recorded as registered on the server is
                // handed to GcmRegisterTask, which runs in the background.
                if (!AppUtils.isRegisteredOnServer(this)) {
                    GcmRegisterTask gcmTask = new GcmRegisterTask(this,
                            this, regId);
                    gcmTask.executeCompat(new Void[0]);
                }
            }

        }catch(UnsupportedOperationException e){
            //means devices does not support GCM, dont care actually. just do nothing.

        }
    }
	public void cleanup(){
		CommonUtils.release();
	}

	/**
	 * Does nothing when the layout has no action bar; when it does have one, the popup_menubar
	 * view must exist too or the cast and getLayoutParams fail.
	 */
	public void setupPopupMenu() {
		RelativeLayout actionBar = (RelativeLayout) findViewById(R.id.actionBar);
		if (actionBar != null) {
			// A single listener serves the header tap targets and every menu item, and tells the
			// items apart by the tags set below.
			MenuClickListener listener = new MenuClickListener(this);
			actionBar.findViewById(R.id.menubar_right_layout).setOnClickListener(listener);
			actionBar.findViewById(R.id.top_menu_ctn).setOnClickListener(listener);
			//setup menu content
			LinearLayout popupMenu = (LinearLayout) findViewById(R.id.popup_menubar);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popupMenu.getLayoutParams();
			// Pins the popup to the right edge, directly under the action bar, inside a
			// RelativeLayout parent.
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.BELOW, R.id.actionBar);
			popupMenu.setLayoutParams(params);
			for(int i = 0; i < popupMenu.getChildCount(); ++i) {
				// Child i gets menuIds[i] as its tag; a sixth child would throw
				// ArrayIndexOutOfBoundsException.
				popupMenu.getChildAt(i).setTag(menuIds[i]);
				popupMenu.getChildAt(i).setOnClickListener(listener);
			}
		}
	}

 

	/**
	 * Flips the menu between shown and hidden, switching the arrow image, the header background
	 * and popup visibility to match; this needs actionBar and menubar_arrow in the layout.
	 */
	public void togglePopupMenu() {
		RelativeLayout actionBar = (RelativeLayout) findViewById(R.id.actionBar);
		ImageView arrow = (ImageView) actionBar.findViewById(R.id.menubar_arrow);
		
		if (!menuOpen) {
			arrow.setImageResource(R.drawable.menubar_arrowdown);
			actionBar.findViewById(R.id.menubar_right_layout).setBackgroundResource(R.drawable.menuheader_background);
			findViewById(R.id.popup_menubar).setVisibility(View.VISIBLE);
			menuOpen = true;
		}else {
			arrow.setImageResource(R.drawable.menubar_arrowup);
			actionBar.findViewById(R.id.menubar_right_layout).setBackgroundResource(android.R.color.transparent);
			findViewById(R.id.popup_menubar).setVisibility(View.GONE);
			menuOpen = false;
		}
	}
	
	/**
	 * Empty here; a subclass can override it.
	 */
	public void openCloseMenu() {
		
	}
	
	protected void requestNoTitleBar() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	public String getDbName() {
		return dbName;
	}
	
	/**
	 * If the application still holds a splash activity it is finished and the pending flag is
	 * cleared; with no splash present but a launch pending, the application's vibrateEnabled flag
	 * is set instead.
	 */
	protected void finishSplash() {
	    
        DubuMailSplashActivity splash = DubuMessengerApplication.getSplashActivity();

        if (splash != null) {
            splash.finish();
            splashPending = false;
        } else {
            if (splashPending)
                DubuMessengerApplication.vibrateEnabled = true;
        }
    }

    protected void launchSplash() {
        splashPending = true;
        Intent i = new Intent(this, DubuMailSplashActivity.class);
        // NEW_TASK together with MULTIPLE_TASK starts the splash in a separate task rather than on
        // top of this screen.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(i);
        // Must follow startActivity right away for the fade-in and hold animations to apply to
        // this transition.
        overridePendingTransition(R.anim.splash_fade_in, R.anim.splash_fade_hold);
    }

    /**
     * Writes to the private "myPref" file; a null value or any type other than String, Integer,
     * Long, Float or Boolean writes nothing, but commit still runs.
     */
    public void savePreference(String key, Object value) {
		try {
			SharedPreferences settings = getSharedPreferences("myPref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			if(value instanceof String){
				editor.putString(key, value.toString());
			}else if(value instanceof Integer){
				editor.putInt(key, Integer.valueOf(value.toString()));
			} else if(value instanceof Long){
				editor.putLong(key, Long.valueOf(value.toString()));
			}else if(value instanceof Float){
				editor.putFloat(key, Float.valueOf(value.toString()));
			}else if(value instanceof Boolean){
				editor.putBoolean(key, Boolean.valueOf(value.toString()));
			}
			// commit writes synchronously and blocks the calling thread until the store is saved.
			editor.commit();
		}catch(Exception e){
			Log.e("Dubu Mail Settings", e.getMessage());		
		}
	}
    /**
     * Fills the given TextView with the formatted version string; any failure, such as a missing
     * view, is swallowed and the text is left unchanged.
     */
    public void showVersion(int viewId) {
       try{
           PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            String versionName = packageInfo.versionName;

            // Only the latest-version view may show the server's version name, and only when it is
            // newer: installed versionCode 12 and server code 13 show the server name, while
            // server code 12 keeps the installed name.
            if(viewId==R.id.latest_verion_name){
                VersionMobileAppInfo appInfo = DubuApplication.versionInfo;
                if(appInfo!=null && appInfo.getVersionCode()>packageInfo.versionCode){
                    versionName = appInfo.getVersionName();
                }
            }
           TextView tvVersion = (TextView) findViewById(viewId);

          tvVersion.setText(getResources().getString(R.string.setting_version, versionName));
        }catch(Exception ignored){}
    }
    public void launchExternalApp(
			String packageName, 
			String mimeType, 
			String title, 
			String message,
			String username,
			String password) {
		// The mimeType argument becomes the intent action, and setPackage limits resolution to the
		// named app.
		Intent intent = new Intent(mimeType);
		intent.setPackage(packageName);
		intent.putExtra("userName", username);
		// The password goes only to an app signed with this app's own key.
		if (getPackageManager().checkSignatures(getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH) {
			intent.putExtra("pwd", password);
		}
	    try {
	    	// NEW_TASK starts the other app in its own task.
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	startActivity(intent);
	    }catch(ActivityNotFoundException e) {
	    	// When no activity in that package handles the action, a dialog built from title and
	    	// message is shown; yes passes the package name to MarketSearchClickListener and no
	    	// dismisses the dialog.
	    	AlertDialog.Builder b = new AlertDialog.Builder(this);
	    	b.setTitle(title);
	    	b.setMessage(message);
	    	b.setPositiveButton(android.R.string.yes, new MarketSearchClickListener(this, packageName));
	    	b.setNegativeButton(android.R.string.no, new DismissDialogListener(this));
	    	b.show();
	    }
	}
	
	/**
	 * Matches the tag of a tapped menu item; menuIds[3] has no branch, so that item launches
	 * nothing here.
	 */
	public void openMenuApp(int menuId) {
		if (menuId == menuIds[0]) {
			
			// Each branch takes the current account from the messenger application and passes its
			// user name and password on; a null account would throw here.
			AccountInfo accountInfo=DubuMessengerApplication.getMessengerInstance().getAccount();
			launchExternalApp("com.zalvitec.android", "com.zalvitec.android.mail.RUN", "Dubu Mail",
					"Download from Google Play",accountInfo.getUserName(), accountInfo.getPassword());
		} else if (menuId == menuIds[1]) {
			AccountInfo accountInfo=DubuMessengerApplication.getMessengerInstance().getAccount();
			launchExternalApp("com.zalvitec.android.disk", "com.zalvitec.android.disk.RUN", "Dubu Disk",
					"Download from Google Play", accountInfo.getUserName(), accountInfo.getPassword());
		} else if (menuId == menuIds[2]) {
			AccountInfo accountInfo=DubuMessengerApplication.getMessengerInstance().getAccount();
			launchExternalApp("com.zalvitec.android.calendar", "com.zalvitec.android.calendar.RUN", "Dubu Calendar",
					"Download from Google Play", accountInfo.getUserName(), accountInfo.getPassword());
		}else if (menuId == menuIds[4]) {
			AccountInfo accountInfo=DubuMessengerApplication.getMessengerInstance().getAccount();
			launchExternalApp("com.zalvitec.android.sns", "com.zalvitec.android.sns.RUN", "Dubu SNS",
					"Download from Google Play", accountInfo.getUserName(), accountInfo.getPassword());
		} 
	}
	protected void openMailManager(boolean autoLogin) {
		Intent i = new Intent(this, MailManagerActivity.class);
		i.putExtra("autoLogin", autoLogin);
		startActivity(i);
		// Passing 0,0 turns off the transition animation.
		overridePendingTransition(0, 0);
	}
	/**
	 * Reads the "_data" column of the first matching row and returns null when the query yields no
	 * cursor or no rows; the cursor is closed in the finally block even on those early returns.
	 */
	public String getDataColumn(Uri uri, String selection,
			String[] selectionArgs) {
		Cursor cursor = null;
		final String column = "_data";
		final String[] projection = {column};
		try {
			cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
			if (cursor == null) return null;
			if (!cursor.moveToFirst()) return null;
			// getColumnIndexOrThrow throws IllegalArgumentException if the provider has no "_data"
			// column.
			final int column_index = cursor.getColumnIndexOrThrow(column);
			return cursor.getString(column_index);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public boolean isMediaDocumentUri(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
	public boolean isExternalStorageUri(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}
	/**
	 * Returns a local path or null; document URIs are handled first because their ids must be
	 * decoded before a path can be found.
	 */
	public String getPathFromUri(Uri uri) {
		//local file path
		String filePath = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(this, uri)) {
			if (isExternalStorageUri(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				// Document ids here take the form "type:rest"; for example "primary:DCIM/a.jpg"
				// gives the external storage directory plus "/DCIM/a.jpg", while any other volume
				// type leaves the result null.
				final String[] split = docId.split(":");
				final String type = split[0];
				if ("primary".equalsIgnoreCase(type)) {
					filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if (isMediaDocumentUri(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				// A media id such as "image:42" picks the image store and looks up the row whose
				// _id is 42.
				final String[] split = docId.split(":");
				final String type = split[0];
				Uri contentUri = null;
				if("image".equals(type)) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(type)) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(type)) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				final String selection = "_id=?";
				final String[] selectionArgs = new String[] {split[1]};
				filePath = getDataColumn(contentUri, selection, selectionArgs);
			}
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			filePath = getDataColumn(uri, null, null);
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			filePath = uri.getPath();
		}
		return filePath;
	}
    /**
     * Builds one MessageInfo per conversation, newest first, and adds up the unread counts; a
     * blank conv row is skipped without using up a uid.
     */
    public ConversationInfo loadConversations(AccountInfo accountInfo){
        ConversationInfo conversationInfo = new ConversationInfo();

        Cursor cursor = getContentResolver().query(ChatProvider.conversationUri,
                null,
                "user=? AND multicast <> 1) GROUP BY (conv ",
                new String[]{DubuMessengerApplication.getDataManager(this).ownUser}, "date desc");

        int dateColumn = cursor.getColumnIndex("date");
        int fromMeColumn = cursor.getColumnIndex("from_me");
        int convColumn = cursor.getColumnIndex("conv");
        int msgColumn = cursor.getColumnIndex("message");
        int htmlMsgColumn = cursor.getColumnIndex("html_message");
        int isGroupChatColumn = cursor.getColumnIndex("is_group_chat");
        int numUnreadColumn = cursor.getColumnIndex("num_unread");
        cursor.moveToFirst();
        // Numbers rows from 1 up in query order; for rows A, blank, B, the conversations A and B
        // get uids 1 and 2.
        long uid = 1;
        String format = DubuMessengerApplication.getMessengerInstance().getMailSettings().getShortFormat();
        while (!cursor.isAfterLast()) {
            long date = cursor.getLong(dateColumn);
            cursor.getInt(fromMeColumn);
            String conv = cursor.getString(convColumn);
            if(StringUtils.isBlank(conv)){
                cursor.moveToNext();
                continue;
            }
            String textContent = cursor.getString(msgColumn);
            String htmlContent = MessengerUtils.prepareHtml(cursor.getString(htmlMsgColumn));
            int isGroupChat = cursor.getInt(isGroupChatColumn);
            int numUnread = cursor.getInt(numUnreadColumn);
            // Keeps the conversation key as stored, because conv is replaced by the member list
            // for group chats further down.
            String chatkey = conv;

            MessageInfo messageInfo = new MessageInfo();

            if(isGroupChat!=1) {
                messageInfo.setSubject(getDisplayName(conv));

                // A one-to-one chat with yourself shows your full name instead of the roster name.
                if(conv!=null && conv.indexOf(",")==-1 && conv.equals(accountInfo.getUserName())) {
                    messageInfo.setSubject(accountInfo.getFullName());
                }

                messageInfo.setGroupChat(false);
                //status here
                ContactInfo contactInfo = getContactInfo(accountInfo.getUserName(), conv);
                if(contactInfo!=null) {
                    messageInfo.setStatus(contactInfo.getStatus());
                    messageInfo.setStatusMobile(contactInfo.getStatusMobile());
                    messageInfo.setStatusWeb(contactInfo.getStatusWeb());
                } else {
                    // With no contact record the row shows as offline.
                    messageInfo.setStatus(PresenceMode.offline.ordinal());
                }

            } else {
                messageInfo.setSubject(conv);
                messageInfo.setGroupChat(true);
                String rosterNames = getRosterNames(conv);
                // From here on conv holds the comma-joined member jids, which become the mesId and
                // the avatar key.
                conv = getJids(conv);
                if(!StringUtils.isBlank(rosterNames)) {
                    messageInfo.setSubject(rosterNames);
                } else {
                    if(conv.indexOf(",")==-1 && conv.equals(accountInfo.getUserName())) {
                        messageInfo.setSubject(accountInfo.getFullName());
                    } else {
                        messageInfo.setSubject(conv);
                    }
                }

                // Counts the members by commas: "a@x,b@x" gives 2, and an empty member list still
                // gives 1, since splitting an empty string returns one element.
                messageInfo.setNumParticipant(conv.split(",").length);
            }

            messageInfo.setTextContent(textContent);
            messageInfo.setHtmlContent(htmlContent);
            messageInfo.setHtmlSpanned(Html.fromHtml(htmlContent, imageGetter, null));

            messageInfo.setId(uid);
            messageInfo.setUid(uid);
            messageInfo.setStar(0);
            messageInfo.setMesId(conv);
            messageInfo.setChatKey(chatkey);
            messageInfo.setDate(date);
            messageInfo.setDtStr(DateFormatter.format(new Date(date), format));
            try {
                messageInfo.setAvatarPath("content://com.zalvitec.android.messenger.provider.Avatar/zalvitec.db/" + conv);
            }catch(Exception e) {}
            messageInfo.setNumUreadStr(String.valueOf(numUnread));
            conversationInfo.totalUnread+=numUnread;
            uid++;
            conversationInfo.messages.add(messageInfo);
            cursor.moveToNext();
        }
        cursor.close();
        return conversationInfo;
    }
    /**
     * Joins the group's member jids with commas in cursor order, so rows a and b give "a,b"; a
     * null cursor gives "".
     */
    public String getJids(String conv) {

        Cursor cursor = getContentResolver().query(RosterProvider.groupsChatMembersUri, null, null, new String[] {conv},
                null);
        String chatkey = "";
        if(cursor!=null) {
            cursor.moveToFirst();
            StringBuffer chatKeyStr = new StringBuffer();

            int jidColumn = cursor.getColumnIndex("jid");

            while (!cursor.isAfterLast()) {
                String jid = cursor.getString(jidColumn);
                if(chatKeyStr.length()>0) {
                    chatKeyStr.append(",");
                }
                chatKeyStr.append(jid);
                cursor.moveToNext();
            }
            cursor.close();
            chatkey = chatKeyStr.toString();
        }
        return chatkey;
    }
    public String getDisplayName(String conv) {
        String name = "";
        if(StringUtils.isBlank(conv)) {
            return name;
        }
        if(this.rosterCache == null)
            rosterCache = new ChatNameStore(getApplicationContext());
        // The cache is checked first, and a roster lookup result is not written back to it here.
        String displayName = rosterCache.getName(conv);
        if(displayName == null) {
            String user = DubuMessengerApplication.getDataManager(this).ownUser;
            Cursor cursor = getContentResolver().query(RosterProvider.rosterUri, null,
                    "user=? and jid=?", new String[] { user, conv }, null);

            int displayNameColumn = cursor
                    .getColumnIndex("user_personal_name");

            cursor.moveToFirst();
            // When several rows match, the last row's personal name wins; a blank name falls back
            // to the jid itself.
            while (!cursor.isAfterLast()) {
                name = cursor.getString(displayNameColumn);
                cursor.moveToNext();
            }
            cursor.close();
            if (!StringUtils.isBlank(name))
                displayName = name;
            else
                displayName = conv;
        }
        return displayName;
    }
    public String getNameForJid(String toJid) {
        String name = "";
        if (StringUtils.isBlank(toJid))
            return name;

        // Strips the resource part, so "bob@host/phone" becomes "bob@host" before the roster
        // lookup.
        if (toJid!=null && toJid.contains("/"))
            toJid = toJid.substring(0, toJid.indexOf("/"));


        String displayName = null;
        String user = DubuMessengerApplication.getDataManager(this).ownUser;
        // Unlike getDisplayName, this always queries the roster and never uses the cache.
        Cursor cursor = getContentResolver().query(RosterProvider.rosterUri, null,
                "user=? and jid=?", new String[]{user, toJid}, null);

        int displayNameColumn = cursor
                .getColumnIndex("user_personal_name");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            name = cursor.getString(displayNameColumn);
            cursor.moveToNext();
        }
        cursor.close();

        if (!StringUtils.isBlank(name))
            displayName = name;
        else
            displayName = toJid;
        return displayName;
    }
    /**
     * Joins member personal names with commas in cursor order; since StringBuffer.append turns a
     * null String into "null", a member with no name adds that text.
     */
    public String getRosterNames(String conv) {
        Cursor cursor = getContentResolver().query(RosterProvider.groupsChatMembersUri, null, null, new String[] {conv},
                null);
        if(cursor!=null) {
            cursor.moveToFirst();
            StringBuffer rosterNames = new StringBuffer();
            int displayNameColumn = cursor.getColumnIndex("user_personal_name");
            while (!cursor.isAfterLast()) {
                String name = cursor.getString(displayNameColumn);
                if(rosterNames.length()>0) {
                    rosterNames.append(",");
                }
                rosterNames.append(name);
                cursor.moveToNext();
            }
            cursor.close();
            return rosterNames.toString();
        }
        return "";
    }
    /**
     * Picks a label by priority: mobile presence first, then web, then general presence using the
     * stored res_wclient resource, with the mobile label as the default when all are offline.
     */
    public String getPresenceStatus(String toJid) {
        String status = "";
        if (StringUtils.isBlank(toJid))
            return status;


        String user = DubuMessengerApplication.getDataManager(this).ownUser;
        Cursor cursor = getContentResolver().query(RosterProvider.rosterUri, null,
                "jid=? and user=?", new String[]{toJid, user}, null);

        int statusModeColumn = cursor.getColumnIndex("status_mode");
        int statusModeMobileColumn = cursor.getColumnIndex("status_mode_mobile");
        int statusModeWebColumn = cursor.getColumnIndex("status_mode_web");
        int resColumn = cursor.getColumnIndex("res_wclient");
        int statusMode = PresenceMode.offline.ordinal();
        int statusModeMobile = PresenceMode.offline.ordinal();
        int statusModeWeb = PresenceMode.offline.ordinal();
        String res = null;
        cursor.moveToFirst();
        // If several roster rows match, the values from the last row are used.
        while (!cursor.isAfterLast()) {
            statusMode = cursor.getInt(statusModeColumn);
            statusModeMobile = cursor.getInt(statusModeMobileColumn);
            statusModeWeb = cursor.getInt(statusModeWebColumn);
            res = cursor.getString(resColumn);
            cursor.moveToNext();
        }
        cursor.close();
        // For example, mobile offline but web online returns the web label; a blank resource with
        // general presence online returns the default resource string.
        if(PresenceMode.offline.ordinal()!=statusModeMobile) {
            status = "dubuMobIMC";
        }
        else if(PresenceMode.offline.ordinal()!=statusModeWeb) {
            status = "dubuWebIMC";
        }
        else if(PresenceMode.offline.ordinal()!=statusMode) {
            if(StringUtils.isBlank(res)) {
                res="dubuIMC";
            }
            status = res;
        }
        else {
            status = "dubuMobIMC";
        }

        return status;
    }
    /**
     * Looks up the contact through the lazily created RosterDao.
     */
    public ContactInfo getContactInfo(String userAddress, String toAddress) {
        if(contactLookup==null){
            contactLookup = new RosterDao(this);
        }

        return contactLookup.findContact(userAddress, toAddress);
    }
    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(this);
    }
    public String getFallbackName() {
        return fallbackName;
    }
    /**
     * Gives the display's scale factor relative to a 160 dpi baseline, so 2.0 on a 320 dpi screen.
     */
    public float getScreenDensity() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        return dm.density;
    }
    /**
     * Returns the current pixel width of the default display, which swaps with the height when the
     * screen rotates.
     */
    public int getScreenWidth() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();  // deprecated
    }
    public int getScreenHeight() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getHeight();  // deprecated
    }
}
