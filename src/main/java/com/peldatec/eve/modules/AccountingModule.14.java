package com.peldatec.eve.modules;
import com.peldatec.common.data.accounting.IOrder;
import com.peldatec.common.data.accounting.OneToManyWrapper;
import com.peldatec.common.data.accounting.Order;
import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.carrier.CarrierManager;
import com.peldatec.common.tables.carrier.CarrierRecord;
import com.peldatec.common.tables.itemadjust.ItemAdjustManager;
import com.peldatec.common.tables.itemadjust.ItemAdjustRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.partreorder.PartReorderManager;
import com.peldatec.common.tables.partreorder.PartReorderRecord;
import com.peldatec.common.tables.post.PostManager;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.common.tables.postransaction.POSTransactionManager;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.common.tables.vendorparts.VendorPartsManager;
import com.peldatec.common.tables.vendorparts.VendorPartsRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingExportDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingImportDriver;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.accounting.AccountFBData;
import com.dortevia.fbdata.accounting.AccountFBDataImpl;
import com.dortevia.fbdata.manufactures.BOMType;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.ASAccountTypeConst;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.MerchantServicesConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountingModule extends EVEModule implements
		AccountingConst, MerchantServicesConst {

	private Log logger = LogFactory.getLog(getClass());
	
	private static int[][] importCounters;
	private static int[][] exportCounters;

	private static IAccountingDriver accountingDriver;
	private static IAccountingImportDriver accountingImportDriver;
	private static IAccountingExportDriver accountingExportDriver;

	// Managers
	private VendorManager vendorManager = null;
	private PartManager partManager = null;
	private ProductManager productManager = null;
	private PartReorderManager partReorderManager = null;
	private VendorPartsManager vendorPartsManager = null;
	private ItemAdjustManager itemAdjustManager = null;
	private CarrierManager carrierManager = null;
	private PostManager postManager = null;
	private CostManager costManager = null;
	private POSTransactionManager posTransactionManager = null;
	private ASAccountManager asAccountManager = null;

	private boolean handleBills(Collection<IOrder> orders, StringBuilder errorMsgBuffer) {
		boolean retValue = true;
		int numDone = 0;
		for (IOrder order : orders) {
			if (!accountingDriver.createBill(order)) {
				errorMsgBuffer.append(accountingDriver.getErrorMessage());
				retValue = false;
			}
			// The record is updated even when createBill failed, so the counter tracks updated
			// records, not created bills.
			if (updateOrderRecord((Order) order)) {
				numDone++;
				exportCounters[2][0] = numDone;
			}
		}
		// Marks this export slot finished whether or not any order succeeded.
		exportCounters[2][2] = 1;

		return retValue;
	}
	
	private boolean handleSalesReceipts(Collection<IOrder> invoices,
			StringBuilder errorMessage) {

		boolean returnme = true;
		int done = 0;
		for (IOrder invoice : invoices) {
			if (!accountingExportDriver.createSalesReceipt(invoice)) {
				errorMessage.append(accountingDriver.getErrorMessage());
				returnme = false;
			}
			if (updateOrderRecord((Order) invoice)) {
				done++;
				exportCounters[6][0] = done;
			}
		}
		exportCounters[6][2] = 1;

		return returnme;

	}
	private boolean handleCreditMemos(Collection<IOrder> invoices,
			StringBuilder errorMessage) {

		boolean returnme = true;
		int done = 0;
		for (IOrder invoice : invoices) {
			if (!accountingExportDriver.createCreditMemo(invoice)) {
				errorMessage.append(accountingDriver.getErrorMessage());
				returnme = false;
			}
			if (updateOrderRecord((Order) invoice)) {
				done++;
				exportCounters[5][0] = done;
			}
		}
		exportCounters[5][2] = 1;

		return returnme;

	}
	
	private ArrayList<PostRecord> getPostings(
			ArrayList<POSTransactionRecord> payments) {
		logger.trace("Entering getPostings()");
		ArrayList<PostRecord> returnme = new ArrayList<PostRecord>();
		for (POSTransactionRecord payment : payments) {
			List<PostRecord> postings = postManager.findAllByTypeIDAndRefID(
					40, payment.getID());
			// A payment is included only when it has exactly one posting. Payments with none or
			// with duplicates are skipped.
			if (postings.size() == 1) {
				returnme.add(postings.get(0));
			}
		}
		logger.trace("Leaving getPostings");
		return returnme;
	}
	
	private ArrayList<POSTransactionRecord> getExportedPaymentsToTieToInvoices(
			ArrayList<IOrder> invoices) {
		logger.trace("Entering getExportedPaymentsToTieToInvoices()");
		ArrayList<POSTransactionRecord> paymentsReturn = new ArrayList<POSTransactionRecord>();
		for (IOrder invoice : invoices) {
			int soID = invoice.getId();
			Collection<POSTransactionRecord> payments = null;
			try {
				payments = posTransactionManager.findAllBySOID(soID);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (payments != null) {
				for (POSTransactionRecord payment : payments) {
					if (hasBeenExported(payment)) {
						paymentsReturn.add(payment);
					}
				}
			}
		}
		logger.trace("Leaving getExportedPaymentsToTieToInvoices");
		return paymentsReturn;
	}
	
	private boolean hasBeenExported(POSTransactionRecord payment) {
		logger.trace("Entering hasBeenExported()");
		boolean returnme = false;
		List<PostRecord> posting = postManager.findAllByTypeIDAndRefID(
				40, payment.getID());
		if (posting.size() > 1) {
			logger
					.debug("Why are we getting a payment into the PostTable twice?");
		}
		// Only the last posting decides the result. With no postings the payment counts as not
		// exported.
		for (PostRecord myPost : posting) {
			returnme = (myPost.getDatePosted() != null) ? true : false;
		}
		logger.trace("Leaving hasBeenExported");
		return returnme;
	}
	
	private void setAllExportingDone() {
		for (int i = 0; i < exportCounters.length; i++) {
			exportCounters[i][2] = 1;
		}
	}
	public boolean exportAll() {
		EVEvent response = exportAll(null);
		// Success means the response carries no "FAIL" entry.
		return response.get("FAIL") == null;
	}

	public ASAccountRecord getASAccount(String asAccountName, Integer asAccountID)
			throws SQLException {

		ASAccountRecord desiredASAccount = null;
		// The name takes precedence over the ID. If both are null, the result is null.
		if (asAccountName != null) {
			desiredASAccount = asAccountManager.findByName(asAccountName);
		} else if (asAccountID != null) {
			desiredASAccount = asAccountManager.findByID(asAccountID);
		}
		return desiredASAccount;
	}

	private static HashMap<Integer, AccountFBData> listAccountData;

	public ArrayList<AccountFBData>	getASAccountList() {
		// The shared map is rebuilt on every call and holds only active accounts, keyed by ID.
		listAccountData = new HashMap<Integer, AccountFBData>();
		logger.trace("Entering getASAccountList()");
		ArrayList<ASAccountRecord> accounts = asAccountManager.getAll();
		ArrayList<AccountFBData> ret = new ArrayList<AccountFBData>();
		for (ASAccountRecord asAccountRecord : accounts) {
			if (!asAccountRecord.isActiveFlag()){
				continue;
			}
			AccountFBData fbDataFromASAccountRecord = getAccountFBDataFromASAccountRecord(asAccountRecord);
			ret.add(fbDataFromASAccountRecord);
			
			listAccountData.put(fbDataFromASAccountRecord.getId(), fbDataFromASAccountRecord);
		}
		// Sorted by AccountFBData's natural ordering.
		Collections.sort(ret);
		logger.trace("Leaving getASAccountList");
		return ret;
	}
	
	
	public static AccountFBData getAccountFBDataFromASAccountRecord(ASAccountRecord asAccountRecord) {
		
		return new AccountFBDataImpl(asAccountRecord.getName(), asAccountRecord
				.getID(), ASAccountTypeConst.getConstant(asAccountRecord
				.getTypeID()), asAccountRecord.isActiveFlag(), asAccountRecord.getAccountNumber());
	}
	
	
	public boolean saveItems(
			Collection<OneToManyWrapper> items,
			int locationID, 
			HashMap<Integer, ArrayList<BOMItem>> assemblies,
			InventoryModule inventoryModule, 
			boolean importQuantity
			) throws SapiException {
		logger.trace("Entering saveItems()");
		ObjectManager objectManager = SapiFactory.createSapiCreator(this).createObjectManager();
		PartRecord partRecord = null;
		// The total is increased once per batch and the done count once per saved part. The same
		// slot is also used by importDiscountItems.
		importCounters[5][1] += items.size();
		for (OneToManyWrapper item : items) {
			try {
				partRecord = (PartRecord) item.getObject();
				ProductRecord product = null;
				PartReorderRecord reorderRec = null;
				VendorPartsRecord vendorPartRecord = null;
				String vendorName = null;
				
				ArrayList<BOMItem> bomItems = null;
				ArrayList<CustomField> customFields = null;
				
				// Associations are told apart by runtime type. A list's kind is judged by its
				// first element, so an empty list is ignored.
				for (Object ob : item.getAssociations()) {
					if (ob instanceof ProductRecord)
						product = (ProductRecord) ob;
					else if (ob instanceof PartReorderRecord)
						reorderRec = (PartReorderRecord) ob;
					else if (ob instanceof VendorPartsRecord)
						vendorPartRecord = (VendorPartsRecord) ob;
					else if (ob instanceof ArrayList){
						ArrayList temp1 = (ArrayList)ob;
						if (temp1.size() > 0){
							if(temp1.get(0) instanceof BOMItem) bomItems = (ArrayList<BOMItem>) ob;
							else if (temp1.get(0) instanceof CustomField) customFields = (ArrayList<CustomField>) ob;
						}
					}
					else if (ob instanceof String && ob.toString().startsWith("VP|")) {
						//Extract the vendor name 
						vendorName = ob.toString();
					}
				}
				// The quantity on hand arrives in the cycle count tolerance field
				Quantity quantityOnHand = partRecord.getCycleCountTol();
				partRecord.setCycleCountTol(new Quantity(0L));
				// The part is connected and saved first, because the product, reorder and
				// vendor-part records below take their part ID from it.
				partRecord = (PartRecord) partManager.connect(partRecord);
				save(partRecord);
				
				if (product != null) {
					product.setPartID(partRecord.getID());
					product = (ProductRecord) productManager.connect(product);
					save(product);
				}
				
				if (reorderRec != null) {
					reorderRec.setPartID(partRecord.getID());
					reorderRec = (PartReorderRecord) partReorderManager.connect(reorderRec);
					save(reorderRec);
				}
				
				if (vendorPartRecord != null && vendorName != null) {
					//Remove the 'VP|' prefix from the incoming vendorName
					String vendorNameReal = vendorName.substring(3);
					VendorRecord vendorRecord = vendorManager.findByName(vendorNameReal);
					if(vendorRecord != null) {
						//Record vendor and part relationship
						vendorPartRecord.setPartID(partRecord.getID());
						vendorPartRecord.setVendorID(vendorRecord.getID());
						vendorPartRecord.setUOMID(partRecord.getUomID());
						vendorPartRecord = (VendorPartsRecord) vendorPartsManager.connect(vendorPartRecord);
						save(vendorPartRecord);
					}
				}
				
				
				
				// Component lists are held back until every batch is saved, so components imported
				// in later batches can still be found by number.
				if (bomItems != null && assemblies != null) {
					// We'll need to save this until all parts are imported.
					assemblies.put(partRecord.getID(), bomItems);
				}
				
				// Imports custom field data for the part.
				if (customFields != null) {
					importCustomFields(customFields, PartRecord.RECORD_TYPE, partRecord.getID());
				}
				
				// A quantity is only stocked when importing quantities and it is above zero. With
				// quantities on, a negative quantity matches neither this branch nor the next, so
				// it adds no tag and no average cost.
				if (importQuantity == true && quantityOnHand.greaterThan(0)){
					Tag tag = FBObjectFactory.createTag();
					tag.setPartID(partRecord.getID());
					tag.setLocation(objectManager.getLocation(locationID));
					try {
						ArrayList<SerialBox> serialList = null;
						Quantity qty = quantityOnHand;
						int cvtFromUOM = 1;
						int cvtToUOM = 1;
						String note = null;
						Date actionDate = new Date();
						// The total cost is the standard cost times the quantity on hand, e.g.
						// 2.50 × 4 = 10.00.
						Money totalCost = partRecord.getStdCost().multiply(quantityOnHand);
						inventoryModule.addInventoryTag(tag, qty, totalCost , serialList, cvtFromUOM, cvtToUOM, note, actionDate, -1, -1);
					} catch (Exception e){
						logger.warn("Trying to update Quantity on Hand failed for the following part: " + partRecord.getNum());
					}
				}
				else if (importQuantity == false || quantityOnHand.equals(Quantity.quantityZero)) {
					Money avgCost = partRecord.getStdCost();
					if (avgCost != null && !avgCost.equals(Money.moneyZero))
						costManager.addEmptyAverageCost(partRecord.getID(), avgCost);
				}
				
				importCounters[5][0]++;
			} catch (SQLException e) {
				if (partRecord != null){
					logger.warn("There was a problem trying to save the following part: " +  partRecord.getNum());
				}
			}
		}

		logger.trace("Leaving saveItems");
		// Always true. Failures show up only in the logs and in the counters.
		return true;
	}
	public void importShipMethods() {
		logger.trace("Entering importShipMethods()");
		try {
			accountingImportDriver.initGetItems();
			while (accountingImportDriver.hasMoreItems()){
				Collection<CarrierRecord> items = accountingImportDriver.getShipMethods();
				// A missing batch throws so the catch rolls back this batch. Batches already
				// committed stay saved.
				if (items == null){
					throw new SapiException(6006);
				}
				importCounters[0][1] += items.size();
				for (CarrierRecord carrierRecord : items){
					// Records are connected before the checks, and ones without a name or with a
					// name already in use are skipped.
					carrierRecord = (CarrierRecord) carrierManager.connect(carrierRecord);
					if (carrierRecord.getName() == null){
						continue;
					}
					
					if (!carrierManager.isNameUnique(0, carrierRecord.getName())){
						continue;
					}
					save(carrierRecord);
					importCounters[0][0]++;
				}
	
				commit();
			}
		} catch (Exception e){
			rollback();
		}
		logger.trace("Leaving importShipMethods");
	}
	
	public void importInventoryGroups(){
		logger.trace("Entering importInventoryGroups()");
		try {
			accountingImportDriver.initGetItems();
			while (accountingImportDriver.hasMoreIter()){
				Collection items = accountingImportDriver.getInventoryGroups();
				if (items == null){
					throw new SapiException(6006);
				}
				saveItemGroups(items);
				commit();
			}
		} catch (Exception e){
			rollback();
		}
		logger.trace("Leaving importInventoryGroups");
	}
	
	public void importInventoryAssemblies(int locationID, InventoryModule inventoryModule, boolean importInventoryQuantities) {
		logger.trace("Entering importInventoryAssemblies()");
		try {
			BOMModule bomModule = (BOMModule) getInstance(BOMModule.class);
		
			accountingImportDriver.initGetItems();
			// Stores the BOM items until all assemblies have been saved. This then allows us to connect
			// BOMItems to the correct Parts.
			HashMap<Integer, ArrayList<BOMItem>> assemblies = new HashMap<Integer, ArrayList<BOMItem>>();
			
			while (accountingImportDriver.hasMoreIter()){
				
				Collection<OneToManyWrapper> items = accountingImportDriver.getInventoryAssemblies();
				if (items == null){
					 throw new SapiException(6006);
				}

				// This is assigned rather than added, so after several batches it holds the last
				// batch's size.
				importCounters[6][1] = items.size();
				saveItems(items, locationID, assemblies, inventoryModule, importInventoryQuantities);
				commit();
			}
			
			// Regenerate the assemblies
			for (Integer partID : assemblies.keySet()) {
				PartRecord fgPart = partManager.findByID(partID);
				ArrayList<BOMItem> bomItemsRGs = assemblies.get(partID);
				ArrayList<BOMItem> bomItems = new ArrayList<BOMItem>();
				BOMItem bomItemFG = FBObjectFactory.createBOMItem();
				bomItemFG.setPart(FBObjectFactory.createPart());
				bomItemFG.getPart().setUOM(FBObjectFactory.createUOM());
				bomItemFG.getPart().getUOM().setUOMID(fgPart.getUomID());
				bomItemFG.getPart().setID(partID);
				bomItemFG.setDescription(BOMModule.getBOMItemDefaultDescription(fgPart.getNum(), fgPart.getDescription(), BOMItemTypeConst.FINISHED_GOOD));
				bomItemFG.setQty(Quantity.quantityOne);
				// The finished good sorts after all imported components, e.g. 3 components give
				// sort ID 4.
				bomItemFG.setSortIDConfig(bomItemsRGs.size()+1);
				bomItemFG.setSortIDInstruct(bomItemsRGs.size()+1);
				bomItemFG.setType(BOMItemTypeConst.FINISHED_GOOD);
				bomItemFG.setUOM(FBObjectFactory.createUOM());
				bomItemFG.getUOM().setUOMID(-174);
				bomItems.add(bomItemFG);
				
				for (BOMItem bomItem : bomItemsRGs) {
					try {
						PartRecord subPart = partManager.findByNum(bomItem.getDescription());
						if (subPart != null) {
							bomItem.getPart().setID(subPart.getID());
							bomItem.getPart().getUOM().setUOMID(subPart.getUomID());
							bomItem.setDescription(BOMModule.getBOMItemDefaultDescription(subPart.getNum(), subPart.getDescription(), BOMItemTypeConst.RAW_GOOD));
							bomItems.add(bomItem);
						}
					} catch (SQLException e) { e.printStackTrace(); }
				}
				
				// Create and save a BOM for this Part.
				BOM bom = BOMModule.createNewBOM();
				bom.setNum(fgPart.getNum());
				
				String bomDescription = fgPart.getDescription();
				if (bomDescription != null) {
					bom.setDescription(bomDescription);
				} else bom.setDescription(BOMModule.getBOMItemDefaultDescription(fgPart.getNum(), bomDescription, BOMItemTypeConst.FINISHED_GOOD));
				bom.setNote("Imported from QuickBooks");
				bom.setItems(bomItems);
				bom.setTypeID(0);
				// The type defaults to 0 and is replaced by the first listed BOM type when one
				// exists.
				ArrayList<BOMType> types = bomModule.getListBOMTypes();
				if(types != null && !types.isEmpty()) {
					bom.setTypeID(types.get(0).getId());
				}
				bomModule.saveBOM(bom);
				importCounters[6][0]++;
				// The commit happens after each BOM, so an exception rolls back only the current
				// BOM and stops the rest.
				commit();
			}
		
		} catch (Exception e){
			e.printStackTrace();
			rollback();
			e.printStackTrace();
		}
		logger.trace("Leaving importInventoryAssemblies");
	}

	public void importDiscountItems(){
		logger.trace("Entering importDiscountItems()");
		try {
			accountingImportDriver.initGetItems();
			while (accountingImportDriver.hasMoreIter()){
				
				Collection<ItemAdjustRecord> items = accountingImportDriver.getDiscountItems();
				if (items == null){
					throw new SapiException(6006);
				}
				
				importCounters[5][1] += items.size();
				
				for (ItemAdjustRecord itemAdjustRecord : items){
					itemAdjustRecord = (ItemAdjustRecord) itemAdjustManager.connect(itemAdjustRecord);
					// Uniqueness is tested after connecting, and duplicates are skipped without
					// counting.
					if (!itemAdjustManager.isUnique(itemAdjustRecord)){
						continue;
					}
					save(itemAdjustRecord);
					importCounters[5][0]++;
				}
				commit();
			}
		} catch (Exception e){
			rollback();
		}
		logger.trace("Leaving importDiscountItems");
	}
	public void importOtherChargeItems(InventoryModule inventoryModule){
		logger.trace("Entering importOtherChargeItems()");
		try {
			accountingImportDriver.initGetItems();
			while (accountingImportDriver.hasMoreIter()){
				Collection<OneToManyWrapper> items = accountingImportDriver.getOtherChargeItems();
				if (items == null){
					throw new SapiException(6006);
				}
				// No location, no assembly map and no quantity import, so these items never get
				// tags. Only a non-zero standard cost is kept as average cost.
				saveItems(items, 0, null, inventoryModule, false);
				commit();
			}
		} catch (Exception e){
			rollback();
		}
		logger.trace("Leaving importOtherChargeItems");
	}
	
	public void importServiceItems(int locationID, InventoryModule inventoryModule){
		logger.trace("Entering importServiceItems()");
		try {
			accountingImportDriver.initGetItems();
			while(accountingImportDriver.hasMoreIter()){
				
				Collection<OneToManyWrapper> items = accountingImportDriver.getServiceItems();
				if (items == null){
					throw new SapiException(6006);
				}
				saveItems(items, locationID, null, inventoryModule, false);
				commit();
			}
		} catch (Exception e){
			rollback();
		}
		logger.trace("Leaving importServiceItems");
	}
	public void importNonInventoryItems(InventoryModule inventoryModule){
		logger.trace("Entering importNonInventoryItems()");
		try {
			accountingImportDriver.initGetItems();
			while(accountingImportDriver.hasMoreIter()){
				
				Collection<OneToManyWrapper> items = accountingImportDriver.getNonInventory();
				if (items == null){
					throw new SapiException(6006);
				}
				
				saveItems(items, 0, null, inventoryModule, false);
				
				commit();
			}
		
		} catch (Exception e){
			rollback();
		}
		logger.trace("Leaving importNonInventoryItems");
	}

	public boolean importInventoryItems(int locationID, InventoryModule inventoryModule, boolean importInventoryQuantities){
		logger.trace("Entering importInventoryItems()");
		try {
			accountingImportDriver.initGetItems();

			while(accountingImportDriver.hasMoreIter()){
				ArrayList<OneToManyWrapper> items = accountingImportDriver.getInventory(importInventoryQuantities);
				
				// A missing batch returns false without a rollback. Exceptions roll back and still
				// return true.
				if (items == null) {
					logger.trace("Leaving importInventoryItems");
					return false;
				}
				
				// Quantities are stocked at the given location only when the flag is set.
				saveItems(items, locationID, null, inventoryModule, importInventoryQuantities);
				commit();
			}
		} catch (Exception e){
			rollback();
		}
		logger.trace("Leaving importInventoryItems");
		return true;
	}
}
