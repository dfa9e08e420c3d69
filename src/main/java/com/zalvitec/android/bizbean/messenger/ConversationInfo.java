/*
 * A serializable pair of public fields: an unread total and a raw list of conversation rows that
 * starts empty; nothing here keeps totalUnread in step with the list.
 */
package com.zalvitec.android.bizbean.messenger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat conversations of the main list with their total unread count.
 */
public class ConversationInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public int totalUnread;
	public List messages = new ArrayList();
}
