/*
 * Scans one file through a MediaScannerConnection. setConnection must hand in the connection
 * before it connects; then onMediaScannerConnected asks for the scan, and onScanCompleted drops
 * the connection again.
 */
package com.zalvitec.android.messenger.media;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Scans one file into the media store as soon as the scanner connection is up, and disconnects
 * when the scan is done. Subclasses act on the scanned path in onScanCompleted.
 */
public class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
	private final String file;
	private MediaScannerConnection connection;

	public MediaScanClient(String file) {
		this.file = file;
	}

	public void setConnection(MediaScannerConnection connection) {
		this.connection = connection;
	}

	public void onMediaScannerConnected() {
		// Without an earlier setConnection there is no connection to scan with, and the callback
		// does nothing.
		if (connection != null) {
			connection.scanFile(file, null);
		}
	}

	public void onScanCompleted(String path, Uri uri) {
		if (connection != null) {
			connection.disconnect();
		}
	}
}
