/*
 * Shows the mail folder tree through MailBoxFolderController so the user can pick a destination
 * folder, and returns that pick to the caller. onCreate gives the controller a MailFolderHelper
 * before calling its onCreate and loadMailBox, so the tree loads with a data source already set.
 * selectedFolder is package-visible and holds the pick; onConfirm returns it under the
 * "folderCheck" extra, which MailManagerActivity.onActivityResult reads.
 */
package com.zalvitec.android.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.service.impl.mail.MailFolderHelper;
import com.zalvitec.android.utils.DialogUtils;

public class MailBoxMoveToActivity extends BaseActivity {

    private MailFolderHelper folderHelper;
    MailBoxFolderController controller;
    /**
     * Null means nothing has been picked yet; onConfirm refuses to finish in that state.
     */
    FolderInfo selectedFolder = null;
    
    @Override
    protected void onCreate(Bundle savedInstance){
        try {
            super.onCreate(savedInstance);
            
            setContentView(R.layout.activity_mail_box_move_to);
            folderHelper = new MailFolderHelper(this, fallbackName, dbName);
            controller = new MailBoxFolderController(this);
            controller.setMailBoxService(folderHelper);
            controller.onCreate();
            controller.loadMailBox();
            
        } catch (Exception ex) {
            Log.e("Dubu Mail Box", "", ex);
            throw new AppException("onCreate", ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mail_box_move_to, menu);
        return true;
    }
    
    /**
     * With no pick, the result is set to RESULT_CANCELED but the screen stays open with an alert
     * so the user can still choose. With a pick, it finishes with RESULT_OK.
     */
    public void onConfirm(){
        Intent returnIntent = new Intent(this, MailManagerActivity.class);
        if(selectedFolder == null){
            setResult(RESULT_CANCELED, returnIntent);
            DialogUtils.showAlert(this, "No folder is chosen.");
        }else{
            returnIntent.putExtra("folderCheck", selectedFolder);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }
}
