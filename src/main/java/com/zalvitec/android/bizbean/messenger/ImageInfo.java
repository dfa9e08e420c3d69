/*
 * A mutable, serializable entry of the photo grid holding the media id, file path, content Uri and
 * checked state. The picker reads and flips checked as pictures are chosen.
 */
package com.zalvitec.android.bizbean.messenger;

import android.net.Uri;

import java.io.Serializable;

/**
 * A picture of the photo picker grid.
 */
public class ImageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String path;
	/**
	 * Transient, so the Uri is null after deserialization while id and path are kept.
	 */
	private transient Uri uri;
	private boolean checked;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
