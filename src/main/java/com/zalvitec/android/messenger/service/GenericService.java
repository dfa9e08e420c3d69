/*
 * Base Android service that turns an incoming chat message into a status-bar notification, a sound
 * or vibration, and either an in-app hand-off or a popup dialog. handleIncomingMessage drives the
 * flow: it reloads preferences into DubuMessengerApplication statics through loadSettings and
 * updates the static per-sender pendingNotifications counts. It builds the summary line with
 * replaceEmoticons, resolveDisplayName and truncateMessage, fills the builder through
 * showNotification, then posts under the fixed id 12345. onCreate must run first, because it
 * creates the wake lock, vibrator and settings, and through initServices the notification manager
 * and the reusable login intent.
 */
package com.zalvitec.android.messenger.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.activity.LoginActivity;
import com.zalvitec.android.common.chat.MessageNotifier;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.MessengerManagerActivity;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.messenger.data.ChatNameStore;
import com.zalvitec.android.messenger.data.ChatSoundSettings;
import com.zalvitec.android.messenger.data.DataManager;
import com.zalvitec.android.messenger.data.NotificationEntry;
import com.zalvitec.android.messenger.data.RosterProvider;
import com.zalvitec.android.messenger.dialogs.NotifyMessagePopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.packet.Message;

public abstract class GenericService extends Service
{
	/**
	 * Static, so it outlives any one service instance. It maps a sender's userName to a
	 * NotificationEntry that holds the latest message as "<millis>DUBUSEPARATEDUBU<text>" and the
	 * count of unread messages from that sender.
	 */
	public static HashMap pendingNotifications = new HashMap();
	/**
	 * Reset to 0 on every incoming message, then recomputed as the sum of all counts in
	 * pendingNotifications when a notification is shown.
	 */
	public  static int unreadCount = 0;
	private static final String lineSeparator = System.getProperty("line.separator");

	protected static int activeFlag = 1;
	
	protected static String appName = "Sample Chat"; // later defined by getString(R.string.app_name)

	protected NotificationManager notificationManager;
	protected NotificationCompat.Builder notificationBuilder;
	protected PowerManager.WakeLock wakeLock;
	protected DataManager settings;
	private Vibrator vibrator;
	private AudioManager audioManager;
	private Intent loginIntent;
	private ChatNameStore rosterCache;
	private ChatSoundSettings mutedStore;
	
	private String groupSummary = "";
	
	/**
	 * Lines of the form "<millis>DUBUSEPARATEDUBU<preview>", one per pending sender, rebuilt on
	 * every incoming message.
	 */
	private List messageLines = new ArrayList();

	private Map pendingByJid = new HashMap(2);

	/**
	 * Maps a full from address to the id handed out for it; cancelNotification checks membership
	 * here.
	 */
	private Map notificationIds = new HashMap(2);

	/**
	 * Incremented before use, so the first id handed out is 3.
	 */
	private int nextNotificationId = 2;
	MessageNotifier helper = new MessageNotifier(this);
		
	/**
	 * Returns the first 50 characters plus " [...]" when the input is longer than 50 characters;
	 * otherwise the input comes back whole. For example, an 80-character line yields 50 characters
	 * and the marker, while a 20-character line is returned unchanged. The result is empty when
	 * the input is empty, or when it starts with a newline and has at most 50 characters.
	 */
	private String truncateMessage(String aInputMessageString)
	{
		 // strip content for notification box
		 int newLinePos = aInputMessageString.indexOf('\n');
		 int trimPos = aInputMessageString.length();
		 if (newLinePos >= 0)
		 {
		   trimPos = newLinePos;
		 }
		 
		 int trimSize = 50;
		 //if message is too long for preview then clip.
		 if ((trimPos > trimSize) || (aInputMessageString.length() > trimSize))
		 {
		   trimPos = trimSize;
		 }
		
		 if (trimPos <= 0)
		 {
			 aInputMessageString = "";
		 }
		 else
		 { 
			 // append the marker only when cut at the size limit
			 if (trimSize <= trimPos)
			 {
				 aInputMessageString = aInputMessageString.substring(0, trimPos)+" [...]";
			 }
		 }
				    
		 return aInputMessageString;
	}
	
	/**
	 * Must run before handleIncomingMessage, which posts through notificationManager and, via
	 * showNotification, reuses this single loginIntent for every message.
	 */
	private void initServices(){
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		loginIntent = new Intent(this, LoginActivity.class);

	}
	
	/**
	 * Fills the current notificationBuilder (title, text, ticker, icon, time and tap intent) but
	 * does not post it; the caller does that. The tap intent opens LoginActivity with the sender's
	 * bare JID as data and the chat details as extras.
	 */
	private void showNotification(Message.Type pType, String from, String userName, String message)
	{
		// Html.fromHtml turns HTML markup and entities into plain text before any length checks.
		message = Html.fromHtml(message).toString();
				
		String jid = from;
		
		// Drops the resource part; for example "a/b" becomes "a".
		if ((jid != null) && (jid.contains("/")))
		{
			jid = jid.substring(0, jid.indexOf("/"));
		}
		
		String header = appName;
		
		String room = null;
		if (pType == Message.Type.groupchat)
		{
			// Group chat messages include as sender ID: <room JID>/<Base64 encoded full sender ID>
			String []fromParts = jid.split("/");
			room = fromParts[0];
			
			if (fromParts.length > 1)
			{
				String sender = fromParts[1];
				
				String decodedSenderId = new String(Base64.decode(sender, Base64.NO_WRAP));
				String bareUserName = decodedSenderId;

				if (bareUserName.indexOf("/") != -1){
					bareUserName = bareUserName.substring(0, bareUserName.indexOf("/")); 
				}
			}
		}

		// the ticker shows the message only when message content may be displayed
		String statusBar;
		// With message content hidden, the ticker shows a generic string built from the app name.
		if (settings.showMessageContent)
		{
			int cutPos = message.indexOf('\n');
			if (cutPos < 0)
			{
				cutPos = 0;
			}
			if ((cutPos > 50) || (message.length() > 50))
			{
				cutPos = 50;
			}
			// The preview is cut at the first newline, or at 50 characters, and marked with "
			// [...]". A message with no newline and at most 50 characters is shown whole. For
			// example, "hi\nthere" gives "hi [...]".
			String preview = cutPos > 0 ? message.substring(0, cutPos) + " [...]" : message;
			statusBar = header + "\n" + preview;
		}
		else
		{
			statusBar = getString(R.string.notification_anonymous_message, header);
		}
	    
	    Uri uri = Uri.parse(jid);
	    loginIntent.setData(uri);
	    loginIntent.putExtra(MessengerManagerActivity.EXTRA_USERNAME, userName);
	    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		loginIntent.putExtra("room", room);
		loginIntent.putExtra("jid", jid);
		loginIntent.putExtra("userName", userName);
		loginIntent.putExtra("ClickNotificationIcon", "Y");
		loginIntent.putExtra("foreground", BaseActivity.isAnyResumed());
		loginIntent.setAction("Notification");		

		// Request code 0 with FLAG_UPDATE_CURRENT means one shared PendingIntent whose extras are
		// replaced by those of the latest call.
		PendingIntent intent = PendingIntent.getActivity(this, 0, loginIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		notificationBuilder.setContentTitle(header);
		notificationBuilder.setContentText(message);
		notificationBuilder.setContentIntent(intent);
		notificationBuilder.setTicker(statusBar);
		notificationBuilder.setSmallIcon(R.drawable.notify_mail); 
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setAutoCancel(true);

	}
	
	/**
	 * Applies seven fixed literal replacements first, then each entry of
	 * LoginActivity.emoticonNames. For each entry, replaceAll uses the key as a regular expression
	 * and the value as its replacement. Any exception is printed, and the string as replaced so
	 * far is returned.
	 */
	public static String replaceEmoticons(String s)
	{
		s = StringUtils.replace(s, ":((", "A01");
		s = StringUtils.replace(s, ":))", "B02");
		s = StringUtils.replace(s, "D:P",  "D08");
		s = StringUtils.replace(s, "D:x",  "A17");
		s = StringUtils.replace(s, "D:(",  "A41");		
		s = StringUtils.replace(s, "DX(",  "B46");		
		s = StringUtils.replace(s, "B-)",  "A49");		
		
		try
		{ Properties emoticons = LoginActivity.emoticonNames;
			Iterator<Object> iterator = emoticons.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next().toString();
				String value = emoticons.getProperty(key).toString();
				s = s.replaceAll(key,value);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return s;
	}
	
	private void reset()
	{

	}
	
	/**
	 * Rebuilds the notification state for one incoming message. Nothing is shown unless
	 * showNotification is true, but the settings reload, the unread-count reset and the sound
	 * choice happen either way.
	 */
	protected void handleIncomingMessage(Message.Type pType, String from, String userName, String message, boolean showNotification)
	{
		
		// A fresh builder for each message, so no field set for an earlier sender, such as sound
		// or defaults, carries over.
		notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
		
		NotificationEntry notifyEntry = new NotificationEntry();
		
		// Reloads preferences into the DubuMessengerApplication statics that are read further
		// down.
		loadSettings();
		
		// Reset the collected notification lines and the number of unread messages
		messageLines = new ArrayList();
		unreadCount = 0;
		groupSummary = "";
		
		String jid = from;
		if ((jid != null) && (jid.contains("/")))
		{
			jid = jid.substring(0, jid.indexOf("/"));
		}
		
	     if (mutedStore == null)
	     {
	       mutedStore = new ChatSoundSettings(getApplicationContext());
	     }
	   
	     // Per-chat sound setting for the bare JID. A silent ringer then overrides it, while
	     // vibrate mode does not.
	     boolean playSound = mutedStore.isSoundOn(jid);
	   
	     audioManager = ((AudioManager)getSystemService(Context.AUDIO_SERVICE));
	     switch (audioManager.getRingerMode())
	     {
	     case AudioManager.RINGER_MODE_SILENT:
	     	playSound = false;
	     	break;
	     default:
	     	break;
	     }
	   
	     Uri soundUri;
	     if (!playSound)
	     {
	       soundUri = null;
	     }
	     else if (DubuMessengerApplication.defaultNotification == 1) {
	       soundUri = Uri.parse(DubuMessengerApplication.ringtoneUri);
	     }else {
	       soundUri = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.message);
	     }
	   
	     if (showNotification)
	     {
	       // The partial wake lock keeps the CPU awake while the notification and popup are
	       // prepared; it is released at the end of this block.
	       this.wakeLock.acquire();	
		
	       notifyEntry.setSender(userName);
	       
	       // A first message from a sender starts its count at 1. A repeat replaces the entry with
	       // count+1, so the latest text and time always win.
	       if(pendingNotifications.containsKey(userName) == false){
	    	   notifyEntry.setMessage(System.currentTimeMillis()+"DUBUSEPARATEDUBU"+message);
			   notifyEntry.setCount(1);
			   pendingNotifications.put(userName, notifyEntry);
	       } else{
			   //get current count
			   int currentCount = ((NotificationEntry)pendingNotifications.get(userName)).getCount();
			   notifyEntry.setCount(currentCount+1);
			   notifyEntry.setMessage(System.currentTimeMillis()+"DUBUSEPARATEDUBU"+message);
			   pendingNotifications.remove(userName);
			   pendingNotifications.put(userName, notifyEntry);
	       }
		   Iterator it = pendingNotifications.entrySet().iterator();

		   groupSummary = "";
		   while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry)it.next();
					
				// Counts are summed over all entries; for example, two senders with counts 2 and 1
				// give unreadCount 3.
				unreadCount = unreadCount + ((NotificationEntry)pairs.getValue()).getCount();					
				String preMsg = replaceEmoticons(((NotificationEntry)pairs.getValue()).getMessage());
					
				String preTime = preMsg.split("DUBUSEPARATEDUBU")[0];
				// The -1 limit keeps an empty trailing text, so an empty message yields "" instead
				// of failing on index 1. For example, "123DUBUSEPARATEDUBUhi" gives time "123" and
				// text "hi".
				String contentMsg = preMsg.split("DUBUSEPARATEDUBU", -1)[1];
				if (it.hasNext()) {		
					messageLines.add(preTime + "DUBUSEPARATEDUBU" + truncateMessage(resolveDisplayName((String)pairs.getKey()) + ": " + contentMsg) + " ");
				} else {				
					messageLines.add(preTime + "DUBUSEPARATEDUBU" + truncateMessage(resolveDisplayName((String)pairs.getKey()) + ": " + contentMsg) + " ");
				}				
		   }			   
		   groupSummary = "";

		   // newest line first; only that line goes into the notification
		   Comparator comparator = Collections.reverseOrder();
		   // The lines begin with millisecond timestamps, so reverse string order puts the latest
		   // first as long as the timestamps have the same number of digits.
		   Collections.sort(messageLines, comparator);
			    
		   Iterator<String> iter = messageLines.iterator();
		   while (iter.hasNext()) {			
			    String curStr = iter.next();				
				// Because of the break, only the text after the separator in the first line is
				// used.
				groupSummary = groupSummary + curStr.split("DUBUSEPARATEDUBU")[1];					
				break;
		   }			   

		   this.showNotification(pType, from, userName, groupSummary);
		   
		   reset();
		   	    
	       notificationBuilder.setSound(soundUri);

		   // Ids are recorded per full from address for cancelNotification, but posting below
		   // always uses 12345.
		   int id = 0;
	       if (notificationIds.containsKey(from))
	       {
	         id = ((Integer)notificationIds.get(from)).intValue();
	       }
	       else
	       {
	         nextNotificationId++;
	         id = nextNotificationId;
	         notificationIds.put(from, Integer.valueOf(id));
	       }
	       
	       // When the vibration setting is not 1, or no sound will play, the notification is only
	       // posted; otherwise the notify mode's vibration rules apply as well. Either way,
	       // posting requires the message setting to be 1.
	       if ((DubuMessengerApplication.defaultFolder != 1) || (!playSound))
	       {
	         if (DubuMessengerApplication.defaultFontSize == 1) {
	           notificationManager.notify(12345, notificationBuilder.getNotification());
	         }
	       }
	       else
	       {
	         // SYSTEM mode lets the notification's default vibration pattern play; ALWAYS mode
	         // vibrates the device directly for 400 ms after posting.
	         if ("SYSTEM".equals(settings.notifyMode)) {
	           notificationBuilder.setDefaults(android.app.Notification.DEFAULT_VIBRATE);
	         }
	   
	         if ("SYSTEM".equals(settings.notifyMode)) {
	           int soundSetting = DubuMessengerApplication.defaultNotification;
	         }
	   
	         if (DubuMessengerApplication.defaultFontSize == 1) {
	           notificationManager.notify(12345, notificationBuilder.getNotification());
	         }
	         if ("ALWAYS".equals(settings.notifyMode)) {
	           vibrator.vibrate(400L);
	         }	         
	       }
	   
	       //Show dialog and hand message over
	       if (DubuMessengerApplication.defaultFontSize == 1)
	       {
	         String subject = null;
	         if (pType == Message.Type.groupchat) {
	           subject = getString(R.string.groupchat_title) + ": " + userName;
	         }
	         
	         // With the screen on and no popup showing, the message is handed to the app through a
	         // MessageSendThread; otherwise the NotifyMessagePopup activity is started.
	         if ((((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn()) && (!NotifyMessagePopup.popupShowing))
	         {
	           ChatMessage msg = new ChatMessage(this, from, userName, subject, message);
	           MessageSendThread mst = new MessageSendThread(this, msg);
	           mst.start();
	         }
	         else
	         {
	           //Show pop up
	           Intent newDialog = new Intent(this, NotifyMessagePopup.class);
	           newDialog.putExtra("from", from);
	           newDialog.putExtra("userName", userName);
	           newDialog.putExtra("room", subject);
	           newDialog.putExtra("message", message);
	           newDialog.putExtra("foreground", BaseActivity.isAnyResumed());
	           // NEW_TASK is required to start an activity from a service context; MULTIPLE_TASK
	           // allows another popup task alongside an existing one.
	           newDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	           startActivity(newDialog);
	         }
	       }
	   
	       // Balances the acquire at the start of this block.
	       wakeLock.release();
	     }
		
	}

	/**
	 * Returns a display name for a JID. A blank sender gives null. Otherwise the result is the
	 * ChatNameStore name, else the user_personal_name of the last matching roster row if it is not
	 * blank, else the sender unchanged. Any exception yields null.
	 */
	public String resolveDisplayName(String aSender)
	{
		String resolvedName = aSender;
		try
		{
			if (StringUtils.isBlank(aSender))
	        {
			  return null;
	        }
			
			if (rosterCache == null)
	        {
	          rosterCache = new ChatNameStore(getApplicationContext());
	        }
		
		    String senderName = rosterCache.getName(aSender);
		    if (senderName == null)
		    { 		      	    
		      //Get the people info from the roster using the contentResolver
		      Cursor c = getContentResolver().query(RosterProvider.rosterUri,null,"jid=?",new String[] {aSender},null);
		      int nameIndex = c.getColumnIndex("user_personal_name");
		   
		      String lastResolvedSender = null;    
		      for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
		      {		    
		        lastResolvedSender = c.getString(nameIndex);
		      }
		      c.close();
		      
		      if (!StringUtils.isBlank(lastResolvedSender))
		      {
		          return lastResolvedSender;
		      } 
		    }
		    else 
		    {
		    	resolvedName = senderName;
		    }	    
		}
		catch (Exception exc)
		{
			resolvedName = null;
			exc.printStackTrace();
		}
			
		return resolvedName;
	}
	
	/**
	 * Copies the notification preferences into static fields of DubuMessengerApplication, where
	 * handleIncomingMessage reads them. "message" goes to defaultFontSize, "vibration" to
	 * defaultFolder, "sound" to defaultNotification and "exceptionPC" to defaultSyncMailBox. Each
	 * int defaults to 1, and the ringtone defaults to the system's default notification sound.
	 */
	public void loadSettings(){
        
        SharedPreferences dubuSettingGeneralNotification = this.getApplicationContext().getSharedPreferences("dubuSettingGeneralNotification", Context.MODE_PRIVATE);
         
                 int messageSetting = dubuSettingGeneralNotification.getInt("message", 1);
                 int vibrationSetting  = dubuSettingGeneralNotification.getInt("vibration", 1);
                 int soundSetting  = dubuSettingGeneralNotification.getInt("sound", 1);
                 int exceptionPcSetting  = dubuSettingGeneralNotification.getInt("exceptionPC", 1);
    
                 String currentNotificationSound = this.getResources().getString(R.string.setting_list_default_sound_select);
             
               String selectSound = dubuSettingGeneralNotification.getString("selectSound", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
                
               String nameSound = dubuSettingGeneralNotification.getString("nameSound", currentNotificationSound);
                 
               // Assign value
               DubuMessengerApplication.defaultFontSize = messageSetting;
               DubuMessengerApplication.defaultFolder = vibrationSetting;
               DubuMessengerApplication.defaultNotification = soundSetting;
               DubuMessengerApplication.defaultSyncMailBox = exceptionPcSetting;
               DubuMessengerApplication.ringtoneUri = selectSound;
               DubuMessengerApplication.defaultRingtoneName = nameSound;

     }
	
	protected void showToast(String toast)
	{
		Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
	}

		
	/**
	 * Removes the sender's entry from pendingByJid; an unknown sender is ignored.
	 */
	public void removePending(String from)
	{
		if (pendingByJid.containsKey(from))
		{
			pendingByJid.remove(from);
		}
	}
	
	protected void onConversationOpened(String from) {
	}

	
	protected void onConversationClosed(String from) {
	}
		
	/**
	 * Removes the shared status-bar entry (id 12345) for a sender that was given an id. Does
	 * nothing for a sender that was never given an id.
	 */
	public void cancelNotification(String from){
		if (notificationIds.containsKey(from))
	    {
	      notificationManager.cancel(12345);
	    }
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		 Log.i("SampleChat.Service", "called onBind()");
		 // Returning null means clients cannot bind to this service.
		 return null;
	}
	
	@Override
	public void onCreate() 
	{
		Log.i("SampleChat.Service", "called onCreate()");
		super.onCreate();
		
		// Settings, vibrator and wake lock are created here, before any message can be handled,
		// because handleIncomingMessage uses them.
		this.settings = DubuMessengerApplication.getDataManager(this);
	    this.vibrator = ((Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE));
	    PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
	    // A partial wake lock keeps the CPU running while the screen may stay off.
	    // The lock is reference-counted, so acquires and releases must pair.
	    this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SampleChat");
	    
		rosterCache = new ChatNameStore(getApplicationContext());
		mutedStore = new ChatSoundSettings(getApplicationContext());
		
		initServices();
		
		// Replaces the placeholder app name with the localized one that is used as the
		// notification title.
		appName = getString(R.string.app_name);
	}
	
	@Override
	public void onDestroy() 
	{
		Log.i("SampleChat.Service", "called onDestroy()");
		super.onDestroy();
	}
	
	@Override
	public void onRebind(Intent intent) 
	{
		Log.i("SampleChat.Service", "called onRebind()");
		super.onRebind(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.i("SampleChat.Service", "called onStartCommand()");
		// START_STICKY asks the system to recreate the service after it is killed, calling this
		// method again with a null intent.
		return START_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) 
	{
		Log.i("SampleChat.Service", "called onUnbind()");
		return super.onUnbind(intent);
	}
}
