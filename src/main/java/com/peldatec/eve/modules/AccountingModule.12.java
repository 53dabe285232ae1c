package com.peldatec.eve.modules;
import com.peldatec.common.data.accounting.IEntity;
import com.peldatec.common.data.accounting.IOrder;
import com.peldatec.common.data.accounting.Order;
import com.peldatec.common.data.accounting.OrderItem;
import com.peldatec.common.data.util.CachedLookup;
import com.peldatec.common.data.util.Lookup;
import com.peldatec.common.tables.address.AddressManager;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.postpo.PostPOManager;
import com.peldatec.common.tables.postpo.PostPORecord;
import com.peldatec.common.tables.postpoitem.PostPOItemManager;
import com.peldatec.common.tables.postpoitem.PostPOItemRecord;
import com.peldatec.common.tables.receipt.ReceiptRecord;
import com.peldatec.common.tables.receiptitem.ReceiptItemRecord;
import com.peldatec.common.tables.shipitem.ShipItemRecord;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingExportDriver;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fblogic.accounts.LogicAddress;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.AcctTransConst;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.MerchantServicesConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountingModule extends EVEModule implements AccountingConst, MerchantServicesConst {

	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * This buffer is static, so every instance appends to the same one.
	 */
	private static StringBuilder errorMessage = new StringBuilder();

	private CachedLookup cachedLookup;
	private static boolean mapParts;
	private static int[][] exportCounters;
	private static IAccountingDriver accountingDriver;
	private static IAccountingExportDriver accountingExportDriver;

	private CustomerManager customerManager = null;
	private AddressManager addressManager = null;
	private POItemManager poItemManager = null;
	private PostPOManager postPOManager = null;
	private PostPOItemManager postPOItemManager = null;
	private Lookup lookup = null;

	public boolean DA_INVENTORY = true;
	/**
	 * This copies DA_INVENTORY's value when the object is created. Changing DA_INVENTORY later
	 * does not change it.
	 */
	public boolean DA_EXPENSE = DA_INVENTORY;
	public boolean DA_COGS = false;

	/**
	 * This does the Bill/Vendor Credit for not Export Inventory eventlets
	 */
	public boolean getBillsOrVendorCredits(ArrayList<IOrder> bills, ArrayList<IOrder> vendorCredits) {
		logger.trace("Entering getBillsOrVendorCredits()");
		boolean retValue = true; // Assume all Bill/Credit should be exported.
		Order order;

		// Only PostPOs with status 30 are read here. Each becomes a bill or a vendor credit
		// depending on the sign of its total.
		List<PostPORecord> postPORecords = postPOManager.findAllByStatusID(30);
		for (PostPORecord postPORecord : postPORecords) {
			order = postPOToOrder(postPORecord);

			// this manages Bills $0 with credits and positives. If there are more credit return lines, it should be a Credit.
			boolean isForCredit = false;
			// A zero total can't be classed by sign, so the line mix decides. With more
			// credit-return lines than normal lines the order becomes a credit, and a tie stays a
			// bill.
			if (order.getTotal().isZero()) {
				isForCredit = this.thereAreMoreCreditReturns(order);
			}

			if (order.getTotal().isNegative() || isForCredit) {
				order.setTransactionID(AcctTransConst.ACCT_TRAN_VENDOR_CREDIT.getId());
				vendorCredits.add(order);
			} else {
				order.setTransactionID(AcctTransConst.ACCT_TRAN_BILL.getId());
				bills.add(order);
			}
		}
		logger.trace("Leaving getBillsOrVendorCredits");
		return retValue;
	}

	// verify if the transaction has more credit return lines than regular.
	private boolean thereAreMoreCreditReturns(Order order) {
		logger.trace("Entering thereAreMoreCreditReturns()");
		int numOfReturns = 0;
		int numOfNormals = 0;
		OrderItem orderItem;
		Iterator iter = order.getItemIterator();
		while (iter.hasNext()) {
			orderItem = (OrderItem) iter.next();

			// Type 4 is what postPOToOrder sets on credit return and misc credit lines. Types 7
			// and 0 count as normal. Type 6 (unbilled shipping) and all other types count toward
			// neither side.
			if (orderItem.getOrderItemType() == 4) {
				numOfReturns++;
			} else if (orderItem.getOrderItemType() == 7
					|| orderItem.getOrderItemType() == 0) {
				numOfNormals++;
			}
		}

		logger.trace("Leaving thereAreMoreCreditReturns");
		return (numOfReturns > numOfNormals);
	}

	/**
	 * Converts a PostPO into an order.
	 */
	private Order postPOToOrder(PostPORecord postPORecord) {
		logger.trace("Entering postPOToOrder()");
		RepositoryAccounts repo = this.threadContext.getBean(RepositoryAccounts.class);
		PartRecord partRecord;
		ASAccountRecord asAccountRecord;
		PORecord poRecord;
		POItemRecord poItemRecord = null;
		UOMModule uomModule = (UOMModule) EVEModule.getInstance(UOMModule.class);
		CostingMethodConst costingMethodID = CostManager.getCostingMethod();
		StringBuilder desc;
		Order order;
		ReceiptItemRecord receiptItemRecord = null;

		try {
			List<PostPOItemRecord> postPOItemRecords = this.postPOItemManager.findAllByPostPOID(postPORecord.getID());
			// Asserts run only when enabled. Without them, an empty list yields an order with no
			// items.
			assert postPOItemRecords.size() > 0 : "postPOToOrder: There should have been some PostPOItems";
			poRecord = this.cachedLookup.getPO(postPORecord.getPOID());
			order = poToOrder(poRecord);
			order.setBaseRecord(postPORecord);

			Date date = postPORecord.getPostDate();
			order.setDate(date);
			order.setDatePosted(date);

			Collection<POItemRecord> poItems = this.poItemManager.findAllByPOID(postPORecord.getPOID());

			for (PostPOItemRecord postPOItemRecord : postPOItemRecords) {
				OrderItem orderItem = new OrderItem();
				order.add(orderItem);
				orderItem.setBaseRecord(postPOItemRecord);

				/* Determine if this is an Misc PO Item Add */
				if (postPOItemRecord.getPOItemID() == 0) {
					// Create the equivalent PO Item
					poItemRecord = new POItemRecord();
					receiptItemRecord = this.cachedLookup.getReceiptItem(postPOItemRecord.getRecordID());
					partRecord = this.cachedLookup.getPart(receiptItemRecord.getPartID());
					poItemRecord.setPartID(partRecord.getID());
					poItemRecord.setPartNum(partRecord.getNum());
					poItemRecord.setUOMID(partRecord.getUomID());
					poItemRecord.setDescription(partRecord.getDescription());
					poItemRecord.setQbClassID(1);
					poItemRecord.setTypeID(POItemTypeConst.PURCHASE.getId());
					VendorRecord vendorRecord = this.cachedLookup.getVendor(poRecord.getVendorID());
					order.setVendorAddressRecord(this.addressManager.getDefaultForAccountID(vendorRecord.getAccountID()));
					order.setVendorRecord(vendorRecord);
				} else {
					poItemRecord = findPOItemByID(postPOItemRecord.getPOItemID(), poItems);
					// With assertions off, a null here fails at the first use below, and the
					// general catch returns a null order.
					assert poItemRecord != null : "Trying to get a poItemRecord that is not setup properly.";
				}

				Quantity qty = postPOItemRecord.getQty();// if there is a postPoItem this is the final quantity

				Money totalCost = postPOItemRecord.getPostedTotalCost();// if there is a postPoItem this is
																		// the final cost
																		// (Actual Cost)

				orderItem.setQuantity(qty);
				// Unit cost is derived from the posted totals, e.g. 25.00 over qty 4 gives 6.25.
				Money unitCost = totalCost.divide(qty.doubleValue());
				orderItem.setUnitAmount(unitCost);
				orderItem.setTotalPrice(totalCost);

				orderItem.setName(poItemRecord.getPartNum());

				/* deal with landed costs and Credit Returns */
				if (poItemRecord.getTypeID() == POItemTypeConst.CREDIT_RETURN.getId() || // Credit Return
						poItemRecord.getTypeID() == POItemTypeConst.MISC_CREDIT.getId()) { // Misc Credit

					orderItem.setLandedTotalCost(totalCost); // Record the PostPO Total cost as the LandedCost
				} else { // Regular Item
					// The item was already added to the order above. Skipping leaves it there with
					// quantity and costs but no description, accounts or customer.
					receiptItemRecord = this.cachedLookup.getReceiptItem(postPOItemRecord.getRecordID());
					if (receiptItemRecord == null) {
						appendErrorMessage("Could not find Receipt Item : " + postPOItemRecord.getRecordID()
								+ " for PO ID : " + postPORecord.getPOID());
						continue; // Skip this item
					}
					// Record the LandedCost in the Item Receipt Record as the LandedCost
					orderItem.setLandedTotalCost(receiptItemRecord.getLandedTotalCost());
				}

				// A line with no part gets the default inventory account and MISC part type, and
				// its UOM name is always added to the description.
				if (poItemRecord.getPartID() == 0) {
					if (mapParts) {
						desc = new StringBuilder(poItemRecord.getPartNum());
						desc.append(" - ").append(poItemRecord.getDescription());
					} else {
						desc = new StringBuilder(poItemRecord.getDescription());
					}
					desc.append("  (UOM = ").append(uomModule.getUOMName(poItemRecord.getUOMID())).append(")");
					asAccountRecord = getDefaultAccount(null, DA_INVENTORY, "Part");
					orderItem.setInventoryAssetAccount(asAccountRecord);
					orderItem.setPartType(PartTypeConst.MISC);
				} else {
					partRecord = this.cachedLookup.getPart(poItemRecord.getPartID());
					if (mapParts) {
						desc = new StringBuilder(partRecord.getNum());
						desc.append(" - ").append(poItemRecord.getDescription());
					} else {
						desc = new StringBuilder(poItemRecord.getDescription());
					}

					int poUomID = poItemRecord.getUOMID();
					int partUomID = partRecord.getUomID();
					// The UOM is named in the description only when the PO unit differs from the
					// part's own unit.
					if (poUomID != partUomID) {
						desc.append("  (UOM = ").append(uomModule.getUOMName(poUomID)).append(")");
					}
					orderItem.setPartType(PartTypeConst.getConstant(partRecord.getTypeID()));

					if (partRecord.getTypeID() == PartTypeConst.INVENTORY.getId()) {
						// Drop-ship inventory never enters stock, so it is posted to the COGS
						// default instead of the inventory asset.
						if (poRecord.getTypeID() == POTypeConst.DROP_SHIP.getId()) {
							asAccountRecord = getDefaultAccount(partRecord, DA_COGS, "Part");
						} else {
							asAccountRecord = getDefaultAccount(partRecord, DA_INVENTORY, "Part");
						}
						orderItem.setInventoryAssetAccount(asAccountRecord);
					} else {
						asAccountRecord = getDefaultAccount(partRecord, DA_EXPENSE, "Part");
						orderItem.setExpenseAccount(asAccountRecord);
						// The expense type account should have a Shipping Accrual Account
						if (partRecord.getTypeID() == PartTypeConst.SHIPPING.getId()) {
							// Uses the partrecord to get the Shipping Accrual account, not the default
							asAccountRecord = getAccountRecord(partRecord.getAdjustmentAccountID(),
									"Acct ID ShippingAccrual", "Non-inventory Item");
							orderItem.setShippingAccrualAccount(asAccountRecord);
							/*
							 * shipping not billed to the vendor is recorded as a variance to the shipping accrual
							 * account.
							 */
							if (null != receiptItemRecord && !receiptItemRecord.isBillVendorFlag()) {
								// Type 6 marks shipping the vendor does not bill. Its billed total
								// is carried as variance on the shipping accrual account.
								orderItem.setOrderItemType(6);
								orderItem.setTotalVariance(receiptItemRecord.getBilledTotalCost(), asAccountRecord);
							}
						}
					}
					if (poItemRecord.getTypeID() == POItemTypeConst.CREDIT_RETURN.getId() // Credit Return
							|| poItemRecord.getTypeID() == POItemTypeConst.MISC_CREDIT.getId()) { // Misc Credit
						// This overrides the type 6 set above, so a credit-returned shipping line
						// counts as a return.
						orderItem.setOrderItemType(4);
					}
					// Standard-cost variance applies only to stocked inventory parts on
					// non-drop-ship POs.
					if (costingMethodID == CostingMethodConst.CM_STANDARD
							&& partRecord.getTypeID() == PartTypeConst.INVENTORY.getId()
							&& poRecord.getTypeID() != POTypeConst.DROP_SHIP.getId()) {
						// Calculate the unit cost. Note this is not the standard cost
						Money uCost = orderItem.getLandedTotalCost().divide(qty.doubleValue());

						if (orderItem.getOrderItemType() == 4) {
							uCost = uCost.negate();
						}
						// First we need to convert the price to the part unit of measure if it was different.
						if (poUomID != partUomID) {
							// The standard cost is per part unit, so the PO-unit cost is converted
							// before comparing.
							uCost = UOMModule.convertMoney(uCost, poUomID, partUomID);
						}
						// Taking the absolute value lets a credit line compare against the
						// positive standard cost.
						uCost = uCost.abs(); // this keeps the sign of the transaction line independent on QB

						asAccountRecord = getAccountRecord(partRecord.getVarianceAccountID(), "Acct ID Cost Variance",
								"Part");

						// Variance is everywhere except for Out-Sourced PO's
						if (poItemRecord.getTypeID() != POItemTypeConst.OUT_SOURCED.getId()) {
							// Skip if the costs are the same.
							if (!uCost.equals(postPOItemRecord.getStdCost())) {
								// Variance Amount = (stdCost * PO qty in part units) - LandedTotalCost
								Quantity q = qty;
								if (poUomID != partUomID) {
									// The quantity is also put in part units. For example, 2 PO
									// units of 12 become 24, and at a standard cost of 2.00 that
									// gives 48.00.
									q = UOMModule.convertQty(q, poUomID, partUomID);
								}
								Money totalStandardCost = postPOItemRecord.getStdCost().multiply(q.doubleValue());
								Money variance;
								// For example, a landed total of 50.00 against a standard total of
								// 48.00 gives a variance of -2.00. Credit lines add the landed
								// cost instead of subtracting it.
								if (orderItem.getOrderItemType() == 4) {
									variance = totalStandardCost.add(orderItem.getLandedTotalCost());
								} else {
									variance = totalStandardCost.subtract(orderItem.getLandedTotalCost());
								}
								orderItem.setTotalVariance(variance, asAccountRecord);
							}
						} else { // Out-Sourced PO
							// Out-sourced lines post the full negated cost as variance, and no
							// comparison is made.
							orderItem.setTotalVariance(uCost.negate().multiply(orderItem.getQuantity()), asAccountRecord);
						}

					} else if (poItemRecord.getTypeID() == POItemTypeConst.CREDIT_RETURN.getId()
							&& partRecord.getTypeID() == PartTypeConst.INVENTORY.getId()) { // If the unitcost is getting
																							// modified lets record some
																							// variance.

						Money curTotalCostForQty;
						// A positive RecordID is read as a ship item, whose current cost is used.
						// Otherwise the posted total is used.
						if (postPOItemRecord.getRecordID() > 0) {
							ShipItemRecord shipItemRecord = this.cachedLookup.getShipItem(postPOItemRecord
									.getRecordID());
							// Get the current total cost from the ship item
							curTotalCostForQty = shipItemRecord.getTotalCost();
						} else {
							// We don't have a Ship item, use the posted total cost.
							curTotalCostForQty = totalCost;
						}
						// Get the unit cost from the POItem + the qty that is returned to correctly adjust the COGS.
						Money totalCostReturned = poItemRecord.getUnitCost().multiply(postPOItemRecord.getQty());
						// For example, 3 returned at a PO unit cost of 4.00 gives 12.00. A ship
						// cost of 10.50 then posts -1.50 to the part's COGS account.
						totalCostReturned = totalCostReturned.abs(); // this keeps the sign of the transaction line
																		// independent on QB
						if (!totalCostReturned.equals(curTotalCostForQty)) {
							// Only adjust the cogs if the cost is different.
							Money variance = curTotalCostForQty.subtract(totalCostReturned);
							asAccountRecord = getAccountRecord(partRecord.getCogsAccountID(), "Acct ID cogsAccount",
									"Part return");
							orderItem.setTotalVariance(variance, asAccountRecord);
							orderItem.setCogsAccount(asAccountRecord);
						}
					}
				}

				// The property is read for every line. Any value other than "true", ignoring case,
				// leaves notes out.
				boolean addPONotes = System.getProperty("Export Order Item Note") == null ? false : (new Boolean(System
						.getProperty("Export Order Item Note"))).booleanValue();
				// Add the notes to the memo line only if configured to do so.
				if (addPONotes && (poItemRecord.getNote() != null) && (!poItemRecord.getNote().isEmpty())) {
					desc.append(" - Note: ").append(poItemRecord.getNote());
				}

				// The receipt item may not have been read yet on this line. It is needed to find
				// the line's customer.
				if (receiptItemRecord == null) {
					receiptItemRecord = this.cachedLookup.getReceiptItem(postPOItemRecord.getRecordID());
				}

				// Only a positive customer ID attaches a customer entity. Otherwise the line
				// carries none.
				if (receiptItemRecord != null && receiptItemRecord.getCustomerID() > 0) {
					CustomerRecord customer = this.customerManager.findByID(receiptItemRecord.getCustomerID());
					Address address = LogicAddress.getDefault(repo.getAddressesByAccountID(customer.getAccountID()));

					IEntity cust = accountingDriver.getEntity(customer, address);
					orderItem.setCustomer(cust);

				} else {
					orderItem.setCustomer(null);
				}
				orderItem.setDescription(desc.toString());

				orderItem.setQbClass(this.lookup.getFullQBClassName(poItemRecord.getQbClassID()));
			}
		} catch (SQLException e) {
			String errorMessage = "Was not able to find an expected Record.";
			logger.fatal(errorMessage);
			appendErrorMessage(errorMessage);
			order = null;

		} catch (Exception e) {
			logger.fatal(e.getMessage());
			appendErrorMessage(e.getMessage());
			order = null;
		}
		logger.trace("Leaving postPOToOrder");
		return order;
	}

	/**
	 * Export the item receipts of all PostPOs with status 10
	 */
	public boolean exportItemReceipts() {

		logger.trace("Entering exportItemReceipts()");
		boolean connectFlag = false;
		List<PostPORecord> postPORecords = this.postPOManager
				.findAllByStatusID(10);
		// With nothing pending, no connection is opened and the export counts as a success.
		if (postPORecords.size() == 0) {
			logger.trace("Leaving exportItemReceipts");
			return true;
		}

		StringBuilder errMsg = new StringBuilder();
		Order order;
		Date date = new Date();

		try {
			if (!connect()) {
				logger.trace("Leaving exportItemReceipts");
				return false;
			}
			connectFlag = true;
			for (PostPORecord postPORecord : postPORecords) {
				order = postPOToOrder(postPORecord);
				// Index 11 counts item receipts: slot 1 holds attempts and slot 0 holds successes.
				exportCounters[11][1]++;

				try {
					ArrayList<IOrder> myOrders = new ArrayList<IOrder>();
					myOrders.add(order);
					if (!accountingDriver.createItemReceipts(myOrders)) {
						errMsg.append(accountingDriver.getErrorMessage());
					} else {
						// Save item receipt info
						// If the extTxnID exists make a copy and connect it.
						if (postPORecord.getExtTxnID() != null && postPORecord.getExtTxnID().length() > 0) {
							postPORecord = (PostPORecord) postPORecord.clone();
							this.postPOManager.connectRecord(postPORecord);
						}

						postPORecord.setExtRefNumber(order.getRefNumber());
						postPORecord.setExtTxnHash(order.getEditSequence());
						postPORecord.setExtTxnID(order.getTxnID());
						postPORecord.setExtTxnNumber(order.getTxnNumber());
						postPORecord.setDatePosted(date);
						postPORecord.setDateLastModified(date);
						// Status 20 takes the PostPO out of the status 10 set, so it is not
						// exported again.
						postPORecord.setStatusID(20);
						save(postPORecord);
						// Save item receipt lines info
						OrderItem orderItem;
						PostPOItemRecord postPOItemRecord;

						// Each line's base record is the PostPOItem set in postPOToOrder, so the
						// external line IDs go back to the matching rows.
						for (Iterator iter = order.getItemIterator(); iter.hasNext();) {
							orderItem = (OrderItem) iter.next();
							postPOItemRecord = (PostPOItemRecord) orderItem.getBaseRecord();
							postPOItemRecord.setExtTxnLineID(orderItem.getTxnLineID());
							postPOItemRecord.setExtRefNumber(orderItem.getRefNumber());
							postPOItemRecord.setExtTxnID(orderItem.getTxnID());
							postPOItemRecord.setExtTxnHash(orderItem.getEditSequence());
							save(postPOItemRecord);
						}
						exportCounters[11][0]++;
						// Commits happen once per PostPO, so a later failure rolls back only that
						// PostPO.
						commit();
					}
				} catch (SQLException e) {
					// SQL and type errors are collected and the loop goes on. Other exceptions
					// leave the loop, and the finally block still closes the connection.
					rollback();
					logger.error(e.getMessage());
					errMsg.append(e.getMessage());
				} catch (InvalidTypeException e) {
					rollback();
					logger.error(e.getMessage());
					errMsg.append(e.getMessage());
				}
			}// End For loop
		} finally {
			if (connectFlag) {
				closeConnection();
			}
		}
		// Any collected error makes the whole call return false, even though the PostPOs that
		// succeeded stay committed.
		if (errMsg.length() > 0) {
			logger.error(errMsg.toString());
			appendErrorMessage(errMsg.toString());
			return false;
		}
		logger.trace("Leaving exportItemReceipts");
		return true;
	}

	/**
	 * Remove item receipt lines for reconciled items
	 * 
	 * @return success/failure
	 */
	public boolean deleteReconciledItemReceipts() {
		logger.trace("Entering deleteReconciledItemReceipts()");

		boolean connectFlag = false;
		StringBuilder errMsg = new StringBuilder();

		try {
			if (!connect()) {
				logger.trace("Leaving deleteReconciledItemReceipts");
				return false;
			}
			connectFlag = true;
			List<PostPORecord> postPORecords = this.postPOManager.findAllPreviouslyOnItemReceipts();
			boolean postPOFailed;

			for (PostPORecord postPORecord : postPORecords) {
				postPOFailed = false;
				exportCounters[12][1]++;
				try {
					List<PostPOItemRecord> postPOItemRecords = this.postPOItemManager.findAllByPostPOID(postPORecord
							.getID());
					assert postPOItemRecords.size() > 0 : "There should always be PostPOItems associated with a PostPO";

					// The first line's receipt decides the path for the whole PostPO.
					PostPOItemRecord postPOItemRecord1 = postPOItemRecords.get(0);
					ReceiptItemRecord receiptItemRecord = this.cachedLookup
							.getReceiptItem(postPOItemRecord1.getRecordID());
					ReceiptRecord receiptRecord = this.cachedLookup.getReceipt(receiptItemRecord.getReceiptID());
					String txnID = postPORecord.getExtTxnID();
					// The edit sequence is passed to the driver as a StringBuilder. Whatever it
					// holds after the call is saved on the other PostPO that shares the
					// transaction.
					StringBuilder editSequence = new StringBuilder(postPORecord.getExtTxnHash());
					// A receipt in status 40 has its whole item receipt deleted.
					if (receiptRecord.getStatusID() == 40) {
						postPOFailed = deleteItemReceipt(errMsg, txnID, postPOFailed, postPORecord);
					} else {
						// find out if there are other PostPOItemRecords associated with this TxnID
						List<PostPOItemRecord> remainingPostPOItemRecords = this.postPOItemManager
								.findAllByTxnIDNotOnPostPOID(txnID, postPORecord.getID());

						// When no other PostPO has lines on this transaction, the whole item
						// receipt can go.
						if (remainingPostPOItemRecords.size() == 0) {
							// we can go ahead and delete the whole Item Receipt
							postPOFailed = deleteItemReceipt(errMsg, txnID, postPOFailed, postPORecord);
						} else {
							// don't delete the item receipt, only remove the Item Receipt Lines.
							List<String> listOfExpenseIDs = new ArrayList<String>();
							// This list holds the line IDs of the other PostPOs' lines on the
							// transaction. The expense list is always sent empty.
							List<String> listOfItemLineIDs = new ArrayList<String>();

							// adding the list of items lines. Nothing is done with the expense lines yet.
							for (PostPOItemRecord postPOItemRecord : remainingPostPOItemRecords) {
								listOfItemLineIDs.add(postPOItemRecord.getExtTxnLineID());
							}

							if (!accountingExportDriver.deleteItemReceiptLines(txnID, editSequence, listOfExpenseIDs,
									listOfItemLineIDs)) {
								// Error code 20 is logged and skipped; any other error fails this PostPO
								if (accountingDriver.getErrorCode() == 20) {
									logger.info("Could not delete the ItemReceipt line items.  txnID = " + txnID);
									logger.info("Assuming it is deleting and moving on.");
								} else {
									logger.info("Could not delete the ItemReceipt line items.  txnID = " + txnID);
									errMsg.append(accountingDriver.getErrorMessage());
									postPOFailed = true;
								}
							}
							// Get the PostPORecord that is not us, but is on the same Item Receipt.
							PostPORecord otherPostPORecord = this.postPOManager.findByExtTxnIDNotThisOne(txnID,
									postPORecord.getID());

							assert otherPostPORecord != null;

							// Update the editSequence for the Item Receipt
							otherPostPORecord.setExtTxnHash(editSequence.toString());
							save(otherPostPORecord);

						}
					}
					// External IDs are cleared only on success. The commit below still runs either
					// way, keeping the other PostPO's updated edit sequence.
					if (!postPOFailed) {
						for (PostPOItemRecord postPOItemRecord : postPOItemRecords) {
							postPOItemRecord.setExtTxnLineID("");
							postPOItemRecord.setExtTxnHash("");
							postPOItemRecord.setExtTxnID("");
							postPOItemRecord.setExtRefNumber("");

							save(postPOItemRecord);
						}
						postPORecord.setExtTxnID("");
						postPORecord.setExtTxnHash("");
						// A zero transaction number and a null post date make the PostPO look
						// never exported.
						postPORecord.setExtTxnNumber(0);
						postPORecord.setExtRefNumber("");
						postPORecord.setDatePosted(null);
						save(postPORecord);
						exportCounters[12][0]++;
					}
					commit();
				} catch (Exception e) {
					rollback();
					logger.info("Problems in deleteReconciledItemReceipts", e);
				}
			}
			if (errMsg.length() > 0) {
				logger.error(errMsg.toString());
				appendErrorMessage(errMsg.toString());
				return false;
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
			return false;
		} finally {
			if (connectFlag) {
				closeConnection();
			}
		}
		logger.trace("Leaving deleteReconciledItemReceipts");
		return true;
	}

}
