// Stand-in for the mail server the app talks to: a small working replacement of its mail HTTP API.
package mailserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Serves the pages the app's mail side calls (form POSTs, JSON replies) on 127.0.0.1, from users,
 * folders, mails and settings held in memory. It starts from a users file (see
 * stubs/mailserver/users.txt): one record a line, fields split by "|":
 *
 * <pre>
 * user      | address | password | full name
 * folder    | address | name                      (a folder of the user under MyMailbox)
 * signature | address | name | content            (the first one is the default)
 * mail      | from    | to, to... | subject | body (delivered at start, in file order)
 * </pre>
 *
 * Folder types as the app numbers them: 1 inbox, 2 drafts, 3 sent, 4 trash, 5 spam, 6 a user's
 * own folder, 9 the root of the user's own folders ("MyMailbox"). Paths are joined with ".".
 * Result codes of mobileLog.html and logMobile.html: 0 signed in, 1 unknown user, 2 wrong
 * password; of mobileMailBox.html and mobileMailList.html: 0 done, 1 failed, 2 unknown session.
 */
public class MailServer {

	private static final int PAGE_SIZE = 30;
	private static final Pattern ADDRESS = Pattern.compile("[^@\\s<>,;]+@[^@\\s<>,;]+\\.[^@\\s<>,;]+");

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final Set<String> domains = new LinkedHashSet<String>();
	private long nextFileId = 1;
	private HttpServer server;
	private ExecutorService executor;

	public MailServer(File usersFile) throws IOException {
		load(usersFile);
	}

	/** Listens on 127.0.0.1 at the port; 0 takes any free port (see getPort). */
	public synchronized void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		executor = Executors.newFixedThreadPool(4);
		server.setExecutor(executor);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** Arguments: the users file, then the port (8080 when left out). */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: MailServer <users file> [port]");
			System.exit(2);
		}
		final MailServer mailServer = new MailServer(new File(args[0]));
		mailServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		Runtime.getRuntime().addShutdownHook(new Thread(mailServer::stop));
		System.out.println("Mail server stand-in listening on http://127.0.0.1:" + mailServer.getPort() + "/");
		Thread.currentThread().join();
	}

	// ------------------------------------------------------------------ users file

	private void load(File usersFile) throws IOException {
		List<String[]> mails = new ArrayList<String[]>();
		for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|");
			for (int i = 0; i < f.length; i++) {
				f[i] = f[i].trim();
			}
			if (f[0].equals("user") && f.length >= 4) {
				String domain = domainOf(f[1]);
				domains.add(domain);
				int domainId = new ArrayList<String>(domains).indexOf(domain) + 1;
				User user = new User(f[1].toLowerCase(), f[2], f[3], users.size() + 1, domainId);
				users.put(user.email, user);
			} else if (f[0].equals("folder") && f.length >= 3) {
				User user = knownUser(f[1], usersFile);
				Folder root = user.folderByType(Folder.ROOT);
				int type = f.length >= 4 ? Integer.parseInt(f[3]) : Folder.USER;
				user.folders.add(new Folder(user.nextId(), root.path + "." + f[2], type, root));
			} else if (f[0].equals("signature") && f.length >= 4) {
				User user = knownUser(f[1], usersFile);
				user.signatures.add(new User.Signature(user.signatures.size() + 1, f[2], f[3]));
				if (user.defaultSignature == 0) {
					user.defaultSignature = 1;
				}
			} else if (f[0].equals("mail") && f.length >= 5) {
				mails.add(f);
			} else {
				throw new IOException("bad line in " + usersFile + ": " + line);
			}
		}
		// seeded mails are dated a minute apart, the last line the newest
		long date = System.currentTimeMillis() - mails.size() * 60000L;
		for (String[] f : mails) {
			User from = users.get(f[1].toLowerCase());
			Mail mail = new Mail();
			mail.messageId = newMessageId(f[1]);
			mail.sender = from != null ? from.address() : f[1];
			mail.to = f[2];
			mail.subject = f[3];
			mail.text = f[4];
			mail.html = escape(f[4]);
			mail.date = date;
			date += 60000L;
			deliver(from, mail, addresses(f[2]), false, false);
		}
	}

	private User knownUser(String address, File usersFile) throws IOException {
		User user = users.get(address.toLowerCase());
		if (user == null) {
			throw new IOException("no user line for " + address + " before its use in " + usersFile);
		}
		return user;
	}

	// ------------------------------------------------------------------ dispatch

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			Request request = new Request(exchange);
			String page = exchange.getRequestURI().getPath();
			page = page.substring(page.lastIndexOf('/') + 1);
			switch (page) {
				case "mobileLog.html":
					mobileLog(exchange, request);
					break;
				case "logMobile.html":
					logMobile(exchange, request);
					break;
				case "mobileMailBox.html":
					mailBox(exchange, request);
					break;
				case "mobileMailBoxOperator.html":
					mailBoxOperator(exchange, request);
					break;
				case "mobileMailList.html":
					mailList(exchange, request);
					break;
				case "mobileMsgDetail.html":
					messageDetail(exchange, request);
					break;
				case "mobileMsgOperator.html":
					messageOperator(exchange, request);
					break;
				case "mobileCompMsg.html":
					compose(exchange, request);
					break;
				case "composemessage.html":
					loadComposeContent(exchange, request);
					break;
				case "uploadfile.html":
					upload(exchange, request);
					break;
				case "downloadfile.html":
					download(exchange, request);
					break;
				case "mobileSetting.html":
					settings(exchange, request);
					break;
				case "mobileGcm.html":
					push(exchange, request);
					break;
				default:
					send(exchange, 404, "text/plain", ("no page " + page).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			JsonObject error = new JsonObject();
			error.addProperty("result", 1);
			error.addProperty("error", String.valueOf(e));
			sendJson(exchange, 500, error);
		} finally {
			exchange.close();
		}
	}

	/** The user of the request's session, or null when the session is unknown or not the user's. */
	private User session(Request request) {
		User user = sessions.get(request.get("sessionId"));
		String userName = request.get("userName");
		if (user != null && userName != null && userName.length() > 0 && !userName.equalsIgnoreCase(user.email)) {
			return null;
		}
		return user;
	}

	private void refuse(HttpExchange exchange) throws IOException {
		sendJson(exchange, 401, result(2));
	}

	// ------------------------------------------------------------------ sign in and out

	/** action=login (userName, password) or action=logout (userName, sessionId). */
	private void mobileLog(HttpExchange exchange, Request request) throws IOException {
		if ("logout".equals(request.get("action"))) {
			User user = session(request);
			if (user != null) {
				sessions.remove(request.get("sessionId"));
			}
			sendJson(exchange, 200, result(user != null ? 0 : 2));
			return;
		}
		String userName = request.get("userName");
		int code = checkLogin(userName, request.get("password"));
		JsonObject reply = result(code);
		if (code == 0) {
			User user = users.get(userName.trim().toLowerCase());
			String sessionId = UUID.randomUUID().toString();
			sessions.put(sessionId, user);
			reply.addProperty("sessionId", sessionId);
			reply.addProperty("accountId", user.accountId);
			reply.addProperty("domainId", user.domainId);
			reply.addProperty("fullName", user.fullName);
			reply.addProperty("dateFormat", user.dateFormat);
			reply.addProperty("defaultSig", user.defaultSignature);
			User.Signature signature = signature(user, user.defaultSignature);
			reply.addProperty("defaultSigContent", encode(signature != null ? signature.content : ""));
		}
		sendJson(exchange, 200, reply);
	}

	/**
	 * The check LoadingActivity makes: action=login, account, password in the query. Answered as
	 * an .html page (text/html): LoadingActivity reads the reply as a String with a JSON converter
	 * ahead of the string one, which would take a JSON-typed reply and fail on it.
	 */
	private void logMobile(HttpExchange exchange, Request request) throws IOException {
		send(exchange, 200, "text/html;charset=UTF-8", result(checkLogin(request.get("account"),
				request.get("password"))).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** 0 right, 1 unknown user, 2 wrong password. */
	private int checkLogin(String userName, String password) {
		User user = userName == null ? null : users.get(userName.trim().toLowerCase());
		if (user == null) {
			return 1;
		}
		return user.password.equals(password) ? 0 : 2;
	}

	// ------------------------------------------------------------------ folders

	private void mailBox(HttpExchange exchange, Request request) throws IOException {
		User user = session(request);
		if (user == null) {
			sendJson(exchange, 200, result(2));
			return;
		}
		JsonObject reply = result(0);
		reply.add("folders", folderTree(user, null));
		sendJson(exchange, 200, reply);
	}

	private JsonArray folderTree(User user, Folder parent) {
		JsonArray array = new JsonArray();
		for (Folder folder : user.children(parent)) {
			JsonObject json = new JsonObject();
			json.addProperty("id", folder.id);
			json.addProperty("name", folder.name());
			json.addProperty("fullName", folder.path);
			json.addProperty("typeFolder", folder.type);
			json.addProperty("totalMessage", folder.mails.size());
			json.addProperty("numUnread", folder.unread());
			json.add("childs", folderTree(user, folder));
			array.add(json);
		}
		return array;
	}

	/** action add, rename, delete or emptyfolder; replies success and, for add, newId. */
	private void mailBoxOperator(HttpExchange exchange, Request request) throws IOException {
		User user = session(request);
		JsonObject reply = new JsonObject();
		boolean success = false;
		if (user != null) {
			String action = String.valueOf(request.get("action"));
			if (action.equals("add")) {
				Folder parent = user.folderById(request.getLong("parentId", -1));
				if (parent == null) {
					parent = user.folderByType(Folder.ROOT);
				}
				Folder added = addFolder(user, parent, request.get("newNameFolder"));
				if (added != null) {
					reply.addProperty("newId", added.id);
					success = true;
				}
			} else if (action.equals("rename")) {
				String node = String.valueOf(request.get("renameNodeId"));
				Folder folder = user.folderById(parseId(node.substring(node.lastIndexOf('_') + 1)));
				success = renameFolder(user, folder, request.get("newNameFolder"));
			} else if (action.equals("delete")) {
				success = deleteFolders(user, request);
			} else if (action.equals("emptyfolder")) {
				success = emptyFolders(user, request);
			}
		}
		reply.addProperty("success", success);
		sendJson(exchange, 200, reply);
	}

	private Folder addFolder(User user, Folder parent, String name) {
		if (!validFolderName(name)) {
			return null;
		}
		String path = parent.path + "." + name.trim();
		if (user.folderByPath(path) != null) {
			return null;
		}
		Folder folder = new Folder(user.nextId(), path, Folder.USER, parent);
		user.folders.add(folder);
		return folder;
	}

	/** Only a user's own folders are renamed; the last segment of the path changes. */
	private boolean renameFolder(User user, Folder folder, String name) {
		if (folder == null || folder.type != Folder.USER || !validFolderName(name)) {
			return false;
		}
		String oldPath = folder.path;
		String newPath = oldPath.substring(0, oldPath.lastIndexOf('.') + 1) + name.trim();
		if (user.folderByPath(newPath) != null) {
			return false;
		}
		for (Folder f : user.subtree(folder)) {
			f.path = newPath + f.path.substring(oldPath.length());
			f.revision++;
		}
		return true;
	}

	private static boolean validFolderName(String name) {
		return name != null && name.trim().length() > 0 && name.indexOf('.') < 0;
	}

	/**
	 * idFolderList "checkbox_5,checkbox_7" with isTrashList "false,false": each folder and the
	 * folders below it go; their mails move to the trash, or are purged when the flag is true.
	 */
	private boolean deleteFolders(User user, Request request) {
		List<String> ids = request.commaList("idFolderList");
		List<String> inTrash = request.commaList("isTrashList");
		Folder trash = user.folderById(request.getLong("idTrash", -1));
		if (trash == null) {
			trash = user.folderByType(Folder.TRASH);
		}
		if (ids.isEmpty()) {
			return false;
		}
		boolean success = true;
		for (int i = 0; i < ids.size(); i++) {
			Folder folder = user.folderById(parseId(ids.get(i).substring(ids.get(i).lastIndexOf('_') + 1)));
			if (folder == null || folder.type != Folder.USER) {
				success = false;
				continue;
			}
			boolean purge = i < inTrash.size() && inTrash.get(i).equals("true");
			List<Folder> gone = user.subtree(folder);
			for (Folder f : gone) {
				for (Long uid : new ArrayList<Long>(f.mails.keySet())) {
					Mail mail = f.remove(uid);
					if (!purge) {
						user.store(trash, mail);
					}
				}
			}
			user.folders.removeAll(gone);
		}
		return success;
	}

	/**
	 * idList / nameList (or idTrash / nameTrash for the trash): the mails of a folder move to the
	 * trash; the trash itself is purged.
	 */
	private boolean emptyFolders(User user, Request request) {
		List<String> ids = new ArrayList<String>(request.list("idList"));
		ids.addAll(request.list("idTrash"));
		List<String> names = new ArrayList<String>(request.list("nameList"));
		names.addAll(request.list("nameTrash"));
		int count = Math.max(ids.size(), names.size());
		if (count == 0) {
			return false;
		}
		Folder trash = user.folderByType(Folder.TRASH);
		boolean success = true;
		for (int i = 0; i < count; i++) {
			Folder folder = i < ids.size() ? user.folderById(parseId(ids.get(i))) : null;
			if (folder == null && i < names.size()) {
				folder = user.folderByPath(names.get(i));
			}
			if (folder == null) {
				success = false;
				continue;
			}
			for (Long uid : new ArrayList<Long>(folder.mails.keySet())) {
				Mail mail = folder.remove(uid);
				if (folder != trash) {
					user.store(trash, mail);
				}
			}
		}
		return success;
	}

	// ------------------------------------------------------------------ mail lists

	/** action getMailList, getDeletedMailList or synMailList for folderName (or typeFolder). */
	private void mailList(HttpExchange exchange, Request request) throws IOException {
		User user = session(request);
		if (user == null) {
			sendJson(exchange, 200, result(2));
			return;
		}
		Folder folder = user.folderByPath(String.valueOf(request.get("folderName")));
		if (folder == null && request.has("typeFolder")) {
			folder = user.folderByType(request.getInt("typeFolder", -1));
		}
		if (folder == null) {
			sendJson(exchange, 200, result(1));
			return;
		}
		String action = String.valueOf(request.get("action"));
		JsonObject reply = result(0);
		if (action.equals("getMailList")) {
			List<Mail> all = folder.sorted();
			int total = all.size();
			int from = 1;
			int to = total;
			if (!"0".equals(request.get("pagingOption"))) {
				// without itemFrom the newest page; itemFrom is the 1-based position of the oldest
				// mail of the page
				from = request.has("itemFrom") ? (int) request.getLong("itemFrom", 1)
						: Math.max(1, total - PAGE_SIZE + 1);
				from = Math.max(1, from);
				to = Math.min(total, from + PAGE_SIZE - 1);
			}
			JsonArray page = new JsonArray();
			for (int position = to; position >= from; position--) {
				page.add(mailJson(folder, all.get(position - 1)));
			}
			reply.addProperty("numMessageInFolder", total);
			reply.addProperty("numMessageUnreadInFolder", folder.unread());
			reply.addProperty("folderRevision", folder.revision);
			reply.add("mailList", page);
		} else if (action.equals("getDeletedMailList")) {
			StringBuilder uids = new StringBuilder();
			for (Long uid : folder.removedSince(request.getLong("folderRevision", 0))) {
				if (uids.length() > 0) {
					uids.append(",");
				}
				uids.append(uid);
			}
			reply.addProperty("messagesUid", uids.toString());
			reply.addProperty("folderRevision", folder.revision);
		} else if (action.equals("synMailList")) {
			syncFlags(folder, request.get("mailList"));
			reply.addProperty("folderRevision", folder.revision);
		} else {
			reply = result(1);
		}
		sendJson(exchange, 200, reply);
	}

	/**
	 * Takes seen and star from the app's copy of the folder (a JSON list of its mails) for each uid
	 * the folder holds.
	 */
	private void syncFlags(Folder folder, String mailList) {
		if (mailList == null) {
			return;
		}
		int changed = 0;
		for (JsonElement element : JsonParser.parseString(mailList).getAsJsonArray()) {
			JsonObject local = element.getAsJsonObject();
			if (!local.has("uid")) {
				continue;
			}
			Mail mail = folder.mails.get(local.get("uid").getAsLong());
			if (mail == null) {
				continue;
			}
			boolean seen = mail.seen;
			int rank = mail.rank;
			if (local.has("seen")) {
				seen = local.get("seen").getAsBoolean();
			}
			if (local.has("star")) {
				rank = local.get("star").getAsInt();
			}
			if (seen != mail.seen || rank != mail.rank) {
				mail.seen = seen;
				mail.rank = rank;
				changed++;
			}
		}
		if (changed > 0) {
			folder.revision++;
		}
	}

	private JsonObject mailJson(Folder folder, Mail mail) {
		JsonObject json = new JsonObject();
		json.addProperty("uid", mail.uid);
		json.addProperty("messageId", mail.messageId);
		json.addProperty("sender", escape(mail.sender));
		json.addProperty("attachedFile", String.valueOf(!mail.attachments.isEmpty()));
		json.addProperty("date", mail.date);
		json.addProperty("rank", mail.rank);
		json.addProperty("seen", mail.seen);
		json.addProperty("receiver", mail.to);
		json.addProperty("ccList", mail.cc);
		json.addProperty("bbcList", mail.bcc);
		json.addProperty("htmlContent", mail.html);
		json.addProperty("textContent", mail.text);
		json.addProperty("subject", mail.subject);
		json.addProperty("status", folder.type == Folder.SENT ? sentStatus(mail) : mail.status);
		JsonArray files = new JsonArray();
		for (StoredFile file : mail.attachments) {
			files.add(fileJson(file));
		}
		json.add("fileNameList", files);
		return json;
	}

	/** A sent mail to one user here shows as read (4) once that user has seen it. */
	private int sentStatus(Mail mail) {
		if (mail.status == 1 && mail.recipients.size() == 1) {
			User recipient = users.get(mail.recipients.get(0));
			if (recipient != null) {
				for (Folder folder : recipient.folders) {
					for (Mail copy : folder.mails.values()) {
						if (copy.messageId.equals(mail.messageId) && copy.seen) {
							return 4;
						}
					}
				}
			}
		}
		return mail.status;
	}

	private static JsonObject fileJson(StoredFile file) {
		JsonObject json = new JsonObject();
		json.addProperty("attachmentId", file.id);
		json.addProperty("fileName", file.fileName);
		json.addProperty("fileType", file.fileType);
		json.addProperty("size", (long) file.data.length);
		return json;
	}

	// ------------------------------------------------------------------ one mail

	/**
	 * folderName and idMail; without idMail (the new-mail notice, loadType 2) the newest unseen
	 * mail of the inbox. Reading marks the mail seen, except for the notice.
	 */
	private void messageDetail(HttpExchange exchange, Request request) throws IOException {
		User user = session(request);
		if (user == null) {
			refuse(exchange);
			return;
		}
		Folder folder = user.folderByPath(String.valueOf(request.get("folderName")));
		Mail mail = null;
		if (request.has("idMail")) {
			long uid = request.getLong("idMail", -1);
			if (folder == null || !folder.mails.containsKey(uid)) {
				folder = user.folderOf(uid);
			}
			mail = folder != null ? folder.mails.get(uid) : null;
		} else {
			if (folder == null) {
				folder = user.folderByType(Folder.INBOX);
			}
			for (Mail candidate : folder.sorted()) {
				if (!candidate.seen || mail == null || mail.seen) {
					mail = candidate;
				}
			}
		}
		if (mail == null) {
			sendJson(exchange, 404, result(1));
			return;
		}
		if (request.getInt("loadType", 0) != 2 && !mail.seen) {
			mail.seen = true;
			folder.revision++;
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("idMail", mail.uid);
		reply.addProperty("folderId", folder.id);
		reply.addProperty("folderName", folder.path);
		reply.addProperty("bodyMessage", mail.html.length() > 0 ? mail.html : escape(mail.text).replace("\n", "<br>"));
		JsonArray files = new JsonArray();
		for (StoredFile file : mail.attachments) {
			files.add(fileJson(file));
		}
		reply.add("attachmentNames", files);
		JsonObject notice = new JsonObject();
		int open = mail.sender.lastIndexOf('<');
		notice.addProperty("personal", open > 0 ? mail.sender.substring(0, open).trim() : "");
		notice.addProperty("address", bareAddress(mail.sender));
		notice.addProperty("subject", mail.subject);
		reply.add("notificationInfo", notice);
		sendJson(exchange, 200, reply);
	}

	/**
	 * action updateAttribute (type 1 star only, 3 seen only, else both; rank, read), move
	 * (destinationFolder; replies msgObj old/new uid pairs) or delmsg (purge), for the uids of
	 * idList in the folders of folderName.
	 */
	private void messageOperator(HttpExchange exchange, Request request) throws IOException {
		User user = session(request);
		if (user == null) {
			refuse(exchange);
			return;
		}
		String action = String.valueOf(request.get("action"));
		List<String> uids = request.commaList("idList");
		List<String> folderNames = request.list("folderName");
		JsonObject reply = result(0);
		JsonArray moved = new JsonArray();
		Folder destination = user.folderByPath(String.valueOf(request.get("destinationFolder")));
		if (action.equals("move") && destination == null) {
			reply = result(1);
		} else if (!action.equals("updateAttribute") && !action.equals("move") && !action.equals("delmsg")) {
			reply = result(1);
		} else {
			int type = request.getInt("type", 0);
			for (int i = 0; i < uids.size(); i++) {
				long uid = parseId(uids.get(i));
				String path = folderNames.isEmpty() ? null : folderNames.get(Math.min(i, folderNames.size() - 1));
				Folder folder = path != null ? user.folderByPath(path) : null;
				if (folder == null || !folder.mails.containsKey(uid)) {
					folder = user.folderOf(uid);
				}
				if (folder == null) {
					continue;
				}
				if (action.equals("updateAttribute")) {
					Mail mail = folder.mails.get(uid);
					if (type != 3) {
						mail.rank = request.getInt("rank", mail.rank);
					}
					if (type != 1) {
						mail.seen = request.getInt("read", mail.seen ? 1 : 0) != 0;
					}
					folder.revision++;
				} else if (action.equals("move")) {
					long newUid = uid;
					if (folder != destination) {
						newUid = user.store(destination, folder.remove(uid)).uid;
					}
					JsonObject pair = new JsonObject();
					pair.addProperty("oldUID", String.valueOf(uid));
					pair.addProperty("newUID", String.valueOf(newUid));
					moved.add(pair);
				} else {
					folder.remove(uid);
				}
			}
		}
		if (action.equals("move")) {
			reply.add("msgObj", moved);
		}
		sendJson(exchange, 200, reply);
	}

	// ------------------------------------------------------------------ compose

	/**
	 * Sends the mail, or saves it as a draft when btnSaveDraft is set (replacing the draft of uid).
	 * A sent mail lands in the inbox of each recipient that is a user here and in the sender's
	 * sent folder; it takes the files uploaded for its composeId. Replies result, errorCode (1: an
	 * invalid address or no recipient) and uidInFolder.
	 */
	private void compose(HttpExchange exchange, Request request) throws IOException {
		User user = session(request);
		JsonObject reply = new JsonObject();
		if (user == null) {
			reply.addProperty("result", false);
			reply.addProperty("errorCode", 2);
			sendJson(exchange, 200, reply);
			return;
		}
		boolean draft = request.has("btnSaveDraft");
		List<String> to = addresses(request.get("toAddress"));
		List<String> cc = addresses(request.get("ccAddress"));
		List<String> bcc = addresses(request.get("bccAddress"));
		Set<String> recipients = new LinkedHashSet<String>();
		boolean valid = true;
		for (List<String> list : List.of(to, cc, bcc)) {
			for (String address : list) {
				String bare = bareAddress(address);
				valid &= ADDRESS.matcher(bare).matches();
				recipients.add(bare.toLowerCase());
			}
		}
		if (!draft && (!valid || recipients.isEmpty())) {
			reply.addProperty("result", false);
			reply.addProperty("errorCode", 1);
			sendJson(exchange, 200, reply);
			return;
		}

		Folder drafts = user.folderByType(Folder.DRAFTS);
		Mail oldDraft = request.has("uid") ? drafts.mails.get(request.getLong("uid", -1)) : null;
		long composeId = request.getLong("composeId", 0);
		Mail mail = new Mail();
		mail.messageId = newMessageId(user.email);
		mail.sender = user.address();
		mail.to = String.join(", ", to);
		mail.cc = String.join(", ", cc);
		mail.bcc = String.join(", ", bcc);
		mail.subject = nonNull(request.get("subject"));
		mail.text = nonNull(request.get("plainText"));
		mail.html = nonNull(request.get("contentMessage"));
		if (mail.html.length() == 0) {
			mail.html = escape(mail.text).replace("\n", "<br>");
		}
		if (request.getBoolean("includeOrigMess") && request.has("origMessContent")) {
			mail.html += "<br><blockquote>" + request.get("origMessContent") + "</blockquote>";
		}
		mail.date = System.currentTimeMillis();
		List<StoredFile> uploaded = user.uploads.get(composeId);
		if (uploaded != null && !uploaded.isEmpty()) {
			mail.attachments.addAll(uploaded);
		} else if (oldDraft != null) {
			mail.attachments.addAll(oldDraft.attachments);
		}
		if (oldDraft != null) {
			drafts.remove(oldDraft.uid);
		}

		Mail stored;
		if (draft) {
			mail.seen = true;
			stored = user.store(drafts, mail);
		} else {
			user.uploads.remove(composeId);
			stored = deliver(user, mail, new ArrayList<String>(recipients),
					request.getBoolean("sendInvidiual"), request.getBoolean("sendToMe"));
		}
		reply.addProperty("result", true);
		reply.addProperty("errorCode", 0);
		reply.addProperty("uidInFolder", stored.uid);
		sendJson(exchange, 200, reply);
	}

	/**
	 * Puts a copy into the inbox of each recipient that is a user here (alone on the To line when
	 * sent individually; Bcc hidden), one into the sender's inbox when sent to me, and returns the
	 * sender's copy in the sent folder (null for a sender from outside). Sent status: 2 for several
	 * recipients, else 1 delivered, 3 failed (no such user on a domain of this server), 0 sent on.
	 */
	private Mail deliver(User from, Mail mail, List<String> recipients, boolean individually, boolean toMe) {
		for (String address : recipients) {
			User user = users.get(address.toLowerCase());
			if (user == null) {
				continue;
			}
			Mail delivered = inboxCopy(mail);
			if (individually) {
				delivered.to = address;
				delivered.cc = "";
			}
			user.store(user.folderByType(Folder.INBOX), delivered);
		}
		if (from == null) {
			return null;
		}
		if (toMe && !recipients.contains(from.email)) {
			from.store(from.folderByType(Folder.INBOX), inboxCopy(mail));
		}
		Mail sent = mail.copy(0);
		sent.seen = true;
		sent.recipients = new ArrayList<String>(recipients);
		if (recipients.size() > 1) {
			sent.status = 2;
		} else if (recipients.size() == 1 && users.containsKey(recipients.get(0))) {
			sent.status = 1;
		} else if (recipients.size() == 1 && domains.contains(domainOf(recipients.get(0)))) {
			sent.status = 3;
		} else {
			sent.status = 0;
		}
		return from.store(from.folderByType(Folder.SENT), sent);
	}

	private static Mail inboxCopy(Mail mail) {
		Mail copy = mail.copy(0);
		copy.bcc = "";
		copy.seen = false;
		copy.rank = 0;
		copy.status = 0;
		copy.recipients.clear();
		return copy;
	}

	/**
	 * action=loadContentMessage: the attachments of the original mails (type 2: folderFullName and
	 * mailId; type 12: folderNames and mailIdList) join the files of composeId, as a forward keeps
	 * them. Replies the attachments of the compose.
	 */
	private void loadComposeContent(HttpExchange exchange, Request request) throws IOException {
		User user = session(request);
		if (user == null) {
			refuse(exchange);
			return;
		}
		List<String> folders = new ArrayList<String>();
		List<String> ids = new ArrayList<String>();
		if (request.has("mailId")) {
			folders.add(request.get("folderFullName"));
			ids.add(request.get("mailId"));
		}
		folders.addAll(request.list("folderNames"));
		ids.addAll(request.list("mailIdList"));
		long composeId = request.getLong("composeId", 0);
		List<StoredFile> files = uploads(user, composeId);
		for (int i = 0; i < ids.size(); i++) {
			long uid = parseId(ids.get(i));
			Folder folder = i < folders.size() ? user.folderByPath(String.valueOf(folders.get(i))) : null;
			if (folder == null || !folder.mails.containsKey(uid)) {
				folder = user.folderOf(uid);
			}
			if (folder != null) {
				for (StoredFile file : folder.mails.get(uid).attachments) {
					if (!files.contains(file)) {
						files.add(file);
					}
				}
			}
		}
		JsonObject reply = result(0);
		JsonArray attachments = new JsonArray();
		for (StoredFile file : files) {
			attachments.add(fileJson(file));
		}
		reply.add("attachments", attachments);
		sendJson(exchange, 200, reply);
	}

	/** The multipart part "file", kept with the compose of composeId (fields in the query). */
	private void upload(HttpExchange exchange, Request request) throws IOException {
		User user = session(request);
		if (user == null) {
			refuse(exchange);
			return;
		}
		Request.Part part = request.files.get("file");
		if (part == null) {
			sendJson(exchange, 400, result(1));
			return;
		}
		String type = URLConnection.guessContentTypeFromName(part.fileName);
		if (type == null) {
			type = part.contentType != null ? part.contentType : "application/octet-stream";
		}
		StoredFile file = new StoredFile(nextFileId++, part.fileName, type, part.data);
		uploads(user, request.getLong("composeId", 0)).add(file);
		JsonObject reply = result(0);
		reply.add("file", fileJson(file));
		sendJson(exchange, 200, reply);
	}

	private static List<StoredFile> uploads(User user, long composeId) {
		List<StoredFile> files = user.uploads.get(composeId);
		if (files == null) {
			files = new ArrayList<StoredFile>();
			user.uploads.put(composeId, files);
		}
		return files;
	}

	/** action=download: the file "filename" of mail id in folderName (fetchType=thumb the same). */
	private void download(HttpExchange exchange, Request request) throws IOException {
		User user = session(request);
		if (user == null) {
			refuse(exchange);
			return;
		}
		long uid = request.getLong("id", -1);
		Folder folder = user.folderByPath(String.valueOf(request.get("folderName")));
		if (folder == null || !folder.mails.containsKey(uid)) {
			folder = user.folderOf(uid);
		}
		String name = request.get("filename");
		if (folder != null) {
			for (StoredFile file : folder.mails.get(uid).attachments) {
				if (file.fileName.equals(name)) {
					exchange.getResponseHeaders().set("Content-Disposition",
							"attachment; filename=\"" + file.fileName.replace("\"", "") + "\"");
					send(exchange, 200, file.fileType, file.data);
					return;
				}
			}
		}
		send(exchange, 404, "text/plain", "no such attachment".getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------------ settings and push

	/** usedStorage (bytes of the user's mails) and signatureList. */
	private void settings(HttpExchange exchange, Request request) throws IOException {
		User user = session(request);
		if (user == null) {
			refuse(exchange);
			return;
		}
		JsonObject reply = result(0);
		reply.addProperty("usedStorage", user.usedStorage());
		reply.addProperty("dateFormat", user.dateFormat);
		reply.addProperty("defaultSig", user.defaultSignature);
		JsonArray list = new JsonArray();
		for (User.Signature signature : user.signatures) {
			JsonObject json = new JsonObject();
			json.addProperty("signatureId", signature.id);
			json.addProperty("signatureName", signature.name);
			json.addProperty("signatureContent", signature.content);
			list.add(json);
		}
		reply.add("signatureList", list);
		sendJson(exchange, 200, reply);
	}

	/** action register / unregister of regId for the session's user. */
	private void push(HttpExchange exchange, Request request) throws IOException {
		User user = session(request);
		if (user == null) {
			sendJson(exchange, 200, result(2));
			return;
		}
		String action = String.valueOf(request.get("action"));
		if (action.equals("register") && request.has("regId")) {
			user.pushId = request.get("regId");
		} else if (action.equals("unregister")) {
			user.pushId = null;
		} else {
			sendJson(exchange, 200, result(1));
			return;
		}
		sendJson(exchange, 200, result(0));
	}

	/** The push id the app registered for the user, or null (for tests). */
	public synchronized String getPushId(String userName) {
		User user = users.get(userName.toLowerCase());
		return user != null ? user.pushId : null;
	}

	/** The number of files the user uploaded for mails not sent yet (for tests). */
	public synchronized int getUploadCount(String userName) {
		User user = users.get(userName.toLowerCase());
		int count = 0;
		if (user != null) {
			for (List<StoredFile> files : user.uploads.values()) {
				count += files.size();
			}
		}
		return count;
	}

	// ------------------------------------------------------------------ helpers

	private static JsonObject result(int code) {
		JsonObject json = new JsonObject();
		json.addProperty("result", code);
		return json;
	}

	private static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
		send(exchange, status, "application/json;charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	private User.Signature signature(User user, int id) {
		for (User.Signature signature : user.signatures) {
			if (signature.id == id) {
				return signature;
			}
		}
		return null;
	}

	/**
	 * The address entries of a To / Cc / Bcc field ("a@x, Name <b@y>"); the app's address-book
	 * groups ("group:type:id") are not addresses and are left out.
	 */
	private static List<String> addresses(String field) {
		List<String> result = new ArrayList<String>();
		if (field == null) {
			return result;
		}
		for (String part : field.split("[,;]")) {
			part = part.trim();
			if (part.length() > 0 && !part.startsWith("group:")) {
				result.add(part);
			}
		}
		return result;
	}

	/** "Name <a@x>" gives "a@x". */
	private static String bareAddress(String entry) {
		int open = entry.lastIndexOf('<');
		int close = entry.lastIndexOf('>');
		if (open >= 0 && close > open) {
			return entry.substring(open + 1, close).trim();
		}
		return entry.trim();
	}

	private static String domainOf(String address) {
		return address.substring(address.indexOf('@') + 1).toLowerCase();
	}

	private static String newMessageId(String address) {
		return "<" + UUID.randomUUID() + "@" + domainOf(address) + ">";
	}

	private static long parseId(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static String nonNull(String text) {
		return text == null ? "" : text;
	}

	/** The signature text as the app's CommonUtils.decode reads it. */
	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
