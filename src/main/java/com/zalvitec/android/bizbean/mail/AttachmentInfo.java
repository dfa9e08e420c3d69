/*
 * Describes one attachment by name, type and size, with up to three ways to reach its content. The
 * contentUri string is serialized, while the transient Uri and File are lost and come back null.
 * The four-argument constructor fills name, size and the local references, and leaves
 * attachmentId, fileType and contentUri null.
 */
package com.zalvitec.android.bizbean.mail;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;

/**
 * One attachment of a mail: the server's fileName, fileType and size, plus where the app keeps it.
 * The Uri and the local File are kept out of Gson and of the form (transient).
 */
public class AttachmentInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long attachmentId;
	private String fileName;
	private String fileType;
	/**
	 * Byte count that ComposeMessageInfo adds up for its total attachment size.
	 */
	private long size;
	private String contentUri;
	private transient Uri uri;
	private transient File file;

	public AttachmentInfo() {
	}

	public AttachmentInfo(String fileName, long size, File file, Uri uri) {
		this.fileName = fileName;
		this.size = size;
		this.file = file;
		this.uri = uri;
	}

	public Long getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(Long attachmentId) {
		this.attachmentId = attachmentId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getContentUri() {
		return contentUri;
	}

	public void setContentUri(String contentUri) {
		this.contentUri = contentUri;
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
