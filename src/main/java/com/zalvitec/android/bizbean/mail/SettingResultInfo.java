/*
 * Holds the used storage as a long and a list of signatures. signatureList is a raw List, so
 * callers must cast its elements; usedStorage reads 0 when never filled.
 */
package com.zalvitec.android.bizbean.mail;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of mobileSetting.html, read by Gson: usedStorage and signatureList.
 */
public class SettingResultInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private long usedStorage;
	private List signatureList;

	public long getUsedStorage() {
		return usedStorage;
	}

	public List getSignatureList() {
		return signatureList;
	}

	public void setSignatureList(List signatureList) {
		this.signatureList = signatureList;
	}
}
