/*
 * Unchecked exception for application errors, optionally carrying a message and a cause.
 */
package com.zalvitec.android.exception;

public class AppException extends RuntimeException {
	public AppException() {
	}

	public AppException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
