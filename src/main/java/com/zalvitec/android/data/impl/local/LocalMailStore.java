/*
 * Keeps the folder rows of a local SQLite mail database and the counts stored on them, and reads
 * message rows only to count them. Every method opens the database through DatabaseStoreImpl and
 * mostly works on single rows keyed by the local id, while lookups by path or type can be narrowed
 * to one account and domain. Server data comes in through getFolderId, which matches a folder on
 * its path and then updates or adds it. The count methods move total and num_unread by what
 * changed locally and recount total_local from the message table. Message rows name their folder
 * by its local id, while folders name a parent by its server id.
 */
package com.zalvitec.android.data.impl.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalvitec.android.bizbean.mail.AccountInfo;
import com.zalvitec.android.bizbean.mail.FolderInfo;
import com.zalvitec.android.bizbean.mail.MessageInfo;
import com.zalvitec.android.bizbean.mail.SearchInfo;
import com.zalvitec.android.dao.impl.DatabaseStoreImpl;
import com.zalvitec.android.service.impl.DbHelperBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The local folder table and the message counts kept on it. A folder row has its local id (id),
 * the server's id (folder_id), the server path it is matched on, and the counts: total and
 * num_unread as the server reported them, total_local as stored here.
 */
public class LocalMailStore extends DbHelperBase {

	public LocalMailStore(Context context, String userName, String databaseName) {
		super(context, userName, databaseName);
	}

	/**
	 * Each method calls this instead of holding a database of its own, so one method may open
	 * several times.
	 */
	private SQLiteDatabase open() {
		return DatabaseStoreImpl.open(this.context, this.databaseName);
	}

	/**
	 * Builds a bean from the cursor's current row; folder_id and parent_id stay unset on the bean
	 * when their column is NULL.
	 */
	private FolderInfo readFolder(Cursor cursor) {
		FolderInfo folder = new FolderInfo();
		folder.setId(Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("id"))));
		int column = cursor.getColumnIndexOrThrow("folder_id");
		if (!cursor.isNull(column)) {
			folder.setFolderId(cursor.getLong(column));
		}
		folder.setPath(cursor.getString(cursor.getColumnIndexOrThrow("path")));
		// the name is the last part of the path: "MyMailbox.Projects" is "Projects"
		folder.setName(folder.getPath() == null ? null : folder.getPath().substring(folder.getPath().lastIndexOf('.') + 1));
		folder.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
		folder.setLevel(cursor.getInt(cursor.getColumnIndexOrThrow("level")));
		column = cursor.getColumnIndexOrThrow("parent_id");
		if (!cursor.isNull(column)) {
			folder.setParentId(cursor.getLong(column));
		}
		folder.setPosition(cursor.getInt(cursor.getColumnIndexOrThrow("position")));
		folder.setTotal(cursor.getInt(cursor.getColumnIndexOrThrow("total")));
		folder.setNumUnread(cursor.getInt(cursor.getColumnIndexOrThrow("num_unread")));
		folder.setTotalLocal(cursor.getInt(cursor.getColumnIndexOrThrow("total_local")));
		folder.setRevision(cursor.getLong(cursor.getColumnIndexOrThrow("revision")));
		return folder;
	}

	private List<FolderInfo> queryFolders(String selection, String[] selectionArgs) {
		List<FolderInfo> folders = new ArrayList<FolderInfo>();
		// Null columns selects every column, which readFolder needs. The order puts top level
		// first, then position, then local id, so it decides which row queryFolder returns when
		// several match.
		Cursor cursor = open().query("folder", null, selection, selectionArgs, null, null, "level, position, id");
		try {
			while (cursor.moveToNext()) {
				folders.add(readFolder(cursor));
			}
		} finally {
			// Closed in finally so the cursor is released even when readFolder throws on a missing
			// column.
			cursor.close();
		}
		return folders;
	}

	private FolderInfo queryFolder(String selection, String[] selectionArgs) {
		List<FolderInfo> folders = queryFolders(selection, selectionArgs);
		// Several matching rows are not an error: the first in level, position, id order wins, and
		// no match gives null.
		return folders.isEmpty() ? null : folders.get(0);
	}

	/**
	 * Selection of one account's folders; a null account selects every folder.
	 */
	private String accountSelection(AccountInfo accountInfo, String selection) {
		// Example: with an account, "path = ?" becomes "path = ? AND account_id = ? AND domain_id
		// = ?"; with no selection the account part stands alone.
		if (accountInfo == null) {
			return selection;
		}
		String accountPart = "account_id = ? AND domain_id = ?";
		return selection == null ? accountPart : selection + " AND " + accountPart;
	}

	/**
	 * Appends the account id and domain id after the caller's args, so they line up with the
	 * placeholders that accountSelection adds at the end. For getFolderByName("Inbox", an account
	 * with ids 4 and 2) the result is {"Inbox", "4", "2"}.
	 */
	private String[] accountArgs(AccountInfo accountInfo, String... args) {
		if (accountInfo == null) {
			// With no account and no args the query gets null, since there are then no
			// placeholders to fill.
			return args.length == 0 ? null : args;
		}
		String[] result = new String[args.length + 2];
		System.arraycopy(args, 0, result, 0, args.length);
		result[args.length] = String.valueOf(accountInfo.getAccountId());
		result[args.length + 1] = String.valueOf(accountInfo.getDomainId());
		return result;
	}

	/**
	 * Matched on type within one account and domain; if several folders share a type, the first in
	 * level, position, id order is returned.
	 */
	public FolderInfo getFolderByType(Integer folderType, int accountId, int domainId) {
		return queryFolder("type = ? AND account_id = ? AND domain_id = ?",
				new String[] { String.valueOf(folderType), String.valueOf(accountId), String.valueOf(domainId) });
	}

	public FolderInfo getFolderById(Long folderId, AccountInfo accountInfo) {
		if (folderId == null) {
			return null;
		}
		// Looks up by the local id only.
		return queryFolder("id = ?", new String[] { String.valueOf(folderId) });
	}

	/**
	 * Finds the folder by its path, e.g. "Inbox".
	 */
	public FolderInfo getFolderByName(String folderName, AccountInfo accountInfo) {
		if (folderName == null) {
			return null;
		}
		return queryFolder(accountSelection(accountInfo, "path = ?"), accountArgs(accountInfo, folderName));
	}

	/** The server's values of a folder: its path, place in the tree and counts. */
	private static ContentValues folderValues(FolderInfo folderInfo) {
		ContentValues values = new ContentValues();
		values.put("folder_id", folderInfo.getFolderId());
		values.put("path", folderInfo.getPath());
		values.put("type", folderInfo.getType());
		values.put("level", folderInfo.getLevel());
		values.put("parent_id", folderInfo.getParentId());
		values.put("position", folderInfo.getPosition());
		values.put("total", folderInfo.getTotal());
		values.put("num_unread", folderInfo.getNumUnread());
		return values;
	}

	/**
	 * Saves the folder and returns its local id: a folder already stored under the same path gets
	 * the new server values (its revision and local count are kept); any other is added.
	 */
	public Long getFolderId(FolderInfo folderInfo, AccountInfo accountInfo) {
		if (folderInfo == null) {
			return null;
		}
		ContentValues values = folderValues(folderInfo);
		// The match is on path within the account, so a folder whose server path changed is added
		// as a new row rather than updating the old one.
		FolderInfo stored = getFolderByName(folderInfo.getPath(), accountInfo);
		SQLiteDatabase db = open();
		if (stored != null) {
			// The update's result is not checked; the stored local id is returned either way.
			db.update("folder", values, "id = ?", new String[] { String.valueOf(stored.getId()) });
			return stored.getId();
		}
		if (accountInfo != null) {
			values.put("account_id", accountInfo.getAccountId());
			values.put("domain_id", accountInfo.getDomainId());
		}
		// A new folder starts with no local messages and revision 0, which updateFolderTime later
		// replaces.
		values.put("total_local", 0);
		values.put("revision", 0);
		long id = db.insert("folder", null, values);
		// insert gives -1 on failure, which is returned as null.
		return id == -1 ? null : Long.valueOf(id);
	}

	/**
	 * The folders in tree order, for the folder panel: each folder followed by its sub folders
	 * (a sub folder names its parent by the parent's server id).
	 */
	public List getFolders(AccountInfo accountInfo) {
		// Example: A (level 0, server id 10), B (level 1, parent 10) and C (level 1, parent 99,
		// not stored) give A, B, C. C has no known parent, so it becomes a root.
		List<FolderInfo> all = getFolderList(accountInfo);
		Map<Long, FolderInfo> byServerId = new HashMap<Long, FolderInfo>();
		for (FolderInfo folder : all) {
			// Folders without a server id can never be found as parents.
			if (folder.getFolderId() != null) {
				byServerId.put(folder.getFolderId(), folder);
			}
		}
		Map<FolderInfo, List<FolderInfo>> children = new HashMap<FolderInfo, List<FolderInfo>>();
		List<FolderInfo> roots = new ArrayList<FolderInfo>();
		for (FolderInfo folder : all) {
			FolderInfo parent = folder.getLevel() == 0 ? null : byServerId.get(Long.valueOf(folder.getParentId()));
			// A folder naming itself as its parent is treated as a root, so addInTreeOrder does
			// not recurse into it forever.
			if (parent == null || parent == folder) {
				roots.add(folder);
			} else {
				if (!children.containsKey(parent)) {
					children.put(parent, new ArrayList<FolderInfo>());
				}
				children.get(parent).add(folder);
			}
		}
		List<FolderInfo> result = new ArrayList<FolderInfo>();
		// Roots and each list of sub folders keep the level, position, id order of the query.
		for (FolderInfo root : roots) {
			addInTreeOrder(root, children, result);
		}
		return result;
	}

	/**
	 * Depth first: a folder, then each sub folder with all of its own sub folders, before the next
	 * sibling.
	 */
	private void addInTreeOrder(FolderInfo folder, Map<FolderInfo, List<FolderInfo>> children, List<FolderInfo> result) {
		result.add(folder);
		List<FolderInfo> subFolders = children.get(folder);
		if (subFolders != null) {
			for (FolderInfo subFolder : subFolders) {
				addInTreeOrder(subFolder, children, result);
			}
		}
	}

	/**
	 * Every folder of the account, in one flat list.
	 */
	public List getFolderList(AccountInfo accountInfo) {
		return queryFolders(accountSelection(accountInfo, null), accountArgs(accountInfo));
	}

	/**
	 * The folders below the top level.
	 */
	public List getSubFolders(AccountInfo accountInfo) {
		// The level column, not parent_id, decides what counts as a sub folder here.
		return queryFolders(accountSelection(accountInfo, "level > 0"), accountArgs(accountInfo));
	}

	/**
	 * Messages of the search's folder matching its keyword. Both search counts use it.
	 */
	private int countMessages(SearchInfo searchInfo, String extra) {
		// Starting with an always true term lets each optional condition be appended with a
		// leading AND. A search with no folder id counts across every folder.
		StringBuilder selection = new StringBuilder("1 = 1");
		List<String> args = new ArrayList<String>();
		if (searchInfo.getFolderId() != null) {
			selection.append(" AND folder_id = ?");
			args.add(String.valueOf(searchInfo.getFolderId()));
		}
		if (searchInfo.getKeyword() != null && searchInfo.getKeyword().length() > 0) {
			selection.append(" AND (subject LIKE ? OR sender LIKE ? OR to_list LIKE ?)");
			// The keyword is matched anywhere in the subject, sender or recipient list as one LIKE
			// pattern bound three times; "ann" becomes "%ann%". An empty keyword adds no
			// condition.
			String like = "%" + searchInfo.getKeyword() + "%";
			args.add(like);
			args.add(like);
			args.add(like);
		}
		if (extra != null) {
			// extra is pasted into the SQL as it is, so it must be a fixed condition with no
			// placeholders; countUnread passes "seen = 0".
			selection.append(" AND ").append(extra);
		}
		Cursor cursor = open().rawQuery("SELECT COUNT(*) FROM message WHERE " + selection,
				args.toArray(new String[args.size()]));
		try {
			// COUNT(*) always yields one row; the fallback 0 covers only an empty cursor.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	public int countLocal(SearchInfo searchInfo) {
		return countMessages(searchInfo, null);
	}

	public int countUnread(SearchInfo searchInfo) {
		return countMessages(searchInfo, "seen = 0");
	}

	/**
	 * Saves the folder's path, place and counts under its local id. Returns true when the row was
	 * there.
	 */
	public boolean checkFolder(FolderInfo folderInfo) {
		if (folderInfo == null || folderInfo.getId() == null) {
			return false;
		}
		ContentValues values = folderValues(folderInfo);
		// Unlike getFolderId, this also writes the bean's total_local; revision is still kept.
		values.put("total_local", folderInfo.getTotalLocal());
		return open().update("folder", values, "id = ?", new String[] { String.valueOf(folderInfo.getId()) }) > 0;
	}

	/**
	 * True when the folder holds an unread message here.
	 */
	public boolean hasUnread(FolderInfo folderInfo) {
		if (folderInfo == null || folderInfo.getId() == null) {
			return false;
		}
		// message.folder_id holds the folder's local id, so getId is bound, not getFolderId.
		Cursor cursor = open().rawQuery("SELECT COUNT(*) FROM message WHERE folder_id = ? AND seen = 0",
				new String[] { String.valueOf(folderInfo.getId()) });
		try {
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores the folder revision the server last reported.
	 */
	public boolean updateFolderTime(FolderInfo folderInfo, long revision) {
		if (folderInfo == null || folderInfo.getId() == null) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("revision", revision);
		// Only the revision column changes; false means no row has this local id.
		return open().update("folder", values, "id = ?", new String[] { String.valueOf(folderInfo.getId()) }) > 0;
	}

	/**
	 * Stores the folder's counts (total, unread and local). Returns true when the row was there.
	 */
	public boolean isFolderSubscribed(FolderInfo folderInfo, AccountInfo accountInfo) {
		if (folderInfo == null || folderInfo.getId() == null) {
			return false;
		}
		ContentValues values = new ContentValues();
		// total and num_unread come from the bean, while total_local is counted from the message
		// table, so the stored local count matches the rows whatever the bean held.
		values.put("total", folderInfo.getTotal());
		values.put("num_unread", folderInfo.getNumUnread());
		values.put("total_local", countStored(folderInfo.getId()));
		return open().update("folder", values, "id = ?", new String[] { String.valueOf(folderInfo.getId()) }) > 0;
	}

	/**
	 * Removes the folders; their messages go into targetFolder (the trash) when there is one, else
	 * they are removed with them. Returns true when every folder was removed.
	 */
	public boolean deleteFolders(List folders, FolderInfo targetFolder) {
		// result starts true and is cleared by any folder that has no local id or whose row was
		// not deleted; the loop still goes on through the rest.
		boolean result = true;
		SQLiteDatabase db = open();
		for (Iterator it = folders.iterator(); it.hasNext();) {
			FolderInfo folder = (FolderInfo) it.next();
			if (folder.getId() == null) {
				result = false;
				continue;
			}
			String[] id = new String[] { String.valueOf(folder.getId()) };
			// Messages are moved only into a different folder; when the target is the folder being
			// removed, or there is no usable target, its messages and their attachments are
			// deleted instead.
			if (targetFolder != null && targetFolder.getId() != null && !targetFolder.getId().equals(folder.getId())) {
				ContentValues values = new ContentValues();
				values.put("folder_id", targetFolder.getId());
				db.update("message", values, "folder_id = ?", id);
			} else {
				deleteMessagesOf(db, folder.getId());
			}
			result &= db.delete("folder", "id = ?", id) > 0;
		}
		// Counted once after all the moves rather than per folder; the target bean gets the new
		// local count as well.
		if (targetFolder != null && targetFolder.getId() != null) {
			recountLocal(targetFolder);
		}
		return result;
	}

	/**
	 * Removes the folder and the messages stored in it. Returns true when the folder was there.
	 */
	public boolean deleteFolder(FolderInfo folderInfo, AccountInfo accountInfo) {
		if (folderInfo == null || folderInfo.getId() == null) {
			return false;
		}
		SQLiteDatabase db = open();
		// Messages and attachments are always deleted here; accountInfo plays no part.
		deleteMessagesOf(db, folderInfo.getId());
		return db.delete("folder", "id = ?", new String[] { String.valueOf(folderInfo.getId()) }) > 0;
	}

	private void deleteMessagesOf(SQLiteDatabase db, Long folderId) {
		String[] id = new String[] { String.valueOf(folderId) };
		// Attachments go first: their subquery finds the folder's messages through the message
		// rows, which the next delete removes.
		db.delete("attachment", "message_id IN (SELECT id FROM message WHERE folder_id = ?)", id);
		db.delete("message", "folder_id = ?", id);
	}

	/**
	 * Counts every stored message row in the folder by local id, read or not.
	 */
	private int countStored(Long folderId) {
		Cursor cursor = open().rawQuery("SELECT COUNT(*) FROM message WHERE folder_id = ?",
				new String[] { String.valueOf(folderId) });
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	private void recountLocal(FolderInfo folder) {
		int totalLocal = countStored(folder.getId());
		folder.setTotalLocal(totalLocal);
		ContentValues values = new ContentValues();
		values.put("total_local", totalLocal);
		open().update("folder", values, "id = ?", new String[] { String.valueOf(folder.getId()) });
	}

	/**
	 * Changes the stored counts after a local change of the messages. Mode 1: the messages went
	 * into the folder, from the folders they name. Mode 2: they went out of the folder. The total
	 * and unread counts move by the number of messages (unread ones for the unread count), the
	 * local count is counted again. The folder bean gets the new counts too.
	 */
	public void updateMessageCounts(FolderInfo folderInfo, List messages, AccountInfo accountInfo, int mode) {
		if (folderInfo == null || folderInfo.getId() == null || messages == null) {
			return;
		}
		// Any mode other than 1 subtracts, so mode 2 and unknown modes act alike.
		int sign = mode == 1 ? 1 : -1;
		int count = 0;
		int unread = 0;
		// Per source folder: [0] is the number of moved messages, [1] the unread ones among them.
		// Only mode 1 fills it, so in mode 2 no other folder changes.
		Map<Long, int[]> sources = new HashMap<Long, int[]>();
		for (Iterator it = messages.iterator(); it.hasNext();) {
			MessageInfo message = (MessageInfo) it.next();
			count++;
			if (!message.isSeen()) {
				unread++;
			}
			Long source = message.getFolderId();
			// Messages with no folder id, or already in this folder, change only this folder's
			// counts.
			if (mode == 1 && source != null && !source.equals(folderInfo.getId())) {
				int[] moved = sources.get(source);
				if (moved == null) {
					moved = new int[2];
					sources.put(source, moved);
				}
				moved[0]++;
				if (!message.isSeen()) {
					moved[1]++;
				}
			}
		}
		// Example, mode 1 with three messages, two unread: two come from folder 7 (one unread) and
		// one unread from folder 9. This folder gets total +3 and unread +2, folder 7 gets -2 and
		// -1, and folder 9 gets -1 and -1.
		changeCounts(folderInfo, sign * count, sign * unread);
		for (Map.Entry<Long, int[]> source : sources.entrySet()) {
			// Source folders are read again from the database, so the caller's beans for them keep
			// their old counts; a source that is no longer stored is skipped.
			FolderInfo sourceFolder = getFolderById(source.getKey(), accountInfo);
			if (sourceFolder != null) {
				changeCounts(sourceFolder, -source.getValue()[0], -source.getValue()[1]);
			}
		}
	}

	/**
	 * Counts never go below 0: total 2 moved by -5 is stored as 0. total_local is recounted rather
	 * than moved, so it reflects message rows already changed. The bean and the row get the same
	 * three values.
	 */
	private void changeCounts(FolderInfo folder, int total, int unread) {
		folder.setTotal(Math.max(0, folder.getTotal() + total));
		folder.setNumUnread(Math.max(0, folder.getNumUnread() + unread));
		folder.setTotalLocal(countStored(folder.getId()));
		ContentValues values = new ContentValues();
		values.put("total", folder.getTotal());
		values.put("num_unread", folder.getNumUnread());
		values.put("total_local", folder.getTotalLocal());
		open().update("folder", values, "id = ?", new String[] { String.valueOf(folder.getId()) });
	}
}
