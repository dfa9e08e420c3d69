/*
 * Reads roster data for the UI from RosterProvider through the activity's content resolver and
 * turns rows into ContactInfo and GroupInfo objects. loadGroups rebuilds the group tree from
 * backslash-separated paths, creating placeholder parents where needed, and fills each group's
 * total and available counts through loadGroupCounts; loadContacts then lists one group's members.
 * cursorToContact and cursorToTypedContact map a single row, and the remaining lookups return one
 * contact, a flat contact list or a count. Every query here runs synchronously on the calling
 * thread.
 */
package com.zalvitec.android.messenger.service;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;

import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;
import com.zalvitec.android.mail.provider.AvatarProvider;
import com.zalvitec.android.messenger.DubuMessengerApplication;
import com.zalvitec.android.messenger.data.RosterProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class RosterDao {

    /**
     * Columns requested for group rows; loadGroups reads only roster_group.
     */
    private static final String[] GROUP_PROJECTION = new String[] { "_id",
                    "roster_group" };
    /**
     * Columns requested by loadContactsByType; status_mode_mobile, status_mode_web and cat_type
     * are absent, so those fields stay unset on its results.
     */
    private static final String[] CONTACT_PROJECTION = new String[] { "_id",
                    "jid", "user_personal_name", "user_comp_name","status_mode",
                    "status_message" };

    /**
     * Supplies the content resolver for every query and the context for the data manager lookup.
     */
    private Activity activity;

    public RosterDao(Activity activity){
            this.activity = activity;
    }

    /**
     * Fills the total and available member counts of one group with two provider queries keyed by
     * path, address book type and the data manager's own user; a null group is ignored. A count
     * stays unchanged when its result has no row or no total column.
     */
    private void loadGroupCounts(GroupInfo g) {
            if (g != null) {
                    String user = DubuMessengerApplication.getDataManager(activity).ownUser;
                    // The selection is null and the three values go only as arguments, in the
                    // order path, type, user.
                    Cursor cur = activity.getContentResolver().query(
                                    RosterProvider.countGroupsRosterUri, null, null,
                                    new String[] { g.getPath(), String.valueOf(g.getAbType()), user },
                                    null);
                    int tot = cur.getColumnIndex("total");
                    if (cur.moveToFirst() && tot != -1) {
                            g.setNumberChildren(cur.getInt(tot));
                    }
                    // Closed before the variable is reused for the available-count query.
                    cur.close();
                    cur = activity.getContentResolver().query(
                                    RosterProvider.countGroupsRosterAvailableUri, null, null,
                                    new String[] { g.getPath(), String.valueOf(g.getAbType()), user },
                                    null);
                    tot = cur.getColumnIndex("total");
                    if (cur.moveToFirst() && tot != -1) {
                            g.setNumberChildrenAvailable(cur.getInt(tot));
                    }
                    cur.close();
            }
    }
    
    /**
     * Maps the current row to a contact, taking the name column from cat_type: 0, or no cat_type
     * column, selects user_personal_name and anything else user_comp_name. Absent columns leave
     * their fields unset; any exception is logged and null returned, so callers must check for
     * null.
     */
    public ContactInfo cursorToContact(Cursor cur){
        ContactInfo contact = new ContactInfo();
        try{
            int iCatType = cur.getColumnIndex("cat_type");
            int type = 0;
            if (iCatType != -1) {
                type = cur.getInt(iCatType);
            }
            int iEmail = cur.getColumnIndex("jid");
            int iName = cur.getColumnIndex(type ==0?"user_personal_name":"user_comp_name");
    	    int iStatus = cur.getColumnIndex("status_mode");
    	    int iStatusMobile = cur.getColumnIndex("status_mode_mobile");
    	    int iStatusWeb = cur.getColumnIndex("status_mode_web");
    	    int iMSG = cur.getColumnIndex("status_message");
            if(iEmail!=-1)contact.setEmail(cur.getString(iEmail));
            if(iName!=-1)contact.setName(cur.getString(iName));
            if(iStatus!=-1)contact.setStatus(cur.getInt(iStatus));
            if(iStatusMobile!=-1)contact.setStatusMobile(cur.getInt(iStatusMobile));
            if(iStatusWeb!=-1)contact.setStatusWeb(cur.getInt(iStatusWeb));
            if(iMSG!=-1)contact.setStatusMsg(cur.getString(iMSG));
            contact.setAbType(type);
            
            // The avatar URI is built from the email read above, so the email must be set before
            // this line.
            String avatar = AvatarProvider.avatarUriForName("zalvitec.db", contact.getEmail()).toString();
            contact.setAvatar(avatar);
    	}catch(Exception e){
    		Log.e("Transport cursor to contact", e.getMessage());
    		contact = null;
    	}
    	return contact;
    }
    
    /**
     * Same mapping as cursorToContact, but the caller picks the name column through abType instead
     * of the row's cat_type, and the contact's type is not set here.
     */
    public static ContactInfo cursorToTypedContact(Cursor cur, int abType){
        ContactInfo contact = new ContactInfo();
        try{
            int iEmail = cur.getColumnIndex("jid");
            int iName = cur.getColumnIndex(abType ==0?"user_personal_name":"user_comp_name");
            int iStatus = cur.getColumnIndex("status_mode");
            int iStatusMobile = cur.getColumnIndex("status_mode_mobile");
            int iStatusWeb = cur.getColumnIndex("status_mode_web");
            int iMSG = cur.getColumnIndex("status_message");
            int iCatType = cur.getColumnIndex("cat_type");

            if(iEmail!=-1)contact.setEmail(cur.getString(iEmail));
            if(iName!=-1)contact.setName(cur.getString(iName));
            if(iStatus!=-1)contact.setStatus(cur.getInt(iStatus));
            if(iStatusMobile!=-1)contact.setStatusMobile(cur.getInt(iStatusMobile));
            if(iStatusWeb!=-1)contact.setStatusWeb(cur.getInt(iStatusWeb));
            if(iMSG!=-1)contact.setStatusMsg(cur.getString(iMSG));

            String avatar = AvatarProvider.avatarUriForName("zalvitec.db", contact.getEmail()).toString();
            contact.setAvatar(avatar);
    	}catch(Exception e){
    		Log.e("Transport cursor to contact", e.getMessage());
    		contact = null;
    	}
    	return contact;
    }

    /**
     * Returns the first roster row matching both user and jid, or null when none matches, the row
     * cannot be mapped or the query throws.
     */
    public ContactInfo findContact(String username, String email){
            ContactInfo contact = null;
            try{
            Cursor cur = activity.getContentResolver().query(RosterProvider.rosterUri, null, "user=? and jid=?", new String[]{username, email}, null);
            if(cur.moveToFirst()) {
                    contact = cursorToContact(cur);
            }
            }catch(Exception e){
                    Log.e("DAO", e.getMessage());
            }
            return contact;		
    }

    /**
     * Returns the group whose path equals the given path minus its last backslash segment, i.e.
     * its parent; for example A\B\C looks up A\B. A path without a backslash is compared whole, so
     * A finds the group A itself. Returns null when nothing matches.
     */
    public GroupInfo findGroup(List groups, String path) {
            GroupInfo g = null;
            int index = path.lastIndexOf("\\");
            if (index != -1)
                    path = path.substring(0, index);
            for (Iterator i = groups.iterator(); i.hasNext();) {
                    g = (GroupInfo) i.next();
                    if (g.getPath().equals(path))
                            return g;
            }
            return null;
    }

    /**
     * Builds the group list for one address book type and account, ordered by group_type then
     * path. Every group, including synthesized parents, goes into the flat returned list and also
     * into its parent's child list, so callers get both views.
     */
    public List loadGroups(int abType) {
            List groups = new ArrayList();
            // The account name comes from the application instance here, whereas loadGroupCounts
            // uses the data manager's own user.
            String username = DubuMessengerApplication.getMessengerInstance().getAccount()
                            .getUserName();

            Cursor cur = activity.getContentResolver().query(
                            RosterProvider.groupsUri, GROUP_PROJECTION,
                            "user=? and cat_type=?",
                            new String[] { username, String.valueOf(abType) },
                            "group_type,roster_group");
            int iGroup = cur.getColumnIndex("roster_group");
            boolean check = cur.moveToFirst();

            // Local and server ids are assigned together from this counter, starting at 1.
            long id = 1;
            
            // Walks rows from the first; on an empty result the cursor is already past the end, so
            // the loop body does not run.
            for (; !cur.isAfterLast();) {
                    String tag = cur.getString(iGroup);
                    // split takes a regex, so the backslash is quoted; A\B\C yields three names,
                    // deep 3 and the leaf name C.
                    String group_names[] = tag.split(Pattern.quote("\\"));
                    int deep = group_names.length;
                    String name = group_names[group_names.length - 1];

                    GroupInfo gi = new GroupInfo();
                    gi.setAbType(abType);
                    gi.setName(name);
                    gi.setPath(tag);
                    // Reserved system names set the group type: for type 0 two exact names map to
                    // 2 and 3, for other types a Favorites-prefixed name maps to 2.
                    if (abType == 0) {
                            if ("DMC_66700335719D_System_General".equals(name)) {
                                    gi.setGroupType(2);
                            } else if ("DMC_66700335719D_System_Favorites".equals(name)) {
                                    gi.setGroupType(3);
                            }
                    }else{
                        if(name.startsWith("DMC_66700335719D_System_Favorites")){
                            gi.setGroupType(2);
                        }
                    }
                    loadGroupCounts(gi);
                    gi.setServerId(id);
                    gi.setLocalId(id);
                    // Depth counts separators, so a top-level group has depth 0, and only depth-0
                    // groups keep their visibility; deeper ones are hidden.
                    gi.setDeep(group_names.length - 1);
                    if (gi.getDeep() > 0) {
                            gi.setShow(false);
                    }
                    // Each row's id is taken before this increment and another increment follows
                    // the row, so two top-level rows get ids 1 and 3; placeholders created in
                    // between take the next free ids.
                    id++;
                    // Looks up the immediate parent by path; for a one-segment tag the whole tag
                    // is compared.
                    GroupInfo parent_gi = findGroup(groups, tag);
                    // When the parent is missing, each ancestor level from the root down is looked
                    // up and created if absent, so A\B\C with nothing loaded creates A (depth 0,
                    // parent 0), then A\B (depth 1, child of A), and C is attached to A\B below.
                    if (deep > 1 && parent_gi == null) {
                            String root_name = group_names[0];
                            String sub_tag = "";
                            for (int level = 0; level < deep - 1; level++) {
                                    if (!"".equals(sub_tag))
                                            sub_tag += "\\";
                                    sub_tag += group_names[level];
                                    // Appending the next name makes findGroup strip it again and
                                    // search for sub_tag itself.
                                    parent_gi = findGroup(groups, sub_tag + "\\"
                                                    + group_names[level + 1]);
                                    if (parent_gi == null) {
                                            parent_gi = new GroupInfo();
                                            parent_gi.setAbType(abType);
                                            parent_gi.setName(group_names[level]);
                                            parent_gi.setPath(sub_tag);
                                            // Placeholders get a group type only for nonzero
                                            // types; the type-0 names are not checked here.
                                            if (abType != 0) {
                                                if(group_names[level].startsWith("DMC_66700335719D_System_Favorites")){
                                                    parent_gi.setGroupType(2);
                                                }
                                            }
                                            loadGroupCounts(parent_gi);
                                            parent_gi.setLocalId(id);
                                            parent_gi.setServerId(id);
                                            parent_gi.setDeep(level);
                                            if (parent_gi.getDeep() > 0) {
                                                    parent_gi.setShow(false);
                                            }
                                            id++;
                                            // findGroup strips the last segment of sub_tag, so
                                            // this finds the placeholder's own parent; at level 0
                                            // it compares the root name, which was just found
                                            // missing, giving parent id 0.
                                            GroupInfo parent = findGroup(groups, sub_tag);
                                            if (parent != null) {
                                                    parent_gi.setParentId(parent.getLocalId());
                                                    parent_gi.setLocal_parent_id(parent
                                                                    .getLocalId());
                                                    parent.getGroupList().add(parent_gi);
                                            } else {
                                                    parent_gi.setParentId(0);
                                                    parent_gi.setLocal_parent_id(0l);
                                            }
                                            groups.add(parent_gi);
                                    }
                            }
                    }
                    // After the ancestor loop parent_gi holds the deepest ancestor, which becomes
                    // the direct parent of the new group.
                    if (parent_gi != null) {
                            gi.setParentId(parent_gi.getLocalId());
                            gi.setLocal_parent_id(parent_gi.getLocalId());
                            parent_gi.getGroupList().add(gi);
                    }
                    groups.add(gi);
                    cur.moveToNext();
                    // leave a gap of one id before the next group
                    id++;
            }
            cur.close();
            return groups;
    }

    /**
     * Lists the members of one group, queried by its path and type, as contacts that inherit the
     * group's depth, local id and expand state.
     */
    public List loadContacts(GroupInfo gi) {
            List contacts = new ArrayList();
            Cursor cur = activity.getContentResolver().query(
							RosterProvider.contactByGroupUri,
							null,
							null,
							new String[] { gi.getPath(),
									String.valueOf(gi.getAbType()) },
							null);
            int iEmail = cur.getColumnIndex("jid");
            int iName = cur.getColumnIndex("user_personal_name");
            int iCompany = cur.getColumnIndex("user_comp_name");
            int iStatus = cur.getColumnIndex("status_mode");
            int iMsgStatus = cur.getColumnIndex("status_message");
            int iMobileStatus = cur.getColumnIndex("status_mode_mobile");
            int iWebStatus = cur.getColumnIndex("status_mode_web");

            // A continue in the body still advances the cursor because moveToNext is the loop's
            // update step.
            for (boolean check = cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    String add = cur.getString(iEmail);
                    // Rows carrying this fixed placeholder jid are left out of the list.
                    if (add != null && add.equals("nouser@messenger.example")) {
                            continue;
                    }
                    // Type 0 shows the personal name and other types the company name, falling
                    // back to the jid when that name is null or empty.
                    String name = cur.getString(gi.getAbType() == 0 ? iName
                                    : iCompany);
                    if (null == name || name.length() == 0) {
                            name = add;
                    }

                    int status = cur.getInt(iStatus);
                    int mobStatus = cur.getInt(iMobileStatus);
                    int webStatus = cur.getInt(iWebStatus);
                    
                    String avatar = AvatarProvider.avatarUriForName("zalvitec.db", add).toString();
                    ContactInfo cinfo = new ContactInfo();
                    cinfo.setName(name);
                    cinfo.setEmail(add);
                    cinfo.setStatus(status);
                    cinfo.setStatusMobile(mobStatus);
                    cinfo.setStatusWeb(webStatus);
                    cinfo.setStatusMsg(cur.getString(iMsgStatus));
                    cinfo.setAvatar(avatar);
                    // Contacts start hidden and become visible only under an expanded group.
                    cinfo.setShow(false);
                    
                    if(gi.isExpand())cinfo.setShow(true);
                    
                    cinfo.setDeep(gi.getDeep());
                    cinfo.setLocal_parent_id(gi.getLocalId());
                    cinfo.setParentInfo(gi);

                    contacts.add(cinfo);
            }
            cur.close();
            return contacts;
    }

    /**
     * Returns every roster contact for a user and type, sorted by the name column that matches the
     * type. Rows that fail to map are skipped, and an exception ends the scan, returning the
     * contacts collected so far.
     */
    public List loadContactsByType(String userName, int abType) {
        List contacts = new ArrayList();
        try{
            Cursor cur = activity.getContentResolver().query(
                            RosterProvider.rosterSearchUri,
                            CONTACT_PROJECTION,
                            null,
                            new String[] { userName, String.valueOf(abType) },
                            abType==0?"user_personal_name":"user_comp_name");

            // A fresh cursor sits before the first row, so the first moveToNext lands on row 0 and
            // it returns false once past the last row.
            while(cur.moveToNext()){
                    ContactInfo cinfo = cursorToTypedContact(cur, abType);
                    if(cinfo != null){
                        contacts.add(cinfo);
                    }
            }
        }catch(Exception e){
            Log.e("DAO", e.getMessage());
        }
        return contacts;
    }

    /**
     * Returns the provider's total for the given type, or 0 when there is no row or no total
     * column.
     */
    public int countContacts(int abType) {
            Cursor cur = activity.getContentResolver().query(
                            RosterProvider.countGroupsUri, null, null,
                            new String[] { String.valueOf(abType) }, null);
            int tot = cur.getColumnIndex("total");
            if (cur.moveToFirst() && tot != -1) {
                    return cur.getInt(tot);
            }

            return 0;
    }
}
