/*
 * ArrayAdapter of FolderInfo rows built on the platform's single-choice or multiple-choice list
 * item. getView reuses the platform's checkable row, replaces its text with the path segment after
 * the last dot, and sets its left padding from the folder level. positionOf maps a folder id back
 * to a row index, so a caller can check that row.
 */
package com.zalvitec.android.activity.mail;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvitec.android.bizbean.mail.FolderInfo;

import java.util.List;

/**
 * The folder rows of the folder screens (move to, edit, default folder): one checkable row per
 * folder, named by the last part of its path and indented by its level. The list view keeps the
 * checked rows; the edit screen checks many, the others one.
 */
class FolderListAdapter extends ArrayAdapter<FolderInfo> {

	private final int indent;

	FolderListAdapter(Activity activity, List<FolderInfo> folders, boolean multiple) {
		super(activity, multiple ? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_single_choice, folders);
		// 16dp is converted to pixels once, for the screen density; this is one indentation step.
		indent = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				activity.getResources().getDisplayMetrics());
	}

	/**
	 * The row of the folder with this local id, or -1.
	 */
	int positionOf(Long id) {
		for (int i = 0; i < getCount(); i++) {
			// A null id matches no row, so the result is -1. Ids are compared with equals, not by
			// reference.
			if (id != null && id.equals(getItem(i).getId())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		FolderInfo folder = getItem(position);
		String path = folder.getPath() == null ? "" : folder.getPath();
		// With no dot, lastIndexOf gives -1 and the whole path shows. For example, "Inbox.Work"
		// shows "Work", and a null path shows empty text.
		row.setText(path.substring(path.lastIndexOf('.') + 1));
		// Level 0 gets one step and level 2 gets three; on a 2x screen that is 32 and 96 pixels.
		row.setPadding(indent * (folder.getLevel() + 1), row.getPaddingTop(), row.getPaddingRight(),
				row.getPaddingBottom());
		return row;
	}
}
