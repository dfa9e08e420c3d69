/*
 * Multipart HTTP body that reports upload progress by wrapping the output stream in a
 * ProgressOutputStream whose total is this entity's content length.
 */
package com.zalvitec.android.common;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {
	private final ProgressListener listener;

	public ProgressMultipartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new ProgressOutputStream(outstream, listener,
				getContentLength()));
	}
}
