/*
 * Shows mail search results in the search activity's list and handles multi-selection through the
 * footer action bar. onCreateView must run first: it finds the views and creates the listeners and
 * adapter before bindListeners attaches them. loadSearchResults resets the selection and posts a
 * SearchLoadTask that later fills the adapter. updateFooter tracks the selection count and shows
 * the footer, with a mark read or mark unread label, when at least one message is selected.
 */
package com.zalvitec.android.activity.mail;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvitec.android.DubuApplication;
import com.zalvitec.android.activity.BaseActivity;
import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.common.task.MailListListener;
import com.zalvitec.android.common.task.MailSearchWatcher;
import com.zalvitec.android.exception.AppException;
import com.zalvitec.android.mail.adapter.MailListAdapter;
import com.zalvitec.android.messenger.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MailSearchView extends MailListController
{
	private ListView mailList;
	private MailSearchWatcher touchListener;

	public MailSearchView(BaseActivity baseActivity, Context context)
	{
		super(baseActivity, context);
	}

	/**
	 * Attaches the list, rating and footer listeners.
	 */
	private void bindListeners()
	{
		try
		{
			mailList.setOnItemClickListener(clickListener);
			mailList.setOnItemLongClickListener(clickListener);
			mailList.setOnTouchListener(touchListener);
			bindFooterButtons();

			LinearLayout ratingView0 = (LinearLayout) activity
					.findViewById(R.id.rate_star0);
			ratingView0.setOnClickListener(clickListener);

			LinearLayout ratingView1 = (LinearLayout) activity
					.findViewById(R.id.rate_star1);
			ratingView1.setOnClickListener(clickListener);

			LinearLayout ratingView2 = (LinearLayout) activity
					.findViewById(R.id.rate_star2);
			ratingView2.setOnClickListener(clickListener);

			footerLayout.setOnClickListener(clickListener);
		}
		catch (Exception ex)
		{
			Log.e("Dubu Mail Search", "", ex);
		}
	}

	public void loadSearchResults(String searchKey, int searchType, int sortType)
	{
		try
		{
			// Opcode 7 clears any selection from the previous result set before the new search
			// runs.
			updateFooter(7);

			if (!StringUtils.isBlank(searchKey))
			{
				setLoadingVisible(true);
			}
			long folderId = currentFolder.getId();
			// The query runs 500 ms later on the list's UI thread. The folder id is read now, so
			// the search uses the folder that is current at the time of the request.
			mailList.postDelayed(new SearchLoadTask(this, searchKey, searchType,
					sortType, folderId), 500);
		}
		catch (Exception ex)
		{
			Log.e("Dubu Mail Search", "", ex);
			// Exceptions are logged and then rethrown as AppException, unlike the other methods
			// here, which only log.
			throw new AppException("loadMailListSearch", ex);
		}
	}

	@Override
	protected void onCreateView()
	{
		mailList = (ListView) activity.findViewById(R.id.mail_list);
		loadingLayout = (LinearLayout) activity
				.findViewById(R.id.loading_layout);
		separatorFooter = activity
				.findViewById(R.id.mail_list_separator_footer);
		footerLayout = (LinearLayout) activity
				.findViewById(R.id.mail_list_footer);

		DubuApplication application = (DubuApplication) activity
				.getApplication();
		account = application.getAccount();
		clickListener = new MailListListener(this);
		touchListener = new MailSearchWatcher(
				(MailSearchActivity) activity);
		createPopup();

		messageAdapter = new MailListAdapter(this, context, activity);
		mailList.setAdapter(messageAdapter);
		// The footer buttons are set up before bindListeners calls bindFooterButtons.
		setupFooterButtons();
		bindListeners();
	}

	@Override
	public void updateFooter(int opCode)
	{
		try
		{

			// Opcode 4 counts a newly selected message, 5 counts one deselected, and 7 clears all.
			// Other opcodes change nothing and only refresh the footer.
			switch (opCode)
			{
			case 4:
				selectedCount++;
				break;

			case 5:
				selectedCount--;
				break;

			case 7:
				selectedCount = 0;
				selectedMessages.clear();
				break;
			}
			// Show/hide actions based on selected messages
			if (selectedCount >= 1)
			{
				TextView markReadLabel = (TextView) footerLayout.findViewById(
						R.id.mail_list_mark_read_unread_btn).findViewById(
						R.id.textViewTab);

				// The single-message branch is used only when the counter agrees with the
				// selection map. The tag stored on the label records the action: 0 for mark unread
				// and 1 for mark read.
				if ((selectedCount == 1)
						&& (selectedCount == selectedMessages.size()))
				{
					List<MessageInfo> messages = new ArrayList<MessageInfo>();
					messages.addAll(selectedMessages.values());

					if (messages.size() > 0)
					{
						MessageInfo msgInfo = messages.get(0);
						if (msgInfo.isSeen())
						{
							markReadLabel.setText(R.string.common_button_mark_unread);
							markReadLabel.setTag(Integer.valueOf(0));
						}
						else
						{
							markReadLabel.setText(R.string.common_button_mark_read);
							markReadLabel.setTag(Integer.valueOf(1));
						}
					}
				}
				else
				{
					List<MessageInfo> messages = new ArrayList<MessageInfo>();
					messages.addAll(selectedMessages.values());

					// bit 1: some read messages, bit 2: some unread messages
					int seenFlags = 0;
					for (MessageInfo msgInfo : messages)
					{
						if (msgInfo.isSeen())
						{
							seenFlags |= 0x01;
						}
						else
						{
							seenFlags |= 0x02;
						}
					}
					// Mark unread is offered when every selected message is read (1) or the
					// selection is mixed (3). Mark read is offered when all are unread (2) or the
					// map is empty (0).
					if (seenFlags == 1 || seenFlags == (1 | 2))
					{
						markReadLabel.setText(R.string.common_button_mark_unread);
						markReadLabel.setTag(Integer.valueOf(0));
					}
					else
					{
						markReadLabel.setText(R.string.common_button_mark_read);
						markReadLabel.setTag(Integer.valueOf(1));
					}
				}

				footerLayout.setVisibility(View.VISIBLE);
				separatorFooter.setVisibility(View.VISIBLE);
			}
			else
			{
				footerLayout.setVisibility(View.GONE);
				separatorFooter.setVisibility(View.GONE);
			}
		}
		catch (Exception ex)
		{
			Log.e("Dubu Mail Search", "", ex);
		}
	}
}
