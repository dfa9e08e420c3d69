package com.zalvitec.android.bizbean.mail;

import java.io.Serializable;

/**
 * Criteria of a local mail search: the keyword and the folder searched.
 */
public class SearchInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String keyword;
	private Long folderId;

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public Long getFolderId() {
		return folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}
}
