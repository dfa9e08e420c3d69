/*
 * Sorts login-info rows by the e-mail text each one shows, ignoring case. compare casts both
 * arguments to LinearLayout, and compareByMail reads the login_info_mail TextView inside each row.
 */
package com.zalvitec.android.activity.mail;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvitec.android.messenger.R;

import java.util.Comparator;

class LoginInfoComparator implements Comparator
{
	final LoginInformationActivity activity;

	LoginInfoComparator(LoginInformationActivity loginInfo)
	{
		activity = loginInfo;
	}

	/**
	 * Compares the two rows' mail texts case-insensitively, so "b@x" and "B@x" give 0. Each row
	 * must contain a login_info_mail TextView, or the null result of findViewById fails on
	 * getText.
	 */
	public int compareByMail(LinearLayout view1, LinearLayout view2)
	{
		TextView tv1 = (TextView) view1.findViewById(R.id.login_info_mail);
		TextView tv2 = (TextView) view2.findViewById(R.id.login_info_mail);

		String name1 = tv1.getText().toString();
		String name2 = tv2.getText().toString();

		return name1.compareToIgnoreCase(name2);
	}

	@Override
	public int compare(Object obj1, Object obj2)
	{
		// The raw Comparator accepts any Object, so anything that is not a LinearLayout throws
		// ClassCastException here.
		LinearLayout view1 = (LinearLayout) obj1;
		LinearLayout view2 = (LinearLayout) obj2;

		return compareByMail(view1, view2);
	}

}
