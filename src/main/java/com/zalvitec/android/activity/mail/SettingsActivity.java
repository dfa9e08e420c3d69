/*
 * onCreate takes the account from the application, wires every clickable row to one
 * SettingsClickListener and tags the drop-down buttons. It then shows the stored settings and
 * notification options before starting the server fetch. Shown values come through
 * refreshSettings, which prefers the store, falls back to the application's copy, and pushes what
 * it reads back to the application. Each mail setting change is written to the store and then
 * announced through SettingsChangeListener, which onRestart also fires. Notification options skip
 * that store: they are flipped in their own preferences file and copied into static fields of
 * DubuMessengerApplication.
 */
package com.zalvitec.android.activity.mail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.BaseParamInfo;
import com.zalvitec.android.bizbean.mail.MailSettingsInfo;
import com.zalvitec.android.bizbean.mail.SettingResultInfo;
import com.zalvitec.android.bizbean.mail.SignatureResultInfo;
import com.zalvitec.android.common.task.SettingsClickListener;
import com.zalvitec.android.common.task.SettingsLoadTask;
import com.zalvitec.android.control.SettingsChangeListener;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.service.impl.mail.MailSettingsService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen of the mail and the messenger: accounts, default folder, folders, signature,
 * sync, font size, the chat notifications and the cache. The mail settings are kept per account in
 * the settings store (and in "myPref"); the chat notification options in the
 * "dubuSettingGeneralNotification" preferences that the messenger service reads. On opening, the
 * used storage and the signature list are fetched from the server (mobileSetting.html).
 */
public class SettingsActivity extends BaseActivity {

	/** Request code of FontSizeActivity. */
	static final int REQUEST_FONT_SIZE = 3;
	/** Request code of MailBoxDefaultActivity. */
	static final int REQUEST_DEFAULT_FOLDER = 4;

	/** Tags of the three drop-down rows, given to showDropDown. */
	static final int DROP_DOWN_SIGNATURE = 0;
	static final int DROP_DOWN_SYNC = 1;
	static final int DROP_DOWN_FONT_SIZE = 2;

	/** Chat notification options by toggleOption index (1 to 5), as their preference keys. */
	private static final String[] NOTIFICATION_KEYS = { null, "message", "vibration", "sound",
			"exceptionPC", "selectSound" };
	/**
	 * Preferences file of the notification options; every read here treats a missing option as 1
	 * (on).
	 */
	private static final String NOTIFICATION_PREFS = "dubuSettingGeneralNotification";

	/** The store of the mail settings and signatures. */
	MailSettingsService mailDatabase;
	/** The account whose settings are shown. */
	AccountInfo account;
	/**
	 * The shown account's settings, from the store or else from the application's copy. It stays
	 * null until one of them exists, so most methods check it first.
	 */
	MailSettingsInfo settings;
	/** The signatures that can be chosen, as last stored or fetched. */
	List<SignatureResultInfo> signatures = new ArrayList<SignatureResultInfo>();
	private SettingsClickListener clickListener;
	/**
	 * Its onSettingsChanged is called after each stored change and from onRestart.
	 */
	private SettingsChangeListener settingsListener;

	public static void launch(Context context) {
		context.startActivity(new Intent(context, SettingsActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_setting);

		// The account may be null. loadFromServer then fetches nothing, and the signature and
		// setting writes are skipped.
		account = ((DubuApplication) getApplication()).getAccount();
		mailDatabase = new MailSettingsService(this, fallbackName, dbName);
		settingsListener = new SettingsCallback(this);
		clickListener = new SettingsClickListener(this);

		int[] clickableIds = { R.id.mail_setting_prev_btn, R.id.menu_login_info,
				R.id.mail_setting_add_accounts_btn, R.id.menu_general_default_folder,
				R.id.menu_general_edit_folder, R.id.drop_down_signature_btn,
				R.id.drop_down_sync_btn, R.id.drop_down_fontsie_btn,
				R.id.menu_general_notification, R.id.menu_general_preview,
				R.id.menu_general_notification_sound,
				R.id.menu_general_notification_except_pc,
				R.id.menu_general_notification_sound_select_string, R.id.menu_cache_0,
				R.id.menu_information_version };
		// Rows missing from the layout are skipped rather than causing a crash.
		for (int id : clickableIds) {
			View view = findViewById(id);
			if (view != null) {
				view.setOnClickListener(clickListener);
			}
		}
		// SettingsClickListener reads these tags as the drop-down to open.
		findViewById(R.id.drop_down_signature_btn).setTag(Integer.valueOf(DROP_DOWN_SIGNATURE));
		findViewById(R.id.drop_down_sync_btn).setTag(Integer.valueOf(DROP_DOWN_SYNC));
		findViewById(R.id.drop_down_fontsie_btn).setTag(Integer.valueOf(DROP_DOWN_FONT_SIZE));

		// Stored values are shown at once, before the asynchronous fetch started by loadFromServer
		// can answer.
		reloadSettings();
		showNotificationOptions();
		loadFromServer();
	}

	/**
	 * Back from another settings screen (default folder, folders, font size): its change is in
	 * the store, so the screen reloads.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		settingsListener.onSettingsChanged();
	}

	/**
	 * Fetches the used storage and the signature list; onSettingsLoaded applies them.
	 */
	private void loadFromServer() {
		if (account == null) {
			return;
		}
		BaseParamInfo params = new BaseParamInfo();
		params.setAction("getSettings");
		params.setUserName(account.getUserName());
		params.setSessionId(account.getSessionId());
		params.setAccountId(account.getAccountId());
		params.setDomainId(account.getDomainId());
		// The task casts its parameters to BaseParamInfo[], so the array is passed as it is.
		new SettingsLoadTask(this).executeCompat((Object[]) new BaseParamInfo[] { params });
	}

	public void onSettingsLoaded(SettingResultInfo info) {
		// The current signature id (0 when no settings are loaded) goes along with the server
		// answer. SettingsSaveTask is run directly, on the calling thread.
		int signatureId = settings != null ? settings.getSignature() : 0;
		new SettingsSaveTask(this, info, signatureId).run();
	}

	/**
	 * Reads the signatures and the settings again from the store and shows them.
	 */
	public void reloadSettings() {
		if (account != null) {
			List stored = mailDatabase.getSignatures(account);
			// Stored signatures replace the list only when there is at least one, so an empty
			// store keeps the list fetched earlier.
			if (stored != null && stored.size() > 0) {
				showSignatures(stored);
			}
		}
		// Runs even without an account, so the settings part of the screen still refreshes.
		refreshSettings();
	}

	/**
	 * Reads the account's settings from the store, hands them to the application and shows them.
	 */
	public void refreshSettings() {
		MailSettingsInfo stored = mailDatabase.getMailSettings(account);
		// Precedence: stored settings win and are handed to the application. With none stored,
		// settings already shown stay; the application's copy is used only when nothing was shown
		// yet.
		if (stored != null) {
			settings = stored;
			((DubuApplication) getApplication()).setMailSettings(stored);
		} else if (settings == null) {
			settings = ((DubuApplication) getApplication()).getMailSettings();
		}
		if (settings == null) {
			return;
		}
		// For example, 1536000 bytes shows as about 1.5 MB, formatted by the platform.
		setText(R.id.setting_used_storage_txt,
				Formatter.formatFileSize(this, settings.getUsedStorage()));
		setText(R.id.setting_font_size_txt, getString(getFontSizeLabel(settings.getFontSize())));
		String[] syncNames = getResources().getStringArray(R.array.setting_sync_mail_box_names);
		int sync = syncIndex(settings.getSyncMailBox());
		// An interval not among the choices shows as its raw number; for example, 7 minutes with
		// no 7 among the choices shows "7".
		setText(R.id.setting_sync_txt, sync >= 0 ? syncNames[sync] : String.valueOf(settings.getSyncMailBox()));
		// An id not in the list makes findSignature return null, which shows the no-signature
		// label.
		setText(R.id.setting_signature_txt, getSignatureName(findSignature(settings.getSignature())));
		setText(R.id.setting_cache_size_txt,
				Formatter.formatFileSize(this, getCacheSize()));
	}

	/**
	 * Skips a missing view, so the same code serves layouts that lack one.
	 */
	private void setText(int viewId, String text) {
		TextView view = (TextView) findViewById(viewId);
		if (view != null) {
			view.setText(text);
		}
	}

	/**
	 * 0 is small and 1 is normal; every other value, negatives included, shows large.
	 */
	private static int getFontSizeLabel(int fontSize) {
		if (fontSize == 0) {
			return R.string.setting_font_size_small;
		} else if (fontSize == 1) {
			return R.string.setting_font_size_normal;
		}
		return R.string.setting_font_size_large;
	}

	private SignatureResultInfo findSignature(int signatureId) {
		for (SignatureResultInfo sign : signatures) {
			// Entries with a null id never match.
			if (sign.getSignatureId() != null && sign.getSignatureId().intValue() == signatureId) {
				return sign;
			}
		}
		return null;
	}

	private String getSignatureName(SignatureResultInfo sign) {
		// Label order: the none label for null, then the name when non-empty, else the id as text,
		// for example "12".
		if (sign == null) {
			return getString(R.string.setting_signature_none);
		}
		if (sign.getSignatureName() != null && sign.getSignatureName().length() > 0) {
			return sign.getSignatureName();
		}
		return String.valueOf(sign.getSignatureId());
	}

	/**
	 * The signatures to choose from.
	 */
	public void showSignatures(List signList) {
		// A fresh list, so the caller's list is never changed, and a null list clears the choices.
		signatures = new ArrayList<SignatureResultInfo>();
		if (signList != null) {
			signatures.addAll(signList);
		}
		if (settings != null) {
			setText(R.id.setting_signature_txt,
					getSignatureName(findSignature(settings.getSignature())));
		}
	}

	/**
	 * Makes sign (null for none) the signature of new mails and stores it; with reload the screen
	 * is told the settings changed.
	 */
	public void selectSignature(SignatureResultInfo sign, boolean reload) {
		// Choosing none, or an entry without an id, stores 0 and empty content.
		int signatureId = sign != null && sign.getSignatureId() != null
				? sign.getSignatureId().intValue() : 0;
		String content = sign != null && sign.getSignatureContent() != null
				? sign.getSignatureContent() : "";
		// The in-memory settings change only when loaded; the store write below does not depend on
		// them.
		if (settings != null) {
			settings.setSignature(signatureId);
			settings.setDefaultSignatureContent(content);
		}
		if (account != null) {
			mailDatabase.saveSetting(account.getUserName(), "signature",
					Integer.valueOf(signatureId));
			mailDatabase.saveSetting(account.getUserName(), "signature_content", content);
		}
		if (reload) {
			settingsListener.onSettingsChanged();
		}
	}

	/**
	 * Opens the drop-down of a setting: DROP_DOWN_SIGNATURE, DROP_DOWN_SYNC or
	 * DROP_DOWN_FONT_SIZE (the font size screen).
	 */
	public void showDropDown(int index) {
		// Font size opens its own screen with the current size (1 when nothing is loaded); the
		// choice comes back in onActivityResult.
		if (index == DROP_DOWN_FONT_SIZE) {
			Intent intent = new Intent(this, FontSizeActivity.class);
			intent.putExtra("font_size", settings != null ? settings.getFontSize() : 1);
			startActivityForResult(intent, REQUEST_FONT_SIZE);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (index == DROP_DOWN_SIGNATURE) {
			// The copy fixes which entry each row means. The click handler indexes the same list
			// the names were built from, even if showSignatures replaces the field while the
			// dialog is open.
			final List<SignatureResultInfo> choices = new ArrayList<SignatureResultInfo>(signatures);
			// Row 0 is the no-signature entry, so entry i sits at row i + 1. For example, with
			// signature ids 5 and 9 and setting 9, the rows are none, 5, 9, and row 2 is checked.
			String[] names = new String[choices.size() + 1];
			names[0] = getSignatureName(null);
			int checked = 0;
			for (int i = 0; i < choices.size(); i++) {
				names[i + 1] = getSignatureName(choices.get(i));
				if (settings != null && choices.get(i).getSignatureId() != null
						&& choices.get(i).getSignatureId().intValue() == settings.getSignature()) {
					checked = i + 1;
				}
			}
			builder.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Row 0 maps back to null (no signature); any other row maps to choices[which
					// - 1].
					selectSignature(which == 0 ? null : choices.get(which - 1), true);
				}
			});
		} else if (index == DROP_DOWN_SYNC) {
			String[] names = getResources().getStringArray(R.array.setting_sync_mail_box_names);
			// An interval not among the choices gives -1, which leaves no row checked.
			int checked = settings != null ? syncIndex(settings.getSyncMailBox()) : 0;
			builder.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The row index picks the minutes from the parallel array, so the names array
					// and the minutes array must have the same order and length.
					saveSetting("sync_mail_box", getResources().getIntArray(R.array.setting_sync_mail_box_minutes)[which]);
				}
			});
		} else {
			// Any other tag opens nothing.
			return;
		}
		builder.show();
	}

	/** The place of the sync interval (minutes) among the choices, or -1. */
	private int syncIndex(int minutes) {
		// For example, choices 15, 30, 60 with minutes 30 give 1, and 45 gives -1.
		int[] choices = getResources().getIntArray(R.array.setting_sync_mail_box_minutes);
		for (int i = 0; i < choices.length; i++) {
			if (choices[i] == minutes) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Stores one mail setting of the account (in the store and in "myPref") and reloads.
	 */
	private void saveSetting(String key, int value) {
		// Without an account nothing is stored, but the reload still runs.
		if (account != null) {
			mailDatabase.saveSetting(account.getUserName(), key, Integer.valueOf(value));
		}
		settingsListener.onSettingsChanged();
	}

	/**
	 * Switches chat notification option index (1 message, 2 vibration, 3 sound, 4 not while
	 * signed in on a PC), shown by the check box in view viewId; option 5 opens the ringtone
	 * picker with requestCode.
	 */
	public void toggleOption(int requestCode, int viewId, int index) {
		// Index 0 and anything past 5 are ignored; slot 0 of the keys is null.
		if (index < 1 || index >= NOTIFICATION_KEYS.length) {
			return;
		}
		SharedPreferences prefs = getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE);
		// Option 5 does not toggle anything: it opens a picker, and the chosen sound is stored
		// later in onActivityResult.
		if (index == 5) {
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			// Preselects the current sound in the picker.
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
					Uri.parse(DubuMessengerApplication.ringtoneUri));
			try {
				// Caught so that a device without a ringtone picker only logs the failure.
				startActivityForResult(intent, requestCode);
			} catch (Exception e) {
				Log.e("Dubu Mail Settings", "", e);
			}
			return;
		}
		// Options are stored as 1 (on) or 0 (off), and a missing key counts as on, so the first
		// toggle writes 0.
		int value = prefs.getInt(NOTIFICATION_KEYS[index], 1) == 1 ? 0 : 1;
		// commit writes synchronously, so the file holds the new value before the static fields
		// are refreshed from it.
		prefs.edit().putInt(NOTIFICATION_KEYS[index], value).commit();
		applyNotificationOptions(prefs);
		showOption(viewId, value == 1);
	}

	/**
	 * Hands the chat notification options to the fields the messenger reads them from.
	 */
	private void applyNotificationOptions(SharedPreferences prefs) {
		// Missing keys give 1. The two ringtone fields keep their current value when nothing is
		// stored.
		DubuMessengerApplication.defaultFontSize = prefs.getInt("message", 1);
		DubuMessengerApplication.defaultFolder = prefs.getInt("vibration", 1);
		DubuMessengerApplication.defaultNotification = prefs.getInt("sound", 1);
		DubuMessengerApplication.defaultSyncMailBox = prefs.getInt("exceptionPC", 1);
		DubuMessengerApplication.ringtoneUri = prefs.getString("selectSound",
				DubuMessengerApplication.ringtoneUri);
		DubuMessengerApplication.defaultRingtoneName = prefs.getString("nameSound",
				DubuMessengerApplication.defaultRingtoneName);
	}

	private void showNotificationOptions() {
		SharedPreferences prefs = getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE);
		// Each check box shows on unless its option was stored as something other than 1.
		showOption(R.id.menu_general_notification, prefs.getInt("message", 1) == 1);
		showOption(R.id.menu_general_preview, prefs.getInt("vibration", 1) == 1);
		showOption(R.id.menu_general_notification_sound, prefs.getInt("sound", 1) == 1);
		showOption(R.id.menu_general_notification_except_pc, prefs.getInt("exceptionPC", 1) == 1);
		// The label is the picked ringtone's title, or the default label before any pick.
		setText(R.id.setting_sound_name_txt, prefs.getString("nameSound",
				getString(R.string.setting_list_default_sound_select)));
	}

	private void showOption(int viewId, boolean on) {
		View row = findViewById(viewId);
		if (row != null) {
			// Only a check box with this id inside the row is updated; a row without one is left
			// alone.
			CheckBox check = (CheckBox) row.findViewById(R.id.setting_option_check);
			if (check != null) {
				check.setChecked(on);
			}
		}
	}

	/**
	 * Opens the folder list to choose the folder the mail screen starts in.
	 */
	public void selectDefaultFolder() {
		startActivityForResult(new Intent(this, MailBoxDefaultActivity.class),
				REQUEST_DEFAULT_FOLDER);
	}

	/**
	 * Deletes the downloaded attachment copies and the application's cache.
	 */
	public void clearCache() {
		// The attachment folder beside the databases and the cache directory are emptied but kept,
		// and the size label is then recomputed from whatever remains.
		deleteContents(getDatabasePath(dbName + "_att"));
		deleteContents(getCacheDir());
		setText(R.id.setting_cache_size_txt, Formatter.formatFileSize(this, getCacheSize()));
		Toast.makeText(this, R.string.setting_cache_cleared, Toast.LENGTH_SHORT).show();
	}

	private long getCacheSize() {
		return sizeOf(getDatabasePath(dbName + "_att")) + sizeOf(getCacheDir());
	}

	/**
	 * Recursive byte total: a file counts its length, a folder the sum of its contents, and a
	 * missing path 0. For example, a folder holding files of 100 and 250 bytes gives 350.
	 */
	private static long sizeOf(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += sizeOf(child);
			}
		}
		return size;
	}

	/**
	 * Depth-first: each subfolder is emptied before its own delete, since File.delete fails on a
	 * non-empty folder. The folder passed in is itself kept.
	 */
	private static void deleteContents(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteContents(child);
				child.delete();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled screen, or a result without data, changes nothing.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		// The font size screen answers through its extra (1 when absent). The default folder
		// screen's result needs nothing here, since onRestart reloads from the store.
		if (requestCode == REQUEST_FONT_SIZE) {
			saveSetting("font_size", data.getIntExtra("font_size", 1));
		} else if (requestCode != REQUEST_DEFAULT_FOLDER) {
			// The ringtone picker of the sound option.
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				// The URI text is the fallback name when no ringtone title can be read.
				String name = uri.toString();
				Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
				if (ringtone != null) {
					name = ringtone.getTitle(this);
				}
				SharedPreferences prefs = getSharedPreferences(NOTIFICATION_PREFS,
						Context.MODE_PRIVATE);
				// Both the URI and the title are saved, so the label survives a restart; the
				// static fields are then refreshed from the file.
				prefs.edit().putString("selectSound", uri.toString())
						.putString("nameSound", name).commit();
				applyNotificationOptions(prefs);
				setText(R.id.setting_sound_name_txt, name);
			}
		}
	}
}
