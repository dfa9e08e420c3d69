/*
 * Checks names by their extension against a fixed image list, and paths by whether a regular file
 * exists there.
 */
package com.zalvitec.android.utils;

import java.io.File;

/**
 * Checks on file names and paths.
 */
public class FileUtils {

	private static final String[] IMAGE_EXTENSIONS = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };

	/**
	 * True when the name (or path) ends in an image extension.
	 */
	public static boolean isImageFile(String fileName) {
		// Null or extension-less names give "", which matches nothing; "Photo.JPG" matches because
		// the extension comes back lower-cased.
		String extension = MimeTypeUtils.getExtension(fileName);
		for (String imageExtension : IMAGE_EXTENSIONS) {
			if (imageExtension.equals(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the value is the path of an existing file on the device.
	 */
	public static boolean isFilePath(String path) {
		if (path == null || path.length() == 0) {
			return false;
		}
		return new File(path).isFile();
	}
}
