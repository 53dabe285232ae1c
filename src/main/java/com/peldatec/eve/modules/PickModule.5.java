package com.peldatec.eve.modules;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.xo.XOManager;
import com.peldatec.common.tables.xo.XORecord;
import com.peldatec.common.tables.xoitem.XOItemManager;
import com.peldatec.common.tables.xoitem.XOItemRecord;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.FbiMsgUtil;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.FBOException;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickModuleConsts;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class PickModule extends EVEModule implements ErrorCodes, PickModuleConsts
{
	private PickItemManager pickItemManager = null;
	private POItemManager poItemManager = null;
	private SOItemManager soItemManager = null;
	private XOManager toManager = null;
	private XOItemManager toItemManager = null;
	private InventoryModule inventoryModule = null;
	private ShipModule shipModule = null;
	
	/**
     * This class is just a holder for a boolean that makes it changable
     * If we pass the boolean down through passing by value, the value
     * gets copied and we don't get the changed value back. By using a
     * holder, we're passing the memory reference instead which then
     * allows us to access the right data
     *
     */
    private class MyBoolean
    {
		private boolean value;
		
        public MyBoolean(){ }
        
        public MyBoolean(boolean b) { value = b; }
        
        public boolean getValue() { return value; }
        
        public void setValue(boolean b) { value = b; }
        
        /**
         * Only the value is copied; both holders remain separate objects.
         */
        public void setValue(MyBoolean b) { this.value = b.getValue(); }
    }
	
	/**
	 * This method contains the majority of the business
	 * logic that specifies how PickItems should be converted to
	 * PickItemRecords upon saving an Order (PO/SO/TO). The pick
	 * item is basically just a temporary placeholder for storing
	 * info about pending picking transactions, such as what is
	 * being picked, from where, and to where. The pick item record
	 * maintains this same info and saves it with the Pick record.
	 *
	 * @param	item				(PickItem) The PickItem that needs
	 * 								to be saved as a PickItemRecord
	 * @param	oldPickItems		(ArrayList<PickItemRecord>) A list
	 * 								of existing pick item records; the
	 * 								record matching the item is removed
	 * 								from it
	 * @param	orders				(HashMap<String, Object[]>) Contains
	 * 								info on Orders being saved, including
	 * 								the order type and order ID
	 * @param	hasShortOrHold		(MyBoolean) Set to true if the item has
	 * 								a status of Short, Hold or Entered
	 * @param	pickRec				(PickRecord) The pick record associated
	 * 								with the pick item
	 * @param	objectManager		(ObjectManager) The object manager for
	 * 								fetching data
	 *
	 * @return	(ArrayList<PickItem>) A list of PickItems to be finished
	 *
	 * @throws	Exception
	 */
	private ArrayList<PickItem> manipulatePickItem(PickItem item, ArrayList<PickItemRecord> oldPickItems,
		  HashMap<String, Object[]> orders, MyBoolean hasShortOrHold, PickRecord pickRec, ObjectManager objectManager) throws Exception {

		int destTagID;
		if (objectManager == null) {
			// The created manager only replaces the local parameter; the caller's reference is
			// unchanged.
			objectManager = SapiFactory.createSapiCreator(this).createObjectManager();
		}

		ArrayList<PickItem> finishItemList = new ArrayList<PickItem>();

		PickItemRecord itemRec = pickItemManager.findByID(item.getPickItemID());

		// Copy tracking here because we'll lose it later
		Tracking trackToSave = item.getTracking();

		// Check to see if we've been picking from the dest tag
		boolean moveTag = false;
		Tag tag = null;

		// An ID of 0 counts as unsaved, so a fresh record is built. Matched records are taken out
		// of oldPickItems, leaving only records no incoming item matched.
		if((itemRec != null) && (itemRec.getID() != 0))
			oldPickItems.remove(itemRec);

		else {
			itemRec = pickItemManager.getNewRecord();
			itemRec.setDefaultValues();
			itemRec.setTypeID(item.getPickItemType().getId());
		}

		// Add order type and ID to our list if it doesn't already exist there
		if(!orders.containsKey((item.getOrderType() + item.getOrderID())))
			orders.put((item.getOrderType() + item.getOrderID()), new Object[] {item.getOrderTypeID(), item.getOrderID()});

		// Short, Hold and Entered items raise the flag and also skip the location group access
		// checks.
		if ((item.getStatus() == PickItemStatusConst.SHORT) ||
			(item.getStatus() == PickItemStatusConst.HOLD) ||
			(item.getStatus().isEntered()))
		{
			MyBoolean trueValue = new MyBoolean(true);
			// This copies true into the caller's holder, so the caller sees it after return.
			// Nothing here ever resets it to false, so once any item sets it, it stays true for
			// the rest of the items.
			hasShortOrHold.setValue(trueValue);
		}
		else if ((item.getStatus() == PickItemStatusConst.FINISHED) &&
			(itemRec.getStatusID() >= PickItemStatusConst.FINISHED.getId()))
		{
			// Items that are already finished skip the location group access checks
		}
		else
		{
			// Both the source and destination location groups must be accessible to the user.
			// Otherwise error 2702 is thrown with the group name.
			if (!userHasAccess(item.getTag().getLocation().getLocationGroupID())) {
				throw new FBOException(2702, FbiMsgUtil.formatMessage(2702,
					item.getTag().getLocation().getLocationGroupName()));
			}
			if (!userHasAccess(item.getDestinationTag().getLocation().getLocationGroupID())) {
				throw new FBOException(2702, FbiMsgUtil.formatMessage(2702,
					item.getDestinationTag().getLocation().getLocationGroupName()));
			}
		}

		// Without a destination tag ID above 0, the default destination tag of the pick's location
		// group is used.
		if((item.getDestinationTag() != null) && (item.getDestinationTag().getTagID() > 0)) {
			itemRec.setDestTagID(item.getDestinationTag().getTagID());
		}
		else {
			destTagID = getDefaultDestTag(pickRec.getLocationGroupID());
			itemRec.setDestTagID(destTagID);
		}
		itemRec.setOrderTypeID(item.getOrderTypeID());
		itemRec.setOrderID(item.getOrderID());
		itemRec.setOrderItemID(item.getOrderItemID());
		itemRec.setPartID(item.getPart().getID());
		itemRec.setPickID(pickRec.getID());
		itemRec.setSlotNum(item.getSlotNum());

		// A source location of 0 means none was given.
		if((item.getSourceLocation() != null) && (item.getSourceLocation().getLocationID() > 0))
			itemRec.setSrcLocationID(item.getSourceLocation().getLocationID());
		else
			itemRec.setSrcLocationID(0);

		if(item.getStatusID() >= PickItemStatusConst.COMMITTED.getId() && (itemRec.getStatusID() < PickItemStatusConst.FINISHED.getId())) {

			// A record that was already committed to a tag is uncommitted first, using its old qty
			// and UOM. Without this, committing the new tag and quantity below would count the
			// same stock twice.
			if((itemRec.getStatusID() == PickItemStatusConst.COMMITTED.getId()) && (itemRec.getTagID() > 0)) {

				//Uncommit any stuff that we already had committed
				if(item.getPart().getType() == PartTypeConst.INVENTORY)
					inventoryModule.uncommitInventory(itemRec.getTagID(), itemRec.getQty(), itemRec.getUOMID(), PickItemRecord.RECORD_TYPE, itemRec.getID());
			}

			if(item.getStatus().getId() >= PickItemStatusConst.COMMITTED.getId()) {

					Tag srcTag = item.getTag();
					itemRec.setTagID(srcTag.getTagID());
					itemRec.setSrcTagID(srcTag.getTagID());
					itemRec.setSrcLocationID(srcTag.getLocationID());

					// New records (ID below 1) are saved as COMMITTED with the item's qty and UOM
					// before any order line is changed.
					if(itemRec.getID() < 1) {

						itemRec.setStatusID(PickItemStatusConst.COMMITTED.getId());
						itemRec.setQty(item.getQty());
						itemRec.setUOMID(item.getUOM().getUOMID());

						save(itemRec);
					}

					// Order type 10 is PO, 20 is SO and 40 is TO. Type 30 changes no order line,
					// and any other type fails with 5103.
					switch (item.getOrderTypeID()) {

						case 10:

							// Purchase Order

							POItemRecord poItemRec = poItemManager.findByID(itemRec.getOrderItemID());
							poItemRec.setStatusID(POItemStatusConst.PICKING.getId());
							save(poItemRec);

							break;

						case 20:

							// Sales Order
							SOItemRecord soItemRec = soItemManager.findByID(itemRec.getOrderItemID());
							soItemRec.setStatusID(SOItemStatusConst.PICKING.getId());
							save(soItemRec);

							break;

						case 30:

							break;

						case 40:

							// Transfer Order
							XOItemRecord toItemRec = toItemManager.findByID(itemRec.getOrderItemID());
							toItemRec.setStatusID(TOItemStatusConst.PICKING.getId());

							//check for moving tag case
							if (itemRec.getOrderTypeID() == 40) {
								// When the source and destination tags share a number, the whole
								// tag moves. The tag must have nothing committed (2304). The item
								// qty becomes the full tag quantity, converted from the part UOM
								// to the item UOM, and the TO line's qty to fulfill is set to
								// match. moveTag then skips the commit below.
								if (item.getTag().getNum() == item.getDestinationTag().getNum()) {
									// when source and destination tags are the same
									if (tag == null) {
										tag = objectManager.getTag(item.getTag().getTagID(), false, true);
									}
									if (tag.getQuantityCommitted().greaterThan(0)) {
										throw new FBOException(2304,
											"The Tag (" + tag.getNum() + ") for part " + item.getPart().getNum() + " has quantity committed and is unable to move the tag.");
									}

									Part part = item.getPart();
									Quantity qtyInItemUOM = tag.getQuantity();
									int uomID = item.getUOM().getUOMID();
									if (uomID > 0 && uomID != part.getUomID()) {
										qtyInItemUOM = UOMModule.convertQty(qtyInItemUOM, part.getUomID(), uomID);
									}

									item.setQty(qtyInItemUOM);
									toItemRec.setQtyToFulfill(qtyInItemUOM);
									moveTag = true;
								}
							}

							save(toItemRec);

							break;

						default:
							throw new FBOException(5103, FbiMsgUtil.formatMessage(5103, pickRec.getNum()));
					}

					// Commit inventory if there is no need to move tags.
					if(item.getPart().getType() == PartTypeConst.INVENTORY && moveTag == false) {
						if(tag == null)
							tag = objectManager.getTag(item.getTag().getTagID(), false, true);

						Part part = item.getPart();
						// Availability is checked in the part UOM. For example, 2 of a UOM worth
						// 12 part units each needs 24 available on the tag. The commit itself
						// still receives the item qty together with uomID.
						Quantity qtyInPartUOM = item.getQty();
						int uomID = item.getUOM().getUOMID();
						// An item with no UOM (ID below 1) is treated as already being in the part
						// UOM.
						if(uomID < 1)
							uomID = part.getUomID();
						else if(uomID != part.getUomID())
							qtyInPartUOM = UOMModule.convertQty(qtyInPartUOM, uomID, part.getUomID());

						// A missing conversion yields null and fails with UOM_CONV_MISSING instead
						// of comparing against null.
						if (qtyInPartUOM == null) {
							throw new ExceptionMainFree(CodeObjectConst.PICK_ITEM, CodeErrorConst.UOM_CONV_MISSING, new Object[0]);
						}

						// The commit is refused when the tag's available quantity is below the
						// quantity needed in the part UOM.
						if(tag.getQuantityAvailable().lessThan(qtyInPartUOM))
							throw new Exception("Not enough Quantity in Target Tag.");

						inventoryModule.commitInventory(tag, item.getQty(), uomID, item.getTracking());
					}
			}
			else if ((item.getStatus() == PickItemStatusConst.FINISHED) && (itemRec.getStatusID() < PickItemStatusConst.FINISHED.getId())) {

				itemRec.setStatusID(item.getStatus().getId());

				if(tag == null)
					tag = objectManager.getTag(item.getTag().getTagID(), false, true);

				// Update tracking info, if needed
				Part part = item.getPart();
				Quantity qtyInPartUOM = item.getQty();
				int uomID = item.getUOM().getUOMID();
				if(uomID < 1)
					uomID = part.getUomID();
				else if(uomID != part.getUomID())
					qtyInPartUOM = UOMModule.convertQty(qtyInPartUOM, uomID, part.getUomID());

				// The saved tracking is taken from the tag rather than the item. For serial
				// tracking, its list is set from the item's serials, sized to the part-UOM
				// quantity.
				trackToSave = tag.getTracking();

				if(trackToSave.getSerialTracking() != null)
					trackToSave.getSerialTracking().setSerialList(qtyInPartUOM, item.getTracking().getSerialList());

				if(tag.getQuantityAvailable().lessThan(qtyInPartUOM))
					throw new Exception("Not enough Quantity in Target Tag.");

				inventoryModule.commitInventory(tag, item.getQty(), uomID, item.getTracking());

				movePickItems(item, item.getQty(), tag, item.getDestinationTag(), objectManager, pickRec, itemRec, true);
			}
			else if ((item.getStatus() == PickItemStatusConst.FINISHED) && (itemRec.getStatusID() < PickItemStatusConst.FINISHED.getId()) && pickRec.getTypeID() == 10) {

				// Add the finished pick item to the ship record
				ArrayList<Integer> itemsToShip = new ArrayList();
				itemsToShip.add(Integer.valueOf(item.getPickItemID()));
				shipModule.pickToShip(pickRec, itemsToShip);
			}

			if ((item.getStatus() == PickItemStatusConst.HOLD) || (item.getStatus() == PickItemStatusConst.SHORT)) {

				switch (item.getOrderTypeID()) {
				case 10:
					// Purchase Order

					POItemRecord poItemRec = poItemManager.findByID(itemRec.getOrderItemID());
					// The line goes back to Entered only when the held or short qty equals the
					// whole qty to fulfill. Otherwise the status is left as is, but the line is
					// still saved.
					if (poItemRec.getQtyToFulfill().equals(item.getQty()))
						poItemRec.setStatusID(POItemStatusConst.ENTERED.getId());
					save(poItemRec);

					break;

				case 20:

					// Sales Order

					SOItemRecord soItemRec = soItemManager.findByID(itemRec.getOrderItemID());

					if (soItemRec.getQtyToFulfill().equals(item.getQty()))
						soItemRec.setStatusID(SOItemStatusConst.ENTERED.getId());
					save(soItemRec);

					break;

				case 30:

					break;

				case 40:

					// Transfer Order

					XOItemRecord toItemRec = toItemManager.findByID(itemRec.getOrderItemID());

					if (toItemRec.getQtyToFulfill().equals(item.getQty()))
						toItemRec.setStatusID(TOItemStatusConst.ENTERED.getId());
					save(toItemRec);

					break;

				default:
					throw new FBOException(5103, FbiMsgUtil.formatMessage(5103, pickRec.getNum()));
				}
			}
		}

		// The record's qty and UOM are always overwritten with the item's, whatever branch ran
		// above.
		itemRec.setQty(item.getQty());
		itemRec.setUOMID(item.getUOM().getUOMID());
		PickItemStatusConst newStatus = item.getStatus();
		// A FINISHED item whose record has not reached FINISHED is stored as COMMITTED.
		// finishPickItem makes the final transition, and only then are order line quantities
		// picked and inventory moved.
		if (newStatus == PickItemStatusConst.FINISHED && itemRec.getStatusID() < PickItemStatusConst.FINISHED.getId()) {
			newStatus = PickItemStatusConst.COMMITTED;
		}
		itemRec.setStatusID(newStatus.getId());

		save(itemRec);

		// New items get the saved record's ID written back so later steps can find the record.
		item.setPickItemID(itemRec.getID());

		// Update tracking info for this pick item, if needed
		TrackingUtil.deleteAssocTrackingInfo(PickItemRecord.RECORD_TYPE, itemRec.getID(), this);

		UOM uomPart = item.getPart().getUOM();
		UOM uomItem = item.getUOM();

		// Associated tracking is saved in the part UOM. When the part UOM is integral, a
		// fractional result is rounded up, for example 1.5 becomes 2.
		if(uomPart.getUOMID() != uomItem.getUOMID()) {

			Quantity qty = UOMModule.convertQtyTo(uomItem, item.getQty(), uomPart.getUOMID());
			if(uomPart.isIntegral() && !qty.isIntegral())
				qty = qty.roundUp();
			TrackingUtil.saveAssocTracking(trackToSave, qty, PickItemRecord.RECORD_TYPE, itemRec.getID(), this);
		}
		else
			TrackingUtil.saveAssocTracking(trackToSave, item.getQty(), PickItemRecord.RECORD_TYPE, itemRec.getID(), this);

		return finishItemList;
	}

	private void finishPickItem(PickItem item, PickItemRecord itemRec, ArrayList<Integer> itemsToShip, PickRecord pickRec,
		ArrayList<PickItem> finishItemList, ObjectManager objectManager) throws Exception {

		if (objectManager == null) {
			objectManager = SapiFactory.createSapiCreator(this).createObjectManager();
		}

		// Records already FINISHED return at once, so a repeated call never adds the same quantity
		// to qtyPicked twice.
		if (itemRec.getStatusID() == PickItemStatusConst.FINISHED.getId()) {
			return;
		}

		// Items that meet none of these conditions keep their status; only the record is saved
		// below.
		if (item.getStatus().getId() >= PickItemStatusConst.COMMITTED.getId() || finishItemList.contains(item) ||
			item.getPart().getType() == PartTypeConst.NON_INVENTORY) {
			Tag tag = objectManager.getTag(item.getTag().getTagID(), false, true);
			boolean moveItem = item.getPart().getType() == PartTypeConst.INVENTORY;
			boolean recommitInventory = true;
			item.setStatus(PickItemStatusConst.FINISHED);
			itemRec.setStatusID(PickItemStatusConst.FINISHED.getId());
			Quantity qty = item.getQty();

			switch (item.getOrderTypeID()) {
				case 10:

					// Purchase Order
					itemsToShip.add(Integer.valueOf(itemRec.getID()));

					POItemRecord poItemRec = poItemManager.findByID(itemRec.getOrderItemID());

					// qty is replaced by its value in the order line's UOM. The same variable is
					// what gets passed to movePickItems below.
					if (poItemRec.getUOMID() != item.getUOM().getUOMID())
						qty = UOMModule.convertQtyTo(item.getUOM(), qty, poItemRec.getUOMID());

					poItemRec.setQtyPicked(poItemRec.getQtyPicked().add(qty));

					// At or above qty to fulfill the line becomes PICKED, otherwise PARTIAL. For
					// example, with 10 to fulfill, picks of 4 then 6 give PARTIAL then PICKED.
					if (poItemRec.getQtyPicked().greaterThanOrEqualTo(poItemRec.getQtyToFulfill())) {
						poItemRec.setStatusID(POItemStatusConst.PICKED.getId());
					} else {
						poItemRec.setStatusID(POItemStatusConst.PARTIAL.getId());
					}
					save(poItemRec);

					break;

				case 20:

					// Sales Order
					itemsToShip.add(Integer.valueOf(itemRec.getID()));
					SOItemRecord soItemRec = soItemManager.findByID(itemRec.getOrderItemID());
					if (soItemRec.getUOMID() != item.getUOM().getUOMID())
						qty = UOMModule.convertQtyTo(item.getUOM(), qty, soItemRec.getUOMID());
					soItemRec.setQtyPicked(soItemRec.getQtyPicked().add(qty));

					if (soItemRec.getQtyPicked().greaterThanOrEqualTo(soItemRec.getQtyToFulfill())) {
						soItemRec.setStatusID(SOItemStatusConst.PICKED.getId());
					} else {
						soItemRec.setStatusID(SOItemStatusConst.PARTIAL.getId());
					}
					save(soItemRec);

					break;

				case 30:

					break;

				case 40:

					// Transfer Order
					XORecord toRecord = toManager.findByID(item.getOrderID());
					XOItemRecord toItemRec = toItemManager.findByID(itemRec.getOrderItemID());

					if (toItemRec.getUOMID() != item.getUOM().getUOMID())
						qty = UOMModule.convertQtyTo(item.getUOM(), qty, toItemRec.getUOMID());

					// Handle the item according to the transfer order type
					switch (toRecord.getTypeID()) {
						case 10:
							// ship the outgoing stuff on the TO
							itemsToShip.add(Integer.valueOf(itemRec.getID()));
							toItemRec.setQtyPicked(toItemRec.getQtyPicked().add(qty));
							if (toItemRec.getQtyPicked().greaterThanOrEqualTo(toItemRec.getQtyToFulfill())) {
								toItemRec.setStatusID(TOItemStatusConst.PICKED.getId());
							} else {
								toItemRec.setStatusID(TOItemStatusConst.PARTIAL.getId());
							}
							save(toItemRec);
							break;
						// These TO types are not added to itemsToShip. The picked qty also counts
						// as fulfilled, and inventory is not recommitted on the move.
						case 20:
						case 30:
							// these items are not shipped; the picked quantity is fulfilled directly
							toItemRec.setQtyPicked(toItemRec.getQtyPicked().add(qty));
							toItemRec.setQtyFulfilled(toItemRec.getQtyFulfilled().add(qty));
							if (toItemRec.getQtyPicked().greaterThanOrEqualTo(toItemRec.getQtyToFulfill())) {
								toItemRec.setStatusID(TOItemStatusConst.FULFILLED.getId());
								toItemRec.setDateLastFulfillment(Calendar.getInstance().getTime());
							} else {
								toItemRec.setStatusID(TOItemStatusConst.PARTIAL.getId());
							}
							save(toItemRec);
							recommitInventory = false;
							break;
						// Other TO types leave the line untouched, yet the item is still marked
						// FINISHED and moved.
						default:
							break;
					}
					break;
				default:
					throw new FBOException(5103, FbiMsgUtil.formatMessage(5103, pickRec.getNum()));
			}

			if (moveItem) {
				Tag destTag = null;
				// A destination tag that carries a number is used as is. Otherwise it is loaded by
				// its ID.
				if (item.getDestinationTag().getNum() > 0) {
					// use the dest tag already on the pickitem
					destTag = item.getDestinationTag();
				} else {
					// fetch the destination tag from the DB
					destTag = objectManager.getTag(item.getDestinationTag().getTagID());
				}
				movePickItems(item, qty, tag, destTag, objectManager, pickRec, itemRec, recommitInventory);
			}
		}
		// This runs for every record that was not already finished, whether or not it changed
		// above.
		save(itemRec);
	}

}
