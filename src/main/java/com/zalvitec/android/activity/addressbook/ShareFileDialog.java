/*
 * Shows a non-cancelable progress dialog for a file share and starts the background worker that
 * sends the file, with a cancel button that can stop it. The worker and its posted updaters read
 * and write sendingText, progressBar and progress here.
 */
package com.zalvitec.android.activity.addressbook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvitec.android.control.DeleteConfirmDialog;
import com.zalvitec.android.messenger.R;

public class ShareFileDialog {
    final AddressBookActivity activity;
    TextView sendingText;
    ProgressBar progressBar;
    ImageView cancelButton;
    Activity hostActivity;

    public ShareFileDialog(AddressBookActivity activity, Activity hostActivity) {
        this.activity = activity;
        this.hostActivity = hostActivity;
        progressDialog = new ProgressDialog(hostActivity);
    }

    ProgressDialog progressDialog;
    float progress;

    public void showSendDialog() {
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.share_file_dialog);
        sendingText = (TextView) progressDialog.findViewById(R.id.sending_text);
        progressBar = (ProgressBar) progressDialog.findViewById(R.id.progress_bar);
        cancelButton = (ImageView) progressDialog.findViewById(R.id.send_cancel_btn);
        // resultDialog must be set before the worker starts. The worker shows it at the end, and a
        // null one is read as a user cancel.
        activity.resultDialog = new DeleteConfirmDialog(hostActivity);
        // The worker runs off the UI thread and changes views only through runnables posted to the
        // activity handler.
        new Thread(new SendFilesTask(this)).start();
        cancelButton.setOnClickListener(new CancelSendListener(this));
    }

}
