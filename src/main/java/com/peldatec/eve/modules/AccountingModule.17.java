package com.peldatec.eve.modules;

import com.peldatec.common.data.inventory.BOMItemView;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.post.PostManager;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.common.tables.postpo.PostPOManager;
import com.peldatec.common.tables.postpo.PostPORecord;
import com.peldatec.common.tables.postpoitem.PostPOItemManager;
import com.peldatec.common.tables.postpoitem.PostPOItemRecord;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.common.tables.postso.PostSOManager;
import com.peldatec.common.tables.postso.PostSORecord;
import com.peldatec.common.tables.postwo.PostWOManager;
import com.peldatec.common.tables.postwo.PostWORecord;
import com.peldatec.common.tables.postwoitem.PostWOItemManager;
import com.peldatec.common.tables.postwoitem.PostWOItemRecord;
import com.peldatec.common.tables.postxo.PostXOManager;
import com.peldatec.common.tables.postxo.PostXORecord;
import com.peldatec.common.tables.receiptitem.ReceiptItemRecord;
import com.peldatec.common.tables.wo.WOManager;
import com.peldatec.common.tables.wo.WORecord;
import com.peldatec.common.tables.woitem.WOItemManager;
import com.peldatec.common.tables.woitem.WOItemRecord;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.eve.modules.acctdriver.IMSDriver;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.Money;
import com.dortevia.sapi.SapiException;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.MerchantServicesConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes posting records for receipt, PO, WO, payment and delete events, and holds the accounting
 * and merchant settings in static fields shared by every instance.
 */
public class AccountingModule extends EVEModule implements AccountingConst, MerchantServicesConst {
	private Log logger = LogFactory.getLog(this.getClass());
	// For import stuff.
	private static boolean currentlyImporting;

	// For exporting to Accounting
	private static final Semaphore alreadyExporting;

	// For Accounting
	/**
	 * Type of accounting system installed.
	 */
	private static String accountingSysType;
	/**
	 * File to record Accounting transactions to.
	 */
	private static String accountingFilename;
	/**
	 * Server location of Accounting server.
	 */
	private static String accountingLoc;
	/**
	 * Port of Accounting server
	 */
	private static String accountingPort;

	// Original accounting settings, restored by a reset operation.
	private static String orgAccountingSysType;
	private static String orgAccountingFilename;
	private static String orgAccountingLoc;
	private static String orgAccountingPort;
	private static IAccountingDriver accountingDriver;
	private static IMSDriver merchantSerivesDriver;

	// Object Managers
	private PartManager partManager = null;
	private PostManager postManager = null;
	private PostPOManager postPOManager = null;
	private PostPOItemManager postPOItemManager = null;
	private PostSOManager postSOManager = null;
	private PostWOManager postWOManager = null;
	private PostWOItemManager postWOItemManager = null;
	private PostXOManager postXOManager = null;
	private WOItemManager woItemManager = null;
	private WOManager woManager = null;

	public void onReceiptItemSplit(ReceiptItemRecord receiptItemRecord,
			ReceiptItemRecord newReceiptItemRecord) throws SQLException {
		logger.trace("Entering onReceiptItemSplit()");

		// When the receipt line was never posted, the split changes nothing here.
		PostPOItemRecord postPOItemRecord = postPOItemManager
				.findByRecordIDType(receiptItemRecord.getID(), true);

		if (postPOItemRecord != null) {
			// Unit cost comes from the original receipt line's landed total over its quantity, and
			// both split lines are priced from it. For example, a landed total of 100 over
			// quantity 4 gives 25, so a new line of quantity 2 posts 50.
			Money unitCost = receiptItemRecord.getLandedTotalCost().divide(
					receiptItemRecord.getQty().doubleValue());

			// setup the original postPOItemRecord cost and qty
			Money newTotalCost = unitCost.multiply(receiptItemRecord.getQty());
			postPOItemRecord.setPostedTotalCost(newTotalCost);
			postPOItemRecord.setQty(receiptItemRecord.getQty());
			save(postPOItemRecord);

			PostPOItemRecord newPostPOItemRecord = postPOItemManager
					.getNewRecord();
			newPostPOItemRecord.setPOItemID(newReceiptItemRecord
					.getOrderItemID());
			newPostPOItemRecord.setRecordID(newReceiptItemRecord.getID());
			newTotalCost = unitCost
					.multiply(newReceiptItemRecord.getQty());
			newPostPOItemRecord.setPostedTotalCost(newTotalCost);
			newPostPOItemRecord.setQty(newReceiptItemRecord.getQty());
			newPostPOItemRecord
					.setPostPOID(postPOItemRecord.getPostPOID());
			newPostPOItemRecord.setStdCost(postPOItemRecord
					.getStdCost());

			boolean isCreditItem = false;
			// Boolean.getBoolean reads a JVM system property named "Create Bill on Reconcile". It
			// is true only when that property is set to "true", not from any stored setting.
			boolean createBillOnReconcile = Boolean
					.getBoolean("Create Bill on Reconcile");
			boolean reconciledFlag = receiptItemRecord.isReconciled();
			PostPORecord postPORecord = postPOManager.findByID(postPOItemRecord
					.getPostPOID());
			int poID = postPORecord.getPOID();
			boolean receivedFlag = false;
			Date postDate = null;

			// The date check looks at the new line, but the date taken is always the original
			// line's: its reconciled date when the new line has no received date, otherwise its
			// received date.
			if (newReceiptItemRecord.getDateReceived() == null)
				postDate = receiptItemRecord.getDateReconciled();
			else
				postDate = receiptItemRecord.getDateReceived();

			// An already exported line keeps the external transaction of the
			// original line; otherwise the new line is added as a fresh item.
			if (createBillOnReconcile
					&& postPOItemRecord.getExtTxnID() != null
					&& !postPOItemRecord.getExtTxnID().isEmpty()) {
				newPostPOItemRecord.setPostPOID(postPOItemRecord
						.getPostPOID());
				newPostPOItemRecord
						.setExtTxnID(postPOItemRecord.getExtTxnID());

				save(newPostPOItemRecord);
			} else {
				postPOManager.addItem(newPostPOItemRecord,
						isCreditItem, receivedFlag, reconciledFlag,
						createBillOnReconcile, poID, postDate, getTransactionManager());
			}
		}

		logger.trace("Leaving onReceiptItemSplit");
	}

	/**
	 * Posted items are kept but unlinked from the deleted PO item. Returns 1 on any exception,
	 * otherwise 0.
	 */
	public int onDeletePOItem(int poItemID) {
		logger.trace("Entering onDeletePOItem()");
		int retValue = 0;

		try {
			Collection<PostPOItemRecord> postPOItemRecords = postPOItemManager
					.findAllByPOItemID(poItemID);
			for (PostPOItemRecord postPOItemRecord : postPOItemRecords) {
				// Set the POItemID to 0 so that it is no longer related to this
				// poItemID.
				postPOItemRecord.setPOItemID(0);
				save(postPOItemRecord);
			}
		} catch (Exception e) {
			appendErrorMessage(e.getMessage());
			e.printStackTrace();
			retValue = 1;
		}
		logger.trace("Leaving onDeletePOItem");
		return retValue;
	}

	/**
	 * Writes a WO post header and its items but does not commit. Exceptions reach the caller.
	 */
	public void onManufactureEvent(int woID) throws SapiException, SQLException {
		logger.trace("In onManufactureEvent");
		WORecord woRecord = woManager.findByID(woID);
		Date createdDate = Calendar.getInstance().getTime();

		PostWORecord postWORecord = postWOManager.getNewRecord();
		postWORecord.setDateCreated(createdDate);
		postWORecord.setPostDate(woRecord.getDateFinished());
		// 70 is the same status resetPostStatus restores for WO posts.
		postWORecord.setStatusID(70);
		postWORecord.setWOID(woID);
		save(postWORecord);

		Collection<WOItemRecord> allWOItemsForWO = woItemManager
				.findAllByWOID(woID);
		for (WOItemRecord woItem : allWOItemsForWO) {
			// Only raw goods, repairs and finished goods are posted.
			if (woItem.getTypeID() != BOMItemTypeConst.RAW_GOOD.getId()
					&& woItem.getTypeID() != BOMItemTypeConst.REPAIR.getId()
					&& woItem.getTypeID() != BOMItemTypeConst.FINISHED_GOOD
							.getId()
					&& woItem.getTypeID() != BOMItemTypeConst.REPAIR_FG.getId())
				continue;

			// Only want to post items used by this WO
			if (woItem.getQtyUsed().greaterThan(0)) {
				PostWOItemRecord postWOItemRecord = postWOItemManager
						.getNewRecord();
				postWOItemRecord.setDateCreated(woRecord.getDateFinished());
				postWOItemRecord.setPostWOID(postWORecord.getID());
				postWOItemRecord.setWOItemID(woItem.getID());
				save(postWOItemRecord);
			}
		}
	}

	/**
	 * Returns 0 on success or while importing, and -1 after a rollback on an SQL or type error.
	 * Both lists must hold BOMItemView objects.
	 */
	public int onManufactureEvent(int woID, ArrayList rawGoods,
			ArrayList finishedGoods, int classID) {
		logger.trace("Entering onManufactureEvent()");
		int retValue = 0;

		// While importing, nothing is posted and the call still reports success.
		if (currentlyImporting) {
			logger.trace("Leaving onManufactureEvent");
			return retValue;
		}

		try {
			WORecord woRecord = WOManager.getInstance(getDBManager())
					.findByID(woID);

			assert rawGoods != null : "There should always be rawGoods.";
			assert finishedGoods != null : "There should always be finishedGoods.";

			Money totalCost = Money.moneyZero;
			int i = 0;

			// Raw good total costs are cut to longs by longValue and used as allocation weights.
			// They are computed once and reused for every finished good.
			long[] rgRatios = new long[rawGoods.size()];
			for (Object rawGood : rawGoods) {
				BOMItemView bomItemView = (BOMItemView) rawGood;
				rgRatios[i++] = bomItemView.getTotalCost().longValue();
			}

			// Each finished good's cost is allocated across the raw goods in
			// proportion to their total costs.
			for (i = 0; i < finishedGoods.size(); i++) {
				BOMItemView fgBomItemView = (BOMItemView) finishedGoods.get(i);
				Money fgTotalCost = fgBomItemView.getTotalCost();
				Money[] allocations = fgTotalCost.allocate(rgRatios);

				for (int j = 0; j < rawGoods.size(); j++) {
					BOMItemView rgBomItemView = (BOMItemView) rawGoods.get(j);

					// RG is a movement of inventory from a RG to a FG.
					PostRecord postRecord = postManager.getNewRecord();
					postRecord.setTypeID(100);
					postRecord.setStatusID(10);
					postRecord.setOrderTypeID(1);
					postRecord.setOrderID(classID);
					postRecord.setRefItemID(fgBomItemView.getPartID());
					postRecord.setQuantity(fgBomItemView.getQty());
					// The raw good's part type travels in refID and its part ID goes into the
					// serial number field as text.
					postRecord.setRefID(rgBomItemView.getPartTypeID());
					postRecord.setSerialNum(Integer.toString(rgBomItemView
							.getPartID()));
					// The post amount is per unit: the allocation divided by the finished good
					// quantity. An allocation of 50 for quantity 5 posts 10. totalCost adds the
					// full allocation, so it stays comparable to the WO cost.
					postRecord.setAmount(allocations[j]
							.divide(fgBomItemView.getQty().doubleValue()));
					totalCost = totalCost.add(allocations[j]);

					save(postRecord);
				}

				// Post Inventory costs if any changed, only applies to Standard
				// Costing
				if (CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD
						&& fgBomItemView.getPartTypeID() == PartTypeConst.INVENTORY
								.getId()) {
					PartRecord fgPartRecord = partManager.findByID(fgBomItemView.getPartID());
					Money stdCost = fgPartRecord.getStdCost();
					if (!stdCost.equals(fgBomItemView.getUnitCost())) {
						// Standard cost variance is per unit times quantity. A standard cost of 12
						// against a unit cost of 10 for quantity 3 posts 6.
						Money difference = stdCost.subtract(fgBomItemView
								.getUnitCost());

						PostRecord postRecord = postManager.getNewRecord();
						postRecord.setTypeID(50);
						postRecord.setStatusID(10);
						postRecord
								.setOrderTypeID(1);
						postRecord.setOrderID(classID);
						postRecord.setRefID(fgBomItemView.getPartID());
						postRecord.setAmount(difference.multiply(fgBomItemView
								.getQty()));
						postRecord
								.setRefItemID(6);
						save(postRecord);
					}
				}
			}

			// If the totalCost of the WO is different then what the postRecords
			// RG / FG are, then there may be a variance.
			totalCost = totalCost.round();
			Money woCost = woRecord.getCost().round();
			if (!totalCost.equals(woCost)) {
				Money difference = woCost.subtract(totalCost);
				PostRecord postRecord = postManager.getNewRecord();
				postRecord.setTypeID(50);
				postRecord.setStatusID(10);
				postRecord.setOrderTypeID(1);
				postRecord.setOrderID(classID);

				// With finished goods the negated variance goes to refItem 6
				// under standard costing and to 4 otherwise; without finished
				// goods the whole WO cost goes to refItem 2.
				if (CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD) {
					if (finishedGoods.size() > 0) {
						difference = difference.negate();
						postRecord
								.setRefItemID(6);
					} else {
						// Without finished goods the amount is the whole rounded WO cost, not the
						// difference.
						difference = woCost;
						postRecord.setRefItemID(2);
					}
				} else {
					if (finishedGoods.size() > 0) {
						difference = difference.negate();
						postRecord
								.setRefItemID(4);
					} else {
						difference = woCost;
						postRecord.setRefItemID(2);
					}
				}

				postRecord.setAmount(difference);
				save(postRecord);
			}

			// One commit covers every post record written above. An SQLException or
			// InvalidTypeException rolls all of them back.
			commit();
		} catch (SQLException e) {
			rollback();
			logger.error(e.getMessage());
			appendErrorMessage(e.getMessage());
			retValue = -1;
		} catch (InvalidTypeException e) {
			rollback();
			logger.error(e.getMessage());
			appendErrorMessage(e.getMessage());
			retValue = -1;
		}

		logger.trace("Leaving onManufactureEvent");
		return retValue;
	}

	/**
	 * Returns 1 when the part is referenced by unposted records. Returns 0 otherwise, and always 0
	 * when no accounting system is defined.
	 */
	public int onPrePartDelete(int partID) {
		logger.trace("Entering onPrePartDelete()");
		logger.trace("In onPrePartDelete");
		if (!isAccountingSystemDefined())
			return 0;

		logger.trace("Leaving onPrePartDelete");
		if (postManager.isPartRefdInUnposted(partID)) {
			return 1;
		}

		return 0;
	}

	/**
	 * Deletes type 70 post records for the customer without committing. SQL errors are only
	 * printed and the result is always 0.
	 */
	public int onCustomerDelete(int customerID) {
		logger.trace("Entering onCustomerDelete()");

		try {
			Collection<PostRecord> postRecords = postManager
					.findAllByTypeIDAndRefID(70,
							customerID);
			for (PostRecord postRecord : postRecords) {
				delete(postRecord);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		logger.trace("Leaving onCustomerDelete");
		return 0;
	}

	/**
	 * Deletes type 60 post records for the vendor without committing. SQL errors are only printed
	 * and the result is always 0.
	 */
	public int onVendorDelete(int vendorID) {
		logger.trace("Entering onVendorDelete()");

		try {
			Collection<PostRecord> postRecords = postManager
					.findAllByTypeIDAndRefID(60,
							vendorID);
			for (PostRecord postRecord : postRecords) {
				delete(postRecord);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		logger.trace("Leaving onVendorDelete");
		return 0;
	}

	/**
	 * Returns 0 while importing, for deletions and for edits, and -1 after a rollback on error. A
	 * non-null changedValues marks an edit, which is logged and never posted.
	 */
	public int onPaymentEvent(boolean recordDeleted, boolean[] changedValues,
			Object[] newValues, int id) {
		logger.trace("Entering onPaymentEvent()");
		int retValue = 0;
		if (currentlyImporting) {
			logger.trace("Leaving onPaymentEvent");
			return 0;
		}

		// Deleted payments are not posted.
		if (recordDeleted) {
			logger.trace("Leaving onPaymentEvent");
			return retValue;
		}

		if (changedValues != null) {
			logger.fatal("A POSTransactionRecord should never have been edited.");
			logger.trace("Leaving onPaymentEvent");
			return retValue;
		}

		POSTransactionRecord posTransactionRecord = new POSTransactionRecord();
		posTransactionRecord.setValues(newValues);

		try {
			PostRecord postRecord = postManager.getNewRecord();
			postRecord.setStatusID(10);
			postRecord.setOrderTypeID(20);
			postRecord.setOrderID(posTransactionRecord.getSoID());
			postRecord.setTypeID(40);
			postRecord.setRefID(id);
			save(postRecord);

			commit();
		} catch (SQLException e) {
			rollback();
			appendErrorMessage(e.getMessage());
			retValue = -1;
		} catch (InvalidTypeException e) {
			rollback();
			appendErrorMessage(e.getMessage());
			retValue = -1;
		}

		logger.trace("Leaving onPaymentEvent");
		return retValue;
	}

	/**
	 * transType 3 voids, 2 captures when CCTransactionID is set or charges otherwise, 4 refunds,
	 * and any other value calls isValidCreditCard. Without swipe data, cardExpMonth and
	 * cardExpYear are unboxed, so they must not be null.
	 */
	private HashMap<String, String> chargeCreditCard(int transType,
			boolean CCTransactionID, boolean containsCCSwipeData,
			String swipeData, String cardNumber, Integer cardExpMonth,
			Integer cardExpYear, Money amount, String transID,
			String cardSecurityCode, String nameOnCard, String cardAddress,
			String cardPostalCode, String cardCountryCode,
			String commercialCardCode, Money salesTaxAmount) throws Exception {
		logger.trace("Entering chargeCreditCard()");
		HashMap<String, String> rtn;

		// No merchant services driver means SapiException 6005 before any call is made.
		if (merchantSerivesDriver == null)
			throw new SapiException(
					6005);

		switch (transType) {
		case 3:
			rtn = merchantSerivesDriver.creditCardVoid(transID);
			break;
		case 2:
			if (CCTransactionID) {
				rtn = merchantSerivesDriver.creditCardCapture(transID, amount);
			} else {
				if (containsCCSwipeData) {
					rtn = merchantSerivesDriver.creditCardCharge(swipeData,
							amount, cardSecurityCode, nameOnCard, cardAddress,
							cardPostalCode, cardCountryCode, commercialCardCode,
							salesTaxAmount);
				} else {
					rtn = merchantSerivesDriver.creditCardCharge(cardNumber,
							cardExpMonth.intValue(), cardExpYear.intValue(), amount,
							cardSecurityCode, nameOnCard, cardAddress,
							cardPostalCode, cardCountryCode, commercialCardCode,
							salesTaxAmount, false, false, false);
				}
			}
			break;
		case 4:
			if (containsCCSwipeData) {
				rtn = merchantSerivesDriver.creditCardRefund(transID, swipeData,
						amount, nameOnCard, commercialCardCode, salesTaxAmount);
			} else {
				rtn = merchantSerivesDriver.creditCardRefund(transID,
						cardNumber, cardExpMonth.intValue(), cardExpYear.intValue(), amount,
						nameOnCard, commercialCardCode, salesTaxAmount, false,
						false);
			}
			break;
		default:
			if (containsCCSwipeData) {
				rtn = merchantSerivesDriver.isValidCreditCard(swipeData,
						amount, cardSecurityCode, nameOnCard, cardAddress,
						cardPostalCode, cardCountryCode, commercialCardCode,
						salesTaxAmount);
			} else {
				rtn = merchantSerivesDriver.isValidCreditCard(cardNumber,
						cardExpMonth.intValue(), cardExpYear.intValue(), amount, cardSecurityCode,
						nameOnCard, cardAddress, cardPostalCode,
						cardCountryCode, commercialCardCode, salesTaxAmount,
						false, false, false);
			}
			break;
		}

		logger.trace("Leaving chargeCreditCard");
		return rtn;
	}

	/**
	 * Throws 6004 unless accounting is here. The driver is closed but the field keeps its
	 * reference; only the four settings are restored.
	 */
	public void resetAccounting() throws SapiException {
		logger.trace("Entering resetAccounting()");
		if (!isAccountingHere())
			throw new SapiException(
					6004);

		if (accountingDriver != null)
			accountingDriver.onClose();

		accountingSysType = orgAccountingSysType;
		accountingFilename = orgAccountingFilename;
		accountingLoc = orgAccountingLoc;
		accountingPort = orgAccountingPort;

		logger.trace("Leaving resetAccounting");
	}

	/**
	 * Throws 6004 without accounting, 6005 without a defined accounting system, and 6003 when the
	 * semaphore is busy. Records in the date range lose their posted date and external references.
	 */
	public void resetPostStatus(Date dateFrom, Date dateTo, int newStatusID)
			throws SapiException, SQLException, InvalidTypeException {
		logger.trace("Entering resetPostStatus()");
		if (!isAccountingHere())
			throw new SapiException(
					6004);
		if (!isAccountingSystemDefined())
			throw new SapiException(
					6005);

		// tryAcquire does not block. If the permit is already held, no record is touched and
		// SapiException 6003 is thrown.
		if (alreadyExporting.tryAcquire()) {
			try {
				Collection<PostRecord> postItems = postManager.findAllSinceDate(
						dateFrom, dateTo);
				for (PostRecord postItem : postItems) {
					postItem.setDatePosted(null);
					// General post records take the caller's status, while the order headers below
					// use fixed mappings.
					postItem.setStatusID(newStatusID);
					save(postItem);
				}

				List<PostSORecord> postSORecords = postSOManager
						.findAllSinceDate(dateFrom, dateTo);
				for (PostSORecord postSORecord : postSORecords) {
					postSORecord.setDatePosted(null);
					postSORecord.setExtTxnID("");
					postSORecord.setExtTxnNumber(0);
					postSORecord.setExtTxnHash("");
					postSORecord.setExtRefNumber("");

					// Move posted statuses back to their unposted counterparts.
					switch (postSORecord.getStatusID()) {
					case 60:
						postSORecord.setStatusID(50);
						break;
					case 1060:
						postSORecord
								.setStatusID(1050);
						break;
					}

					save(postSORecord);
				}

				List<PostPORecord> postPORecords = postPOManager
						.findAllSinceDate(dateFrom, dateTo);
				for (PostPORecord postPORecord : postPORecords) {
					postPORecord.setDatePosted(null);
					postPORecord.setExtTxnID("");
					postPORecord.setExtTxnNumber(0);
					postPORecord.setExtTxnHash("");
					postPORecord.setExtRefNumber("");

					// Move posted statuses back to their unposted counterparts.
					switch (postPORecord.getStatusID()) {
					case 20:
						postPORecord.setStatusID(10);
						break;
					case 40:
						postPORecord.setStatusID(30);
						break;
					case 1020:
						postPORecord
								.setStatusID(1010);
						break;
					case 1040:
						postPORecord
								.setStatusID(1030);
						break;
					}

					save(postPORecord);
				}

				List<PostPOItemRecord> postPOItemRecords = postPOItemManager
						.findAllSinceDate(dateFrom, dateTo);
				// PO items only lose their external references; their status and dates are left as
				// they are.
				for (PostPOItemRecord postPOItemRecord : postPOItemRecords) {
					postPOItemRecord.setExtTxnLineID("");
					postPOItemRecord.setExtRefNumber("");
					postPOItemRecord.setExtTxnID("");
					postPOItemRecord.setExtTxnHash("");

					save(postPOItemRecord);
				}

				List<PostWORecord> postWORecords = postWOManager
						.findAllSinceDate(dateFrom, dateTo);
				for (PostWORecord postWORecord : postWORecords) {
					postWORecord.setDatePosted(null);
					postWORecord.setExtTxnID("");
					postWORecord.setExtTxnNumber(0);
					postWORecord.setExtTxnHash("");
					postWORecord.setExtRefNumber("");
					// WO and XO headers always return to 70, the status onManufactureEvent gives a
					// new WO post.
					postWORecord.setStatusID(70);

					save(postWORecord);
				}

				List<PostXORecord> postXORecords = postXOManager
						.findAllSinceDate(dateFrom, dateTo);
				for (PostXORecord postXORecord : postXORecords) {
					postXORecord.setDatePosted(null);
					postXORecord.setExtTxnID("");
					postXORecord.setExtTxnNumber(0);
					postXORecord.setExtTxnHash("");
					postXORecord.setExtRefNumber("");
					postXORecord.setStatusID(70);

					save(postXORecord);
				}

				commit();
			} finally {
				// The permit is released even when a save or the commit throws.
				alreadyExporting.release();
			}
			logger.trace("Leaving resetPostStatus");
			return;
		}

		throw new SapiException(
				6003);
	}
}
