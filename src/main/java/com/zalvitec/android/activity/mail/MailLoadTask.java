/*
 * Loads the mail list for the manager activity off the UI thread, then builds or refreshes the
 * screen. If messages are already cached, RefreshRunnable shows them first and the controller
 * reloads afterwards. When the task completes, the same finishing step runs again with the
 * reloaded data.
 */
package com.zalvitec.android.activity.mail;

import android.os.Handler;

import com.zalvitec.android.common.CompatAsyncTask;
import com.zalvitec.android.messenger.R;

class MailLoadTask extends CompatAsyncTask {
    final MailManagerActivity activity;
    private Handler handler = new Handler();

    MailLoadTask(MailManagerActivity mailActivity) {
        activity = mailActivity;
    }

    protected String loadInBackground(String... params) {
        Thread.currentThread().setName("load data async task");

        // The 200 ms pause and early display happen only when cached messages exist; a null or
        // empty list goes straight to reload.
        if (MailListController.allMessages != null && MailListController.allMessages.size() > 0) {
            try {
                Thread.sleep(200);
            }
            catch (InterruptedException e) {
            }
            activity.runOnUiThread(new RefreshRunnable(this));
        }
        activity.listController.reload();

        return null;
    }

    protected void onLoadFinished(String result) {
        super.onPostExecute(result);

        if (activity.findViewById(R.id.activity_mail_manager) == null) {
            activity.setContentView(R.layout.activity_mail_manager);
        }
        // The initialized flag makes layout setup and view binding happen once, even though this
        // method runs twice when cached messages exist.
        if (!activity.initialized) {
            activity.setupLayout();
            activity.listController.bindViews();
            activity.folderController.initViews();
            activity.initialized = true;
        }

        // Runs on every call, so both the early cached display and the final result refresh the
        // list adapter and the groups.
        activity.listController.getAdapter().notifyDataSetChanged();
        activity.folderController.loadGroups(true);
    }

    protected void onLoadCancelled(String result) {
        super.onCancelled(result);
    }

    @Override
    protected Object doInBackground(Object... params) {
        return loadInBackground((String[]) params);
    }

    @Override
    protected void onCancelled(Object result) {
        onLoadCancelled((String) result);
    }

    @Override
    protected void onPostExecute(Object result) {
        onLoadFinished((String) result);
    }
}
