/*
 * A mutable, serializable row of the mail list that stands for either a folder's mail or a chat
 * conversation, the conversation case using chatKey, groupChat, numParticipant and numUreadStr.
 * Most values pass through plain getters and setters, and some fields are also public so adapters
 * can read them without calls. setSenderStr derives displaySender, flags holds per-row change
 * marks written by setChanges and read by isSet, and copyValue refreshes a row in place so lists
 * and collections that hold the instance keep it. equals and hashCode go by the local id alone.
 */
package com.zalvitec.android.bizbean.mail;

import android.text.Spanned;

import com.zalvitec.android.config.mail.MessageFlag;
import com.zalvitec.android.core.model.MessageChangeType;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * One row of a mail list: a mail of a folder, or (on the main screen) a chat conversation.
 * The public fields are read directly by the list adapters.
 */
public class MessageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public Long id;
	public Long uid;
	public String mesId;
	private Long folderId;
	private String chatKey;
	public String subject;
	private String senderStr;
	/**
	 * Only setSenderStr and copyValue keep this in step with senderStr; being public, it can also
	 * be assigned directly, which leaves the two apart.
	 */
	public String displaySender;
	private String toList;
	private String ccList;
	private String bccList;
	public String htmlContent;
	public String textContent;
	/**
	 * Transient, so it is null after the row is deserialized even when htmlContent is set.
	 */
	public transient Spanned htmlSpanned;
	public String dtStr;
	private Long date;
	/**
	 * An Integer, so it is null until setStar or copyValue gives it a value; setStar takes an int
	 * and cannot set it back to null.
	 */
	private Integer star;
	private boolean seen;
	public boolean attachedFile;
	private int attachment;
	private List<AttachmentInfo> attachmentInfo;
	public Integer status;
	private int statusMobile;
	private int statusWeb;
	private boolean groupChat;
	private int numParticipant;
	private String numUreadStr;
	private String avatarPath;
	private boolean selected;
	/**
	 * Starts empty and is never set to null; copyValue gives the row a fresh EnumSet instead of
	 * sharing the source's set.
	 */
	private Set<MessageFlag> flags = EnumSet.noneOf(MessageFlag.class);

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getUid() {
		return uid;
	}

	public void setUid(Long uid) {
		this.uid = uid;
	}

	public String getMesId() {
		return mesId;
	}

	public void setMesId(String mesId) {
		this.mesId = mesId;
	}

	public Long getFolderId() {
		return folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public String getChatKey() {
		return chatKey;
	}

	public void setChatKey(String chatKey) {
		this.chatKey = chatKey;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSenderStr() {
		return senderStr;
	}

	public String getToList() {
		return toList;
	}

	public void setToList(String toList) {
		this.toList = toList;
	}

	public String getCcList() {
		return ccList;
	}

	public void setCcList(String ccList) {
		this.ccList = ccList;
	}

	public String getBccList() {
		return bccList;
	}

	public void setBccList(String bccList) {
		this.bccList = bccList;
	}

	public String getHtmlContent() {
		return htmlContent;
	}

	public void setHtmlContent(String htmlContent) {
		this.htmlContent = htmlContent;
	}

	public String getTextContent() {
		return textContent;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}

	public Spanned getHtmlSpanned() {
		return htmlSpanned;
	}

	public void setHtmlSpanned(Spanned htmlSpanned) {
		this.htmlSpanned = htmlSpanned;
	}

	public String getDtStr() {
		return dtStr;
	}

	public void setDtStr(String dtStr) {
		this.dtStr = dtStr;
	}

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	public Integer getStar() {
		return star;
	}

	public boolean isSeen() {
		return seen;
	}

	public void setSeen(boolean seen) {
		this.seen = seen;
	}

	public boolean isAttachedFile() {
		return attachedFile;
	}

	public void setAttachedFile(boolean attachedFile) {
		this.attachedFile = attachedFile;
	}

	public int getAttachment() {
		return attachment;
	}

	public void setAttachment(int attachment) {
		this.attachment = attachment;
	}

	public List<AttachmentInfo> getAttachmentInfo() {
		return attachmentInfo;
	}

	public void setAttachmentInfo(List<AttachmentInfo> attachmentInfo) {
		this.attachmentInfo = attachmentInfo;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public int getStatusMobile() {
		return statusMobile;
	}

	public void setStatusMobile(int statusMobile) {
		this.statusMobile = statusMobile;
	}

	public int getStatusWeb() {
		return statusWeb;
	}

	public void setStatusWeb(int statusWeb) {
		this.statusWeb = statusWeb;
	}

	public boolean isGroupChat() {
		return groupChat;
	}

	public void setGroupChat(boolean groupChat) {
		this.groupChat = groupChat;
	}

	public int getNumParticipant() {
		return numParticipant;
	}

	public void setNumParticipant(int numParticipant) {
		this.numParticipant = numParticipant;
	}

	public String getNumUreadStr() {
		return numUreadStr;
	}

	public void setNumUreadStr(String numUreadStr) {
		this.numUreadStr = numUreadStr;
	}

	public String getAvatarPath() {
		return avatarPath;
	}

	public void setAvatarPath(String avatarPath) {
		this.avatarPath = avatarPath;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setStar(int star) {
		this.star = star;
	}

	/**
	 * Sets the sender address; displaySender (what the list shows and sorts by) is its personal
	 * part, or the address itself when it has none.
	 */
	public void setSenderStr(String senderStr) {
		this.senderStr = senderStr;
		// displaySender starts as the whole string, so a null sender gives a null displaySender
		// and an address without '<' is shown unchanged and untrimmed.
		this.displaySender = senderStr;
		if (senderStr != null) {
			int bracket = senderStr.indexOf('<');
			// Needs text before the '<': for "Team" <t@host> the index is 7, and the prefix loses
			// its quotes and trailing space to give Team. A value starting with '<' keeps the
			// whole string, brackets included, and a prefix of only spaces and quotes gives an
			// empty name.
			if (bracket > 0) {
				this.displaySender = senderStr.substring(0, bracket).replace("\"", "").trim();
			}
		}
	}

	public boolean isSet(MessageFlag flag) {
		return this.flags.contains(flag);
	}

	/** Sets (or clears) the flag of each change, e.g. DELETED for a mail the server removed. */
	public void setChanges(MessageChangeType[] changes, boolean set) {
		for (MessageChangeType change : changes) {
			// valueOf matches by constant name, so a change type whose name is not a MessageFlag
			// constant throws IllegalArgumentException, with the flags of earlier entries in the
			// array already changed.
			MessageFlag flag = MessageFlag.valueOf(change.name());
			if (set) {
				this.flags.add(flag);
			} else {
				this.flags.remove(flag);
			}
		}
	}

	/** Copies every value of the given row into this one, so this row keeps its identity. */
	public void copyValue(MessageInfo msg) {
		// Every field except selected is overwritten, so a refreshed row keeps its selection state
		// in the list.
		this.id = msg.id;
		this.uid = msg.uid;
		this.mesId = msg.mesId;
		this.folderId = msg.folderId;
		this.chatKey = msg.chatKey;
		this.subject = msg.subject;
		this.senderStr = msg.senderStr;
		this.displaySender = msg.displaySender;
		this.toList = msg.toList;
		this.ccList = msg.ccList;
		this.bccList = msg.bccList;
		this.htmlContent = msg.htmlContent;
		this.textContent = msg.textContent;
		this.htmlSpanned = msg.htmlSpanned;
		this.dtStr = msg.dtStr;
		this.date = msg.date;
		this.star = msg.star;
		this.seen = msg.seen;
		this.attachedFile = msg.attachedFile;
		this.attachment = msg.attachment;
		// attachmentInfo and htmlSpanned are copied as references, so both rows then point at the
		// same list and Spanned objects.
		this.attachmentInfo = msg.attachmentInfo;
		this.status = msg.status;
		this.statusMobile = msg.statusMobile;
		this.statusWeb = msg.statusWeb;
		this.groupChat = msg.groupChat;
		this.numParticipant = msg.numParticipant;
		this.numUreadStr = msg.numUreadStr;
		this.avatarPath = msg.avatarPath;
		// A new set is built so that later setChanges calls on either row do not affect the other.
		this.flags = EnumSet.noneOf(MessageFlag.class);
		this.flags.addAll(msg.flags);
	}

	/** Two rows are the same message when they have the same local id. */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// A row with a null id equals only itself, matching the identity fallback of hashCode; two
		// unsaved rows with the same content are different.
		return o instanceof MessageInfo && this.id != null && this.id.equals(((MessageInfo) o).id);
	}

	@Override
	public int hashCode() {
		// The hash follows id, so giving a row an id, or a new one, while it is in a HashSet or is
		// a HashMap key leaves it under the old hash, where lookups no longer find it.
		return this.id != null ? this.id.hashCode() : System.identityHashCode(this);
	}
}
