/*
 * Company tab: one fragment, created when the class loads, is reused for every request. Its
 * constructor fixes three comparators in order: reversed group type, then depth, then name.
 * onCreateView inflates the shared contact list layout and stores the main list, the search list
 * and the loading view in the inherited fields, then sets contactType 1.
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

import com.zalvitec.android.activity.mail.ReverseComparator;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.messenger.R;

import java.util.ArrayList;
import java.util.List;

public class CompanyView extends ABTabView {
	/**
	 * getInstance ignores its context and always returns this object, so its state lasts from one
	 * activity instance to the next.
	 */
	private static CompanyView instance = new CompanyView();
	final List comparators;
	private boolean viewCreated = false;
	
	public CompanyView(){
		super();
		// The list order is the priority order: reversed group type first, then depth, then name.
		comparators = new ArrayList(3);
		GroupTypeComparator typeComparator = new GroupTypeComparator();
		comparators.add(new ReverseComparator(typeComparator));
		comparators.add(new GroupDeepComparator());
		comparators.add(new GroupNameComparator());
	}
	
	public static Fragment getInstance(Context context){
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.mail_contact_list, null);
			this.mainListView = (ListView) mainView.findViewById(R.id.contact_list);
			this.searchListView = (ListView) mainView.findViewById(R.id.contact_search_list);
			this.loadingLayout = (LinearLayout) mainView.findViewById(R.id.loading_layout);
			
			// Contact type 1 marks this tab; the personal tab uses 0.
			this.contactType = 1;
			this.viewCreated = true;
			return mainView;
		} catch (Exception e) {
			Log.e("Example Mail Contact", "", e);
			throw new AppException("onCreateView", e);
		} // try-catch
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
