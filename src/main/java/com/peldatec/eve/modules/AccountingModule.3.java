package com.peldatec.eve.modules;

import com.peldatec.client.common.EVEManager;
import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.receiptitem.ReceiptItemRecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysproperties.SysPropertiesRecord;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.eve.security.UserCredentials;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.Customer;
import com.dortevia.sapi.DataManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.MerchantServicesConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.util.annotation.ClientCalled;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This Module handles interfacing FBi with an accounting program. The
 * AccountingModule class's responsibilities include registering with the EVE
 * Messaging Bus for accounting events and forwarding them to the accounting
 * system.
 * 
 */
public class AccountingModule extends EVEModule implements AccountingConst, MerchantServicesConst {

	private Log logger = LogFactory.getLog(getClass());
	/**
	 * This buffer is static, so error text is shared by every instance of the module. It is
	 * cleared only by setError(response, message).
	 */
	private static StringBuilder errorMessage = new StringBuilder();

	// Hook information
	protected static final int[] tableTriggerIDs;
	
	protected static final String[] hookMethods;

	/**
	 * Unlike the driver settings, registration state is per instance.
	 */
	private boolean hooksAreRegistered = false;
	
	
	/**
	 * These settings and the driver are static, so all instances of the module share them.
	 */
	private static boolean useCurrentASFile;

	private static String accountingLoc;
	private static String accountingPort;
	
	private static IAccountingDriver accountingDriver;
	
	private SysPropertiesManager sysPropertiesManager = null;
	private CustomerManager customerManager = null;
	private SysUserManager sysUserManager = null;
	private SOItemManager soItemManager = null;

	private static int numCurrentlyConnected;

	/**
	 * This method will Register any trigger hooks from this Module, so that whenever
	 * a trigger event comes through, it will know which method of this class for it
	 * to call.
	 * 
	 * @param mbc The MessageBroadcaster that it should register the hooks with
	 */
	public void registerHooks(MessageBroadcaster mbc) {
		logger.trace("In registerHooks");

		// Guards against registering the same hooks twice with the broadcaster.
		if (hooksAreRegistered)
			return;

		for (int i = 0; i < tableTriggerIDs.length; i++) {
			// Entry i of tableTriggerIDs pairs with entry i of hookMethods. Both arrays must have
			// the same length and order, and remoteTrigger relies on the same pairing.
			mbc.registerHook(tableTriggerIDs[i], this, hookMethods[i]);
		}
		hooksAreRegistered = true;
	}
	
	/**
	 * This method will Un_Register any trigger hooks from this Module, so that whenever
	 * a trigger event comes through it won't do anything.
	 * 
	 * @param mbc The MessageBroadcaster that it should unregister the hooks from
	 */
	public void unregisterHooks(MessageBroadcaster mbc) {
		
		// Without this guard, unregistering an instance that was never registered would still call
		// the broadcaster.
		if (!hooksAreRegistered)
			return;

		for (int i = 0; i < tableTriggerIDs.length; i++)
			mbc.unregisterHook(tableTriggerIDs[i], this, hookMethods[i]);

		hooksAreRegistered = false;
	}

	/**
	 * This method will setup an EVEManager which is connected to another Instance of FBi
	 * that is set to handle accounting operations. 
	 * 
	 * @param event
	 * @return The newly connected EVEManager. This object can send Events back to the
	 * remote Instance of FBi.
	 */
	public EVEManager setupEVEManager(EVEvent event) {
		EVEManager eveManager = EVEManagerUtil.createEVEManager();
		String serverName = "";
		
		try {
			logger.debug("accountingLoc = " + accountingLoc);
			logger.debug("accountingPort = " + accountingPort);
			
			SysUserRecord sysUserRecord = sysUserManager.findByID(getUserID());
			
			// No user record means no credentials to log in with. The null return is treated by
			// rethrowEvent as a failed setup.
			if (sysUserRecord == null) // user not logged in.
				return null;

			serverName = "EVE Server";
			// A null or non-numeric accountingPort throws NumberFormatException, which only the
			// SQLException handler would not catch.
			int port = Integer.parseInt(accountingPort);
			String username = sysUserRecord.getUserName();
			String encryptedPassword = sysUserRecord.getUserPwd();

			UserCredentials userCredentials = new UserCredentialsImpl(username, encryptedPassword);
			eveManager.setSourceName("Default");
					
			if (eveManager.connect(serverName, accountingLoc, port, userCredentials)) {
			} else {
				String errorMessage = "Unable to connect to server: " + serverName;
				logger.fatal(errorMessage);
				// A refused connection yields null, the same signal as a missing user.
				eveManager = null;
			}
		} catch (SQLException e) {
			String errorMessage = "Unable to connect to server: " + serverName + "  Exception = " + e.getMessage();
			logger.fatal(errorMessage);
			return null;
		}
		
		return eveManager;
	}

	/**
	 * This method's responsibility is to send an Event to a remote instance of FBi for
	 * processing. It will return the Response event that comes back from the remote
	 * server.
	 * 
	 * @param event This is the Event that needs to be sent to the remote Instance of FBi
	 * @return The status of the event that came back from the remote Instance of FBi
	 */
	private EVEvent rethrowEvent(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		EVEManager eveManager = setupEVEManager(event);

		if (eveManager == null) {
			String errorMessage = "An EveManager to the Server handling the Accounting System could not be setup.";
			logger.fatal(errorMessage);
			setError(response);
			
			return response;
		}

		logger.trace("Just before rethrowing the Event");

		// The destination is rebuilt from a request made by the connected manager, keeping only
		// the module and handler names, so the event is addressed through the remote connection.
		event.setDestination(eveManager.createRequest(event.getDestination().getModule(), event.getDestination().getHandler()).getDestination());
		event.setMessageType(101);
		// The source is read before sending so the reply can be pointed back at the original
		// caller after sendAndWait replaces the event.
		EventLocation source = event.getSource();
		response = eveManager.sendAndWait(event);
		// Each rethrow opens and closes its own connection; nothing is kept between calls.
		eveManager.disconnect();
		System.out.println("Response's destination: " + response.getDestination().getPrimaryAddress());
		if (source != null) {
			System.out.println("Event's source: " + source.getPrimaryAddress());
		}
		response.setDestination(source);
		
		if (response.getMessageType() != 102) {
			logger.fatal("Error Code = " + response.getInt("errorCode"));
			String errorMessage = ErrorHandler.getErrorMessage(response);
			logger.fatal(errorMessage);
			setError(response);
			
			return response;
		}
		
		logger.trace("Rethrowing the event worked.");
		
		return response;
	}

	/**
	 * This method is to be called remotely from another instance of FBi. This method will
	 * just decide which trigger to call for the event that is passed in.
	 * 
	 * @param event This contains the information about what Trigger hook that this method
	 * needs to call. Also, a piece of information may be contained here which needs to be
	 * passed to this Trigger hook.
	 * @return A copy of the Status of the call to the trigger hook.
	 */
	@ClientCalled
	public EVEvent remoteTrigger(EVEvent event) {
		logger.trace("In remoteTrigger");

		EVEvent response = EVEventUtil.createResponse(event, 102);
		int triggerID = event.getInt("accountingTriggerID");
		
		// The loop does not stop at the first match, so each entry whose ID equals triggerID is
		// invoked. If no ID matches, the response comes back with no "accountingHookResult" entry.
		for (int i = 0; i < tableTriggerIDs.length; i++) {
			if (tableTriggerIDs[i] == triggerID) {
				logger.trace("Wanting to call hook method = " + hookMethods[i]);
				
				try {
					// The hook is found by name as a public method taking exactly one EVEvent.
					// Renaming a hook or changing its parameters makes the lookup throw, and the
					// catch below turns that into an exception event.
					Method m = getClass().getMethod(hookMethods[i], new Class[] { EVEvent.class });
					Object ret = m.invoke(this, new Object[] { event });
					// The hook must return an int. A null or non-Integer return throws inside the
					// try and becomes an exception event rather than a result.
					response.add("accountingHookResult", (int) (Integer) ret);
				} catch (Exception e) {
					logger.fatal("\n\nremoteTrigger is dying.\n\n");
					e.printStackTrace();
					response = EVEventUtil.exceptionEvent(event, e);
				}
			}
		}
		return response;
	}

	public int onCustomerEvent(EVEvent event) {
		logger.trace("In onCustomerEvent");
		int customerID = event.getInt("customer ID");
		int retValue;
		
		try {
			retValue = onCustomerEvent(customerID);
			return retValue;
		} catch (SapiException sapiException) {
			// The accounting system is handled by another server; forward the trigger there.
			EVEvent outbound = event.getCopy(accountingLoc);
			outbound.setDestination(new EventLocation(accountingLoc, "Accounting", "remoteTrigger"));
			// This ID is what remoteTrigger on the receiving instance uses to choose the hook. It
			// must appear in tableTriggerIDs there, or no hook runs and "accountingHookResult" is
			// absent from the reply.
			outbound.add("accountingTriggerID", CustomerModule.TRIGGER_CUSTOMER_CHANGE);
			EVEvent response = rethrowEvent(outbound);
			
			// A reply whose message type is not 102 is reported to the caller as -1. Otherwise the
			// remote hook's own int result is passed through.
			if (response.getMessageType() != 102)
				retValue = -1;
			else
				retValue = response.getInt("accountingHookResult");
			
			return retValue;
		}
	}

	public int onVendorEvent(EVEvent event) {
		logger.trace("In onVendorEvent");
		int vendorID = event.getInt("vendor ID");
		int retValue;
		
		try {
			retValue = onVendorEvent(vendorID);
		} catch (SapiException se) {
			// The accounting system is handled by another server; forward the trigger there.
			EVEvent outbound = event.getCopy(accountingLoc);
			outbound.setDestination(new EventLocation(accountingLoc, "Accounting", "remoteTrigger"));
			outbound.add("accountingTriggerID", VendorModule.TRIGGER_VENDOR_CHANGE);
			EVEvent response = rethrowEvent(outbound);
			
			if (response.getMessageType() != 102)
				retValue = -1;
			else
				retValue = response.getInt("accountingHookResult");
		}
		
		return retValue;
	}

	public int onOrderShipped(EVEvent event) {
		logger.trace("In onOrderShipped");
		int shipID = event.getInt("shipID");
		
		return onOrderShippedEvent(shipID);
	}

	public int onSOItemFulfilled(EVEvent event) {
		logger.trace("In onSOItemFulfilled");
		int soItemID = event.getInt("soItemID");
		int refItemID = event.getInt("refItemID");
		Quantity qtyFulfilled = event.getQuantity("qty");
		Money totalCost = null;
		
		try {
			SOItemRecord soItemRecord = soItemManager.findByID(soItemID);
			
			// Only credit returns and drop ships carry their cost in the event.
			if (soItemRecord.getTypeID() == SOItemTypeConst.CREDIT_RETURN.getId()
					|| soItemRecord.getTypeID() == SOItemTypeConst.DROP_SHIP.getId()) {
				// For other item types totalCost stays null when passed on.
				totalCost = event.getMoney("cogs");
			}
			
			return onSOItemFulfilled(soItemID, refItemID, qtyFulfilled, totalCost, soItemRecord);
		} catch (SQLException e) {
			appendErrorMessage(e.getMessage());
			e.printStackTrace();
			// A lookup failure is reported as 52, with the text kept in the shared error buffer.
			return 52;
		}
	}

	public int onPOItemFulfilled(EVEvent event) {
		logger.trace("In onPOItemFulfilled");
		int poItemID = event.getInt("poItemID");
		int refItemID = event.getInt("refItemID");
		Quantity qtyFulfilled = event.getQuantity("qty");
		
		return onPOItemFulfilled(poItemID, refItemID, qtyFulfilled);
	}

	public int onReconciledItems(EVEvent event) {
		logger.trace("In onReconciledItems");
		List<ReceiptItemRecord> reconciledReceiptItemRecords = event.getRecordList("ReceiptItemDetails",
				ReceiptItemRecord.class);
		int poID = event.getInt("Purchase Order");
		
		return onReconciledItems(reconciledReceiptItemRecords, poID);
	}

	public int onDeletePOItem(EVEvent event) {
		logger.trace("In onDeletePOItem");
		int poItemID = event.getInt("poItemID");
		
		return onDeletePOItem(poItemID);
	}

	public int onManufactureEvent(EVEvent event) {
		logger.trace("In onManufactureEvent");
		int woID = event.getInt("WOID");
		ArrayList rawGoods = (ArrayList) event.getObject("consumedItems");
		ArrayList finishedGoods = (ArrayList) event.getObject("disassembledItems");
		int classID = event.getInt("qbClassID");
		
		return onManufactureEvent(woID, rawGoods, finishedGoods, classID);
	}

	public int onPrePartDelete(EVEvent event) {
		logger.trace("In onPrePartDelete");
		int partID = event.getInt("part ID");
		
		return onPrePartDelete(partID);
	}

	public int onCustomerDelete(EVEvent event) {
		logger.trace("In onCustomerDelete");
		int customerID = event.getInt("customer ID");
		
		return onCustomerDelete(customerID);
	}

	public int onVendorDelete(EVEvent event) {
		logger.trace("In onVendorDelete");
		int vendorID = event.getInt("vendor ID");
		
		return onVendorDelete(vendorID);
	}

	public int onPaymentEvent(EVEvent event) {
		logger.trace("In onPaymentEvent");
		boolean isRecordDeleted = event.getBoolean("isRecordDeleted");
		boolean[] changedValues = (boolean[]) event.getArray("changes");
		Object[] newValues = (Object[]) event.getArray("newValues");
		int id = event.getInt("recordID");
		
		return onPaymentEvent(isRecordDeleted, changedValues, newValues, id);
	}

	/**
	 * This method's responsibility is to charge a Customer's credit card and return
	 * the results from the charge. The data read from the event depends on the
	 * Transaction Type. The Transaction results are returned from this method.
	 * 
	 * @param event
	 * @return The results from the credit card charge, or an exception event on an error.
	 */
	public EVEvent chargeCreditCard(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);

		// First step is to figure out what it is we're doing.
		int transType = event.getInt("Transaction Type");

		// Second step is to obtain whichever credit card transaction data
		// components are needed
		boolean CCTransactionID = event.contains("CC Transaction ID");
		boolean containsCCSwipeData = event.contains("CC Swipe Data");

		String swipeData = null;
		String cardNumber = null;
		Integer cardExpMonth = null;
		Integer cardExpYear = null;
		Money amount = null;
		String transID = null;
		String cardSecurityCode = null;
		String nameOnCard = null;
		String cardAddress = null;
		String cardPostalCode = null;
		String cardCountryCode = null;
		String commercialCardCode = null;
		Money salesTaxAmount = null;

		// Each type of credit card transaction needs slightly different data.

		switch (transType) {
		case 2:
			amount = (Money) event.getMoney("CC Amount");

			// Check for a transaction ID
			if (CCTransactionID)
				transID = (String) event.getString("CC Transaction ID");
			else {
				cardSecurityCode = event.getString("CC Security Code");
				nameOnCard = event.getString("CC Name On Card");
				cardAddress = event.getString("CC Address");
				cardPostalCode = event.getString("CC Postal Code");
				cardCountryCode = event.getString("CC Country Code");
				commercialCardCode = event.getString("CC Commercial Code");
				salesTaxAmount = (Money) event.getMoney("CC Sales Tax Amount");

				// Swipe data takes precedence; card number and expiry are read only when no swipe
				// data is present.
				if (containsCCSwipeData)
					swipeData = (String) event.getString("CC Swipe Data");
				else {
					cardNumber = (String) event.getString("CC Card Number");
					cardExpMonth = (Integer) event.getInt("CC Exp Month");
					cardExpYear = (Integer) event.getInt("CC Exp Year");
				}
			}
			break;
		case 3:
			transID = (String) event.getString("CC Transaction ID");

			break;
		// Type 4 always reads the transaction ID and also needs either swipe data or a card
		// number.
		case 4:
			amount = (Money) event.getMoney("CC Amount");
			nameOnCard = event.getString("CC Name On Card");
			commercialCardCode = event.getString("CC Commercial Code");
			salesTaxAmount = (Money) event.getMoney("CC Sales Tax Amount");
			transID = (String) event.getString("CC Transaction ID");

			if (event.contains("CC Swipe Data"))
				swipeData = (String) event.getString("CC Swipe Data");
			else {
				cardNumber = (String) event.getString("CC Card Number");
				cardExpMonth = (Integer) event.getInt("CC Exp Month");
				cardExpYear = (Integer) event.getInt("CC Exp Year");
			}
			break;
		default:
			amount = (Money) event.getMoney("CC Amount");
			cardSecurityCode = event.getString("CC Security Code");
			nameOnCard = event.getString("CC Name On Card");
			cardAddress = event.getString("CC Address");
			cardPostalCode = event.getString("CC Postal Code");
			cardCountryCode = event.getString("CC Country Code");
			commercialCardCode = event.getString("CC Commercial Code");
			salesTaxAmount = (Money) event.getMoney("CC Sales Tax Amount");

			if (event.contains("CC Swipe Data"))
				swipeData = (String) event.getString("CC Swipe Data");
			else {
				cardNumber = (String) event.getString("CC Card Number");
				cardExpMonth = (Integer) event.getInt("CC Exp Month");
				cardExpYear = (Integer) event.getInt("CC Exp Year");
			}
			break;
		} // Finished getting the needed data, call helper function.
		try {
			// Fields not read for this transaction type are passed as null. The two presence flags
			// are passed as well, so the helper can tell which inputs apply.
			HashMap<String, String> rtn = chargeCreditCard(transType, CCTransactionID
				, containsCCSwipeData, swipeData, cardNumber, cardExpMonth, cardExpYear
				, amount, transID, cardSecurityCode, nameOnCard, cardAddress
				, cardPostalCode, cardCountryCode, commercialCardCode, salesTaxAmount);
			
			for (String s : rtn.keySet()) {
				response.add(s, rtn.get(s));
			}
		} catch (SapiException se) {
			// Every SapiException is reported the same way, whatever its status code.
			response = EVEventUtil.exceptionEvent(event, new Exception("A Merchant Service is not yet Setup."));
		} catch (Exception e) {
			e.printStackTrace();
			response = EVEventUtil.exceptionEvent(event, e);
		}

		return response;
	}

	/**
	 * This method will reset all of the accounting tables so that they all do not
	 * have a postStatusID associated to them.
	 * 
	 */
	@ClientCalled
	public EVEvent resetAccounting(EVEvent event) {
		logger.trace("In AccountingModule:resetAccounting()");
		
		EVEvent response = EVEventUtil.createResponse(event, 102);
		
		try {
			resetAccounting();
		} catch (SapiException sapiException) {
			// Unlike resetPostStatus, any SapiException here forwards the original event
			// unchanged.
			response = rethrowEvent(event);
		}
		
		return response;
	}

		
	/**
	 * This method will reset all of the accounting tables so that they all have the
	 * same postStatusID associated with them.
	 * 
	 * @param event Holds the date range (dateFrom, dateTo) and the postStatusID that
	 * all accounting records will get assigned to them
	 */
	@ClientCalled
	public EVEvent resetPostStatus(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		Date dateFrom = event.getDate("dateFrom");
		Date dateTo = event.getDate("dateTo");
		int newStatusID = event.getInt("postStatusID");
		
		try {
			resetPostStatus(dateFrom, dateTo, newStatusID);
		} catch (SapiException se) {
			// Only 6004 forwards the request to the other instance. 6003 and 6006 share one
			// message and also set doneFlag. Any other code rolls back.
			switch (se.getStatusCode()) {
			case 6003:
			case 6006:
				errorMessage.append("There is already an Export in progress either by yourself or someone else.  Please wait until it is finished.");
				response.add("doneFlag", true);
				setError(response);
				break;
			case 6004:
				response = rethrowEvent(event);
				break;
			case 6005:
				setError(response, "You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
				break;
			default:
				se.printStackTrace();
				rollback();
				response = EVEventUtil.exceptionEvent(event, se);
			}
		} catch (Exception e) {
			e.printStackTrace();
			rollback();
			response = EVEventUtil.exceptionEvent(event, e);
		}

		return response;
	}
	
	private EVEvent setError(EVEvent response, String errorMessage) {
		appendErrorMessage(errorMessage);
		logger.warn(errorMessage);
		String errMsg = getErrorMessage();
		// The buffer is emptied after being read so the next error does not repeat this text.
		AccountingModule.errorMessage = new StringBuilder();
		
		return ErrorHandler.setError(response, errMsg, this.getClass().getName());
	}
	
	private EVEvent setError(EVEvent response) {
		// This prints the current stack to standard error each time an error response is built
		// this way.
		Thread.dumpStack();
		
		// This form does not clear the buffer, so its text remains and is included in the next
		// error that is reported.
		return ErrorHandler.setError(response, getErrorMessage(), this.getClass().getName());
	}
	
	public EVEvent setAccountingTemp(EVEvent event) throws SQLException {
		logger.trace("In AccountingModule:setAccountingTemp()");
		EVEvent response = EVEventUtil.createResponse(event, 102);

		// Boolean.valueOf gives false for a null or unrecognised string. This value holds only
		// while the helper runs; it is replaced from the stored property below.
		useCurrentASFile = Boolean.valueOf((String) event.get("Acct UseCurrent"));

		String accountSysType = (String) event.get("Acct Type");
		String accountFilename = (String) event.get("Acct Filename");
		String accountLoc = (String) event.get("Acct_Location");
		String accountPort = (String) event.get("Acct_Port");

		try {
			boolean initAccountDriver = setAccountingTemp(accountSysType, accountFilename, accountLoc, accountPort);
			if (!initAccountDriver) {
				response = EVEventUtil.exceptionEvent(event, new Exception(
						"The accounting module could not connect to accounting system.  The accounting system is not being updated."));
			}
		} catch (SapiException se) {
			switch (se.getStatusCode()) {
			case 6003:
				response = EVEventUtil.exceptionEvent(event, new Exception(accountingDriver.getErrorMessage()));
				break;
			case 6004:
				// Location and port are blanked before forwarding, so the receiving instance gets
				// no location or port values in the event.
				event.add("Acct_Location", (String) null);
				event.add("Acct_Port", (String) null);
				response = rethrowEvent(event);
				break;
			case 6006:
				// Returning here skips the property reload below. Status codes not listed leave
				// the response as a normal one.
				return EVEventUtil.exceptionEvent(event, new Exception("Invalid data"));
			}
		}

		SysPropertiesRecord pUseCurrentASFile = sysPropertiesManager.findByKey("Acct UseCurrent");

		// A missing property counts as false.
		useCurrentASFile = pUseCurrentASFile != null && Boolean.valueOf(pUseCurrentASFile.getSYSValue());

		return response;
	}

	@ClientCalled
	public EVEvent killQuickBooks(EVEvent event) {
		logger.info("Attempting to kill QB");
		try {
			// /F forces termination. exec does not wait for the command, and any failure is only
			// printed, so the response is always a normal one.
			String command = "taskkill /F /IM QBW32.exe";
			Runtime.getRuntime().exec(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return EVEventUtil.createResponse(event, 102);
	}

	@ClientCalled
	public EVEvent testConnection(EVEvent request) {
		logger.info("Testing Connection to QB");
		boolean isConnected;
		EVEvent response = EVEventUtil.createResponse(request, 102);
		
		try {
			isConnected = testConnection();
			// With no driver, the response stays a normal one carrying ConnectionStatus false; the
			// reason is only recorded in the error buffer.
			if (!isConnected && accountingDriver != null) {
				String message = accountingDriver.getErrorMessage();
				// Driver messages starting with this prefix are replaced by one that names the
				// company file.
				if (message.startsWith("Error code = 0x0")) {
					message = "Could not connect to the file: " + accountingDriver.getCompanyFilename();
				}
				response = EVEventUtil.exceptionEvent(request, new Exception(message));
			}
			// The status is added even when the response has already become an exception event.
			response.add("ConnectionStatus", isConnected);
		} catch (Exception e) {
			e.printStackTrace();
			response = EVEventUtil.exceptionEvent(request, e);
		}
		
		return response;
	}
	
	@ClientCalled
	public EVEvent getCustomerBalance(EVEvent request) {
		EVEvent response = EVEventUtil.createResponse(request, 102);
		try {
			int customerID = request.getInt("customer ID");
			DataManager dataManager = SapiFactory.createSapiCreator(this).createDataManager();
			Customer cust = getCustomerBalance(dataManager.getCustomer(customerManager.findByID(customerID)));
			
			if (cust == null)
				throw new Exception("Unable to find Customer");
			
			response.addObject("customer", cust);
		} catch (Exception e) {
			e.printStackTrace();
			response = EVEventUtil.exceptionEvent(request, e);
		}
		return response;
	}
	
	public Customer getCustomerBalance(Customer cust) throws Exception {
		Customer custRet = null;
		if (accountingDriver == null) {
			setErrorMessage("You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
			throw new Exception(
					"You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
		}

		// While numCurrentlyConnected is positive no connection is made and null is returned.
		// getCustomerBalance(EVEvent) then reports "Unable to find Customer".
		if (numCurrentlyConnected <= 0) {
			boolean isSuccessful = accountingDriver.connect();

			if (isSuccessful) {
				custRet = accountingDriver.getCustomerBalance(cust);
				// Each balance lookup opens and closes its own connection.
				accountingDriver.closeConnection();
			} else {
				setErrorMessage(accountingDriver.getErrorMessage());
				throw new Exception(accountingDriver.getErrorMessage());
			}
		}

		return custRet;
	}
	
	private boolean testConnection() {
		boolean isSuccessful;

		if (accountingDriver == null) {
			setErrorMessage("You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
			return false;
		}

		// While numCurrentlyConnected is positive the check is skipped and true is returned
		// without touching the driver.
		if (numCurrentlyConnected <= 0) {
			isSuccessful = accountingDriver.connect();

			if (isSuccessful) {
				accountingDriver.closeConnection();
			} else {
				setErrorMessage(accountingDriver.getErrorMessage());
				return false;
			}
		}

		return true;
	}
	
	private void setErrorMessage(String message) {
		logger.debug(message);
		appendErrorMessage(message);
	}
	
}
