/*
 * Sets the controller's loading row visible or gone and starts or stops the icon's background
 * animation to match. The direction is fixed at construction.
 */
package com.zalvitec.android.activity.mail;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows the loading row with its running animation, or stops the animation and hides the row.
 */
class LoadingIconRunnable implements Runnable {

	final MailListController controller;
	private final ImageView loadingIcon;
	private final boolean show;

	LoadingIconRunnable(MailListController controller, ImageView loadingIcon, boolean show) {
		this.controller = controller;
		this.loadingIcon = loadingIcon;
		this.show = show;
	}

	@Override
	public void run() {
		Drawable background = loadingIcon.getBackground();
		// Any background other than an AnimationDrawable, or none at all, is skipped, so only the
		// visibility changes.
		AnimationDrawable animation = background instanceof AnimationDrawable
				? (AnimationDrawable) background : null;
		if (show) {
			// On show, the row is visible before the animation starts. On hide, the animation
			// stops before the row goes, so it is not left running in a hidden row.
			controller.loadingLayout.setVisibility(View.VISIBLE);
			if (animation != null) {
				animation.start();
			}
		} else {
			if (animation != null) {
				animation.stop();
			}
			controller.loadingLayout.setVisibility(View.GONE);
		}
	}
}
