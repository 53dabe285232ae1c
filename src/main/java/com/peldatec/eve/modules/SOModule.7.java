package com.peldatec.eve.modules;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.tables.contact.ContactManager;
import com.peldatec.common.tables.contact.ContactRecord;
import com.peldatec.common.tables.itemadjust.ItemAdjustManager;
import com.peldatec.common.tables.itemadjust.ItemAdjustRecord;
import com.peldatec.common.tables.moitem.MOItemManager;
import com.peldatec.common.tables.moitem.MOItemRecord;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectManager;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.common.tables.po.POManager;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.taxrate.TaxRateManager;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.common.tables.vendorparts.VendorPartsManager;
import com.peldatec.common.tables.vendorparts.VendorPartsRecord;
import com.peldatec.eve.modules.logicImpl.setup.LogicSysPropertiesImpl;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.manufacture.BOMCache;
import com.dortevia.fblogic.accounts.LogicAddress;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.LocationGroup;
import com.dortevia.fbo.wo.MO;
import com.dortevia.fbo.wo.MOItem;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOModuleConsts;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.MOStatusConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class contains methods for creating and editing sales orders
 * together with their items, picks, drop ship POs and MOs.
 */
public class SOModule extends EVEModule implements SOModuleConsts {

    private MOItemManager moItemManager = null;
    private ObjectToObjectManager objectToObjectManager = null;
    private PartManager partManager = null;
    private PickManager pickManager = null;
    private PickItemManager pickItemManager = null;
    private POItemManager poItemManager = null;
    private POManager poManager = null;
    private SOItemManager soItemManager = null;
    private SOManager soManager = null;
    private SysUserManager sysUserManager = null;
    private TaxRateManager taxRateManager = null;
    private VendorManager vendorManager = null;
    private VendorPartsManager vendorPartsManager = null;

    private PickModule pickModule;
    private POModule poModule;
    private ReceivingModule receivingModule;
    private MOModule moModule;
    private WOModule woModule;
    private BOMModule bomModule;


	/**
	 * Updates sales order and sales order items, creates/edits picks, drop ship POs and MOs
	 * @param so the sales order to save
	 * @param issue <code>true</code> if the SO is being issued
	 * @param commit <code>true</code> to commit the transaction at the end of the function
	 * @param pickByOrderOnly <code>true</code> if pick by order is the set-up
     * @return the saved sales order
	 * @throws FBException
	 */
    public SO updateSO(SO so, boolean issue, boolean commit, boolean pickByOrderOnly) throws FBException {
		try {

            ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();

            List soItems = so.getSoItems();
            List<SOItem> soItemsToDelete = so.getDeletedSOItems();

            ResultSet rs;

			if(so.getDateCreated() == null)
				so.setDateCreated(new java.util.Date());

		    SORecord originalSO = null;
		    // Existing SOs are checked for concurrent edits by comparing status and last-modified
		    // date with the loaded record; any difference fails the save.
		    if(so.getID() != 0) {
		        originalSO = (SORecord)so.getOriginalRecord();

				// if the SO status or date last modified changed, the SO has already been edited by someone else
		        if(originalSO.getStatusID() != so.getStatusID() || !originalSO.getDateLastModified().
		                equals(so.getDateLastModified())) {
					throw new FBException(
                            "The status of this SO has changed.  Please reload SO " + originalSO.getNum() + ".");
		        }
		    }

            // Uniqueness of the number is checked only for a new SO or a changed number.
            if((originalSO == null || !(so.getNum().equals(originalSO.getNum()))) &&
                    !soManager.isSONumUnique(so.getID(), so.getNum())){
                throw new FBException(11);
            }

            // The revision grows on every save, issued or not.
            so.setRevisionNum(so.getRevisionNum() + 1);

            // Opening a sales order
            if(issue && (so.getStatusID() == 10)) {
				// Issuing changes the status only from 10 to 20. fireSOIssued runs before the
				// record is saved and before any commit.
				so.setStatusID(20);

	    		so.setDateIssued(new java.util.Date());

	    		fireSOIssued(so.getID());
	    	}

			// connect the sales order record if not already connected
	        if(!so.isConnected())
	    		soManager.connectRecord(so);

            // save the record
			save(so);

			// see how picks are to be created
			int pickCreation = 1; // assumed to be by order
			// A missing or non-numeric property silently keeps mode 1; pickByOrderOnly always
			// forces mode 1.
			try
			{
				if(!pickByOrderOnly)
					pickCreation = Integer.parseInt(System.getProperty("How Pick Creation is Handled"));
			}
			catch(Exception e)
			{
			}
			
			// if pick by ship date is used, this hashtable is used
			HashMap<Date, Integer> pickHash = new HashMap<Date, Integer>();

			// pickID 0 means no pick chosen yet. Once set, it is reused for later lines of this
			// call. destTagID is looked up once, on the first pick-eligible line.
			int destTagID = 0, pickID = 0;
			ArrayList<Integer> removeItemsFromThesePicks = new ArrayList<Integer>();
			
            if(!issue && (so.getStatusID() == 20 || so.getStatusID() == 25)) {
				
				ArrayList<PickRecord> picks = new ArrayList<>(pickManager.findByOrderIDAndOrderTypeID(
                        so.getID(), 20));
				// With exactly one pick at status 10, its ID is kept so that lines added during
				// this edit join that pick instead of creating a new one.
				if(picks.size() == 1 && picks.get(0).getStatusID() == 10)
				{
					PickRecord pickRec = picks.get(0);
					save(pickRec);
					pickID = pickRec.getID();
				}
				
				for(PickRecord pickRec : picks)
				{
	                // find pick items associated with the pick and check their order
	                ArrayList<PickItemRecord> pickItems = pickItemManager.findAllByPickID(pickRec.getID());
	                // A pick holding any item of another order type or order ID is shared. It is
	                // neither rescheduled nor renumbered, and its ID is recorded so a date change
	                // in mode 2 does not move it.
	                boolean multiOrder = false;
	                for(Iterator tempItemIter=pickItems.iterator();tempItemIter.hasNext();)
	                {
	                    PickItemRecord tempItem = (PickItemRecord)tempItemIter.next();

	                    if(tempItem.getOrderTypeID() != 20 ||
	                            tempItem.getOrderID() != so.getID())
	                    {
	                        multiOrder = true;
	                        break;
	                    }
	                }
	                
	                if(multiOrder)
	                {
	                    removeItemsFromThesePicks.add(pickRec.getID());
	                    continue;
	                }

	                if(pickCreation == 1)
	                    pickRec.setDateScheduled(so.getDateFirstShip());
	                
	                // generate and set new pickRec number (if not already started with the so num)
	                if(!pickRec.getNum().startsWith("S" + so.getNum() + "-"))
	                    pickModule.getNewPickNumber(pickRec, so.getID(), 20);
	                
	                pickRec.setLocationGroupID(so.getLocationGroupID());
	                save(pickRec);
				}
            }

            // Holds only the drop ship POs created in this call, keyed by vendor ID.
            HashMap<Integer, PORecord> dropShipHash = new HashMap<Integer, PORecord>();

			// picks that already have one or more items affected by a pick item change
			// used in determining what picks need to be cleaned up and updated
            ArrayList<Integer> picksEdited = new ArrayList<Integer>();
			
            // MO that collects the MO items of new sales order items; an open MO of the
            // SO is reused, otherwise a new MO is created.
            MO moForNewItems = null;
            
            // a list of all old MO IDs associated with the SO
            ArrayList<Integer> oldMOIDs = new ArrayList<Integer>();
            
			
			SOItem originalSOItem;
            for(Object anOrderItemList : soItems) {
                SOItem orderItem = (SOItem)anOrderItemList;

                soItemManager.connectRecord(orderItem);
                originalSOItem = orderItem.getID() > 0 ? (SOItem) orderItem.getOriginalRecord() : null;
                
                // The SO has been saved above, so new items get a valid SO ID here.
                orderItem.setSOID(so.getID());


                // A tax or discount line must name an existing tax rate or adjustment, otherwise
                // the whole save fails and is rolled back.
                if(orderItem.getType() == SOItemTypeConst.TAX) {
                    TaxRateRecord rec = taxRateManager.findByName(orderItem.getProductNum()); 
                    if(rec == null)
                        throw new FBException("The Tax Rate '" + orderItem.getProductNum() + "' no longer exists. Please change this Line Item.");
                }
                if(orderItem.getType() == SOItemTypeConst.DISCOUNT_AMOUNT ||
						orderItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
                    ItemAdjustManager itemAdjustManager = ItemAdjustManager.getInstance(getDBManager());
					ItemAdjustRecord itemAdjustRecord = itemAdjustManager.findByName(
                            orderItem.getProductNum());
                    if(itemAdjustRecord == null)
                        throw new FBException("The Discount '" + orderItem.getProductNum() + "' no longer exists. Please change this Line Item.");
                }


				PartRecord partRecord = null;

				// Discount, subtotal and tax lines that were FULFILLED before are set back to
				// FULFILLED with qtyFulfilled equal to qtyToFulfill. Cost is added only for the
				// extra quantity at the current part cost: original fulfilled 2 and to-fulfill 5
				// adds cost for 3.
				SOItemTypeConst type = orderItem.getType();
				// Keep discount, subtotal and tax lines "FULFILLED" if they were before
				if(orderItem.getStatusID() != SOItemStatusConst.FULFILLED.getId() && (
						type == SOItemTypeConst.DISCOUNT_AMOUNT ||
						type == SOItemTypeConst.DISCOUNT_PERCENTAGE ||
						type == SOItemTypeConst.SUBTOTAL ||
						type == SOItemTypeConst.TAX) &&
						originalSOItem != null &&
						originalSOItem.getStatus() != orderItem.getStatus() &&
						originalSOItem.getStatus() == SOItemStatusConst.FULFILLED) {
					orderItem.setStatus(SOItemStatusConst.FULFILLED);
					orderItem.setDateLastFulfillment(new Date());
					orderItem.setQtyFulfilled(orderItem.getQtyToFulfill());
					if(orderItem.getPartRecord() != null) {
						CostManager costManager = new CostManager(this, getDBManager());

						Money newUnitCost = costManager.getPartCost(orderItem.getPartRecord().getID(), orderItem.getUOMID());
						Quantity additionalQty = orderItem.getQtyFulfilled().subtract(originalSOItem.getQtyFulfilled());
						orderItem.addCost(newUnitCost, additionalQty);
					}
				}

				// save the orderItem
				save(orderItem);
		
                // BOM stuff: save the MO items of the order item and link them to it
                if(orderItem.getMoItems() != null && !orderItem.getMoItems().isEmpty()) {
					
                    // New MO items go into one shared MO when the SO is issued in this call, or
                    // when a new line is added to an SO above status 10. Otherwise an existing
                    // line's MO items are saved in place on their current MO.
                    if(issue || (so.getStatus() > 10 && originalSOItem == null)) {
                        // look for an open MO of this SO
                        if(moForNewItems == null) {
                	    	// Looks up, at most once per call, any MO below FULFILLED that is
                	    	// linked through SOItemToMOItem to an item of this SO; the first row
                	    	// wins.
                	    	SelectHelper sql = new SelectHelper(getDBManager(), "MO", true);
                	    	sql.addInnerJoin("MOItem", "moID", "MO.ID"); 
                	    	sql.addInnerJoin("SOItemToMOItem", "MOItemID", "MOItem.ID"); 
                	    	sql.addInnerJoin("SOItem", "ID", "SOItemToMOItem.SOItemID"); 
                	    	sql.addAlias("MO.ID", "moID");
                	    	sql.andFilter("SOItem.SOID", orderItem.getSOID());
                	    	sql.andFilter("MO.statusID", MOStatusConst.FULFILLED.getId(), " < ");
                	    	rs = sql.runSelect();
                	        if(rs.next()) {
                	        	int moID = rs.getInt("moID");
                	        	moForNewItems = om.getMO(moID);
                	        } 
                	        rs.close();
                        }
				    	
                        // A new MO is created only when the SO has no open MO. Its scheduled date
                        // comes from the first line that reaches here, overwriting the current
                        // time set just above. Its type comes from the BOM whose ID equals the
                        // part's default BOM; with no match the type stays unset.
                        if(moForNewItems == null) {
                        	moForNewItems = FBObjectFactory.createMO();
                        	moForNewItems.setNum("");
                        	moForNewItems.setDateCreated(Calendar.getInstance().getTime());
                        	moForNewItems.setDateScheduled(Calendar.getInstance().getTime());
                        	moForNewItems.setRevision(0);
                        	moForNewItems.setStatus(MOStatusConst.ENTERED);
                        	
                    		
                    		Date dateScheduledFulfillment = orderItem.getDateScheduledFulfillment();
                        	
                        	
                        	
                        	moForNewItems.setDateScheduled(dateScheduledFulfillment);
                        	
                        	moForNewItems.setQbClassID(orderItem.getQbClassID());
                        	LocationGroup lg = FBObjectFactory.createLocationGroup();
                        	lg.setLocationGroupID(so.getLocationGroupID());
                        	moForNewItems.setLocGroup(lg);
                        	moForNewItems.setSOID(orderItem.getSOID());
            	    		
                    
	                    	Iterator bomIterator = bomModule.getListBOM().iterator();
	                    	
	                    	while (bomIterator.hasNext()) {
	                    		BOMCache bomCache = (BOMCache)bomIterator.next();
	  	                        if(partRecord == null)
	  	                        	partRecord = partManager.findByID(orderItem.getPartID());
	                    		if(bomCache.getId() == partRecord.getDefaultBOMID()) {
	            	                 moForNewItems.setTypeID(bomCache.getTypeID());
	                    			break;
	                    		}
	                    	}

                        }
                        
                        // On issue, only the first BOM-type MO item gets the SO item's class.
                        if(issue) {
                    		for(Iterator moItemIterator=orderItem.getMoItems().iterator();moItemIterator.hasNext();) {
                    			MOItem moItem = (MOItem)moItemIterator.next();
                    			if(moItem.getType() == BOMItemTypeConst.BOM) {
                    				moItem.setQbClassID(orderItem.getQbClassID());
                    				break;
                    			}
                    		}
                        }

                    	// add the items to the MO
                        moForNewItems.getItems().addAll(orderItem.getMoItems());
                    
                        // Now check to see whether MO Items were edited/added/deleted.
                        // Get the list of oldItems and newitems.
                        // Pass them into moModule.saveMOItems.
                		ArrayList<MOItemRecord> oldItems = moItemManager.findAllBySOItemID(orderItem.getID());
                        ArrayList<MOItem> newItems = orderItem.getMoItems();
                        ArrayList<Integer> newMOItemIDs = moModule.saveMOItems(newItems, oldItems, null);
                        
                        
                        saveSOItemToMOItem(orderItem.getID(), newMOItemIDs);
                    } else {
                		// Only lines whose MO item list is non-empty reach here, so get(0) is
                		// defined. An ID of 0 or less is not collected, and each MO is recorded
                		// once.
                		ArrayList<MOItemRecord> oldItems = moItemManager.findAllBySOItemID(orderItem.getID());
                        ArrayList<MOItem> newItems = orderItem.getMoItems();
                        ArrayList<Integer> newMOItemIDs = moModule.saveMOItems(newItems, oldItems, null);
                        
                        saveSOItemToMOItem(orderItem.getID(), newMOItemIDs);

                        // remember the MO of the saved items so it can be updated afterwards
                        int moID = newItems.get(0).getMOId();
                        if(moID > 0 && !oldMOIDs.contains(moID))
                            oldMOIDs.add(moID);
                    }
                } else {
                	// no more MOItems: delete the prior ones	
            		ArrayList<MOItemRecord> oldItems = moItemManager.findAllBySOItemID(orderItem.getID());
                    moModule.deleteMOItems(oldItems);
	            }

                // Picks are kept only for SALE lines whose part is inventory or non-inventory.
                if(orderItem.getTypeID() == SOItemTypeConst.SALE.getId()) {
					// grab the default destination tag ID if not set already
	                if(orderItem.getPartRecord() != null &&
							(orderItem.getPartRecord().getTypeID() == PartTypeConst.INVENTORY.getId() ||
                            orderItem.getPartRecord().getTypeID() == PartTypeConst.NON_INVENTORY.getId()))
					{
						if(destTagID == 0)
							destTagID = pickModule.getDefaultDestTag(so.getLocationGroupID());
						
	                    // The pick item is BTO when any MO item's BOM is build to order.
	                    PickItemTypeConst pickItemType = PickItemTypeConst.NORMAL;
						
						if(orderItem.getMoItems() != null && !orderItem.getMoItems().isEmpty())
						{
							for(Iterator moItemIter=orderItem.getMoItems().iterator();moItemIter.hasNext();)
							{
								MOItem moItem = (MOItem)moItemIter.next();
								if(moItem.getBom() != null && moItem.getBom().getAutoCreateType() == BOMAutoCreateTypeConst.BUILD_TO_ORDER)
								{
									pickItemType = PickItemTypeConst.BTO;
									break;
								}
							}
						}

	                    // Pick creation mode 2 shares one pick per scheduled date through
	                    // pickHash; mode 3 creates a pick per item. Any other value uses one pick
	                    // for the whole order, dated at the first ship date. Date keys compare by
	                    // exact millisecond value.
	                    if(issue)
						{
							switch(pickCreation)
							{
								default:

									if(pickID < 1) //was not already created or added to
									{
										pickID = pickModule.createNewPick(20,
                                                so.getID(), so.getDateFirstShip(),
                                                10, so.getLocationGroupID());
									}
								break;
								case 2:
									if(pickHash.containsKey(orderItem.getDateScheduledFulfillment()))
										pickID = pickHash.get(orderItem.getDateScheduledFulfillment()).intValue();
									else
									{
										pickID = pickModule.createNewPick(20,
                                                so.getID(), orderItem.
												getDateScheduledFulfillment(), 10,
                                                so.getLocationGroupID());
										pickHash.put(orderItem.getDateScheduledFulfillment(), pickID);
									}
								break;
								case 3:
									pickID = pickModule.createNewPick(20,
                                            so.getID(), orderItem.getDateScheduledFulfillment(), 
											10, so.getLocationGroupID());
								break;
							}
							
							pickModule.createNewPickItem(pickID, 20, 
									so.getID(), orderItem.getID(), orderItem.getPartID(), 
									destTagID, orderItem.getQtyToFulfill(),
									orderItem.getUOMID(), pickItemType);
						}
						else if(so.getStatusID() == 20 || so.getStatusID() == 25)
						{
	                        // && binds tighter than ||, so a new item (originalSOItem null) always
	                        // enters here whatever its status. An existing item enters only while
	                        // below FULFILLED and only if its quantity, UOM or scheduled date
	                        // changed, or it was not a SALE before.
	                        if(originalSOItem == null || orderItem.getStatusID() < SOItemStatusConst.FULFILLED.getId() && 
								(!orderItem.getQtyToFulfill().equals(originalSOItem.getQtyToFulfill()) || 
                                originalSOItem.getTypeID() != SOItemTypeConst.SALE.getId()
									|| orderItem.getUOMID() != originalSOItem.getUOMID()
										|| !orderItem.getDateScheduledFulfillment().equals(originalSOItem.
												getDateScheduledFulfillment()))) {
								// changes were made to a sales item: find the pick items associated with it
								ArrayList<PickItemRecord> picks = new ArrayList<>(pickItemManager.findAllByOrderItemIDAndOrderTypeID(
                                        orderItem.getID(), 20));
	                            // only one open pick item exists, so just edit quantity/uom/date
	                            if(picks.size() == 1 && picks.get(0).getStatusID() < 
										PickItemStatusConst.FINISHED.getId()) {
	                                PickItemRecord pickItemRec = picks.get(0);
	                                Quantity qtyLeft = orderItem.getQtyToFulfill().subtract(orderItem.getQtyFulfilled());
	                                if(partRecord == null)
	                                	partRecord = partManager.findByID(orderItem.getPartID());
									if(partRecord.isPickInUOMofPart() && 
											orderItem.getUOMID() != partRecord.getUomID())
										qtyLeft = UOMModule.convertQty(qtyLeft, orderItem.getUOMID(), partRecord.getUomID());
	                                if(!(partRecord.isPickInUOMofPart()) && orderItem.getUOMID() != originalSOItem.getUOMID()) {
										pickItemRec.setUOMID(orderItem.getUOMID());
										save(pickItemRec);
										if(!picksEdited.contains(pickItemRec.getPickID()))
											picksEdited.add(pickItemRec.getPickID());
									}

                                    // In mode 2 a changed date moves the whole pick, unless the
                                    // pick is shared with other orders.
                                    if(pickCreation == 2 && !orderItem.getDateScheduledFulfillment().equals(
                                            originalSOItem.getDateScheduledFulfillment()) && !removeItemsFromThesePicks.contains(pickItemRec.getPickID())) {
                                        PickRecord pickRecTemp = pickManager.findByID(
                                                pickItemRec.getPickID());
                                        pickRecTemp.setDateScheduled(orderItem.getDateScheduledFulfillment());
                                        save(pickRecTemp);
                                    }
	                                if(!pickItemRec.getQty().equals(qtyLeft)) {
	                                    pickItemRec.setQty(qtyLeft);
	                                    save(pickItemRec);
	                                    if(!picksEdited.contains(pickItemRec.getPickID()))
	                                        picksEdited.add(pickItemRec.getPickID());
	                                }
	                            }
	                            else
	                            {
									// When the scheduled date changed and every pick item of this
									// line is finished, continue jumps straight to the next order
									// item. The part-change, drop ship, fulfillment and kit link
									// steps below are then skipped for this item. allFinished
									// starts true only when the original line was a SALE, so an
									// empty pick item list also counts as all finished.
									if(originalSOItem != null && !orderItem.getDateScheduledFulfillment().equals(
                                            originalSOItem.getDateScheduledFulfillment()))
									{
										// nothing more to do for this item when all its pick items are finished
										boolean allFinished = originalSOItem.getTypeID() == SOItemTypeConst.SALE.getId();
										for(Iterator iter=picks.iterator();iter.hasNext();)
											if(((PickItemRecord)iter.next()).getStatusID() < 
													PickItemStatusConst.FINISHED.getId())
												allFinished = false;
										if(allFinished)
											continue;
									}
									
                                    // check the status of each pickitem
                                    Quantity qtyToPick = orderItem.getQtyToFulfill().subtract(orderItem.getQtyFulfilled()).subtract(orderItem.getQtyPicked());
	                                for(Iterator iter=picks.iterator();iter.hasNext();)
	                                {
										PickItemRecord rec = (PickItemRecord)iter.next();
	
	                                    // committed quantities are already on a pick
	                                    if(rec.getStatusID() == PickItemStatusConst.COMMITTED.getId())
	                                    {
                                            Quantity qtyInSOUOM = UOMModule.convertQty(rec.getQty(),
                                                    rec.getUOMID(), orderItem.getUOMID());
                                            qtyToPick = qtyToPick.subtract(qtyInSOUOM);
                                        }
	                                    else if(rec.getStatusID() < PickItemStatusConst.COMMITTED.getId())
	                                    {
                                            delete(rec);
                                            // the item's pick needs to be updated
                                            if(!picksEdited.contains(rec.getPickID()))
                                                picksEdited.add(rec.getPickID());
	                                    }
	                                }
	                                
	                                // With no pick chosen yet, the single pick of this order at
	                                // status 10 is reused before any new pick is created.
	                                if(pickID == 0)
	                                {
										// is there exactly one pick associated with the order?
		                                ArrayList<PickRecord> orderPicks = new ArrayList<>(pickManager.findByOrderIDAndOrderTypeID(
										so.getID(), 20));
										if(orderPicks.size() == 1 && orderPicks.get(0).getStatusID() == 10)
										{
											pickID = orderPicks.get(0).getID();
										}
	                                }
	                                
	                                if(pickID == 0)
	                                {
		                                switch(pickCreation)
		                                {
		                                    default:
		                                        
	                                            // create a new pick for the item
	                                            pickID = pickModule.createNewPick(20,
	                                                    so.getID(), so.getDateFirstShip(), 
														10, so.getLocationGroupID());								    
		                                    break;
		                                    case 2:
		                                        if(pickHash.containsKey(orderItem.
														getDateScheduledFulfillment()))
													pickID = pickHash.get(orderItem.
														getDateScheduledFulfillment()).intValue();
												else
												{
													pickID = pickModule.createNewPick(20,
			                                                so.getID(), orderItem.
															getDateScheduledFulfillment(), 
															10, so.getLocationGroupID());
													pickHash.put(orderItem.getDateScheduledFulfillment(), pickID);
												}
		                                    break;
		                                    case 3:
		                                        pickID = pickModule.createNewPick(20,
		                                                so.getID(), orderItem.getDateScheduledFulfillment(), 
														10, so.getLocationGroupID());
		                                    break;
		                                }
	                                }
	
	                                int pickItemID = pickModule.createNewPickItem(pickID, 20, 
											so.getID(), orderItem.getID(), orderItem.getPartID(), 
											destTagID, qtyToPick, orderItem.getUOMID(), pickItemType);
	
	                                if(partRecord == null)
										partRecord = partManager.findByID(orderItem.getProductRecord().getPartID());
	                                // Only for configurable parts is the new pick item's pick
	                                // added to the picks updated at the end.
	                                if(pickItemID > 0 && partRecord.isConfigureable())
	                                {
	                                    PickItemRecord item = pickItemManager.findByID(pickItemID);
	                                    if(!picksEdited.contains(item.getPickID()))
	                                        picksEdited.add(item.getPickID());
	                                }
	                            }
	                        }
	
	                        // Part has changed in product drop down.
							if(originalSOItem != null && orderItem.getPartID() != originalSOItem.getPartID() &&
									orderItem.getSOLineItem() == originalSOItem.getSOLineItem())
							{
								// point the open pick items at the new part
			                    ArrayList<PickItemRecord> picks = new ArrayList<>(pickItemManager.findAllByOrderItemIDAndOrderTypeID(orderItem.getID(), 20));

	                            if(partRecord == null)
		                            partRecord = partManager.findByID(orderItem.getPartID());
				
								for(PickItemRecord pickItemRec : picks)
								{
									if(pickItemRec.getStatusID() < PickItemStatusConst.FINISHED.getId())
									{
				                        pickItemRec.setPartID(partRecord.getID());

										pickItemRec.setDestTagID(pickModule.getDefaultDestTag(so.getLocationGroupID()));
										save(pickItemRec);
										if(!picksEdited.contains(pickItemRec.getPickID()))
											picksEdited.add(pickItemRec.getPickID());
									}
								}
							}
	                    }
	                }
                }
                else if(originalSOItem != null && orderItem.getType() != SOItemTypeConst.SALE && originalSOItem.getType() == SOItemTypeConst.SALE)
                {
					// find all the pick items associated with the order item and delete them
					ArrayList pickItems = new ArrayList(pickItemManager.findAllByOrderItemIDAndOrderTypeID(orderItem.getID(), 
                            20));
					
					for(Iterator piIter=pickItems.iterator();piIter.hasNext();)
					{
						PickItemRecord rec = (PickItemRecord)piIter.next();
						
						if(rec.getStatusID() == PickItemStatusConst.FINISHED.getId())
							throw new FBException("Cannot unissue this sales order.  The current status of an associated Pick Item is FINISHED.");
						else
						{
							if(!picksEdited.contains(rec.getPickID()))
								picksEdited.add(rec.getPickID());
							delete(rec);
						}
					}
                }
                
                // if the status just changed to FULFILLED
                if(orderItem.getStatus() == SOItemStatusConst.FULFILLED) {
                    // receive misc. credit items and service credit items
					if((originalSOItem == null || originalSOItem.getStatus() != SOItemStatusConst.FULFILLED) && ((orderItem.getType() == SOItemTypeConst.MISC_CREDIT) ||
																				(orderItem.getType() == SOItemTypeConst.CREDIT_RETURN && orderItem.isServiceItem()))) {
						receivingModule.receiveMiscItem(orderItem.getID(), 20);
					}
				}
                //----Create a PO
                if(orderItem.getType() == SOItemTypeConst.DROP_SHIP) {
                    ObjectToObjectRecord drPO;
                    ArrayList<ObjectToObjectRecord> pos =
                            objectToObjectManager.findByRecord1AndType(SOItemRecord.RECORD_TYPE,
								orderItem.getID(), 10);

			// update the linked PO items; otherwise create a drop ship PO item for the order item
			if((!issue && (so.getStatusID() <= 10 || so.getStatusID() >= 70)) || (pos != null && pos.size() >= 1))
			{
				POItemRecord poRec;
	                    for(ObjectToObjectRecord po : pos) {
	                        drPO = po;
				    poRec = poItemManager.findByID(drPO.getRecordID2());
				    if(poRec.getStatusID() == POItemStatusConst.ENTERED.getId()) {
				    	poRec.setQbClassID(orderItem.getQbClassID());
		                        if(poRec.getUOMID() != orderItem.getUOMID())
		                            poRec.setQtyToFulfill(UOMModule.convertQty(orderItem.
						getQtyToFulfill(), orderItem.getUOMID(), poRec.getUOMID()));
		                        else
		                            poRec.setQtyToFulfill(orderItem.getQtyToFulfill());
		                        save(poRec);
				    }
	                    }
			}
			else
			{
		        VendorRecord vendor;
						// A drop ship line needs a default vendor part; without one the whole save
						// fails.
						VendorPartsRecord vendorPartRec = vendorPartsManager.findDefaultForPartID(orderItem.getPartID(), true);
					
		                if(vendorPartRec == null) {
		                    throw new FBException("Part #" + orderItem.getPartRecord().getNum() + " cannot be Drop Shipped. An active vendor must be set first.");
						}
		
						if(partRecord == null)
							partRecord = partManager.findByID(orderItem.getPartID());
			        // reuse the drop ship PO already created for this vendor, or create a new one
						PORecord poRecord;
		                // A drop ship PO is created at most once per vendor per call. Later drop
		                // ship lines for the same vendor are added to it; POs from earlier saves
		                // are not reused here.
		                if(dropShipHash.containsKey(vendorPartRec.getVendorID()))
		                {
		                    poRecord = dropShipHash.get(vendorPartRec.getVendorID());
		                }
		                else
		                {
							ContactRecord contactRecord = null;
							SysUserRecord sysUserRecord = sysUserManager.findByID(getUserID());
							String nextPONum;
							
			                vendor = vendorManager.findByID(vendorPartRec.getVendorID());

							contactRecord = ContactManager.getInstance(getDBManager())
									.findDefaultByType(vendor.getAccountID(), AddressInformationTypeConst.MAIN);
							
			                poRecord = poManager.getNewRecord();
			                
							poRecord.setBuyer(so.getCustomerContact());
			                poRecord.setCarrierID(vendor.getDefaultCarrierID());
			                poRecord.setDateCreated(Calendar.getInstance().getTime());
			                poRecord.setDateFirstShip(Calendar.getInstance().getTime());
			                poRecord.setDateRevision(Calendar.getInstance().getTime());
			                poRecord.setDeliverTo(so.getCustomerContact());
			                poRecord.setLocationGroupID(so.getLocationGroupID());
			                poRecord.setCustomerSO(so.getNum());
			                poRecord.setNote("Created for SO #" + so.getNum());
	                        if(so.getNote() != null && so.getNote().trim().length() > 0)
	                            poRecord.setNote(poRecord.getNote() + "\n" + "SO Note: " + so.getNote());
			                // take the next auto PO number; it must not be in use yet
                            nextPONum = LogicSysPropertiesImpl.getIncPropertyNotNull(this,
                                    "Auto PO Number", false);
			                if(!poModule.isPONumUnique(nextPONum)) {
                                rollback();
                                throw new ExceptionMainFree(CodeObjectConst.PURCHASE_ORDER, CodeErrorConst.DUPLICATE_NUM);
                            }
			                
			                poRecord.setNum(nextPONum);
			                poRecord.setPaymentTermsID(vendor.getDefaultPaymentTermsID());
                            poRecord.setQbClassID(so.getQbClassID());
                            RepositoryAccounts repo = (RepositoryAccounts)threadContext.getBean(
                                    RepositoryAccounts.class);
                            // Remit fields are left unset when no REMIT or MAIN_OFFICE address
                            // exists. A missing country or state is stored as 0.
                            Address address = LogicAddress.getDefaultAddressesByType(
                                    repo.getAddressesByAccountID(vendor.getAccountID()), AddressTypeConst.REMIT,
                                    AddressTypeConst.MAIN_OFFICE);
							if(address != null)
							{
			                    poRecord.setRemitAddress(address.getStreet());
								poRecord.setRemitCity(address.getCity());
                                if(address.getCountry() != null) {
		                    	poRecord.setRemitCountryID(address.getCountry().getId());
                                } else {
                                    poRecord.setRemitCountryID(0);
		                    }
                                if(address.getState() != null) {
	           	       poRecord.setRemitStateID(address.getState().getId());
                                } else {
                                    poRecord.setRemitStateID(0);
		                       }
		                poRecord.setRemitToName(address.getAttn());
               					poRecord.setRemitZip(address.getZip());
               				}
							
			                poRecord.setShipTermsID(vendor.getDefaultShipTermsID());
			                poRecord.setShipToAddress(so.getShipToAddress());
			                poRecord.setShipToCity(so.getShipToCity());
			                poRecord.setShipToCountryID(so.getShipToCountryID());
							poRecord.setShipToName(so.getShipToName());
			                poRecord.setShipToStateID(so.getShipToStateID());
			                poRecord.setShipToZip(so.getShipToZip());
			                // The SO's first ship date replaces the current time set on the PO
			                // earlier.
			                poRecord.setDateFirstShip(so.getDateFirstShip());
			                poRecord.setStatusID(POStatusConst.BID_REQUEST.getId());
			                poRecord.setTypeID(POTypeConst.DROP_SHIP.getId());
			                poRecord.setUsername(sysUserRecord.getUserName());
			                poRecord.setVendorID(vendorPartRec.getVendorID());
							if(contactRecord != null)
								poRecord.setVendorContact(contactRecord.getContactName());
							
			                this.save(poRecord);
							
		                    dropShipHash.put(poRecord.getVendorID(), poRecord);
		                }
			        
		                // The line number is the PO's current item count plus one, so a PO with 2
		                // items gets line 3. The count is read from the database, so items saved
		                // earlier in this call are included.
		                int totalItems = poItemManager.findAllByPOID(poRecord.getID()).size();
		                POItemRecord poItemRecord = poItemManager.getNewRecord();
		
		                poItemRecord.setData(partRecord);
		                poItemRecord.setPOID(poRecord.getID());
		                poItemRecord.setPOLineItem(totalItems + 1);
                        poItemRecord.setQbClassID(orderItem.getQbClassID());
		                poItemRecord.setQtyFulfilled(Quantity.quantityZero);
                        poItemRecord.setQtyPicked(Quantity.quantityZero);
		                poItemRecord.setUOMID(vendorPartRec.getUOMID());
				poItemRecord.setCustomerID(so.getCustomerID());
			        if(poItemRecord.getUOMID() != orderItem.getUOMID())
		                   poItemRecord.setQtyToFulfill(UOMModule.convertQty(orderItem.
                                getQtyToFulfill(), orderItem.getUOMID(), poItemRecord.getUOMID()));
		                else
		                   poItemRecord.setQtyToFulfill(orderItem.getQtyToFulfill());

		                poItemRecord.setDateScheduledFulfillment(orderItem.getDateScheduledFulfillment());
		                poItemRecord.setStatusID(POItemStatusConst.ENTERED.getId());
		                poItemRecord.setVendorPartNum(vendorPartRec.getVendorPartNumber());
		                poItemRecord.setUnitCost(vendorPartRec.getLastCost());
				
				if(orderItem.getNote() != null && orderItem.getNote().trim().length() > 0)
					poItemRecord.setNote("SO Item Note: " + orderItem.getNote());

		                this.save(poItemRecord);
		                
		                // create a link between the po and so in the dropship table
				ObjectToObjectRecord objectToObjectRecord = objectToObjectManager.getNewRecord();
		
		                objectToObjectRecord.setRecordID1(orderItem.getID());
		                objectToObjectRecord.setTableID1(SOItemRecord.RECORD_TYPE);
		                objectToObjectRecord.setRecordID2(poItemRecord.getID());
		                objectToObjectRecord.setTableID2(POItemRecord.RECORD_TYPE);
		                objectToObjectRecord.setTypeID(10);
		
		                this.save(objectToObjectRecord);
			}
                }
                else if(originalSOItem != null && originalSOItem.getType() == SOItemTypeConst.DROP_SHIP) deleteDropShip(orderItem.getID());

                // fire fulfillment for items that just became fulfilled
                if(orderItem.getStatus() == SOItemStatusConst.FULFILLED) {
					if(originalSOItem == null || originalSOItem.getStatus() != SOItemStatusConst.FULFILLED) {
						if(orderItem.getType() != SOItemTypeConst.CREDIT_RETURN) 
	                        fireSOItemFulfilled(orderItem.getID(), orderItem.getQtyFulfilled(),  orderItem.getUnitPrice(), orderItem.getID());
					}
				}

                // kit parent links
                if (orderItem.hasKitParentLink()) {
                	ObjectToObjectRecord kitParentLinkRecord = orderItem.getKitParentLinkRecord();
                	// A negative link is the temporary ID of a parent item in this same save. It
                	// is resolved through so.getItemByTempID to the parent's ID as it stands at
                	// this point of the loop.
                	if (orderItem.getKitParentLink() < 0) {
                		SOItem parentItem = so.getItemByTempID(orderItem.getKitParentLink());
                		kitParentLinkRecord.setRecordID2(parentItem.getID());
                		kitParentLinkRecord.setRecordID1(orderItem.getID());
                	}
                	objectToObjectManager.connectRecord(kitParentLinkRecord);
                	save(kitParentLinkRecord);
                }
                else {
                		// Without a kit parent link, any type 30 links of a saved item are
                		// removed; unsaved items have none.
                		if (orderItem.getID() > 0) {
                		ArrayList<ObjectToObjectRecord> links = objectToObjectManager.findByRecord1AndType(SOItem.RECORD_TYPE, orderItem.getID(), 30);
                		for(ObjectToObjectRecord linkRecord :  links) {
                			delete(linkRecord);
                		}
                	}
                }
            }
            // Fills the vendor PO field only when it is empty, using the numbers of POs created in
            // this call. They are sorted as strings and comma-separated, e.g. "1005, 1007". Note
            // that "10" sorts before "9", and with no new POs the field becomes "".
            if(so.getVendorPO() == null || so.getVendorPO().length() == 0) {
                ArrayList<String> numList = new ArrayList<String>();
                
                for(PORecord record : dropShipHash.values()) {
                    numList.add(record.getNum());
                }
                
                Collections.sort(numList);
                StringBuilder poString = new StringBuilder();
                boolean first = true;
                for(String num : numList) {
                    if(first)
                        first = false;
                    else
                        poString.append(", ");                        
                    poString.append(num);
                }
                so.setVendorPO(poString.toString());
            }

            // delete any items deleted
            for(SOItem anOrderItem1 : soItemsToDelete) {
                SOItemRecord orderItem = anOrderItem1;

                soItemManager.connectRecord(orderItem);
                
				if(orderItem.getTypeID() == SOItemTypeConst.DROP_SHIP.getId()) deleteDropShip(orderItem.getID());
				
                deleteSOItem(orderItem);
            }

            // issue the MO if the order gets issued
			if(moForNewItems != null && issue && Boolean.parseBoolean(System.getProperty("IssueMOOnSOIssue",
					"false"))) { 
                moForNewItems.setStatus(MOStatusConst.ISSUED);
			}
            
            if(moForNewItems != null) {
            	moModule.saveMO(moForNewItems);
            }
            
            // update all old MOs like their so items were updated
            for(Integer moID : oldMOIDs) {
            	// The shared MO was just saved, and only issued MOs get their WO updated.
            	if(moForNewItems != null && moID == moForNewItems.getID())
            		continue;
            	
           	    MO mo = om.getMO(moID);
           	 
           	    if (mo.getStatus().isIssued()) {
              		woModule.updateWO(mo);
           	    }
            }
            
            // update the status of the sales order
            updateStatus(so);

			// here we do clean-up on the picks associated with the order
			// and update picks that were edited otherwise
			pickModule.cleanUpPicks();
			pickModule.updatePicks(picksEdited);
	
	        // update the receipt details once the order is issued
	        if(issue || so.getStatusID() >= 20)
					receivingModule.updateRecieptDetails(so.getID(), 20, commit);
											
            // Without commit the caller owns the transaction, and fireAfterSOIssued is never fired
            // here.
            if(commit) {
                commit();
				
				if(issue) {
                    fireAfterSOIssued(so);
				}
            }

			return so;
        } catch(FBException e) {
            // Every change of this call, including picks, POs and MOs, is rolled back. Other
            // exceptions are wrapped in FBException.
            rollback();
			e.printStackTrace();
            throw e;
        } catch(Exception e) {
            rollback();
            e.printStackTrace();
			throw new FBException(e);
        }
    }
}
