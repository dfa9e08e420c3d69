/*
 * Sorts address book entries by group depth, ascending, with a contact taking its parent's place.
 * compare casts both arguments to BaseInfo before delegating.
 */
package com.zalvitec.android.activity.addressbook;

import com.zalvitec.android.bizbean.addressbook.BaseInfo;
import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;

import java.util.Comparator;

public class GroupDeepComparator implements Comparator
{
	 public int compareByDeep(BaseInfo info1, BaseInfo info2) {
	        if (info1 instanceof GroupInfo && info2 instanceof GroupInfo) {
	            return ((Integer)((GroupInfo)info1).getDeep()).compareTo(((GroupInfo)info2).getDeep());
	        }
	        else if(info1 instanceof GroupInfo && info2 instanceof ContactInfo) {
	            // Depth 1 against a contact in a depth 2 group compares 1 with 2, giving a
	            // negative result.
	            return compareByDeep(info1, ((ContactInfo)info2).getParentInfo());
	        }
	        else if(info1 instanceof ContactInfo && info2 instanceof GroupInfo) {
	            return compareByDeep(((ContactInfo)info1).getParentInfo(), info2);
	        }
	        // Two contacts, a null parent or any other pairing compare as equal.
	        return 0;
	    }
	    
	    public int compare(Object o1, Object o2) { 
	        return compareByDeep((BaseInfo)o1, (BaseInfo)o2);
	    }
	}
