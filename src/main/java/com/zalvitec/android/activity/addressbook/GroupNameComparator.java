/*
 * Sorts address book entries by group name, with a contact taking its parent's place. compare
 * casts both arguments to BaseInfo before delegating.
 */
package com.zalvitec.android.activity.addressbook;

import com.zalvitec.android.bizbean.addressbook.BaseInfo;
import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;

import java.util.Comparator;

public class GroupNameComparator implements Comparator  {
    
    public int compareByName(BaseInfo info1, BaseInfo info2) {
        if (info1 instanceof GroupInfo && info2 instanceof GroupInfo) {
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
            return ((GroupInfo)info1).getName().compareTo(((GroupInfo)info2).getName());
        }
        else if(info1 instanceof GroupInfo && info2 instanceof ContactInfo) {
            return compareByName(info1, ((ContactInfo)info2).getParentInfo());
        }
        else if(info1 instanceof ContactInfo && info2 instanceof GroupInfo) {
            return compareByName(((ContactInfo)info1).getParentInfo(), info2);
        }
        // Two contacts compare equal even when their parent groups differ, as does a null parent.
        return 0;
    }
    
    public int compare(Object o1, Object o2) { 
        return compareByName((BaseInfo)o1, (BaseInfo)o2);
    }
}
