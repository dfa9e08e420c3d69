/*
 * Static helpers for the screens: URL encoding and decoding as UTF-8, readable file sizes,
 * splitting address lists, making file names usable, and turning objects into JSON text. serialize
 * walks a value through toJson, which recurses one level at a time and stops at MAX_DEPTH. Lists
 * and arrays become JSON arrays; maps and classes in the com.zalvitec. package become JSON objects
 * built from FileDownloader.fieldsOf.
 */
package com.zalvitec.android.utils;

import com.zalvitec.android.config.ServerConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers shared by the screens: freeing memory when a screen goes, encoding of values
 * exchanged with the server, and text formatting of sizes, addresses and file names.
 */
public class CommonUtils {

	/**
	 * Values nested deeper than this become JSON null, which also ends the recursion for
	 * structures that contain themselves.
	 */
	private static final int MAX_DEPTH = 8;

	/**
	 * Asks the VM to reclaim the memory (bitmaps, views) of screens that were just destroyed.
	 */
	public static void release() {
		System.gc();
	}

	/**
	 * URL-encodes a value (UTF-8) as the server expects it, e.g. the login name.
	 */
	public static String encode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Decodes a URL-encoded (UTF-8) value from the server, e.g. the signature text.
	 */
	public static String decode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The mail server that serves the account. Every account is served by the configured server
	 * (ServerConfig).
	 */
	public static String resolveServer(String email) {
		return ServerConfig.BASE_URL;
	}

	/**
	 * The room name of a group chat address: "room@conference.host/nick" gives "room".
	 */
	public static String extractRoomName(String roomJid) {
		if (roomJid == null) {
			return null;
		}
		// Everything before the first '@' is the room: "room@conf/nick" gives "room". Without an
		// '@', the text stops at the first '/': "room/nick" gives "room". Without either, the text
		// is returned as it is.
		int at = roomJid.indexOf('@');
		if (at >= 0) {
			return roomJid.substring(0, at);
		}
		int slash = roomJid.indexOf('/');
		return slash >= 0 ? roomJid.substring(0, slash) : roomJid;
	}

	/**
	 * A byte count as text for the user: "512 B", "1.5 KB", "2.3 MB", "1.1 GB".
	 */
	public static String formatFileSize(long size) {
		// Each unit is reached by dividing by 1024, and "0.#" keeps at most one decimal: 1023
		// gives "1023 B", 1536 gives "1.5 KB", 2048 gives "2 KB".
		if (size < 1024) {
			return size + " B";
		}
		DecimalFormat format = new DecimalFormat("0.#");
		double value = size / 1024.0;
		if (value < 1024) {
			return format.format(value) + " KB";
		}
		value = value / 1024.0;
		if (value < 1024) {
			return format.format(value) + " MB";
		}
		return format.format(value / 1024.0) + " GB";
	}

	/**
	 * Splits an address list at commas and semicolons that are outside quotes and angle brackets,
	 * e.g. "\"Kim, A\" &lt;a@x.com&gt;, b@x.com" gives two entries. Entries are trimmed; blank ones
	 * are dropped.
	 */
	public static List<String> parseAddresses(String addresses) {
		List<String> result = new ArrayList<String>();
		if (addresses == null) {
			return result;
		}
		StringBuilder current = new StringBuilder();
		boolean quoted = false;
		boolean bracketed = false;
		for (int i = 0; i < addresses.length(); i++) {
			char c = addresses.charAt(i);
			// Quotes toggle, and angle brackets inside quotes are ignored; the quote and bracket
			// characters themselves stay in the entry.
			if (c == '"') {
				quoted = !quoted;
			} else if (c == '<' && !quoted) {
				bracketed = true;
			} else if (c == '>' && !quoted) {
				bracketed = false;
			}
			if ((c == ',' || c == ';') && !quoted && !bracketed) {
				addAddress(result, current);
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		// The last entry has no separator after it, so it is added once the loop ends.
		addAddress(result, current);
		return result;
	}

	private static void addAddress(List<String> result, StringBuilder address) {
		String entry = address.toString().trim();
		if (entry.length() > 0) {
			result.add(entry);
		}
	}

	/**
	 * Replaces the characters that file systems do not allow in a name (\ / : * ? " &lt; &gt; |
	 * and control characters) with '_'.
	 */
	public static String sanitizeFileName(String fileName) {
		StringBuilder sanitized = new StringBuilder(fileName.length());
		for (int i = 0; i < fileName.length(); i++) {
			char c = fileName.charAt(i);
			// Characters below a space (0 to 31) are the control characters: "a/b:c.txt" becomes
			// "a_b_c.txt".
			if (c < ' ' || "\\/:*?\"<>|".indexOf(c) >= 0) {
				sanitized.append('_');
			} else {
				sanitized.append(c);
			}
		}
		return sanitized.toString();
	}

	/**
	 * The value as JSON text: a bean or map becomes an object of its properties, a list or array
	 * an array, plain values stay as they are and other objects (files, URIs, styled text) become
	 * their text.
	 */
	public static Object serialize(Object value) {
		try {
			Object json = toJson(value, 0);
			// A string at the top is quoted so the result is valid JSON text: "hi" gives "\"hi\"",
			// and null gives "null".
			return json instanceof String ? JSONObject.quote((String) json) : json.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Object toJson(Object value, int depth) throws JSONException {
		if (value == null || depth > MAX_DEPTH) {
			return JSONObject.NULL;
		}
		// Numbers and booleans are kept as they are, so they come out unquoted in the JSON.
		if (value instanceof Number || value instanceof Boolean) {
			return value;
		}
		if (FileDownloader.isSimple(value)) {
			return FileDownloader.simpleText(value);
		}
		// Collections and object arrays become JSON arrays, with each item converted one level
		// deeper.
		if (value instanceof Collection || value instanceof Object[]) {
			JSONArray array = new JSONArray();
			Collection items = value instanceof Collection ? (Collection) value
					: java.util.Arrays.asList((Object[]) value);
			for (Object item : items) {
				array.put(toJson(item, depth + 1));
			}
			return array;
		}
		// Maps and classes in the com.zalvitec. package become JSON objects whose values are
		// converted one level deeper; objects of any other class end up as their toString().
		if (value instanceof Map || value.getClass().getName().startsWith("com.zalvitec.")) {
			JSONObject object = new JSONObject();
			for (Map.Entry<String, Object> field : FileDownloader.fieldsOf(value).entrySet()) {
				object.put(field.getKey(), toJson(field.getValue(), depth + 1));
			}
			return object;
		}
		return value.toString();
	}
}
