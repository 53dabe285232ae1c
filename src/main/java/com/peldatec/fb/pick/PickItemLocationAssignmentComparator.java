package com.peldatec.fb.pick;

import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.PartDefaultLocation;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.part.Part;
import com.peldatec.eve.modules.PickModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PickItemLocationAssignmentComparator implements Comparator<LocationInfo> {
	private int pickLocationGroupID;
	private HashMap<Integer, Integer> defaultLocations;

	/**
	 * Maps each location group ID to the part's default location in that group. With two defaults
	 * in one group, the last one wins.
	 */
	public PickItemLocationAssignmentComparator(int pickLocationGroupID, Part part) {
		this.pickLocationGroupID = pickLocationGroupID;
		defaultLocations = new HashMap<Integer, Integer>();
		for (PartDefaultLocation loc : part.getDefaultLocations()) {
			defaultLocations.put(loc.getLocation().getLocationGroupID(), loc.getLocation().getLocationID());
		}
	}
	
	@Override
	public int compare(LocationInfo loc1, LocationInfo loc2) {
		/* locations in the Pick Location Group come first, then the part's
		 * default location within the location group */
		int loc1LgID = loc1.getLocationGroupID();
		int loc2LgID = loc2.getLocationGroupID();
		if (loc1LgID != loc2LgID) {
			if (loc1LgID == pickLocationGroupID) {
				return -1;
			} else if (loc2LgID == pickLocationGroupID) {
				return 1;
			}
		}
		if (loc1LgID == loc2LgID && loc1.getLocationID() != loc2.getLocationID() ) {
			// Applies only when both locations share a group, using that group's default
			// location.
			Integer locationID = defaultLocations.get(loc1LgID);
			if (locationID != null) {
				if (loc1.getLocationID() == locationID) {
					if (loc2.getLocationID() != locationID) {
						return -1;
					}
				} else if (loc2.getLocationID() == locationID) {
					return 1;
				}
			}
		}
		
		// Read on every comparison; it stays 2 when the property is missing or not a number.
		int tagSelection = 2;
		try {
			tagSelection = Integer.parseInt(System.getProperty(PickModule.PROPERTY_TAG_SELECTION));
		} catch (Exception e) {
			
		}
		/* otherwise sort based on the tag sort rules, comparing only the
		 * first tag of each location */
		ArrayList<Tag> loc1Tags = loc1.getTagList();
		ArrayList<Tag> loc2Tags = loc2.getTagList();
		PickItemTagAssignmentComparator tagAssignmentComparator = new PickItemTagAssignmentComparator(this.pickLocationGroupID, tagSelection, defaultLocations);
		// Sorts each location's own tag list in place. Every location must hold at least one tag,
		// or get(0) throws.
		Collections.sort(loc1Tags, tagAssignmentComparator);
		Collections.sort(loc2Tags, tagAssignmentComparator);
		Tag t1 = loc1Tags.get(0);
		Tag t2 = loc2Tags.get(0);
		return tagAssignmentComparator.compare(t1, t2);
	}

	
}
