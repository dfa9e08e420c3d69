/*
 * Runs MailListController.checkLoadMore on the task's worker thread. doInBackground passes its
 * untyped parameters to runInBackground as a String array, and onPostExecute hands the
 * always-empty result to a hook that does nothing.
 */
package com.zalvitec.android.activity.mail;

import com.zalvitec.android.common.CompatAsyncTask;

class BackgroundLoadTask extends CompatAsyncTask {
    final MailListController owner;

    public BackgroundLoadTask(MailListController controller) {
        owner = controller;
    }

    protected String runInBackground(String... params) {
        owner.checkLoadMore();
        return "";
    }

    protected void onResultReceived(String res) {}

    @Override
    protected Object doInBackground(Object... params) {
        return runInBackground((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onResultReceived((String) result);
    }
}
