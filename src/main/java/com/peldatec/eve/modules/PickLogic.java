/*
 * Two static helpers for a PickModule's picks. getPreferredTagList ranks, for each inventory part,
 * the locations from PickModule.getPickLocations and their tags, using the pick item comparators.
 * Its result can be passed to getSuggestedTags as prefTagList. getSuggestedTags places items
 * through PickItemAssignment.updateItemStatus, fills in tags from that ranking or from the
 * unranked locations, and moves tagged started items to committed.
 */
package com.peldatec.eve.modules;

import com.peldatec.fb.pick.PickItemAssignment;
import com.peldatec.fb.pick.PickItemLocationAssignmentComparator;
import com.peldatec.fb.pick.PickItemTagAssignmentComparator;
import com.dortevia.fbo.FBOException;
import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.PartDefaultLocation;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Where the items of a pick are best taken from: the locations and tags in the order of
 * preference, and the tags suggested for the items.
 */
public class PickLogic
{
    /** "Pick Tag Selection" when the property is missing or not a number: oldest first. */
    private static final int DEFAULT_TAG_SELECTION = 2;

    /**
     * For each inventory part of the pick (by part number), the locations holding its stock in
     * the order of preference, each with its tags in the order of preference: the pick's location
     * group first, then the part's default location in a group, then earliest expiration, then
     * the "Pick Tag Selection" rule. Locations without tags are left out.
     */
    public static HashMap<String, ArrayList<LocationInfo>> getPreferredTagList(Pick pick, PickModule module)
    {
        HashMap<String, ArrayList<LocationInfo>> preferred = new HashMap<String, ArrayList<LocationInfo>>();
        HashMap<String, ArrayList<LocationInfo>> pickLocations = module.getPickLocations(pick, null);
        int tagSelection = DEFAULT_TAG_SELECTION;
        try {
            // The rule is read from a JVM system property, not from the database. Integer.parseInt
            // throws NumberFormatException on null as well as on non-numeric text, so a missing
            // property also keeps the default.
            tagSelection = Integer.parseInt(System.getProperty(PickModule.PROPERTY_TAG_SELECTION));
        } catch (NumberFormatException e) {
            // not set or not a number: the default rule
        }

        for (PickItem item : pick.getItemsList()) {
            Part part = item.getPart();
            // Non-inventory parts get no entry. A part already seen on an earlier item is skipped,
            // so several items of one part share one list.
            if (part.getTypeID() != PartTypeConst.INVENTORY.getId() || preferred.containsKey(part.getNum())) {
                continue;
            }
            HashMap<Integer, Integer> defaultLocations = new HashMap<Integer, Integer>();
            // Maps each location group ID to the part's default location in it; with two defaults
            // in one group, the later one wins.
            for (PartDefaultLocation loc : part.getDefaultLocations()) {
                defaultLocations.put(loc.getLocation().getLocationGroupID(), loc.getLocation().getLocationID());
            }
            PickItemTagAssignmentComparator tagComparator = new PickItemTagAssignmentComparator(
                    pick.getLocationGroupID(), tagSelection, defaultLocations);

            ArrayList<LocationInfo> locations = new ArrayList<LocationInfo>();
            ArrayList<LocationInfo> partLocations = pickLocations.get(part.getNum());
            if (partLocations != null) {
                for (LocationInfo location : partLocations) {
                    if (location.getTagList() != null && !location.getTagList().isEmpty()) {
                        // The sort works in place, so the tag lists inside the LocationInfo
                        // objects returned by getPickLocations change order too.
                        Collections.sort(location.getTagList(), tagComparator);
                        locations.add(location);
                    }
                }
            }
            Collections.sort(locations, new PickItemLocationAssignmentComparator(pick.getLocationGroupID(), part));
            // A part with no tagged locations still gets an entry: an empty list.
            preferred.put(part.getNum(), locations);
        }
        return preferred;
    }

    /**
     * The items placed at locations as a started pick (see PickItemAssignment.updateItemStatus),
     * each started item without a tag then given one (split over several tags when one does not
     * hold enough, short when none does), from the preferred tag list of its part when there is
     * one, else from the pick's locations. Items the preference map marks true keep picking from
     * their location and get no tag; tracked parts get no tag (their tag comes with the tracking
     * the picker enters). The default locations (part number to location group ID to location ID)
     * are those the preferred order was built with. The started items holding a tag are committed
     * to it.
     *
     * @throws FBOException when a tag cannot be assigned
     */
    public static ArrayList<PickItem> getSuggestedTags(ArrayList<PickItem> items, int locationGroupID,
            HashMap<String, ArrayList<LocationInfo>> pickLocations,
            HashMap<String, HashMap<Integer, Integer>> defaultLocHash,
            HashMap<String, ArrayList<LocationInfo>> prefTagList,
            HashMap<Integer, Boolean> preferenceMap) throws FBOException
    {
        // Every item's ID is passed, so updateItemStatus considers all of them.
        ArrayList<Integer> itemIDs = new ArrayList<Integer>();
        for (PickItem item : items) {
            itemIDs.add(Integer.valueOf(item.getPickItemID()));
        }
        ArrayList<PickItem> placed = PickItemAssignment.updateItemStatus(itemIDs, items, pickLocations,
                locationGroupID, true);

        ArrayList<PickItem> result = new ArrayList<PickItem>();
        ArrayList<Integer> taggedIDs = new ArrayList<Integer>();
        ArrayList<PickItem> toTag = new ArrayList<PickItem>();
        for (PickItem item : placed) {
            // The preference map is keyed by pick item ID; a missing entry counts as false.
            boolean keepLocation = Boolean.TRUE.equals(preferenceMap.get(Integer.valueOf(item.getPickItemID())));
            // Only started items that have no tag, are not held at their location and have no
            // tracking are queued for a tag. All other items go to the result unchanged, and those
            // already holding a tag are noted in taggedIDs.
            if (item.getStatus() == PickItemStatusConst.STARTED && item.getTag() == null && !keepLocation
                    && item.getPart().getPartTrackingSize() == 0) {
                toTag.add(item);
            } else {
                if (item.getTag() != null) {
                    taggedIDs.add(Integer.valueOf(item.getPickItemID()));
                }
                result.add(item);
            }
        }
        for (PickItem item : toTag) {
            String partNum = item.getPart().getNum();
            // The ranked list is used only when it contains the part; otherwise the unranked pick
            // locations are searched.
            HashMap<String, ArrayList<LocationInfo>> locations =
                    prefTagList != null && prefTagList.containsKey(partNum) ? prefTagList : pickLocations;
            // When the part has no locations at all, the item is marked short and still returned.
            if (locations.get(partNum) == null) {
                item.setStatus(PickItemStatusConst.SHORT);
                result.add(item);
                continue;
            }
            // The ID is noted before assignTag runs. assignTag receives the result list and adds
            // the item, or the items it is split into, itself.
            taggedIDs.add(Integer.valueOf(item.getPickItemID()));
            PickItemAssignment.assignTag(locations, item, taggedIDs, result);
        }
        // The final pass covers everything returned, including items that arrived already tagged.
        // Any started item holding a tag becomes committed; short items and untagged started items
        // keep their status.
        for (PickItem item : result) {
            if (item.getStatus() == PickItemStatusConst.STARTED && item.getTag() != null) {
                item.setStatus(PickItemStatusConst.COMMITTED);
            }
        }
        return result;
    }
}
