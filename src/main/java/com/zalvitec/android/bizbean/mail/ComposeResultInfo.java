/*
 * Read-only reply bean with no setters: Gson fills the fields directly, and any field missing from
 * the reply stays false, 0 or null.
 */
package com.zalvitec.android.bizbean.mail;

import java.io.Serializable;

/**
 * Reply of mobileCompMsg.html, read by Gson: result, errorCode (1 = bad address), uidInFolder.
 */
public class ComposeResultInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean result;
	private int errorCode;
	private Long uidInFolder;

	public boolean isResult() {
		return result;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public Long getUidInFolder() {
		return uidInFolder;
	}
}
