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

  private static final UriMatcher              uriMatcher;
  private SQLiteOpenHelper                     dbHelper;
  private Runnable                             refreshRunnable              = new RefreshRunnable(this);
  private Handler                              handler                      = new Handler();
  long                                         lastNotifyTime               = 0L;

  static
  {
    uriMatcher = new UriMatcher(-1);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "roster", 1);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", (new StringBuilder("roster")).append("/#").toString(), 2);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "groups", 3);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", (new StringBuilder("groups")).append("/*").toString(), 4);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "groups_roster", 5);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "contact_by_group", 6);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "roster/search", 7);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "count/groups_roster", 8);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "count/groups_roster/available", 9);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "count/groups", 10);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "groups_chat", 11);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "groups_chat/members", 12);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "roster_profile", 13);
    uriMatcher.addURI("com.zalvitec.android.messenger.provider.Roster", "groups_chat/more_members", 14);
  }

  private String buildSearchQuery(String s, String s1)
  {
    String s3;
    String s4;
    String s5;
    String s6;
    if ("0".equals(s1))
    {
      s3 = "user_personal_name";
    } else
    {
      s3 = "user_comp_name";
    }
    s4 = (new StringBuilder("r.")).append(s3).toString();
    s5 = (new StringBuilder("SELECT DISTINCT r._id, r.jid, ")).append(s4).append(", r.status_mode, r.status_message FROM roster r, groups_roster g_r, groups g ").toString();
    s6 = (new StringBuilder("WHERE (r._id = g_r.contact_id AND g._id = g_r.group_id) AND ")).append("((r.jid LIKE ? ").toString();
    s6 = (new StringBuilder(String.valueOf(s6))).append("OR ").toString();
    s6 = (new StringBuilder(String.valueOf(s6))).append(s4).append(" LIKE ?) ").toString();
    s6 = (new StringBuilder(String.valueOf(s6))).append("AND g.cat_type = ? ").toString();
    s6 = (new StringBuilder(String.valueOf(s6))).append("AND r.user LIKE ?)").toString();
    return (new StringBuilder(String.valueOf(s5))).append(s6).toString();
  }

  private String buildCountQuery(String s, String s1, String s2, boolean flag)
  {
    String s3;
    s3 = (new StringBuilder((new StringBuilder("SELECT COUNT(DISTINCT r.jid) AS total FROM roster r, groups_roster g_r, groups g WHERE (r._id = g_r.contact_id AND g._id = g_r.group_id) AND (g.cat_type = ")).append("?").append(") AND (g.roster_group LIKE ").append("?").append(") AND (r.user LIKE ").append("?").append(") AND (r.jid NOT LIKE \"nouser@dubumessenger.com\") ").toString())).toString();
    if (flag)
    {
      s3 = (new StringBuilder(String.valueOf(s3))).append("AND (r.status_mode <> ").append(PresenceMode.offline.ordinal()).append(" OR r.status_mode_mobile <> ").append(PresenceMode.offline.ordinal()).append(" OR r.status_mode_web <> ").append(PresenceMode.offline.ordinal()).append(")").toString();
    }
    return s3;
  }

  private void throttledNotify()
  {
    handler.removeCallbacks(refreshRunnable);
    long l = System.currentTimeMillis();
    if (l > 500L + lastNotifyTime)
    {
      refreshRunnable.run();
    }
    else
    {
      handler.postDelayed(refreshRunnable, 200L);
    }
    lastNotifyTime = l;
  }

  static void logError(String s)
  {
  }

  @Override
  public int delete(Uri uri, String s, String as[])
  {
    SQLiteDatabase sqlitedatabase;
    int i;
    sqlitedatabase = dbHelper.getWritableDatabase();
    i = uriMatcher.match(uri);
    switch (i)
    {
      case 13:
        i = sqlitedatabase.delete("roster_profile", s, as);
        break;
      case 1:
        i = sqlitedatabase.delete("roster", s, as);
        break;
      case 11:
        i = sqlitedatabase.delete("groups_chat", s, as);
        break;
      case 2:
        String s1 = (String)uri.getPathSegments().get(1);
        String s2;
        if (TextUtils.isEmpty(s))
        {
          s2 = (new StringBuilder("_id=")).append(s1).toString();
        }
        else
        {
          s2 = (new StringBuilder("_id=")).append(s1).append(" AND (").append(s).append(")").toString();
        }
        i = sqlitedatabase.delete("roster", s2, as);
        break;
      case 5:
        return sqlitedatabase.delete("groups_roster", s, as);
      default:
        throw new IllegalArgumentException((new StringBuilder("Cannot delete from URL: ")).append(uri).toString());
    }
    getContext().getContentResolver().notifyChange(groupsUri, null);
    throttledNotify();
    return i;
  }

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

  @Override
  public Uri insert(Uri uri, ContentValues contentvalues)
  {
    Uri uri1;
    uri1 = null;
    int i = uriMatcher.match(uri);
    if (i == 1)
    {
      ContentValues contentvalues1;
      if (contentvalues != null)
        contentvalues1 = new ContentValues(contentvalues);
      else
        contentvalues1 = new ContentValues();
      SQLiteDatabase sqlitedatabase = dbHelper.getWritableDatabase();
      String s1 = (new StringBuilder(" user = '")).append(DubuMessengerApplication.getDataManager(getContext()).ownUser).append("'").append(" and ").append("jid").append("=?").toString();
      String as[] = { contentvalues.getAsString("jid") };
      String s2 = (new StringBuilder((new StringBuilder("select * from ")).append("roster").toString())).append(" where ").append(s1).toString();
      Cursor cursor = sqlitedatabase.rawQuery(s2, as);
      long l = 0L;
      if (cursor.moveToNext())
      {
        l = cursor.getLong(cursor.getColumnIndex("_id"));
        sqlitedatabase.update("roster", contentvalues, s1, as);
      } else
      {
        l = sqlitedatabase.insert("roster", "jid", contentvalues1);
      }
      if (l < 0L)
        throw new SQLException((new StringBuilder("Failed to insert row into ")).append(uri).toString());
      uri1 = ContentUris.withAppendedId(rosterUri, l);
      throttledNotify();
      cursor.close();
    }
    else if (i == 3)
    {
      String user = DubuMessengerApplication.getDataManager(getContext()).ownUser;
      SQLiteDatabase sqlitedatabase1 = dbHelper.getWritableDatabase();
      String s1 = (new StringBuilder("select * from groups where user")).append(" = '").append(user).append("'").append(" and roster_group").append("=?").append(" and ").append("cat_type").append("=?")
          .toString();
      String as1[] = { contentvalues.getAsString("roster_group"), contentvalues.getAsString("cat_type") };
      Cursor cursor1 = sqlitedatabase1.rawQuery(s1, as1);
      long l1 = 0L;
      if (cursor1.moveToNext())
        l1 = cursor1.getLong(cursor1.getColumnIndex("_id"));
      else
        l1 = sqlitedatabase1.insert("groups", "_id", contentvalues);
      if (l1 < 0L)
        throw new SQLException((new StringBuilder("Failed to insert row into ")).append(uri).toString());
      uri1 = ContentUris.withAppendedId(groupsUri, l1);
      throttledNotify();
      cursor1.close();
    }
    else if (i == 5)
    {
      SQLiteDatabase sqlitedatabase1 = dbHelper.getWritableDatabase();
      String s2 = (new StringBuilder("select * from groups_roster")).append(" where ").append("group_id").append(" = ?").append(" and ").append("contact_id").
      append(" = ?").toString();
      String as2[] = { contentvalues.getAsString("group_id"), contentvalues.getAsString("contact_id") };
      Cursor cursor2 = sqlitedatabase1.rawQuery(s2, as2);
      long l2 = 0L;
      if (cursor2.moveToNext())
        l2 = cursor2.getLong(cursor2.getColumnIndex("contact_id"));
      else
        l2 = sqlitedatabase1.insert("groups_roster", null, contentvalues);
      if (l2 < 0L)
        throw new SQLException((new StringBuilder("Failed to insert row into ")).append(uri).toString());
      uri1 = ContentUris.withAppendedId(groupsRosterUri, l2);
      throttledNotify();
      cursor2.close();
    }
    else if (i == 11)
    {
      SQLiteDatabase sqlitedatabase = dbHelper.getWritableDatabase();
      String s1 = (new StringBuilder("select * from groups_chat")).append(" where ").append("room_id").append(" = ?").toString();
      String as1[] = { contentvalues.getAsString("room_id") };
      Cursor cursor1 = sqlitedatabase.rawQuery(s1, as1);
      long l1 = 0L;
      if (cursor1.moveToNext())
      {
        l1 = cursor1.getLong(cursor1.getColumnIndex("_id"));
        sqlitedatabase.update("groups_chat", contentvalues, (new StringBuilder("room_id")).append(" = ?").toString(), new String[] { contentvalues.getAsString("room_id") });
      } else
      {
        l1 = sqlitedatabase.insert("groups_chat", "_id", contentvalues);
      }
      if (l1 < 0L)
        throw new SQLException((new StringBuilder("Failed to insert row into ")).append(uri).toString());
      uri1 = ContentUris.withAppendedId(groupsChatUri, l1);
      throttledNotify();
      cursor1.close();
    } else
    if (i == 13)
    {
      ContentValues contentvalues1;
      SQLiteDatabase sqlitedatabase2;
      String s2;
      String as2[];
      Cursor cursor2;
      long l2;
      if (contentvalues != null)
        contentvalues1 = new ContentValues(contentvalues);
      else
        contentvalues1 = new ContentValues();
      String s3 = contentvalues1.getAsString("avatar_path");
      contentvalues1.remove("avatar_path");
      sqlitedatabase2 = dbHelper.getWritableDatabase();
      s2 = (new StringBuilder("select * from roster_profile")).append(" where ").append("mail").append(" = ?").toString();
      as2 = (new String[] {
        contentvalues.getAsString("mail")
      });
      cursor2 = sqlitedatabase2.rawQuery(s2, as2);
      l2 = 0L;
      if (cursor2.moveToNext())
      {
        contentvalues.remove("avatar_path");
        l2 = cursor2.getLong(cursor2.getColumnIndex("_id"));
        sqlitedatabase2.update("roster_profile", contentvalues, (new StringBuilder("mail")).append(" = ?").toString(), new String[] { contentvalues.getAsString("mail") });
      } else
      {
        l2 = sqlitedatabase2.insert("roster_profile", "_id", contentvalues1);
      }
      if (l2 < 0L)
        throw new SQLException((new StringBuilder("Failed to insert row into ")).append(uri).toString());
      uri1 = ContentUris.withAppendedId(rosterProfileUri, l2);
      if (s3 != null)
        throttledNotify();
      cursor2.close();
    }
    return uri1;
  }

  @Override
  public boolean onCreate()
  {
    dbHelper = new DatabaseHelper(getContext());
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] as, String s, String[] as1, String s1)
  {
    Cursor cursor;
    int i;
    cursor = null;
    i = uriMatcher.match(uri);
    if (i == 6)
    {
      String s2;
      SQLiteDatabase sqlitedatabase3;
      s2 = DubuMessengerApplication.getDataManager(getContext()).ownUser;
      sqlitedatabase3 = dbHelper.getReadableDatabase();
      cursor = sqlitedatabase3.rawQuery((new StringBuilder("select * from ")).append("roster").append(" r, ").append("groups").append(" g, ").append("groups_roster").append(" gr where ").append("r").append("._id = ").append("gr").append(".contact_id and ").append("gr").append(".group_id = ").append("g").append("._id and ").append("g").append(".").append("roster_group").append("=? and ").append("g").append(".").append("cat_type").append("=?").append(" and ").append("r").append(".user").append("='").append(s2).append("' and ").append("g").append(".user").append("='").append(s2).append("'").append(" ").append("order by").append(" ").append("0".equals(as1[1]) ? "user_personal_name" : "user_comp_name").toString(), as1);
    }
    else
    if (i == 7)
    {
      SQLiteDatabase sqlitedatabase2 = dbHelper.getReadableDatabase();
      String s3 = buildSearchQuery(as1[0], as1[1]);
      String searchArg = (new StringBuilder("%")).append(as1[0]).append("%").toString();
      cursor = sqlitedatabase2.rawQuery(s3, new String[] { searchArg, searchArg, as1[1], DubuMessengerApplication.getDataManager(getContext()).ownUser });
    }
    else
    if (i == 8)
    {
      SQLiteDatabase sqlitedatabase1 = dbHelper.getReadableDatabase();
      String s4 = buildCountQuery(as1[0], as1[1], as1[2], false);
      cursor = sqlitedatabase1.rawQuery(s4, new String[] { as1[1], (new StringBuilder(String.valueOf(as1[0]))).append("%").toString(), as1[2] });
    }
    else
    if (i == 9)
    {
      SQLiteDatabase sqlitedatabase = dbHelper.getReadableDatabase();
      String s5 = buildCountQuery(as1[0], as1[1], as1[2], true);
      cursor = sqlitedatabase.rawQuery(s5, new String[] { as1[1], (new StringBuilder(String.valueOf(as1[0]))).append("%").toString(), as1[2] });
    }
    else
    if (i == 10)
    {
      SQLiteDatabase sqlitedatabase9 = dbHelper.getReadableDatabase();
      String s6 = (new StringBuilder("SELECT COUNT(*) AS total FROM ")).append("groups").append(" WHERE ").append("cat_type").append(" = ?").append(" and ").append("user").append("='").append(DubuMessengerApplication.getDataManager(getContext()).ownUser).append("'").toString();
      cursor = sqlitedatabase9.rawQuery(s6, as1);
    }
    else
    if (i == 11)
    {
      SQLiteDatabase sqlitedatabase8 = dbHelper.getReadableDatabase();
      String s7 = (new StringBuilder("SELECT * FROM ")).append("groups_chat").append(" where ").append("room_id").append(" = ?").toString();
      cursor = sqlitedatabase8.rawQuery(s7, as1);
    }
    else
    if (i == 12)
    {
      SQLiteDatabase sqlitedatabase4 = dbHelper.getReadableDatabase();
      String s8 = (new StringBuilder("SELECT * FROM ")).append("groups_chat").append(" where ").append("room_id").append(" = ?").toString();
      cursor = sqlitedatabase4.rawQuery(s8, as1);
      if (cursor.moveToFirst())
      {
        String s9 = cursor.getString(cursor.getColumnIndex("chat_members"));
        String as7[] = s9.split(",");
        String as8[] = new String[as7.length + 1];
        as8[0] = DubuMessengerApplication.getDataManager(getContext()).ownUser;
        StringBuilder stringbuilder = new StringBuilder();
        int j = 0;
        do
        {
          while (j >= as7.length)
          {
            String s10 = (new StringBuilder("SELECT * FROM ")).append("roster").append(" where ").append("user LIKE ?").append(" AND ").append("jid").append(" in (").append(stringbuilder.toString()).append(")").toString();
            cursor = sqlitedatabase4.rawQuery(s10, as8);
            return cursor;
          }
          if (j > 0)
            stringbuilder.append(",");
          stringbuilder.append("?");
          as8[j + 1] = as7[j];
          j++;
        }
        while (true);
      }
    }
    else
    if (i == 13)
    {
      SQLiteDatabase sqlitedatabase7 = dbHelper.getReadableDatabase();
      String s11 = (new StringBuilder("SELECT * FROM ")).append("roster_profile").append(" WHERE ").append("mail").append(" LIKE ?").toString();
      cursor = sqlitedatabase7.rawQuery(s11, as1);
    }
    else
    {
      SQLiteQueryBuilder sqlitequerybuilder = new SQLiteQueryBuilder();
      String s12;
      switch (i)
      {
	    case 1:
	        sqlitequerybuilder.setTables((new StringBuilder("roster")).append(" main_result").toString());
	        s12 = null;
	        break;
	
	      case 2:
	        sqlitequerybuilder.setTables((new StringBuilder("roster")).append(" main_result").toString());
	        sqlitequerybuilder.appendWhere("_id=");
	        sqlitequerybuilder.appendWhere((CharSequence)uri.getPathSegments().get(1));
	        s12 = null;
	        break;
	
	      case 3:
	        sqlitequerybuilder.setTables((new StringBuilder("groups")).append(" main_result").toString());
	        s12 = "roster_group";
	        break;
	
	      case 4:
	        sqlitequerybuilder.setTables((new StringBuilder("roster")).append(" main_result").toString());
	        // The group name is bound ahead of the caller's arguments, as its "?" comes first.
	        sqlitequerybuilder.appendWhere("roster_group=?");
	        as1 = (String[]) ArrayUtils.add(as1, 0, uri.getPathSegments().get(1));
	        s12 = null;
	        break;
	
	      default:
	        throw new IllegalArgumentException((new StringBuilder("Unknown URL ")).append(uri).toString());
      }
      
      String s13;
	  if (TextUtils.isEmpty(s1) && i == 1)
		  s13 = "status_mode DESC, user_personal_name DESC,user_comp_name COLLATE NOCASE";
      else
		  s13 = s1;
      SQLiteDatabase sqlitedatabase5 = dbHelper.getReadableDatabase();
      cursor = sqlitequerybuilder.query(sqlitedatabase5, as, s, as1, s12, null, s13);
      if (cursor == null)
      {
        logError("RosterProvider.query: failed");
      } else
      {
        ContentResolver contentresolver = getContext().getContentResolver();
        cursor.setNotificationUri(contentresolver, uri);
      }
    }
    return cursor;
  }

  @Override
  public int update(Uri uri, ContentValues contentvalues, String s, String as[])
  {
    int i = uriMatcher.match(uri);
    SQLiteDatabase sqlitedatabase = dbHelper.getWritableDatabase();
    int j = 1;
    if (i == 14)
    {
      String s1 = contentvalues.getAsString("members");
      if (!StringUtils.isBlank(s1))
      {
    	  // single quotes are doubled so the members stay inside the quoted literal
    	  Cursor cursor = sqlitedatabase.rawQuery((new StringBuilder("UPDATE groups_chat SET chat_members = chat_members || '," + s1.replace("'", "''") + "' WHERE " + s)).toString(), as);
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
        	j = sqlitedatabase.update("roster_profile", contentvalues, s, as);
        	break;
	      case 1:
	        j = sqlitedatabase.update("roster", contentvalues, s, as);
	        break;
        case 11:
          j = sqlitedatabase.update("groups_chat", contentvalues, s, as);
          break;
	      case 2:
	        String s2 = (String)uri.getPathSegments().get(1);
	        long l = Long.parseLong(s2);
	        j = sqlitedatabase.update("roster", contentvalues, (new StringBuilder("_id=")).append(l).toString(), as);
	        break;
	      default:
	        throw new UnsupportedOperationException((new StringBuilder("Cannot update URL: ")).append(uri).toString());
      }
      throttledNotify();
    }
    return j;
  }
}
