package com.zalvitec.android.activity.mail;

/**
 * Runnable form of positionReplyPopup, so it can be posted to a message queue.
 */
class MailDetailUpdater implements Runnable
{
	final MailViewDetailActivity activity;

	MailDetailUpdater(MailViewDetailActivity detailActivity)
	{
		activity = detailActivity;
	}

	@Override
	public void run()
	{
		activity.positionReplyPopup();
	}
}
