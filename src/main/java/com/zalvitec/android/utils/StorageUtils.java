/*
 * Makes sure a directory and a file in it exist, creating either when missing.
 */
package com.zalvitec.android.utils;

import java.io.File;
import java.io.IOException;

/**
 * File creation on the device storage.
 */
public class StorageUtils {

	/**
	 * Creates the directory if needed and an empty file of the given name in it, and returns the
	 * file. An existing file is kept as it is. Returns null when the file cannot be created.
	 */
	public static File createFile(File dir, String name) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, name);
		try {
			// createNewFile returns false for an existing file, which is ignored, so old content
			// stays; only an I/O failure gives null.
			file.createNewFile();
		} catch (IOException e) {
			return null;
		}
		return file;
	}
}
