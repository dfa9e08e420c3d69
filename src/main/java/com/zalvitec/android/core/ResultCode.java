/*
 * Maps each reply constant to its integer code, read through getCode; the codes 0, 1 and 2 follow
 * declaration order.
 */
package com.zalvitec.android.core;

/**
 * The "result" codes of the mail list replies: 0 is success, 1 a failed request, 2 a session the
 * server has ended (the list then goes back through onResumeHook).
 */
public enum ResultCode {
	SUCCESS(0),
	FAIL(1),
	DELETE(2);

	private final int code;

	private ResultCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
