/*
 * Stand-in for Smack's group file transfer, which no Smack release ships: written for this app
 * from its calls, on top of Smack 3.2.1's own file transfer.
 */
package org.jivesoftware.smackx.filetransfer.group;

/**
 * Name and size of the file that one group transfer offers to one recipient.
 */
public class PartitionInfo {
	private final String fileName;
	private final long fileSize;

	public PartitionInfo(String fileName, long fileSize) {
		this.fileName = fileName;
		this.fileSize = fileSize;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFileSize() {
		return fileSize;
	}
}
