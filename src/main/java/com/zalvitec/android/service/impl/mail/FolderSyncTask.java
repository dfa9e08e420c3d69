/*
 * Fetches the account's folder tree from the mail server and flattens it into a list. It then
 * deletes local folders whose path is gone from the server, looks up local ids for the rest and
 * refreshes the folder screen on the UI thread. getInstance hands out one shared task, and runSync
 * can also be called directly on any thread, as SyncThread does. The context passed in must be the
 * DubuApplication, which supplies the account and the current activity.
 */
package com.zalvitec.android.service.impl.mail;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.mail.MailBoxFolderController;
import com.zalvitec.android.activity.mail.MailManagerActivity;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.config.ServerConfig;
import com.zalvitec.android.transport.MailTransport;
import com.zalvitec.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderSyncTask extends CompatAsyncTask {
	private AccountInfo account;
	/**
	 * Shared task managed only through getInstance.
	 */
	static FolderSyncTask instance = null;
    private MailBoxFolderController folderController = null;
    private Context context = null;
    private FolderInfo currentFolder = null;

    private MailTransport mailApi = MailTransport.getInstance();
    
    private MailFolderHelper database;

    private FolderSyncTask(Context context) {
        this.context = context;
        this.account = ((DubuApplication) this.context).getAccount();

        // Folder database helper with a null user name on "zalvitec.db"; setDatabase can replace
        // it.
        this.database = new MailFolderHelper(this.context, null, "zalvitec.db");
    }

    public FolderSyncTask(Context context, boolean syncDown) {
        this.context = context;
        this.account = ((DubuApplication) this.context).getAccount();
        
        this.database = new MailFolderHelper(this.context, null, "zalvitec.db");
    }

    /**
     * Example: a running, non-cancelled task yields null, so callers must check for null. A
     * cancelled running task or a finished one is replaced by a new pending task, and a pending
     * one is returned as is.
     */
    public static FolderSyncTask getInstance(Context context) {
        if (instance != null && instance.getStatus() == AsyncTask.Status.RUNNING) {
            if (!instance.isCancelled()) {
                return null;
            } else {
                instance = new FolderSyncTask(context);
            }
        }
        if (instance != null && instance.getStatus() == AsyncTask.Status.PENDING) {
            return instance;
        }
        if (instance != null && instance.getStatus() == AsyncTask.Status.FINISHED) {
            instance = new FolderSyncTask(context);
        }
        if (instance == null)
            instance = new FolderSyncTask(context);
        return instance;
    }

    /**
     * Concatenates the flattened lists of each root in order; null input or a JSON error gives
     * null, and a root whose parse returned null is skipped.
     */
    private List parseFolderArray(JSONArray folderArray) {
    	List result = null;
        if (folderArray == null || folderArray == null) return result;
        try {
            result = new ArrayList();

            for (int i = 0; i < folderArray.length(); i++) {
                List folders = parseFolders(folderArray.getJSONObject(i), 0, null);
                if (folders != null)
                    result.addAll(folders);
            }

        } catch (JSONException e) {
            Log.e("", "", e);
            result = null;
        }
        return result;
    }

    /**
     * Example: root A with children B and C, where B has child D, gives [A, B, C, D]. Direct
     * children come before deeper descendants, and the parent is added only at the root call. A
     * nested call that returns null makes childs.addAll throw, so the enclosing call also returns
     * null.
     */
    private List parseFolders(JSONObject folder, int level, FolderInfo parent) {
        List result = null;
        try {
            if (folder == null) return result;
            result = new ArrayList();
            FolderInfo parsedFolder;
            int type = folder.getInt("typeFolder");
            // folder types from 10 upwards are skipped
            if (type < 10) {
                if (parent == null) {
                    parsedFolder = parseFolder(folder, level, parent);
                    result.add(parsedFolder);
                } else {
                    parsedFolder = parent;
                }
                JSONArray childFolders = folder.getJSONArray("childs");
                List childs = new ArrayList();
                if (childFolders != null && childFolders.length() > 0) {
                    for (int i = 0; i < childFolders.length(); i++) {
                        JSONObject object = (JSONObject) childFolders.get(i);
                        FolderInfo child = parseFolder(object, level + 1, parsedFolder);
                        // folder types from 10 upwards are skipped here too
                        if (child == null) continue;
                        // Passing the child's own level makes its children one level deeper still.
                        List children = parseFolders(object, child.getLevel(), child);
                        // The child is attached after its subtree is parsed, so its position
                        // counts only siblings accepted before it.
                        parsedFolder.getChildren().add(child);
                        result.add(child);
                        childs.addAll(children);
                    }
                    result.addAll(childs);
                }
            }
        } catch (Exception e) {
        	Log.e("", "", e);
            result = null;
        }
        return result;
    }

    /**
     * Each stored folder of the account is deleted unless some server folder has the same path;
     * folderList must be non-null.
     */
    private void syncFolders(List folderList) {
        List storeFolders = database.getFolderList(account);
        Iterator itr = storeFolders.iterator();
        while (itr.hasNext()) {
            FolderInfo storeFolder = (FolderInfo) itr.next();
            boolean isDeleted = !containsPath(storeFolder, folderList);
            // remove local folders that are no longer on the server
            if (isDeleted) {
                database.deleteFolder(storeFolder, account);
            }
        }
    }

    /**
     * A stored folder with a null path never matches, so syncFolders always deletes it.
     */
    private boolean containsPath(FolderInfo storeFolder, List folderList) {
        boolean result = false;
        Iterator itr = folderList.iterator();
        while (itr.hasNext()) {
            FolderInfo folder = (FolderInfo) itr.next();
            if (storeFolder.getPath() != null)
                if (storeFolder.getPath().equals(folder.getPath())) {
                    result = true;
                    break;
                }
        }
        return result;
    }

    /**
     * Returns null for null JSON or a type of 10 or above; if a field is missing, the partly
     * filled folder is still returned after the error is logged.
     */
    private FolderInfo parseFolder(JSONObject folder, int level, FolderInfo parent) {
    	if (folder == null) return null;
        FolderInfo result = null;
        try {
            int type = folder.getInt("typeFolder");
            if (type >= 10) {
                return null;
            }
            result = new FolderInfo();

            FolderInfo item = result;
            item.setFolderId(folder.getLong("id"));
            item.setPath(folder.getString("fullName"));
            item.setType(type);
            item.setTotal(folder.getInt("totalMessage"));
            item.setNumUnread(folder.getInt("numUnread"));
            item.setLevel(level);
            if (parent != null) {
                item.setParentId(parent.getFolderId());
                // Example: a parent that already holds two children gives this folder position 2.
                item.setPosition(parent.getChildren().size());
            }
        } catch (Exception e) {
        	Log.e("", "", e);
        }
        return result;
    }

    /**
     * Returns null for null or empty input. setId updates the shared FolderInfo objects, so the
     * list later handed to the folder screen carries the local ids that were found.
     */
    private List saveFolders(List folders) {
    	List result;
        if (folders == null || folders.size() == 0) return null;
        List folderList = new ArrayList();

        for (int i = 0; i < folders.size(); i++) {
            FolderInfo folder = (FolderInfo) folders.get(i);
            Long folderId = database.getFolderId(
                    folder, account);
            if (folderId != null) {
                folder.setId(folderId);
                folderList.add(folder);
            }
        }
        result = folderList;
        return result;
    }

    /**
     * Renames the current thread, logs any exception, and always returns null.
     */
    public String runSync(String... args) {
    	try {
            Thread.currentThread().setName("SYNCHRONIZE MAILBOX from remote task");
            Activity currentActivity = ((DubuApplication) this.context).getCurrentActivity();
            if (currentActivity != null
                    && currentActivity.getClass().getName()
                            .equalsIgnoreCase(MailManagerActivity.class.getName())) {
                // The controller is taken only when the current activity is MailManagerActivity;
                // otherwise any controller set through setFolderController is kept.
                this.folderController = ((MailManagerActivity) currentActivity).getFolderController();
            }
        	fetchFolders();
    	} catch (Exception e) {
            Log.e("Dubu Mail Box", e.getMessage(), e);
        }
        return null;
    }
    
    public void fetchFolders() {
        // caclulate requestURI
        String url = ServerConfig.baseUrl + "mobileMailBox.html?";
        // With no network the method returns before any request or database change.
        if (!NetworkUtils.isNetworkAvailable(this.context)) return;
        String mailBoxResult = (String) this.mailApi.requestObject(url, this.account, String.class);
        if (mailBoxResult != null) {
            try {
                if (mailBoxResult == "") return;
                JSONObject folderResult = new JSONObject(mailBoxResult);
                int resultValue = folderResult.getInt("result");
                // Only a result of 0 is processed; any other value leaves local folders untouched.
                if (resultValue == 0) {
                    JSONArray jsonArray = folderResult.getJSONArray("folders");
                    List folders = this.parseFolderArray(jsonArray);
                    // Stale folders are deleted before local ids are looked up for the current
                    // ones.
                    this.syncFolders(folders);
                    this.saveFolders(folders);
                    if (this.folderController != null) {
                        // the folder panel is a view: it is refreshed on the UI thread
                        final MailBoxFolderController controller = this.folderController;
                        final List syncedFolders = folders;
                        controller.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                controller.refreshFolders(syncedFolders, false);
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                Log.e("", "", e);
            } catch (Exception e) {
                Log.e("Dubu Mail Box", e.getMessage(), e);
            }
        }
    }

    public void setAccount(AccountInfo account) {
        this.account = account;
    }

    /**
     * The folder screen whose list is refreshed once the folders are stored.
     */
    public void setFolderController(MailBoxFolderController controller) {
        this.folderController = controller;
    }

    public void setDatabase(MailFolderHelper database) {
        this.database = database;
    }

    /**
     * Empty hook, called from onPostExecute with runSync's result, which is always null.
     */
    protected void onSyncFinished(String result) {
    }

	@Override
	public Object doInBackground(Object... params) {
		return runSync((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onSyncFinished((String) result);
	}
}
