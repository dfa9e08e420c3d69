/*
 * Personal tab: one fragment, created when the class loads, is reused for every request. Its
 * constructor sets two comparators, reversed group type order and then position. onCreateView
 * inflates the shared contact list layout, fills the inherited list and loading fields, and sets
 * contactType 0.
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

public class PersonalView extends ABTabView {
	/**
	 * getInstance returns this single object whatever context it is given, so its fields outlive
	 * any one activity.
	 */
	private static PersonalView instance = new PersonalView();
	private boolean viewCreated = false;
	/**
	 * Two comparators in a fixed order: reversed group type order, then position. comparators is
	 * final, so it must be assigned here.
	 */
	public PersonalView(){
		super();
		comparators = new ArrayList(2);
		GroupTypeOrderComparator typeComparator = new GroupTypeOrderComparator();
		comparators.add(new ReverseComparator(typeComparator));
		comparators.add(new GroupPositionComparator());
	} // PersonalView
	
	
	public static Fragment getInstance(Context context){
		return instance;
	}

    // The comparators of this tab.
	final List comparators;
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.mail_contact_list, null);
			this.mainListView = (ListView) mainView.findViewById(R.id.contact_list);
			this.searchListView = (ListView) mainView.findViewById(R.id.contact_search_list);
			this.loadingLayout = (LinearLayout) mainView.findViewById(R.id.loading_layout);
			// Contact type 0 marks this tab; the company tab uses 1.
			this.contactType = 0;
			this.viewCreated = true;

	        return mainView;
		} catch (Exception e) {
			Log.e("Example Mail Contact", "", e);
			throw new AppException("onCreateView", e);
		} // try-catch
	}
}
