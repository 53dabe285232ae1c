/*
 * Serves the payment viewer: client-called handlers unpack EVEvent parameters, call public worker
 * methods that query POS transactions together with their sales orders, customers and post
 * records, and pack the results into response events. onInit must run before any handler, because
 * it creates the record managers, the encryptor and the accounting module link that every worker
 * uses. Card references for payment methods with IDs above CHECK are kept encrypted: loads decrypt
 * them, and the sales order search encrypts the searched card number before comparing. Deleting a
 * transaction removes it and its matching post record in one commit, and static helpers check
 * swipe text with regular expressions.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.post.PostManager;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.common.tables.postransaction.POSTransactionManager;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.creditcard.UtilCreditCard;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.fb.util.DBUtil;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.security.Encryptor;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.PaymentSearch;
import com.dortevia.fbdata.accounting.PaymentSearchImpl;
import com.dortevia.sdk.constants.PaymentMethodConst;
import com.dortevia.sdk.constants.PostStatusConst;
import com.dortevia.util.annotation.ClientCalled;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * EVEModule that handles the Payment Viewer.
 */
public class PosTransactionModule extends EVEModule {
	public static final String MODULE_NAME = "Payment Viewer";

	public static final String ACCESS_VIEW = MODULE_NAME + "-View";
	public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
	public static final String ACCESS_OPTIONS = MODULE_NAME + "-Options";
	public static final String ACCESS_VIEW_CREDIT_CARD = MODULE_NAME + "-View Credit Card Number";

	/**
	 * Returned as-is by getAccessList, so the permission names the framework sees are exactly
	 * these four, in this order.
	 */
	public static String[] ACCESS_KEY_LIST = new String[]{
		ACCESS_VIEW,
		ACCESS_DELETE,
		ACCESS_OPTIONS,
		ACCESS_VIEW_CREDIT_CARD,
	};

	public static final String KEY_SO = "so";
	/**
	 * Event key that carries the POS transaction ID into loadTransaction and deleteTransaction.
	 */
	public static final String KEY_POS_TRANSACTION_ID = "id key";
	public static final String KEY_POST = "post record";
	public static final String KEY_POS = "pos record";

	public static final String PROPERTY_CARD_REQUIRED_SECURITY_CODE = "CCRequiredSecurityCode";
	public static final String PROPERTY_CARD_REQUIRED_NAME_ON_CARD = "CCRequiredNameOnCard";
	public static final String PROPERTY_CARD_REQUIRED_ADDRESS = "CCRequiredAddress";
	public static final String PROPERTY_CARD_REQUIRED_POSTAL_CODE = "CCRequiredPostalCode";
	public static final String PROPERTY_CARD_REQUIRED_COUNTRY_CODE = "CCRequiredCountryCode";
	public static final String PROPERTY_VALIDATE_CC = "ValidateCCNumbers";

	public static final String PROPERTY_PCI_DSS_COMPLIANT = "PCI DSS Compliant";
	public static final String PROPERTY_PCI_DSS_DEFAULT = "false";

	public static final String PaymentMethodTable = "PaymentMethod";
	public static final String PaymentMethodName = "name";
	public static final String PaymentMethodName_FULL = PaymentMethodTable + "." + PaymentMethodName;

	public static final String PostStatusTable = "PostStatus";
	public static final String PostStatusName = "name";
	public static final String PostStatusName_FULL = PostStatusTable + "." + PostStatusName;

	public static final String METHOD_SEARCH = "transactionSearch";
	public static final String METHOD_LOAD = "loadTransaction";
	public static final String METHOD_DELETE = "deleteTransaction";
	public static final String METHOD_GET_SO_LIST = "getSOList";

	AccountingModule accountingModule = null;
	POSTransactionManager posTransManager = null;
	CustomerManager customerManager = null;
	SOManager soManager = null;
	PostManager postManager = null;
	SysUserManager userManager = null;
	Encryptor encryptor = null;

	static {
		sysPropertyNames.put(PROPERTY_CARD_REQUIRED_SECURITY_CODE, PROPERTY_CARD_REQUIRED_SECURITY_CODE);
		sysPropertyNames.put(PROPERTY_CARD_REQUIRED_NAME_ON_CARD, PROPERTY_CARD_REQUIRED_NAME_ON_CARD);
		sysPropertyNames.put(PROPERTY_CARD_REQUIRED_ADDRESS, PROPERTY_CARD_REQUIRED_ADDRESS);
		sysPropertyNames.put(PROPERTY_CARD_REQUIRED_POSTAL_CODE, PROPERTY_CARD_REQUIRED_POSTAL_CODE);
		sysPropertyNames.put(PROPERTY_CARD_REQUIRED_COUNTRY_CODE, PROPERTY_CARD_REQUIRED_COUNTRY_CODE);
		sysPropertyNames.put(PROPERTY_VALIDATE_CC, PROPERTY_VALIDATE_CC);
	}

	@Override
	public String getModuleName() {
		return MODULE_NAME;
	}

	@Override
	public String[] getAccessList() {
		return ACCESS_KEY_LIST;
	}

	@Override
	public void onInit() {
		// Every field stays null until this runs, so handlers called before onInit fail on the
		// first manager access.
		accountingModule = getInstance(AccountingModule.class);
		encryptor = Encryptor.getInstance(24, 11);

		posTransManager = new POSTransactionManager(getDBManager());
		customerManager = new CustomerManager(getDBManager());
		soManager = new SOManager(getDBManager());
		postManager = new PostManager(getDBManager());
		userManager = new SysUserManager(getDBManager());
	}

	@ClientCalled
	public EVEvent loadTransaction(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		try {
			int transID = event.getInt(KEY_POS_TRANSACTION_ID);
			HashMap<String, RecordCore> retValues = loadTransaction(transID);
			response.addObject("customer", retValues.get("customer"));
			response.addObject(KEY_SO, retValues.get(KEY_SO));
			POSTransactionRecord transactionRecord = new POSTransactionRecord(retValues.get(KEY_POS));
			SysUserRecord userRecord = userManager.findByID(transactionRecord.getUserID());
			response.addObject(KEY_POS, retValues.get(KEY_POS));
			response.addObject(KEY_POST, retValues.get(KEY_POST));
			response.addObject("User Name", userRecord.getUserName());
		} catch(Exception e) {
			e.printStackTrace();
			response = EVEventUtil.exceptionEvent(event, e);
		}
		return response;
	}

	@ClientCalled
	public EVEvent getSOList(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		try {
			String cardNumber = event.getString("CC Card Number");
			String soNumber = event.getString("num");
			String customerName = event.getString("customerName");
			String customerPO = event.getString("customerPO");
			String billTo = event.getString("billToName");
			String shipTo = event.getString("shipToName");
			int salesmanID = event.getInt("salesman");
			int locGrpID = event.getInt("locationGroup");
			int statusID = event.getInt("status");
			Date fulfillmentFrom = event.getDate("fulfillmentFrom");
			Date fulfillmentTO = event.getDate("fulfillmentTo");
			Date fulfilledFrom = event.getDate("fulfilledFrom");
			Date fulfilledTO = event.getDate("fulfilledTo");
			Date issuedTO = event.getDate("issuedTo");
			Date issuedFrom = event.getDate("issuedFrom");
			boolean containsProductNumOrDescr = event.contains("productDesc") || event.contains("productNum");
			String productNum = null;
			String productDescr = null;
			if(containsProductNumOrDescr) {
				productNum = event.getString("productNum");
				productDescr = event.getString("productDesc");
			}
			ArrayList customFields = (ArrayList) event.getObject("customFields");

			ArrayList theList = getSOList(cardNumber, soNumber, customerName, customerPO, billTo, shipTo, salesmanID, locGrpID, statusID, fulfillmentFrom, fulfillmentTO, fulfilledFrom, fulfilledTO, issuedTO, issuedFrom, containsProductNumOrDescr, productNum, productDescr, customFields);
			response.addObject(KeyConst.SEARCH_RESULTS, theList);
		} catch(SQLException e) {
			e.printStackTrace();
			response = EVEventUtil.exceptionEvent(event, e);
		}
		return response;
	}

	@ClientCalled
	public EVEvent deleteTransaction(EVEvent event) {
		int transID = event.getInt(KEY_POS_TRANSACTION_ID);
		if (event.contains("CC Transaction ID")) {
			// First lets charge the credit card.
			event.add("Transaction Type", 3);
			EVEvent response = accountingModule.chargeCreditCard(event);
			if (response.getMessageType() == MesgConst.MESG_ERROR)
				return response;
		}
		try {
			deleteTransaction(transID);
			return EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		} catch(FBException e) {
			return EVEventUtil.exceptionEvent(event, e);
		}
	}

	@ClientCalled
	public EVEvent transactionSearch(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		try {
			Money lowerAmount = event.getMoney(KeyConst.LOWER_AMOUNT);
			Money upperAmount = event.getMoney(KeyConst.UPPER_AMOUNT);
			Integer customerID = event.getIntValue(KeyConst.CUSTOMER_ID);
			Date endDate = event.getDate(KeyConst.DATE_END);
			Date startDate = event.getDate(KeyConst.DATE_START);
			Integer posted = event.getIntValue(KeyConst.POSTED);
			String soNum = event.getString(KeyConst.SO_NUM);
			Integer type = event.getIntValue(KeyConst.TYPE);
			boolean exactSONum = event.getBoolean(KeyConst.SO_EXACT);
			int start = event.getInt(KeyConst.START_INDEX);
			int count = event.getInt(KeyConst.RECORD_COUNT);

			SearchResults<PaymentSearch> retValues = transactionSearch(lowerAmount, upperAmount, customerID, endDate,
					startDate, posted, soNum, type, start, count, exactSONum);
			response.add(KeyConst.RESULT_COUNT, retValues.getFullCount());
			response.addList(KeyConst.SEARCH_RESULTS, retValues.getList());
		} catch (Exception e) {
			e.printStackTrace();
			response = EVEventUtil.exceptionEvent(event, e);
		}
		return response;
	}

	/**
	 * Deletes the transaction and its post record as one unit: nothing is committed unless both
	 * deletes succeed. The SO ID is read before the delete because the post lookup needs it. If no
	 * post record matches, the rollback also undoes the transaction delete already issued; any
	 * failure is rethrown as an FBException after rolling back.
	 */
	public boolean deleteTransaction(int transID) throws FBException {
		try {
			POSTransactionRecord rec = posTransManager.findByID(transID);
			int soID = rec.getSoID();
			delete(rec);
			// Same type, reference and order arguments as in loadTransaction, so delete removes
			// the post record that load returns.
			PostRecord postRec = postManager.findByTypeRefOrder(40, transID, 20, soID);
			if(postRec == null) {
				rollback();
				throw new FBException("Missing Post record.");
			}
			delete(postRec);
			commit();
			return true;
		} catch(Exception e) {
			rollback();
			e.printStackTrace();
			throw new FBException(e);
		}
	}

	/**
	 * Compares the characters at indexes 2 and 3 with a fixed two-character literal; the string
	 * must have at least four characters, or substring throws.
	 */
	public static boolean isCountryCodeAccount(String swipeData) {
		return swipeData.substring(2, 4).equals("59");
	}

	/**
	 * Expects the swipe text to contain both stripes in one string: a "%B" section with a 12 to 19
	 * character account, a caret, a 1 to 26 character name, a caret, four digits, text up to "?",
	 * then a ";" section with 12 to 19 word characters, "=", text and a closing "?". The
	 * country-code variant also requires three digits right after the first caret and after the
	 * "=".
	 */
	public static boolean validateSwipeData(String data) {
		if((data == null) || (data.trim().length() < 1))
			return false;
		if(isCountryCodeAccount(data)) {
		    return data.matches("%B([^\\n\\^]{12,19})\\^\\d{3}([^\\n\\^]{1,26})\\^(\\d{4})[^\\?]*\\?(;\\w{12,19}=\\d{3}[^\\?]*\\?)");
		} else {
			return data.matches("%B([^\\n\\^]{12,19})\\^([^\\n\\^]{1,26})\\^(\\d{4})[^\\?]*\\?(;\\w{12,19}=[^\\?]*\\?)");
		}
	}

	/**
	 * Returns everything from the first ";" to the end, so the result keeps the leading ";" and
	 * the closing "?"; null input yields an empty string instead of an exception.
	 */
	public static String getTrack2Data(String swipeData) {
		if(swipeData == null) return "";
		int index = swipeData.indexOf(';');
		if(index == -1)
			throw new IllegalArgumentException("swipe data with bad format!");
		return swipeData.substring(index, swipeData.length());
	}

	/**
	 * Accepts lengths 23 through 39 only. For example ";" plus a 16 character account plus "="
	 * plus five more characters plus "?" is 24 characters and passes the length test. The pattern
	 * then requires 12 to 19 word characters before "=", and three digits after it for
	 * country-code accounts.
	 */
	public static boolean validateTrack2Data(String data) {
		if(data.length() < 23)
			return false;
		if(data.length() > 39)
			return false;
		if(isCountryCodeAccount(data)) {
			return data.matches(";\\w{12,19}=\\d{3}[^\\?]*\\?");
		} else {
			return data.matches(";\\w{12,19}=[^\\?]*\\?");
		}
	}

	public HashMap<String, RecordCore> loadTransaction(int transID) throws SQLException {
		POSTransactionRecord rec = posTransManager.findByID(transID);
		// Only method IDs above CHECK have their reference decrypted; the confirmation is blanked
		// at the same time, so callers never receive it for those payments.
		if(rec.getPaymentMethodID() > PaymentMethodConst.CHECK.getId()) {
			rec.setReference(encryptor.decrypt(rec.getReference()));
			rec.setConfirmation("");
		}
		SORecord soRec = soManager.findByID(rec.getSoID());
		CustomerRecord custRec = customerManager.findByID(soRec.getCustomerID());
		// Type 40, order type 20 and the SO ID pick the one post record tied to this transaction,
		// matching the filters used in transactionSearch.
		PostRecord postRec = postManager.findByTypeRefOrder(40, transID, 20, soRec.getID());
		// Keys are "customer", KEY_SO, KEY_POS and KEY_POST; the client handler reads these exact
		// keys back.
		HashMap<String, RecordCore> retValues = new HashMap<String, RecordCore>();
		retValues.put("customer", custRec.getCore());
		retValues.put(KEY_SO, soRec.getCore());
		retValues.put(KEY_POS, rec.getCore());
		retValues.put(KEY_POST, postRec.getCore());
		return retValues;
	}

	/**
	 * Finds sales orders with positive-amount POS payments that match the given filters, limited
	 * to the session's location groups, and groups the payments under their order.
	 */
	public ArrayList getSOList(String cardNumber, String soNumber, String customerName, String customerPO, String billTo, String shipTo, int salesmanID, int locGrpID, int statusID, Date fulfillmentFrom, Date fulfillmentTO, Date fulfilledFrom, Date fulfilledTO, Date issuedTO, Date issuedFrom, boolean containsProductNumOrDescr, String productNum, String productDescr, ArrayList customFields) throws SQLException {
		SelectHelper helper = new SelectHelper(getDBManager(), "SO");
		helper.addAlias("SO.ID", "soID");
		helper.addAlias("SO.num", "soNumber");
		helper.addAlias("SO.dateIssued", "soDateIssued");
		helper.addAlias("SO.salesman", "soSalesPerson");
		helper.addAlias("POSTransaction.ID", "ccPOSID");
		helper.addAlias("POSTransaction.reference", "ccNum");
		helper.addAlias("POSTransaction.paymentMethodID", "ccMethodID");
		helper.addAlias("POSTransaction.dateTime", "ccDate");
		helper.addAlias("POSTransaction.amount", "ccAmount");
		helper.addAlias("POSTransaction.transactionID", "ccTransID");
		helper.addInnerJoin("Customer", "SO.customerID");
		helper.addInnerJoin("POSTransaction", "soID", "SO.ID");
		// The searched number is encrypted first because the reference column holds ciphertext,
		// and the comparison is made against that stored value.
		cardNumber = encryptor.encrypt(cardNumber);
		helper.andFilter("POSTransaction.reference", cardNumber);
		helper.likeClause("SO.num", soNumber);
		helper.likeClause("Customer.name", customerName);
		helper.likeClause("SO.customerPO", customerPO);
		helper.andFilter("POSTransaction.amount", Integer.valueOf(0), " > ");
		// One operator per field; the bill-to and ship-to arrays below must stay the same length
		// as this one.
		String[] comps = {" CONTAINING ", " CONTAINING ", " CONTAINING ", " CONTAINING "};
		// The text is wrapped in single quotes with embedded quotes doubled, then matched with
		// CONTAINING against name, address, city and zip, any of which may match.
		if(billTo != null && billTo.length() > 0) {
			// quoted SQL literal, embedded quotes doubled
			billTo = "'" + billTo.replace("'", "''") + "'";
			String[] billToFields = {"SO.billToName", "SO.billToAddress", "SO.billToCity", "SO.billToZip"};
			String[] billToValues = {billTo, billTo, billTo, billTo};
			helper.orFilter(billToFields, comps, billToValues);
		}
		if(shipTo != null && shipTo.length() > 0) {
			shipTo = "'" + shipTo.replace("'", "''") + "'";
			String[] shipToFields = {"SO.shipToName", "SO.shipToAddress", "SO.shipToCity", "SO.shipToZip"};
			String[] shipToValues = {shipTo, shipTo, shipTo, shipTo};
			helper.orFilter(shipToFields, comps, shipToValues);
		}
		if(salesmanID > 0) {
			// The salesman ID is turned into the user name because SO.salesman is compared by
			// name, and an unknown ID adds no filter.
			SysUserRecord sysUserRecord = SysUserManager.getInstance(getDBManager()).findByID(salesmanID);
			if(sysUserRecord != null)
				helper.likeClause("SO.salesman", sysUserRecord.getUserName());
		}
		if(locGrpID > 0) {
			helper.likeClause("SO.locationGroupID", Integer.toString(locGrpID));
		}
		helper.dateRangeFilter("SO.dateIssued", issuedFrom, issuedTO, false);
		helper.dateRangeFilter("SO.dateFirstShip", fulfillmentFrom, fulfillmentTO, false);
		helper.dateRangeFilter("SO.dateCompleted", fulfilledFrom, fulfilledTO, false);
		if(containsProductNumOrDescr) {
			helper.addInnerJoin("SOItem", "SOID", "SO.ID");
			helper.addInnerJoin("Product", "SOItem.productID");
			helper.likeClause("SOItem.productNum", productNum);
			helper.likeClause("Product.description", productDescr);
		}
		// Status 1 selects every order whose status ID is below 60, a value above 1 must match
		// exactly, and zero or less leaves status open.
		if(statusID == 1) {
			helper.andFilter("SO.statusID", Integer.valueOf(60), " < ");
		} else if(statusID > 1) {
			helper.andFilter("SO.statusID", Integer.valueOf(statusID));
		}
		// Always restricts results to the location groups stored in the session under
		// "userLocationGroups".
		Object[] locGroups = (Object[]) getSession().getVariable("userLocationGroups");
		helper.orFilter("SO.locationGroupID", locGroups);
		helper.orderBy(new String[]{"SO.dateIssued", "POSTransaction.dateTime"});

		CustomFieldModule.addCustomFieldFilters(helper, customFields, "SO");
		ResultSet rs = helper.runSelect();
		// Keyed by SO ID so that several payments on one order collapse into a single row; each
		// row is {number, date issued, salesperson, payment list, SO ID} and the list must stay at
		// index 3.
		HashMap<Integer, Object[]> soList = new HashMap<Integer, Object[]>();
		while (rs.next()) {
			int soID = rs.getInt("soID");
			String soNum = rs.getString("soNumber");
			Date soDateIssued = rs.getDate("soDateIssued");
			String soSalesPerson = rs.getString("soSalesPerson");
			int ccPOSID = rs.getInt("ccPOSID");
			// Same decryption rule as loadTransaction: method IDs above CHECK are decrypted, and
			// all others are used as stored.
			String ccNum = rs.getInt("ccMethodID") > PaymentMethodConst.CHECK.getId() ? encryptor.decrypt(rs.getString("ccNum")) : rs.getString("ccNum");
			Date ccDate = rs.getDate("ccDate");
			Money ccAmount = new Money(rs.getDouble("ccAmount"));
			String ccTransID = rs.getString("ccTransID");
			// An order already seen gets another payment row {card number, date, amount,
			// transaction ID, POS ID} appended; the first payment creates the order row with a new
			// list.
			if (soList.containsKey(soID)) {
				Object[] rowSO = soList.get(soID);
				ArrayList<Object[]> paymentList = (ArrayList<Object[]>) rowSO[3];
				Object[] rowPayment = {UtilCreditCard.getCreditCardNumber(ccNum, false), ccDate, ccAmount, ccTransID, ccPOSID};
				paymentList.add(rowPayment);
				rowSO[3] = paymentList;
				soList.put(soID, rowSO);
			} else {
				ArrayList<Object[]> paymentList = new ArrayList<Object[]>();
				Object[] rowPayment = {UtilCreditCard.getCreditCardNumber(ccNum, false), ccDate, ccAmount, ccTransID, ccPOSID};
				paymentList.add(rowPayment);
				Object[] rowSO = {soNum, soDateIssued, soSalesPerson, paymentList, soID};
				soList.put(soID, rowSO);
			}
		}
		rs.close();

		// Orders come out in HashMap iteration order, not in the ORDER BY order, while the
		// payments inside each order keep the order in which the rows arrived.
		ArrayList<Object[]> theList = new ArrayList<Object[]>(soList.values());
		return Util.convertToTableRowData(theList, 4);
	}

	/**
	 * Pages through payments joined to their order, customer, method name and post status,
	 * returning one page plus the total number of matches.
	 */
	public SearchResults<PaymentSearch> transactionSearch(Money lowerAmount, Money upperAmount, Integer customerID,
			Date endDate, Date startDate, Integer posted, String soNum, Integer type, int start, int count, boolean exactSONum)
			throws Exception {
		final String ALIAS_PAYMENT_NAME = "payment_name";
		final String ALIAS_CUSTOMER_NAME = "customer_name";
		final String ALIAS_POSTSTATUS_NAME = "post_status_name";
		SelectHelper helper;

		String[] cols = new String[] { "POSTransaction.amount", "SO.num",
				"POSTransaction.dateTime", "POSTransaction.ID" };

		helper = new SelectHelper(getDBManager(), "POSTransaction");
		// Distinct is needed because the several joins could otherwise repeat a transaction row.
		helper.setDistinct(true);

		helper.setColumns(cols);
		helper.addAlias(PaymentMethodName_FULL, ALIAS_PAYMENT_NAME);
		helper.addAlias("Customer.name", ALIAS_CUSTOMER_NAME);
		helper.addAlias(PostStatusName_FULL, ALIAS_POSTSTATUS_NAME);
		helper.addTable("SO", "POSTransaction.soID");
		helper.addTable("Customer", "SO.customerID");
		helper.addTable(PaymentMethodTable, "POSTransaction.paymentMethodID");
		helper.addTable(PostStatusTable, "Post.statusID");
		// Post is joined by refID to the transaction ID, and the two filters below narrow it to
		// the payment post rows of sales orders.
		helper.addTable("Post", "refID", "POSTransaction.ID");
		helper.andFilter("Post.orderTypeID", Integer.valueOf(20));
		helper.andFilter("Post.typeID", Integer.valueOf(40)); // post type of type
															// Payment
		helper.orderBy(new String[] { "POSTransaction.dateTime", "SO.num" });
		if(lowerAmount != null) {
			helper.andFilter("POSTransaction.amount", lowerAmount, " >= ");
		}
		if(upperAmount != null) {
			helper.andFilter("POSTransaction.amount", upperAmount, " <= ");
		}
		if(customerID != null) {
			helper.andFilter("Customer.ID", customerID);
		}
		if(endDate != null) {
			// An end date at any time of day is moved to 23:59:59 of the same calendar day, so
			// transactions made later that day are still included.
			Calendar c = Calendar.getInstance();
			c.setTime(endDate);
			c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 23, 59, 59);
			endDate = c.getTime();
			helper.andFilter("POSTransaction.dateTime", endDate, " <= "); 
		}
		if(startDate != null) {
			helper.andFilter("POSTransaction.dateTime", startDate, " >= ");
		}
		if(posted != null) {
			helper.andFilter("Post.statusID", posted);
		}
		// exactSONum chooses between equality and a LIKE match; a null number adds neither.
		if(soNum != null) {
			if(exactSONum) {
				helper.andFilter("SO.num", soNum);
			} else {
				helper.likeClause("SO.num", soNum);
			}
		}
		if(type != null) {
			helper.andFilter("POSTransaction.paymentMethodID", type);
		}
		// Only rows start through start plus count are read here; the full count is worked out
		// separately below.
		ResultSet rs = helper.runSelect(start, count);

		ArrayList<PaymentSearch> searchResults = new ArrayList<PaymentSearch>();
		while(rs.next()) {
			PaymentSearch search = new PaymentSearchImpl();
			search.setId(rs.getInt("ID"));
			search.setAmount(new Money(rs.getDouble("amount")));
			search.setCustomerName(rs.getString(ALIAS_CUSTOMER_NAME));
			search.setDate(rs.getDate("dateTime"));
			search.setSoNum(rs.getString("num"));
			// Status and type are turned into constants by their names from the joined tables, so
			// renaming a PostStatus or PaymentMethod row changes the lookup result.
			search.setStatus(PostStatusConst.getConstant(rs.getString(ALIAS_POSTSTATUS_NAME)));
			search.setType(PaymentMethodConst.getConstant(rs.getString(ALIAS_PAYMENT_NAME)));
			searchResults.add(search);
		}
		DBUtil.closeResultSet(rs);

		// get the total number of records
		int resultCount = searchResults.size();
		// A short first page already holds every match, so its size is the total: start 0, count
		// 50 and 12 rows gives 12 without a second query. A full page, or any later page, runs
		// getSelectCount to get the real total.
		if(resultCount == count || start > 0) {
			resultCount = helper.getSelectCount();
		}
		return new SearchResults<PaymentSearch>(resultCount, searchResults);
	}
}
