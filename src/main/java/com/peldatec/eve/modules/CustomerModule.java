/*
 * Handles client events for customer records: search and list, loading details, saving, deleting,
 * and maintaining account groups. Each public handler taking an EVEvent unpacks its keys, calls a
 * typed method of the same name, and returns a response or error event. Saves check the name,
 * number and job depth, write through the database managers, commit, fire a change trigger, then
 * update a static map of customer search entries keyed by ID and broadcast the whole list to
 * clients. onInit must run before any handler, because it creates the managers and sibling modules
 * every other method uses and first fills that map.
 */
package com.peldatec.eve.modules;

import com.peldatec.client.repository.FBDataCacheImpl;
import com.peldatec.common.tables.accountgroup.AccountGroupManager;
import com.peldatec.common.tables.accountgroup.AccountGroupRecord;
import com.peldatec.common.tables.accountgrouprelation.AccountGroupRelationManager;
import com.peldatec.common.tables.accountgrouprelation.AccountGroupRelationRecord;
import com.peldatec.common.tables.company.CompanyManager;
import com.peldatec.common.tables.contact.ContactRecord;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.pricingrule.PricingRuleManager;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.core.common.tables.account.AccountManager;
import com.peldatec.core.common.tables.account.AccountRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.brains.sales.CustomerLogic;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.sales.CustomerSearch;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbo.Customer;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sapi.ContactManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.annotation.OnServerStop;
import com.jdc.components.DefaultListItem;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Relies on the inherited save, delete, commit and rollback, so several writes made in one handler
 * are committed or undone together.
 */
public class CustomerModule extends EVEModule {
  public static final String MODULE_NAME = "Customer";

  public static final String ACCESS_VIEW = "Customer-View";
  public static final String ACCESS_EDIT = "Customer-Edit";
  public static final String ACCESS_DELETE = "Customer-Delete";
  public static final String ACCESS_OVERRIDE_HOLD = "Customer-Override Hold";
  /**
   * Returned unchanged by getAccessList; holds the four access keys declared above.
   */
  public static String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE, ACCESS_OVERRIDE_HOLD};

  /**
   * Keys read from incoming events by customerExists, getCustomerList, getCustomerDetails and the
   * address handlers.
   */
  public static final String KEY_CUSTOMER_ID = "customer ID";
  public static final String KEY_CUSTOMER_NAME = "name";
  public static final String KEY_CUSTOMER_NUMBER = "customerNumber";
  public static final String KEY_CUSTOMER_PARENT = "customerParent";
  public static final String KEY_CUSTOMER_STATE = "state";
  public static final String KEY_CUSTOMER_CITY = "city";
  public static final String KEY_CUSTOMER_ZIP = "zipcode";

  /**
   * Response keys of customerExists; each value is true when the checked item is free or within
   * limits, not when it already exists.
   */
  public static final String KEY_NAME_UNIQUE = "nameIsUnique";
  public static final String KEY_NUMBER_UNIQUE = "numberIsUnique";
  public static final String KEY_JOB_DEPTH = "jobDepthUnderLimit";

  public static final String KEY_CUSTOMER = "customer";
  public static final String KEY_NUMBER = "number";

  /**
   * KEY_ACCOUNT_GROUP carries a list of groups to add in updateCustomer, the customer's groups in
   * detail responses, one DefaultListItem in accountGroupUpdate and an Integer group ID in
   * accountGroupDelete; KEY_GROUP_LIST carries the groups to remove.
   */
  public static final String KEY_ACCOUNT_GROUP = "account groups";
  public static final String KEY_CUSTOMER_GROUP = "customer group";
  public static final String KEY_SALESMAN = "salesman";
  public static final String KEY_GROUP_LIST = "group list";

  public static final String KEY_MAIN_CONTACT = "mainContact";

  /**
   * Filter flags for getCustomerList; an absent flag counts as false, and when both active and
   * inactive are true only active customers are returned.
   */
  public static final String KEY_SHOW_ACTIVE = "Show Active";
  public static final String KEY_SHOW_INACTIVE = "Show Inactive";
  public static final String KEY_SHOW_ALL = "Show All";
  
  public static final String KEY_SHOW_RELATED = "Show Related";

  //Incoming event methods
  public static final String METHOD_GET_LIST = "getCustomerList";
  /**
   * Each name here is also returned by getHandlerNames and matches a public method of this class
   * that takes an EVEvent.
   */
  public static final String METHOD_GET_DETAILS = "getCustomerDetails";
  public static final String METHOD_GET_CUSTOMER = "getCustomerObject";
  public static final String METHOD_UPDATE_ITEM = "updateCustomer";
  public static final String METHOD_DELETE_ITEM = "deleteCustomer";
  public static final String METHOD_CUSTOMER_ADDRESSES = "getCustomerAddresses";
  public static final String METHOD_CUSTOMER_ADDRESSES_OBJECTS = "getCustomerAddressesObjects";
  public static final String METHOD_CUSTOMER_EXISTS = "customerExists";

  public static final String METHOD_GET_GROUP_LIST = "getGroupList";
  public static final String METHOD_GET_MAIN_CONTACT = "getMainContact";
  public static final String METHOD_GROUP_DELETE = "accountGroupDelete";
  public static final String METHOD_GROUP_UPDATE = "accountGroupUpdate";
  public static final String METHOD_LIST_CUSTOMERS = "getListCustomers";

  /**
   * Identifies the customer list in the refresh broadcast built by broadcastUpdateEvent.
   */
  public static final int LIST_CUSTOMERS = METHOD_LIST_CUSTOMERS.hashCode();
  /**
   * Static, so one map is shared by every instance; null means not loaded yet. getListCustomers
   * fills it on demand, the listCustomers update methods change single entries, and
   * listCustomersBigRefresh and onShutdown reset it to null.
   */
  private static HashMap<Integer, CustomerSearch> listCustomersData = null;
  /**
   * getGroupList only answers events whose objectID equals this value and echoes it back with the
   * data.
   */
  public static final int SOURCE_GROUP_LIST = METHOD_GET_GROUP_LIST.hashCode();

  //Triggers
  public static final int TRIGGER_DELETE_PRE = "customerTriggerDeletePre".hashCode();
  /**
   * Trigger IDs passed to the broadcaster; any nonzero result from the pre-delete trigger makes
   * deleteCustomer skip the delete.
   */
  public static final int TRIGGER_DELETE_POST = "customerTriggerDeletePost".hashCode();
  public static final int TRIGGER_DELETE_CG_POST = "customerGroupTriggerDeletePost".hashCode();
  public static final int TRIGGER_CUSTOMER_CHANGE = "customerTriggerUpdate".hashCode();

  public static final String ERROR_CUSTOMER_NAME = "Customer name cannot have a ':' in the name. Please create other parent jobs first.";

  /**
   * Created in onInit; every method that reads or writes customers, accounts or groups uses them,
   * and they stay null until onInit has run.
   */
  CustomerManager customerManager = null;
  VendorManager vendorManager = null;
  AccountManager accountManager = null;
  AccountGroupManager accountGroupManager = null;
  AccountGroupRelationManager accountGroupRelationManager = null;
  CompanyManager companyManager = null;
  PricingRuleManager pricingRuleManager = null;

  /**
   * Sibling modules looked up in onInit; memos and custom fields are loaded and saved through
   * them.
   */
  AddressModule addressModule = null;
  EveMemoModule eveMemoModule = null;
  CustomFieldModule customFieldModule = null;
  ImageModule imageModule;

  private RepositoryAccounts repositoryAccounts = null;

  /**
   * Supplies the image map returned with customer details and removes the customer's image on
   * delete.
   */
  private LogicImage imageLogic;

  public CustomerModule(LogicImage imageLogic) {
    this.imageLogic = imageLogic;
  }

  /**
   * Managers are created before the hooks are registered and before the cache is filled, since the
   * hooks and getListCustomers depend on them.
   */
  public void onInit() {
    super.onInit();
    customerManager = new CustomerManager(getDBManager());
    accountManager = new AccountManager(getDBManager());
    vendorManager = new VendorManager(getDBManager());
    companyManager = new CompanyManager(getDBManager());
    pricingRuleManager = new PricingRuleManager(getDBManager());
    accountGroupRelationManager = new AccountGroupRelationManager(getDBManager());
    accountGroupManager = new AccountGroupManager(getDBManager());

    eveMemoModule = getInstance(EveMemoModule.class);
    customFieldModule = getInstance(CustomFieldModule.class);
    addressModule = getInstance(AddressModule.class);
    imageModule = getInstance(ImageModule.class);
    repositoryAccounts = threadContext.getBean(RepositoryAccounts.class);

    // When the terms or carrier module fires its pre-delete trigger, the named method here runs
    // and returns how many customers still reference that record.
    getBroadcaster().registerHook(TermsModule.TRIGGER_DELETE_PRE, this, "checkPaymentTermsDependencies");
    getBroadcaster().registerHook(CarrierModule.TRIGGER_DELETE_PRE, this, "checkCarrierDependencies");

    // Fills the shared cache at start-up; on failure getListCustomers has already reset the map to
    // null, so the next call tries the load again.
    try {
      getListCustomers();
    } catch (SapiException e) {
      e.printStackTrace();
    }

  }

  /**
   * Names of the event methods this module answers; each name matches a public method taking an
   * EVEvent.
   */
  protected String[] getHandlerNames() {
    return new String[]{
        METHOD_DELETE_ITEM, 
        METHOD_GET_LIST,
        METHOD_GET_DETAILS,
        METHOD_UPDATE_ITEM,
        METHOD_CUSTOMER_ADDRESSES,
        METHOD_CUSTOMER_ADDRESSES_OBJECTS,
        METHOD_CUSTOMER_EXISTS,
        METHOD_GET_GROUP_LIST,
        METHOD_GET_MAIN_CONTACT,
        METHOD_GROUP_UPDATE,
        METHOD_GROUP_DELETE,
        METHOD_GET_CUSTOMER,
        METHOD_LIST_CUSTOMERS
    };
  }

  /**
   * Hook entry point; the terms record ID arrives under the lower-case key "id".
   */
  public int checkPaymentTermsDependencies(EVEvent event) {
    int paymentID = event.getInt("id");
    return checkPaymentTermsDependencies(paymentID);
  }

  /**
   * Passes 0 as the customer ID so no existing record is excluded from the name and number checks.
   * The depth check passes when the new depth would be at most 5: a parent at depth 5 gives 6 and
   * fails, and no parent gives 1 and passes.
   */
  public EVEvent customerExists(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
    response.add(KEY_NAME_UNIQUE, customerExists(event.getString(KEY_CUSTOMER_NAME), 0, event.getInt(KEY_CUSTOMER_PARENT)));
    response.add(KEY_NUMBER_UNIQUE, customerNumberExists(event.getString(KEY_CUSTOMER_NUMBER), 0));
    response.add(KEY_JOB_DEPTH, customerJobDepth(event.getInt(KEY_CUSTOMER_PARENT)));
    return response;
  }

  /**
   * Pulls the search filters and paging values from the event. Any failure becomes an error
   * response holding the exception class name and message.
   */
  public EVEvent getCustomerList(EVEvent event) {
    EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
    String customerName = event.getString(KEY_CUSTOMER_NAME);
    String number = event.getString(KEY_NUMBER);
    String city = event.getString(KEY_CUSTOMER_CITY);
    Integer stateID = event.getIntValue(KEY_CUSTOMER_STATE);
    String zip = event.getString(KEY_CUSTOMER_ZIP);
    Integer groupID = event.getIntValue(KEY_CUSTOMER_GROUP);
    int salesmanID = event.getInt(KEY_SALESMAN);
    // Flags missing from the event count as false instead of raising an error.
    boolean showActive = event.contains(KEY_SHOW_ACTIVE) ? event.getBoolean(KEY_SHOW_ACTIVE) : false;
    boolean showInactive = event.contains(KEY_SHOW_INACTIVE) ? event.getBoolean(KEY_SHOW_INACTIVE) : false;
    ArrayList customFields = (ArrayList) event.getObject("customFields");
    int count = event.getInt(KeyConst.RECORD_COUNT);
    int start = event.getInt(KeyConst.START_INDEX);
    boolean showRelated = event.contains(KEY_SHOW_RELATED) ? event.getBoolean(KEY_SHOW_RELATED) : false; 


    try {
      SearchResults<CustomerSearch> data = getCustomerList(customerName, number, city, stateID, zip, groupID,
          salesmanID, showActive, showInactive, customFields, count, start, showRelated);
      // RESULT_COUNT holds the total number of matches, which can be larger than the page in
      // SEARCH_RESULTS.
      result.add(KeyConst.RESULT_COUNT, data.getFullCount());
      result.addObject(KeyConst.SEARCH_RESULTS, data.getList());
    } catch (Exception e) {
      EVEvent error = EVEventUtil.createResponse(event, MesgConst.MESG_ERROR);
      error.add(KeyConst.MESSAGE, e.getClass().getName() + '\n' + e.getMessage());
      e.printStackTrace();
      return error;
    }

    return result;
  }

  /**
   * An ID in the event takes precedence over a name. With neither key present both stay null and
   * getCustomerDetails throws "Customer Reference not found".
   */
  public EVEvent getCustomerDetails(EVEvent event) {
    EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
    Integer customerID = null;
    String name = null;
    if (event.contains(KEY_CUSTOMER_ID)) {
      customerID = event.getInt(KEY_CUSTOMER_ID);
    } else if (event.contains(KEY_CUSTOMER_NAME)) {
      name = event.getString(KEY_CUSTOMER_NAME);
    }
    try {
      Object[] returnValues = getCustomerDetails(customerID, name);
      // Slots of the detail array: 0 record, 1 image map, 2 memos, 3 custom fields, 4 addresses, 5
      // account groups, 6 parent name.
      result.addObject(KEY_CUSTOMER, ((BaseRecord) returnValues[0]).getCore());
      result.addTable(KeyConst.MEMO_LIST, (ArrayList) returnValues[2]);
      result.addObject("customFields", returnValues[3]);
      result.addObject(KeyConst.ADDRESS, returnValues[4]);
      //Add the account groups
      result.addObject(KEY_ACCOUNT_GROUP,returnValues[5]);
      result.add(KEY_CUSTOMER_PARENT,(String)returnValues[6]);
      // Size and save flags are always copied. Thumbnail and full image bytes are sent only when a
      // thumbnail exists, and loadImage is then set to true.
      HashMap rtn = (HashMap) returnValues[1];
      result.add("tHeight", rtn.get("tHeight"));
      result.add("tWidth", rtn.get("tWidth"));
      result.add("saveImage", rtn.get("saveImage"));
      if (rtn.get("thumbnail") != null) {
        result.addEncodedBytes("thumbnail", (byte[]) rtn.get("thumbnail"));
        result.addEncodedBytes("image", (byte[]) rtn.get("image"));
        result.add("loadImage", true);
      }
    } catch (Exception e) {
      result = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Returns the customer's addresses, looked up through the customer's account ID.
   */
  public EVEvent getCustomerAddresses(EVEvent event) {
    EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
    try {
      int customerID = event.getInt(KEY_CUSTOMER_ID);
      result.addObject(KeyConst.ADDRESS, this.getCustomerAddressesObjects(customerID));
    } catch (Exception e) {
      result = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Without an ID the name is used even when that key is absent. A SapiException rolls back and
   * returns an error event carrying its status code and message.
   */
  public EVEvent getCustomerObject(EVEvent event){
    EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
    Integer custID = null;
    String customerName = null;
    if(event.contains(KEY_CUSTOMER_ID)){
      custID = event.getInt(KEY_CUSTOMER_ID);
    }else{
      customerName = event.getString(KEY_CUSTOMER_NAME);
    }

    try {
      Customer customer = getCustomerObject(custID, customerName);
      result.addObject("customer",customer);
    } catch (SapiException e) {
      rollback();
      EVEvent error = EVEventUtil.createResponse(event, MesgConst.MESG_ERROR);
      error.add("errorCode", e.getStatusCode());
      error.add(KeyConst.MESSAGE, e.getMessage());
      e.printStackTrace();
      return error;
    }

    return result;
  }

  /**
   * Sends the whole cached list in a list-data response under FBD_WholeList; addZip can throw
   * IOException, which becomes an exception event.
   */
  public EVEvent getListCustomers(EVEvent event){
    EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_LIST_DATA);

    try {
      response.addZip("FBD_WholeList", getListCustomers());
    } catch (SapiException e) {
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
    } catch (IOException e) {
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
    }

    return response;
  }

  /**
   * Same lookup as getCustomerAddresses, but the list is sent under ADDRESS_LIST instead of
   * ADDRESS.
   */
  public EVEvent getCustomerAddressesObjects(EVEvent event) {
    EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
    try {
      int customerID = event.getInt(KEY_CUSTOMER_ID);
      ArrayList<Address> retList = (ArrayList<Address>) getCustomerAddressesObjects(customerID);
      result.addObject(KeyConst.ADDRESS_LIST, retList);
    } catch (Exception e) {
      result = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Carrier hook entry point; the carrier ID arrives under the upper-case key "ID", unlike the
   * payment terms hook.
   */
  @ClientCalled
  public int checkCarrierDependencies(EVEvent event) {
    int carrierID = event.getInt("ID");
    return checkCarrierDependencies(carrierID);
  }

  /**
   * Counts customers whose default carrier is the given ID; the count is read from the first row
   * of the result.
   */
  private int checkCarrierDependencies(int carrierID) {
    int count = 0;
    String query = "SELECT count(*) FROM Customer WHERE defaultCarrierID = " + carrierID;

    try {
      ResultSet results = getDBManager().select(query);
      if (results.next()) {
        count = results.getInt(1);
      }
      // Closes the statement that owns the result set, which also releases the result set.
      results.getStatement().close();
    } catch (Exception e) {
    }

    return count;
  }

  /**
   * Callers fire this only after commit, so hooked listeners see the saved customer ID and name.
   */
  private void triggerCustomerChange(CustomerRecord customer) {
    EVEvent trigger = EVEventUtil.createEvent();
    trigger.add(KEY_CUSTOMER_ID, customer.getID());
    trigger.add(KEY_CUSTOMER_NAME, customer.getName());
    getBroadcaster().fireTrigger(TRIGGER_CUSTOMER_CHANGE, trigger);
  }
  
  /**
   * getListCustomers reloads the map when it is null, so after listCustomersBigRefresh this call
   * rebuilds the cache before broadcasting it.
   */
  public void broadcastUpdateEvent() throws SapiException {
    getBroadcaster().broadcastEvent(FBDataCacheImpl.recordBroadcastRefresh(
        getBroadcaster().getServerName(), LIST_CUSTOMERS,
        getListCustomers()));
  }

  /**
   * Groups to add come under KEY_ACCOUNT_GROUP and groups to remove under KEY_GROUP_LIST; either
   * list may be absent and then stays null. Any exception rolls back the whole save.
   */
  @ClientCalled
  public EVEvent updateCustomer(EVEvent event) {
    EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
    RecordCore customerCoreRecord = (RecordCore) event.getObject(KEY_CUSTOMER);
    ArrayList<DefaultListItem> accountGroupListAdds = null;
    if (event.contains(KEY_ACCOUNT_GROUP)) {
      accountGroupListAdds = (ArrayList<DefaultListItem>) event.getObject(KEY_ACCOUNT_GROUP);
    }
    ArrayList<DefaultListItem> accountGroupListDeletes = null;
    if (event.contains(KEY_GROUP_LIST)) {
      accountGroupListDeletes = (ArrayList<DefaultListItem>) event.getObject(KEY_GROUP_LIST);
    }
    RecordCore[] memos = (RecordCore[]) event.getObject(KeyConst.MEMOS);
    RecordCore[] deletes = (RecordCore[]) event.getObject(KeyConst.MEMOS_DELETE);
    ArrayList customFields = (ArrayList) event.getObject("customFields");

    try {
      HashMap<Object, Object> returnValues = updateCustomer(event, customerCoreRecord, accountGroupListAdds,
          accountGroupListDeletes, memos, deletes, customFields);

      // The response mirrors getCustomerDetails, but with map keys instead of array slots and the
      // image map under "imageMap".
      result.addObject(KEY_CUSTOMER, ((BaseRecord) returnValues.get(KEY_CUSTOMER)).getCore());
      result.addTable(KeyConst.MEMO_LIST, (ArrayList) returnValues.get(KeyConst.MEMO_LIST));
      result.addObject("customFields", returnValues.get("customFields"));
      result.addObject(KeyConst.ADDRESS, returnValues.get(KeyConst.ADDRESS));
      //Add the account groups
      result.addObject(KEY_ACCOUNT_GROUP,returnValues.get(KEY_ACCOUNT_GROUP));
      result.add(KEY_CUSTOMER_PARENT,(String)returnValues.get(KEY_CUSTOMER_PARENT));
      HashMap imageMap = (HashMap) returnValues.get("imageMap");
      result.add("tHeight", imageMap.get("tHeight"));
      result.add("tWidth", imageMap.get("tWidth"));
      result.add("saveImage", imageMap.get("saveImage"));
      if (imageMap.get("thumbnail") != null) {
        result.addEncodedBytes("thumbnail", (byte[]) imageMap.get("thumbnail"));
        result.addEncodedBytes("image", (byte[]) imageMap.get("image"));
        result.add("loadImage", true);
      }
    } catch (Exception e) {
      rollback();
      result = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Method triggerPreCustomerDelete fires a pre delete trigger that hooks can use to add more logic
   * or to veto the delete.
   * @param customerID
   * @param customer
   * @return int<br>
   */
  public int triggerPreCustomerDelete(int customerID, CustomerRecord customer) {
    // The result of fireTrigger is returned unchanged; deleteCustomer treats any value other than
    // 0 as a veto.
    EVEvent deleteEvent = EVEventUtil.createEvent(null, null, 0, 0);
    deleteEvent.add(KEY_CUSTOMER_ID, customerID);
    deleteEvent.add(KEY_CUSTOMER_NAME, customer.getName());

    return getBroadcaster().fireTrigger(TRIGGER_DELETE_PRE, deleteEvent);
  }

  /**
   * Method triggerPostCustomerDelete fires a post delete trigger for hooking in more logic.
   * @param customerID
   * @param customer<br>
   */
  public void triggerPostCustomerDelete(int customerID, CustomerRecord customer) {
    EVEvent deleteEventpost = EVEventUtil.createEvent(null, null, 0, 0);
    deleteEventpost.add(KEY_CUSTOMER_ID, customerID);
    deleteEventpost.add(KEY_CUSTOMER_NAME, customer.getName());
    getBroadcaster().fireTrigger(TRIGGER_DELETE_POST, deleteEventpost);
  }

  /**
   * A vetoed delete becomes exception event code 12, and the rollback undoes the memo and
   * group-relation deletes made before the trigger fired.
   */
  public EVEvent deleteCustomer(EVEvent event) {
    EVEvent result = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
    try {
      int customerID = event.getInt(KEY_CUSTOMER_ID);
      int triggerResult = deleteCustomer(customerID);
      if (triggerResult != 0) {
        result = EVEventUtil.exceptionEvent(event, 12);
        rollback();
      }
    } catch (Exception e) {
      rollback();
      result = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
    }
    return result;
  }

  /**
   * On success the result stays null, so only a failure produces a response event.
   */
  public EVEvent accountGroupUpdate(EVEvent event) {
    EVEvent result = null;
    try {
      DefaultListItem agrt = (DefaultListItem) event.getObject(KEY_ACCOUNT_GROUP);
      accountingGroupUpdate(agrt);
    } catch (Exception e) {
      rollback();
      result = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
    }
    return result;
  }

  /**
   * The group ID must arrive as an Integer object; the cast fails otherwise and the exception is
   * caught like any other error.
   */
  public EVEvent accountGroupDelete(EVEvent event) {
    EVEvent result = null;
    try {
      Integer agrID = (Integer) event.getObject(KEY_ACCOUNT_GROUP);
      accountGroupDelete(agrID);
    } catch (Exception e) {
      rollback();
      result = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
    }

    return result;
  }

  /**
   * Events for any other objectID get an empty list-data response.
   */
  public EVEvent getGroupList(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_LIST_DATA);
    if (event.getInt("objectID") != SOURCE_GROUP_LIST) {
      return response;
    }
    try {
      ArrayList ret = getGroupList();
      response.addObject("repositoryData", ret);
      response.add("objectID", SOURCE_GROUP_LIST);
    } catch (Exception e) {
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
    }

    return response;
  }

  /**
   * The contact name is added only when a main contact exists and its name is not empty. Errors
   * are only printed, and the plain response is still returned.
   */
  public EVEvent getMainContact(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
    try {
      int customerID = event.getInt(KEY_CUSTOMER_ID);
      ContactRecord contactRecord = getMainContact(customerID);
      if (contactRecord != null) {
        if (contactRecord.getContactName().length() > 0) {
          response.add(KEY_MAIN_CONTACT, contactRecord.getContactName());
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return response;
  }

  /**
   * Clears the shared cache when the server stops, so a restart in the same JVM loads it again.
   */
  @OnServerStop
  public static void onShutdown() {
      listCustomersData = null;
  }
  public String getModuleName() {
    return MODULE_NAME;
  }

  public String[] getAccessList() {
    return ACCESS_KEY_LIST;
  }

  /**
   * Method checkPaymentTermsDependencies returns the count of customers that use the same payment id as this payment record id... To check if
   * they can delete the record or not. <br>
   * @param paymentID
   * @return int<br>
   */
  public int checkPaymentTermsDependencies(int paymentID) {
    int count = 0;
    String query = "SELECT count(*) FROM Customer WHERE defaultPaymentTermsID = " + paymentID;
    try {
      ResultSet results = getDBManager().select(query);
      if (results.next()) {
        count = results.getInt(1);
      }
      results.getStatement().close();
    } catch (Exception e) {
      count = 1;
    }
    return count;
  }
  
  /**
   * Loads the cache on first use from the contact manager. On failure the map is reset to null
   * before rethrowing, so a half-filled map is never kept. The returned list is a new copy in the
   * map's iteration order, not sorted.
   */
  public ArrayList<CustomerSearch> getListCustomers() throws SapiException{
    if(listCustomersData ==  null){
      listCustomersData = new HashMap<Integer, CustomerSearch>();
      try {
        ContactManager cm = SapiFactory.createSapiCreator(this).createContactManager();
        for(Customer customer : cm.getCustomers()){
          // During the first load, parent names are resolved against the entries put so far, so a
          // parent not yet in the map is not in the list handed to CustomerLogic.
          CustomerSearch data = getCustomerSearchFromCustomer(customer);
          listCustomersData.put(data.getId(),data);
        }
      } catch (SapiException | RuntimeException e) {
        listCustomersData = null;
        throw e;
      }
    }

    return new ArrayList<CustomerSearch>(listCustomersData.values());
  }

  /**
   * Static so it can run against the shared map; when the cache is null the parent name is left
   * empty.
   */
  public static CustomerSearch getCustomerSearchFromCustomer(Customer customer) {
    String parentName = "";
    if (listCustomersData != null) {
      parentName = CustomerLogic.getCustomerParentName(
          customer.getParentID(), "", 
          new ArrayList<CustomerSearch>(listCustomersData.values()));
    }
    return new CustomerSearchImpl(
        customer.getCustomerID(),
        customer.getName(),
        customer.getNumber(),
        customer.getJobDepth(),
        customer.getParentID(),
        parentName,
        customer.getActiveFlag());
  }
  
  /**
   * Reads customers straight from the contact manager in the order it returns them, without
   * touching the cache.
   */
  public ArrayList<String> getOrderedListCustomerNames() throws SapiException{
    ArrayList<String> names = new ArrayList<String>();
    ContactManager cm = SapiFactory.createSapiCreator(this).createContactManager();
    for(Customer customer : cm.getCustomers()){
      names.add(customer.getName());
    }
    return names;
  }
  /**
   * Expects the cache to be loaded, since put on a null map throws NullPointerException. Entries
   * with the same ID are replaced, and clients get the full list again.
   */
  public void listCustomersUpdate(List<CustomerSearch> changedData) throws SapiException {
    for (CustomerSearch data:changedData) {
      listCustomersData.put(data.getId(),data);
    }
    broadcastUpdateEvent();
  }
  
  public void listCustomersUpdate(CustomerSearch changedData) throws SapiException {
    listCustomersData.put(changedData.getId(),changedData);
    broadcastUpdateEvent();
  }
  
  /**
   * Removes one entry by ID, then broadcasts the reduced list.
   */
  public void listCustomersDelete(int customerID) throws SapiException {
    listCustomersData.remove(customerID);
    broadcastUpdateEvent();
  }
  
  /**
   * Drops the cache and broadcasts; the broadcast reloads everything through getListCustomers, and
   * a load failure is only printed.
   */
  public void listCustomersBigRefresh() {
    listCustomersData = null;
    try {
      broadcastUpdateEvent();
    } catch (SapiException e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs the same name, number and depth checks as the event save path, but handles no addresses,
   * groups, memos or custom fields, skips the last-modified check and does not trim the name.
   */
  public void updateCustomer(CustomerRecord customer) throws Exception{
    try {
      if (customer.getName().length() == 0) {
        throw new Exception("Name cannot be blank");
      }
      // customerExists returns false when the name is taken, so a false result here rejects the
      // save.
      if (!customerExists(customer.getName(), customer.getID(), customer.getParentID())) {
        if (!Boolean.valueOf(System.getProperty(VendorModule.PROPERTY_VENDOR_AND_CUSTOMER_NOT_UNIQUE))) {
          throw new Exception("Customer Names must be unique and not match any Vendor Names");
        } else {
          throw new Exception("Customer names must be unique");
        }
      }
      // A blank number skips the check; a number owned by a record with another ID is rejected,
      // while the record's own number passes.
      if (customer.getNumber().length() > 0) {
        CustomerRecord existingCustomerRecord = customerManager.findByNumber(customer.getNumber());
        if (existingCustomerRecord != null) {
          if (existingCustomerRecord.getID() != customer.getID()) {
            throw new Exception("Customer Number must be unique.  " + existingCustomerRecord.getName() + " already uses Number: " + customer.getNumber());
          }
        }
      }
      // A child sits one level below its parent: a parent at depth 2 gives 3.
      if (customer.getParentID() > 0) {
        int jobDepth = getJobDepth(customer.getParentID());
        customer.setJobDepth(jobDepth);
      } else { // If there's no parent, that's fine. Just set me to depth 1
        customer.setJobDepth(1);
      }


      // A new customer first gets a new account record, whose ID is linked to the customer and
      // used as the starting value for an empty number.
      if (customer.isNew()) {
        AccountRecord rec = accountManager.getNewRecord();
        save(rec);
        int accountID = rec.getID();
        customer.setAccountID(accountID);
        // Put accountID here for initial number for auto number
        insureNumberIsUnique(customer, accountID);
      }

      // Records the user name of the current session user on the customer before saving.
      SysUserRecord sysUserRecord = SysUserManager.getInstance(getDBManager()).findByID(getUserID());
      customer.setLastChangedUser(sysUserRecord.getUserName());
      save(customer);
      // Deactivating sub customers happens before commit, so they are saved in the same
      // transaction as the parent.
      List<Integer> searchData = setSubCustomersInactiveIfNecessary(customer);
      commit();
      triggerCustomerChange(customer);
      ContactManager cm = SapiFactory.createSapiCreator(this).createContactManager();
      // Cache entries are rebuilt after commit from the contact manager for the changed sub
      // customers plus this customer, then broadcast in one update.
      searchData.add(customer.getID());
      List<CustomerSearch> searchList = new ArrayList<CustomerSearch>(); 
      for (Integer id:searchData) {
        searchList.add(getCustomerSearchFromCustomer(cm.getCustomer(id)));
      }
      listCustomersUpdate(searchList);
    } catch (Exception e) {
      rollback();
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * An exception stops the loop, so relations after the failing one are not deleted; the error is
   * only printed.
   */
  public void deleteByGroupID(int groupID) {
    try {
      ArrayList<AccountGroupRelationRecord> relations = accountGroupRelationManager.getByGroupID(groupID);
      for (AccountGroupRelationRecord relation : relations) {
        delete(relation);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same as deleteByGroupID, but selects the relations of one account instead of one group.
   */
  public void deleteByAccountID(int accountID) {
    try {
      ArrayList<AccountGroupRelationRecord> relations = accountGroupRelationManager.findByAccountID(accountID);
      for (AccountGroupRelationRecord relation : relations) {
        delete(relation);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns true when the name is free: unique among customers under the same parent, excluding
   * the record with this ID, and, unless the property is set, unused by any vendor. Any exception
   * returns false, which callers treat as a duplicate.
   */
  public boolean customerExists(String customerName, int customerID, int parentID) {
    try {
      customerName = Util.trimAroundColon(customerName);
      boolean unique = customerManager.isNameUnique(customerID, customerName, parentID);
      boolean notVendor = true;
      // Boolean.valueOf of a missing property is false, so the vendor check is on by default.
      if (!Boolean.valueOf(System.getProperty(VendorModule.PROPERTY_VENDOR_AND_CUSTOMER_NOT_UNIQUE))) {
        notVendor = vendorManager.isNameUnique(0, customerName);
      }
      return unique && notVendor;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Returns true when the number is unused by other customers; an exception returns false.
   */
  public boolean customerNumberExists(String customerNumber, int customerID) {
    try {
      return customerManager.isNumberUnique(customerID, customerNumber);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Allows at most five levels: depth 5 passes and depth 6 fails.
   */
  private boolean customerJobDepth(int parentID) {
    int jobDepth = getJobDepth(parentID);
    if (jobDepth <= 5) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Top-level customers, with parent ID below 1, have depth 1; otherwise the depth is the parent's
   * plus one. A missing parent or SQL error returns -1.
   */
  private int getJobDepth(int parentID) {
    if (parentID < 1) {
      return 1;
    }
    try {
      CustomerRecord cust = customerManager.findByID(parentID);
      if (cust == null) {
        return -1;
      }
      return (cust.getJobDepth() + 1);
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return -1;
  }
  
  /**
   * Only an empty number is filled. Example: initNumber 57 with "57" and "58" already taken tries
   * 57, 58, then 59 and stores "59".
   */
  public void insureNumberIsUnique(CustomerRecord customerRecord, int initNumber) throws Exception {
    if (!(customerRecord.getNumber().length() > 0)) {
      // Count up from initNumber until an unused number is found
      while (customerManager.findByNumber(String.valueOf(initNumber)) != null) {
        initNumber++;
      }
      customerRecord.setNumber(String.valueOf(initNumber));
    }
  }

  /**
   * Builds one query over Customer with optional joins, filters and paging, then turns each row
   * into a search entry with a resolved parent name.
   */
  public SearchResults<CustomerSearch> getCustomerList(String customerName, String number, 
      String city, Integer stateID, String zip, Integer groupID, int salesmanID, boolean showActive,
      boolean showInactive, ArrayList customFields, int recordCount, int startRecord, boolean showRelated) throws Exception {
    String[] cols = new String[]{"Customer.ID", "Customer.name", "Customer.number", "Customer.jobDepth", "Customer.parentID", "Customer.activeFlag"};
    SelectHelper helper = new SelectHelper(getDBManager(), "Customer", cols, true);
    helper.likeClause("Customer.name", customerName);

    if(salesmanID > 0){
      helper.andFilter("Customer.defaultSalesmanID", salesmanID);
    }
    if (number != null && number.length() > 0) {
      helper.likeClause("Customer.number", number);
    }

    // The Address join is added when any of city, state or zip is non-null, and the three filters
    // are then applied together.
    if (city != null || stateID != null || zip != null) {
      helper.addTable("Address", "accountID", "Customer.accountID");
      helper.likeClause("Address.city", city);
      helper.likeClause("Address.zip", zip);
      helper.andFilter("Address.stateID", stateID);
    }

    if (groupID != null) {
      helper.addTable("AccountGroupRelation", "accountID", "Customer.accountID");
      helper.andFilter("AccountGroupRelation.groupID", groupID);
    }

    if (showActive) {
      helper.andFilter("Customer.activeFlag", Boolean.TRUE, " = ");
    } else if (showInactive) {
      helper.andFilter("Customer.activeFlag", Boolean.FALSE, " = ");
    }

    CustomFieldModule.addCustomFieldFilters(helper, customFields, "Customer");
    helper.orderBy("Customer.name");

    // Rows go into a HashSet, so the returned list does not keep the name order of the query.
    HashSet<CustomerSearch> customerSearchSet = new HashSet<CustomerSearch>();
    ResultSet rs = helper.runSelect(startRecord, recordCount);
    while (rs.next()) {
      CustomerSearch customerSearch = new CustomerSearchImpl();
      customerSearch.setId(rs.getInt("ID"));
      customerSearch.setName(rs.getString("name"));
      customerSearch.setNumber(rs.getString("number"));
      customerSearch.setJobDepth(rs.getInt("jobDepth"));
      customerSearch.setParentID(rs.getInt("parentID"));
      customerSearch.setActive(rs.getBoolean("activeFlag"));
      // Resolves the parent name through the shared cache for each row.
      customerSearch.setParentName(getCustomerParentName(customerSearch.getParentID()));

      customerSearchSet.add(customerSearch);
    }

    rs.close();
    // Adds the direct children of every matched customer without applying the other filters to
    // them.
    if (showRelated) {
      ArrayList<CustomerRecord> jobs = new ArrayList<CustomerRecord>();
      for (CustomerSearch customer : customerSearchSet) {
        jobs.addAll(customerManager.findAllByParentID(customer.getId()));  
      }
      for (CustomerRecord job : jobs) {
        customerSearchSet.add(getCustomerSearchFromRecord(job));
      }
      
    }
    
    // The set size is the total only for a first page that is not full: 12 rows for a page size of
    // 50 at start 0 gives 12. A full page or a later page runs a separate count query.
    int resultCount = customerSearchSet.size();
    if (resultCount == recordCount || startRecord > 0) {
      resultCount = helper.getSelectCount();
    }

    return new SearchResults<CustomerSearch>(resultCount, new ArrayList<CustomerSearch>(customerSearchSet));
  }

  private CustomerSearch getCustomerSearchFromRecord(CustomerRecord job) {
    CustomerSearch customerSearch = new CustomerSearchImpl();
    customerSearch.setId(job.getID());
    customerSearch.setName(job.getName());
    customerSearch.setNumber(job.getNumber());
    customerSearch.setJobDepth(job.getJobDepth());
    customerSearch.setParentID(job.getParentID());
    customerSearch.setActive(job.isActiveFlag());
    customerSearch.setParentName(getCustomerParentName(customerSearch.getParentID()));
    return customerSearch;
  }

  /**
   * Looks a customer up by ID, or by name when the ID is null, and gathers everything the detail
   * view shows into an array. A lookup by name also sets customerID so the memo, image and
   * custom-field reads have it.
   */
  public Object[] getCustomerDetails(Integer customerID, String name) throws Exception {
    CustomerRecord customer;
    if (customerID != null) {
      customer = customerManager.findByID(customerID);
      if (customer == null) {
        throw new Exception("Customer Reference not found.  customerID = " + customerID);
      }
    } else if (name != null) {
      customer = customerManager.findByName(name);
      if (customer == null) {
        throw new Exception("Customer Reference not found.  name = " + name);
      }
      customerID = customer.getID();
    } else {
      throw new Exception("Customer Reference not found");
    }
    Object[] returnValues = new Object[8];
    returnValues[0] = customer;
    returnValues[1] = imageLogic.putImage("Customer", customerID);
    returnValues[2] = eveMemoModule.putMemos(CustomerRecord.RECORD_TYPE, customerID);
    returnValues[3] = customFieldModule.getCustomFields(CustomerRecord.RECORD_TYPE, customerID, true);
    returnValues[4] = repositoryAccounts.getAddressesByAccountID(customer.getAccountID());
    ArrayList<AccountGroupRecord> accountGroups = accountGroupRelationManager.getAccountGroupsByAccountID(customer.getAccountID());
    ArrayList<DefaultListItem> ret = new ArrayList<DefaultListItem>();
    for(AccountGroupRecord rec : accountGroups){
      ret.add(new DefaultListItem(rec.getID(), rec.getName()));
    }
    returnValues[5] = ret;
    returnValues[6] = getCustomerParentName(customer.getParentID());
    return returnValues;
  }

  /**
   * Builds the chain of ancestor names for a parent ID by starting from an empty own name.
   */
  public String getCustomerParentName(int parentID){
    return getCustomerFullName("", parentID);
  }

  /**
   * A top-level parent ID returns the given name unchanged. Otherwise the cached list is used; if
   * loading it fails the error is printed and an empty list is used.
   */
  public String getCustomerFullName(String customerName, int parentID){
    if (parentID < 1){
      return customerName;
    }
    
    ArrayList<CustomerSearch> custList = new ArrayList<CustomerSearch>();
    try {
      custList = getListCustomers();
    } catch (SapiException e) {
      e.printStackTrace();
    }
    return CustomerLogic.getCustomerParentName(parentID, customerName, custList);
  }

  /**
   * The ID takes precedence; the name is used only when the ID is null.
   */
  public Customer getCustomerObject(Integer custID, String customerName) throws SapiException{
    ContactManager cm = SapiFactory.createSapiCreator(this).createContactManager();
    Customer customer;
    if(custID != null){
      customer = cm.getCustomer(custID);
    }else{
      customer = cm.getCustomer(customerName);
    }

    return customer;
  }

  /**
   * Expects the ID to exist, since the account ID is read from the found record.
   */
  public List<Address> getCustomerAddressesObjects(int customerID) throws SQLException, SapiException {
    CustomerRecord customer = customerManager.findByID(customerID);
    return repositoryAccounts.getAddressesByAccountID(customer.getAccountID());
  }

  /**
   * Saves the full edit from the client in one transaction: checks, account creation for new
   * customers, addresses, the customer, inactive children, group changes, memos and custom fields,
   * then commit, trigger and cache update, and finally reloads everything for the response.
   */
  private HashMap<Object, Object> updateCustomer(EVEvent event, RecordCore customerCoreRecord, ArrayList<DefaultListItem> accountGroupListAdds,
                                                 ArrayList<DefaultListItem> accountGroupListDeletes,
                                                 RecordCore[] memos, RecordCore[] deletes, ArrayList customFields) throws Exception {
    CustomerRecord customer = customerManager.getRecord(customerCoreRecord);
    // Check time of record
    Date curModifiedDate = customer.isNew() ? null : customerManager.findByID(customer.getID()).getDateLastModified();
    if (curModifiedDate != null && !curModifiedDate.equals(customer.getDateLastModified())) {
      throw new Exception("Record is out of Date, Please reload");
    }
    if (customer.getName().length() == 0) {
      throw new Exception("Name cannot be blank");
    }
    if (!customerExists(customer.getName(), customer.getID(), customer.getParentID())) {
      if (!Boolean.valueOf(System.getProperty(VendorModule.PROPERTY_VENDOR_AND_CUSTOMER_NOT_UNIQUE))) {
        throw new Exception("Customer Names must be unique and not match any Vendor Names.");
      } else {
        throw new Exception("Customer names must be unique.");
      }
    }
    if (customer.getNumber().length() > 0) {
      CustomerRecord existingCustomerRecord = customerManager.findByNumber(customer.getNumber());
      if (existingCustomerRecord != null) {
        if (existingCustomerRecord.getID() != customer.getID()) {
          throw new Exception("Customer Number must be unique.  " + existingCustomerRecord.getName() + " already uses Number: " + customer.getNumber());
        }
      }
    }
    if (customer.getParentID() > 0) {
      int jobDepth = getJobDepth(customer.getParentID());
      customer.setJobDepth(jobDepth);
    } else { // If there's no parent, that's fine. Just set me to depth 1
      customer.setJobDepth(1);
    }
    int accountID = customer.getAccountID();
    if (customer.isNew()) {
      AccountRecord rec = accountManager.getNewRecord();
      save(rec);
      accountID = rec.getID();
      customer.setAccountID(accountID);
      // Put accountID here for initial number for auto number
      insureNumberIsUnique(customer, accountID);
    }
    // The stored name is trimmed around colons and at both ends; customerExists applies the same
    // colon trim before checking.
    customer.setName(Util.trimAroundColon(customer.getName()).trim());
    // Addresses are decoded from the event, default to an empty list, and are saved against the
    // account ID before the customer record.
    ArrayList<Address> addressList = (ArrayList<Address>) event.getDecodedInfo(KeyConst.ADDRESS, new ArrayList());
    repositoryAccounts.saveAddressList(addressList, accountID);
    save(customer);
    List<Integer> changedIDs = setSubCustomersInactiveIfNecessary(customer);
    // Each group add has its own try, so one failing relation is printed and skipped while the
    // rest are still saved and committed.
    if (accountGroupListAdds != null) {
      for (DefaultListItem group : accountGroupListAdds) {
        try {
          AccountGroupRelationRecord relation = accountGroupRelationManager.getNewRecord();
          relation.setAccountID(accountID);
          relation.setGroupID(group.getID());
          save(relation);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    // Each removed group is looked up by account and group ID and passed through connect before it
    // is deleted.
    if (accountGroupListDeletes != null) {
      for (DefaultListItem group : accountGroupListDeletes) {
        try {
          AccountGroupRelationRecord relation = accountGroupRelationManager.findByAccountAndGroupID(accountID, group.getID());
          relation = accountGroupRelationManager.connect(relation);
          delete(relation);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    // Memos and custom fields are saved after the customer, so a new record already has its ID.
    eveMemoModule.update(memos, deletes, CustomerRecord.RECORD_TYPE, customer.getID());
    customFieldModule.saveCustomFields(customFields, customer.getID());
    commit();
    triggerCustomerChange(customer);
    ContactManager cm = SapiFactory.createSapiCreator(this).createContactManager();
    changedIDs.add(customer.getID());

    List<CustomerSearch> searchList = new ArrayList<CustomerSearch>(); 
    for (Integer id:changedIDs) {
      Customer c = cm.getCustomer(id);
      searchList.add(getCustomerSearchFromCustomer(c));
      
    }
    listCustomersUpdate(searchList); 
    // Reloads the customer from the database, so the response carries the values as stored after
    // commit.
    customer = customerManager.findByID(customer.getID());
    HashMap<Object, Object> returnValues = new HashMap<Object, Object>();
    returnValues.put(KEY_CUSTOMER, customer);
    int customerID = customer.getID();
    returnValues.put("imageMap", imageLogic.putImage("Customer", customerID));
    returnValues.put(KeyConst.MEMO_LIST, eveMemoModule.putMemos(CustomerRecord.RECORD_TYPE, customerID));
    returnValues.put("customFields", customFieldModule.getCustomFields(CustomerRecord.RECORD_TYPE, customerID, true));
    returnValues.put(KeyConst.ADDRESS, repositoryAccounts.getAddressesByAccountID(customer.getAccountID()));
    //Add the account groups
    ArrayList<AccountGroupRecord> accountGroups = accountGroupRelationManager.getAccountGroupsByAccountID(customer.getAccountID());
    ArrayList<DefaultListItem> ret = new ArrayList<DefaultListItem>();
    for(AccountGroupRecord group : accountGroups){
      ret.add(new DefaultListItem(group.getID(), group.getName()));
    }
    returnValues.put(KEY_ACCOUNT_GROUP,ret);
    //Add the parent name
    returnValues.put(KEY_CUSTOMER_PARENT, getCustomerParentName(customer.getParentID()));
    return returnValues;

  }
  
  /**
   * Sets all sub customers of an inactive customer inactive and returns their ids, so the cached
   * customer list can be refreshed for them.
   * @param customer
   * @return
   * @throws SQLException
   */
  private List<Integer> setSubCustomersInactiveIfNecessary(CustomerRecord customer) throws SQLException {
    // An active customer changes nothing and returns an empty list, which callers then extend with
    // the customer's own ID.
    List<Integer> changedIDs = new ArrayList<Integer>();
    if (!customer.isActiveFlag()) {
      // on update if set to inactive deactivate all subcustomers
      ArrayList<CustomerRecord> jobs = customerManager.findAllByParentID(customer.getID());
      for (CustomerRecord jobRec:jobs) {
        jobRec.setActiveFlag(false);
        save(jobRec);
        changedIDs.add(jobRec.getID());
      }
    }
    return changedIDs;
  }

  /**
   * Memos and group relations are removed before the pre-delete trigger; on a veto nothing is
   * committed here, and the event handler rolls back. Otherwise the record, its account and image
   * are removed, the post trigger fires and the cache entry is dropped and broadcast before the
   * commit.
   */
  public int deleteCustomer(int customerID) throws SQLException, InvalidTypeException, SapiException {
    CustomerRecord customer = customerManager.findByID(customerID);
    int accountID = customer.getAccountID();
    eveMemoModule.deleteMemos(CustomerRecord.RECORD_TYPE, customerID);
    deleteByAccountID(accountID);

    int triggerResult = triggerPreCustomerDelete(customerID, customer);
    if (triggerResult == 0) {
      delete(customer);
      repositoryAccounts.deleteAccount(repositoryAccounts.getAccount(accountID));
      imageLogic.deleteImage("Customer", customerID);
      triggerPostCustomerDelete(customerID, customer);
      listCustomersDelete(customerID);
      commit();
    }
    return triggerResult;
  }

  /**
   * An ID of 0 creates a new group; otherwise the existing group is renamed to the item's toString
   * value and committed.
   */
  public void accountingGroupUpdate(DefaultListItem agrt)
    throws SQLException, InvalidTypeException {
    AccountGroupRecord agr;
    if (agrt.getID() == 0) {
      agr = accountGroupManager.getNewRecord();
    } else {
      agr = accountGroupManager.findByID(agrt.getID());
    }
    agr.setName(agrt.toString());
    save(agr);
    commit();
  }

  /**
   * Relations are removed before the group itself; the post-delete trigger carries the group ID
   * and fires before the commit.
   */
  private void accountGroupDelete(Integer agrID) throws SQLException, InvalidTypeException {
    deleteByGroupID(agrID);
    delete(accountGroupManager.findByID(agrID));
    EVEvent deleteEvent = EVEventUtil.createEvent(null, null, 0, 0);
    deleteEvent.add(KEY_ACCOUNT_GROUP, agrID);
    getBroadcaster().fireTrigger(TRIGGER_DELETE_CG_POST, deleteEvent);
    commit();
  }

  /**
   * Returns every account group as a DefaultListItem of ID and name, sorted by name.
   */
  public ArrayList getGroupList() throws SQLException {
    ArrayList<AccountGroupRecord> list = accountGroupManager.getAllRecords();
    // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
    Collections.sort(list, new Comparator<AccountGroupRecord>() {
      @Override
      public int compare(AccountGroupRecord record1, AccountGroupRecord record2) {
        return record1.getName().compareTo(record2.getName());
      }
    });
    ArrayList<DefaultListItem> ret = new ArrayList<DefaultListItem>(list.size());
    for(AccountGroupRecord rec : list){
      ret.add(new DefaultListItem(rec.getID(), rec.getName()));
    }
    return ret;
  }
  
  /**
   * Expects the customer to exist; the main contact is found through the customer's account ID and
   * may be null.
   */
  public ContactRecord getMainContact(int customerID) throws SQLException {
    CustomerRecord customerRecord = customerManager.findByID(customerID);
    com.peldatec.common.tables.contact.ContactManager contactManager = com.peldatec.common.tables.contact.ContactManager.getInstance(getDBManager());
    return contactManager.findMainByAccountID(customerRecord.getAccountID());
  }
}
