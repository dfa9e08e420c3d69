/*
 * Fetches a URL into a local file and flattens request objects into form fields. download escapes
 * the URL, checks for status 200 and streams the body to disk in fixed-size chunks, always
 * disconnecting. toRequest reads a bean's getters or a map's entries through fieldsOf into a
 * sorted map. addField then picks how each value is written: as text, as repeated text, or as
 * serialized JSON. toParams runs the same path and joins the result into an encoded query string,
 * and nothing is kept between calls.
 */
package com.zalvitec.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Downloads files from the mail server and turns request beans into the form fields the server
 * pages read.
 *
 * A bean becomes one field per readable property (getX / isX), named after the property. A Map
 * becomes one field per entry. Null values are left out. Strings, numbers, booleans, characters
 * and enums are sent as their text, dates as milliseconds. A list or array of such values is sent
 * as the same field repeated. Any other value (a nested bean, a list of beans) is sent as its JSON
 * text (CommonUtils.serialize).
 */
public class FileDownloader {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Downloads the URL into the file of the given name in the directory, creating the directory
	 * when needed, and returns the stored file. Throws IOException when the server does not answer
	 * 200.
	 */
	public static File download(String url, String fileName, String dir) throws IOException {
		File directory = new File(dir);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		File file = new File(directory, fileName);

		// The raw URL is escaped first, so server paths holding spaces or non-ASCII file names can
		// be opened; the error message still shows the URL as given.
		HttpURLConnection connection = (HttpURLConnection) new URL(escapeUrl(url)).openConnection();
		try {
			// Reading the status sends the request; on any other status, redirects included, the
			// method throws before the output file is opened, though the directory may already
			// exist.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Download failed with HTTP " + status + ": " + url);
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int read;
				// read returns -1 at the end of the body; only the bytes actually read are
				// written, so the last, shorter chunk is not padded.
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
				in.close();
			}
		} finally {
			// Runs even when the status check throws, so the connection is released in every case.
			connection.disconnect();
		}
		return file;
	}

	/**
	 * The bean's (or map's) fields as a form for a RestTemplate POST.
	 */
	public static MultiValueMap<String, String> toRequest(Object source) {
		// A linked map keeps the order fields are added in, which is the alphabetical order of the
		// TreeMap from fieldsOf, so the same input always gives the same form.
		MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
		for (Map.Entry<String, Object> field : fieldsOf(source).entrySet()) {
			addField(form, field.getKey(), field.getValue());
		}
		return form;
	}

	/**
	 * The bean's (or map's) fields as a URL query string "name=value&...", values URL-encoded.
	 */
	public static String toParams(Object source) {
		StringBuilder params = new StringBuilder();
		try {
			// Built from toRequest, so the same value rules apply and a list field becomes one
			// pair per element: a map with id 7 and tags [a, b] gives "id=7&tags=a&tags=b".
			for (Map.Entry<String, List<String>> field : toRequest(source).entrySet()) {
				for (String value : field.getValue()) {
					if (params.length() > 0) {
						params.append('&');
					}
					params.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(value, "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this only wraps the checked exception.
			throw new IllegalStateException(e);
		}
		return params.toString();
	}

	/**
	 * Readable properties of a bean, or the entries of a map, by name; null values are left out.
	 */
	static Map<String, Object> fieldsOf(Object source) {
		// Sorted by name, each name once; a getX and an isX both give "x", and the one found later
		// replaces the other.
		Map<String, Object> fields = new TreeMap<String, Object>();
		if (source == null) {
			return fields;
		}
		if (source instanceof Map) {
			for (Object entry : ((Map) source).entrySet()) {
				Map.Entry mapEntry = (Map.Entry) entry;
				if (mapEntry.getKey() != null && mapEntry.getValue() != null) {
					// Keys of any type become their toString text; entries with a null key or null
					// value are dropped.
					fields.put(mapEntry.getKey().toString(), mapEntry.getValue());
				}
			}
			return fields;
		}
		for (Method method : source.getClass().getMethods()) {
			// Only public no-argument instance methods count; Object's own methods are skipped so
			// getClass never becomes a "class" field.
			if (method.getParameterTypes().length != 0 || Modifier.isStatic(method.getModifiers())
					|| method.getDeclaringClass() == Object.class) {
				continue;
			}
			String name = method.getName();
			String property;
			// "get" alone is not a getter, and an "is" method counts only when it returns boolean
			// or Boolean, so an isX returning int is ignored.
			if (name.startsWith("get") && name.length() > 3) {
				property = name.substring(3);
			} else if (name.startsWith("is") && name.length() > 2
					&& (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
				property = name.substring(2);
			} else {
				continue;
			}
			try {
				Object value = method.invoke(source);
				if (value != null) {
					// getUserName gives "userName", while getURL keeps "URL" (see decapitalize).
					fields.put(decapitalize(property), value);
				}
			} catch (Exception e) {
				// a getter that fails is left out of the request
			}
		}
		return fields;
	}

	/**
	 * True for values sent as plain text.
	 */
	static boolean isSimple(Object value) {
		return value instanceof CharSequence || value instanceof Number || value instanceof Boolean
				|| value instanceof Character || value instanceof Enum || value instanceof Date;
	}

	/**
	 * A Date becomes its epoch milliseconds and an enum its declared name, ignoring any toString
	 * override; a Date one second after the epoch gives "1000".
	 */
	static String simpleText(Object value) {
		if (value instanceof Date) {
			return String.valueOf(((Date) value).getTime());
		}
		if (value instanceof Enum) {
			return ((Enum) value).name();
		}
		return value.toString();
	}

	private static void addField(MultiValueMap<String, String> form, String name, Object value) {
		if (isSimple(value)) {
			form.add(name, simpleText(value));
			return;
		}
		// Only collections and object arrays can become repeated fields; a primitive array such as
		// int[] is not an Object[] and falls through to JSON.
		Collection values = null;
		if (value instanceof Collection) {
			values = (Collection) value;
		} else if (value instanceof Object[]) {
			values = java.util.Arrays.asList((Object[]) value);
		}
		// An empty list passes allSimple and adds nothing, so the field is absent from the form;
		// null elements are skipped.
		if (values != null && allSimple(values)) {
			for (Object item : values) {
				if (item != null) {
					form.add(name, simpleText(item));
				}
			}
			return;
		}
		// Nested beans, maps and mixed lists are sent whole, as the JSON text from
		// CommonUtils.serialize.
		form.add(name, String.valueOf(CommonUtils.serialize(value)));
	}

	private static boolean allSimple(Collection values) {
		for (Iterator iterator = values.iterator(); iterator.hasNext();) {
			Object item = iterator.next();
			if (item != null && !isSimple(item)) {
				return false;
			}
		}
		return true;
	}

	private static String decapitalize(String name) {
		// Follows the JavaBeans rule: a name starting with two capitals stays as it is ("URL"),
		// otherwise the first letter is lowered ("Id" gives "id", "X" gives "x").
		if (name.length() > 1 && Character.isUpperCase(name.charAt(0))
				&& Character.isUpperCase(name.charAt(1))) {
			return name;
		}
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * Percent-encodes the characters a URL may not hold as they are (spaces, quotes, non-ASCII),
	 * leaving everything else, including existing escapes, untouched.
	 */
	private static String escapeUrl(String url) throws UnsupportedEncodingException {
		StringBuilder escaped = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// Escaped are control characters and space, DEL and everything above ASCII, and the
			// listed punctuation; '%' is not listed, so an existing "%20" passes through
			// unchanged.
			if (c <= ' ' || c >= 127 || "\"<>{}|\\^`".indexOf(c) >= 0) {
				if (Character.isHighSurrogate(c) && i + 1 < url.length()) {
					// A surrogate pair is one character, so both halves are encoded together into
					// its UTF-8 bytes, and i skips the low half.
					escaped.append(URLEncoder.encode(url.substring(i, i + 2), "UTF-8"));
					i++;
				} else {
					// URLEncoder writes a space as '+', which a URL path does not read as a space,
					// so it becomes "%20": "a b.pdf" gives "a%20b.pdf".
					escaped.append(URLEncoder.encode(String.valueOf(c), "UTF-8").replace("+", "%20"));
				}
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
