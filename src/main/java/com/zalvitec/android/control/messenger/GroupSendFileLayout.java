/*
 * Builds one horizontal row per GroupProgressInfo, each holding a name label and a progress bar
 * from 0 to 100. Each row is tagged with the recipient's jid so later updates can find it. setList
 * rebuilds every row from the list; setProgress then changes only the bar of the row whose tag
 * matches.
 */
package com.zalvitec.android.control.messenger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvitec.android.control.messenger.progress.GroupProgressInfo;

import java.util.List;

/**
 * Shown under a file sent to a group: one row per recipient that has not finished, with the
 * recipient's name and a progress bar. Rows are tagged with the recipient's jid so that
 * setProgress can find them.
 */
public class GroupSendFileLayout extends LinearLayout {

	private long messageId;

	public GroupSendFileLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * Replaces all rows. A null list leaves the layout empty.
	 */
	public void setList(List list) {
		// Old rows are dropped first, so no row from an earlier list remains.
		removeAllViews();
		if (list == null)
			return;
		for (Object item : list) {
			// Each item must be a GroupProgressInfo; any other type ends in a ClassCastException.
			GroupProgressInfo info = (GroupProgressInfo) item;
			addView(createRow(info));
		}
	}

	/**
	 * Progress is a fraction: 0.421 shows as 43 of 100. A jid with no row is ignored.
	 */
	public void setProgress(String jid, float progress) {
		// findViewWithTag compares tags with equals and returns the first match, so when two rows
		// share a jid only the first one is updated.
		LinearLayout row = (LinearLayout) findViewWithTag(jid);
		if (row != null) {
			// Child 1 is the bar because createRow adds the name label first; changing that order
			// breaks this cast.
			ProgressBar bar = (ProgressBar) row.getChildAt(1);
			bar.setProgress((int) Math.ceil(progress * 100.0F));
		}
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	private LinearLayout createRow(GroupProgressInfo info) {
		Context context = getContext();
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		// This tag is what setProgress searches for, so it must be the same jid string that the
		// updates pass in.
		row.setTag(info.getJid());

		TextView name = new TextView(context);
		name.setSingleLine(true);
		// A recipient with no name falls back to its jid.
		name.setText(info.getName() != null ? info.getName() : info.getJid());
		// Width 0 with weight 1, on both label and bar, gives each half of the row.
		row.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));

		ProgressBar bar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleHorizontal);
		bar.setMax(100);
		bar.setProgress((int) Math.ceil(info.getProgress() * 100.0F));
		row.addView(bar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
		return row;
	}
}
