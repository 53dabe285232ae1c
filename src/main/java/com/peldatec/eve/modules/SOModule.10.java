package com.peldatec.eve.modules;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.moitem.MOItemManager;
import com.peldatec.common.tables.moitem.MOItemRecord;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectManager;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.soitemtomoitem.SOItemToMOItemManager;
import com.peldatec.common.tables.soitemtomoitem.SOItemToMOItemRecord;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.eve.modules.logicImpl.setup.LogicSysPropertiesImpl;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.sapi.OrderManager;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOModuleConsts;
import com.dortevia.sdk.constants.SOTypeConst;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

public class SOModule extends EVEModule implements
		SOModuleConsts {

	private Logger logger = Logger.getLogger(this.getClass().getName());

	//Convenience references to frequently used managers.
	private CustomerManager customerManager = null;
	private MOItemManager moItemManager = null;
	private ObjectToObjectManager objectToObjectManager = null;
	private PartManager partManager = null;
	private ProductManager productManager = null;
	private SOItemManager soItemManager = null;
	private SOItemToMOItemManager soItemToMOItemManager = null;
	private SOManager soManager = null;
	private SysUserManager sysUserManager = null;
	private CustomFieldModule customFieldModule;

	/**
	 * Cloning a SO
	 * @return New SO Number, or "-1" if a database error occurred.
	 */
	public String cloneSO(int soID){
		// This stays "-1" when a SQLException is caught, since the number is only assigned after
		// every item and custom field has been copied.
		String soNum = "-1";

		try{
			SORecord oldRecord = soManager.findByID(soID);
			ArrayList<SOItemRecord> soItems = soItemManager.findAllBySOID(soID);

			SORecord newRecord = (SORecord) oldRecord.clone();
			soManager.connectRecord(newRecord);

			newRecord.setStatusID(10);
			newRecord.setDateCreated(new Date());
			newRecord.setDateIssued(null);
			newRecord.setDateCompleted(null);
			newRecord.setDateFirstShip(new Date());
			newRecord.setDateRevision(new Date());
			newRecord.setCustomerPO("");
			newRecord.setVendorPO("");
			newRecord.setRevisionNum(0);
			newRecord.setCost(Money.moneyZero);
			newRecord.setTypeID(SOTypeConst.STANDARD.getId());

			//Set sales person on the clone.
			int duplicationRule = Integer.parseInt(System.getProperty("SO Duplication Rule", Integer.toString(2)));
			SysUserRecord sysUserRecord = null;
			// The rule comes from the "SO Duplication Rule" system property and defaults to 2. 0
			// keeps the original salesperson, 1 uses the customer's default salesman and 2 uses
			// the current user. Any other value throws before anything is saved.
			switch (duplicationRule){
				case 0:
					newRecord.setUsername(oldRecord.getUsername());
					newRecord.setSalesman(oldRecord.getSalesman());
					newRecord.setSalesmanInitials(oldRecord.getSalesmanInitials());
					break;
				case 1:
					CustomerManager customerManager = CustomerManager.getInstance(getDBManager());
					CustomerRecord customerRecord = customerManager.findByID(oldRecord.getCustomerID());
					sysUserRecord = sysUserManager.findByID(customerRecord.getDefaultSalesmanID());
					newRecord.setUsername(sysUserRecord.getUserName());
					newRecord.setSalesman(sysUserRecord.getUserName());
					newRecord.setSalesmanInitials(sysUserRecord.getInitials());
					break;
				case 2:
					sysUserRecord = sysUserManager.findByID(getUserID());
					newRecord.setUsername(sysUserRecord.getUserName());
					newRecord.setSalesman(sysUserRecord.getUserName());
					newRecord.setSalesmanInitials(sysUserRecord.getInitials());
					break;
				default:
					String msg = "Unknown Duplication Rule: " + duplicationRule;
					logger.severe(msg);
					throw new IllegalStateException(msg);
			}


			// This check runs before the first save, so a disabled auto-number leaves no partial
			// clone behind.
			String soNumber = LogicSysPropertiesImpl.getIncProperty(this, "Auto SO Number");
			if(soNumber == null){
				throw new IllegalStateException("Sales Order Auto-number must be turned on for Duplicate to work.");
			}
			newRecord.setNum(soNumber);

			save(newRecord);

			//Copy the SO items
			for(SOItemRecord soItemRecord : soItems){
				//Make an exact clone
				SOItemRecord newItemRecord = (SOItemRecord) soItemRecord.clone();
				soItemManager.connectRecord(newItemRecord);

				//Reset necessary values.
				newItemRecord.setStatusID(SOItemStatusConst.ENTERED.getId());
				// The header must be saved first so its new ID exists to link the items to.
				newItemRecord.setSOID(newRecord.getID());
				newItemRecord.setQtyFulfilled(Quantity.quantityZero);
				newItemRecord.setQtyPicked(Quantity.quantityZero);
				newItemRecord.setDateLastFulfillment(null);
				newItemRecord.setDateScheduledFulfillment(new Date());
				newItemRecord.setRevLevel(null);

				// A zero quantity to fulfill on the original becomes one on the clone.
				if(newItemRecord.getQtyToFulfill().equals(Quantity.quantityZero)){
					newItemRecord.setQtyToFulfill(Quantity.quantityOne);
				}

				/* A blank line item would cause an Exception
					In case we do not have a non-inventory standard part/product/product-ID
				 */
				if(soItemRecord.getProductID() > 0){
					ProductRecord productRecord = productManager.findByID(soItemRecord.getProductID());
					PartRecord partRecord = partManager.findByID(productRecord.getPartID());

					//If the part is an Inventory part set value to zero but leave quantity
					if(partRecord.getTypeID() == PartTypeConst.INVENTORY.getId()){
						// For inventory parts the copied total cost is reset to zero but the
						// quantity is kept. Non-inventory parts and lines without a product keep
						// the original cost.
						newItemRecord.setTotalCost(Money.moneyZero);
					} else{
						newItemRecord.setTotalCost(soItemRecord.getTotalCost());
					}
				} else{
					newItemRecord.setTotalCost(soItemRecord.getTotalCost());
				}
				save(newItemRecord);

				//Now copy the MO items
				ArrayList<SOItemToMOItemRecord> moList = soItemToMOItemManager.findAllBySOItemID(soItemRecord.getID());

				//This Map keeps track of old MOItemID to new one in order to handle parent/child relationship.
				HashMap<Integer, Integer> oldItemToNewItem = new HashMap<>();
				ArrayList<MOItemRecord> newMOItems = new ArrayList<>();
				// Parent IDs cannot be remapped in this pass, because a parent may be cloned after
				// its child.
				for(SOItemToMOItemRecord miRecord : moList){
					MOItemRecord oldMOItem = moItemManager.findByID(miRecord.getMOItemID());
					MOItemRecord newMOItem = saveCloneMOItem(oldMOItem, newItemRecord.getID());
					oldItemToNewItem.put(oldMOItem.getID(), newMOItem.getID());
					newMOItems.add(newMOItem);
				}//end for loop handling SOItem to MOList.

				//A second loop to handle the parent object of MOItem.
				for(MOItemRecord newMOItem : newMOItems){
					// If there is a Parent ID, set that, also
					if(newMOItem.getParentID() > 0){
						// A parent that is not among this SO item's MO items gets no mapping, so
						// the parent ID copied from the original is left as is.
						Integer newParentID = oldItemToNewItem.get(newMOItem.getParentID());

						if(newParentID == null || newParentID <= 0){
							continue;
						}
						newMOItem.setParentID(newParentID);
						save(newMOItem);
					}
				}


				// handle SO Item to SO Kit links, for all kit links from the original SO Item
				// the kit link is replicated on the new SO Item
				ArrayList<ObjectToObjectRecord> kitLinks =
						objectToObjectManager.findByRecord1AndType(SOItemRecord.RECORD_TYPE, soItemRecord
								.getID(), 30);

				// This caches the original parent SO items by ID, so several kit links to the same
				// parent cost only one lookup.
				HashMap<Integer, SOItemRecord> parentMap = new HashMap<>();
				for(ObjectToObjectRecord kitLink : kitLinks){
					SOItemRecord parentRecord;
					if(parentMap.containsKey(kitLink.getRecordID2())){
						parentRecord = parentMap.get(kitLink.getRecordID2());
					} else{
						parentRecord = soItemManager.findByID(kitLink.getRecordID2());
						parentMap.put(parentRecord.getID(), parentRecord);
					}

					ObjectToObjectRecord newKitLink = objectToObjectManager.getNewRecord();
					newKitLink.setTableID1(SOItemRecord.RECORD_TYPE);
					newKitLink.setRecordID1(newItemRecord.getID());
					newKitLink.setTableID2(SOItemRecord.RECORD_TYPE);
					// The new parent is found by its line number in the new SO. This relies on the
					// clone keeping each item's line number.
					SOItemRecord newParentRecord = soItemManager.findBySOIDandLineNum(newRecord.getID(), parentRecord
							.getSOLineItem());
					newKitLink.setRecordID2(newParentRecord.getID());
					newKitLink.setTypeID(30);
					save(newKitLink);
				}// end for handling kit links
			}

			// Custom fields are copied only after the header and all items are saved.
			customFieldModule.cloneCustomFields(SORecord.RECORD_TYPE, soID, newRecord.getID());
			soNum = newRecord.getNum();
		} catch(SQLException e){
			e.printStackTrace();
		} catch(IllegalStateException e){
			e.printStackTrace();
			// IllegalStateException is rethrown after logging, so callers see configuration
			// failures, while SQL failures only come back as "-1".
			throw e;
		}
		return soNum;
	}

	private MOItemRecord saveCloneMOItem(MOItemRecord moItem, int soItemID) throws SQLException{
		SOItemToMOItemRecord newSOMOItemRecord = soItemToMOItemManager.getNewRecord();
		MOItemRecord newItem = MOItemManager.getInstance(getDBManager()).getNewRecord();

		newItem.setDefaultValues();
		newItem.setBomID(moItem.getBomID());
		newItem.setBomItemID(moItem.getBomItemID());
		newItem.setDateScheduled(moItem.getDateScheduled());
		newItem.setDescription(moItem.getDescription());
		newItem.setInstructionNote(moItem.getInstructionNote());
		newItem.setOneTimeItem(moItem.getOneTimeItem());
		newItem.setPartID(moItem.getPartID());
		// This is the original parent's ID. cloneSO remaps it to the cloned parent afterwards.
		newItem.setParentID(moItem.getParentID());
		newItem.setPriceAdjustment(moItem.getPriceAdjustment());
		// The clone starts unfulfilled and entered, whatever the original's progress.
		newItem.setQtyFulfilled(Quantity.quantityZero);
		newItem.setQtyToFulfill(moItem.getQtyToFulfill());
		newItem.setSortIDInstruct(moItem.getSortIDInstruct());
		newItem.setStage(moItem.getStage());
		newItem.setStageLevel(moItem.getStageLevel());
		newItem.setStatusID(MOItemStatusConst.ENTERED.getID());
		newItem.setTotalCost(moItem.getTotalCost());
		newItem.setTypeID(moItem.getTypeID());
		newItem.setUomID(moItem.getUomID());
		// The MO item is saved before the link record so that its generated ID can be stored in
		// the link.
		save(newItem);
		
		newSOMOItemRecord.setSOItemID(soItemID);
		newSOMOItemRecord.setMOItemID(newItem.getID());
		save(newSOMOItemRecord);

		return newItem;
	}

	
	public SalesOrder saveSOObject(SalesOrder salesOrder) throws Exception{
		OrderManager orderManager = SapiFactory.createSapiCreator(this).createOrderManager();
		salesOrder = orderManager.saveSalesOrder(salesOrder, true);

		return salesOrder;
	}
}
