/*
 * Orders tags for picking. Tags in the preferred location group come first, and other groups are
 * ordered by group name. Within a group, tags at its default location come first. Then earlier
 * expiration dates win, and finally the tagSelection rule applies: 1 is newest created first, 3 is
 * smallest quantity first, and anything else is oldest first.
 */
package com.peldatec.fb.pick;

import com.dortevia.fbo.Tag;
import com.dortevia.fbo.tracking.TrackingItem;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class PickItemTagAssignmentComparator implements Comparator<Tag> {
	private int pickLocationGroupID;
	/**
	 * Maps a location group ID to that group's default location ID.
	 */
	private HashMap<Integer, Integer> defaultLocList;
	private int tagSelection;

	public PickItemTagAssignmentComparator(int pickLocationGroupID, int tagSelection, HashMap<Integer, Integer> defaultLocList) {
		this.pickLocationGroupID = pickLocationGroupID;
		this.tagSelection = tagSelection;
		this.defaultLocList = defaultLocList;
	}
	
	@Override
	public int compare(Tag t1, Tag t2) {
		int t1LgID = t1.getLocation().getLocationGroupID();
		int t2LgID = t2.getLocation().getLocationGroupID();
		
		if (t1LgID != t2LgID) {
			if (t1LgID == pickLocationGroupID) {
				return -1;
			} else if (t2LgID == pickLocationGroupID) {
				return 1;
			} else {
				return t1.getLocation().getLocationGroupName().compareTo(t2.getLocation().getLocationGroupName());
			}
		}
		// Only reached when both tags share a group.
		if (t1.getLocationID() != t2.getLocationID()) {
			if (defaultLocList.containsKey(t1LgID)) {
				Integer defaultLoc = defaultLocList.get(t1LgID);
				if (t1.getLocationID() == defaultLoc) {
					return -1;
				} else if (t2.getLocationID() == defaultLoc) {
					return 1;
				}
			}
		}
		// Compares each of t1's expiration-date values with t2's value for the same part tracking
		// ID, and the first difference decides; the loop stops if t2 has no tracking items.
		for (TrackingItem trackingItem1: t1.getTracking().getExpirationDateItems()) {
			if (!t2.getTracking().hasTrackingItem()) break;
			Date t1E = (Date)trackingItem1.getTracking();
			Date t2E = (Date)t2.getTracking().getTrackingItem(trackingItem1.getPartTrackingID()).getTracking();
			if (t1E.before(t2E)) return -1;
			else if (t2E.before(t1E)) return 1;
		}
		switch (tagSelection) {
		case 1: // newest tag first
			if (t1.getDateCreated().after(t2.getDateCreated())) {
				return -1;
			} else if (t2.getDateCreated().after(t1.getDateCreated())) {
				return 1;
			} else {
				return 0;
			}
		case 3: // smallest quantity first
			// For example, quantities 2 and 7 put the tag holding 2 first.
			return t1.getQuantity().compareTo(t2.getQuantity());
		case 2:
		default: // oldest tag first
			if (t1.getDateCreated().before(t2.getDateCreated())) {
				return -1;
			} else if (t2.getDateCreated().before(t1.getDateCreated())) {
				return 1;
			} else {
				return 0;
			}
		}
		
	}

}
