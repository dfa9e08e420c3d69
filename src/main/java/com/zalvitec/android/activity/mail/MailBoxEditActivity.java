/*
 * Edits the mail folder list. MailBoxFolderController shows the folders, while this activity runs
 * add and rename through MailBoxEditNameActivity and delete and empty through a confirm dialog.
 * Name results come back in onActivityResult under request code 1 (add) or 2 (rename), are written
 * through MailFolderHelper and are pushed to the controller. confirmOperation stores the operation
 * and folder list that onDialogResult and executeOperation later read. executeOperation packs them
 * with the account's session data into a MailBoxEditTask. Each successful local change sets
 * FolderManager's refreshing flag.
 */
package com.zalvitec.android.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.mail.MailBoxDeleteParamInfo;
import com.zalvitec.android.bizbean.mail.MailBoxParamInfo;
import com.zalvitec.android.folder.FolderManager;
import com.zalvitec.android.common.task.MailBoxEditTask;
import com.zalvitec.android.control.DeleteConfirmDialog;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.service.impl.mail.MailFolderHelper;
import com.zalvitec.android.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class MailBoxEditActivity extends BaseActivity {

    private MailFolderHelper folderService;
    private MailBoxFolderController presenter;
    /**
     * Folder the last add or rename started from: the parent for add, the target for rename;
     * onActivityResult reads it.
     */
    private FolderInfo folder;
    /**
     * Folders chosen in the last confirmOperation, read by onDialogResult and executeOperation.
     */
    private List folders;
    private AccountInfo account;
    private DeleteConfirmDialog confirmDialog;
    private FolderManager folderManager;
    /**
     * 1 deletes, any other value empties; stays 1 until confirmOperation sets it.
     */
    private int operation = 1;

    /**
     * The given folder becomes the parent of the new one; the name screen answers with request
     * code 1.
     */
    public void startFolderAdd(FolderInfo folder) {

        this.folder = folder;
        Intent intent = new Intent(this, MailBoxEditNameActivity.class);
        intent.putExtra("folder", folder);
        intent.putExtra("action", "add");
        startActivityForResult(intent, 1);

    }

    /**
     * Opens the name screen to rename the folder; the result comes back with request code 2.
     */
    public void startFolderRename(FolderInfo folder) {
        this.folder = folder;
        Intent intent = new Intent(this, MailBoxEditNameActivity.class);
        intent.putExtra("folder", folder);
        intent.putExtra("action", "rename");
        startActivityForResult(intent, 2);
    }

    /**
     * Asks to confirm the operation (1 delete, 2 empty) on the folders; OK runs executeOperation.
     */
    public void confirmOperation(int operation, List folders) {
        this.operation = operation;
        this.folders = folders;
        confirmDialog.setContent(getString(R.string.dialog_delete_content));
        confirmDialog.setPositiveText(getString(operation == 1 ? R.string.common_button_delete : R.string.label_empty));
        confirmDialog.show();
    }

    /**
     * On true, operation 1 deletes the folders locally and tells the controller, and any other
     * operation goes through applyToFolders. refreshing is set only when the helper reports
     * success. On false, the "Operation failed" message is shown.
     */
    public void onDialogResult(boolean result) {
        confirmDialog.dismiss();
        if (result) {
            if (operation == 1) {
                if (folderService.deleteFolders(folders, account)) {
                    presenter.onFoldersDeleted(folders);
                    folderManager.refreshing = true;
                }
            } else {
                if (folderService.applyToFolders(folders, account)) {
                    folderManager.refreshing = true;
                }
            }
        } else {
            DialogUtils.showMessage(MailBoxEditActivity.this, "Operation failed");
        }

    }

    /**
     * Only RESULT_OK is handled, and then the "result" extra is expected; other result codes
     * change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            if (resultCode == RESULT_OK) {
                FolderInfo result = (FolderInfo) data.getSerializableExtra("result");
                List<FolderInfo> list = new ArrayList<FolderInfo>();
                if (requestCode == 1) {
                    // The new folder is placed under the held folder's folder id and always gets
                    // type 6.
                    result.setParentId(folder.getFolderId());
                    result.setType(6);
                    // A child of a type-9 parent starts at level 0, and any other child gets the
                    // parent's level plus one, so parent level 2 gives level 3.
                    if (folder.getType() == 9) {
                        result.setLevel(0);
                    } else {
                        result.setLevel(folder.getLevel() + 1);
                    }
                    // The folder is stored locally; only when that gives it a local id is it handed
                    // to the controller and a refresh flagged.
                    result.setId(folderService.getFolderId(result, account));
                    if (result.getId() != null) {
                        list.add(result);
                        presenter.onFoldersReceived(list);
                        folderManager.refreshing = true;
                    }
                } else if (requestCode == 2) {
                    // Rename copies only path and name onto the held folder, keeping its ids, type
                    // and level; checkFolder then decides whether the controller is updated.
                    folder.setPath(result.getPath());
                    folder.setName(result.getName());
                    if (folderService.checkFolder(folder)) {
                        list.add(folder);
                        presenter.onFoldersReceived(list);
                        folderManager.refreshing = true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Dubu Mail Settings", "", e);
            throw new AppException("onActivityResult", e);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Account and FolderManager come from application state before the controller loads. The
     * dialog is built last and must exist before confirmOperation runs. Failures are rethrown as
     * AppException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_mail_box_edit);
            DubuApplication appState = (DubuApplication) getApplication();
            if (appState != null) {
                account = appState.getAccount();
                // If getApplication() is null, account and folderManager stay null.
                this.folderManager = FolderManager.getInstance(appState);
            }
            folderService = new MailFolderHelper(this, fallbackName, dbName);
            presenter = new MailBoxFolderController(MailBoxEditActivity.this);
            presenter.setMailBoxService(folderService);
            presenter.onCreate();
            presenter.loadFolderListForEdit();
            MailBoxEditCallback callback = new MailBoxEditCallback(MailBoxEditActivity.this);
            confirmDialog = new DeleteConfirmDialog(MailBoxEditActivity.this, callback);
        } catch (Exception e) {
            Log.e("Dubu Mail Settings", "", e);
            throw new AppException("onCreate", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mail_box_edit, menu);
        return true;
    }

    /**
     * Relies on account, operation and folders set earlier. Operation 1 sends a delete with
     * comma-joined name, id and trash-flag strings; any other value sends an emptyfolder request
     * with per-folder path, id and type lists.
     */
    public void executeOperation() {
        try {
            if (operation == 1) {
                MailBoxDeleteParamInfo delete = new MailBoxDeleteParamInfo();
                delete.setAccountId(account.getAccountId());
                delete.setDomainId(account.getDomainId());
                delete.setSessionId(account.getSessionId());
                delete.setUserName(account.getUserName());

                // The folder of type 4 supplies idTrash; if none is found, idTrash stays unset.
                FolderInfo trash = presenter.getMailBoxService().getFolderByType(Integer.valueOf(4), account);
                if (trash != null) {
                    delete.setIdTrash(trash.getFolderId());
                }

                String name = "";
                String idlist = "";
                String isTrashList = "";

                // Each folder adds one item to all three strings, so they stay the same length;
                // folders A (id 5) and B (id 7) give "A,B", "checkbox_5,checkbox_7" and
                // "false,false".
                for (int i = 0; i < folders.size(); i++) {
                    if (i == 0) {
                        name += ((FolderInfo) folders.get(i)).getName();
                        idlist += "checkbox_" + ((FolderInfo) folders.get(i)).getFolderId();
                        isTrashList += "false";
                    } else {
                        name += "," + ((FolderInfo) folders.get(i)).getName();
                        idlist += ",checkbox_" + ((FolderInfo) folders.get(i)).getFolderId();
                        isTrashList += ",false";
                    }
                }
                delete.setAction("delete");

                delete.setIdFolderList(idlist);
                delete.setIsTrashList(isTrashList);
                delete.setNameList(name);

                MailBoxEditTask task = new MailBoxEditTask(MailBoxEditActivity.this, null, delete);
                task.executeCompat((Object[]) new String[0]);
            } else {
                MailBoxParamInfo param = new MailBoxParamInfo();
                param.setAccountId(account.getAccountId());
                param.setDomainId(account.getDomainId());
                param.setSessionId(account.getSessionId());
                param.setUserName(account.getUserName());
                List<String> nameList = new ArrayList<String>();
                List<String> idList = new ArrayList<String>();
                List<String> typeList = new ArrayList<String>();

                for (int i = 0; i < folders.size(); i++) {
                    // Paths, not names, go into nameList; the three lists stay index-aligned per
                    // folder.
                    nameList.add(((FolderInfo) folders.get(i)).getPath());
                    idList.add(((FolderInfo) folders.get(i)).getFolderId().toString());
                    typeList.add(String.valueOf(((FolderInfo) folders.get(i)).getType()));
                }

                param.setAction("emptyfolder");
                param.setNameList(nameList);
                param.setIdList(idList);
                param.setTypeFolders(typeList);

                MailBoxEditTask task = new MailBoxEditTask(MailBoxEditActivity.this, null, param);
                task.executeCompat((Object[]) new String[0]);
            }
        } catch (Exception e) {
            Log.e("Dubu Mail Settings", "", e);
            throw new AppException("onDialogOkButton", e);
        }
    }
}
