/*
 * Handles clicks across several settings screens that share this listener, dispatching by view id
 * to the activity it was built with. Each case casts to the screen that owns that view:
 * LoginInformationActivity, SettingsActivity, FontSizeActivity or AddAccountActivity. Only two
 * cases check the type first, so the listener must be attached to views of the matching screen.
 * Some rows start other screens instead; the login-info and version rows both open
 * LoginInformationActivity, with cmd 1 or 2.
 */
package com.zalvitec.android.common.task;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvitec.android.activity.mail.AddAccountActivity;
import com.zalvitec.android.activity.mail.FontSizeActivity;
import com.zalvitec.android.activity.mail.LoginInformationActivity;
import com.zalvitec.android.activity.mail.MailBoxEditActivity;
import com.zalvitec.android.activity.mail.SettingsActivity;
import com.zalvitec.android.messenger.R;

public class SettingsClickListener implements View.OnClickListener {
	private Activity activity;
	public SettingsClickListener(Activity activity){
		this.activity = activity;
	}
	
	/**
	 * The index goes into the cmd extra, which LoginInformationActivity reads.
	 */
	private void openLoginInformation(int indexSelected) {
		Intent intent = new Intent(activity, LoginInformationActivity.class);
        intent.putExtra("cmd", indexSelected);
        activity.startActivity(intent);
	}
	
	@Override
	public void onClick(View clickedView) {
		int id = clickedView.getId();
		switch (id) {
		case R.id.login_info_logout:
			// The logout button sits two levels below its account row, and that grandparent is
			// passed as the row, so this nesting must stay in the layout.
			LinearLayout accountItem = (LinearLayout)clickedView.getParent().getParent();
			((LoginInformationActivity)activity).onAccountLogoutClicked(accountItem);
			break;
		case R.id.add_account_prev_btn:
		case R.id.mail_font_size_prev_btn:
		case R.id.login_information_prev_btn:
		case R.id.mail_setting_prev_btn:
			// All four back buttons behave the same on whichever screen owns them.
			activity.onBackPressed();
			break;
		case R.id.account_container:
			if (activity instanceof LoginInformationActivity) {
				((LoginInformationActivity)activity).onAccountClicked((LinearLayout)clickedView);
			}
			break;
		case R.id.menu_cache_0:
			((SettingsActivity)activity).clearCache();
			break;
		case R.id.menu_general_default_folder:
			((SettingsActivity)activity).selectDefaultFolder();
			break;
		case R.id.menu_font_size_small:
		case R.id.menu_font_size_usually:
		case R.id.menu_font_size_largely:
			((FontSizeActivity)activity).selectFontSize(id);
			break;
		case R.id.add_account_save_btn:
			if (activity instanceof AddAccountActivity) {
				((AddAccountActivity)activity).performLogin();
			}
			break;
		case R.id.mail_setting_add_accounts_btn:
			Intent intent = new Intent(activity, AddAccountActivity.class);
			activity.startActivity(intent);
			// The current screen finishes after starting AddAccountActivity, so pressing back
			// there does not return to it.
			activity.finish();
			break;
		case R.id.menu_general_edit_folder:
			Intent editFolderIntent = new Intent(activity, MailBoxEditActivity.class);
			activity.startActivity(editFolderIntent);
			break;
		case R.id.menu_general_notification_except_pc:
			((SettingsActivity)activity).toggleOption(18,clickedView.getId(),4);
			break;
		case R.id.menu_general_notification:
			((SettingsActivity)activity).toggleOption(6,clickedView.getId(),1);
			break;
		case R.id.menu_general_preview:
			((SettingsActivity)activity).toggleOption(1,clickedView.getId(),2);
			break;
		case R.id.menu_general_notification_sound_select_string:
			((SettingsActivity)activity).toggleOption(24,clickedView.getId(),5);
			break;
		case R.id.menu_general_notification_sound:
			((SettingsActivity)activity).toggleOption(12,clickedView.getId(),3);
			break;
		case R.id.drop_down_signature_btn:
		case R.id.drop_down_sync_btn:
		case R.id.drop_down_fontsie_btn:
			// The view's tag must be an Integer: a missing tag throws on unboxing, and any other
			// type throws on the cast.
			int dropDownIndex = (Integer) clickedView.getTag();
			((SettingsActivity)activity).showDropDown(dropDownIndex);
			break;
		case R.id.button_logout:
			((LoginInformationActivity)activity).handleLogoutButton();
			break;
		case R.id.menu_information_version:
			openLoginInformation(2);
			break;
		case R.id.menu_login_info:
			openLoginInformation(1);
			break;
		default:
			break;
		}
	}

}
