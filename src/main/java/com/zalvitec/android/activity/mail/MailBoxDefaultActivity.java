/*
 * Lets the user pick a default mail folder from a list that MailBoxFolderController builds over
 * MailFolderHelper, with the folder passed in the "folder" extra marked as current;
 * onDefaultFolderChosen saves the pick and finishes with it as the result.
 */
package com.zalvitec.android.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.service.impl.mail.MailFolderHelper;
import com.zalvitec.android.service.impl.mail.MailSettingsService;

public class MailBoxDefaultActivity extends BaseActivity {

    MailBoxFolderController presenter;
    private MailFolderHelper folderService;
    private FolderInfo currentFolder = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The service must be set on the controller before its onCreate and before the list loads; the
     * current folder is applied only after loading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_mail_box_default);
            folderService = new MailFolderHelper(this, fallbackName, dbName);
            presenter = new MailBoxFolderController(MailBoxDefaultActivity.this);
            presenter.setMailBoxService(folderService);
            presenter.onCreate();
            presenter.loadFolderDefaultList();
            currentFolder = (FolderInfo) getIntent().getSerializableExtra("folder");
            // Without the extra, no current id is passed to the controller.
            if (currentFolder != null) {
                presenter.setCurrentId(currentFolder.getId());
            }
        } catch (Exception e) {
            Log.e("Dubu Mail Settings", "", e);
            throw new AppException("onCreate", e);
        }
    }

    /**
     * Stores the chosen folder as the user's default folder (settings store, "myPref" and the
     * session's settings) and returns it to the caller.
     */
    void onDefaultFolderChosen(FolderInfo folder) {
        DubuApplication app = (DubuApplication) getApplication();
        new MailSettingsService(this, fallbackName, dbName).saveSetting(app.getAccount().getUserName(),
                "default_folder", folder.getId());
        app.getMailSettings().setDefaultFolder(folder.getId());
        // The caller receives the whole FolderInfo under "folder", the same key this screen reads
        // on start.
        setResult(RESULT_OK, new Intent().putExtra("folder", folder));
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mail_box_move_to, menu);
        return true;
    }

}
