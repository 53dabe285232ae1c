package com.peldatec.eve.modules;
import com.peldatec.client.repository.FBDataCacheImpl;
import com.peldatec.common.data.accounting.OneToManyWrapper;
import com.peldatec.common.data.accounting.SyncManager;
import com.peldatec.common.tables.address.AddressManager;
import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.company.CompanyManager;
import com.peldatec.common.tables.company.CompanyRecord;
import com.peldatec.common.tables.contact.ContactManager;
import com.peldatec.common.tables.contact.ContactRecord;
import com.peldatec.common.tables.customfield.CustomFieldRecord;
import com.peldatec.common.tables.paymentterms.PaymentTermsManager;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;
import com.peldatec.common.tables.taxrate.TaxRateManager;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.acctdriver.CompanyInfo;
import com.peldatec.eve.modules.acctdriver.FBAccountingException;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingImportDriver;
import com.dortevia.fbdata.accounting.AccountFBData;
import com.dortevia.sapi.SapiException;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.AccountingImportTypes;
import com.dortevia.sdk.constants.MerchantServicesConst;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountingModule extends EVEModule implements AccountingConst, MerchantServicesConst {
	private Log logger = LogFactory.getLog(this.getClass());
	private static StringBuilder errorMessage = new StringBuilder();

	/**
	 * String.hashCode is fixed by the Java spec, so this key has the same value in every JVM that
	 * receives the broadcast.
	 */
	public static final int LIST_ASACCOUNTS = "getASAccountList".hashCode();
	public static final FBAccountingException ERR_CONNECTION_FAILED;
	public static final FBAccountingException ERR_CONNECTION_NULL_RESULT;

	/**
	 * Shared by all instances. Each import sets it on entry and clears it on its normal return
	 * paths.
	 */
	private static boolean currentlyImporting;

	private HashMap<String, CustomFieldRecord> customFieldHistory;
	/**
	 * Rows are import stages and columns are counts: [n][0] records saved, [n][1] records received
	 * and [n][2] set to 1 once the stage has run. For example, 12 tax rates received with 10 saved
	 * leaves row 5 as {10, 12, 1}.
	 */
	private static int[][] importCounters;
	private static IAccountingDriver accountingDriver;

	private static IAccountingImportDriver accountingImportDriver;

	private VendorManager vendorManager = null;
	private AddressManager addressManager = null;
	private CompanyManager companyManager = null;
	private TaxRateManager taxRateManager = null;
	private PaymentTermsManager paymentTermsManager = null;
	private ContactManager contactManager = null;

	private ASAccountManager asAccountManager = null;
	private static HashMap<Integer, AccountFBData> listAccountData;

	private boolean importAccounts = false;

	@SuppressWarnings("unchecked")
	public Collection importSalesTaxRate() throws java.sql.SQLException, InvalidTypeException, SapiException {
		logger.trace("Entering importSalesTaxRate()");
		currentlyImporting = true;
		Collection items = null;

		if (!connect()) {
			currentlyImporting = false;
			logger.trace("Leaving importSalesTaxRate");
			throw new SapiException(6003);
		}

		// The connection is closed as soon as the driver has returned. Records are saved to the
		// local database after it is closed.
		try {
			items = accountingImportDriver.getSalesTaxRates();
		} finally {
			closeConnection();
		}

		if (items == null) {
			currentlyImporting = false;
			logger.trace("Leaving importSalesTaxRate");
			throw new SapiException(6006);
		}

		// An empty list is a normal result, not an error, and nothing is saved or counted.
		if (items.size() == 0) {
			currentlyImporting = false;
			logger.trace("Leaving importSalesTaxRate");
			return items;
		}

		// Adds the number of rates received. The number saved is counted one at a time in the loop
		// below.
		importCounters[5][1] = importCounters[5][1] + items.size();

		TaxRateRecord taxRateRecord = null;
		for (Iterator iter = items.iterator(); iter.hasNext();) {
			try {

				OneToManyWrapper oneToMany = (OneToManyWrapper) iter.next();
				taxRateRecord = (TaxRateRecord) oneToMany.getObject();

				// only the first association is used as the tax agency
				Iterator iter1 = oneToMany.getAssociations().iterator();
				if (iter1.hasNext()) {
					String taxAgencyName = (String) iter1.next();
					VendorRecord vendorRecord = vendorManager.findByName(taxAgencyName);
					if (vendorRecord == null) {
						logger.warn("The Tax Agency vendor name (" + taxAgencyName + ") was not found.  Make sure we have imported the vendor first.");
					} else {
						taxRateRecord.setVendorID(vendorRecord.getID());
					}
				}

				taxRateRecord = (TaxRateRecord) taxRateManager.connect(taxRateRecord);
				save(taxRateRecord);
				importCounters[5][0]++;
			} catch (SQLException e) {
				if (taxRateRecord != null)
					logger.debug("Couldn't save taxRate.  Probably already entered. taxRate = " + taxRateRecord.getName());
				else
					logger.debug("Couldn't save taxRate.  Got some other SQLException= " + e.getMessage());
			}
		}
		// Saved rates are committed once, after the loop. An empty result returns before this
		// point, so nothing is committed for it.
		commit();
		currentlyImporting = false;
		logger.trace("Leaving importSalesTaxRate");
		return items;
	}

	@SuppressWarnings("unchecked")
	public ArrayList<PaymentTermsRecord> importPaymentTerms() throws java.sql.SQLException, InvalidTypeException, SapiException {
		logger.trace("Entering importPaymentTerms()");
		currentlyImporting = true;
		ArrayList<PaymentTermsRecord> items = null;
		if (!connect()) {
			currentlyImporting = false;
			logger.trace("Leaving importPaymentTerms");
			throw new SapiException(6003);
		}

		try {
			items = accountingImportDriver.getPaymentTerms();
		} finally {
			closeConnection();
		}

		if (items == null) {
			currentlyImporting = false;
			logger.trace("Leaving importPaymentTerms");
			throw new SapiException(6006);
		}
		if (items.size() == 0) {
			currentlyImporting = false;
			logger.trace("Leaving importPaymentTerms");
			return items;
		}
		importCounters[0][1] = importCounters[0][1] + items.size();

		for (PaymentTermsRecord paymentTermsRecord : items) {
			try {
				paymentTermsRecord = (PaymentTermsRecord) paymentTermsManager.connect(paymentTermsRecord);
				save(paymentTermsRecord);
				importCounters[0][0]++;
			} catch (SQLException e) {
				if (paymentTermsRecord != null)
					logger.debug("Couldn't save paymentTermsRecord.  Probably already entered. paymentTermsRecord = " + paymentTermsRecord.getName());
				else
					logger.debug("Couldn't save paymentTerms.  Got some other SQLException= " + e.getMessage());
			}
		}
		commit();

		currentlyImporting = false;
		logger.trace("Leaving importPaymentTerms");
		return items;
	}

	public boolean importCompany(boolean connectFlag) throws java.sql.SQLException, SapiException, InvalidTypeException {
		logger.trace("Entering importCompany()");
		currentlyImporting = true;

		Collection<ContactRecord> contacts = new ArrayList<ContactRecord>();
		// Company and address always use ID 1. The driver fills both records in place, and they
		// are saved after the connection closes.
		CompanyRecord companyRecord = companyManager.findByID(1);
		AddressRecord addressRecord = addressManager.findByID(1);

		if (!connect()) {
			currentlyImporting = false;
			logger.trace("Leaving importCompany");
			throw new SapiException(6003);
		}

		try {

			CompanyInfo companyInfo = new CompanyInfo(this, getDBManager());
			if (!accountingImportDriver.getCompanyInfo(companyRecord, addressRecord, companyInfo, contacts)) {
				currentlyImporting = false;
				throw new SapiException(6006);
			}
			companyInfo.save();
			importCounters[0][1]++;
			importCounters[0][0]++;

			// These flags are stored JVM-wide as the strings "true" or "false".
			System.setProperty("Acct TrackingSalesTax", Boolean.toString(companyInfo.isTrackingSalesTax()));

			System.setProperty("Acct TrackingClasses", Boolean.toString(companyInfo.isTrackingClasses()));

		} finally {

			closeConnection();
			// The finally block clears the flag, so this method always returns false.
			connectFlag = false;

		}
		save(companyRecord);
		save(addressRecord);

		for (ContactRecord contactRecord : contacts) {
			// A contact is added only when none exists at address 1 with the same type, name and
			// datus, so a repeated import does not duplicate contacts.
			ArrayList<ContactRecord> contactRecords = contactManager.findRecordsByValue(new String[] { "addressID", "typeID", "contactName", "datus" },
					new Object[] { 1, contactRecord.getTypeID(), contactRecord.getContactName(), contactRecord.getDatus() });
			if (contactRecords == null || contactRecords.isEmpty()) {
				contactRecord = (ContactRecord) contactManager.connect(contactRecord);
				contactRecord.setAccountID(1);
				contactRecord.setAddressID(addressRecord.getID());

				save(contactRecord);
			}

		}

		commit();
		currentlyImporting = false;

		logger.trace("Leaving importCompany");
		return connectFlag;
	}

	/**
	 * Failures here throw the unchecked FBAccountingException constants instead of a
	 * SapiException.
	 */
	public boolean importCustomers(boolean importJobs) {
		logger.trace("Entering importCustomers()");
		currentlyImporting = true;

		if (!connect()) {
			currentlyImporting = false;
			throw ERR_CONNECTION_FAILED;
		}

		boolean connectFlag;
		// Resets the driver's paging before the batch loop.
		accountingImportDriver.initGetItems();
		try {
			while (accountingImportDriver.hasMoreIter()) {
				ArrayList<OneToManyWrapper> customers = accountingImportDriver.getCustomers(importJobs);
				if (customers == null) {
					currentlyImporting = false;
					throw ERR_CONNECTION_NULL_RESULT;
				}
				saveCustomers(customers);
				// Each batch is committed before the next one is fetched, so batches saved earlier
				// survive a later failure.
				commitWrapper();
			}

		} finally {
			closeConnection();
			connectFlag = false;

		}

		currentlyImporting = false;
		logger.trace("Leaving importCustomers");
		return connectFlag;
	}

	@SuppressWarnings("unchecked")
	public boolean importUsers() throws SapiException, SQLException, InvalidTypeException {
		logger.trace("Entering importUsers()");
		currentlyImporting = true;
		if (!connect()) {
			currentlyImporting = false;
			throw new SapiException(6003);
		}

		boolean connectFlag;
		try {
			accountingImportDriver.initGetItems();
			while (accountingImportDriver.hasMoreItems()) {
				ArrayList<OneToManyWrapper> users = accountingImportDriver.getUsers();
				if (users == null) {
					currentlyImporting = false;
					throw new SapiException(6006);
				}

				saveUsers(users);
				// The per-batch commit keeps earlier batches if a later getUsers call fails.
				commit();
			}
		} finally {
			closeConnection();
			connectFlag = false;
		}

		commit();
		currentlyImporting = false;

		logger.trace("Leaving importUsers");
		return connectFlag;
	}

	@SuppressWarnings("unchecked")
	public boolean importClasses() throws SapiException, SQLException, InvalidTypeException {
		logger.trace("Entering importClasses()");
		currentlyImporting = true;
		try {
			if (!connect()) {
				currentlyImporting = false;
				throw new SapiException(6003);
			}

			accountingImportDriver.initGetItems();
			while (accountingImportDriver.hasMoreItems()) {
				ArrayList<OneToManyWrapper> classes = accountingImportDriver.getClasses();
				if (classes == null) {
					currentlyImporting = false;
					throw new SapiException(6006);
				}
				saveClasses(classes);
				commit();
			}
		} finally {
			closeConnection();
		}
		commit();
		currentlyImporting = false;

		logger.trace("Leaving importClasses");
		// Always returns false.
		return false;
	}

	@SuppressWarnings("unchecked")
	public boolean importVendors() throws SapiException, SQLException, InvalidTypeException {
		logger.trace("Entering importVendors()");
		boolean connectFlag;
		currentlyImporting = true;
		if (!connect()) {
			throw new SapiException(6003);
		}
		try {
			ArrayList<OneToManyWrapper> vendors = null;
			accountingImportDriver.initGetItems();
			while (accountingImportDriver.hasMoreIter()) {
				vendors = accountingImportDriver.getVendors();
				if (vendors == null)
					throw new SapiException(6006);
				saveVendors(vendors);
				commit();
			}
		} finally {
			closeConnection();
			connectFlag = false;
			currentlyImporting = false;
		}

		commit();
		logger.trace("Leaving importVendors");
		return connectFlag;
	}

	/**
	 * Stage order is accounts, company, ship methods, payment terms, users, classes, vendors, tax
	 * rates, customers, then items. Counters are zeroed first, so they describe only this run.
	 */
	public boolean importAccountingItems(TreeSet<AccountingImportTypes> imports, EVEvent response, int locationID, InventoryModule inventoryModule,
			boolean connectFlag) throws SapiException {
		logger.trace("Entering importAccountingItems()");
		for (int i = 0; i < importCounters.length; i++) {
			importCounters[i][0] = 0;
			importCounters[i][1] = 0;
			importCounters[i][2] = 0;
		}

		initCache();
		customFieldHistory = new HashMap<String, CustomFieldRecord>();
		// The checks run in a fixed order: the accounting system is present (6004), the system is
		// defined (6005), then the connection opens (6003).
		if (!isAccountingHere()) {
			throw new SapiException(6004);
		}

		if (!isAccountingSystemDefined(response)) {
			throw new SapiException(6005);
		}
		StringBuilder errMsgs = new StringBuilder();
		if (!connect()) {
			throw new SapiException(6003);
		}

		connectFlag = true;
		// Triggers stay off for the whole bulk import and are turned back on in the finally block,
		// even when a stage throws.
		getBroadcaster().setTriggersEnabled(false);

		try {
			importCounters[1][0] = 0;
			SyncManager syncManager = new SyncManager(this, accountingDriver);
			importAccounts = imports.contains(AccountingImportTypes.Accounts);
			// Account sync is the one stage whose failure aborts the whole import with 6007. Every
			// later stage collects its error into errMsgs and the import continues.
			if (!syncManager.syncAccounts(importAccounts)) {
				throw new SapiException(6007, syncManager.getErrorMessage());
			} else {
				updateAccounts();
			}

			// Only syncAccounts reads this flag, so it is cleared as soon as the sync is done.
			importAccounts = false;
			importCounters[1][2] = 1;
			if (imports.contains(AccountingImportTypes.CompanyInformation)) {
				try {
					connectFlag = importCompany(connectFlag);
					importShipMethods();
				} catch (SapiException se) {
					// Codes 6003 (connect failed) and 6006 (driver returned no result) only add a
					// message. Any other code rolls back uncommitted work, and the import then
					// goes on to the next stage.
					switch (se.getStatusCode()) {
					case 6003:
					case 6006:
						errMsgs.append("\n").append(errorMessage);
						break;
					default:
						se.printStackTrace();
						if (connectFlag)
							closeConnection();
						rollback();
						errMsgs.append("\n").append(errorMessage);
					}
				} catch (SQLException e) {
					errMsgs.append("\n").append(errorMessage);
					String errorMessage = "Couldn't find the companyRecord.";
					logger.fatal(errorMessage);
				} catch (Exception e) {
					e.printStackTrace();
					if (connectFlag)
						closeConnection();
					rollback();
					errMsgs.append("\n").append(errorMessage);
				}

				try {
					importPaymentTerms();
				} catch (SapiException se) {
					switch (se.getStatusCode()) {
					case 6003:
					case 6006:
						errMsgs.append("\n").append(errorMessage);
						break;
					default:
						se.printStackTrace();
						if (connectFlag)
							closeConnection();
						rollback();
						errMsgs.append("\n").append(errorMessage);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (connectFlag)
						closeConnection();
					rollback();
					errMsgs.append("\n").append(errorMessage);
				}

				try {
					connectFlag = importUsers();
				} catch (SapiException se) {
					switch (se.getStatusCode()) {
					case 6003:
					case 6006:
						errMsgs.append("\n").append(errorMessage);
						break;
					default:
						se.printStackTrace();
						if (connectFlag)
							closeConnection();
						rollback();
						errMsgs.append("\n").append(errorMessage);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (connectFlag)
						closeConnection();
					rollback();
					errMsgs.append("\n").append(errorMessage);
				}
			}
			importCounters[0][2] = 1;
			if (imports.contains(AccountingImportTypes.Classes)) {
				try {

					connectFlag = importClasses();

				} catch (SapiException se) {
					switch (se.getStatusCode()) {
					case 6003:
					case 6006:
						errMsgs.append("\n").append(errorMessage);
						break;
					default:
						se.printStackTrace();
						if (connectFlag)
							closeConnection();
						rollback();
						errMsgs.append("\n").append(errorMessage);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (connectFlag)
						closeConnection();
					rollback();
					errMsgs.append("\n").append(errorMessage);
				}
			} // end import classes

			importCounters[2][2] = 1;
			if (imports.contains(AccountingImportTypes.Vendors)) {
				try {
					connectFlag = importVendors();
				} catch (SapiException se) {
					switch (se.getStatusCode()) {
					case 6003:
					case 6006:
						errMsgs.append("\n").append(errorMessage);
						break;
					default:
						se.printStackTrace();
						if (connectFlag)
							closeConnection();
						rollback();
						errMsgs.append("\n").append(errorMessage);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (connectFlag)
						closeConnection();
					rollback();
					errMsgs.append("\n").append(errorMessage);
				}
			}

			importCounters[4][2] = 1;
			// Tax rates are imported under the Items option, not under a separate option.
			if (imports.contains(AccountingImportTypes.Items)) {
				try {
					// Tax rates are imported after vendors because each rate looks up its tax
					// agency vendor by name; a rate whose vendor is not yet present is saved
					// without a vendor ID.
					importSalesTaxRate();
				} catch (SapiException se) {
					switch (se.getStatusCode()) {
					case 6003:
					case 6006:
						errMsgs.append("\n").append(errorMessage);
						break;
					default:
						se.printStackTrace();
						if (connectFlag)
							closeConnection();
						rollback();
						errMsgs.append("\n").append(errorMessage);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (connectFlag)
						closeConnection();
					rollback();
					errMsgs.append("\n").append(errorMessage);
				}
			}

			if (imports.contains(AccountingImportTypes.Customers)) {
				try {
					// Jobs are imported only together with customers. Only FBAccountingException
					// is caught here, so other runtime exceptions leave this method after the
					// finally block runs.
					connectFlag = importCustomers(imports.contains(AccountingImportTypes.Jobs));
				} catch (FBAccountingException e) {
					e.printStackTrace();
					rollback();
					errMsgs.append("\n").append(e.getUserMessage());
				}
			}
			importCounters[3][2] = 1;
			if (imports.contains(AccountingImportTypes.Items)) {
				try {
					connectFlag = importItems(connectFlag, locationID, inventoryModule, imports.contains(AccountingImportTypes.BillOfMaterials),
							imports.contains(AccountingImportTypes.InventoryQuantities));
				} catch (SapiException se) {
					switch (se.getStatusCode()) {
					case 6003:
					case 6006:
						errMsgs.append("\n").append(errorMessage);
						break;
					default:
						se.printStackTrace();
						if (connectFlag)
							closeConnection();
						rollback();
						errMsgs.append("\n").append(errorMessage);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (connectFlag)
						closeConnection();
					rollback();
					errMsgs.append("\n").append(errorMessage);
				}
			}

			importCounters[6][2] = 1;
			importCounters[5][2] = 1;
		}// try
		finally {
			closeConnection();
			connectFlag = false;
			getBroadcaster().setTriggersEnabled(true);
		}

		// Stage errors do not throw. They are reported once through the response, and the method
		// still returns normally.
		if (!errMsgs.toString().equals("")) {
			setError(response, errMsgs.toString() + "\n\nFishbowl has tried to import everything that it can.");
		}

		logger.trace("Leaving importAccountingItems");
		return connectFlag;
	}

	/**
	 * Rebuilds the shared account map from every stored account and broadcasts it as a refresh
	 * under LIST_ASACCOUNTS.
	 */
	private void updateAccounts() {
		listAccountData = new HashMap<Integer, AccountFBData>();

		ArrayList<ASAccountRecord> accounts = asAccountManager.getAll();
		for (ASAccountRecord record : accounts) {
			listAccountData.put(record.getID(), getAccountFBDataFromASAccountRecord(record));
		}

		getBroadcaster().broadcastEvent(
				FBDataCacheImpl.recordBroadcastRefresh(getBroadcaster().getServerName(), AccountingModule.LIST_ASACCOUNTS, new ArrayList<AccountFBData>(listAccountData.values())));

	}

	/**
	 * Sub-imports run in a fixed order. Assemblies, when requested, come after the inventory,
	 * non-inventory, service, other charge and discount items, and groups come last. The
	 * connection is closed and the flag cleared in every case, so this returns false.
	 */
	public boolean importItems(boolean connectFlag, int locationID, InventoryModule inventoryModule, boolean importBOMs, boolean importInventory) throws SapiException {
		logger.trace("Entering importItems()");
		currentlyImporting = true;

		if (!connect()) {
			currentlyImporting = false;
			throw new SapiException(6003);
		}

		try {
			importInventoryItems(locationID, inventoryModule, importInventory);
			importNonInventoryItems(inventoryModule);
			importServiceItems(locationID, inventoryModule);
			importOtherChargeItems(inventoryModule);
			importDiscountItems();
			if (importBOMs)
				importInventoryAssemblies(locationID, inventoryModule, importInventory);
			importInventoryGroups();
		} finally {
			closeConnection();
			connectFlag = false;
			currentlyImporting = false;
		}
		logger.trace("Leaving importItems");
		return connectFlag;
	}

}
