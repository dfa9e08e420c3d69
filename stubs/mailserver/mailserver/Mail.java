// Stand-in for the mail server the app talks to: one mail in a folder.
package mailserver;

import java.util.ArrayList;
import java.util.List;

/**
 * One copy of a mail. Every copy has its own uid, unique within its user's mailbox; the copies of
 * one sent mail share the messageId.
 */
class Mail {
	long uid;
	String messageId;
	String sender;
	String to = "";
	String cc = "";
	String bcc = "";
	String subject = "";
	String html = "";
	String text = "";
	long date;
	/** Star level, 0 to 2 ("rank"). */
	int rank;
	boolean seen;
	/** Delivery status shown in the sent folder; 0 elsewhere. */
	int status;
	/** In the sender's sent copy: the addresses it went to. */
	List<String> recipients = new ArrayList<String>();
	List<StoredFile> attachments = new ArrayList<StoredFile>();

	/** A copy with the given uid; the attachment list is copied, the files are shared. */
	Mail copy(long newUid) {
		Mail copy = new Mail();
		copy.uid = newUid;
		copy.messageId = messageId;
		copy.sender = sender;
		copy.to = to;
		copy.cc = cc;
		copy.bcc = bcc;
		copy.subject = subject;
		copy.html = html;
		copy.text = text;
		copy.date = date;
		copy.rank = rank;
		copy.seen = seen;
		copy.status = status;
		copy.recipients = new ArrayList<String>(recipients);
		copy.attachments = new ArrayList<StoredFile>(attachments);
		return copy;
	}

	long size() {
		long size = html.length() + text.length() + subject.length();
		for (StoredFile file : attachments) {
			size += file.data.length;
		}
		return size;
	}
}
