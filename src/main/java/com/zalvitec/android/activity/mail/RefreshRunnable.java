/*
 * Posted to the UI thread by MailLoadTask. It restores the conversation, then runs the task's
 * finishing step early with a null result.
 */
package com.zalvitec.android.activity.mail;

class RefreshRunnable implements Runnable {
    final MailLoadTask task;

    RefreshRunnable(MailLoadTask loadTask) {
        task = loadTask;
    }

    @Override
    public void run() {
        task.activity.listController.restoreConversation();
        task.onLoadFinished(null);
    }
}
