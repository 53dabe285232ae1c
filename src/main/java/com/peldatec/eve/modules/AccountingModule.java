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
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.inventorylog.InventoryLogRecord;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.common.tables.qbclass.QBClassRecord;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.sapi.SapiException;
import com.dortevia.sdk.constants.AccountingImportTypes;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.util.annotation.ClientCalled;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TreeSet;
import com.peldatec.client.common.EVEManager;
import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.ErrorHandler;
import com.peldatec.common.tables.receiptitem.ReceiptItemRecord;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.sysproperties.SysPropertiesRecord;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.security.UserCredentials;
import com.peldatec.eve.security.UserCredentialsImpl;
import com.dortevia.fbo.Customer;
import com.dortevia.sapi.DataManager;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.SOItemTypeConst;
import java.lang.reflect.Method;
import java.util.List;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.acctdriver.authorizenet.ANMSDriver;
import com.peldatec.eve.modules.acctdriver.quickbooks.QBMSDriver;
import com.peldatec.eve.modules.acctdriver.quickbooks.QBUtil;
import com.peldatec.eve.modules.acctdriver.quickbooks.QuickBooksDriver;
import com.dortevia.qbfc.jibx.account.AccountRet;
import com.peldatec.common.data.accounting.OneToManyWrapper;
import com.peldatec.common.data.accounting.SyncManager;
import com.peldatec.common.tables.customdecimal.CustomDecimalRecord;
import com.peldatec.common.tables.custominteger.CustomIntegerRecord;
import com.peldatec.common.tables.customtimestamp.CustomTimestampRecord;
import com.peldatec.common.tables.customvarchar.CustomVarCharRecord;
import com.peldatec.common.tables.itemadjust.ItemAdjustRecord;
import com.peldatec.common.tables.kititem.KitItemRecord;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.product.ProductRecord;
import com.dortevia.fbo.CustomField;
import java.io.IOException;
import java.util.Iterator;
import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.contact.ContactRecord;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.memo.MemoRecord;
import com.peldatec.common.tables.usergroup.UserGroupRecord;
import com.peldatec.common.tables.usergrouprel.UserGroupRelRecord;
import com.peldatec.common.tables.usertolg.UserToLGRecord;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.core.common.tables.account.AccountRecord;
import com.peldatec.security.Password;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fblogic.accounts.LogicAddress;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sdk.constants.ShippingTermsConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import java.io.File;
import java.util.Calendar;
import com.peldatec.common.data.accounting.IEntity;
import com.peldatec.common.data.accounting.IPayment;
import com.peldatec.common.data.accounting.JournalLine;
import com.peldatec.common.data.accounting.Payment;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.util.DTOProxyFactory;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.common.tables.postpo.PostPORecord;
import com.peldatec.common.tables.postpoitem.PostPOItemRecord;
import com.peldatec.common.tables.postxo.PostXORecord;
import com.peldatec.common.tables.postxoitem.PostXOItemRecord;
import com.peldatec.common.tables.receipt.ReceiptRecord;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.jdbm.BaseRecord;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import java.util.Collections;
import java.util.Comparator;
import com.peldatec.common.data.accounting.Order;
import com.peldatec.common.tables.po.PORecord;
import com.dortevia.sdk.constants.FOBPointConst;
import com.peldatec.common.data.accounting.IOrder;
import com.peldatec.common.data.accounting.IOrderItem;
import com.peldatec.common.data.accounting.OrderItem;
import com.peldatec.common.tables.assocpricetype.AssocPriceTypeManager;
import com.peldatec.common.tables.assocpricetype.AssocPriceTypeRecord;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.postso.PostSORecord;
import com.peldatec.common.tables.postsoitem.PostSOItemRecord;
import com.peldatec.common.tables.shipitem.ShipItemRecord;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sdk.constants.AcctTransConst;
import com.dortevia.sdk.constants.SOTypeConst;
import com.peldatec.common.data.accounting.JournalEntry;
import com.peldatec.common.tables.ship.ShipRecord;
import com.peldatec.common.tables.shipcarton.ShipCartonRecord;
import com.dortevia.sdk.constants.PaymentMethodConst;
import com.peldatec.common.tables.moitem.MOItemRecord;
import com.peldatec.common.tables.postwo.PostWORecord;
import com.peldatec.common.tables.postwoitem.PostWOItemRecord;
import com.peldatec.common.tables.wo.WORecord;
import com.peldatec.common.tables.woitem.WOItemRecord;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import java.util.Map;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.peldatec.common.data.accounting.QBAccount;
import com.peldatec.common.tables.xo.XORecord;
import com.dortevia.fbo.Account;
import com.peldatec.common.tables.carrier.CarrierRecord;
import com.peldatec.common.tables.partreorder.PartReorderRecord;
import com.peldatec.common.tables.vendorparts.VendorPartsRecord;
import com.dortevia.fbdata.accounting.AccountFBDataImpl;
import com.dortevia.fbdata.manufactures.BOMType;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.wo.BOM;
import com.dortevia.fbo.wo.BOMItem;
import com.dortevia.sdk.constants.ASAccountTypeConst;
import com.peldatec.client.repository.FBDataCacheImpl;
import com.peldatec.common.tables.company.CompanyRecord;
import com.peldatec.eve.modules.acctdriver.CompanyInfo;
import com.peldatec.common.tables.inventorylog.InventoryLogManager;
import com.peldatec.common.data.inventory.BOMItemView;
import com.peldatec.common.data.accounting.ProgressInfoRowData;
import com.peldatec.eve.ServerProperties;
import com.peldatec.jdbm.DBManager;
import com.dortevia.qb.QBType;
import com.dortevia.util.exception.ExceptionMain;
import java.util.Locale;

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

    public final static FBAccountingException ERR_CONNECTION_FAILED = new FBAccountingException("Connect to QuickBooks Failed.", "Unable to connect to QuickBooks.", 6003);
    public final static FBAccountingException ERR_CONNECTION_NULL_RESULT = new FBAccountingException("QuickBooks connections returned a null.", "Unable to read QuickBooks.", 6006);


    /**
     * Set true at the start of each import method and reset on every exit path, including early
     * returns and catch blocks. A path that skips the reset leaves onAdjustInventory ignoring all
     * later adjustments. importAccountingItems does not touch this flag.
     */
    private static boolean currentlyImporting = false;
    /**
     * One permit with fair ordering allows at most one holder at a time, and waiters acquire in
     * arrival order.
     */
    private static final Semaphore alreadyExporting = new Semaphore(1, true);
    private CachedLookup cachedLookup;

    // Custom fields already imported, keyed by name
    private HashMap<String, CustomFieldRecord> customFieldHistory = null;
    private static boolean mapParts = false;
    private static boolean mapCustomers = false;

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

    private static String[][] importStrings = {{"Company", "Importing"},
    										   {"Accounts", "Importing"},
                                               {"Classes", "Importing"},
                                               {"Customers", "Importing"},
                                               {"Vendors", "Importing"},
                                               {"Items", "Importing"},   
                                               {"Bill of Materials", "Importing"},
    };
    /**
     * CAT_NAME and RUN_LABEL are 0 and 1, so a row built on them holds two strings.
     */
    private static final int CAT_NAME = 0;
    private static final int RUN_LABEL = 1;

    /**
     * One row per label in importStrings with three counters per row, so 7 by 3 now. Adding a
     * label grows this automatically.
     */
    private static int[][] importCounters = new int[importStrings.length][3];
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

    private static String[][] exportStrings = {{"Customers", "Exporting"},
                                               {"Vendors", "Exporting"},
                                               {"Bills", "Exporting"},
                                               {"Vendor Credits", "Exporting"},
                                               {"Invoices", "Exporting"},
                                               {"Credit Memos", "Exporting"},
                                               {"Sales Receipts", "Exporting"},
                                               {"Payments", "Exporting"},
                                               {"Inventory Adjustments", "Exporting"},
                                               {"Manufacturing Adjustments", "Exporting"},
                                               {"Shipping", "Exporting"},
                                               {"Item Receipts", "Exporting"},
                                               {"Reconciled Item Receipts", "Exporting"},
    										   {"Reconciled Ship Items", "Exporting"},
                                               {"Misc. Items", "Exporting"},
                                               };
    /**
     * One row per label in exportStrings with three counters per row, so 15 by 3 now.
     */
    private static int[][] exportCounters = new int[exportStrings.length][3];

    /**
     * Starting tax code references. They keep these values until something assigns new ones.
     */
    private String taxableSalesTaxCodeRef = "Tax";
    private String nonTaxableSalesTaxCodeRef = "Non";
    private boolean trackingSalesTax = false;
    private boolean trackingClasses = false;

    private boolean deletingReconciledItemReceiptsFailed = false;



    /**
     * Matched by position with hookMethods: entry i here goes with method name i there, so
     * POSTransactionRecord.TABLE_ID at index 9 pairs with onPaymentEvent. Both arrays hold 16
     * entries, so add, remove or reorder entries in both together.
     */
    protected final static int[] tableTriggerIDs = {CustomerModule.TRIGGER_CUSTOMER_CHANGE,
                                                    VendorModule.TRIGGER_VENDOR_CHANGE,
                                                    InventoryModule.TRIGGER_ADD_INITIAL,
                                                    InventoryModule.TRIGGER_SCRAP,
                                                    InventoryModule.TRIGGER_CYCLE_COUNT_ADJ,
                                                    InventoryModule.TRIGGER_PART_COGS_CHANGES,
                                                    SOModule.TRIGGER_SOITEM_FULFILLED,
                                                    POModule.TRIGGER_POITEM_FULFILLED,
                                                    ShipModule.TRIGGER_ORDER_SHIPPED,
                                                    POSTransactionRecord.TABLE_ID,
                                                    PartModule.TRIGGER_DELETE_PRE,
                                                    InventoryModule.TRIGGER_PART_MANUFACTURED,
                                                    CustomerModule.TRIGGER_DELETE_PRE,
                                                    VendorModule.TRIGGER_DELETE_PRE,
                                                    ReceivingModule.TRIGGER_RECONCILED_ITEMS,
                                                    POModule.TRIGGER_DELETE_ITEM_PRE};
    /**
     * Keep the same order and length as tableTriggerIDs. The names defined in this class, such as
     * onAddInventory, take a single EVEvent and return an int.
     */
    protected final static String[] hookMethods = {"onCustomerEvent",
                                                   "onVendorEvent",
                                                   "onAddInventory",
                                                   "onScrapInventory",
                                                   "onCycleCountAdj",
                                                   "onPartCogsChange",
                                                   "onSOItemFulfilled",
                                                   "onPOItemFulfilled",
                                                   "onOrderShipped",
                                                   "onPaymentEvent",
                                                   "onPrePartDelete",
                                                   "onManufactureEvent",
                                                   "onCustomerDelete",
                                                   "onVendorDelete",
                                                   "onReconciledItems",
                                                   "onDeletePOItem"};

    private boolean hooksAreRegistered = false;

    private static String accountingSysType = "None";




    private static int merchantServicesType = 0;

    private static boolean useCurrentASFile = true;
    private static String accountingFilename = "";
    private static String accountingLoc = "";
    private static String accountingPort = "";
    private static String orgAccountingSysType = "";
    private static String orgAccountingFilename = "";
    private static String orgAccountingLoc = "";
    private static String orgAccountingPort = "";
    private static IAccountingDriver accountingDriver = null;
    private static IAccountingImportDriver accountingImportDriver = null;
    private static IAccountingExportDriver accountingExportDriver = null;

    private static IMSDriver merchantSerivesDriver = null;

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

    private static int numCurrentlyConnected = 0;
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


    private static HashMap<Integer, AccountFBData> listAccountData = null;


    private boolean importAccounts = false;

	/**
	 * Rows of importCounters: 0 users, 2 classes, 3 customers, 4 vendors.
	 */
	private final static int CUSTOMERS_INDEX = 3;
	private final static int VENDORS_INDEX = 4;
	private final static int CLASSES_INDEX = 2;

    static {
        // Each property name maps to itself.
        sysPropertyNames.put("Create Bill on Reconcile", "Create Bill on Reconcile");
        sysPropertyNames.put("Acct Update CV on fly", "Acct Update CV on fly");
        sysPropertyNames.put("AlwaysExportManufSummary", "AlwaysExportManufSummary");
        sysPropertyNames.put("AlwaysExportOrderSummary", "AlwaysExportOrderSummary");
        sysPropertyNames.put("addCustomerRefToInventoryJE", "addCustomerRefToInventoryJE");
        sysPropertyNames.put("ExportSONumToOther", "ExportSONumToOther");
        sysPropertyNames.put("ExportFBOrderNumToAcctOrderNum", "ExportFBOrderNumToAcctOrderNum");
        sysPropertyNames.put("distributeRule", "distributeRule");
        sysPropertyNames.put("AllowCostingMethodToBeChanged", "AllowCostingMethodToBeChanged");
        sysPropertyNames.put("Export Order Item Note", "Export Order Item Note");
        sysPropertyNames.put("QBVersion", "QBVersion");
        sysPropertyNames.put("Acct Costing Method", "Acct Costing Method");
    }

    public AccountingModule()
    {
        try
        {
            // Each construction registers another hook. At JVM exit each hook closes the shared
            // static driver connection if one exists. Failures are printed or ignored and never
            // rethrown, so shutdown continues.
            Runtime.getRuntime().addShutdownHook(new Thread("AccountingShutdownHook") {
                @Override
                public void run()
                {
                    try
                    {
                        if (accountingDriver != null)
                            accountingDriver.closeConnection();
                    } catch (NullPointerException e)
                    {

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception be)
        {
        }
    }
    
	public boolean configuredBefore()
	{
		// Returns false only when the response carries a FAIL entry. Any other response counts as
		// configured.
		EVEvent response = configuredBefore(null);
		if (response.get("FAIL") != null)
			return false;
		else
			return true;
	}

	/**
	 * On false, the not-integrated message is written into response so callers can return it as
	 * is.
	 */
	private boolean isAccountingSystemDefined(EVEvent response)
	{
		if (isAccountingSystemDefined())
		{
			return true;
		}
		else
		{
			setError(response, "You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
		}

		return false;
	}

    @ClientCalled
	public EVEvent getASAccount(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_LIST_DATA);

		try
		{
			String asAccountName = null;
			Integer asAccountID = null;
			if (event.contains("asAccountName"))
			{
				asAccountName = event.getString("asAccountName");
			}

			if (event.contains("asAccountID"))
			{
				asAccountID = event.getInt("asAccountID");
			}

			ASAccountRecord asAccountRecord = getASAccount(asAccountName, asAccountID);

			// A missing record replaces the whole response with an exception event. Both lookup
			// keys are optional and may be null.
			if (asAccountRecord == null)
				response = EVEventUtil.exceptionEvent(event, new Exception("ASAccount reference was not provided."));

			if (asAccountRecord != null)
			{
				response.addObject("asAccountRecord", asAccountRecord.getCore());
			}
		}
		catch (Exception e)
		{
			response = EVEventUtil.exceptionEvent(event, e);
		}

		return response;
	}

    @ClientCalled
	public EVEvent getASAccountList(EVEvent event)
	{
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_LIST_DATA);

		try
		{
			ArrayList<AccountFBData> ret = getASAccountList();
            // Sent as a fresh ArrayList copy, cast to Serializable for addZip.
            response.addZip("FBD_WholeList", (Serializable) new ArrayList(ret));
		}
		catch (Exception e)
		{
			response = EVEventUtil.exceptionEvent(event, e);
		}

		return response;
	}

	@ClientCalled
	public EVEvent importSalesTaxRates(EVEvent event)
	{
		// Set before the availability checks, so each return below must reset it.
		currentlyImporting = true;
	    boolean connectFlag = false;

        logger.trace("In AccountingModule:importSalesTaxRates()");
        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        customFieldHistory = new HashMap<String, CustomFieldRecord>();
	    if (isAccountingHere() == false)
	    {
		    response = rethrowEvent(event);
		    currentlyImporting = false;
		    return response;
	    }

		if (isAccountingSystemDefined(response) == false)
		{
			currentlyImporting = false;
			return response;
        }

	    try
	    {
		    if (!connect())
		    {
				currentlyImporting = false;
			    setError(response);
			    return response;
		    }
		    connectFlag = true;

		    // A null result means the driver failed, and its message is returned. An empty
		    // collection is a normal finish with no error set.
		    Collection items = importSalesTaxRate();
		    closeConnection();

		    if (items == null)
		    {
			    setError(response, accountingDriver.getErrorMessage());
				currentlyImporting = false;
			    return response;
		    }
		    else if (items.size() == 0)
		    {
				currentlyImporting = false;
			    return response;
		    }
	    } catch (Exception e)
	    {
			e.printStackTrace();
		    // The connection is closed only if connect() succeeded, while rollback runs either
		    // way.
		    if (connectFlag)
		    {
			    closeConnection();
		    }
		    rollback();
		    response = EVEventUtil.exceptionEvent(event, e);
		}

		currentlyImporting = false;
		return response;
	}

    @ClientCalled
    public EVEvent importPaymentTerms(EVEvent event)
	{
	    boolean connectFlag = false;

        currentlyImporting = true;
        logger.trace("In AccountingModule:importPaymentTerms()");
        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);

        if (isAccountingHere() == false)
	    {
		    response = rethrowEvent(event);
		    currentlyImporting = false;
		    return response;
	    }

		if (isAccountingSystemDefined(response) == false)
		{
			currentlyImporting = false;
			return response;
		}
        try
        {
            if (!connect())
            {
		        currentlyImporting = false;
                setError(response);
                return response;
            }
            connectFlag = true;
            ArrayList<PaymentTermsRecord> items = importPaymentTerms();
            closeConnection();
            if (items.size() == 0 ) {
                currentlyImporting = false;
                return response;
            }
        } catch (SapiException se)
        {
            // 6003 and 6006 are the codes of ERR_CONNECTION_FAILED and ERR_CONNECTION_NULL_RESULT.
            // These cases only set an error and leave the connection and pending changes as they
            // are. Any other code prints the trace, closes the connection, rolls back and returns
            // an exception event.
            switch (se.getStatusCode())
            {
                case 6003:
                {
                    setError(response);
                    break;
                }
                case 6006:
                {
                    setError(response, accountingDriver.getErrorMessage());
                    break;
                }
                default:
                {
                	se.printStackTrace();
                	closeConnection();
                	rollback();
                    response = EVEventUtil.exceptionEvent(event, se);
                    break;
                }
            }
	        currentlyImporting = false;
            return response;
        } catch (Exception e)
        {
            e.printStackTrace();
            if (connectFlag)
            {
                closeConnection();
            }
            rollback();
            response = EVEventUtil.exceptionEvent(event, e);
        }
	    currentlyImporting = false;
        return response;
    }

    @ClientCalled
    public EVEvent importCompany(EVEvent event) {
	    boolean connectFlag = false;

        currentlyImporting = true;
        logger.trace("In AccountingModule:importCompany()");
        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);

        try
        {
	        if (isAccountingHere() == false)
	        {
		        response = rethrowEvent(event);
		        currentlyImporting = false;
		        return response;
	        }

			if (isAccountingSystemDefined(response) == false)
			{
				currentlyImporting = false;
				return response;
			}

            // connectFlag is passed by value, so it stays false here whatever the callee does with
            // its copy.
            importCompany(connectFlag);
        } catch (SapiException se)
        {
            switch (se.getStatusCode())
            {
                case 6003:
                {
                    setError(response);
                    break;
                }
                case 6006:
                {
                    setError(response, accountingDriver.getErrorMessage());
                    break;
                }
                default:
                {
                	se.printStackTrace();
                	closeConnection();
                	rollback();
                    response = EVEventUtil.exceptionEvent(event, se);
                    break;
                }
            }
	        currentlyImporting = false;
            return response;
        } catch (SQLException sqle) {
	        logger.fatal("Couldn't find the companyRecord.");
            setError(response);
	        currentlyImporting = false;
	        return response;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Unlike importSalesTaxRates, no connect flag is checked before closing.
            closeConnection();
            rollback();
            response = EVEventUtil.exceptionEvent(event, e);
        }
	    currentlyImporting = false;
        return response;
    }

    @ClientCalled
    public EVEvent importUsers(EVEvent event) {

        currentlyImporting = true;
        logger.trace("In AccountingModule:importUsers()");
        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        customFieldHistory = new HashMap<String, CustomFieldRecord>();
        try
        {
	        if (isAccountingHere() == false)
	        {
		        response = rethrowEvent(event);
		        currentlyImporting = false;
		        return response;
	        }

			if (isAccountingSystemDefined(response) == false)
			{
				currentlyImporting = false;
				return response;
			}

	        if (!connect())
	        {
		        setError(response);
		        currentlyImporting = false;
		        return response;
	        }
	        importUsers();
	        closeConnection();
        } catch (SapiException se)
        {
            switch (se.getStatusCode())
            {
                case 6003:
                {
                    setError(response);
                    break;
                }
                case 6006:
                {
                    setError(response, accountingDriver.getErrorMessage());
                    break;
                }
                default:
                {
                	se.printStackTrace();
                	closeConnection();
                	rollback();
                    response = EVEventUtil.exceptionEvent(event, se);
                    break;
                }
            }
	        currentlyImporting = false;
            return response;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            closeConnection();
	        rollback();
            response = EVEventUtil.exceptionEvent(event, e);
        }
	    currentlyImporting = false;
        return response;
    }

	public int onAddInventory(EVEvent event)
	{
		return onAdjustInventory(event, 1);
	}

	public int onScrapInventory(EVEvent event)
	{
		return onAdjustInventory(event, 2);
	}

	public int onCycleCountAdj(EVEvent event)
	{
		return onAdjustInventory(event, 3);
	}

	public int onPartCogsChange(EVEvent event)
	{
		return onAdjustInventory(event, 5);
	}

	/**
	 * The type comes from the hook wrappers above: 1 is add, 2 scrap, 3 cycle count and 5 cost
	 * change. Returns 0 when posted or skipped during an import, -1 after an SQLException, and -2
	 * when a standard-costing cost change is skipped. Other exceptions propagate to the caller.
	 */
	public int onAdjustInventory(EVEvent event, int type)
	{
		logger.trace("In onAdjustInventory");
        int retValue = 0;

        // While an import has set currentlyImporting, adjustments are dropped and 0 is returned,
        // so changes made by the import itself are not posted back. The flag is a plain static
        // boolean shared by all instances and threads.
        if (currentlyImporting)
            return 0;

		int partID = event.getInt("Part ID");
		Money amount = Money.moneyZero;
		Money prevCOGS = null;
		Money curCOGS = null;
		Quantity quantity = (Quantity) event.get("Quantity");
        int customerID = event.getInt("CustomerID");
		// Type 5 is a cost of goods change.
		if (5 == type)
		{
			// For a cost change the quantity is the on-hand quantity, not the event's Quantity.
			// The amount stays Money.moneyZero, and the old and new COGS carry the value instead.
			quantity = (Quantity) event.get("QuantityOnHand");
			prevCOGS = event.getMoney("previousCogsValue");
			curCOGS = event.getMoney("currentCogsValue");
			if (CostingMethodConst.CM_STANDARD == CostManager.getCostingMethod()
					&& isOnlyReconciledReceiptsForPart(partID))
			{
				// In standard costing, ignore reconciled receipt items if that's currently the only cost source for this part.
				return -2;
			}
		}
		else 
		{
			// Types other than 5 leave prevCOGS and curCOGS null.
			amount = event.getMoney("totalCost");
		}

		int qbClassID = event.getInt("qbClassID");

		InventoryLogRecord inventoryLogRecord = null;
		// The inventoryLog and Cycle Date entries are optional, and an absent entry passes null.
		if (event.contains("inventoryLog"))
			inventoryLogRecord = new InventoryLogRecord((RecordCore)event.getObject("inventoryLog"));

		Date date = null;
		if (event.contains("Cycle Date"))
			date = event.getDate("Cycle Date");

        try
        {
			onAdjustInventory(type, amount, prevCOGS, curCOGS, quantity, partID, qbClassID, inventoryLogRecord, date, customerID);
        } catch (SQLException e)
        {
            // The message is logged and kept through appendErrorMessage, and the caller sees -1.
            String errorMessage = e.getMessage();
            logger.fatal(errorMessage);
            appendErrorMessage(errorMessage);
            retValue = -1;
        }

		return retValue;
	}

	/**
	 * Returns true as soon as one ReceiptItem for the part belongs to a Receipt with statusID 20.
	 * It does not look at other statuses or other cost sources. An SQLException is logged and
	 * yields false, so the cost change then goes ahead. partID is an int, so the concatenated SQL
	 * holds only digits there.
	 */
	private boolean isOnlyReconciledReceiptsForPart(int partID)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * \n");
		sql.append("FROM ReceiptItem\n");
		sql.append("INNER JOIN Receipt on (Receipt.statusID = 20 AND ReceiptItem.receiptID = Receipt.ID)\n");
		sql.append("WHERE ReceiptItem.partid = ").append(partID);

		boolean retvalue = false;
		ResultSet rs;
		try
		{
			rs = getDBManager().select(sql.toString());
			if (rs != null)
			{
				if (rs.next())
				{
					// Found at least one for the given part.
					retvalue = true;
				}
				rs.close();
			}
		}
		catch (SQLException e)
		{
			logger.fatal("Invalid SQL query: " + sql.toString());
		}

		return retvalue;
	}

	@ClientCalled
    public EVEvent importClasses(EVEvent event) {

        currentlyImporting = true;
	    logger.trace("In AccountingModule:importClasses()");
        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        try
        {
	        if (isAccountingHere() == false)
	        {
		        response = rethrowEvent(event);
		        currentlyImporting = false;
		        return response;
	        }

			if (isAccountingSystemDefined(response) == false)
			{
				currentlyImporting = false;
				return response;
			}

            importClasses();
        } catch (SapiException se)
        {
            switch (se.getStatusCode())
            {
                case 6003:
                {
                    setError(response);
                    break;
                }
                case 6006:
                {
                    setError(response, accountingDriver.getErrorMessage());
                    break;
                }
                default:
                {
                	se.printStackTrace();
                	closeConnection();
                	rollback();
                    response = EVEventUtil.exceptionEvent(event, se);
                    break;
                }
            }
	        currentlyImporting = false;
            return response;
        } catch (Exception e)
        {
            e.printStackTrace();
	        closeConnection();
	        rollback();
            response = EVEventUtil.exceptionEvent(event, e);
        }
	    currentlyImporting = false;
        return response;
    }
    
	@ClientCalled
	public EVEvent importAccountingItems(EVEvent event)
	{
		TreeSet<AccountingImportTypes> importTypes = (TreeSet<AccountingImportTypes>) event.getObject("ImportSet");
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		boolean connectFlag = false;

		int locationID = event.getInt("Acct InventoryLocationID");
		// A location is required only when inventory quantities are requested. A zero or negative
		// ID fails here before any connection is made.
		if (importTypes.contains(AccountingImportTypes.InventoryQuantities) && locationID <= 0)
		{
			logger.fatal("The location has not been set.");
			response = EVEventUtil.exceptionEvent(event, new IllegalArgumentException("No location ID was provided for the importing of parts."));
			return response;
		}

		InventoryModule inventoryModule = getInstance(InventoryModule.class);

		try
		{
			// connectFlag is passed by value and stays false here, whatever the callee does with
			// its copy.
			importAccountingItems(importTypes, response, locationID, inventoryModule, connectFlag);
		}
		catch (SapiException se)
		{
			// Unlike the single-type imports, these cases return at once and neither close the
			// connection nor roll back. 6004 rethrows the event, 6005 reports that no accounting
			// system is integrated, and 6007 passes the exception text to the client. The default
			// case falls through to the finally block and the final return.
			switch (se.getStatusCode())
			{
				case 6003:
				{
                    setError(response);
                    return response;
                }
                case 6006:
				{
					setError(response);
					return response;
				}
				case 6004:
				{
					response = rethrowEvent(event);
					return response;
				}
				case 6005:
				{
					setError(response, "You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
					return response;
				}
				case 6007:
				{
					setError(response, se.getMessage());
					return response;
				}
				default:
				{
					se.printStackTrace();
					closeConnection();
					rollback();
					response = EVEventUtil.exceptionEvent(event, se);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			closeConnection();
			rollback();
			response = EVEventUtil.exceptionEvent(event, e);
		}
		finally
		{

			// Runs on every exit, including the early returns above and failed imports. Clients
			// are told to reload accounts, tax rates, terms, classes, users and addresses, and the
			// part, product, customer and vendor lists are rebuilt even when nothing was imported.
			getBroadcaster().broadcastEvent(RepositoryUtil.changedRecordBroadcast(event.getDestination(), ASAccountRecord.TABLE_ID, null));
            getBroadcaster().broadcastEvent(RepositoryUtil.changedRecordBroadcast(event.getDestination(), TaxRateRecord.TABLE_ID, null));
			getBroadcaster().broadcastEvent(RepositoryUtil.changedRecordBroadcast(event.getDestination(), PaymentTermsRecord.TABLE_ID, null));
			getBroadcaster().broadcastEvent(RepositoryUtil.changedRecordBroadcast(event.getDestination(), QBClassRecord.TABLE_ID, null));
			getBroadcaster().broadcastEvent(RepositoryUtil.changedRecordBroadcast(event.getDestination(), SysUserRecord.TABLE_ID, null));
			getBroadcaster().broadcastEvent(RepositoryUtil.changedRecordBroadcast(event.getDestination(), CompanyModule.TRIGGER_UPDATE_ADDRESSES, null));
			getInstance(PartModule.class).listPartsBigRefresh();
			getInstance(ProductModule.class).listProductsBigRefresh();
			getInstance(CustomerModule.class).listCustomersBigRefresh();
            getInstance(VendorModule.class).listVendorsBigRefresh();
		}

		return response;
	}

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
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		EVEManager eveManager = setupEVEManager(event);

		if (eveManager == null) {
			logger.fatal("An EveManager to the Server handling the Accounting System could not be setup.");
			setError(response);
			
			return response;
		}

		logger.trace("Just before rethrowing the Event");

		// The destination is rebuilt from a request made by the connected manager, keeping only
		// the module and handler names, so the event is addressed through the remote connection.
		event.setDestination(eveManager.createRequest(event.getDestination().getModule(), event.getDestination().getHandler()).getDestination());
		event.setMessageType(MesgConst.MESG_REQUEST);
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
		
		if (response.getMessageType() != MesgConst.MESG_RESPONSE) {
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

		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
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
			if (response.getMessageType() != MesgConst.MESG_RESPONSE)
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
			
			if (response.getMessageType() != MesgConst.MESG_RESPONSE)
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
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);

		// First step is to figure out what it is we're doing.
		int transType = event.getInt("Transaction Type");

		// Second step is to obtain whichever credit card transaction data
		// components are needed
		boolean hasCCTransactionID = event.contains("CC Transaction ID");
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
			amount = event.getMoney("CC Amount");

			// Check for a transaction ID
			if (hasCCTransactionID)
				transID = event.getString("CC Transaction ID");
			else {
				cardSecurityCode = event.getString("CC Security Code");
				nameOnCard = event.getString("CC Name On Card");
				cardAddress = event.getString("CC Address");
				cardPostalCode = event.getString("CC Postal Code");
				cardCountryCode = event.getString("CC Country Code");
				commercialCardCode = event.getString("CC Commercial Code");
				salesTaxAmount = event.getMoney("CC Sales Tax Amount");

				// Swipe data takes precedence; card number and expiry are read only when no swipe
				// data is present.
				if (containsCCSwipeData)
					swipeData = event.getString("CC Swipe Data");
				else {
					cardNumber = event.getString("CC Card Number");
					cardExpMonth = (Integer) event.getInt("CC Exp Month");
					cardExpYear = (Integer) event.getInt("CC Exp Year");
				}
			}
			break;
		case 3:
			transID = event.getString("CC Transaction ID");

			break;
		// Type 4 always reads the transaction ID and also needs either swipe data or a card
		// number.
		case 4:
			amount = event.getMoney("CC Amount");
			nameOnCard = event.getString("CC Name On Card");
			commercialCardCode = event.getString("CC Commercial Code");
			salesTaxAmount = event.getMoney("CC Sales Tax Amount");
			transID = event.getString("CC Transaction ID");

			if (event.contains("CC Swipe Data"))
				swipeData = event.getString("CC Swipe Data");
			else {
				cardNumber = event.getString("CC Card Number");
				cardExpMonth = (Integer) event.getInt("CC Exp Month");
				cardExpYear = (Integer) event.getInt("CC Exp Year");
			}
			break;
		default:
			amount = event.getMoney("CC Amount");
			cardSecurityCode = event.getString("CC Security Code");
			nameOnCard = event.getString("CC Name On Card");
			cardAddress = event.getString("CC Address");
			cardPostalCode = event.getString("CC Postal Code");
			cardCountryCode = event.getString("CC Country Code");
			commercialCardCode = event.getString("CC Commercial Code");
			salesTaxAmount = event.getMoney("CC Sales Tax Amount");

			if (event.contains("CC Swipe Data"))
				swipeData = event.getString("CC Swipe Data");
			else {
				cardNumber = event.getString("CC Card Number");
				cardExpMonth = (Integer) event.getInt("CC Exp Month");
				cardExpYear = (Integer) event.getInt("CC Exp Year");
			}
			break;
		} // Finished getting the needed data, call helper function.
		try {
			// Fields not read for this transaction type are passed as null. The two presence flags
			// are passed as well, so the helper can tell which inputs apply.
			HashMap<String, String> rtn = chargeCreditCard(transType, hasCCTransactionID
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
		
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		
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
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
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
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);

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
		return EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
	}

	@ClientCalled
	public EVEvent testConnection(EVEvent request) {
		logger.info("Testing Connection to QB");
		boolean isConnected;
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
		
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
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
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
	 * Gets the numbers of the data that is still to be imported and returns them to the user.
	 *
	 * @param event Event with the connection information.
	 * @return Returns an EVEvent with the import data list and the done flag.
	 */
	@ClientCalled
	public EVEvent getCurImportNumbers(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		try {
			ArrayList<Object> returnValues = getCurImportNumbers();
			// getCurImportNumbers returns a list whose index 0 holds the import data and index 1
			// holds the done flag.
			response.add("doneFlag", returnValues.get(1));
			response.addObject("importDataList", returnValues.get(0));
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
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		try {
			ArrayList<Object> returnValues = getCurExportNumbers();
			// getCurExportNumbers uses the same layout: index 0 holds the data list and index 1
			// holds the done flag.
			response.addObject("exportDataList", returnValues.get(0));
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
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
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
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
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
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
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
			response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		} else {
			// A null event gets a dummy event so a response can still be built. Errors then go
			// into errorMessage, with a "FAIL" entry on the response.
			noEvent = true;
			event = EVEventUtil.createEvent(new EventLocation("dummy", "dummy", "dummy"), new EventLocation("dummy",
					"dummy", "dummy"), MesgConst.MESG_REQUEST, 1);
			response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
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
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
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
			response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		} else {
			noEvent = true;
			event = EVEventUtil.createEvent(new EventLocation("dummy", "dummy", "dummy"), new EventLocation("dummy",
					"dummy", "dummy"), MesgConst.MESG_REQUEST, 1);
			response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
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

    /**
     * Moves one name-based account property to an id-based key. If the old key or the named
     * account is missing, nothing is written and the old key stays. The new record is saved before
     * the old one is deleted, and both are committed together. On an SQL or type error they are
     * rolled back, so the old key survives.
     */
    private void convertKeyTo2_2(String oldKey, String newKey) {
        try {
            SysPropertiesRecord oldSysPropertiesRecord = sysPropertiesManager.findByKey(oldKey);
            if (oldSysPropertiesRecord == null) {
                logger.error("Converting sysProperty but no original systemp property record was found: \n"
                        + "\toldKey = " + oldKey);
                return;
            }
            ASAccountRecord asAccountRecord = asAccountManager.findByName(oldSysPropertiesRecord.getSYSValue());
            if (asAccountRecord == null) {
                logger.error("Converting sysProperty but no account found: \n"
                        + "\toldKey = " + oldKey + "\n"
                            + "\toldValue = " + oldSysPropertiesRecord.getSYSValue());
                return;
            }

            SysPropertiesRecord sysPropertiesRecord = sysPropertiesManager.getNewRecord();
            sysPropertiesRecord.setSYSKey(newKey);
            // The account id is stored as a decimal string, e.g. id 42 becomes "42".
            sysPropertiesRecord.setSYSValue(Integer.toString(asAccountRecord.getID()));
            sysPropertiesRecord.setWriteAllowed(false);
            sysPropertiesRecord.setReadAllowed(false);
            save(sysPropertiesRecord);

            delete(oldSysPropertiesRecord);
            commit();
        }
        catch(SQLException sqlex) {
            rollback();
            logger.error("Could not convert old sysProperty: oldKey = " + oldKey + "\n"
                    + sqlex.getMessage());
        }
        catch(InvalidTypeException itex) {
            rollback();
            logger.error("Could not convert old sysProperty: oldKey = " + oldKey + "\n"
                    + itex.getMessage());
        }
    }

    /**
     * Connects to the accounting driver if no connection is open yet and
     * reads the cached accounting settings; nested calls only count up.
     *
     * @return true if a connection is available
     */
    private synchronized boolean connect() {
        logger.trace("Entering connect()");

        if (accountingDriver == null) {
                setErrorMessage("You are not currently integrated with QuickBooks.  Please go through the 'Accounting Configuration Wizard' to integrate and then try Exporting/Importing again.");
            return false;
        }
        else if (numCurrentlyConnected <= 0) {
            // Try to connect to the specified accounting driver
            if (accountingDriver.connect()) {
            /*
             * An inventory asset key in the old format means the account references
             * in the system properties are still stored by name; sync the accounts
             * and convert the old keys to the id based format.
             */
                if (sysPropertiesManager.getSysProperties("Acct inventoryAsset") != null) {
                    // Sync the accounting accounts for the sake of being
                    // able to store the ref_num
                    SyncManager _syncManager = new SyncManager(
                        AccountingModule.this,
                        accountingDriver
                    );
                    // On a failed sync, connect returns before the counter is incremented, so the
                    // next call tries the whole sequence again.
                    if (!_syncManager.syncAccounts(false)) {
                        setErrorMessage(
                            _syncManager.getErrorMessage()
                        );
                        return false;
                    }
                    // Update the account references
                    updateAccounts();
                    // Conversion runs only after a successful sync, because convertKeyTo2_2 looks
                    // each account up by name in the asAccount table. A converted inventory asset
                    // key removes "Acct inventoryAsset" and writes "Acct ID inventoryAsset", so
                    // this branch and the next one are skipped on later connects.
                    convertSysPropertiesTo2_2();
                }

            /*
             * If the inventory asset account is not properly set up, then we need to go ahead and
             * sync the accounts using the current accounting driver and update the refs.
             */

                if (sysPropertiesManager.getSysProperties("Acct ID inventoryAsset") == null) {
                    // Sync the accounting accounts for the sake of being
                    // able to store the ref_num
                    SyncManager _syncManager = new SyncManager(
                        AccountingModule.this,
                        accountingDriver
                    );
                    // Reached on a first integration, or when the conversion above found no
                    // matching inventory asset account.
                    if (!_syncManager.syncAccounts(false)) {
                        setErrorMessage(
                            _syncManager.getErrorMessage()
                        );
                        return false;
                    }
                    // Update the account references
                    updateAccounts();
                }
                /*
                 * Read in some cached values that should prove to be useful throughout
                 * the rest of the import process.
                 */
                    if (sysPropertiesManager.getSysProperties("Acct TaxableSalesTaxCodeRef") != null) {
                        // If the property is absent, the defaults "Tax" and "Non" stay in place.
                        taxableSalesTaxCodeRef = sysPropertiesManager.getSysProperties("Acct TaxableSalesTaxCodeRef");
                    }
                    if (sysPropertiesManager.getSysProperties("Acct NonTaxableSalesTaxCodeRef") != null) {
                        nonTaxableSalesTaxCodeRef = sysPropertiesManager.getSysProperties("Acct NonTaxableSalesTaxCodeRef");
                    }
                    // Reset before reading so a value from an earlier connection does not linger.
                    // A missing property, or anything other than "true" in any case, leaves the
                    // flag false.
                    trackingSalesTax = false;
                    String _salesTax = sysPropertiesManager.getSysProperties("Acct TrackingSalesTax");
                    if (_salesTax != null) {
                        trackingSalesTax = _salesTax.equalsIgnoreCase("true");
                    }
                    trackingClasses = false;
                    _salesTax = sysPropertiesManager.getSysProperties("Acct TrackingClasses");
                    if (_salesTax != null) {
                        trackingClasses = _salesTax.equalsIgnoreCase("true");
                    }
             } else {
                // Failed driver connect. The counter is not incremented, so the next call tries to
                // connect again.
                setErrorMessage(accountingDriver.getErrorMessage());
                return false;
            }
        }

        // Increment the number of likely connections to the accounting driver
        numCurrentlyConnected++;

        logger.trace("Leaving connect()");
        return true;
    }

    /*
     * Close the connection to the accounting driver so that someone else
     * can use the accounting package and we can go on our way.
     */
    private void closeConnection() {
        logger.trace("Entering closeConnection()");

        if (accountingDriver != null) {
            numCurrentlyConnected--;
            if (numCurrentlyConnected == 0) accountingDriver.closeConnection();
        }

        logger.trace("Leaving closeConnection()");
    }

    /*
     * Closes all of the connections to the accounting software no matter
     * whether they completed successfully or not.
     */
    private void closeAllConnection() {
        logger.trace("Entering closeAllConnection()");

        if (accountingDriver != null) {
            // Forces the count to zero regardless of outstanding connects, so the next connect
            // reopens the driver.
            numCurrentlyConnected = 0;
            accountingDriver.closeConnection();
        }

        logger.trace("Leaving closeAllConnection()");
    }

    /**
     * Copies the account references from the old name based keys to the
     * id based format of a 2.2 system
     */
    private void convertSysPropertiesTo2_2() {
        logger.trace("Entering convertSysPropertiesTo2_2()");

        // Each key is converted and committed on its own, so a missing account for one key does
        // not stop the others. The discount key also gains "Income" in its new name.
        convertKeyTo2_2("Acct accountsPayable", "Acct ID accountsPayable");
        convertKeyTo2_2("Acct accountsReceivable", "Acct ID accountsReceivable");
        convertKeyTo2_2("Acct Capital Equipment", "Acct ID Capital Equipment");
        convertKeyTo2_2("Acct Internal Use", "Acct ID Internal Use");
        convertKeyTo2_2("Acct Non-Inventory", "Acct ID Non-Inventory");
        convertKeyTo2_2("Acct Service", "Acct ID Service");
        convertKeyTo2_2("Acct Labor", "Acct ID Labor");
        convertKeyTo2_2("Acct Overhead", "Acct ID Overhead");
        convertKeyTo2_2("Acct salesRetail", "Acct ID salesRetail");
        convertKeyTo2_2("Acct Discount", "Acct ID Discount Income");
        convertKeyTo2_2("Acct ShippingExpense", "Acct ID ShippingExpense");
        convertKeyTo2_2("Acct ShippingIncome", "Acct ID ShippingIncome");
        // Once this key converts, the old inventory asset key is gone and connect never runs this
        // conversion again, even if other keys above failed and kept their old form.
        convertKeyTo2_2("Acct inventoryAsset", "Acct ID inventoryAsset");
        convertKeyTo2_2("Acct cogsAccount", "Acct ID cogsAccount");
        convertKeyTo2_2("Acct Inventory Adjustment", "Acct ID Inventory Adjustment");
        convertKeyTo2_2("Acct Scrapped Inventory", "Acct ID Scrapped Inventory");

        logger.trace("Leavign convertSysPropertiesTo2_2()");
    }

    /**
     * Saves the imported kits with their custom fields, then their kit items.
     *
     * @param itemGroups
     * @return boolean
     * @throws IOException
     */
    private boolean saveItemGroups(Collection itemGroups) throws IOException {
        logger.trace("Entering saveItemGroups()");

        ProductRecord kit = null;

        // There is a case in which a kit item will reference a product
        // that was created during the kit import sequence, so we need to
        // have the kit items be processed at the end
        HashMap pendingKitItemRecords = new HashMap();
        // Row 5 of the counters tracks kits. Index 1 is increased by the whole batch up front, and
        // index 0 only when a kit and its custom fields are stored without an SQLException.
        importCounters[5][1] += itemGroups.size();

        Iterator iter = itemGroups.iterator();
        while (iter.hasNext()) {
            // The try covers one kit, so an SQLException skips only that kit. Its pending kit
            // items are then never saved.
            try {
                // Get the next object from the iterator
                OneToManyWrapper objectWrapper = (OneToManyWrapper)iter.next();

                // Get the parent object, the kit
                kit = (ProductRecord)objectWrapper.getObject();

                // The array list of kit items
                ArrayList kitItems = null;

                // The array list of custom fields
                ArrayList customFields = null;

                // Get all the children of the parent
                Iterator associations = objectWrapper.getAssociations().iterator();
                while (associations.hasNext()) {

                    // Get the child object
                    Object association = associations.next();

                    // Is the association another array list?
                    if (association instanceof ArrayList) {
                        ArrayList array = (ArrayList)association;
                        // Empty lists are ignored, and a list's kind is decided by its first
                        // element alone. If two lists of one kind are present, the last one wins.
                        if (array.size() > 0) {
                           // Store the array list until all of the parts have been imported
                            if (array.get(0) instanceof KitItemRecord) {
                                kitItems = (ArrayList)association;
                            }
                            // This must be a list of custom field objects
                            else if (array.get(0) instanceof CustomField) {
                                customFields = (ArrayList)association;
                            }
                        }
                    }
                }

                // Try to save the new kit to the database
                kit = productManager.connect(kit);
                save(kit);

                // Add this to our pending list for now
                if (kitItems != null) {
                    // Items are held by kit id until every kit is saved. The HashMap gives no
                    // fixed order for the second pass.
                    pendingKitItemRecords.put(kit.getID(), kitItems);
                }

                // Import the custom fields for this kit
                if (customFields != null) importCustomFields(customFields, PartRecord.RECORD_TYPE, kit.getID());

                // Increment the success counter
                importCounters[5][0]++;
            }
            catch (SQLException e) {
                if (kit != null) logger.warn("There was a problem trying to save the following part: " + kit.getNum());
            }
        }

        Iterator keys = pendingKitItemRecords.keySet().iterator();
        while (keys.hasNext()) {
            Integer kitID = (Integer)keys.next();
            ArrayList kitItems = (ArrayList)pendingKitItemRecords.get(kitID);

            Iterator kitItemIter = kitItems.iterator();
            while (kitItemIter.hasNext()) {
                KitItemRecord kitItemRecord = (KitItemRecord)kitItemIter.next();

                // The try covers one kit item, so an SQL error skips only that item.
                try {
                    // Actual Product
                    if (kitItemRecord.getProductID() > 0) {
                        ProductRecord kitProduct = productManager.findByNumber(kitItemRecord.getDescription());
                        // An item whose product, tax rate or discount is not found is dropped
                        // without a log entry.
                        if (kitProduct != null) {
                            kitItemRecord.setDescription(kitProduct.getNum() + " - " + kitProduct.getDescription());
                            kitItemRecord.setProductID(kitProduct.getID());
                            kitItemRecord.setKitProductID(kitID.intValue());
                            kitItemRecord = kitItemManager.connect(kitItemRecord);
                            save(kitItemRecord);
                        }
                    }
                    // Tax rate
                    else if (kitItemRecord.getTaxRateID() > 0) {
                        // Tax rate items carry the tax rate name in the description, and discounts
                        // carry the adjustment name.
                        TaxRateRecord taxRate = taxRateManager.findByName(kitItemRecord.getDescription());
                        if (taxRate != null) {
                            kitItemRecord.setDescription(taxRate.getName() + " - " + taxRate.getDescription());
                            kitItemRecord.setTaxRateID(taxRate.getID());
                            kitItemRecord.setKitProductID(kitID.intValue());
                            kitItemRecord.setSoItemTypeID(SOItemTypeConst.TAX.getId());
                            kitItemRecord = kitItemManager.connect(kitItemRecord);
                            save(kitItemRecord);
                        }
                    }
                    // Discount
                    else if (kitItemRecord.getDiscountID() > 0) {
                        ItemAdjustRecord discount = itemAdjustManager.findByName(kitItemRecord.getDescription());
                        if (discount != null) {
                            kitItemRecord.setDescription(discount.getName() + " - " + discount.getDescription());
                            kitItemRecord.setDiscountID(discount.getID());
                            kitItemRecord.setKitProductID(kitID.intValue());
                            // Type 20 is a percentage discount
                            if (discount.getTypeID() == 20) {
                                kitItemRecord.setSoItemTypeID(SOItemTypeConst.DISCOUNT_PERCENTAGE.getId());
                            }
                            else {
                                kitItemRecord.setSoItemTypeID(SOItemTypeConst.DISCOUNT_AMOUNT.getId());
                            }
                            kitItemRecord = kitItemManager.connect(kitItemRecord);
                            save(kitItemRecord);
                        }
                    }
                    else {
                        logger.warn("Unknown Kit Item Type... (" + kitItemRecord.getDescription() + ")");
                    }
                } catch (SQLException sqlex) {
                    sqlex.printStackTrace();
                }
            }
        }

        logger.trace("Leaving saveItemGroups()");
        // Always returns true. Failures for single kits or items are only logged.
        return true;
    }

    /**
     * Creates any missing custom field definitions and stores the values of
     * the given custom fields for one record.
     *
     * @param customFields
     * @param customFieldTableID
     * @param customFieldRecordID
     * @throws SQLException
     */
    private void importCustomFields(ArrayList<CustomField> customFields, int customFieldTableID, int customFieldRecordID) throws SQLException {
        logger.trace("Entering importCustomFields()");

        Iterator iter = customFields.iterator();
        while (iter.hasNext()) {
            CustomField cfield = (CustomField)iter.next();

            // Have we imported this custom field yet?
            CustomFieldRecord customFieldRecord = null;
            // The cache is keyed by name alone, so within one import each name resolves to the
            // first definition found or created for it, whatever table id is passed later.
            if (customFieldHistory.containsKey(cfield.getName())) customFieldRecord = customFieldHistory.get(cfield.getName());
            else {
                // An SQLException from this lookup or from saving a new definition is not caught
                // here and ends the whole call for the caller.
                customFieldRecord = customFieldManager.findByNameTableID(cfield.getName(), customFieldTableID);
                if (customFieldRecord == null) {
                    customFieldRecord = customFieldManager.getNewRecord();
                    customFieldRecord.setActiveFlag(true);
                    customFieldRecord.setCustomFieldTypeID(cfield.getTypeID());
                    customFieldRecord.setDescription("Imported From QuickBooks");
                    customFieldRecord.setName(cfield.getName());
                    customFieldRecord.setRequired(false);
                    // New definitions are appended after the existing fields of the table, e.g.
                    // three existing fields give sort order 4.
                    customFieldRecord.setSortOrder(customFieldManager.findByTableID(customFieldTableID).size() + 1);
                    customFieldRecord.setTableID(customFieldTableID);
                    save(customFieldRecord);
                }
                customFieldHistory.put(cfield.getName(), customFieldRecord);
            }

            // List and radio group values are not stored. For every other type, an existing value
            // record for this field and record is reused, so a repeated import updates a value
            // rather than adding a second one.
            switch (cfield.getType()) {
                case CFT_LIST :
                    break;
                case CFT_DATE :
                    try {
                        CustomTimestampRecord customTimestampRecord = customTimestampManager.findByCustomFieldIDAndRecordID(customFieldRecord.getID(), customFieldRecordID);
                        if (customTimestampRecord == null) {
                            customTimestampRecord = customTimestampManager.getNewRecord();
                            customTimestampRecord.setCustomFieldID(customFieldRecord.getID());
                            customTimestampRecord.setRecordID(customFieldRecordID);
                        }
                        Date customDate = new Date();
                        customTimestampRecord.setInfo(customDate);
                        save(customTimestampRecord);
                    } catch (SQLException sqlex) {
                        sqlex.printStackTrace();
                    }
                    break;
                case CFT_CHECKBOX :
                    try {
                        // Only "true" in any case or "1" counts as checked. A checked box is
                        // stored as an integer record for the field and record, while other values
                        // write nothing and leave any existing record as it is.
                        if (cfield.getInfo().equalsIgnoreCase("true") ||
                            cfield.getInfo().equals("1")) {
                            CustomIntegerRecord customIntegerRecord = customIntegerManager.findByCustomFieldIDAndRecordID(customFieldRecord.getID(), customFieldRecordID);
                            if (customIntegerRecord == null) {
                                customIntegerRecord = customIntegerManager.getNewRecord();
                                customIntegerRecord.setCustomFieldID(customFieldRecord.getID());
                                customIntegerRecord.setRecordID(customFieldRecordID);
                                save(customIntegerRecord);
                            }
                        }
                    } catch (SQLException sqlex) {
                        sqlex.printStackTrace();
                    }
                    break;
                case CFT_MONEY :
                    try {
                        CustomDecimalRecord customDecimalRecord = customDecimalManager.findByCustomFieldIDAndRecordID(customFieldRecord.getID(), customFieldRecordID);
                        if (customDecimalRecord == null) {
                            customDecimalRecord = customDecimalManager.getNewRecord();
                            customDecimalRecord.setCustomFieldID(customFieldRecord.getID());
                            customDecimalRecord.setRecordID(customFieldRecordID);
                        }
                        // A value that cannot be parsed logs an error and skips only this field.
                        // The remaining custom fields are still imported.
                        customDecimalRecord.setInfo(new Money(cfield.getInfo()).doubleValue());
                        save(customDecimalRecord);
                    } catch (SQLException sqlex) {
                        sqlex.printStackTrace();
                    }
                    catch (NumberFormatException nfex) {
                        logger.error("Unable to set Custom Field.");
                        nfex.printStackTrace();
                    }
                    break;
                case CFT_RADIO_GROUP :
                    break;
                case CFT_COUNT :
                    try {
                        CustomIntegerRecord customIntegerRecord = customIntegerManager.findByCustomFieldIDAndRecordID(customFieldRecord.getID(), customFieldRecordID);
                        if (customIntegerRecord == null) {
                            customIntegerRecord = customIntegerManager.getNewRecord();
                            customIntegerRecord.setCustomFieldID(customFieldRecord.getID());
                            customIntegerRecord.setRecordID(customFieldRecordID);
                        }
                        // Must be a whole number, e.g. "12" is stored as 12, while "12.5" throws
                        // and is skipped.
                        customIntegerRecord.setInfo(Integer.parseInt(cfield.getInfo()));
                        save(customIntegerRecord);
                    } catch (SQLException sqlex) {
                        sqlex.printStackTrace();
                    }
                    catch (NumberFormatException nfex) {
                        logger.error("Unable to set Custom Field.");
                        nfex.printStackTrace();
                    }
                    break;
                case CFT_QUANTITY :
                    try {
                        CustomDecimalRecord customDecimalRecord = customDecimalManager.findByCustomFieldIDAndRecordID(customFieldRecord.getID(), customFieldRecordID);
                        if (customDecimalRecord == null) {
                            customDecimalRecord = customDecimalManager.getNewRecord();
                            customDecimalRecord.setCustomFieldID(customFieldRecord.getID());
                            customDecimalRecord.setRecordID(customFieldRecordID);
                        }
                        customDecimalRecord.setInfo(new Quantity(cfield.getInfo()).doubleValue());
                        save(customDecimalRecord);
                    } catch (SQLException sqlex) {
                        sqlex.printStackTrace();
                    }
                    catch (NumberFormatException nfex) {
                        logger.error("Unable to set Custom Field.");
                        nfex.printStackTrace();
                    }
                    break;
                // Any type not listed above is stored as its raw text.
                default :
                    try {
                        CustomVarCharRecord customVarCharRecord = customVarCharManager.findByCustomFieldIDAndRecordID(customFieldRecord.getID(), customFieldRecordID);
                        if (customVarCharRecord == null) {
                            customVarCharRecord = customVarCharManager.getNewRecord();
                            customVarCharRecord.setCustomFieldID(customFieldRecord.getID());
                            customVarCharRecord.setRecordID(customFieldRecordID);
                        }
                        customVarCharRecord.setInfo(cfield.getInfo());
                        save(customVarCharRecord);
                    } catch (SQLException sqlex) {
                        sqlex.printStackTrace();
                    }
                    break;
            }
        }

        logger.trace("Leaving importCustomFields()");
    }

	private boolean saveCustomers(ArrayList<OneToManyWrapper> customers) {
		logger.trace("Entering saveCustomers()");

		CustomerRecord customer;
		AddressRecord mainAddress = null;

		// Column 1 counts records attempted and column 0 counts records that finished without an
		// exception. For example, 5 customers with one failing adds 5 to column 1 and 4 to column
		// 0.
		importCounters[CUSTOMERS_INDEX][1] = importCounters[CUSTOMERS_INDEX][1]
				+ customers.size();

		Iterator<OneToManyWrapper> iterator = customers.iterator();
		while (iterator.hasNext()) {
			OneToManyWrapper qbCustomer = iterator.next();
			customer = (CustomerRecord) qbCustomer.getObject();
			mainAddress = null;

			// the note holds the parent accounting ID
			String parentAccountingID = customer.getNote();
			// The note carries the parent accounting ID only. It is cleared before any save so the
			// ID is not stored as the customer's note.
			customer.setNote("");

			try {
				// Customers are matched by accounting ID. A miss creates a new account of type 10,
				// and the customer is linked to it.
				CustomerRecord orgCustomer = customerManager.findByAccountingID(customer.getAccountingID());

				if (orgCustomer == null) {

					AccountRecord accountRecord = accountManager.getNewRecord();
					accountRecord.setTypeID(10);
					// The account is saved first so its ID exists for the customer's account ID
					// and number.
					save(accountRecord);

					// set default shipping terms
					customer.setDefaultShipTermsID(ShippingTermsConst.PREPAID_BILLED.getId());

					customer.setAccountID(accountRecord.getID());
					customer = customerManager.connect(customer);
					// The customer number is the account ID as text, e.g. account 42 gives number
					// "42".
					customer.setNumber(Integer.toString(accountRecord.getID()));

				} else {
					// update customer Record fields
					orgCustomer.setName(customer.getName());

					orgCustomer.setAccountingHash(customer.getAccountingHash());
					orgCustomer.setDateCreated(customer.getDateCreated());
					orgCustomer.setDateLastModified(customer
							.getDateLastModified());
					orgCustomer.setDefaultPaymentTermsID(customer
							.getDefaultPaymentTermsID());
					orgCustomer.setTaxExempt(customer.getTaxExempt());

					// A non-exempt customer has any stored exemption number cleared.
					if (customer.getTaxExempt())
						orgCustomer.setTaxExemptNumber(customer
								.getTaxExemptNumber());
					else
						orgCustomer.setTaxExemptNumber("");

					orgCustomer.setTaxRateID(customer.getTaxRateID());

					// A null incoming credit limit keeps the stored one.
					if (customer.getCreditLimit() != null)
						orgCustomer.setCreditLimit(customer.getCreditLimit());
					// From here on, customer is the stored record, so later saves update it rather
					// than insert.
					customer = orgCustomer;
				}

				// set parent (if it exists)
				if (parentAccountingID != null && !parentAccountingID.isEmpty()) {
					CustomerRecord parentRecord = customerManager.findByAccountingID(parentAccountingID);

					// The parent must already be saved, so a job must come after its parent in the
					// list. An unmatched parent only logs a warning, leaving the parent ID and job
					// depth as they were.
					if (parentRecord != null && parentRecord.getID() > 0) {
						customer.setParentID(parentRecord.getID());

						// set the job depth
						customer.setJobDepth(parentRecord.getJobDepth() + 1);

					} else
						logger.warn("Unable to assign job to parent customer. Job Name: " + customer.getName());
				} else
					customer.setJobDepth(1);

				save(customer); // save first so the customer ID is set for the records below

				for (Object object : qbCustomer.getAssociations()) {

					if (object instanceof SysUserRecord) {

						SysUserRecord salesRepRec = (SysUserRecord) object;

						// Sales reps are matched by initials, ignoring case. With no match, the
						// default salesman is left unchanged.
						SysUserRecord userRec = sysUserManager
								.findByStringCaseInsensitive("SysUser.initials",
										salesRepRec.getInitials());

						if (userRec != null) {

							customer.setDefaultSalesmanID(userRec.getID());
							save(customer);
						}
					} else if (object instanceof AddressRecord) {

						AddressRecord address = (AddressRecord) object;
						AddressRecord orgAddress = null;

						// if customer record exists find default address match for account ID then override
						if (orgCustomer != null) {

							// Only the street, city, state, country and zip are copied onto the
							// existing default address of the same type. Its name and default flag
							// are kept.
							orgAddress = addressManager.findDefaultByTypeAndAccountID(
												customer.getAccountID(), address.getTypeID());
							if (orgAddress != null) {


								orgAddress.setAccountID(customer.getAccountID());
								orgAddress.setAddress(address.getAddress());
								orgAddress.setCity(address.getCity());
								orgAddress.setStateID(address.getStateID());
								orgAddress.setCountryID(address.getCountryID());
								orgAddress.setZip(address.getZip());
								address = orgAddress;
							}
						}

						// This runs for a new customer or when no default of this type exists, and
						// adds the address as a new record under the customer's account.
						if (orgCustomer == null || orgAddress == null) {
										address = addressManager.connect(address);
										address.setAccountID(customer.getAccountID());
										address.setName(customer.getName());

						}

						// mainAddress is reset per customer at the top of the loop. Only contacts
						// that come after the default main-office address in the associations get
						// its address ID.
						if (address.getTypeID() == AddressTypeConst.MAIN_OFFICE.getId() && address.getDefaultFlag())
							mainAddress = address;

						save(address);

					} else if (object instanceof MemoRecord) {

						MemoRecord memoRecord = (MemoRecord) object;

						memoRecord = memoManager.connect(memoRecord);
						memoRecord.setTableID(CustomerRecord.RECORD_TYPE);
						memoRecord.setRecordID(customer.getID());
						save(memoRecord);

					} else if (object instanceof ContactRecord) {

						ContactRecord contactRecord = (ContactRecord) object;
						ContactRecord orgContactRecord = null;

						// if customer record exists find matching contact for account ID, type and name then override
						if (orgCustomer != null) {

							// A contact matches on account, type and name. Only its value is
							// overwritten.
							orgContactRecord = contactManager.findByAccountTypeName(customer.getAccountID(),
																								contactRecord.getTypeID(),
																								contactRecord.getContactName());
							if (orgContactRecord != null) {
								orgContactRecord.setDatus(contactRecord.getDatus());
								contactRecord = orgContactRecord;
							}
						}

						if (orgCustomer == null || orgContactRecord == null) {
							contactRecord = contactManager.connect(contactRecord);
							contactRecord.setAccountID(customer.getAccountID());
						}

						if (mainAddress != null)
							contactRecord.setAddressID(mainAddress.getID());

						save(contactRecord);

					} else if (object instanceof ArrayList) {

						ArrayList temp = (ArrayList) object;

						// Empty lists and lists not holding CustomField objects are ignored.
						if (temp.size() > 0
								&& temp.get(0) instanceof CustomField) {

							// Retrieve custom field
							ArrayList<CustomField> customFields = (ArrayList<CustomField>) object;

							if (customFields != null)
								importCustomFields(customFields,
										CustomerRecord.RECORD_TYPE,
										customer.getID());
						}
					}
				}

				// Counted only after the customer and all its associations saved.
				importCounters[CUSTOMERS_INDEX][0]++;
			} catch (Exception e) {
				logger.warn("Problem importing customer: " + e.getMessage());
				if (customer != null) {
					logger.warn("customer name = " + customer.getName());
				}
			}
		}
		logger.trace("Leaving saveCustomers");
		return true;
	}

	private boolean saveUsers(ArrayList<OneToManyWrapper> users) {
		logger.trace("Entering saveUsers()");
		SysUserRecord sysUserRecord = null;
		UserGroupRecord repGrp = null;
		UserGroupRelRecord repLink = null;
		MemoRecord memoRecord = null; // we'll make a memo record indicating
										// this User has been imported
										// automatically from quickbooks

		importCounters[0][1] = importCounters[0][1] + users.size();

		for (OneToManyWrapper oneToManyWrapper : users){
			sysUserRecord = (SysUserRecord) oneToManyWrapper.getObject();

			String defaultPassword = "fishbowl";
			byte[] newP = null;

			try {
				newP = Password.encode(defaultPassword);
			} catch (Exception e) {
				logger.fatal("Unable to set password:" + e.getMessage());
			}

			sysUserRecord.setUserPwd(new String(newP));

			try {
				sysUserRecord = sysUserManager.connect(sysUserRecord);

				// Read before save, so the report tree is created only for users that had no
				// stored record.
				boolean newUser = sysUserRecord.isNew();
				save(sysUserRecord);

				if (newUser) {

					UserModule userModule = getInstance(UserModule.class);
					userModule.createReportTreeForUser(sysUserRecord);

				}

				// create user to location group link
				int lgID = locationGroupModule.getDefaultLGIDFromUserID(getUserID());
				UserToLGRecord userToLGRecord = userToLGManager.getNewRecord();

				userToLGRecord.setUserID(sysUserRecord.getID());
				userToLGRecord.setLocationGroupID(lgID);
				userToLGRecord.setDefaultFlag(true);

				save(userToLGRecord);

				// make User a sales rep by assigning them membership to the
				// default "Sales Rep" User Group
				repGrp = userGroupManager
						.findByName("Sales Rep");
				// The group is created on first need. Later users in the same run find it by name.
				if (repGrp == null) {
					repGrp = userGroupManager.getNewRecord();
					repGrp.setName("Sales Rep");

					save(repGrp);
				}

				repLink = userGroupRelManager.getNewRecord();
				repLink.setGroupID(repGrp.getID());
				repLink.setUserID(sysUserRecord.getID());

				save(repLink);

				// now creating a memo record
				memoRecord = memoManager.getNewRecord();

				memoRecord.setDateCreated(Calendar.getInstance().getTime());
				memoRecord.setMemo("User imported as Sales Rep from QuickBooks");
				memoRecord.setUserName("QB Import");
				memoRecord.setTableID(SysUserRecord.RECORD_TYPE);
				memoRecord.setRecordID(sysUserRecord.getID());

				save(memoRecord);

				// Counted only after the user, its links and its memo all saved.
				importCounters[0][0]++;
			} catch (Exception e) {
				logger.warn("Problem importing user:");
				if (sysUserRecord != null) {
					logger.warn("user name = " + sysUserRecord.getUserName());
				}
			}
		}
		logger.trace("Leaving saveUsers");
		return true;
	}

	private boolean saveClasses(ArrayList<OneToManyWrapper> classes) {

		logger.trace("Entering saveClasses()");
		QBClassRecord qbClassRecord = null;

		// maps the full class name to its record for parent lookups
		HashMap<String, QBClassRecord> parentLookupMap = new HashMap<String, QBClassRecord>();
		QBClassModule classModule = getInstance(QBClassModule.class);

		importCounters[CLASSES_INDEX][1] += classes.size();

		for (OneToManyWrapper oneToManyWrapper : classes) {
			qbClassRecord = (QBClassRecord) oneToManyWrapper.getObject();
			try {
				qbClassRecord = qbClassManager.connect(qbClassRecord);
				String fullName = qbClassRecord.getName();
				// Each association is a parent name string. With several, the last one sets both
				// parentID and fullName.
				for (Object parent : oneToManyWrapper.getAssociations()) {
					String parentName = (String) parent;
					fullName = parentName + ":" + qbClassRecord.getName();
					int parentID = 0;
					// Parents saved earlier in this run come from the map. Any other parent is
					// resolved through the class module.
					if (parentLookupMap.containsKey(parentName)) {
						
						parentID = parentLookupMap.get(parentName).getID();
					} else {
						parentID = classModule.getQBClassID(parentName, false);
						
					}
					qbClassRecord.setParentID(parentID);
					
				}
				classModule.saveQBClass(qbClassRecord);
				// Stored under the full name so a later class whose parent is "A:B" finds this
				// record. For example, class B with parent A is keyed "A:B".
				parentLookupMap.put(fullName, qbClassRecord);

				importCounters[CLASSES_INDEX][0]++;
			} catch (Exception e) {
				logger.warn("Problem importing class:");
				if (qbClassRecord != null) {
					logger.warn("class name = " + qbClassRecord.getName());
				}
			}
		}

		logger.trace("Leaving saveClasses");
		return true;
	}

	private boolean saveVendors(ArrayList<OneToManyWrapper> vendors) {

		logger.trace("Entering saveVendors()");

		VendorRecord vendor;
		AddressRecord mainAddress = null;

		importCounters[VENDORS_INDEX][1] = importCounters[VENDORS_INDEX][1]
				+ vendors.size();

		Iterator<OneToManyWrapper> iterator = vendors.iterator();
		while (iterator.hasNext()) {
			OneToManyWrapper qbVendor = iterator.next();
			vendor = (VendorRecord) qbVendor.getObject();
			mainAddress = null;

			try {
				// Vendors are matched by name, not accounting ID. A matched vendor takes the
				// incoming accounting ID.
				VendorRecord orgVendor = vendorManager.findByName(vendor.getName());

				if (orgVendor == null) {

					AccountRecord accountRecord = accountManager.getNewRecord();
					accountRecord.setTypeID(10);
					save(accountRecord);

					// set the default carrier ID
					vendor.setDefaultCarrierID(1);

					// set default shipping terms
					vendor.setDefaultShipTermsID(ShippingTermsConst.PREPAID_BILLED.getId());

					vendor.setAccountID(accountRecord.getID());
					vendor = vendorManager.connect(vendor);

				} else {
					// update vendor Record fields
					orgVendor.setAccountingID(vendor.getAccountingID());
					orgVendor.setAccountingHash(vendor.getAccountingHash());
					orgVendor.setDateEntered(vendor.getDateEntered());
					orgVendor.setDateLastModified(vendor.getDateLastModified());
					orgVendor.setDefaultPaymentTermsID(vendor.getDefaultPaymentTermsID());

					vendor = orgVendor;
				}

				save(vendor);
				
				for (Object o : qbVendor.getAssociations()) {

					Object object = o;
					
					if (object instanceof AddressRecord) {

						AddressRecord address = (AddressRecord) object;
						AddressRecord orgAddress = null;

						// if vendor record exists find default address match for account ID then override
						if (orgVendor != null) {

							// The lookup always uses the main-office type, whatever the incoming
							// address type. Each incoming address overwrites that one default,
							// renamed "Main Office".
							orgAddress = addressManager.findDefaultByTypeAndAccountID(vendor.getAccountID(),
									AddressTypeConst.MAIN_OFFICE.getId());

							if (orgAddress != null) {

								orgAddress.setAccountID(vendor.getAccountID());
								orgAddress.setAddressName("Main Office");
								orgAddress.setAddress(address.getAddress());
								orgAddress.setCity(address.getCity());
								orgAddress.setStateID(address.getStateID());
								orgAddress.setCountryID(address.getCountryID());
								orgAddress.setZip(address.getZip());
								address = orgAddress;
							}
						}

						if (orgVendor == null || orgAddress == null) {
							address = addressManager
									.connect(address);
							address.setAccountID(vendor.getAccountID());
							address.setName(vendor.getName());
						}

						if (address.getTypeID() == AddressTypeConst.MAIN_OFFICE.getId() && address.getDefaultFlag())
							mainAddress = address;

						save(address);
					} else if (object instanceof MemoRecord) {

						MemoRecord memoRecord = (MemoRecord) object;

						memoRecord = memoManager.connect(memoRecord);
						memoRecord.setTableID(VendorRecord.RECORD_TYPE);
						memoRecord.setRecordID(vendor.getID());
						save(memoRecord);

					} else if (object instanceof ContactRecord) {

						ContactRecord contactRecord = (ContactRecord) object;
						ContactRecord orgContactRecord = null;

						// if vendor record exists find matching contact for account ID, type and name then override
						if (orgVendor != null) {

							orgContactRecord = contactManager.findByAccountTypeName(vendor.getAccountID(),
									contactRecord.getTypeID(), contactRecord.getContactName());

							if (orgContactRecord != null) {

								orgContactRecord.setDatus(contactRecord.getDatus());
								contactRecord = orgContactRecord;
							}
						}

						if (orgVendor == null || orgContactRecord == null) {

							contactRecord = contactManager.connect(contactRecord);
							contactRecord.setAccountID(vendor.getAccountID());
						}

						if (mainAddress != null)
							contactRecord.setAddressID(mainAddress.getID());

						save(contactRecord);

					}else if (object instanceof ArrayList) {

						ArrayList temp = (ArrayList) object;

						if (temp.size() > 0 && temp.get(0) instanceof CustomField) {

							// Retrieve custom field
							ArrayList<CustomField> customFields = (ArrayList<CustomField>) object;

							if (customFields != null)
								importCustomFields(customFields,
										VendorRecord.RECORD_TYPE,
										vendor.getID());
						}
					}
				}

				importCounters[VENDORS_INDEX][0]++;
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("Problem importing vendor:" + e.getMessage());
				if (vendor != null) {
					logger.warn("vendor name = " + vendor.getName());
				}
			}
		}
		logger.trace("Leaving saveVendors");
		return true;
	}

	private boolean isValidData() {
		logger.trace("Entering isValidData()");

		// The filename is checked only when an accounting system is set and its current file is
		// not reused. An empty filename is invalid.
		if (!accountingSysType.equals("None") && !useCurrentASFile) {
			if (accountingFilename.equals(""))
				return false;
			try {
				new File(accountingFilename);
			} catch (Exception e) {
				return false;
			}
		}

		logger.trace("Leaving isValidData");
		return true;
	}

	private boolean isAccountingHere() {

		logger.trace("In isAccountingHere()");

		// no remote location or port configured means accounting is local
		return (accountingLoc == null) || (accountingPort == null)
				|| accountingLoc.equals("") || accountingPort.equals("");

	}

	public void onClose() {

		logger.trace("Entering onClose()");
		// The driver may be absent when no accounting system was opened. It is closed before the
		// hooks are removed.
		if (accountingDriver != null) {
			accountingDriver.onClose();
		}
		unregisterHooks(getBroadcaster());
		logger.trace("Leaving onClose");
	}

	private boolean updateCustomer(int customerID) {

		logger.trace("Entering updateCustomer()");
		try {

			CustomerRecord customerRecord = customerManager.findByID(customerID);

			String name = customerRecord.getName();

			Address address = null;

			RepositoryAccounts repo = threadContext.getBean(RepositoryAccounts.class);

			// If no default address of these types exists, the update stops with a
			// missing-information error naming the customer.
			address = LogicAddress.getDefaultAddressesByType(
					repo.getAddressesByAccountID(customerRecord.getAccountID()),
					AddressTypeConst.BILLING,
					AddressTypeConst.MAIN_OFFICE);

			if (address == null)
				throw new ExceptionMainFree(CodeObjectConst.CUSTOMER, CodeErrorConst.MISSING_INFORMATION_LISTED,
						new Object[]{name, "a default Main Office Address"});

			int retValue = addModifyCustomerOrVendor(true, customerRecord, name, address, AddressTypeConst.BILLING);

			// A negative result means the driver rejected the change. The shipping address is then
			// not sent, and false is returned with no exception.
			if (retValue < 0) {
				logger.trace("Leaving updateCustomer");
				return false;
			}

			// now do shipping addresses also
			address = LogicAddress.getDefaultAddressesByType(
							repo.getAddressesByAccountID(customerRecord.getAccountID()),
									AddressTypeConst.SHIPPING, AddressTypeConst.SHIPPING);

			// The shipping address is optional. Without a default one, only the billing data is
			// sent.
			if (address != null) {

				retValue = addModifyCustomerOrVendor(true, customerRecord, name, address, AddressTypeConst.SHIPPING);

				if (retValue < 0) {
					logger.trace("Leaving updateCustomer");
					return false;
				}
			}

		} catch (SQLException e) {
			logger.error(e.getMessage());
			appendErrorMessage(e.getMessage());
			return false;
		}

		logger.trace("Leaving updateCustomer");
		return true;
	}

  /**
   * Returns 0 on success and -1 on any connection, driver or save failure. Error text is appended
   * to the shared error message.
   */
  private int addModifyCustomerOrVendor(boolean isCustomer, BaseRecord customerOrVendorRecord, String name, Address address, AddressTypeConst addressType) {
    logger.trace("Entering addModifyCustomerOrVendor()");
    int retValue = 0;
    IEntity entity = (IEntity) DTOProxyFactory.createValueObject(IEntity.class);
    entity.setName(name);
    // Blank and zero defaults mean a null address still gives the driver empty fields rather than
    // nulls.
    entity.setAddress(""); // in case no address gets set
    entity.setAddressType(addressType.getId());
    entity.setCity("");
    entity.setStateID(0);
    entity.setZip("");
    entity.setCountryID(0);

    if (address != null) {
      String street = address.getStreet();
      // The name is put in front of the street unless the street already contains it. Example:
      // name "North Depot" and street "5 Elm St" give "North Depot\n5 Elm St".
      if (street.indexOf(name) < 0)
        street = name + "\n" + street;
      entity.setAddress(street);
      entity.setCity(address.getCity());
      if (address.getState() != null)
        entity.setStateID(address.getState().getId());
      entity.setZip(address.getZip());
      if (address.getCountry() != null)
        entity.setCountryID(address.getCountry().getId());
    }

    // Not pretty, but the result must be returned on parameters
    StringBuilder accountingID = new StringBuilder();
    StringBuilder accountingHash = new StringBuilder();
    // If the connection fails, the method returns before anything is saved.
    if (!connect()) {
      appendErrorMessage(accountingDriver.getErrorMessage());
      logger.error(accountingDriver.getErrorMessage());
      return -1;
    }
    if (isCustomer) {
      CustomerRecord customerRecord = (CustomerRecord) customerOrVendorRecord;
      // For customers the driver builds the entity from the record and address, replacing the one
      // filled above.
      entity = accountingDriver.getEntity(customerRecord, address);
      if (!accountingExportDriver.insureCustomerExists(entity, true)) {
        retValue = -1;
      }
    }
    else {
      accountingID.append(((VendorRecord) customerOrVendorRecord).getAccountingID());
      accountingHash.append(((VendorRecord) customerOrVendorRecord).getAccountingHash());

      entity.setAccountingID(accountingID);
      entity.setAccountingNumber(accountingHash);
      if (address != null)
        getAuxInfo(entity, address.getId());
      if (!accountingExportDriver.insureVendorExists(entity)) {
        retValue = -1;
      }
    }
    // The connection is closed before the database save. The IDs are copied onto the record only
    // when the driver call reported success, but the record is saved either way.
    closeConnection();

    if (retValue == 0) {
      if (isCustomer) {
        ((CustomerRecord) customerOrVendorRecord).setAccountingID(accountingID.toString());
        ((CustomerRecord) customerOrVendorRecord).setAccountingHash(accountingHash.toString());
      }
      else {
        ((VendorRecord) customerOrVendorRecord).setAccountingID(accountingID.toString());
        ((VendorRecord) customerOrVendorRecord).setAccountingHash(accountingHash.toString());
      }
    }
    else {
      retValue = -1;
    }
    try {
      save(customerOrVendorRecord);
      commit();
    }
    catch (SQLException e) {
      rollback();
      appendErrorMessage(e.getMessage());
      retValue = -1;
    }
    catch (InvalidTypeException e) {
      rollback();
      appendErrorMessage(e.getMessage());
      retValue = -1;
    }
    logger.trace("Leaving addModifyCustomerOrVendor");
    return retValue;
  } // addModifyCustomerOrVendor


  /**
   * Fills the phone, fax, e-mail and web fields of the entity from the contacts of the given address.
   */
  public void getAuxInfo(IEntity entity, int addressID) {
    logger.trace("Entering getAuxInfo()");
    try {
      ArrayList<ContactRecord> contacts = contactManager.findAllByAddressID(addressID);
      // sort contacts so that default values are at the end of the collection
      Collections.sort(contacts, new Comparator<ContactRecord>() {
        @Override
        public int compare(ContactRecord o1, ContactRecord o2) {
          if (o1.getTypeID() == o2.getTypeID()) {
            if (o1.isDefaultFlag())
              return 1;
            else if (o2.isDefaultFlag())
              return -1;
          }
          return 0;
        }
      });
      for (Iterator<ContactRecord> iterator = contacts.iterator(); iterator.hasNext(); ) {
        ContactRecord contactRecord = iterator.next();
        AddressInformationTypeConst type = AddressInformationTypeConst.getConstant(contactRecord.getTypeID());
        String value = contactRecord.getDatus();
        switch (type) {
          case EMAIL:
            entity.setEmail(value);
            break;
          case FAX:
            entity.setFax(value);
            break;
          case HOME:
            entity.setHome(value);
            break;
          case MAIN:
            entity.setPhone(value);
            break;
          case MOBILE:
            entity.setMobile(value);
            break;
          case OTHER:
            entity.setAltPhone(value);
            break;
          case PAGER:
            entity.setPager(value);
            break;
          case WEB:
            entity.setWeb(value);
            break;
          case WORK:
            entity.setPhone(value);
            break;
        }
      }
    }
    catch (SQLException e) {
      logger.warn(e.getMessage());
    }
    logger.trace("Leaving getAuxInfo");
  }

  private boolean updateCVOnTheFly() {
    logger.trace("Entering updateCVOnTheFly()");
    boolean updateValue = false; // The default value for this property.
    String updateStr = System.getProperty(PROPERTY_UPDATE_CV_ON_FLY);
    // If the property is not defined, we default to FALSE.
    if (updateStr != null)
      updateValue = Boolean.valueOf(updateStr);
    logger.trace("Leaving updateCVOnTheFly");
    return updateValue;
  } // updateCVOnTheFly()

  private boolean updateVendor(int vendorID) {
    logger.trace("Entering updateVendor()");
    try {
      VendorRecord vendorRecord = vendorManager.findByID(vendorID);
      // A missing vendor is reported through the error message instead of an exception.
      if (vendorRecord == null) {
        appendErrorMessage("Vendor " + vendorID + " does not exist.");
        logger.trace("Leaving updateVendor");
        return false;
      }
      String name = vendorRecord.getName();
      RepositoryAccounts repo = threadContext.getBean(RepositoryAccounts.class);
      // The address may be null when the account has no main office address. In that case the
      // entity keeps its blank address fields.
      Address address = LogicAddress.getDefaultAddressesByType(
            repo.getAddressesByAccountID(vendorRecord.getAccountID()), AddressTypeConst.MAIN_OFFICE, AddressTypeConst.MAIN_OFFICE);
      int retValue = addModifyCustomerOrVendor(false, vendorRecord, name, address, AddressTypeConst.MAIN_OFFICE);
      if (retValue < 0) {
        logger.trace("Leaving updateVendor");
        return false;
      }
    }
    catch (SQLException e) {
      appendErrorMessage(e.getMessage());
      logger.error(e.getMessage());
      return false;
    }
    logger.trace("Leaving updateVendor");
    return true;
  }


  public int onVoidPOReceipt(ReceiptRecord receiptRecord, ArrayList<ReceiptItemRecord> voidItemList) {
    logger.trace("Entering onVoidPOReceipt()");
    int retValue = 0;
    // Order matters here. PostPOs in statuses 40 and 20 are only re-flagged to 1030 and 1010 and
    // their rows stay. Items in the single PostPOs with status 30 and 10 are deleted. No commit is
    // issued in this method, so all of it stays in the current transaction.
    try {

      // First, flag already billed PostPOs that hold voided items
      List<PostPORecord> postPORecords = postPOManager.findAllByPOID(
            receiptRecord.getOrderID(), 40);
      for (Iterator<PostPORecord> iterator = postPORecords.iterator(); iterator.hasNext(); ) {
        PostPORecord postPORecord = iterator.next();
        List<PostPOItemRecord> postPOItemRecords = postPOItemManager.findAllByPostPOID(postPORecord.getID());
        boolean hasBilledItems = hasPostPOItems(postPOItemRecords, voidItemList);
        if (hasBilledItems) {
          postPORecord.setStatusID(1030);
          save(postPORecord);
        }
      }

      // Second, flag already received PostPOs that hold voided items
      postPORecords = postPOManager.findAllByPOID(
            receiptRecord.getOrderID(), 20);
      for (Iterator<PostPORecord> iterator = postPORecords.iterator(); iterator.hasNext(); ) {
        PostPORecord postPORecord = iterator.next();
        List<PostPOItemRecord> postPOItemRecords = postPOItemManager.findAllByPostPOID(postPORecord.getID());
        boolean hasReceivedItems = hasPostPOItems(postPOItemRecords, voidItemList);
        if (hasReceivedItems) {
          postPORecord.setStatusID(1010);
          save(postPORecord);
        }
      }

      // Third, delete PostPOItems (and then PostPORecord) for not yet billed items
      PostPORecord postPORecord = postPOManager.findByPOID(
            receiptRecord.getOrderID(), 30);
      if (postPORecord != null) {
        List<PostPOItemRecord> postPOItemRecords = postPOItemManager.findAllByPostPOID(postPORecord.getID());
        deleteMatchingPostPOItems(postPOItemRecords, voidItemList);
        // The list fetched above still holds the rows just deleted, so it is re-queried. The
        // PostPO itself is removed only once no item rows remain.
        if (postPOItemManager.findAllByPostPOID(postPORecord.getID()).isEmpty())
          delete(postPORecord);
      }

      // Fourth, delete PostPOItems (and then PostPORecord) for not yet received items
      postPORecord = postPOManager.findByPOID(
            receiptRecord.getOrderID(), 10);
      if (postPORecord != null) {
        List<PostPOItemRecord> postPOItemRecords = postPOItemManager.findAllByPostPOID(postPORecord.getID());
        deleteMatchingPostPOItems(postPOItemRecords, voidItemList);
        if (postPOItemManager.findAllByPostPOID(postPORecord.getID()).isEmpty())
          delete(postPORecord);
      }
    }
    catch (Exception e) {
      appendErrorMessage(e.getMessage());
      e.printStackTrace();
      // Any exception in any step maps to 152, and 0 means every step finished. Changes saved
      // before the failure are not rolled back here.
      retValue = 152;
    }
    logger.trace("Leaving onVoidPOReceipt");
    return retValue;
  } // onVoidPOReceipt(ReceiptRecord receiptRecord, ArrayList<ReceiptItemRecord> voidItemList)

  /**
   * A PostPO item matches when its record ID equals a receipt item ID. The first match returns
   * true, and an empty list on either side gives false.
   */
  private boolean hasPostPOItems(List<PostPOItemRecord> postPOItems, ArrayList<ReceiptItemRecord> receiptItems) {
    logger.trace("Entering hasPostPOItems()");
    for (Iterator<PostPOItemRecord> postPOItemIterator = postPOItems.iterator(); postPOItemIterator.hasNext(); ) {
      PostPOItemRecord postPOItemRecord = postPOItemIterator.next();
      for (Iterator<ReceiptItemRecord> receiptItemIterator = receiptItems.iterator(); receiptItemIterator.hasNext(); ) {
        ReceiptItemRecord receiptItemRecord = receiptItemIterator.next();
        if (postPOItemRecord.getRecordID() == receiptItemRecord.getID()) {
          logger.trace("Leaving hasPostPOItems");
          return true;
        }
      }
    }
    logger.trace("Leaving hasPostPOItems");
    return false;
  } // hasPostPOItems(List<PostPOItemRecord> postPOItems, ArrayList<ReceiptItemRecord> receiptItems)

  private boolean hasPostXOItems(List<PostXOItemRecord> postXOItems, ArrayList<ReceiptItemRecord> receiptItems) {
    logger.trace("Entering hasPostXOItems()");
    for (Iterator<PostXOItemRecord> postXOItemIterator = postXOItems.iterator(); postXOItemIterator.hasNext(); ) {
      PostXOItemRecord postXOItemRecord = postXOItemIterator.next();
      for (Iterator<ReceiptItemRecord> receiptItemIterator = receiptItems.iterator(); receiptItemIterator.hasNext(); ) {
        ReceiptItemRecord receiptItemRecord = receiptItemIterator.next();
        if (postXOItemRecord.getRecordID() == receiptItemRecord.getID()) {
          logger.trace("Leaving hasPostXOItems");
          return true;
        }
      }
    }
    logger.trace("Leaving hasPostXOItems");
    return false;
  } // hasPostXOItems(List<PostXOItemRecord> postXOItems, ArrayList<ReceiptItemRecord> receiptItems)


  private void deleteMatchingPostPOItems(List<PostPOItemRecord> postPOItems, ArrayList<ReceiptItemRecord> receiptItems) throws SQLException {
    logger.trace("Entering deleteMatchingPostPOItems()");
    for (Iterator<PostPOItemRecord> postPOItemIterator = postPOItems.iterator(); postPOItemIterator.hasNext(); ) {
      PostPOItemRecord postPOItemRecord = postPOItemIterator.next();
      for (Iterator<ReceiptItemRecord> receiptItemIterator = receiptItems.iterator(); receiptItemIterator.hasNext(); ) {
        ReceiptItemRecord receiptItemRecord = receiptItemIterator.next();
        if (postPOItemRecord.getRecordID() == receiptItemRecord.getID()) {
          delete(postPOItemRecord);
          // The break stops a PostPO item from being deleted twice when the void list holds the
          // same receipt item ID more than once.
          break;
        }
      }
    }
    logger.trace("Leaving deleteMatchingPostPOItems");
  } // deleteMatchingPostPOItems(List<PostPOItemRecord> postPOItems, ArrayList<ReceiptItemRecord> receiptItems)

  private void deleteMatchingPostXOItems(List<PostXOItemRecord> postXOItems, ArrayList<ReceiptItemRecord> receiptItems) throws SQLException {

    logger.trace("Entering deleteMatchingPostXOItems()");
    for (Iterator<PostXOItemRecord> postXOItemIterator = postXOItems.iterator(); postXOItemIterator.hasNext(); ) {
      PostXOItemRecord postXOItemRecord = postXOItemIterator.next();
      for (Iterator<ReceiptItemRecord> receiptItemIterator = receiptItems.iterator(); receiptItemIterator.hasNext(); ) {
        ReceiptItemRecord receiptItemRecord = receiptItemIterator.next();
        if (postXOItemRecord.getRecordID() == receiptItemRecord.getID()) {
          delete(postXOItemRecord);
          break;
        }
      }
    }
    logger.trace("Leaving deleteMatchingPostXOItems");
  } // deleteMatchingPostXOItems(List<PostXOItemRecord> postXOItems, ArrayList<ReceiptItemRecord> receiptItems)


  public boolean exportPostXOItems() {
    logger.trace("Entering exportPostXOItems()");
    try {
      List<PostXORecord> postXORecords = postXOManager.findAllByStatusID(70);
      ASAccountRecord asAccountRecord;

      // One journal entry is created for each PostXO that is ready to be posted.
      for (Iterator<PostXORecord> stringIterator = postXORecords.iterator(); stringIterator.hasNext(); ) {
        PostXORecord postXORecord = stringIterator.next();
        List<JournalLine> journalLines = new ArrayList<JournalLine>();
        // Index 1 counts PostXOs attempted and index 0 counts those fully exported. The difference
        // between them is the number that failed.
        exportCounters[14][1]++;
        List<PostXOItemRecord> postXOItemRecords = postXOItemManager.findAllByPostXOID(postXORecord.getID());

        // Gather the journal lines for all items of this PostXO.
        for (Iterator<PostXOItemRecord> iterator = postXOItemRecords.iterator(); iterator.hasNext(); ) {
          PostXOItemRecord postXOItemRecord = iterator.next();
          ReceiptItemRecord receiptItemRecord = cachedLookup.getReceiptItem(postXOItemRecord.getRecordID());
          PartRecord partRecord = cachedLookup.getPart(receiptItemRecord.getPartID());
          Money amount;
          // A zero posted cost marks the first posting. That posting books the landed cost. Later
          // postings reverse what was already posted.
          if (postXOItemRecord.getPostedTotalCost().isZero()) {
            // First posting.
            amount = receiptItemRecord.getLandedTotalCost();
            // Under standard costing the first posting goes to the part's variance account rather
            // than to its default inventory account.
            if (CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD)
              asAccountRecord = getAccountRecord(partRecord.getVarianceAccountID(),
                    "Acct ID Cost Variance", "PostXO");
            else
              asAccountRecord = getDefaultAccount(partRecord, DA_INVENTORY, "PostXO");

          }
          else {
            // Both billed and received.
            amount = postXOItemRecord.getPostedTotalCost();
            amount = amount.negate();
            // Shipping parts book the reversal on their adjustment account. All other parts use
            // the default inventory account.
            if (partRecord.getTypeID() == PartTypeConst.SHIPPING.getId())
              asAccountRecord = getAccountRecord(partRecord.getAdjustmentAccountID(), "Acct ID ShippingAccrual",
                    "Non-inventory Item");
            else
              asAccountRecord = getDefaultAccount(partRecord, DA_INVENTORY, "PostXO");

            // Example: a posted cost of 25.00 gives -25.00 on the account chosen above, and this
            // line adds +25.00 on the default inventory account. When landed and billed cost
            // agree, the two lines for the item net to zero.
            if (receiptItemRecord.getLandedTotalCost().equals(receiptItemRecord.getBilledTotalCost())) {
              // Add a matching line for the posted cost on the default inventory account.
              ASAccountRecord otherAccount = getDefaultAccount(partRecord, DA_INVENTORY, "PostXO");
              journalLines.add(createJournalLine(postXORecord.getPostDate(),
                    postXOItemRecord.getPostedTotalCost(), otherAccount));
            }
          }

          journalLines.add(createJournalLine(postXORecord.getPostDate(), amount,
                asAccountRecord));
        }

        // The whole PostXO goes out as one journal entry. If the driver rejects it, this method
        // returns before the status change and before the commit below.
        if (!accountingExportDriver.createJournalEntry(journalLines)) {
          appendErrorMessage(accountingDriver.getErrorMessage());
          logger.error(accountingDriver.getErrorMessage());
          return false;
        }
        // The first journal line's transaction ID, edit sequence and reference number identify the
        // whole entry, so the PostXO header takes them from that line once.
        boolean firsttime = true;
        Date date = new Date();

        // This next block of code updates all the postXOItems based on the journalLines list order matching up.
        // We only update the postXORecord the first time through this loop.
        int i = 0;
        for (Iterator<PostXOItemRecord> iterator = postXOItemRecords.iterator(); iterator.hasNext(); ) {
          PostXOItemRecord postXOItemRecord = iterator.next();
          JournalLine journalLine = journalLines.get(i++);

          if (firsttime) {
            firsttime = false;
            postXORecord.setStatusID(80);
            postXORecord.setDatePosted(date);
            postXORecord.setExtTxnID(journalLine.getTxnID());
            postXORecord.setExtTxnHash(journalLine.getEditSequence());
            postXORecord.setExtRefNumber(journalLine.getRefNumber());
            save(postXORecord);
          }
          postXOItemRecord.setExtTxnLineID(journalLine.getTxnLineID());
          save(postXOItemRecord);

        }
        exportCounters[14][0]++;
      }
      // Commit that these PostXO records were processed.
      commit();
    }
    catch (SQLException e) {
      e.printStackTrace();
      logger.error(e.getMessage());
      appendErrorMessage(e.getMessage());
      return false;
    }
    catch (InvalidTypeException e) {
      e.printStackTrace();
      logger.error(e.getMessage());
      appendErrorMessage(e.getMessage());
      return false;
    }
    logger.trace("Leaving exportPostXOItems");
    return true;
  } // exportPostXOItems()


  /**
   * Posted PostXOs (status 80) holding a voided item are re-flagged to 1070 and kept. In the
   * pending PostXO (status 70), matching item rows are deleted, and the PostXO goes too once it is
   * empty. Any exception yields 52, otherwise 0.
   */
  public int onVoidXOReceipt(ReceiptRecord receiptRecord, ArrayList<ReceiptItemRecord> voidItemList) {
    logger.trace("Entering onVoidXOReceipt()");
    int retValue = 0;
    try {
      ArrayList<PostXORecord> postXORecords;

      postXORecords = postXOManager.findAllByXOID(receiptRecord.getOrderID(),
            80);

      for (Iterator<PostXORecord> postXOIterator = postXORecords.iterator(); postXOIterator.hasNext(); ) {
        PostXORecord postedXORecord = postXOIterator.next();
        List<PostXOItemRecord> postXOItemRecords = postXOItemManager.findAllByPostXOID(postedXORecord.getID());
        boolean hasJournalEntryItems = hasPostXOItems(postXOItemRecords, voidItemList);
        if (hasJournalEntryItems) {
          postedXORecord.setStatusID(1070);
          save(postedXORecord);
        }
      }

      PostXORecord postXORecord;
      postXORecord = postXOManager.findByXOID(
            receiptRecord.getOrderID(), 70);

      if (postXORecord != null) {
        List<PostXOItemRecord> postXOItemRecords = postXOItemManager.findAllByPostXOID(postXORecord.getID());
        deleteMatchingPostXOItems(postXOItemRecords, voidItemList);
        // Re-queried because the earlier list still contains the deleted rows.
        if (postXOItemManager.findAllByPostXOID(postXORecord.getID()).isEmpty())
          delete(postXORecord);
      }
    }
    catch (Exception e) {
      appendErrorMessage(e.getMessage());
      e.printStackTrace();
      retValue = 52;
    }
    logger.trace("Leaving onVoidXOReceipt");
    return retValue;
  } // onVoidXOReceipt(ReceiptRecord receiptRecord, ArrayList<ReceiptItemRecord> voidItemList)

  public boolean exportPayments() {
    logger.trace("Entering exportPayments()");
    Collection<PostRecord> postItems = postManager.findAllForExport(
          20, 40, 10);
    // With nothing to export, no connection is opened and the call counts as success.
    if (postItems.size() == 0) {
      logger.trace("Leaving exportPayments");
      return true;
    }
    ArrayList<IPayment> payments = new ArrayList<IPayment>();
    try {
      // This loop creates the Payment objects that we want to export to the accounting system.
      for (Iterator<PostRecord> stringIterator = postItems.iterator(); stringIterator.hasNext(); ) {
        PostRecord postRecord = stringIterator.next();
        POSTransactionRecord posTransactionRecord =
              posTransactionManager.findByID(postRecord.getRefID());

        // A post record whose POS transaction no longer exists is deleted and committed at once,
        // so it is never picked up again.
        if (posTransactionRecord == null) {
          delete(postRecord);
          commit();
          continue;
        }
        SORecord soRecord = soManager.findByID(postRecord.getOrderID());
        SO so = SO.loadSO(postRecord.getOrderID(), null, getDBManager(), this);
        so.setEveModule(this);
        Money orderTotal = so.getTotalPrice();

        Payment payment = createPaymentFromPOS(posTransactionRecord, soRecord, orderTotal, postRecord);
        payments.add(payment);
      }
    }
    catch (InvalidTypeException e) {
      rollback();
      logger.fatal(e.getMessage());
      appendErrorMessage(e.getMessage());
      return false;
    }
    catch (SQLException e) {
      rollback();
      logger.fatal(e.getMessage());
      appendErrorMessage(e.getMessage());
      return false;
    }

    // This block actually exports (through the accounting driver) the payments.
    exportCounters[7][1] = payments.size();

    if (!connect()) {
      logger.trace("Leaving exportPayments");
      return false;
    }
    //Send the payments to the accounting driver.
    boolean retValue = true;
    try {
      if (!accountingExportDriver.createPayments(payments)) {
        appendErrorMessage(accountingDriver.getErrorMessage());
        retValue = false;
      }
    }
    finally {
      closeConnection();
    }

    // this block update the database to show any payments that were successfully exported.
    Date date = new Date();

    try {
      for (Iterator<IPayment> iterator = payments.iterator(); iterator.hasNext(); ) {
        Payment payment = (Payment) iterator.next();
        if (payment.isPosted()) {
          PostRecord postRecord = payment.getPostRecord();
          postRecord.setStatusID(20);
          postRecord.setDatePosted(date);
          save(postRecord);
          exportCounters[7][0]++;
        }
        // The commit runs once per payment, so updates already committed stay if a later save
        // fails and rolls back.
        commit();
      }
    }
    catch (SQLException e) {
      rollback();
      String errorMessage = "Was not able to update the status of the PostRecords.";
      logger.fatal(errorMessage);
      appendErrorMessage(errorMessage);
      return false;
    }
    catch (InvalidTypeException e) {
      rollback();
      String errorMessage = "Was not able to update the status of the PostRecords.";
      logger.fatal(errorMessage);
      appendErrorMessage(errorMessage);
      return false;
    }
    logger.trace("Leaving exportPayments");

    return retValue;
  } // exportPayments()

	/**
	 * Returns null when the part type has no mapping or the lookup throws SQLException, so callers
	 * must handle a null account.
	 */
	public ASAccountRecord getDefaultAccount(PartRecord partRecord,
			boolean accountType, String referencingObject) {
		logger.trace("Entering getDefaultAccount()");
		ASAccountRecord asAccountRecord = null;

		try {
			// With no part there is no part account ID, so -1 is passed together with a fixed
			// property key: Miscellaneous Expense on the inventory side, retail sales otherwise.
			if (partRecord == null) {
				if (accountType == DA_INVENTORY) {
					asAccountRecord = getAccountRecord(-1,
							"Acct ID Miscellaneous Expense", referencingObject);
				} else {
					asAccountRecord = getAccountRecord(-1, "Acct ID salesRetail", referencingObject);
				}
				logger.trace("Leaving getDefaultAccount");
				return asAccountRecord;
			}

			int partDefAccountID;
			String defaultAccountID;
			if (accountType == DA_COGS) {
				partDefAccountID = partRecord.getCogsAccountID();
				defaultAccountID = "Acct ID cogsAccount";
			} else {
				partDefAccountID = partRecord.getInventoryAccountID();
				// The property key depends on the part type. A new part type must get a case here,
				// or it falls to the default branch and the method returns null.
				switch (PartTypeConst.getConstant(Integer.valueOf(partRecord
						.getTypeID()))) {
				case CAPITAL:
					defaultAccountID = "Acct ID Capital Equipment";
					break;
				case INTERNAL_USE:
					defaultAccountID = "Acct ID Internal Use";
					break;
				case INVENTORY:
					defaultAccountID = "Acct ID inventoryAsset";
					break;
				case LABOR:
					defaultAccountID = "Acct ID Labor";
					break;
				case NON_INVENTORY:
					defaultAccountID = "Acct ID Non-Inventory";
					break;
				case OVERHEAD:
					defaultAccountID = "Acct ID Overhead";
					break;
				case SERVICE:
					defaultAccountID = "Acct ID Service";
					break;
				case MISC:
				    defaultAccountID = "Acct ID Miscellaneous Expense";
				    break;
				case SHIPPING:
					defaultAccountID = "Acct ID ShippingExpense";
					break;
				default:
					logger.fatal("Asking for a partType which is not handled: "
							+ partRecord.getTypeID());
					return null;
				}
			}

			asAccountRecord = getAccountRecord(partDefAccountID,
					defaultAccountID, referencingObject);
		} catch (SQLException e) {
			logger.trace("Leaving getDefaultAccount");
			return null;
		}
		logger.trace("Leaving getDefaultAccount");
		return asAccountRecord;
	}

	private Order poToOrder(PORecord poRecord) throws SQLException {
		logger.trace("Entering poToOrder()");
		Order order = new Order();
		AddressRecord addressRecord;
		// The value 10 must match the one passed to findByOrderIDLocGroup below, or the receipt
		// for this order is not found. soToOrder uses 20 in both places.
		order.setId(poRecord.getID(), 10);

		ReceiptRecord receiptRecord = receiptManager.findByOrderIDLocGroup(
				poRecord.getID(), 10,
				poRecord.getLocationGroupID());
		// The receipt's reference number is used only when a receipt exists and its reference is
		// non-blank after trimming. Unlike soToOrder, a PO without one keeps no reference number.
		if (receiptRecord != null && receiptRecord.getID() > 0
				&& receiptRecord.getRefNo() != null
				&& receiptRecord.getRefNo().trim().length() > 0)
			order.setRefNumber(receiptRecord.getRefNo());
		String desc = "FB: PO# - " + poRecord.getNum() + ".  "
				+ poRecord.getNote();
		order.setMemo(desc);

		// The order's bill-to address is built from the PO's remit-to fields.
		addressRecord = new AddressRecord();
		addressRecord.setName(poRecord.getRemitToName());
		addressRecord.setAddress(poRecord.getRemitAddress());
		addressRecord.setCity(poRecord.getRemitCity());
		addressRecord.setStateID(poRecord.getRemitStateID());
		addressRecord.setZip(poRecord.getRemitZip());
		addressRecord.setCountryID(poRecord.getRemitCountryID());
		order.setBillToAddressRecord(addressRecord);

		addressRecord = new AddressRecord();
		addressRecord.setName(poRecord.getShipToName());
		addressRecord.setAddress(poRecord.getShipToAddress());
		addressRecord.setCity(poRecord.getShipToCity());
		addressRecord.setStateID(poRecord.getShipToStateID());
		addressRecord.setZip(poRecord.getShipToZip());
		addressRecord.setCountryID(poRecord.getShipToCountryID());
		order.setShipToAddressRecord(addressRecord);

		VendorRecord vendorRecord = cachedLookup.getVendor(poRecord
				.getVendorID());
		order.setVendorAddressRecord(addressManager.getDefaultForAccountID(vendorRecord.getAccountID()));
		order.setVendorRecord(vendorRecord);

		int paymentTermsID = poRecord.getPaymentTermsID();
		String paymentTermsStr = lookup.getPaymentTerms(paymentTermsID);
		order.setPaymentTerms(paymentTermsStr,
				lookup.getPaymentTermsRecord(paymentTermsID));

		int arID = cachedLookup.getIntSysProperties("Acct ID accountsReceivable");
		order.setAccountsReceivable(asAccountManager.findByID(arID));

		int apID = cachedLookup.getIntSysProperties("Acct ID accountsPayable");
		order.setAccountsPayable(asAccountManager.findByID(apID));

		// Copies the module-wide setting onto each order as it is built.
		order.setTrackingSalesTax(trackingSalesTax);
		order.setQbClass(lookup.getFullQBClassName(poRecord.getQbClassID()));

		logger.trace("Leaving poToOrder");
		return order;
	}

	private Order soToOrder(SORecord soRecord) throws SQLException {
		logger.trace("Entering soToOrder()");
		Order order = new Order();
		order.setId(soRecord.getID(), 20);

		ReceiptRecord receiptRecord = receiptManager.findByOrderIDLocGroup(
				soRecord.getID(), 20,
				soRecord.getLocationGroupID());
		// Falls back to the SO number when there is no receipt or its reference is blank.
		if (receiptRecord != null && receiptRecord.getID() > 0
				&& receiptRecord.getRefNo() != null
				&& receiptRecord.getRefNo().trim().length() > 0)
			order.setRefNumber(receiptRecord.getRefNo());
		else
			order.setRefNumber(soRecord.getNum());
		String desc = "FB: SO# - " + soRecord.getNum() + ".  "
				+ soRecord.getNote();
		order.setMemo(desc);

		AddressRecord addressRecord;
		addressRecord = new AddressRecord();
		addressRecord.setName(soRecord.getBillToName());
		addressRecord.setAddress(soRecord.getBillToAddress());
		addressRecord.setCity(soRecord.getBillToCity());
		addressRecord.setStateID(soRecord.getBillToStateID());
		addressRecord.setZip(soRecord.getBillToZip());
		addressRecord.setCountryID(soRecord.getBillToCountryID());
		order.setBillToAddressRecord(addressRecord);

		addressRecord = new AddressRecord();
		addressRecord.setName(soRecord.getShipToName());
		addressRecord.setAddress(soRecord.getShipToAddress());
		addressRecord.setCity(soRecord.getShipToCity());
		addressRecord.setStateID(soRecord.getShipToStateID());
		addressRecord.setZip(soRecord.getShipToZip());
		addressRecord.setCountryID(soRecord.getShipToCountryID());
		order.setShipToAddressRecord(addressRecord);

		order.setCarrier(lookup.getCarrier(soRecord.getCarrierID()));
		order.setFOBPoint(FOBPointConst.getConstant(soRecord.getFOBPointID()));

		int paymentTermsID = soRecord.getPaymentTermsID();
		String paymentTermsStr = lookup.getPaymentTerms(paymentTermsID);
		order.setPaymentTerms(paymentTermsStr,
				lookup.getPaymentTermsRecord(paymentTermsID));

		order.setCustomerPONumber(soRecord.getCustomerPO());

		ASAccountRecord asAccountRecord = cachedLookup.getASAccount(cachedLookup
				.getIntSysProperties("Acct ID accountsReceivable"));
		order.setAccountsReceivable(asAccountRecord);

		int apID = cachedLookup.getIntSysProperties("Acct ID accountsPayable");
		order.setAccountsPayable(asAccountManager.findByID(apID));

		order.setTrackingSalesTax(trackingSalesTax);
		order.setSalesTaxRate(soRecord.getTaxRate());
		// Set sales tax data codes.
		TaxRateRecord taxRateRecord = taxRateManager.findByID(soRecord
				.getTaxRateID());
		if (taxRateRecord != null) {
			order.setSalesTaxRef(taxRateRecord.getName());
			int vendorID = taxRateRecord.getVendorID();
			VendorRecord vendorRecord = vendorManager.findByID(vendorID);
			order.setSalesTaxAgency(vendorRecord.getName());
		}

		order.setQbClass(lookup.getFullQBClassName(soRecord.getQbClassID()));

		CustomerRecord customerRecord = customerManager.findByID(soRecord
				.getCustomerID());
		// Tax-exempt customers get the non-taxable code. All others get the taxable code.
		if (customerRecord.isTaxExempt())
			order.setCustomerSalesTaxRef(nonTaxableSalesTaxCodeRef);
		else
			order.setCustomerSalesTaxRef(taxableSalesTaxCodeRef);
		order.setCustomerAddressRecord(addressManager
				.getDefaultForAccountID(customerRecord.getAccountID()));
		order.setCustomerRecord(customerRecord);

		// Handle salesman. Set the Salesman and initials of sales rep if
		// present.
		if (soRecord.getSalesman() != null && !soRecord.getSalesman().equals("")) {
			order.setSalesRep(soRecord.getSalesman());
			SysUserRecord sysUserRecord = cachedLookup.getSysUser(soRecord
					.getSalesman());
			if (sysUserRecord != null) {
				order.setSalesRepSysUser(sysUserRecord);
			}
		}
		if (soRecord.getSalesmanInitials() != null
				&& !soRecord.getSalesmanInitials().equals("")) {
			order.setSalesRepInitials(soRecord.getSalesmanInitials());
		}

		logger.trace("Leaving soToOrder");
		return order;
	}

	public void setImportableAccounts(int num) {
		// Writes the shared static table. It must already be allocated with at least two rows, and
		// row 1 must have at least two entries. Otherwise this throws.
		importCounters[1][1] = num;
	}

	/**
	 * Finds the first SysPropertiesRecord with a SYSValue that is equivalent to
	 * {@code id}.
	 * <p>
	 * Because there can be multiple records in which the SYSValue is the same,
	 * the possible SYSKey names are tried in the order given by
	 * {@link #getAccountPropertyKeys()}.
	 *
	 * @param id
	 *            The String value you want to establish a match on
	 * @return The first matching SysPropertiesRecord where the SYSValue =
	 *         {@code id}, or null if none matches
	 * @throws SQLException
	 */
	public SysPropertiesRecord findDefaultAccountSettingWithID(String id)
			throws SQLException {
		SysPropertiesRecord record = null;
		String[] columns = { "SYSKey", "SYSValue" };
		String[] values = { "", id };
		/**
		 * Determine which of the default accounts returned the result.
		 */
		ArrayList<String> accountPropertyKeys = getAccountPropertyKeys();
		// The first key in list order that has a record with this value wins. This matters when
		// several default-account properties point at the same account ID.
		for (String keyName : accountPropertyKeys) {
			// The same values array is reused, so only the key changes between lookups.
			values[0] = keyName;
			record = sysPropertiesManager.findRecord(
					columns, values);
			if (record != null) {
				return record;
			}
		}
		return record;
	}

	/**
	 * The order of this list sets the lookup priority in findDefaultAccountSettingWithID. A new
	 * list is built on every call, so callers may change it freely.
	 */
	public ArrayList<String> getAccountPropertyKeys() {
		ArrayList<String> list = new ArrayList<>();
		list.add("Acct ID Capital Equipment");
		list.add("Acct ID cogsAccount");
		list.add("Acct ID Cost Variance");
		list.add("Acct ID Discount Expense");
		list.add("Acct ID Discount Income");
		list.add("Acct ID Internal Use");
		list.add("Acct ID Inventory Adjustment");
		list.add("Acct ID inventoryAsset");
		list.add("Acct ID Labor");
		list.add("Acct ID Miscellaneous Expense");
		list.add("Acct ID Non-Inventory");
		list.add("Acct ID Overhead");
		list.add("Acct ID accountsPayable");
		list.add("Acct ID accountsReceivable");
		list.add("Acct ID salesRetail");
		list.add("Acct ID Scrapped Inventory");
		list.add("Acct ID Undeposited Funds");
		list.add("Acct ID ShippingIncome");
		list.add("Acct ID ShippingExpense");
		list.add("Acct ID ShippingAccrual");
		list.add("Acct ID Service");
		return list;
	}

	/**
	 * Get a list of invoices, sales receipts, and refunds. For Convenience sake, when asking for one, actually 
	 * get all Invoices, Sales Receipts, and Refunds.
	 * Pull posted sales orders from EVENT.
	 * 
	 * MUST pass in lists that are already created. 
	 * 
	 * @param invoices list of invoices - will be populated.
	 * @param salesReceipts list of sales receipts - will be populated
	 * @param refunds list of refunds - will be populated
	 * @return true if successfully done.
	 */
    public boolean getInvoicesSalesReceiptsOrRefunds( ArrayList<IOrder> invoices,
			ArrayList<IOrder> salesReceipts, ArrayList<IOrder> refunds ) {
    	logger.trace("Entering getInvoicesSalesReceiptsOrRefunds()");
    	boolean retValue = true;
    	
        // Export Order Items Notes?
        boolean addSONotes = false;
        // Boolean.valueOf yields false for a missing property, so notes are exported only when
        // this JVM property is "true".
        String str = System.getProperty( PROPERTY_EXPORT_ORDER_ITEM_NOTE );
        addSONotes = Boolean.valueOf( str );
        // Export Tracking?
        boolean exportTrackingToQB = this.sysPropertiesManager.getBooleanSysProperty(
                "exportTracking", true );
        SOModule soModule = getInstance( SOModule.class );
        UOMModule uomModule = getInstance( UOMModule.class );
        // Get an Object Manager
        ObjectManager objectManager;
        try {
            // If the object manager cannot be created, the method returns false before any list is
            // touched.
            objectManager = SapiFactory.createSapiCreator( this ).createObjectManager();
        } catch ( SapiException e ) {
            e.printStackTrace();
            logger.error( e.getMessage() );
            return false;
        }

        AssocPriceTypeManager assocPriceTypeManager = AssocPriceTypeManager.getInstance( this.getDBManager() );
        
        // PSO
        List<PostSORecord> postSORecords;
        try {
        	// Get all posted sales orders with status 50.
        	postSORecords = this.postSOManager.findAllByStatusID( 50 );
        	// With no posted sales orders in status 50, the method returns true and leaves the
        	// three lists untouched.
        	if (postSORecords.size() == 0) {
        		logger.trace("Leaving getInvoicesSalesReceiptsOrRefunds");
        		return true;
        	}
        	
            // For PostSO Records
            for ( PostSORecord postSORecord : postSORecords ) {
                List<PostSOItemRecord> postSOItemRecords = this.postSOItemManager.findAllByPostSOID(postSORecord.getID());
                // Create a HashMap for the soItems if need to combine
                HashMap<Integer, OrderItem> soItemIDToOrderItemMap = new HashMap<Integer, OrderItem>();
                SORecord soRecord = cachedLookup.getSO(postSORecord.getSOID());
                Order order = soToOrder(soRecord);
                order.setBaseRecord( postSORecord );

                // Set Date - get from postSO
                Date date = postSORecord.getPostDate();
                // Both dates come from the posting, not from the sales order.
                order.setDate( date);
                order.setDatePosted( date );
                // Get all SOItem Records
                ArrayList<SOItemRecord> soItems = this.soItemManager.findAllBySOID(postSORecord.getSOID());
                // If the first item is a subtotal, a percentage discount or a percentage tax,
                // add its dependant specials first
                Iterator<SOItemRecord> tempIter = soItems.iterator();
                // When the order opens with a subtotal, a percentage discount or a percentage tax,
                // its dependant specials are added before any posted item.
                if ( tempIter.hasNext() ) {
                    SOItemRecord firstSOItem = tempIter.next();
                    int firstSOItemType = firstSOItem.getTypeID();
                    if ( firstSOItemType == SOItemTypeConst.SUBTOTAL.getId() || firstSOItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
                            (firstSOItemType == SOItemTypeConst.TAX.getId() && firstSOItem.getAdjustPercentage().greaterThan(0)) ) {
                        // Do We add any Discount/Taxes here
                        addAnyOtherSpecials( order, firstSOItem.getSOLineItem(), soItems );
                    }
                }
                // -1 means no subtotal is pending. Otherwise this holds the SO line number of a
                // subtotal whose taxes and discounts are still owed.
                int curDependantLineItem = -1;
                for ( PostSOItemRecord postSOItemRecord : postSOItemRecords ) {
                    OrderItem orderItem = new OrderItem();
                    StringBuilder tracking = new StringBuilder();
                    orderItem.setBaseRecord( postSOItemRecord );
                    // Posted items are matched against this SO's items. A lookup miss yields null.
                    SOItemRecord soItemRecord = findSOItemByID( postSOItemRecord.getSOItemID(), soItems );
                    assert soItemRecord != null : "Trying to get a soItemRecord that is not setup properly.";
                    Quantity qty = postSOItemRecord.getQty();
                    Money totalCost = postSOItemRecord.getPostedTotalCost();

                    orderItem.setQuantity( qty );
                    // For discounts and subtotals, check if need to take care or any dependant taxes, etc.
                    if ( curDependantLineItem != -1 && curDependantLineItem < soItemRecord.getSOLineItem() ) {
                        // Change in the dependent id
                        addAnyOtherSpecials( order, curDependantLineItem, soItems );
                        curDependantLineItem = -1;
                    }
                    ASAccountRecord asAccountRecord;
					if (soItemRecord.getTypeID() == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) {
                        // The order item type is set only for discounts, credits, taxes and drop
                        // ships. Other SO item types leave it as created.
                        orderItem.setOrderItemType( 2 );
                        try {
                            // Get the discount record using the product number
                            ItemAdjustRecord discount = this.itemAdjustManager
                                    .findByName(soItemRecord.getProductNum());
                            // Check for the proper row
                            if (discount == null) {
                                // This exception ends the whole export through the SapiException
                                // catch below, not just this item.
                                throw new SapiException(
                                        11,
                                        "SO #" + soRecord.getNum()
                                                + " has a discount ("
                                                + soItemRecord.getProductNum()
                                                + ") which does not exist.");
                            }
                            // Use the ASAccountRecord account IDs from 
                            // the discount
                            asAccountRecord = this.getAccountRecord(discount
                                    .getIncomeAsAccountID(),
                                    "Acct ID Discount Income", "");
                            orderItem.setIncomeASAccountRecord( asAccountRecord );
                            asAccountRecord = this.getAccountRecord(discount
                                    .getExpenseAsAccountID(),
                                    "Acct ID Discount Expense", "");
                            orderItem.setExpenseAccount( asAccountRecord );
                        } catch (SQLException e) {
                            e.printStackTrace();
                            logger.error(e.getMessage());
                        }
                    } else if ( soItemRecord.getTypeID() == SOItemTypeConst.CREDIT_RETURN.getId() || soItemRecord.getTypeID() == SOItemTypeConst.MISC_CREDIT.getId() ) {
                        // Set Order Item Type
                        orderItem.setOrderItemType( 4 );
                    } else if ( soItemRecord.getTypeID() == SOItemTypeConst.TAX.getId() ) {
                        orderItem.setOrderItemType( 5 );
                    } else if ( soItemRecord.getTypeID() == SOItemTypeConst.DROP_SHIP.getId() ) {
                        orderItem.setOrderItemType( 7 );
                    }

                    orderItem.setUOMName( uomModule.getUOMName( soItemRecord.getUOMID() ) );
                    orderItem.setUOMCode( uomModule.getUOMCode( soItemRecord.getUOMID() ) );
					// Set Part Type: Inventory, NonInventory, Miscellaneous Item (soItem with a zero cost)
                    // Product/separator/description
					StringBuilder desc;
					// A positive product ID marks a product-backed line. All other lines are
					// treated as miscellaneous items.
					if ( soItemRecord.getProductID() > 0 ) {
						ProductRecord productRecord = cachedLookup.getProduct( soItemRecord.getProductID() );
						PartRecord partRecord = cachedLookup.getPart( productRecord.getPartID() );
						// Both settings are JVM system properties that default to true. They are
						// re-read for every product line.
						boolean prefixNumber = Boolean.parseBoolean(System.getProperty(PROPERTY_DESC_NUMBER, "true"));
						boolean appendUOM = Boolean.parseBoolean(System.getProperty(PROPERTY_DESC_UOM, "true"));
						desc = new StringBuilder();
						if (prefixNumber) {
							desc.append(productRecord.getNum()).append(" - ");
						}
						desc.append(soItemRecord.getDescription());
						// The UOM suffix is added only when the SO item's UOM differs from the
						// product's own UOM.
						if (appendUOM && soItemRecord.getUOMID() != productRecord.getUOMID()) {
							desc.append(" (UOM = ").append(orderItem.getUOMName()).append( ")");
						}
						if ( partRecord.getTypeID() == PartTypeConst.SHIPPING.getId() ) {
	                        asAccountRecord = this.getAccountRecord(productRecord.getIncomeAccountID(), "Acct ID ShippingIncome", "Product");
							orderItem.setIncomeASAccountRecord( asAccountRecord );
						} else {
	                        asAccountRecord = this.getAccountRecord(productRecord.getIncomeAccountID(), "Acct ID salesRetail", "Product");
							orderItem.setIncomeASAccountRecord( asAccountRecord );
						}

						orderItem.setPartType(PartTypeConst.getConstant(Integer.valueOf(partRecord.getTypeID())));
						if ( orderItem.isInventory() ) {
							orderItem.setCostOfGoodsSold( totalCost );
	                        asAccountRecord = this.getAccountRecord(partRecord.getCogsAccountID(), "Acct ID cogsAccount", "Part");
							orderItem.setCogsAccount( asAccountRecord );
	                        asAccountRecord = this.getAccountRecord(partRecord.getInventoryAccountID(), "Acct ID inventoryAsset", "Part");
							orderItem.setInventoryAssetAccount( asAccountRecord );
							// Export Tracking?
							ArrayList<PartTracking> partTrackingList = objectManager.getPartTrackingList(partRecord.getID());
							// Tracking is appended only for inventory parts that have tracking
							// defined, and only while the exportTracking system property is on.
							// That property defaults to true.
							if ( !partTrackingList.isEmpty() && exportTrackingToQB ) {
								// Sales Order can reflect the shipping and tracking in two different ways.
								// If a POS SO, then the Tracking for Shipping and the Tracking for Receiving is the same
								// as the construction of the SO.
								// If not a POS SO, then the tracking should all be external from the Shipping and/or
								// Receiving IF it is a drop-shipment or credit.
								if ( soRecord.getTypeID() == SOTypeConst.POINT_OF_SALE.getId() ) {
									// For point-of-sale orders, tracking is read from the SO item
									// itself rather than from the ship or receipt records.
									tracking.append( objectManager.getTracking(SOItemRecord.RECORD_TYPE, soItemRecord.getID()).trackingToStringWithSeparator(" ", 0x0FFF, false) );
								} else {
									// Only the first posted item for an SO item gathers tracking,
									// and it does so for every posting of that SO item. Later
									// postings are merged into that first order item, so their
									// tracking is not collected again.
									if ( !soItemIDToOrderItemMap.containsKey(soItemRecord.getID()) ) {
										// First time for this SO Item: gather the tracking of all posted items
										// for this SO Item.
										List<PostSOItemRecord> allForSOItemID = postSOItemManager.findAllByPostSOIDSOItemID(postSOItemRecord.getPostSOID(), postSOItemRecord.getSOItemID());
										// Regardless if there is one Shipping or Multiple Shippings, get all each
										// Shipping and add.
										for ( PostSOItemRecord postSOItemRec : allForSOItemID ) {
											// Credit returns and drop ships are received, so their
											// tracking comes from receipt items. Everything else
											// comes from ship items.
											if ( soItemRecord.getTypeID() == SOItemTypeConst.CREDIT_RETURN.getId() || soItemRecord.getTypeID() == SOItemTypeConst.DROP_SHIP.getId() ) {
												tracking.append( objectManager.getTracking(ReceiptItemRecord.RECORD_TYPE, postSOItemRec.getRecordID()).trackingToStringWithSeparator(" ", 0x0FFF, false) );
											} else {
												tracking.append( objectManager.getTracking(ShipItemRecord.RECORD_TYPE, postSOItemRec.getRecordID()).trackingToStringWithSeparator(" ", 0x0FFF, false) );
											}
										}
									} // else -- already been set up.
								}
								desc.append("  ").append(tracking.toString());
							}
						} else if ( !totalCost.isZero() ) {
							// Have a Non-Inventory with a cost
							orderItem.setCostOfGoodsSold( totalCost );
							// User Option with exception to Shipping, which always goes to Shipping Accrual
	                        asAccountRecord = this.getDefaultAccount(partRecord, DA_COGS, "Non-inventory Item");
							orderItem.setCogsAccount( asAccountRecord );
	                        asAccountRecord = this.getDefaultAccount(partRecord, DA_EXPENSE, "Non-inventory Item");
							orderItem.setExpenseAccount( asAccountRecord );
							// Shipping parts also record their total cost as variance against the
							// shipping accrual account.
							if (partRecord.getTypeID() == PartTypeConst.SHIPPING.getId()) {
                                asAccountRecord = this.getAccountRecord(partRecord.getAdjustmentAccountID(), "Acct ID ShippingAccrual", "Non-inventory Item");
								orderItem.setShippingAccrualAccount( asAccountRecord );
								orderItem.setTotalVariance(totalCost, asAccountRecord);
							}
						}
					} else {
						// No product: a Miscellaneous Item
						if (soItemRecord.getTypeID() == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) {
							desc = new StringBuilder(soItemRecord.getProductNum());
						} else {
							// An empty product number gives a description alone, with no leading "
							// - ".
							if ( soItemRecord.getProductNum().length() > 0 ) {
								desc = new StringBuilder(soItemRecord.getProductNum());						
								desc.append( " - " ).append( soItemRecord.getDescription() );
							} else {
								desc = new StringBuilder(soItemRecord.getDescription());						
							}
							desc.append("  (UOM = ").append(
								uomModule.getUOMName(soItemRecord.getUOMID())).append(
									")");
						}
						orderItem.setPartType(PartTypeConst.MISC);
						if (soItemRecord.getTypeID() == SOItemTypeConst.ASSOC_PRICE.getId()) {
    						AssocPriceTypeRecord assocPriceTypeRecord = assocPriceTypeManager.findByName( soItemRecord.getDescription() );
    						if ( assocPriceTypeRecord == null ) {
    							// The Associated Price is looked up by the SO item description, so
    							// the two names must match exactly or the export stops here.
    							throw new SapiException(11, "Unable to find Associated Price. Please check the SO #" + soRecord.getNum()
    								+ " Item Desc '" + soItemRecord.getDescription() + "' matches an Associated Price.");
    						}
                            asAccountRecord = this.getAccountRecord(assocPriceTypeRecord.getAccountID(), "Acct ID salesRetail", "Product");
    						orderItem.setIncomeASAccountRecord(asAccountRecord);
						}
						// Miscellaneous items get COGS, expense and income accounts only when they
						// carry a cost.
						if ( !soItemRecord.getTotalCost().isZero() ) {
							// Add cost to COGS -- No Expense
							orderItem.setCostOfGoodsSold( soItemRecord.getTotalCost() );
							// logic for COGS Account
	                        asAccountRecord = this.getAccountRecord(-1, "Acct ID cogsAccount", "Miscellaneous Item");
							orderItem.setCogsAccount( asAccountRecord );
							// logic for Inventory Account - Miscellaneous Expense Account
	                        asAccountRecord = this.getAccountRecord(-1, "Acct ID Miscellaneous Expense", "Miscellaneous Item");
							orderItem.setInventoryAssetAccount( asAccountRecord );
							// logic for Income Account
	                        asAccountRecord = this.getAccountRecord(-1, "Acct ID salesRetail", "Miscellaneous Item");
							orderItem.setIncomeASAccountRecord( asAccountRecord );
						}
					}
	                // Set Name
	                orderItem.setName( soItemRecord.getProductNum() );
	                // The raw SO item description is set here so that "Other" value 2 sees it. The
	                // built description replaces it after the Other fields are read.
	                orderItem.setDescription( soItemRecord.getDescription() );
	                // Set other1 and other2
	                int other1 = Integer.parseInt(System.getProperty(PROPERTY_OTHER_1, "0"));
	                int other2 = Integer.parseInt(System.getProperty(PROPERTY_OTHER_2, "0"));
	                orderItem.setOther1(getOtherValue(other1, orderItem));
	                orderItem.setOther2(getOtherValue(other2, orderItem));
	                // Customer Part Number. The desc field needs to have this number, if it is different.
					if ( soItemRecord.getCustomerPartNum().length() > 0 && !soItemRecord.getCustomerPartNum().equals( soItemRecord.getProductNum() ) ) {
						desc.append( " - (Customer Part # " ).append( soItemRecord.getCustomerPartNum() ).append( ")" );
					}	                
	                // After Customer Number -- check for Note to Append
	                if (addSONotes && soItemRecord.getNote() != null && !soItemRecord.getNote().isEmpty()) {
	                	desc.append(" - Note: ").append(soItemRecord.getNote());
	                }
	                // Truncate Description
	                if (desc.length() > 0xFFF) {
	                	desc = new StringBuilder(desc.substring(0, 0xFFE));
	                }
                    orderItem.setDescription(desc.toString());

                    // Set Unit Price
                    Money unitAmount = getUnitPriceWithAdjustment(soItemRecord);
                    orderItem.setUnitAmount( unitAmount );

                    //This means that if the SO Item
                    //is listed as taxable in EVENT, it
                    //is taxable in Quickbooks.
                    if ( isAu() ) {
                        orderItem.setTaxCode(cachedLookup.getTaxRate( soItemRecord.getTaxID() ).getCode());
                    } else {
                        orderItem.setTaxable( soItemRecord.isTaxableFlag() );
                    }

                    // Ok, figure out which class to use
                    Integer key = soItemRecord.getQbClassID();
                    String accountName;
                    // The class-name cache must already exist before this method runs. Here it is
                    // only read and filled, one lookup per class ID.
                    if (cachedHashMapOfFullClassName.containsKey(key) ) {
                    	accountName = cachedHashMapOfFullClassName.get(key);
                    } else {
                    	accountName =  this.lookup.getFullQBClassName( soItemRecord.getQbClassID() );
                    	cachedHashMapOfFullClassName.put(key, accountName);
                    }
                    orderItem.setQbClass( accountName );
                    
                    // Several posted items can point at one SO item. Later ones are folded into
                    // the first order item, and only cost, quantity, total price and variance are
                    // summed. Name, description, accounts and class come from the first posting.
                    if ( soItemIDToOrderItemMap.containsKey(soItemRecord.getID()) ) {
                        // Have an existing OrderItem already exists -- combine these two orderItems
                        OrderItem orgOrderItem = soItemIDToOrderItemMap.get( soItemRecord.getID() );
                        combineOrderItems( orgOrderItem, orderItem );
                    } else {
                        // Save this orderItem for later (if needed)
                        order.add( orderItem );
                        soItemIDToOrderItemMap.put(soItemRecord.getID(), orderItem);
                        // Check for any dependant special items
                        SOItemRecord dependantSOItemRecord = soModule
                                .getDependantSOItem(soItemRecord.getID(), soItems);
    					if ( dependantSOItemRecord != null ) {
    						// Percentage discounts and percentage taxes are applied right after
    						// the item they depend on. Subtotals are deferred through
    						// curDependantLineItem instead.
    						if ( dependantSOItemRecord.getTypeID() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() || 
    								(dependantSOItemRecord.getTypeID() == SOItemTypeConst.TAX.getId() && dependantSOItemRecord.getAdjustPercentage().greaterThan(0))) {
    							// A dependant tax might or might not effect other items, but needs to be applied immediately.
    							// A dependant discount -- definitely needs to be applied immediately.
    	                        addAnyOtherSpecials( order, dependantSOItemRecord.getSOLineItem(), soItems );
    							curDependantLineItem = -1;
    						} else if ( dependantSOItemRecord.getTypeID() == SOItemTypeConst.SUBTOTAL.getId() ) {
    							// Change curDependantLineItem
                                int newDependantLineItem = dependantSOItemRecord.getSOLineItem();
    							// A new subtotal replaces a different pending one. The older one
    							// is flushed first so its specials are not lost.
    							if ( curDependantLineItem != -1 && curDependantLineItem != newDependantLineItem ) {
    								// Make a dependant subtotal, unless a tax or discount comes before that should be included in subtotal.
    		                        addAnyOtherSpecials( order, curDependantLineItem, soItems );
    							}
    							curDependantLineItem = newDependantLineItem;
    						} else {
    							// No dependant taxes and dependant subtotals -- have a problem -- interesting
    							logger.fatal("Found a dependant SOItem that cannot be handled.");
    						}
    					} // if dependant items, added
                    } // else -- new item.
                } // for postSOItemRecords                
                // If the last item was a subtotal item, if there was any additional taxes/discounts, apply to it
                if ( curDependantLineItem != -1 ) {
                    addAnyOtherSpecials( order, curDependantLineItem, soItems );
                }
                // A zero total with credit returns, or a negative total, is a credit memo.
                boolean isForCredit = false;
                // A zero total is treated as a credit memo only when credit returns outweigh the
                // rest. A negative total is always a credit memo.
                if ( order.getTotal().isZero() ) {
                	isForCredit = this.thereAreMoreCreditReturns( order );
                }
                if ( order.getTotal().isNegative() || isForCredit ) {
                    order.setTransactionID( AcctTransConst.ACCT_TRAN_CREDIT_MEMO.getId() );
                    refunds.add( order );
                } else {
                    // Non-credit orders are split into sales receipts and invoices by
                    // isSalesReceipt.
                    if ( isSalesReceipt( order, soRecord ) ) {
                        order.setTransactionID( AcctTransConst.ACCT_TRAN_SALES_RECEIPT.getId() );
                        // Add to salesreceipts
                        salesReceipts.add( order );
                    } else {
                        order.setTransactionID( AcctTransConst.ACCT_TRAN_INVOICE.getId() );
                        invoices.add( order );
                    }
                }
                if ( date == null ) {
                	logger.fatal( "\n\n\n\n\nINVOICE...THIS SHOULD NOT HAPPEN...WHY DID IT?\n\n\n\n" );
                }        		
        	} // for postSORecords            
        } catch (SQLException e) {
        	logger.error(e.getMessage());
        	appendErrorMessage(e.getMessage());
        	return false;
        } catch ( SapiException e ) {
        	logger.error(e.getMessage());
        	appendErrorMessage(e.getMessage());
        	return false;
        }
        logger.trace("Leaving getInvoicesSalesReceiptsOrRefunds");
        return retValue;
    }
    
	/**
	 * Get the unit price as the price, including adjustment for a line item
	 * @param soItemRecord the SO item
	 * @return the unit price including the per-unit adjustment
	 */
    protected Money getUnitPriceWithAdjustment( SOItemRecord soItemRecord ) {
        Money unitAmount = soItemRecord.getUnitPrice();
        if ( !soItemRecord.getAdjustAmount().isZero() ) {
            // The line adjustment is spread evenly over the quantity to fulfill. For example, a
            // unit price of 10.00 with an adjust amount of -6.00 on 3 units gives 10.00 + (-2.00)
            // = 8.00 per unit.
            Money unitAdjust = new Money(soItemRecord.getAdjustAmount().divide(soItemRecord.getQtyToFulfill()));
            unitAmount = unitAmount.add( unitAdjust );
		}
		return unitAmount;
	}
	
	/**
	 * The Other custom field values
	 * @param otherID the other constant
	 * @return the value for the custom field
	 */
	private String getOtherValue(int otherID, IOrderItem orderItem) {
		logger.trace("Entering getOtherValue()");
		String rStr;
		// 0 leaves the custom field null, and 1 to 4 copy name, description, UOM name or UOM code.
		// Any other value is rejected.
		switch(otherID) {
			case 0:
				rStr = null;
				break;
			case 1:
				rStr = orderItem.getName();
				break;
			case 2:
				rStr = orderItem.getDescription();
				break;
			case 3:
				rStr = orderItem.getUOMName();
				break;
			case 4:
				rStr = orderItem.getUOMCode();
				break;
			default:
				throw new IllegalArgumentException("Unexpected 'Other' custom field value type.");
		}
		logger.trace("Leaving getOtherValue");
		return rStr;
	}
    
    /**
     * Combine two orderItems by adding the second into the first
     * @param orgOrderItem first and total OrderItem
     * @param orderItem the new item
     */
    private void combineOrderItems( OrderItem orgOrderItem, OrderItem orderItem ) {
    	logger.trace("Entering combineOrderItems()");
        // Costs, quantities, prices and variances are summed into the first item. The variance
        // stays on the first item's cost variance account.
        orgOrderItem.setCostOfGoodsSold( orgOrderItem.getCostOfGoodsSold().add( orderItem.getCostOfGoodsSold() ) );
        orgOrderItem.setQuantity( orgOrderItem.getQuantity().add( orderItem.getQuantity() ) );
        orgOrderItem.setTotalPrice( orgOrderItem.getTotalPrice().add(orderItem.getTotalPrice()) );
        orgOrderItem.setTotalVariance( orgOrderItem.getTotalVariance().add(orderItem.getTotalVariance()), orgOrderItem.getCostVarianceAccount() );
    	logger.trace("Leaving combineOrderItems");
    }

    /**
     * Find and return an SOItemRecord from the collection given by its ID
     *
     * @param soItemID The ID of the soItem to find
     * @param soItems  A collection of SOItemRecords from which to find it
     * @return The found item, or null if it isn't there
     */
    private SOItemRecord findSOItemByID(int soItemID, ArrayList<SOItemRecord> soItems) {
    	// This is a linear scan that returns the first match by ID, or null when none matches.
    	logger.trace("Entering findSOItemByID()");
        for (SOItemRecord soItemRecord : soItems) {
            if (soItemRecord.getID() == soItemID) {
            	logger.trace("Leaving findSOItemByID");
                return soItemRecord;
            }
        }
    	logger.trace("Leaving findSOItemByID");
        return null;
    }
    
    private POItemRecord findPOItemByID(int poItemID, Collection<POItemRecord> poItems) {
    	logger.trace("Entering findPOItemByID()");
        for ( POItemRecord poItemRecord : poItems ) {
            if (poItemRecord.getID() == poItemID) {
            	logger.trace("Leaving findPOItemByID");
                return poItemRecord;
            }
        }
    	logger.trace("Leaving findPOItemByID");
        return null;
    }

	
	
	
	/**
	 * Find out if this order is a salesReceipt. If so create a payment object.
	 */
	public boolean isSalesReceipt(Order order, SORecord soRecord)
		throws SQLException
	{
		logger.trace("Entering isSalesReceipt()");
		// A single payment whose amount equals the order total makes a sales receipt
		PostRecord postRecord;
		POSTransactionRecord posTransactionRecord;
		Payment payment;
		Collection<PostRecord> postItems = postManager.findAllPaymentsForSOID(soRecord.getID(),
			10);

		// Only a single payment can make a sales receipt; no payments or split payments fall
		// through to false.
		if (postItems.size() == 1)
		{
			postRecord = postItems.iterator().next();

			try
			{
				posTransactionRecord = posTransactionManager.findByID(postRecord.getRefID());
			}
			catch (SQLException e)
			{
				logger.fatal("Unable to find the POSTransactionRecord in isSalesReceipt()", e);
				// Returns without the leaving trace, so trace output shows no exit for this path.
				return false;
			}
			
			SO so = SO.loadSO(order.getId(), null, getDBManager(), this);
			
			Money orderTotal = so.getTotalPrice();
			Money paymentAmount = posTransactionRecord.getAmount();
			// Both conditions are required: the payment must match the order total exactly, and
			// the order must have status 60.
			if (paymentAmount.equals(orderTotal) && soRecord.getStatusID() == 60)
			{
				payment = createPaymentFromPOS(posTransactionRecord, soRecord, order.getTotal(),
					postRecord);
				order.setPayment(payment);
				return true;
			} 
		}
		logger.trace("Leaving isSalesReceipt");
		return false;
	}
	
	/**
	 * Transform a posTransactionRecord into a payment object.
	 */
	private Payment createPaymentFromPOS(POSTransactionRecord posTransactionRecord,
		SORecord soRecord,
		Money orderTotal,
		PostRecord postRecord)
		throws SQLException
	{
		logger.trace("Entering createPaymentFromPOS()");
		Payment payment = new Payment();
		payment.setPostRecord(postRecord);
		payment.setAmount(posTransactionRecord.getAmount());
		payment.setOrderTotal(orderTotal);
		AddressRecord addressRecord = new AddressRecord();
		
		payment.setCustomerRecord(customerManager.findByID(soRecord.getCustomerID()));
		addressRecord.setName(soRecord.getBillToName());
		addressRecord.setAddress(soRecord.getBillToAddress());
		addressRecord.setCity(soRecord.getBillToCity());
		addressRecord.setStateID(soRecord.getBillToStateID());
		addressRecord.setZip(soRecord.getBillToZip());
		addressRecord.setCountryID(soRecord.getBillToCountryID());
		payment.setCustomerAddress(addressRecord);
		payment.setDate(posTransactionRecord.getDateTime());
		String memo = "FB: SO# - " + soRecord.getNum() + ".  " + soRecord.getNote();
		payment.setMemo(memo);

		int paymentMethodID = posTransactionRecord.getPaymentMethodID();
		PaymentMethodConst methodConst = PaymentMethodConst.getConstant(paymentMethodID);
		payment.setPaymentMethod(methodConst.getName());
		payment.setPaymentMethodID(paymentMethodID);

		switch (methodConst)
		{
			case CHECK:
				payment.setCheckNumber(posTransactionRecord.getReference());
				break;

			case VISA:
			case MASTERCARD:
			case DISCOVER:
			case AE:
			case GENERIC:
				payment.setCardNumber(posTransactionRecord.getReference());
				payment.setExpDate(posTransactionRecord.getExpDate());
				break;
		}

		int depositToID;
		// A deposit account of 0 falls back to the Undeposited Funds system account.
		if (posTransactionRecord.getDepositToAccountID() == 0)
		{
			depositToID = cachedLookup.getIntSysProperties("Acct ID Undeposited Funds");
		}
		else
		{
			depositToID = posTransactionRecord.getDepositToAccountID();
		}
		
		int arID = cachedLookup.getIntSysProperties("Acct ID accountsReceivable");
		try
		{
			payment.setAccountsReceivable(asAccountManager.findByID(arID));
			payment.setDepositToAccount(asAccountManager.findByID(depositToID));
		}
		catch (SQLException e)
		{
			logger.fatal("Unable to set the Undeposited Funds or A/R account in createPaymentFromPOS()",
				e);
		}
		payment.setQbClass(lookup.getFullQBClassName(soRecord.getQbClassID()));
		PostSORecord postSORecord;
		try
		{
			// The external transaction ID is set only when a posted record exists for this order.
			// A lookup error is printed and otherwise ignored.
			postSORecord = postSOManager.findPostedBySOID(soRecord.getID());
            if (postSORecord != null)
				payment.setExtTxnID(postSORecord.getExtTxnID());
		} 
		catch (SQLException e)
		{
			e.printStackTrace();
		}			

		logger.trace("Leaving createPaymentFromPOS");
		return payment;
	}

	/**
	 * This method is used to export all shipping cost entries to the accounting
	 * package.
	 */
	public boolean exportShippingCosts()
	{
		logger.trace("Entering exportShippingCosts()");
		ShipRecord shipRecord;
		SORecord soRecord;
		PORecord poRecord;
		JournalEntry journalEntry = null;
		Collection<ShipCartonRecord> shipCartons;
		Collection<PostRecord> postItems;
		ArrayList<JournalEntry> journalEntries;
		Money shippingCosts = null;
		int curOrderTypeID = 0;
		int curOrderID = 0;
		int curCarrierID = 0;
		String orderNum;
		// The sort order matters: the loop starts a new journal entry whenever order type, order
		// or carrier changes, so posts for one order and carrier must arrive together or they
		// would be split across several entries.
		postItems = postManager.findAllForExportGroupBy(20, 10,
			"orderTypeID, orderID, refItemID, ID");
		if (postItems.size() == 0)
			return true;

		journalEntries = new ArrayList<JournalEntry>();
		Date date;
		String qbClass = null;

		int shippingExpenseAccountID = cachedLookup.getIntSysProperties("Acct ID ShippingExpense");
		int accountsPayableAccountID = cachedLookup.getIntSysProperties("Acct ID accountsPayable");
		int shippingOffsetAccountID = cachedLookup.getIntSysProperties("Acct ID ShippingAccrual");
		// When no shipping accrual account is configured, the credit goes to Accounts Payable.
		if (shippingOffsetAccountID <= 0)
			shippingOffsetAccountID = accountsPayableAccountID;
		
		
		try
		{
			for (PostRecord postRecord : postItems)
			{
				// Start a new journal entry for each order / carrier combination
				if ((journalEntry == null) || (postRecord.getOrderID() != curOrderID) ||
					(postRecord.getOrderTypeID() != curOrderTypeID) ||
					(postRecord.getRefItemID() != curCarrierID))
				{
					shippingCosts = new Money(0L);
					curOrderTypeID = postRecord.getOrderTypeID();
					curOrderID = postRecord.getOrderID();
					curCarrierID = postRecord.getRefItemID();
					qbClass = null;

					journalEntry = new JournalEntry();
					journalEntries.add(journalEntry);
					
					// The post's creation date is the fallback; the ship date replaces it when the
					// shipment is found and has one.
					journalEntry.setDate(postRecord.getDateCreated());
					
					// The ship record and cartons come only from the first post of each group;
					// later posts in the same group add just their amounts.
					shipRecord = shipManager.findByID(postRecord.getRefID());
					Date dateShipped = null;
					if(shipRecord != null)
						dateShipped = shipRecord.getDateShipped();
					if(dateShipped != null)
						journalEntry.setDate(dateShipped);
					
					// Type 20 is resolved as a sales order and type 10 as a purchase order. Any
					// other type keeps a null class and a generic order name.
					if (curOrderTypeID == 20)
					{
						soRecord = cachedLookup.getSO(postRecord.getOrderID());
						orderNum = "SO# - " + soRecord.getNum();
						qbClass = lookup.getFullQBClassName(soRecord.getQbClassID());						
					}
					else if (curOrderTypeID == 10)
					{
						poRecord = cachedLookup.getPO(postRecord.getOrderID());
						orderNum = "PO# - " + poRecord.getNum();						
						qbClass = lookup.getFullQBClassName(poRecord.getQbClassID());						
					}
					else
					{
						logger.warn("Don't know how to handle this order type.  Fix Me.");
						orderNum = "an unknown order type";
					}

					StringBuilder memo = new StringBuilder();
					memo.append("FB: ");
					memo.append("Shipping costs incurred for ");
					memo.append(orderNum).append(".");

					shipCartons = shipCartonManager.findAllByShipID(postRecord.getRefID());
					for (ShipCartonRecord shipCarton : shipCartons)
					{
						memo.append("\nTracking #");
						memo.append(shipCarton.getTrackingNum());
					}

					// Set up the credit line against the shipping offset account.
					journalEntry.setMemo("Shipping Costs");
					String carrier = lookup.getCarrier(curCarrierID);

					journalEntry.getCreditLine().setAccount(
							asAccountManager.findByID(shippingOffsetAccountID));
					journalEntry.getCreditLine().setEntityRef(carrier);
					journalEntry.getCreditLine().setMemo(memo.toString());
					journalEntry.getCreditLine().setQbClass(qbClass);

					// Now setup the debit line.
					journalEntry.getDebitLine().setAccount(asAccountManager.findByID(shippingExpenseAccountID));
					journalEntry.getDebitLine().setMemo(memo.toString());
					journalEntry.getDebitLine().setQbClass(qbClass);
				}

				journalEntry.addPostRecord(postRecord);
				// Amounts accumulate per group. For example, posts of 5.00 and 7.50 for one order
				// and carrier give a single entry of 12.50.
				shippingCosts = shippingCosts.add(postRecord.getAmount());
				journalEntry.setAmount(shippingCosts);
			}			
		}
		catch (SQLException e)
		{
			appendErrorMessage(e.getMessage());
			return false;
		}

		// This counts journal entries, not individual posts.
		exportCounters[10][1] = journalEntries.size();
		if (!connect())
			return false;
		
		boolean retValue = true;
			
		try
		{
			if (!(accountingExportDriver.createJournalEntries(journalEntries)))
			{
				appendErrorMessage(accountingDriver.getErrorMessage());
				retValue = false;
			}
		}
		finally
		{
			// The accounting connection is closed before the post records are updated; those
			// updates go through save and commit, not the driver.
			closeConnection();
		}
		
		date = new Date();

		try
		{
			// Only entries the driver marks as posted get their post records updated, even when
			// createJournalEntries returned false for the batch. Each entry is committed on its
			// own, so a later failure rolls back only the current one.
			for (JournalEntry entry : journalEntries)
			{
				journalEntry = entry;
				if (journalEntry.isPosted())
				{
					for (PostRecord postRecord : journalEntry.getPostRecords())
					{
						postRecord.setStatusID(20);
						postRecord.setDatePosted(date);
						save(postRecord);
					}
					exportCounters[10][0]++;
				}
				commit();
			}
		}
		catch (SQLException e)
		{
			rollback();
			String errorMessage = "Was not able to update the status of the PostRecords.";
			logger.fatal(errorMessage);
			appendErrorMessage(errorMessage);
			return false;
		}
		catch (InvalidTypeException e)
		{
			rollback();
			String errorMessage = "Was not able to update the status of the PostRecords.";
			logger.fatal(errorMessage);
			appendErrorMessage(errorMessage);
			return false;
		}

		logger.trace("Leaving exportShippingCosts");
		return retValue;
	}

	/**
	 * This method is used to export the inventory adjustment posts to the
	 * accounting package.
	 */
	public boolean exportAdjustments()
	{
		logger.trace("Entering exportAdjustments()");
		boolean connectFlag = false;
		Date date;
		Collection<PostRecord> postItems;
		PartRecord partRecord;
		CustomerRecord customer = null;
		AddressRecord address = null;

		// Only one connection is opened for the whole batch. connectFlag makes the finally block
		// close it only if it was opened.
		postItems = postManager.findAllForExport(50, 10);
		logger.debug("postItems Size = " + postItems.size());
		if (postItems.size() == 0)
		{
			logger.trace("Leaving exportAdjustments");
			return true;
		}
		int defaultInventoryAssetAccountID = cachedLookup.getIntSysProperties("Acct ID inventoryAsset");
		int inventoryAssetAccountID = 0;
		int adjustAccountID = -1;
		StringBuilder errMsg = new StringBuilder();

		JournalEntry journalEntry;
		try
		{
			if (!(connect()))
				return false;
			
			connectFlag = true;
			date = new Date();
			for (PostRecord postRecord : postItems)
			{
				exportCounters[8][1]++;
				try
				{
					partRecord = partManager.findByID(postRecord.getRefID());
					// A missing part is allowed, since the part may have been deleted. The memo
					// then says so and the system default accounts are used.
					if (partRecord != null)
					{
						// Non-inventory parts are skipped. They still count as candidates but
						// never as exported.
						if (partRecord.getTypeID() != PartTypeConst.INVENTORY.getId())
						{
							logger.fatal("A non-inventory type part is trying to have the inventory"
									+ " asset account adjusted.  This should never happen.  PartID = "
									+ partRecord.getID());
							continue;
						}
					}
					// A post that already has an external transaction is edited in place rather
					// than exported again. The edit applies the difference from the existing
					// debit: a post of 120.00 against a 100.00 debit sends 20.00. If the entry can
					// no longer be found, a new one is created below.
					if (postRecord.getTxnID().length() > 0)
					{
						journalEntry = accountingDriver.getJournalEntry(postRecord.getTxnID());
						if (journalEntry != null)
						{
							// calculate differences.
							Money diff = postRecord.getAmount().subtract(
									journalEntry.getDebitLine().getAmount());

							if (!(accountingExportDriver.editJournalEntry(
								    postRecord.getTxnID(), 
								    postRecord.getEditSequence(), 
								    postRecord.getTxnLineID(), 
										diff, true)))
							{
								// A failed edit is only logged. The record is still marked posted
								// from the entry as it is read back next.
								logger.fatal("Editing an existing journal entry failed.  This should never happen.");
							}
							journalEntry = accountingDriver.getJournalEntry(postRecord.getTxnID());
							postRecord.setStatusID(20);
							postRecord.setDatePosted(date);
							postRecord.setTxnID(journalEntry.getExtTxnID());
							postRecord.setEditSequence(journalEntry.getExtTxnHash());
							postRecord.setRefNumber(journalEntry.getExtRefNumber());
							save(postRecord);
							commit();
							exportCounters[8][0]++;
							continue;
						}
					}
					
					StringBuilder memo = new StringBuilder();

					// For each adjustment kind, the part's own account wins and the system
					// property is used when it is 0 or negative. Kind 5 depends on the costing
					// method: average costing uses the adjustment account, standard costing uses
					// the variance account.
					if (postRecord.getRefItemID() == 1)
					{
						memo.append("FB: ").append("Initial inventory count for part # ");
						if (partRecord != null)
							adjustAccountID = partRecord.getAdjustmentAccountID();
						if (adjustAccountID <= 0)
							adjustAccountID = cachedLookup.getIntSysProperties(
									"Acct ID Inventory Adjustment");
					}
					else if (postRecord.getRefItemID() == 2)
					{
						memo.append("FB: ").append("Scrapping inventory part # ");
						if (partRecord != null)
							adjustAccountID = partRecord.getScrapAccountID();
						if (adjustAccountID <= 0)
							adjustAccountID = cachedLookup.getIntSysProperties(
									"Acct ID Scrapped Inventory");
					}
					else if (postRecord.getRefItemID() == 3)
					{
						memo.append("FB: ").append("Cycle count adjustment for part # ");
						if (partRecord != null)
							adjustAccountID = partRecord.getAdjustmentAccountID();
						if (adjustAccountID <= 0)
							adjustAccountID = cachedLookup.getIntSysProperties(
									"Acct ID Inventory Adjustment");
					}
					else if (postRecord.getRefItemID() == 5)
					{
						if (CostManager.getCostingMethod() == CostingMethodConst.CM_AVG) { 
							memo.append("FB: ").append("COGS adjustment for part # ");
							if (partRecord != null)
								adjustAccountID = partRecord.getAdjustmentAccountID();
							if (adjustAccountID <= 0)
								adjustAccountID = cachedLookup.getIntSysProperties(
										"Acct ID Inventory Adjustment");
						} 
						else if (CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD) { 
							memo.append("FB: ").append("Standard Cost adjustment for part # ");
							if (partRecord != null)
								adjustAccountID = partRecord.getVarianceAccountID();
							if (adjustAccountID <= 0)
								adjustAccountID = cachedLookup.getIntSysProperties(
										"Acct ID Cost Variance");								
						} else { 
							// Assertions are off unless the JVM enables them. Otherwise other
							// costing methods continue with no memo prefix.
							assert false : "Should never get here unless doing average or standard costing.";
						}
					}
					else if (postRecord.getRefItemID() == 4)
					{
						memo.append("FB: ").append(
								"Inventory adjustment when mfg/repairing/disassembling part # ");
						if (partRecord != null)
							adjustAccountID = partRecord.getAdjustmentAccountID();
						if (adjustAccountID <= 0)
							adjustAccountID = cachedLookup.getIntSysProperties(
									"Acct ID Inventory Adjustment");
					}
					else if (postRecord.getRefItemID() == 6)
					{
						memo.append("FB: ").append("Standard Cost adjustment for part # ");
						if (partRecord != null)
							adjustAccountID = partRecord.getVarianceAccountID();
						if (adjustAccountID <= 0) {
							adjustAccountID = cachedLookup.getIntSysProperties(
									"Acct ID Cost Variance");								
						}
					}
					else
					{
						logger.fatal("An invalid adjustment type is being specified.  This should never happen.");
						continue;
					}

					if (partRecord != null)
						memo.append(partRecord.getNum()).append(" - ").append(
								partRecord.getDescription());
					else
						memo.append("Unknown Part - The part was probably deleted.");

					if (partRecord != null)
					{
						inventoryAssetAccountID = partRecord.getInventoryAccountID();
						// An inventory account of 0 on the part means the system default inventory
						// asset account.
						if (inventoryAssetAccountID == 0)
							inventoryAssetAccountID = defaultInventoryAssetAccountID;
						
						// If this is not an inventory part, then switch the
						//	account from a cost of sales account to an inventory
						//	account.
						if (partRecord.getTypeID() != PartTypeConst.INVENTORY.getId() &&
								postRecord.getRefItemID() == 4)
						{
							int temp = inventoryAssetAccountID;
							inventoryAssetAccountID = adjustAccountID;
							adjustAccountID = temp;
						}
					}

					// Customer and address are reset to null when there is no customer, so one
					// post's customer never carries over to the next.
					if (postRecord.getCustomerID() > 0)
					{
						customer = customerManager.findByID(postRecord.getCustomerID());
						address = addressManager.getDefaultForAccountID(customer.getAccountID());
					} else {
						customer = null;
						address = null;
					}

					// The driver fills this item with the external transaction IDs, which are
					// copied onto the post record after a successful adjustment.
					IOrderItem orderItem = new OrderItem();
						
						if (!(accountingDriver.adjustInventory(
						    postRecord.getRefItemID(), 
								postRecord.getAmount(), 
								memo.toString(), 
								postRecord.getDateCreated(), 
								asAccountManager.findByID(inventoryAssetAccountID), 
								asAccountManager.findByID(adjustAccountID), 
								trackingClasses,
								lookup.getFullQBClassName(postRecord.getOrderID()),
								orderItem, customer, address)))
						{
						errMsg.append(accountingDriver.getErrorMessage());
						// Driver failures are collected and the loop goes on. The method reports
						// false at the end if any post failed.
						continue;
					}

					postRecord.setStatusID(20);
					postRecord.setDatePosted(date);
					postRecord.setTxnID(orderItem.getTxnID());
					postRecord.setEditSequence(orderItem.getEditSequence());
					postRecord.setRefNumber(orderItem.getRefNumber());
					postRecord.setTxnLineID(orderItem.getTxnLineID());
					save(postRecord);
					// Each post is committed separately, so exported posts stay recorded even if a
					// later post fails. The rollbacks below undo only the current post.
					commit();
					exportCounters[8][0]++;
				}
				catch (SQLException e)
				{
					rollback();
					errMsg.append(e.getMessage());
				}
				catch (InvalidTypeException e)
				{ // Shouldn't ever happen.
					rollback();
					errMsg.append(e.getMessage());
				}
			}

			if (errMsg.length() > 0)
			{
				appendErrorMessage(errMsg.toString());
				return false;
			}
		}
		finally
		{
			if (connectFlag)
				closeConnection();
		}
		logger.trace("Leaving exportAdjustments");
		return true;
	}



    /**
     * export items with status manufacturing adjustment in postwo
     * @return false if an error occurred
     */
    public boolean exportManufacturingAdjustments () {
        logger.trace("In AccountingModule:exportManufacturingAdjustments()");

        RepositoryAccounts repo = threadContext.getBean(RepositoryAccounts.class);

        StringBuilder errMsg = new StringBuilder();

        // 70 = manufacturing adjustment
        ArrayList<PostWORecord> postWORecords = postWOManager.findAllByStatusID(70);

        // No post records means nothing to export, which counts as success.
        if (postWORecords.size() == 0) {
            return true;
        }

        //loop create je
        for (PostWORecord postWORecord : postWORecords) {

            /* key is ASAccountRecord, value is the transaction amount */
            HashMap <ASAccountRecord, Money> transactions = new HashMap<ASAccountRecord, Money>();
            // Holds the running total already booked to one account, so that several WO items
            // hitting the same account end up as a single journal line.
            Money accountTotal; 

            //Set the required fields.
            Date postedDate = Calendar.getInstance().getTime();

            ArrayList<JournalLine> journalLines = new ArrayList<JournalLine>();

            // Counts the attempt before the try, so records that fail still show in the total
            // while only saved ones reach column 0.
            exportCounters[9][1]++;
            try {
                WORecord woRecord = woManager.findByID(postWORecord.getWOID());

                String qbClassName = lookup.getFullQBClassName( woRecord.getQbClassID());

                ArrayList<PostWOItemRecord> postWOItemRecords = postWOItemManager.findAllByPostWOID(postWORecord.getID());

                for (PostWOItemRecord postWOItemRecord : postWOItemRecords) {
                    WOItemRecord woItemRecord = woItemManager.findByID(postWOItemRecord.getWOItemID());

                    // An item that already carries an external transaction gets its existing entry
                    // edited with the current cost. It then adds nothing to the totals below. If
                    // every item takes this branch, no new journal entry is created, but the
                    // record still moves to status 80.
                    if (postWOItemRecord.getExtTxnID() != null && !postWOItemRecord.getExtTxnID().isEmpty() ) {
                        accountingExportDriver.editJournalEntry(postWOItemRecord.getExtTxnID(), postWOItemRecord.getExtTxnHash(), postWOItemRecord.getExtTxnLineID(), woItemRecord.getCost(), false);
                        continue;
                    }

                    PartRecord partRecord = cachedLookup.getPart(woItemRecord.getPartID());

                    Money amount = woItemRecord.getCost();
                    ASAccountRecord asAccountRecord = getDefaultAccount(partRecord, DA_INVENTORY, "PostWO");
                    // Under standard costing the inventory account is booked at standard cost and
                    // the gap to actual cost goes to the variance account. With a standard cost of
                    // 2.00, 5 units and an actual cost of 12.00, inventory gets 10.00 and variance
                    // gets +2.00.
                    if (CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD){
                        
                        //variance account
                        UOM woItemUOM = null;
                        UOM partUOM = null;

                        try {
                            //create FBO
                            ObjectManager objectManager = SapiFactory.createSapiCreator(this).createObjectManager();
                            woItemUOM = objectManager.getUOM(woItemRecord.getUomID());
                            partUOM = objectManager.getUOM(partRecord.getUomID());
                        } catch (SapiException e) {
                            e.printStackTrace();
                        }

                        Quantity woItemQuantity = woItemRecord.getQtyUsed();
                        UOMQuantity woItemQuan = FBObjectFactory.createUOMQuantity(woItemQuantity, woItemUOM);

                        //variance = amount(based on actual cost) - itemTotalStdCost (based on std cost)
                        
                        /* calculate std cost based on qty from woItemRecord */
                        Money itemTotalStdCost = partRecord.getStdCost().multiply(woItemQuan.getQuantity(partUOM));

                        if (amount.compareTo(itemTotalStdCost) != 0) {
                            //book the variance on the part's variance account
                            ASAccountRecord varianceAccount = getAccountRecord(partRecord.getVarianceAccountID(), "Acct ID Cost Variance", "PostWO");
                            // Variance is actual minus standard, and it is not negated for raw
                            // goods or repair items. Only the inventory amount below takes that
                            // sign.
                            Money difference = amount.subtract(itemTotalStdCost);

                            accountTotal = transactions.get(varianceAccount);
                            if (accountTotal == null) accountTotal = Money.moneyZero;

                            transactions.put(varianceAccount, accountTotal.add(difference));
                        }

                        // Raw goods and repair items are consumed, so they are booked negative.
                        // Finished items stay positive, and both can net out on a shared inventory
                        // account.
                        if (woItemRecord.getTypeID() == BOMItemTypeConst.RAW_GOOD.getId() || woItemRecord.getTypeID() == BOMItemTypeConst.REPAIR.getId()) {
                            itemTotalStdCost = itemTotalStdCost.negate();
                        }

                        accountTotal = transactions.get(asAccountRecord);
                        if (accountTotal == null) accountTotal = Money.moneyZero;

                        transactions.put(asAccountRecord, accountTotal.add(itemTotalStdCost));
                    } else {
                        if (woItemRecord.getTypeID() == BOMItemTypeConst.RAW_GOOD.getId() || woItemRecord.getTypeID() == BOMItemTypeConst.REPAIR.getId()) {
                            amount = amount.negate();
                        }

                        accountTotal = transactions.get(asAccountRecord);
                        if (accountTotal == null) accountTotal = Money.moneyZero;

                        transactions.put(asAccountRecord, accountTotal.add(amount));
                    }

                }


                // A journal entry is built only when two or more accounts are involved. If
                // everything lands on one account, nothing is exported, but the record is still
                // marked 80 below.
                if (transactions.size() > 1) {
                    MOItemRecord moItemRecord = moItemManager.findByID(woRecord.getMoItemID());

                    Money amountCredit = Money.moneyZero;
                    Money amountDebit = Money.moneyZero;
                    // The first positive line absorbs any imbalance, so the entry sums to zero.
                    JournalLine firstFGAccount = null;

                    for (Map.Entry<ASAccountRecord, Money> entry : transactions.entrySet()) {
                        JournalLine jlAmount = createJournalLine(postWORecord.getPostDate(), entry.getValue(), entry.getKey());
                        jlAmount.setMemo("FB: WO#"+woRecord.getNum() + " - " + moItemRecord.getDescription());
                        jlAmount.setQbClass(qbClassName);
                        // Every line gets the work order's customer when one is set.
                        if (woRecord.getCustomerID() > 0) {
                            CustomerRecord customer = customerManager.findByID(woRecord.getCustomerID());
                            Address address = LogicAddress.getDefault(repo.getAddressesByAccountID(customer.getAccountID()));
                            IEntity cust = accountingDriver.getEntity(customer, address);
                            jlAmount.setCustomer(cust);
                        }

                        // Lines are split by sign into amountCredit and amountDebit. The sum of
                        // both is the imbalance.
                        if (jlAmount.getAmount().isPositive()) {
                            amountCredit = amountCredit.add(jlAmount.getAmount());
                            if (firstFGAccount == null) {
                                firstFGAccount = jlAmount;
                            }
                        } else {
                            amountDebit = amountDebit.add(jlAmount.getAmount());
                        }

                        journalLines.add(jlAmount);
                    }

                    // With lines +10.01 and -10.00, diff is 0.01 and the first positive line
                    // becomes 10.00. Which positive line that is depends on HashMap iteration
                    // order, not on item order.
                    Money diff = amountCredit.add(amountDebit);
                    if (!diff.isZero() && firstFGAccount != null) {
                        firstFGAccount.setAmount(firstFGAccount.getAmount().add(diff.negate()));
                    }

                    //export to accounting software ( create journal entry )
                    if ( !accountingExportDriver.createJournalEntry( journalLines ) )
                    {
                        // Returns at once. The remaining post records are not processed in this
                        // call, and this one is not saved, so it still has status 70.
                        appendErrorMessage(accountingDriver.getErrorMessage());
                        return false;
                    }

                }

                // Moves the record out of status 70 so findAllByStatusID(70) does not pick it up
                // again.
                postWORecord.setStatusID( 80 );
                postWORecord.setDatePosted( postedDate );

                // Totals are per account, so no item maps to a single line. Every item therefore
                // gets the first line's IDs, overwriting those of items that were only edited.
                if (journalLines.size() > 0) {
                    JournalLine journalLine = journalLines.get(0);
                    postWORecord.setExtTxnID(journalLine.getTxnID());
                    postWORecord.setExtTxnHash(journalLine.getEditSequence());
                    postWORecord.setExtRefNumber(journalLine.getRefNumber());

                    for (PostWOItemRecord postWOItemRecord : postWOItemRecords) {
                        postWOItemRecord.setExtTxnLineID(journalLine.getTxnLineID());
                        postWOItemRecord.setExtRefNumber(journalLine.getRefNumber());
                        postWOItemRecord.setExtTxnHash(journalLine.getEditSequence());
                        postWOItemRecord.setExtTxnID(journalLine.getTxnID());
                        save(postWOItemRecord);
                    }
                }
                save( postWORecord );

                exportCounters[9][0]++;
                commit();
            } catch (SQLException e) {
                rollback();
                logger.error(e.getMessage());
                errMsg.append(e.getMessage());
            } catch (InvalidTypeException e) {
                rollback();
                logger.error(e.getMessage());
                errMsg.append(e.getMessage());
            }
        }

        if (errMsg.length() > 0) {
            logger.error(errMsg.toString());
            appendErrorMessage(errMsg.toString());
            return false;
        }

        return true;
    }


    private JournalLine createJournalLine(Date postedDate, Money amount, ASAccountRecord asAccountRecord) {

        JournalLine journalLine = new JournalLine();
        journalLine.setAccount( asAccountRecord );
        journalLine.setAmount(amount);
        //date
        journalLine.setDate(postedDate);

        return journalLine;
    }

    /**
     * Only active accounts count toward the import total, and only while importAccounts is set.
     * The accounts are refreshed after every save.
     */
    public void saveASAccountRecord(ASAccountRecord asAccountRecord) throws SQLException {

        save(asAccountRecord);
        if (asAccountRecord.isActiveFlag() && importAccounts) {
            importCounters[1][0]++;

        }
        updateAccounts();
    }

    /**
     * Adds the line dependantSOLineItem and then each following discount, subtotal or
     * positive-percentage tax line to the order. Processing stops at the first line that is none
     * of these.
     */
    private void addAnyOtherSpecials(Order order, int dependantSOLineItem, ArrayList<SOItemRecord> soItems){


        logger.trace("Entering addAnyOtherSpecials()");

        SOItemRecord soItemRecord = null;

        // Loop through all the items to verify that they are in order
        // by line number because this must be the case if this order is put
        // in the qb txn.
        //
        int curLineNum = -1;

        for (SOItemRecord soItem : soItems ){

            soItemRecord =  soItem;
            // Out-of-order lines are only logged. The list is neither sorted nor rejected.
            if (soItemRecord.getSOLineItem() < curLineNum ){
                logger.fatal("\n\nAssumptions are wrong!!! Line items are not in order by line number.\n\n");
            }
            curLineNum = soItemRecord.getSOLineItem();

        }

        // Loop through all the items looking for
        // dependantSOLineItem.
        //
        Iterator<SOItemRecord> iter = soItems.iterator();
        // The iterator is reused by the loop below, so the chain continues right after the matched
        // line.
        while ( iter.hasNext() )    {

            soItemRecord =  iter.next();
            if (soItemRecord.getSOLineItem() == dependantSOLineItem ){
                break;
            }
        }


        // soItemRecord is null here only when soItems is empty. When no line matches, it holds the
        // last item and processing starts from that one.
        if (soItemRecord == null  ){
            logger.fatal("Was not able to find dependantSOLineItem in the list of soItems.");
            return;
        }

        int type = soItemRecord.getTypeID();

        boolean special;

        // Now loop through the remaining records
        // looking for more lines items that need
        // to be added as dependant line items.
        //
        do {
            OrderItem orderItem = new OrderItem();
            // The first record is added whatever its type. A type other than these three adds an
            // OrderItem with none of the fields below set.
            if (type == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ){
                // 3 = discount line
                orderItem.setOrderItemType(3);
                orderItem.setQuantity(soItemRecord.getAdjustPercentage());
                orderItem.setDescription(soItemRecord.getProductNum() );           // ItemInvRet/Desc
                orderItem.setTaxable(soItemRecord.isTaxableFlag());

                try
                {

                    ItemAdjustRecord discount = itemAdjustManager.findByID(soItemRecord.getItemAdjustID());
                    if (discount != null) {
                        ASAccountRecord accIncome = getAccountRecord(
                                discount.getIncomeAsAccountID(), "Acct ID Discount Income", "");
                        orderItem.setIncomeASAccountRecord( accIncome );
                        ASAccountRecord accExpense = getAccountRecord(
                                discount.getExpenseAsAccountID(), "Acct ID Discount Expense", "");
                        orderItem.setExpenseAccount( accExpense );
                    }
                    else {
                        logger.warn("Unable to find Discount record (ItemAdjust): "+soItemRecord.getItemAdjustID());
                    }
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
            else if (type == SOItemTypeConst.SUBTOTAL.getId() ){
                // 1 = subtotal line
                orderItem.setOrderItemType(1);
                orderItem.setDescription(soItemRecord.getDescription());           // ItemInvRet/Desc

            }
            else if (type ==  SOItemTypeConst.TAX.getId() ){
                // If there is a tax item with percentage = 0 then
                // there is no tax code on this order. There should
                // not be a line item in QB. Bailout now.
                //
                if (soItemRecord.getAdjustPercentage().equals(0)){
                    break;
                }

                // 5 = other tax line
                orderItem.setOrderItemType(5);
                orderItem.setQuantity(new Quantity(soItemRecord.getAdjustPercentage().toString()));
                orderItem.setName(soItemRecord.getProductNum());
                orderItem.setDescription(soItemRecord.getProductNum()+ " - " +soItemRecord.getDescription());           // ItemInvRet/Desc
                orderItem.setTaxable(false);

            }

            // Subtotal lines carry no class.
            if ( orderItem.getOrderItemType() != 1){
                orderItem.setQbClass(lookup.getFullQBClassName(soItemRecord.getQbClassID()));
            }
            order.add(orderItem);


            // Check to see if there are anymore dependent
            // items.
            //
            special = false;

            // The line that ends the chain is taken from the iterator but not added.
            if ( iter.hasNext() ){
                soItemRecord = iter.next();
                type = soItemRecord.getTypeID();

                if (    type == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
                        type == SOItemTypeConst.SUBTOTAL.getId() ||
                        (type == SOItemTypeConst.TAX.getId() &&
                                soItemRecord.getAdjustPercentage().greaterThan(0) )){

                    special = true;
                }
            }

        }    while (special);

        logger.trace("Leaving addAnyOtherSpecials");
    }


    /**
     * exportAll customers and vendors that were recently created or modified
     *
     * @return true if all records were exported
     */
    private boolean exportCustomerOrVendors(int postType)
    {
        logger.trace("Entering exportCustomerOrVendors()");

        boolean hadErrors = false;
        // Get PostRecord objects from data store
        //
        Collection<PostRecord> items = postManager.findAllForExport(1, postType, 10);

        // If there are no records, simply return true, nothing to do
        //
        if (items.size()==0 ){
            logger.trace("Leaving exportCustomerOrVendors");
            return true;
        }
        // Sets the attempt total with = rather than adding to it, so each call replaces the
        // previous count for that row.
        if (postType==60)
            exportCounters[1][1] = items.size();
        else
        if (postType==70)
            exportCounters[0][1] = items.size();

        // Connects only when there is work. From here on, the finally block closes the connection
        // on every path.
        if ( !connect() )
        {
            logger.trace("Leaving exportCustomerOrVendors");
            return false;
        }
        try
        {
            Date date = new Date();

            for (PostRecord postRecord : items)
            {
                // Vendor
                //
                if (postType==60)
                {
                    if (updateVendor(postRecord.getRefID()))
                    {
                        postRecord.setStatusID(20);
                        postRecord.setDatePosted(date);
                        save(postRecord);
                        exportCounters[1][0]++;
                    }
                    else
                    {
                        hadErrors = true;
                    }
                }
                // Customer
                //
                else if (postType==70)
                {
                    if (updateCustomer(postRecord.getRefID()))
                    {
                        postRecord.setStatusID(20);
                        postRecord.setDatePosted(date);
                        save(postRecord);
                        exportCounters[0][0]++;
                    }
                    else
                    {
                        hadErrors = true;
                    }
                }
            }

            // Commits even when some records failed, so the successful ones are kept. The call
            // still returns false.
            commit();

            if (hadErrors)
            {
                appendErrorMessage(accountingDriver.getErrorMessage());
                return false;
            }

        } catch (SQLException e) {
            rollback();
            String errorMessage = "Was not able to save and commit the PostRecords.";
            logger.fatal( errorMessage );
            appendErrorMessage(errorMessage);

            return false;
        } catch (InvalidTypeException e) {
            rollback();
            String errorMessage = "Was not able to save and commit the PostRecords.";
            logger.fatal( errorMessage );
            appendErrorMessage(errorMessage);

            return false;
        }
        finally
        {
            closeConnection();
        }

        logger.trace("Leaving exportCustomerOrVendors");

        return true;
    }



    /**
     * Updates the post records of each order with the status and external ids.
     * @param orders
     * @return number of orders that were posted
     */
    private int updateOrderRecords(ArrayList<IOrder> orders) {

        logger.trace("Entering updateOrderRecords()");

        int numPosted = 0;

        // The cast requires every element to be an Order. Each order is committed separately, so
        // one failure does not stop the rest.
        for (IOrder anyOrder : orders) {

            Order order = (Order) anyOrder;

            if (updateOrderRecord(order)) {
                numPosted++;
            }
        }

        logger.trace("Leaving updateOrderRecords");

        return numPosted;
    }

    /**
     * Updates the post records of the order with the status and external ids.
     * @param order
     * @return true if the order was posted and its records were saved
     */
    private boolean updateOrderRecord(Order order) {

        logger.trace("Entering updateOrderRecord()");

        BaseRecord baseRecord = null;

        try
        {
            Date date = new Date();

            // An unposted order saves nothing, still commits, and returns false.
            if (order.isPosted() == true){

                baseRecord = order.getBaseRecord();

                // SO
                //
                if (baseRecord instanceof PostSORecord){
                    PostSORecord postSORecord = (PostSORecord) baseRecord;
                    postSORecord.setDatePosted(date);
                    postSORecord.setExtRefNumber(order.getRefNumber());
                    postSORecord.setExtTxnHash(order.getEditSequence());
                    postSORecord.setExtTxnID(order.getTxnID());
                    postSORecord.setExtTxnNumber(order.getTxnNumber());
                    // SO records go to status 60 and PO records to 40 in the branch below.
                    postSORecord.setStatusID(60);

                    save(postSORecord);
                }
                // PO
                //
                else if (baseRecord instanceof PostPORecord) {
                    PostPORecord postPORecord = (PostPORecord) baseRecord;

                    postPORecord.setDatePosted(date);
                    postPORecord.setExtRefNumber(order.getRefNumber());
                    postPORecord.setExtTxnHash(order.getEditSequence());
                    postPORecord.setExtTxnID(order.getTxnID());
                    postPORecord.setExtTxnNumber(order.getTxnNumber());
                    postPORecord.setStatusID(40);

                    save(postPORecord);

                }

                // Update line items.
                //
                Iterator itemIter = order.getItemIterator();

                while( itemIter.hasNext() ) {

                    OrderItem orderItem = (OrderItem)itemIter.next();

                    baseRecord = orderItem.getBaseRecord();

                    if (baseRecord != null){
                        // PostSOItem Object
                        //
                        if (baseRecord instanceof PostSOItemRecord) {
                            PostSOItemRecord orgPostSOItemRecord = (PostSOItemRecord) baseRecord;

                            // One SO item may have several post rows, and all of them get this
                            // order line's external IDs.
                            List<PostSOItemRecord> allPostSOItemRecords = postSOItemManager.findAllByPostSOIDSOItemID(orgPostSOItemRecord.getPostSOID(), orgPostSOItemRecord.getSOItemID());

                            for ( PostSOItemRecord postSOItemRecord : allPostSOItemRecords) {
                                postSOItemRecord.setExtTxnLineID(orderItem.getTxnLineID());
                                postSOItemRecord.setExtTxnID(orderItem.getTxnID());
                                postSOItemRecord.setExtTxnHash(orderItem.getEditSequence());
                                postSOItemRecord.setExtRefNumber(orderItem.getRefNumber());

                                save(postSOItemRecord);
                            }

                        }
                        // POItem object
                        //
                        else if (baseRecord instanceof PostPOItemRecord) {
                            PostPOItemRecord postPOItemRecord = (PostPOItemRecord) baseRecord;
                            postPOItemRecord.setExtTxnLineID(orderItem.getTxnLineID());
                            postPOItemRecord.setExtRefNumber(orderItem.getRefNumber());
                            postPOItemRecord.setExtTxnID(orderItem.getTxnID());
                            postPOItemRecord.setExtTxnHash(orderItem.getEditSequence());

                            save(postPOItemRecord);

                        }
                        else {
                            logger.fatal("Encountered an unexpected record type.");
                        }
                    }

                }  // while (itemIter.hasNext())

                // The payment's post record is marked 20 and given the order's external
                // transaction values.
                if (order.getPayment() != null){
                    PostRecord postRecord = ((Payment) order.getPayment()).getPostRecord();
                    if (postRecord == null){
                        logger.fatal("Should have been a postrecord associate with this payment.");
                    }

                    postRecord.setStatusID(20);
                    postRecord.setDatePosted(date);
                    postRecord.setRefNumber(order.getRefNumber());
                    postRecord.setTxnID(order.getTxnID());
                    postRecord.setEditSequence(order.getEditSequence());
                    save(postRecord);

                }

            }  // if (order.isPosted() == true)

            commit();

        }
        catch (Exception e)
        {
            // baseRecord holds the last record touched, so its ID points at the record being
            // handled when the exception was thrown. The rollback undoes all saves for this order.
            e.printStackTrace();

            StringBuilder errorMessage = new StringBuilder("updatePostRecords:  ");
            errorMessage.append(e.getMessage());
            if (baseRecord != null) {
                errorMessage.append("  BaseRecord.ID = ").append(baseRecord.getID());
            }
            rollback();
            logger.fatal(errorMessage);
            appendErrorMessage(errorMessage.toString());
            return false;
        }

        logger.trace("Leaving updateOrderRecord");
        return order.isPosted();


    }

	/**
	 * This does the Bill/Vendor Credit for not Export Inventory eventlets
	 */
	public boolean getBillsOrVendorCredits(ArrayList<IOrder> bills, ArrayList<IOrder> vendorCredits) {
		logger.trace("Entering getBillsOrVendorCredits()");
		boolean retValue = true; // Assume all Bill/Credit should be exported.
		Order order;

		// Only PostPOs with status 30 are read here. Each becomes a bill or a vendor credit
		// depending on the sign of its total.
		List<PostPORecord> postPORecords = postPOManager.findAllByStatusID(30);
		for (PostPORecord postPORecord : postPORecords) {
			order = postPOToOrder(postPORecord);

			// this manages Bills $0 with credits and positives. If there are more credit return lines, it should be a Credit.
			boolean isForCredit = false;
			// A zero total can't be classed by sign, so the line mix decides. With more
			// credit-return lines than normal lines the order becomes a credit, and a tie stays a
			// bill.
			if (order.getTotal().isZero()) {
				isForCredit = this.thereAreMoreCreditReturns(order);
			}

			if (order.getTotal().isNegative() || isForCredit) {
				order.setTransactionID(AcctTransConst.ACCT_TRAN_VENDOR_CREDIT.getId());
				vendorCredits.add(order);
			} else {
				order.setTransactionID(AcctTransConst.ACCT_TRAN_BILL.getId());
				bills.add(order);
			}
		}
		logger.trace("Leaving getBillsOrVendorCredits");
		return retValue;
	}

	// verify if the transaction has more credit return lines than regular.
	private boolean thereAreMoreCreditReturns(Order order) {
		logger.trace("Entering thereAreMoreCreditReturns()");
		int numOfReturns = 0;
		int numOfNormals = 0;
		OrderItem orderItem;
		Iterator iter = order.getItemIterator();
		while (iter.hasNext()) {
			orderItem = (OrderItem) iter.next();

			// Type 4 is what postPOToOrder sets on credit return and misc credit lines. Types 7
			// and 0 count as normal. Type 6 (unbilled shipping) and all other types count toward
			// neither side.
			if (orderItem.getOrderItemType() == 4) {
				numOfReturns++;
			} else if (orderItem.getOrderItemType() == 7
					|| orderItem.getOrderItemType() == 0) {
				numOfNormals++;
			}
		}

		logger.trace("Leaving thereAreMoreCreditReturns");
		return (numOfReturns > numOfNormals);
	}

	/**
	 * Converts a PostPO into an order.
	 */
	private Order postPOToOrder(PostPORecord postPORecord) {
		logger.trace("Entering postPOToOrder()");
		RepositoryAccounts repo = this.threadContext.getBean(RepositoryAccounts.class);
		PartRecord partRecord;
		ASAccountRecord asAccountRecord;
		PORecord poRecord;
		POItemRecord poItemRecord = null;
		UOMModule uomModule = EVEModule.getInstance(UOMModule.class);
		CostingMethodConst costingMethodID = CostManager.getCostingMethod();
		StringBuilder desc;
		Order order;
		ReceiptItemRecord receiptItemRecord = null;

		try {
			List<PostPOItemRecord> postPOItemRecords = this.postPOItemManager.findAllByPostPOID(postPORecord.getID());
			// Asserts run only when enabled. Without them, an empty list yields an order with no
			// items.
			assert postPOItemRecords.size() > 0 : "postPOToOrder: There should have been some PostPOItems";
			poRecord = this.cachedLookup.getPO(postPORecord.getPOID());
			order = poToOrder(poRecord);
			order.setBaseRecord(postPORecord);

			Date date = postPORecord.getPostDate();
			order.setDate(date);
			order.setDatePosted(date);

			Collection<POItemRecord> poItems = this.poItemManager.findAllByPOID(postPORecord.getPOID());

			for (PostPOItemRecord postPOItemRecord : postPOItemRecords) {
				OrderItem orderItem = new OrderItem();
				order.add(orderItem);
				orderItem.setBaseRecord(postPOItemRecord);

				/* Determine if this is an Misc PO Item Add */
				if (postPOItemRecord.getPOItemID() == 0) {
					// Create the equivalent PO Item
					poItemRecord = new POItemRecord();
					receiptItemRecord = this.cachedLookup.getReceiptItem(postPOItemRecord.getRecordID());
					partRecord = this.cachedLookup.getPart(receiptItemRecord.getPartID());
					poItemRecord.setPartID(partRecord.getID());
					poItemRecord.setPartNum(partRecord.getNum());
					poItemRecord.setUOMID(partRecord.getUomID());
					poItemRecord.setDescription(partRecord.getDescription());
					poItemRecord.setQbClassID(1);
					poItemRecord.setTypeID(POItemTypeConst.PURCHASE.getId());
					VendorRecord vendorRecord = this.cachedLookup.getVendor(poRecord.getVendorID());
					order.setVendorAddressRecord(this.addressManager.getDefaultForAccountID(vendorRecord.getAccountID()));
					order.setVendorRecord(vendorRecord);
				} else {
					poItemRecord = findPOItemByID(postPOItemRecord.getPOItemID(), poItems);
					// With assertions off, a null here fails at the first use below, and the
					// general catch returns a null order.
					assert poItemRecord != null : "Trying to get a poItemRecord that is not setup properly.";
				}

				Quantity qty = postPOItemRecord.getQty();// if there is a postPoItem this is the final quantity

				Money totalCost = postPOItemRecord.getPostedTotalCost();// if there is a postPoItem this is
																		// the final cost
																		// (Actual Cost)

				orderItem.setQuantity(qty);
				// Unit cost is derived from the posted totals, e.g. 25.00 over qty 4 gives 6.25.
				Money unitCost = totalCost.divide(qty.doubleValue());
				orderItem.setUnitAmount(unitCost);
				orderItem.setTotalPrice(totalCost);

				orderItem.setName(poItemRecord.getPartNum());

				/* deal with landed costs and Credit Returns */
				if (poItemRecord.getTypeID() == POItemTypeConst.CREDIT_RETURN.getId() || // Credit Return
						poItemRecord.getTypeID() == POItemTypeConst.MISC_CREDIT.getId()) { // Misc Credit

					orderItem.setLandedTotalCost(totalCost); // Record the PostPO Total cost as the LandedCost
				} else { // Regular Item
					// The item was already added to the order above. Skipping leaves it there with
					// quantity and costs but no description, accounts or customer.
					receiptItemRecord = this.cachedLookup.getReceiptItem(postPOItemRecord.getRecordID());
					if (receiptItemRecord == null) {
						appendErrorMessage("Could not find Receipt Item : " + postPOItemRecord.getRecordID()
								+ " for PO ID : " + postPORecord.getPOID());
						continue; // Skip this item
					}
					// Record the LandedCost in the Item Receipt Record as the LandedCost
					orderItem.setLandedTotalCost(receiptItemRecord.getLandedTotalCost());
				}

				// A line with no part gets the default inventory account and MISC part type, and
				// its UOM name is always added to the description.
				if (poItemRecord.getPartID() == 0) {
					if (mapParts) {
						desc = new StringBuilder(poItemRecord.getPartNum());
						desc.append(" - ").append(poItemRecord.getDescription());
					} else {
						desc = new StringBuilder(poItemRecord.getDescription());
					}
					desc.append("  (UOM = ").append(uomModule.getUOMName(poItemRecord.getUOMID())).append(")");
					asAccountRecord = getDefaultAccount(null, DA_INVENTORY, "Part");
					orderItem.setInventoryAssetAccount(asAccountRecord);
					orderItem.setPartType(PartTypeConst.MISC);
				} else {
					partRecord = this.cachedLookup.getPart(poItemRecord.getPartID());
					if (mapParts) {
						desc = new StringBuilder(partRecord.getNum());
						desc.append(" - ").append(poItemRecord.getDescription());
					} else {
						desc = new StringBuilder(poItemRecord.getDescription());
					}

					int poUomID = poItemRecord.getUOMID();
					int partUomID = partRecord.getUomID();
					// The UOM is named in the description only when the PO unit differs from the
					// part's own unit.
					if (poUomID != partUomID) {
						desc.append("  (UOM = ").append(uomModule.getUOMName(poUomID)).append(")");
					}
					orderItem.setPartType(PartTypeConst.getConstant(partRecord.getTypeID()));

					if (partRecord.getTypeID() == PartTypeConst.INVENTORY.getId()) {
						// Drop-ship inventory never enters stock, so it is posted to the COGS
						// default instead of the inventory asset.
						if (poRecord.getTypeID() == POTypeConst.DROP_SHIP.getId()) {
							asAccountRecord = getDefaultAccount(partRecord, DA_COGS, "Part");
						} else {
							asAccountRecord = getDefaultAccount(partRecord, DA_INVENTORY, "Part");
						}
						orderItem.setInventoryAssetAccount(asAccountRecord);
					} else {
						asAccountRecord = getDefaultAccount(partRecord, DA_EXPENSE, "Part");
						orderItem.setExpenseAccount(asAccountRecord);
						// The expense type account should have a Shipping Accrual Account
						if (partRecord.getTypeID() == PartTypeConst.SHIPPING.getId()) {
							// Uses the partrecord to get the Shipping Accrual account, not the default
							asAccountRecord = getAccountRecord(partRecord.getAdjustmentAccountID(),
									"Acct ID ShippingAccrual", "Non-inventory Item");
							orderItem.setShippingAccrualAccount(asAccountRecord);
							/*
							 * shipping not billed to the vendor is recorded as a variance to the shipping accrual
							 * account.
							 */
							if (null != receiptItemRecord && !receiptItemRecord.isBillVendorFlag()) {
								// Type 6 marks shipping the vendor does not bill. Its billed total
								// is carried as variance on the shipping accrual account.
								orderItem.setOrderItemType(6);
								orderItem.setTotalVariance(receiptItemRecord.getBilledTotalCost(), asAccountRecord);
							}
						}
					}
					if (poItemRecord.getTypeID() == POItemTypeConst.CREDIT_RETURN.getId() // Credit Return
							|| poItemRecord.getTypeID() == POItemTypeConst.MISC_CREDIT.getId()) { // Misc Credit
						// This overrides the type 6 set above, so a credit-returned shipping line
						// counts as a return.
						orderItem.setOrderItemType(4);
					}
					// Standard-cost variance applies only to stocked inventory parts on
					// non-drop-ship POs.
					if (costingMethodID == CostingMethodConst.CM_STANDARD
							&& partRecord.getTypeID() == PartTypeConst.INVENTORY.getId()
							&& poRecord.getTypeID() != POTypeConst.DROP_SHIP.getId()) {
						// Calculate the unit cost. Note this is not the standard cost
						Money uCost = orderItem.getLandedTotalCost().divide(qty.doubleValue());

						if (orderItem.getOrderItemType() == 4) {
							uCost = uCost.negate();
						}
						// First we need to convert the price to the part unit of measure if it was different.
						if (poUomID != partUomID) {
							// The standard cost is per part unit, so the PO-unit cost is converted
							// before comparing.
							uCost = UOMModule.convertMoney(uCost, poUomID, partUomID);
						}
						// Taking the absolute value lets a credit line compare against the
						// positive standard cost.
						uCost = uCost.abs(); // this keeps the sign of the transaction line independent on QB

						asAccountRecord = getAccountRecord(partRecord.getVarianceAccountID(), "Acct ID Cost Variance",
								"Part");

						// Variance is everywhere except for Out-Sourced PO's
						if (poItemRecord.getTypeID() != POItemTypeConst.OUT_SOURCED.getId()) {
							// Skip if the costs are the same.
							if (!uCost.equals(postPOItemRecord.getStdCost())) {
								// Variance Amount = (stdCost * PO qty in part units) - LandedTotalCost
								Quantity q = qty;
								if (poUomID != partUomID) {
									// The quantity is also put in part units. For example, 2 PO
									// units of 12 become 24, and at a standard cost of 2.00 that
									// gives 48.00.
									q = UOMModule.convertQty(q, poUomID, partUomID);
								}
								Money totalStandardCost = postPOItemRecord.getStdCost().multiply(q.doubleValue());
								Money variance;
								// For example, a landed total of 50.00 against a standard total of
								// 48.00 gives a variance of -2.00. Credit lines add the landed
								// cost instead of subtracting it.
								if (orderItem.getOrderItemType() == 4) {
									variance = totalStandardCost.add(orderItem.getLandedTotalCost());
								} else {
									variance = totalStandardCost.subtract(orderItem.getLandedTotalCost());
								}
								orderItem.setTotalVariance(variance, asAccountRecord);
							}
						} else { // Out-Sourced PO
							// Out-sourced lines post the full negated cost as variance, and no
							// comparison is made.
							orderItem.setTotalVariance(uCost.negate().multiply(orderItem.getQuantity()), asAccountRecord);
						}

					} else if (poItemRecord.getTypeID() == POItemTypeConst.CREDIT_RETURN.getId()
							&& partRecord.getTypeID() == PartTypeConst.INVENTORY.getId()) { // If the unitcost is getting
																							// modified lets record some
																							// variance.

						Money curTotalCostForQty;
						// A positive RecordID is read as a ship item, whose current cost is used.
						// Otherwise the posted total is used.
						if (postPOItemRecord.getRecordID() > 0) {
							ShipItemRecord shipItemRecord = this.cachedLookup.getShipItem(postPOItemRecord
									.getRecordID());
							// Get the current total cost from the ship item
							curTotalCostForQty = shipItemRecord.getTotalCost();
						} else {
							// We don't have a Ship item, use the posted total cost.
							curTotalCostForQty = totalCost;
						}
						// Get the unit cost from the POItem + the qty that is returned to correctly adjust the COGS.
						Money totalCostReturned = poItemRecord.getUnitCost().multiply(postPOItemRecord.getQty());
						// For example, 3 returned at a PO unit cost of 4.00 gives 12.00. A ship
						// cost of 10.50 then posts -1.50 to the part's COGS account.
						totalCostReturned = totalCostReturned.abs(); // this keeps the sign of the transaction line
																		// independent on QB
						if (!totalCostReturned.equals(curTotalCostForQty)) {
							// Only adjust the cogs if the cost is different.
							Money variance = curTotalCostForQty.subtract(totalCostReturned);
							asAccountRecord = getAccountRecord(partRecord.getCogsAccountID(), "Acct ID cogsAccount",
									"Part return");
							orderItem.setTotalVariance(variance, asAccountRecord);
							orderItem.setCogsAccount(asAccountRecord);
						}
					}
				}

				// The property is read for every line. Any value other than "true", ignoring case,
				// leaves notes out.
				boolean addPONotes = System.getProperty(PROPERTY_EXPORT_ORDER_ITEM_NOTE) == null ? false : (new Boolean(System
						.getProperty(PROPERTY_EXPORT_ORDER_ITEM_NOTE))).booleanValue();
				// Add the notes to the memo line only if configured to do so.
				if (addPONotes && (poItemRecord.getNote() != null) && (!poItemRecord.getNote().isEmpty())) {
					desc.append(" - Note: ").append(poItemRecord.getNote());
				}

				// The receipt item may not have been read yet on this line. It is needed to find
				// the line's customer.
				if (receiptItemRecord == null) {
					receiptItemRecord = this.cachedLookup.getReceiptItem(postPOItemRecord.getRecordID());
				}

				// Only a positive customer ID attaches a customer entity. Otherwise the line
				// carries none.
				if (receiptItemRecord != null && receiptItemRecord.getCustomerID() > 0) {
					CustomerRecord customer = this.customerManager.findByID(receiptItemRecord.getCustomerID());
					Address address = LogicAddress.getDefault(repo.getAddressesByAccountID(customer.getAccountID()));

					IEntity cust = accountingDriver.getEntity(customer, address);
					orderItem.setCustomer(cust);

				} else {
					orderItem.setCustomer(null);
				}
				orderItem.setDescription(desc.toString());

				orderItem.setQbClass(this.lookup.getFullQBClassName(poItemRecord.getQbClassID()));
			}
		} catch (SQLException e) {
			String errorMessage = "Was not able to find an expected Record.";
			logger.fatal(errorMessage);
			appendErrorMessage(errorMessage);
			order = null;

		} catch (Exception e) {
			logger.fatal(e.getMessage());
			appendErrorMessage(e.getMessage());
			order = null;
		}
		logger.trace("Leaving postPOToOrder");
		return order;
	}

	/**
	 * Export the item receipts of all PostPOs with status 10
	 */
	public boolean exportItemReceipts() {

		logger.trace("Entering exportItemReceipts()");
		boolean connectFlag = false;
		List<PostPORecord> postPORecords = this.postPOManager
				.findAllByStatusID(10);
		// With nothing pending, no connection is opened and the export counts as a success.
		if (postPORecords.size() == 0) {
			logger.trace("Leaving exportItemReceipts");
			return true;
		}

		StringBuilder errMsg = new StringBuilder();
		Order order;
		Date date = new Date();

		try {
			if (!connect()) {
				logger.trace("Leaving exportItemReceipts");
				return false;
			}
			connectFlag = true;
			for (PostPORecord postPORecord : postPORecords) {
				order = postPOToOrder(postPORecord);
				// Index 11 counts item receipts: slot 1 holds attempts and slot 0 holds successes.
				exportCounters[11][1]++;

				try {
					ArrayList<IOrder> myOrders = new ArrayList<IOrder>();
					myOrders.add(order);
					if (!accountingDriver.createItemReceipts(myOrders)) {
						errMsg.append(accountingDriver.getErrorMessage());
					} else {
						// Save item receipt info
						// If the extTxnID exists make a copy and connect it.
						if (postPORecord.getExtTxnID() != null && postPORecord.getExtTxnID().length() > 0) {
							postPORecord = (PostPORecord) postPORecord.clone();
							this.postPOManager.connectRecord(postPORecord);
						}

						postPORecord.setExtRefNumber(order.getRefNumber());
						postPORecord.setExtTxnHash(order.getEditSequence());
						postPORecord.setExtTxnID(order.getTxnID());
						postPORecord.setExtTxnNumber(order.getTxnNumber());
						postPORecord.setDatePosted(date);
						postPORecord.setDateLastModified(date);
						// Status 20 takes the PostPO out of the status 10 set, so it is not
						// exported again.
						postPORecord.setStatusID(20);
						save(postPORecord);
						// Save item receipt lines info
						OrderItem orderItem;
						PostPOItemRecord postPOItemRecord;

						// Each line's base record is the PostPOItem set in postPOToOrder, so the
						// external line IDs go back to the matching rows.
						for (Iterator iter = order.getItemIterator(); iter.hasNext();) {
							orderItem = (OrderItem) iter.next();
							postPOItemRecord = (PostPOItemRecord) orderItem.getBaseRecord();
							postPOItemRecord.setExtTxnLineID(orderItem.getTxnLineID());
							postPOItemRecord.setExtRefNumber(orderItem.getRefNumber());
							postPOItemRecord.setExtTxnID(orderItem.getTxnID());
							postPOItemRecord.setExtTxnHash(orderItem.getEditSequence());
							save(postPOItemRecord);
						}
						exportCounters[11][0]++;
						// Commits happen once per PostPO, so a later failure rolls back only that
						// PostPO.
						commit();
					}
				} catch (SQLException e) {
					// SQL and type errors are collected and the loop goes on. Other exceptions
					// leave the loop, and the finally block still closes the connection.
					rollback();
					logger.error(e.getMessage());
					errMsg.append(e.getMessage());
				} catch (InvalidTypeException e) {
					rollback();
					logger.error(e.getMessage());
					errMsg.append(e.getMessage());
				}
			}// End For loop
		} finally {
			if (connectFlag) {
				closeConnection();
			}
		}
		// Any collected error makes the whole call return false, even though the PostPOs that
		// succeeded stay committed.
		if (errMsg.length() > 0) {
			logger.error(errMsg.toString());
			appendErrorMessage(errMsg.toString());
			return false;
		}
		logger.trace("Leaving exportItemReceipts");
		return true;
	}

	/**
	 * Remove item receipt lines for reconciled items
	 * 
	 * @return success/failure
	 */
	public boolean deleteReconciledItemReceipts() {
		logger.trace("Entering deleteReconciledItemReceipts()");

		boolean connectFlag = false;
		StringBuilder errMsg = new StringBuilder();

		try {
			if (!connect()) {
				logger.trace("Leaving deleteReconciledItemReceipts");
				return false;
			}
			connectFlag = true;
			List<PostPORecord> postPORecords = this.postPOManager.findAllPreviouslyOnItemReceipts();
			boolean postPOFailed;

			for (PostPORecord postPORecord : postPORecords) {
				postPOFailed = false;
				exportCounters[12][1]++;
				try {
					List<PostPOItemRecord> postPOItemRecords = this.postPOItemManager.findAllByPostPOID(postPORecord
							.getID());
					assert postPOItemRecords.size() > 0 : "There should always be PostPOItems associated with a PostPO";

					// The first line's receipt decides the path for the whole PostPO.
					PostPOItemRecord firstPostPOItem = postPOItemRecords.get(0);
					ReceiptItemRecord receiptItemRecord = this.cachedLookup
							.getReceiptItem(firstPostPOItem.getRecordID());
					ReceiptRecord receiptRecord = this.cachedLookup.getReceipt(receiptItemRecord.getReceiptID());
					String txnID = postPORecord.getExtTxnID();
					// The edit sequence is passed to the driver as a StringBuilder. Whatever it
					// holds after the call is saved on the other PostPO that shares the
					// transaction.
					StringBuilder editSequence = new StringBuilder(postPORecord.getExtTxnHash());
					// A receipt in status 40 has its whole item receipt deleted.
					if (receiptRecord.getStatusID() == 40) {
						postPOFailed = deleteItemReceipt(errMsg, txnID, postPOFailed, postPORecord);
					} else {
						// find out if there are other PostPOItemRecords associated with this TxnID
						List<PostPOItemRecord> remainingPostPOItemRecords = this.postPOItemManager
								.findAllByTxnIDNotOnPostPOID(txnID, postPORecord.getID());

						// When no other PostPO has lines on this transaction, the whole item
						// receipt can go.
						if (remainingPostPOItemRecords.size() == 0) {
							// we can go ahead and delete the whole Item Receipt
							postPOFailed = deleteItemReceipt(errMsg, txnID, postPOFailed, postPORecord);
						} else {
							// don't delete the item receipt, only remove the Item Receipt Lines.
							List<String> listOfExpenseIDs = new ArrayList<String>();
							// This list holds the line IDs of the other PostPOs' lines on the
							// transaction. The expense list is always sent empty.
							List<String> listOfItemLineIDs = new ArrayList<String>();

							// adding the list of items lines. Nothing is done with the expense lines yet.
							for (PostPOItemRecord postPOItemRecord : remainingPostPOItemRecords) {
								listOfItemLineIDs.add(postPOItemRecord.getExtTxnLineID());
							}

							if (!accountingExportDriver.deleteItemReceiptLines(txnID, editSequence, listOfExpenseIDs,
									listOfItemLineIDs)) {
								// Error code 20 is logged and skipped; any other error fails this PostPO
								if (accountingDriver.getErrorCode() == 20) {
									logger.info("Could not delete the ItemReceipt line items.  txnID = " + txnID);
									logger.info("Assuming it is deleting and moving on.");
								} else {
									logger.info("Could not delete the ItemReceipt line items.  txnID = " + txnID);
									errMsg.append(accountingDriver.getErrorMessage());
									postPOFailed = true;
								}
							}
							// Get the PostPORecord that is not us, but is on the same Item Receipt.
							PostPORecord otherPostPORecord = this.postPOManager.findByExtTxnIDNotThisOne(txnID,
									postPORecord.getID());

							assert otherPostPORecord != null;

							// Update the editSequence for the Item Receipt
							otherPostPORecord.setExtTxnHash(editSequence.toString());
							save(otherPostPORecord);

						}
					}
					// External IDs are cleared only on success. The commit below still runs either
					// way, keeping the other PostPO's updated edit sequence.
					if (!postPOFailed) {
						for (PostPOItemRecord postPOItemRecord : postPOItemRecords) {
							postPOItemRecord.setExtTxnLineID("");
							postPOItemRecord.setExtTxnHash("");
							postPOItemRecord.setExtTxnID("");
							postPOItemRecord.setExtRefNumber("");

							save(postPOItemRecord);
						}
						postPORecord.setExtTxnID("");
						postPORecord.setExtTxnHash("");
						// A zero transaction number and a null post date make the PostPO look
						// never exported.
						postPORecord.setExtTxnNumber(0);
						postPORecord.setExtRefNumber("");
						postPORecord.setDatePosted(null);
						save(postPORecord);
						exportCounters[12][0]++;
					}
					commit();
				} catch (Exception e) {
					rollback();
					logger.info("Problems in deleteReconciledItemReceipts", e);
				}
			}
			if (errMsg.length() > 0) {
				logger.error(errMsg.toString());
				appendErrorMessage(errMsg.toString());
				return false;
			}
		} catch (SQLException e) {
			logger.error(e.getMessage());
			return false;
		} finally {
			if (connectFlag) {
				closeConnection();
			}
		}
		logger.trace("Leaving deleteReconciledItemReceipts");
		return true;
	}

	/**
	 * Returns postPOFailed unchanged unless the delete fails with error code 10. Callers must use
	 * the return value, because the boolean argument is passed by value.
	 */
	private boolean deleteItemReceipt(StringBuilder errMsg, String txnID, boolean postPOFailed, PostPORecord postPORecord) throws SQLException {
		if (!accountingExportDriver.deleteItemReceipt(txnID)){
			PORecord poRecord = poManager.findByID(postPORecord.getPOID());
			// Only error code 10 counts as a failure. Any other error is logged and the Item
			// Receipt is treated as already deleted.
			if (accountingDriver.getErrorCode() == 10){
				errMsg.append("Could not delete a Item Receipt associated with a receipt for PO# ").append(poRecord.getNum()).append(".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n").append(accountingDriver.getErrorMessage());
				postPOFailed = true;
			} else {
				logger.debug("Could not delete a ItemReceipt associated with a receipt for PO# " + poRecord.getNum() + ".  Assuming it's deleted.  txnID = " + txnID);
			}
		}
		return postPOFailed;
	}

	/**
	 * Delete any PostPOItemRecords and PostPORecords marked as being voided.
	 * Do all of this while we have a connection to the accountingDriver.
	 */
	public boolean deleteVoidedPostPOItems() {
		logger.trace("Entering deleteVoidedPostPOItems()");
		boolean connectFlag = false;
		StringBuilder errMsg = new StringBuilder();
		try {
			if (!connect()){
				logger.trace("Leaving deleteVoidedPostPOItems");
				return false;
			}
			connectFlag = true;
			List<PostPORecord> postPORecords = postPOManager.findAllByStatusID(1030);
			postPORecords.addAll(postPOManager.findAllByStatusID(1010));
			for (PostPORecord postPORecord : postPORecords) {
				exportCounters[14][1]++;
				try {
					List<PostPOItemRecord> postPOItemRecords = postPOItemManager.findAllByPostPOID(postPORecord.getID());
					boolean postPOFailed = false;
					PostPORecord anotherPostPORecord;
					// An empty ExtTxnID skips the shared-transaction lookup. The record then takes
					// the whole-transaction delete path with an empty txnID.
					if (postPORecord.getExtTxnID().isEmpty()) {
						anotherPostPORecord =  null;
					} else {
						anotherPostPORecord = postPOManager.findByExtTxnIDNotThisOne(postPORecord.getExtTxnID(), postPORecord.getID());
					}
					String txnID = postPORecord.getExtTxnID();
					// editSequence is passed as a StringBuilder, and whatever it holds after the
					// line delete is saved on the other PostPO record that shares this
					// transaction. That record then carries the transaction's latest hash.
					StringBuilder editSequence = new StringBuilder(postPORecord.getExtTxnHash());
					if (postPOItemRecords.size() > 0 && anotherPostPORecord != null) {
						// Only the other PostPO records that share this transaction supply line
						// IDs. This record's own lines are never listed, and the expense list is
						// always passed empty.
						List<PostPOItemRecord> remainingPostPOItemRecords = postPOItemManager.findAllByTxnIDNotOnPostPOID(txnID, postPORecord.getID());
						assert remainingPostPOItemRecords.size() > 0;
						List<String> listOfExpenseIDs = new ArrayList<>();
						List<String> listOfItemLineIDs = new ArrayList<>();
						for (PostPOItemRecord postPOItemRecord : remainingPostPOItemRecords) {
							listOfItemLineIDs.add(postPOItemRecord.getExtTxnLineID());
						}
						// Status 1030 records are handled as Bills. The other queried status,
						// 1010, is handled as Item Receipts.
						if (postPORecord.getStatusID() == 1030) {
							if (!accountingExportDriver.deleteBillLines(txnID, editSequence, listOfExpenseIDs, listOfItemLineIDs)) {
								PORecord poRecord = poManager.findByID(postPORecord.getPOID());
								if (accountingDriver.getErrorCode() == 10) {
									errMsg.append("Could not delete Bill line items associated with a receipt for PO# ").append(poRecord.getNum()).append(".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n").append(accountingDriver.getErrorMessage());
									postPOFailed = true;
								} else {
									logger.debug("Could not delete a Bill line items associated with a receipt for PO# " + poRecord.getNum() + ".  Assuming it's deleted.  txnID = " + txnID);
								}
								logger.debug("Could not delete the Bill line items.  txnID = " + txnID);
							}
						} else {
							if (!accountingExportDriver.deleteItemReceiptLines(txnID, editSequence, listOfExpenseIDs, listOfItemLineIDs)) {
								PORecord poRecord = poManager.findByID(postPORecord.getPOID());
								if (accountingDriver.getErrorCode() == 10) {
									errMsg.append("Could not delete a Item Receipt line items associated with a receipt for PO# ").append(poRecord.getNum()).append(".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n").append(accountingDriver.getErrorMessage());
									postPOFailed = true;
								} else {
									logger.debug("Could not delete a ItemReceipt line items associated with a receipt for PO# " + poRecord.getNum() + ".  Assuming it's deleted.  txnID = " + txnID);
								}
								logger.debug("Could not delete the ItemReceipt line items.  txnID = " + txnID);
							}
						}
						if (!postPOFailed) {
							PostPORecord otherPostPORecord = postPOManager.findByExtTxnIDNotThisOne(txnID, postPORecord.getID());
							assert otherPostPORecord != null;
							otherPostPORecord.setExtTxnHash(editSequence.toString());
							save(otherPostPORecord);
						}
					} else {
						if (postPORecord.getStatusID() == 1030) {
							if (!accountingExportDriver.deleteBill(txnID)) {
								PORecord poRecord = poManager.findByID(postPORecord.getPOID());
								if (accountingDriver.getErrorCode() == 10) {
									errMsg.append("Could not delete a Bill associated with a receipt for PO# ").append(poRecord.getNum()).append(".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n").append(accountingDriver.getErrorMessage());
									postPOFailed = true;
								} else {
									logger.debug("Could not delete a Bill associated with a receipt for PO# " + poRecord.getNum() + ".  Assuming it's deleted.  txnID = " + txnID);
								}
							}
						} else {
							postPOFailed = deleteItemReceipt(errMsg, txnID, postPOFailed, postPORecord);
						}
					}
					// Local rows are deleted only when the remote delete succeeded or failed with
					// an error code other than 10. A code 10 failure keeps the rows so the next
					// run retries them.
					if (!postPOFailed) {
						for (PostPOItemRecord postPOItemRecord : postPOItemRecords) {
							delete(postPOItemRecord);
						}
						delete(postPORecord);
						exportCounters[14][0]++;
					}
					// Each PostPO record commits or rolls back on its own. An exception on one
					// record does not stop the loop, and that record is not added to errMsg.
					commit();
				} catch (Exception e) {
					rollback();
					logger.warn("Problems in deleteVoidedPostPOItems", e);
				}
			}
			if (errMsg.length() > 0) {
				logger.warn(errMsg);
				appendErrorMessage(errMsg.toString());
				return false;
			}
		} finally {
			if (connectFlag){
				closeConnection();
			}
		}
		logger.trace("Leaving deleteVoidedPostPOItems");
		return true;
	}

	/**
	 * Delete any PostXOItemRecords and PostXORecords marked as being voided.
	 * Do all of this while we have a connection to the accountingDriver.
	 */
	public boolean deleteVoidedPostXOItems() {
		logger.trace("Entering deleteVoidedPostXOItems()");
		boolean connectFlag = false;
		StringBuilder errMsg = new StringBuilder();
		try {
			if (!connect()){
				logger.trace("Leaving deleteVoidedPostXOItems");
				return false;
			}
			connectFlag = true;
			List<PostXORecord> postXORecords = postXOManager.findAllByStatusID(1070);
			for (PostXORecord postXORecord : postXORecords) {
				exportCounters[14][1]++;
				String txnID = postXORecord.getExtTxnID();
				// A code 10 failure leaves the PostXO record and its items in place for a later
				// run. Other failures are also left in place, with only a debug log.
				if (!accountingExportDriver.deleteJournalEntry(txnID)) {
					XORecord xoRecord = xoManager.findByID(postXORecord.getXOID());
					if (accountingDriver.getErrorCode() == 10) {
						errMsg.append("Could not delete the Journal Entry associated with a receipt for XO# ").append(xoRecord.getNum()).append(".  It is currently locked by QuickBooks.  Cancel any changes in QuickBooks and try again.\n\n").append(accountingDriver.getErrorMessage());
					} else {
						logger.debug("Could not delete the Journal Entry associated with a receipt for XO# " + xoRecord.getNum() + ".  Assuming it's deleted.  txnID = " + txnID);
					}
				} else {
					List<PostXOItemRecord> postXOItemRecords = postXOItemManager.findAllByPostXOID(postXORecord.getID());
					for (PostXOItemRecord postXOItemRecord : postXOItemRecords) {
						delete(postXOItemRecord);
					}
					delete(postXORecord);
					exportCounters[14][0]++;
				}
			}
			// There is one commit for the whole loop. An exception anywhere rolls back every
			// deletion made in this run and returns false without adding to the shared error
			// message.
			commit();
			if (errMsg.length() > 0) {
				logger.error(errMsg.toString());
				appendErrorMessage(errMsg.toString());
				return false;
			}
		} catch (SQLException e) {
			rollback();
			logger.error(e.getMessage());
			return false;
		} catch (Exception e) {
			rollback();
			logger.error(e.getMessage());
			return false;
		} finally {
			if (connectFlag){
				closeConnection();
			}
		}
		logger.trace("Leaving deleteVoidedPostXOItems");
		return true;
	}

	/**
	 * Export the COGS for items on shipments that have been marked as reconciled.
	 *
	 * @return true for success, false for failure
	 */
	public boolean exportReconciledShipItems() {
		logger.trace("Entering exportReconciledShipItems()");
		boolean connectFlag = false;
		// All three lists are read before connecting. exportCounters[13][1] is their combined
		// size, and [13][0] counts records committed.
		List<PostSOItemRecord> postSOItemRecords = postSOItemManager.findAllUpdatedSincePost(20);
		exportCounters[13][1] = postSOItemRecords.size();
		List<PostSOItemRecord> dropShippedPostSOItemRecords = postSOItemManager.findAllReconciledDropShips();
		exportCounters[13][1] += dropShippedPostSOItemRecords.size();
		List<PostSOItemRecord> posPostSOItemRecords = postSOItemManager.findAllUpdatedPOSSincePost();
		exportCounters[13][1] += posPostSOItemRecords.size();
		StringBuilder errMsg = new StringBuilder();
		try {
			if (!connect()) {
				logger.trace("Leaving exportReconciledShipItems");
				return false;
			}
			connectFlag = true;
			// Drop ships take the receipt's landed cost as posted cost without editing any journal
			// entry.
			for (PostSOItemRecord postSOItemRecord : dropShippedPostSOItemRecords) {
				try {
					ReceiptItemRecord receiptItemRecord = cachedLookup.getReceiptItem(postSOItemRecord.getRecordID());
					postSOItemRecord.setPostedTotalCost(receiptItemRecord.getLandedTotalCost());
					save(postSOItemRecord);
					commit();
					exportCounters[13][0]++;
				} catch (SQLException e) {
					rollback();
					errMsg.append(e.getMessage());
				}catch (InvalidTypeException e) {
					rollback();
					errMsg.append(e.getMessage());
				}
			}
			for (PostSOItemRecord postSOItemRecord : postSOItemRecords) {
				try {
					ShipItemRecord shipItemRecord = cachedLookup.getShipItem(postSOItemRecord.getRecordID());
					Money totalCost = shipItemRecord.getTotalCost();
					updatePostedSoItemJournalEntries(postSOItemRecord, totalCost);
				} catch (SQLException e) {
					rollback();
					errMsg.append(e.getMessage());
				}catch (InvalidTypeException e) {
					rollback();
					errMsg.append(e.getMessage());
				}
			}
			for (PostSOItemRecord postSOItemRecord : posPostSOItemRecords) {
				try {
					SOItemRecord soItemRecord = cachedLookup.getSOItem(postSOItemRecord.getRecordID());
					Money totalCost = soItemRecord.getTotalCost();
					updatePostedSoItemJournalEntries(postSOItemRecord, totalCost);
				} catch (SQLException e) {
					rollback();
					errMsg.append(e.getMessage());
				}catch (InvalidTypeException e) {
					rollback();
					errMsg.append(e.getMessage());
				}
			}
			if (errMsg.length() > 0) {
				logger.error(errMsg.toString());
				appendErrorMessage(errMsg.toString());
				return false;
			}
		} finally {
			if (connectFlag){
				closeConnection();
			}
		}
		logger.trace("Leaving exportReconciledShipItems");
		return true;
	}

	private void updatePostedSoItemJournalEntries(
			PostSOItemRecord postSOItemRecord, Money totalCost)
			throws SQLException, InvalidTypeException {
		String txnID = postSOItemRecord.getExtTxnID();
		String txnHash = postSOItemRecord.getExtTxnHash();
		String txnLineID = postSOItemRecord.getExtTxnLineID();
		// With a null or empty txnID, no journal entry is edited. The new cost is only recorded
		// locally.
		if (txnID != null && txnID.length() > 0) {
			// Example: current cost 125.00 and posted cost 100.00 give a diff of 25.00, which is
			// sent as the journal entry edit. The posted cost then becomes 125.00, so the next run
			// sends 0.00.
			Money diff = totalCost.subtract(postSOItemRecord.getPostedTotalCost());
			// A failed edit is only logged. The posted cost below is still saved, so this
			// difference is not sent again in later runs.
			if (!accountingExportDriver.editJournalEntry(txnID, txnHash, txnLineID, diff, true)) {
				logger.warn(accountingDriver.getErrorMessage());
			}
		}
		postSOItemRecord.setPostedTotalCost(totalCost);
		save(postSOItemRecord);
		commit();
		exportCounters[13][0]++;
	}

	private ASAccountRecord getAccountRecord(int accountID, String propertyKey, String referencingObject) throws SQLException {
		logger.trace("Entering getAccountRecord()");
		ASAccountRecord asAccountRecord = null;
		// A non-positive ID or an inactive account falls back to the default account named by the
		// system property propertyKey.
		if (accountID > 0){ // If there is a specific account, use that.
			asAccountRecord = cachedLookup
					.getASAccount(accountID);
			if (!asAccountRecord.isActiveFlag()) {
				asAccountRecord = null;
				logger.warn("A " + referencingObject + " was trying to reference an account that is no longer active in QuickBooks.  Using the default account instead:  Key = " + propertyKey);
			}
		}
		if (asAccountRecord == null) { // ...otherwise, use
			// the default.
			asAccountRecord = cachedLookup
					.getASAccount(cachedLookup
							.getIntSysProperties(propertyKey));
		}
		// With no usable default, this throws NullPointerException carrying a user-facing message
		// rather than returning null.
		if (asAccountRecord == null || asAccountRecord.getID() < 1) {
			throw new NullPointerException(
					"Unable to find default account for: " + propertyKey + " for a " + referencingObject + ".  Please go through the Accounting Configuration Wizard and specify an account.");
		}
		logger.trace("Leaving getAccountRecord");
		return asAccountRecord;
	}

	/**
	 * Method to return list of Accounts held in Accounting Software.
	 */
	public ArrayList<Account> getAccountList(){
		logger.trace("Entering getAccountList()");
		// Returns an empty list when the driver cannot be initialized, so callers cannot tell that
		// case from an empty account list.
		if (accountingDriver == null && !initializeAcctDriver()){
			logger.trace("Leaving getAccountList");
			return new ArrayList<Account>();
		}
		ArrayList<Account> accountList = new ArrayList<Account>();
		for (QBAccount qbAccount : getAccountListAll()) {
			Account account = FBObjectFactory.createAccount();
			account.setAccountingID(qbAccount.getAccountingID());
			account.setAccountType(qbAccount.getAccountType().getID());
			account.setBalance(qbAccount.getBalance());
			account.setName(qbAccount.getName());
			accountList.add(account);
		}
		logger.trace("Leaving getAccountList");
		return accountList;
	}

	public Account getAccount(String name){
		logger.trace("Entering getAccount()");
		if (accountingDriver == null && !initializeAcctDriver()){
			logger.trace("Leaving getAccount");
			return null;
		}
		if (!accountingDriver.connect()){
			logger.trace("Leaving getAccount");
			return null;
		}
		try {
			AccountRet accountRet = accountingDriver.getAccount(name);
			if (accountRet == null) {
				return null;
			}
			// Parsing through float keeps about 7 significant digits. For example, "12345678.91"
			// becomes 1.2345679E7. A non-numeric balance throws NumberFormatException.
			Money balance = new Money(Float.valueOf(accountRet.getBalance()).floatValue());
			Account account = FBObjectFactory.createAccount();
			account.setAccountingID(accountRet.getListCore().getListID());
			account.setAccountType(accountRet.getAccountType().getID());
			account.setBalance(balance);
			account.setName(accountRet.getName());
			account.setAccountNumber(accountRet.getAccountNumber());
			return account;
		} finally {
			// The connection is closed on every path, including when no account matches.
			accountingDriver.closeConnection();
			logger.trace("Leaving getAccount");
		}
	}

	/**
	 * Replaces any existing map, discarding cached class names.
	 */
	public void initCache(){
		cachedHashMapOfFullClassName = new HashMap<Integer, String>();
	}
	
	/**
	 * Unlike getAccountList, this does not initialize the driver. A missing driver and a failed
	 * connect both give an empty list, the same result as no accounts.
	 */
	public ArrayList<QBAccount> getAccountListAll(){
		if (accountingDriver == null || !accountingDriver.connect()){
			return new ArrayList<QBAccount>();
		}
		try {
			return accountingDriver.getAccountList();
		} finally {
			accountingDriver.closeConnection();
		}
	}

	protected void appendErrorMessage(String newErrorMessage){
		// Messages are separated by a blank line. For example, "A" followed by "B" gives "A\n\nB".
		if (errorMessage.length() > 0){
			errorMessage.append("\n\n");
		}
		errorMessage.append(newErrorMessage);
	}

	public String getErrorMessage(){
		return errorMessage.toString();
	}

	/**
	 * Call the syncmanager and tell it to sync all entities
	 * needing to be sync'ed.
	 */
	private boolean syncAll(){
		logger.trace("Entering syncAll()");
		SyncManager syncManager = new SyncManager(this, accountingDriver);
		boolean retStatus = syncManager.syncAll();
		// Accounts are updated only after a fully successful sync.
		if (!retStatus){
			appendErrorMessage(syncManager.getErrorMessage());
		} else {
			updateAccounts();
		}
		logger.trace("Leaving syncAll");
		return retStatus;
	}

	/**
	 * Fetch and export any unposted orders to the accounting software.
	 */
	public boolean exportOrders() {
		logger.trace("Entering exportOrders()");
		boolean retValue = true;
		ArrayList<IOrder> bills = new ArrayList<IOrder>();
		ArrayList<IOrder> vendorCredits = new ArrayList<IOrder>();
		// When deleting reconciled Item Receipts failed, bills and vendor credits are not
		// gathered. Their lists stay empty and their totals are 0.
		if (!deletingReconciledItemReceiptsFailed && !getBillsOrVendorCredits(bills, vendorCredits)) {
			retValue = false;
		}
		ArrayList<IOrder> invoices = new ArrayList<IOrder>();
		ArrayList<IOrder> salesReceipts = new ArrayList<IOrder>();
		ArrayList<IOrder> creditMemos = new ArrayList<IOrder>();
		if (!getInvoicesSalesReceiptsOrRefunds(invoices, salesReceipts, creditMemos)) {
			retValue = false;
		}
		// Payments are gathered before connecting and are tied only to the invoices found above.
		ArrayList<POSTransactionRecord> payments = getExportedPaymentsToTieToInvoices(invoices);
		exportCounters[2][1] = bills.size();
		exportCounters[3][1] = vendorCredits.size();
		exportCounters[4][1] = invoices.size();
		exportCounters[5][1] = creditMemos.size();
		exportCounters[6][1] = salesReceipts.size();
		// A failed connect returns before the completion flags in column 2 are set.
		if (!connect()) {
			logger.trace("Leaving exportOrders");
			return false;
		}
		try {
			StringBuilder eMsg = new StringBuilder();
			// Vendor credits are exported before bills, and invoices before sales receipts and
			// credit memos. A handler's failure does not stop the handlers after it.
			if (!handleVendorCredits(vendorCredits, eMsg)) {
				retValue = false;
			}
			if (!handleBills(bills, eMsg)) {
				retValue = false;
			}

			if (!handleInvoices(invoices, payments, eMsg)) {
				retValue = false;
			}
			if (!handleSalesReceipts(salesReceipts, eMsg)) {
				retValue = false;
			}
			if (!handleCreditMemos(creditMemos, eMsg)) {
				retValue = false;
			}
			if (eMsg.length() > 0) {
				appendErrorMessage(eMsg.toString());
			}
		} finally {
			closeConnection();
		}
		// The completion flags are set whenever the connection succeeded, even if some handlers
		// returned false.
		exportCounters[2][2] = 1;
		exportCounters[3][2] = 1;
		exportCounters[4][2] = 1;
		exportCounters[5][2] = 1;
		exportCounters[6][2] = 1;
		logger.trace("Leaving exportOrders");
		return retValue;
	}

	private boolean handleInvoices(Collection<IOrder> invoices, ArrayList<POSTransactionRecord> payments, StringBuilder errorMessages) {
		boolean retValue = true;
		int invoicesDone = 0;
		// Postings are derived once from the payments and shared by every invoice.
		ArrayList<PostRecord> postings = getPostings(payments);
		for (IOrder invoice : invoices) {
			if (!accountingExportDriver.createInvoice(invoice, payments, postings)) {
				errorMessages.append(accountingDriver.getErrorMessage());
				retValue = false;
			}
			// The order record is updated even when createInvoice failed. The counter therefore
			// counts updated records, not successful exports.
			if (updateOrderRecord((Order)invoice)) {
				invoicesDone++;
				exportCounters[4][0] = invoicesDone;
			}
		}
		exportCounters[4][2] = 1;
		return retValue;
	}

	private boolean handleVendorCredits(Collection<IOrder> orders, StringBuilder errorMessages) {
		boolean retValue = true;
		int numDone = 0;
		for (IOrder order : orders) {
			if (!accountingDriver.createVendorCredit(order)) {
				errorMessages.append(accountingDriver.getErrorMessage());
				retValue = false;
			}
			// As with invoices, the order record is updated whether or not the vendor credit was
			// created.
			if (updateOrderRecord((Order) order)) {
				numDone++;
				exportCounters[3][0] = numDone;
			}
		}
		exportCounters[3][2] = 1;
		return retValue;
	}

	private boolean handleBills(Collection<IOrder> orders, StringBuilder errorMsgBuffer) {
		boolean retValue = true;
		int numDone = 0;
		for (IOrder order : orders) {
			if (!accountingDriver.createBill(order)) {
				errorMsgBuffer.append(accountingDriver.getErrorMessage());
				retValue = false;
			}
			// The record is updated even when createBill failed, so the counter tracks updated
			// records, not created bills.
			if (updateOrderRecord((Order) order)) {
				numDone++;
				exportCounters[2][0] = numDone;
			}
		}
		// Marks this export slot finished whether or not any order succeeded.
		exportCounters[2][2] = 1;

		return retValue;
	}
	
	private boolean handleSalesReceipts(Collection<IOrder> invoices,
			StringBuilder errorMessage) {

		boolean returnme = true;
		int done = 0;
		for (IOrder invoice : invoices) {
			if (!accountingExportDriver.createSalesReceipt(invoice)) {
				errorMessage.append(accountingDriver.getErrorMessage());
				returnme = false;
			}
			if (updateOrderRecord((Order) invoice)) {
				done++;
				exportCounters[6][0] = done;
			}
		}
		exportCounters[6][2] = 1;

		return returnme;

	}
	private boolean handleCreditMemos(Collection<IOrder> invoices,
			StringBuilder errorMessage) {

		boolean returnme = true;
		int done = 0;
		for (IOrder invoice : invoices) {
			if (!accountingExportDriver.createCreditMemo(invoice)) {
				errorMessage.append(accountingDriver.getErrorMessage());
				returnme = false;
			}
			if (updateOrderRecord((Order) invoice)) {
				done++;
				exportCounters[5][0] = done;
			}
		}
		exportCounters[5][2] = 1;

		return returnme;

	}
	
	private ArrayList<PostRecord> getPostings(
			ArrayList<POSTransactionRecord> payments) {
		logger.trace("Entering getPostings()");
		ArrayList<PostRecord> returnme = new ArrayList<PostRecord>();
		for (POSTransactionRecord payment : payments) {
			List<PostRecord> postings = postManager.findAllByTypeIDAndRefID(
					40, payment.getID());
			// A payment is included only when it has exactly one posting. Payments with none or
			// with duplicates are skipped.
			if (postings.size() == 1) {
				returnme.add(postings.get(0));
			}
		}
		logger.trace("Leaving getPostings");
		return returnme;
	}
	
	private ArrayList<POSTransactionRecord> getExportedPaymentsToTieToInvoices(
			ArrayList<IOrder> invoices) {
		logger.trace("Entering getExportedPaymentsToTieToInvoices()");
		ArrayList<POSTransactionRecord> paymentsReturn = new ArrayList<POSTransactionRecord>();
		for (IOrder invoice : invoices) {
			int soID = invoice.getId();
			Collection<POSTransactionRecord> payments = null;
			try {
				payments = posTransactionManager.findAllBySOID(soID);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			if (payments != null) {
				for (POSTransactionRecord payment : payments) {
					if (hasBeenExported(payment)) {
						paymentsReturn.add(payment);
					}
				}
			}
		}
		logger.trace("Leaving getExportedPaymentsToTieToInvoices");
		return paymentsReturn;
	}
	
	private boolean hasBeenExported(POSTransactionRecord payment) {
		logger.trace("Entering hasBeenExported()");
		boolean returnme = false;
		List<PostRecord> posting = postManager.findAllByTypeIDAndRefID(
				40, payment.getID());
		if (posting.size() > 1) {
			logger
					.debug("Why are we getting a payment into the PostTable twice?");
		}
		// Only the last posting decides the result. With no postings the payment counts as not
		// exported.
		for (PostRecord myPost : posting) {
			returnme = (myPost.getDatePosted() != null) ? true : false;
		}
		logger.trace("Leaving hasBeenExported");
		return returnme;
	}
	
	private void setAllExportingDone() {
		for (int i = 0; i < exportCounters.length; i++) {
			exportCounters[i][2] = 1;
		}
	}
	public boolean exportAll() {
		EVEvent response = exportAll(null);
		// Success means the response carries no "FAIL" entry.
		return response.get("FAIL") == null;
	}

	public ASAccountRecord getASAccount(String asAccountName, Integer asAccountID)
			throws SQLException {

		ASAccountRecord desiredASAccount = null;
		// The name takes precedence over the ID. If both are null, the result is null.
		if (asAccountName != null) {
			desiredASAccount = asAccountManager.findByName(asAccountName);
		} else if (asAccountID != null) {
			desiredASAccount = asAccountManager.findByID(asAccountID);
		}
		return desiredASAccount;
	}

	public ArrayList<AccountFBData>	getASAccountList() {
		// The shared map is rebuilt on every call and holds only active accounts, keyed by ID.
		listAccountData = new HashMap<Integer, AccountFBData>();
		logger.trace("Entering getASAccountList()");
		ArrayList<ASAccountRecord> accounts = asAccountManager.getAll();
		ArrayList<AccountFBData> ret = new ArrayList<AccountFBData>();
		for (ASAccountRecord asAccountRecord : accounts) {
			if (!asAccountRecord.isActiveFlag()){
				continue;
			}
			AccountFBData fbDataFromASAccountRecord = getAccountFBDataFromASAccountRecord(asAccountRecord);
			ret.add(fbDataFromASAccountRecord);
			
			listAccountData.put(fbDataFromASAccountRecord.getId(), fbDataFromASAccountRecord);
		}
		// Sorted by AccountFBData's natural ordering.
		Collections.sort(ret);
		logger.trace("Leaving getASAccountList");
		return ret;
	}
	
	
	public static AccountFBData getAccountFBDataFromASAccountRecord(ASAccountRecord asAccountRecord) {
		
		return new AccountFBDataImpl(asAccountRecord.getName(), asAccountRecord
				.getID(), ASAccountTypeConst.getConstant(asAccountRecord
				.getTypeID()), asAccountRecord.isActiveFlag(), asAccountRecord.getAccountNumber());
	}
	
	
	public boolean saveItems(
			Collection<OneToManyWrapper> items,
			int locationID, 
			HashMap<Integer, ArrayList<BOMItem>> assemblies,
			InventoryModule inventoryModule, 
			boolean importQuantity
			) throws SapiException {
		logger.trace("Entering saveItems()");
		ObjectManager objectManager = SapiFactory.createSapiCreator(this).createObjectManager();
		PartRecord partRecord = null;
		// The total is increased once per batch and the done count once per saved part. The same
		// slot is also used by importDiscountItems.
		importCounters[5][1] += items.size();
		for (OneToManyWrapper item : items) {
			try {
				partRecord = (PartRecord) item.getObject();
				ProductRecord product = null;
				PartReorderRecord reorderRec = null;
				VendorPartsRecord vendorPartRecord = null;
				String vendorName = null;
				
				ArrayList<BOMItem> bomItems = null;
				ArrayList<CustomField> customFields = null;
				
				// Associations are told apart by runtime type. A list's kind is judged by its
				// first element, so an empty list is ignored.
				for (Object ob : item.getAssociations()) {
					if (ob instanceof ProductRecord)
						product = (ProductRecord) ob;
					else if (ob instanceof PartReorderRecord)
						reorderRec = (PartReorderRecord) ob;
					else if (ob instanceof VendorPartsRecord)
						vendorPartRecord = (VendorPartsRecord) ob;
					else if (ob instanceof ArrayList){
						ArrayList list = (ArrayList)ob;
						if (list.size() > 0){
							if(list.get(0) instanceof BOMItem) bomItems = (ArrayList<BOMItem>) ob;
							else if (list.get(0) instanceof CustomField) customFields = (ArrayList<CustomField>) ob;
						}
					}
					else if (ob instanceof String && ob.toString().startsWith("VP|")) {
						//Extract the vendor name 
						vendorName = ob.toString();
					}
				}
				// The quantity on hand arrives in the cycle count tolerance field
				Quantity quantityOnHand = partRecord.getCycleCountTol();
				partRecord.setCycleCountTol(new Quantity(0L));
				// The part is connected and saved first, because the product, reorder and
				// vendor-part records below take their part ID from it.
				partRecord = partManager.connect(partRecord);
				save(partRecord);
				
				if (product != null) {
					product.setPartID(partRecord.getID());
					product = productManager.connect(product);
					save(product);
				}
				
				if (reorderRec != null) {
					reorderRec.setPartID(partRecord.getID());
					reorderRec = partReorderManager.connect(reorderRec);
					save(reorderRec);
				}
				
				if (vendorPartRecord != null && vendorName != null) {
					//Remove the 'VP|' prefix from the incoming vendorName
					String vendorNameReal = vendorName.substring(3);
					VendorRecord vendorRecord = vendorManager.findByName(vendorNameReal);
					if(vendorRecord != null) {
						//Record vendor and part relationship
						vendorPartRecord.setPartID(partRecord.getID());
						vendorPartRecord.setVendorID(vendorRecord.getID());
						vendorPartRecord.setUOMID(partRecord.getUomID());
						vendorPartRecord = vendorPartsManager.connect(vendorPartRecord);
						save(vendorPartRecord);
					}
				}
				
				
				
				// Component lists are held back until every batch is saved, so components imported
				// in later batches can still be found by number.
				if (bomItems != null && assemblies != null) {
					// We'll need to save this until all parts are imported.
					assemblies.put(partRecord.getID(), bomItems);
				}
				
				// Imports custom field data for the part.
				if (customFields != null) {
					importCustomFields(customFields, PartRecord.RECORD_TYPE, partRecord.getID());
				}
				
				// A quantity is only stocked when importing quantities and it is above zero. With
				// quantities on, a negative quantity matches neither this branch nor the next, so
				// it adds no tag and no average cost.
				if (importQuantity == true && quantityOnHand.greaterThan(0)){
					Tag tag = FBObjectFactory.createTag();
					tag.setPartID(partRecord.getID());
					tag.setLocation(objectManager.getLocation(locationID));
					try {
						ArrayList<SerialBox> serialList = null;
						Quantity qty = quantityOnHand;
						int cvtFromUOM = 1;
						int cvtToUOM = 1;
						String note = null;
						Date actionDate = new Date();
						// The total cost is the standard cost times the quantity on hand, e.g.
						// 2.50 × 4 = 10.00.
						Money totalCost = partRecord.getStdCost().multiply(quantityOnHand);
						inventoryModule.addInventoryTag(tag, qty, totalCost , serialList, cvtFromUOM, cvtToUOM, note, actionDate, -1, -1);
					} catch (Exception e){
						logger.warn("Trying to update Quantity on Hand failed for the following part: " + partRecord.getNum());
					}
				}
				else if (importQuantity == false || quantityOnHand.equals(Quantity.quantityZero)) {
					Money avgCost = partRecord.getStdCost();
					if (avgCost != null && !avgCost.equals(Money.moneyZero))
						costManager.addEmptyAverageCost(partRecord.getID(), avgCost);
				}
				
				importCounters[5][0]++;
			} catch (SQLException e) {
				if (partRecord != null){
					logger.warn("There was a problem trying to save the following part: " +  partRecord.getNum());
				}
			}
		}

		logger.trace("Leaving saveItems");
		// Always true. Failures show up only in the logs and in the counters.
		return true;
	}
	public void importShipMethods() {
		logger.trace("Entering importShipMethods()");
		try {
			accountingImportDriver.initGetItems();
			while (accountingImportDriver.hasMoreItems()){
				Collection<CarrierRecord> items = accountingImportDriver.getShipMethods();
				// A missing batch throws so the catch rolls back this batch. Batches already
				// committed stay saved.
				if (items == null){
					throw new SapiException(6006);
				}
				importCounters[0][1] += items.size();
				for (CarrierRecord carrierRecord : items){
					// Records are connected before the checks, and ones without a name or with a
					// name already in use are skipped.
					carrierRecord = carrierManager.connect(carrierRecord);
					if (carrierRecord.getName() == null){
						continue;
					}
					
					if (!carrierManager.isNameUnique(0, carrierRecord.getName())){
						continue;
					}
					save(carrierRecord);
					importCounters[0][0]++;
				}
	
				commit();
			}
		} catch (Exception e){
			rollback();
		}
		logger.trace("Leaving importShipMethods");
	}
	
	public void importInventoryGroups(){
		logger.trace("Entering importInventoryGroups()");
		try {
			accountingImportDriver.initGetItems();
			while (accountingImportDriver.hasMoreIter()){
				Collection items = accountingImportDriver.getInventoryGroups();
				if (items == null){
					throw new SapiException(6006);
				}
				saveItemGroups(items);
				commit();
			}
		} catch (Exception e){
			rollback();
		}
		logger.trace("Leaving importInventoryGroups");
	}
	
	public void importInventoryAssemblies(int locationID, InventoryModule inventoryModule, boolean importInventoryQuantities) {
		logger.trace("Entering importInventoryAssemblies()");
		try {
			BOMModule bomModule = getInstance(BOMModule.class);
		
			accountingImportDriver.initGetItems();
			// Stores the BOM items until all assemblies have been saved. This then allows us to connect
			// BOMItems to the correct Parts.
			HashMap<Integer, ArrayList<BOMItem>> assemblies = new HashMap<Integer, ArrayList<BOMItem>>();
			
			while (accountingImportDriver.hasMoreIter()){
				
				Collection<OneToManyWrapper> items = accountingImportDriver.getInventoryAssemblies();
				if (items == null){
					 throw new SapiException(6006);
				}

				// This is assigned rather than added, so after several batches it holds the last
				// batch's size.
				importCounters[6][1] = items.size();
				saveItems(items, locationID, assemblies, inventoryModule, importInventoryQuantities);
				commit();
			}
			
			// Regenerate the assemblies
			for (Integer partID : assemblies.keySet()) {
				PartRecord fgPart = partManager.findByID(partID);
				ArrayList<BOMItem> bomItemsRGs = assemblies.get(partID);
				ArrayList<BOMItem> bomItems = new ArrayList<BOMItem>();
				BOMItem bomItemFG = FBObjectFactory.createBOMItem();
				bomItemFG.setPart(FBObjectFactory.createPart());
				bomItemFG.getPart().setUOM(FBObjectFactory.createUOM());
				bomItemFG.getPart().getUOM().setUOMID(fgPart.getUomID());
				bomItemFG.getPart().setID(partID);
				bomItemFG.setDescription(BOMModule.getBOMItemDefaultDescription(fgPart.getNum(), fgPart.getDescription(), BOMItemTypeConst.FINISHED_GOOD));
				bomItemFG.setQty(Quantity.quantityOne);
				// The finished good sorts after all imported components, e.g. 3 components give
				// sort ID 4.
				bomItemFG.setSortIDConfig(bomItemsRGs.size()+1);
				bomItemFG.setSortIDInstruct(bomItemsRGs.size()+1);
				bomItemFG.setType(BOMItemTypeConst.FINISHED_GOOD);
				bomItemFG.setUOM(FBObjectFactory.createUOM());
				bomItemFG.getUOM().setUOMID(-174);
				bomItems.add(bomItemFG);
				
				for (BOMItem bomItem : bomItemsRGs) {
					try {
						PartRecord subPart = partManager.findByNum(bomItem.getDescription());
						if (subPart != null) {
							bomItem.getPart().setID(subPart.getID());
							bomItem.getPart().getUOM().setUOMID(subPart.getUomID());
							bomItem.setDescription(BOMModule.getBOMItemDefaultDescription(subPart.getNum(), subPart.getDescription(), BOMItemTypeConst.RAW_GOOD));
							bomItems.add(bomItem);
						}
					} catch (SQLException e) { e.printStackTrace(); }
				}
				
				// Create and save a BOM for this Part.
				BOM bom = BOMModule.createNewBOM();
				bom.setNum(fgPart.getNum());
				
				String bomDescription = fgPart.getDescription();
				if (bomDescription != null) {
					bom.setDescription(bomDescription);
				} else bom.setDescription(BOMModule.getBOMItemDefaultDescription(fgPart.getNum(), bomDescription, BOMItemTypeConst.FINISHED_GOOD));
				bom.setNote("Imported from QuickBooks");
				bom.setItems(bomItems);
				bom.setTypeID(0);
				// The type defaults to 0 and is replaced by the first listed BOM type when one
				// exists.
				ArrayList<BOMType> types = bomModule.getListBOMTypes();
				if(types != null && !types.isEmpty()) {
					bom.setTypeID(types.get(0).getId());
				}
				bomModule.saveBOM(bom);
				importCounters[6][0]++;
				// The commit happens after each BOM, so an exception rolls back only the current
				// BOM and stops the rest.
				commit();
			}
		
		} catch (Exception e){
			e.printStackTrace();
			rollback();
			e.printStackTrace();
		}
		logger.trace("Leaving importInventoryAssemblies");
	}

	public void importDiscountItems(){
		logger.trace("Entering importDiscountItems()");
		try {
			accountingImportDriver.initGetItems();
			while (accountingImportDriver.hasMoreIter()){
				
				Collection<ItemAdjustRecord> items = accountingImportDriver.getDiscountItems();
				if (items == null){
					throw new SapiException(6006);
				}
				
				importCounters[5][1] += items.size();
				
				for (ItemAdjustRecord itemAdjustRecord : items){
					itemAdjustRecord = itemAdjustManager.connect(itemAdjustRecord);
					// Uniqueness is tested after connecting, and duplicates are skipped without
					// counting.
					if (!itemAdjustManager.isUnique(itemAdjustRecord)){
						continue;
					}
					save(itemAdjustRecord);
					importCounters[5][0]++;
				}
				commit();
			}
		} catch (Exception e){
			rollback();
		}
		logger.trace("Leaving importDiscountItems");
	}
	public void importOtherChargeItems(InventoryModule inventoryModule){
		logger.trace("Entering importOtherChargeItems()");
		try {
			accountingImportDriver.initGetItems();
			while (accountingImportDriver.hasMoreIter()){
				Collection<OneToManyWrapper> items = accountingImportDriver.getOtherChargeItems();
				if (items == null){
					throw new SapiException(6006);
				}
				// No location, no assembly map and no quantity import, so these items never get
				// tags. Only a non-zero standard cost is kept as average cost.
				saveItems(items, 0, null, inventoryModule, false);
				commit();
			}
		} catch (Exception e){
			rollback();
		}
		logger.trace("Leaving importOtherChargeItems");
	}
	
	public void importServiceItems(int locationID, InventoryModule inventoryModule){
		logger.trace("Entering importServiceItems()");
		try {
			accountingImportDriver.initGetItems();
			while(accountingImportDriver.hasMoreIter()){
				
				Collection<OneToManyWrapper> items = accountingImportDriver.getServiceItems();
				if (items == null){
					throw new SapiException(6006);
				}
				saveItems(items, locationID, null, inventoryModule, false);
				commit();
			}
		} catch (Exception e){
			rollback();
		}
		logger.trace("Leaving importServiceItems");
	}
	public void importNonInventoryItems(InventoryModule inventoryModule){
		logger.trace("Entering importNonInventoryItems()");
		try {
			accountingImportDriver.initGetItems();
			while(accountingImportDriver.hasMoreIter()){
				
				Collection<OneToManyWrapper> items = accountingImportDriver.getNonInventory();
				if (items == null){
					throw new SapiException(6006);
				}
				
				saveItems(items, 0, null, inventoryModule, false);
				
				commit();
			}
		
		} catch (Exception e){
			rollback();
		}
		logger.trace("Leaving importNonInventoryItems");
	}

	public boolean importInventoryItems(int locationID, InventoryModule inventoryModule, boolean importInventoryQuantities){
		logger.trace("Entering importInventoryItems()");
		try {
			accountingImportDriver.initGetItems();

			while(accountingImportDriver.hasMoreIter()){
				ArrayList<OneToManyWrapper> items = accountingImportDriver.getInventory(importInventoryQuantities);
				
				// A missing batch returns false without a rollback. Exceptions roll back and still
				// return true.
				if (items == null) {
					logger.trace("Leaving importInventoryItems");
					return false;
				}
				
				// Quantities are stocked at the given location only when the flag is set.
				saveItems(items, locationID, null, inventoryModule, importInventoryQuantities);
				commit();
			}
		} catch (Exception e){
			rollback();
		}
		logger.trace("Leaving importInventoryItems");
		return true;
	}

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

				taxRateRecord = taxRateManager.connect(taxRateRecord);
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
				paymentTermsRecord = paymentTermsManager.connect(paymentTermsRecord);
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
				contactRecord = contactManager.connect(contactRecord);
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
					logger.fatal("Couldn't find the companyRecord.");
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

	/**
     * get info from the CostManager about a given adjustment (Receiving, etc...)
	 * adjust the inventory counts in the posttable
	 */	
	public void onAdjustInventory( int type, Money amount, Money prevCOGS, Money curCOGS,
									Quantity quantity, int partID, int qbClassID,
									InventoryLogRecord inventoryLogRecord, Date date, int customerID)
		throws java.sql.SQLException
	{
		logger.trace("Entering onAdjustInventory()");
		// For type 5 the passed amount is ignored and replaced by curCOGS minus prevCOGS. With
		// prevCOGS 10.00 and curCOGS 12.50 the post carries 2.50, so both must be non-null for
		// this type.
		if(type == 5)
			amount = curCOGS.subtract(prevCOGS);

		PostRecord		postRecord = postManager.getNewRecord();
		postRecord.setStatusID(10);
		postRecord.setOrderTypeID(1);
		postRecord.setTypeID(50);
		postRecord.setRefID(partID);
		postRecord.setRefItemID(type);
		postRecord.setQuantity(quantity);
		postRecord.setAmount(amount);
		if (customerID > 0)
			postRecord.setCustomerID(customerID);
		if(date != null)
			postRecord.setDateCreated(date);

		// set the orderID with the qbClassID
		postRecord.setOrderID(qbClassID);

		// The post is saved before the log record is linked, so the ID read below comes from the
		// stored post.
		save(postRecord);

		/**
		 * Put the inventoryLogRecord into the InventoryLogTable
		 */
		if(inventoryLogRecord != null) {
			inventoryLogRecord.setTableID(PostRecord.RECORD_TYPE);
			inventoryLogRecord.setRecordID(postRecord.getID());
			// date may be null here and is copied as is, while the post keeps its own default
			// creation date.
			inventoryLogRecord.setEventDate(date);

			// Only a record not yet connected is attached to the log manager before saving.
			if(!inventoryLogRecord.isConnected()) {
				InventoryLogManager inventoryLogManager = InventoryLogManager.getInstance(getDBManager());
				inventoryLogManager.connectRecord(inventoryLogRecord);
			}
			save(inventoryLogRecord);
		}

		if(CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD && type == 1)
		{
			// Get stdCost from Part; calculate standard cost * quantity. Compare with cost and create post entry to
			// account for them and get the final accounting posts correct.

			//find the part record
			PartRecord partRecord = partManager.findByID(partID);
			// Under standard costing a type 1 adjustment gets a second post for stdCost × quantity
			// minus amount, with refItemID 6. With stdCost 4.00, quantity 3 and amount 11.50, the
			// second post carries 0.50, and a negative difference is posted as is.
			Money stdCost = (partRecord.getStdCost()).multiply(quantity);

			// When the actual amount already equals the standard cost, no second post is written.
			if(!stdCost.equals(amount)) {
				Money difference = stdCost.subtract(amount);
				postRecord = postManager.getNewRecord();
				postRecord.setTypeID(50);
				postRecord.setStatusID(10);
				postRecord.setOrderTypeID(1);
				postRecord.setOrderID(qbClassID);
				if (customerID > 0)
					postRecord.setCustomerID(customerID);
				postRecord.setRefID(partID);
				postRecord.setQuantity(quantity);
				postRecord.setAmount(difference);
				postRecord.setRefItemID(6);
				if(date != null)
					postRecord.setDateCreated(date);
				save(postRecord);
			}
		}

		logger.trace("Leaving onAdjustInventory");
	}

	/**
	 * Queries the SysProperties table; if the key exists its value is edited, otherwise a new
	 * record is inserted for the values entered. The value is also set as a system property.
	 * 
	 * @param sysPropertyKey		the string value name for the key
	 * @param sysPropertyValue		the string value name for the value
	 * @throws SQLException			thrown to cause a Rollback on the appropriate data entry
	 */
	public void setSystemProperties(String sysPropertyKey, String sysPropertyValue) throws SQLException{
		SysPropertiesRecord sysPropertyRecord = sysPropertiesManager.findByKey(sysPropertyKey);
		if(sysPropertyRecord == null )
			{
			sysPropertyRecord = sysPropertiesManager.getNewRecord();
			sysPropertyRecord.setSYSKey(sysPropertyKey);
			}
		sysPropertyRecord.setSYSValue(sysPropertyValue);
		// The stored property always gets both flags false, whether it is new or already existed.
		sysPropertyRecord.setWriteAllowed(false);
		sysPropertyRecord.setReadAllowed(false);
		save(sysPropertyRecord);
		// This runs after the record is saved. System.setProperty throws NullPointerException on a
		// null key or value. The value also becomes visible to System.getProperty and
		// Boolean.getBoolean lookups in this JVM.
		System.setProperty(sysPropertyKey, sysPropertyValue);
	}

	@Override
	public String getModuleName() {
		return "Accounting";
	}

	@Override
	public String[] getAccessList() {
		return ACCESS_KEY_LIST;
	}

	/**
	 * When a Customer is changed, that is added/edited, this method should be called to 
	 * update the QBPosts Table.
	 * 
	 * @param customerID is a customer record id
	 * @return int, 0 = ok, -1 = failure
	 * @throws SapiException 
	 */
	public int onCustomerEvent(int customerID) throws SapiException
	{
		logger.trace("Entering onCustomerEvent()");
		int retValue = 0;

		logger.trace("In onCustomerEvent");

		// This check comes before the import check, so a missing accounting setup fails even
		// during an import.
		if(!isAccountingHere()) {
			throw new SapiException(6004);
		}

		if(currentlyImporting) {
            logger.trace("Leaving onCustomerEvent");
            return 0;
		}

		// don't do anything if Mapping Customers
		mapCustomers = false;
		String mapCustomersValue = sysPropertiesManager.getSysProperties("Acct Map Customers");
		if( mapCustomersValue != null ){
			mapCustomers = mapCustomersValue.equalsIgnoreCase("true");
		}
		if( mapCustomers )
		{
			logger.trace("Leaving onCustomerEvent");
			return 0;
		}

		// Are we selected for QB Integration?  Do a null check on adapter first.
		if(accountingDriver == null)
		{
			appendErrorMessage("You are not currently integrated with " +
				"QuickBooks.  Please go through the 'Accounting Configuration " +
					"Wizard' to integrate and then try Exporting/Importing again.");

            logger.trace("Leaving onCustomerEvent");
			return 0;
		}

		try
		{
			PostRecord postRecord = postManager.getNewRecord();
			postRecord.setStatusID(10);
			postRecord.setOrderTypeID(1);
			postRecord.setTypeID(70);
			postRecord.setRefID(customerID);

			// The post is saved and committed even if the customer update fails. It then stays at
			// status 10 and the method returns -1. When on-the-fly updates are off, it is saved at
			// status 10 and the method returns 0.
			boolean hasErrors = false;
			if(updateCVOnTheFly())
			{
				if(updateCustomer(customerID))
				{
					postRecord.setStatusID(20);
					postRecord.setDatePosted(new Date());
				}
				else
				{
					hasErrors = true;
				}
			}

			save(postRecord);
			commit();
			if(hasErrors)
				retValue = -1;
		}
		catch(Exception e)
		{
			rollback();
			String errorMessage = e.getMessage();
			logger.fatal(errorMessage);
			appendErrorMessage(errorMessage);
			retValue = -1;
		}

		logger.trace("Leaving onCustomerEvent");
		return retValue;
	}

	/**
	 * Similar to onCustomerEvent () except for Vendors.
	 * 
	 * @param vendorID is a vendor record id
	 * @return int, 0 = ok, -1 = failure
	 * @throws SapiException 
	 */
	private int onVendorEvent(int vendorID) throws SapiException
	{
		logger.trace("Entering onVendorEvent()");
		int retValue = 0;

		if(!isAccountingHere())
		{
			throw new SapiException(6004);
		}

		if(currentlyImporting) {
            logger.trace("Leaving onVendorEvent");
            return 0;
		}

		// Are you selected for QB Integration?
		if(accountingDriver == null)
		{
			appendErrorMessage("You are not currently integrated with " +
				"QuickBooks.  Please go through the 'Accounting Configuration " +
				"Wizard' to integrate and then try Exporting/Importing again.");
            logger.trace("Leaving onVendorEvent");
			return 0;
		}

		try
		{
			PostRecord postRecord = postManager.getNewRecord();
			postRecord.setStatusID(10);
			postRecord.setOrderTypeID(1);
			postRecord.setTypeID(60);
			postRecord.setRefID(vendorID);

			// Unlike onCustomerEvent, a failed vendor update still returns 0, and no
			// customer-mapping style check applies.
			if(updateCVOnTheFly())
				if(updateVendor(vendorID))
				{
					postRecord.setStatusID(20);
					postRecord.setDatePosted(new Date());
				}

			save(postRecord);
			commit();
		}
		catch(Exception e)
		{
			rollback();
			String errorMessage = e.getMessage();
			logger.fatal(errorMessage);
			appendErrorMessage(errorMessage);
			retValue = -1;
		}

		logger.trace("Leaving onVendorEvent");
		return retValue;
	}

	public int onOrderShippedEvent(int shipID)
	{
		logger.trace("Entering onOrderShippedEvent()");
		int retValue = 0;

		try
		{
			// Boolean.parseBoolean gives false for a missing property. Only an exact "true", in
			// any case, skips the freight post.
			boolean shippingTracking = Boolean.parseBoolean(System.getProperty(SOModule.PROPERTY_SHIPPING_COST));
			if(shippingTracking)
			{
				logger.trace("Leaving onOrderShippedEvent");
				return retValue;
			}

			// find the ShipCartonRecords
			// sum up all freightAmounts
			// if not zero then create a post.
			Collection<ShipCartonRecord> shipCartons = shipCartonManager.findAllByShipID(shipID);
			if(shipCartons.size() <= 0)
			{
				logger.trace("Leaving onOrderShippedEvent");
				return retValue;
			}

			// Freight is summed over all cartons, e.g. 5.25 + 3.10 = 8.35. Only an exact zero
			// total is skipped, so a negative sum is still posted.
			Money shippingCosts = new Money(0L);

			for (ShipCartonRecord shipCartonRecord : shipCartons){
				shippingCosts = shippingCosts.add(shipCartonRecord.getFreightAmount());
			}

			if(shippingCosts.isZero())
			{
				logger.trace("Leaving onOrderShippedEvent");
				return retValue;
			}

			ShipRecord shipRecord = shipManager.findByID(shipID);

			PostRecord postRecord = postManager.getNewRecord();
			postRecord.setStatusID(10);
			postRecord.setDateCreated(new Date());
			postRecord.setTypeID(20);
			postRecord.setOrderTypeID(shipRecord.getOrderTypeID());
			postRecord.setOrderID(shipRecord.getOrderID());
			postRecord.setRefID(shipID);
			postRecord.setRefItemID(shipRecord.getCarrierID());
			// The stored amount is rounded. This method saves but never commits, and only
			// SQLException is caught and turned into 52.
			postRecord.setAmount(shippingCosts.round());

			save(postRecord);
		}
		catch(SQLException e)
		{
			appendErrorMessage(e.getMessage());
			e.printStackTrace();
			retValue = 52;
		}

		logger.trace("Leaving onOrderShippedEvent");
		return retValue;
	}

	/**
	 * When an SOItem is fulfilled an event object will be sent out.. And the listener should act upon
	 * this event and create a Post record and Post Item Record
	 * 
	 * @param soItemID
	 * @param refItemID
	 * @param qtyFulfilled to establish a costing per line item of a simple sales order
	 * @param totalCost transaction total cost amount
	 * @param soItemRecord
	 * @return int, 0
	 * @throws java.sql.SQLException
	 */
	public int onSOItemFulfilled(int soItemID, int refItemID, Quantity qtyFulfilled, Money totalCost,
								 SOItemRecord soItemRecord)
					throws SQLException
	{
		logger.trace("Entering onSOItemFulfilled()");
		// Negative quantities are ignored, but zero passes through and is posted.
		if(qtyFulfilled.isNegative())
		{
			logger.trace("Leaving onSOItemFulfilled");
			return 0;
		}

		// receivedFlag and reconciledFlag are always true on this path, and createBillOnReconcile
		// is always false.
		boolean receivedFlag		= true;
		boolean reconciledFlag		= true;
		boolean createBillOnReconcile	= false;
		Date	date = null;
		PostSOItemRecord postSOItemRecord = null;

		// Credit-return and drop-ship SO items take refItemID as a receipt item ID, not a ship
		// item ID.
		if(soItemRecord.getTypeID() == SOItemTypeConst.CREDIT_RETURN.getId()
			|| soItemRecord.getTypeID() == SOItemTypeConst.DROP_SHIP.getId())
		{
			ReceiptItemRecord receiptItemRecord = receiptItemManager.findByID(refItemID);
			date = receiptItemRecord.getDateReceived();
			postSOItemRecord = postSOItemManager.findByRecordIDTypeSOItemID(refItemID, true/*receipt_item_type*/, soItemID);
		}
		else
		{
			if(soItemTypeHasShipItem(soItemRecord.getTypeID()) && productHasShipItem(soItemRecord.getProductID()))
			{
				reconciledFlag = true;
				// A refItemID of 0 means no ship item, so the whole SO item cost is used.
				if(refItemID == 0)
				{
					totalCost = soItemRecord.getTotalCost();
					date = soItemRecord.getDateLastFulfillment();
				}
				else
				{
					ShipItemRecord shipItemRecord = shipItemManager.findByID(refItemID);
                    if(shipItemRecord == null) {
                        // With no ship item found, cost is prorated by the SO item's fulfilled
                        // quantity. For total 100.00, 4 fulfilled and qtyFulfilled 2: 25.00 × 2 =
                        // 50.00.
                        totalCost = new Money(soItemRecord.getTotalCost().divide(soItemRecord.getQtyFulfilled())).multiply(qtyFulfilled);
                        date = soItemRecord.getDateLastFulfillment();
                    } else {
                        totalCost = shipItemRecord.getTotalCost();
                        postSOItemRecord = postSOItemManager.findByRecordIDTypeSOItemID(shipItemRecord.getID(), false, soItemID);
                        ShipRecord shipRecord = shipManager.findByID(shipItemRecord.getShipID());
                        date = shipRecord.getDateShipped();
                    }
				}
			}
			else
			{
				reconciledFlag = true;
				totalCost = soItemRecord.getTotalCost();
				date = soItemRecord.getDateLastFulfillment();
				// Other item types are posted with refItemID 0, whatever the caller passed.
				refItemID = 0;
			}
		}

		// Any source with no date falls back to the current time.
		if(date == null) date = new Date();

		postSOItemRecord = postSOManager.doCommonStuff(postSOItemRecord, soItemRecord.getID(), refItemID, qtyFulfilled, totalCost,
																   getTransactionManager());
		Date postDate = date;
		boolean isCreditItem = soItemRecord.getTypeID() == POItemTypeConst.CREDIT_RETURN.getId()
							   || soItemRecord.getTypeID() == POItemTypeConst.MISC_CREDIT.getId();
		postSOManager.addItem(postSOItemRecord, isCreditItem,
							receivedFlag, reconciledFlag, createBillOnReconcile,
							soItemRecord.getSOID(), postDate, getTransactionManager());
		logger.trace("Leaving onSOItemFulfilled");
		return 0;
	}

	private boolean soItemTypeHasShipItem(int soItemTypeID)
	{
		// Only SALE items can have ship items.
		return (soItemTypeID == SOItemTypeConst.SALE.getId());
	}

	private boolean productHasShipItem(int productID)
		throws SQLException
	{
		logger.trace("Entering productHasShipItem()");
		boolean hasShipItem = false;
		ProductRecord productRecord = productManager.findByID(productID);
		PartRecord partRecord = partManager.findByID(productRecord.getPartID());

		// Only inventory and non-inventory parts are shipped, so other part types skip the ship
		// item lookup.
		hasShipItem = (partRecord.getTypeID() == PartTypeConst.INVENTORY.getId()
					   || partRecord.getTypeID() == PartTypeConst.NON_INVENTORY.getId());

		logger.trace("Leaving productHasShipItem");
		return hasShipItem;
	}

    /**
     * When an POItem is fulfilled an event object will be sent out.  And the
     * listener should act upon this event and create a Post record and Post Item
     * Record 
     * 
     * @param poItemID
     * @param refItemID 
     * @param qtyFulfillment transaction qty fulfilled
     * @return int, 0 = ok, 52 = database error
     */
    public int onPOItemFulfilled(int poItemID, int refItemID, Quantity qtyFulfillment) {
	    logger.trace("Entering onPOItemFulfilled()");
	    int retValue = 0;

	    try {
            boolean receivedFlag = true;
            if(qtyFulfillment.isNegative()) {
                logger.trace("Leaving onPOItemFulfilled");
                return retValue;
            }

            POItemRecord poItemRecord = poItemManager.findByID(poItemID);
            // Boolean.getBoolean reads a JVM system property, not the database, so only a value
            // set through System.setProperty counts.
            boolean createBillOnReconcile = Boolean.getBoolean(PROPERTY_CREATE_BILL_ON_RECONCILE);

            // reconcile outsourced receipt items here so that their landed costs go
            // through the same costing mechanism as the normal ones
            if(poItemRecord.getTypeID() == POItemTypeConst.OUT_SOURCED.getId()) {
                ReceiptItemRecord receiptItemRecord = receiptItemManager.findByID(refItemID);
                // Only receipt items at status 40 are reconciled here, before their cost is
                // posted.
                if(receiptItemRecord.getStatusID() == ReceivingModule.ITEM_STATUS_FULFILLED)
                {
                    costManager.reconcile(receiptItemRecord, receiptItemRecord.getLandedTotalCost());
                }

            }

            Date date = null;
            // Credits are dated from the PO item's last fulfillment. Others use the receipt item's
            // received date, which a credit return may later replace with its ship date.
            if(poItemRecord.getTypeID() == POItemTypeConst.CREDIT_RETURN.getId()
                    || poItemRecord.getTypeID() == POItemTypeConst.MISC_CREDIT.getId()) {
                date = poItemRecord.getDateLastFulfillment();
            } else {
                ReceiptItemRecord receiptItemRecord = receiptItemManager.findByID(refItemID);
                date = receiptItemRecord.getDateReceived();
            }

            if(date == null) date = new Date();

            boolean reconciledFlag;
            Money totalCost;
            PostPOItemRecord postPOItemRecord = null;
            if(poItemRecord.getTypeID() == POItemTypeConst.CREDIT_RETURN.getId()
                    || poItemRecord.getTypeID() == POItemTypeConst.MISC_CREDIT.getId()) {
                reconciledFlag = true;

                if(poItemRecord.getTypeID() == POItemTypeConst.MISC_CREDIT.getId()) {
                    totalCost = poItemRecord.getTotalCost();
				} else {
                    // Built lazily once, then reused by every later call on this instance.
                    if(cachedLookup == null) cachedLookup = new CachedLookup(getDBManager());
                    // link back to the ship item record to find the quantity shipped
                    if(refItemID > 0) {
						ShipItemRecord shipItemRecord = cachedLookup.getShipItem(refItemID);
						if( shipItemRecord != null ) {
							// Credit-return cost is unit cost times quantity actually shipped,
							// e.g. 2.50 × 4 = 10.00, rather than the PO item total.
							totalCost = poItemRecord.getUnitCost().multiply(shipItemRecord.getQtyShipped());
							ShipRecord shipRecord = cachedLookup.getShip(shipItemRecord.getShipID());
							date = shipRecord.getDateShipped();
						} else {
							logger.warn("A ShipItemRecord was expected but not found for refItemID = " + refItemID);
							totalCost = poItemRecord.getTotalCost();
						}
                    } else {
						logger.warn("refItemID should not have been zero.");
						totalCost = poItemRecord.getTotalCost();
					}
                    
                }
            } else {
                ReceiptItemRecord receiptItemRecord = receiptItemManager.findByID(refItemID);
                reconciledFlag = receiptItemRecord.isReconciled();
                totalCost = receiptItemRecord.getBilledTotalCost();
                // An existing post item for the receipt item is reused. Credits always pass null
                // here.
                postPOItemRecord = postPOItemManager.findByRecordIDType(receiptItemRecord.getID(), true);
            }

            postPOItemRecord = postPOManager.doCommonStuff(postPOItemRecord, poItemRecord.getID(),
                                                           refItemID,  qtyFulfillment, totalCost, getTransactionManager());

            if(cachedLookup == null) cachedLookup = new CachedLookup(getDBManager());
            PartRecord partRecord = cachedLookup.getPart(poItemRecord.getPartID());
            // Standard cost is set only when the part is found. Otherwise the post item keeps
            // whatever it already had.
            if(partRecord != null)
                postPOItemRecord.setStdCost(partRecord.getStdCost());

            Date postDate = date;
            // now if the rr is billed use that date
            ReceiptRecord rr = receiptManager.findByOrderID(poItemRecord.getPOID(),  10);
            if(rr != null && rr.getDateBilled() != null) {
                postDate = rr.getDateBilled();
            }
            
            boolean  isCreditItem = poItemRecord.getTypeID() == POItemTypeConst.CREDIT_RETURN.getId() 
                                       || poItemRecord.getTypeID() == POItemTypeConst.MISC_CREDIT.getId();
             
            postPOManager.addItem(postPOItemRecord, isCreditItem,
                                  receivedFlag, reconciledFlag, createBillOnReconcile,
                                  poItemRecord.getPOID(), postDate, getTransactionManager());
	    }
	    catch(SQLException e)
        {
		    appendErrorMessage(e.getMessage());
		    e.printStackTrace();
		    retValue = 52;
		}

	    logger.trace("Leaving onPOItemFulfilled");
	    return retValue;
	}

    /**
     * When receipt items are reconciled, a post item is created or updated for each of them
     * with its billed cost.
     *
     * @param reconciledReceiptItemRecords  the reconciled receipt items
	 * @param poID PO id
     * @return int, 0 = ok, 52 = database error
     */
    public int onReconciledItems(List<ReceiptItemRecord> reconciledReceiptItemRecords, int poID) {
        logger.trace("Entering onReconciledItems()");
        int retValue = 0;

        try {
            boolean createBillOnReconcile = Boolean.getBoolean(PROPERTY_CREATE_BILL_ON_RECONCILE);
            boolean reconciledFlag = true;
            ReceiptRecord rr = receiptManager.findByOrderID(poID, 10);
            Date dateBilled = rr.getDateBilled();
            // An empty list posts nothing, though the receipt has already been looked up.
            for(ReceiptItemRecord receiptItemRecord : reconciledReceiptItemRecords) {
                Date date;
                boolean receivedFlag;
                // Items reconciled without being received are posted as not received and dated by
                // their reconcile date.
                if(receiptItemRecord.getDateReceived() == null) {
                    receivedFlag = false;
                    date = receiptItemRecord.getDateReconciled();
                } else {
                    date = receiptItemRecord.getDateReceived();
                    receivedFlag = true;
                }

                PostPOItemRecord postPOItemRecord = postPOItemManager.findByRecordIDType(receiptItemRecord.getID(), true);

                postPOItemRecord = postPOManager.doCommonStuff(postPOItemRecord, receiptItemRecord.getOrderItemID(),
                                                               receiptItemRecord.getID(),  receiptItemRecord.getQty(), receiptItemRecord.getBilledTotalCost(),
                                                               getTransactionManager());
                if(cachedLookup == null) cachedLookup = new CachedLookup(getDBManager());
                PartRecord partRecord = cachedLookup.getPart(receiptItemRecord.getPartID());
                if(partRecord != null)
                    postPOItemRecord.setStdCost(partRecord.getStdCost());

                // Items here are never posted as credits.
                boolean isCreditItem = false;
                // A billed date on the receipt overrides every item's own date.
                if(dateBilled != null) date = dateBilled;
                postPOManager.addItem(postPOItemRecord, isCreditItem,
                                      receivedFlag, reconciledFlag, createBillOnReconcile,
                                      poID, date, getTransactionManager());
            }
        }
        catch(SQLException e)
        {
            appendErrorMessage(e.getMessage());
            e.printStackTrace();
            retValue = 52;
        }

        logger.trace("Leaving onReconciledItems");
        return retValue;
    }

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
					.getBoolean(PROPERTY_CREATE_BILL_ON_RECONCILE);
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
	 * transType 3 voids, 2 captures when hasCCTransactionID is set or charges otherwise, 4 refunds,
	 * and any other value calls isValidCreditCard. Without swipe data, cardExpMonth and
	 * cardExpYear are unboxed, so they must not be null.
	 */
	private HashMap<String, String> chargeCreditCard(int transType,
			boolean hasCCTransactionID, boolean containsCCSwipeData,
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
			if (hasCCTransactionID) {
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
		if (!isAccountingSystemDefined()) throw new SapiException(6005);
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
    if (accountingDriver != null) accountingDriver.clearErrorMessage();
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
    this.locationGroupModule = getInstance(LocationGroupModule.class);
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
      QBType type = QBType.getConstant(System.getProperty(PROPERTY_QB_VERSION, QBType.US.getName()));
      return type == QBType.AU;
  }
}
