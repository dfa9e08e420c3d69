/*
 * Runs one delayed mail search for MailSearchView on the UI thread. It passes the stored query,
 * type, sort and folder to the view's mail operations and loads the results into its adapter.
 */
package com.zalvitec.android.activity.mail;

import com.zalvitec.android.bizbean.mail.MessageInfo;

import java.util.List;

class SearchLoadTask implements Runnable
{
	private final String query;
	private final int searchType;
	private final int sortType;
	private final long folderId;
	final MailSearchView owner;

	SearchLoadTask(MailSearchView view, String query, int searchType, int sortType,
			long folderId)
	{
		super();
		owner = view;
		this.query = query;
		this.searchType = searchType;
		this.sortType = sortType;
		this.folderId = folderId;
	}

	@Override
	public void run()
	{
		List<MessageInfo> messages = owner.mailOperations.searchMessages(query, searchType,
				sortType, folderId);
		// A null result keeps the list's previous messages. The loading indicator is hidden
		// whether or not results came back.
		if (messages != null)
		{
			owner.messageAdapter.setMessages(messages);
		}
		owner.setLoadingVisible(false);
	}
}
