/*
 * Holds a MailViewDetailActivity and calls its positionReplyPopup when run; it has no other state.
 */
package com.zalvitec.android.activity.mail;

/**
 * Runnable form of positionReplyPopup, so it can be posted to a message queue.
 */
class ReplyPopupPositionRunnable implements Runnable
{
	final MailViewDetailActivity activity;

	ReplyPopupPositionRunnable(MailViewDetailActivity detailActivity)
	{
		activity = detailActivity;
	}

	@Override
	public void run()
	{
		activity.positionReplyPopup();
	}
}
