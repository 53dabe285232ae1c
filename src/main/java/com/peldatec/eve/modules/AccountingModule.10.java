package com.peldatec.eve.modules;
import com.peldatec.common.data.accounting.IOrderItem;
import com.peldatec.common.data.accounting.JournalEntry;
import com.peldatec.common.data.accounting.Order;
import com.peldatec.common.data.accounting.OrderItem;
import com.peldatec.common.data.accounting.Payment;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.util.CachedLookup;
import com.peldatec.common.data.util.Lookup;
import com.peldatec.common.tables.address.AddressManager;
import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.post.PostManager;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.common.tables.postransaction.POSTransactionManager;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.common.tables.postso.PostSOManager;
import com.peldatec.common.tables.postso.PostSORecord;
import com.peldatec.common.tables.ship.ShipManager;
import com.peldatec.common.tables.ship.ShipRecord;
import com.peldatec.common.tables.shipcarton.ShipCartonManager;
import com.peldatec.common.tables.shipcarton.ShipCartonRecord;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingExportDriver;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.Money;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.MerchantServicesConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.PaymentMethodConst;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This app module is responsible for pushing transactions out to
 * the appropriate accounting package.
 */
public class AccountingModule extends EVEModule implements AccountingConst, MerchantServicesConst
{
	private Log logger = LogFactory.getLog(getClass());
	private static StringBuilder errorMessage = new StringBuilder();
	
	/**
	 * Counters are indexed by export kind. Slot 1 counts candidates and slot 0 counts those
	 * exported: journal entries for kind 10, posts for kind 8.
	 */
	private static int[][] exportCounters;
	private boolean trackingClasses = false;

	private static IAccountingDriver accountingDriver;
	private static IAccountingExportDriver accountingExportDriver;

	// Managers
	private PartManager partManager = null;
	private CustomerManager customerManager = null;
	private AddressManager addressManager = null;
	private PostManager postManager = null;
	private POSTransactionManager posTransactionManager = null;
	private ShipCartonManager shipCartonManager = null;
	private ShipManager shipManager = null;
	private ASAccountManager asAccountManager = null;
	private PostSOManager postSOManager = null;
	private Lookup lookup = null;	
	private CachedLookup cachedLookup;

	
	
	
	/**
	 * Find out if this order is a salesReceipt. If so create a payment object.
	 */
	public boolean isSalesReceipt(Order order, SORecord soRecord)
		throws SQLException
	{
		logger.trace("Entering isSalesReceipt()");
		// A single payment whose amount equals the order total makes a sales receipt
		PostRecord postRecord;
		POSTransactionRecord posTransactionRecord;
		Payment payment;
		Collection<PostRecord> postItems = postManager.findAllPaymentsForSOID(soRecord.getID(),
			10);

		// Only a single payment can make a sales receipt; no payments or split payments fall
		// through to false.
		if (postItems.size() == 1)
		{
			postRecord = postItems.iterator().next();

			try
			{
				posTransactionRecord = posTransactionManager.findByID(postRecord.getRefID());
			}
			catch (SQLException e)
			{
				logger.fatal("Unable to find the POSTransactionRecord in isSalesReceipt()", e);
				// Returns without the leaving trace, so trace output shows no exit for this path.
				return false;
			}
			
			SO so = SO.loadSO(order.getId(), null, getDBManager(), this);
			
			Money orderTotal = so.getTotalPrice();
			Money paymentAmount = posTransactionRecord.getAmount();
			// Both conditions are required: the payment must match the order total exactly, and
			// the order must have status 60.
			if (paymentAmount.equals(orderTotal) && soRecord.getStatusID() == 60)
			{
				payment = createPaymentFromPOS(posTransactionRecord, soRecord, order.getTotal(),
					postRecord);
				order.setPayment(payment);
				return true;
			} 
		}
		logger.trace("Leaving isSalesReceipt");
		return false;
	}
	
	/**
	 * Transform a posTransactionRecord into a payment object.
	 */
	private Payment createPaymentFromPOS(POSTransactionRecord posTransactionRecord,
		SORecord soRecord,
		Money orderTotal,
		PostRecord postRecord)
		throws SQLException
	{
		logger.trace("Entering createPaymentFromPOS()");
		Payment payment = new Payment();
		payment.setPostRecord(postRecord);
		payment.setAmount(posTransactionRecord.getAmount());
		payment.setOrderTotal(orderTotal);
		AddressRecord addressRecord = new AddressRecord();
		
		payment.setCustomerRecord(customerManager.findByID(soRecord.getCustomerID()));
		addressRecord.setName(soRecord.getBillToName());
		addressRecord.setAddress(soRecord.getBillToAddress());
		addressRecord.setCity(soRecord.getBillToCity());
		addressRecord.setStateID(soRecord.getBillToStateID());
		addressRecord.setZip(soRecord.getBillToZip());
		addressRecord.setCountryID(soRecord.getBillToCountryID());
		payment.setCustomerAddress(addressRecord);
		payment.setDate(posTransactionRecord.getDateTime());
		String memo = "FB: SO# - " + soRecord.getNum() + ".  " + soRecord.getNote();
		payment.setMemo(memo);

		int paymentMethodID = posTransactionRecord.getPaymentMethodID();
		PaymentMethodConst methodConst = PaymentMethodConst.getConstant(paymentMethodID);
		payment.setPaymentMethod(methodConst.getName());
		payment.setPaymentMethodID(paymentMethodID);

		switch (methodConst)
		{
			case CHECK:
				payment.setCheckNumber(posTransactionRecord.getReference());
				break;

			case VISA:
			case MASTERCARD:
			case DISCOVER:
			case AE:
			case GENERIC:
				payment.setCardNumber(posTransactionRecord.getReference());
				payment.setExpDate(posTransactionRecord.getExpDate());
				break;
		}

		int depositToID;
		// A deposit account of 0 falls back to the Undeposited Funds system account.
		if (posTransactionRecord.getDepositToAccountID() == 0)
		{
			depositToID = cachedLookup.getIntSysProperties("Acct ID Undeposited Funds");
		}
		else
		{
			depositToID = posTransactionRecord.getDepositToAccountID();
		}
		
		int arID = cachedLookup.getIntSysProperties("Acct ID accountsReceivable");
		try
		{
			payment.setAccountsReceivable(asAccountManager.findByID(arID));
			payment.setDepositToAccount(asAccountManager.findByID(depositToID));
		}
		catch (SQLException e)
		{
			logger.fatal("Unable to set the Undeposited Funds or A/R account in createPaymentFromPOS()",
				e);
		}
		payment.setQbClass(lookup.getFullQBClassName(soRecord.getQbClassID()));
		PostSORecord postSORecord;
		try
		{
			// The external transaction ID is set only when a posted record exists for this order.
			// A lookup error is printed and otherwise ignored.
			postSORecord = postSOManager.findPostedBySOID(soRecord.getID());
            if (postSORecord != null)
				payment.setExtTxnID(postSORecord.getExtTxnID());
		} 
		catch (SQLException e)
		{
			e.printStackTrace();
		}			

		logger.trace("Leaving createPaymentFromPOS");
		return payment;
	}

	/**
	 * This method is used to export all shipping cost entries to the accounting
	 * package.
	 */
	public boolean exportShippingCosts()
	{
		logger.trace("Entering exportShippingCosts()");
		ShipRecord shipRecord;
		SORecord soRecord;
		PORecord poRecord;
		JournalEntry journalEntry = null;
		Collection<ShipCartonRecord> shipCartons;
		Collection<PostRecord> postItems;
		ArrayList<JournalEntry> journalEntries;
		Money shippingCosts = null;
		int curOrderTypeID = 0;
		int curOrderID = 0;
		int curCarrierID = 0;
		String orderNum;
		// The sort order matters: the loop starts a new journal entry whenever order type, order
		// or carrier changes, so posts for one order and carrier must arrive together or they
		// would be split across several entries.
		postItems = postManager.findAllForExportGroupBy(20, 10,
			"orderTypeID, orderID, refItemID, ID");
		if (postItems.size() == 0)
			return true;

		journalEntries = new ArrayList<JournalEntry>();
		Date date;
		String qbClass = null;

		int shippingExpenseAccountID = cachedLookup.getIntSysProperties("Acct ID ShippingExpense");
		int accountsPayableAccountID = cachedLookup.getIntSysProperties("Acct ID accountsPayable");
		int shippingOffsetAccountID = cachedLookup.getIntSysProperties("Acct ID ShippingAccrual");
		// When no shipping accrual account is configured, the credit goes to Accounts Payable.
		if (shippingOffsetAccountID <= 0)
			shippingOffsetAccountID = accountsPayableAccountID;
		
		
		try
		{
			for (PostRecord postRecord : postItems)
			{
				// Start a new journal entry for each order / carrier combination
				if ((journalEntry == null) || (postRecord.getOrderID() != curOrderID) ||
					(postRecord.getOrderTypeID() != curOrderTypeID) ||
					(postRecord.getRefItemID() != curCarrierID))
				{
					shippingCosts = new Money(0L);
					curOrderTypeID = postRecord.getOrderTypeID();
					curOrderID = postRecord.getOrderID();
					curCarrierID = postRecord.getRefItemID();
					qbClass = null;

					journalEntry = new JournalEntry();
					journalEntries.add(journalEntry);
					
					// The post's creation date is the fallback; the ship date replaces it when the
					// shipment is found and has one.
					journalEntry.setDate(postRecord.getDateCreated());
					
					// The ship record and cartons come only from the first post of each group;
					// later posts in the same group add just their amounts.
					shipRecord = shipManager.findByID(postRecord.getRefID());
					Date dateShipped = null;
					if(shipRecord != null)
						dateShipped = shipRecord.getDateShipped();
					if(dateShipped != null)
						journalEntry.setDate(dateShipped);
					
					// Type 20 is resolved as a sales order and type 10 as a purchase order. Any
					// other type keeps a null class and a generic order name.
					if (curOrderTypeID == 20)
					{
						soRecord = cachedLookup.getSO(postRecord.getOrderID());
						orderNum = "SO# - " + soRecord.getNum();
						qbClass = lookup.getFullQBClassName(soRecord.getQbClassID());						
					}
					else if (curOrderTypeID == 10)
					{
						poRecord = cachedLookup.getPO(postRecord.getOrderID());
						orderNum = "PO# - " + poRecord.getNum();						
						qbClass = lookup.getFullQBClassName(poRecord.getQbClassID());						
					}
					else
					{
						logger.warn("Don't know how to handle this order type.  Fix Me.");
						orderNum = "an unknown order type";
					}

					StringBuilder memo = new StringBuilder();
					memo.append("FB: ");
					memo.append("Shipping costs incurred for ");
					memo.append(orderNum).append(".");

					shipCartons = shipCartonManager.findAllByShipID(postRecord.getRefID());
					for (ShipCartonRecord shipCarton : shipCartons)
					{
						memo.append("\nTracking #");
						memo.append(shipCarton.getTrackingNum());
					}

					// Set up the credit line against the shipping offset account.
					journalEntry.setMemo("Shipping Costs");
					String carrier = lookup.getCarrier(curCarrierID);

					journalEntry.getCreditLine().setAccount(
							asAccountManager.findByID(shippingOffsetAccountID));
					journalEntry.getCreditLine().setEntityRef(carrier);
					journalEntry.getCreditLine().setMemo(memo.toString());
					journalEntry.getCreditLine().setQbClass(qbClass);

					// Now setup the debit line.
					journalEntry.getDebitLine().setAccount(asAccountManager.findByID(shippingExpenseAccountID));
					journalEntry.getDebitLine().setMemo(memo.toString());
					journalEntry.getDebitLine().setQbClass(qbClass);
				}

				journalEntry.addPostRecord(postRecord);
				// Amounts accumulate per group. For example, posts of 5.00 and 7.50 for one order
				// and carrier give a single entry of 12.50.
				shippingCosts = shippingCosts.add(postRecord.getAmount());
				journalEntry.setAmount(shippingCosts);
			}			
		}
		catch (SQLException e)
		{
			appendErrorMessage(e.getMessage());
			return false;
		}

		// This counts journal entries, not individual posts.
		exportCounters[10][1] = journalEntries.size();
		if (!connect())
			return false;
		
		boolean retValue = true;
			
		try
		{
			if (!(accountingExportDriver.createJournalEntries(journalEntries)))
			{
				appendErrorMessage(accountingDriver.getErrorMessage());
				retValue = false;
			}
		}
		finally
		{
			// The accounting connection is closed before the post records are updated; those
			// updates go through save and commit, not the driver.
			closeConnection();
		}
		
		date = new Date();

		try
		{
			// Only entries the driver marks as posted get their post records updated, even when
			// createJournalEntries returned false for the batch. Each entry is committed on its
			// own, so a later failure rolls back only the current one.
			for (JournalEntry journalEntry1 : journalEntries)
			{
				journalEntry = journalEntry1;
				if (journalEntry.isPosted())
				{
					for (PostRecord postRecord : journalEntry.getPostRecords())
					{
						postRecord.setStatusID(20);
						postRecord.setDatePosted(date);
						save(postRecord);
					}
					exportCounters[10][0]++;
				}
				commit();
			}
		}
		catch (SQLException e)
		{
			rollback();
			String errorMessage = "Was not able to update the status of the PostRecords.";
			logger.fatal(errorMessage);
			appendErrorMessage(errorMessage);
			return false;
		}
		catch (InvalidTypeException e)
		{
			rollback();
			String errorMessage = "Was not able to update the status of the PostRecords.";
			logger.fatal(errorMessage);
			appendErrorMessage(errorMessage);
			return false;
		}

		logger.trace("Leaving exportShippingCosts");
		return retValue;
	}

	/**
	 * This method is used to export the inventory adjustment posts to the
	 * accounting package.
	 */
	public boolean exportAdjustments()
	{
		logger.trace("Entering exportAdjustments()");
		boolean connectFlag = false;
		Date date;
		Collection<PostRecord> postItems;
		PartRecord partRecord;
		CustomerRecord customer = null;
		AddressRecord address = null;

		// Only one connection is opened for the whole batch. connectFlag makes the finally block
		// close it only if it was opened.
		postItems = postManager.findAllForExport(50, 10);
		logger.debug("postItems Size = " + postItems.size());
		if (postItems.size() == 0)
		{
			logger.trace("Leaving exportAdjustments");
			return true;
		}
		int defaultInventoryAssetAccountID = cachedLookup.getIntSysProperties("Acct ID inventoryAsset");
		int inventoryAssetAccountID = 0;
		int adjustAccountID = -1;
		StringBuilder errMsg = new StringBuilder();

		JournalEntry journalEntry;
		try
		{
			if (!(connect()))
				return false;
			
			connectFlag = true;
			date = new Date();
			for (PostRecord postRecord : postItems)
			{
				exportCounters[8][1]++;
				try
				{
					partRecord = partManager.findByID(postRecord.getRefID());
					// A missing part is allowed, since the part may have been deleted. The memo
					// then says so and the system default accounts are used.
					if (partRecord != null)
					{
						// Non-inventory parts are skipped. They still count as candidates but
						// never as exported.
						if (partRecord.getTypeID() != PartTypeConst.INVENTORY.getId())
						{
							logger.fatal("A non-inventory type part is trying to have the inventory"
									+ " asset account adjusted.  This should never happen.  PartID = "
									+ partRecord.getID());
							continue;
						}
					}
					// A post that already has an external transaction is edited in place rather
					// than exported again. The edit applies the difference from the existing
					// debit: a post of 120.00 against a 100.00 debit sends 20.00. If the entry can
					// no longer be found, a new one is created below.
					if (postRecord.getTxnID().length() > 0)
					{
						journalEntry = accountingDriver.getJournalEntry(postRecord.getTxnID());
						if (journalEntry != null)
						{
							// calculate differences.
							Money diff = postRecord.getAmount().subtract(
									journalEntry.getDebitLine().getAmount());

							if (!(accountingExportDriver.editJournalEntry(
								    postRecord.getTxnID(), 
								    postRecord.getEditSequence(), 
								    postRecord.getTxnLineID(), 
										diff, true)))
							{
								// A failed edit is only logged. The record is still marked posted
								// from the entry as it is read back next.
								logger.fatal("Editing an existing journal entry failed.  This should never happen.");
							}
							journalEntry = accountingDriver.getJournalEntry(postRecord.getTxnID());
							postRecord.setStatusID(20);
							postRecord.setDatePosted(date);
							postRecord.setTxnID(journalEntry.getExtTxnID());
							postRecord.setEditSequence(journalEntry.getExtTxnHash());
							postRecord.setRefNumber(journalEntry.getExtRefNumber());
							save(postRecord);
							commit();
							exportCounters[8][0]++;
							continue;
						}
					}
					
					StringBuilder memo = new StringBuilder();

					// For each adjustment kind, the part's own account wins and the system
					// property is used when it is 0 or negative. Kind 5 depends on the costing
					// method: average costing uses the adjustment account, standard costing uses
					// the variance account.
					if (postRecord.getRefItemID() == 1)
					{
						memo.append("FB: ").append("Initial inventory count for part # ");
						if (partRecord != null)
							adjustAccountID = partRecord.getAdjustmentAccountID();
						if (adjustAccountID <= 0)
							adjustAccountID = cachedLookup.getIntSysProperties(
									"Acct ID Inventory Adjustment");
					}
					else if (postRecord.getRefItemID() == 2)
					{
						memo.append("FB: ").append("Scrapping inventory part # ");
						if (partRecord != null)
							adjustAccountID = partRecord.getScrapAccountID();
						if (adjustAccountID <= 0)
							adjustAccountID = cachedLookup.getIntSysProperties(
									"Acct ID Scrapped Inventory");
					}
					else if (postRecord.getRefItemID() == 3)
					{
						memo.append("FB: ").append("Cycle count adjustment for part # ");
						if (partRecord != null)
							adjustAccountID = partRecord.getAdjustmentAccountID();
						if (adjustAccountID <= 0)
							adjustAccountID = cachedLookup.getIntSysProperties(
									"Acct ID Inventory Adjustment");
					}
					else if (postRecord.getRefItemID() == 5)
					{
						if (CostManager.getCostingMethod() == CostingMethodConst.CM_AVG) { 
							memo.append("FB: ").append("COGS adjustment for part # ");
							if (partRecord != null)
								adjustAccountID = partRecord.getAdjustmentAccountID();
							if (adjustAccountID <= 0)
								adjustAccountID = cachedLookup.getIntSysProperties(
										"Acct ID Inventory Adjustment");
						} 
						else if (CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD) { 
							memo.append("FB: ").append("Standard Cost adjustment for part # ");
							if (partRecord != null)
								adjustAccountID = partRecord.getVarianceAccountID();
							if (adjustAccountID <= 0)
								adjustAccountID = cachedLookup.getIntSysProperties(
										"Acct ID Cost Variance");								
						} else { 
							// Assertions are off unless the JVM enables them. Otherwise other
							// costing methods continue with no memo prefix.
							assert false : "Should never get here unless doing average or standard costing.";
						}
					}
					else if (postRecord.getRefItemID() == 4)
					{
						memo.append("FB: ").append(
								"Inventory adjustment when mfg/repairing/disassembling part # ");
						if (partRecord != null)
							adjustAccountID = partRecord.getAdjustmentAccountID();
						if (adjustAccountID <= 0)
							adjustAccountID = cachedLookup.getIntSysProperties(
									"Acct ID Inventory Adjustment");
					}
					else if (postRecord.getRefItemID() == 6)
					{
						memo.append("FB: ").append("Standard Cost adjustment for part # ");
						if (partRecord != null)
							adjustAccountID = partRecord.getVarianceAccountID();
						if (adjustAccountID <= 0) {
							adjustAccountID = cachedLookup.getIntSysProperties(
									"Acct ID Cost Variance");								
						}
					}
					else
					{
						logger.fatal("An invalid adjustment type is being specified.  This should never happen.");
						continue;
					}

					if (partRecord != null)
						memo.append(partRecord.getNum()).append(" - ").append(
								partRecord.getDescription());
					else
						memo.append("Unknown Part - The part was probably deleted.");

					if (partRecord != null)
					{
						inventoryAssetAccountID = partRecord.getInventoryAccountID();
						// An inventory account of 0 on the part means the system default inventory
						// asset account.
						if (inventoryAssetAccountID == 0)
							inventoryAssetAccountID = defaultInventoryAssetAccountID;
						
						// If this is not an inventory part, then switch the
						//	account from a cost of sales account to an inventory
						//	account.
						if (partRecord.getTypeID() != PartTypeConst.INVENTORY.getId() &&
								postRecord.getRefItemID() == 4)
						{
							int temp = inventoryAssetAccountID;
							inventoryAssetAccountID = adjustAccountID;
							adjustAccountID = temp;
						}
					}

					// Customer and address are reset to null when there is no customer, so one
					// post's customer never carries over to the next.
					if (postRecord.getCustomerID() > 0)
					{
						customer = customerManager.findByID(postRecord.getCustomerID());
						address = addressManager.getDefaultForAccountID(customer.getAccountID());
					} else {
						customer = null;
						address = null;
					}

					// The driver fills this item with the external transaction IDs, which are
					// copied onto the post record after a successful adjustment.
					IOrderItem orderItem = new OrderItem();
						
						if (!(accountingDriver.adjustInventory(
						    postRecord.getRefItemID(), 
								postRecord.getAmount(), 
								memo.toString(), 
								postRecord.getDateCreated(), 
								asAccountManager.findByID(inventoryAssetAccountID), 
								asAccountManager.findByID(adjustAccountID), 
								trackingClasses,
								lookup.getFullQBClassName(postRecord.getOrderID()),
								orderItem, customer, address)))
						{
						errMsg.append(accountingDriver.getErrorMessage());
						// Driver failures are collected and the loop goes on. The method reports
						// false at the end if any post failed.
						continue;
					}

					postRecord.setStatusID(20);
					postRecord.setDatePosted(date);
					postRecord.setTxnID(orderItem.getTxnID());
					postRecord.setEditSequence(orderItem.getEditSequence());
					postRecord.setRefNumber(orderItem.getRefNumber());
					postRecord.setTxnLineID(orderItem.getTxnLineID());
					save(postRecord);
					// Each post is committed separately, so exported posts stay recorded even if a
					// later post fails. The rollbacks below undo only the current post.
					commit();
					exportCounters[8][0]++;
				}
				catch (SQLException e)
				{
					rollback();
					errMsg.append(e.getMessage());
				}
				catch (InvalidTypeException e)
				{ // Shouldn't ever happen.
					rollback();
					errMsg.append(e.getMessage());
				}
			}

			if (errMsg.length() > 0)
			{
				appendErrorMessage(errMsg.toString());
				return false;
			}
		}
		finally
		{
			if (connectFlag)
				closeConnection();
		}
		logger.trace("Leaving exportAdjustments");
		return true;
	}
}
