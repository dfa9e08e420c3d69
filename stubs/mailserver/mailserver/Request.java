// Stand-in for the mail server the app talks to: the parameters and files of one HTTP request.
package mailserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects the query-string parameters and the body of a request. The body may be
 * application/x-www-form-urlencoded (the app's RestTemplate forms) or multipart/form-data (the file
 * that HttpClient sends for an upload). A field is found under its own name, or inside a value that
 * holds a JSON object.
 */
class Request {

	/** A file part of a multipart body. */
	static class Part {
		final String fileName;
		final String contentType;
		final byte[] data;

		Part(String fileName, String contentType, byte[] data) {
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data;
		}
	}

	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
	private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";]+)");

	final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
	final Map<String, Part> files = new LinkedHashMap<String, Part>();

	Request(HttpExchange exchange) throws IOException {
		parseForm(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		byte[] body = exchange.getRequestBody().readAllBytes();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType == null) {
			contentType = "";
		}
		if (contentType.toLowerCase().startsWith("multipart/form-data")) {
			parseMultipart(body, boundary(contentType));
		} else if (body.length > 0) {
			Charset charset = charset(contentType);
			parseForm(new String(body, charset), charset);
		}
	}

	/** The first value of the field, or null. */
	String get(String name) {
		List<String> values = list(name);
		return values.isEmpty() ? null : values.get(0);
	}

	long getLong(String name, long fallback) {
		try {
			return Long.parseLong(get(name).trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	int getInt(String name, int fallback) {
		return (int) getLong(name, fallback);
	}

	/** "true" is true; anything else, or no value, is false. */
	boolean getBoolean(String name) {
		return "true".equals(get(name));
	}

	/** True when the field is there and not blank. */
	boolean has(String name) {
		String value = get(name);
		return value != null && value.trim().length() > 0;
	}

	/** Every element of a list field whose values are also comma-separated ("7,9"). */
	List<String> commaList(String name) {
		List<String> result = new ArrayList<String>();
		for (String value : list(name)) {
			for (String part : value.split(",")) {
				if (part.trim().length() > 0) {
					result.add(part.trim());
				}
			}
		}
		return result;
	}

	/** Every value of the field (a list is sent as the field repeated). */
	List<String> list(String name) {
		List<String> result = new ArrayList<String>();
		if (params.containsKey(name)) {
			result.addAll(params.get(name));
		}
		if (result.isEmpty()) {
			// a bean sent as one JSON value, e.g. acctInfo={"userName":...}
			for (List<String> values : params.values()) {
				for (String value : values) {
					String found = fromJsonObject(value, name);
					if (found != null) {
						result.add(found);
					}
				}
			}
		}
		return result;
	}

	private static String fromJsonObject(String value, String name) {
		String trimmed = value.trim();
		if (!trimmed.startsWith("{")) {
			return null;
		}
		try {
			JsonObject object = JsonParser.parseString(trimmed).getAsJsonObject();
			JsonElement element = object.get(name);
			if (element == null || element.isJsonNull()) {
				return null;
			}
			return element.isJsonPrimitive() ? element.getAsString() : element.toString();
		} catch (Exception e) {
			return null;
		}
	}

	private void parseForm(String form, Charset charset) {
		if (form == null || form.length() == 0) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			add(decode(key, charset), decode(value, charset));
		}
	}

	/** URL-decodes; a value the app sent unencoded (a stray "%") is taken as it is. */
	private static String decode(String text, Charset charset) {
		try {
			return URLDecoder.decode(text, charset.name());
		} catch (IllegalArgumentException e) {
			return text;
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	private void add(String key, String value) {
		List<String> values = params.get(key);
		if (values == null) {
			values = new ArrayList<String>();
			params.put(key, values);
		}
		values.add(value);
	}

	private void parseMultipart(byte[] body, String boundary) {
		if (boundary == null) {
			return;
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length;
			// "--" after the delimiter closes the body
			if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
				break;
			}
			partStart += 2; // CRLF
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			if (headerEnd >= 0 && headerEnd < next) {
				String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
				int dataStart = headerEnd + 4;
				int dataEnd = Math.max(dataStart, next - 2); // CRLF before the delimiter
				byte[] data = new byte[dataEnd - dataStart];
				System.arraycopy(body, dataStart, data, 0, data.length);
				addPart(headers, data);
			}
			start = next;
		}
	}

	private void addPart(String headers, byte[] data) {
		String name = null;
		String fileName = null;
		String contentType = null;
		for (String line : headers.split("\r\n")) {
			String lower = line.toLowerCase();
			if (lower.startsWith("content-disposition:")) {
				Matcher m = FILE_NAME.matcher(line);
				if (m.find()) {
					fileName = m.group(1);
				}
				// "name=" also matches inside "filename=", so look for the first one before it
				m = NAME.matcher(line.replaceAll("filename=\"[^\"]*\"", ""));
				if (m.find()) {
					name = m.group(1);
				}
			} else if (lower.startsWith("content-type:")) {
				contentType = line.substring("content-type:".length()).trim();
			}
		}
		if (name == null) {
			return;
		}
		if (fileName != null) {
			files.put(name, new Part(fileName, contentType, data));
		}
	}

	private static String boundary(String contentType) {
		for (String piece : contentType.split(";")) {
			piece = piece.trim();
			if (piece.startsWith("boundary=")) {
				String value = piece.substring("boundary=".length());
				if (value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return null;
	}

	private static Charset charset(String contentType) {
		Matcher m = CHARSET.matcher(contentType);
		if (m.find()) {
			try {
				return Charset.forName(m.group(1).trim());
			} catch (Exception e) {
				// unknown charset: fall through
			}
		}
		return StandardCharsets.UTF_8;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
