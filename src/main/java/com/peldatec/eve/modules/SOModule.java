/*
 * Handles sales orders on the server. Each @ClientCalled handler takes an EVEvent request, calls a
 * worker method of the same name, and returns either the result or an exception event; handlers
 * that write roll back when something fails. The workers read and write orders, order items and
 * linked records through table managers built in onInit and through sibling modules found with
 * getInstance, so onInit must run before any handler. updateSO is the main save path: it checks
 * for concurrent edits, optionally issues the order, and saves each item. It then brings picks,
 * drop ship purchase orders, manufacture order items and kit links in line with the items,
 * recomputes status and cost, and commits. Other workers void, delete, close short, unissue, clone
 * and quick ship orders, total open part quantities for inventory, answer delete-dependency hooks,
 * and manage registers and per-customer quick lists.
 */
package com.peldatec.eve.modules;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.tables.carrier.CarrierManager;
import com.peldatec.common.tables.company.CompanyManager;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.locationgroup.LocationGroupManager;
import com.peldatec.common.tables.moitem.MOItemManager;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectManager;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.paymentterms.PaymentTermsManager;
import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.po.POManager;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.postransaction.POSTransactionManager;
import com.peldatec.common.tables.postso.PostSOManager;
import com.peldatec.common.tables.postsoitem.PostSOItemManager;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.qbclass.QBClassManager;
import com.peldatec.common.tables.quicklist.QuickListManager;
import com.peldatec.common.tables.quicklistitem.QuickListItemManager;
import com.peldatec.common.tables.shipcarton.ShipCartonManager;
import com.peldatec.common.tables.shipterms.ShipTermsManager;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitemtomoitem.SOItemToMOItemManager;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.taxrate.TaxRateManager;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendorparts.VendorPartsManager;
import com.peldatec.common.tables.wo.WOManager;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.security.Encryptor;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.dortevia.sdk.constants.SOModuleConsts;
import com.dortevia.util.annotation.ClientCalled;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.fb.util.FBException;
import com.dortevia.fbo.orders.SalesOrder;
import com.dortevia.fbo.rma.RMA;
import com.jdc.components.DefaultListItem;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.tables.postso.PostSORecord;
import com.peldatec.common.tables.postsoitem.PostSOItemRecord;
import com.peldatec.common.tables.register.RegisterManager;
import com.peldatec.common.tables.register.RegisterRecord;
import com.peldatec.common.tables.shipcarton.ShipCartonRecord;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.util.Money;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import java.util.Collection;
import com.peldatec.common.tables.carrier.CarrierRecord;
import com.peldatec.common.tables.company.CompanyRecord;
import com.peldatec.common.tables.contact.ContactRecord;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.objecttoobject.ObjectToObjectRecord;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;
import com.peldatec.common.tables.qbclass.QBClassRecord;
import com.peldatec.common.tables.rmaitem.RMAItemRecord;
import com.peldatec.common.tables.shipterms.ShipTermsRecord;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.fb.util.DBUtil;
import com.dortevia.fbdata.sales.OrdersNeededOnSearch;
import com.dortevia.fbdata.sales.OrdersNeededOnSearchImpl;
import com.dortevia.fbo.rma.RMAItem;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import java.text.DateFormat;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.fb.util.Util;
import com.dortevia.fbdata.accounts.Country;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.fbdata.sales.SOSearch;
import com.dortevia.fbdata.sales.SOSearchImpl;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sdk.constants.PaymentMethodConst;
import com.dortevia.sdk.constants.SOTypeConst;
import com.peldatec.common.tables.pick.PickRecord;
import com.dortevia.fbo.picking.Pick;
import java.util.Calendar;
import java.util.Iterator;
import com.peldatec.common.tables.contact.ContactManager;
import com.peldatec.common.tables.itemadjust.ItemAdjustManager;
import com.peldatec.common.tables.itemadjust.ItemAdjustRecord;
import com.peldatec.common.tables.moitem.MOItemRecord;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.common.tables.vendorparts.VendorPartsRecord;
import com.peldatec.eve.modules.logicImpl.setup.LogicSysPropertiesImpl;
import com.peldatec.fb.inventory.CostManager;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.manufacture.BOMCache;
import com.dortevia.fblogic.accounts.LogicAddress;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.LocationGroup;
import com.dortevia.fbo.wo.MO;
import com.dortevia.fbo.wo.MOItem;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.dortevia.sdk.constants.pick.PickItemTypeConst;
import com.dortevia.sdk.constants.wo.BOMAutoCreateTypeConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.MOStatusConst;
import java.util.Collections;
import com.peldatec.common.data.po.PO;
import com.peldatec.common.data.poitem.POItem;
import com.peldatec.common.tables.mo.MOManager;
import com.peldatec.common.tables.mo.MORecord;
import com.peldatec.common.tables.ship.ShipManager;
import com.peldatec.common.tables.soitemtomoitem.SOItemToMOItemRecord;
import com.peldatec.common.tables.wo.WORecord;
import com.peldatec.fb.util.TrackingUtil;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.dortevia.sdk.constants.wo.WOStatusConst;
import java.util.Set;
import java.util.TreeSet;
import com.peldatec.common.data.so.QuickListRowData;
import com.peldatec.common.tables.quicklist.QuickListRecord;
import com.peldatec.common.tables.quicklistitem.QuickListItemRecord;
import com.dortevia.sapi.OrderManager;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;

@SuppressWarnings({"deprecation", "unchecked"})
public class SOModule extends EVEModule implements SOModuleConsts {

    private Logger logger = Logger.getLogger(getClass().getName());

    public static final String ACCESS_VIEW = "Sales Order-View";

    public static final String ACCESS_EDIT = "Sales Order-Edit";

    public static final String ACCESS_ISSUE = "Sales Order-Issue";

    public static final String ACCESS_VOID = "Sales Order-Void";

    public static final String ACCESS_OTHERS_SO = "Sales Order-AccessOthers";

    public static final String ACCESS_PAYMENT = "Sales Order-Payment";

    public static final String ACCESS_QUICKSHIP = "Sales Order-QuickShip";

    public static final String ACCESS_PRICE_OVERRIDE = "Sales Order-PriceOverride";

    public static final String ACCESS_INVENTORY = "Sales Order-Inventory";

    public static final String ACCESS_OPTIONS = "Sales Order-Options";

    public static final String ACCESS_MEMOS = "Sales Order-Can Always Change Memos";

    public static final String ACCESS_NOTES = "Sales Order-Can Always Change Notes";

    public static final String ACCESS_CUSTOM_FIELDS = "Sales Order-Can Always Change Custom Fields";

    public static final String ACCESS_DETAILS = "Sales Order-Can Always Change Details";

    public static final String ACCESS_ADDRESS = "Sales Order-Can Always Change Address";

    public static final String ACCESS_SALES_ORDER_ACCOUNTING = "Sales Order-Accounting";

    // SalesPoint access keys
    public static final String ACCESS_POS_DISCOUNT = "SalesPoint-Discount";

    public static final String ACCESS_POS_EDIT_UNIT_PRICE = "SalesPoint-Edit Unit and Total Price";

    public static final String ACCESS_POS_PRICE_RULES = "SalesPoint-Pricing Rules";

    public static final String ACCESS_POS_MISC_ITEMS = "SalesPoint-Miscellaneous Item";

    public static final String ACCESS_POS_VIEW = "SalesPoint-Access";

    public static final String ACCESS_POS_OPTIONS = "SalesPoint-Options";

    // getAccessList returns this array. It holds the sixteen sales order keys and none of the six
    // SalesPoint keys, which getPOSAccessList returns from ACCESS_KEY_LIST_POS. Adding a new sales
    // order key means adding it to this array too, or it will not appear in the module's access
    // list.
    public static String[] ACCESS_KEY_LIST = { ACCESS_VIEW, ACCESS_EDIT, ACCESS_VOID, ACCESS_OTHERS_SO, ACCESS_PAYMENT, ACCESS_QUICKSHIP, ACCESS_PRICE_OVERRIDE, ACCESS_ISSUE, ACCESS_INVENTORY, ACCESS_OPTIONS,

    ACCESS_MEMOS, ACCESS_NOTES, ACCESS_CUSTOM_FIELDS, ACCESS_DETAILS, ACCESS_ADDRESS, ACCESS_SALES_ORDER_ACCOUNTING, };

    // getPOSAccessList returns these six SalesPoint keys as a list separate from ACCESS_KEY_LIST.
    public static String[] ACCESS_KEY_LIST_POS = {
            ACCESS_POS_DISCOUNT, ACCESS_POS_EDIT_UNIT_PRICE, ACCESS_POS_PRICE_RULES,
            ACCESS_POS_MISC_ITEMS, ACCESS_POS_VIEW, ACCESS_POS_OPTIONS,
    };

    // Property names. The static block at the end puts several of them into sysPropertyNames, and
    // some are read straight from System properties: cloneSO reads PROPERTY_DUP_RULE, and
    // addShippingCost reads PROPERTY_DEFAULT_SHIPPING as the product ID of the shipping line.
    public static final String PROPERTY_AUTO_NUMBER = "Auto SO Number";

    public static final String PROPERTY_SALESPOINT_AUTO_NUMBER = "Auto SalesPoint Number";

    public static final String PROPERTY_PRINT_INVOICES = "Print Invoices";

    public static final String PROPERTY_SO_TO_PO = "so2po";

    public static final String PROPERTY_SO_TO_PO_ROUND = "so2poRoundUp";

    public static final String PROPERTY_SO_TO_PO_SO_UOM = "so2poUseSOUOM";

    public static final String PROPERTY_SO_TO_PO_COMBINE = "so2poCombine";

    // Option codes for the "SO TO PO Option" value of an so2po request. This class passes the
    // number unchanged to poModule.so2po, which decides what each code means.
    public static final int PROPERTY_SO_TO_PO_OPTION_ALL_ITEMS = 10;

    public static final int PROPERTY_SO_TO_PO_OPTION_SHORT_ITEMS_QTY_SHORT = 20;

    public static final int PROPERTY_SO_TO_PO_OPTION_SHORT_ITEMS_QTY_FROM_SO = 30;

    public static final String PROPERTY_USE_CUSTOMER_DEF_SALESMAN = "UseCustomerDefSalesman";

    public static final String PROPERTY_CHECK_BOM_ITEMS_INVENTORY = "Check BOM Items";

    public static final String PROPERTY_ESTIMATE_TITLE = "Estimate Title";

    public static final String PROPERTY_NOTICE = "SO Notice";

    public static final String PROPERTY_ALWAYS_CONFIGURE = "Always Configure SOItems";

    public static final String PROPERTY_SHIPPING_COST = "Shipping Cost";

    public static final String PROPERTY_ALLOW_SO_ITEM_DESCRIPTION_EDIT = "Allow SO Item Description Edit";

    public static final String PROPERTY_EXPORT_SO_ITEM_NOTE = "Export SO Item Note";

    public static final String PROPERTY_CONFIRM_ZERO_MONEY = "Confirm SO Item Cost Zero";

    public static final String PROPERTY_CONFIRM_NEGATIVE_MONEY = "Confirm SO Item Cost Negative";

    public static final String PROPERTY_CONFIRM_CC_POST = "ConfirmCreditCardPost";

    public static final String PROPERTY_CONFIRM_CC_VALIDATE = "ConfirmCreditCardValidate";

    public static final String PROPERTY_PROMPT_SHIPPING = "PromptForShipping";

    public static final String PROPERTY_ALLOW_DROP_SHIP = "AllowDropShip";

    public static final String PROPERTY_PROMPT_TAX = "PromptForTaxRate";

    public static final String PROPERTY_DEFAULT_SHIPPING = "DefaultShipping";

    public static final String PROPERTY_INSUFF_INVENTORY_COMMITTED_ONLY = "InsuffInvCommittedOnly";

    public static final String PROPERTY_SHOW_DIFF_PRICE_AFTER_SAVE = "showDifferenceInPriceAfterSave";

    public static final String PROPERTY_CHANGE_TAX_EXEMPT_TAX = "changeTaxExemptTaxRate";

    public static final String PROPERTY_SHOW_PRINT_OPTIONS = "Do Not Show Print Options";

    public static final String PROPERTY_NUM_CC_RPTS = "NumberOfCreditCardReceipts";

    // Insufficient inventory check options
    public static final String PROPERTY_INSUF_INV = "Insufficient Inventory Check";

    // The int codes 0, 1 and 2 match the three _STR labels below, in the same order.
    public static final int PROPERTY_INSUF_INV_LG = 0;

    public static final int PROPERTY_INSUF_INV_ALL = 1;

    public static final int PROPERTY_INSUF_INV_DONT = 2;

    public static final String PROPERTY_INSUF_INV_LG_STR = "SO Location Group";

    public static final String PROPERTY_INSUF_INV_ALL_STR = "All Location Groups";

    public static final String PROPERTY_INSUF_INV_DONT_STR = "Don't Check";

    // SO Duplication Rules
    public static final String PROPERTY_DUP_RULE = "SO Duplication Rule";

    // cloneSO reads PROPERTY_DUP_RULE from the System properties, with 2 as the default, and
    // switches on these values. 0 copies the old order's user name, salesman and initials; 1 uses
    // the customer's default salesman; 2 uses the current user. The _STR labels describe the same
    // three choices in that order, and any other stored value makes cloneSO throw
    // IllegalStateException.
    public static final int PROPERTY_DUP_RULE_CUR_SP = 0;

    public static final int PROPERTY_DUP_RULE_CUSTOMERS_SP = 1;

    public static final int PROPERTY_DUP_RULE_CUR_USER_SP = 2;

    public static final String PROPERTY_DUP_RULE_CUR_SP_STR = "Use the salesperson currently on the Sales Order";

    public static final String PROPERTY_DUP_RULE_CUSTOMERS_SP_STR = "Use the customer's default salesperson";

    public static final String PROPERTY_DUP_RULE_CUR_USER_SP_STR = "Use the current user as the salesperson";

	// Trigger IDs are the String.hashCode of fixed phrases. The language defines how
	// String.hashCode is computed, so the same phrase gives the same ID in every run and JVM, and
	// listeners can register against the constant.
	public static final int TRIGGER_SO_ISSUED = "so Issued".hashCode();

    public static final int TRIGGER_AFTER_SO_ISSUED = "after so Issued".hashCode();

    // Error codes for close short. The closeShort worker throws an Exception whose message is
    // "Error Code: " followed by 50, 51 or 53, and the closeShort handler compares the message
    // text to turn it back into a coded exception event. fireSOItemFulfilled gives a listener
    // result of 52 its own accounting message.
    public static final int E_CLOSESHORT_SOITEM_PICKING = 50;

    public static final int E_CLOSESHORT_SOITEM_PICKED = 51;

    public static final int E_ACCOUNTING_POST_ERROR = 52;

    public static final int E_CLOSESHORT_SOITEM_BUILDING = 53;

	// getRegisterList answers only requests whose objectID equals this value, and the worker sends
	// the same value back as objectID.
	public static final int SOURCE_REGISTER_LIST = "registerList".hashCode();

    // Set once in onInit. updatePOSTransactions and quickShip use it to encrypt the reference of
    // any POS transaction not paid by cash or check.
    private Encryptor encryptor = null;

    // Managers
    private CarrierManager carrierManager = null;

    private CompanyManager companyManager = null;

    private CustomerManager customerManager = null;

    private LocationGroupManager locationGroupManager = null;

    private MOItemManager moItemManager = null;

    private ObjectToObjectManager objectToObjectManager = null;

    private PartManager partManager = null;

    private PaymentTermsManager paymentTermsManager = null;

    private PickManager pickManager = null;

    private PickItemManager pickItemManager = null;

    private ProductManager productManager = null;

    private POItemManager poItemManager = null;

    private POManager poManager = null;

    private POSTransactionManager posManager = null;

    private PostSOManager postSOManager = null;

    private PostSOItemManager postSOItemManager = null;

    private QBClassManager qbClassManager = null;

    private QuickListManager qlManager = null;

    private QuickListItemManager qlItemManager = null;

    private SOItemManager soItemManager = null;

    private SOItemToMOItemManager soItemToMOItemManager = null;

    private SOManager soManager = null;

    private ShipCartonManager shipCartonManager = null;

    private ShipTermsManager shipTermsManager = null;

    private SysUserManager sysUserManager = null;

    private TaxRateManager taxRateManager = null;

    private VendorManager vendorManager = null;

    private VendorPartsManager vendorPartsManager = null;

    private WOManager woManager = null;

    // Modules
    private CustomFieldModule customFieldModule;

    private CustomerModule customerModule;

    private EveMemoModule eveMemoModule;

    private InventoryModule inventoryModule;

    private PickModule pickModule;

    private POModule poModule;

    private ReceivingModule receivingModule;

    private ShipModule shipModule;

    private MOModule moModule;

    private WOModule woModule;

    private BOMModule bomModule;

    // Names of the handler methods that can be called by name from client events. The dependency
    // adapters are not in this list; they are reached through the hooks set up in registerHooks.
    protected String[] getHandlerNames() {
        return new String[] {
                "getSOList", "getSODetails", "getSODetailItems", "getSOItemDetails", "updateSO", "updateIssueSO", "closeShort", "voidSO", "deleteSO", "getInitData", "updateRegister", "deleteRegister", "getRegisterList", "updatePOSTransactions", "createQuickList", "getAvailableQuickLists",
                "updateQuickList", "renameQuickList", "loadQuickList", "deleteQuickList", "appendQuickList", "loadAllQuickLists", "deleteQuickListItems", "unissueSO", "so2po", "getDropShipDetails", "clone", "saveSOObject", "getSOItemShipTrack", "setSODetails", "isDuplicateNum",
                "getOrdersNeededOn", "getRegisterName" };
    }

    /**
     * Searches sales orders. Inputs: num, customerPO, vendorPO, customerName, billToName, shipToName, productNum,
     * productDesc, orderBy, salesman, location group ID, status, sotype, start index, record count, "Limit User",
     * issued/created/modified/fulfillment/fulfilled date ranges and customFields. Outputs: the result count and the
     * search results.
     *
     * @param event
     *            containing SO search parameters
     * @return event containing the result count and search results
     */
    @ClientCalled
    public EVEvent getSOList(EVEvent event) {
        // On success the response is a copy of the request typed as MESG_RESPONSE. Only the result
        // count and the result rows are added to it.
        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        try {
            // extract parameters from incoming EVEvent
            String soNum = event.getString("num");
            String customerPONum = event.getString("customerPO");
            String vendorPONum = event.getString(KeyConst.VENDOR_PO);
            String customerName = event.getString("customerName");
            String billTo = event.getString("billToName");
            String shipTo = event.getString("shipToName");
            String productNum = event.getString("productNum");
            String productDesc = event.getString("productDesc");
            String orderBy = event.getString(KeyConst.ORDER_BY);
            // salesman, status and sotype are read as text. The worker first tries
            // Integer.parseInt on each one and falls back to matching by name, so a client may
            // send either an ID or a display name.
            String salesman = event.getStringForce("salesman");
            int locGrp = event.getInt(KeyConst.LOCATION_GROUP_ID);
            String status = event.getStringForce("status");
            String type = event.getStringForce("sotype");
            int start = event.getInt(KeyConst.START_INDEX);
            int count = event.getInt(KeyConst.RECORD_COUNT);
            // When "Limit User" is true, only orders whose salesman is the logged-in user are
            // returned, using a join on SysUser by user name.
            boolean limitToUser = event.getBoolean("Limit User");
            Date dateIssuedFrom = event.getDate("issuedFrom");
            Date dateIssuedTo = event.getDate("issuedTo");
            Date dateCreatedFrom = event.getDate("createdFrom");
            Date dateCreatedTo = event.getDate("createdTo");
            Date dateLastModifiedFrom = event.getDate("modifiedFrom");
            Date dateLastModifiedTo = event.getDate("modifiedTo");
            Date dateFirstShipFrom = event.getDate("fulfillmentFrom");
            Date dateFirstShipTo = event.getDate("fulfillmentTo");
            Date dateCompletedFrom = event.getDate("fulfilledFrom");
            Date dateCompletedTo = event.getDate("fulfilledTo");
            // Custom field criteria go to CustomFieldModule.addCustomFieldFilters on the same
            // search helper, alongside the fixed filters.
            ArrayList customFields = (ArrayList) event.getObject("customFields");

            // call getSOList
            HashMap data = getSOList(start, count, soNum, vendorPONum, customerPONum, customerName, billTo, shipTo, productNum, productDesc, orderBy, salesman, locGrp, status, type, dateIssuedFrom, dateIssuedTo, dateCreatedFrom, dateCreatedTo, dateLastModifiedFrom, dateLastModifiedTo,
                                    dateFirstShipFrom, dateFirstShipTo, dateCompletedFrom, dateCompletedTo, customFields, limitToUser);

            // add returns to outgoing EVEvent
            response.add(KeyConst.RESULT_COUNT, (Integer) data.get(KeyConst.RESULT_COUNT));
            // RESULT_COUNT is the total number of matches, counted separately by
            // Util.getResultCount. SEARCH_RESULTS holds only the page of count rows starting at
            // start, so a client can show "page n of m".
            response.addObject(KeyConst.SEARCH_RESULTS, data.get(KeyConst.SEARCH_RESULTS));

            // return EVEvent with response
            return response;
        } catch (Exception e) {
            // Errors here use the plain MESG_ERROR form: the message is the exception's class
            // name, a newline, then its message. Most other handlers use
            // EVEventUtil.exceptionEvent instead.
            EVEvent error = EVEventUtil.createResponse(event, MesgConst.MESG_ERROR);
            error.add(KeyConst.MESSAGE, e.getClass().getName() + '\n' + e.getMessage());
            e.printStackTrace();
            return error;
        }
    }

    /**
     * Returns the SO data for the SO given by "soID" or, failing that, by "num". Outputs: "new so" - the SO object,
     * "so" - the SO record.
     *
     * @param event
     *            containing the SO ID or number
     * @return event containing SO data
     */
    @ClientCalled
    public EVEvent getSODetails(EVEvent event) {
        // outgoing EVEvent
        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        try {
            int soID;
            // soID is used when both keys are present. A lookup by num goes through
            // soManager.findByNum and uses the ID of the record returned.
            if (event.contains("soID")) { // by ID
                soID = event.getInt("soID");
            } else if (event.contains("num")) { // by num
                String soNum = event.getString("num");
                SORecord soRecord = soManager.findByNum(soNum);
                soID = soRecord.getID();
            } else {
                // With neither key present, the request fails with the same exception event as any
                // lookup failure.
                throw new Exception("Sales Order Reference not found");
            }
            HashMap data = getSODetails(soID);
            // Both the SO object and its core record are returned, under "new so" and "so", so a
            // client can use either form.
            response.addObject("new so", data.get("new so"));
            response.addObject("so", data.get("so"));

            return response;

        } catch (Exception e) {
            response = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
            return response;
        }
    }

    @ClientCalled
    public EVEvent getSODetailItems(EVEvent event) {
        // outgoing EVEvent
        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        try {

            int soID = event.getInt("soID");

            // Only memos and custom fields are fetched here; the order itself comes from
            // getSODetails, so clients call the two together.
            HashMap<Object, ArrayList> data = getSODetailItems(soID);

            response.addTable(KeyConst.MEMO_LIST, data.get(KeyConst.MEMO_LIST));
            response.addObject("customFields", data.get("customFields"));

            return response;

        } catch (Exception e) {
            response = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
            return response;
        }
    }

    /**
     * Inputs: "ID" - the ID of the product, "customer" - the ID of the customer. Outputs: the pricing manager, the
     * product, the part, QuantityOnHand and QuantityAvailable.
     *
     * @param event
     *            containing productID and customerID
     * @return event containing pricing manager, part and product data, plus quantity on hand and available
     */
    @ClientCalled
    public EVEvent getSOItemDetails(EVEvent event) {
        // outgoing EVEvent
        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        try {
            // incoming EVEvent
            int productID = event.getInt("ID");
            // "ID" is a product ID, not a part ID. The worker finds the part through the product
            // record.
            int customerID = event.getInt("customer");

            // process
            HashMap details = getSOItemDetails(productID, customerID);

            response.addObject("pricing manager", details.get("pricing manager"));
            response.addObject("Product", details.get("Product"));
            response.addObject("part", details.get("part"));
            // Both quantities are limited to the session user's location groups, because the
            // worker passes getLocGrpIDs to InventoryModule.
            response.add("QuantityOnHand", (Quantity) details.get("QuantityOnHand"));
            response.add("QuantityAvailable", (Quantity) details.get("QuantityAvailable"));

            return response;

        } catch (Exception e) {
            response = EVEventUtil.exceptionEvent(event, e);
            e.printStackTrace();
            return response;
        }
    }

    /**
     * Gets the carriers and tracking numbers of the cartons that a SO item has shipped in.
     *
     * @param request
     *            an event with the sales order item ID
     * @return event with a list of (carrier name, tracking number) pairs, if any
     */

    @ClientCalled
    public EVEvent getSOItemShipTrack(EVEvent request) {
        EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        try {
            int soItemID = request.getInt("soItemID");
            // IDs below 1 are rejected before any query runs.
            if (soItemID < 1) {
                throw new Exception("Unknown SO Item ID");
            }

            // Each carton is joined to its carrier and to the ship items it holds, so one row is
            // returned for each matching carton and ship item pair.
            SelectHelper sql = new SelectHelper(this.getDBManager(), "ShipCarton");
            sql.addInnerJoin("Carrier", "ShipCarton.carrierID");
            sql.addInnerJoin("ShipItem", "shipCartonID", "ShipCarton.ID");
            sql.addAlias("ShipCarton.trackingNum", "TrackNum");
            sql.addAlias("Carrier.name", "CarrierName");
            // order type 20 is a sales order
            sql.andFilter("ShipCarton.orderTypeID", Integer.valueOf(20));
            sql.andFilter("ShipItem.orderTypeID", Integer.valueOf(20));
            // Comparing trackingNum > '' keeps only cartons with a non-empty tracking number. In
            // SQL a null tracking number also fails this test, so those cartons are left out too.
            sql.andFilter("ShipCarton.trackingNum", "", " > ");
            // Restricts the result to ship items for the requested SO item. The two order type
            // filters above keep carton and item on the sales order side.
            sql.andFilter("ShipItem.orderItemID", Integer.valueOf(soItemID));

            ResultSet rs = sql.runSelect();
            ArrayList<String[]> trackNums = new ArrayList<String[]>();
            while (rs.next()) {
                String trackNum = rs.getString("TrackNum");
                String carrierName = rs.getString("CarrierName");
                // Each pair is stored as the carrier name first, then the tracking number.
                trackNums.add(new String[]{carrierName, trackNum});
            }
            rs.close();
            // trackNumbers is left out when nothing matched, so a client must check whether the
            // key is present rather than look for an empty list.
            if (trackNums.size() > 0) {
                response.addObject("trackNumbers", trackNums);
            }
            return response;
        } catch (Exception e) {
            response = EVEventUtil.exceptionEvent(request, e);
            e.printStackTrace();
            return response;
        }
    }

	// Package-private, unlike the private managers. onInit builds it, and the register workers and
	// getRegisterName use it.
	RegisterManager registerManager = null;

  @ClientCalled
  public EVEvent setSODetails(EVEvent request) {

    // response
    EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

    // The order in the request must already carry its customer ID. The worker fills in contact,
    // salesman, terms, carrier, tax rate, location group and class. The optional "locationGroup"
    // name and the RMA choose where some of these come from.
    try {

      // get 'sales order' object
      SalesOrder salesOrder = (SalesOrder)request.getObject("so");

      // get rma object
      RMA rma = (RMA)request.getObject("rma");

      // get 'rma settings' usage
      boolean useRMASettings = request.getBoolean("useRMASettings");

      // get 'location groups' list name
      String locGroupName = null;

      // try to receive 'location groups' list name
      if (request.contains("locationGroup"))
        locGroupName = request.getString("locationGroup");

      // set sales order details
      salesOrder = setSODetails(salesOrder, locGroupName, useRMASettings, rma);

      // put sales order to the response
      response.addObject("so", salesOrder);

    } catch (Exception e) {
      // prepare exception
      response = EVEventUtil.exceptionEvent(request, e);
      e.printStackTrace();
    }

    return response;
  }

  /**
   * Return register name.
   * @param request is an original event
   * @return response holding the name of the register
   */
  @ClientCalled
  public EVEvent getRegisterName(EVEvent request) {
    // response
    EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

    // Returns the register's name under "register". When the lookup fails with SQLException the
    // name is an empty string, not an error event.
    try {
      // get register id
      int register = request.getInt("register");

      // get register name
      String registerName = getRegisterName (register);

      // put register name to the response
      response.add("register", registerName);

    } catch (Exception e) {
      // prepare exception
      response = EVEventUtil.exceptionEvent(request, e);
      e.printStackTrace();
    }

    return response;
  }

  @ClientCalled
  public EVEvent isDuplicateNum(EVEvent request) {

    // soID is passed to findMatchingRecords with the column and the value, so the check is run
    // relative to the order being edited.
    int id = request.getInt("soID");
    String orderNum = request.getString("Order Num");
    String fieldToCheck = request.getString("Field To Check");
    EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

    try {
      // The worker reports a duplicate by throwing FBException whose message lists the matching
      // order numbers. If nothing is thrown, the value is free and the response stays a plain
      // success.
      isDuplicateNum(id, fieldToCheck, orderNum);

    } catch (FBException e) {
      // A duplicate becomes exception code 11, with the submitted number and the list of matching
      // numbers as parameters. updateSO throws the same code 11 when an order number is not
      // unique.
      response = EVEventUtil.exceptionEvent(request, 11, new String[]{orderNum, e.getMessage()});

    } catch (Exception e) {
      response = EVEventUtil.exceptionEvent(request, e);
      e.printStackTrace();
    }

    return response;
  }

  // fieldToCheck is used as the name of the SO column to compare, so one check serves any
  // number-like column the client names.
  private boolean isDuplicateNum(int id, String fieldToCheck, String orderNum) throws Exception {

    String[] columns = {fieldToCheck};

    Object[] values = {orderNum};

    ArrayList<SORecord> soRecords = soManager.findMatchingRecords(id, columns, values);

    // Any match makes the method throw, so callers never see true; they learn the result from
    // whether an exception is thrown.
    if (soRecords.size() > 0) {

      StringBuilder sb = new StringBuilder();

      for (SORecord soRecord : soRecords) {

        // A separator goes before every number except the first. For example, two orders 1001 and
        // 1005 holding the value give the message "1001, 1005".
        if (sb.length() > 0)

          sb.append(", ");

        sb.append(soRecord.getNum());
      }

      throw new FBException(sb.toString());

    }

    // Reached only when nothing matched.
    return false;

  }

  @ClientCalled
  public EVEvent updateSO(EVEvent event) {
    // A plain update neither issues nor quick ships the order.
    return updateSO(event, false, false);
  }

  // Shared by updateSO and updateIssueSO. issue makes the worker move an order at status 10 to 20,
  // stamp dateIssued and create picks. quickShip only holds back the final commit for memos and
  // custom fields.
  public EVEvent updateSO(EVEvent event, boolean issue, boolean quickShip) {

    EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);

    try {

      SO so = (SO) event.getObject("new so");

      boolean pickByOrderOnly = false;

      // pickByOrderOnly defaults to false, which lets the pick creation system property decide how
      // picks are grouped.
      if (event.contains("pickByOrderOnly"))
        pickByOrderOnly = event.getBoolean("pickByOrderOnly");

      // Memos to save and memos to delete arrive as separate arrays, and both are passed to
      // eveMemoModule.update after the order is saved.
      RecordCore[] memos = (RecordCore[]) event.getObject(KeyConst.MEMOS);
      RecordCore[] deletes = (RecordCore[]) event.getObject(KeyConst.MEMOS_DELETE);
      ArrayList customFields = (ArrayList) event.getObject("customFields");

      // The HashMap worker saves the order, then memos and custom fields, commits unless quickShip
      // is set, and reloads the order so the response carries saved IDs and current status.
      HashMap data = updateSO(so, issue, quickShip, pickByOrderOnly, memos, deletes, customFields);
      response.addObject("new so", data.get("new so"));
      response.addObject("customFields", data.get("customFields"));

      // The memo table is added only when the reloaded order has at least one memo.
      ArrayList list = (ArrayList) data.get(KeyConst.MEMO_LIST);
      if (list.size() > 0) {
        response.addTable(KeyConst.MEMO_LIST, list);
      }

    } catch (FBException e) {
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      // FBException carries a numeric code, such as 11 for a duplicate order number, and the
      // client receives it separately as errorCode.
      response.add("errorCode", Integer.valueOf(e.getCode()));
      // Rolling back here also covers failures in the memo or custom field saves. Those run in the
      // HashMap worker outside the try block of the SO-saving worker, which does its own rollback.
      rollback();

    } catch (IOException e) {
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      rollback();

    } catch (Exception e) {
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      rollback();
    }
    return response;
  }

  @ClientCalled
  public EVEvent updateIssueSO(EVEvent event) {
    return updateSO(event, true, false);
  }

  @ClientCalled
  public EVEvent closeShort(EVEvent event) {

    EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);

    try {

      SO so = (SO) event.getObject("new so");

      // The worker commits and returns the order reloaded from the database, with its items closed
      // short.
      response.addObject("new so", closeShort(so));

    } catch (Exception e) {
      // Rollback comes first, so nothing from a failed close short is kept, whatever the error.
      rollback();

      // The worker reports its known refusals as messages of the form "Error Code: N". Matching
      // the exact text turns 53, 51 and 50 back into coded exception events, and any other message
      // becomes a generic exception event.
      if (e.getMessage().equals("Error Code: " + Integer.toString(53))) {
        response = EVEventUtil.exceptionEvent(event, 53);
        e.printStackTrace();

      } else if (e.getMessage().equals("Error Code: " + Integer.toString(51))) {
        response = EVEventUtil.exceptionEvent(event, 51);
        e.printStackTrace();

      } else if (e.getMessage().equals("Error Code: " + Integer.toString(50))) {
        response = EVEventUtil.exceptionEvent(event, 50);
        e.printStackTrace();

      } else {
        response = EVEventUtil.exceptionEvent(event, e);
        e.printStackTrace();
      }
    }

    return response;

  }

  @ClientCalled
  public EVEvent voidSO(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);

    try {

      SO so = (SO) event.getObject("new so");

      // The worker fires the void triggers, commits and returns the order reloaded with status 80.
      response.addObject("new so", voidSO(so));

    } catch (Exception e) {
      rollback();
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
    }

    return response;
  }

  @ClientCalled
  public EVEvent deleteSO(EVEvent event) {

    EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);

    try {

      SO so = (SO) event.getObject("new so");

      // The worker refuses orders with POS payments or with a vetoing listener. Otherwise it
      // deletes items, memos and the order and commits.
      response.addObject("new so", deleteSO(so));

    } catch (Exception e) {
      rollback();
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();

    }

    return response;

  }

  @ClientCalled
  public EVEvent getInitData(EVEvent event) {

    logger.info("In SOModule:getInitData");

    EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);

    // Only the default company is added. This handler writes nothing, so it has no rollback.
    CompanyModule companyModule = getInstance(CompanyModule.class);
    companyModule.addDefaultCompany(response);

    logger.info("Leaving SOModule:getInitData");
    return response;
  }

  @ClientCalled
  public EVEvent updateRegister(EVEvent event) {
    // On success the handler returns null, so only a failure sends an event back.
    EVEvent result = null;

    try {
      // The list item's ID chooses the action: 0 creates a new register, any other ID renames the
      // existing one. The item's toString becomes the register name.
      DefaultListItem agrt = (DefaultListItem) event.getObject("register");
      updateRegister(agrt);

    } catch (Exception e) {
      rollback();
      result = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
    }

    return result;
  }

  @ClientCalled
  public EVEvent deleteRegister(EVEvent event) {

    try {
      // On success null is returned, as in updateRegister, so only a failure answers the client.
      int registerID = event.getInt("register");
      deleteRegister(registerID);
      return null;
    } catch (Exception e) {
      rollback();
      e.printStackTrace();
      return EVEventUtil.exceptionEvent(event, e);
    }
  }

  @ClientCalled
  public EVEvent getRegisterList(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_LIST_DATA);
    // A request for any other objectID gets an empty list-data response without a query.
    if (event.getInt("objectID") != SOURCE_REGISTER_LIST)
      return response;
    try {
      // The list starts with a blank entry with ID 0, added by the worker, followed by the
      // registers sorted by name.
      HashMap data = getRegisterList();
      response.addObject("repositoryData", data.get("repositoryData"));
      response.add("objectID", data.get("objectID"));

    } catch (Exception e) {
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
    }
    return response;
  }

  @ClientCalled
  public EVEvent updatePOSTransactions(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
    try {
      // The key is spelled "postransacations" here and in quickShip. Without it nothing is saved
      // and a plain response is returned.
      if (!event.contains("postransacations"))
        return response;
      // The records are rebuilt through posManager so they can be saved. The worker encrypts
      // card-type references, stamps the user and commits.
      ArrayList posTransactions = event.getRecordList("postransacations", this.posManager);
      response.addRecordList("postransacations", updatePOSTransactions(posTransactions));
      return response;
    } catch (Exception e) {
      rollback();
      return EVEventUtil.exceptionEvent(event, e);
    }
  }

  @ClientCalled
  public EVEvent createQuickList(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);

    int customerID = event.getInt("customer");
    String listName = event.getString("qlName");

    try {
      // The reply carries the new list's ID, read after the record has been saved and committed.
      response.add("qlListID", createQuickList(customerID, listName));
      return response;
    } catch (Exception se) {
      rollback();
      response = EVEventUtil.exceptionEvent(event, se);
      se.printStackTrace();
    }
    return response;
  }

  @ClientCalled
  public EVEvent getAvailableQuickLists(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
    int customerID = event.getInt("customer");

    try {
      // A customer with no lists gets an empty list, because the worker replaces a null result.
      response.addRecordList("qlNameList", getAvailableQuickLists(customerID));

    } catch (SQLException e) {
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();

    } catch (IOException e) {
      EVEvent error = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      return error;
    } catch (Exception e) {
      EVEvent error = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      return error;
    }
    return response;

  }

  @ClientCalled
  public EVEvent updateQuickList(EVEvent event) {
    try {
      int listID = event.getInt("qlListID");
      List items = event.getList("qlItems");

      // The list's items are replaced, not merged: every existing item is deleted and the sent
      // items are added as new records, all in one commit.
      updateQuickList(listID, items);

    } catch (Exception e) {
      rollback();
      EVEvent response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      return response;
    }

    return EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);

  }

  @ClientCalled
  public EVEvent renameQuickList(EVEvent event) {
    int listID = event.getInt("qlListID");
    // The new name is read from "glNewName", while the list ID comes from "qlListID".
    String newName = event.getString("glNewName");

    try {
      renameQuickList(listID, newName);
    } catch (Exception e) {
      rollback();
      EVEvent response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      return response;
    }

    return EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);

  }

  @ClientCalled
  public EVEvent loadQuickList(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
    int listID = event.getInt("qlListID");

    try {
      // The items come back in the order qlItemManager.findAllByListID returns them, with no
      // product details; loadAllQuickLists adds those.
      response.addRecordList("qlItems", loadQuickList(listID));

    } catch (Exception e) {
      EVEvent error = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      return error;
    }
    return response;
  }

  @ClientCalled
  public EVEvent deleteQuickList(EVEvent event) {

    int listID = event.getInt("qlListID");

    try {
      // The worker deletes all of the list's items before the list record itself, then commits.
      deleteQuickList(listID);

    } catch (Exception e) {
      rollback();
      EVEvent response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      return response;
    }

    return EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
  }

  @ClientCalled
  public EVEvent appendQuickList(EVEvent event) {

    int listID = event.getInt("qlListID");

    try {
      // Items are rebuilt as QuickListItemRecord, found by class name. The worker copies each one
      // into a new record attached to this list, so the client's record IDs are not reused.
      List items = event.getRecordList("qlItems", Class.forName("com.peldatec.common.tables.quicklistitem.QuickListItemRecord"));
      appendQuickList(listID, items);
    } catch (ClassNotFoundException e) {
      EVEvent error = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      return error;
    } catch (Exception e) {
      EVEvent error = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      return error;
    }

    return EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
  }

  @ClientCalled
  public EVEvent loadAllQuickLists(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
    int customerID = event.getInt("customer");

    try {
      // One inner list per quick list of the customer, each row carrying the product's number,
      // description and active flag.
      response.addObject("qlAllListItems", loadAllQuickLists(customerID));
    } catch (Exception e) {
      response = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
    }
    return response;
  }

  @ClientCalled
  public EVEvent deleteQuickListItems(EVEvent event) {
    // "qlDeleteItems" holds record IDs as Integers, not records.
    List items = event.getList("qlDeleteItems");
    try {
      deleteQuickListItems(items);
      return EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
    } catch (Exception e) {
      rollback();
      EVEvent failure = EVEventUtil.exceptionEvent(event, e);
      e.printStackTrace();
      return failure;
    }
  }

  @ClientCalled
  @SuppressWarnings(value = "unchecked")
  public EVEvent quickShip(EVEvent event) {
    EVEvent response = null;
    try {
      SO so = (SO) event.getObject("new so");
      soManager.connectRecord(so); // comes from deserialization, so not connected
      // Only the values of the quickShipItems map are passed to the worker.
      HashMap soItemPickData = (HashMap) event.getObject("quickShipItems");
      ArrayList posTransactions = null;
      // The payment records are rebuilt through posManager so the worker can tie them to the order
      // and save them.
      if (event.contains("postransacations")) {
        posTransactions = event.getRecordList("postransacations", this.posManager);
      }
      // The worker saves the order, saves payments, finishes and ships the picks, and commits, or
      // else rolls back and throws FBException. Memos and custom fields are saved after that.
      so = quickShip(so, soItemPickData.values(), posTransactions, this);
      eveMemoModule.update(event, SORecord.RECORD_TYPE, so.getID());
      customFieldModule.saveCustomFields(event, so.getID());

      response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
      // The order is reloaded so the response shows the status that updateStatus set after
      // shipping.
      so = SO.loadSO(so.getID(), null, this.getDBManager(), this);
      response.addObject("new so", so);
      response.addRecordList("postransacations", posTransactions);
      eveMemoModule.putMemos(response, SORecord.RECORD_TYPE, so.getID());
      customFieldModule.putCustomFields(response, SORecord.RECORD_TYPE, so.getID());

    } catch (FBException e) {

      response = EVEventUtil.exceptionEvent(event, e);

    } catch (SQLException e) {

      response = EVEventUtil.exceptionEvent(event, e);

    } catch (InvalidTypeException e) {

      response = EVEventUtil.exceptionEvent(event, e);

    }
    return response;
  }

  @ClientCalled
  public EVEvent unissueSO(EVEvent request) {
    EVEvent response = null;
    try {
      int soID = request.getInt("soID");
      // The worker checks that the order is at status 20, strips picks, drop ship POs, MO links
      // and receipts, and commits.
      unissueSO(soID);

      response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
      // Reloaded after the commit so the response shows the order back at status 10.
      SO so = SO.loadSO(soID, null, this.getDBManager(), this);
      response.addObject("new so", so);
      eveMemoModule.putMemos(response, SORecord.RECORD_TYPE, soID);
      customFieldModule.putCustomFields(response, SORecord.RECORD_TYPE, soID);
    } catch (Exception e) {
      response = EVEventUtil.exceptionEvent(request, e);
      e.printStackTrace();
      rollback();
    }
    return response;
  }

  @ClientCalled
  public EVEvent so2po(EVEvent request) {
    EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
    
    try {
      int soID = request.getInt("soID");
      boolean createAnyway = request.getBoolean("createAnywayFlag");
      // The create-anyway flag and the option code are passed unchanged to POModule.so2po.
      int soToPOOption = request.getInt("SO TO PO Option");

  		// The returned text lists the PO numbers created. The worker also stores it as the order's
  		// vendor PO when that field was empty.
  		String poNum = so2po(soID, createAnyway, soToPOOption);
      
      response.add("num", poNum);

    } catch (FBException e) {
      // Code 14 is returned as a coded event with the exception's parameters and no stack trace;
      // any other FBException becomes a plain exception event.
      if (e.getCode() == 14) {
        response = EVEventUtil.exceptionEvent(request, e.getCode(), e.getParams());
      } else {
        response = EVEventUtil.exceptionEvent(request, e);
        e.printStackTrace();
      }
      rollback();
    } catch (Exception e) {
      response = EVEventUtil.exceptionEvent(request, e);
      e.printStackTrace();
      rollback();
    }

    return response;
  }
  
  @ClientCalled
  public EVEvent getDropShipDetails(EVEvent event) {
    EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);

    int soItemID = event.getInt("soItemID");

    try {

      // The worker omits keys whose values are blank, so each optional field is copied only when
      // it is present.
      HashMap<String, Serializable> data = getDropShipDetails(soItemID);

      if (data.containsKey("num")) {
        response.add("num", data.get("num"));
      }

      // status is copied without checking the key, so for an item with no linked PO it carries
      // whatever the empty map returns for it.
      response.add("status", data.get("status"));

      if (data.containsKey("dateIssued")) {
        response.add("dateIssued", data.get("dateIssued"));
      }

      if (data.containsKey("dateScheduled")) {
        response.add("dateScheduled", data.get("dateScheduled"));
      }

      if (data.containsKey("dateCompleted")) {
        response.add("dateCompleted", data.get("dateCompleted"));
      }

      if (data.containsKey("poItemNote")) {
        response.add("poItemNote", data.get("poItemNote"));
      }

      if (data.containsKey("vendorName")) {
        response.add("vendorName", data.get("vendorName"));
      }

      if (data.containsKey("remitAddress")) {
        response.add("remitAddress", data.get("remitAddress"));
      }

    } catch (Exception e) {
      // Errors here use the MESG_ERROR form with just the exception message.
      EVEvent error = EVEventUtil.createResponse(event, MesgConst.MESG_ERROR);
      error.add(KeyConst.MESSAGE, e.getMessage());
      e.printStackTrace();
      return error;
    }

    return response;
  }
  
  @ClientCalled
  public EVEvent clone(EVEvent request) {
    EVEvent response = null;
    try{
      int soID = request.getInt("soID");
      // cloneSO catches SQLException and reports it by returning the text "-1". This handler turns
      // that back into an exception so the rollback below runs.
      String newSONum = cloneSO(soID);
      if ("-1".equals(newSONum)) {
        throw new Exception("Unable to duplicate the Sales Order.");
      }
      // cloneSO saves without committing, so the copy becomes permanent only here.
      commit();
      response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
      response.add("num", newSONum);
    }catch(Exception e) {
      response = EVEventUtil.exceptionEvent(request, e);
      e.printStackTrace();
      rollback();
    }
    return response;
  }

  @ClientCalled
  public EVEvent saveSOObject(EVEvent event) {

    EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);

    try {
      SalesOrder salesOrder = (SalesOrder)event.getObject("so");
      // Saving goes through the SDK's order manager rather than updateSO, and the saved object it
      // returns is sent back.
      response.addObject("so", saveSOObject(salesOrder));
    } catch (Exception e) {

      // This form of exceptionEvent also takes the logger; no rollback is done here.
      response = EVEventUtil.exceptionEvent(logger, event, e);

    }

    return response;
  }

  // Adapters for the hooks set up in registerHooks. Each reads its ID from the trigger event and
  // returns how many rows still refer to it. Any exception makes it return 1, so a failed check
  // reports a reference instead of none.
  public int checkCarrierDepenencies(EVEvent event) {
    try {
      int carrierID = event.getInt("ID");
      return checkCarrierDepenencies(carrierID);
    } catch (Exception e) {
      return 1;
    }
  }

	public int checkCustomerDepenencies(EVEvent event) {
		// Reads "customer ID", while the carrier and product adapters read "ID".
		int customerID = event.getInt("customer ID");
		try {
			return checkCustomerDepenencies(customerID);
		} catch (Exception e) {
			return 1;
		}
	}

	public int checkProductDepenencies(EVEvent eveEvent) {
		int productID = eveEvent.getInt("ID");
		try {
			return checkProductDepenencies(productID);
		} catch (Exception e) {
			return 1;
		}
	}

	public int checkDiscountDepenencies(EVEvent event) {
		// Discounts are identified by "keyDiscountID" in the trigger event.
		int id = event.getInt("keyDiscountID");
		try {
			return checkDiscountDepenencies(id);
		} catch (Exception e) {
			return 1;
		}
	}

	// Registered on ProductModule.TRIGGER_DELETING, not the pre-delete trigger. Instead of
	// counting, it removes the product from every quick list, and it logs the failure message
	// before returning 1.
	public int productDeleting(EVEvent event) {
		int productID = event.getInt("ID");
		try {
			return productDeleting(productID);
		} catch (Exception e) {
			logger.severe(e.getMessage());
			return 1;
		}
	}

	// Both this adapter and checkPaymentTermsDepenencies below are registered on
	// TermsModule.TRIGGER_DELETE_PRE, and both count SO rows with the given paymentTermsID.
	public int checkPaymentTermsDependencies(EVEvent event) {
		int paymentID = event.getInt("id");
		try {
			return checkPaymentTermsDependencies(paymentID);
		} catch (Exception e) {
			return 1;
		}
	}

	public int checkPaymentTermsDepenencies(EVEvent event) {
		int termsID = event.getInt("id");
		try {
			return checkPaymentTermsDepenencies(termsID);
		} catch (Exception e) {
			return 1;
		}
	}

	public int checkUserDependencies(EVEvent event) {
		// Reads a user name rather than an ID, because SO rows are matched on their username
		// column.
		String username = event.getString("User Name");
		try {
			return checkUserDependencies(username);
		} catch (Exception e) {
			return 1;
		}
	}

	public int checkUOMConversionDepenencies(EVEvent event) {
		// Needs both units of the conversion. The count covers SO and RMA items ordered in the
		// from-unit whose part or product is stocked in the to-unit.
		int fromUOMID = event.getInt("fromUOMID");
		int toUOMID = event.getInt("toUOMID");
		try {
			return checkUOMConversionDepenencies(fromUOMID, toUOMID);
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	public int checkUOMDeleteDepenencies(EVEvent event) {
		int uomID = event.getInt("uomID");
		try {
			return checkUOMDeleteDepenencies(uomID);
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	@Override
	public String getModuleName() {
		// Module name reported to the framework for this class.
		return "Sales Order";
	}

	@Override
	public String[] getAccessList() {
		return ACCESS_KEY_LIST;
	}

	public String[] getPOSAccessList() {
		return ACCESS_KEY_LIST_POS;
	}

	@Override
	public void onInit() {
		// super.onInit runs before any manager is built from getDBManager.
		super.onInit();
		// The encryptor is obtained once and reused for every POS reference encrypted later.
		encryptor = Encryptor.getInstance(24, 11);
		carrierManager = new CarrierManager(getDBManager());
		companyManager = new CompanyManager(getDBManager());
		customerManager = new CustomerManager(getDBManager());
		locationGroupManager = new LocationGroupManager(getDBManager());
		// Some managers come from getInstance factories and others are built directly. Both kinds
		// are bound to the module's DB manager.
		moItemManager = MOItemManager.getInstance(getDBManager());
		objectToObjectManager = new ObjectToObjectManager(getDBManager());
		partManager = new PartManager(getDBManager());
		paymentTermsManager = PaymentTermsManager.getInstance(getDBManager());
		pickItemManager = new PickItemManager(getDBManager());
		pickManager = new PickManager(getDBManager());
		poItemManager = new POItemManager(getDBManager());
		poManager = new POManager(getDBManager());
		posManager = new POSTransactionManager(getDBManager());
		postSOManager = PostSOManager.getInstance(getDBManager());
		postSOItemManager = PostSOItemManager.getInstance(getDBManager());
		productManager = new ProductManager(getDBManager());
		qbClassManager = QBClassManager.getInstance(getDBManager());
		qlManager = new QuickListManager(getDBManager());
		qlItemManager = new QuickListItemManager(getDBManager());
		registerManager = new RegisterManager(getDBManager());
		shipCartonManager = ShipCartonManager.getInstance(getDBManager());
		shipTermsManager = ShipTermsManager.getInstance(getDBManager());
		soManager = new SOManager(getDBManager());
		soItemManager = new SOItemManager(getDBManager());
		soItemToMOItemManager = new SOItemToMOItemManager(getDBManager());
		sysUserManager = SysUserManager.getInstance(getDBManager());
		taxRateManager = TaxRateManager.getInstance(getDBManager());
		vendorManager = new VendorManager(getDBManager());
		vendorPartsManager = new VendorPartsManager(getDBManager());
		woManager = WOManager.getInstance(getDBManager());
		// Sibling modules are only looked up and stored here; none of them is called during init.
		customFieldModule = getInstance(CustomFieldModule.class);
		customerModule = getInstance(CustomerModule.class);
		eveMemoModule = getInstance(EveMemoModule.class);
		inventoryModule = getInstance(InventoryModule.class);
		pickModule = getInstance(PickModule.class);
		poModule = getInstance(POModule.class);
		receivingModule = getInstance(ReceivingModule.class);
		shipModule = getInstance(ShipModule.class);
		moModule = getInstance(MOModule.class);
		woModule = getInstance(WOModule.class);
		bomModule = getInstance(BOMModule.class);
		// Hooks are registered last, after every field an adapter needs has been set.
		registerHooks(getBroadcaster());
	}

	// Hooks are looked up by method name on this module.
	public void registerHooks(MessageBroadcaster mbc) {
		// Each registration names a method of this module as a string. The method takes the
		// trigger EVEvent and returns an int, so the string must match the method name exactly.
		mbc.registerHook(CarrierModule.TRIGGER_DELETE_PRE, this, "checkCarrierDepenencies");
		mbc.registerHook(CustomerModule.TRIGGER_DELETE_PRE, this, "checkCustomerDepenencies");
		mbc.registerHook(ProductModule.TRIGGER_DELETE_PRE, this, "checkProductDepenencies");
		mbc.registerHook(ProductModule.TRIGGER_DELETING, this, "productDeleting");
		mbc.registerHook(TermsModule.TRIGGER_DELETE_PRE, this, "checkPaymentTermsDependencies");
		mbc.registerHook(TermsModule.TRIGGER_DELETE_PRE, this, "checkPaymentTermsDepenencies");
		mbc.registerHook(UserModule.TRIGGER_DELETE_PRE, this, "checkUserDependencies");
		mbc.registerHook(UOMModule.TRIGGER_CONVERSION_DELETE, this, "checkUOMConversionDepenencies");
		mbc.registerHook(UOMModule.TRIGGER_UOM_DELETE, this, "checkUOMDeleteDepenencies");
		mbc.registerHook(DiscountModule.TRIGGER_DELETE_PRE, this, "checkDiscountDepenencies");
	}

	public int checkUOMDeleteDepenencies(int uomID) throws Exception {
		// Counts SO items whose UOMID is the unit being deleted; zero means no SO item uses it.
		int count = 0;
		StringBuilder select;

		select = new StringBuilder();
		select.append("SELECT count(*) FROM ").append("SOItem");
		select.append(" WHERE ").append("SOItem.UOMID").append(" = ").append(uomID);

		ResultSet results = getDBManager().select(select.toString());
		if (results.next()) {
			count += results.getInt(1);
		}
		results.close();

		return count;
	}

	public void updateStatus(int soID) throws SQLException {
		// Convenience form that loads the record by ID and runs the full status and cost update.
		SORecord soRec = soManager.findByID(soID);
		updateStatus(soRec);
	}

	public void updateCost(SORecord soRecord) throws SQLException {
		// Sums the totalCost of every item except subtotal lines. For example, items costing 4.00
		// and 6.00 followed by a subtotal line give 10.00, whatever the subtotal line holds.
		Money totalCost = Money.moneyZero;
		for (SOItemRecord soItem : soItemManager.findAllBySOID(soRecord.getID())) {
				if (soItem.getTypeID() != SOItemTypeConst.SUBTOTAL.getId()) {
						totalCost = totalCost.add(soItem.getTotalCost());
				}
		}
		soRecord.setCost(totalCost);
		// The record is saved here as well as by updateStatus, which calls this and then saves
		// again.
		save(soRecord);
    }

    protected String getRegisterName(int registerID){
        try {
            // A SQLException is printed and turned into an empty name; other exceptions still
            // propagate.
            RegisterRecord register = registerManager.findByID(registerID);
            return register.getName();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

	public Money addShippingCost(int shipID, int soID) throws Exception {
		// Adds up the freight of every carton in the shipment and collects their non-blank
		// tracking numbers after the prefix "Tracking:".
		Money shippingCost = Money.moneyZero;
		StringBuilder tracking = new StringBuilder("Tracking:");
		for (ShipCartonRecord shipCartonRecord : shipCartonManager.findAllByShipID(shipID)) {
			shippingCost = shippingCost.add(shipCartonRecord.getFreightAmount());
			final String cartonTracking = shipCartonRecord.getTrackingNum();
			if (cartonTracking != null && cartonTracking.trim().length() > 0) {
				tracking.append(" " + shipCartonRecord.getTrackingNum());
			}
		}

		// The order is loaded fresh from the database so the new line can be added to its current
		// items.
		SO so = SO.loadSO(soID, null, getDBManager(), this);
		so.setEveModule(this);
		if (shippingCost.equals(0)) {
			return so.getTotalTax();
		}
		// A new item is created and added to the loaded order. It is filled in and saved only when
		// a default shipping product is set.
		SOItem soItem = so.createSOItem();
		so.addItem(soItem);

		// The shipping product ID comes from the DefaultShipping system property. A missing
		// property gives 0, which leads to the FBException below; a non-numeric value throws
		// NumberFormatException.
		int shippingProductID = Integer.parseInt(System.getProperty(PROPERTY_DEFAULT_SHIPPING, "0"));
		if (shippingProductID > 0) {
			soItem.setProductID(shippingProductID, so.getCustomerID());
			soItem.setQuantity(Quantity.quantityOne);
			soItem.setUnitPrice(shippingCost);
			soItem.setTotalCost(shippingCost);
			// 9 is the length of "Tracking:", so the numbers are added to the description only
			// when at least one carton had one. For example, the description could become "Freight
			// Tracking: 1ZA 1ZB".
			if (tracking.length() > 9) {
				soItem.setDescription(soItem.getDescription() + " " + tracking.toString());
			}
			// The line is saved already fulfilled, with quantity one and today's dates, so it
			// never passes through the entered status.
			soItem.setQtyFulfilled(Quantity.quantityOne);
			soItem.setStatus(SOItemStatusConst.FULFILLED);
			soItem.setDateLastFulfillment(new Date());
			soItem.setDateScheduledFulfillment(new Date());
			save(soItem);
			// Fulfillment runs the same kit, special-line and trigger handling as any other
			// fulfilled item, with the item's own ID as the reference item.
			fireSOItemFulfilled(soItem.getID(), Quantity.quantityOne, soItem.getTotalCost(), soItem.getID());
		} else {
			throw new FBException("Default shipping item is not defined!");
		}
		// Returns the total tax held by the loaded order object after the line was added.
		return so.getTotalTax();
	}

    public void updateStatus(SORecord soRec) throws SQLException {
    	// checkStatus sums up the statuses of all items except amount discounts as one value. It
    	// returns null when no counted item set it.
    	SOItemStatusConst status = checkStatus(soRec.getID());
    	if (status == null) {
            // With no counted items, an order at 10, or at 60 or above, keeps its status; 20 and
            // 25 become 20.
            if (soRec.getStatusID() != 10 && soRec.getStatusID() < 60) {
                soRec.setStatusID(20);
            }
    	} else {
			switch (status) {
			case ENTERED:
			case AWAITING_BUILD:
				// Entered or awaiting-build items put any order above 10 back to 20 and leave an
				// order at 10 unchanged.
				if (soRec.getStatusID() > 10) {
					soRec.setStatusID(20);
				}
				break;
			case BUILDING:
			case BUILT:
			case PICKING:
			case PICKED:
			case PARTIAL:
				// An item in progress, or a mix of fulfilled and unfulfilled items, puts the order
				// at 25.
				soRec.setStatusID(25);
				break;
			case FULFILLED:
				// The completion date is the latest last-fulfillment date among the items,
				// starting from the epoch. If no item has a date, the order completes at the
				// epoch.
				Date date = new Date(0);
				for (SOItemRecord soItem : soItemManager.findAllBySOID(soRec.getID())) {
				  if ((soItem.getDateLastFulfillment() != null) && (soItem.getDateLastFulfillment().after(date))) {
					  date = soItem.getDateLastFulfillment();
				  }
				}
				soRec.setDateCompleted(date);
				soRec.setStatusID(60);
				// Amount discount lines, which checkStatus skips, are fulfilled and posted once
				// the order reaches 60.
				fulfillDiscountAmounts(soRec);
				break;
			case CLOSED_SHORT:
				soRec.setStatusID(70);
				// Closing short stamps today's date, not the date of the last fulfillment.
				soRec.setDateCompleted(new Date());
				break;
			case VOID:
				soRec.setStatusID(80);
				break;
			default:
				break;
			}
    	}
    	// updateCost saves the record with the new status and cost, and the save that follows
    	// stores the same values again.
    	updateCost(soRec);
    	save(soRec);
    }

	private SOItemStatusConst checkStatus(int soID) throws SQLException {
		// Items are read in their stored order, and the first one that is building, built,
		// picking, picked, partial, closed short or void decides the result immediately.
		Collection<SOItemRecord> soItems = soItemManager.findAllBySOID(soID);
		SOItemStatusConst status = null;
		for (SOItemRecord soItemRecord : soItems) {
			if(soItemRecord.getTypeID() == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) {
				continue;
			}
			SOItemStatusConst curStatus = SOItemStatusConst.getConstant(soItemRecord.getStatusID());
			switch (curStatus) {
			case ENTERED:
			case AWAITING_BUILD:
				// If the result so far has a higher ID than ENTERED, an entered item makes the
				// order PARTIAL; otherwise the result becomes ENTERED.
				if (status != null  &&  status.getId() > SOItemStatusConst.ENTERED.getId()) {
					return SOItemStatusConst.PARTIAL;
				}
				status = SOItemStatusConst.ENTERED;
				break;
			case BUILDING:
			case BUILT:
			case PICKING:
			case PICKED:
			case PARTIAL:
			case CLOSED_SHORT:
			case VOID:
				return curStatus;
			case FULFILLED:
				// Only fulfilled items keep the result FULFILLED. A fulfilled item after an
				// entered one gives PARTIAL, for example entered then fulfilled.
				if (status == SOItemStatusConst.FULFILLED) {
					break;
				} else if (status == null) {
					status = SOItemStatusConst.FULFILLED;
					break;
				}
				return SOItemStatusConst.PARTIAL;
			default:
				break;
			}
		}

		// Null when no item was counted, for example when the order holds only amount discount
		// lines.
		return status;
	}

	public void fulfillDiscountAmounts(SORecord soRec) throws SQLException {
		// Each amount discount line not yet fulfilled is fulfilled in full, and a post item for
		// its whole quantity is added.
		Collection<SOItemRecord> soItems = soItemManager.findAllBySOID(soRec.getID());
		// These locals share names with the fields; both come from the getInstance factories.
		PostSOManager postSOManager = PostSOManager.getInstance(getDBManager());
		PostSOItemManager postSOItemManager = PostSOItemManager.getInstance(getDBManager());
		for (SOItemRecord soItem : soItems) {
			SOItemRecord soItemRecord = soItem;
			if (soItemRecord.getTypeID() == SOItemTypeConst.DISCOUNT_AMOUNT.getId() && soItemRecord.getStatusID() != SOItemStatusConst.FULFILLED.getId()) {
				soItemRecord.setStatusID(SOItemStatusConst.FULFILLED.getId());
				soItemRecord.setDateLastFulfillment(new Date());
				soItemRecord.setQtyFulfilled(soItemRecord.getQtyToFulfill());
				save(soItemRecord);

				// Record the fulfilled quantity on an unposted post record, creating one if needed
				PostSORecord postSORecord = postSOManager.findUnPostedBySOID(soItemRecord.getSOID());
				// All lines of one order post against the same unposted record, stamped with
				// status 50, and a new one is created only when none is open.
				if (postSORecord == null) {
					postSORecord = postSOManager.getNewRecord();
					postSORecord.setSOID(soItemRecord.getSOID());
					postSORecord.setStatusID(50);
					postSORecord.setPostDate(new Date());
					save(postSORecord);
				}
				// A new post item is created for every line and never merged into an existing one,
				// unlike createPostSOItem.
				PostSOItemRecord postSOItemRecord = postSOItemManager.getNewRecord();
				postSOItemRecord.setPostSOID(postSORecord.getID());
				postSOItemRecord.setSOItemID(soItemRecord.getID());
				postSOItemRecord.setQty(soItemRecord.getQtyToFulfill());
				save(postSOItemRecord);
			}
		}
	}

    // Convenience form: filters by location groups only, with no class list and no date range.
    public Quantity getOrderAllocDemand(int partID, Object[] type, Object[] itemStatus, Object[] locGrpIDs) throws SQLException {
        return getOrderAllocDemand(partID, type, itemStatus, false, locGrpIDs, null, null);
    }
	
	// byClass decides whether idList is treated as qbClassID values or as location group IDs; the
	// other list is passed as null.
	public Quantity getOrderAllocDemand(int partID, Object[] type, Object[] itemStatus, boolean byClass,
			Object[] idList, Date begDate, Date endDate) throws SQLException {
		if (byClass) {
			return(getOrderAllocDemand(partID, type, itemStatus, idList, null, begDate, endDate));
		} else {
			return(getOrderAllocDemand(partID, type, itemStatus, null, idList, begDate, endDate));		
		}
	}

	// Sums the open quantity of one part over open orders: qtyToFulfill minus qtyFulfilled, per
	// ordering unit, converted to the part's unit.
	public Quantity getOrderAllocDemand(int partID, Object[] type, Object[] itemStatus, Object[] qbIDList, Object[] lgIDList, 
			Date begDate, Date endDate) throws SQLException {
		SelectHelper helper = new SelectHelper(getDBManager(), "SOItem");
		// Two sums next to plain columns give one row per ordering unit and part number, which the
		// loop converts one row at a time.
		helper.addSumColumn("SOItem.qtyToFulfill", "qtyToFulfill");
		helper.addSumColumn("SOItem.qtyFulfilled", "qtyFulfilled");
		helper.addColumn("SOItem.UOMID", true);
		helper.addAlias("Part.num", "partNum", true);
		helper.dateRangeFilter("SOItem.dateScheduledFulfillment", begDate, endDate, false);
		helper.addInnerJoin("Product", "SOItem.productID");
		helper.addInnerJoin("Part", "Product.partID");
		helper.addInnerJoin("SO", "SOItem.SOID");
		// Only orders at 20 or 25 count. getSOList treats these as open along with 10.
		Object[] openStatus = {20, 25};
		helper.orFilter("SOItem.statusID", itemStatus);
		helper.orFilter("SO.statusID", openStatus);
		helper.orFilter("SOItem.typeID", type);
		helper.andFilter("Product.partID", partID);
		// A null or empty ID list means no restriction on that field.
		if (lgIDList != null && lgIDList.length > 0) {
			helper.inClause("SO.locationGroupID", lgIDList);
		}
		if (qbIDList != null && qbIDList.length > 0) {
			helper.inClause("SOItem.qbClassID", qbIDList);
		}
		ResultSet result = helper.runSelect();
		PartModule partModule = getInstance(PartModule.class);
		int partUOMID = partModule.getPartUOMID(partID);
		Quantity qtyOnOrder = Quantity.quantityZero;
		while (result.next()) {
			Quantity qtyToFulfill = new Quantity(result.getDouble("qtyToFulfill"));
			Quantity qtyFulfilled = new Quantity(result.getDouble("qtyFulfilled"));
			int uomIDOrderedIn = result.getInt("UOMID");
			// Convert the quantity if not in right UOM
			if (uomIDOrderedIn != partUOMID) {
				// Example: 2 cases ordered and 1 fulfilled, at 12 units per case, become 24 and 12
				// and add 12 to the total.
				qtyToFulfill = UOMModule.convertQty(qtyToFulfill, uomIDOrderedIn, partUOMID);
				qtyFulfilled = UOMModule.convertQty(qtyFulfilled, uomIDOrderedIn, partUOMID);
			}
			// A null from the conversion means no conversion is defined. It is reported with the
			// part number.
			if (qtyToFulfill == null || qtyFulfilled == null) {
				throw new SQLException("Unable to find UOM Conversion for part (" + result.getString("partNum")
				+ ") on open Sales Orders.");
			}
			qtyOnOrder = qtyOnOrder.add(qtyToFulfill.subtract(qtyFulfilled));
		}
		// Closing the statement also closes its result set, as JDBC requires.
		result.getStatement().close();
		return (qtyOnOrder);
	}


	@ClientCalled
	public EVEvent getOrdersNeededOn(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
		Integer partID = event.getInt(KeyConst.PART_ID);
		// No try block here: the worker turns database errors into ExceptionMainFree, and that
		// exception propagates to the caller.
		response.addList("Orders Needed On", getOrdersNeededOn(partID));
		return response;
	}

	private List<OrdersNeededOnSearch> getOrdersNeededOn(Integer partID) {
		// Lists up to 30 open sale lines for the part on open orders in the session user's
		// location groups, ordered by scheduled date.
		Object[] openSOItem = {SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.PICKING.getId(),
				SOItemStatusConst.PARTIAL.getId(), SOItemStatusConst.PICKED.getId() };
		Object[] soItemType = {SOItemTypeConst.SALE.getId() };
		Object[] openSO = {20, 25 };
		// Filter on the location groups of the session's user
		Object[] locGrpIDs = (Object[]) getSession().getVariable("userLocationGroups");
		SelectHelper helper = new SelectHelper(getDBManager(), "SOItem");
		helper.addInnerJoin("SO", "SOItem.SOID");
		helper.addInnerJoin("Product", "SOItem.productID");
		helper.addInnerJoin("Part", "Product.partID");
		helper.addInnerJoin("UOM", "Part.uomID");
		helper.addAlias("SO.num", "SONum", true);
		helper.addAlias("SO.ID", "SOID", true);
		helper.addAlias("SOItem.dateScheduledFulfillment", "scheduledFulfillment", true);
		helper.addSumColumn("SOItem.qtyToFulfill", "qtyToFulfill");
		helper.addSumColumn("SOItem.qtyFulfilled", "qtyFulfilled");
		helper.addAlias("SOItem.UOMID", "SOItemUOMID", true);
		helper.addAlias("Part.uomID", "PartUOMID", true);
		helper.addAlias("UOM.code", "PartUOM", true);
		
		helper.andFilter("Product.partID", partID);
		helper.orFilter("SO.statusID", openSO);
		helper.orFilter("SOItem.statusID", openSOItem);
		helper.orFilter("SOItem.typeID", soItemType);
		helper.orFilter("SO.locationGroupID", locGrpIDs);
		helper.orderBy("SOItem.dateScheduledFulfillment", false);
		List<OrdersNeededOnSearch> ordersNeededOn = new ArrayList<OrdersNeededOnSearch>();
		ResultSet result = null;
		try {
			// runSelect(0, 30) returns only the first 30 grouped rows.
			result = helper.runSelect(0, 30);
			while (result.next()) {
				OrdersNeededOnSearch data = new OrdersNeededOnSearchImpl();
				data.setSONum(result.getString("SONum"));
				data.setId(result.getInt("SOID"));
				// The quantity is what remains to fulfill, converted from the item's unit to the
				// part's unit. That is why the returned UOM code is the part's.
				data.setQuantity(UOMModule.convertQty(
						new Quantity(result.getDouble("qtyToFulfill")
								- result.getDouble("qtyFulfilled")), result
								.getInt("SOItemUOMID"), result.getInt("PartUOMID")));
				data.setUom(result.getString("PartUOM"));
				// Dates are formatted in the default locale's short style, so the client receives
				// text rather than a date.
				DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
				data.setScheduledDate(df.format(result.getDate("scheduledFulfillment")));
				ordersNeededOn.add(data);
			}
			result.getStatement().close();
		} catch (SQLException e) {
			e.printStackTrace();
			// SQL failures become an ExceptionMainFree tagged with the sales order object and a
			// retrieve error code.
			throw new ExceptionMainFree(CodeObjectConst.SALES_ORDER, CodeErrorConst.DB_RETRIEVE, e);
		} finally {
			DBUtil.closeResultSet(result);
		}
		return ordersNeededOn;
	}

	// Use the RMA to obtain some Sales Order Details from an appropriate sales order
	// then fill in from system defaults if we can't find a suitable SO
	public SalesOrder setSODetails(SalesOrder salesOrder, String locGroupName, boolean useRMASettings, RMA rma) 
		throws SQLException {
		// The customer's main contact name is used when one exists and is not empty.
		ContactRecord contactRecord = customerModule.getMainContact(salesOrder
				.getCustomerID());
		if (contactRecord != null && contactRecord.getContactName().length() > 0) {
			salesOrder.setCustomerContact(contactRecord.getContactName());					
		}
		// By default all details come from the customer, and the location group comes from the
		// given name or the user's default. RMA settings can change both choices.
		boolean detailsFromDefault = true;
		boolean lgFromOrder = false;
		if (useRMASettings) {
			// Read from the system properties whether details come from the defaults
			// and whether the location group comes from the linked order
			detailsFromDefault = Boolean.getBoolean("SO Details From Default");
			// The location group comes from the linked order only when "SO LG From" is "10". The
			// property defaults to "10", so an unset property chooses the linked order.
			String lgFromOrderValue = Integer.toString(10);
			lgFromOrder = System.getProperty("SO LG From", lgFromOrderValue).equals(lgFromOrderValue);
		}
		int locGroupID = 0;
		boolean linkFound = false;
		// Walks the RMA items in order and stops at the first whose type 20 link points to an SO
		// item on an existing order. Only the first link of each RMA item is checked.
		if (!detailsFromDefault) {
			// Try to set from linked SO
			for(RMAItem rmaItem : rma.getRMAItemList()) {
				ArrayList<ObjectToObjectRecord> linkList = objectToObjectManager
				.findByRecord1Table2AndType(RMAItemRecord.RECORD_TYPE, rmaItem.getRMAItemID(),
						SOItemRecord.RECORD_TYPE, 20);
				if (!linkList.isEmpty()) {
					SOItemRecord soItemRec = soItemManager
					.findByID(linkList.get(0).getRecordID2());
					SORecord soRec = soManager.findByID(soItemRec.getSOID());
					// An ID of 0 means no order record was found, so the next RMA item is tried.
					if (soRec.getID() > 0) {
						salesOrder.setTaxRateName(soRec.getTaxRateName());
						salesOrder.setSalesman(soRec.getSalesman());
						PaymentTermsRecord paymentTermsRec = paymentTermsManager
						.findByID(soRec.getPaymentTermsID());
						salesOrder.setPaymentTerms(paymentTermsRec.getName());
						ShipTermsRecord shipTermsRec = shipTermsManager.findByID(soRec.getShipTermsID());
						salesOrder.setShippingTerms(shipTermsRec.getName());
						CarrierRecord carrierRecord = carrierManager.findByID(soRec.getCarrierID());
						salesOrder.setCarrier(carrierRecord.getName());
						// The linked order's location group is kept for the choice made after
						// these blocks.
						locGroupID = soRec.getLocationGroupID();
						linkFound = true;
						break;
					}
				}
			}
		}
		// Customer defaults apply whenever no linked order supplied the details, including when
		// RMA settings are off.
		if (!linkFound) {
			// no sales order so do defaults for the customer
			int salesManID;
			CustomerRecord customerRec = customerManager.findByID(salesOrder.getCustomerID());
			// Uses the session user when the customer has no default salesman.
			if (customerRec.getDefaultSalesmanID() > 0) {
				salesManID = customerRec.getDefaultSalesmanID();
			} else {
				salesManID = getSession().getUserID();
			}
			SysUserRecord userRec = sysUserManager.findByID(salesManID);
			salesOrder.setSalesman(userRec.getUserName());
			boolean trackingSalesTax = Boolean.getBoolean("Acct TrackingSalesTax");
			// A tax rate is named only when sales tax tracking is on and the customer is not
			// exempt; otherwise the name is "None".
			if (!customerRec.isTaxExempt() && trackingSalesTax) {
				// Tax rate from the customer record, else the first default tax rate
				if (customerRec.getTaxRateID() == 0) {
					ArrayList<TaxRateRecord> defaultRates = new ArrayList<TaxRateRecord>(taxRateManager
							.findDefaultTaxRates());
					// With no default rates the name is "None"; otherwise the first default rate
					// returned is used.
					if (defaultRates.isEmpty()) {
						salesOrder.setTaxRateName("None");
					} else {
						TaxRateRecord taxRateRec = defaultRates.get(0);
						salesOrder.setTaxRateName(taxRateRec.getName());
					}
				} else {
					TaxRateRecord taxRateRec = taxRateManager.findByID(customerRec.getTaxRateID());
					salesOrder.setTaxRateName(taxRateRec.getName());
				}
			} else {
				salesOrder.setTaxRateName("None");
			}
			PaymentTermsRecord paymentTermsRec = paymentTermsManager.findByID(customerRec
					.getDefaultPaymentTermsID());
			salesOrder.setPaymentTerms(paymentTermsRec.getName());
			ShipTermsRecord shipTermsRec = shipTermsManager.findByID(customerRec
					.getDefaultShipTermsID());
			salesOrder.setShippingTerms(shipTermsRec.getName());
			int carrierID;
			// Company record 1 supplies the carrier when the customer has no default carrier.
			if (customerRec.getDefaultCarrierID() > 0) {
				carrierID = customerRec.getDefaultCarrierID();
			} else {
				CompanyRecord companyRec = companyManager.findByID(1);
				carrierID = companyRec.getDefaultCarrierID();
			}
			CarrierRecord carrierRecord = carrierManager.findByID(carrierID);
			salesOrder.setCarrier(carrierRecord.getName());
		}
		LocationGroupModule locGroupModule = getInstance(LocationGroupModule.class);
		LocationGroupRecord locGroupRec;
		// A given name is used unless the group must come from the linked order. That linked group
		// is 0 when no link was found. Without either, the user's default group is used.
		if (locGroupName != null && !lgFromOrder) {
			locGroupRec = locationGroupManager.findByNameInsensitive(locGroupName);
		} else if(lgFromOrder) {
			// Use the Location Group from the linked order
			locGroupRec = locationGroupManager.findByID(locGroupID);
		} else {
			int userID = getSession().getUserID();
			int locationGroupID = locGroupModule.getDefaultLGIDFromUserID(userID);
			locGroupRec = locationGroupManager.findByID(locationGroupID);
		}
		salesOrder.setLocationGroup(locGroupRec.getName());
		// The class name comes from the chosen location group's qbClassID.
		QBClassRecord qbClassRec = qbClassManager.findByID(locGroupRec
				.getQbClassID());
		salesOrder.setQBClass(qbClassRec.getName());
		return salesOrder;		
	}
	
	// Like getOrderAllocDemand, but fixed to drop ship lines in the five listed statuses. byClass
	// chooses whether idList holds qbClassID values or location group IDs.
	public Quantity getOrderExtraAvailable(int partID, boolean byClass, Object[] idList, Date begDate, Date endDate) throws SQLException {
		SelectHelper helper = new SelectHelper(getDBManager(), "SOItem");
		helper.addSumColumn("SOItem.qtyToFulfill", "qtyToFulfill");
		helper.addSumColumn("SOItem.qtyFulfilled", "qtyFulfilled");
		helper.addColumn("SOItem.UOMID", true);
		helper.dateRangeFilter("SOItem.dateScheduledFulfillment", begDate, endDate, false);
		helper.addInnerJoin("Product", "SOItem.productID");
		helper.addInnerJoin("Part", "Product.partID");
		helper.addInnerJoin("SO", "SOItem.SOID");
		Object[] openStatus = {20, 25};
		// Only orders at 20 or 25 are counted.
		helper.orFilter("SO.statusID", openStatus);
		Object[] itemStatus = {SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(),
				SOItemStatusConst.PICKING.getId(), SOItemStatusConst.PARTIAL.getId(),
				SOItemStatusConst.PICKED.getId() };
		helper.orFilter("SOItem.statusID", itemStatus);
		helper.orFilter("SOItem.typeID", new Object[] {SOItemTypeConst.DROP_SHIP.getId()});
		helper.andFilter("Product.partID", partID);
		if (idList != null && idList.length > 0) {
			String field = byClass ? "SOItem.qbClassID" : "SO.locationGroupID";
			helper.inClause(field, idList);
		}
		ResultSet result = helper.runSelect();
		PartModule partModule = getInstance(PartModule.class);
		int partUOMID = partModule.getPartUOMID(partID);
		Quantity qtyOnOrder = Quantity.quantityZero;
		while (result.next()) {
			Quantity qtyToFulfill = new Quantity(result.getDouble("qtyToFulfill"));
			Quantity qtyFulfilled = new Quantity(result.getDouble("qtyFulfilled"));
			int uomIDOrderedIn = result.getInt("UOMID");
			// Convert the quantity if not in right UOM
			if (uomIDOrderedIn != partUOMID) {
				qtyToFulfill = UOMModule.convertQty(qtyToFulfill, uomIDOrderedIn, partUOMID);
				qtyFulfilled = UOMModule.convertQty(qtyFulfilled, uomIDOrderedIn, partUOMID);
			}
			qtyOnOrder = qtyOnOrder.add(qtyToFulfill.subtract(qtyFulfilled));
		}
		result.getStatement().close();
		return(qtyOnOrder);
	}
	
	// Convenience form: location groups only, with no date range.
	public Quantity getQtyOnOrder(int partID, Object[] locGrpIDs) throws SQLException {
		return (getQtyOnOrder(partID, false, locGrpIDs, null, null));
	}

	public Quantity getQtyOnOrder(int partID, boolean byClass, Object[] idList, Date begDate, Date endDate) throws SQLException {
		if (byClass) {
			return (getQtyOnOrder(partID, idList, null, begDate, endDate));
		} else {
			return (getQtyOnOrder(partID, null, idList, begDate, endDate));
		}
	}
	
	// Quantity on order here means credit return lines in entered, built or partial status,
	// totalled by getOrderAllocDemand.
	public Quantity getQtyOnOrder(int partID, Object[] qbIDList, Object[] lgIDList, 
			Date begDate, Date endDate) throws SQLException {
		Object[] itemStatus = {SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(),
				SOItemStatusConst.PARTIAL.getId() };
		return(getOrderAllocDemand(partID, new Object[]{SOItemTypeConst.CREDIT_RETURN.getId()}, itemStatus, qbIDList, lgIDList,
				begDate, endDate));
	}
	
	// Convenience form: location groups only, with no date range.
	public Quantity getQtyAllocated(int partID, Object[] locGrpIDs) throws SQLException {
		return (getQtyAllocated(partID,false, locGrpIDs, null, null));
	}
	
	public Quantity getQtyAllocated(int partID, boolean byClass, Object[] idList, Date begDate, Date endDate) throws SQLException {
		if (byClass) {
			return (getQtyAllocated(partID, idList, null, begDate, endDate));
		} else {
			return (getQtyAllocated(partID, null, idList, begDate, endDate));
		}
	}

  /**
   * return qty allocated for a given part - searching based on date range [req part id, qb id list, date range] 
   */
  public Quantity getQtyAllocated(int partID, Object[] qbIDList, Object[] lgIDList, Date begDate, Date endDate) throws SQLException{

    // Allocated quantity covers sale and drop ship lines in only the five listed statuses.
    Object[] itemStatus = new Object[]{SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(), SOItemStatusConst.PICKING.getId(), SOItemStatusConst.PARTIAL.getId(), SOItemStatusConst.PICKED.getId()};

    return getOrderAllocDemand(partID, new Object[]{SOItemTypeConst.SALE.getId(), SOItemTypeConst.DROP_SHIP.getId()}, itemStatus, qbIDList, lgIDList, begDate, endDate);
  }
  
  /**
   * return qty drop shipped for a given part - searching based on date range [req part id, qb id list, date range] 
   */
  public Quantity getQtyDropShipped(int partID, Object[] qbIDList, Object[] lgIDList, Date begDate, Date endDate) throws SQLException{
    
    Object[] itemStatus = new Object[]{SOItemStatusConst.ENTERED.getId(), SOItemStatusConst.BUILT.getId(), SOItemStatusConst.PICKING.getId(), SOItemStatusConst.PARTIAL.getId(), SOItemStatusConst.PICKED.getId()};
    
    // Same statuses as getQtyAllocated, but drop ship lines only.
    return getOrderAllocDemand(partID, new Object[]{SOItemTypeConst.DROP_SHIP.getId()}, itemStatus, qbIDList, lgIDList, begDate, endDate);
  }

	public ArrayList updatePOSTransactions( ArrayList posTransactions ) throws Exception
	{
		// Every record is saved with the current user's ID, and all are committed together at the
		// end.
		for ( Object transaction : posTransactions )
		{
			POSTransactionRecord posRec = (POSTransactionRecord) transaction;
			// For payments other than cash and check, the reference is replaced by its encrypted
			// form and the confirmation is blanked before saving.
			if(posRec.getPaymentMethodID() != PaymentMethodConst.CASH.getId() && posRec.getPaymentMethodID() != PaymentMethodConst.CHECK.getId())
			{
				posRec.setReference(encryptor.encrypt(posRec.getReference()));
				posRec.setConfirmation("");
			}
			posRec.setUserID( eveTransactionManager.getUserID() );
			save( posRec );
		}

		commit();
		return posTransactions;
	}

  public HashMap<String, Serializable> getDropShipDetails( int soItemID ) throws Exception
	{
		HashMap<String, Serializable> response = new HashMap<String, Serializable>();
		// Type 10 links join an SO item to the drop ship PO items that updateSO creates for it.
		ArrayList<ObjectToObjectRecord> poLinks = objectToObjectManager.findByRecord1AndType( SOItemRecord.RECORD_TYPE, soItemID, 10 );

		// only the first linked PO item is reported
		for ( ObjectToObjectRecord objectToObjectRecord: poLinks )
		{
			POItemRecord poItemRecord = poItemManager.findByID( objectToObjectRecord.getRecordID2() );
			// A link whose PO item or PO cannot be found is reported as SQLException.
			if ( poItemRecord == null )
				throw new SQLException( "Unable to find linked PO Item." );

			PORecord poRecord = poManager.findByID( poItemRecord.getPOID() );
			if ( poRecord == null )
				throw new SQLException( "Unable to find linked PO Item." );

			// Blank values are left out so the handler sends only fields that are present.
			if ( poRecord.getNum() != null && poRecord.getNum().length() > 0 )
				response.put( "num", poRecord.getNum() );

			response.put( "status", poRecord.getStatusID() );

			if ( poRecord.getDateIssued() != null )
				response.put( "dateIssued", poRecord.getDateIssued() );

			if ( poItemRecord.getDateScheduledFulfillment() != null )
				response.put( "dateScheduled", poItemRecord.getDateScheduledFulfillment() );

			if ( poItemRecord.getDateLastFulfillment() != null )
				response.put( "dateCompleted", poItemRecord.getDateLastFulfillment() );

			if ( poItemRecord.getNote() != null && poItemRecord.getNote().length() > 0 )
				response.put( "poItemNote", poItemRecord.getNote() );

			if ( poRecord.getRemitToName() != null && poRecord.getRemitToName().length() > 0 )
				response.put( "vendorName", poRecord.getRemitToName() );

			// Builds the remit address as street, newline, "City, ST  zip", newline, country, for
			// example "1 Main St\nSpringfield, IL  62701\nUSA". The comma appears only when both
			// city and state are set.
			StringBuilder address = new StringBuilder();
			if ( poRecord.getRemitAddress() != null && poRecord.getRemitAddress().length() > 0 )
				address.append( poRecord.getRemitAddress() ).append( "\n" );

			if ( poRecord.getRemitCity() != null && poRecord.getRemitCity().length() > 0 )
				address.append( poRecord.getRemitCity() );

			if ( poRecord.getRemitCity() != null && poRecord.getRemitCity().length() > 0 && poRecord.getRemitStateID() > 0 )
				address.append( ", " );

			// State codes and country names come from the accounts repository of the thread's
			// context.
			RepositoryAccounts accountsRepo = threadContext.getBean( RepositoryAccounts.class );

			if ( poRecord.getRemitStateID() > 0 )
			{
				State state = accountsRepo.getState( poRecord.getRemitStateID() );
				address.append( state.getCode() ).append( "  " );
			}

			if ( poRecord.getRemitZip() != null && poRecord.getRemitZip().length() > 0 )
				address.append( poRecord.getRemitZip() );

			if ( poRecord.getRemitCountryID() > 0 )
			{
				Country country = accountsRepo.getCountry( poRecord.getRemitCountryID() );
				address.append( "\n" ).append( country.getName() );
			}

			if ( address.length() > 1 )
				response.put( "remitAddress", address.toString() );

			// With no links the loop never runs and the map comes back empty.
			return response;
		}

		return response;
	}

	/* CHECK DEPENDENCIES METHODS */

	public int checkProductDepenencies( int productID ) throws Exception
	{
		// Counts SO items for the product; the product pre-delete hook returns this count.
		int count = 0;

		String query = "SELECT count(*) FROM SOItem WHERE productID = " + productID;

		ResultSet results = getDBManager().select( query );
		if ( results.next() )
		{
			count = results.getInt( 1 );
		}

		results.getStatement().close();

		return count;
	}

	public int checkDiscountDepenencies( int discountID ) throws Exception
	{
		int count = 0;

		// Discounts are referenced from SO items by itemAdjustID.
		String query = "SELECT count(*) FROM SOItem WHERE itemAdjustID = " + discountID;

		ResultSet results = getDBManager().select( query );
		if ( results.next() )
		{
			count = results.getInt( 1 );
		}

		results.getStatement().close();

		return count;
	}

	public int checkCarrierDepenencies( int carrierID ) throws Exception
	{
		int count = 0;

		// Carriers are referenced from the SO header, not from items.
		String query = "SELECT count(*) FROM SO WHERE carrierID = " + carrierID;

		ResultSet results = getDBManager().select( query );
		if ( results.next() )
		{
			count = results.getInt( 1 );
		}

		results.getStatement().close();

		return count;
	}

	public int checkPaymentTermsDepenencies( int termsID ) throws Exception
	{
		int count = 0;

		// Counts SO headers using the payment terms, the same query as
		// checkPaymentTermsDependencies.
		String query = "SELECT count(*) FROM SO WHERE paymentTermsID = " + termsID;

		ResultSet results = getDBManager().select( query );
		if ( results.next() )
		{
			count = results.getInt( 1 );
		}

		results.getStatement().close();

		return count;
	}

	public int checkUOMConversionDepenencies( int fromUOMID, int toUOMID ) throws Exception
	{
		int count = 0;

		// Counts SO items ordered in fromUOMID whose part is stocked in toUOMID, that is, items
		// whose quantity is converted this way.
		StringBuilder select = new StringBuilder( "SELECT count(*) FROM " ).append( "SOItem" );
		select.append( "," ).append( "Product" ).append( "," ).append( "Part" );
		select.append( " WHERE " ).append( "SOItem.productID" ).append( " = " ).append( "Product.ID" );
		select.append( " AND " ).append( "Product.partID" ).append( " = " ).append( "Part.ID" );
		select.append( " AND " ).append( "SOItem.UOMID" ).append( " = " ).append( fromUOMID );
		select.append( " AND " ).append( "Part.uomID" ).append( " = " ).append( toUOMID );

		ResultSet results = getDBManager().select( select.toString() );
		if ( results.next() )
		{
			count += results.getInt( 1 );
		}

		results.getStatement().close();

		// RMA items are counted in the same way against the product's UOMID.
		StringBuilder sqlRMA = new StringBuilder( "SELECT count(*) FROM " ).append( "RMAItem" );
		sqlRMA.append( " INNER JOIN " ).append( "Product" );
		sqlRMA.append( " ON " ).append( "RMAItem.productID" ).append( " = " ).append( "Product.ID" );
		sqlRMA.append( " WHERE " ).append( "RMAItem.UOMID" ).append( " = " ).append( fromUOMID );
		sqlRMA.append( " AND " ).append( "Product.UOMID" ).append( " = " ).append( toUOMID );

		try
		{
			ResultSet rmaResults = getDBManager().select( sqlRMA.toString() );

			if ( rmaResults.next() )
			{
				count += rmaResults.getInt( 1 );
			}
			rmaResults.getStatement().close();

		}
		catch(Exception e)
		{
			e.printStackTrace();
			// A failure in the RMA query replaces the whole count with 1, dropping the SO count.
			count=1; //treat as having dependencies
		}

		return count;
}

	public int checkCustomerDepenencies( int customerID ) throws Exception
	{
		int count = 0;

		// Counts SO headers for the customer; any nonzero count is returned as is.
		String query = "SELECT count(*) FROM SO WHERE customerID = " + customerID;

		ResultSet results = getDBManager().select( query );
		if ( results.next() )
		{
			count = results.getInt( 1 );
		}

		results.getStatement().close();

		return count;
	}

	public int checkUserDependencies( String username ) throws Exception
	{
		int count = 0;

		// escape quotes so the name stays a single SQL literal
		String safeName = username == null ? null : username.replace( "'", "''" );
		String query = "SELECT count(*) FROM SO WHERE username = '" + safeName + "'";

		ResultSet results = getDBManager().select( query );
		if ( results.next() )
		{
			count = results.getInt( 1 );
		}

		results.getStatement().close();

		return count;
	}

	public int checkPaymentTermsDependencies( int paymentID ) throws Exception
	{
		int count = 0;

		// Same query as checkPaymentTermsDepenencies, under the other registered name.
		String query = "SELECT count(*) FROM SO WHERE paymentTermsID = " + paymentID;

		ResultSet results = getDBManager().select( query );
		if ( results.next() )
		{
			count = results.getInt( 1 );
		}

		results.getStatement().close();

		return count;
	}

	public HashMap getSOList( int start, int count, String soNum, String vendorPONum, String customerPONum, String customerName, String billTo, String shipTo, String productNum, String productDesc, String orderBy, String salesman, int locGrp, String status, String type, Date dateIssuedFrom, Date dateIssuedTo, Date dateCreatedFrom, Date dateCreatedTo, Date dateLastModifiedFrom, Date dateLastModifiedTo, Date dateFirstShipFrom, Date dateFirstShipTo, Date dateCompletedFrom, Date dateCompletedTo, ArrayList customFields, boolean limitToUser ) throws Exception
	{
		// statusName is used both as the alias and as the column read back.
		String statusName = "statusName";
		HashMap data = new HashMap();
		SelectHelper helper = new SelectHelper( getDBManager(), "SO" );
		// The seven aliases here are the columns read into each SOSearch row below.
		helper.addAlias( "SO.num", "soNum", true );
		helper.addAlias( "SO.ID", "soID", true );
		helper.addAlias( "SO.dateIssued", "issuedDate", true );
		helper.addAlias( "SO.dateFirstShip", "fulfillmentDate", true );
		helper.addAlias( "Customer.name", "customerName", true );
		helper.addAlias( "Customer.ID", "customerID", true );
		helper.addAlias( "SOStatus.name", statusName, true );
		helper.addInnerJoin( "SOStatus", "SO.statusID" );
		helper.addInnerJoin( "Customer", "SO.customerID" );
		helper.likeClause( "SO.num", soNum );
		helper.likeClause( "SO.customerPO", customerPONum );
		// Limiting to the user joins SysUser on the salesman's user name and keeps the logged-in
		// user's orders.
		if ( limitToUser )
		{
			helper.addInnerJoin( "SysUser", "SysUser.userName", "SO.salesman" );
			helper.andFilter( "SysUser.ID", getUserID() );
		}

		if ( customerName != null )
		{
			// Matches a customer name containing the text, or a customer number equal to it. Both
			// comparisons use the value as prepared by formatString.
			String wrappedName = getDBManager().formatString( customerName, true );
			helper.orFilter( new String[]{ "Customer.name", "Customer.number" }, new String[]{ " CONTAINING ", " = "}, new String[]{ wrappedName, wrappedName } );
		}

		String[] comps = new String[]{ " CONTAINING ", " CONTAINING ", " CONTAINING ", " CONTAINING " };
		String[] billToFields = null;
		String[] shipToFields = null;
		String[] billToValues = null;
		String[] shipToValues = null;
		if ( billTo != null && billTo.length() > 0 )
		{
			// Single quotes are doubled and the value is quoted. Each group matches when any of
			// name, address, city or zip contains the text.
			billTo = "'" + billTo.replace( "'", "''" ) + "'";
			billToFields = new String[]{ "SO.billToName", "SO.billToAddress", "SO.billToCity", "SO.billToZip" };
			billToValues = new String[]{ billTo, billTo, billTo, billTo };
			helper.orFilter( billToFields, comps, billToValues );
		}

		if ( shipTo != null && shipTo.length() > 0 )
		{
			shipTo = "'" + shipTo.replace( "'", "''" ) + "'";
			shipToFields = new String[]{ "SO.shipToName", "SO.shipToAddress", "SO.shipToCity", "SO.shipToZip" };
			shipToValues = new String[]{ shipTo, shipTo, shipTo, shipTo };
			helper.orFilter( shipToFields, comps, shipToValues );
		}

		if ( salesman != null && !salesman.isEmpty() )
		{
			try
			{
				// A numeric salesman is a user ID matched through SysUser, and 0 or less applies
				// no filter. Text is compared directly with SO.salesman.
				int salesmanID = Integer.parseInt( salesman );
				if ( salesmanID > 0 )
				{
					helper.addInnerJoin( "SysUser", "userName", "SO.salesman" );
					helper.andFilter( "SysUser.ID", salesmanID );
				}
			}
			catch ( NumberFormatException e )
			{
				helper.andFilter( "SO.salesman", salesman );
			}
		}

		// A location group of 0 or less means all groups, subject to the session limit applied
		// below.
		if ( locGrp > 0 )
		{
			helper.andFilter( "SO.locationGroupID", locGrp );
		}

		// Each date range filters only its own column.
		helper.andFilterDateRange( "SO.dateIssued", dateIssuedFrom, dateIssuedTo );
		helper.andFilterDateRange( "SO.dateCreated", dateCreatedFrom, dateCreatedTo );
		helper.andFilterDateRange( "SO.dateLastModified", dateLastModifiedFrom, dateLastModifiedTo );
		helper.andFilterDateRange( "SO.dateFirstShip", dateFirstShipFrom, dateFirstShipTo );
		helper.andFilterDateRange( "SO.dateCompleted", dateCompletedFrom, dateCompletedTo );

		if ( productNum != null || productDesc != null )
		{
			// SOItem is joined only when a product number or description is given.
			helper.addInnerJoin( "SOItem", "SOID", "SO.ID" );
			helper.likeClause( "SOItem.productNum", productNum );
			helper.likeClause( "SOItem.description", productDesc );
		}

		if ( vendorPONum != null && !vendorPONum.isEmpty() )
		{
			helper.likeClause( "SO.vendorPO", vendorPONum );
		}

		if ( status != null && !status.isEmpty() )
		{
			try
			{
				int statusID = Integer.parseInt( status );

				// Numbers: 0 means any, 1 means the open set 10, 20 and 25, any other number is an
				// exact status ID. Text: "All Open", "Any", or an exact status name.
				switch ( statusID )
				{
					case 0:
						break;
					case 1:
						// all open statuses
						helper.inClause( "SO.statusID", new Object[]{ 10, 20, 25 } );
						break;
					default:
						helper.andFilter( "SO.statusID", statusID );
						break;
				}
			}
			catch ( NumberFormatException e )
			{
				if ( status.equals( "All Open" ) )
				{
					helper.inClause( "SO.statusID", new Object[]{ 10, 20, 25 } );
				}
				else if ( !status.equals( "Any" ) )
				{
					helper.andFilter( "SOStatus.name", status );
				}
			}
		}

		if ( type != null && !type.isEmpty() )
		{
			try
			{
				// A numeric type above 0 filters by ID. Text other than the ALL name joins SOType
				// and filters by name.
				int typeID = Integer.parseInt( type );
				if ( typeID > 0 )
				{
					helper.andFilter( "SO.typeID", typeID );
				}
			}
			catch ( NumberFormatException e )
			{
				if ( !type.equals( SOTypeConst.ALL.getName() ) )
				{
					helper.addInnerJoin( "SOType", "SO.typeID" );
					helper.andFilter( "SOType.name", type );
				}
			}
		}
		// Results are always limited to the session user's location groups.
		Object[] locGroups = (Object[]) getSession().getVariable( "userLocationGroups" );
		helper.orFilter( "SO.locationGroupID", locGroups );

		// orderBy is used only when it contains nothing but word characters, dots, commas and
		// whitespace, such as "SO.num DESC, SO.dateIssued"; any other value is ignored.
		if ( orderBy != null && orderBy.matches( "[\\w.,\\s]+" ) )
			helper.orderBy( orderBy );

		CustomFieldModule.addCustomFieldFilters( helper, customFields, "SO" );

		ArrayList<SOSearch> list = new ArrayList<SOSearch>();
		// start and count choose the page of rows returned.
		ResultSet rs = helper.runSelect( start, count );
		while ( rs.next() )
		{
			SOSearch so = new SOSearchImpl();
			so.setCustomer( rs.getString( "customerName" ) );
			so.setId( rs.getInt( "soID" ) );
			so.setCustomerID( rs.getInt( "customerID" ) );
			so.setNum( rs.getString( "soNum" ) );
			so.setStatus( rs.getString( statusName ) );
			so.setIssuedDate( rs.getDate( "issuedDate" ) );
			so.setFulfillmentDate( rs.getDate( "fulfillmentDate" ) );
			list.add( so );
		}
		rs.close();

		// The total comes from a separate count on the same helper, run after the page has been
		// read.
		int resultCount = Util.getResultCount( getDBManager(), helper );

		data.put( KeyConst.RESULT_COUNT, resultCount );
		data.put( KeyConst.SEARCH_RESULTS, list );
		return data;
	}

	public HashMap getSODetails( int soID ) throws Exception
	{
		HashMap data = new HashMap();

		// get the core so record
		SO so = SO.loadSO( soID, null, getDBManager(), this );
		// The loaded order is given this module so later calls on the object can reach back into
		// it.
		so.setEveModule( this );

		data.put( "new so", so );
		// The core record is returned alongside the object for clients that use the record form.
		data.put( "so", so.getCore() );

		return data;
	}

	/**
	 * Returns the memos and custom fields of a sales order.
	 */
	public HashMap<Object, ArrayList> getSODetailItems( int soID )
	{
		HashMap<Object, ArrayList> response = new HashMap<Object, ArrayList>();

		// Memos and custom fields are fetched for the SO record type and this order ID.
		ArrayList memos = eveMemoModule.putMemos( SORecord.RECORD_TYPE, soID );

		ArrayList customFields = customFieldModule.getCustomFields( SORecord.RECORD_TYPE, soID, true );

		response.put( KeyConst.MEMO_LIST, memos );

		response.put( "customFields", customFields );

		return response;
	}

	public HashMap getSOItemDetails( int productID, int customerID ) throws Exception
	{
		HashMap details = new HashMap();

		// get the pricing manager
		PricingModule pm = getInstance( PricingModule.class );

		// The pricing manager is built for this product and customer, so prices can reflect
		// customer rules.
		details.put( "pricing manager", pm.getPricingManager( productID, customerID ) );

		// get product and part
		ProductRecord product = productManager.findByID( productID );
		details.put( "Product", product.getCore() );

		// The part is found through the product's partID.
		PartRecord part = partManager.findByID( product.getPartID() );
		details.put( "part", part.getCore() );

		// get qty on hand and available
		InventoryModule im = getInstance( InventoryModule.class );
		// Stock levels cover only the session user's location groups.
		Quantity qoh = im.getQtyOnHand( part.getID(), getLocGrpIDs() );
		Quantity qa = im.getQtyAvailable( part.getID(), getLocGrpIDs() );

		details.put( "QuantityOnHand", qoh );
		details.put( "QuantityAvailable", qa );

		return details;
	}


    /**
     * Saves the SO and its POS transactions, finishes its picks and ships it.
     * References of payments other than cash or check are encrypted.
     *
     * @param so              SO object to be saved
     * @param posTransactions POS transactions to save for the SO, may be null
     * @param eveModule       module used to save, commit or roll back the work
     * @return SO, so object that has been saved
     * @throws FBException if there is an error saving or shipping the SO
     */

    public SO quickShip(SO so, Collection soItemPickData, ArrayList posTransactions, EVEModule eveModule)
            throws FBException {
        try {
            // Saves without issuing but with commit set, so the order is committed before shipping
            // starts. The final commit covers payments, picks and the shipment.
            so = updateSO(so, false, true, false);
            if (posTransactions != null) {
                for (Object posTransaction : posTransactions) {
                    POSTransactionRecord posRec = (POSTransactionRecord) posTransaction;
                    // Each payment is linked to the saved order ID, which a new order only has
                    // after updateSO.
                    posRec.setSoID(so.getID());
                    if (posRec.getPaymentMethodID() != PaymentMethodConst.CASH.getId()
                            && posRec.getPaymentMethodID() != PaymentMethodConst.CHECK.getId()) {
                        posRec.setReference(encryptor.encrypt(posRec.getReference()));
                    }
                    eveModule.save(posRec);
                }
            }
            // Every pick with order type 20 for this SO is set to status 40 before the SO ships;
            // saveMassPicks commits its items to tags first, so that they can be finished.
            ArrayList<PickRecord> pickRecords = new ArrayList<>(pickManager.findByOrderIDAndOrderTypeID(so.getID(),
                    20));
            // Only the pick IDs are collected for the mass status change.
            ArrayList<Integer> pickIDs = new ArrayList<Integer>();
            for (PickRecord pickRecord : pickRecords) {
                pickIDs.add(pickRecord.getID());
            }
            pickModule.saveMassPicks(pickIDs, 40);
            // Ships order type 20 for this order with the current time; the two true flags are
            // passed through to ShipModule.
            shipModule.shipShipment(so.getID(), 20, Calendar.getInstance().getTime(), true, true);
            // Status is recomputed after shipping, so fulfilled items move the order on.
            updateStatus(so);
            eveModule.commit();
            return so;
        } catch (Exception e) {
            // Failures roll back through the module passed by the caller and are rethrown wrapped
            // in FBException.
            eveModule.rollback();
            e.printStackTrace();
            throw new FBException(e);
        }
    }

    /**
     * Fulfills the kit header and the dependant special items of the given SO item
     * and fires the SO item fulfilled trigger.
     *
     * @param soItemID int
     * @param qty      Quantity
     * @param totalCost cost of goods sold, may be null
     * @param refID    The associated item ID.
     * @throws Exception
     */
    public void fireSOItemFulfilled(int soItemID, Quantity qty, Money totalCost, int refID) throws Exception {
        // The trigger carries the item, the quantity, the cost of goods when known and a reference
        // item ID. It fires only after kit headers and dependent special lines have been
        // fulfilled.
        EVEvent trigger = EVEventUtil.createEvent();
        trigger.add("soItemID", soItemID);
        trigger.add("qty", qty);
        if (totalCost != null) {
            trigger.add("cogs", totalCost);
        }
        trigger.add("refItemID", refID);
        //fulfill Kit Header
        SOItemRecord soItemRecord = null;
        Collection<SOItemRecord> soItems;
        try {
            soItemRecord = soItemManager.findByID(soItemID);
            // All items of the order are loaded once, and the helpers below walk this list in
            // order.
            soItems = soItemManager.findAllBySOID(soItemRecord.getSOID());
        } catch (SQLException e) {
            String errorMsg = "Unable to find the specified soItem: ID = " + soItemID;
            logger.severe(errorMsg);
            throw new Exception(errorMsg, e);
        }
        fulfillKitHeader(soItemRecord, qty, soItems);
        //fulfill Dependant Special Items
        SOItemRecord dependantSOItemRecord = getDependantSOItem(soItemID, soItems);
        // The dependant is the special line right after this item, or the next subtotal further
        // down.
        if (dependantSOItemRecord != null) {
            fulfillSpecials(dependantSOItemRecord.getID(), soItems);
        }
        //Now fulfill Dependant Special Items at the start of the SO
        Iterator<SOItemRecord> iter = soItems.iterator();
        // Special lines at the very start of the order follow no item. So when the first item is a
        // percentage discount, subtotal or percentage tax, it is fulfilled together with the
        // special lines after it.
        if (iter.hasNext()) {
            SOItemRecord soItemRec = iter.next();
            int type = soItemRec.getTypeID();
            if (type == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() || type == SOItemTypeConst.SUBTOTAL.getId() ||
                    (type == SOItemTypeConst.TAX.getId() && soItemRec.getAdjustPercentage().greaterThan(0))) {
                fulfillSpecials(soItemRec.getID(), soItems);
            }
        }
        // Any nonzero listener result aborts with an exception; 52 gets the accounting message.
        int errorCode = getBroadcaster().fireTrigger(TRIGGER_SOITEM_FULFILLED, trigger);
        if (errorCode != 0) {
            String errorMsg;
            switch (errorCode) {
                case 52:
                    errorMsg = "Error fulfilling SO.  Accounting had errors recording this SO's transaction.";
                    break;
                default:
                    errorMsg = "Error fulfilling SO.  One of the SO Module's dependicies failed on SOItemFulfillment trigger.";
            }
            throw new Exception(errorMsg);
        }
    }

    // Keeps kit lines in step when a component is fulfilled. Without a type 30 link the item is
    // not a kit component and nothing happens.
    private void fulfillKitHeader(SOItemRecord soItemRecord, Quantity qtyBeingFulfilled,
                                  Collection<SOItemRecord> soItems) throws SQLException {
        int soItemID = soItemRecord.getID();
        ArrayList<ObjectToObjectRecord> kitLinks = objectToObjectManager.findByRecord1AndType(SOItemRecord.RECORD_TYPE,
                soItemID, 30);
        if (kitLinks != null && kitLinks.size() >= 1) {
            // Only the first kit link is used; its second record is the kit parent item.
            ObjectToObjectRecord o2oRecord = kitLinks.get(0);
            //fulfill previous items in KIT
            //go backwards until we are gone all the way through the kit item.
            SOItemRecord currentSOItem = soItemRecord;
            SOItemRecord prevSOItem = null;
            // The walk runs backwards from the component, line by line. Earlier KIT lines, other
            // than the component's own parent, are fulfilled in proportion. Percentage discounts
            // and percentage taxes are remembered and fulfilled once the KIT line above them is.
            // Any other line stops the walk.
            if (currentSOItem.getSOLineItem() > 1)
                prevSOItem = soItemManager.findBySOIDandLineNum(currentSOItem.getSOID(),
                        (currentSOItem.getSOLineItem() - 1));
            Quantity curQtyFulfill = qtyBeingFulfilled;
            boolean foundDependantItem = false;
            while (currentSOItem.getSOLineItem() > 1 && prevSOItem != null && prevSOItem.getID() > 0) {
                if (prevSOItem.getTypeID() == SOItemTypeConst.KIT.getId()
                        && o2oRecord.getRecordID2() != prevSOItem.getID()
                        && prevSOItem.getStatusID() < SOItemStatusConst.FULFILLED.getId()) {
                    // Example: fulfilling 2 of a component's 4 is a ratio of 0.5, so an earlier
                    // KIT line of 6 gains 3. That line then becomes the base for the line above
                    // it.
                    Quantity percentageFulfilled = curQtyFulfill.divide(currentSOItem.getQtyToFulfill().doubleValue());
                    Quantity qtyAdjustment = prevSOItem.getQtyToFulfill().multiply(percentageFulfilled);
                    prevSOItem.setQtyFulfilled(prevSOItem.getQtyFulfilled().add(qtyAdjustment));
                    if (prevSOItem.getQtyFulfilled().greaterThanOrEqualTo(prevSOItem.getQtyToFulfill())) {
                        prevSOItem.setStatusID(SOItemStatusConst.FULFILLED.getId());
                    } else {
                        prevSOItem.setStatusID(SOItemStatusConst.PARTIAL.getId());
                    }
                    save(prevSOItem);
                    createPostSOItem(prevSOItem, qtyAdjustment);
                    // A dependent special line met on the way is fulfilled after the KIT line
                    // above it.
                    if (foundDependantItem) {
                        foundDependantItem = false;
                        fulfillSpecials(prevSOItem.getID(), soItems);
                    }
                    if (prevSOItem.getSOLineItem() > 1) {
                        currentSOItem = prevSOItem;
                        prevSOItem = soItemManager.findBySOIDandLineNum(currentSOItem.getSOID(),
                                (currentSOItem.getSOLineItem() - 1));
                        curQtyFulfill = qtyAdjustment;
                    } else {
                        prevSOItem = null;
                    }
                } else if (prevSOItem.getTypeID() == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() ||
                        (prevSOItem.getTypeID() == SOItemTypeConst.TAX.getId()
                                && prevSOItem.getAdjustPercentage().greaterThan(0))) {
                    foundDependantItem = true;
                    if (prevSOItem.getSOLineItem() > 1) {
                        currentSOItem = prevSOItem;
                        prevSOItem = soItemManager.findBySOIDandLineNum(currentSOItem.getSOID(),
                                (currentSOItem.getSOLineItem() - 1));
                    } else {
                        prevSOItem = null;
                    }
                } else {
                    break;
                }
            }
            //fulfill Items in KIT
            int parentID = o2oRecord.getRecordID2();
            // The parent's fulfilled quantity becomes the number of complete kits its components
            // allow, capped at the parent's own quantity.
            SOItemRecord parentRecord = soItemManager.findByID(parentID);
            Quantity qtyToFulfill = parentRecord.getQtyToFulfill();
            Quantity qtyFulfilled = qtyToFulfill;
            for (SOItemRecord soItemRec : soItemManager.findAllByKitParent(parentID)) {
                int soItemTypeID = soItemRec.getTypeID();
                // Discount and tax lines inside the kit do not limit the number of complete kits.
                if (soItemTypeID == SOItemTypeConst.DISCOUNT_AMOUNT.getId()
                        || soItemTypeID == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()
                        || soItemTypeID == SOItemTypeConst.TAX.getId()) {
                    continue;
                }
                // Each component's share per kit is its quantity divided by the parent's. Example:
                // parent 10, component 30, so 3 per kit; 12 fulfilled plus 6 now gives 18 / 3 = 6
                // kits.
                Quantity qtyAdjustedToFulfill = soItemRec.getQtyToFulfill().divide(qtyToFulfill
                        .doubleValue());
                Quantity qtyAdjustedFulfilled;
                if (soItemRec.getID() == soItemID) {
                    qtyAdjustedFulfilled = soItemRec.getQtyFulfilled().add(qtyBeingFulfilled).
                            divide(qtyAdjustedToFulfill.doubleValue());
                } else {
                    qtyAdjustedFulfilled = soItemRec.getQtyFulfilled().divide(qtyAdjustedToFulfill.
                            doubleValue());
                }
                if (qtyAdjustedFulfilled.lessThan(qtyFulfilled)) {
                    qtyFulfilled = qtyAdjustedFulfilled;
                }
            }
            // Only the change since the last fulfillment is posted. For example, moving from 4 to
            // 6 kits posts 2.
            Quantity qtyDifference = qtyFulfilled.subtract(parentRecord.getQtyFulfilled());
            parentRecord.setQtyFulfilled(qtyFulfilled);
            parentRecord.setDateLastFulfillment(new Date());
            if (parentRecord.getQtyToFulfill().lessThanOrEqualTo(qtyFulfilled)) {
                parentRecord.setStatusID(SOItemStatusConst.FULFILLED.getId());
            } else {
                parentRecord.setStatusID(SOItemStatusConst.PARTIAL.getId());
            }
            save(parentRecord);
            createPostSOItem(parentRecord, qtyDifference);
            //fulfill specials
            SOItemRecord dependantSOItemRecord = getDependantSOItem(parentID, soItems);
            if (dependantSOItemRecord != null) {
                fulfillSpecials(dependantSOItemRecord.getID(), soItems);
            }
        }
    }

    private void createPostSOItem(final SOItemRecord parentRecord, Quantity qtyDifference) throws SQLException {
        // Uses the order's open post record, with status 50, creating it if needed. The quantity
        // is added to any existing post item for this SO item instead of creating a second one.
        PostSORecord postSORecord = postSOManager.findUnPostedBySOID(parentRecord.getSOID());
        if (postSORecord == null) {
            postSORecord = postSOManager.getNewRecord();
            postSORecord.setSOID(parentRecord.getSOID());
            postSORecord.setPostDate(new Date());
            postSORecord.setStatusID(50);
            save(postSORecord);
        }
        PostSOItemRecord postSOItemRecord = postSOItemManager.findByPostSOAndSOItem(postSORecord.getID(),
                parentRecord.getID());
        if (postSOItemRecord == null || postSOItemRecord.getID() < 1) {
            postSOItemRecord = postSOItemManager.getNewRecord();
        }
        postSOItemRecord.setPostSOID(postSORecord.getID());
        postSOItemRecord.setSOItemID(parentRecord.getID());
        Quantity postSOItemQty = postSOItemRecord.getQty();
        postSOItemRecord.setQty(postSOItemQty.add(qtyDifference));
        // Posted cost is recomputed on the whole accumulated quantity. For example, unit cost 2.50
        // with 3 posted before and 1 now posts 10.00.
        postSOItemRecord.setPostedTotalCost(parentRecord.getUnitCost().multiply(postSOItemRecord.getQty()));
        save(postSOItemRecord);
    }

    private void fulfillSpecials(int soItemID, Collection<SOItemRecord> soItems) {
        SOItemRecord soItemRecord = null;
        // With no list given, the items are loaded from the database. Callers in this class pass
        // the list they already have.
        if (soItems == null) {
            try {
                soItemRecord = soItemManager.findByID(soItemID);
                soItems = soItemManager.findAllBySOID(soItemRecord.getSOID());
            } catch (SQLException e) {
                logger.severe("Unable to find the specified soItem: ID = " + soItemID);
                return;
            }
        }
        // Moves the iterator up to the given item, so the loop continues with the lines after it.
        Iterator<SOItemRecord> iter = soItems.iterator();
        while (iter.hasNext()) {
            soItemRecord = iter.next();
            if (soItemRecord.getID() == soItemID)
                break;
        }
        if (soItemRecord == null) {
            logger.severe("Was not able to find specified soItemID in the list of soItems.");
            return;
        }
        int type = soItemRecord.getTypeID();
        Date today = new Date();
        try {
            // Fulfills the starting line and every special line directly after it, stopping at the
            // first ordinary line.
            do {
                if (soItemRecord.getStatusID() != SOItemStatusConst.FULFILLED.getId()) {
                    if (type == SOItemTypeConst.DISCOUNT_AMOUNT.getId()
                            || type == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()
                            || type == SOItemTypeConst.SUBTOTAL.getId() || type == SOItemTypeConst.TAX.getId()) {
                        soItemRecord.setStatusID(SOItemStatusConst.FULFILLED.getId());
                        soItemRecord.setQtyFulfilled(soItemRecord.getQtyToFulfill());
                        soItemRecord.setDateLastFulfillment(today);
                        // Amount discounts and flat taxes, meaning a zero adjust percentage, also
                        // get a post item. Percentage lines and subtotals are only marked
                        // fulfilled.
                        if (type == SOItemTypeConst.DISCOUNT_AMOUNT.getId()
                                || (type == SOItemTypeConst.TAX.getId() && soItemRecord
                                .getAdjustPercentage().isZero())) {
                            PostSORecord postSORecord = postSOManager.findUnPostedBySOID(soItemRecord.getSOID());
                            if (postSORecord == null) {
                                postSORecord = postSOManager.getNewRecord();
                                postSORecord.setSOID(soItemRecord.getSOID());
                                postSORecord.setPostDate(today);
                                postSORecord.setStatusID(50);
                                save(postSORecord);
                            }
                            PostSOItemRecord postSOItemRecord = postSOItemManager.getNewRecord();
                            postSOItemRecord.setPostSOID(postSORecord.getID());
                            postSOItemRecord.setSOItemID(soItemRecord.getID());
                            postSOItemRecord.setQty(soItemRecord.getQtyToFulfill());
                            // Amount discounts post their total price; flat taxes post their total
                            // cost.
                            if (type == SOItemTypeConst.DISCOUNT_AMOUNT.getId()) {
                                postSOItemRecord.setPostedTotalCost(soItemRecord.getTotalPrice());
                            } else {
                                postSOItemRecord.setPostedTotalCost(soItemRecord.getTotalCost());
                            }
                            save(postSOItemRecord);
                        }
                    }
                }
                // Each visited line is saved, including lines that were already fulfilled.
                save(soItemRecord);
                boolean special = false;
                if (iter.hasNext()) {
                    soItemRecord = iter.next();
                    type = soItemRecord.getTypeID();
                    if (type == SOItemTypeConst.DISCOUNT_AMOUNT.getId()
                            || type == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId()
                            || type == SOItemTypeConst.TAX.getId() || type == SOItemTypeConst.SUBTOTAL.getId()) {
                        special = true;
                    }
                }
                if (!special)
                    break;
                else
                    continue;
            } while (true);
        } catch (SQLException e) {
            // A database failure is logged, and the remaining lines are left as they are.
            logger.severe("Could not fulfill dependant SO Items.");
        }
    }

    public SOItemRecord getDependantSOItem(int soItemID, Collection<SOItemRecord> soItems) {
        SOItemRecord dependantSOItem = null;
        // Non-positive IDs have no dependant.
        if (soItemID <= 0)
            return dependantSOItem;
        Iterator<SOItemRecord> it = soItems.iterator();
        SOItemRecord soItemRecord = null;
        while (it.hasNext()) {
            soItemRecord = it.next();
            if (soItemRecord.getID() == soItemID)
                break;
        }
        // The line right after the item counts when it is a percentage discount, subtotal or
        // percentage tax. Otherwise the first subtotal further down is used, and null if there is
        // none. Example: sale, amount discount, subtotal gives the subtotal.
        if (it.hasNext()) {
            soItemRecord = it.next();
            int typeID = soItemRecord.getTypeID();
            if (typeID == SOItemTypeConst.DISCOUNT_PERCENTAGE.getId() || typeID == SOItemTypeConst.SUBTOTAL.getId() ||
                    (typeID == SOItemTypeConst.TAX.getId() && soItemRecord.getAdjustPercentage()
                            .greaterThan(0))) {
                dependantSOItem = soItemRecord;
            } else {
                do {
                    if (!it.hasNext())
                        break;
                    soItemRecord = it.next();
                    typeID = soItemRecord.getTypeID();
                    if (typeID == SOItemTypeConst.SUBTOTAL.getId()) {
                        dependantSOItem = soItemRecord;
                        break;
                    }
                } while (true);
            }
        }
        return dependantSOItem;
    }

    /**
     * updates the given SO object together with its memos and custom fields.
     *
     * @param issue     true to issue the SO
     * @param quickShip true to quick ship, the work is then not committed here
     */
    public HashMap updateSO(SO so, boolean issue, boolean quickShip, boolean pickByOrderOnly, RecordCore[] memos,
                            RecordCore[] deletes, ArrayList customFields) throws Exception {
        HashMap<Object, Object> data = new HashMap<>();
        // The object arrives deserialized and must be attached to soManager before saving.
        soManager.connectRecord(so);
        // Called with commit true, so the order is committed inside updateSO even for quick ship.
        // The quickShip flag only holds back the commit for memos and custom fields.
        so = updateSO(so, issue, true, pickByOrderOnly);
        eveMemoModule.update(memos, deletes, SORecord.RECORD_TYPE, so.getID());
        customFieldModule.saveCustomFields(customFields, so.getID());
        if (!quickShip)
            commit();
        // Reloaded so generated IDs, status and cost are current in the response.
        so = SO.loadSO(so.getID(), null, getDBManager(), this);
        data.put("new so", so);
        ArrayList newMemos = eveMemoModule.putMemos(SORecord.RECORD_TYPE, so.getID());
        data.put(KeyConst.MEMO_LIST, newMemos);
        ArrayList newCustomFields = customFieldModule.getCustomFields(SORecord.RECORD_TYPE, so.getID(), true);
        data.put("customFields", newCustomFields);
        return data;
    }


	/**
	 * Updates sales order and sales order items, creates/edits picks, drop ship POs and MOs
	 * @param so the sales order to save
	 * @param issue <code>true</code> if the SO is being issued
	 * @param commit <code>true</code> to commit the transaction at the end of the function
	 * @param pickByOrderOnly <code>true</code> if pick by order is the set-up
     * @return the saved sales order
	 * @throws FBException
	 */
    public SO updateSO(SO so, boolean issue, boolean commit, boolean pickByOrderOnly) throws FBException {
		try {

            // The object manager loads existing MOs by ID, both when reusing an open MO and when
            // updating old ones.
            ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();

            List soItems = so.getSoItems();
            List<SOItem> soItemsToDelete = so.getDeletedSOItems();

            ResultSet rs;

			// A new order gets its creation date on its first save.
			if(so.getDateCreated() == null)
				so.setDateCreated(new java.util.Date());

		    SORecord originalSO = null;
		    // For example, two users load the same order; the first save stamps a new
		    // dateLastModified, so the second user's copy no longer matches and is refused.
		    if(so.getID() != 0) {
		        originalSO = (SORecord)so.getOriginalRecord();

				// if the SO status or date last modified changed, the SO has already been edited by someone else
		        if(originalSO.getStatusID() != so.getStatusID() || !originalSO.getDateLastModified().
		                equals(so.getDateLastModified())) {
					throw new FBException(
                            "The status of this SO has changed.  Please reload SO " + originalSO.getNum() + ".");
		        }
		    }

            // Uniqueness is checked only for new orders and renamed ones. A clash throws code 11.
            if((originalSO == null || !(so.getNum().equals(originalSO.getNum()))) &&
                    !soManager.isSONumUnique(so.getID(), so.getNum())){
                throw new FBException(11);
            }

            // Every save increases the revision number by one.
            so.setRevisionNum(so.getRevisionNum() + 1);

            // Opening a sales order
            if(issue && (so.getStatusID() == 10)) {
				// Issuing fires TRIGGER_SO_ISSUED here, before the order is saved below.
				so.setStatusID(20);

	    		so.setDateIssued(new java.util.Date());

	    		fireSOIssued(so.getID());
	    	}

			// connect the sales order record if not already connected
	        if(!so.isConnected())
	    		soManager.connectRecord(so);

            // save the record, stamped with the time of the change (read by the check above)
			so.getCore().setValue("dateLastModified", new Date());
			// dateLastModified is set to now, and the concurrency check above compares against it
			// on the next save.
			save(so);

			// see how picks are to be created
			int pickCreation = 1; // assumed to be by order
			// Pick grouping: 1, or any value other than 2 and 3, makes one pick for the order; 2
			// makes one pick per scheduled date; 3 makes a pick per item. pickByOrderOnly forces
			// 1, and a missing or non-numeric property also leaves 1.
			try
			{
				if(!pickByOrderOnly)
					pickCreation = Integer.parseInt(System.getProperty(PickModule.PROPERTY_PICK_CREATION));
			}
			catch(Exception e)
			{
			}
			
			// if pick by ship date is used, this hashtable is used
			HashMap<Date, Integer> pickHash = new HashMap<Date, Integer>();

			// pickID holds the pick that new items go into; it stays 0 until one is found or
			// created.
			int destTagID = 0, pickID = 0;
			ArrayList<Integer> removeItemsFromThesePicks = new ArrayList<Integer>();
			
            // When an issued order is edited, its existing picks are refreshed first. A single
            // pick at status 10 takes new items, shared picks are only noted, and the others get
            // the order's ship date, number and location group.
            if(!issue && (so.getStatusID() == 20 || so.getStatusID() == 25)) {
				
				ArrayList<PickRecord> picks = new ArrayList<>(pickManager.findByOrderIDAndOrderTypeID(
                        so.getID(), 20));
				if(picks.size() == 1 && picks.get(0).getStatusID() == 10)
				{
					PickRecord pickRec = picks.get(0);
					save(pickRec);
					pickID = pickRec.getID();
				}
				
				for(PickRecord pickRec : picks)
				{
	                // find pick items associated with the pick and check their order
	                ArrayList<PickItemRecord> pickItems = pickItemManager.findAllByPickID(pickRec.getID());
	                boolean multiOrder = false;
	                for(Iterator tempItemIter=pickItems.iterator();tempItemIter.hasNext();)
	                {
	                    PickItemRecord tempItem = (PickItemRecord)tempItemIter.next();

	                    // A pick is shared when any of its items belongs to another order or
	                    // another order type; such picks are handled item by item later.
	                    if(tempItem.getOrderTypeID() != 20 ||
	                            tempItem.getOrderID() != so.getID())
	                    {
	                        multiOrder = true;
	                        break;
	                    }
	                }
	                
	                if(multiOrder)
	                {
	                    removeItemsFromThesePicks.add(pickRec.getID());
	                    continue;
	                }

	                // With grouping by order, the pick date follows the order's first ship date.
	                if(pickCreation == 1)
	                    pickRec.setDateScheduled(so.getDateFirstShip());
	                
	                // generate and set new pickRec number (if not already started with the so num)
	                if(!pickRec.getNum().startsWith("S" + so.getNum() + "-"))
	                    pickModule.assignPickNumber(pickRec, so.getID(), 20);
	                
	                // Picks move with the order if its location group changed.
	                pickRec.setLocationGroupID(so.getLocationGroupID());
	                save(pickRec);
				}
            }

            // One drop ship PO per vendor for this save, so several drop ship lines for the same
            // vendor share a PO.
            HashMap<Integer, PORecord> dropShipHash = new HashMap<Integer, PORecord>();

			// picks that already have one or more items affected by a pick item change
			// used in determining what picks need to be cleaned up and updated
            ArrayList<Integer> picksEdited = new ArrayList<Integer>();
			
            // MO that collects the MO items of new sales order items; an open MO of the
            // SO is reused, otherwise a new MO is created.
            MO moForNewItems = null;
            
            // a list of all old MO IDs associated with the SO
            ArrayList<Integer> oldMOIDs = new ArrayList<Integer>();
            
			
			// Each item is saved first; then its MO items, picks, drop ship PO and kit links are
			// brought in line with it.
			SOItem originalSOItem;
            for(Object element : soItems) {
                SOItem orderItem = (SOItem)element;

                soItemManager.connectRecord(orderItem);
                // The item as originally loaded, or null for a new item.
                originalSOItem = orderItem.getID() > 0 ? (SOItem) orderItem.getOriginalRecord() : null;
                
                orderItem.setSOID(so.getID());


                // Tax and discount lines are checked by name against their tables, so a removed
                // rate or discount stops the save with a message naming it.
                if(orderItem.getType() == SOItemTypeConst.TAX) {
                    TaxRateRecord rec = taxRateManager.findByName(orderItem.getProductNum()); 
                    if(rec == null)
                        throw new FBException("The Tax Rate '" + orderItem.getProductNum() + "' no longer exists. Please change this Line Item.");
                }
                if(orderItem.getType() == SOItemTypeConst.DISCOUNT_AMOUNT ||
						orderItem.getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
                    ItemAdjustManager itemAdjustManager = ItemAdjustManager.getInstance(getDBManager());
					ItemAdjustRecord itemAdjustRecord = itemAdjustManager.findByName(
                            orderItem.getProductNum());
                    if(itemAdjustRecord == null)
                        throw new FBException("The Discount '" + orderItem.getProductNum() + "' no longer exists. Please change this Line Item.");
                }


				PartRecord partRecord = null;

				SOItemTypeConst type = orderItem.getType();
				// Keep discount, subtotal and tax lines "FULFILLED" if they were before
				if(orderItem.getStatusID() != SOItemStatusConst.FULFILLED.getId() && (
						type == SOItemTypeConst.DISCOUNT_AMOUNT ||
						type == SOItemTypeConst.DISCOUNT_PERCENTAGE ||
						type == SOItemTypeConst.SUBTOTAL ||
						type == SOItemTypeConst.TAX) &&
						originalSOItem != null &&
						originalSOItem.getStatus() != orderItem.getStatus() &&
						originalSOItem.getStatus() == SOItemStatusConst.FULFILLED) {
					// The line keeps its earlier fulfilled state in full.
					orderItem.setStatus(SOItemStatusConst.FULFILLED);
					orderItem.setDateLastFulfillment(new Date());
					orderItem.setQtyFulfilled(orderItem.getQtyToFulfill());
					if(orderItem.getPartRecord() != null) {
						CostManager costManager = new CostManager(this, getDBManager());

						// Cost for the extra fulfilled quantity is added at the part's current
						// unit cost. For example, 2 more at 3.00 adds 6.00.
						Money newUnitCost = costManager.getPartCost(orderItem.getPartRecord().getID(), orderItem.getUOMID());
						Quantity additionalQty = orderItem.getQtyFulfilled().subtract(originalSOItem.getQtyFulfilled());
						orderItem.addCost(newUnitCost, additionalQty);
					}
				}

				// save the orderItem
				save(orderItem);
		
                // BOM stuff: save the MO items of the order item and link them to it
                if(orderItem.getMoItems() != null && !orderItem.getMoItems().isEmpty()) {
					
                    // New MO items go onto one MO per save when the order is issued, or when an
                    // item is added to an order past 10. Otherwise the item's existing MO items
                    // are updated where they are.
                    if(issue || (so.getStatus() > 10 && originalSOItem == null)) {
                        // look for an open MO of this SO
                        if(moForNewItems == null) {
                	    	// Reuses an open MO already linked to this order's items, one with
                	    	// status below fulfilled.
                	    	SelectHelper sql = new SelectHelper(getDBManager(), "MO", true);
                	    	sql.addInnerJoin("MOItem", "moID", "MO.ID"); 
                	    	sql.addInnerJoin("SOItemToMOItem", "MOItemID", "MOItem.ID"); 
                	    	sql.addInnerJoin("SOItem", "ID", "SOItemToMOItem.SOItemID"); 
                	    	sql.addAlias("MO.ID", "moID");
                	    	sql.andFilter("SOItem.SOID", orderItem.getSOID());
                	    	sql.andFilter("MO.statusID", MOStatusConst.FULFILLED.getId(), " < ");
                	    	rs = sql.runSelect();
                	        if(rs.next()) {
                	        	int moID = rs.getInt("moID");
                	        	moForNewItems = om.getMO(moID);
                	        } 
                	        rs.close();
                        }
				    	
                        // Without one, a new MO is started, dated from this item's scheduled
                        // fulfillment, in the order's location group and the item's class.
                        if(moForNewItems == null) {
                        	moForNewItems = FBObjectFactory.createMO();
                        	moForNewItems.setNum("");
                        	moForNewItems.setDateCreated(Calendar.getInstance().getTime());
                        	moForNewItems.setDateScheduled(Calendar.getInstance().getTime());
                        	moForNewItems.setRevision(0);
                        	moForNewItems.setStatus(MOStatusConst.ENTERED);
                        	
                    		
                    		Date dateScheduledFulfillment = orderItem.getDateScheduledFulfillment();
                        	
                        	
                        	
                        	moForNewItems.setDateScheduled(dateScheduledFulfillment);
                        	
                        	moForNewItems.setQbClassID(orderItem.getQbClassID());
                        	LocationGroup lg = FBObjectFactory.createLocationGroup();
                        	lg.setLocationGroupID(so.getLocationGroupID());
                        	moForNewItems.setLocGroup(lg);
                        	moForNewItems.setSOID(orderItem.getSOID());
            	    		
                    
	                    	// The MO type is taken from the cached BOM that matches the part's
	                    	// default BOM; with no match the type stays unset.
	                    	Iterator bomIterator = bomModule.getListBOM().iterator();
	                    	
	                    	while (bomIterator.hasNext()) {
	                    		BOMCache bomCache = (BOMCache)bomIterator.next();
	  	                        if(partRecord == null)
	  	                        	partRecord = partManager.findByID(orderItem.getPartID());
	                    		if(bomCache.getId() == partRecord.getDefaultBOMID()) {
	            	                 moForNewItems.setTypeID(bomCache.getTypeID());
	                    			break;
	                    		}
	                    	}

                        }
                        
                        // On issue, the item's class is copied onto its first BOM-type MO item.
                        if(issue) {
                    		for(Iterator moItemIterator=orderItem.getMoItems().iterator();moItemIterator.hasNext();) {
                    			MOItem moItem = (MOItem)moItemIterator.next();
                    			if(moItem.getType() == BOMItemTypeConst.BOM) {
                    				moItem.setQbClassID(orderItem.getQbClassID());
                    				break;
                    			}
                    		}
                        }

                    	// add the items to the MO
                        moForNewItems.getItems().addAll(orderItem.getMoItems());
                    
                        // Now check to see whether MO Items were edited/added/deleted.
                        // Get the list of oldItems and newitems.
                        // Pass them into moModule.saveMOItems.
                		ArrayList<MOItemRecord> oldItems = moItemManager.findAllBySOItemID(orderItem.getID());
                        ArrayList<MOItem> newItems = orderItem.getMoItems();
                        // saveMOItems compares the new items with the stored ones and returns the
                        // saved IDs, which become the SO item links.
                        ArrayList<Integer> newMOItemIDs = moModule.saveMOItems(newItems, oldItems, null);
                        
                        
                        saveSOItemToMOItem(orderItem.getID(), newMOItemIDs);
                    } else {
                		ArrayList<MOItemRecord> oldItems = moItemManager.findAllBySOItemID(orderItem.getID());
                        ArrayList<MOItem> newItems = orderItem.getMoItems();
                        ArrayList<Integer> newMOItemIDs = moModule.saveMOItems(newItems, oldItems, null);
                        
                        saveSOItemToMOItem(orderItem.getID(), newMOItemIDs);

                        // remember the MO of the saved items so it can be updated afterwards
                        int moID = newItems.get(0).getMOId();
                        // Each MO is recorded once so issued MOs can update their work orders
                        // after the loop.
                        if(moID > 0 && !oldMOIDs.contains(moID))
                            oldMOIDs.add(moID);
                    }
                } else {
                	// no more MOItems: delete the prior ones	
            		ArrayList<MOItemRecord> oldItems = moItemManager.findAllBySOItemID(orderItem.getID());
                    moModule.deleteMOItems(oldItems);
	            }

                // Sale lines for inventory or non-inventory parts get pick items. The default
                // destination tag is fetched once per save.
                if(orderItem.getTypeID() == SOItemTypeConst.SALE.getId()) {
					// grab the default destination tag ID if not set already
	                if(orderItem.getPartRecord() != null &&
							(orderItem.getPartRecord().getTypeID() == PartTypeConst.INVENTORY.getId() ||
                            orderItem.getPartRecord().getTypeID() == PartTypeConst.NON_INVENTORY.getId()))
					{
						if(destTagID == 0)
							destTagID = pickModule.getDefaultDestTag(so.getLocationGroupID());
						
	                    PickItemTypeConst pickItemType = PickItemTypeConst.NORMAL;
						
						if(orderItem.getMoItems() != null && !orderItem.getMoItems().isEmpty())
						{
							for(Iterator moItemIter=orderItem.getMoItems().iterator();moItemIter.hasNext();)
							{
								MOItem moItem = (MOItem)moItemIter.next();
								// A build-to-order BOM among the MO items makes the pick item BTO
								// instead of normal.
								if(moItem.getBom() != null && moItem.getBom().getAutoCreateType() == BOMAutoCreateTypeConst.BUILD_TO_ORDER)
								{
									pickItemType = PickItemTypeConst.BTO;
									break;
								}
							}
						}

	                    // On issue, every such line gets a pick item for its full quantity, in the
	                    // pick chosen by the grouping rule.
	                    if(issue)
						{
							switch(pickCreation)
							{
								default:

									if(pickID < 1) //was not already created or added to
									{
										pickID = pickModule.createNewPick(20,
                                                so.getID(), so.getDateFirstShip(),
                                                10, so.getLocationGroupID());
									}
								break;
								case 2:
									if(pickHash.containsKey(orderItem.getDateScheduledFulfillment()))
										pickID = pickHash.get(orderItem.getDateScheduledFulfillment()).intValue();
									else
									{
										pickID = pickModule.createNewPick(20,
                                                so.getID(), orderItem.
												getDateScheduledFulfillment(), 10,
                                                so.getLocationGroupID());
										pickHash.put(orderItem.getDateScheduledFulfillment(), pickID);
									}
								break;
								case 3:
									pickID = pickModule.createNewPick(20,
                                            so.getID(), orderItem.getDateScheduledFulfillment(), 
											10, so.getLocationGroupID());
								break;
							}
							
							pickModule.createNewPickItem(pickID, 20, 
									so.getID(), orderItem.getID(), orderItem.getPartID(), 
									destTagID, orderItem.getQtyToFulfill(),
									orderItem.getUOMID(), pickItemType);
						}
						else if(so.getStatusID() == 20 || so.getStatusID() == 25)
						{
	                        // On an edited open order, a new line, or a change to an unfulfilled
	                        // line's quantity, type, unit or date, reworks its pick items.
	                        if(originalSOItem == null || orderItem.getStatusID() < SOItemStatusConst.FULFILLED.getId() && 
								(!orderItem.getQtyToFulfill().equals(originalSOItem.getQtyToFulfill()) || 
                                originalSOItem.getTypeID() != SOItemTypeConst.SALE.getId()
									|| orderItem.getUOMID() != originalSOItem.getUOMID()
										|| !orderItem.getDateScheduledFulfillment().equals(originalSOItem.
												getDateScheduledFulfillment()))) {
								// changes were made to a sales item: find the pick items associated with it
								ArrayList<PickItemRecord> picks = new ArrayList<>(pickItemManager.findAllByOrderItemIDAndOrderTypeID(
                                        orderItem.getID(), 20));
	                            // only one open pick item exists, so just edit quantity/uom/date
	                            if(picks.size() == 1 && picks.get(0).getStatusID() < 
										PickItemStatusConst.FINISHED.getId()) {
	                                PickItemRecord pickItemRec = picks.get(0);
	                                // The pick quantity is what is still unfulfilled, converted
	                                // when the part picks in its own unit. Example: 10 cases
	                                // ordered, 4 fulfilled, 12 per case gives 72.
	                                Quantity qtyLeft = orderItem.getQtyToFulfill().subtract(orderItem.getQtyFulfilled());
	                                if(partRecord == null)
	                                	partRecord = partManager.findByID(orderItem.getPartID());
									if(partRecord.isPickInUOMofPart() && 
											orderItem.getUOMID() != partRecord.getUomID())
										qtyLeft = UOMModule.convertQty(qtyLeft, orderItem.getUOMID(), partRecord.getUomID());
	                                if(!(partRecord.isPickInUOMofPart()) && orderItem.getUOMID() != originalSOItem.getUOMID()) {
										pickItemRec.setUOMID(orderItem.getUOMID());
										save(pickItemRec);
										if(!picksEdited.contains(pickItemRec.getPickID()))
											picksEdited.add(pickItemRec.getPickID());
									}

                                    // With per-date picks, the pick's date follows the item's new
                                    // date unless the pick is shared with other orders.
                                    if(pickCreation == 2 && !orderItem.getDateScheduledFulfillment().equals(
                                            originalSOItem.getDateScheduledFulfillment()) && !removeItemsFromThesePicks.contains(pickItemRec.getPickID())) {
                                        PickRecord pickRecTemp = pickManager.findByID(
                                                pickItemRec.getPickID());
                                        pickRecTemp.setDateScheduled(orderItem.getDateScheduledFulfillment());
                                        save(pickRecTemp);
                                    }
	                                if(!pickItemRec.getQty().equals(qtyLeft)) {
	                                    pickItemRec.setQty(qtyLeft);
	                                    save(pickItemRec);
	                                    if(!picksEdited.contains(pickItemRec.getPickID()))
	                                        picksEdited.add(pickItemRec.getPickID());
	                                }
	                            }
	                            else
	                            {
									// When only the date moved and every pick item is finished,
									// there is nothing more to do for this line.
									if(originalSOItem != null && !orderItem.getDateScheduledFulfillment().equals(
                                            originalSOItem.getDateScheduledFulfillment()))
									{
										// nothing more to do for this item when all its pick items are finished
										boolean allFinished = originalSOItem.getTypeID() == SOItemTypeConst.SALE.getId();
										for(Iterator iter=picks.iterator();iter.hasNext();)
											if(((PickItemRecord)iter.next()).getStatusID() < 
													PickItemStatusConst.FINISHED.getId())
												allFinished = false;
										if(allFinished)
											continue;
									}
									
                                    // check the status of each pickitem
                                    Quantity qtyToPick = orderItem.getQtyToFulfill().subtract(orderItem.getQtyFulfilled()).subtract(orderItem.getQtyPicked());
	                                // The new quantity is what remains after fulfilled, picked and
	                                // committed amounts. Uncommitted pick items are deleted and
	                                // replaced. Example: 10 ordered, 2 fulfilled, 3 picked and 1
	                                // committed leaves 4.
	                                for(Iterator iter=picks.iterator();iter.hasNext();)
	                                {
										PickItemRecord rec = (PickItemRecord)iter.next();
	
	                                    // committed quantities are already on a pick
	                                    if(rec.getStatusID() == PickItemStatusConst.COMMITTED.getId())
	                                    {
                                            Quantity qtyInSOUOM = UOMModule.convertQty(rec.getQty(),
                                                    rec.getUOMID(), orderItem.getUOMID());
                                            qtyToPick = qtyToPick.subtract(qtyInSOUOM);
                                        }
	                                    else if(rec.getStatusID() < PickItemStatusConst.COMMITTED.getId())
	                                    {
                                            delete(rec);
                                            // the item's pick needs to be updated
                                            if(!picksEdited.contains(rec.getPickID()))
                                                picksEdited.add(rec.getPickID());
	                                    }
	                                }
	                                
	                                // Reuses the order's only pick when it is still at status 10;
	                                // otherwise one is created by the grouping rule.
	                                if(pickID == 0)
	                                {
										// is there exactly one pick associated with the order?
		                                ArrayList<PickRecord> orderPicks = new ArrayList<>(pickManager.findByOrderIDAndOrderTypeID(
										so.getID(), 20));
										if(orderPicks.size() == 1 && orderPicks.get(0).getStatusID() == 10)
										{
											pickID = orderPicks.get(0).getID();
										}
	                                }
	                                
	                                if(pickID == 0)
	                                {
		                                switch(pickCreation)
		                                {
		                                    default:
		                                        
	                                            // create a new pick for the item
	                                            pickID = pickModule.createNewPick(20,
	                                                    so.getID(), so.getDateFirstShip(), 
														10, so.getLocationGroupID());								    
		                                    break;
		                                    case 2:
		                                        if(pickHash.containsKey(orderItem.
														getDateScheduledFulfillment()))
													pickID = pickHash.get(orderItem.
														getDateScheduledFulfillment()).intValue();
												else
												{
													pickID = pickModule.createNewPick(20,
			                                                so.getID(), orderItem.
															getDateScheduledFulfillment(), 
															10, so.getLocationGroupID());
													pickHash.put(orderItem.getDateScheduledFulfillment(), pickID);
												}
		                                    break;
		                                    case 3:
		                                        pickID = pickModule.createNewPick(20,
		                                                so.getID(), orderItem.getDateScheduledFulfillment(), 
														10, so.getLocationGroupID());
		                                    break;
		                                }
	                                }
	
	                                int pickItemID = pickModule.createNewPickItem(pickID, 20, 
											so.getID(), orderItem.getID(), orderItem.getPartID(), 
											destTagID, qtyToPick, orderItem.getUOMID(), pickItemType);
	
	                                if(partRecord == null)
										partRecord = partManager.findByID(orderItem.getProductRecord().getPartID());
	                                // Picks holding configurable parts are added to picksEdited so
	                                // updatePicks refreshes them.
	                                if(pickItemID > 0 && partRecord.isConfigureable())
	                                {
	                                    PickItemRecord item = pickItemManager.findByID(pickItemID);
	                                    if(!picksEdited.contains(item.getPickID()))
	                                        picksEdited.add(item.getPickID());
	                                }
	                            }
	                        }
	
	                        // Part has changed in product drop down.
							if(originalSOItem != null && orderItem.getPartID() != originalSOItem.getPartID() &&
									orderItem.getSOLineItem() == originalSOItem.getSOLineItem())
							{
								// point the open pick items at the new part
			                    ArrayList<PickItemRecord> picks = new ArrayList<>(pickItemManager.findAllByOrderItemIDAndOrderTypeID(orderItem.getID(), 20));

	                            if(partRecord == null)
		                            partRecord = partManager.findByID(orderItem.getPartID());
				
								// Only pick items that are not finished are moved to the new part.
								for(PickItemRecord pickItemRec : picks)
								{
									if(pickItemRec.getStatusID() < PickItemStatusConst.FINISHED.getId())
									{
				                        pickItemRec.setPartID(partRecord.getID());

										// A moved pick item also gets the location group's default
										// destination tag.
										pickItemRec.setDestTagID(pickModule.getDefaultDestTag(so.getLocationGroupID()));
										save(pickItemRec);
										if(!picksEdited.contains(pickItemRec.getPickID()))
											picksEdited.add(pickItemRec.getPickID());
									}
								}
							}
	                    }
	                }
                }
                else if(originalSOItem != null && orderItem.getType() != SOItemTypeConst.SALE && originalSOItem.getType() == SOItemTypeConst.SALE)
                {
					// find all the pick items associated with the order item and delete them
					ArrayList pickItems = new ArrayList(pickItemManager.findAllByOrderItemIDAndOrderTypeID(orderItem.getID(), 
                            20));
					
					// A line that stops being a sale loses its pick items. A finished one aborts
					// the whole save.
					for(Iterator piIter=pickItems.iterator();piIter.hasNext();)
					{
						PickItemRecord rec = (PickItemRecord)piIter.next();
						
						if(rec.getStatusID() == PickItemStatusConst.FINISHED.getId())
							throw new FBException("Cannot unissue this sales order.  The current status of an associated Pick Item is FINISHED.");
						else
						{
							if(!picksEdited.contains(rec.getPickID()))
								picksEdited.add(rec.getPickID());
							delete(rec);
						}
					}
                }
                
                // if the status just changed to FULFILLED
                if(orderItem.getStatus() == SOItemStatusConst.FULFILLED) {
                    // receive misc. credit items and service credit items
					if((originalSOItem == null || originalSOItem.getStatus() != SOItemStatusConst.FULFILLED) && ((orderItem.getType() == SOItemTypeConst.MISC_CREDIT) ||
																				(orderItem.getType() == SOItemTypeConst.CREDIT_RETURN && orderItem.isServiceItem()))) {
						// A misc credit, or a service credit return, is received when it first
						// becomes fulfilled.
						receivingModule.receiveMiscItem(orderItem.getID(), 20);
					}
				}
                //----Create a PO
                if(orderItem.getType() == SOItemTypeConst.DROP_SHIP) {
                    ObjectToObjectRecord drPO;
                    // Type 10 links join the line to its drop ship PO items.
                    ArrayList<ObjectToObjectRecord> pos =
                            objectToObjectManager.findByRecord1AndType(SOItemRecord.RECORD_TYPE,
								orderItem.getID(), 10);

			// update the linked PO items; otherwise create a drop ship PO item for the order item
			if((!issue && (so.getStatusID() <= 10 || so.getStatusID() >= 70)) || (pos != null && pos.size() >= 1))
			{
				POItemRecord poRec;
	                    // Linked entered PO items take the line's class and its quantity,
	                    // converted when the units differ. This branch also runs, without creating
	                    // a PO, for orders at 10 or below, or at 70 or above, when not issuing.
	                    for(ObjectToObjectRecord po : pos) {
	                        drPO = po;
				    poRec = poItemManager.findByID(drPO.getRecordID2());
				    if(poRec.getStatusID() == POItemStatusConst.ENTERED.getId()) {
				    	poRec.setQbClassID(orderItem.getQbClassID());
		                        if(poRec.getUOMID() != orderItem.getUOMID())
		                            poRec.setQtyToFulfill(UOMModule.convertQty(orderItem.
						getQtyToFulfill(), orderItem.getUOMID(), poRec.getUOMID()));
		                        else
		                            poRec.setQtyToFulfill(orderItem.getQtyToFulfill());
		                        save(poRec);
				    }
	                    }
			}
			else
			{
		        VendorRecord vendor;
						// Otherwise a PO item is created from the part's default active vendor;
						// without one the line cannot be drop shipped.
						VendorPartsRecord vendorPartRec = vendorPartsManager.findDefaultForPartID(orderItem.getPartID(), true);
					
		                if(vendorPartRec == null) {
		                    throw new FBException("Part #" + orderItem.getPartRecord().getNum() + " cannot be Drop Shipped. An active vendor must be set first.");
						}
		
						if(partRecord == null)
							partRecord = partManager.findByID(orderItem.getPartID());
			        // reuse the drop ship PO already created for this vendor, or create a new one
						PORecord poRecord;
		                // A vendor already used in this save reuses its PO.
		                if(dropShipHash.containsKey(vendorPartRec.getVendorID()))
		                {
		                    poRecord = dropShipHash.get(vendorPartRec.getVendorID());
		                }
		                else
		                {
							ContactRecord contactRecord = null;
							SysUserRecord sysUserRecord = sysUserManager.findByID(getUserID());
							String nextPONum;
							
			                vendor = vendorManager.findByID(vendorPartRec.getVendorID());

							contactRecord = ContactManager.getInstance(getDBManager())
									.findDefaultByType(vendor.getAccountID(), AddressInformationTypeConst.MAIN);
							
			                poRecord = poManager.getNewRecord();
			                
							poRecord.setBuyer(so.getCustomerContact());
			                poRecord.setCarrierID(vendor.getDefaultCarrierID());
			                poRecord.setDateCreated(Calendar.getInstance().getTime());
			                poRecord.setDateFirstShip(Calendar.getInstance().getTime());
			                poRecord.setDateRevision(Calendar.getInstance().getTime());
			                poRecord.setDeliverTo(so.getCustomerContact());
			                poRecord.setLocationGroupID(so.getLocationGroupID());
			                poRecord.setCustomerSO(so.getNum());
			                poRecord.setNote("Created for SO #" + so.getNum());
	                        if(so.getNote() != null && so.getNote().trim().length() > 0)
	                            poRecord.setNote(poRecord.getNote() + "\n" + "SO Note: " + so.getNote());
			                // take the next auto PO number; it must not be in use yet
                            nextPONum = LogicSysPropertiesImpl.getIncPropertyNotNull(this,
                                    "Auto PO Number", false);
			                // A PO number already in use rolls back and aborts with a
			                // duplicate-number error.
			                if(!poModule.isPONumUnique(nextPONum)) {
                                rollback();
                                throw new ExceptionMainFree(CodeObjectConst.PURCHASE_ORDER, CodeErrorConst.DUPLICATE_NUM);
                            }
			                
			                poRecord.setNum(nextPONum);
			                poRecord.setPaymentTermsID(vendor.getDefaultPaymentTermsID());
                            poRecord.setQbClassID(so.getQbClassID());
                            RepositoryAccounts repo = threadContext.getBean(
                                    RepositoryAccounts.class);
                            // Remit fields are filled from the vendor address chosen by
                            // LogicAddress for the remit and main office types; with no address
                            // they stay unset.
                            Address address = LogicAddress.getDefaultAddressesByType(
                                    repo.getAddressesByAccountID(vendor.getAccountID()), AddressTypeConst.REMIT,
                                    AddressTypeConst.MAIN_OFFICE);
							if(address != null)
							{
			                    poRecord.setRemitAddress(address.getStreet());
								poRecord.setRemitCity(address.getCity());
                                if(address.getCountry() != null) {
		                    	poRecord.setRemitCountryID(address.getCountry().getId());
                                } else {
                                    poRecord.setRemitCountryID(0);
		                    }
                                if(address.getState() != null) {
	           	       poRecord.setRemitStateID(address.getState().getId());
                                } else {
                                    poRecord.setRemitStateID(0);
		                       }
		                poRecord.setRemitToName(address.getAttn());
               					poRecord.setRemitZip(address.getZip());
               				}
							
			                poRecord.setShipTermsID(vendor.getDefaultShipTermsID());
			                poRecord.setShipToAddress(so.getShipToAddress());
			                poRecord.setShipToCity(so.getShipToCity());
			                poRecord.setShipToCountryID(so.getShipToCountryID());
							poRecord.setShipToName(so.getShipToName());
			                poRecord.setShipToStateID(so.getShipToStateID());
			                poRecord.setShipToZip(so.getShipToZip());
			                poRecord.setDateFirstShip(so.getDateFirstShip());
			                // The PO starts at bid request status; deleteDropShip refuses to
			                // remove a PO past that status.
			                poRecord.setStatusID(POStatusConst.BID_REQUEST.getId());
			                poRecord.setTypeID(POTypeConst.DROP_SHIP.getId());
			                poRecord.setUsername(sysUserRecord.getUserName());
			                poRecord.setVendorID(vendorPartRec.getVendorID());
							if(contactRecord != null)
								poRecord.setVendorContact(contactRecord.getContactName());
							
			                this.save(poRecord);
							
		                    dropShipHash.put(poRecord.getVendorID(), poRecord);
		                }
			        
		                // The new line number is one more than the count of items already on the
		                // PO.
		                int totalItems = poItemManager.findAllByPOID(poRecord.getID()).size();
		                POItemRecord poItemRecord = poItemManager.getNewRecord();
		
		                poItemRecord.setData(partRecord);
		                poItemRecord.setPOID(poRecord.getID());
		                poItemRecord.setPOLineItem(totalItems + 1);
                        poItemRecord.setQbClassID(orderItem.getQbClassID());
		                poItemRecord.setQtyFulfilled(Quantity.quantityZero);
                        poItemRecord.setQtyPicked(Quantity.quantityZero);
		                poItemRecord.setUOMID(vendorPartRec.getUOMID());
				poItemRecord.setCustomerID(so.getCustomerID());
			        if(poItemRecord.getUOMID() != orderItem.getUOMID())
		                   poItemRecord.setQtyToFulfill(UOMModule.convertQty(orderItem.
                                getQtyToFulfill(), orderItem.getUOMID(), poItemRecord.getUOMID()));
		                else
		                   poItemRecord.setQtyToFulfill(orderItem.getQtyToFulfill());

		                poItemRecord.setDateScheduledFulfillment(orderItem.getDateScheduledFulfillment());
		                poItemRecord.setStatusID(POItemStatusConst.ENTERED.getId());
		                poItemRecord.setVendorPartNum(vendorPartRec.getVendorPartNumber());
		                // Unit cost is the vendor part's last cost, and the quantity is converted
		                // into the vendor part's unit.
		                poItemRecord.setUnitCost(vendorPartRec.getLastCost());
				
				if(orderItem.getNote() != null && orderItem.getNote().trim().length() > 0)
					poItemRecord.setNote("SO Item Note: " + orderItem.getNote());

		                this.save(poItemRecord);
		                
		                // create a link between the po and so in the dropship table
				ObjectToObjectRecord objectToObjectRecord = objectToObjectManager.getNewRecord();
		
		                // The link points from the SO item to the new PO item with type 10, the
		                // type read back above and by deleteDropShip.
		                objectToObjectRecord.setRecordID1(orderItem.getID());
		                objectToObjectRecord.setTableID1(SOItemRecord.RECORD_TYPE);
		                objectToObjectRecord.setRecordID2(poItemRecord.getID());
		                objectToObjectRecord.setTableID2(POItemRecord.RECORD_TYPE);
		                objectToObjectRecord.setTypeID(10);
		
		                this.save(objectToObjectRecord);
			}
                }
                else if(originalSOItem != null && originalSOItem.getType() == SOItemTypeConst.DROP_SHIP) deleteDropShip(orderItem.getID());

                // fire fulfillment for items that just became fulfilled
                if(orderItem.getStatus() == SOItemStatusConst.FULFILLED) {
					// Fulfillment fires only on the change into fulfilled, and never for credit
					// returns.
					if(originalSOItem == null || originalSOItem.getStatus() != SOItemStatusConst.FULFILLED) {
						if(orderItem.getType() != SOItemTypeConst.CREDIT_RETURN) 
	                        fireSOItemFulfilled(orderItem.getID(), orderItem.getQtyFulfilled(),  orderItem.getTotalCost(), orderItem.getID());
					}
				}

                // kit parent links
                if (orderItem.hasKitParentLink()) {
                	ObjectToObjectRecord kitParentLinkRecord = orderItem.getKitParentLinkRecord();
                	// A negative parent ID refers to a parent saved earlier in this same pass. It
                	// is found by its temporary ID and replaced with its real ID.
                	if (orderItem.getKitParentLink() < 0) {
                		SOItem parentItem = so.getItemByTempID(orderItem.getKitParentLink());
                		kitParentLinkRecord.setRecordID2(parentItem.getID());
                		kitParentLinkRecord.setRecordID1(orderItem.getID());
                	}
                	objectToObjectManager.connectRecord(kitParentLinkRecord);
                	save(kitParentLinkRecord);
                }
                else {
                		// Items without a kit link lose any stored type 30 links.
                		if (orderItem.getID() > 0) {
                		ArrayList<ObjectToObjectRecord> links = objectToObjectManager.findByRecord1AndType(SOItem.RECORD_TYPE, orderItem.getID(), 30);
                		for(ObjectToObjectRecord linkRecord :  links) {
                			delete(linkRecord);
                		}
                	}
                }
            }
            // An empty vendor PO field receives the PO numbers created in this save, sorted as
            // text and joined with commas. For example, "1010, 998".
            if(so.getVendorPO() == null || so.getVendorPO().length() == 0) {
                ArrayList<String> numList = new ArrayList<String>();
                
                for(PORecord record : dropShipHash.values()) {
                    numList.add(record.getNum());
                }
                
                Collections.sort(numList);
                StringBuilder poString = new StringBuilder();
                boolean first = true;
                for(String num : numList) {
                    if(first)
                        first = false;
                    else
                        poString.append(", ");                        
                    poString.append(num);
                }
                so.setVendorPO(poString.toString());
            }

            // delete any items deleted
            for(SOItem orderItem : soItemsToDelete) {
                // Deleted items are attached before deleteSOItem runs its veto triggers and
                // removes links.
                soItemManager.connectRecord(orderItem);
                
				// A deleted drop ship line also removes its PO item.
				if(orderItem.getTypeID() == SOItemTypeConst.DROP_SHIP.getId()) deleteDropShip(orderItem.getID());
				
                deleteSOItem(orderItem);
            }

            // issue the MO if the order gets issued
			if(moForNewItems != null && issue && Boolean.parseBoolean(System.getProperty("IssueMOOnSOIssue",
					"false"))) { 
                // A new MO is issued with the order only when the IssueMOOnSOIssue property is
                // "true".
                moForNewItems.setStatus(MOStatusConst.ISSUED);
			}
            
            if(moForNewItems != null) {
            	moModule.saveMO(moForNewItems);
            }
            
            // update all old MOs like their so items were updated
            for(Integer moID : oldMOIDs) {
            	// Old MOs other than the new one update their work orders only if issued.
            	if(moForNewItems != null && moID == moForNewItems.getID())
            		continue;
            	
           	    MO mo = om.getMO(moID);
           	 
           	    if (mo.getStatus().isIssued()) {
              		woModule.updateWO(mo);
           	    }
            }
            
            // update the status of the sales order
            updateStatus(so);

			// here we do clean-up on the picks associated with the order
			// and update picks that were edited otherwise
			pickModule.cleanUpPicks();
			// Picks in picksEdited are refreshed after the cleanup.
			pickModule.updatePicks(picksEdited);
	
	        // update the receipt details once the order is issued
	        if(issue || so.getStatusID() >= 20)
					receivingModule.updateReceiptDetails(so.getID(), 20, commit);
											
            // The after-issue trigger fires only after the commit, so listeners see saved data.
            if(commit) {
                commit();
				
				if(issue) {
                    fireAfterSOIssued(so);
				}
            }

			return so;
        } catch(FBException e) {
            // FBExceptions keep their code; other exceptions are wrapped in FBException.
            rollback();
			e.printStackTrace();
            throw e;
        } catch(Exception e) {
            rollback();
            e.printStackTrace();
			throw new FBException(e);
        }
    }


    /**
     * Map the SOItem to MOItems.
     * The MOItems already exist in the database.  Make sure this
     * function is called within a transaction.
     *
     * @param soItemID
     * @param mos
     * @throws SQLException
     */
    private void saveSOItemToMOItem(int soItemID, ArrayList<Integer> mos)
        throws SQLException {
        // Create the relationship between the MO and the SOItem
        ArrayList<SOItemToMOItemRecord> oldRecs = soItemToMOItemManager.findAllBySOItemID(soItemID);
        // Keeps links whose IDs are still present, creates the missing ones and deletes the rest.
        // Example: old links 5 and 6, new IDs 6 and 7 keeps 6, adds 7 and deletes 5.
        SOItemToMOItemRecord rec;
        for (Integer moItemID : mos) {
            rec = null;
            for( SOItemToMOItemRecord r: oldRecs ) {
                if( r.getMOItemID()==moItemID.intValue() ) {
                    rec = r;
                    break;
                }
            }
            if (rec!=null) {
                oldRecs.remove(rec);
            } else {
                rec = soItemToMOItemManager.getNewRecord();
                rec.setMOItemID(moItemID);
                rec.setSOItemID(soItemID);
                save(rec);
            }
        }
        for( SOItemToMOItemRecord r: oldRecs ) {
            delete(r);
        }
    }
    
    /**
     * Delete the drop_ship order.
     *
     * @param soItemID
     * @throws Exception
     */
    public void deleteDropShip(int soItemID) throws Exception
    {

        ArrayList<ObjectToObjectRecord> records =
            objectToObjectManager.findByRecord1AndType(
                SOItemRecord.RECORD_TYPE,
                soItemID,
                10);

        // For each link: refuses if the PO is past bid request, removes and renumbers the PO's
        // lines, then deletes the PO item and the link. POs left empty are deleted.
        if ((records != null) && (records.size() > 0)) 
        {
            ArrayList<Integer> poIDs = new ArrayList<Integer>();
            for (ObjectToObjectRecord objectToObjectRecord : records) {
                POItemRecord poItemRecord =poItemManager.findByID(
                    objectToObjectRecord.getRecordID2());

                // Make sure the PO has not been issued.
                PORecord poRecord = poManager.findByID(poItemRecord.getPOID());
                if( poRecord.getStatusID()>POStatusConst.BID_REQUEST.getId()) {
                    throw new Exception(
                        "The Drop Ship Purchase Order has already been issued."+
                        " Please unissue the Purchase Order first.");
                }

                // Remember the PO so it can be deleted if it ends up empty.
                if(!poIDs.contains(poItemRecord.getPOID())) {
                    poIDs.add(poItemRecord.getPOID());
                }

                // Delete the PO line
                // Reset the line items on the po.
                PO po = new PO(poRecord,getDBManager());
                // Removing the line renumbers the remaining lines, and each one is saved back.
                po.removeItem(poItemRecord.getPOLineItem());
                Iterator iterator = po.getPoItems().iterator();
                while( iterator.hasNext() ) {
                    POItem poItem = (POItem)iterator.next();
                    poItemManager.connectRecord(poItem);
                    save(poItem);
                }
                save(po.getPoRecord());
                
                delete(poItemRecord);
                // Delete the object to object relationship
                delete(objectToObjectRecord);
            }

            // delete the po if it is empty.
            for (Integer poID : poIDs) {
                Collection<POItemRecord> items = poItemManager.findAllByPOID(poID);
                if (items!=null && items.size()>=1) {
                    continue;
                }
                PORecord record = poManager.findByID(poID);
                delete(record);    
            }
        }
    }

    
    /**
     * Build a two-row display string for an SO item.
     *
     * @param soItem
     * @return the rows, each at most 20 characters, separated by a newline
     */
    public static String getLineDisplayString(SOItemRecord soItem) {
        
        String row1 = "";
        String row2 = "";
        // The first row shows names; the second shows quantity at price or a total, depending on
        // the line type.
        switch( SOItemTypeConst.getConstant(soItem.getTypeID()) ) {                    
            case MISC_SALE:
                row1 = soItem.getDescription();
                row2 = soItem.getQtyToFulfill() + "@" + soItem.getPriceEach();
                break;
                
            case MISC_CREDIT:
                row1 = soItem.getDescription();
                row2 = soItem.getQtyToFulfill() + "@" + soItem.getPriceEach();
                break;

            case CREDIT_RETURN:
                row1 = soItem.getProductNum() + " " + soItem.getDescription();
                row2 = soItem.getQtyToFulfill() + "@" + soItem.getPriceEach();
                break;

            case DISCOUNT_AMOUNT:
                row1 = soItem.getProductNum();
                row2 = soItem.getTotalPrice().toString();
                break;

            case DISCOUNT_PERCENTAGE:
                row1 = soItem.getProductNum();
                row2 = soItem.getTotalPrice().toString();
                break;

            case SUBTOTAL:
                row1 = soItem.getDescription();
                row2 = soItem.getTotalPrice().toString();
                break;
                
            case ASSOC_PRICE:
                row1 = soItem.getDescription();
                row2 = soItem.getTotalPrice().toString();
                break;

            case SHIPPING:
                row1 = soItem.getProductNum();
                row2 = soItem.getTotalPrice().toString();
                break;
                
            case TAX:
                row1 = soItem.getProductNum();
                row2 = soItem.getTotalPrice().toString();
                break;

            default:
                // Lines of other types show number and description, with " @ " between quantity
                // and price.
                row1 = soItem.getProductNum() + " " + soItem.getDescription();
                row2 = soItem.getQtyToFulfill() + " @ " + soItem.getPriceEach();    
        }
        
        // Limit to 20 chars per row.
        if( row1.length()>20 ) {
            // Each row is cut to 20 characters; a 25-character description keeps its first 20.
            row1 = row1.substring(0,20);
        }
        
        if( row2.length()>20 ) {
            row2 = row2.substring(0,20);
        }
        
        return row1 + "\n" + row2;
            
    }


    /**
     * Fire the SO issued trigger.
     *
     * @param soID
     * @throws Exception
     */
    public void fireSOIssued(int soID)
        throws Exception {
        
        EVEvent trigger = EVEventUtil.createEvent();
        trigger.add("soID", soID);        
        // Listeners receive only the order ID.
        getBroadcaster().fireTrigger(TRIGGER_SO_ISSUED, trigger);
    }


    /**
     * Fire the trigger that follows issuing an SO.
     *
     * @param so
     * @throws Exception
     */
    public void fireAfterSOIssued(SO so)
        throws Exception {
        
        EVEvent trigger = EVEventUtil.createEvent();
        trigger.add("soID", so.getID());
        trigger.add("num", so.getNum());
        // soData carries the order total as text; the object itself goes with addOddObject.
        trigger.add("soData", so.getTotalPrice().toString());
        trigger.addOddObject("so",so);
        getBroadcaster().fireTrigger(TRIGGER_AFTER_SO_ISSUED, trigger);
    }


    /**
     * Unissue the SO and remove its picks, drop ships, MO links and receipts.
     *
     * @param soID
     * @return the IDs of the picks that held items of this SO
     * @throws FBException
     */
    public ArrayList<Integer> unissueSO(int soID)
        throws FBException {
        
        SO so = SO.loadSO(soID, null, getDBManager(),this);
        so.setEveModule(this);
        
        // Only an order at status 20 can be unissued.
        if( so.getStatusID()!=20 ) {
            throw new FBException("Cannot unissue this sales order. " +
                                  "Its current status is not ISSUED.\n" +
                                  "If you feel you have received this message in error, " +
                                  "try reloading the SO.");                                
        }
        // Every later refusal rolls back, so the change to status 10 is kept only when the whole
        // unissue succeeds.
        so.setStatusID(10);
            
        try {
            soManager.connectRecord(so);
            save(so);
            
            // Remove what depends on each SOItem
            ArrayList<Integer> pickIDs = new ArrayList<Integer>();
            MOManager moManager = MOManager.getInstance(getDBManager());
            HashMap<Integer,MORecord> moCache = new HashMap<Integer, MORecord>();
            Object nextItem;
            SOItem soItem;
            ArrayList<PickItemRecord> pickItems;
            MORecord mo;
            int moID;            
            for( Iterator iterator = so.getSoItems().iterator(); iterator.hasNext(); ) {
                nextItem = iterator.next();

                soItem = (SOItem)nextItem;
                soItemManager.connectRecord(soItem);
                
                // Only associated mos that have not been processed
                // can be unissued.
                if( soItem.getMoItems()!=null && !soItem.getMoItems().isEmpty() ) {
                    // The MO of the item's first MO item must still be entered. MOs are cached by
                    // ID so each one is read only once.
                    moID = soItem.getMoItems().get(0).getMOId();
                    if (moID>0) {
                        mo = moCache.get(soItem.getMoItems().get(0).getMOId());
                        if( mo==null) {                        
                            mo = moManager.findByID(moID);
                            moCache.put(moID,mo);
                        }
                        if( mo.getStatusID()!=MOStatusConst.ENTERED.getId() ) {                        
                            throw new FBException("Must unissue the Manufacture Order first.");
                        }
                    }
                }

                // Remove any dropship orders associated with this item.
                if( soItem.getType()==SOItemTypeConst.DROP_SHIP ) {
                    deleteDropShip(soItem.getID());
                }
                
                // Remove any pick items
                pickItems = new ArrayList<PickItemRecord>(pickItemManager.findAllByOrderItemIDAndOrderTypeID(soItem.getID(),
                    20));
                for( PickItemRecord pir: pickItems ) {
                    // A finished pick item blocks the unissue.
                    if( pir.getStatusID()==PickItemStatusConst.FINISHED.getId() ) {
                        throw new FBException("Cannot unissue this sales order. " +
                            " The current status of an associated Pick Item is FINISHED.");
                    }
                    if( !pickIDs.contains(pir.getPickID()) ) {
                        pickIDs.add(pir.getPickID());
                    }
                    delete(pir);
                }
                
                // Unpost the MOItems from the SOItem
                removeMOLink(soItem.getID());
            }

            // delete the picks that do not have any pick items
            for (Integer pickID : pickIDs) {
                // Picks left with no items are deleted.
                PickRecord pickRecord = pickManager.findByID(pickID);
                pickModule.deleteEmptyPick(pickRecord,
                                           20,
                                           so.getID());
            }

            // Remove receipts for this order.
            receivingModule.deleteReceipts(soID, 20);

            // Committed only after receipts are removed, so all of this is kept or lost together.
            commit();

            return pickIDs;
        }
        catch (Exception ex)  {
            rollback();
            ex.printStackTrace();
            throw new FBException(ex);
        }
    }
    
    
    /**
     * Remove the mo link between an SOItem and MOItem.
     * 
     * @param soItemID
     * @throws SQLException
     * @throws FBException
     */
    private void removeMOLink(int soItemID) throws SQLException, FBException {

        
        ArrayList<MOItemRecord> moItemRecords = moItemManager.findAllBySOItemID(soItemID);
        Set<Integer> moIdSet = new TreeSet<Integer>();        
        ArrayList<WORecord> woRecordList;

        // Deletes the entered work orders of each MO item, then detaches the item by setting its
        // moID to 0.
        for(MOItemRecord moItemRec: moItemRecords ) {
            
            // delete the associated work orders.
            woRecordList = woManager.findAllByMOItemID(moItemRec.getID());
            for (WORecord woRecord : woRecordList) {

                // Don't allow this if the WO status has been issued.
                if (woRecord.getStatusID() > WOStatusConst.ENTERED.getId()) {
                    throw new FBException("Cannot unissue this sales order.  " +
                        "Please void the associated Work Orders first and Unissue " +
                        "the Manufacture Order.");
                }
                
                woModule.deleteWO(woRecord);
            }
            
            // The MO IDs go into a sorted set, so each is checked once.
            moIdSet.add(moItemRec.getMoID());
            
            // Unlink the records.
            moItemRec.setMoID(0);

            save(moItemRec);
        }
        
        try {
            moModule.deleteEmptyOrders(moIdSet);
        } catch (SQLException e) {
            // The MO module's message is matched exactly and replaced with one about unissuing
            // this order.
            if(e.getMessage().equals("The Manufacture Order status must be Entered in order to be Deleted.")) {
                throw new SQLException("Cannot unissue this Sales Order. Please unissue the associated Manufacture Order first.",e);
            }
            else {
                throw e;
            }
        }
    }
    
    /**
     * Are there records that need to be processed before closing SO short.
     * 
     * @param so
     * @return true if such records exist or the check failed
     */
    private boolean isDependentRecordsExists(SO so) {
    	try {
    		// check Shipments
    		Collection records = ShipManager.getInstance(getDBManager()).findByOrderIDAndTypeAndStatus(
    			so.getID(),
    			20,
    			ShipStatusConst.ENTERED);
	    	// Entered or packed shipments, or committed pick items other than BTO ones, block
	    	// closing short.
	    	if (records.size() > 0)
	    		return true;

	    	records = ShipManager.getInstance(getDBManager()).findByOrderIDAndTypeAndStatus(
	    		so.getID(),
	    		20,
	    		ShipStatusConst.PACKED);
	    	if (records.size() > 0)
	    		return true;

	    	// check Pick tickets
			records = PickItemManager.getInstance(getDBManager()).findAllByOrderIDAndOrderTypeIDAndStatus(
				so.getID(),
	    		20,
	    		PickItemStatusConst.COMMITTED.getId());
	    	if (records.size() > 0) {
	    		// if committed pick is the pick tickets for the builds then
	    		// it is ok to close short.  The pick inventory will be allocated
				// to the build.
	    		Iterator iterator = records.iterator();
	    		PickItemRecord pir;
	    		while (iterator.hasNext()) {
	    			Object record = iterator.next();
	    			pir = (PickItemRecord)record;
					if (pir.getTypeID() != PickItemTypeConst.BTO.getId()) {
						return true;
					}
	    		}
	    	}

	    	return false;
    	}
    	catch (SQLException ex) {
    		// A failed check counts as records that still need processing.
    		return true;
    	}
    }
    

    /**
     * Close the SO short, closing its open items and removing their picks.
     *
     * @param so
     * @return the reloaded SO
     * @throws Exception
     */
    public SO closeShort(SO so)
        throws Exception {

        // Only the status is compared here; updateSO also compares dateLastModified.
        soManager.connectRecord(so);

    	// check for original status change meaning there might be untreated picks
    	SORecord origin_so = (SORecord)so.getOriginalRecord();
    	if (origin_so.getStatusID() != so.getStatusID()) {
			throw new Exception("The status of this SO has changed.  Please reload SO " + origin_so.getNum() + ".");
    	}

      	if (isDependentRecordsExists(so))
    		throw new Exception("The associated shipments, pick tickets, work orders and/or any other tasks related to this SO must be voided first.");

    	// Status 70 is set on the object, and saved only after every item passes.
    	so.setStatusID(70);

        List<SOItem> soItemList = so.getSoItems();
        for (SOItem soItem : soItemList) {
            boolean hasWOtoSO = false;
            soItemManager.connectRecord(soItem);
            switch( soItem.getStatus() ) {

                case FULFILLED:
                	// no need to process this line item
                    continue;

                // Each refusal rolls back and throws "Error Code: N", which the handler turns into
                // a coded event.
                case BUILDING:
                	// an item being built cannot be closed short
                	rollback();
                	throw new Exception("Error Code: " + Integer.toString(53));

                case PICKING:

                    // Delete the pick items
                    ArrayList<PickItemRecord> pickItems = pickItemManager.findAllByOrderItemIDAndOrderTypeID(soItem.getID(), 20);
                    for( PickItemRecord pickItem: pickItems )
                    {
						// Only BTO pick items can be closed from picking. Their inventory is
						// uncommitted and they become SHORT.
						if ( pickItem.getTypeID() == PickItemTypeConst.BTO.getId() ) {
							// Uncommit the bto pick committed pallet
							inventoryModule.uncommitInventory(
									pickItem.getTagID(),
									pickItem.getQty(),
									pickItem.getUOMID(),
									PickItemRecord.RECORD_TYPE,
									pickItem.getID());
							pickItem.setStatusID(PickItemStatusConst.SHORT.getId());
							save(pickItem);
						}
						else {
							rollback();
							throw new Exception("Error Code: " + Integer.toString(50));
						}
                    }
					break;

                case PICKED:
					rollback();
					throw new Exception("Error Code: " + Integer.toString(51));

                case AWAITING_BUILD:
		            // Broadcast trigger to allow opp override.
		            EVEvent voidItemEvent = EVEventUtil.createEvent();
		            voidItemEvent.add("soItemID",soItem.getID());
		            // Awaiting-build items fire TRIGGER_VOIDING_ITEM, and any nonzero answer
		            // refuses with 53.
		            if(getBroadcaster().fireTrigger(TRIGGER_VOIDING_ITEM,voidItemEvent)!=0) {
		                // Abort something went wrong.
		                rollback();
		                throw new Exception("Error Code: "+Integer.toString(53));
		            }
            }

            // Drop the qtyToFulfill down to the qtyFulfilled level
            if (soItem.getType() == SOItemTypeConst.DISCOUNT_AMOUNT || soItem
                .getType() == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
                // Discount lines not yet fulfilled drop to zero quantity and price.
                if (soItem.getStatus() != SOItemStatusConst.FULFILLED) {
                    soItem.setQtyToFulfill(Quantity.quantityZero);
                    soItem.setQtyFulfilled(Quantity.quantityZero);
                    soItem.setTotalPrice(Money.moneyZero);
                }
            }
            soItem.setDateLastFulfillment(new Date());            
            soItem.setStatus(SOItemStatusConst.CLOSED_SHORT);

            // Delete the pickItems
            Collection<PickItemRecord> pickItems = pickItemManager.findAllByOrderItemIDAndOrderTypeID(soItem.getID(), 20);
            // Open pick items are deleted. A pick whose last unfulfilled item this is gets
            // finished at status 40 first.
            for( PickItemRecord pickItemRecord: pickItems ) {
                if( pickItemRecord.getStatusID()!=PickItemStatusConst.FINISHED.getId() ) {
                    // If this was the last active pick item finish the pick.
                    Collection<PickItemRecord> otherItems = pickItemManager.findAllNoneFulfilledByPickID(pickItemRecord.getPickID());
                    
                    // one is this record.
                    if( otherItems.size()<=1 ) {                        
                        PickRecord pickRecord = pickManager.findByID(pickItemRecord.getPickID());
                        pickRecord.setDateFinished(Calendar.getInstance().getTime());
                        pickRecord.setStatusID(40);
                        save(pickRecord);
                    }
                    // If the item is tied to a work order
                    if( hasWOtoSO ) {
                        
                        inventoryModule.uncommitInventory(
                            pickItemRecord.getTagID(),
                            pickItemRecord.getQty(), 
                            pickItemRecord.getUOMID(), 
                            PickItemRecord.RECORD_TYPE,
                            pickItemRecord.getID());
                        
                        // Remove the tracking info associated with this pick item.
                        TrackingUtil.deleteAssocTrackingInfo(
                            PickItemRecord.RECORD_TYPE,
                            pickItemRecord.getID(), 
                            this);
                    }

                    delete(pickItemRecord);
                }
            }
            
            
            
            // Delete any dropShip orders associated with this item
            if( soItem.getType()==SOItemTypeConst.DROP_SHIP ) {
                deleteDropShip(soItem.getID());
            }

            // The ordered quantity drops to what was fulfilled. For example, 10 ordered and 6
            // fulfilled leaves 6.
            soItem.setQtyToFulfill(soItem.getQtyFulfilled());
            save(soItem);
        }

        // Set the date_completed.
        so.setDateCompleted(new Date());

        // Make sure the taxes calculate correctly. 
        so.setTotalTax(so.calcTotalTax());
        
        save(so);

        // Reloaded, recalculated and run through updateSO without committing, so status, cost and
        // picks catch up. The single commit follows the receipt cleanup.
        SO newSO = SO.loadSO(so.getID(), null, getDBManager(),this);
        newSO.recalculate();
        // Make sure the taxes calculate correctly. 
        newSO.setTotalTax(newSO.calcTotalTax());
        updateSO(newSO, false, false,false);

        pickModule.cleanUpPicks(); 
        
        receivingModule.removeEnteredItems(so.getID(),20);

        commit();
        so = SO.loadSO(so.getID(), null, getDBManager(),this);
        return so;
    }

	public SO voidSO(SO so) throws Exception {
		soManager.connectRecord(so);

		SORecord original = (SORecord) so.getOriginalRecord();
		if (original.getStatusID() != so.getStatusID()) {
			throw new Exception("The status of this SO has changed.  Please reload SO " + original.getNum() + ".");
		}

		int soID = so.getID();

		//Create an event to tell the world we are voiding this SO so other modules can prevent it from happening
		//OR prepare for it to happen.
		EVEvent deleteEvent = EVEventUtil.createEvent(null, null, 0, 0);
		deleteEvent.add("soID", soID);
		// Listeners on TRIGGER_VOID_PRE can veto: any nonzero result refuses the void.
		if (getBroadcaster().fireTrigger(TRIGGER_VOID_PRE, deleteEvent) == 0) {
			so.setStatusID(80);
			SysUserRecord userRecord = sysUserManager.findByID(getUserID());
			so.setUsername(userRecord.getUserName());
			// For each item: drop ships are removed, pick items are deleted unless finished, MO
			// links are removed, and the item is voided.
			Collection<SOItemRecord> soItems = soItemManager.findAllBySOID(soID);
			//delete all of the pick items, remove the MO links and void the SO Items
			if (soItems != null) {
				boolean hasWOtoSO = false;
				Iterator<SOItemRecord> itr = soItems.iterator();
				ArrayList<Integer> pickIDs = new ArrayList<Integer>();
				while (itr.hasNext()) {
					SOItemRecord soItem = itr.next();
					if (soItem.getTypeID() == SOItemTypeConst.DROP_SHIP.getId()) {
						deleteDropShip(soItem.getID());
					}
					ArrayList<PickItemRecord> pickItems = new ArrayList<PickItemRecord>(
							pickItemManager.findAllByOrderItemIDAndOrderTypeID(soItem.getID(),
									20));
					for (PickItemRecord pickItemRecord : pickItems) {
						if (pickItemRecord.getStatusID() == PickItemStatusConst.FINISHED.getId()) {
							throw new FBException(
									"Cannot unissue this sales order.  The current status of an associated Pick Item is FINISHED.");
						}
						if (!pickIDs.contains(Integer.valueOf(pickItemRecord.getPickID()))) {
							pickIDs.add(Integer.valueOf(pickItemRecord.getPickID()));
						}
						if (hasWOtoSO) {
							if (pickItemRecord.getTagID() > 0) {
								inventoryModule.uncommitInventory(pickItemRecord.getTagID(), pickItemRecord.getQty(),
										pickItemRecord.getUOMID(), PickItemRecord.RECORD_TYPE, pickItemRecord.getID());
								TrackingUtil.deleteAssocTrackingInfo(PickItemRecord.RECORD_TYPE, pickItemRecord.getID(),
										this);
							}
						}
						delete(pickItemRecord);
					}
					removeMOLink(soItem.getID());
					voidSOItem(soItem);
				}

				//see if any of the picks have to be deleted
				for (Integer pickID : pickIDs) {
					// Picks left with no items are deleted.
					PickRecord pickRecord = pickManager.findByID(pickID.intValue());
					// 20 -- SO , we are just voiding this sales order.
					pickModule.deleteEmptyPick(pickRecord, 20, so.getID());
				}
			}
			save(so);
			// Delete all entered receiving items associated to this SO.
			receivingModule.removeEnteredItems(so.getID(), 20);

			// TRIGGER_VOID_POST fires after the commit, with the same event.
			commit();
			//Create an event to tell the world we have voided an SO
			getBroadcaster().fireTrigger(TRIGGER_VOID_POST, deleteEvent);
			so = SO.loadSO(so.getID(), null, getDBManager(), this);
		} else {
			//We got denied!
			throw new Exception("Error Voiding SO (this SO is being used by another module)");
		}
		return so;
	}

	private void deleteSOItem(SOItemRecord soItem) throws Exception {

		boolean hasWOtoSO = false;
		//Create an event to tell the world we are deleting this SOItem so hold-out modules can prevent it
		EVEvent deleteItemEvent = EVEventUtil.createEvent(null, null, 0, 0);
		deleteItemEvent.add("soItemID", soItem.getID());
		// A nonzero TRIGGER_DELETE_ITEM_PRE result refuses the deletion.
		if (getBroadcaster().fireTrigger(TRIGGER_DELETE_ITEM_PRE, deleteItemEvent) == 0) {
			getBroadcaster().fireTrigger(TRIGGER_DELETING_ITEM, deleteItemEvent);

			// MO links and MO items are removed before the pick items are checked.
			ArrayList<SOItemToMOItemRecord> linkList = soItemToMOItemManager.findAllBySOItemID(soItem.getID());
			ArrayList<MOItemRecord> moItemList = moItemManager.findAllBySOItemID(soItem.getID());
			for (SOItemToMOItemRecord linkedRecord : linkList) {
				delete(linkedRecord);
			}
			moModule.deleteMOItems(moItemList);

			//Delete any pick_items present
			ArrayList<PickItemRecord> pickItems = new ArrayList<PickItemRecord>(
					pickItemManager.findAllByOrderItemIDAndOrderTypeID(soItem.getID(), 20));
			// Any finished pick item blocks deleting the line.
			boolean pickFulfilled = false;
			for (PickItemRecord pickItem : pickItems) {
				if (pickItem.getStatusID() == PickItemStatusConst.FINISHED.getId()) {
					pickFulfilled = true;
				}
			}
			//Fulfilled pick items do not delete.
			if (!pickFulfilled) {
				for (PickItemRecord pickItem : pickItems) {
					if (hasWOtoSO) {
						if (pickItem.getTagID() > 0) {
							inventoryModule.uncommitInventory(pickItem.getTagID(), pickItem.getQty(),
									pickItem.getUOMID(), PickItemRecord.RECORD_TYPE, pickItem.getID());
							TrackingUtil.deleteAssocTrackingInfo(PickItemRecord.RECORD_TYPE, pickItem.getID(), this);
						}
					}
					delete(pickItem);
				}
				//delete the Object to Objects (kits, rmas)
				ArrayList<ObjectToObjectRecord> kitLinks = objectToObjectManager
						.findByRecord1AndType(SOItemRecord.RECORD_TYPE, soItem.getID(), 30);
				for (ObjectToObjectRecord kitLink : kitLinks) {
					delete(kitLink);
				}
				// RMA links hold the SO item as record 2, with type 20.
				ArrayList<ObjectToObjectRecord> rmaLinks = objectToObjectManager
						.findByRecord2AndType(SOItemRecord.RECORD_TYPE, soItem.getID(), 20);
				for (ObjectToObjectRecord rmaLink : rmaLinks) {
					delete(rmaLink);
				}
				//Delete the SOItem
				soItemManager.connectRecord(soItem);
				delete(soItem);

				//Create an event to tell the world we have deleted this SOItem
				getBroadcaster().fireTrigger(TRIGGER_DELETE_ITEM_POST, deleteItemEvent);
			} else {
				throw new Exception("SO Item has a Fulfilled Pick. Cannot delete.");
			}
		} else {
			//We got denied!
			throw new Exception("Error Deleting SO Item (SO Item(s) are being used by another module)");
		}
	}

	private void voidSOItem(SOItemRecord soItem) throws Exception {
		//Create an event to tell the world we are voiding this SOItem so hold-out modules can prevent it
		EVEvent voidItemEvent = EVEventUtil.createEvent(null, null, 0, 0);
		voidItemEvent.add("soItemID", soItem.getID());

		// A nonzero TRIGGER_VOID_ITEM_PRE result refuses the void; otherwise the voiding and post
		// triggers surround the status change.
		if (getBroadcaster().fireTrigger(TRIGGER_VOID_ITEM_PRE, voidItemEvent) == 0) {
			getBroadcaster().fireTrigger(TRIGGER_VOIDING_ITEM, voidItemEvent);
			soItem.setStatusID(SOItemStatusConst.VOID.getId());
			save(soItem);
			getBroadcaster().fireTrigger(TRIGGER_VOID_ITEM_POST, voidItemEvent);
		} else {
			//We got denied!
			throw new Exception("Error Voiding SO Item (SO Item(s) are being used by another module)");
		}
	}

	public SO deleteSO(SO so) throws Exception {
		soManager.connectRecord(so);

		SORecord original = (SORecord) so.getOriginalRecord();
		if (original.getStatusID() != so.getStatusID()) {
			throw new Exception("The status of this SO has changed.  Please reload SO " + original.getNum() + ".");
		}
		// An order with POS payments cannot be deleted.
		ArrayList<POSTransactionRecord> payments = new ArrayList<POSTransactionRecord>(
				posManager.findAllBySOID(so.getID()));
		if (payments.size() > 0) {
			throw new FBException(
					"This sales order cannot be deleted because it has an associated payment. Try deleting the payment first or void the order.");
		}

		//Create an event to tell the world we are deleting this SO so other modules can prevent it from happening
		//OR prepare for it to happen.
		EVEvent deleteEvent = EVEventUtil.createEvent(null, null, 0, 0);
		deleteEvent.add("soID", so.getID());
		// A nonzero TRIGGER_DELETE_PRE result refuses the deletion.
		if (getBroadcaster().fireTrigger(TRIGGER_DELETE_PRE, deleteEvent) == 0) {
			List<SOItem> soItems = so.getSoItems();
			//delete all of the pick items, remove the MOItems associated with the SO Items
			if (soItems != null) {
				Iterator soItemIterator = soItems.iterator();
				while (soItemIterator.hasNext()) {
					SOItemRecord soItem = (SOItem) soItemIterator.next();
					soItemManager.connectRecord(soItem);
					// Each item goes through the same veto and cleanup as a deleted line.
					deleteSOItem(soItem);
				}
			}
			//Delete all of the memos pertaining to this SO
			eveMemoModule.deleteMemos(SORecord.RECORD_TYPE, so.getID());

			delete(so);
			// TRIGGER_DELETE_POST fires after this commit.
			commit();

			//Create an event to tell the world we have deleted an SO
			getBroadcaster().fireTrigger(TRIGGER_DELETE_POST, deleteEvent);
			so = SO.loadSO(so.getID(), null, getDBManager(), this);
		} else {
			//We got denied!
			throw new Exception("Error Deleting SO (this SO is being used by another module)");
		}
		return so;
	}

	public void updateRegister(DefaultListItem agrt) throws Exception {
		RegisterRecord rr = null;
		// ID 0 creates a new register; any other ID renames the existing one.
		if (agrt.getID() == 0) {
			rr = registerManager.getNewRecord();
		} else {
			rr = registerManager.findByID(agrt.getID());
		}
		rr.setName(agrt.toString());
		save(rr);
		commit();
	}

	public void deleteRegister(int registerID) throws Exception {
		delete(registerManager.findByID(registerID));
		commit();
	}

	public HashMap getRegisterList() throws Exception {
		HashMap response = new HashMap();
		ArrayList list;
		//now get the registers
		String[] fields = { "ID", "name" };

		ResultSet result = getDBManager().select("Register", fields, new String[0], new Object[0], "name");
		list = RepositoryUtil.createList(result, "name");
		// A blank entry with ID 0 heads the list.
		list.add(0, new DefaultListItem(0, ""));
		response.put("repositoryData", list);
		response.put("objectID", SOURCE_REGISTER_LIST);
		result.getStatement().close();

		return response;
	}

	public Integer createQuickList(int customerID, String listName) throws Exception {
		QuickListRecord qlr = qlManager.getNewRecord();
		qlr.setCustomerID(customerID);
		qlr.setName(listName);
		save(qlr);
		commit();
		// The ID is read after the commit so the caller gets the stored value.
		int listID = qlr.getID();
		return Integer.valueOf(listID);
	}

	public Collection<QuickListRecord> getAvailableQuickLists(int customerID) throws Exception {
		Collection<QuickListRecord> result = qlManager.findAllByCustomerID(customerID);
		if (result == null) {
			result = new ArrayList<QuickListRecord>();
		}
		return result;
	}

	public void updateQuickList(int listID, List items) throws Exception {
		// All items are deleted and the given ones added, in one commit.
		discardAllQLItems(listID);
		addQLItems(listID, items);
		commit();
	}

	public void renameQuickList(int listID, String newName) throws Exception {
		QuickListRecord qlr = qlManager.findByID(listID);
		qlr.setName(newName);
		save(qlr);
		commit();
	}

	public Collection<QuickListItemRecord> loadQuickList(int listID) throws Exception {
		return qlItemManager.findAllByListID(listID);
	}

	public void deleteQuickList(int listID) throws Exception {
		discardAllQLItems(listID);
		QuickListRecord qlr = qlManager.findByID(listID);
		delete(qlr);
		commit();
	}

	public void appendQuickList(int listID, List items) throws Exception {
		addQLItems(listID, items);
		commit();
	}

	public ArrayList<ArrayList<QuickListRowData>> loadAllQuickLists(int customerID) throws Exception {
		Collection<QuickListRecord> resultListNames = qlManager.findAllByCustomerID(customerID);
		ArrayList<ArrayList<QuickListRowData>> listOfItemLists = new ArrayList<ArrayList<QuickListRowData>>();
		for (QuickListRecord resultListName : resultListNames) {
			Collection<QuickListItemRecord> itemList = qlItemManager.findAllByListID(resultListName.getID());
			ArrayList<QuickListRowData> rowList = new ArrayList<QuickListRowData>(itemList.size());
			for (QuickListItemRecord itemRecord : itemList) {
				ProductRecord product = productManager.findByID(itemRecord.getProductID());
				QuickListRowData row = new QuickListRowData(itemRecord, product.getNum(), product.getDescription(),
						product.isActiveFlag());
				rowList.add(row);
			}
			listOfItemLists.add(rowList);
		}
		return listOfItemLists;
	}

	public void deleteQuickListItems(List items) throws Exception {

		for (Object item : items) {
			Integer recordId = (Integer) item;

			delete(qlItemManager.findByID(recordId.intValue()));
			// Each deletion is committed on its own, so a failure part way keeps the earlier
			// deletions.
			commit();
		}
	}

	private void addQLItems(int listID, List items) throws Exception {
		for (Object item : items) {
			QuickListItemRecord qlir = (QuickListItemRecord) item;
			QuickListItemRecord newqli = qlItemManager.getNewRecord();
			// Copies the item into a new record attached to this list.
			newqli.duplicate(qlir);
			newqli.setQlistID(listID);
			save(newqli);
		}
	}

	private void discardAllQLItems(int listID) throws Exception {
		Collection<QuickListItemRecord> result = qlItemManager.findAllByListID(listID);
		for (QuickListItemRecord item : result) {
			delete(item);
		}
	}

	public int productDeleting(int productID) throws Exception {
		Collection<QuickListItemRecord> result;
		try {
			// Removes the product from every quick list; this adapter always returns 0 unless it
			// throws.
			result = qlItemManager.findAllByProductID(productID);
		}
		catch (SQLException e) {
			throw new Exception(
					"Got an SQL exception while trying to find QuickList items for product: " + productID + " This product is being deleted. " + e.getMessage(),
					e);
		}

		for (QuickListItemRecord qlir : result) {
			try {
				delete(qlir);
			}
			catch (Exception e) {
				throw new Exception(
						"Caught exception while trying to delete Quick List item: " + qlir.getID() + " Message: " + e.getMessage(),
						e);
			}
		}
		return 0;
	}

	public Object[] getLocGrpIDs() {
		EVESession session = getSession();
		// The location groups are read from the session variable "userLocationGroups".
		return (Object[]) session.getVariable("userLocationGroups");
	}

	public String so2po(int soID, boolean createAnyway, int soToPOOption) throws Exception {
		SO so = SO.loadSO(soID, null, getDBManager(), this);
		so.setEveModule(this);
		String purchaseOrdersCreated = poModule.so2po(so, createAnyway, soToPOOption);

		//record the created POs on the SO if it has no vendor PO yet
		if ((so.getVendorPO() == null || so.getVendorPO().length() == 0) && purchaseOrdersCreated != null) {
			so.setVendorPO(purchaseOrdersCreated);

			// The created numbers are saved on the order and committed.
			SORecord soRecord = soManager.connect(so);
			save(soRecord);
			commit();
		}
		return purchaseOrdersCreated;
	}

	static {
		// Each property name is added to the inherited sysPropertyNames map, mapped to itself.
		sysPropertyNames.put("Auto SO Number", "Auto SO Number");
		sysPropertyNames.put("Auto SalesPoint Number", "Auto SalesPoint Number");
		sysPropertyNames.put("Print Invoices", "Print Invoices");
		sysPropertyNames.put("so2po", "so2po");
		sysPropertyNames.put("UseCustomerDefSalesman", "UseCustomerDefSalesman");
		sysPropertyNames.put("Check BOM Items", "Check BOM Items");
		sysPropertyNames.put("Estimate Title", "Estimate Title");
		sysPropertyNames.put("SO Notice", "SO Notice");
		sysPropertyNames.put("Always Configure SOItems", "Always Configure SOItems");
		sysPropertyNames.put("Shipping Cost", "Shipping Cost");
		sysPropertyNames.put("Allow SO Item Description Edit", "Allow SO Item Description Edit");
		sysPropertyNames.put("Confirm SO Item Cost Zero", "Confirm SO Item Cost Zero");
		sysPropertyNames.put("ConfirmCreditCardPost", "ConfirmCreditCardPost");
		sysPropertyNames.put("ConfirmCreditCardValidate", "ConfirmCreditCardValidate");
		sysPropertyNames.put("PromptForShipping", "PromptForShipping");

		sysPropertyNames.put("AllowDropShip", "AllowDropShip");

		sysPropertyNames.put("PromptForTaxRate", "PromptForTaxRate");

		sysPropertyNames.put("DefaultShipping", "DefaultShipping");
		sysPropertyNames.put("Insufficient Inventory Check", "Insufficient Inventory Check");
		sysPropertyNames.put("SO Duplication Rule", "SO Duplication Rule");
	}

	/**
	 * Cloning a SO
	 * @return New SO Number, or "-1" if a database error occurred.
	 */
	public String cloneSO(int soID){
		String soNum = "-1";

		try{
			// The copy is saved but not committed here; the clone handler commits.
			SORecord oldRecord = soManager.findByID(soID);
			ArrayList<SOItemRecord> soItems = soItemManager.findAllBySOID(soID);

			SORecord newRecord = (SORecord) oldRecord.clone();
			soManager.connectRecord(newRecord);

			// The copy restarts at status 10 with new dates, empty PO fields, revision 0 and zero
			// cost.
			newRecord.setStatusID(10);
			newRecord.setDateCreated(new Date());
			newRecord.setDateIssued(null);
			newRecord.setDateCompleted(null);
			newRecord.setDateFirstShip(new Date());
			newRecord.setDateRevision(new Date());
			newRecord.setCustomerPO("");
			newRecord.setVendorPO("");
			newRecord.setRevisionNum(0);
			newRecord.setCost(Money.moneyZero);
			newRecord.setTypeID(SOTypeConst.STANDARD.getId());

			//Set sales person on the clone.
			int duplicationRule = Integer.parseInt(System.getProperty(PROPERTY_DUP_RULE, Integer.toString(2)));
			SysUserRecord sysUserRecord = null;
			switch (duplicationRule){
				case 0:
					newRecord.setUsername(oldRecord.getUsername());
					newRecord.setSalesman(oldRecord.getSalesman());
					newRecord.setSalesmanInitials(oldRecord.getSalesmanInitials());
					break;
				case 1:
					CustomerManager customerManager = CustomerManager.getInstance(getDBManager());
					CustomerRecord customerRecord = customerManager.findByID(oldRecord.getCustomerID());
					sysUserRecord = sysUserManager.findByID(customerRecord.getDefaultSalesmanID());
					newRecord.setUsername(sysUserRecord.getUserName());
					newRecord.setSalesman(sysUserRecord.getUserName());
					newRecord.setSalesmanInitials(sysUserRecord.getInitials());
					break;
				case 2:
					sysUserRecord = sysUserManager.findByID(getUserID());
					newRecord.setUsername(sysUserRecord.getUserName());
					newRecord.setSalesman(sysUserRecord.getUserName());
					newRecord.setSalesmanInitials(sysUserRecord.getInitials());
					break;
				default:
					String msg = "Unknown Duplication Rule: " + duplicationRule;
					logger.severe(msg);
					throw new IllegalStateException(msg);
			}


			// The number comes from the Auto SO Number property; null means auto-numbering is off
			// and the clone is refused.
			String soNumber = LogicSysPropertiesImpl.getIncProperty(this, "Auto SO Number");
			if(soNumber == null){
				throw new IllegalStateException("Sales Order Auto-number must be turned on for Duplicate to work.");
			}
			newRecord.setNum(soNumber);

			save(newRecord);

			//Copy the SO items
			for(SOItemRecord soItemRecord : soItems){
				//Make an exact clone
				SOItemRecord newItemRecord = (SOItemRecord) soItemRecord.clone();
				soItemManager.connectRecord(newItemRecord);

				//Reset necessary values.
				newItemRecord.setStatusID(SOItemStatusConst.ENTERED.getId());
				// Copied lines restart as entered, with nothing fulfilled or picked.
				newItemRecord.setSOID(newRecord.getID());
				newItemRecord.setQtyFulfilled(Quantity.quantityZero);
				newItemRecord.setQtyPicked(Quantity.quantityZero);
				newItemRecord.setDateLastFulfillment(null);
				newItemRecord.setDateScheduledFulfillment(new Date());
				newItemRecord.setRevLevel(null);

				// Lines with zero quantity are copied with quantity one.
				if(newItemRecord.getQtyToFulfill().equals(Quantity.quantityZero)){
					newItemRecord.setQtyToFulfill(Quantity.quantityOne);
				}

				/* A blank line item would cause an Exception
					In case we do not have a non-inventory standard part/product/product-ID
				 */
				if(soItemRecord.getProductID() > 0){
					// Inventory part lines restart with zero cost; other lines keep their cost.
					ProductRecord productRecord = productManager.findByID(soItemRecord.getProductID());
					PartRecord partRecord = partManager.findByID(productRecord.getPartID());

					//If the part is an Inventory part set value to zero but leave quantity
					if(partRecord.getTypeID() == PartTypeConst.INVENTORY.getId()){
						newItemRecord.setTotalCost(Money.moneyZero);
					} else{
						newItemRecord.setTotalCost(soItemRecord.getTotalCost());
					}
				} else{
					newItemRecord.setTotalCost(soItemRecord.getTotalCost());
				}
				save(newItemRecord);

				//Now copy the MO items
				ArrayList<SOItemToMOItemRecord> moList = soItemToMOItemManager.findAllBySOItemID(soItemRecord.getID());

				//This Map keeps track of old MOItemID to new one in order to handle parent/child relationship.
				HashMap<Integer, Integer> oldItemToNewItem = new HashMap<>();
				ArrayList<MOItemRecord> newMOItems = new ArrayList<>();
				for(SOItemToMOItemRecord miRecord : moList){
					MOItemRecord oldMOItem = moItemManager.findByID(miRecord.getMOItemID());
					// Each MO item is copied and linked to the new SO item.
					MOItemRecord newMOItem = saveCloneMOItem(oldMOItem, newItemRecord.getID());
					oldItemToNewItem.put(oldMOItem.getID(), newMOItem.getID());
					newMOItems.add(newMOItem);
				}//end for loop handling SOItem to MOList.

				//A second loop to handle the parent object of MOItem.
				for(MOItemRecord newMOItem : newMOItems){
					// If there is a Parent ID, set that, also
					if(newMOItem.getParentID() > 0){
						// Parents outside the copied set keep the old parent ID.
						Integer newParentID = oldItemToNewItem.get(newMOItem.getParentID());

						if(newParentID == null || newParentID <= 0){
							continue;
						}
						newMOItem.setParentID(newParentID);
						save(newMOItem);
					}
				}


				// handle SO Item to SO Kit links, for all kit links from the original SO Item
				// the kit link is replicated on the new SO Item
				ArrayList<ObjectToObjectRecord> kitLinks =
						objectToObjectManager.findByRecord1AndType(SOItemRecord.RECORD_TYPE, soItemRecord
								.getID(), 30);

				HashMap<Integer, SOItemRecord> parentMap = new HashMap<>();
				for(ObjectToObjectRecord kitLink : kitLinks){
					SOItemRecord parentRecord;
					if(parentMap.containsKey(kitLink.getRecordID2())){
						parentRecord = parentMap.get(kitLink.getRecordID2());
					} else{
						parentRecord = soItemManager.findByID(kitLink.getRecordID2());
						parentMap.put(parentRecord.getID(), parentRecord);
					}

					ObjectToObjectRecord newKitLink = objectToObjectManager.getNewRecord();
					newKitLink.setTableID1(SOItemRecord.RECORD_TYPE);
					newKitLink.setRecordID1(newItemRecord.getID());
					newKitLink.setTableID2(SOItemRecord.RECORD_TYPE);
					// The kit parent is found on the new order by line number, so the parent line
					// must already have been copied.
					SOItemRecord newParentRecord = soItemManager.findBySOIDandLineNum(newRecord.getID(), parentRecord
							.getSOLineItem());
					newKitLink.setRecordID2(newParentRecord.getID());
					newKitLink.setTypeID(30);
					save(newKitLink);
				}// end for handling kit links
			}

			// Custom fields are copied from the old order ID to the new one.
			customFieldModule.cloneCustomFields(SORecord.RECORD_TYPE, soID, newRecord.getID());
			soNum = newRecord.getNum();
		} catch(SQLException e){
			// SQLException is printed, and "-1" is returned.
			e.printStackTrace();
		} catch(IllegalStateException e){
			e.printStackTrace();
			throw e;
		}
		return soNum;
	}

	private MOItemRecord saveCloneMOItem(MOItemRecord moItem, int soItemID) throws SQLException{
		SOItemToMOItemRecord newSOMOItemRecord = soItemToMOItemManager.getNewRecord();
		MOItemRecord newItem = MOItemManager.getInstance(getDBManager()).getNewRecord();

		// Copies the MO item as entered, with nothing fulfilled.
		newItem.setDefaultValues();
		newItem.setBomID(moItem.getBomID());
		newItem.setBomItemID(moItem.getBomItemID());
		newItem.setDateScheduled(moItem.getDateScheduled());
		newItem.setDescription(moItem.getDescription());
		newItem.setInstructionNote(moItem.getInstructionNote());
		newItem.setOneTimeItem(moItem.getOneTimeItem());
		newItem.setPartID(moItem.getPartID());
		newItem.setParentID(moItem.getParentID());
		newItem.setPriceAdjustment(moItem.getPriceAdjustment());
		newItem.setQtyFulfilled(Quantity.quantityZero);
		newItem.setQtyToFulfill(moItem.getQtyToFulfill());
		newItem.setSortIDInstruct(moItem.getSortIDInstruct());
		newItem.setStage(moItem.getStage());
		newItem.setStageLevel(moItem.getStageLevel());
		newItem.setStatusID(MOItemStatusConst.ENTERED.getID());
		newItem.setTotalCost(moItem.getTotalCost());
		newItem.setTypeID(moItem.getTypeID());
		newItem.setUomID(moItem.getUomID());
		save(newItem);
		
		// Links the new MO item to the new SO item.
		newSOMOItemRecord.setSOItemID(soItemID);
		newSOMOItemRecord.setMOItemID(newItem.getID());
		save(newSOMOItemRecord);

		return newItem;
	}

	
	public SalesOrder saveSOObject(SalesOrder salesOrder) throws Exception{
		OrderManager orderManager = SapiFactory.createSapiCreator(this).createOrderManager();
		// The SDK's order manager does the saving.
		salesOrder = orderManager.saveSalesOrder(salesOrder, true);

		return salesOrder;
	}

}
