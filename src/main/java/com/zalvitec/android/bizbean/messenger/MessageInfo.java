/*
 * A mutable, serializable model for one chat row, set and read only through getters and setters.
 * The boolean fields are independent of each other, so nothing in the class stops one row from
 * carrying several of them at once. contactInfo uses the messenger ContactInfo subclass, and
 * groupProgressInfos is a raw List whose element type the class does not fix.
 */
package com.zalvitec.android.bizbean.messenger;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One row of a chat: a message, a file transfer, a group notice or a date separator.
 * progress is below 0 when no transfer is running, else 0..1.
 */
public class MessageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A primitive long, so an unset id reads as 0, not null.
	 */
	private long id;
	private String message;
	private String htmlMessage;
	private String image;
	private String path;
	/**
	 * Date is mutable and held by reference: changing the Date returned by getTime changes this
	 * row.
	 */
	private Date time;
	private boolean mine;
	private boolean separator;
	private boolean notifyGroup;
	private boolean showImage;
	private boolean showGroupLayout;
	private boolean showError;
	private boolean showReceiveButtons;
	/**
	 * Stored as given, with no range check.
	 */
	private int numUnread;
	private int deliveryStatus;
	/**
	 * The initializer runs only for rows built with new; Java deserialization restores the saved
	 * value instead.
	 */
	private float progress = -1.0F;
	private ContactInfo contactInfo;
	/**
	 * Null until setGroupProgressInfos is called, unlike the lists of the other messenger beans.
	 */
	private List groupProgressInfos;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getHtmlMessage() {
		return htmlMessage;
	}

	public void setHtmlMessage(String htmlMessage) {
		this.htmlMessage = htmlMessage;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public boolean isMine() {
		return mine;
	}

	public void setMine(boolean mine) {
		this.mine = mine;
	}

	public boolean isSeparator() {
		return separator;
	}

	public void setSeparator(boolean separator) {
		this.separator = separator;
	}

	public boolean isNotifyGroup() {
		return notifyGroup;
	}

	public void setNotifyGroup(boolean notifyGroup) {
		this.notifyGroup = notifyGroup;
	}

	public boolean isShowImage() {
		return showImage;
	}

	public void setShowImage(boolean showImage) {
		this.showImage = showImage;
	}

	public boolean isShowGroupLayout() {
		return showGroupLayout;
	}

	public void setShowGroupLayout(boolean showGroupLayout) {
		this.showGroupLayout = showGroupLayout;
	}

	public boolean isShowError() {
		return showError;
	}

	public void setShowError(boolean showError) {
		this.showError = showError;
	}

	public boolean isShowReceiveButtons() {
		return showReceiveButtons;
	}

	public void setShowReceiveButtons(boolean showReceiveButtons) {
		this.showReceiveButtons = showReceiveButtons;
	}

	public int getNumUnread() {
		return numUnread;
	}

	public void setNumUnread(int numUnread) {
		this.numUnread = numUnread;
	}

	public int getDeliveryStatus() {
		return deliveryStatus;
	}

	public void setDeliveryStatus(int deliveryStatus) {
		this.deliveryStatus = deliveryStatus;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public ContactInfo getContactInfo() {
		return contactInfo;
	}

	public void setContactInfo(ContactInfo contactInfo) {
		this.contactInfo = contactInfo;
	}

	public List getGroupProgressInfos() {
		return groupProgressInfos;
	}

	public void setGroupProgressInfos(List groupProgressInfos) {
		this.groupProgressInfos = groupProgressInfos;
	}
}
