// Stand-in for the mail server the app talks to: one user's account and mailbox.
package mailserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A user with folders, signatures and the files uploaded for the mails being composed. */
class User {

	/** A signature of the user's settings. */
	static class Signature {
		final int id;
		final String name;
		final String content;

		Signature(int id, String name, String content) {
			this.id = id;
			this.name = name;
			this.content = content;
		}
	}

	final String email;
	final String password;
	final String fullName;
	final int accountId;
	final int domainId;
	final List<Folder> folders = new ArrayList<Folder>();
	final List<Signature> signatures = new ArrayList<Signature>();
	int defaultSignature;
	String dateFormat = "dd-MM-yyyy (EEEE) H:mm a";
	/** Uploaded files per composeId. */
	final Map<Long, List<StoredFile>> uploads = new HashMap<Long, List<StoredFile>>();
	/** The push registration id the app sent, or null. */
	String pushId;
	private long nextId = 1;

	User(String email, String password, String fullName, int accountId, int domainId) {
		this.email = email;
		this.password = password;
		this.fullName = fullName;
		this.accountId = accountId;
		this.domainId = domainId;
		Folder root = new Folder(nextId(), "MyMailbox", Folder.ROOT, null);
		folders.add(new Folder(nextId(), "Inbox", Folder.INBOX, null));
		folders.add(new Folder(nextId(), "Drafts", Folder.DRAFTS, null));
		folders.add(new Folder(nextId(), "Sent", Folder.SENT, null));
		folders.add(new Folder(nextId(), "Trash", Folder.TRASH, null));
		folders.add(new Folder(nextId(), "Spam", Folder.SPAM, null));
		folders.add(root);
	}

	/** Ids for folders and mail uids, unique within this mailbox. */
	long nextId() {
		return nextId++;
	}

	/** "Full Name <address>". */
	String address() {
		return fullName + " <" + email + ">";
	}

	Folder folderByPath(String path) {
		for (Folder folder : folders) {
			if (folder.path.equals(path)) {
				return folder;
			}
		}
		return null;
	}

	Folder folderById(long id) {
		for (Folder folder : folders) {
			if (folder.id == id) {
				return folder;
			}
		}
		return null;
	}

	Folder folderByType(int type) {
		for (Folder folder : folders) {
			if (folder.type == type) {
				return folder;
			}
		}
		return null;
	}

	/** The folder holding the uid, or null. */
	Folder folderOf(long uid) {
		for (Folder folder : folders) {
			if (folder.mails.containsKey(uid)) {
				return folder;
			}
		}
		return null;
	}

	List<Folder> children(Folder parent) {
		List<Folder> children = new ArrayList<Folder>();
		for (Folder folder : folders) {
			if (folder.parent == parent) {
				children.add(folder);
			}
		}
		return children;
	}

	/** The folder and all folders below it. */
	List<Folder> subtree(Folder top) {
		List<Folder> result = new ArrayList<Folder>();
		result.add(top);
		for (Folder child : children(top)) {
			result.addAll(subtree(child));
		}
		return result;
	}

	/** Puts a mail into a folder under a new uid. */
	Mail store(Folder folder, Mail mail) {
		Mail copy = mail.copy(nextId());
		folder.add(copy);
		return copy;
	}

	long usedStorage() {
		long size = 0;
		for (Folder folder : folders) {
			for (Mail mail : folder.mails.values()) {
				size += mail.size();
			}
		}
		return size;
	}
}
