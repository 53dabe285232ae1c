/*
 * Server-side vendor handling: each event handler unpacks an EVEvent request and calls a typed
 * method that reads or writes vendor, account, address, memo, custom-field, vendor-part and
 * cost-rule records, then packs the data or an error into a response event. Saves and deletes run
 * in the module's transaction, with commit at the end of success and rollback in the handlers on
 * failure, and they fire broadcaster triggers so other modules can react or veto. A static map of
 * vendor summaries is filled lazily, rebuilt after a save, trimmed after a delete and broadcast to
 * clients. onInit must run before any handler, since it builds the managers and module references,
 * registers hooks and primes that map.
 */
package com.peldatec.eve.modules;

import com.peldatec.client.repository.FBDataCacheImpl;
import com.peldatec.common.data.vendorpart.VendorPartHelper;
import com.peldatec.common.tables.company.CompanyManager;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.po.POManager;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.common.tables.vendorcostrule.VendorCostRuleManager;
import com.peldatec.common.tables.vendorcostrule.VendorCostRuleRecord;
import com.peldatec.common.tables.vendorparts.VendorPartsManager;
import com.peldatec.common.tables.vendorparts.VendorPartsRecord;
import com.peldatec.core.common.tables.account.AccountManager;
import com.peldatec.core.common.tables.account.AccountRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.purchases.VendorSearchImpl;
import com.dortevia.fbo.Vendor;
import com.dortevia.fbo.VendorCostRule;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sapi.ContactManager;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.annotation.OnServerStop;
import com.dortevia.util.annotation.Transactional;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Holds per-module manager and module references set in onInit, plus one static vendor-summary
 * cache shared by every instance.
 */
public class VendorModule extends EVEModule {

	public static final String MODULE_NAME = "Vendor";
	
	public static final String ACCESS_DELETE = "Vendor-Delete";
	public static final String ACCESS_EDIT = "Vendor-Edit";
	public static final String ACCESS_VIEW = "Vendor-View";
	public static final String ACCESS_OPTIONS = "Vendor-Options";
	public static final String ACCESS_OVERRIDE_MIN_ORDER_AMOUNT = "Vendor-Override Minimum Order Amount";
	/**
	 * getAccessList returns this array as is, so its order is the order of the access keys the
	 * module reports.
	 */
	public static String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE, ACCESS_OPTIONS, ACCESS_OVERRIDE_MIN_ORDER_AMOUNT};

	public static final String KEY_VENDOR_ID = "vendor ID";
	public static final String KEY_VENDOR_NAME = "name";
	public static final String KEY_VENDOR_STATE = "state";
	public static final String KEY_VENDOR_CITY = "city";
	public static final String KEY_UNIQUE = "isUnique";
	public static final String KEY_VENDOR = "vendor";
	public static final String KEY_PART_LIST = "vendor part list";
	public static final String KEY_PART_ID = "partID";
	public static final String KEY_VENDOR_COST_RULES = "vendorCostRules";
	public static final String KEY_CONTACT = "contact";

	public static final String KEY_SHOW_ACTIVE = "Show Active";
	public static final String KEY_SHOW_INACTIVE = "Show Inactive";
	public static final String KEY_SHOW_ALL = "Show All";
	
	public static final String METHOD_GET_LIST = "getVendorList";
	public static final String METHOD_GET_DETAILS = "getVendorDetails";
	public static final String METHOD_UPDATE_ITEM = "updateVendor";
	public static final String METHOD_DELETE_ITEM = "deleteVendor";
	public static final String METHOD_SAVE_VENDOR_PART = "saveVendorPart";
	public static final String METHOD_VENDOR_ADDRESSES = "getVendorAddresses";
	public static final String METHOD_VENDOR_ADDRESSES_OBJECTS = "getVendorAddressesObjects";
	public static final String METHOD_VENDOR_EXISTS = "vendorExists";
	public static final String METHOD_LIST_VENDORS = "getListVendors";
	/**
	 * The hash code of the method name is used as the list ID when the vendor cache is broadcast
	 * to clients.
	 */
	public static final int LIST_VENDORS = METHOD_LIST_VENDORS.hashCode();
	/**
	 * Keyed by vendor ID. Null means not loaded: getListVendors fills it on first use, while
	 * listVendorsBigRefresh and onShutdown set it back to null.
	 */
	private static HashMap<Integer,VendorSearch> listVendorsData = null;


	public static final int SOURCE_ITEM_LIST = "vendorItemList".hashCode();
	
	public static final String PROPERTY_VENDOR_AND_CUSTOMER_NOT_UNIQUE = "Vendor And Cust Name Share";
	public static final String PROPERTY_VENDOR_COST_RULE_TOLERANCE = "Vendor Cost Rule Tolerance";
	public static final String PROPERTY_VENDOR_COST_RULE_USE_NEXT_BEST_RULE = "Vendor Cost Next Best Rule";

	/**
	 * Fired by deleteVendor before any row is removed; a nonzero result from the broadcaster stops
	 * the delete.
	 */
	public static final int TRIGGER_DELETE_PRE = "vendorTriggerDeletePre".hashCode();
	public static final int TRIGGER_DELETE_POST = "vendorTriggerDeletePost".hashCode();
	/**
	 * Fired after a successful save with the vendor ID, once the transaction has been committed.
	 */
	public static final int TRIGGER_VENDOR_CHANGE = "vendorTriggerChange".hashCode();
	
	VendorManager vendorManager = null;
	AccountManager accountManager = null;
	VendorPartsManager vendorPartsManager = null;
	VendorCostRuleManager vendorCostRuleManager = null;

	CompanyManager companyManager = null;
	CustomerManager customerManager = null;
	PartManager partManager = null;
	
	AddressModule addressModule = null;
	EveMemoModule eveMemoModule = null;
	CustomFieldModule customFieldModule = null;
	ImageModule imageModule = null;
	UOMModule uomModule = null;

	POManager poManager = null;
	POItemManager poItemManager = null;
	
	private RepositoryAccounts repositoryAccounts = null;


	static {
		// Runs once when the class loads, so the shared-name property is listed in the inherited
		// sysPropertyNames map before any instance exists.
		sysPropertyNames.put(PROPERTY_VENDOR_AND_CUSTOMER_NOT_UNIQUE,PROPERTY_VENDOR_AND_CUSTOMER_NOT_UNIQUE );
	}
	
	protected String[] getHandlerNames() {
		return new String[] {
				METHOD_GET_LIST,
				METHOD_GET_DETAILS ,
				METHOD_UPDATE_ITEM,
				METHOD_DELETE_ITEM ,
				METHOD_VENDOR_ADDRESSES,
				METHOD_VENDOR_ADDRESSES_OBJECTS,
				METHOD_VENDOR_EXISTS,
				METHOD_LIST_VENDORS
		};
	} // getHandlerNames
	
	
	/**
	 * Reads the search filters from the event, runs the paged search and returns the page plus the
	 * full match count; any failure becomes an error response instead of propagating.
	 */
	public EVEvent getVendorList(EVEvent event) {
		EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		try {
			String vendorName = event.getString(KEY_VENDOR_NAME);
			String city = event.getString(KEY_VENDOR_CITY);
			Integer stateID = event.getIntValue(KEY_VENDOR_STATE);
			ArrayList customFields = (ArrayList) event.getObject("customFields");
			int recordCount = event.getInt(KeyConst.RECORD_COUNT);
			int startRecord = event.getInt(KeyConst.START_INDEX);
			Boolean showActive = false;
			Boolean showInactive = false;
			// Show Active is checked first, so if both flags are true only active vendors are
			// shown; if neither is set, both stay false and no activeFlag filter is added.
			if(event.contains(KEY_SHOW_ACTIVE) && event.getBoolean(KEY_SHOW_ACTIVE)) {
				showActive = true;
			}else if(event.contains(KEY_SHOW_INACTIVE) && event.getBoolean(KEY_SHOW_INACTIVE)) {
				showInactive = true;
			}
			SearchResults<VendorSearch> data = getVendorList(
					vendorName, city, stateID,
					showActive, showInactive, customFields,
					recordCount, startRecord);
			// RESULT_COUNT carries every match, not just this page, so the client can size its
			// paging.
			result.add(KeyConst.RESULT_COUNT, data.getFullCount());
			result.addObject(KeyConst.SEARCH_RESULTS, data.getList());
		} catch (Exception e) {
			// The error text is the exception class name, then a newline, then its message.
			result = EVEventUtil.createResponse(event, MesgConst.MESG_ERROR);
			result.add(KeyConst.MESSAGE, e.getClass().getName() + '\n' + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Wraps the single helper in a one-element list so the part-centric updatePartVendors can be
	 * reused; its false result is turned into an exception so the client gets an error response.
	 */
	@Transactional
	@ClientCalled
	public EVEvent saveVendorPart(EVEvent event) {
		EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		try {
			int partID = event.getInt(KEY_PART_ID);
			VendorPartHelper vph = (VendorPartHelper)event.getObject(KEY_VENDOR);
			ArrayList<VendorPartHelper> vphArray = new ArrayList<VendorPartHelper>();
			vphArray.add(vph);
			if (!this.updatePartVendors(vphArray, partID)) {
				throw new Exception("Unable to save vendor part");
			}
		} catch(Exception e) {
			result = EVEventUtil.createResponse(event, MesgConst.MESG_ERROR);
			result.add(KeyConst.MESSAGE, e.getClass().getName() + '\n' + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}
	public EVEvent getVendorDetails(EVEvent event) {
		EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		try {
			// Created only for the cost-rule lookup further down.
			ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
			
			Integer vendorID = null;
			String vendorName = null;
			// An ID takes precedence over a name; with neither key present the request fails at
			// once.
			if ((event.contains(VendorModule.KEY_VENDOR_ID))) {
				vendorID = event.getInt(VendorModule.KEY_VENDOR_ID);
			} else if ((event.contains(VendorModule.KEY_VENDOR_NAME))) {
				vendorName = event.getString(VendorModule.KEY_VENDOR_NAME);
			} else {
				throw new Exception("Vendor Reference not found");
			}
			
			HashMap<Object, Object> data = getVendorDetails(vendorID, vendorName);
			result.addObject(VendorModule.KEY_VENDOR, data.get(VendorModule.KEY_VENDOR));
			result.addObject(VendorModule.KEY_PART_LIST, data.get(VendorModule.KEY_PART_LIST));
			result.addObject(KeyConst.ADDRESS,data.get(KeyConst.ADDRESS));
			// Uses the ID of the loaded vendor core, so this also works when the lookup was by
			// name.
			result.addObject(KEY_VENDOR_COST_RULES, om.getVendorCostRules(((RecordCore)data.get(VendorModule.KEY_VENDOR)).getID()));
			if(data.containsKey(KEY_CONTACT)){
				result.addObject(KEY_CONTACT, data.get(KEY_CONTACT));
			}
			result.addTable(KeyConst.MEMO_LIST,(ArrayList)data.get(KeyConst.MEMO_LIST));
			result.addObject("customFields", data.get("customFields"));

		} catch (Exception e) {
			result = EVEventUtil.exceptionEvent(event, e);
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * The part list key is optional: when absent, vendorParts stays null and the vendor's parts
	 * are left untouched; cost rules are passed through as given.
	 */
	public EVEvent updateVendor(EVEvent event) {
		EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		try {
			VendorRecord vendor = vendorManager.getRecord((RecordCore)event.getObject(VendorModule.KEY_VENDOR));
			ArrayList<Address> addresses = (ArrayList)event.getObject(KeyConst.ADDRESS);
			RecordCore[] memos = (RecordCore[]) event.getObject(KeyConst.MEMOS);
			RecordCore[] memoDeletes = (RecordCore[]) event.getObject(KeyConst.MEMOS_DELETE);
			ArrayList customFields = (ArrayList)event.getObject("customFields");
			ArrayList<VendorCostRule> vendorCostRules = (ArrayList<VendorCostRule>) event.getObject(KEY_VENDOR_COST_RULES);
			ArrayList<VendorPartHelper> vendorParts = null;
			if (event.contains(KEY_PART_LIST)) {
				vendorParts = (ArrayList)event.getObject(KEY_PART_LIST);
			}
			HashMap data = updateVendor(vendor, addresses, memos, memoDeletes, customFields, vendorParts, vendorCostRules);
			
			result.addObject(VendorModule.KEY_VENDOR, data.get(VendorModule.KEY_VENDOR));
			result.addObject(KeyConst.ADDRESS, data.get(KeyConst.ADDRESS));
			result.addObject("customFields", data.get("customFields"));
			result.addObject(VendorModule.KEY_PART_LIST, data.get(VendorModule.KEY_PART_LIST));
			
		} catch (Exception e) {
			// updateVendor commits only after every step succeeds, so rolling back here undoes any
			// partial saves from the failed call.
			rollback();
			result = EVEventUtil.exceptionEvent(event, e);
			e.printStackTrace();
		}
		return result;
	}
	
	public EVEvent deleteVendor(EVEvent event) {
		EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		try {
			int vendorID = event.getInt(VendorModule.KEY_VENDOR_ID);
			this.deleteVendor(vendorID);
		} catch(Exception e) {
			rollback();
			// This message is what the typed deleteVendor throws when a pre-delete hook vetoes, so
			// it is answered with error code 12 instead of a generic exception event and without a
			// stack trace.
			if(("Error Code: "+Integer.toString(12)).equals(e.getMessage())) {
				return EVEventUtil.exceptionEvent(event, 12);
			}
			result = EVEventUtil.exceptionEvent(event,e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Shares its lookup with getVendorAddressesObjects; the two differ only in the response key,
	 * ADDRESS here and ADDRESS_LIST there.
	 */
	public EVEvent getVendorAddresses(EVEvent event) {
		EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		try {
			int vendorID = event.getInt(VendorModule.KEY_VENDOR_ID);
			
			result.addObject(KeyConst.ADDRESS, this.getVendorAddressesObjects(vendorID));
		}
		catch (Exception e) {
			result = EVEventUtil.exceptionEvent(event, e);
			e.printStackTrace();
		}
		return result;
	}
	public EVEvent getVendorAddressesObjects(EVEvent event) {
		EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		try {
			int vendorID = event.getInt(VendorModule.KEY_VENDOR_ID);
			
			result.addObject(KeyConst.ADDRESS_LIST, this.getVendorAddressesObjects(vendorID));
		} catch(Exception e) {
			result = EVEventUtil.exceptionEvent(event, e);
			e.printStackTrace();
		}
		return result;
	}
	
	public EVEvent vendorExists(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		// Passes vendor ID 0 because no saved vendor is being edited; KEY_UNIQUE is true when the
		// name is free, despite the method name.
		response.add(KEY_UNIQUE, vendorExists(event.getString(KEY_VENDOR_NAME), 0 /*vendorID*/));
		
		return response;
	}
	
	/**
	 * Answers with MESG_LIST_DATA and the whole cached vendor list compressed under FBD_WholeList,
	 * loading the cache first if it is empty.
	 */
	public EVEvent getListVendors(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_LIST_DATA);
		try {
	        System.out.println("VendorModule.getListVendors");
			response.addZip ("FBD_WholeList", getListVendors());
		} catch (SapiException e) {
			response = EVEventUtil.exceptionEvent(event, e);
			e.printStackTrace();
		}catch (IOException e) {
			response = EVEventUtil.exceptionEvent(event, e);
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Registered in onInit as a hook on the carrier pre-delete trigger; it returns how many
	 * vendors still name the carrier as their default, and a nonzero count marks it as in use.
	 */
	@ClientCalled
	public int checkCarrierDependencies(EVEvent event) {
		int carrierID = event.getInt("ID");
		return checkCarrierDependencies(carrierID);
	}
	
	private int checkCarrierDependencies(int carrierID) {
		
		int count = 0;
		String query = "SELECT count(*) FROM Vendor WHERE defaultCarrierID = " + carrierID;
		try {
			ResultSet results = this.getDBManager().select(query);
			if (results.next()) {	
				count = results.getInt(1);
			}
			results.getStatement().close();
		}
		catch (Exception e) {
		}
		return count;
	}
	

	@Override
	public String getModuleName() {
		return MODULE_NAME;
	}
	@Override
	public String[] getAccessList() {
		return ACCESS_KEY_LIST;
	}
	
	/**
	 * Returns true only when the name is unique among vendors and, unless the shared-name property
	 * is "true", also unique among customers. An unset property gives Boolean.valueOf(null) =
	 * false, so the customer check runs. A SQLException returns false, which callers read as a
	 * clash.
	 */
	public boolean vendorExists(String vendorName, int vendorID) {
		boolean unique;
		try {
			unique = vendorManager.isNameUnique(vendorID, vendorName);
			boolean notCustomer = true;
			// Check to see if we can have Vendor and Customer names be the same
			if(!Boolean.valueOf(System.getProperty(PROPERTY_VENDOR_AND_CUSTOMER_NOT_UNIQUE))) {
				notCustomer = customerManager.isNameUnique(0, vendorName, 0);
			}
			unique = unique && notCustomer;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return unique;
	}
	
	/**
	 * Builds a paged select over Vendor, joining Address only when a city or state filter is
	 * given, adds active/inactive and custom-field filters, sorts by name and maps each row to a
	 * VendorSearch.
	 */
	public SearchResults<VendorSearch> getVendorList(
			String vendorName, 
			String city, 
			Integer stateID, 
			Boolean showActive, Boolean showInactive, 
			ArrayList customFields, 
			int recordCount, 
			int startRecord) throws Exception{

			String[] cols = new String[]{"Vendor.ID", "Vendor.name", "Vendor.minOrderAmount", "Vendor.accountNum", "Vendor.activeFlag"};
			SelectHelper helper = new SelectHelper(this.getDBManager(), "Vendor", cols);
			helper.likeClause("Vendor.name", vendorName);
			if(city != null || stateID != null) {
				// The join can return one row per address of a vendor, which is why rows are
				// deduplicated below.
				helper.addTable("Address", "accountID", "Vendor.accountID");
				helper.likeClause("Address.city", city);
				helper.andFilter("Address.stateID", stateID);
			}
			if(showActive){
				helper.andFilter("Vendor.activeFlag", Boolean.TRUE,  " = ");
			} else if(showInactive){
				helper.andFilter("Vendor.activeFlag", Boolean.FALSE, " = ");
			}
			CustomFieldModule.addCustomFieldFilters( helper, customFields, "Vendor");
			helper.orderBy("Vendor.name");
			ResultSet rs = helper.runSelect(startRecord, recordCount);
			HashSet<Integer> vendors = new HashSet<Integer>();
			ArrayList<VendorSearch> list = new ArrayList<VendorSearch>();
			while (rs.next()) {
				VendorSearch vendor = new VendorSearchImpl();
				vendor.setId(rs.getInt("ID"));
				vendor.setName(rs.getString("name"));
				vendor.setMinOrderAmount(new Money(rs.getDouble("minOrderAmount")));
				vendor.setNumber(rs.getString("accountNum"));
				vendor.setActive(rs.getBoolean("activeFlag"));
				// HashSet.add returns false for a vendor ID already seen, so each vendor appears
				// once in the list.
				if (vendors.add(vendor.getId())) {
					list.add(vendor);
				}
			}
			rs.close();
			int resultCount = list.size();
			// The list size is the true total only for a first page that was not full. Example:
			// recordCount 50, startRecord 0 and 12 rows gives 12 with no second query; 50 rows, or
			// any later page, runs the count query.
			if (resultCount == recordCount || startRecord > 0) {
				resultCount = helper.getSelectCount();
			}
			return new SearchResults<VendorSearch>(resultCount, list);

	} // getVendorList
	

	/**
	 * Looks the vendor up by ID, or by name when the ID is null, then gathers its core record,
	 * vendor parts, addresses, memos and custom fields into one map for the event handler.
	 */
	public HashMap<Object, Object> getVendorDetails(Integer vendorID, String vendorName) 
			throws Exception 
			{
		HashMap<Object, Object> result = new HashMap<Object, Object>();
		VendorRecord vendor;
		
		if (vendorID != null) {
			vendor = vendorManager.findByID(vendorID.intValue());
			if (vendor == null) {
				throw new Exception("Vendor Reference not found.  vendorID = " + vendorID);
			}
		}
		else if (vendorName != null) {
			vendor = vendorManager.findByName(vendorName);
			if (vendor == null) {
				throw new Exception("Vendor Reference not found.  name = " + vendorName);
			}
			// Filled in from the name lookup, because memos and custom fields are fetched by
			// vendor ID.
			vendorID = vendor.getID();
		}
		else {
			throw new Exception("Vendor Reference not found");
		}
		result.put(KEY_VENDOR, vendor.getCore());
		// Addresses hang off the vendor's account ID, not the vendor ID.
		result.put(KEY_PART_LIST,vendorPartsManager.getByVendorID(vendor.getID()));
		
		List<Address> addressRecords = repositoryAccounts.getAddressesByAccountID(vendor.getAccountID());
		result.put(KeyConst.ADDRESS, addressRecords);
		
		ArrayList memos = eveMemoModule.putMemos(VendorRecord.RECORD_TYPE, vendorID.intValue());
		ArrayList customFields = customFieldModule.getCustomFields(VendorRecord.RECORD_TYPE, vendorID.intValue(), true);
		result.put(KeyConst.MEMO_LIST, memos);
		result.put("customFields", customFields);
		return result;
	}  // getVendorDetails
	
	
	/**
	 * Short form for callers without memos, custom fields or cost rules; the null cost-rule list
	 * makes updateVendor skip that step.
	 */
	public void updateVendor(VendorRecord vendor, ArrayList<Address> addresses, ArrayList<VendorPartHelper> vendorParts) throws Exception 
	{
		updateVendor(vendor, addresses, null, null, null, vendorParts, null);
	}
	/**
	 * Validates in order: empty name, name uniqueness, default shipping terms, then stale data. It
	 * then creates an account for a new vendor, saves addresses, the vendor, memos, custom fields,
	 * parts and cost rules, commits, fires the change trigger, rebuilds the cache and returns
	 * freshly loaded data.
	 */
	public HashMap<Object, Object> updateVendor(VendorRecord vendor, 
			ArrayList<Address> addresses, 
			RecordCore[] memos, 
			RecordCore[] memoDeletes, 
			ArrayList customFields,
			ArrayList<VendorPartHelper> vendorParts,
			ArrayList<VendorCostRule> vendorCostRules) 
			throws Exception 
			{
		HashMap<Object, Object> result = new HashMap<Object, Object>();
		if (vendor.getName().length() == 0) {
			throw new Exception("Name cannot be blank");
		}
		// vendorExists returns true for a free name, so a false result here means the name
		// clashes.
		if (!vendorExists(vendor.getName(), vendor.getID())) {
			// If we are putting Vendor and Customers in different namespaces give different error message
			if(!Boolean.valueOf(System.getProperty(PROPERTY_VENDOR_AND_CUSTOMER_NOT_UNIQUE))) {
				throw new Exception("Vendor Names must be unique and not match any Customer Names");
			} else {
				throw new Exception("Vendor names must be unique");
			}
		}
		// A default shipping-terms ID must be positive; 0 or less means none was chosen.
		if (vendor.getDefaultShipTermsID() <= 0) {
			throw new Exception("You must select a default Shipping Term");
		}
		
		// Compares the stored modified date with the one the client loaded; if they differ,
		// someone saved in between and the save is refused. New vendors, and stored rows with no
		// date, skip the check.
		Date curModifiedDate = vendor.isNew() ? null : vendorManager.findByID(vendor.getID()).getDateLastModified();
		if(curModifiedDate != null){
			if(!curModifiedDate.equals(vendor.getDateLastModified())){
				throw new Exception("Record is out of Date, Please reload");
			}
		}
		
		// A new vendor needs an account row first, because its addresses are saved under the
		// account ID and the vendor stores that ID.
		if (vendor.isNew()) {
			AccountRecord rec = accountManager.getNewRecord();
			this.save(rec);
			vendor.setAccountID(rec.getID());
		} 

		// Update the addresses
		repositoryAccounts.saveAddressList(addresses, vendor.getAccountID());
		// Save the Vendor
		this.save(vendor);
		
		eveMemoModule.update(memos, memoDeletes, VendorRecord.RECORD_TYPE, vendor.getID());
		customFieldModule.saveCustomFields(customFields, vendor.getID());
		if (vendorParts != null) {
			// Turns the boolean failure into an exception so the caller's rollback discards the
			// vendor save too.
			if (!updateVendorParts(vendorParts, vendor)) {
				throw new Exception("Unable to save vendor parts");
			}
		}
		if(vendorCostRules!=  null) {
			int venID = vendor.getID();
			updateVendorCostRules(vendorCostRules, venID);
		}
		
		// Committing before the trigger and cache rebuild means listeners and the reloaded list
		// see the saved data.
		commit();
		EVEvent trigger = EVEventUtil.createEvent();
		trigger.add(KEY_VENDOR_ID, vendor.getID());
		this.getBroadcaster().fireTrigger(VendorModule.TRIGGER_VENDOR_CHANGE, trigger);

		listVendorsBigRefresh();
		
		// Reloads from the database so the returned core carries the new modified date the next
		// stale check will compare against.
		vendor = vendorManager.findByID(vendor.getID());
		result.put(KEY_VENDOR, vendor.getCore());
		
		result.put(KeyConst.ADDRESS, repositoryAccounts.getAddressesByAccountID(vendor.getAccountID()));
		
		ArrayList customFieldsRet = customFieldModule.getCustomFields(VendorRecord.RECORD_TYPE, vendor.getID(), true);
		result.put("customFields", customFieldsRet);
		
		result.put(KEY_PART_LIST,vendorPartsManager.getByVendorID(vendor.getID()));
		return result;
	}
	
	/**
	 * Removes the vendor's memos and vendor parts, then asks hooks for a veto. With no veto it
	 * deletes the vendor and its account, fires the post-delete trigger, drops the cache entry and
	 * commits. A veto rolls back the memo and part deletes already made and throws the "Error
	 * Code: 12" message the event handler recognises.
	 */
	public void deleteVendor(int vendorID) throws Exception 
	{
		VendorRecord vendor = vendorManager.findByID(vendorID);
		int accountID = vendor.getAccountID();

		eveMemoModule.deleteMemos(VendorRecord.RECORD_TYPE, vendorID);
		
		// Part-delete errors are only logged inside deleteByVendorID, so the delete goes on even
		// if some parts remain.
		deleteByVendorID(vendorID);
		
		// let other modules veto the delete
		EVEvent deleteEvent = EVEventUtil.createEvent(
				null, null, 0, 0);
		deleteEvent.add(KEY_VENDOR_ID, vendorID);
		// A zero result lets the delete proceed; any other value, such as a dependency count from
		// a hook, counts as a veto.
		if (this.getBroadcaster().fireTrigger(TRIGGER_DELETE_PRE, deleteEvent) == 0) {
			
			delete(vendor);
			
			// Delete the account
			repositoryAccounts.deleteAccount(repositoryAccounts.getAccount(accountID));
		} else {
			rollback();
			throw new Exception("Error Code: "+Integer.toString(12));
		}
		getBroadcaster().fireTrigger(TRIGGER_DELETE_POST, deleteEvent);

		// Updates and broadcasts the cache before the commit.
		listVendorDelete(vendorID);
		commit();
	}
	
	
	/*
	 * Get an address object for every address associated with this vendor
	 */
	public List<Address> getVendorAddressesObjects(int vendorID) throws Exception 
	{
		// Addresses are stored by account, so the vendor is loaded first to get its account ID.
		VendorRecord vendor = vendorManager.findByID(vendorID);
		return repositoryAccounts.getAddressesByAccountID(vendor.getAccountID());
	}
	/**
	 * Builds every manager on the module's DB manager, looks up the helper modules and the
	 * accounts repository, then registers three hooks: PO updates and the terms and carrier
	 * pre-delete checks. Finally it primes the vendor cache, and a failure there is only logged.
	 */
	public void onInit()
	{
		super.onInit();
		
		vendorManager = new VendorManager(this.getDBManager());
		accountManager = new AccountManager(this.getDBManager());
		vendorPartsManager = new VendorPartsManager(this.getDBManager());
		vendorCostRuleManager = new VendorCostRuleManager(this.getDBManager());

		companyManager = new CompanyManager(this.getDBManager());
		customerManager = new CustomerManager(this.getDBManager());
		partManager = new PartManager(this.getDBManager());
		poManager = new POManager(this.getDBManager());
		poItemManager = new POItemManager(this.getDBManager());

		eveMemoModule = this.getInstance(EveMemoModule.class);
		customFieldModule = this.getInstance(CustomFieldModule.class);
		imageModule = this.getInstance(ImageModule.class);
		addressModule = this.getInstance(AddressModule.class);
		uomModule = this.getInstance(UOMModule.class);
        repositoryAccounts = threadContext.getBean(RepositoryAccounts.class);
		

		getBroadcaster().registerHook(PORecord.TABLE_ID, this,  "handlePOUpdate");
		getBroadcaster().registerHook(TermsModule.TRIGGER_DELETE_PRE, this, "checkPaymentTermsDependencies");
		getBroadcaster().registerHook(CarrierModule.TRIGGER_DELETE_PRE, this, "checkCarrierDependencies");

		try {
			getListVendors();
		} catch (SapiException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the static cache so the next server start reloads it from scratch.
	 */
	@OnServerStop
	public static void onShutdown() {
		listVendorsData = null;
	}

	/**
	 * Loads every vendor through the ContactManager only when the cache is null, then returns a
	 * new list of the cached values each time, in the map's unsorted order.
	 */
	public ArrayList<VendorSearch> getListVendors() throws SapiException {
		if (listVendorsData == null) {
			listVendorsData = new HashMap<Integer,VendorSearch>();

			ContactManager cm = SapiFactory.createSapiCreator(this).createContactManager();
        	for (Vendor vendor : cm.getVendors()) {
				VendorSearch data = new VendorSearchImpl(vendor.getName(), vendor.getID(), vendor.getMinOrderAmount(), vendor.getNumber(), vendor.isActive());
				listVendorsData.put(data.getId(),data);
    		}
		}
		return new ArrayList<VendorSearch>(listVendorsData.values());
	}
	/**
	 * Removes one vendor from the cache and broadcasts the remaining list to clients.
	 */
	public void listVendorDelete(int vendorID) throws SapiException {
		listVendorsData.remove(vendorID);
		broadcastUpdateEvent();
	}
	/**
	 * Sends the current list as a refresh record, whereas listVendorsBigRefresh sends it as an
	 * update record.
	 */
	public void broadcastUpdateEvent() throws SapiException {
		getBroadcaster().broadcastEvent(
				FBDataCacheImpl.recordBroadcastRefresh(getBroadcaster().getServerName(), LIST_VENDORS, getListVendors()));
	}
	/**
	 * Dropping the map forces getListVendors to reload every vendor before broadcasting; a load
	 * failure is only logged.
	 */
	public void listVendorsBigRefresh() {
		listVendorsData = null;
		try {
			getBroadcaster().broadcastEvent(
					FBDataCacheImpl.recordBroadcastUpdate(getBroadcaster().getServerName(), LIST_VENDORS, getListVendors()));
		} catch (SapiException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hook on the payment-terms pre-delete trigger: returns how many vendors use the terms as
	 * their default, and 1 on any error so the terms are treated as in use.
	 */
	public int checkPaymentTermsDependencies(EVEvent event) {
		
		int paymentID = event.getInt("id");
		int count = 0;
		String query = "SELECT count(*) FROM Vendor WHERE defaultPaymentTermsID = " + paymentID;
		try {
			ResultSet results = this.getDBManager().select(query);
			if (results.next()) {	
				count = results.getInt(1);
			}
			results.getStatement().close();
		}
		catch (Exception e) {
			return 1;
		}
		return count;
	}
	
	/**
	 * Hook on PO record changes: when the PO's status is Issued, each item's unit cost is recorded
	 * as the last cost for that vendor, part and UOM, leaving lead time untouched. A SQLException
	 * is only logged, and the result is always 0, so it never vetoes anything.
	 */
	public int handlePOUpdate(EVEvent event) {
		int poID = event.getInt("recordID");
		try {
			PORecord poRecord = poManager.findByID(poID);
			Collection<POItemRecord> itemList = POItemManager.getInstance(getDBManager()).findAllByPOID(poID);
			if (poRecord.getStatusID() == POStatusConst.ISSUED.getId()) {
				for (POItemRecord poItem : itemList) {
					this.updateVendorPartPrice(poRecord.getVendorID(), poItem.getPartID(), poItem.getVendorPartNum(), poItem.getUnitCost(), poItem.getUOMID(), 0, false, false);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Writes one vendor-part price keyed by vendor, part and UOM; a part ID of 0 or less does
	 * nothing. A new record always gets both cost fields and lead time. An existing record is
	 * changed only while the "Update Vendor Pricing" system property reads true, and it defaults
	 * to true. Errors are only logged.
	 */
	public void updateVendorPartPrice(int vendorID, int partID, String vendorPartNum, Money price, int uomID, int leadTime, boolean updateLeadTime, boolean updateLeadTimeOnly) {
		try {
			if (partID > 0) {
				VendorPartsRecord vpr = vendorPartsManager.findByVendorPartIDUOM(vendorID, partID, uomID);
				if (vpr == null) {
					vpr = vendorPartsManager.getNewRecord();
					// A new record must be filled in completely, so the caller's flags are
					// overridden.
					updateLeadTimeOnly = false;
					updateLeadTime = true;
				}
				else if (!Boolean.valueOf(System.getProperty("Update Vendor Pricing", "true"))) {
					return;
				}
				// Example: handlePOUpdate passes false and false, so the cost, part number, date
				// and UOM are set here while lead time is not.
				if (!updateLeadTimeOnly) {
					vpr.setLastCost(price);
					vpr.setVendorID(vendorID);
					vpr.setPartID(partID);
					vpr.setVendorPartNumber(vendorPartNum);
					vpr.setLastDate(new Date());
					vpr.setUOMID(uomID);
				}
				if (updateLeadTime) {
					vpr.setLeadTime(leadTime);
				}
				
				vpr = vendorPartsManager.connect(vpr);
				this.save(vpr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Part-centric save: the part ID comes from the argument and the vendor from each helper. A
	 * helper ID of 0 means a new record. Delete errors are logged and the loop goes on, but a save
	 * error stops it and returns false, leaving rows saved earlier in the loop in the open
	 * transaction.
	 */
	public boolean updatePartVendors(ArrayList<VendorPartHelper> vendorParts, int partID) {
		try {
			for (VendorPartHelper vph : vendorParts) {
				VendorPartsRecord vpr;
				if (vph.getID() != 0) {
					
					vpr = vendorPartsManager.findByID(vph.getID());
				}
				else {
					vpr = vendorPartsManager.getNewRecord();
				}
				if (vph.isShouldDelete()) {
					try{
						this.delete(vpr);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					vpr.setVendorID(vph.getVendorID());
					vpr.setPartID(partID);
					vpr.setLastCost(vph.getLastCost());
					vpr.setVendorPartNumber(vph.getVendorPartNum());
					vpr.setDefaultFlag(vph.isDefaultFlag());
					vpr.setUOMID(vph.getUOMID());
					this.save(vpr);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Syncs a vendor's cost rules with the given list. Each incoming rule is matched by ID. A
	 * missing record, or an ID below 1, creates a new rule for this vendor with today's creation
	 * date; a matched record is removed from oldRecs. Whatever is still in oldRecs after the loop
	 * is deleted, so rules left out of the list are removed.
	 */
	public void updateVendorCostRules(ArrayList<VendorCostRule> vendorCostRules, int vendorID) throws SQLException{
		VendorCostRuleManager vcrMan = VendorCostRuleManager.getInstance(getDBManager());
		ArrayList<VendorCostRuleRecord> oldRecs = vcrMan.findAllByVendorID(vendorID);
		for(VendorCostRule vcr : vendorCostRules){
			VendorCostRuleRecord rec = vcrMan.findByID(vcr.getId());
			if (rec ==null || rec.getID() < 1 ){
				rec = vcrMan.getNewRecord();
				rec.setVendorID(vendorID);
				rec.setDateCreated(Calendar.getInstance().getTime());
			} else{
				oldRecs.remove(rec);
			}
			rec.setDescription(vcr.getDesc());
			rec.setName(vcr.getName());
			rec.setPartID(vcr.getPartId());
			rec.setQty(vcr.getQty());
			rec.setUnitCost(vcr.getUnitCost());
			rec.setUserID(getUserID());
			try {
				this.save(rec);
			} catch (SQLException e) {
				e.printStackTrace();
				// A unique-key violation becomes a readable message naming the rule, since names
				// must be unique per vendor and part; other SQL errors are rethrown as they are.
				if(e.getMessage().contains("UNIQUE KEY")){
					throw new SQLException("The Vendor Cost Rule must have a unique name per Vendor and Part.\nRule: "+rec.getName(), e);
				}else{
					throw e;
				}
			}
		}
		for(VendorCostRuleRecord oldRec : oldRecs){
			delete(oldRec);
		}
	}
	
	/**
	 * Vendor-centric counterpart of updatePartVendors: the vendor ID comes from the record and the
	 * part from each helper, with the same delete, save and error handling.
	 */
	public boolean updateVendorParts(ArrayList<VendorPartHelper> vendorParts, VendorRecord vendor) {
		int vendorID = vendor.getID();
		try {
			for (VendorPartHelper vph : vendorParts) {
				// Clears the default flag on the caller's own helpers, so an inactive vendor is
				// never saved as a part's default source.
				if(!vendor.isActiveFlag()){
					vph.setDefaultFlag(false);
				}
				VendorPartsRecord vpr;
				if (vph.getID() != 0) {
					
					vpr = vendorPartsManager.findByID(vph.getID());
				}
				else {
					vpr = vendorPartsManager.getNewRecord();
				}
				if (vph.isShouldDelete()) {
					try{
						this.delete(vpr);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}else {
					vpr.setPartID(vph.getPartID());
					vpr.setVendorID(vendorID);
					vpr.setVendorPartNumber(vph.getVendorPartNum());
					vpr.setLastCost(vph.getLastCost());
					vpr.setDefaultFlag(vph.isDefaultFlag());
					vpr.setUOMID(vph.getUOMID());
					this.save(vpr);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Errors are logged, not thrown, so a failed part delete does not stop deleteVendor.
	 */
	public void deleteByVendorID(int vendorID) {
		try {
			for (VendorPartsRecord vpr : vendorPartsManager.findByVendorID(vendorID)) {
				this.delete(vpr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Removes every vendor-part row and cost rule for the part; errors are logged and end the
	 * remaining deletes.
	 */
	public void deleteByPartID(int partID) {
		try {
			for (VendorPartsRecord vpr : vendorPartsManager.findByPartID(partID)) {
				this.delete(vpr);
			}
			for(VendorCostRuleRecord vcr : vendorCostRuleManager.findAllByPartID(partID)) {
				this.delete(vcr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorts the caller's list in place by part and then by quantity from highest to lowest, and
	 * returns the first rule for the part whose quantity the order reaches, which is the largest
	 * break met. Example: breaks 10, 50 and 100 for part 7 with 60 ordered returns 50. A null list
	 * or no match returns null.
	 */
	public static VendorCostRule findBestVendorCostRule(ArrayList<VendorCostRule> rules, Quantity qty, int partId) {

		if (rules == null) {
			return null;
		}
		Collections.sort(rules, new CostRuleComparator(true));
		for (VendorCostRule rule : rules) {
			if (partId == rule.getPartId() && qty.greaterThanOrEqualTo(rule.getQty())) {
				return rule;
			}
		}
		
		return null;
		
	}
	/**
	 * Sorts by quantity from lowest to highest and returns the first rule for the part above the
	 * ordered quantity whose total cost is no more than the current total plus the tolerance
	 * property. Example: current total 400, tolerance 5 and a rule totalling 395 gives 395 ≤ 405,
	 * so that rule is returned.
	 */
	public static VendorCostRule findNextBestVendorCostRule(ArrayList<VendorCostRule> rules, Quantity qty, int partId, Money currentTotalCost) {
		if (rules == null) {
			return null;
		}
		Collections.sort(rules, new CostRuleComparator(false));
		// The tolerance defaults to "0"; a non-numeric property value throws a
		// NumberFormatException.
		Money tolerance = new Money(Double.parseDouble(System.getProperty(PROPERTY_VENDOR_COST_RULE_TOLERANCE, "0")));
		for (VendorCostRule rule : rules) {
			if (partId == rule.getPartId() && qty.lessThan(rule.getQty())) {
				Money compareCost = tolerance.add(currentTotalCost);
				if (compareCost.greaterThanOrEqualTo(rule.calculateTotalCost())) {
					return rule;
				}
			}
		}
		return null;
	}
	
	/**
	 * Always sorts by part ID ascending; within one part, quantity runs ascending, or descending
	 * when reverse is true.
	 */
	public static class CostRuleComparator implements Comparator<VendorCostRule> {
		boolean reverse;
		public CostRuleComparator(boolean reverse) {
			this.reverse = reverse;
		}
		@Override
		public int compare(VendorCostRule r1, VendorCostRule r2) {
			// Integer.compareTo avoids the overflow a plain subtraction of IDs could produce.
			int partCompare = Integer.valueOf(r1.getPartId()).compareTo(Integer.valueOf(r2.getPartId()));
			if (partCompare == 0) {
				int compareValue = r1.getQty().compareTo(r2.getQty());
				if (reverse) {
					return compareValue *-1;
				}
				else {
					return compareValue;
				}
			}
			else {
				return partCompare;
			}
		}
		
	}

	

}
