/*
 * Checks that the conversation query collapses the chat table into one row per conversation. A
 * helper inserts chat rows for one user, and the test reads back each conversation's key, latest
 * message, group flag and unread count.
 */
package com.zalvitec.android.messenger.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The conversation list the main screen reads (BaseActivity.loadConversations): one row per
 * contact or room with its latest message and its unread count.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatProviderTest {
	private static final String ALICE = "alice@mail.example";

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Inserts one chat row for the fixed user. group_chat is left unset for a one-to-one message,
	 * and fromMe and read are 0 or 1 flags.
	 */
	private void message(long date, String jid, String room, int fromMe, int read, String text) {
		ContentValues values = new ContentValues();
		values.put("user", ALICE);
		values.put("date", date);
		values.put("jid", jid);
		if (room != null) {
			values.put("group_chat", room);
		}
		values.put("from_me", fromMe);
		values.put("read", read);
		values.put("message", text);
		resolver.insert(ChatProvider.chatUri, values);
	}

	@Test
	public void conversationsGiveTheLatestMessageAndTheUnreadCount() {
		message(1000, "bob@mail.example", null, 0, 0, "one");
		message(2000, "bob@mail.example", null, 0, 0, "two");
		message(3000, "bob@mail.example", null, 1, 0, "mine");
		message(1500, "carol@mail.example", "team@conference.mail.example", 0, 1, "in the room");

		// The selection closes the where clause's parenthesis itself and adds GROUP BY conv, so
		// rows come one per conversation, newest first. Rows inserted without multicast still pass
		// the filter.
		Cursor c = resolver.query(ChatProvider.conversationUri, null, "user=? AND multicast <> 1) GROUP BY (conv ",
				new String[] { ALICE }, "date desc");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("bob@mail.example", c.getString(c.getColumnIndex("conv")));
		assertEquals("mine", c.getString(c.getColumnIndex("message")));
		// Three messages, two incoming and unread plus one sent: only the two incoming ones are
		// counted, while the sent one at 3000 is the latest and gives the message.
		assertEquals(2, c.getInt(c.getColumnIndex("num_unread")));
		c.moveToNext();
		// The room row is keyed by the room, not by the sender. It comes second because its only
		// message, at 1500, is older than 3000, and it was inserted read, so nothing is unread.
		assertEquals("team@conference.mail.example", c.getString(c.getColumnIndex("conv")));
		assertEquals(1, c.getInt(c.getColumnIndex("is_group_chat")));
		assertEquals(0, c.getInt(c.getColumnIndex("num_unread")));
		c.close();
	}
}
