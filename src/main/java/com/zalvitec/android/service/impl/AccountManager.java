/*
 * Keeps the current mail provider and user name and copies every change into one database store
 * shared by all instances. Only the first constructor call creates that store; later instances
 * reuse it and push their user name into it. login compares the requested provider and user with
 * the recorded ones and restarts the store (onStop, then onStart) when either differs, then
 * records both.
 */
package com.zalvitec.android.service.impl;

import android.content.Context;
import android.util.Log;

import com.zalvitec.android.mail.service.MessageServiceListener;
import com.zalvitec.android.dao.impl.DatabaseStoreImpl;
import com.zalvitec.android.failure.MailFailure;

public class AccountManager{
	protected String userName = null;
	protected String provider = null;
	private Context context = null;
	/**
	 * Static, so every AccountManager works on the same store, built with the first constructor's
	 * arguments.
	 */
	private static DatabaseStoreImpl store = null;
	
	public AccountManager(Context context, String provider, String userName)
	{
		if(store == null){
		  store = new DatabaseStoreImpl(context, provider, userName);
		}
		this.context = context;
		this.provider = provider;
		this.setUserName(userName);
	}
	
	private void clearStore(){
		if(store != null){
			store.onStop();
		}
	}
	
	/**
	 * A MailFailure from onStart is only logged, so login goes on and records the new provider and
	 * user anyway.
	 */
	private void loadStore(Context context){
		setContext(context);
		try {
			store.onStart();
		} catch (MailFailure e) {
			Log.e("", e.getMessage());
		}
	}
	
	private void switchProvider(String provider) {
		Log.d("log", "Change provider");
		this.setProvider(provider);
	}

	private void switchUser(String userName) {
		Log.d("log", "Change User");
		this.setUserName(userName);
	}
	
	public void setContext(Context context) {
		this.context = context;
		if(store != null){
		  store.bindContext(context);
		}
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
		if(store != null){
		  store.setUserName(userName);
		}
	}

	public void setProvider(String provider) {
		this.provider = provider;
		if(store != null){
		  store.setProvider(provider);
		}
	}

	/**
	 * A null user name only starts the store, without stopping it first, and leaves the recorded
	 * provider and user unchanged.
	 */
	public void login(String provider, String userName) {
		if(userName == null){
			//load database and list forlder
			loadStore(context);
			return;
		}
		
		// With nothing recorded yet, the store is restarted whatever the requested values are.
		if(this.provider == null || this.userName == null){
		  clearStore();
		  loadStore(context);
		}else{
		  if(!this.provider.equals(provider)) {
				switchProvider(provider);
				clearStore();
				loadStore(context);
		  }
	
		  // If both provider and user changed, the store is stopped and started twice, once per
		  // branch.
		  if (!this.userName.equals(userName)) {
			switchUser(userName);
			clearStore();
			loadStore(context);
		  }

		  
		}
		
		//update after user login
		this.setProvider(provider);
		this.setUserName(userName);
	}
}
