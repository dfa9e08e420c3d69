/*
 * Pairs a list controller with one AnimationDrawable. run only calls start on the drawable; the
 * controller field is kept but not read here.
 */
package com.zalvitec.android.activity.mail;

import android.graphics.drawable.AnimationDrawable;

/**
 * Posted runnable that starts the loading animation after the current call returns.
 */
class MailListLoadingAnimRunnable implements Runnable {

	final MailListController activity;
	private final AnimationDrawable animation;

	MailListLoadingAnimRunnable(final MailListController activity,
			final AnimationDrawable animation) {
		this.activity = activity;
		this.animation = animation;

	}

	@Override
	public void run() {
		animation.start();
	}
}
