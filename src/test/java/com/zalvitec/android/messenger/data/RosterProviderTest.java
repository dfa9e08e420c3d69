/*
 * Exercises the roster provider through the content resolver. A helper inserts a contact, its
 * group and the link between them. The tests check four things: syncing the same contact twice
 * updates rows rather than adding them, contacts are found by group name, a group tree's contacts
 * and its available ones are counted, and room member lists grow and resolve to roster rows.
 * Before each test the data manager's user is set to the same account every row is inserted under.
 */
package com.zalvitec.android.messenger.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zalvitec.android.messenger.DubuMessengerApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of RosterProvider that the roster sync and the address book rest on: one row per
 * contact, group and link of the signed-in user, and room members read back from the roster.
 */
@RunWith(RobolectricTestRunner.class)
public class RosterProviderTest {
	private static final String ALICE = "alice@mail.example";
	private static final String STAFF = "COMP\\Example Ltd\\Staff";

	private ContentResolver resolver;

	@Before
	public void setUp() {
		DubuMessengerApplication.getDataManager(RuntimeEnvironment.getApplication()).setUserName(ALICE);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Builds ContentValues from alternating name and value arguments, storing every value in its
	 * string form. It returns the new row's id from the last segment of the returned uri. An odd
	 * count of arguments throws ArrayIndexOutOfBoundsException, and a non-numeric segment throws
	 * NumberFormatException.
	 */
	private long insert(Uri uri, Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		}
		return Long.parseLong(resolver.insert(uri, values).getLastPathSegment());
	}

	/**
	 * Inserts the roster row, its group with cat_type 1 and the link row, in that order because
	 * the link needs both ids. It returns the roster row's id.
	 */
	private long contact(String jid, String name) {
		long id = insert(RosterProvider.rosterUri, "user", ALICE, "jid", jid, "user_personal_name", name,
				"user_comp_name", name);
		long group = insert(RosterProvider.groupsUri, "user", ALICE, "roster_group", STAFF, "cat_type", 1);
		insert(RosterProvider.groupsRosterUri, "group_id", group, "contact_id", id);
		return id;
	}

	private String column(Cursor c, String name) {
		return c.getString(c.getColumnIndex(name));
	}

	@Test
	public void aContactSyncedAgainKeepsItsRowAndItsGroupLink() {
		long first = contact("bob@mail.example", "Bob");
		long again = contact("bob@mail.example", "Bob Brown");
		// The second insert of the same jid gives back the first row's id, so the roster insert
		// updates an existing contact rather than adding one.
		assertEquals(first, again);

		// The args are the group name and the cat_type the helper stores. A single row carrying
		// the later name shows the repeated group and link were not doubled.
		Cursor c = resolver.query(RosterProvider.contactByGroupUri, null, null, new String[] { STAFF, "1" }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Bob Brown", column(c, "user_personal_name"));
		c.close();
		c = resolver.query(RosterProvider.groupsUri, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void contactsAreReadByTheirGroupsName() {
		insert(RosterProvider.rosterUri, "user", ALICE, "jid", "bob@mail.example", "roster_group", STAFF);
		// Here the group exists only as a column of the roster row, with no group or link rows,
		// and the group name is passed as the last path segment.
		Cursor c = resolver.query(Uri.withAppendedPath(RosterProvider.groupsUri, STAFF), null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void onlineContactsOfAGroupTreeAreCounted() {
		contact("bob@mail.example", "Bob");
		contact("carol@mail.example", "Carol");
		ContentValues online = new ContentValues();
		online.put("status_mode_web", 4);
		resolver.update(RosterProvider.rosterUri, online, "jid = ?", new String[] { "carol@mail.example" });

		// The first argument is the group's parent path, so both contacts in the group below it
		// are counted: 2 in all, and 1 available, the one given status_mode_web 4.
		String[] args = { "COMP\\Example Ltd", "1", ALICE };
		Cursor c = resolver.query(RosterProvider.countGroupsRosterUri, null, null, args, null);
		c.moveToFirst();
		assertEquals(2, c.getInt(0));
		c.close();
		c = resolver.query(RosterProvider.countGroupsRosterAvailableUri, null, null, args, null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
	}

	@Test
	public void roomMembersAreAddedAndReadFromTheRoster() {
		contact("bob@mail.example", "Bob");
		contact("carol@mail.example", "Carol");
		String room = "team@conference.mail.example";
		insert(RosterProvider.groupsChatUri, "room_id", room, "user", ALICE, "chat_members", "bob@mail.example");
		ContentValues more = new ContentValues();
		more.put("members", "carol@mail.example");
		// The update appends to the stored member list rather than replacing it, as the
		// comma-joined result shows.
		resolver.update(RosterProvider.groupsChatMoreMembersUri, more, "room_id = ?", new String[] { room });

		Cursor c = resolver.query(RosterProvider.groupsChatUri, null, null, new String[] { room }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("bob@mail.example,carol@mail.example", column(c, "chat_members"));
		c.close();
		// Both listed members have roster rows, and both come back as roster rows sorted by jid.
		c = resolver.query(RosterProvider.groupsChatMembersUri, null, null, new String[] { room }, "jid");
		assertEquals(2, c.getCount());
		c.close();
	}
}
