/*
 * Sorts address book entries by group type, but puts type 2 groups ahead of every other type. A
 * contact takes its parent group's place. compare casts both arguments to BaseInfo.
 */
package com.zalvitec.android.activity.addressbook;

import com.zalvitec.android.bizbean.addressbook.BaseInfo;
import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;

import java.util.Comparator;

public class GroupTypeOrderComparator implements Comparator {
	public int compareByGroupTypeOrder(BaseInfo info1, BaseInfo info2) {
		if (info1 instanceof GroupInfo && info2 instanceof GroupInfo) {
			// groups of type 2 are sorted first
			if(((GroupInfo) info1).getGroupType() == 2 && ((GroupInfo) info2).getGroupType() != 2)
				return -1;
			// Both at type 2 falls through to the plain comparison, which returns 0. Example:
			// types 3, 2 and 1 sort as 2, 1, 3.
			if(((GroupInfo) info2).getGroupType() == 2 && ((GroupInfo) info1).getGroupType() != 2)
				return 1;
			return ((Integer) ((GroupInfo) info1).getGroupType())
					.compareTo(((GroupInfo) info2).getGroupType());
		} else if (info1 instanceof GroupInfo && info2 instanceof ContactInfo) {
			return compareByGroupTypeOrder(info1,
					((ContactInfo) info2).getParentInfo());
		} else if (info1 instanceof ContactInfo && info2 instanceof GroupInfo) {
			return compareByGroupTypeOrder(
					((ContactInfo) info1).getParentInfo(), info2);
		}
		// Two contacts, a null parent or any other pairing compare as equal, so the sort keeps
		// them in their input order.
		return 0;
	}

	public int compare(Object o1, Object o2) {
		return compareByGroupTypeOrder((BaseInfo) o1, (BaseInfo) o2);
	}
}
