package com.peldatec.eve.modules;
import com.peldatec.common.data.accounting.IOrder;
import com.peldatec.common.data.accounting.Order;
import com.peldatec.common.data.accounting.QBAccount;
import com.peldatec.common.data.accounting.SyncManager;
import com.peldatec.common.data.util.CachedLookup;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.po.POManager;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.common.tables.postpo.PostPOManager;
import com.peldatec.common.tables.postpo.PostPORecord;
import com.peldatec.common.tables.postpoitem.PostPOItemManager;
import com.peldatec.common.tables.postpoitem.PostPOItemRecord;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.common.tables.postsoitem.PostSOItemManager;
import com.peldatec.common.tables.postsoitem.PostSOItemRecord;
import com.peldatec.common.tables.postxo.PostXOManager;
import com.peldatec.common.tables.postxo.PostXORecord;
import com.peldatec.common.tables.postxoitem.PostXOItemManager;
import com.peldatec.common.tables.postxoitem.PostXOItemRecord;
import com.peldatec.common.tables.receiptitem.ReceiptItemRecord;
import com.peldatec.common.tables.shipitem.ShipItemRecord;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.xo.XOManager;
import com.peldatec.common.tables.xo.XORecord;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingExportDriver;
import com.peldatec.util.Money;
import com.dortevia.fbo.Account;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.qbfc.jibx.account.AccountRet;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.MerchantServicesConst;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * errorMessage, exportCounters and both drivers are static, so they are shared by every instance.
 * exportCounters rows: 2 bills, 3 vendor credits, 4 invoices, 5 credit memos, 6 sales receipts, 13
 * reconciled SO items, 14 voided deletions. Columns: 0 done, 1 total, 2 set to 1 when finished.
 */
public class AccountingModule extends EVEModule implements AccountingConst,
		MerchantServicesConst {
	private Log logger = LogFactory.getLog(getClass());
	private static StringBuilder errorMessage = new StringBuilder();
	private CachedLookup cachedLookup;
	private static int [][]exportCounters;
	private boolean deletingReconciledItemReceiptsFailed = false;
	private static IAccountingDriver accountingDriver;
	private static IAccountingExportDriver accountingExportDriver;
	private POManager poManager = null;
	private XOManager xoManager = null;
	private PostPOManager postPOManager = null;
	private PostPOItemManager postPOItemManager = null;
	private PostSOItemManager postSOItemManager = null;
	private PostXOManager postXOManager = null;
	private PostXOItemManager postXOItemManager = null;
	private HashMap<Integer, String>cachedHashMapOfFullClassName = null;

	/**
	 * Returns postPOFailed unchanged unless the delete fails with error code 10. Callers must use
	 * the return value, because the boolean argument is passed by value.
	 */
	private boolean deleteItemReceipt(StringBuilder errMsg, String txnID, boolean postPOFailed, PostPORecord postPORecord) throws SQLException {
		if (!accountingExportDriver.deleteItemReceipt(txnID)){
			PORecord poRecord = poManager.findByID(postPORecord.getPOID());
			// Only error code 10 counts as a failure. Any other error is logged and the Item
			// Receipt is treated as already deleted.
			if (accountingDriver.getErrorCode() == 10){
				errMsg.append("Could not delete a Item Receipt associated with a receipt for PO# ").append(poRecord.getNum()).append(".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n").append(accountingDriver.getErrorMessage());
				postPOFailed = true;
			} else {
				logger.debug("Could not delete a ItemReceipt associated with a receipt for PO# " + poRecord.getNum() + ".  Assuming it's deleted.  txnID = " + txnID);
			}
		}
		return postPOFailed;
	}

	/**
	 * Delete any PostPOItemRecords and PostPORecords marked as being voided.
	 * Do all of this while we have a connection to the accountingDriver.
	 */
	public boolean deleteVoidedPostPOItems() {
		logger.trace("Entering deleteVoidedPostPOItems()");
		boolean connectFlag = false;
		StringBuilder errMsg = new StringBuilder();
		try {
			if (!connect()){
				logger.trace("Leaving deleteVoidedPostPOItems");
				return false;
			}
			connectFlag = true;
			List<PostPORecord> postPORecords = postPOManager.findAllByStatusID(1030);
			postPORecords.addAll(postPOManager.findAllByStatusID(1010));
			for (PostPORecord postPORecord : postPORecords) {
				exportCounters[14][1]++;
				try {
					List<PostPOItemRecord> postPOItemRecords = postPOItemManager.findAllByPostPOID(postPORecord.getID());
					boolean postPOFailed = false;
					PostPORecord anotherPostPORecord;
					// An empty ExtTxnID skips the shared-transaction lookup. The record then takes
					// the whole-transaction delete path with an empty txnID.
					if (postPORecord.getExtTxnID().isEmpty()) {
						anotherPostPORecord =  null;
					} else {
						anotherPostPORecord = postPOManager.findByExtTxnIDNotThisOne(postPORecord.getExtTxnID(), postPORecord.getID());
					}
					String txnID = postPORecord.getExtTxnID();
					// editSequence is passed as a StringBuilder, and whatever it holds after the
					// line delete is saved on the other PostPO record that shares this
					// transaction. That record then carries the transaction's latest hash.
					StringBuilder editSequence = new StringBuilder(postPORecord.getExtTxnHash());
					if (postPOItemRecords.size() > 0 && anotherPostPORecord != null) {
						// Only the other PostPO records that share this transaction supply line
						// IDs. This record's own lines are never listed, and the expense list is
						// always passed empty.
						List<PostPOItemRecord> remainingPostPOItemRecords = postPOItemManager.findAllByTxnIDNotOnPostPOID(txnID, postPORecord.getID());
						assert remainingPostPOItemRecords.size() > 0;
						List<String> listOfExpenseIDs = new ArrayList<>();
						List<String> listOfItemLineIDs = new ArrayList<>();
						for (PostPOItemRecord postPOItemRecord : remainingPostPOItemRecords) {
							listOfItemLineIDs.add(postPOItemRecord.getExtTxnLineID());
						}
						// Status 1030 records are handled as Bills. The other queried status,
						// 1010, is handled as Item Receipts.
						if (postPORecord.getStatusID() == 1030) {
							if (!accountingExportDriver.deleteBillLines(txnID, editSequence, listOfExpenseIDs, listOfItemLineIDs)) {
								PORecord poRecord = poManager.findByID(postPORecord.getPOID());
								if (accountingDriver.getErrorCode() == 10) {
									errMsg.append("Could not delete Bill line items associated with a receipt for PO# ").append(poRecord.getNum()).append(".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n").append(accountingDriver.getErrorMessage());
									postPOFailed = true;
								} else {
									logger.debug("Could not delete a Bill line items associated with a receipt for PO# " + poRecord.getNum() + ".  Assuming it's deleted.  txnID = " + txnID);
								}
								logger.debug("Could not delete the Bill line items.  txnID = " + txnID);
							}
						} else {
							if (!accountingExportDriver.deleteItemReceiptLines(txnID, editSequence, listOfExpenseIDs, listOfItemLineIDs)) {
								PORecord poRecord = poManager.findByID(postPORecord.getPOID());
								if (accountingDriver.getErrorCode() == 10) {
									errMsg.append("Could not delete a Item Receipt line items associated with a receipt for PO# ").append(poRecord.getNum()).append(".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n").append(accountingDriver.getErrorMessage());
									postPOFailed = true;
								} else {
									logger.debug("Could not delete a ItemReceipt line items associated with a receipt for PO# " + poRecord.getNum() + ".  Assuming it's deleted.  txnID = " + txnID);
								}
								logger.debug("Could not delete the ItemReceipt line items.  txnID = " + txnID);
							}
						}
						if (!postPOFailed) {
							PostPORecord otherPostPORecord = postPOManager.findByExtTxnIDNotThisOne(txnID, postPORecord.getID());
							assert otherPostPORecord != null;
							otherPostPORecord.setExtTxnHash(editSequence.toString());
							save(otherPostPORecord);
						}
					} else {
						if (postPORecord.getStatusID() == 1030) {
							if (!accountingExportDriver.deleteBill(txnID)) {
								PORecord poRecord = poManager.findByID(postPORecord.getPOID());
								if (accountingDriver.getErrorCode() == 10) {
									errMsg.append("Could not delete a Bill associated with a receipt for PO# ").append(poRecord.getNum()).append(".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n").append(accountingDriver.getErrorMessage());
									postPOFailed = true;
								} else {
									logger.debug("Could not delete a Bill associated with a receipt for PO# " + poRecord.getNum() + ".  Assuming it's deleted.  txnID = " + txnID);
								}
							}
						} else {
							postPOFailed = deleteItemReceipt(errMsg, txnID, postPOFailed, postPORecord);
						}
					}
					// Local rows are deleted only when the remote delete succeeded or failed with
					// an error code other than 10. A code 10 failure keeps the rows so the next
					// run retries them.
					if (!postPOFailed) {
						for (PostPOItemRecord postPOItemRecord : postPOItemRecords) {
							delete(postPOItemRecord);
						}
						delete(postPORecord);
						exportCounters[14][0]++;
					}
					// Each PostPO record commits or rolls back on its own. An exception on one
					// record does not stop the loop, and that record is not added to errMsg.
					commit();
				} catch (Exception e) {
					rollback();
					logger.warn("Problems in deleteVoidedPostPOItems", e);
				}
			}
			if (errMsg.length() > 0) {
				logger.warn(errMsg);
				appendErrorMessage(errMsg.toString());
				return false;
			}
		} finally {
			if (connectFlag){
				closeConnection();
			}
		}
		logger.trace("Leaving deleteVoidedPostPOItems");
		return true;
	}

	/**
	 * Delete any PostXOItemRecords and PostXORecords marked as being voided.
	 * Do all of this while we have a connection to the accountingDriver.
	 */
	public boolean deleteVoidedPostXOItems() {
		logger.trace("Entering deleteVoidedPostXOItems()");
		boolean connectFlag = false;
		StringBuilder errMsg = new StringBuilder();
		try {
			if (!connect()){
				logger.trace("Leaving deleteVoidedPostXOItems");
				return false;
			}
			connectFlag = true;
			List<PostXORecord> postXORecords = postXOManager.findAllByStatusID(1070);
			for (PostXORecord postXORecord : postXORecords) {
				exportCounters[14][1]++;
				String txnID = postXORecord.getExtTxnID();
				// A code 10 failure leaves the PostXO record and its items in place for a later
				// run. Other failures are also left in place, with only a debug log.
				if (!accountingExportDriver.deleteJournalEntry(txnID)) {
					XORecord xoRecord = xoManager.findByID(postXORecord.getXOID());
					if (accountingDriver.getErrorCode() == 10) {
						errMsg.append("Could not delete the Journal Entry associated with a receipt for XO# ").append(xoRecord.getNum()).append(".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n").append(accountingDriver.getErrorMessage());
					} else {
						logger.debug("Could not delete the Journal Entry associated with a receipt for XO# " + xoRecord.getNum() + ".  Assuming it's deleted.  txnID = " + txnID);
					}
				} else {
					List<PostXOItemRecord> postXOItemRecords = postXOItemManager.findAllByPostXOID(postXORecord.getID());
					for (PostXOItemRecord postXOItemRecord : postXOItemRecords) {
						delete(postXOItemRecord);
					}
					delete(postXORecord);
					exportCounters[14][0]++;
				}
			}
			// There is one commit for the whole loop. An exception anywhere rolls back every
			// deletion made in this run and returns false without adding to the shared error
			// message.
			commit();
			if (errMsg.length() > 0) {
				logger.error(errMsg.toString());
				appendErrorMessage(errMsg.toString());
				return false;
			}
		} catch (SQLException e) {
			rollback();
			logger.error(e.getMessage());
			return false;
		} catch (Exception e) {
			rollback();
			logger.error(e.getMessage());
			return false;
		} finally {
			if (connectFlag){
				closeConnection();
			}
		}
		logger.trace("Leaving deleteVoidedPostXOItems");
		return true;
	}

	/**
	 * Export the COGS for items on shipments that have been marked as reconciled.
	 *
	 * @return true for success, false for failure
	 */
	public boolean exportReconciledShipItems() {
		logger.trace("Entering exportReconciledShipItems()");
		boolean connectFlag = false;
		// All three lists are read before connecting. exportCounters[13][1] is their combined
		// size, and [13][0] counts records committed.
		List<PostSOItemRecord> postSOItemRecords = postSOItemManager.findAllUpdatedSincePost(20);
		exportCounters[13][1] = postSOItemRecords.size();
		List<PostSOItemRecord> dropShippedPostSOItemRecords = postSOItemManager.findAllReconciledDropShips();
		exportCounters[13][1] += dropShippedPostSOItemRecords.size();
		List<PostSOItemRecord> posPostSOItemRecords = postSOItemManager.findAllUpdatedPOSSincePost();
		exportCounters[13][1] += posPostSOItemRecords.size();
		StringBuilder errMsg = new StringBuilder();
		try {
			if (!connect()) {
				logger.trace("Leaving exportReconciledShipItems");
				return false;
			}
			connectFlag = true;
			// Drop ships take the receipt's landed cost as posted cost without editing any journal
			// entry.
			for (PostSOItemRecord postSOItemRecord : dropShippedPostSOItemRecords) {
				try {
					ReceiptItemRecord receiptItemRecord = cachedLookup.getReceiptItem(postSOItemRecord.getRecordID());
					postSOItemRecord.setPostedTotalCost(receiptItemRecord.getLandedTotalCost());
					save(postSOItemRecord);
					commit();
					exportCounters[13][0]++;
				} catch (SQLException e) {
					rollback();
					errMsg.append(e.getMessage());
				}catch (InvalidTypeException e) {
					rollback();
					errMsg.append(e.getMessage());
				}
			}
			for (PostSOItemRecord postSOItemRecord : postSOItemRecords) {
				try {
					ShipItemRecord shipItemRecord = cachedLookup.getShipItem(postSOItemRecord.getRecordID());
					Money totalCost = shipItemRecord.getTotalCost();
					updatePostedSoItemJournalEntries(postSOItemRecord, totalCost);
				} catch (SQLException e) {
					rollback();
					errMsg.append(e.getMessage());
				}catch (InvalidTypeException e) {
					rollback();
					errMsg.append(e.getMessage());
				}
			}
			for (PostSOItemRecord postSOItemRecord : posPostSOItemRecords) {
				try {
					SOItemRecord soItemRecord = cachedLookup.getSOItem(postSOItemRecord.getRecordID());
					Money totalCost = soItemRecord.getTotalCost();
					updatePostedSoItemJournalEntries(postSOItemRecord, totalCost);
				} catch (SQLException e) {
					rollback();
					errMsg.append(e.getMessage());
				}catch (InvalidTypeException e) {
					rollback();
					errMsg.append(e.getMessage());
				}
			}
			if (errMsg.length() > 0) {
				logger.error(errMsg.toString());
				appendErrorMessage(errMsg.toString());
				return false;
			}
		} finally {
			if (connectFlag){
				closeConnection();
			}
		}
		logger.trace("Leaving exportReconciledShipItems");
		return true;
	}

	private void updatePostedSoItemJournalEntries(
			PostSOItemRecord postSOItemRecord, Money totalCost)
			throws SQLException, InvalidTypeException {
		String txnID = postSOItemRecord.getExtTxnID();
		String txnHash = postSOItemRecord.getExtTxnHash();
		String txnLineID = postSOItemRecord.getExtTxnLineID();
		// With a null or empty txnID, no journal entry is edited. The new cost is only recorded
		// locally.
		if (txnID != null && txnID.length() > 0) {
			// Example: current cost 125.00 and posted cost 100.00 give a diff of 25.00, which is
			// sent as the journal entry edit. The posted cost then becomes 125.00, so the next run
			// sends 0.00.
			Money diff = totalCost.subtract(postSOItemRecord.getPostedTotalCost());
			// A failed edit is only logged. The posted cost below is still saved, so this
			// difference is not sent again in later runs.
			if (!accountingExportDriver.editJournalEntry(txnID, txnHash, txnLineID, diff, true)) {
				logger.warn(accountingDriver.getErrorMessage());
			}
		}
		postSOItemRecord.setPostedTotalCost(totalCost);
		save(postSOItemRecord);
		commit();
		exportCounters[13][0]++;
	}

	private ASAccountRecord getAccountRecord(int accountID, String propertyKey, String referencingObject) throws SQLException {
		logger.trace("Entering getAccountRecord()");
		ASAccountRecord asAccountRecord = null;
		// A non-positive ID or an inactive account falls back to the default account named by the
		// system property propertyKey.
		if (accountID > 0){ // If there is a specific account, use that.
			asAccountRecord = cachedLookup
					.getASAccount(accountID);
			if (!asAccountRecord.isActiveFlag()) {
				asAccountRecord = null;
				logger.warn("A " + referencingObject + " was trying to reference an account that is no longer active in QuickBooks.  Using the default account instead:  Key = " + propertyKey);
			}
		}
		if (asAccountRecord == null) { // ...otherwise, use
			// the default.
			asAccountRecord = cachedLookup
					.getASAccount(cachedLookup
							.getIntSysProperties(propertyKey));
		}
		// With no usable default, this throws NullPointerException carrying a user-facing message
		// rather than returning null.
		if (asAccountRecord == null || asAccountRecord.getID() < 1) {
			throw new NullPointerException(
					"Unable to find default account for: " + propertyKey + " for a " + referencingObject + ".  Please go through the Accounting Configuration Wizard and specify an account.");
		}
		logger.trace("Leaving getAccountRecord");
		return asAccountRecord;
	}

	/**
	 * Method to return list of Accounts held in Accounting Software.
	 */
	public ArrayList<Account> getAccountList(){
		logger.trace("Entering getAccountList()");
		// Returns an empty list when the driver cannot be initialized, so callers cannot tell that
		// case from an empty account list.
		if (accountingDriver == null && !initializeAcctDriver()){
			logger.trace("Leaving getAccountList");
			return new ArrayList<Account>();
		}
		ArrayList<Account> accountList = new ArrayList<Account>();
		for (QBAccount qbAccount : getAccountListAll()) {
			Account account = FBObjectFactory.createAccount();
			account.setAccountingID(qbAccount.getAccountingID());
			account.setAccountType(qbAccount.getAccountType().getID());
			account.setBalance(qbAccount.getBalance());
			account.setName(qbAccount.getName());
			accountList.add(account);
		}
		logger.trace("Leaving getAccountList");
		return accountList;
	}

	public Account getAccount(String name){
		logger.trace("Entering getAccount()");
		if (accountingDriver == null && !initializeAcctDriver()){
			logger.trace("Leaving getAccount");
			return null;
		}
		if (!accountingDriver.connect()){
			logger.trace("Leaving getAccount");
			return null;
		}
		try {
			AccountRet accountRet = accountingDriver.getAccount(name);
			if (accountRet == null) {
				return null;
			}
			// Parsing through float keeps about 7 significant digits. For example, "12345678.91"
			// becomes 1.2345679E7. A non-numeric balance throws NumberFormatException.
			Money balance = new Money(Float.valueOf(accountRet.getBalance()).floatValue());
			Account account = FBObjectFactory.createAccount();
			account.setAccountingID(accountRet.getListCore().getListID());
			account.setAccountType(accountRet.getAccountType().getID());
			account.setBalance(balance);
			account.setName(accountRet.getName());
			account.setAccountNumber(accountRet.getAccountNumber());
			return account;
		} finally {
			// The connection is closed on every path, including when no account matches.
			accountingDriver.closeConnection();
			logger.trace("Leaving getAccount");
		}
	}

	/**
	 * Replaces any existing map, discarding cached class names.
	 */
	public void initCache(){
		cachedHashMapOfFullClassName = new HashMap<Integer, String>();
	}
	
	/**
	 * Unlike getAccountList, this does not initialize the driver. A missing driver and a failed
	 * connect both give an empty list, the same result as no accounts.
	 */
	public ArrayList<QBAccount> getAccountListAll(){
		if (accountingDriver == null || !accountingDriver.connect()){
			return new ArrayList<QBAccount>();
		}
		try {
			return accountingDriver.getAccountList();
		} finally {
			accountingDriver.closeConnection();
		}
	}

	protected void appendErrorMessage(String newErrorMessage){
		// Messages are separated by a blank line. For example, "A" followed by "B" gives "A\n\nB".
		if (errorMessage.length() > 0){
			errorMessage.append("\n\n");
		}
		errorMessage.append(newErrorMessage);
	}

	public String getErrorMessage(){
		return errorMessage.toString();
	}

	/**
	 * Call the syncmanager and tell it to sync all entities
	 * needing to be sync'ed.
	 */
	private boolean syncAll(){
		logger.trace("Entering syncAll()");
		SyncManager syncManager = new SyncManager(this, accountingDriver);
		boolean retStatus = syncManager.syncAll();
		// Accounts are updated only after a fully successful sync.
		if (!retStatus){
			appendErrorMessage(syncManager.getErrorMessage());
		} else {
			updateAccounts();
		}
		logger.trace("Leaving syncAll");
		return retStatus;
	}

	/**
	 * Fetch and export any unposted orders to the accounting software.
	 */
	public boolean exportOrders() {
		logger.trace("Entering exportOrders()");
		boolean retValue = true;
		ArrayList<IOrder> bills = new ArrayList<IOrder>();
		ArrayList<IOrder> vendorCredits = new ArrayList<IOrder>();
		// When deleting reconciled Item Receipts failed, bills and vendor credits are not
		// gathered. Their lists stay empty and their totals are 0.
		if (!deletingReconciledItemReceiptsFailed && !getBillsOrVendorCredits(bills, vendorCredits)) {
			retValue = false;
		}
		ArrayList<IOrder> invoices = new ArrayList<IOrder>();
		ArrayList<IOrder> salesReceipts = new ArrayList<IOrder>();
		ArrayList<IOrder> creditMemos = new ArrayList<IOrder>();
		if (!getInvoicesSalesReceiptsOrRefunds(invoices, salesReceipts, creditMemos)) {
			retValue = false;
		}
		// Payments are gathered before connecting and are tied only to the invoices found above.
		ArrayList<POSTransactionRecord> payments = getExportedPaymentsToTieToInvoices(invoices);
		exportCounters[2][1] = bills.size();
		exportCounters[3][1] = vendorCredits.size();
		exportCounters[4][1] = invoices.size();
		exportCounters[5][1] = creditMemos.size();
		exportCounters[6][1] = salesReceipts.size();
		// A failed connect returns before the completion flags in column 2 are set.
		if (!connect()) {
			logger.trace("Leaving exportOrders");
			return false;
		}
		try {
			StringBuilder eMsg = new StringBuilder();
			// Vendor credits are exported before bills, and invoices before sales receipts and
			// credit memos. A handler's failure does not stop the handlers after it.
			if (!handleVendorCredits(vendorCredits, eMsg)) {
				retValue = false;
			}
			if (!handleBills(bills, eMsg)) {
				retValue = false;
			}

			if (!handleInvoices(invoices, payments, eMsg)) {
				retValue = false;
			}
			if (!handleSalesReceipts(salesReceipts, eMsg)) {
				retValue = false;
			}
			if (!handleCreditMemos(creditMemos, eMsg)) {
				retValue = false;
			}
			if (eMsg.length() > 0) {
				appendErrorMessage(eMsg.toString());
			}
		} finally {
			closeConnection();
		}
		// The completion flags are set whenever the connection succeeded, even if some handlers
		// returned false.
		exportCounters[2][2] = 1;
		exportCounters[3][2] = 1;
		exportCounters[4][2] = 1;
		exportCounters[5][2] = 1;
		exportCounters[6][2] = 1;
		logger.trace("Leaving exportOrders");
		return retValue;
	}

	private boolean handleInvoices(Collection<IOrder> invoices, ArrayList<POSTransactionRecord> payments, StringBuilder errorMessages) {
		boolean retValue = true;
		int invoicesDone = 0;
		// Postings are derived once from the payments and shared by every invoice.
		ArrayList<PostRecord> postings = getPostings(payments);
		for (IOrder invoice : invoices) {
			if (!accountingExportDriver.createInvoice(invoice, payments, postings)) {
				errorMessages.append(accountingDriver.getErrorMessage());
				retValue = false;
			}
			// The order record is updated even when createInvoice failed. The counter therefore
			// counts updated records, not successful exports.
			if (updateOrderRecord((Order)invoice)) {
				invoicesDone++;
				exportCounters[4][0] = invoicesDone;
			}
		}
		exportCounters[4][2] = 1;
		return retValue;
	}

	private boolean handleVendorCredits(Collection<IOrder> orders, StringBuilder errorMessages) {
		boolean retValue = true;
		int numDone = 0;
		for (IOrder order : orders) {
			if (!accountingDriver.createVendorCredit(order)) {
				errorMessages.append(accountingDriver.getErrorMessage());
				retValue = false;
			}
			// As with invoices, the order record is updated whether or not the vendor credit was
			// created.
			if (updateOrderRecord((Order) order)) {
				numDone++;
				exportCounters[3][0] = numDone;
			}
		}
		exportCounters[3][2] = 1;
		return retValue;
	}

}
