package com.peldatec.eve.modules;

import com.peldatec.common.data.accounting.ProgressInfoRowData;
import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.post.PostManager;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.common.tables.postpo.PostPOManager;
import com.peldatec.common.tables.postpo.PostPORecord;
import com.peldatec.common.tables.postso.PostSOManager;
import com.peldatec.common.tables.postso.PostSORecord;
import com.peldatec.common.tables.postsoitem.PostSOItemManager;
import com.peldatec.common.tables.postsoitem.PostSOItemRecord;
import com.peldatec.common.tables.postwo.PostWOManager;
import com.peldatec.common.tables.postwo.PostWORecord;
import com.peldatec.common.tables.postxo.PostXOManager;
import com.peldatec.common.tables.postxo.PostXORecord;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysproperties.SysPropertiesRecord;
import com.peldatec.eve.ServerProperties;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.dortevia.sapi.SapiException;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.MerchantServicesConst;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountingModule extends EVEModule implements AccountingConst, MerchantServicesConst {
	private Log logger = LogFactory.getLog(this.getClass());
	
	// guards against running more than one export at a time
	private static final Semaphore alreadyExporting;
	
	// import progress labels and counters
	private static String[][] importStrings;
	private static int[][] importCounters;
	
	// export progress labels and counters
	private static String[][] exportStrings;
	private static int[][] exportCounters;
	
	/**
	 * The settings are static, so a change made through one instance is seen by all of them.
	 */
	private static String accountingSysType;
	private static boolean useCurrentASFile;
	private static String accountingFilename;
	private static String accountingLoc;
	private static String accountingPort;
	
	private static String orgAccountingSysType;
	private static String orgAccountingFilename;
	private static String orgAccountingLoc;
	private static String orgAccountingPort;
	
	private static IAccountingDriver accountingDriver;
	
	private SysPropertiesManager sysPropertiesManager = null;
	private PostManager postManager = null;
	private ASAccountManager asAccountManager = null;
	private PostPOManager postPOManager = null;
	private PostSOManager postSOManager = null;
	private PostSOItemManager postSOItemManager = null;
	private PostWOManager postWOManager = null;
	private PostXOManager postXOManager = null;
	
	

	/**
	 * Counts all records in the database that have yet to be exported to 
	 * your accounting system.
	 * @return number of posted records that have yet to be exported. 
	 */
	public int countToBePosted() throws SQLException {
		
		ResultSet rs;
		int fullCount = 0;
		
		// count PO's
		SelectHelper sqlPO = new SelectHelper(this.getDBManager(),"PostPO");
		sqlPO.addCountColumn("PostPO.ID", "countLines");
		// These three arrays are parallel, so index i of each forms one condition. A row counts if
		// its posted date is null or its status is 1030 or 1010, and the arrays must stay the same
		// length.
		String[] sqlPOFields   = {"PostPO.datePosted", "PostPO.statusID", "PostPO.statusID"};
		String[] sqlPOComp     = {        " IS NULL",             " = ",             "= "};
		String[] sqlPOValues   = {                " ",           "1030",           "1010"};
		sqlPO.orFilter(sqlPOFields, sqlPOComp, sqlPOValues);		
		
		rs = sqlPO.runSelect();
		if (rs.next()) {
			fullCount += rs.getInt("countLines");
		}
		rs.close();
		
		//SO
		SelectHelper sqlSO = new SelectHelper(this.getDBManager(),"PostSO");
		sqlSO.addCountColumn("PostSO.ID", "countLines");
		sqlSO.andFilter("PostSO.datePosted", " IS NULL", " ", false, false);
		
		rs = sqlSO.runSelect();
		if (rs.next()) {
			fullCount += rs.getInt("countLines");
		}
		rs.close();

		//WO
		SelectHelper sqlWO = new SelectHelper(this.getDBManager(),"PostWO");
		sqlWO.addCountColumn("PostWO.ID", "countLines");
		sqlWO.andFilter("PostWO.datePosted", " IS NULL", " ", false, false);
		
		rs = sqlWO.runSelect();
		if (rs.next()) {
			fullCount += rs.getInt("countLines");
		}
		rs.close();

		//TO
		SelectHelper sqlTO = new SelectHelper(this.getDBManager(),"PostXO");
		sqlTO.addCountColumn("PostXO.ID", "countLines");
		// Same parallel-array rule as the PO filter: the posted date is null or the status is
		// 1070.
		String[] sqlTOFields   = {"PostXO.datePosted", "PostXO.statusID"};
		String[] sqlTOComp     = {        " IS NULL",             " = "};
		String[] sqlTOValues   = {                " ",           "1070"};
		sqlTO.orFilter(sqlTOFields, sqlTOComp, sqlTOValues);
				
		rs = sqlTO.runSelect();
		if (rs.next()) {
			fullCount += rs.getInt("countLines");
		}
		rs.close();
		
		//misc
		SelectHelper sqlMisc = new SelectHelper(this.getDBManager(),"Post");
		sqlMisc.addCountColumn("Post.ID", "countLines");
		// Misc posts are selected by status 10, the same status markAllAsPosted moves to 20.
		sqlMisc.andFilter("Post.statusID", (Integer) 10);
		
		rs = sqlMisc.runSelect();
		if (rs.next()) {
			fullCount += rs.getInt("countLines");
		}
		rs.close();

		// The sum of the per-table counts. Each count is read only if the select returns a row, so
		// an empty result adds nothing.
		return fullCount;
	}
	
	/**
	 * Temporarily switches to the given accounting system settings, remembering the
	 * previous ones, and runs a full sync against it.
	 * @throws SapiException
	 */
	public boolean setAccountingTemp(String accountSysType, String accountFilename, String accountLoc, String accountPort) throws SapiException {
		logger.trace("Entering setAccountingTemp()");
		
		// The current settings are copied into the org fields before they are overwritten. This
		// method never copies them back.
		orgAccountingSysType = accountingSysType;
		orgAccountingFilename = accountingFilename;
		orgAccountingLoc = accountingLoc;
		orgAccountingPort = accountingPort;
		
		accountingSysType = accountSysType;
		accountingFilename = accountFilename;
		accountingLoc = accountLoc;
		// A null location or port is stored as an empty string before the checks below read them.
		if (accountingLoc == null) {
			accountingLoc = "";
		}
		accountingPort = accountPort;
		if (accountingPort == null) {
			accountingPort = "";
		}
		
		if (!isAccountingHere()) {
			throw new SapiException(6004);
		}
		if (!isValidData()) {
			throw new SapiException(6006);
		}
		
		boolean initAccountDriver = initializeAcctDriver();
		// A failed connect throws after the static settings have already been replaced.
		if (!accountingDriver.connect()) {
			throw new SapiException(6003);
		}
		
		// Sync errors are printed and swallowed, so the connection below is always closed. The
		// return value reflects only driver initialisation, not sync success.
		try {
			resetAccountLastSyncProperty();
			syncAll();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		accountingDriver.closeConnection();
		
		logger.trace("Leaving setAccountingTemp");
		return initAccountDriver;
	}
	
	/**
	 * Removes the stored last sync time for accounts so the next sync is a full one.
	 */
	private void resetAccountLastSyncProperty() throws Exception {
		// Deleting this key makes the next account sync start from scratch.
		SysPropertiesRecord property = sysPropertiesManager.findByKey("Acct Last Sync Time Accounts");
		delete(property);
		commit();
	}
	
	/**
	 * Gets import progress info and whether all rows are done.
	 * @throws SapiException
	 */
	public ArrayList<Object> getCurImportNumbers() throws SapiException {
		logger.trace("Entering getCurImportNumbers()");
		
		ArrayList<Object> returnValues = handleCounters(importStrings, importCounters);
		
		logger.trace("Leaving getCurImportNumbers");
		return returnValues;
	}
	
	/**
	 * Helper method for the counting of import / export numbers for progress
	 * @param strings the list of strings
	 * @param counters the list of counters
	 * @return array of return vals
	 * @throws SapiException
	 */
	private ArrayList<Object> handleCounters(String[][] strings, int[][] counters) throws SapiException{
		
		ArrayList<Object> returnValues = new ArrayList<Object>();
		
		if (!isAccountingHere()) {
			throw new SapiException(6004);
		}
		if (!isAccountingSystemDefined()) {
			throw new SapiException(6005);
		}
	
		// get the accounting messages as an array of progress data
		ArrayList<ProgressInfoRowData> progressInfoList = new ArrayList<ProgressInfoRowData>();

		// Layout per row: strings[i] = {label, last constructor argument}. counters[i][0] and [1]
		// are the two counts, and counters[i][2] nonzero means done. counters needs at least as
		// many rows as strings.
		for (int i = 0; i < strings.length; i++) {
			boolean doneFlag = counters[i][2] != 0;
			ProgressInfoRowData rowData = new ProgressInfoRowData(strings[i][0], counters[i][0], counters[i][1], doneFlag, strings[i][1]);
			progressInfoList.add(rowData);
		}
		returnValues.add(progressInfoList);
		// With no rows the result is done = true. The list returned is [List<ProgressInfoRowData>,
		// Boolean allDone] in that order.
		boolean doneFlag = true;
		for (ProgressInfoRowData progressInfoRowData : progressInfoList) {
			if (!progressInfoRowData.isDone()) {
				doneFlag = false;
				break;
			}
		}
		returnValues.add(doneFlag);
		return returnValues;
	}
	
	/**
	 * Gets export progress info and whether all rows are done.
	 * @throws SapiException
	 */
	public ArrayList<Object> getCurExportNumbers() throws SapiException {
		logger.trace("Entering getCurExportNumbers()");
		
		ArrayList<Object> returnValues = handleCounters(exportStrings, exportCounters);
		
		logger.trace("Leaving getCurExportNumbers");
		return returnValues;
	}
	
	
	/**
	 * Returns the current accounting and merchant service settings.
	 */
	public HashMap<String, Object> getAccountingInfo() {
		logger.trace("Entering getAccountingInfo()");
		
		HashMap<String, Object> returnValues = new HashMap<String, Object>();
			
		// The location and port are reloaded from the server properties file, which overwrites the
		// static fields for every instance.
		accountingLoc = ServerProperties.getProperty("Acct_Location");
		accountingPort = ServerProperties.getProperty("Acct_Port");
		
		String accountingType = sysPropertiesManager.getSysProperties("Acct Type");
		String accountingFilename = sysPropertiesManager.getSysProperties("Acct Filename");
		boolean useCurrentQBFile = sysPropertiesManager.getBooleanSysProperty("Acct UseCurrent");
		
		returnValues.put("Acct_Location",accountingLoc);
		returnValues.put("Acct_Port",accountingPort);
		returnValues.put("Acct Type",accountingType);	
		returnValues.put("Acct Filename",accountingFilename);
		returnValues.put("Acct UseCurrent", useCurrentQBFile);
		
		// When the system property is absent, the merchant service type reported is "0".
		String msType = System.getProperty("MerchantServiceType", "0");
		returnValues.put("MerchantServiceType", msType);
		initializeMSDriver();
		
		logger.trace("Leaving getAccountingInfo");
		return returnValues;
	}
	
	/**
	 * Marks all as posted.
	 */
	public boolean markAllAsPosted() throws SapiException, SQLException, InvalidTypeException {
		logger.trace("Entering markAllAsPosted()");
		
		if (!isAccountingHere()) {
			throw new SapiException(6004);
		}
		if (!isAccountingSystemDefined()) {
			throw new SapiException(6005);
		}
		
		// One timestamp is shared by every record marked in this call, so a whole batch carries
		// the same posted date.
		Date date = new Date();
		// tryAcquire does not wait. If another export holds the permit, no record is touched and
		// false is returned, so callers must check the result rather than assume the records were
		// marked.
		boolean exportLock = alreadyExporting.tryAcquire();
		if (exportLock) {
			try {
				
				//misc
				Collection<PostRecord> postItems = this.postManager.findAllByStatus(10);
				for (PostRecord postRecord : postItems) {
					postRecord.setDatePosted(date);
					postRecord.setStatusID(20);
					this.save(postRecord);
				}
				
				// SOs
				List<PostSORecord> postSORecords = new ArrayList<PostSORecord>();
				postSORecords.addAll(this.postSOManager.findAllByStatusID(50));
				postSORecords.addAll(this.postSOManager.findAllByStatusID(1050));
				for (PostSORecord postSORecord : postSORecords) {
					postSORecord.setDatePosted(date);
					
					// set the record's status depending upon the status retrieved in the find method above
					switch (postSORecord.getStatusID()) {
						case 50:
							postSORecord.setStatusID(60);
							break;
						case 1050:
							postSORecord.setStatusID(1060);
							break;
						default:
							assert false: "No other status should have been retrieved from findAllUnposted() above.";
					}
					this.save(postSORecord);
				}
				
				// SOItems
				List<PostSOItemRecord> postSOItemRecords = this.postSOItemManager.findAllUpdatedSincePost(20);
				for (PostSOItemRecord postSOItemRecord : postSOItemRecords) {
					postSOItemRecord.setDateLastModified(date);
					this.save(postSOItemRecord);
				}
				
				// Reconciled drop-ship items get the same modified date so the update query above
				// stops returning them.
				List<PostSOItemRecord> dropShippedPostSOItemRecords = this.postSOItemManager.findAllReconciledDropShips();
				for (PostSOItemRecord postSOItemRecord : dropShippedPostSOItemRecords) {
					postSOItemRecord.setDateLastModified(date);
					this.save(postSOItemRecord);
				}
				
				// POs
				List<PostPORecord> postPORecords = new ArrayList<PostPORecord>();
				postPORecords.addAll(this.postPOManager.findAllByStatusID(10));
				postPORecords.addAll(this.postPOManager.findAllByStatusID(30));
				postPORecords.addAll(this.postPOManager.findAllByStatusID(1010));
				postPORecords.addAll(this.postPOManager.findAllByStatusID(1030));
				for (PostPORecord postPORecord : postPORecords) {
					postPORecord.setDatePosted(date);
					
					// set the record's status depending upon the status retrieved in the find method above
					switch (postPORecord.getStatusID()) {
						case 10:
							postPORecord.setStatusID(20);
							break;
						case 30:
							postPORecord.setStatusID(40);
							break;
						case 1010:
							postPORecord.setStatusID(1020);
							break;
						case 1030:
							postPORecord.setStatusID(1040);
							break;
						default:
							assert false: "No other status should have been retrieved from findAllUnposted() above.  statusID = " + postPORecord.getStatusID();
					}
					this.save(postPORecord);
				}
				
				// XOs
				List<PostXORecord> postXORecords = new ArrayList<PostXORecord>();
				postXORecords.addAll(postXOManager.findAllByStatusID(70));
				for (PostXORecord postXORecord : postXORecords) {
					postXORecord.setDatePosted(date);
					
					// set the record's status depending upon the status retrieved in the find method above
					switch (postXORecord.getStatusID()) {
						case 70:
							postXORecord.setStatusID(80);
							break;					
						default:
							assert false: "No other status should have been retrieved from findAllUnposted() above.  statusID = " + postXORecord.getStatusID();
					}
					this.save(postXORecord);
				}
				
				// WOs
				List<PostWORecord> postWORecords = new ArrayList<PostWORecord>();
				postWORecords.addAll(postWOManager.findAllByStatusID(70));
				for (PostWORecord postWORecord : postWORecords) {
					postWORecord.setDatePosted(date);
					
					// set the record's status depending upon the status retrieved in the find method above
					switch (postWORecord.getStatusID()) {
						case 70:
							postWORecord.setStatusID(80);
							break;					
						default:
							assert false: "No other status should have been retrieved from findAllUnposted() above.  statusID = " + postWORecord.getStatusID();
					}
					this.save(postWORecord);
				}
				// A single commit follows all saves. An exception earlier in the block skips this
				// commit and propagates after the permit is released.
				commit();
			}
			finally {
				// The permit is released only on the path that acquired it, and even when a save
				// or commit throws, so a failed run does not block later exports.
				alreadyExporting.release();
			}
		}
		
		logger.trace("Leaving markAllAsPosted");
		return exportLock;
	}
	
	/**
	 * Checks whether the accounting system has been configured before.
	 */
	public boolean configuredBefore(boolean connectFlag) throws SapiException {
		logger.trace("Entering configuredBefore()");
		
		if (!isAccountingHere()) {
			throw new SapiException(6004);
		}
		if (!isAccountingSystemDefined()) {
			throw new SapiException(6005);
		}
		
		if (!this.connect()) {
			throw new SapiException(6003);
		}
	
		boolean configuredBefore = false;
		try {
			configuredBefore = accountingDriver.configuredBefore();	
			logger.debug("testing for configuredBefore and the result is: " + configuredBefore);
			
		}
		finally {
			// The connection is closed even if the driver call throws.
			this.closeConnection();
			connectFlag = false;
		}
	
		// Not being configured is reported as error 6006, not as a false return.
		if (!configuredBefore) {
			throw new SapiException(6006);
		}
		
		logger.trace("Leaving configuredBefore");
		return connectFlag;
	}
	
	/**
	 * Saves the given accounting settings and reconnects the accounting driver.
	 */
	public ArrayList<Boolean> changeAccountingInfo(boolean createAccounts, HashMap<String, String> accountingInfo) throws Exception {
		logger.trace("Entering changeAccountingInfo()");
		
		// Filled in order: [driver initialised, driver connected, items ensured].
		ArrayList<Boolean> returnValues = new ArrayList<Boolean>();
		if (!isValidData()) {
			throw new SapiException(6005);
		}
		setSysProperties("Acct Type", accountingSysType);
		SysPropertiesRecord orgAcctFilenameRecord = sysPropertiesManager.findByKey("Acct Filename");
		
		// The filename is written when no record exists yet or when it differs from the value
		// saved by setAccountingTemp.
		if (orgAcctFilenameRecord == null || !accountingFilename.equals(orgAccountingFilename)) {
			setSysProperties("Acct Filename", accountingFilename);
		}
		
		//handle old deleted accounts case
		ArrayList<Integer> asAccountIDs = getDefaultProperties();

		setSysProperties("Acct UseCurrent", accountingInfo.get("Acct UseCurrent"));
		setSysProperties("Acct Use Default Accounts", accountingInfo.get("Acct Use Default Accounts"));
		
		if(!createAccounts){
			setSysProperties("Acct ID accountsPayable", accountingInfo.get("Acct ID accountsPayable"));
			setSysProperties("Acct ID accountsReceivable", accountingInfo.get("Acct ID accountsReceivable"));
			setSysProperties("Acct ID Undeposited Funds", accountingInfo.get("Acct ID Undeposited Funds"));
			setSysProperties("Acct ID Capital Equipment", accountingInfo.get("Acct ID Capital Equipment"));
			setSysProperties("Acct ID Internal Use", accountingInfo.get("Acct ID Internal Use"));
			setSysProperties("Acct ID Non-Inventory", accountingInfo.get("Acct ID Non-Inventory"));
			setSysProperties("Acct ID Service", accountingInfo.get("Acct ID Service"));
			setSysProperties("Acct ID Labor", accountingInfo.get("Acct ID Labor"));
			setSysProperties("Acct ID Overhead", accountingInfo.get("Acct ID Overhead"));
			setSysProperties("Acct ID salesRetail", accountingInfo.get("Acct ID salesRetail"));
			setSysProperties("Acct ID Discount Income", accountingInfo.get("Acct ID Discount Income"));
			setSysProperties("Acct ID Discount Expense", accountingInfo.get("Acct ID Discount Expense"));
			setSysProperties("Acct ID Miscellaneous Expense", accountingInfo.get("Acct ID Miscellaneous Expense"));
			setSysProperties("Acct ID ShippingAccrual", accountingInfo.get("Acct ID ShippingAccrual"));
			setSysProperties("Acct ID ShippingExpense", accountingInfo.get("Acct ID ShippingExpense"));
			setSysProperties("Acct ID ShippingIncome", accountingInfo.get("Acct ID ShippingIncome"));
			setSysProperties("Acct ID inventoryAsset", accountingInfo.get("Acct ID inventoryAsset"));
			setSysProperties("Acct ID cogsAccount", accountingInfo.get("Acct ID cogsAccount"));
			setSysProperties("Acct ID Scrapped Inventory", accountingInfo.get("Acct ID Scrapped Inventory"));
			setSysProperties("Acct ID Cost Variance", accountingInfo.get("Acct ID Cost Variance"));
			setSysProperties("Acct ID Inventory Adjustment", accountingInfo.get("Acct ID Inventory Adjustment"));	
			//check to see if any deleted accounts from our defaults exist
			ArrayList<Integer> newSettings = getDefaultAccountSettingsFromInfo(accountingInfo);
					
			ArrayList<Integer> deletedAccounts = new ArrayList<Integer>();
			ArrayList<Integer> newAccounts = new ArrayList<Integer>();

			// Old IDs missing from the new settings are marked with modifyAccount(..., false). New
			// IDs missing from the old ones are marked with true. IDs present in both are left
			// alone.
			for(Integer old: asAccountIDs){
				if(!newSettings.contains(old)){
					deletedAccounts.add(old);
				}
			}
			
			for(Integer newID: newSettings){
				if(!asAccountIDs.contains(newID)){
					newAccounts.add(newID);
				}
			}
			
			// When the connection fails, the deleted and new accounts are not marked, but the
			// settings above are still committed below.
			if(this.connect()){
				
				//for old accounts
				ASAccountRecord rec;
				for (Integer oldID: deletedAccounts) {
					rec = this.asAccountManager.findByID(oldID);
					accountingDriver.modifyAccount(rec, "DO NOT MODIFY WITHOUT CHANGING FROM DEFAULT IN FISHBOWL INVENTORY.", false);
				}
				
				for(Integer newID: newAccounts){
					rec = this.asAccountManager.findByID(newID);
					accountingDriver.modifyAccount(rec, "DO NOT MODIFY WITHOUT CHANGING FROM DEFAULT IN FISHBOWL INVENTORY.", true);
				}
				
	
				closeConnection();
			}
		}
				
		setSysProperties("Acct Map Parts", accountingInfo.get("Acct Map Parts"));
		setSysProperties("Acct Map Customers", accountingInfo.get("Acct Map Customers"));
		
		// commit all the information entered here
		commit();

		// The normalisation happens before writing, because the properties file would otherwise
		// receive nulls.
		if(accountingLoc == null){
			accountingLoc = "";
		} 
		if(accountingPort == null){
			accountingPort = "";
		}
		
		ServerProperties.setProperty("Acct_Location", accountingLoc);
		ServerProperties.setProperty("Acct_Port", accountingPort);
		ServerProperties.saveProperties();

		if (!isAccountingHere()) {
			throw new SapiException(6004);
		}
		
		loadData();
	
		boolean initAcctDriver = initializeAcctDriver();
		returnValues.add(initAcctDriver);

		// check driver connection to ensure it will work
		boolean accountDriverConnect = accountingDriver.connect();
		returnValues.add(accountDriverConnect);
		
		// The company file currently open in the accounting system becomes the stored filename,
		// and the flag is switched off so later loads use that fixed name.
		if (useCurrentASFile) {
			accountingFilename = accountingDriver.getCompanyFilename();
			useCurrentASFile = false;
			setSysProperties("Acct Filename", accountingFilename);
			setSysProperties("Acct UseCurrent", Boolean.toString(useCurrentASFile));
			this.commit();
			
		}
		
		// create the default accounts when requested
		if (createAccounts) {
			boolean bRes = createDefaultAccounts();
			if (!bRes) {
				throw new SapiException(6003);
			}
		}
		
		int inventoryAssetAccountID = sysPropertiesManager.getIntSysProperties("Acct ID inventoryAsset");
		int serviceAccountID = sysPropertiesManager.getIntSysProperties("Acct ID Service");
		int laborAccountID = sysPropertiesManager.getIntSysProperties("Acct ID Labor");
		int overheadAccountID = sysPropertiesManager.getIntSysProperties("Acct ID Overhead");
		int nonInventoryAccountID = sysPropertiesManager.getIntSysProperties("Acct ID Non-Inventory");
		int internalUseAccountID = sysPropertiesManager.getIntSysProperties("Acct ID Internal Use");
		int capitalEquipmentAccountID = sysPropertiesManager.getIntSysProperties("Acct ID Capital Equipment");
		int salesRetailAccountID = sysPropertiesManager.getIntSysProperties("Acct ID salesRetail");
		int discountIncomeAccountID = sysPropertiesManager.getIntSysProperties("Acct ID Discount Income");
		int discountExpenseAccountID = sysPropertiesManager.getIntSysProperties("Acct ID Discount Expense");
		int miscExpenseAccountID = sysPropertiesManager.getIntSysProperties("Acct ID Miscellaneous Expense");
		int shippingIncomeAccountID = sysPropertiesManager.getIntSysProperties("Acct ID ShippingIncome");
		int shippingExpenseAccountID = sysPropertiesManager.getIntSysProperties("Acct ID ShippingExpense");
		
		// The slot order is fixed at 13 entries and is passed as-is to insureItems. Reordering it
		// changes which account each slot means.
		ASAccountRecord[] asAccounts = new ASAccountRecord[13];
		asAccounts[0] = asAccountManager.findByID(inventoryAssetAccountID);
		asAccounts[1] = asAccountManager.findByID(serviceAccountID);
		asAccounts[2] = asAccountManager.findByID(laborAccountID);
		asAccounts[3] = asAccountManager.findByID(overheadAccountID);
		asAccounts[4] = asAccountManager.findByID(nonInventoryAccountID);
		asAccounts[5] = asAccountManager.findByID(internalUseAccountID);
		asAccounts[6] = asAccountManager.findByID(capitalEquipmentAccountID);
		asAccounts[7] = asAccountManager.findByID(salesRetailAccountID);
		asAccounts[8] = asAccountManager.findByID(discountIncomeAccountID);
		asAccounts[9] = asAccountManager.findByID(discountExpenseAccountID);
		asAccounts[10] = asAccountManager.findByID(miscExpenseAccountID);
		asAccounts[11] = asAccountManager.findByID(shippingIncomeAccountID);
		asAccounts[12] = asAccountManager.findByID(shippingExpenseAccountID);
	
		boolean itemsExist = accountingDriver.insureItems(asAccounts);
		returnValues.add(itemsExist);
		
		accountingDriver.onClose();		
		
		logger.trace("Leaving changeAccountingInfo");
		return returnValues;
	}
	
	private ArrayList<Integer> getDefaultAccountSettingsFromInfo(HashMap<String, String> accountingInfo){
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for(String name: asAccountIDs){
			// Integer.parseInt throws NumberFormatException when an entry is missing or not
			// numeric.
			ids.add(Integer.parseInt(accountingInfo.get(name)));
		}
		return ids;
	}
}
