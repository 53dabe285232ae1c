package com.peldatec.eve.modules;
import com.peldatec.common.data.so.QuickListRowData;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.tables.moitem.MOItemManager;
import com.peldatec.common.tables.moitem.MOItemRecord;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectManager;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectRecord;
import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.common.tables.postransaction.POSTransactionManager;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.quicklist.QuickListManager;
import com.peldatec.common.tables.quicklist.QuickListRecord;
import com.peldatec.common.tables.quicklistitem.QuickListItemManager;
import com.peldatec.common.tables.quicklistitem.QuickListItemRecord;
import com.peldatec.common.tables.register.RegisterManager;
import com.peldatec.common.tables.register.RegisterRecord;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.soitemtomoitem.SOItemToMOItemManager;
import com.peldatec.common.tables.soitemtomoitem.SOItemToMOItemRecord;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.TrackingUtil;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOModuleConsts;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.jdc.components.DefaultListItem;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SOModule extends EVEModule implements SOModuleConsts {

	/**
	 * String.hashCode is fixed by the Java spec, so these values are the same in every JVM.
	 */
	public static final int TRIGGER_SO_ISSUED = "so Issued".hashCode();
	public static final int TRIGGER_AFTER_SO_ISSUED = "after so Issued".hashCode();

	private MOItemManager moItemManager = null;
	private ObjectToObjectManager objectToObjectManager = null;
	private PickManager pickManager = null;
	private PickItemManager pickItemManager = null;
	private ProductManager productManager = null;
	private POSTransactionManager posManager = null;
	private QuickListManager qlManager = null;
	private QuickListItemManager qlItemManager = null;
	private SOItemManager soItemManager = null;
	private SOItemToMOItemManager soItemToMOItemManager = null;
	private SOManager soManager = null;
	private SysUserManager sysUserManager = null;

	private EveMemoModule eveMemoModule;
	private InventoryModule inventoryModule;
	private PickModule pickModule;
	private POModule poModule;
	private ReceivingModule receivingModule;
	private MOModule moModule;

	public SO voidSO(SO so) throws Exception {
		soManager.connectRecord(so);

		SORecord original = (SORecord) so.getOriginalRecord();
		// Rejects the void if the SO's status changed since it was loaded, so a stale copy cannot
		// overwrite a newer state.
		if (original.getStatusID() != so.getStatusID()) {
			throw new Exception("The status of this SO has changed.  Please reload SO " + original.getNum() + ".");
		}

		int soID = so.getID();

		//Create an event to tell the world we are voiding this SO so other modules can prevent it from happening
		//OR prepare for it to happen.
		EVEvent deleteEvent = EVEventUtil.createEvent(null, null, 0, 0);
		deleteEvent.add("soID", soID);
		// A zero result means no listener vetoed the void; any other value aborts before the SO or
		// its items are touched.
		if (getBroadcaster().fireTrigger(TRIGGER_VOID_PRE, deleteEvent) == 0) {
			so.setStatusID(80);
			SysUserRecord userRecord = sysUserManager.findByID(getUserID());
			so.setUsername(userRecord.getUserName());
			Collection<SOItemRecord> soItems = soItemManager.findAllBySOID(soID);
			//delete all of the pick items, remove the MO links and void the SO Items
			if (soItems != null) {
				boolean hasWOtoSO = false;
				Iterator<SOItemRecord> itr = soItems.iterator();
				ArrayList<Integer> pickIDs = new ArrayList<Integer>();
				while (itr.hasNext()) {
					SOItemRecord soItem = itr.next();
					if (soItem.getTypeID() == SOItemTypeConst.DROP_SHIP.getId()) {
						deleteDropShip(soItem.getID());
					}
					ArrayList<PickItemRecord> pickItems = new ArrayList<PickItemRecord>(
							pickItemManager.findAllByOrderItemIDAndOrderTypeID(soItem.getID(),
									20));
					for (PickItemRecord pickItemRecord : pickItems) {
						// Checked per item, so earlier pick items of this SO may already be
						// deleted when this throws; this method has not committed anything yet.
						if (pickItemRecord.getStatusID() == PickItemStatusConst.FINISHED.getId()) {
							throw new FBException(
									"Cannot unissue this sales order.  The current status of an associated Pick Item is FINISHED.");
						}
						// Collected without duplicates so each pick is checked once, and only
						// after every one of its items for this SO is gone.
						if (!pickIDs.contains(Integer.valueOf(pickItemRecord.getPickID()))) {
							pickIDs.add(Integer.valueOf(pickItemRecord.getPickID()));
						}
						if (hasWOtoSO) {
							if (pickItemRecord.getTagID() > 0) {
								inventoryModule.uncommitInventory(pickItemRecord.getTagID(), pickItemRecord.getQty(),
										pickItemRecord.getUOMID(), PickItemRecord.RECORD_TYPE, pickItemRecord.getID());
								TrackingUtil.deleteAssocTrackingInfo(PickItemRecord.RECORD_TYPE, pickItemRecord.getID(),
										this);
							}
						}
						delete(pickItemRecord);
					}
					removeMOLink(soItem.getID());
					voidSOItem(soItem);
				}

				//see if any of the picks have to be deleted
				for (Integer pickID : pickIDs) {
					PickRecord pickRecord = pickManager.findByID(pickID.intValue());
					// 20 -- SO , we are just voiding this sales order.
					pickModule.deleteEmptyPick(pickRecord, 20, so.getID());
				}
			}
			save(so);
			// Delete all entered receiving items associated to this SO.
			receivingModule.removeEnteredItems(so.getID(), 20);

			// Commit comes before the post event, so listeners see the voided SO and items as
			// stored.
			commit();
			//Create an event to tell the world we have voided an SO
			getBroadcaster().fireTrigger(TRIGGER_VOID_POST, deleteEvent);
			// Returns a freshly loaded SO instead of the caller's copy.
			so = SO.loadSO(so.getID(), null, getDBManager(), this);
		} else {
			//We got denied!
			throw new Exception("Error Voiding SO (this SO is being used by another module)");
		}
		return so;
	}

	private void deleteSOItem(SOItemRecord soItem) throws Exception {

		boolean hasWOtoSO = false;
		//Create an event to tell the world we are deleting this SOItem so hold-out modules can prevent it
		EVEvent deleteItemEvent = EVEventUtil.createEvent(null, null, 0, 0);
		deleteItemEvent.add("soItemID", soItem.getID());
		if (getBroadcaster().fireTrigger(TRIGGER_DELETE_ITEM_PRE, deleteItemEvent) == 0) {
			getBroadcaster().fireTrigger(TRIGGER_DELETING_ITEM, deleteItemEvent);

			// Both lookups run before any link row is deleted, so they still see the current
			// links.
			ArrayList<SOItemToMOItemRecord> linkList = soItemToMOItemManager.findAllBySOItemID(soItem.getID());
			ArrayList<MOItemRecord> moItemList = moItemManager.findAllBySOItemID(soItem.getID());
			for (SOItemToMOItemRecord linkedRecord : linkList) {
				delete(linkedRecord);
			}
			moModule.deleteMOItems(moItemList);

			//Delete any pick_items present
			ArrayList<PickItemRecord> pickItems = new ArrayList<PickItemRecord>(
					pickItemManager.findAllByOrderItemIDAndOrderTypeID(soItem.getID(), 20));
			boolean pickFulfilled = false;
			// Any one FINISHED pick item blocks deletion of all pick items, links and the SO item
			// itself.
			for (PickItemRecord pickItem : pickItems) {
				if (pickItem.getStatusID() == PickItemStatusConst.FINISHED.getId()) {
					pickFulfilled = true;
				}
			}
			//Fulfilled pick items do not delete.
			if (!pickFulfilled) {
				for (PickItemRecord pickItem : pickItems) {
					if (hasWOtoSO) {
						if (pickItem.getTagID() > 0) {
							inventoryModule.uncommitInventory(pickItem.getTagID(), pickItem.getQty(),
									pickItem.getUOMID(), PickItemRecord.RECORD_TYPE, pickItem.getID());
							TrackingUtil.deleteAssocTrackingInfo(PickItemRecord.RECORD_TYPE, pickItem.getID(), this);
						}
					}
					delete(pickItem);
				}
				//delete the Object to Objects (kits, rmas)
				ArrayList<ObjectToObjectRecord> kitLinks = objectToObjectManager
						.findByRecord1AndType(SOItemRecord.RECORD_TYPE, soItem.getID(), 30);
				for (ObjectToObjectRecord kitLink : kitLinks) {
					delete(kitLink);
				}
				ArrayList<ObjectToObjectRecord> rmaLinks = objectToObjectManager
						.findByRecord2AndType(SOItemRecord.RECORD_TYPE, soItem.getID(), 20);
				for (ObjectToObjectRecord rmaLink : rmaLinks) {
					delete(rmaLink);
				}
				//Delete the SOItem
				soItemManager.connectRecord(soItem);
				delete(soItem);

				//Create an event to tell the world we have deleted this SOItem
				getBroadcaster().fireTrigger(TRIGGER_DELETE_ITEM_POST, deleteItemEvent);
			} else {
				throw new Exception("SO Item has a Fulfilled Pick. Cannot delete.");
			}
		} else {
			//We got denied!
			throw new Exception("Error Deleting SO Item (SO Item(s) are being used by another module)");
		}
	}

	/**
	 * Saves the item but does not commit; the caller commits.
	 */
	private void voidSOItem(SOItemRecord soItem) throws Exception {
		//Create an event to tell the world we are voiding this SOItem so hold-out modules can prevent it
		EVEvent voidItemEvent = EVEventUtil.createEvent(null, null, 0, 0);
		voidItemEvent.add("soItemID", soItem.getID());

		if (getBroadcaster().fireTrigger(TRIGGER_VOID_ITEM_PRE, voidItemEvent) == 0) {
			// Fired only after no listener vetoed, and before the status is set to VOID.
			getBroadcaster().fireTrigger(TRIGGER_VOIDING_ITEM, voidItemEvent);
			soItem.setStatusID(SOItemStatusConst.VOID.getId());
			save(soItem);
			getBroadcaster().fireTrigger(TRIGGER_VOID_ITEM_POST, voidItemEvent);
		} else {
			//We got denied!
			throw new Exception("Error Voiding SO Item (SO Item(s) are being used by another module)");
		}
	}

	/**
	 * Same status check as voidSO, then a payment check and a veto event; items, memos and the SO
	 * are deleted in one commit.
	 */
	public SO deleteSO(SO so) throws Exception {
		soManager.connectRecord(so);

		SORecord original = (SORecord) so.getOriginalRecord();
		if (original.getStatusID() != so.getStatusID()) {
			throw new Exception("The status of this SO has changed.  Please reload SO " + original.getNum() + ".");
		}
		ArrayList<POSTransactionRecord> payments = new ArrayList<POSTransactionRecord>(
				posManager.findAllBySOID(so.getID()));
		// Deletion is refused while any POS transaction references this SO; the check runs before
		// the pre-delete event is fired.
		if (payments.size() > 0) {
			throw new FBException(
					"This sales order cannot be deleted because it has an associated payment. Try deleting the payment first or void the order.");
		}

		//Create an event to tell the world we are deleting this SO so other modules can prevent it from happening
		//OR prepare for it to happen.
		EVEvent deleteEvent = EVEventUtil.createEvent(null, null, 0, 0);
		deleteEvent.add("soID", so.getID());
		if (getBroadcaster().fireTrigger(TRIGGER_DELETE_PRE, deleteEvent) == 0) {
			List<SOItem> soItems = so.getSoItems();
			//delete all of the pick items, remove the MOItems associated with the SO Items
			if (soItems != null) {
				Iterator soItemIterator = soItems.iterator();
				while (soItemIterator.hasNext()) {
					// Items come from the in-memory SO, not a fresh query, and each is connected
					// before it is deleted.
					SOItemRecord soItem = (SOItem) soItemIterator.next();
					soItemManager.connectRecord(soItem);
					deleteSOItem(soItem);
				}
			}
			//Delete all of the memos pertaining to this SO
			eveMemoModule.deleteMemos(SORecord.RECORD_TYPE, so.getID());

			delete(so);
			commit();

			//Create an event to tell the world we have deleted an SO
			getBroadcaster().fireTrigger(TRIGGER_DELETE_POST, deleteEvent);
			so = SO.loadSO(so.getID(), null, getDBManager(), this);
		} else {
			//We got denied!
			throw new Exception("Error Deleting SO (this SO is being used by another module)");
		}
		return so;
	}

	public void updateRegister(DefaultListItem agrt) throws Exception {
		RegisterRecord rr = null;
		// ID 0 creates a new register; getRegisterList puts a blank entry with ID 0 at the top, so
		// saving that entry adds a register.
		if (agrt.getID() == 0) {
			rr = registerManager.getNewRecord();
		} else {
			rr = registerManager.findByID(agrt.getID());
		}
		rr.setName(agrt.toString());
		save(rr);
		commit();
	}

	public void deleteRegister(int registerID) throws Exception {
		delete(registerManager.findByID(registerID));
		commit();
	}

	public HashMap getRegisterList() throws Exception {
		HashMap response = new HashMap();
		ArrayList list;
		//now get the registers
		String[] fields = { "ID", "name" };

		ResultSet result = getDBManager().select("Register", fields, new String[0], new Object[0], "name");
		list = RepositoryUtil.createList(result, "name");
		// Blank entry at index 0 with ID 0, placed after the name-sorted rows.
		list.add(0, new DefaultListItem(0, ""));
		response.put("repositoryData", list);
		response.put("objectID", SOURCE_REGISTER_LIST);
		// Closes the statement behind the result set once the list has been built.
		result.getStatement().close();

		return response;
	}

	RegisterManager registerManager = null;

	public Integer createQuickList(int customerID, String listName) throws Exception {
		QuickListRecord qlr = qlManager.getNewRecord();
		qlr.setCustomerID(customerID);
		qlr.setName(listName);
		save(qlr);
		commit();
		// Read only after save and commit.
		int listID = qlr.getID();
		return Integer.valueOf(listID);
	}

	public Collection<QuickListRecord> getAvailableQuickLists(int customerID) throws Exception {
		Collection<QuickListRecord> result = qlManager.findAllByCustomerID(customerID);
		// A missing result becomes an empty list, so callers never get null.
		if (result == null) {
			result = new ArrayList<QuickListRecord>();
		}
		return result;
	}

	/**
	 * Replaces the whole list: old items are deleted and the new ones added under a single commit.
	 */
	public void updateQuickList(int listID, List items) throws Exception {
		discardAllQLItems(listID);
		addQLItems(listID, items);
		commit();
	}

	public void renameQuickList(int listID, String newName) throws Exception {
		QuickListRecord qlr = qlManager.findByID(listID);
		qlr.setName(newName);
		save(qlr);
		commit();
	}

	public Collection<QuickListItemRecord> loadQuickList(int listID) throws Exception {
		Collection<QuickListItemRecord> result = qlItemManager.findAllByListID(listID);
		return result;
	}

	/**
	 * Items are removed before the list record.
	 */
	public void deleteQuickList(int listID) throws Exception {
		discardAllQLItems(listID);
		QuickListRecord qlr = qlManager.findByID(listID);
		delete(qlr);
		commit();
	}

	/**
	 * Keeps existing items and adds copies of the given ones.
	 */
	public void appendQuickList(int listID, List items) throws Exception {
		addQLItems(listID, items);
		commit();
	}

	public ArrayList<ArrayList<QuickListRowData>> loadAllQuickLists(int customerID) throws Exception {
		Collection<QuickListRecord> resultListNames = qlManager.findAllByCustomerID(customerID);
		ArrayList<ArrayList<QuickListRowData>> listOfItemLists = new ArrayList<ArrayList<QuickListRowData>>();
		for (QuickListRecord resultListName : resultListNames) {
			Collection<QuickListItemRecord> itemList = qlItemManager.findAllByListID(resultListName.getID());
			ArrayList<QuickListRowData> rowList = new ArrayList<QuickListRowData>(itemList.size());
			for (QuickListItemRecord itemRecord : itemList) {
				ProductRecord product = productManager.findByID(itemRecord.getProductID());
				QuickListRowData row = new QuickListRowData(itemRecord, product.getNum(), product.getDescription(),
						product.isActiveFlag());
				rowList.add(row);
			}
			listOfItemLists.add(rowList);
		}
		return listOfItemLists;
	}

	/**
	 * Entries are Integer record IDs. Each deletion is committed on its own, so items deleted
	 * before a failure stay deleted.
	 */
	public void deleteQuickListItems(List items) throws Exception {

		for (Object item : items) {
			Integer recordId = (Integer) item;

			delete(qlItemManager.findByID(recordId.intValue()));
			commit();
		}
	}

	private void addQLItems(int listID, List items) throws Exception {
		for (Object item : items) {
			// Entries are QuickListItemRecords. Each is copied into a new record and moved to
			// listID, whatever list it came from.
			QuickListItemRecord qlir = (QuickListItemRecord) item;
			QuickListItemRecord newqli = qlItemManager.getNewRecord();
			newqli.duplicate(qlir);
			newqli.setQlistID(listID);
			save(newqli);
		}
	}

	private void discardAllQLItems(int listID) throws Exception {
		Collection<QuickListItemRecord> result = qlItemManager.findAllByListID(listID);
		for (QuickListItemRecord aResult : result) {
			delete(aResult);
		}
	}

	/**
	 * Deletes every quick list item for the product without committing, and always returns 0.
	 * Errors are rethrown with the product or item ID attached.
	 */
	public int productDeleting(int productID) throws Exception {
		Collection<QuickListItemRecord> result;
		try {
			result = qlItemManager.findAllByProductID(productID);
		}
		catch (SQLException e) {
			throw new Exception(
					"Got an SQL exception while trying to find QuickList items for product: " + productID + " This product is being deleted. " + e.getMessage(),
					e);
		}

		for (QuickListItemRecord qlir : result) {
			try {
				delete(qlir);
			}
			catch (Exception e) {
				throw new Exception(
						"Caught exception while trying to delete Quick List item: " + qlir.getID() + " Message: " + e.getMessage(),
						e);
			}
		}
		return 0;
	}

	public Object[] getLocGrpIDs() {
		EVESession session = getSession();
		// Null if the session holds no "userLocationGroups" variable.
		Object[] locIDs = (Object[]) (Object[]) session.getVariable("userLocationGroups");
		return locIDs;
	}

	public String so2po(int soID, boolean createAnyway, int soToPOOption) throws Exception {
		SO so = SO.loadSO(soID, null, getDBManager(), this);
		so.setEveModule(this);
		String purchaseOrdersCreated = poModule.so2po(so, createAnyway, soToPOOption);

		//record the created POs on the SO if it has no vendor PO yet
		if ((so.getVendorPO() == null || so.getVendorPO().length() == 0) && purchaseOrdersCreated != null) {
			so.setVendorPO(purchaseOrdersCreated);

			SORecord soRecord = (SORecord)soManager.connect(so);
			save(soRecord);
			commit();
		}
		return purchaseOrdersCreated;
	}

	static {
		sysPropertyNames.put("Auto SO Number", "Auto SO Number");
		sysPropertyNames.put("Auto SalesPoint Number", "Auto SalesPoint Number");
		sysPropertyNames.put("Print Invoices", "Print Invoices");
		sysPropertyNames.put("so2po", "so2po");
		sysPropertyNames.put("UseCustomerDefSalesman", "UseCustomerDefSalesman");
		sysPropertyNames.put("Check BOM Items", "Check BOM Items");
		sysPropertyNames.put("Estimate Title", "Estimate Title");
		sysPropertyNames.put("SO Notice", "SO Notice");
		sysPropertyNames.put("Always Configure SOItems", "Always Configure SOItems");
		sysPropertyNames.put("Shipping Cost", "Shipping Cost");
		sysPropertyNames.put("Allow SO Item Description Edit", "Allow SO Item Description Edit");
		sysPropertyNames.put("Confirm SO Item Cost Zero", "Confirm SO Item Cost Zero");
		sysPropertyNames.put("ConfirmCreditCardPost", "ConfirmCreditCardPost");
		sysPropertyNames.put("ConfirmCreditCardValidate", "ConfirmCreditCardValidate");
		sysPropertyNames.put("PromptForShipping", "PromptForShipping");

		sysPropertyNames.put("AllowDropShip", "AllowDropShip");

		sysPropertyNames.put("PromptForTaxRate", "PromptForTaxRate");

		sysPropertyNames.put("DefaultShipping", "DefaultShipping");
		sysPropertyNames.put("Insufficient Inventory Check", "Insufficient Inventory Check");
		sysPropertyNames.put("SO Duplication Rule", "SO Duplication Rule");
	}

	/**
	 * Sent as "objectID" with the register list response.
	 */
	public static final int SOURCE_REGISTER_LIST = "registerList".hashCode();
}
