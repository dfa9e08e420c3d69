/*
 * Callback that receives a running count of bytes written and the expected total length.
 */
package com.zalvitec.android.common;

public abstract interface ProgressListener {
  public abstract void onProgress(long bytesWritten, long totalLength);
}
