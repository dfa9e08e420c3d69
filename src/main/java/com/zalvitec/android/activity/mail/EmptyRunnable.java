/*
 * Runnable whose run does nothing; it only keeps a reference to the activity.
 */
package com.zalvitec.android.activity.mail;

class EmptyRunnable implements Runnable
{
	final MailManagerActivity activity;

	EmptyRunnable(MailManagerActivity mailActivity)
	{
		activity = mailActivity;
	}

	@Override
	public void run()
	{
	}
}
