/*
 * A read-only version code and name. versionCode is a primitive int, so it reads 0 when never
 * filled.
 */
package com.zalvitec.android.bizbean.mail;

import java.io.Serializable;

/**
 * Latest version of the mobile app as published by the server.
 */
public class VersionMobileAppInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int versionCode;
	private String versionName;

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}
}
