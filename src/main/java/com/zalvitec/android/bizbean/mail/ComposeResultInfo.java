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

	public void setResult(boolean result) {
		this.result = result;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public Long getUidInFolder() {
		return uidInFolder;
	}

	public void setUidInFolder(Long uidInFolder) {
		this.uidInFolder = uidInFolder;
	}
}
