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
import com.peldatec.jdbm.RecordCore;
import com.peldatec.security.Encryptor;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.dortevia.brains.sales.PricingManager;
import com.dortevia.sdk.constants.SOModuleConsts;
import com.dortevia.util.annotation.ClientCalled;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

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

    /**
     * This list holds only the Sales Order keys; the SalesPoint keys are gathered in
     * ACCESS_KEY_LIST_POS instead. The order here differs from the declaration order, with
     * ACCESS_ISSUE placed after ACCESS_PRICE_OVERRIDE.
     */
    public static String[] ACCESS_KEY_LIST = { ACCESS_VIEW, ACCESS_EDIT, ACCESS_VOID, ACCESS_OTHERS_SO, ACCESS_PAYMENT, ACCESS_QUICKSHIP, ACCESS_PRICE_OVERRIDE, ACCESS_ISSUE, ACCESS_INVENTORY, ACCESS_OPTIONS,

    ACCESS_MEMOS, ACCESS_NOTES, ACCESS_CUSTOM_FIELDS, ACCESS_DETAILS, ACCESS_ADDRESS, ACCESS_SALES_ORDER_ACCOUNTING, };

    public static String[] ACCESS_KEY_LIST_POS = {
            ACCESS_POS_DISCOUNT, ACCESS_POS_EDIT_UNIT_PRICE, ACCESS_POS_PRICE_RULES,
            ACCESS_POS_MISC_ITEMS, ACCESS_POS_VIEW, ACCESS_POS_OPTIONS,
    };

    public static final String PROPERTY_AUTO_NUMBER = "Auto SO Number";

    public static final String PROPERTY_SALESPOINT_AUTO_NUMBER = "Auto SalesPoint Number";

    public static final String PROPERTY_PRINT_INVOICES = "Print Invoices";

    public static final String PROPERTY_SO_TO_PO = "so2po";

    public static final String PROPERTY_SO_TO_PO_ROUND = "so2poRoundUp";

    public static final String PROPERTY_SO_TO_PO_SO_UOM = "so2poUseSOUOM";

    public static final String PROPERTY_SO_TO_PO_COMBINE = "so2poCombine";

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

    /**
     * Each int option has a matching _STR label below. The values 0, 1 and 2 pair with the SO
     * location group, all location groups and don't-check labels, so changing one side means
     * changing the other.
     */
    public static final int PROPERTY_INSUF_INV_LG = 0;

    public static final int PROPERTY_INSUF_INV_ALL = 1;

    public static final int PROPERTY_INSUF_INV_DONT = 2;

    public static final String PROPERTY_INSUF_INV_LG_STR = "SO Location Group";

    public static final String PROPERTY_INSUF_INV_ALL_STR = "All Location Groups";

    public static final String PROPERTY_INSUF_INV_DONT_STR = "Don't Check";

    // SO Duplication Rules
    public static final String PROPERTY_DUP_RULE = "SO Duplication Rule";

    /**
     * The values 0, 1 and 2 pair with the three _STR descriptions below, in the same order, and
     * have to be kept in step with them.
     */
    public static final int PROPERTY_DUP_RULE_CUR_SP = 0;

    public static final int PROPERTY_DUP_RULE_CUSTOMERS_SP = 1;

    public static final int PROPERTY_DUP_RULE_CUR_USER_SP = 2;

    public static final String PROPERTY_DUP_RULE_CUR_SP_STR = "Use the salesperson currently on the Sales Order";

    public static final String PROPERTY_DUP_RULE_CUSTOMERS_SP_STR = "Use the customer's default salesperson";

    public static final String PROPERTY_DUP_RULE_CUR_USER_SP_STR = "Use the current user as the salesperson";

    /**
     * Declared without a value, so Java requires a static initializer in this class to assign it
     * exactly once. TRIGGER_AFTER_SO_ISSUED and SOURCE_REGISTER_LIST follow the same rule.
     */
    public static final int TRIGGER_SO_ISSUED;

    public static final int TRIGGER_AFTER_SO_ISSUED;

    public static final int E_CLOSESHORT_SOITEM_PICKING = 50;

    public static final int E_CLOSESHORT_SOITEM_PICKED = 51;

    public static final int E_ACCOUNTING_POST_ERROR = 52;

    public static final int E_CLOSESHORT_SOITEM_BUILDING = 53;

    public static final int SOURCE_REGISTER_LIST;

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

    /**
     * The EVEvent handlers in this class appear here under their exact method names. A new array
     * is built on every call, so a caller that changes the returned array does not affect later
     * calls.
     */
    protected String[] getHandlerNames() {
        String[] handlerNames = {
                "getSOList", "getSODetails", "getSODetailItems", "getSOItemDetails", "updateSO", "updateIssueSO", "closeShort", "voidSO", "deleteSO", "getInitData", "updateRegister", "deleteRegister", "getRegisterList", "updatePOSTransactions", "createQuickList", "getAvailableQuickLists",
                "updateQuickList", "renameQuickList", "loadQuickList", "deleteQuickList", "appendQuickList", "loadAllQuickLists", "deleteQuickListItems", "unissueSO", "so2po", "getDropShipDetails", "clone", "saveSOObject", "getSOItemShipTrack", "setSODetails", "isDuplicateNum",
                "getOrdersNeededOn", "getRegisterName" };

        return handlerNames;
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
        EVEvent response = EVEventUtil.createResponse(event, 102);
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
            String salesman = event.getStringForce("salesman");
            int locGrp = event.getInt(KeyConst.LOCATION_GROUP_ID);
            String status = event.getStringForce("status");
            String type = event.getStringForce("sotype");
            int start = event.getInt(KeyConst.START_INDEX);
            int count = event.getInt(KeyConst.RECORD_COUNT);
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
            // A value that is not an ArrayList throws ClassCastException here, and the catch below
            // turns it into an error response.
            ArrayList customFields = (ArrayList) event.getObject("customFields");

            // call getSOList
            HashMap data = getSOList(start, count, soNum, vendorPONum, customerPONum, customerName, billTo, shipTo, productNum, productDesc, orderBy, salesman, locGrp, status, type, dateIssuedFrom, dateIssuedTo, dateCreatedFrom, dateCreatedTo, dateLastModifiedFrom, dateLastModifiedTo,
                                    dateFirstShipFrom, dateFirstShipTo, dateCompletedFrom, dateCompletedTo, customFields, limitToUser);

            // add returns to outgoing EVEvent
            response.add(KeyConst.RESULT_COUNT, (Integer) data.get(KeyConst.RESULT_COUNT));
            response.addObject(KeyConst.SEARCH_RESULTS, (ArrayList) data.get(KeyConst.SEARCH_RESULTS));

            // return EVEvent with response
            return response;
        } catch (Exception e) {
            // This handler builds its error response itself instead of using exceptionEvent as the
            // other handlers do. The message is the exception class name, a newline, then the
            // message text, which reads "null" when the exception carries none.
            EVEvent error = EVEventUtil.createResponse(event, 201);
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
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try {
            int soID;
            // soID takes precedence, so when both soID and num are sent, num is ignored.
            if (event.contains("soID")) { // by ID
                soID = event.getInt("soID");
            } else if (event.contains("num")) { // by num
                String soNum = event.getString("num");
                SORecord soRecord = soManager.findByNum(soNum);
                soID = soRecord.getID();
            } else {
                // With neither key present nothing is looked up. This exception ends up in the
                // error response built by exceptionEvent in the catch below.
                throw new Exception("Sales Order Reference not found");
            }
            // Both lookup paths end in the same lookup by ID, so a lookup by number returns the
            // same data as a lookup by the ID it resolves to.
            HashMap data = getSODetails(soID);
            response.addObject("new so", (SO) data.get("new so"));
            response.addObject("so", (RecordCore) data.get("so"));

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
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try {

            int soID = event.getInt("soID");

            // The map holds the memo list and the custom fields. Memos go out as a table, and
            // custom fields go out as a plain object.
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
        EVEvent response = EVEventUtil.createResponse(event, 102);
        try {
            // incoming EVEvent
            int productID = event.getInt("ID");
            int customerID = event.getInt("customer");

            // process
            HashMap details = getSOItemDetails(productID, customerID);

            // The response keys repeat the details map keys exactly, including the capitalised
            // "Product" next to the lowercase "part". A key renamed on one side only comes back as
            // missing.
            response.addObject("pricing manager", (PricingManager) details.get("pricing manager"));
            response.addObject("Product", (RecordCore) details.get("Product"));
            response.addObject("part", (RecordCore) details.get("part"));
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
        EVEvent response = EVEventUtil.createResponse(request, 102);
        try {
            int soItemID = request.getInt("soItemID");
            // IDs below 1 are rejected before any query runs. The catch turns this exception into
            // an error response, so the caller gets a message instead of an empty track list.
            if (soItemID < 1) {
                throw new Exception("Unknown SO Item ID");
            }

            // Builds one row per shipped item line of this SO item, joined to its carton and the
            // carton's carrier. Only the carrier name and tracking number are read back.
            SelectHelper sql = new SelectHelper(this.getDBManager(), "ShipCarton");
            // This is an inner join, so a carton whose carrierID matches no Carrier row is dropped
            // from the result rather than returned with a blank carrier.
            sql.addInnerJoin("Carrier", "ShipCarton.carrierID");
            // If a carton holds several ShipItem rows for this SO item, each row yields its own
            // pair, so the same carrier and tracking number can appear more than once.
            sql.addInnerJoin("ShipItem", "shipCartonID", "ShipCarton.ID");
            sql.addAlias("ShipCarton.trackingNum", "TrackNum");
            sql.addAlias("Carrier.name", "CarrierName");
            // order type 20 is a sales order
            sql.andFilter("ShipCarton.orderTypeID", Integer.valueOf(20));
            // orderItemID is read together with orderTypeID here. Without this filter, an item
            // line of another order type that shares the same ID would add its carton's tracking
            // number.
            sql.andFilter("ShipItem.orderTypeID", Integer.valueOf(20));
            // Compares the tracking number with an empty string, so cartons that have no tracking
            // number are not listed.
            sql.andFilter("ShipCarton.trackingNum", "", " > ");
            sql.andFilter("ShipItem.orderItemID", Integer.valueOf(soItemID));

            ResultSet rs = sql.runSelect();
            ArrayList<String[]> trackNums = new ArrayList<String[]>();
            // Each pair is stored as {carrier name, tracking number}, in that order.
            while (rs.next()) {
                String trackNum = rs.getString("TrackNum");
                String carrierName = rs.getString("CarrierName");
                trackNums.add(new String[]{carrierName, trackNum});
            }
            rs.close();
            // The key is left out when nothing matched, so a reader of the response has to test
            // for the key rather than for an empty list.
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

}
