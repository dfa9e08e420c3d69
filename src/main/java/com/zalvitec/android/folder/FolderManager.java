/*
 * Holds one process-wide folder state: the shared folder list, the selected folder and two public
 * flags. getInstance builds the single instance on its first call under the class lock and does
 * not keep the Context. getFolders hands out the live CopyOnWriteArrayList, so every caller sees
 * the same folders.
 */
package com.zalvitec.android.folder;

import android.content.Context;

import com.zalvitec.android.bizbean.mail.FolderInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FolderManager {

	private static FolderManager instance = null;
	private final List folders = new CopyOnWriteArrayList();
	/**
	 * Starts as an empty FolderInfo, so getCurrentFolder is non-null until a caller sets null.
	 */
	private FolderInfo currentFolder = new FolderInfo();
	public boolean syncing = false;
	public boolean refreshing = false;

    private FolderManager(Context context) {

    }

    public synchronized static FolderManager getInstance(Context context) {
        if (instance == null) {
            instance = new FolderManager(context);
        }
        return instance;
    }
    
    public List getFolders() {
    	return this.folders;
    }

    public void setCurrentFolder(FolderInfo currentFolder) {
    	this.currentFolder = currentFolder;
    }
    
    public FolderInfo getCurrentFolder() {
    	return this.currentFolder;
    }
    
}
