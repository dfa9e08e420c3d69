/*
 * Routes clicks on the top menu, the right side of the menu bar and popup menu items to the
 * BaseActivity given at construction.
 */
package com.zalvitec.android.common;

import android.view.View;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.activity.mail.MailManagerActivity;
import com.zalvitec.android.messenger.R;

public class MenuClickListener implements View.OnClickListener {
	private BaseActivity activity;

	public MenuClickListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.top_menu_ctn:
				// The top menu toggles the side menu only in the mail manager; other activities
				// ignore this click.
				if (this.activity instanceof MailManagerActivity) {
					this.activity.openCloseMenu();
				}
				break;
			case R.id.menubar_right_layout:
				this.activity.togglePopupMenu();
				break;
			case R.id.popup_menubar_item:
				// Each popup item carries its menu id as a tag whose text must parse as an int, or
				// parseInt throws NumberFormatException.
				int menuId = Integer.parseInt(v.getTag().toString());

				this.activity.openMenuApp(menuId);
		}
	}
}
