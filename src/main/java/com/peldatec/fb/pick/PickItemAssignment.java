/*
 * Reassigns pick items to stock locations, and started items to tags. It splits an item across
 * several locations or tags when one does not hold enough, and marks it SHORT when none has free
 * stock. updateItemStatus sorts the items and, for each listed inventory item, sorts that part's
 * locations by preference. It then keeps the item, revalidates its current location, or passes it
 * to assignPickItemLocation. Free stock is always the location's stock minus what items already
 * placed in the growing result list take, so processing order decides who gets stock first.
 * cleanUpItems then merges matching items back together, and assignTag repeats the greedy split at
 * tag level.
 */
package com.peldatec.fb.pick;

import com.peldatec.eve.modules.PickModule;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.util.FbiMsgUtil;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbo.FBOException;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.LocationInfo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.picking.Pick;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PickItemAssignment implements
		Comparator<PickItem> {

	/**
	 * Set the values for the PickItems based on the provided list of locations.
	 * 
	 * @param IDsToUpdate
	 * @param items
	 * @param locs
	 */
	public static ArrayList<PickItem> updateShort(
			ArrayList<Integer> IDsToUpdate,
			ArrayList<PickItem> items, HashMap<String, ArrayList<LocationInfo>> locs) {
		// Passing -1 means no location group is preferred, and false means placed items are not
		// forced to STARTED.
		return updateItemStatus(IDsToUpdate, items, locs, -1, false);
	}
	
	/**
	 * Every item on the pick is made eligible by listing all its IDs. The pick's item list is then
	 * replaced by the result, which can hold more items (splits) or fewer (merges).
	 */
	public static void updateShort(Pick pick,
			HashMap<String, ArrayList<LocationInfo>> locs) {
		ArrayList<Integer> usedItems = new ArrayList<Integer>();
		for (PickItem item: pick.getItemsList()) {
			usedItems.add(item.getPickItemID());
		}
		ArrayList<PickItem> newItems = updateShort(usedItems, pick.getItemsList(), locs);
		pick.setItemsList(newItems);
	}

	/**
	 * Same as updateShort(Pick, ...), but passes the location group preference and the
	 * updateToStarted flag through.
	 */
	public static void updateItemStatus(Pick pick,
			HashMap<String, ArrayList<LocationInfo>> locs, int pickLocationGroupID, boolean updateToStarted) {
		ArrayList<Integer> usedItems = new ArrayList<Integer>();
		for (PickItem item: pick.getItemsList()) {
			usedItems.add(item.getPickItemID());
		}
		ArrayList<PickItem> newItems = updateItemStatus(usedItems, pick.getItemsList(), locs, pickLocationGroupID, updateToStarted);
		pick.setItemsList(newItems);
	}

	/**
	 * Set the values for the PickItems based on the provided list of
	 * locations. 
	 * 
	 * @param IDsToUpdate
	 * @param items
	 * @param locs
	 * @param pickLocationGroupID whether we prefer to pick locations with this location group, pass in -1 for no preference
	 */
	public static ArrayList<PickItem> updateItemStatus(ArrayList<Integer> IDsToUpdate,
			ArrayList<PickItem> items, HashMap<String, ArrayList<LocationInfo>> locs, int pickLocationGroupID, boolean updateToStarted) {
		// newItems is both the result and the record of what is already placed; getQtyAvailable
		// subtracts items in it, so earlier items claim stock first.
		ArrayList<PickItem> newItems = new ArrayList<PickItem>();
		// Sorts the caller's list in place: reverse status order, then smaller quantities, then
		// lower IDs.
		Collections.sort(items, new PickItemAssignment());
		for (PickItem item : items) {
			// Per item: it starts as updateToStarted and is cleared only when a started item loses
			// its current location.
			boolean keepStarted = updateToStarted;
			// This runs for every item in IDsToUpdate, so only BTO items reach the SHORT case
			// below. Items outside IDsToUpdate keep their status.
			if (item.getStatus() == PickItemStatusConst.SHORT && item.getPickItemType() != PickItemTypeConst.BTO
					&& IDsToUpdate.contains(Integer.valueOf(item.getPickItemID()))) {
				item.setStatus(PickItemStatusConst.ENTERED_NEW);
			}
			// Only listed inventory items are reassigned; all others go to the result unchanged in
			// the else branch.
			if (item.getPart().getTypeID() == PartTypeConst.INVENTORY.getId()
					&& IDsToUpdate.contains(Integer.valueOf(item
							.getPickItemID()))) {
				ArrayList<LocationInfo> locInfo = locs.get(item.getPart().getNum());
				// locInfo is null when the part has no entry in locs; getLocation then returns
				// null and assignPickItemLocation marks the item SHORT.
				if (locInfo != null) {
					Collections.sort(locInfo,
							new PickItemLocationAssignmentComparator(
									pickLocationGroupID, item.getPart()));
				}
				// Held, finished and committed items keep their location and quantity untouched.
				switch (item.getStatus()) {
				case HOLD:
				case FINISHED:
				case COMMITTED:
					newItems.add(item);
					break;
				// With updateToStarted a SHORT item is kept as is; otherwise it falls through and
				// is revalidated like a started item.
				case SHORT:
					if (updateToStarted) {
						newItems.add(item);
						break;
					}
					// otherwise handled like a started item
				case STARTED:
					// A blank location is created so that its ID can be read here and reset to 0
					// below.
					if (item.getSourceLocation() == null) {
						item.setSourceLocation(FBObjectFactory
								.createLocation());
					}
					LocationInfo loc = getLocation(item.getSourceLocation()
							.getLocationID(), locInfo);
					// The current location is kept only if its free stock covers the whole item in
					// the part's UOM. For example, with 10 on hand and 4 already placed there, an
					// item of 5 stays, but an item of 7 is reassigned.
					if (loc != null) {
						Quantity qtyAvail = getQtyAvailable(loc, item.getPart()
								.getNum(), newItems);
						Quantity qtyItem = getPickItemQtyInPartUOM(item);
						if (qtyAvail.greaterThan(0)
								&& qtyAvail.greaterThanOrEqualTo(qtyItem)) {
							newItems.add(item);
							break;
						}
					}
					// The item loses its location: the ID is zeroed, the status returns to
					// ENTERED_NEW unless it is BTO, and it is placed from scratch without being
					// forced to STARTED.
					keepStarted = false;
					item.getSourceLocation().setLocationID(0);
					if (item.getPickItemType() != PickItemTypeConst.BTO) {
						item.setStatus(PickItemStatusConst.ENTERED_NEW);
					}
					assignPickItemLocation(item, newItems, locInfo, keepStarted);
					break;
				case ENTERED:
				case ENTERED_NEW:
					// Here keepStarted still equals updateToStarted, so entered items become
					// STARTED once placed when that flag is set.
					assignPickItemLocation(item, newItems, locInfo, keepStarted);
					break;
				default:
					break;
				}
			} else {
				newItems.add(item);
			}

		}
		return cleanUpItems(newItems);
	}
	
	/**
	 * Folds items with the same order ID, order item ID and UOM ID into the first such item,
	 * summing their quantities and dropping the absorbed ones. For example, entered items of 3 and
	 * 2 for one order line become a single item of 5. Only inventory items can be absorbed.
	 */
	protected static ArrayList<PickItem> cleanUpItems(ArrayList<PickItem> items) {
		ArrayList<PickItem> newItems = new ArrayList<PickItem>();
		ArrayList<Integer> mergedIDs = new ArrayList<Integer>();
		for (PickItem item : items) {
			if (item.getPickItemID() == -1 || !mergedIDs.contains(item.getPickItemID())) {
				mergedIDs.add(item.getPickItemID());
				for (PickItem itemTest : items) {
					if (itemTest.getPart().getTypeID() == PartTypeConst.INVENTORY.getId() 
							&& !mergedIDs.contains(itemTest.getPickItemID())) {
						if (item.getOrderID() == itemTest.getOrderID()
								&& item.getOrderItemID() == itemTest.getOrderItemID()
								&& item.getUOM().getUOMID() == itemTest.getUOM().getUOMID()) {
							// SHORT merges only with SHORT, HOLD only with HOLD, and entered only
							// with entered. Finished, committed and started items never absorb
							// others, and any other status absorbs every match.
							boolean merge = false;
							switch (item.getStatus()) {
							case FINISHED:
							case COMMITTED:
							case STARTED:
								break;
							case SHORT:
								if (itemTest.getStatus() == PickItemStatusConst.SHORT) {
									merge = true;
								}
								break;
							case ENTERED:
							case ENTERED_NEW:
								if (itemTest.getStatus().isEntered()) {
									merge = true;
								}
								break;
							case HOLD:
								if (itemTest.getStatus() == PickItemStatusConst.HOLD) {
									merge = true;
								}
								break;
							default:
								merge = true;
								break;
							}
							if (merge) {
								mergedIDs.add(itemTest.getPickItemID());
								item.setQty(item.getQty().add(itemTest.getQty()));
							}
						}
					}
				}
				// Merged entered items drop their source location, so they no longer name a single
				// location.
				if (item.getStatus().isEntered()) {
					item.setSourceLocation(null);
				}
				newItems.add(item);
			}
		}
		return newItems;
	}

	/**
	 * Walks locs in their sorted order and takes the first location with positive free stock. If
	 * the item needs more, a copy carries the remainder and is placed recursively from the first
	 * location again; that location now shows less stock because the first part is in newItems.
	 * For example, 8 needed with 5 at A and 10 at B gives 5 from A and 3 from B.
	 */
	private static void assignPickItemLocation(PickItem item,
			ArrayList<PickItem> newItems, ArrayList<LocationInfo> locs, boolean keepStarted) {
		if (locs == null || locs.isEmpty()) {
			item.setStatus(PickItemStatusConst.SHORT);
			newItems.add(item);
			return;
		}
		boolean foundLoc = false;
		for (LocationInfo loc : locs) {
			// Starting at zero means BTO items, and PFL items at locations outside their allowed
			// list, never find stock and end up SHORT.
			Quantity qtyAvail = Quantity.quantityZero;
			switch (item.getPickItemType()) {
			case BTO:
				break;
			case PFL:
				if (item.getAvailablePickLocationIDs() != null && item.getAvailablePickLocationIDs().contains(loc.getLocationID())) {
					qtyAvail = getQtyAvailable(loc, item.getPart().getNum(),
							newItems);
				}
				break;
			default:
				qtyAvail = getQtyAvailable(loc, item.getPart().getNum(),
						newItems);				
			}
			if (qtyAvail.greaterThan(0)) {
				foundLoc = true;
				Quantity qtyItem = getPickItemQtyInPartUOM(item);
				if (item.getStatus() == PickItemStatusConst.SHORT) {
					item.setStatus(PickItemStatusConst.ENTERED_NEW);
				}
				if (item.getSourceLocation() == null) {
					item.setSourceLocation(FBObjectFactory.createLocation());
				}
				item.getSourceLocation().setLocationID(loc.getLocationID());
				item.getSourceLocation().setName(loc.getLocationName());
				item.getSourceLocation().setLocationGroupID(loc.getLocationGroupID());
				item.getSourceLocation().setLocationGroupName(loc.getLocationGroupName());
				item.getSourceLocation().setSortOrder(loc.getSortOrder());
				if (keepStarted) item.setStatus(PickItemStatusConst.STARTED);
				newItems.add(item);
				// Both quantities are in the part's UOM; when the item's UOM differs, the
				// available amount is converted back before splitting.
				if (qtyItem.greaterThan(qtyAvail)) {
					PickItem newItem = FBObjectFactory.createPickItem(item.getXml());
					newItem.setSourceLocation(null);
					newItem.setStatus(PickItemStatusConst.ENTERED_NEW);
					// The copy needs an ID unused in newItems, because availability and merging go
					// by item identity.
					newItem.setPickItemID(generateNewID(newItems));
					if (item.getUOM().getUOMID() != item.getPart().getUomID()) {
						try {
							Quantity convertedQtyAvail = UOMModule.convertQtyFrom(item.getUOM(), qtyAvail, item.getPart().getUomID());
							newItem.setQty(item.getQty().subtract(convertedQtyAvail));
							item.setQty(convertedQtyAvail);
						} catch (FBOException e) {
							e.printStackTrace();
						}
					} else {
						newItem.setQty(item.getQty().subtract(qtyAvail));
						item.setQty(qtyAvail);
					}
					assignPickItemLocation(newItem, newItems, locs, keepStarted);
				}
				break;
			}
		}
		// No location had positive free stock, so the whole item is added as SHORT.
		if (!foundLoc) {
			item.setStatus(PickItemStatusConst.SHORT);
			newItems.add(item);
		}
	}

	/**
	 * The result never equals an existing ID: each ID at or below the candidate pushes it to one
	 * less than that ID. For example, candidate 0 with IDs 10, -1 and -3 gives -2, then -4.
	 */
	public static int generateNewID(ArrayList<PickItem> items) {
		int newID = Util.generateNewID();
		for (PickItem item : items) {
			if (item.getPickItemID() <= newID) {
				newID = item.getPickItemID() - 1;
			}
		}
		return newID;
	}

	/**
	 * Deducts items of the same part at this location and items with no source location, skipping
	 * finished, committed, short and held items.
	 */
	private static Quantity getQtyAvailable(LocationInfo loc, String partNum,
			ArrayList<PickItem> items) {

		Quantity qtyAvail = getQtyAvailable(loc);
		for (PickItem item : items) {
			if (item.getSourceLocation() != null
					&& item.getSourceLocation().getLocationID() != loc
							.getLocationID()) {
				continue;
			}
			if (item.getPart().getNum().equals(partNum)
					&& item.getStatus() != PickItemStatusConst.FINISHED
					&& item.getStatus() != PickItemStatusConst.COMMITTED
					&& item.getStatus() != PickItemStatusConst.SHORT
					&& item.getStatus() != PickItemStatusConst.HOLD) {
				Quantity qtyItem = getPickItemQtyInPartUOM(item);
				qtyAvail = qtyAvail.subtract(qtyItem);
			}
		}
		return qtyAvail;
	}

	private static Quantity getQtyAvailable(LocationInfo loc) {
		Quantity qty = Quantity.quantityZero;
		for (Tag t : loc.getTagList()) {
			qty = qty.add(t.getQuantityAvailable());
		}
		return qty;
	}

	/**
	 * Tag-level variant: it counts only items in itemIDs and ignores part number and committed
	 * status.
	 */
	private static Quantity getQtyAvailable(Tag tag, ArrayList<Integer> itemIDs,
			ArrayList<PickItem> items) {
		Quantity qtyAvail = tag.getQuantityAvailable();
		for (PickItem item : items) {
			if (item.getTag() != null
					&& item.getTag().getTagID() != tag.getTagID()) {
				continue;
			}
			if (itemIDs.contains(item.getPickItemID())
					&& item.getStatus() != PickItemStatusConst.FINISHED
					&& item.getStatus() != PickItemStatusConst.SHORT
					&& item.getStatus() != PickItemStatusConst.HOLD) {
				Quantity qtyItem = getPickItemQtyInPartUOM(item);
				qtyAvail = qtyAvail.subtract(qtyItem);
			}
		}
		return qtyAvail;
	}

	private static LocationInfo getLocation(int locID, ArrayList<LocationInfo> locs) {
		LocationInfo loc = null;
		if (locs != null) {
			for (LocationInfo tempLoc : locs) {
				if (tempLoc.getLocationID() == locID) {
					loc = tempLoc;
					break;
				}
			}
		}
		return loc;
	}

	/**
	 * On conversion failure it returns zero, so the item then neither needs nor takes any stock.
	 */
	private static Quantity getPickItemQtyInPartUOM(PickItem item) {
		try {
			return UOMModule.convertQtyTo(item.getUOM(), item.getQty(),
					item.getPart().getUomID());
		} catch (FBOException e) {
			e.printStackTrace();
			return Quantity.quantityZero;
		}
	}

	/**
	 * Requires a STARTED item of a part without tracking. It gives the item the first tag at its
	 * source location with positive free quantity, splitting off a copy for the remainder, and
	 * marks it SHORT if no tag has stock. Each placed piece is appended to allItems, and new IDs
	 * go into itemIDs so they count against later tags.
	 */
	public static void assignTag(
			HashMap<String, ArrayList<LocationInfo>> pickLocations,
			PickItem item, ArrayList<Integer> itemIDs, ArrayList<PickItem> allItems)
			throws FBOException {
		if (item.getStatus() != PickItemStatusConst.STARTED) {
			throw new FBOException(
					5110,
					FbiMsgUtil
							.getMessageString(5110));
		}
		if (item.getPart().getPartTrackingSize() > 0) {
			throw new FBOException(2501,
					"Unable to find tag for Part with tracking");
		}
		// pickLocations must hold the part and the item must have a source location, or the loop
		// below fails.
		ArrayList<LocationInfo> locations = pickLocations.get(item.getPart()
				.getNum());
		Location loc = item.getSourceLocation();
		ArrayList<Tag> tagList = new ArrayList<Tag>();
		for (LocationInfo locInfo : locations) {
			if (locInfo.getLocationID() == loc.getLocationID()) {
				tagList = locInfo.getTagList();
				break;
			}
		}
		HashMap<Integer, Integer> defaultLocList = new HashMap<Integer, Integer>();
		// Mapping the source location's group to that location makes the comparator rank tags
		// there first.
		defaultLocList.put(loc.getLocationGroupID(), loc.getLocationID());
		// Defaults to 2 (oldest tag first) when the property is missing or not an integer.
		int tagSelection = 2;
		try {
			tagSelection = Integer.parseInt(System.getProperty(PickModule.PROPERTY_TAG_SELECTION));
		} catch (Exception e) {
			
		}
		Collections.sort(tagList, new PickItemTagAssignmentComparator(loc
				.getLocationGroupID(), tagSelection, defaultLocList));

		Quantity qtyItem = getPickItemQtyInPartUOM(item);

		for (Tag tag : tagList) {
			Quantity qtyTag = getQtyAvailable(tag, itemIDs, allItems);
			if (qtyTag.greaterThan(0)) {
				if (qtyItem.greaterThan(qtyTag)) {
					PickItem newItem = FBObjectFactory.createPickItem(item
							.getXml());
					newItem.setPickItemID(generateNewID(allItems));
					itemIDs.add(newItem.getPickItemID());
					if (item.getUOM().getUOMID() != item.getPart().getUomID()) {
						try {
							Quantity convertedQtyAvail = UOMModule.convertQtyFrom(item.getUOM(), qtyTag, item.getPart().getUomID());
							newItem.setQty(item.getQty().subtract(convertedQtyAvail));
							item.setQty(convertedQtyAvail);
						} catch (FBOException e) {
							e.printStackTrace();
						}
					} else {
						newItem.setQty(item.getQty().subtract(qtyTag));
						item.setQty(qtyTag);
					}
					item.setTag(tag);
					// The piece is added before recursing, so the remainder sees this tag's
					// reduced free quantity.
					allItems.add(item);
					assignTag(pickLocations, newItem, itemIDs, allItems);
				} else {
					item.setTag(tag);
					allItems.add(item);
				}
				return;
			}
		}
		item.setStatus(PickItemStatusConst.SHORT);
		allItems.add(item);
	}

	/**
	 * Reverse status order, then ascending quantity, then ascending ID; two items with the same
	 * status and quantities 3 and 5 put the 3 first.
	 */
	@Override
	public int compare(PickItem item1, PickItem item2) {
		if (item1.getStatus().getId() != item2.getStatus().getId()) {
			return item1.getStatus().compareTo(item2.getStatus())
					* (-1);
		} else if (!item1.getQty().equals(item2.getQty())) {
			return item1.getQty().compareTo(item2.getQty());
		} else {
			return Integer.valueOf(item1.getPickItemID()).compareTo(Integer.valueOf(item2.getPickItemID()));
		}
	}
}
