package com.peldatec.eve.modules;

import com.peldatec.common.data.util.CachedLookup;
import com.peldatec.common.data.util.Lookup;
import com.peldatec.common.tables.address.AddressManager;
import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.carrier.CarrierManager;
import com.peldatec.common.tables.company.CompanyManager;
import com.peldatec.common.tables.contact.ContactManager;
import com.peldatec.common.tables.customdecimal.CustomDecimalManager;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customfield.CustomFieldManager;
import com.peldatec.common.tables.customfield.CustomFieldRecord;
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
import com.peldatec.eve.modules.acctdriver.FBAccountingException;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingExportDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingImportDriver;
import com.peldatec.eve.modules.acctdriver.IMSDriver;
import com.peldatec.fb.inventory.CostManager;
import com.dortevia.fbdata.accounting.AccountFBData;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.MerchantServicesConst;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Accounting module. Implementing AccountingConst and MerchantServicesConst lets their constants
 * be used here without qualification.
 */
public class AccountingModule extends EVEModule implements AccountingConst,
        MerchantServicesConst {

    /**
     * Built from getClass(), so a subclass instance logs under the subclass name, not this one.
     */
    private Log logger = LogFactory.getLog(getClass());

    public static final String MODULE_NAME = "Accounting";

    /**
     * Static, so every instance appends to and reads the same buffer, and its text lasts beyond
     * any single call.
     */
    private static StringBuilder errorMessage = new StringBuilder();

    public static final String ACCESS_ACCOUNTING_INTEGRATION = "Accounting-Integration";
    public static final String ACCESS_MERCHANT_SERVICES = "Accounting-MerchantServices";
    public static final String ACCESS_EXPORT = "Accounting-Export";
    public static final String ACCESS_REPOST = "Accounting-Repost";
    public static final String ACCESS_OPTIONS = "Accounting-Options";
    /**
     * Lists the five ACCESS_* keys in declaration order. It is not final, so the array reference
     * itself can be reassigned.
     */
    public static String[] ACCESS_KEY_LIST = {
        ACCESS_ACCOUNTING_INTEGRATION,
        ACCESS_MERCHANT_SERVICES,
        ACCESS_EXPORT,
        ACCESS_REPOST,
        ACCESS_OPTIONS
    };

    public static final String KEY_TRIGGER_ID = "accountingTriggerID";
    public static final String KEY_HOOK_RESULT = "accountingHookResult";

    public static final String HANDLER_CHANGE_ACCOUNTING_INFO = "changeAccountingInfo";
    public static final String HANDLER_IMPORT_ACCOUNTING_ITEMS = "importAccountingItems";
    public static final String HANDLER_REMOTE_TRIGGER = "remoteTrigger";
    public static final String HANDLER_EXPORT_ALL = "exportAll";
    public static final String HANDLER_RESET = "resetAccounting";
    public static final String HANDLER_SET_ACCT_TEMP = "setAccountingTemp";
    public static final String HANDLER_GET_ACCOUNTING_INFO = "getAccountingInfo";
    public static final String HANDLER_CONFIG_BEFORE = "configuredBefore";
    public static final String HANDLER_GET_CUR_IMPORT_NUMBERS = "getCurImportNumbers";
    public static final String HANDLER_GET_CUR_EXPORT_NUMBERS = "getCurExportNumbers";
    public static final String HANDLER_RESET_POST_STATUS = "resetPostStatus";
    public static final String HANDLER_MARK_ALL_AS_POSTED = "markAllAsPosted";

    public static final String METHOD_GET_ASACCOUNT_LIST = "getASAccountList";
    public static final String METHOD_GET_ASACCOUNT = "getASAccount";
    public static final String METHOD_CHARGE_CREDIT_CARD = "chargeCreditCard";
    public static final String METHOD_KILL_QUICKBOOKS = "killQuickBooks";
    public static final String METHOD_COUNT_EXPORT_LINES = "countExportLines";
    public static final String METHOD_TEST_CONNECT = "testConnection";
    public static final String METHOD_GET_CUSTOMER_BALANCE = "getCustomerBalance";


    /**
     * Same text as METHOD_GET_ASACCOUNT_LIST, reduced to an int. String.hashCode is fixed by the
     * Java spec, so the value is the same in every JVM. Editing the literal changes the int, and
     * anything that stored the old value will no longer match.
     */
    public static final int LIST_ASACCOUNTS = "getASAccountList".hashCode();

    public static final String KEY_EXPORT_DATA_LIST = "exportDataList";
    public static final String KEY_IMPORT_DATA_LIST = "importDataList";
    public static final String KEY_DONE_FLAG = "doneFlag";
    public static final String KEY_DATE_FROM = "dateFrom";
    public static final String KEY_DATE_TO = "dateTo";
    public static final String KEY_POST_STATUSID = "postStatusID";
    public static final String KEY_ASACCOUNT_NAME = "asAccountName";
    public static final String KEY_ASACCOUNT_ID = "asAccountID";
    public static final String KEY_ASACCOUNT = "asAccountRecord";
    public static final String KEY_REFITEM_ID = "refItemID";
    public static final String KEY_EXPORT_TRACKING_TO_QB = "exportTracking";
    public static final String KEY_CONSUMED_ITEMS = "consumedItems";
    public static final String KEY_DISASSEMBLED_ITEMS = "disassembledItems";
    /**
     * Same text as METHOD_COUNT_EXPORT_LINES, so a plain string comparison cannot tell the key
     * from the method name.
     */
    public static final String KEY_COUNT_EXPORT_LINES = "countExportLines";
    public static final String KEY_CONNECTION_STATUS = "ConnectionStatus";

    private static final String KEY_FAIL = "FAIL";
    private static final String KEY_DUMMY = "dummy";

    public static final String PROPERTY_CREATE_BILL_ON_RECONCILE = "Create Bill on Reconcile";
    public static final String PROPERTY_UPDATE_CV_ON_FLY = "Acct Update CV on fly";
    public static final String PROPERTY_ALWAYS_EXPORT_MANUF_SUMMARY = "AlwaysExportManufSummary";
    public static final String PROPERTY_ALWAYS_EXPORT_ORDER_SUMMARY = "AlwaysExportOrderSummary";
    public static final String PROPERTY_ADD_CUSTOMER_REF_TO_INVENTORY_JE = "addCustomerRefToInventoryJE";
    public static final String PROPERTY_EXPORT_SO_NUM_TO_OTHER = "ExportSONumToOther";
    public static final String PROPERTY_EXPORT_FB_ORDER_NUM = "ExportFBOrderNumToAcctOrderNum";
    public static final String PROPERTY_DESC_NUMBER = "AcctPrefixDescWNumber";
    public static final String PROPERTY_DESC_UOM = "AcctAppendDescWUOM";
    public static final String PROPERTY_OTHER_1 = "AcctOther1Value";
    public static final String PROPERTY_OTHER_2 = "AcctOther2Value";
    public static final String PROPERTY_EXPORT_ORDER_ITEM_NOTE = "Export Order Item Note";
    public static final String PROPERTY_QB_VERSION = "QBVersion";

    /**
     * Ids 0 to 4 line up with the labels below in the same order. For example, 3 goes with "UOM
     * Full Name" and 4 with "UOM Abbreviation". Change both lists together.
     */
    public static final int OTHER_NOTHING_ID = 0;
    public static final int OTHER_NUMBER_ID = 1;
    public static final int OTHER_DESCRIPTION_ID = 2;
    public static final int OTHER_UOM_FULL_NAME_ID = 3;
    public static final int OTHER_UOM_ABBREVIATION_ID = 4;

    public static final String OTHER_NOTHING = "Nothing";
    public static final String OTHER_NUMBER = "Number";
    public static final String OTHER_DESCRIPTION = "Description";
    public static final String OTHER_UOM_FULL_NAME = "UOM Full Name";
    public static final String OTHER_UOM_ABBREVIATION = "UOM Abbreviation";

    public static final String PROPERTY_DISTRIBUTE_RULE = "distributeRule";
    public static final String PROPERTY_ALLOW_COSTING_METHOD_TO_BE_CHANGED = "AllowCostingMethodToBeChanged";

    public static final String ON_CUSTOMER_EVENT = "onCustomerEvent";
    public static final String ON_VENDOR_EVENT = "onVendorEvent";
    public static final String ON_ADD_INVENTORY = "onAddInventory";
    public static final String ON_SCRAP_INVENTORY = "onScrapInventory";
    public static final String ON_CYCLE_COUNT_ADJ = "onCycleCountAdj";
    public static final String ON_PART_COGS_CHANGE = "onPartCogsChange";
    public static final String ON_PAYMENT_EVENT = "onPaymentEvent";
    public static final String ON_SOITEM_FULFILLED = "onSOItemFulfilled";
    public static final String ON_POITEM_FULFILLED = "onPOItemFulfilled";
    public static final String ON_PART_DELETE_PRE = "onPrePartDelete";
    public static final String ON_MANUFACTURE_EVENT = "onManufactureEvent";
    public static final String ON_ORDER_SHIPPED = "onOrderShipped";
    public static final String ON_CUSTOMER_DELETE_POST = "onCustomerDelete";
    public static final String ON_VENDOR_DELETE_POST = "onVendorDelete";
    public static final String ON_RECONCILED_ITEMS = "onReconciledItems";
    public static final String ON_DELETE_PO_ITEM = "onDeletePOItem";



    public static final String NO_ACCT_SYS_DEF_MSG = "You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.";
    public static final String MSG_EXPORT_ALREADY_IN_PROGRESS = "There is already an Export in progress either by yourself or someone else.  Please wait until it is finished.";

    /**
     * Blank static final. The language requires it to be assigned exactly once in a static
     * initializer before class initialization completes.
     */
    public static final FBAccountingException ERR_CONNECTION_FAILED;
    public static final FBAccountingException ERR_CONNECTION_NULL_RESULT;


    /**
     * Static, so the import state is shared by every instance in the JVM.
     */
    private static boolean currentlyImporting;
    /**
     * Static final, so one semaphore covers every instance of the module in this JVM, not one per
     * instance.
     */
    private static final Semaphore alreadyExporting;
    private CachedLookup cachedLookup;

    private HashMap<String, CustomFieldRecord> customFieldHistory;
    /**
     * Static, so both mapping flags are shared by all instances.
     */
    private static boolean mapParts;
    private static boolean mapCustomers;

    /* ---------- Import Counter declarations ----------- */
    private static final int IMPORT_COMPANY = 0;
    /**
     * Import categories run 0 through 6, seven in all. Keep them contiguous from 0 if they are
     * used as row positions.
     */
    private static final int IMPORT_ACCOUNTS = 1;
    private static final int IMPORT_CLASSES = 2;
    private static final int IMPORT_CUSTOMERS = 3;
    private static final int IMPORT_VENDORS = 4;
    private static final int IMPORT_PARTS = 5;
    private static final int IMPORT_BOM = 6;

    private static String[][] importStrings;
    /**
     * CAT_NAME and RUN_LABEL are 0 and 1, so a row built on them holds two strings.
     */
    private static final int CAT_NAME = 0;
    private static final int RUN_LABEL = 1;

    private static int[][] importCounters;
    /**
     * NUM_DONE, NUM_POSSIBLE and DONE_FLAG are 0, 1 and 2, so a row built on them holds three
     * ints.
     */
    private static final int NUM_DONE = 0;
    private static final int NUM_POSSIBLE = 1;
    private static final int DONE_FLAG = 2;

    /**
     * These two are opposite values, so one boolean argument chooses between the customer and
     * vendor paths.
     */
    private static final boolean DO_CUSTOMER = true;
    private static final boolean DO_VENDOR = false;

    // export counter declarations
    private static final int EXPORT_CUSTOMERS = 0;
    /**
     * Export categories run from EXPORT_CUSTOMERS = 0 to EXPORT_MISCELLANEOUS = 14 with no gaps.
     */
    private static final int EXPORT_VENDORS = 1;
    private static final int EXPORT_BILLS = 2;
    private static final int EXPORT_VENDORCREDITS = 3;
    private static final int EXPORT_INVOICES = 4;
    private static final int EXPORT_REFUNDS = 5;
    private static final int EXPORT_SALESRECEIPTS = 6;
    private static final int EXPORT_PAYMENTS = 7;
    private static final int EXPORT_INVENTORYADJUSTMENTS = 8;
    private static final int EXPORT_MANUFACTURINGADJUSTMENTS = 9;
    private static final int EXPORT_SHIPPING = 10;
    private static final int EXPORT_INVENTORY_RECEIPTS = 11;
    private static final int EXPORT_RECONCILED_INVENTORY_RECEIPTS = 12;
    private static final int EXPORT_RECONCILED_SHIP_ITEMS = 13;
    private static final int EXPORT_MISCELLANEOUS = 14;

    /**
     * Equals the highest category plus one (14 + 1 = 15). Adding a category after
     * EXPORT_MISCELLANEOUS means raising this to 16, or that category falls outside the count.
     */
    private static final int EXPORT_NUM_OF_CATEGORIES = 15;

    private static String[][] exportStrings;
    private static int[][] exportCounters;

    /**
     * Starting tax code references. They keep these values until something assigns new ones.
     */
    private String taxableSalesTaxCodeRef = "Tax";
    private String nonTaxableSalesTaxCodeRef = "Non";
    private boolean trackingSalesTax = false;
    private boolean trackingClasses = false;

    private boolean deletingReconciledItemReceiptsFailed = false;



    /**
     * Blank static finals. Each must be assigned exactly once in a static initializer. Being
     * static, they are shared by all instances, while hooksAreRegistered below is tracked per
     * instance.
     */
    protected static final int[] tableTriggerIDs;
    protected static final String[] hookMethods;

    private boolean hooksAreRegistered = false;

    /**
     * Static, so the chosen accounting system type applies to every instance at once.
     */
    private static String accountingSysType;




    private static int merchantServicesType;

    private static boolean useCurrentASFile;
    /**
     * The org* fields below pair one for one with accountingSysType, accountingFilename,
     * accountingLoc and accountingPort.
     */
    private static String accountingFilename;
    private static String accountingLoc;
    private static String accountingPort;
    private static String orgAccountingSysType;
    private static String orgAccountingFilename;
    private static String orgAccountingLoc;
    private static String orgAccountingPort;
    /**
     * Static drivers, so all instances talk to the same driver objects. Replacing one affects
     * every instance.
     */
    private static IAccountingDriver accountingDriver;
    private static IAccountingImportDriver accountingImportDriver;
    private static IAccountingExportDriver accountingExportDriver;

    private static IMSDriver merchantSerivesDriver;

    public static final String COULDNOTCONNECTMSG = "The accounting module could not connect to "
            + "accounting system.  The accounting system is not being updated.";



    /**
     * Every manager starts null and has to be assigned before its first use, or calls on it throw
     * NullPointerException.
     */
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

    public static final String DEFAULT_OMINOUS_ACCOUNT_DESC = "DO NOT MODIFY WITHOUT CHANGING FROM DEFAULT IN FISHBOWL INVENTORY.";
    /**
     * Joined at compile time, so this text always begins with DEFAULT_OMINOUS_ACCOUNT_DESC
     * followed by a space.
     */
    private static final String DEFAULT_ACCOUNT_DESC = DEFAULT_OMINOUS_ACCOUNT_DESC + " Account created by Fishbowl Inventory";

    // pairs of default account name and its translation key
    private String[] defaultAccountsAndTypes = {
            "Accounts Payable", "Acct ID accountsPayable",
            "Accounts Receivable", "Acct ID accountsReceivable",
            "Undeposited Funds", "Acct ID Undeposited Funds",
            "Capital Equipment", "Acct ID Capital Equipment",
            "Internal Use", "Acct ID Internal Use",
            "Non-Inventory", "Acct ID Non-Inventory",
            "Service", "Acct ID Service",
            "Labor", "Acct ID Labor",
            "Overhead", "Acct ID Overhead",
            "Sales Retail", "Acct ID salesRetail",
            "Discount Income", "Acct ID Discount Income",
            "Discount Expense", "Acct ID Discount Expense",
            "Miscellaneous", "Acct ID Miscellaneous Expense",
            "Shipping Income", "Acct ID ShippingIncome",
            "Shipping Expense", "Acct ID ShippingExpense",
            "Shipping Accrual", "Acct ID ShippingAccrual",
            "Inventory Asset", "Acct ID inventoryAsset",
            "Cost of Goods Sold", "Acct ID cogsAccount",
            "Inventory Adjustment", "Acct ID Inventory Adjustment",
            "Scrapped Inventory", "Acct ID Scrapped Inventory",
            "Cost Variance", "Acct ID Cost Variance"
    };

    /**
     * Static counter shared across every instance in the JVM.
     */
    private static int numCurrentlyConnected;
    public static final String DEF_ACCOUNT_PREFIX = "";
    public static final String DEF_ACCOUNT_PAYABLE = "Accounts Payable";
    public static final String DEF_ACCOUNT_RECEIVABLE = "Accounts Receivable";
    public static final String DEF_ACCOUNT_UNDEPOSITEDFUNDS = "Undeposited Funds";
    public static final String DEF_ACCOUNT_CAPITAL_EQUIPMENT = "Capital Equipment";
    public static final String DEF_ACCOUNT_INTERNAL_USE = "Internal Use";
    public static final String DEF_ACCOUNT_NON_INVENTORY = "Non-Inventory";
    public static final String DEF_ACCOUNT_SERVICE = "Service";
    public static final String DEF_ACCOUNT_LABOR = "Labor";
    public static final String DEF_ACCOUNT_OVERHEAD = "Overhead";

    public static final String DEF_ACCOUNT_SALES_RETAIL = "Sales Retail";
    public static final String DEF_ACCOUNT_DISCOUNT_INCOME = "Discount Income";
    public static final String DEF_ACCOUNT_DISCOUNT_EXPENSE = "Discount Expense";
    public static final String DEF_ACCOUNT_MISC_EXPENSE = "Miscellaneous";

    public static final String DEF_ACCOUNT_SHIPPING_ACCRUAL = "Shipping Accrual";
    public static final String DEF_ACCOUNT_SHIPPING_EXPENSE = "Shipping Expense";
    public static final String DEF_ACCOUNT_SHIPPING_INCOME = "Shipping Income";

    public static final String DEF_ACCOUNT_INVENTORY_ASSET = "Inventory Asset";
    public static final String DEF_ACCOUNT_COGS = "Cost of Goods Sold";

    public static final String DEF_ACCOUNT_SCRAPPED_INVENTORY = "Scrapped Inventory";
    public static final String DEF_ACCOUNT_COST_VARIANCE = "Cost Variance";

    public static final String DEF_ACCOUNT_INVENTORY_ADJUSTMENT = "Inventory Adjustment";

    public boolean DA_INVENTORY = true;
    /**
     * Takes DA_INVENTORY's value (true) when the instance is constructed. Changing DA_INVENTORY
     * later does not change this field. The order matters: declaring this line first would be an
     * illegal forward reference.
     */
    public boolean DA_EXPENSE = DA_INVENTORY;

    public boolean DA_COGS = false;

    private HashMap<Integer, String> cachedHashMapOfFullClassName = null;


    /**
     * Static and keyed by Integer, so the account data is shared by all instances.
     */
    private static HashMap<Integer, AccountFBData> listAccountData;


    private boolean importAccounts = false;
}
