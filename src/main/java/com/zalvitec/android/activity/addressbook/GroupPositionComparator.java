/*
 * Sorts address book entries by group position, ascending, with a contact taking its parent's
 * place. compare casts both arguments to BaseInfo.
 */
package com.zalvitec.android.activity.addressbook;

import com.zalvitec.android.bizbean.addressbook.BaseInfo;
import com.zalvitec.android.bizbean.addressbook.ContactInfo;
import com.zalvitec.android.bizbean.addressbook.GroupInfo;

import java.util.Comparator;

public class GroupPositionComparator implements Comparator {

	public int compareByPosition(BaseInfo info1, BaseInfo info2) {
		if (info1 instanceof GroupInfo && info2 instanceof GroupInfo) {
			return ((Integer) ((GroupInfo) info1).getPosition())
					.compareTo(((GroupInfo) info2).getPosition());
		} else if (info1 instanceof GroupInfo && info2 instanceof ContactInfo) {
			// A group at position 3 against a contact in a group at position 1 compares 3 with 1,
			// giving a positive result.
			return compareByPosition(info1,
					((ContactInfo) info2).getParentInfo());
		} else if (info1 instanceof ContactInfo && info2 instanceof GroupInfo) {
			return compareByPosition(((ContactInfo) info1).getParentInfo(),
					info2);
		}
		// Two contacts or a null parent compare as equal.
		return 0;
	}

	public int compare(Object o1, Object o2) {
		return compareByPosition((BaseInfo) o1, (BaseInfo) o2);
	}
}
