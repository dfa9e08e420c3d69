/*
 * Carries one contact's display data (name, email, avatar, status message and three separate
 * status codes) plus a selection flag. It takes tree placement and identity from BaseInfo, so two
 * contacts compare equal by local id and parent, not by email.
 */
package com.zalvitec.android.bizbean.addressbook;

/**
 * A contact of the address book (a roster entry); email is its JID.
 */
public class ContactInfo extends BaseInfo {

	private static final long serialVersionUID = 1L;

	private String name;
	private String email;
	private String avatar;
	private String statusMsg;
	private int status;
	private int statusMobile;
	private int statusWeb;
	private int abType;
	private int star;
	/**
	 * Selection is kept on the bean rather than on a row view, so it is serialized with the
	 * contact.
	 */
	private boolean selected;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getStatusMsg() {
		return statusMsg;
	}

	public void setStatusMsg(String statusMsg) {
		this.statusMsg = statusMsg;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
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

	public void setAbType(int abType) {
		this.abType = abType;
	}

	public int getStar() {
		return star;
	}

	public void setStar(int star) {
		this.star = star;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
