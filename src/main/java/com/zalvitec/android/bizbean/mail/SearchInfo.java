/*
 * A read-only pair of search keyword and folder id; the class has only getters, and folderId is a
 * Long that may be null.
 */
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

	public Long getFolderId() {
		return folderId;
	}
}
