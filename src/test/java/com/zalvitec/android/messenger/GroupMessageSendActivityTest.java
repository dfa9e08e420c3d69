/*
 * Checks that the group message screen, started the way the address book starts it with bob and
 * alice picked, sends one typed text. Bob's connection must receive it, and the chat table must
 * hold exactly one outgoing row with that text for each of the two jids.
 */
package com.zalvitec.android.messenger;

import static com.zalvitec.android.messenger.ChatFixture.ALICE;
import static com.zalvitec.android.messenger.ChatFixture.BOB;
import static com.zalvitec.android.messenger.ChatFixture.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The group message screen: one message to several contacts, each in the 1:1 chat with them.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMessageSendActivityTest {
	private final ChatFixture f = new ChatFixture();

	@After
	public void tearDown() {
		f.stop();
	}

	@Test
	public void sendsOneMessageToEachPickedContact() throws Exception {
		f.start();
		List<String> got = new CopyOnWriteArrayList<String>();
		f.bob().addPacketListener(p -> got.add(((Message) p).getBody()), new PacketTypeFilter(Message.class));
		// As the address book's group message button starts it, with bob and alice picked.
		String time = String.valueOf(System.currentTimeMillis());
		// The same time value is passed here and to serve() below, because the screen binds with
		// it as its intent data and only a matching registration answers.
		GroupMessageSendActivity.startGroupMessage(f.caller(), new Intent(), BOB + "," + ALICE, time);
		f.serve(time);
		GroupMessageSendActivity a = Robolectric.buildActivity(GroupMessageSendActivity.class,
				shadowOf(f.caller()).getNextStartedActivity()).setup().get();
		// Typing before chatSession is set would race the bind.
		waitUntil(() -> a.chatSession != null);
		((EditText) a.findViewById(R.id.mess_manager_chat_edit_text)).setText("to you both");
		a.findViewById(R.id.send_btn).performClick();
		waitUntil(() -> got.contains("to you both"));
		// Requiring a count of exactly 1 per jid also catches a duplicate row for either contact.
		waitUntil(() -> f.count("jid = ? AND from_me = 1 AND message = ?", ALICE, "to you both") == 1
				&& f.count("jid = ? AND from_me = 1 AND message = ?", BOB, "to you both") == 1);
	}
}
