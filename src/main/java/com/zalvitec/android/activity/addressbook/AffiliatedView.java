/*
 * Fragment for one contacts tab. onCreateView inflates the shared contact list layout and puts its
 * main list, search list and loading row into the fields inherited from ABTabView. It then sets
 * contactType 3 and marks the view created. A failure is logged and rethrown as AppException, so
 * the caller never gets a half-built view.
 */
package com.zalvitec.android.activity.addressbook;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.messenger.R;

/**
 * Affiliated tab page. Its contactType 3 matches the countContacts(3) check that makes this tab
 * visible.
 */
public class AffiliatedView extends ABTabView {
	/**
	 * One instance per process, created at class load; getInstance ignores its context and always
	 * returns it.
	 */
	private static AffiliatedView instance = new AffiliatedView();
	/**
	 * Only set after every view lookup has succeeded. Nothing shown here clears it, so on the
	 * shared instance it stays true after the first creation.
	 */
	private boolean viewCreated = false;
	
	public static Fragment getInstance(Context context){
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			// Inflated without a parent, so the container argument is never used and the root gets
			// no layout params from it.
			ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.mail_contact_list, null);
			this.mainListView = (ListView) mainView.findViewById(R.id.contact_list);
			this.searchListView = (ListView) mainView.findViewById(R.id.contact_search_list);
			this.loadingLayout = (LinearLayout) mainView.findViewById(R.id.loading_layout);
			
			this.contactType = 3;
			this.viewCreated = true;
			return mainView;
		} catch (Exception e) {
			Log.e("Example Mail Contact", "", e);
			throw new AppException("onCreateView", e);
		} // try-catch
	}

	
}
