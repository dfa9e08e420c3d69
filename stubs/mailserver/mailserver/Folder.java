// Stand-in for the mail server the app talks to: one mail folder.
package mailserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A folder with its mails by uid. The revision goes up with every change; each removed uid is
 * remembered with the revision that removed it, for the deleted list.
 */
class Folder {
	/** Folder types the app uses. */
	static final int INBOX = 1;
	static final int DRAFTS = 2;
	static final int SENT = 3;
	static final int TRASH = 4;
	static final int SPAM = 5;
	static final int USER = 6;
	static final int ROOT = 9;

	final long id;
	String path;
	final int type;
	Folder parent;
	long revision = 1;
	final Map<Long, Mail> mails = new LinkedHashMap<Long, Mail>();
	/** Pairs of {revision, uid}, one per removed mail. */
	final List<long[]> removed = new ArrayList<long[]>();

	Folder(long id, String path, int type, Folder parent) {
		this.id = id;
		this.path = path;
		this.type = type;
		this.parent = parent;
	}

	void add(Mail mail) {
		mails.put(mail.uid, mail);
		revision++;
	}

	Mail remove(long uid) {
		Mail mail = mails.remove(uid);
		if (mail != null) {
			revision++;
			removed.add(new long[] { revision, uid });
		}
		return mail;
	}

	/** Uids removed after the given revision. */
	List<Long> removedSince(long sinceRevision) {
		List<Long> uids = new ArrayList<Long>();
		for (long[] entry : removed) {
			if (entry[0] > sinceRevision) {
				uids.add(entry[1]);
			}
		}
		return uids;
	}

	/** Mails from oldest to newest; position 1 is the oldest, as the app's itemFrom counts. */
	List<Mail> sorted() {
		List<Mail> list = new ArrayList<Mail>(mails.values());
		list.sort(Comparator.comparingLong((Mail m) -> m.date).thenComparingLong(m -> m.uid));
		return list;
	}

	int unread() {
		int count = 0;
		for (Mail mail : mails.values()) {
			if (!mail.seen) {
				count++;
			}
		}
		return count;
	}

	/** The last segment of the path: "MyMailbox.Work" gives "Work". */
	String name() {
		return path.substring(path.lastIndexOf('.') + 1);
	}
}
