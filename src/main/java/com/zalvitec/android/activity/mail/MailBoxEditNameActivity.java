/*
 * Lets the user type a mail folder name, either for a new subfolder (action "add") or to rename an
 * existing folder, and hands the outcome back to the screen that started it. onCreate reads the
 * "folder" and "action" extras before setupViews runs, because setupViews, saveName and
 * finishWithResult all branch on action and read the folder. MailBoxEditNameClickListener receives
 * key events from the name field and clicks from the save button and back row. saveName checks the
 * text and the network, builds a MailBoxParamInfo from the logged-in account and starts a
 * MailBoxEditTask. finishWithResult takes a success flag, folder id and dotted path, and returns a
 * FolderInfo under the "result" extra.
 */
package com.zalvitec.android.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.mail.MailBoxParamInfo;
import com.zalvitec.android.common.task.MailBoxEditNameClickListener;
import com.zalvitec.android.common.task.MailBoxEditTask;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.messenger.R;
import com.zalvitec.android.utils.DialogUtils;

import org.apache.commons.lang.StringUtils;

public class MailBoxEditNameActivity extends BaseActivity {

    /**
     * When adding, this is the parent of the new folder, because its folder id becomes the parent
     * id. When renaming, it is the folder itself: its parent id and its own id go into the
     * request.
     */
    private FolderInfo folder;
    private MailBoxEditNameClickListener clickListener;
    /**
     * Only the value "add" is tested. Every other value takes the rename branch in setupViews,
     * saveName and finishWithResult.
     */
    private String action;

    TextView titleView;
    EditText nameInput;

    /**
     * The name is the text after the last '.' of path, so "a.b.c" gives "c". A path with no dot
     * gives lastIndexOf -1, so substring(0) keeps the whole path as the name.
     */
    public void finishWithResult(boolean success, Long folderId, String path) {

        try {
            if (success) {
                Intent intent = new Intent(this, MailBoxEditActivity.class);
                FolderInfo result = new FolderInfo();
                result.setName(path.substring(path.lastIndexOf('.') + 1));
                if(action.equals("add")){
                    // Adding needs the id of the created folder. Without it the screen shows a
                    // failure alert, stays open and sets no result.
                    if (folderId == null) {
                        DialogUtils.showAlert(this,
                                getString(R.string.msg_alert_operator_failed));
                        return;
                    }
                    result.setFolderId(folderId);
                    result.setPath(path);
                    intent.putExtra("result", result);
                    setResult(RESULT_OK, intent);
                }else{
                    result.setPath(path);
                    intent.putExtra("result", result);
                    setResult(RESULT_OK, intent);
                }
                finish();
            } else {
                DialogUtils.showAlert(this,
                        getString(R.string.msg_alert_operator_failed));
            }
        } catch (Exception ex) {
            Log.e("Dubu Mail Settings", "", ex);
            // Failures are logged, then rethrown wrapped in AppException rather than swallowed.
            throw new AppException("onComplete", ex);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_mail_box_edit_name);
            Intent intent = getIntent();
            folder = (FolderInfo) intent.getSerializableExtra("folder");
            action = intent.getStringExtra("action");
            setupViews();

        } catch (Exception ex) {
            Log.e("Dubu Mail Settings", "", ex);
            throw new AppException("onCreate", ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mail_box_edit, menu);
        return true;
    }

    public void updateCounter() {
        // runOnUiThread lets callers on other threads refresh the character counter shown in the
        // title.
        runOnUiThread(new NameCounterRunnable(this));
    }

    public void saveName() {
        try {
            String newName = nameInput.getText().toString();

            // isBlank also rejects text made only of whitespace, so "   " is refused before any
            // request is built.
            if (StringUtils.isBlank(newName)) {
                DialogUtils.showAlert(this,
                        getString(R.string.msg_alert_blank_name_not_allowed));
                return;
            }

            // The network check comes before building the request, so no task is started while
            // offline.
            if (!isNetworkAvailable()) {
                DialogUtils.showAlert(this,
                        getString(R.string.msg_alert_no_connection));
                return;
            }

            DubuApplication app = (DubuApplication) getApplication();
            // If the application object is missing, nothing is sent and no alert is shown.
            if (app != null) {

                MailBoxParamInfo param = new MailBoxParamInfo();
                param.setAccountId(app.getAccount().getAccountId());
                param.setDomainId(app.getAccount().getDomainId());
                param.setSessionId(app.getAccount().getSessionId());
                param.setUserName(app.getAccount().getUserName());
                param.setAction(action);
                param.setNewNameFolder(newName);
                // For "add" the chosen folder is the parent. For a rename the request keeps the
                // folder's own parent and names the node to rename.
                if(action.equals("add")){
                    param.setParentId(folder.getFolderId());
                }else{
                    param.setParentId(folder.getParentId());
                    // The node id is "m_i_" followed by the folder id, so folder id 42 becomes
                    // "m_i_42".
                    param.setRenameNodeId("m_i_"
                            + folder.getFolderId());
                }

                MailBoxEditTask task = new MailBoxEditTask(this, folder, param);
                // The task is started with an empty argument array; its input travels in the
                // constructor.
                task.executeCompat((Object[]) new String[0]);
            }

        } catch (Exception ex) {
            Log.e("Dubu Mail Settings", "", ex);
            throw new AppException("onSaveButton", ex);
        }
    }

    public void setupViews() {

        clickListener = new MailBoxEditNameClickListener(this);

        titleView = (TextView) findViewById(R.id.mail_box_edit_name_title);
        // The title starts with a count of "0", which matches the empty field used when adding.
        titleView.setText(String.format(getString(R.string.mail_box_edit_name_title), "0"));
        nameInput = (EditText) findViewById(R.id.mail_box_edit_name_edit);
        nameInput.setOnKeyListener(clickListener);
        if(!action.equals("add")){
            nameInput.setText(folder.getName());
            // Selecting the existing name lets the first keystroke replace it.
            nameInput.selectAll();
            // The counter shows the length of the current name, so renaming "Work" shows "4".
            titleView.setText(String.format(getString(R.string.mail_box_edit_name_title),String.valueOf(folder.getName().length())));
        }
        Button saveBtn = (Button) findViewById(R.id.mail_box_edit_name_save_btn);
        saveBtn.setOnClickListener(clickListener);

        LinearLayout toBackBtn = (LinearLayout) findViewById(R.id.mail_box_edit_name_prev_btn);
        toBackBtn.setOnClickListener(clickListener);
    }
}
