/*
 * Worker loop of DubuSyncMailService. While the service's syncIntervalMillis is positive, it
 * sleeps for that interval, rebuilds the account and the default folder from "myPref", and runs
 * one folder sync and one message-list sync on this thread. The loop ends when the interval is 0,
 * when the network is unavailable, or when TimelySyncMailService is not running; in the last case
 * it first stops TimelySyncMailClient. An ended thread cannot restart, so scheduleSync builds a
 * new one. The two stores and two tasks are created on the first pass and reused.
 */
package com.zalvitec.android.service.impl.mail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.mail.MailListController;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.common.task.TimelySyncMailClient;
import com.zalvitec.android.folder.FolderManager;
import com.zalvitec.android.service.impl.TimelySyncMailService;
import com.zalvitec.android.utils.NetworkUtils;

/**
 * Background thread that synchronizes the mail folders and messages
 * at the interval set by the owning service.
 */
class SyncThread extends Thread {
	MailListService store = null;
	MailFolderHelper folderStore = null;
    FolderSyncTask folderSync = null;
    LoadMoreTask detailSync = null;

    final DubuSyncMailService service;

    public SyncThread(DubuSyncMailService service) {
        this.service = service;
        this.setName("Synchronize Mail in service");
    }

    @Override
    public void run() {
        // The interval is read again on each pass, so a change from scheduleSync takes effect
        // after the current sleep.
        while (this.service.syncIntervalMillis > 0) {
            try {
                // An interrupt is swallowed, and the pass runs right away.
                Thread.sleep(this.service.syncIntervalMillis);
            } catch (Exception e1) {
            }

            try {
            	Application app = this.service.getApplication();
            	// get session from preferences
                SharedPreferences myPrefs = app.getSharedPreferences("myPref", Context.MODE_PRIVATE);
                String sessionId = myPrefs.getString("sessionId", null);
                int accountId = myPrefs.getInt("accountId", 0);
                int domainId = myPrefs.getInt("domainId",0);
                String accountName = myPrefs.getString("login_account", null);
                String fullName = myPrefs.getString("fullName", null);
                int timeSync = myPrefs.getInt("sync_mail_box", 0);
                
                // 0 means no default folder is configured.
                long folderId = myPrefs.getLong("default_folder", 0);
                
                // The rebuilt account carries the session id but no password.
                AccountInfo account = new AccountInfo();
				account.setAccountId(accountId);
				account.setDomainId(domainId);
				account.setUserName(accountName);
				account.setSessionId(sessionId);
				account.setFullName(fullName);
				FolderInfo selectedFolder = null;
				if (folderId != 0) {
					selectedFolder = new FolderInfo();
					selectedFolder.setId(folderId);
				}
				
				Context context = app.getApplicationContext();
				// Returning ends run, and this thread terminates.
				if (!NetworkUtils.isNetworkAvailable(context)) return;
				// The application context is cast to DubuApplication to check whether the service
				// is running.
				if (!((DubuApplication) context).isServiceRunning(TimelySyncMailService.class.getName())) {
					TimelySyncMailClient.stop(context);
					return;
				}
				
	            if (store == null) {
	                store = new MailListService(context, null, "zalvitec.db");
	                
	            }
	            
	            if (folderStore == null) {
	            	folderStore = new MailFolderHelper(context,null, "zalvitec.db");
	            }
	            FolderManager folderManager = FolderManager
						.getInstance(context);
				FolderInfo currentFolder = folderManager
						.getCurrentFolder();
				// The app's current folder is switched to the configured default, if one is set, when
				// the two differ.
				if (selectedFolder != null && (currentFolder == null || !currentFolder.equalsId(selectedFolder))) {
					// If the stored folder is not found, currentFolder becomes null and this pass
					// syncs nothing.
					currentFolder = folderStore.getFolderById(selectedFolder.getId(), account);
					folderManager.setCurrentFolder(currentFolder);
				}
				if (currentFolder != null) {
					if (this.folderSync == null) {
						folderSync = new FolderSyncTask(context, false);
					}
					if (folderSync != null) {
						folderSync.setAccount(account);
						folderSync.setDatabase(folderStore);
						// runSync executes on this thread, not as an asynchronous task.
						folderSync.runSync();
					}
					if (this.detailSync == null) {
						detailSync = new LoadMoreTask(context, false);
					}
					if (detailSync != null) {
						detailSync.setAccountInfo(account);
						detailSync.setMessageDao(store);
						detailSync.setFolderDao(folderStore);
						detailSync.runSync(null, String.valueOf(MailListController.STATE_SEARCH));
					}
				}
            } catch (Exception e) {
                Log.e("Dubu Mail List", e.getMessage(), e);
            }
            // The name is restored because FolderSyncTask.runSync renames the current thread.
            this.setName("Synchronize Mail in service");
        }
    }
}
