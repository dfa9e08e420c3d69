/*
 * Derives a file's extension from its name and maps extensions to mime types, first through
 * Android's MimeTypeMap, then by guessing from the whole name, and last falling back to the
 * wildcard.
 */
package com.zalvitec.android.utils;

import android.webkit.MimeTypeMap;

import java.net.URLConnection;

/**
 * Mime types of files, from their extensions.
 */
public class MimeTypeUtils {

	/**
	 * Lower-case extension of the file name without the dot; "" when there is none.
	 */
	public static String getExtension(String fileName) {
		if (fileName == null) {
			return "";
		}
		int dot = fileName.lastIndexOf('.');
		// No dot, a dot only in a directory part ("a.d/file"), or a trailing dot ("file.") all
		// give "".
		if (dot < 0 || dot < fileName.lastIndexOf('/') || dot == fileName.length() - 1) {
			return "";
		}
		return fileName.substring(dot + 1).toLowerCase();
	}

	/**
	 * Mime type for the extension, or guessed from the file name; the wildcard type when neither is
	 * known, so any viewer may be offered.
	 */
	public static String getMimeType(String extension, String fileName) {
		String type = null;
		if (extension != null && extension.length() > 0) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		}
		if (type == null && fileName != null) {
			type = URLConnection.guessContentTypeFromName(fileName);
		}
		if (type == null) {
			type = "*/*";
		}
		return type;
	}
}
