/*
 * Uploads one file as a compose attachment in the background. doInBackground calls uploadFile,
 * which posts the file and the compose details, encoded as parameters, to the server's upload
 * page. While the transport reports progress, onProgress forwards each update to the activity.
 */
package com.zalvitec.android.common.task;

import android.util.Log;

import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.bizbean.mail.ComposeMessageInfo;
import com.zalvitec.android.config.ServerConfig;
import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.common.ProgressListener;
import com.zalvitec.android.transport.MailTransport;
import com.zalvitec.android.utils.FileDownloader;

import java.io.File;

/*
 * Class to upload an attachment
 */
public class ComposeUploadTask extends CompatAsyncTask implements
        ProgressListener {
    private File file;
    private BaseActivity activity;
    private ComposeMessageInfo composeInfo;

    /*
     * Constructor for ComposeUploadTask
     */
    public ComposeUploadTask(BaseActivity activity, File file,
                             ComposeMessageInfo composeInfo) {
        this.file = file;
        this.composeInfo = composeInfo;
        this.activity = activity;
    }

    /**
     * Uploads the attachment to the server
     */
    protected String uploadFile(String... params) {
        // "uploadfile.html" is appended directly to the configured base URL, with no separator
        // added between the two.
        String uploadUrl = new StringBuilder().append(ServerConfig.baseUrl)
                .append("uploadfile.html").toString();
        StringBuilder b = new StringBuilder();
        b.append(FileDownloader.toParams(composeInfo));
        // Any exception from the upload is logged and not rethrown, and the method returns null
        // whether or not the upload succeeded.
        try {
            MailTransport.getInstance().uploadAttachment(file, uploadUrl,
                    b.toString(), this);
        } catch (Exception e) {
            Log.e("Acme Compose", "Upload file fail", e);

        }
        return null;
    }

    /**
     * Reports the upload progress to the activity
     */
    @Override
    public void onProgress(long current, long total) {
        activity.onProgressChanged(current, total);
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The parameters are cast to String[] and passed on, but uploadFile takes its inputs from
        // the fields set in the constructor.
        return uploadFile((String[]) params);
    }

}
