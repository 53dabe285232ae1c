package com.peldatec.eve.modules;

import com.peldatec.common.data.po.PO;
import com.peldatec.common.data.poitem.POItem;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.tables.mo.MOManager;
import com.peldatec.common.tables.mo.MORecord;
import com.peldatec.common.tables.moitem.MOItemManager;
import com.peldatec.common.tables.moitem.MOItemRecord;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectManager;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectRecord;
import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.common.tables.po.POManager;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.ship.ShipManager;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.soitemtomoitem.SOItemToMOItemManager;
import com.peldatec.common.tables.soitemtomoitem.SOItemToMOItemRecord;
import com.peldatec.common.tables.wo.WOManager;
import com.peldatec.common.tables.wo.WORecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.wo.MOItem;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOModuleConsts;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.wo.MOStatusConst;
import com.dortevia.sdk.constants.wo.WOStatusConst;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Sales order operations: firing the issue triggers, unissuing, closing short and removing drop
 * ship purchase order lines. Order type 20 is passed to every pick, ship and receipt lookup in
 * this class.
 */
public class SOModule 
    extends EVEModule 
    implements SOModuleConsts{
   
    
    /**
     * Trigger fired when an SO is issued.
     */
    public static final int TRIGGER_SO_ISSUED;
    
    /**
     * Trigger to fire after SO has been issued. 
     */
    public static final int TRIGGER_AFTER_SO_ISSUED;
     
    private MOItemManager moItemManager = null;
    private ObjectToObjectManager objectToObjectManager = null;
    private PickManager pickManager = null;
    private PickItemManager pickItemManager = null;
    private POItemManager poItemManager = null;    
    private POManager poManager = null;
    private SOItemManager soItemManager = null;
    private SOItemToMOItemManager soItemToMOItemManager = null;
    private SOManager soManager = null;
    private WOManager woManager = null;
    private InventoryModule inventoryModule;
    private PickModule pickModule;
    private ReceivingModule receivingModule;
    private MOModule moModule;
    private WOModule woModule;


    /**
     * Map the SOItem to MOItems.
     * The MOItems already exist in the database.  Make sure this
     * function is called within a transaction.
     *
     * @param soItemID
     * @param mos
     * @throws SQLException
     */
    private void saveSOItemToMOItem(int soItemID, ArrayList<Integer> mos)
        throws SQLException {
        // Create the relationship between the MO and the SOItem
        ArrayList<SOItemToMOItemRecord> oldRecs = soItemToMOItemManager.findAllBySOItemID(soItemID);
        // The links are matched to the given list: existing links in the list are kept, missing
        // ones are created and any left over are deleted. An empty list removes every link of the
        // SO item.
        SOItemToMOItemRecord rec;
        for (Integer moItemID : mos) {
            rec = null;
            for( SOItemToMOItemRecord r: oldRecs ) {
                if( r.getMOItemID()==moItemID.intValue() ) {
                    rec = r;
                    break;
                }
            }
            if (rec!=null) {
                // Taking the match out of oldRecs keeps it from the delete loop below. A moItemID
                // listed twice finds no match the second time and gets a second link.
                oldRecs.remove(rec);
            } else {
                rec = soItemToMOItemManager.getNewRecord();
                rec.setMOItemID(moItemID);
                rec.setSOItemID(soItemID);
                save(rec);
            }
        }
        for( SOItemToMOItemRecord r: oldRecs ) {
            delete(r);
        }
    }
    
    /**
     * Delete the drop_ship order.
     *
     * @param soItemID
     * @throws Exception
     */
    public void deleteDropShip(int soItemID) throws Exception
    {

        // Link type 10 ties this SO item to PO items; recordID2 of each link is read as a PO item
        // ID.
        ArrayList<ObjectToObjectRecord> records =
            objectToObjectManager.findByRecord1AndType(
                SOItemRecord.RECORD_TYPE,
                soItemID,
                10);

        if ((records != null) && (records.size() > 0)) 
        {
            ArrayList<Integer> poIDs = new ArrayList<Integer>();
            for (ObjectToObjectRecord objectToObjectRecord : records) {
                POItemRecord poItemRecord =poItemManager.findByID(
                    objectToObjectRecord.getRecordID2());

                // Make sure the PO has not been issued.
                PORecord poRecord = poManager.findByID(poItemRecord.getPOID());
                // Any status above BID_REQUEST stops the deletion. Lines and links already removed
                // for earlier records are not undone here, so the caller's transaction has to roll
                // back.
                if( poRecord.getStatusID()>POStatusConst.BID_REQUEST.getId()) {
                    throw new Exception(
                        "The Drop Ship Purchase Order has already been issued."+
                        " Please unissue the Purchase Order first.");
                }

                // Remember the PO so it can be deleted if it ends up empty.
                if(!poIDs.contains(poItemRecord.getPOID())) {
                    poIDs.add(poItemRecord.getPOID());
                }

                // Delete the PO line
                // Reset the line items on the po.
                PO po = new PO(poRecord,getDBManager());
                // After the line is removed, every remaining item is saved so that line changes
                // made by removeItem reach the database, then the PO record itself.
                po.removeItem(poItemRecord.getPOLineItem());
                Iterator iterator = po.getPoItems().iterator();
                while( iterator.hasNext() ) {
                    POItem poItem = (POItem)iterator.next();
                    poItemManager.connectRecord(poItem);
                    save(poItem);
                }
                save(po.getPoRecord());
                
                // The PO item row is deleted only after the PO and its other lines are saved.
                delete(poItemRecord);
                // Delete the object to object relationship
                delete(objectToObjectRecord);
            }

            // delete the po if it is empty.
            for (Integer poID : poIDs) {
                // A PO is deleted only when no items remain; a null result counts as empty.
                Collection<POItemRecord> items = poItemManager.findAllByPOID(poID);
                if (items!=null && items.size()>=1) {
                    continue;
                }
                PORecord record = poManager.findByID(poID);
                delete(record);    
            }
        }
    }

    
    /**
     * Build a two-row display string for an SO item.
     *
     * @param soItem
     * @return the rows, each at most 20 characters, separated by a newline
     */
    public static String getLineDisplayString(SOItemRecord soItem) {
        
        String row1 = "";
        String row2 = "";
        // MISC_SALE, MISC_CREDIT and CREDIT_RETURN show quantity@price with no spaces, the default
        // uses " @ ", and discount, subtotal, price, shipping and tax lines show the total price.
        switch( SOItemTypeConst.getConstant(soItem.getTypeID()) ) {                    
            case MISC_SALE:
                row1 = soItem.getDescription();
                row2 = soItem.getQtyToFulfill() + "@" + soItem.getPriceEach();
                break;
                
            case MISC_CREDIT:
                row1 = soItem.getDescription();
                row2 = soItem.getQtyToFulfill() + "@" + soItem.getPriceEach();
                break;

            case CREDIT_RETURN:
                row1 = soItem.getProductNum() + " " + soItem.getDescription();
                row2 = soItem.getQtyToFulfill() + "@" + soItem.getPriceEach();
                break;

            case DISCOUNT_AMOUNT:
                row1 = soItem.getProductNum();
                row2 = soItem.getTotalPrice().toString();
                break;

            case DISCOUNT_PERCENTAGE:
                row1 = soItem.getProductNum();
                row2 = soItem.getTotalPrice().toString();
                break;

            case SUBTOTAL:
                row1 = soItem.getDescription();
                row2 = soItem.getTotalPrice().toString();
                break;
                
            case ASSOC_PRICE:
                row1 = soItem.getDescription();
                row2 = soItem.getTotalPrice().toString();
                break;

            case SHIPPING:
                row1 = soItem.getProductNum();
                row2 = soItem.getTotalPrice().toString();
                break;
                
            case TAX:
                row1 = soItem.getProductNum();
                row2 = soItem.getTotalPrice().toString();
                break;

            default:
                row1 = soItem.getProductNum() + " " + soItem.getDescription();
                row2 = soItem.getQtyToFulfill() + " @ " + soItem.getPriceEach();    
        }
        
        // Limit to 20 chars per row.
        if( row1.length()>20 ) {
            // Each row is cut, not wrapped: a 25-character description keeps its first 20
            // characters and the rest is dropped.
            row1 = row1.substring(0,20);
        }
        
        if( row2.length()>20 ) {
            row2 = row2.substring(0,20);
        }
        
        return row1 + "\n" + row2;
            
    }


    /**
     * Fire the SO issued trigger.
     *
     * @param soID
     * @throws Exception
     */
    public void fireSOIssued(int soID)
        throws Exception {
        
        EVEvent trigger = EVEventUtil.createEvent();
        // This trigger carries only the SO ID; listeners must load the SO themselves.
        trigger.add("soID", soID);        
        getBroadcaster().fireTrigger(TRIGGER_SO_ISSUED, trigger);
    }


    /**
     * Fire the trigger that follows issuing an SO.
     *
     * @param so
     * @throws Exception
     */
    public void fireAfterSOIssued(SO so)
        throws Exception {
        
        EVEvent trigger = EVEventUtil.createEvent();
        trigger.add("soID", so.getID());
        trigger.add("num", so.getNum());
        trigger.add("soData", so.getTotalPrice().toString());
        // Besides the ID, number and total price as text, the whole SO object goes with the event.
        trigger.addOddObject("so",so);
        getBroadcaster().fireTrigger(TRIGGER_AFTER_SO_ISSUED, trigger);
    }


    /**
     * Unissue the SO and remove its picks, drop ships, MO links and receipts.
     *
     * @param soID
     * @return the IDs of the picks that held items of this SO
     * @throws FBException
     */
    public ArrayList<Integer> unissueSO(int soID)
        throws FBException {
        
        SO so = SO.loadSO(soID, null, getDBManager(),this);
        so.setEveModule(this);
        
        // Only status 20 is accepted; any other status is rejected before anything is written.
        if( so.getStatusID()!=20 ) {
            throw new FBException("Cannot unissue this sales order. " +
                                  "Its current status is not ISSUED.\n" +
                                  "If you feel you have received this message in error, " +
                                  "try reloading the SO.");                                
        }
        // The new status is saved inside the try below, so a failure anywhere later rolls it back
        // with everything else.
        so.setStatusID(10);
            
        try {
            soManager.connectRecord(so);
            save(so);
            
            // Remove what depends on each SOItem
            ArrayList<Integer> pickIDs = new ArrayList<Integer>();
            MOManager moManager = MOManager.getInstance(getDBManager());
            // Several SO items can share one MO, so each MO is loaded once and reused from this
            // cache.
            HashMap<Integer,MORecord> moCache = new HashMap<Integer, MORecord>();
            Object nextItem;
            SOItem soItem;
            ArrayList<PickItemRecord> pickItems;
            MORecord mo;
            int moID;            
            for( Iterator iterator = so.getSoItems().iterator(); iterator.hasNext(); ) {
                nextItem = iterator.next();

                soItem = (SOItem)nextItem;
                soItemManager.connectRecord(soItem);
                
                // Only associated mos that have not been processed
                // can be unissued.
                if( soItem.getMoItems()!=null && !soItem.getMoItems().isEmpty() ) {
                    // Only the MO of the first MO item is checked, and a moID of 0 or less skips
                    // the check.
                    moID = ((MOItem)soItem.getMoItems().get(0)).getMOId();
                    if (moID>0) {
                        mo = moCache.get(((MOItem)soItem.getMoItems().get(0)).getMOId());
                        if( mo==null) {                        
                            mo = moManager.findByID(moID);
                            moCache.put(moID,mo);
                        }
                        // Any MO status other than ENTERED blocks the unissue.
                        if( mo.getStatusID()!=MOStatusConst.ENTERED.getId() ) {                        
                            throw new FBException("Must unissue the Manufacture Order first.");
                        }
                    }
                }

                // Remove any dropship orders associated with this item.
                if( soItem.getType()==SOItemTypeConst.DROP_SHIP ) {
                    // Throws if the drop ship PO is already issued, which rolls back the whole
                    // unissue.
                    deleteDropShip(soItem.getID());
                }
                
                // Remove any pick items
                pickItems = new ArrayList<PickItemRecord>(pickItemManager.findAllByOrderItemIDAndOrderTypeID(soItem.getID(),
                    20));
                // One FINISHED pick item aborts the whole unissue, including items already
                // handled, through the rollback below.
                for( PickItemRecord pir: pickItems ) {
                    if( pir.getStatusID()==PickItemStatusConst.FINISHED.getId() ) {
                        throw new FBException("Cannot unissue this sales order. " +
                            " The current status of an associated Pick Item is FINISHED.");
                    }
                    // Each pick ID is kept once, both to delete picks left empty and as the return
                    // value.
                    if( !pickIDs.contains(pir.getPickID()) ) {
                        pickIDs.add(pir.getPickID());
                    }
                    delete(pir);
                }
                
                // Unpost the MOItems from the SOItem
                removeMOLink(soItem.getID());
            }

            // delete the picks that do not have any pick items
            for (Integer pickID : pickIDs) {
                PickRecord pickRecord = pickManager.findByID(pickID);
                pickModule.deleteEmptyPick(pickRecord,
                                           20,
                                           so.getID());
            }

            // Remove receipts for this order.
            receivingModule.deleteReceipts(soID, 20);

            // Nothing is committed until every SO item, pick and receipt step has succeeded.
            commit();

            return pickIDs;
        }
        catch (Exception ex)  {
            // Every failure, including the FBExceptions thrown above, is rolled back and rethrown
            // wrapped in a new FBException.
            rollback();
            ex.printStackTrace();
            throw new FBException(ex);
        }
    }
    
    
    /**
     * Remove the mo link between an SOItem and MOItem.
     * 
     * @param soItemID
     * @throws SQLException
     * @throws FBException
     */
    private void removeMOLink(int soItemID) throws SQLException, FBException {

        
        // For each MO item of the SO item, its work orders are deleted, the MO item is detached
        // from its MO, and afterwards MOs left empty are removed. The TreeSet holds each MO ID
        // once.
        ArrayList<MOItemRecord> moItemRecords = moItemManager.findAllBySOItemID(soItemID);
        Set<Integer> moIdSet = new TreeSet<Integer>();        
        ArrayList<WORecord> woRecordList;

        for(MOItemRecord moItemRec: moItemRecords ) {
            
            // delete the associated work orders.
            woRecordList = woManager.findAllByMOItemID(moItemRec.getID());
            for (WORecord woRecord : woRecordList) {

                // Don't allow this if the WO status has been issued.
                if (woRecord.getStatusID() > WOStatusConst.ENTERED.getId()) {
                    throw new FBException("Cannot unissue this sales order.  " +
                        "Please void the associated Work Orders first and Unissue " +
                        "the Manufacture Order.");
                }
                
                woModule.deleteWO(woRecord);
            }
            
            // The MO ID has to be recorded before the link is cleared just below, or
            // deleteEmptyOrders would not see that MO.
            moIdSet.add(moItemRec.getMoID());
            
            // Unlink the records.
            moItemRec.setMoID(0);

            save(moItemRec);
        }
        
        try {
            moModule.deleteEmptyOrders(moIdSet);
        } catch (SQLException e) {
            // Only this exact message is turned into the SO-specific one; any other SQLException
            // is rethrown unchanged.
            if(e.getMessage().equals("The Manufacture Order status must be Entered in order to be Deleted.")) {
                throw new SQLException("Cannot unissue this Sales Order. Please unissue the associated Manufacture Order first.",e);
            }
            else {
                throw e;
            }
        }
    }
    
    /**
     * Are there records that need to be processed before closing SO short.
     * 
     * @param so
     * @return true if such records exist or the check failed
     */
    private boolean isDependentRecordsExists(SO so) {
    	// Entered shipments, packed shipments and committed non-BTO pick items each block closing
    	// short; the checks stop at the first hit.
    	try {
    		// check Shipments
    		Collection records = ShipManager.getInstance(getDBManager()).findByOrderIDAndTypeAndStatus(
    			so.getID(),
    			20,
    			ShipStatusConst.ENTERED);
	    	if (records.size() > 0)
	    		return true;

	    	records = ShipManager.getInstance(getDBManager()).findByOrderIDAndTypeAndStatus(
	    		so.getID(),
	    		20,
	    		ShipStatusConst.PACKED);
	    	if (records.size() > 0)
	    		return true;

	    	// check Pick tickets
			records = PickItemManager.getInstance(getDBManager()).findAllByOrderIDAndOrderTypeIDAndStatus(
				so.getID(),
	    		20,
	    		PickItemStatusConst.COMMITTED.getId());
	    	if (records.size() > 0) {
	    		// if committed pick is the pick tickets for the builds then
	    		// it is ok to close short.  The pick inventory will be allocated
				// to the build.
	    		Iterator iterator = records.iterator();
	    		PickItemRecord pir;
	    		while (iterator.hasNext()) {
	    			Object record = iterator.next();
	    			pir = (PickItemRecord)record;
					// Committed BTO pick items alone do not block, so true comes back only if at
					// least one committed item is of another type.
					if (pir.getTypeID() != PickItemTypeConst.BTO.getId()) {
						return true;
					}
	    		}
	    	}

	    	return false;
    	}
    	catch (SQLException ex) {
    		// A failed check counts as records that still need processing.
    		return true;
    	}
    }
    

    /**
     * Close the SO short, closing its open items and removing their picks.
     *
     * @param so
     * @return the reloaded SO
     * @throws Exception
     */
    public SO closeShort(SO so)
        throws Exception {

        soManager.connectRecord(so);

    	// check for original status change meaning there might be untreated picks
    	SORecord origin_so = (SORecord)so.getOriginalRecord();
    	// A status differing from the loaded original means the SO changed since it was read, and
    	// closing could miss picks.
    	if (origin_so.getStatusID() != so.getStatusID()) {
			throw new Exception("The status of this SO has changed.  Please reload SO " + origin_so.getNum() + ".");
    	}

      	// This check runs before any change is made.
      	if (isDependentRecordsExists(so))
    		throw new Exception("The associated shipments, pick tickets, work orders and/or any other tasks related to this SO must be voided first.");

    	// The new status is only set in memory here; it is saved with the rest of the SO further
    	// down.
    	so.setStatusID(70);

        List<SOItem> soItemList = so.getSoItems();
        for (SOItem soItem : soItemList) {
            boolean hasWOtoSO = false;
            soItemManager.connectRecord(soItem);
            // FULFILLED items are skipped entirely and keep their quantities. BUILDING and PICKED
            // items abort. In PICKING only BTO pick items are allowed. AWAITING_BUILD aborts if
            // any listener returns non-zero. Other statuses go straight to closing.
            switch( soItem.getStatus() ) {

                case FULFILLED:
                	// no need to process this line item
                    continue;

                case BUILDING:
                	// an item being built cannot be closed short
                	rollback();
                	throw new Exception("Error Code: " + Integer.toString(53));

                case PICKING:

                    // Delete the pick items
                    ArrayList<PickItemRecord> pickItems = pickItemManager.findAllByOrderItemIDAndOrderTypeID(soItem.getID(), 20);
                    for( PickItemRecord pickItem: pickItems )
                    {
						if ( pickItem.getTypeID() == PickItemTypeConst.BTO.getId() ) {
							// Uncommit the bto pick committed pallet
							inventoryModule.uncommitInventory(
									pickItem.getTagID(),
									pickItem.getQty(),
									pickItem.getUOMID(),
									PickItemRecord.RECORD_TYPE,
									pickItem.getID());
							// These BTO pick items are fetched again below and, not being
							// FINISHED, are deleted there.
							pickItem.setStatusID(PickItemStatusConst.SHORT.getId());
							save(pickItem);
						}
						else {
							rollback();
							throw new Exception("Error Code: " + Integer.toString(50));
						}
                    }
					break;

                case PICKED:
					rollback();
					throw new Exception("Error Code: " + Integer.toString(51));

                case AWAITING_BUILD:
		            // Broadcast trigger to allow opp override.
		            EVEvent voidItemEvent = EVEventUtil.createEvent();
		            voidItemEvent.add("soItemID",soItem.getID());
		            if(getBroadcaster().fireTrigger(TRIGGER_VOIDING_ITEM,voidItemEvent)!=0) {
		                // Abort something went wrong.
		                rollback();
		                throw new Exception("Error Code: "+Integer.toString(53));
		            }
            }

            // Drop the qtyToFulfill down to the qtyFulfilled level
            if (soItem.getType() == SOItemTypeConst.DISCOUNT_AMOUNT || soItem
                .getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
                // An open discount line is zeroed so it drops out of the totals.
                if (soItem.getStatus() != SOItemStatusConst.FULFILLED) {
                    soItem.setQtyToFulfill(Quantity.quantityZero);
                    soItem.setQtyFulfilled(Quantity.quantityZero);
                    soItem.setTotalPrice(Money.moneyZero);
                }
            }
            soItem.setDateLastFulfillment(new Date());            
            soItem.setStatus(SOItemStatusConst.CLOSED_SHORT);

            // Delete the pickItems
            Collection<PickItemRecord> pickItems = pickItemManager.findAllByOrderItemIDAndOrderTypeID(soItem.getID(), 20);
            // FINISHED pick items are kept; all others are deleted.
            for( PickItemRecord pickItemRecord: pickItems ) {
                if( pickItemRecord.getStatusID()!=PickItemStatusConst.FINISHED.getId() ) {
                    // If this was the last active pick item finish the pick.
                    Collection<PickItemRecord> otherItems = pickItemManager.findAllNoneFulfilledByPickID(pickItemRecord.getPickID());
                    
                    // one is this record.
                    if( otherItems.size()<=1 ) {                        
                        PickRecord pickRecord = pickManager.findByID(pickItemRecord.getPickID());
                        pickRecord.setDateFinished(Calendar.getInstance().getTime());
                        pickRecord.setStatusID(40);
                        save(pickRecord);
                    }
                    // If the item is tied to a work order
                    if( hasWOtoSO ) {
                        
                        inventoryModule.uncommitInventory(
                            pickItemRecord.getTagID(),
                            pickItemRecord.getQty(), 
                            pickItemRecord.getUOMID(), 
                            PickItemRecord.RECORD_TYPE,
                            pickItemRecord.getID());
                        
                        // Remove the tracking info associated with this pick item.
                        TrackingUtil.deleteAssocTrackingInfo(
                            PickItemRecord.RECORD_TYPE,
                            pickItemRecord.getID(), 
                            this);
                    }

                    delete(pickItemRecord);
                }
            }
            
            
            
            // Delete any dropShip orders associated with this item
            if( soItem.getType()==SOItemTypeConst.DROP_SHIP ) {
                deleteDropShip(soItem.getID());
            }

            // The ordered quantity drops to what was delivered, e.g. 10 ordered with 6 fulfilled
            // leaves 6.
            soItem.setQtyToFulfill(soItem.getQtyFulfilled());
            save(soItem);
        }

        // Set the date_completed.
        so.setDateCompleted(new Date());

        // Make sure the taxes calculate correctly. 
        so.setTotalTax(so.calcTotalTax());
        
        save(so);

        // The SO is reloaded so that recalculating and taxing use the items as just saved.
        SO newSO = SO.loadSO(so.getID(), null, getDBManager(),this);
        newSO.recalculate();
        // Make sure the taxes calculate correctly. 
        newSO.setTotalTax(newSO.calcTotalTax());
        updateSO(newSO, false, false,false);

        pickModule.cleanUpPicks(); 
        
        receivingModule.removeEnteredItems(so.getID(),20);

        // All changes since the first save are committed together here.
        commit();
        // The returned SO is loaded fresh after the commit; the SO passed in is not returned.
        so = SO.loadSO(so.getID(), null, getDBManager(),this);
        return so;
    }
    
}
