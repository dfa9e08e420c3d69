/*
 * Carries a request that loads existing mail content into a compose screen, tied to composeId and
 * a type. folderFullName and mailId name a single mail. folderNames and mailIdList start empty and
 * have no setters, so callers add entries to the lists the getters return.
 */
package com.zalvitec.android.bizbean.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * Form of action=loadContentMessage on composemessage.html: type 2 loads one mail
 * (folderFullName, mailId), type 12 several (folderNames, mailIdList).
 */
public class GetMessage2ComposeInfo extends BaseParamInfo {

	private static final long serialVersionUID = 1L;

	private long composeId;
	/**
	 * A boxed Integer, so left unset it is null rather than 0.
	 */
	private Integer type;
	private String folderFullName;
	private String mailId;
	private List<String> folderNames = new ArrayList<String>();
	private List<String> mailIdList = new ArrayList<String>();

	public long getComposeId() {
		return composeId;
	}

	public void setComposeId(long composeId) {
		this.composeId = composeId;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getFolderFullName() {
		return folderFullName;
	}

	public void setFolderFullName(String folderFullName) {
		this.folderFullName = folderFullName;
	}

	public String getMailId() {
		return mailId;
	}

	public void setMailId(String mailId) {
		this.mailId = mailId;
	}

	public List<String> getFolderNames() {
		return folderNames;
	}

	public List<String> getMailIdList() {
		return mailIdList;
	}
}
