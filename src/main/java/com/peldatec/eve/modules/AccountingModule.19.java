package com.peldatec.eve.modules;
import com.peldatec.common.data.util.Lookup;
import com.peldatec.common.tables.address.AddressManager;
import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.carrier.CarrierManager;
import com.peldatec.common.tables.company.CompanyManager;
import com.peldatec.common.tables.contact.ContactManager;
import com.peldatec.common.tables.customdecimal.CustomDecimalManager;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customfield.CustomFieldManager;
import com.peldatec.common.tables.custominteger.CustomIntegerManager;
import com.peldatec.common.tables.customtimestamp.CustomTimestampManager;
import com.peldatec.common.tables.customvarchar.CustomVarCharManager;
import com.peldatec.common.tables.itemadjust.ItemAdjustManager;
import com.peldatec.common.tables.kititem.KitItemManager;
import com.peldatec.common.tables.memo.MemoManager;
import com.peldatec.common.tables.moitem.MOItemManager;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.partreorder.PartReorderManager;
import com.peldatec.common.tables.paymentterms.PaymentTermsManager;
import com.peldatec.common.tables.po.POManager;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.post.PostManager;
import com.peldatec.common.tables.postpo.PostPOManager;
import com.peldatec.common.tables.postpoitem.PostPOItemManager;
import com.peldatec.common.tables.postransaction.POSTransactionManager;
import com.peldatec.common.tables.postso.PostSOManager;
import com.peldatec.common.tables.postsoitem.PostSOItemManager;
import com.peldatec.common.tables.postwo.PostWOManager;
import com.peldatec.common.tables.postwoitem.PostWOItemManager;
import com.peldatec.common.tables.postxo.PostXOManager;
import com.peldatec.common.tables.postxoitem.PostXOItemManager;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.qbclass.QBClassManager;
import com.peldatec.common.tables.receipt.ReceiptManager;
import com.peldatec.common.tables.receiptitem.ReceiptItemManager;
import com.peldatec.common.tables.ship.ShipManager;
import com.peldatec.common.tables.shipcarton.ShipCartonManager;
import com.peldatec.common.tables.shipitem.ShipItemManager;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.taxrate.TaxRateManager;
import com.peldatec.common.tables.usergroup.UserGroupManager;
import com.peldatec.common.tables.usergrouprel.UserGroupRelManager;
import com.peldatec.common.tables.usertolg.UserToLGManager;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendorparts.VendorPartsManager;
import com.peldatec.common.tables.wo.WOManager;
import com.peldatec.common.tables.woitem.WOItemManager;
import com.peldatec.common.tables.xo.XOManager;
import com.peldatec.core.common.tables.account.AccountManager;
import com.peldatec.eve.ServerProperties;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.acctdriver.FBAccountingException;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.jdbm.DBManager;
import com.dortevia.qb.QBType;
import com.dortevia.sapi.SapiException;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.MerchantServicesConst;
import com.dortevia.util.exception.ExceptionMain;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AccountingModule extends EVEModule implements AccountingConst, MerchantServicesConst {

  private Log logger = LogFactory.getLog(getClass());
  /**
   * This is static, so one builder is shared by every instance and every run. An export step only
   * hands the builder off after it has failed.
   */
  private static StringBuilder errorMessage = new StringBuilder();
  // This is to lock down exports. Only one export is allowed at
  // a time.
  private static final Semaphore alreadyExporting;
  private boolean deletingReconciledItemReceiptsFailed = false;
  /**
   * These are used to determine if parts and customers can be mapped
   */
  private static boolean mapParts, mapCustomers;
  /**
   * Counters for the export run.
   */
  private static int[][] exportCounters;

  /**
   * Location and port of the accounting system.
   */
  private static String accountingLoc, accountingPort;
  
  private static IAccountingDriver accountingDriver;
  

  private SysPropertiesManager sysPropertiesManager = null;

  private VendorManager vendorManager = null;

  private PartManager partManager = null;

  private ProductManager productManager = null;

  private PartReorderManager partReorderManager = null;

  private VendorPartsManager vendorPartsManager = null;

  private KitItemManager kitItemManager = null;

  private CustomerManager customerManager = null;

  private AddressManager addressManager = null;

  private AccountManager accountManager = null;

  private CompanyManager companyManager = null;

  private TaxRateManager taxRateManager = null;

  private SysUserManager sysUserManager = null;

  private UserToLGManager userToLGManager = null;

  private UserGroupManager userGroupManager = null;

  private UserGroupRelManager userGroupRelManager = null;

  private PaymentTermsManager paymentTermsManager = null;

  private MemoManager memoManager = null;

  private ContactManager contactManager = null;

  private ItemAdjustManager itemAdjustManager = null;

  private CarrierManager carrierManager = null;

  private PostManager postManager = null;

  private POManager poManager = null;

  private POItemManager poItemManager = null;

  private XOManager xoManager = null;

  private ReceiptManager receiptManager = null;

  private ReceiptItemManager receiptItemManager = null;

  private SOManager soManager = null;

  private SOItemManager soItemManager = null;

  private QBClassManager qbClassManager = null;

  private CostManager costManager = null;

  private POSTransactionManager posTransactionManager = null;

  private ShipCartonManager shipCartonManager = null;

  private ShipManager shipManager = null;

  private ShipItemManager shipItemManager = null;

  private ASAccountManager asAccountManager = null;

  private CustomFieldManager customFieldManager = null;

  private CustomVarCharManager customVarCharManager = null;

  private CustomIntegerManager customIntegerManager = null;

  private CustomDecimalManager customDecimalManager = null;

  private CustomTimestampManager customTimestampManager = null;

  private PostPOManager postPOManager = null;

  private PostPOItemManager postPOItemManager = null;

  private PostSOManager postSOManager = null;

  private PostSOItemManager postSOItemManager = null;

  private PostWOManager postWOManager = null;

  private PostWOItemManager postWOItemManager = null;

  private PostXOManager postXOManager = null;

  private PostXOItemManager postXOItemManager = null;

  private WOItemManager woItemManager = null;

  private WOManager woManager = null;

  private MOItemManager moItemManager = null;
  
  private LocationGroupModule locationGroupModule = null;
  
  private Lookup lookup = null;
  
    

  /**
   * Reads the integer system property of each name in asAccountIDs.
   *
   * @return The property values, in the order of asAccountIDs.
   */
  private ArrayList<Integer> getDefaultProperties() {
    ArrayList<Integer> asAccounts = new ArrayList<Integer>();
    // The result holds one value per name, in the same order as asAccountIDs.
    for (String name : asAccountIDs) {
      asAccounts.add(sysPropertiesManager.getIntSysProperties(name));
    }
    return asAccounts;
  }

  /**
   * One result per export step. The message stays null when the step succeeded, or when noEvent
   * routed the text to the module's error message.
   */
  private class ErrorMessages {

    private boolean isError;

    private StringBuilder message;

    private boolean isShort;

    public ErrorMessages(boolean isError, boolean isShort) {
      this.isError = isError;
      this.isShort = isShort;
    }

    public void setMessage(StringBuilder mes) {
      message = mes;
    }

    public boolean isShort() {
      return isShort;
    }

    public boolean isError() {
      return isError;
    }

    public StringBuilder getMessage() {
      return message;
    }
  }

  /**
   * Exports all pending items to the accounting system, one step after another, and collects
   * the error state of each step.
   *
   * @param noEvent when true, the messages of some failed steps are appended to the module's
   * error message instead of being attached to the results.
   */
  public ArrayList<ErrorMessages> exportAll(boolean noEvent) throws SapiException {

    logger.trace("Entering exportAll()");
    // The driver's error text is cleared before any check, so even a run rejected with 6004 starts
    // clean.
    accountingDriver.clearErrorMessage();
    ArrayList<ErrorMessages> retValue;
    boolean connectFlag = false;

    // The 3 is only an initial capacity. A full run adds 13 entries, one per step. A thrown error
    // adds one more, and so can a failure while closing connections.
    retValue = new ArrayList<ErrorMessages>(3);

    // Every row must have at least three columns, and there must be at least 15 rows, because row
    // 14 is used below. Column 2 is set to 1 once a step has returned, whether or not it failed. A
    // step that throws leaves its flag at 0.
    for (int i = 0; i < exportCounters.length; i++) {
      exportCounters[i][0] = 0;
      exportCounters[i][1] = 0;
      exportCounters[i][2] = 0;
    }

    /*
    # Make sure Accounting is here       */
    if (!isAccountingHere()) {
      // This check and the 6005 check run before the export lock is taken, so they leave no permit
      // to release.
      throw new SapiException(6004);
    }

    /*
    # Check to make sure the eve system properties have
    # been properly set up.
    */
    if (!isAccountingSystemDefined()) {
      throw new SapiException(6005);
    }

    
    /*
    # Read whether parts and customers are mapped.
    */
    mapParts = true;
    // If the property is missing, parts are mapped and customers are not. Any value other than
    // "true", in any case, turns mapping off. Both fields are static, so the values read here are
    // seen module-wide until the next run.
    String propertyValue = sysPropertiesManager.getSysProperties("Acct Map Parts");
    if (propertyValue != null) {
      mapParts = propertyValue.equalsIgnoreCase("true");
    }

    mapCustomers = false;
    propertyValue = sysPropertiesManager.getSysProperties("Acct Map Customers");
    if (propertyValue != null) {
      mapCustomers = propertyValue.equalsIgnoreCase("true");
    }

    ErrorMessages mine;
    // The permit is static, so only one export runs at a time across every instance of this
    // module. tryAcquire does not wait: a second caller gets 6008 at once. The release in the
    // finally block below is reached only on this branch, so each acquired permit is released
    // exactly once.
    if (alreadyExporting.tryAcquire()) {
      try {

        /*
        # First thing we need to do is to connect to the driver.
        */
        if (!connect()) {
          throw new SapiException(6003);
        }
        connectFlag = true;

        /*
        # Now that we've got a connection, let the driver prepare for the run.
        */
        if (!accountingDriver.beforeExport()) {
          throw new SapiException(6006);
        }

        /*
        # Synchronize everything first and stop if that fails.
        */
        if (!syncAll()) {
          // When sync fails, every step is marked done and nothing is exported. The catch below
          // rethrows 6007 after the finally block has run.
          setAllExportingDone();
          if (connectFlag) {
            closeConnection();
          }
          throw new SapiException(6007);
        }

        // The isShort flag decides where a failed step's message goes. Steps built with false
        // attach the message only when noEvent is false; otherwise the text stays in the module's
        // error message. Steps built with true always attach it.
        mine = new ErrorMessages(!exportCustomerOrVendors(60), false);
        if (mine.isError()) {
          if (!noEvent) {
            // The entry takes over the shared builder, and a new one is put in its place. Later
            // steps then cannot append into a message already handed out.
            mine.setMessage(errorMessage);
            errorMessage = new StringBuilder();
          }
          else {
            appendErrorMessage(getErrorMessage());
          }
        }
        retValue.add(mine);
        // This flag is reached only when the step returns. Type 60 sets row 1 and type 70 sets row
        // 0, so the row order does not follow the call order.
        exportCounters[1][2] = 1;

        mine = new ErrorMessages(!exportCustomerOrVendors(70), false);
        if (mine.isError()) {
          if (!noEvent) {
            mine.setMessage(errorMessage);
            errorMessage = new StringBuilder();
          }
          else {
            appendErrorMessage(getErrorMessage());
          }
        }
        retValue.add(mine);
        exportCounters[0][2] = 1;

        // Export the PostXO info.
        mine = new ErrorMessages(!exportPostXOItems(), true);
        if (mine.isError()) {
          mine.setMessage(errorMessage);
          errorMessage = new StringBuilder();
        }
        retValue.add(mine);

        /*
        # Delete the voided post PO and post XO items.
        */
        mine = new ErrorMessages(!deleteVoidedPostPOItems(), true);
        if (mine.isError()) {
          mine.setMessage(errorMessage);
          errorMessage = new StringBuilder();
        }
        retValue.add(mine);

        mine = new ErrorMessages(!deleteVoidedPostXOItems(), true);
        if (mine.isError()) {
          mine.setMessage(errorMessage);
          errorMessage = new StringBuilder();
        }
        retValue.add(mine);
        exportCounters[14][2] = 1;

        /*
        # Delete the reconciled item receipts.
        */
        deletingReconciledItemReceiptsFailed = false;
        mine = new ErrorMessages(!deleteReconciledItemReceipts(), true);
        if (mine.isError()) {
          mine.setMessage(errorMessage);
          errorMessage = new StringBuilder();
          deletingReconciledItemReceiptsFailed = true;
        }
        retValue.add(mine);
        exportCounters[12][2] = 1;

        // Now it's time to export the ItemReceipt's
        mine = new ErrorMessages(!exportItemReceipts(), true);
        if (mine.isError()) {
          mine.setMessage(errorMessage);
          errorMessage = new StringBuilder();
        }
        retValue.add(mine);
        exportCounters[11][2] = 1;

        // Export the reconciled ship items.
        mine = new ErrorMessages(!exportReconciledShipItems(), true);
        if (mine.isError()) {
          mine.setMessage(errorMessage);
          errorMessage = new StringBuilder();
        }
        retValue.add(mine);
        exportCounters[13][2] = 1;


        // Export the orders.
        mine = new ErrorMessages(!exportOrders(), false);
        if (mine.isError()) {
          if (!noEvent) {
            mine.setMessage(errorMessage);
            errorMessage = new StringBuilder();
          }
          else {
            appendErrorMessage(getErrorMessage());
          }
        }
        retValue.add(mine);
        exportCounters[2][2] = 1;


        // Export the payments.
        mine = new ErrorMessages(!exportPayments(), false);
        if (mine.isError()) {
          if (!noEvent) {
            mine.setMessage(errorMessage);
            errorMessage = new StringBuilder();
          }
          else {
            appendErrorMessage(getErrorMessage());
          }
        }
        retValue.add(mine);
        exportCounters[7][2] = 1;

        // Export the adjustments.
        mine = new ErrorMessages(!exportAdjustments(), false);
        if (mine.isError()) {
          if (!noEvent) {
            mine.setMessage(errorMessage);
            errorMessage = new StringBuilder();
          }
          else {
            appendErrorMessage(getErrorMessage());
          }
        }
        retValue.add(mine);
        exportCounters[8][2] = 1;

        // Export the manufacturing adjustments.
        mine = new ErrorMessages(!exportManufacturingAdjustments(), false);
        if (mine.isError()) {
          if (!noEvent) {
            mine.setMessage(errorMessage);
            errorMessage = new StringBuilder();
          }
          else {
            appendErrorMessage(getErrorMessage());
          }
        }
        retValue.add(mine);
        exportCounters[9][2] = 1;

        // Export the Shipping Costs...
        mine = new ErrorMessages(!exportShippingCosts(), false);
        if (mine.isError()) {
          if (!noEvent) {
            mine.setMessage(errorMessage);
            errorMessage = new StringBuilder();
          }
          else {
            appendErrorMessage(getErrorMessage());
          }
        }
        retValue.add(mine);
        exportCounters[10][2] = 1;

      }
      catch (Throwable e) {
        // There was an error exporting. Show it.
        e.printStackTrace();
        // The class must be exactly SapiException; a subclass falls through and is recorded as an
        // ordinary error entry. Of the codes thrown inside the try, only 6003, 6006 and 6007
        // escape to the caller, and the finally block still releases the permit first. Any other
        // SapiException becomes the last entry of the result.
        if (e.getClass() == SapiException.class) {
          if (connectFlag) {
            closeConnection();
          }
          SapiException thrown = (SapiException) e;
          if (thrown.getStatusCode() == 6003 || thrown.getStatusCode() == 6006 || thrown.getStatusCode() == 6007) {
            throw thrown;
          }
        }
        // An ExceptionMain supplies its text through getMsgErr rather than getMessage.
        if (e instanceof ExceptionMain) {
          appendErrorMessage(((ExceptionMain) e).getMsgErr());
        }
        else {
          appendErrorMessage(e.getMessage());
        }
        // If noEvent is true, this entry carries no message, and the text stays in the module's
        // error message.
        mine = new ErrorMessages(true, false);
        if (!noEvent) {
          mine.setMessage(errorMessage);
          errorMessage = new StringBuilder();
        }
        retValue.add(mine);
      }
      finally
      {
        // A failure while closing all connections is not thrown. It is recorded as one more error
        // entry, and the permit is still released afterwards.
        try {
          if (connectFlag) {
            closeAllConnection();
            connectFlag = false;
          }
        }
        catch (Throwable thr) {
          appendErrorMessage(thr.getMessage());
          connectFlag = false;
          mine = new ErrorMessages(true, false);
          if (!noEvent) {
            mine.setMessage(errorMessage);
            errorMessage = new StringBuilder();
          }
          retValue.add(mine);
        }
        alreadyExporting.release();
      }
      
      if (connectFlag) {
        closeConnection();
      }
      
      logger.trace("Leaving exportAll");
      return retValue;
    }
    else {
      
      if (connectFlag) {
        closeConnection();
      }
      throw new SapiException(6008);
    }
  }

  /**
   * Like setSystemProperties, but skips null or empty values.
   */
  private void setSysProperties(String key, String value) throws SQLException {

    // A null or empty value leaves the stored property unchanged and is only logged at debug
    // level.
    if (value == null || value.equals("")) {
      logger.debug("Value contained in event was unexpectedly null or empty.  Key = " + key);
    }
    else {
      setSystemProperties(key, value);
    }

  }

  /**
   * Both checked exceptions are turned into an unchecked FBAccountingException with code 1004, so
   * callers need not declare them. Both report the same database-connection text.
   */
  private void commitWrapper() {
    try {
      commit();
    }
    catch (SQLException e) {
      e.printStackTrace();
      throw new FBAccountingException("SQLException", "Unable to connect to database.", 1004, e);
    }
    catch (InvalidTypeException e) {
      e.printStackTrace();
      throw new FBAccountingException("SQLException", "Unable to connect to database.", 1004, e);
    }
  }

  /**
   * Returns the names of the event handlers for this module.
   */
  protected String[] getHandlerNames() {
    return new String[]{"changeAccountingInfo",
              "remoteTrigger",
              "importAccountingItems",
              "exportAll",
              "resetAccounting",
              "setAccountingTemp",
              "getAccountingInfo",
              "configuredBefore",
              "getCurImportNumbers",
              "getCurExportNumbers",
              "resetPostStatus",
              "markAllAsPosted",
              "getASAccountList",
              "getASAccount",
              "chargeCreditCard",
              "killQuickBooks",
              "countExportLines",
              "testConnection",
              "getCustomerBalance"};
  }
  

  /**
   * Provides a callback to the application when the module is initialized.
   */
  @Override
  public void onInit() {
    super.onInit();
    logger.trace("Entering onInit()");

    /*
    # Read the properties file to determine  the locations.....
     */
    String classPath = System.getProperty("java.class.path");
    // Locale.US keeps the upper-casing independent of the default locale, so "junit" still matches
    // where case rules differ. The match is a substring test on the whole class path.
    if (classPath.toUpperCase(Locale.US).contains("JUNIT")) {
      ServerProperties.setUseBlankProps(true);
    }

    // These fields are static, so each module init overwrites them for all instances.
    accountingLoc = ServerProperties.getProperty("Acct_Location");
    accountingPort = ServerProperties.getProperty("Acct_Port");
    DBManager dbManager = getDBManager();

    this.sysPropertiesManager = SysPropertiesManager.getInstance(dbManager);
    this.vendorManager = VendorManager.getInstance(dbManager);
    this.partManager = PartManager.getInstance(dbManager);
    this.productManager = ProductManager.getInstance(dbManager);
    this.partReorderManager = PartReorderManager.getInstance(dbManager);
    this.vendorPartsManager = VendorPartsManager.getInstance(dbManager);
    this.kitItemManager = KitItemManager.getInstance(dbManager);
    this.customerManager = CustomerManager.getInstance(dbManager);
    this.addressManager = AddressManager.getInstance(dbManager);
    this.accountManager = AccountManager.getInstance(dbManager);
    this.companyManager = CompanyManager.getInstance(dbManager);
    this.taxRateManager = TaxRateManager.getInstance(dbManager);
    this.sysUserManager = SysUserManager.getInstance(dbManager);
    this.userToLGManager = UserToLGManager.getInstance(dbManager);
    this.userGroupManager = UserGroupManager.getInstance(dbManager);
    this.userGroupRelManager = UserGroupRelManager.getInstance(dbManager);
    this.paymentTermsManager = PaymentTermsManager.getInstance(dbManager);
    this.memoManager = MemoManager.getInstance(dbManager);
    this.contactManager = ContactManager.getInstance(dbManager);
    this.itemAdjustManager = ItemAdjustManager.getInstance(dbManager);
    this.carrierManager = CarrierManager.getInstance(dbManager);
    this.postManager = PostManager.getInstance(dbManager);
    this.poManager = POManager.getInstance(dbManager);
    this.poItemManager = POItemManager.getInstance(dbManager);
    this.xoManager = XOManager.getInstance(dbManager);
    this.soManager = SOManager.getInstance(dbManager);
    this.soItemManager = SOItemManager.getInstance(dbManager);
    this.qbClassManager = QBClassManager.getInstance(dbManager);
    // Unlike the managers around it, this one is constructed here and bound to this module, not
    // obtained from a shared getInstance.
    this.costManager = new CostManager(this);
    this.posTransactionManager = POSTransactionManager.getInstance(dbManager);
    this.shipCartonManager = ShipCartonManager.getInstance(dbManager);
    this.shipManager = ShipManager.getInstance(dbManager);
    this.shipItemManager = ShipItemManager.getInstance(dbManager);
    this.asAccountManager = ASAccountManager.getInstance(dbManager);
    this.receiptManager = ReceiptManager.getInstance(dbManager);
    this.receiptItemManager = ReceiptItemManager.getInstance(dbManager);
    this.customFieldManager = CustomFieldManager.getInstance(dbManager);
    this.customVarCharManager = CustomVarCharManager.getInstance(dbManager);
    this.customIntegerManager = CustomIntegerManager.getInstance(dbManager);
    this.customDecimalManager = CustomDecimalManager.getInstance(dbManager);
    this.customTimestampManager = CustomTimestampManager.getInstance(dbManager);
    this.postSOManager = PostSOManager.getInstance(dbManager);
    this.postSOItemManager = PostSOItemManager.getInstance(dbManager);
    this.postPOManager = PostPOManager.getInstance(dbManager);
    this.postPOItemManager = PostPOItemManager.getInstance(dbManager);
    this.postWOManager = PostWOManager.getInstance(dbManager);
    this.postWOItemManager = PostWOItemManager.getInstance(dbManager);
    this.postXOManager = PostXOManager.getInstance(dbManager);
    this.postXOItemManager = PostXOItemManager.getInstance(dbManager);
    this.woItemManager = WOItemManager.getInstance(dbManager);
    this.woManager = WOManager.getInstance(dbManager);
    this.moItemManager = MOItemManager.getInstance(dbManager);
    this.locationGroupModule = ((LocationGroupModule) getInstance(LocationGroupModule.class));
    this.lookup = new Lookup(getApplicationContext());
    
    // These calls run only after every manager field above has been assigned.
    loadData();
    initializeAcctDriver();
    initializeMSDriver();
    registerHooks(getBroadcaster());

    logger.trace("Leaving onInit");
  }
  
  /**
   * Tells whether the QuickBooks version given by the QBVersion system property is the
   * Australian one.
   *
   * @return true for the Australian version.
   */
  public static boolean isAu(){
      // This reads a JVM system property, not the sys properties table. When it is unset, the US
      // name is used, so the result is false.
      QBType type = QBType.getConstant(System.getProperty("QBVersion", QBType.US.getName()));
      return type == QBType.AU;
  }
  
}
