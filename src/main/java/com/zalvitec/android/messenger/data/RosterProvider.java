/*
 * Serves the roster, contact groups, group-to-contact links, group chats and contact profiles of a
 * messenger as an Android content provider over one SQLite database. Each call maps its URI to a
 * numeric code through the static matcher. It then runs either a hand-built SQL statement or, for
 * the plain roster and group paths, a query builder. Writes look up a row by its natural key, then
 * update or insert it, and finish in throttledNotify, which merges bursts of changes into one run
 * of the refresh task on the handler's thread. Many statements are scoped to the signed-in user,
 * read from the application's data manager at call time.
 */
package com.zalvitec.android.messenger.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.model.PresenceMode;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class RosterProvider extends ContentProvider
{
  /**
   * Public URIs under one authority; each path matches a pattern registered in the static block,
   * and insert returns new rows as one of these with the row id appended.
   */
  public static final Uri                      rosterUri                    = Uri.parse("content://com.zalvitec.android.messenger.provider.Roster/roster");
  public static final Uri                      groupsUri                    = Uri.parse("content://com.zalvitec.android.messenger.provider.Roster/groups");
  public static final Uri                      groupsRosterUri              = Uri.parse("content://com.zalvitec.android.messenger.provider.Roster/groups_roster");
  public static final Uri                      contactByGroupUri            = Uri.parse("content://com.zalvitec.android.messenger.provider.Roster/contact_by_group");
  public static final Uri                      rosterSearchUri              = Uri.parse("content://com.zalvitec.android.messenger.provider.Roster/roster/search");
  public static final Uri                      countGroupsRosterUri         = Uri.parse("content://com.zalvitec.android.messenger.provider.Roster/count/groups_roster");
  public static final Uri                      countGroupsRosterAvailableUri = Uri.parse("content://com.zalvitec.android.messenger.provider.Roster/count/groups_roster/available");
  public static final Uri                      countGroupsUri               = Uri.parse("content://com.zalvitec.android.messenger.provider.Roster/count/groups");
  public static final Uri                      groupsChatUri                = Uri.parse("content://com.zalvitec.android.messenger.provider.Roster/groups_chat");
  public static final Uri                      groupsChatMembersUri         = Uri.parse("content://com.zalvitec.android.messenger.provider.Roster/groups_chat/members");
  public static final Uri                      rosterProfileUri             = Uri.parse("content://com.zalvitec.android.messenger.provider.Roster/roster_profile");
  public static final Uri                      groupsChatMoreMembersUri     = Uri.parse("content://com.zalvitec.android.messenger.provider.Roster/groups_chat/more_members");

  /**
   * Maps paths to codes 1 to 14; -1 given to the constructor is also what match yields for an
   * unregistered path, so such paths reach the default branches.
   */
  private static final UriMatcher              uriMatcher;
  /**
   * Created in onCreate; every method assumes onCreate has already run.
   */
  private SQLiteOpenHelper                     dbHelper;
  /**
   * One shared task instance, so removeCallbacks in throttledNotify can cancel the pending run
   * before it is rescheduled.
   */
  private Runnable                             refreshRunnable              = new RefreshRunnable(this);
  /**
   * A no-argument Handler binds to the Looper of the thread that constructs the provider, and
   * deferred refreshes run there.
   */
  private Handler                              handler                      = new Handler();
  /**
   * Time in milliseconds of the previous throttledNotify call, whether that call ran the refresh
   * or deferred it.
   */
  long                                         lastNotifyTime               = 0L;

  static
  {
    uriMatcher = new UriMatcher(-1);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "roster", 1);
    // Code 2 uses '#', so only a digit segment matches, which lets update parse it with
    // Long.parseLong; code 4 uses '*' for any group name segment.
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", (new StringBuilder("roster")).append("/#").toString(), 2);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "groups", 3);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", (new StringBuilder("groups")).append("/*").toString(), 4);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "groups_roster", 5);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "contact_by_group", 6);
    // roster/search is registered as a literal path; it is not caught by roster/# because "search"
    // is not digits.
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "roster/search", 7);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "count/groups_roster", 8);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "count/groups_roster/available", 9);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "count/groups", 10);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "groups_chat", 11);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "groups_chat/members", 12);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "roster_profile", 13);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "groups_chat/more_members", 14);
  }

  /**
   * Returns a query with four placeholders bound in this order: jid pattern, name pattern,
   * category type, user pattern. nameType "0" picks the personal name column and any other value
   * picks the company name column, which is selected as well as matched. DISTINCT over the
   * three-table join keeps one row per contact even when the contact sits in several groups.
   */
  private String buildSearchQuery(String searchText, String nameType)
  {
    String nameColumn;
    String column;
    String select;
    String where;
    if ("0".equals(nameType))
    {
      nameColumn = "user_personal_name";
    } else
    {
      nameColumn = "user_comp_name";
    }
    column = (new StringBuilder("r.")).append(nameColumn).toString();
    select = (new StringBuilder("SELECT DISTINCT r._id, r.jid, ")).append(column).append(", r.status_mode, r.status_message FROM roster r, groups_roster g_r, groups g ").toString();
    where = (new StringBuilder("WHERE (r._id = g_r.contact_id AND g._id = g_r.group_id) AND ")).append("((r.jid LIKE ? ").toString();
    where = (new StringBuilder(String.valueOf(where))).append("OR ").toString();
    where = (new StringBuilder(String.valueOf(where))).append(column).append(" LIKE ?) ").toString();
    where = (new StringBuilder(String.valueOf(where))).append("AND g.cat_type = ? ").toString();
    where = (new StringBuilder(String.valueOf(where))).append("AND r.user LIKE ?)").toString();
    return (new StringBuilder(String.valueOf(select))).append(where).toString();
  }

  /**
   * Counts distinct contact jids in groups whose name matches a pattern; values enter only through
   * three placeholders, bound in the order cat_type, roster_group pattern, user pattern, and one
   * fixed jid is always excluded from the count.
   */
  private String buildCountQuery(String group, String catType, String user, boolean availableOnly)
  {
    String sql;
    sql = (new StringBuilder((new StringBuilder("SELECT COUNT(DISTINCT r.jid) AS total FROM roster r, groups_roster g_r, groups g WHERE (r._id = g_r.contact_id AND g._id = g_r.group_id) AND (g.cat_type = ")).append("?").append(") AND (g.roster_group LIKE ").append("?").append(") AND (r.user LIKE ").append("?").append(") AND (r.jid NOT LIKE \"nouser@dubumessenger.com\") ").toString())).toString();
    // With availableOnly, a contact counts if any of its three status modes differs from the
    // offline ordinal, so someone online only on the web is still counted.
    if (availableOnly)
    {
      sql = (new StringBuilder(String.valueOf(sql))).append("AND (r.status_mode <> ").append(PresenceMode.offline.ordinal()).append(" OR r.status_mode_mobile <> ").append(PresenceMode.offline.ordinal()).append(" OR r.status_mode_web <> ").append(PresenceMode.offline.ordinal()).append(")").toString();
    }
    return sql;
  }

  /**
   * Merges change notifications: any pending run is cancelled first, then the refresh runs at once
   * if more than 500 ms have passed since the last call, otherwise it is posted for 200 ms later.
   * Example: calls at 0, 100 and 250 ms, the first well after any earlier call, run the task at 0
   * ms and leave one run due at 450 ms, because the 250 ms call cancels the post made at 100 ms.
   */
  private void throttledNotify()
  {
    handler.removeCallbacks(refreshRunnable);
    long now = System.currentTimeMillis();
    if (now > 500L + lastNotifyTime)
    {
      refreshRunnable.run();
    }
    else
    {
      handler.postDelayed(refreshRunnable, 200L);
    }
    // Updated even when deferring, so calls arriving under 500 ms apart keep deferring, and the
    // task runs 200 ms after the last of them.
    lastNotifyTime = now;
  }

  static void logError(String message)
  {
  }

  /**
   * Deletes from the table the URI names, passing the caller's selection through. Codes 13, 1, 11
   * and 2 then notify observers of groupsUri and call throttledNotify, while code 5 returns its
   * count with no notification at all. Unknown paths throw.
   */
  @Override
  public int delete(Uri uri, String selection, String selectionArgs[])
  {
    SQLiteDatabase db;
    int i;
    db = dbHelper.getWritableDatabase();
    i = uriMatcher.match(uri);
    switch (i)
    {
      case 13:
        i = db.delete("roster_profile", selection, selectionArgs);
        break;
      case 1:
        i = db.delete("roster", selection, selectionArgs);
        break;
      case 11:
        i = db.delete("groups_chat", selection, selectionArgs);
        break;
      case 2:
        // The id is the digit segment after roster, and any caller selection is ANDed to it in
        // parentheses; e.g. roster/7 with "jid=?" gives _id=7 AND (jid=?).
        String id = uri.getPathSegments().get(1);
        String where;
        if (TextUtils.isEmpty(selection))
        {
          where = (new StringBuilder("_id=")).append(id).toString();
        }
        else
        {
          where = (new StringBuilder("_id=")).append(id).append(" AND (").append(selection).append(")").toString();
        }
        i = db.delete("roster", where, selectionArgs);
        break;
      case 5:
        return db.delete("groups_roster", selection, selectionArgs);
      default:
        throw new IllegalArgumentException((new StringBuilder("Cannot delete from URL: ")).append(uri).toString());
    }
    getContext().getContentResolver().notifyChange(groupsUri, null);
    throttledNotify();
    return i;
  }

  /**
   * Only the roster collection and a single roster row have MIME types; every other path,
   * including ones that query and insert accept, throws.
   */
  @Override
  public String getType(Uri uri)
  {
    switch (uriMatcher.match(uri))
    {
      default:
        throw new IllegalArgumentException("Unknown URL");

      case 1:
        return "vnd.android.cursor.dir/vnd.DubuMessenger.roster";

      case 2:
        return "vnd.android.cursor.item/vnd.DubuMessenger.roster";
    }
  }

  /**
   * Each branch first looks for an existing row by that table's natural key, then updates it,
   * inserts a new one, or reuses the row as is, and returns a URI carrying the row's id. A
   * negative id, which SQLiteDatabase.insert returns on failure, becomes an SQLException. Paths
   * without a branch write nothing and return null.
   */
  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    Uri result;
    result = null;
    int i = uriMatcher.match(uri);
    if (i == 1)
    {
      ContentValues row;
      // The copy is what gets inserted; the update path below writes the caller's values directly.
      if (values != null)
        row = new ContentValues(values);
      else
        row = new ContentValues();
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      // A contact is identified by own user plus jid, so the same jid can exist once per signed-in
      // user; the lookup and the update share this clause and its argument.
      String where = (new StringBuilder(" user = '")).append(DubuMessengerApplication.getDataManager(getContext()).ownUser).append("'").append(" and ").append("jid").append("=?").toString();
      String args[] = { values.getAsString("jid") };
      String sql = (new StringBuilder((new StringBuilder("select * from ")).append("roster").toString())).append(" where ").append(where).toString();
      Cursor cursor = db.rawQuery(sql, args);
      long rowId = 0L;
      if (cursor.moveToNext())
      {
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        db.update("roster", values, where, args);
      } else
      {
        // jid is the null column hack, which lets SQLite insert a row even if the copy is empty.
        rowId = db.insert("roster", "jid", row);
      }
      if (rowId < 0L)
        throw new SQLException((new StringBuilder("Failed to insert row into ")).append(uri).toString());
      result = ContentUris.withAppendedId(rosterUri, rowId);
      throttledNotify();
      cursor.close();
    }
    else if (i == 3)
    {
      // Groups are keyed by own user, name and category; an existing match is returned as is, and
      // none of the new values are written to it.
      String user = DubuMessengerApplication.getDataManager(getContext()).ownUser;
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      String sql = (new StringBuilder("select * from groups where user")).append(" = '").append(user).append("'").append(" and roster_group").append("=?").append(" and ").append("cat_type").append("=?")
          .toString();
      String args[] = { values.getAsString("roster_group"), values.getAsString("cat_type") };
      Cursor cursor = db.rawQuery(sql, args);
      long rowId = 0L;
      if (cursor.moveToNext())
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));
      else
        rowId = db.insert("groups", "_id", values);
      if (rowId < 0L)
        throw new SQLException((new StringBuilder("Failed to insert row into ")).append(uri).toString());
      result = ContentUris.withAppendedId(groupsUri, rowId);
      throttledNotify();
      cursor.close();
    }
    else if (i == 5)
    {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      String sql = (new StringBuilder("select * from groups_roster")).append(" where ").append("group_id").append(" = ?").append(" and ").append("contact_id").
      append(" = ?").toString();
      String args[] = { values.getAsString("group_id"), values.getAsString("contact_id") };
      Cursor cursor = db.rawQuery(sql, args);
      long rowId = 0L;
      // For an existing link the returned id is the contact id, not the link row's id, while a new
      // link returns the row id from insert.
      if (cursor.moveToNext())
        rowId = cursor.getLong(cursor.getColumnIndex("contact_id"));
      else
        rowId = db.insert("groups_roster", null, values);
      if (rowId < 0L)
        throw new SQLException((new StringBuilder("Failed to insert row into ")).append(uri).toString());
      result = ContentUris.withAppendedId(groupsRosterUri, rowId);
      throttledNotify();
      cursor.close();
    }
    else if (i == 11)
    {
      // Chats are keyed by room_id: an existing chat is overwritten with the given values,
      // otherwise a new row is inserted.
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      String sql = (new StringBuilder("select * from groups_chat")).append(" where ").append("room_id").append(" = ?").toString();
      String args[] = { values.getAsString("room_id") };
      Cursor cursor = db.rawQuery(sql, args);
      long rowId = 0L;
      if (cursor.moveToNext())
      {
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        db.update("groups_chat", values, (new StringBuilder("room_id")).append(" = ?").toString(), new String[] { values.getAsString("room_id") });
      } else
      {
        rowId = db.insert("groups_chat", "_id", values);
      }
      if (rowId < 0L)
        throw new SQLException((new StringBuilder("Failed to insert row into ")).append(uri).toString());
      result = ContentUris.withAppendedId(groupsChatUri, rowId);
      throttledNotify();
      cursor.close();
    } else
    if (i == 13)
    {
      ContentValues row;
      SQLiteDatabase db;
      String sql;
      String args[];
      Cursor cursor;
      long rowId;
      if (values != null)
        row = new ContentValues(values);
      else
        row = new ContentValues();
      // avatar_path is taken out of the row to insert and, on update, out of the caller's values,
      // so it is never stored; its presence only decides further down whether throttledNotify
      // runs.
      String avatarPath = row.getAsString("avatar_path");
      row.remove("avatar_path");
      db = dbHelper.getWritableDatabase();
      sql = (new StringBuilder("select * from roster_profile")).append(" where ").append("mail").append(" = ?").toString();
      args = (new String[] {
        values.getAsString("mail")
      });
      cursor = db.rawQuery(sql, args);
      rowId = 0L;
      if (cursor.moveToNext())
      {
        values.remove("avatar_path");
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        db.update("roster_profile", values, (new StringBuilder("mail")).append(" = ?").toString(), new String[] { values.getAsString("mail") });
      } else
      {
        rowId = db.insert("roster_profile", "_id", row);
      }
      if (rowId < 0L)
        throw new SQLException((new StringBuilder("Failed to insert row into ")).append(uri).toString());
      result = ContentUris.withAppendedId(rosterProfileUri, rowId);
      if (avatarPath != null)
        throttledNotify();
      cursor.close();
    }
    return result;
  }

  /**
   * Only builds the helper; returning true tells the platform the provider loaded, and the
   * database itself opens on the first get*Database call.
   */
  @Override
  public boolean onCreate()
  {
    dbHelper = new DatabaseHelper(getContext());
    return true;
  }

  /**
   * Codes 6 to 13 run raw SQL that reads positional selectionArgs and ignores projection,
   * selection and sortOrder. Codes 1 to 4 use a query builder over a table aliased main_result,
   * and only these cursors get a notification URI. Code 14 and unknown paths throw.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    Cursor cursor;
    int i;
    cursor = null;
    i = uriMatcher.match(uri);
    // Contacts in one group: selectionArgs[0] is the group name and selectionArgs[1] the category
    // type, which also picks the sort column, "0" sorting by personal name and anything else by
    // company name.
    if (i == 6)
    {
      String user;
      SQLiteDatabase db;
      user = DubuMessengerApplication.getDataManager(getContext()).ownUser;
      db = dbHelper.getReadableDatabase();
      cursor = db.rawQuery((new StringBuilder("select * from ")).append("roster").append(" r, ").append("groups").append(" g, ").append("groups_roster").append(" gr where ").append("r").append("._id = ").append("gr").append(".contact_id and ").append("gr").append(".group_id = ").append("g").append("._id and ").append("g").append(".").append("roster_group").append("=? and ").append("g").append(".").append("cat_type").append("=?").append(" and ").append("r").append(".user").append("='").append(user).append("' and ").append("g").append(".user").append("='").append(user).append("'").append(" ").append("order by").append(" ").append("0".equals(selectionArgs[1]) ? "user_personal_name" : "user_comp_name").toString(), selectionArgs);
    }
    else
    if (i == 7)
    {
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      String sql = buildSearchQuery(selectionArgs[0], selectionArgs[1]);
      // The text is wrapped as %text% and bound to both the jid and the name pattern, so "ann"
      // matches "joanna"; selectionArgs[1] serves both as name type and as category type.
      String searchArg = (new StringBuilder("%")).append(selectionArgs[0]).append("%").toString();
      cursor = db.rawQuery(sql, new String[] { searchArg, searchArg, selectionArgs[1], DubuMessengerApplication.getDataManager(getContext()).ownUser });
    }
    else
    if (i == 8)
    {
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      // selectionArgs holds group, category type and user pattern. The group gets a trailing %, so
      // "Work" also counts "Workers". The arguments are reordered into the placeholder order
      // cat_type, group, user.
      String sql = buildCountQuery(selectionArgs[0], selectionArgs[1], selectionArgs[2], false);
      cursor = db.rawQuery(sql, new String[] { selectionArgs[1], (new StringBuilder(String.valueOf(selectionArgs[0]))).append("%").toString(), selectionArgs[2] });
    }
    else
    if (i == 9)
    {
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      // Same as code 8, but counting only contacts that are not offline on every channel.
      String sql = buildCountQuery(selectionArgs[0], selectionArgs[1], selectionArgs[2], true);
      cursor = db.rawQuery(sql, new String[] { selectionArgs[1], (new StringBuilder(String.valueOf(selectionArgs[0]))).append("%").toString(), selectionArgs[2] });
    }
    else
    if (i == 10)
    {
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      // Counts the own user's groups of the category passed as the single selection argument.
      String sql = (new StringBuilder("SELECT COUNT(*) AS total FROM ")).append("groups").append(" WHERE ").append("cat_type").append(" = ?").append(" and ").append("user").append("='").append(DubuMessengerApplication.getDataManager(getContext()).ownUser).append("'").toString();
      cursor = db.rawQuery(sql, selectionArgs);
    }
    else
    if (i == 11)
    {
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      String sql = (new StringBuilder("SELECT * FROM ")).append("groups_chat").append(" where ").append("room_id").append(" = ?").toString();
      cursor = db.rawQuery(sql, selectionArgs);
    }
    else
    if (i == 12)
    {
      // Two steps: read the chat row by room_id, then fetch the roster rows whose jid is in that
      // row's comma-separated chat_members list.
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      String sql = (new StringBuilder("SELECT * FROM ")).append("groups_chat").append(" where ").append("room_id").append(" = ?").toString();
      cursor = db.rawQuery(sql, selectionArgs);
      // With no chat row, the empty chat cursor is returned from the end of the method.
      if (cursor.moveToFirst())
      {
        String members = cursor.getString(cursor.getColumnIndex("chat_members"));
        // One placeholder per member, with the own user bound first to "user LIKE ?". Example:
        // members "a,b" gives placeholders "?,?" and args {own user, a, b}. An empty list splits
        // to one empty string, giving one placeholder bound to it.
        String memberJids[] = members.split(",");
        String args[] = new String[memberJids.length + 1];
        args[0] = DubuMessengerApplication.getDataManager(getContext()).ownUser;
        StringBuilder placeholders = new StringBuilder();
        int j = 0;
        // The inner while only ever exits: once j reaches the member count it runs the roster
        // query and returns, otherwise the body adds the next placeholder.
        do
        {
          while (j >= memberJids.length)
          {
            String rosterSql = (new StringBuilder("SELECT * FROM ")).append("roster").append(" where ").append("user LIKE ?").append(" AND ").append("jid").append(" in (").append(placeholders.toString()).append(")").toString();
            cursor = db.rawQuery(rosterSql, args);
            return cursor;
          }
          if (j > 0)
            placeholders.append(",");
          placeholders.append("?");
          args[j + 1] = memberJids[j];
          j++;
        }
        while (true);
      }
    }
    else
    if (i == 13)
    {
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      // Profiles are matched by mail with LIKE, so a pattern in the argument can match several
      // profiles.
      String sql = (new StringBuilder("SELECT * FROM ")).append("roster_profile").append(" WHERE ").append("mail").append(" LIKE ?").toString();
      cursor = db.rawQuery(sql, selectionArgs);
    }
    else
    {
      // Codes 1 to 4 share this builder; the main_result alias lets caller selections qualify
      // columns as main_result.
      SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
      String groupBy;
      switch (i)
      {
	    case 1:
	        builder.setTables((new StringBuilder("roster")).append(" main_result").toString());
	        groupBy = null;
	        break;
	
	      case 2:
	        builder.setTables((new StringBuilder("roster")).append(" main_result").toString());
	        builder.appendWhere("_id=");
	        // The id segment is appended as text; the roster/# pattern ensures it is digits.
	        builder.appendWhere(uri.getPathSegments().get(1));
	        groupBy = null;
	        break;
	
	      case 3:
	        builder.setTables((new StringBuilder("groups")).append(" main_result").toString());
	        // Grouping by roster_group collapses rows that share a group name into one row per
	        // name.
	        groupBy = "roster_group";
	        break;
	
	      case 4:
	        builder.setTables((new StringBuilder("roster")).append(" main_result").toString());
	        // The group name is bound ahead of the caller's arguments, as its "?" comes first.
	        builder.appendWhere("roster_group=?");
	        selectionArgs = (String[]) ArrayUtils.add(selectionArgs, 0, uri.getPathSegments().get(1));
	        groupBy = null;
	        break;
	
	      default:
	        throw new IllegalArgumentException((new StringBuilder("Unknown URL ")).append(uri).toString());
      }
      
      String order;
	  // Roster rows default to status mode descending, then names; a given sortOrder always wins,
	  // and other codes without one stay unordered.
	  if (TextUtils.isEmpty(sortOrder) && i == 1)
		  order = "status_mode DESC, user_personal_name DESC,user_comp_name COLLATE NOCASE";
      else
		  order = sortOrder;
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      cursor = builder.query(db, projection, selection, selectionArgs, groupBy, null, order);
      if (cursor == null)
      {
        logError("RosterProvider.query: failed");
      } else
      {
        ContentResolver resolver = getContext().getContentResolver();
        // Ties the cursor to the requested URI so that observers of it learn of changes.
        cursor.setNotificationUri(resolver, uri);
      }
    }
    return cursor;
  }

  /**
   * Code 14 appends members to a chat's list through raw SQL and returns 1, or 0 if the members
   * string is blank. Other codes update the named table with the caller's selection and return the
   * row count. Both paths call throttledNotify, even when nothing changed, and unknown paths
   * throw.
   */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String selectionArgs[])
  {
    int i = uriMatcher.match(uri);
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    int j = 1;
    if (i == 14)
    {
      String members = values.getAsString("members");
      // Example: chat_members "a" with members "b,c" becomes "a,b,c"; the appended text always
      // starts with a comma, so an empty list becomes ",b,c".
      if (!StringUtils.isBlank(members))
      {
    	  // single quotes are doubled so the members stay inside the quoted literal
    	  Cursor cursor = db.rawQuery((new StringBuilder("UPDATE groups_chat SET chat_members = chat_members || '," + members.replace("'", "''") + "' WHERE " + selection)).toString(), selectionArgs);
    	  // the statement only runs once the cursor is stepped
    	  cursor.moveToFirst();
    	  cursor.close();
      }
      else
    	  j = 0;
      throttledNotify();
    } else
    {
      switch (i)
      {
      	case 13:
        	j = db.update("roster_profile", values, selection, selectionArgs);
        	break;
	      case 1:
	        j = db.update("roster", values, selection, selectionArgs);
	        break;
        case 11:
          j = db.update("groups_chat", values, selection, selectionArgs);
          break;
	      case 2:
	        String id = uri.getPathSegments().get(1);
	        long l = Long.parseLong(id);
	        // The id comes only from the path; any caller selection is ignored for this code.
	        j = db.update("roster", values, (new StringBuilder("_id=")).append(l).toString(), selectionArgs);
	        break;
	      default:
	        throw new UnsupportedOperationException((new StringBuilder("Cannot update URL: ")).append(uri).toString());
      }
      throttledNotify();
    }
    return j;
  }
}
