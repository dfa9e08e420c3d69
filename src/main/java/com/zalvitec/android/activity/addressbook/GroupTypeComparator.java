/*
 * Sorts address book entries by numeric group type, ascending, with a contact taking its parent's
 * place. compare casts both arguments to BaseInfo before delegating.
 */
package com.zalvitec.android.activity.addressbook;

import com.zalvitec.android.bizbean.addressbook.BaseInfo;
import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;

import java.util.Comparator;

public class GroupTypeComparator implements Comparator  {
    
    public int compareByGroupType(BaseInfo info1, BaseInfo info2) {
        if (info1 instanceof GroupInfo && info2 instanceof GroupInfo) {
            return ((Integer)((GroupInfo)info1).getGroupType()).compareTo(((GroupInfo)info2).getGroupType());
        }
        else if(info1 instanceof GroupInfo && info2 instanceof ContactInfo) {
            // A type 1 group against a contact in a type 3 group compares 1 with 3, giving a
            // negative result.
            return compareByGroupType(info1, ((ContactInfo)info2).getParentInfo());
        }
        else if(info1 instanceof ContactInfo && info2 instanceof GroupInfo) {
            return compareByGroupType(((ContactInfo)info1).getParentInfo(), info2);
        }
        // Two contacts, a null parent or any other pairing compare as equal.
        return 0;
    }
    
    public int compare(Object o1, Object o2) { 
        return compareByGroupType((BaseInfo)o1, (BaseInfo)o2);
    }
}
