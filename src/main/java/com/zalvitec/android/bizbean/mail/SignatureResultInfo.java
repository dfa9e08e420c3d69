/*
 * A read-only record of one signature: its id, display name and HTML content, all exposed through
 * getters only.
 */
package com.zalvitec.android.bizbean.mail;

import java.io.Serializable;

/**
 * One signature of the signatureList in the mobileSetting.html reply (read by Gson).
 */
public class SignatureResultInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * An Integer, so a signature without an id reads as null rather than 0.
	 */
	private Integer signatureId;
	/** The name the settings screen lists it under. */
	private String signatureName;
	/** The HTML put under a new mail when this signature is chosen. */
	private String signatureContent;

	public Integer getSignatureId() {
		return signatureId;
	}

	public String getSignatureName() {
		return signatureName;
	}

	public String getSignatureContent() {
		return signatureContent;
	}
}
