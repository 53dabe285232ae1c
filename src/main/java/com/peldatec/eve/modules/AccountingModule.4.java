package com.peldatec.eve.modules;
import com.peldatec.common.data.util.CachedLookup;
import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysproperties.SysPropertiesRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingExportDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingImportDriver;
import com.peldatec.eve.modules.acctdriver.IMSDriver;
import com.peldatec.eve.modules.acctdriver.authorizenet.ANMSDriver;
import com.peldatec.eve.modules.acctdriver.quickbooks.QBMSDriver;
import com.peldatec.eve.modules.acctdriver.quickbooks.QBUtil;
import com.peldatec.eve.modules.acctdriver.quickbooks.QuickBooksDriver;
import com.dortevia.qbfc.jibx.account.AccountRet;
import com.dortevia.sapi.SapiException;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.MerchantServicesConst;
import com.dortevia.util.annotation.ClientCalled;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client-facing entry points for accounting and merchant-services integration. Errors are reported
 * through SapiException status codes, mapped to responses in each method.
 */
public class AccountingModule extends EVEModule implements AccountingConst, MerchantServicesConst {
	private Log logger = LogFactory.getLog(getClass());

	/**
	 * One error result from an export run. isShort decides whether, when no event was given, the
	 * text is set on the response or only "FAIL" is added.
	 */
	private class ErrorMessages {
		private boolean isError;
		private StringBuilder message;
		private boolean isShort;

		public ErrorMessages(boolean isError, boolean isShort) {
			super();
			this.isError = isError;
			this.isShort = isShort;
		}

		public void setMessage(StringBuilder mes) {
			this.message = mes;
		}

		public boolean isShort() {
			return this.isShort;
		}

		public boolean isError() {
			return isError;
		}

		public StringBuilder getMessage() {
			return message;
		}
	}

	/**
	 * Shared by every instance because it is static, so text appended in one call can show up in
	 * another. configuredBefore and exportAll start each run by replacing it with an empty
	 * builder.
	 */
	private static StringBuilder errorMessage = new StringBuilder();

	private CachedLookup cachedLookup;

	/**
	 * All settings and drivers below are static. A change made through changeAccountingInfo,
	 * loadData or setAcctingDriver applies to every instance of this module.
	 */
	private static String accountingSysType;
	private static int merchantServicesType;
	private static boolean useCurrentASFile;
	private static String accountingFilename;
	private static String accountingLoc;
	private static String accountingPort;
	private static IAccountingDriver accountingDriver;
	private static IAccountingImportDriver accountingImportDriver;
	private static IAccountingExportDriver accountingExportDriver;
	private static IMSDriver merchantSerivesDriver;

	private SysPropertiesManager sysPropertiesManager = null;
	private ASAccountManager asAccountManager = null;

	/**
	 * Gets the numbers of the data that is still to be imported and returns them to the user.
	 *
	 * @param event Event with the connection information.
	 * @return Returns an EVEvent with the import data list and the done flag.
	 */
	@ClientCalled
	public EVEvent getCurImportNumbers(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try {
			ArrayList<Object> returnValues = getCurImportNumbers();
			// getCurImportNumbers returns a list whose index 0 holds the import data and index 1
			// holds the done flag.
			response.add("doneFlag", returnValues.get(1));
			response.addObject("importDataList", (ArrayList<?>) returnValues.get(0));
		} catch (SapiException se) {
			switch (se.getStatusCode()) {
				// 6004 is handed back through rethrowEvent and 6005 means QuickBooks is not
				// integrated. Neither case rolls back, unlike the default case.
				case 6004:
					response = rethrowEvent(event);
					return response;
				case 6005:
					setError(response, "You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
					return response;
				default:
					se.printStackTrace();
					this.rollback();
					response = EVEventUtil.exceptionEvent(event, se);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.rollback();
			response = EVEventUtil.exceptionEvent(event, e);
		}

		return response;
	}

	/**
	 * Gets the numbers of the data that has not been exported and returns them to the user.
	 *
	 * @param event Event with the connection information.
	 * @return Returns an EVEvent with the export data list and the done flag.
	 */
	@ClientCalled
	public EVEvent getCurExportNumbers(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try {
			ArrayList<Object> returnValues = getCurExportNumbers();
			// getCurExportNumbers uses the same layout: index 0 holds the data list and index 1
			// holds the done flag.
			response.addObject("exportDataList", (ArrayList<?>) returnValues.get(0));
			response.add("doneFlag", returnValues.get(1));
		} catch (SapiException se) {
			switch (se.getStatusCode()) {
				case 6004:
					response = rethrowEvent(event);
					return response;
				case 6005:
					setError(response, "You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
					return response;
				default:
					se.printStackTrace();
					this.rollback();
					response = EVEventUtil.exceptionEvent(event, se);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.rollback();
			response = EVEventUtil.exceptionEvent(event, e);
		}

		return response;
	}

	/**
	 * Gets the current accounting settings and returns them to the user.
	 *
	 * @param event Event with the connection information.
	 * @return Returns an EVEvent with the accounting location, port, type, filename, use-current flag and merchant
	 *         service type.
	 */
	@ClientCalled
	public EVEvent getAccountingInfo(EVEvent event) {
		logger.trace("In AccountingModule:getAccountingInfo()");
		EVEvent response = EVEventUtil.createResponse(event, 102);
		// An InvalidTypeException below is only printed; the response returns with whatever keys
		// were added before it.
		HashMap<String, Object> returnValues = getAccountingInfo();
		try {
			response.add("Acct_Location", returnValues.get("Acct_Location"));
			response.add("Acct_Port", returnValues.get("Acct_Port"));
			response.add("Acct Type", returnValues.get("Acct Type"));
			response.add("Acct Filename", returnValues.get("Acct Filename"));
			response.add("Acct UseCurrent", returnValues.get("Acct UseCurrent"));
			response.add("MerchantServiceType",
					returnValues.get("MerchantServiceType"));
		} catch (InvalidTypeException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Marks all the data as exported so that it is not exported again. This does not do the actual exporting to the
	 * Accounting System, it simply marks in this application that the data has been exported to the Accounting
	 * System.
	 *
	 * @param event Event with the connection information.
	 * @return Returns an EVEvent that holds an error if an export is already in progress.
	 */
	@ClientCalled
	public EVEvent markAllAsPosted(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try {
			// markAllAsPosted returns false when the export lock is held. doneFlag is then set so
			// the caller stops waiting.
			boolean exportLock = !this.markAllAsPosted();
			if (exportLock) {
				// The text goes into the shared errorMessage and is not passed to setError.
				errorMessage
						.append("There is already an Export in progress either by yourself or someone else.  Please wait until it is finished.");
				response.add("doneFlag", true);
				setError(response);
			}
		} catch (SapiException se) {
			switch (se.getStatusCode()) {
				case 6004:
					response = rethrowEvent(event);
					return response;
				case 6005:
					setError(response, "You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
					return response;
				default:
					se.printStackTrace();
					this.rollback();
					response = EVEventUtil.exceptionEvent(event, se);
					return response;
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.rollback();
			response = EVEventUtil.exceptionEvent(event, e);
			return response;
		}
		return response;
	}

	/**
	 * Returns the number of lines still to be posted. Only SQLException is caught, and no rollback
	 * is done.
	 */
	@ClientCalled
	public EVEvent countExportLines(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		try {
			int count = this.countToBePosted();
			response.add("countExportLines", count);
		} catch (SQLException e) {
			e.printStackTrace();
			return EVEventUtil.exceptionEvent(event, e);
		}
		return response;
	}

	/**
	 * Checks whether the accounting system is set up properly. If event is null a dummy event is used and errors are
	 * appended to the error message, with a "FAIL" entry added to the response; otherwise errors are set on the
	 * response or returned as an exception event.
	 *
	 * @param event Event with the connection information, may be null.
	 * @return Returns an EVEvent with connection successful, or error if failed
	 */
	@SuppressWarnings({ "unchecked" })
	public EVEvent configuredBefore(EVEvent event) {
		// Starts with an empty shared message so that text from earlier calls is not reported
		// again.
		this.errorMessage = new StringBuilder();
		boolean connectFlag = false;
		boolean noEvent = false;
		EVEvent response;
		if (event != null) {
			response = EVEventUtil.createResponse(event, 102);
		} else {
			// A null event gets a dummy event so a response can still be built. Errors then go
			// into errorMessage, with a "FAIL" entry on the response.
			noEvent = true;
			event = EVEventUtil.createEvent(new EventLocation("dummy", "dummy", "dummy"), new EventLocation("dummy",
					"dummy", "dummy"), 101, 1);
			response = EVEventUtil.createResponse(event, 102);
		}
		try {
			// connectFlag is always false at this point.
			this.configuredBefore(connectFlag);
		} catch (SapiException se) {
			switch (se.getStatusCode()) {
				case 6003:
					if (!noEvent) {
						setError(response);
					} else {
						appendErrorMessage("A connection to the Server handling the Accounting System could not be setup.");
						response.add("FAIL", "FAIL");
					}
					return response;
				case 6004:
					if (!noEvent) {
						response = this.rethrowEvent(event);
					} else {
						appendErrorMessage("A connection to the Server handling the Accounting System could not be setup.");
						response.add("FAIL", "FAIL");
					}
					// 6004 broadcasts an account-table change whether or not a real event was
					// given. With no event, the destination is the dummy location.
					getBroadcaster().broadcastEvent(RepositoryUtil.changedRecordBroadcast(event.getDestination(),
							ASAccountRecord.TABLE_ID, null));
					return response;
				case 6005:
					if (!noEvent) {
						setError(response, "You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
					} else {
						appendErrorMessage("You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
						response.add("FAIL", "FAIL");
					}
					return response;
				case 6006:
					if (!noEvent) {
						setError(response, "Please configure the accounting system first by going through the Configuration Wizard.");
					} else {
						// Without an event, 6006 reports the connection message, not the
						// configuration message.
						appendErrorMessage("A connection to the Server handling the Accounting System could not be setup.");
						response.add("FAIL", "FAIL");
					}
					return response;
				default:
					se.printStackTrace();
					this.rollback();
					// Only the default case and the generic handler close the connection.
					closeConnection();
					if (!noEvent) {
						response = EVEventUtil.exceptionEvent(event, se);
					} else {
						appendErrorMessage("A connection to the Server handling the Accounting System could not be setup.");
						response.add("FAIL", "FAIL");
					}
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.rollback();
			closeConnection();
			if (!noEvent) {
				response = EVEventUtil.exceptionEvent(event, e);
			} else {
				appendErrorMessage("A connection to the Server handling the Accounting System could not be setup.");
				response.add("FAIL", "FAIL");
			}
		}
		return response;
	}

	/**
	 * Changes the accounting parameters based upon user entered data. If the user selects to create the default
	 * accounts then they are created in the accounting system.
	 *
	 * @param event Event with the accounting settings, including whether to make the default accounts.
	 * @return Returns an EVEvent containing success or error.
	 */
	@SuppressWarnings("unchecked")
	@ClientCalled
	public EVEvent changeAccountingInfo(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, 102);
		ArrayList<Boolean> returnValues;
		try {
			// The static settings are overwritten before the accounting system is contacted. Only
			// the 6005 path restores them, through loadData.
			this.accountingSysType = (String) event.get("Acct Type");
			this.accountingFilename = event.getString("Acct Filename");
			if (accountingFilename == null) {
				accountingFilename = "";
			}
			logger.info("This should not be null: " + accountingFilename);
			// Boolean.valueOf gives false for null and for anything other than "true", ignoring
			// case.
			this.useCurrentASFile = Boolean.valueOf(event.getString("Acct UseCurrent"));
			boolean createAccounts = Boolean.valueOf(event.getString("Acct Use Default Accounts"));
			accountingLoc = event.getString("Acct_Location");
			accountingPort = event.getString("Acct_Port");
			HashMap<String, String> accountingInfo = new HashMap<String, String>();
			accountingInfo.put("Acct Use Default Accounts", event.getString("Acct Use Default Accounts"));
			accountingInfo.put("Acct UseCurrent", event.getString("Acct UseCurrent"));
			accountingInfo.put("Acct ID accountsPayable", event.getString("Acct ID accountsPayable"));
			accountingInfo.put("Acct ID accountsReceivable", event.getString("Acct ID accountsReceivable"));
			accountingInfo.put("Acct ID Undeposited Funds", event.getString("Acct ID Undeposited Funds"));
			accountingInfo.put("Acct ID Capital Equipment", event.getString("Acct ID Capital Equipment"));
			accountingInfo.put("Acct ID Internal Use", event.getString("Acct ID Internal Use"));
			accountingInfo.put("Acct ID Non-Inventory", event.getString("Acct ID Non-Inventory"));
			accountingInfo.put("Acct ID Service", event.getString("Acct ID Service"));
			accountingInfo.put("Acct ID Labor", event.getString("Acct ID Labor"));
			accountingInfo.put("Acct ID Overhead", event.getString("Acct ID Overhead"));
			accountingInfo.put("Acct ID salesRetail", event.getString("Acct ID salesRetail"));
			accountingInfo.put("Acct ID Discount Income", event.getString("Acct ID Discount Income"));
			accountingInfo.put("Acct ID Discount Expense", event.getString("Acct ID Discount Expense"));
			accountingInfo.put("Acct ID Miscellaneous Expense", event.getString("Acct ID Miscellaneous Expense"));
			accountingInfo.put("Acct ID ShippingAccrual", event.getString("Acct ID ShippingAccrual"));
			accountingInfo.put("Acct ID ShippingExpense", event.getString("Acct ID ShippingExpense"));
			accountingInfo.put("Acct ID ShippingIncome", event.getString("Acct ID ShippingIncome"));
			accountingInfo.put("Acct ID inventoryAsset", event.getString("Acct ID inventoryAsset"));
			accountingInfo.put("Acct ID cogsAccount", event.getString("Acct ID cogsAccount"));
			accountingInfo.put("Acct ID Scrapped Inventory", event.getString("Acct ID Scrapped Inventory"));
			accountingInfo.put("Acct ID Cost Variance", event.getString("Acct ID Cost Variance"));
			accountingInfo.put("Acct ID Inventory Adjustment", event.getString("Acct ID Inventory Adjustment"));
			accountingInfo.put("Acct Map Parts", event.getString("Acct Map Parts"));
			accountingInfo.put("Acct Map Customers", event.getString("Acct Map Customers"));
			returnValues = changeAccountingInfo(createAccounts, accountingInfo);
			// Index 0 is the connection result; a false at index 1 or 2 reports the driver's error
			// message. Each later check overrides the response set by an earlier one. Filename and
			// UseCurrent are still added on every path that does not throw.
			if (!returnValues.get(0)) {
				response = EVEventUtil.exceptionEvent(event, new Exception("The accounting module could not connect to accounting system.  The accounting system is not being updated."));
			}
			if (!returnValues.get(1)) {
				response = EVEventUtil.exceptionEvent(event, new Exception(accountingDriver.getErrorMessage()));
			}
			if (!returnValues.get(2)) {
				setError(response, accountingDriver.getErrorMessage());
			}
			response.add("Acct Filename", accountingFilename);
			response.add("Acct UseCurrent", Boolean.toString(useCurrentASFile));

		} catch (SapiException se) {
			switch (se.getStatusCode()) {
				case 6003:
					setError(response, accountingDriver.getErrorMessage());
					accountingDriver.onClose();
					return response;
				case 6004:
					// Location and port are cleared on the incoming event before it is rethrown.
					event.add("Acct_Location", (String) null);
					event.add("Acct_Port", (String) null);
					response = rethrowEvent(event);
					return response;
				case 6005:
					// Restores the static settings from the properties table, undoing the values
					// assigned above.
					String errorMessage = "Accounting configuration is not valid.";
					logger.warn(errorMessage);
					this.loadData();
					setError(response, errorMessage);
					return response;
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.rollback();
			response = EVEventUtil.exceptionEvent(event, e);
		}
		return response;
	}

	/**
	 * Exports all the data to the accounting system. If event is null a dummy event is used and errors are appended
	 * to the error message, with a "FAIL" entry added to the response; otherwise errors are set on the response.
	 *
	 * @param event Event with the connection information, may be null.
	 * @return Returns an EVEvent containing success or error.
	 */
	@SuppressWarnings("unchecked")
	synchronized public EVEvent exportAll(EVEvent event) {
		logger.trace("In AccountingModule:exportAll()");
		boolean noEvent = false;
		this.errorMessage = new StringBuilder();
		// A fresh cache is built for each export and dropped in the finally block, even when an
		// exception propagates.
		initCache();
		cachedLookup = new CachedLookup(getDBManager());
		EVEvent response;
		if (event != null) {
			response = EVEventUtil.createResponse(event, 102);
		} else {
			noEvent = true;
			event = EVEventUtil.createEvent(new EventLocation("dummy", "dummy", "dummy"), new EventLocation("dummy",
					"dummy", "dummy"), 101, 1);
			response = EVEventUtil.createResponse(event, 102);
		}
		try {
			// Only SapiException is handled here; any other exception propagates to the caller.
			ArrayList<ErrorMessages> retValue = exportAll(noEvent);
			for (ErrorMessages errorMessages: retValue) {
				if (errorMessages.isError()) {
					// With a real event, every error is set on the response. Without one, only
					// short messages are set; the rest just add "FAIL".
					if (!noEvent || errorMessages.isShort()) {
						setError(response, errorMessages.getMessage().toString());
					} else {
						response.add("FAIL", "FAIL");
					}
				}
			}
		} catch (SapiException se) {
			switch (se.getStatusCode()) {
				case 6003:
					if (!noEvent) {
						setError(response);
						// The shared message is cleared once it has been put on the response, so
						// it does not carry into later calls.
						this.errorMessage = new StringBuilder();
					} else {
						appendErrorMessage(getErrorMessage());
						response.add("FAIL", "FAIL");
					}
					// Only 6003 and 6006 call setAllExportingDone before returning.
					setAllExportingDone();
					return response;
				case 6004:
					if (!noEvent) {
						response = this.rethrowEvent(event);
					} else {
						appendErrorMessage("A connection to the Server handling the Accounting System could not be setup.");
						response.add("FAIL", "FAIL");
					}
					return response;
				case 6005:
					if (!noEvent) {
						setError(response, "You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
						this.errorMessage = new StringBuilder();
					} else {
						appendErrorMessage("You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
						response.add("FAIL", "FAIL");
					}
					return response;
				case 6006:
					if (!noEvent) {
						setError(response, accountingDriver.getErrorMessage());
						this.errorMessage = new StringBuilder();
					} else {
						appendErrorMessage(getErrorMessage());
						response.add("FAIL", "FAIL");
					}
					setAllExportingDone();
					return response;
				case 6007:
					if (!noEvent) {
						setError(response);
						this.errorMessage = new StringBuilder();
					} else {
						appendErrorMessage(getErrorMessage());
						response.add("FAIL", "FAIL");
					}
					return response;
				// 6008 means another export holds the lock. doneFlag is set so the caller stops
				// waiting.
				case 6008:
					this.errorMessage
							.append("There is already an Export in progress either by yourself or someone else.  Please wait until it is finished.");
					// This appends the shared errorMessage to itself through getErrorMessage.
					appendErrorMessage(getErrorMessage());
					response.add("doneFlag", true);
					if (!noEvent) {
						setError(response);
					} else {
						response.add("FAIL", "FAIL");
					}
					return response;
			}
		} finally {
			cachedLookup = null;
		}
		return response;
	}

	/**
	 * Initializes the accountingDriver based upon the selected accounting system type and filename.
	 *
	 * @return Always returns true.
	 */
	private boolean initializeAcctDriver() {
		// "None" clears only the general driver; the import and export drivers keep their previous
		// values. Any type other than "None" or "QuickBooks" leaves all three drivers unchanged.
		if ("None".equals(accountingSysType)) {
			accountingDriver = null;
		} else if ("QuickBooks".equals(accountingSysType)) {
			QuickBooksDriver qbDriver = new QuickBooksDriver(this);
			qbDriver.setUseCurrent(useCurrentASFile);
			// The company filename is only applied when the current file is not used.
			if (!useCurrentASFile) {
				qbDriver.setCompanyFilename(accountingFilename);
			}
			accountingDriver = qbDriver;
			accountingImportDriver = qbDriver.getImportDriver();
			accountingExportDriver = qbDriver.getExportDriver();
		}
		return true;
	}

	/**
	 * Sets the accounting driver, the import driver, and the export drivers to the appropriate values.
	 *
	 * @param driver Driver to which your supposed to set the general accounting driver.
	 */
	public void setAcctingDriver(IAccountingDriver driver) {
		// driver must not be null, because its import and export drivers are read right away.
		accountingDriver = driver;
		accountingImportDriver = driver.getImportDriver();
		accountingExportDriver = driver.getExportDriver();
	}

	/**
	 * Initializes the merchantSerivesDriver based upon the "MerchantServiceType" system property.
	 *
	 * @return Always returns true.
	 */
	private boolean initializeMSDriver() {
		// Read from the JVM system properties, not the system properties table. 0 means none, 1
		// QBMS and 2 Authorize.Net. A non-numeric value throws NumberFormatException, so the final
		// else only covers other integers.
		merchantServicesType = Integer.parseInt(System.getProperty("MerchantServiceType", "0"));
		if (merchantServicesType == 0) {
			merchantSerivesDriver = null;
		} else if (merchantServicesType == 1) {
			merchantSerivesDriver = new QBMSDriver();
			merchantSerivesDriver.init();
		} else if (merchantServicesType == 2) {
			merchantSerivesDriver = new ANMSDriver();
			merchantSerivesDriver.init();
		} else { //Will default to NONE if an invalid value is entered.
			merchantSerivesDriver = null;
		}
		return true;
	}

	/**
	 * Checks to see if an accounting system is defined.
	 *
	 * @return Returns true if the accountingDriver is not null and thus an accounting system has been defined and false
	 *         if it is null.
	 */
	private boolean isAccountingSystemDefined() {
		return accountingDriver != null;
	}

	/**
	 * Loads data from the system properties table and sets several other members so that they will contain the proper
	 * values. Falls back to QuickBooks with the current file if the properties cannot be read.
	 */
	public void loadData() {
		try {
			SysPropertiesRecord pAccountingType = this.sysPropertiesManager.findByKey("Acct Type");
			SysPropertiesRecord pFilename = this.sysPropertiesManager.findByKey("Acct Filename");
			SysPropertiesRecord pUseCurrentASFile = this.sysPropertiesManager.findByKey("Acct UseCurrent");
			// A missing property counts as false.
			this.useCurrentASFile = pUseCurrentASFile != null && Boolean.valueOf(pUseCurrentASFile.getSYSValue());
			if (pAccountingType != null) {
				this.accountingSysType = pAccountingType.getSYSValue();
			} else {
				this.accountingSysType = "None";
			}
			// While the current file is in use, accountingFilename keeps whatever value it already
			// had.
			if (!this.useCurrentASFile) {
				if (pFilename != null) {
					this.accountingFilename = pFilename.getSYSValue();
				} else {
					this.accountingFilename = "";
				}
			}
		} catch (SQLException e) {
			this.accountingSysType = "QuickBooks";
			this.accountingFilename = "";
			this.useCurrentASFile = true;
		}
	}

	/**
	 * Creates the default accounts in the accounting system and stores them as account records and system properties.
	 *
	 * @return Returns true if it could successfully create all the default accounts. False if could not create default
	 *         accounts.
	 */
	private boolean createDefaultAccounts() {
		try {
			// defaultAccountsAndTypes is a flat list of name/key pairs read two at a time. For
			// example, four entries {n0, k0, n1, k1} create two accounts. An odd length would
			// index past the end on the last pair.
			for (int i = 0; i < defaultAccountsAndTypes.length; i = i + 2) {
				String name = defaultAccountsAndTypes[i];
				String key = defaultAccountsAndTypes[i + 1];
				AccountRet account = accountingDriver.createAccount(name,
						"DO NOT MODIFY WITHOUT CHANGING FROM DEFAULT IN STOCKROOM SUITE. Account created by Stockroom Suite",
						key);
				// Returns without commit or rollback, so records saved for earlier pairs are not
				// committed by this method.
				if (account == null) {
					return false;
				}
				// An existing record with the same name is reused, so creating the defaults again
				// updates the rows instead of duplicating them.
				ASAccountRecord asAccountRecord = asAccountManager.findByName(name);
				if (asAccountRecord == null) {
					asAccountRecord = asAccountManager.getNewRecord();
					asAccountRecord.setDefaultValues();
					asAccountRecord.setName(name);
				}
				asAccountRecord.setActiveFlag(account.isActive());
				asAccountRecord.setDateCreated(QBUtil.qbDateTimeToDate(account.getListCore().getTimeCreated()));
				asAccountRecord.setDateLastModified(QBUtil.qbDateTimeToDate(account.getListCore().getTimeModified()));
				asAccountRecord.setTypeID(account.getAccountType().getID());
				asAccountRecord.setAccountingHash(account.getListCore().getEditSequence());
				asAccountRecord.setAccountingID(account.getListCore().getListID());
				this.save(asAccountRecord);

				SysPropertiesRecord sysPropertiesRecord = this.sysPropertiesManager.findByKey(key);
				if (sysPropertiesRecord == null) {
					sysPropertiesRecord = this.sysPropertiesManager.getNewRecord();
					sysPropertiesRecord.setSYSKey(key);
				}
				// The property holds the local account record ID, not the accounting system's
				// ListID. It is hidden from read and write.
				sysPropertiesRecord.setSYSValue(Integer.toString(asAccountRecord.getID()));
				sysPropertiesRecord.setWriteAllowed(false);
				sysPropertiesRecord.setReadAllowed(false);
				this.save(sysPropertiesRecord);
			}
			// A single commit after all pairs, so an InvalidTypeException or SQLException on any
			// pair rolls back every pair saved before it.
			this.commit();
		} catch (InvalidTypeException e) {
			this.rollback();
			return false;
		} catch (SQLException e) {
			this.rollback();
			return false;
		}
		return true;
	}
}
