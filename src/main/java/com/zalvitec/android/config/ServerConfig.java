/*
 * Holds process-wide static settings: the mail server root and the base URLs taken from it, the
 * XMPP host and port, the push sender id, the encoded login, the thumbnail size and the photo
 * directory. The two static blocks run at class load in textual order, first configure with the
 * server property and then configureXmpp with the XMPP property, so every value is set before
 * another class first reads it. Both methods can be called again later; callers read the fields
 * directly, so a change applies from their next read.
 */
package com.zalvitec.android.config;

import android.os.Environment;

/**
 * Addresses of the mail server and other process-wide settings. Every base URL comes from one
 * setting, the server root: the system property "zalvitec.server" when it is set, otherwise
 * http://localhost:8080/. configure() points all of them at another root while the app runs.
 * Pages are appended directly, so every base URL ends with "/".
 */
public class ServerConfig {

	public static final String SERVER_PROPERTY = "zalvitec.server";
	public static final String DEFAULT_SERVER = "http://localhost:8080/";

	public static final String SENDER_ID_PROPERTY = "zalvitec.gcm.sender";

	/** Root of the mail server; also set at login from the account (CommonUtils.resolveServer). */
	public static String server;

	/**
	 * These have no initializer of their own and get their values only from configure; an
	 * initializer on a field declared after the static block would run later and overwrite what
	 * configure set.
	 */
	public static String BASE_URL;
	public static String baseUrl;
	public static String SERVER_URL;
	public static String MDP_API_URL;

	/** GCM sender id the app registers for push with. */
	public static String GCM_SENDER_ID = System.getProperty(SENDER_ID_PROPERTY, "YOUR_GCM_SENDER_ID");

	/** The signed-in user name as encoded by CommonUtils.encode. */
	public static String encodedLogin;

	/** Width and height in pixels of a photo thumbnail in the photo grid. */
	public static int thumbnailSize = 150;

	/** Camera photos are stored under this directory, one folder per user. */
	public static String photoDirectory = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/zalvitec/photo/";

	static {
		// Runs at class load, before any code can call configure.
		configure(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER));
	}

	/**
	 * Points every base URL at the given server root, e.g. "http://127.0.0.1:8080/". A missing
	 * trailing "/" is added.
	 */
	public static void configure(String root) {
		// A null root throws NullPointerException here.
		if (!root.endsWith("/")) {
			root = root + "/";
		}
		// All five fields get the same string.
		server = root;
		BASE_URL = root;
		baseUrl = root;
		SERVER_URL = root;
		MDP_API_URL = root;
	}

	public static final String XMPP_PROPERTY = "zalvitec.xmpp";
	public static final String DEFAULT_XMPP = "localhost:5222";

	/** XMPP server the messenger signs in to; the Jabber domain comes from the account. */
	public static String xmppHost;
	public static int xmppPort;

	static {
		// Runs after the first static block, in textual order.
		configureXmpp(System.getProperty(XMPP_PROPERTY, DEFAULT_XMPP));
	}

	/**
	 * Points the messenger at another XMPP server, given as "host:port" (port 5222 when left out).
	 */
	public static void configureXmpp(String hostPort) {
		// Splits at the last colon: "chat.host:5223" gives host chat.host and port 5223, text with
		// no colon becomes the host with port 5222, and an empty or non-numeric port after the
		// colon throws NumberFormatException.
		int colon = hostPort.lastIndexOf(':');
		xmppHost = colon < 0 ? hostPort : hostPort.substring(0, colon);
		xmppPort = colon < 0 ? 5222 : Integer.parseInt(hostPort.substring(colon + 1));
	}
}
