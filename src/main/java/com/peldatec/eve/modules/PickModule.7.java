package com.peldatec.eve.modules;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.common.tables.po.POManager;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.common.tables.wo.WOManager;
import com.peldatec.common.tables.wo.WORecord;
import com.peldatec.common.tables.xo.XOManager;
import com.peldatec.common.tables.xo.XORecord;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.FBOException;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.Order;
import com.dortevia.fbo.OrderItem;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.pick.PickModuleConsts;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Creates, reconciles and voids pick items for order types 10 (PO), 20 (SO), 30 (WO) and 40
 * (transfer).
 */
public class PickModule extends EVEModule implements ErrorCodes, PickModuleConsts {
	
	//shared objects
	private PickItemManager pickItemManager = null;
	private PickManager pickManager = null;
	private POManager poManager = null;
	private SOManager soManager = null;
	private WOManager woManager = null;
	private XOManager toManager = null;
	private TagManager tagManager = null;
	private PartManager partManager = null;
	
	private InventoryModule inventoryModule = null;
	
	private WOModule woModule = null;
	private ShipModule shipModule = null;

	
	/** This voids a single pick item and sets the quantities in inventory to their previous values
	 * @param pickItem is the pick item to be voided
	 * @param pick is the pick to which the pick item belongs
	 * @throws SQLException
	 * @throws SapiException 
	 */
	private boolean voidPickItem(PickItemRecord pickItem, PickRecord pick) throws SQLException, SapiException {
		// The voidability check runs first so that a refused item is left unchanged.
		if (!voidPickItemVoidabilityCheck(pickItem)) return false;
		
		//TODO: add to this as other issues arise that we cannot unvoid
		if (pick.getTypeID() != 10 && pickItem.getStatusID() == PickItemStatusConst.FINISHED.getId()) {
			// A finished item can only be undone on a pick of type 10, and otherwise nothing is
			// changed.
			return false;
		}

		//if the pick item is finished we need to void the shippment
		if (pickItem.getStatusID() == PickItemStatusConst.FINISHED.getId()) {
			// The shipment is voided before inventory is uncommitted and the tag is moved back.
			shipModule.voidShipment(pickItem);
		}
		
		//special case for BTO pick items reset type to normal so it resets as normal later on
		boolean isBTO = pickItem.getTypeID() == PickItemTypeConst.BTO.getId();
		if (isBTO) {
			//typeID gets set to normal and saved so we no longer check it below
			pickItem.setTypeID(PickItemTypeConst.NORMAL.getId());
			save(pickItem);
			isBTO = false;
		}
					
		//change status and release inventory if needed
		if (pickItem.getStatusID() == PickItemStatusConst.COMMITTED.getId() || 
				pickItem.getStatusID() == PickItemStatusConst.FINISHED.getId()) {
			//inventory has been committed
			if (!isBTO) {
				try {
					inventoryModule.uncommitInventory(pickItem.getTagID(), pickItem.getQty(), pickItem.getUOMID(), PickItemRecord.RECORD_TYPE, pickItem.getID());
				} catch (SQLException e) {
					return false;
				}
			}
			
			//if the pick item is finished we need to move the tag as well
			if (pickItem.getStatusID() == PickItemStatusConst.FINISHED.getId() && pickItem.getTagID() > 0 && 
					pickItem.getSrcTagID() != pickItem.getTagID()) {
				// Inventory only moves back when the finished item sits on a tag other than its
				// source tag.
				voidPickItemTagMove(pickItem, pick);
			}
			
			if (!isBTO) {
				//need to delete assoc trackings
				TrackingUtil.deleteAssocTrackingInfo(PickItemRecord.RECORD_TYPE, pickItem.getID(), this);
			}
		}
		
		//update status and tag
		if (isBTO) {
			//leave this pick item at committed if it isn't short
			if (pickItem.getStatusID() != PickItemStatusConst.SHORT.getId()) {
				pickItem.setStatusID(PickItemStatusConst.COMMITTED.getId());
			}
		} else {
			// The item is reset to ENTERED with no tag, source tag or source location, so it can
			// be picked again from scratch.
			pickItem.setStatusID(PickItemStatusConst.ENTERED.getId());
			pickItem.setTagID(0);
			pickItem.setSrcTagID(0);
			pickItem.setSrcLocationID(0);
		}
		
		//finally we need to make sure the destination tag is correct
		int destTagID = pickItem.getDestTagID();
		TagRecord destTag = tagManager.findByID(destTagID);
		// A missing destination tag, or one with an ID below 1, falls back to the default
		// destination tag of the pick's location group.
		if (destTag == null || destTag.getID() < 1) {
			//if there is a problem with it set to the default destination tag
			int newDestTagID = getDefaultDestTag(pick.getLocationGroupID());
			pickItem.setDestTagID(newDestTagID);
		} else if (destTag.getTypeID() != TagTypeConst.LOCATION.getId()) {
			//if the destination tag is not a location tag find the location tag for its location and set it
			TagRecord locDestTag = tagManager.findLocationTag(destTag.getLocationID());
			if (locDestTag == null || locDestTag.getID() < 1) {
				//if we can't find it reset to default dest tag
				int newDestTagID = getDefaultDestTag(pick.getLocationGroupID());
				pickItem.setDestTagID(newDestTagID);
			} else {
				//otherwise set it to the new tag
				pickItem.setDestTagID(locDestTag.getID());
			}
		}
		
		//reset the slot number
		pickItem.setSlotNum(1);
		
		save(pickItem);
		return true;
	}
	
	private boolean voidPickItemVoidabilityCheck(PickItemRecord pickItem) throws SQLException {
		// Only finished items of inventory or non-inventory parts are checked with the order side.
		// Everything else is voidable.
		if (pickItem.getStatusID() == PickItemStatusConst.FINISHED.getId()) {
			PartRecord partRecord = partManager.findByID(pickItem.getPartID());
			if (partRecord.getTypeID() == PartTypeConst.INVENTORY.getId() || 
					partRecord.getTypeID() == PartTypeConst.NON_INVENTORY.getId()) {
				//if we are a PO or SO pick we need to get the ship project for the item associated with this pick item
				switch (pickItem.getOrderTypeID()) {
					case 10:
					case 20:
						return shipModule.canVoid(pickItem.getQty(), pickItem.getUOMID(), pickItem.getOrderItemID(), pickItem.getOrderTypeID());
					case 30:
						return woModule.canVoid(pickItem.getOrderID());
					// A transfer not of type 10 falls through to default and is treated as
					// voidable.
					case 40:
						XORecord to = toManager.findByID(pickItem.getOrderID());
						if (to != null && to.getTypeID() == 10) {
							//check the shipment for this transfer
							return shipModule.canVoid(pickItem.getQty(), pickItem.getUOMID(), pickItem.getOrderItemID(), pickItem.getOrderTypeID());
						}
					default:
						break;
				}
			}
		}
		return true;
	}
	
	/**
	 * The move-back target is the source tag if it exists and is compatible. Failing that, it is
	 * another compatible tag for the part at the source location, and otherwise a new empty child
	 * tag carrying the tracking and work order links.
	 */
	private void voidPickItemTagMove(PickItemRecord pickItem, PickRecord pick) throws SQLException {
		try {
			ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
			Tracking tracking = om.getTracking(PickItemRecord.RECORD_TYPE, pickItem.getID());
			boolean createNew = false;
			
			Tag currentTag = om.getTag(pickItem.getTagID());
			Tag srcTag = null;
			
			//get the source tag or a compatible one to move back to
			try {
				srcTag = om.getTag(pickItem.getSrcTagID());
			} catch (SapiException e) {
				createNew = true;
			}
			//if the tags is null or not compatible we need to create a new tag
			if (srcTag == null || srcTag.getTagID() < 1 || !srcTag.isCompatible(currentTag)) {
				createNew = true;
			}
			if (createNew) {
				//find a compatible tag
				boolean foundANewTag = false;
				ArrayList<Tag> newTags = om.getTagsByPartAndLocation(currentTag.getPartID(), 
						pickItem.getSrcLocationID());
				for (Tag newTag : newTags) {
					// The current tag is skipped so inventory is not moved onto itself.
					if (newTag.isCompatible(currentTag) && 
							newTag.getTagID() != currentTag.getTagID()) {
						foundANewTag = true;
						srcTag = newTag;
						break;
					}
				}
				
				//create a new tag to move back to
				if (!foundANewTag) {
					//create new tag
					int defaultLocID = pickItem.getSrcLocationID();
					
					srcTag = FBObjectFactory.createTag();
					srcTag.setNum(tagManager.getNextTagNum());
					srcTag.setQuantityCommitted(Quantity.quantityZero);
					srcTag.setQuantity(Quantity.quantityZero);
					srcTag.setPartID(currentTag.getPartID());
					srcTag.setType(TagTypeConst.CHILD);
					srcTag.setLocation(om.getLocation(defaultLocID));
					srcTag.setTracking(tracking);
					srcTag.setWOID(currentTag.getWOID());
					srcTag.setWOItemID(currentTag.getWOItemID());
					srcTag.setWONum(currentTag.getWONum());
				} 
			}
			
			//move the current tag to the new tag or source tag
			try {
				// The BTO path keeps the quantity committed and stores the tag ID it returns on
				// the pick item. The caller saves the item.
				if (pickItem.getTypeID() == PickItemTypeConst.BTO.getId()) {
					//need to maintain the same tag ID on moves for void
					int tagID = inventoryModule.yieldCommittedToNewTag(currentTag, srcTag, pickItem.getQty(), 
							getUserID(), pick.getNum(), PickItemRecord.RECORD_TYPE, pickItem.getID(), 
							tracking, true, true, true, om);
					pickItem.setTagID(tagID);
				} else {
					inventoryModule.yield(currentTag, srcTag, tracking.getSerialList(), 
							pickItem.getQty(), pickItem.getUOMID(), getUserID(), 
							pick.getNum(), PickItemRecord.RECORD_TYPE, pickItem.getID());
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new SQLException(e.getMessage(), e);
			}
		} catch (SapiException e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage(), e);
		}
	}
	
	/**
	 * Merges entered items on a pick that share order item, order type and status, adding one
	 * item's quantity to a later match and deleting the first.
	 */
	private void voidPickItemRegroup(int pickID) throws SQLException {
		//merge pick items after void
		ArrayList<PickItemRecord> pickItems = pickItemManager.findAllByPickID(pickID);
		//loop over all and try matching unbound pick items to others
		while (!pickItems.isEmpty()) {
			//take the first pick item
			PickItemRecord item = pickItems.get(0);
			//only concern with entered or working type pick items
			if (PickItemStatusConst.getConst(item.getStatusID()).isEntered()) {
				//compare the rest of the items, if they match grab the next pick item and move on
				int count = pickItems.size();
				for (int i = 1; i<count; i++) {
					PickItemRecord itemTest = pickItems.get(i);
					if (voidPickItemRegroupKey(itemTest).equals(voidPickItemRegroupKey(item))) {
						itemTest.setQty(itemTest.getQty().add(item.getQty()));
						save(itemTest);
						delete(item);
						break;
					}
				}
			} 
			// The head is always removed, merged or not, so each item is the head once. A merged
			// item stays in the list with its summed quantity, so a run of matches folds forward:
			// 2, 3 and 4 end up as one item of 9 on the last.
			pickItems.remove(0);
		}
	}
	
	private String voidPickItemRegroupKey(PickItemRecord item) {
		return item.getPickID()+":"+item.getOrderItemID()+":"+item.getOrderTypeID()+":"+item.getStatusID();
	}

	public int createNewPick(int orderTypeID, int orderID, int pickType) throws SQLException {
		int locationGroupID = 0;
		Date dateScheduled  = null;
		switch (orderTypeID) {
			case 10:
				PORecord poRecord = poManager.findByID(orderID);
				dateScheduled = poRecord.getDateFirstShip();
				locationGroupID = poRecord.getLocationGroupID();
				break;
			case 20:
				SORecord soRecord = soManager.findByID(orderID);
				dateScheduled = soRecord.getDateFirstShip();
				locationGroupID = soRecord.getLocationGroupID();
				break; 
			case 30:
				WORecord woRecord = woManager.findByID(orderID);
				dateScheduled = woRecord.getDateScheduled();
				locationGroupID = woRecord.getLocationGroupID();
				break;
			case 40:
				XORecord toRecord = toManager.findByID(orderID);
				dateScheduled = toRecord.getDateScheduled();
				// A transfer is picked in the from group when the from side owns it, and otherwise
				// in the ship-to group.
				locationGroupID = (toRecord.isOwnerIsFrom())? toRecord.getFromLGID() : toRecord.getShipToLGID();
				break;
			// Unknown order types are scheduled now with location group 0.
			default:
				dateScheduled = Calendar.getInstance().getTime();
				break;
		}
		return createNewPick(orderTypeID, orderID, dateScheduled, pickType, locationGroupID);
	}

	/**
	 * This deletes a pick for an Order
	 * <p>
	 * @param orderTypeID the order type ID
	 * <p>
	 * @param orderID the order ID
	 * <p/>
	 * @throws SQLException
	 * @throws FBOException
	 */
	public void deletePick(int orderTypeID, int orderID) throws SQLException, FBOException {
		// Deletion is refused unless every pick item of the order is still at ENTERED_NEW or
		// lower.
		if (!checkPickItemEnteredStatus(orderTypeID, orderID)) throw new FBOException(5100, "Pick has not been voided.");
		
		// Picks are read before their items are deleted, so deleteEmptyPick sees them already
		// empty.
		ArrayList<PickRecord> picks = new ArrayList<PickRecord>(pickManager.findByOrderIDAndOrderTypeID(orderID, orderTypeID));
		
		//first delete pick items
		ArrayList<PickItemRecord> items = pickItemManager.findAllByOrderIDAndOrderTypeID(orderID, orderTypeID);
		for (PickItemRecord item : items) delete(item);
		
		//now delete picks
		for (PickRecord pickRecord : picks) deleteEmptyPick(pickRecord, orderTypeID, orderID);
	}
	
	/**
	 * Checks whether all pick items of the order are still at most at entered status.
	 * @param orderTypeID the order type ID
	 * @param orderID the order ID
	 */
	public boolean checkPickItemEnteredStatus(int orderTypeID, int orderID) throws SQLException {
		ArrayList<PickItemRecord> pickItems = pickItemManager.findAllByOrderIDAndOrderTypeID(orderID, orderTypeID);
		for (PickItemRecord item : pickItems) {
			// This relies on status IDs being ordered. An order with no pick items passes.
			if (item.getStatusID() > PickItemStatusConst.ENTERED_NEW.getId()) {
				return false;
			}
		}
		return true;
	}

	public <T extends OrderItem> void updatePicks(Order<T> order, int orderTypeID, HashMap<Integer, Integer> destTagIDMap) throws SQLException, FBException {
		ArrayList<Integer> picksEdited = new ArrayList<Integer>();
		ArrayList<Integer> usedPickItems = new ArrayList<Integer>();
		//these are used throughout all methods of pick creation
		int pickCreation = 1;
		// A missing or non-numeric property makes parseInt throw, which leaves mode 1. Mode 2
		// groups new items by scheduled date, mode 3 gives each new item its own pick, and any
		// other value reuses the single open pick.
		try { pickCreation = Integer.parseInt(System.getProperty("How Pick Creation is Handled")); } catch (Exception e) {}
		
		int currentPickID = 0;
		
		//if this is the case we need to group all items with the same date onto the same old Pick.
		HashMap<Date, Integer> pickHash = new HashMap<Date, Integer>();
		// The default branch matches every value but 2 and 3. It reuses the order's pick only when
		// there is exactly one pick and its status is 10.
		switch (pickCreation) {
			default:
				ArrayList<PickRecord> singlePick = pickManager.findByOrderIDAndOrderTypeID(order.getID(), orderTypeID);
				if (singlePick.size() == 1) {
					PickRecord pickRecord = singlePick.get(0);
					if (pickRecord.getStatusID() == 10) {
						currentPickID = pickRecord.getID();
					}
				}
				break;
			case 2:
				ArrayList<PickRecord> datePicks = pickManager.findByOrderIDAndOrderTypeID(order.getID(), orderTypeID);
				//First get all the existing Picks for just this order, hint for compare && create new item
				for (PickRecord pickRecord : datePicks) {
					if (pickRecord.getStatusID() == 10) {
						pickHash.put(pickRecord.getDateScheduled(), pickRecord.getID());
					}
				}
				break;
			case 3:
				//Don't need to do anything special
				break;
		}
		
		//first get existing pick items for this order
		ArrayList<PickItemRecord> allPickItems = pickItemManager.findAllByOrderIDAndOrderTypeID(order.getID(), orderTypeID);
		
		for (OrderItem item : order.getItems(1)) {
			Quantity pickQty = Quantity.quantityZero;
			
			ArrayList<PickItemRecord> pickItems = new ArrayList<PickItemRecord>();
			for (PickItemRecord pickItem : allPickItems) {
				if (pickItem.getOrderItemID() == item.getID()) {
					pickItems.add(pickItem);
					// Pick quantities are converted into the order item's UOM before summing. If a
					// box held 12, pick items of 12 each and 1 box would sum to 2 boxes.
					Quantity currentQty = UOMModule.convertQty(pickItem.getQty(), pickItem.getUOMID(), item.getUOM().getUOMID());
					pickQty = pickQty.add(currentQty);
					// Items collected here are matched to a live order item, and anything left out
					// is handled after the loop as belonging to a removed line.
					usedPickItems.add(pickItem.getID());
				}
			}
			
			//if matches continue
			if (pickQty.equals(item.getQtyToFulfill())) {
				continue;
			}
			
			PickItemTypeConst pickItemType = item.getPickItemType();
			
			//special case: if this is a work order and we have change the BTO Item
			//in this case the pick items should be changed to normal
			if (orderTypeID == 30 && pickItemType == PickItemTypeConst.BTO && !pickQty.isZero()) {
				pickItemType = PickItemTypeConst.NORMAL;
				
				for (PickItemRecord pickItem : pickItems) {
					pickItem.setTypeID(pickItemType.getId());
					save(pickItem);
				}
			}
			
			//less than -> add a pick item for the qty needed
			if (pickQty.lessThan(item.getQtyToFulfill())) {
				if (pickItemType.isPickable()) {
					// Example: 10 to fulfill with 6 already picked adds a pick item for 4, in the
					// order item's UOM.
					Quantity qtyNeeded = item.getQtyToFulfill().subtract(pickQty);		
					
					//Get the appropriate Pick
					Date itemScheduledDate = item.getDateScheduled();
					if (itemScheduledDate == null) itemScheduledDate = order.getDateScheduled(); //If item scheduled is null take Orders SchedDate
					
					switch (pickCreation) {
						default:
							if (currentPickID < 1) {
								currentPickID = createNewPick(orderTypeID, order.getID(), order.getDateScheduled(), 10, order.getLocationGroup().getLocationGroupID());
							}
							break;
						case 2:
							// Existing picks are keyed by their scheduled date and new ones by the
							// item's own date, which may be null. Items without a date therefore
							// share one pick, while that pick is scheduled with the fallback date.
							// Dates must match to the millisecond.
							if (pickHash.containsKey(item.getDateScheduled())) { //Do have a Pick for this date
								currentPickID = pickHash.get(item.getDateScheduled());
							} else {
								currentPickID = createNewPick(orderTypeID, order.getID(), itemScheduledDate, 10, order.getLocationGroup().getLocationGroupID());
								pickHash.put(item.getDateScheduled(), currentPickID);
							}
							break;
						case 3:
							currentPickID = createNewPick(orderTypeID, order.getID(), itemScheduledDate, 10, order.getLocationGroup().getLocationGroupID());
							break;
					}
					
					//create new pick item
					int destTagID = destTagIDMap.get(item.getID());
					int itemDestTagID = destTagID;
					if (destTagID == 0) {
						itemDestTagID = getDefaultDestTag(order.getLocationGroup().getLocationGroupID());
					}
					
					createNewPickItem(currentPickID, orderTypeID, order.getID(), item.getID(), item.getPart().getID(), itemDestTagID, qtyNeeded, item.getUOM().getUOMID(), pickItemType);
					
					//add to list if we need to
					if (!picksEdited.contains(currentPickID) ) picksEdited.add(currentPickID);
				} else {
					//Abort there is nothing to pick on the item.
					continue;
				}
			} else if (pickItems.size() == 1) {
				//single pick item -> set its qty to the qty to fulfill
				PickItemRecord pickItemRecord = pickItems.get(0);
				// A lone item takes the whole quantity to fulfill, converted into its own UOM. It
				// may only be changed while entered or short.
				if (!PickItemStatusConst.getConst(pickItemRecord.getStatusID()).isEntered() && 
						pickItemRecord.getStatusID() != PickItemStatusConst.SHORT.getId()) {
					throw new SQLException("Unable to remove Pick Item Quantity. Pick must be in Entered Status");
				}
				Quantity newQty = UOMModule.convertQty(item.getQtyToFulfill(), item.getUOM().getUOMID(), pickItemRecord.getUOMID());
				pickItemRecord.setQty(newQty);
				save(pickItemRecord);
				
				//add to list if we need to
				if (!picksEdited.contains(pickItemRecord.getPickID())) picksEdited.add(pickItemRecord.getPickID());
			} else {		
				Quantity qtyNeededToRemove = UOMModule.convertQty(pickQty.subtract(item.getQtyToFulfill()), item.getUOM().getUOMID(), pickItems.get(0).getUOMID());
				
				//we have to decrement the quantity across the pick items
				for (PickItemRecord pickItem : pickItems) {
					//only pick items in entered or short status can be changed
					if (PickItemStatusConst.getConst(pickItem.getStatusID()).isEntered() || 
							pickItem.getStatusID() == PickItemStatusConst.SHORT.getId()) {
						//add to list if we need to
						if (!picksEdited.contains(pickItem.getPickID())) picksEdited.add(pickItem.getPickID());
						
						// Surplus is taken from editable items in list order, deleting each item
						// it covers. Example: surplus 5 with items of 4 and 6 deletes the 4 and
						// cuts the 6 to 5; surplus 3 just cuts the 4 to 1.
						if (pickItem.getQty().lessThanOrEqualTo(qtyNeededToRemove)) {
							//need more than in this pick item, delete this pick item and move on
							qtyNeededToRemove = qtyNeededToRemove.subtract(pickItem.getQty());
							//need to delete assoc trackings
							TrackingUtil.deleteAssocTrackingInfo(PickItemRecord.RECORD_TYPE, pickItem.getID(), this);
							delete(pickItem);
						} else {
							//just reduce the qty in this item the needed amount and break
							pickItem.setQty(pickItem.getQty().subtract(qtyNeededToRemove));
							save(pickItem);
							qtyNeededToRemove = Quantity.quantityZero;
						}
					}
					
					if (qtyNeededToRemove.isZero()) break;
				}
				
				//if it is greater than zero we could not remove it we need to throw an SQLException
				if (qtyNeededToRemove.greaterThan(0)) {
					throw new SQLException("Unable to remove Pick Item Quantity. Pick must be in Entered Status");
				}
			}
		}
		//check for lines with pick items but no order items
		for (PickItemRecord pickItem : allPickItems) {
			if (!usedPickItems.contains(pickItem.getID())) {
				int statusID = pickItem.getStatusID();
				// This relies on status IDs being ordered, so every ID at or above COMMITTED
				// counts as in progress.
				if (statusID >= PickItemStatusConst.COMMITTED.getId()) {
					PickRecord pickToVoid = pickManager.findByID(pickItem.getPickID());
					if (pickToVoid == null) {
						throw new FBException("Unable to find voidable pick.");
					}
					throw new FBException("You must void pick " + pickToVoid.getNum() + " before the item can be deleted.");
				} 
				//on to delete 
				TrackingUtil.deleteAssocTrackingInfo(PickItemRecord.RECORD_TYPE, pickItem.getID(), this);
				delete(pickItem);
			}
		}
		
		//clean up all empty pick records
		cleanUpPicks();

		//update the edited picks
		updatePicks(picksEdited);
	}
}
