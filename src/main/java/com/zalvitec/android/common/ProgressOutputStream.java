/*
 * Output stream filter that passes each write to the wrapped stream and then reports the running
 * byte count to a listener.
 */
package com.zalvitec.android.common;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ProgressOutputStream extends FilterOutputStream {
	private final ProgressListener listener;
	private long bytesWritten;
	private long totalLength;

	public ProgressOutputStream(OutputStream out, ProgressListener listener,
			long totalLength) {
		super(out);
		this.listener = listener;
		this.bytesWritten = 0L;
		this.totalLength = totalLength;
	}

	/**
	 * Each single-byte write triggers its own callback, so byte-at-a-time copying calls the
	 * listener once per byte.
	 */
	public void write(int oneByte) throws IOException {
		this.out.write(oneByte);
		this.bytesWritten += 1L;
		this.listener.onProgress(this.bytesWritten, this.totalLength);
	}

	public void write(byte[] buffer, int offset, int length)
			throws IOException {
		// Writing before counting means the reported count covers only writes that returned
		// without throwing.
		this.out.write(buffer, offset, length);
		this.bytesWritten += length;
		this.listener.onProgress(this.bytesWritten, this.totalLength);
	}
}
