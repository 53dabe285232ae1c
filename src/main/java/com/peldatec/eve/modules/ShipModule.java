/*
 * Runs the shipping side of order fulfilment for purchase (type 10), sales (type 20) and transfer
 * (type 40) orders. Picked items are gathered into shipments and cartons, and shipments are then
 * edited, packed, voided or shipped; shipping moves inventory, updates order items and order
 * status, and fires triggers. Client requests arrive at the EVEvent handlers near the top, which
 * unpack the event, call the typed methods further down, then commit or roll back and return a
 * response event. Table managers and peer modules are set up in onInit, so no handler may run
 * before it. Shipment status moves from entered to packed to shipped, and most write paths check
 * that status before changing records.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.data.customer.CustomerStatus;
import com.peldatec.common.data.vendor.VendorStatus;
import com.peldatec.common.tables.carrier.CarrierManager;
import com.peldatec.common.tables.carrier.CarrierRecord;
import com.peldatec.common.tables.company.CompanyManager;
import com.peldatec.common.tables.company.CompanyRecord;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.location.LocationManager;
import com.peldatec.common.tables.location.LocationRecord;
import com.peldatec.common.tables.locationgroup.LocationGroupManager;
import com.peldatec.common.tables.locationgroup.LocationGroupRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.common.tables.pickitem.PickItemManager;
import com.peldatec.common.tables.pickitem.PickItemRecord;
import com.peldatec.common.tables.po.POManager;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.receipt.ReceiptManager;
import com.peldatec.common.tables.receipt.ReceiptRecord;
import com.peldatec.common.tables.receiptitem.ReceiptItemManager;
import com.peldatec.common.tables.receiptitem.ReceiptItemRecord;
import com.peldatec.common.tables.ship.ShipManager;
import com.peldatec.common.tables.ship.ShipRecord;
import com.peldatec.common.tables.shipcarton.ShipCartonManager;
import com.peldatec.common.tables.shipcarton.ShipCartonRecord;
import com.peldatec.common.tables.shipitem.ShipItemManager;
import com.peldatec.common.tables.shipitem.ShipItemRecord;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.tag.TagManager;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.xo.XOManager;
import com.peldatec.common.tables.xo.XORecord;
import com.peldatec.common.tables.xoitem.XOItemManager;
import com.peldatec.common.tables.xoitem.XOItemRecord;
import com.peldatec.eve.TransportUtil;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.event.MessageBroadcaster;
import com.peldatec.eve.modules.logicImpl.setup.LogicSysPropertiesImpl;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.jdbm.DBManager;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.FbiMsgUtil;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.factory.FactoryAccounts;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbdata.accounts.Country;
import com.dortevia.fbdata.accounts.State;
import com.dortevia.fbdata.warehouse.ShipSearch;
import com.dortevia.fbdata.warehouse.ShipSearchImpl;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.FBOException;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.shipping.Carton;
import com.dortevia.fbo.shipping.Shipping;
import com.dortevia.fbo.shipping.ShippingItem;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.repo.RepositoryAccounts;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.OrderManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sdk.constants.FOBPointConst;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.sdk.constants.to.TOItemStatusConst;
import com.dortevia.sdk.constants.to.TOStatusConst;
import com.dortevia.sdk.constants.wo.BOMItemTypeConst;
import com.dortevia.sdk.constants.wo.MOItemStatusConst;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The session, DB manager, broadcaster, save/delete and commit/rollback used throughout come from
 * EVEModule. Writes from several methods are grouped into one unit by those inherited commit and
 * rollback calls, so the order of calls decides what is stored together.
 */
public class ShipModule extends EVEModule {
    /**
     * Receives the fatal messages for unknown order types and the info message when canVoid finds
     * too little entered quantity.
     */
    private Log logger = LogFactory.getLog(getClass());

    // Configuration Properties
    public static final String PROPERTY_SSCC_EXT_DIGIT = "SSCCExtensionDigit";
    /**
     * Serial counter read by addSSCC through LogicSysPropertiesImpl.getIncPropertyNotNull; its
     * digits become the tail of the SSCC, just before the check digit.
     */
    public static final String PROPERTY_SSCC_START = "SSCCStartDigit";
    /**
     * Serial counter read the same way by addBillOfLading; its digits end the bill of lading
     * number, just before the check digit.
     */
    public static final String PROPERTY_BOL_START = "BOLStartDigit";
    public static final String PROPERTY_PRINT_LIST = "PrintPackingList";

    public static final String PRINT_ALWAYS = "Always";
    public static final String PRINT_NEVER = "Never";
    public static final String PRINT_PROMPT = "Prompt";

    public static final String PROPERTY_ITEM_WEIGHT = "itemWeight";
    public static final String PROPERTY_ITEM_WEIGHT_UOMID = "itemWeightUOMID";
    /**
     * Read as a Boolean system property in pickToShip; when true, a shipment created there starts
     * as packed instead of entered, so it can go straight to shipShipment.
     */
    public static final String PROPERTY_AUTO_PACK = "AutoPackShipments";
    /**
     * Integer system property naming the UOM in which carton freight weight and item display
     * weights are kept; every reader falls back to POUNDS_UOM_ID when it is unset.
     */
    public static final String PROPERTY_DEFAULT_WEIGHT_UOM = "Default Weight UomId";

    public static final String PROPERTY_FULFILL_SERVICE_ITEM = "Fulfill Serivce Item";
    /**
     * When this Boolean system property is true, shipShipment skips fulfilling sales order
     * shipping-type items after each shipment.
     */
    public static final String PROPERTY_DONT_FULFILL_SHIPPING_ITEM = "Dont Fulfill Shipping Item";

    public static final int PFSI_DO_NOTHING = 1;
    public static final int PFSI_CONFIRM_FIRST = 2;
    public static final int PFSI_AUTO_FULFILL = 3;

    /**
     * Prefix of every access key below, so each key reads as "Shipping-" followed by the action.
     */
    public static final String MODULE_NAME = "Shipping";

    public static final String ACCESS_PACK    = MODULE_NAME + "-Pack";
    public static final String ACCESS_VOID    = MODULE_NAME + "-Void";
    public static final String ACCESS_SHIP    = MODULE_NAME + "-Ship";
    public static final String ACCESS_VIEW    = MODULE_NAME + "-View";
    public static final String ACCESS_OPTIONS = MODULE_NAME + "-Options";

    /**
     * Returned unchanged by getAccessList, so entries added here become access keys the rest of
     * the system sees.
     */
    public static String[] ACCESS_KEY_LIST = new String[]{
            ACCESS_VIEW,
            ACCESS_PACK,
            ACCESS_VOID,
            ACCESS_SHIP,
            ACCESS_OPTIONS
    };

    /**
     * Keys shared by request events, response events and the aliases of the list queries; several
     * of them are read back from result sets by name, so changing a value breaks both the client
     * side and the SQL side.
     */
    public static final String KEY_CARRIER_ID = "carrierID";
    public static final String KEY_CUSTOMER_ID = "CustomerID";
    public static final String KEY_CUSTOMER_NAME = "CustomerName";
    public static final String KEY_CARTON_COUNT = "CartonCount";
    public static final String KEY_CARRIER_NAME = "CarrierName";
    public static final String KEY_FULFILL_SERVICE_ITEM = "Fulfill Service Items";
    public static final String KEY_OVERRIDE_HOLD_STATUS = "Override Hold Status";
    public static final String KEY_ORDER_ID = "OrderID";
    public static final String KEY_ORDER_TYPE_ID = "OrderTypeID";
    public static final String KEY_ORDER_TYPE = "OrderType";
    public static final String KEY_ORDER_NUMBER = "OrderNumber";
    public static final String KEY_OWNER_IS_FROM = "OwnerIsFrom";
    /**
     * The KEY_POST_* values are suffixes joined to an order type name when reading getShipList
     * rows, so "SO" + KEY_POST_NUM reads the SONum alias and "TO" + KEY_POST_SHIP_TO_NUM + "TO"
     * reads TOShipToNumberTO.
     */
    public static final String KEY_POST_NUM = "Num";
    public static final String KEY_POST_SHIP_TO = "ShipTo";
    public static final String KEY_POST_SHIP_TO_NUM = "ShipToNumber";
    public static final String KEY_POST_SHIP_DATE = "ShipDate";
    public static final String KEY_SCHD_SHIP_DATE = "ScheduledShipDate";
    public static final String KEY_SCHD_SHIP_DATE_END = "ScheduledShipDateEnd";
    public static final String KEY_SHIP_ID = "shipID";
    public static final String KEY_SHIP_RECORD = "ship record";
    /**
     * Same text as KEY_POST_SHIP_DATE and as the literal "ShipDate" alias given to
     * Ship.dateShipped in getShipList; the row loop reads the shipped date through this key, so
     * the three must stay equal.
     */
    public static final String KEY_SHIP_DATE = "ShipDate";
    public static final String KEY_SHIP_DATE_END = "ShipDateEnd";
    public static final String KEY_SHIP_STATUS = "ShipStatus";
    public static final String KEY_SHIP_ITEMS = "ship items";
    public static final String KEY_SHIP_TO_ORDER_NUM = "Ship to number";
    public static final String KEY_SHIP_TO_NAME = "ShipToName";
    public static final String KEY_SHIP_LOC_GROUP = "ShipLocationGroup";
    public static final String KEY_SHIPMENT = "shipment";
    public static final String KEY_TRACKING_NUM = "trackingNumber";
    public static final String KEY_WARNING = "ship warning";
    public static final String KEY_HAS_INVALID_UOM_WARNING = "invalid uom conversion warning";
    
    public static final String KEY_PART_ON_SHIPMENT = "part on shipment";

    /**
     * Fallback weight UOM ID wherever PROPERTY_DEFAULT_WEIGHT_UOM is read with Integer.getInteger.
     */
    public static final int POUNDS_UOM_ID = 3;

    /**
     * Trigger IDs are String.hashCode values; String.hashCode is fixed by the Java specification,
     * so every module that registers for or fires these triggers computes the same number.
     */
    public final static int TRIGGER_ITEMS_SHIPPED = "itemsShipped".hashCode();
    public final static int TRIGGER_ORDER_SHIPPED = "orderShipped".hashCode();

    public final static int SOURCE_ITEM_LIST = "vendorItemList".hashCode();

    /**
     * Handler names; getHandlerNames returns them, and each string equals the name of a public
     * method in this class that takes an EVEvent.
     */
    public static final String METHOD_GET_LIST = "getShipList";
    public static final String METHOD_GET_SHIP_DETAILS = "getShipDetails";
    public static final String METHOD_GET_SHIP_DETAILS_FOR_ORDER = "getShipDetailsForOrder";
    public static final String METHOD_SHIP_SAVE = "saveShipment";

    public static final String METHOD_SHIP_NOW_LIST = "getShipNowList";
    public static final String METHOD_SET_STATUS_SHIPPED = "setStatusShipped";

    public static final String METHOD_SAVE_SHIPMENTS = "saveShipments";
    public static final String METHOD_VOID_SHIPMENT = "voidShipment";

    public static final String METHOD_SHIP_BY_ORDER = "shipShipmentByOrder";
    public static final String METHOD_FULFILL_SHIPPING = "fulfillShippingItems";
    
    public static final String METHOD_IS_PART_ON_SHIPMENT = "isPartOnOpenShipment";

    /**
     * Table managers, all created on the module's DBManager in onInit; they stay null until then.
     */
    private CarrierManager carrierManager = null;
    private CompanyManager companyManager = null;
    private CustomerManager customerManager = null;
    private LocationManager locationManager = null;
    private LocationGroupManager locationGroupManager = null;
    private PartManager partManager = null;
    private POManager poManager = null;
    private POItemManager poItemManager = null;
    private ProductManager productManager = null;
    private ReceiptManager receiptManager = null;
    private ReceiptItemManager receiptItemManager = null;
    private ShipManager shipManager = null;
    private ShipCartonManager shipCartonManager = null;
    private ShipItemManager shipItemManager = null;
    private SOManager soManager = null;
    private SOItemManager soItemManager = null;
    private TagManager tagManager = null;
    private VendorManager vendorManager = null;
    private XOManager toManager = null;
    private XOItemManager toItemManager = null;

    /**
     * Peer modules fetched in onInit through getInstance and called for custom fields, inventory
     * moves, order history, order status updates and receipts.
     */
    private CustomFieldModule customFieldModule = null;
    private InventoryModule inventoryModule = null;
    private OrderHistoryModule orderHistoryModule = null;
    private POModule poModule = null;
    private ReceivingModule receivingModule = null;
    private SOModule soModule = null;
    private TOModule toModule = null;

    // bounds of the "all dates" range used by the ship list search
    private Date allStart;
    /**
     * Both bounds are built lazily on the first getShipList call and reused afterwards;
     * getShipList compares the request's shipped dates to them by toString to tell an unbounded
     * range from a real one.
     */
    private Date allEnd;

    static {
        // Registers each property name in the inherited sysPropertyNames map, with the same string
        // as both key and value.
        sysPropertyNames.put(PROPERTY_SSCC_EXT_DIGIT, PROPERTY_SSCC_EXT_DIGIT);
        sysPropertyNames.put(PROPERTY_SSCC_START, PROPERTY_SSCC_START);
        sysPropertyNames.put(PROPERTY_BOL_START, PROPERTY_BOL_START);
        sysPropertyNames.put(PROPERTY_PRINT_LIST, PROPERTY_PRINT_LIST);
        sysPropertyNames.put(PROPERTY_ITEM_WEIGHT, PROPERTY_ITEM_WEIGHT);
        sysPropertyNames.put(PROPERTY_DEFAULT_WEIGHT_UOM, PROPERTY_DEFAULT_WEIGHT_UOM);
        sysPropertyNames.put(PROPERTY_ITEM_WEIGHT_UOMID, PROPERTY_ITEM_WEIGHT_UOMID);
        sysPropertyNames.put(PROPERTY_AUTO_PACK, PROPERTY_AUTO_PACK);
        sysPropertyNames.put(PROPERTY_FULFILL_SERVICE_ITEM, PROPERTY_FULFILL_SERVICE_ITEM);
        sysPropertyNames.put(PROPERTY_DONT_FULFILL_SHIPPING_ITEM, PROPERTY_DONT_FULFILL_SHIPPING_ITEM);
    }

    /**
     * Reports the client-callable handlers; the two dependency checks are not listed because they
     * are reached through the hooks set up in registerHooks.
     */
    protected String[] getHandlerNames() {
        return new String[]{
                METHOD_GET_LIST,
                METHOD_GET_SHIP_DETAILS,
                METHOD_GET_SHIP_DETAILS_FOR_ORDER,
                METHOD_SHIP_SAVE,
                METHOD_SHIP_NOW_LIST,
                METHOD_SET_STATUS_SHIPPED,
                METHOD_VOID_SHIPMENT,
                METHOD_SHIP_BY_ORDER,
                METHOD_SAVE_SHIPMENTS,
                METHOD_IS_PART_ON_SHIPMENT,
                METHOD_FULFILL_SHIPPING
        };
    }

    /**
     * Unpacks the search fields from the event and returns one page of ShipSearch rows plus the
     * total match count. Any failure becomes a MESG_ERROR response carrying only the exception
     * message, instead of being rethrown.
     */
    @ClientCalled
    public EVEvent getShipList(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);

        try {
            int start = event.getInt(KeyConst.START_INDEX);
            int count = event.getInt(KeyConst.RECORD_COUNT);
            String orderNum = event.getString(KEY_ORDER_NUMBER);
            int orderTypeID = event.getInt(KEY_ORDER_TYPE_ID);
            String shipToOrderNum = event.getString(KEY_SHIP_TO_ORDER_NUM);
            Integer status = event.getInt(KEY_SHIP_STATUS);
            String carrier = event.getStringForce(KEY_CARRIER_ID);
            String locGrp = event.getStringForce(KEY_SHIP_LOC_GROUP);
            String customerName = event.getString(KEY_CUSTOMER_NAME);
            String trackingNum = event.getString(KEY_TRACKING_NUM);
            Date schedShipDate = event.getDate(KEY_SCHD_SHIP_DATE);
            Date schedShipDateEnd = event.getDate(KEY_SCHD_SHIP_DATE_END);
            Date shipDate = event.getDate(KEY_SHIP_DATE);
            Date shipDateEnd = event.getDate(KEY_SHIP_DATE_END);
            String productNum = event.getString(KeyConst.PRODUCT_NUM);
            String productDesc = event.getString(KeyConst.PRODUCT_DESCRIPTION);
            // Passed through unchanged to CustomFieldModule.addCustomFieldFilters, which adds the
            // custom field conditions to the query.
            ArrayList customFields = (ArrayList) event.getObject("customFields");

            // The numeric status is turned into a ShipStatusConst here; getShipList treats a null
            // constant as no status filter and expands ALL or ALL_OPEN into sets of status IDs.
            SearchResults<ShipSearch> temp = getShipList(start, count, orderNum, orderTypeID, shipToOrderNum,
                    ShipStatusConst.getConstant(status), locGrp, carrier, customerName, trackingNum, shipDate,
                    shipDateEnd, schedShipDate, schedShipDateEnd, productNum, productDesc, customFields);
            // RESULT_COUNT is the full number of matches for paging, not the size of the returned
            // page.
            response.add(KeyConst.RESULT_COUNT, temp.getFullCount());
            response.addObject(KeyConst.SEARCH_RESULTS, temp.getList());
        } catch (Exception e) {
            response = EVEventUtil.createResponse(event, MesgConst.MESG_ERROR);
            response.add(KeyConst.MESSAGE, e.getMessage());
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Loads one shipment by KEY_SHIP_ID and returns its record core, the vendor or customer ID,
     * any warnings, the full Shipping object and its custom fields.
     */
    @ClientCalled
    public EVEvent getShipDetails(EVEvent request) {
        EVEvent result = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        try {
            int shipID = request.getInt(KEY_SHIP_ID);
            ShipRecord shipRec = shipManager.findByID(shipID);
            // A non-positive ID is refused even if the manager returns a record, and a missing
            // record is reported as possibly changed by another user.
            if (shipRec == null || shipID <= 0)
                throw new SQLException("Shipment not found.  It may have been modified by another user.");
            HashMap shipMap = getShipDetails(shipRec);
            result.addObject(KEY_SHIP_RECORD, shipMap.get(KEY_SHIP_RECORD));
            // For purchase orders this is the vendor's ID and for sales orders the customer's;
            // transfer orders leave it unset, so the key is then omitted from the response.
            Integer custID = (Integer) shipMap.get(KEY_CUSTOMER_ID);
            if (custID != null && custID > 0)
                result.add(KEY_CUSTOMER_ID, custID.intValue());
            // Warnings are added only when they hold non-blank text, so a client can test for the
            // key's presence.
            String warning = (String) shipMap.get(KEY_WARNING);
            if (warning != null && warning.trim().length() > 0)
                result.add(KEY_WARNING, warning);
            String invalidUomConversionWarning = (String) shipMap.get(KEY_HAS_INVALID_UOM_WARNING);
            if (invalidUomConversionWarning != null && invalidUomConversionWarning.trim().length() > 0)
                result.add(KEY_HAS_INVALID_UOM_WARNING, invalidUomConversionWarning);
            // Builds the Shipping object separately from the map above, from the records as stored
            // at this moment.
            result.addObject(KEY_SHIPMENT, getShipDetails( shipRec.getID() ));
            result.addObject("customFields", customFieldModule.getCustomFields(ShipRecord.RECORD_TYPE, shipID, true));
        } catch (Exception e) {
            e.printStackTrace();
            result = EVEventUtil.exceptionEvent(request, e);
        }
        return result;
    }

    /**
     * Gives the same response as getShipDetails, but the shipment is picked from those
     * findByOrderID returns for the given order and order type.
     */
    @ClientCalled
    public EVEvent getShipDetailsForOrder(EVEvent request) {
        EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        try {
            int orderID = request.getInt(KEY_ORDER_ID);
            int orderTypeID = request.getInt(KEY_ORDER_TYPE_ID);
            Collection<ShipRecord> shipments = shipManager.findByOrderID(orderID, orderTypeID);
            if (shipments.size() <= 0)
                throw new SQLException("Shipment not found.  There are no open shipments for this order.");

            // When the order has several shipments, only the first one in the collection's
            // iteration order is returned.
            ShipRecord shipRecord = shipments.iterator().next();

            HashMap shipMap = getShipDetails(shipRecord);
            response.addObject(KEY_SHIP_RECORD, shipMap.get(KEY_SHIP_RECORD));
            Integer custID = (Integer) shipMap.get(KEY_CUSTOMER_ID);
            if (custID != null && custID > 0)
                response.add(KEY_CUSTOMER_ID, custID.intValue());
            String warning = (String) shipMap.get(KEY_WARNING);
            if (warning != null && warning.trim().length() > 0)
                response.add(KEY_WARNING, warning);
            String invalidUomConversionWarning = (String) shipMap.get(KEY_HAS_INVALID_UOM_WARNING);
            if (invalidUomConversionWarning != null && invalidUomConversionWarning.trim().length() > 0)
                response.add(KEY_HAS_INVALID_UOM_WARNING, invalidUomConversionWarning);
            response.addObject(KEY_SHIPMENT, getShipDetails( shipRecord.getID() ));
            response.addObject("customFields", customFieldModule.getCustomFields(ShipRecord.RECORD_TYPE, shipRecord.getID(), true));
        } catch (Exception e) {
            e.printStackTrace();
            response = EVEventUtil.exceptionEvent(request, e);
        }
        return response;
    }

    /**
     * Saves the client's edited Shipping with commitFlag false, commits here, then answers through
     * getShipDetails so the client receives the stored state, including the new dateLastModified
     * its next save must send back.
     */
    @ClientCalled
    public EVEvent saveShipment( EVEvent request ){
        try{
            Shipping shipment = (Shipping) request.getObject( ShipModule.KEY_SHIPMENT );
            int shipID = saveShipment( shipment, false );
            commit();
            // The saved ship ID is put into the request itself so getShipDetails can read it back
            // under KEY_SHIP_ID.
            request.add( ShipModule.KEY_SHIP_ID, shipID );
            return getShipDetails( request );
        }catch ( FBException e ){
            rollback();
            return TransportUtil.createFBExceptionEvent( request, e );
        } catch (SQLException e) {
            rollback();
            return EVEventUtil.exceptionEvent(request, e);
        } catch (InvalidTypeException e) {
            rollback();
            return EVEventUtil.exceptionEvent(request, e);
        }
    }

    /**
     * Returns the packed shipments for the carriers listed under KEY_SHIP_ITEMS. Errors are only
     * printed, so the client then still gets a normal response, possibly without the item list.
     */
    @ClientCalled
    public EVEvent getShipNowList(EVEvent request) {
        EVEvent result = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        ArrayList carriers = (ArrayList) request.getObject(KEY_SHIP_ITEMS);
        try {
            // A null group list makes each sub-query fall back to the location groups stored in
            // the session.
            ArrayList<Object[]> list = getShipNowList(carriers, null);
            result.addObject(KEY_SHIP_ITEMS, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Ships a list of shipments given either as ShipRecord objects or as integer IDs. The first
     * element decides which, so the list must not mix the two; an empty list makes get(0) throw,
     * which is reported as an error after rollback.
     */
    @ClientCalled
    public EVEvent setStatusShipped(EVEvent request) {
        EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        try {
            ArrayList shipList = (ArrayList) request.getObject(KEY_SHIP_STATUS);
            Date date = request.getDate(KEY_SHIP_DATE);
            boolean fulfillService = request.getBoolean(KEY_FULFILL_SERVICE_ITEM);
            boolean overrideHoldStatus = request.getBoolean(KEY_OVERRIDE_HOLD_STATUS);

            if (shipList.get(0) instanceof ShipRecord) {
                // pack is true, so entered shipments are packed and shipped in one step; commit is
                // true, so shipShipment commits its batch before the commit that follows here.
                HashMap<Integer, String> ret = shipShipment(shipList, date, true, fulfillService, true,
                        overrideHoldStatus);
                commit();
                response.addObject(KEY_SHIP_ITEMS, ret);
            } else if (shipList.get(0) instanceof Integer) {
                ArrayList<ShipRecord> shipRecords = new ArrayList<ShipRecord>();
                for (Object shipEntry : shipList) {
                    int shipID = (Integer) shipEntry;
                    ShipRecord shipRec = shipManager.findByID(shipID);
                    shipRecords.add(shipRec);
                }
                HashMap<Integer, String> ret = shipShipment(shipRecords, date, true, fulfillService, true,
                        overrideHoldStatus);
                commit();
                response.addObject(KEY_SHIP_ITEMS, ret);
            } else {
                // Any other element type aborts with an error response.
                throw new Exception("Unknown Array Type for Shipments.");
            }
        } catch (Exception e) {
            rollback();
            e.printStackTrace();
            response = EVEventUtil.exceptionEvent(request, e);
        }
        return response;
    }

    /**
     * Returns a shipment to entered status and reports its details. voidShipment(ShipRecord)
     * commits on its own, so the rollback below cannot undo the status change once that commit has
     * happened.
     */
    @ClientCalled
    public EVEvent voidShipment(EVEvent request) {
        EVEvent result = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        int shipID = request.getInt(KEY_SHIP_ID);
        try {
            ShipRecord shipRecord = shipManager.findByID(shipID);
            HashMap shipMap = voidShipment(shipRecord);
            result.addObject(KEY_SHIP_RECORD, shipMap.get(KEY_SHIP_RECORD));
            Integer custID = (Integer) shipMap.get(KEY_CUSTOMER_ID);
            if (custID != null && custID > 0)
                result.add(KEY_CUSTOMER_ID, custID.intValue());
            // Unlike the other detail handlers, the warning is added even when it is null or
            // blank.
            result.add(KEY_WARNING, shipMap.get(KEY_WARNING));
            result.addObject(KEY_SHIPMENT, getShipDetails( shipID ));
            result.addObject("customFields", customFieldModule.getCustomFields(ShipRecord.RECORD_TYPE, shipID, true));
        } catch (Exception e) {
            rollback();
            result = EVEventUtil.exceptionEvent(request, e);
        }
        return result;
    }

    /**
     * For sales orders (type 20) only, marks every shipping-type item still below fulfilled as
     * fully fulfilled, fires the item-fulfilled event, refreshes the order status and commits.
     * Other order types return the plain response with no changes.
     */
    @ClientCalled
    public EVEvent fulfillShippingItems(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        int orderID = event.getInt(ShipModule.KEY_ORDER_ID);
        int orderTypeID = event.getInt(ShipModule.KEY_ORDER_TYPE_ID);
        if (orderTypeID == 20) {
            try {
                List<SOItemRecord> soItems = soItemManager.findAllBySOID(orderID);
                for (SOItemRecord soItem : soItems) {
                    if (soItem.getTypeID() == SOItemTypeConst.SHIPPING.getId() && soItem.getStatusID()
                            < SOItemStatusConst.FULFILLED.getId()) {
                        soItem.setStatusID(SOItemStatusConst.FULFILLED.getId());
                        soItem.setDateLastFulfillment(new Date());
                        // qtyFulfilled is set to the whole quantity to fulfill rather than
                        // increased by a shipped amount.
                        soItem.setQtyFulfilled(soItem.getQtyToFulfill());
                        save(soItem);
                        soModule.fireSOItemFulfilled(soItem.getID(), soItem.getQtyToFulfill(), soItem.getTotalCost(),
                                soItem.getID());
                    }
                }
                updateOrderStatus(orderID, 20);
                commit();
            } catch (Exception e) {
                e.printStackTrace();
                // A failure is thrown to the caller as an ExceptionMainFree wrapping the cause,
                // instead of being returned as an error response.
                throw new ExceptionMainFree(CodeObjectConst.SHIP_ITEM, CodeErrorConst.DB_SAVE, e);
            }
        }

        return response;
    }

    /**
     * Ships every entered and every packed shipment of one order, packing the entered ones first,
     * then refreshes the order status and commits.
     */
    @ClientCalled
    public EVEvent shipShipmentByOrder(EVEvent event) {

        EVEvent response = EVEventUtil.createResponse(event, MesgConst.MESG_RESPONSE);
        try {
            int orderID = event.getInt(KEY_ORDER_ID);
            int orderTypeID = event.getInt(KEY_ORDER_TYPE_ID);
            Date quickShipDate = event.getDate(KEY_SHIP_DATE);
            boolean fulfillService = event.getBoolean(KEY_FULFILL_SERVICE_ITEM);

            // A missing date means ship now, stamped with the current date and time.
            if (quickShipDate == null) {
                quickShipDate = Calendar.getInstance().getTime();
            }

            // The map is keyed by ship ID, with a result text per shipment such as "Success", "Not
            // Packed" or a hold reason.
            HashMap<Integer, String> shipIDs = shipShipment(orderID, orderTypeID, quickShipDate, true, fulfillService);
            updateOrderStatus(orderID, orderTypeID);
            response.addObject(KEY_SHIP_ITEMS, shipIDs);
            commit();
        } catch (Exception e) {
            // The error response carries only the exception message, unlike the handlers that use
            // EVEventUtil.exceptionEvent.
            rollback();
            response = EVEventUtil.createResponse(event, MesgConst.MESG_ERROR);
            response.add(KeyConst.MESSAGE, e.getMessage());
            e.printStackTrace();

        }
        return response;
    }

    /**
     * Routes to the module that owns the order type: 10 to the purchase order module, 20 to the
     * sales order module, 40 to the transfer order module; any other type is ignored without
     * error.
     */
    protected void updateOrderStatus(int orderID, int orderTypeID) throws SQLException {
        switch (orderTypeID) {
            case 10:
                poModule.updateStatus(orderID);
                break;
            case 20:
                soModule.updateStatus(orderID);
                break;
            case 40:
                toModule.updateStatus(orderID);
                break;
            default:
                break;
        }
    }

    /**
     * Marks each listed shipment as packed through saveShipments(ArrayList) and commits them
     * together; one missing ID rolls back the whole batch.
     */
    @ClientCalled
    public EVEvent saveShipments(EVEvent request) {
        EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        @SuppressWarnings("unchecked")
		ArrayList<Integer> shipIDs = (ArrayList<Integer>) request.getObject(KEY_SHIP_ID);
        try {
            saveShipments(shipIDs);
            commit();
        } catch (Exception e) {
            rollback();
            response = EVEventUtil.exceptionEvent(request, e);
        }
        return response;
    }

	/**
	 * Hook target for CarrierModule.TRIGGER_DELETE_PRE, registered by name in registerHooks; the
	 * carrier arrives under the key "ID" and the result counts shipments and cartons still using
	 * it.
	 */
	@ClientCalled
	public int checkCarrierDependencies(EVEvent event)
	{
		int carrierID = event.getInt("ID");
		return checkCarrierDependencies(carrierID);
	}

    /**
     * check for uom dependencies
     *
     **/
    public int checkUOMDeleteDepenencies(EVEvent event)
    {
        // Hook target for UOMModule.TRIGGER_UOM_DELETE. Any failure counts as 1, so the result
        // stays nonzero and reports a dependency rather than none.
        int uomID = event.getInt("uomID");
        int count = 0;
        try {
        	count = checkUOMDeleteDepenencies(uomID);
        } catch (Exception e) {
            e.printStackTrace();
            count = 1;
        }
        return count;
        
    }
    
    /**
     * Answers whether the part sits on a shipment with status below 30 through one of its tags;
     * errors become an exception event.
     */
    @ClientCalled
	public EVEvent isPartOnOpenShipment(EVEvent request) {
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
		try{
			int partID = request.getInt(KeyConst.PART_ID);
			response.add(KEY_PART_ON_SHIPMENT, isPartOnOpenShipment(partID));
		} catch (Exception e) {
			e.printStackTrace();
			response = EVEventUtil.exceptionEvent(request, e);
		}
		return response;
	}    

    /**
     * Creates all table managers on the module's DBManager, fetches peer modules and registers the
     * delete hooks; every manager field is null until this has run.
     */
    @Override
    public void onInit() {
        super.onInit();
        DBManager dbManager = getDBManager();

        carrierManager = new CarrierManager(dbManager);
        companyManager = new CompanyManager(dbManager);
        customerManager = new CustomerManager(dbManager);
        locationManager = new LocationManager(dbManager);
        locationGroupManager = new LocationGroupManager(dbManager);
        partManager = new PartManager(dbManager);
        poManager = new POManager(dbManager);
        poItemManager = new POItemManager(dbManager);
        productManager = new ProductManager(dbManager);
        receiptManager = new ReceiptManager(dbManager);
        receiptItemManager = new ReceiptItemManager(dbManager);
        shipManager = new ShipManager(dbManager);
        shipCartonManager = new ShipCartonManager(dbManager);
        shipItemManager = new ShipItemManager(dbManager);
        soManager = new SOManager(dbManager);
        soItemManager = new SOItemManager(dbManager);
        tagManager = new TagManager(dbManager);
        toManager = new XOManager(dbManager);
        toItemManager = new XOItemManager(dbManager);
        vendorManager = new VendorManager(dbManager);

        customFieldModule = getInstance(CustomFieldModule.class);
        inventoryModule = getInstance(InventoryModule.class);
        orderHistoryModule = getInstance(OrderHistoryModule.class);
        poModule = getInstance(POModule.class);
        receivingModule = getInstance(ReceivingModule.class);
        soModule = getInstance(SOModule.class);
        toModule = getInstance(TOModule.class);
        
        registerHooks(getBroadcaster());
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
     * Loads each pick item by ID, keeping the list's order, and delegates to the collection
     * overload.
     */
    public boolean pickToShip(PickRecord pickRec, ArrayList<Integer> itemIDs) throws SQLException, SapiException {
        PickItemManager pickItemMan = PickItemManager.getInstance(getDBManager());
        Collection<PickItemRecord> pickItems = new ArrayList<PickItemRecord>();
        for (Integer id : itemIDs) {
            PickItemRecord itemRec = pickItemMan.findByID(id);
            pickItems.add(itemRec);
        }

        return pickToShip(pickRec, pickItems);
    }

    /**
     * Case-insensitive substring test on the carrier name; Locale.US keeps toUpperCase from
     * applying language-specific letter rules, and a null name returns false.
     */
    public static boolean isCarrier_UPS(String carrierName) {
        if (carrierName != null && carrierName.toUpperCase(Locale.US).contains("UPS"))
            return true;
        return false;
    }

    /**
     * Same test as isCarrier_UPS with a different token.
     */
    public static boolean isCarrier_FEDEX(String carrierName) {
        if (carrierName != null && carrierName.toUpperCase(Locale.US).contains("FEDEX"))
            return true;
        return false;
    }

    /**
     * Accepts either one tracking number as a String or an ArrayList of them; anything else, or an
     * empty list, gives the empty string. For two numbers the URL carries tracknums_displayed=2
     * followed by InquiryNumber1 and InquiryNumber2.
     */
    public static String getTrackingURL_UPS(Object trackingNums) {
        ArrayList trackingNumbers = new ArrayList();
        if (trackingNums instanceof ArrayList) {
            trackingNumbers.addAll((ArrayList) trackingNums);
        } else if (trackingNums instanceof String) {
            trackingNumbers.add(trackingNums);
        }
        if (trackingNumbers.size() < 1)
            return "";

        StringBuilder urlStr = new StringBuilder();

        urlStr.append("http://wwwapps.ups.com/WebTracking/processInputRequest?HTMLVersion=5.0&tracknums_displayed=");
        urlStr.append(trackingNumbers.size());
        urlStr.append("&TypeOfInquiryNumber=T&loc=en_US");
        // The numbered parameter names start at 1, hence i + 1.
        for (int i = 0; i < trackingNumbers.size(); i++) {
            urlStr.append("&InquiryNumber");
            urlStr.append(i + 1);
            urlStr.append("=");
            urlStr.append(trackingNumbers.get(i));
        }
        urlStr.append("&AgreeToTermsAndConditions=yes&track.x=19&track.y=6");

        return urlStr.toString();
    }

    /**
     * Same input rules as getTrackingURL_UPS; here all numbers go into one tracknumbers parameter,
     * each followed by %0D%0A, a URL-encoded carriage return and line feed, so a list of A and B
     * ends in A%0D%0AB%0D%0A.
     */
    public static String getTrackingURL_FEDEX(Object trackingNums) {
        ArrayList<Object> trackingNumbers = new ArrayList<Object>();
        if (trackingNums instanceof ArrayList) {
            trackingNumbers.addAll((ArrayList) trackingNums);
        } else if (trackingNums instanceof String) {
            trackingNumbers.add(trackingNums);
        }
        if (trackingNumbers.size() < 1)
            return "";

        StringBuilder urlStr = new StringBuilder();
        urlStr.append(
                "http://www.fedex.com/Tracking?ascend_header=1&clienttype=dotcom&cntry_code=us&language=english&tracknumbers=");
        for (Object trackingNumber : trackingNumbers) {
            urlStr.append(trackingNumber);
            urlStr.append("%0D%0A");
        }

        return urlStr.toString();
    }

    /**
     * Moves picked items onto shipments in two passes. The first pass finds or creates one
     * shipment and carton per order among the pick items, reusing an entered shipment at the
     * pick's location group. The second adds each pick item to a matching ship item, converting
     * its quantity to the order item's UOM, adding its weight to the carton and merging its
     * tracking. Returns true; every problem is raised as an exception.
     */
    public boolean pickToShip(PickRecord pickRec, Collection<PickItemRecord> pickItems) throws SQLException, SapiException {
        // Boolean.valueOf is false for any text other than "true" in any case, so only that value
        // turns auto pack on.
        boolean autoPack = Boolean.valueOf(System.getProperty(PROPERTY_AUTO_PACK, "false")).booleanValue();
        ObjectManager objMan = SapiFactory.createSapiCreator(this).createObjectManager();

        // Keyed by "orderTypeID:orderID", for example "20:57"; the second loop builds the same key
        // from each pick item to find its shipment and carton.
        HashMap<String, Object[]> shipments = new HashMap<String, Object[]>();
        // Each element holds the order type ID at index 0 and the order ID at index 1.
        ArrayList<Object[]> orders = PickModule.getOrdersFromItems(pickItems);
        for (Object[] o : orders) {
            int orderTypeID = (Integer) o[0];
            int orderID = (Integer) o[1];
            SORecord soRec = null;
            PORecord poRec = null;
            XORecord toRec = null;
            Collection<ShipRecord> shipRecords = null;
            switch (orderTypeID) {
                case 10:
                    poRec = poManager.findByID(orderID);
                    // An order that is closed short, fulfilled or void cannot take new shipments.
                    if (poRec.getStatusID() == POStatusConst.CLOSED_SHORT.getId()
                            || poRec.getStatusID() == POStatusConst.FULFILLED.getId()
                            || poRec.getStatusID() == POStatusConst.VOID.getId())
                        throw new IllegalStateException(
                                "The Purchase Order  is already " + POStatusConst.getConstant(poRec.getStatusID()));
                    shipRecords = shipManager.findByOrderIDAndTypeAndStatusAndLocGrpID(orderID, orderTypeID,
                            ShipStatusConst.ENTERED, pickRec.getLocationGroupID(), true);
                    break;
                case 20:
                    soRec = soManager.findByID(orderID);
                    // Sales order statuses 60, 70 and 80 block shipping here; the message names
                    // the status through SOStatusConst.
                    if (soRec.getStatusID() == 70
                            || soRec.getStatusID() == 60
                            || soRec.getStatusID() == 80)
                        throw new IllegalStateException(
                                "The Sales Order is already " + SOStatusConst.getConstant(soRec.getStatusID()));
                    // The last argument is the same value the item loop below stores as
                    // ownerIsFrom: true for purchase orders, false for sales orders, and for
                    // transfer orders whether the transfer item has type 20.
                    shipRecords = shipManager.findByOrderIDAndTypeAndStatusAndLocGrpID(orderID, orderTypeID,
                            ShipStatusConst.ENTERED, pickRec.getLocationGroupID(), false);
                    break;
                case 40:
                    toRec = toManager.findByID(orderID);
                    if (toRec.getStatusID() == TOModule.STATUS_CLOSED_SHORT
                            || toRec.getStatusID() == TOModule.STATUS_FULFILLED
                            || toRec.getStatusID() == TOModule.STATUS_VOID)
                        throw new IllegalStateException(
                                "The Transfer Order is already " + TOStatusConst.getConstant(toRec.getStatusID()));
                    ArrayList<XOItemRecord> toItems = toItemManager.findAllByTOID(toRec.getID());
                    // Only the first transfer item decides this flag for the whole order.
                    XOItemRecord toItem = toItems.get(0);
                    shipRecords = shipManager.findByOrderIDAndTypeAndStatusAndLocGrpID(orderID, orderTypeID,
                            ShipStatusConst.ENTERED, pickRec.getLocationGroupID(), (toItem.getTypeID() == 20));
                    break;
                default:
                    logger.fatal("Unknown Order Type");
                    // An unknown order type aborts the whole pick-to-ship after logging.
                    throw new SQLException("Unable to find Order by Type and ID");
            }

            ShipRecord shipRecord;
            ShipCartonRecord shipCartonRecord;
            // An existing entered shipment is reused together with the carton of its first ship
            // item, so all new items for that order go into that one carton.
            if (shipRecords != null && shipRecords.size() > 0) {
                shipRecord = shipRecords.iterator().next();
                Collection<ShipItemRecord> shipItemRecords = shipItemManager.findAllByShipID(shipRecord.getID());
                assert shipItemRecords.size() > 0;
                // THIS DOESN'T DISTINGUISH BETWEEN MULTIPLE PACKS, ASSUMES SHIP TO ALWAYS CONTAINS ONE BOX
                ShipItemRecord shipItemRecord = shipItemRecords.iterator().next();
                shipCartonRecord = shipCartonManager.findByID(shipItemRecord.getShipCartonID());
            } else {
                // Creates two new records
                shipRecord = shipManager.getNewRecord();
                shipCartonRecord = shipCartonManager.getNewRecord();

                Date dateCreated = new Date();
                shipCartonRecord.setDateCreated(dateCreated);
                if (autoPack) {
                    shipRecord.setStatusID(ShipStatusConst.PACKED.getId());
                } else {
                    shipRecord.setStatusID(ShipStatusConst.ENTERED.getId());
                }
                shipRecord.setDateCreated(dateCreated);
                shipRecord.setDateLastModified(dateCreated);
                shipRecord.setOrderID(orderID);
                shipRecord.setOrderTypeID(orderTypeID);
                shipRecord.setLocationGroupID(pickRec.getLocationGroupID());
                // The fallback carrier ID of 1 only survives for an unknown order type; each known
                // type copies its order's carrier onto both the shipment and the carton.
                int defaultCarrierID = 1;
                switch (orderTypeID) {
                    case 10:
                        if (poRec.getStatusID() == POStatusConst.CLOSED_SHORT.getId()
                                || poRec.getStatusID() == POStatusConst.FULFILLED.getId()
                                || poRec.getStatusID() == POStatusConst.VOID.getId())
                            throw new IllegalStateException(
                                    "The Purchase Order  is already " + POStatusConst.getConstant(poRec.getStatusID()));
                        // A new record has no positive ID yet, so the order's note is copied onto
                        // the shipment at creation only.
                        if (shipRecord.getID() <= 0)
                            shipRecord.setNote(poRec.getNote());
                        defaultCarrierID = poRec.getCarrierID();
                        shipRecord.setCarrierID(poRec.getCarrierID());
                        shipRecord.setFOBPointID(poRec.getFOBPointID());
                        shipRecord.setShipToID(poRec.getVendorID());
                        break;
                    case 20:
                        if (soRec.getStatusID() == 70
                                || soRec.getStatusID() == 60
                                || soRec.getStatusID() == 80)
                            throw new IllegalStateException(
                                    "The Sales Order is already " + SOStatusConst.getConstant(soRec.getStatusID()));
                        if (shipRecord.getID() <= 0)
                            shipRecord.setNote(soRec.getNote());
                        defaultCarrierID = soRec.getCarrierID();
                        shipRecord.setCarrierID(soRec.getCarrierID());
                        shipRecord.setFOBPointID(soRec.getFOBPointID());
                        shipRecord.setShipToID(soRec.getCustomerID());
                        break;
                    case 40:
                        if (toRec.getStatusID() == TOModule.STATUS_CLOSED_SHORT
                                || toRec.getStatusID() == TOModule.STATUS_FULFILLED
                                || toRec.getStatusID() == TOModule.STATUS_VOID)
                            throw new IllegalStateException(
                                    "The Transfer Order is already " + TOStatusConst.getConstant(toRec.getStatusID()));
                        if (shipRecord.getID() <= 0)
                            shipRecord.setNote(toRec.getNote());
                        defaultCarrierID = toRec.getCarrierID();
                        shipRecord.setCarrierID(toRec.getCarrierID());
                        // Transfer shipments always get FOB point 1; the ship-to ID is the from
                        // group when the order's owner is the from side, otherwise the ship-to
                        // group.
                        shipRecord.setFOBPointID(1);
                        shipRecord.setShipToID(toRec.isOwnerIsFrom() ? toRec.getFromLGID() : toRec.getShipToLGID());
                        break;
                    default:
                        logger.fatal("Unknown Order Type");
                }
                // A new shipment starts with one carton, numbered 1 below.
                shipRecord.setCartonCount(1);
                // The bill of lading here and the SSCC below are assigned before the first save,
                // so both numbers are stored with the new records.
                addBillOfLading(shipRecord);
                save(shipRecord);
                // Records a "Shipment Created" entry in the order's history, pointing at the new
                // ship record.
                orderHistoryModule.createOrderHistory(orderTypeID, orderID, "Shipment Created", ShipRecord.RECORD_TYPE,
                        shipRecord.getID());

                shipCartonRecord.setOrderTypeID(orderTypeID);
                shipCartonRecord.setOrderID(orderID);
                // The carton needs the shipment's ID, which exists only after save(shipRecord)
                // above.
                shipCartonRecord.setShipID(shipRecord.getID());
                shipCartonRecord.setCarrierID(defaultCarrierID);
                shipCartonRecord.setCartonNum(1);
                addSSCC(shipCartonRecord);
                save(shipCartonRecord);
            }
            shipments.put(orderTypeID + ":" + orderID,
                    new Object[]{shipRecord, shipCartonRecord});
        }

        for (PickItemRecord pickItemRecord : pickItems) {
            // Finds the shipment and carton the first pass prepared for this pick item's order.
            Object[] o = shipments.get(pickItemRecord.getOrderTypeID() + ":" + pickItemRecord.getOrderID());
            ShipRecord shipRecord = (ShipRecord) o[0];
            ShipCartonRecord shipCartonRecord = (ShipCartonRecord) o[1];
            Tracking pickItemTracking = objMan.getTracking(PickItemRecord.RECORD_TYPE, pickItemRecord.getID());
            Tag tag = objMan.getTag(pickItemRecord.getTagID());
            PartRecord partRecord = partManager.findByID(pickItemRecord.getPartID());
            int itemID = 0;
            int toUOMID = 1;
            POItemRecord poItemRecord;
            SOItemRecord soItemRecord;
            XOItemRecord toItemRecord;
            switch (pickItemRecord.getOrderTypeID()) {
                case 10:
                    poItemRecord = poItemManager.findByID(pickItemRecord.getOrderItemID());
                    //Ensure poitem status!=void
                    if ((poItemRecord.getQtyToFulfill() == poItemRecord.getQtyFulfilled())
                            || poItemRecord.getStatusID() == POItemStatusConst.VOID.getId()
                            || poItemRecord.getStatusID() == POItemStatusConst.CLOSED_SHORT.getId()
                            || poItemRecord.getStatusID() == POItemStatusConst.ENTERED.getId())
                        throw new IllegalStateException("The Purchase Order Item data is not valid");
                    itemID = poItemRecord.getPartID();
                    toUOMID = poItemRecord.getUOMID();
                    // ownerIsFrom is set per order type and the shipment is saved again for each
                    // item; for purchase orders it is true.
                    shipRecord.setOwnerIsFrom(true);
                    save(shipRecord);
                    break;
                case 20:
                    soItemRecord = soItemManager.findByID(pickItemRecord.getOrderItemID());
                    //Ensure soitem status!=void
                    if ((soItemRecord.getQtyToFulfill() == soItemRecord.getQtyFulfilled())
                            || soItemRecord.getStatusID() == SOItemStatusConst.VOID.getId()
                            || soItemRecord.getStatusID() == SOItemStatusConst.CLOSED_SHORT.getId()
                            || soItemRecord.getStatusID() == SOItemStatusConst.ENTERED.getId())
                        throw new IllegalStateException("The Sales Order Item data is not valid");
                    itemID = soItemRecord.getProductID();
                    toUOMID = soItemRecord.getUOMID();
                    shipRecord.setOwnerIsFrom(false);
                    save(shipRecord);
                    break;
                case 40:
                    toItemRecord = toItemManager.findByID(pickItemRecord.getOrderItemID());
                    //Ensure toitem status!=void
                    if ((toItemRecord.getQtyToFulfill() == toItemRecord.getQtyFulfilled())
                            || toItemRecord.getStatusID() == TOItemStatusConst.VOID.getId()
                            || toItemRecord.getStatusID() == TOItemStatusConst.CLOSED_SHORT.getId()
                            || toItemRecord.getStatusID() == TOItemStatusConst.ENTERED.getId())
                        throw new IllegalStateException("The Transfer Order Item data is not valid");
                    itemID = toItemRecord.getPartID();
                    toUOMID = toItemRecord.getUOMID();
                    shipRecord.setOwnerIsFrom((toItemRecord.getTypeID() == 20));
                    save(shipRecord);
                    break;
                default:
                    logger.fatal("Unknown Order Type");
            }

            ShipItemRecord shipItemRecord;
            // With a tag, the existing ship item must match the tag as well as the shipment, order
            // item and item; without one, only those three.
            if (tag.getTagID() != 0) {
                shipItemRecord = shipItemManager.findExistingShipItem(shipRecord.getID(), pickItemRecord.getOrderItemID(),
                        tag.getTagID(), itemID);
            } else {
                shipItemRecord = shipItemManager.findExistingShipItem(shipRecord.getID(), pickItemRecord.getOrderItemID(),
                        itemID);
            }

            // A matching ship item is reused only when the tag is compatible with the pick item's
            // tracking; otherwise a new ship item holds this pick item.
            if (shipItemRecord == null) {
                shipItemRecord = shipItemManager.getNewRecord();
            } else if (tag.isCompatible(pickItemTracking)) {
                // existing ship item with compatible tracking is reused
            } else {
                shipItemRecord = shipItemManager.getNewRecord();
            }
            // When no carton came from the first pass, the ship item's own carton is used if it
            // has one, otherwise a new carton is started.
            if (shipCartonRecord == null) {
                if (shipItemRecord.getShipCartonID() > 0) {
                    shipCartonRecord = shipCartonManager.findByID(shipItemRecord.getShipCartonID());
                } else {
                    shipCartonRecord = shipCartonManager.getNewRecord();
                }
            }

            // The pick quantity is converted to the order item's UOM and added to what the ship
            // item already had; for example 24 picked in a UOM where 12 make one order UOM adds 2.
            Quantity qty = pickItemRecord.getQty();
            if (toUOMID != pickItemRecord.getUOMID())
                qty = UOMModule.convertQty(qty, pickItemRecord.getUOMID(), toUOMID);
            shipItemRecord.setQtyShipped(qty.add(shipItemRecord.getQtyShipped()));
            shipItemRecord.setUOMID(toUOMID);
            // When the part's UOM differs from the ship item's, a quantity less than 0.00005 below
            // its rounded-up value is snapped up to it, so a conversion result like 2.99996 is
            // stored as the whole number roundUp gives.
            if (partRecord.getUomID() != shipItemRecord.getUOMID()) {
                if (shipItemRecord.getQtyShipped().roundUp().subtract(shipItemRecord.getQtyShipped()).doubleValue()
                        < 0.00005) {
                    shipItemRecord.setQtyShipped(shipItemRecord.getQtyShipped().roundUp());
                }
            }
            shipItemRecord.setShipID(shipRecord.getID());
            shipItemRecord.setOrderID(pickItemRecord.getOrderID());
            shipItemRecord.setOrderItemID(pickItemRecord.getOrderItemID());
            shipItemRecord.setOrderTypeID(pickItemRecord.getOrderTypeID());
            shipItemRecord.setItemID(itemID);
            // Only inventory-type parts keep the tag on the ship item; other part types store tag
            // 0.
            if (partRecord.getTypeID() == PartTypeConst.INVENTORY.getId()) {
                shipItemRecord.setTagID(tag.getTagID());
            } else {
                shipItemRecord.setTagID(0);
            }
            // Weight is the unit weight of the part (purchase and transfer) or product (sales)
            // times the picked quantity in that record's own UOM. Example: unit weight 0.5 and 4
            // picked gives 2, which is then converted to the default weight UOM.
            int weightUOMID = 1;
            Quantity weight = Quantity.quantityZero;
            Quantity baseQtyShipped = pickItemRecord.getQty();
            switch (pickItemRecord.getOrderTypeID()) {
                case 10:
                case 40:
                    weightUOMID = partRecord.getWeightUOMID();
                    weight = partRecord.getWeight();
                    if (pickItemRecord.getUOMID() != partRecord.getUomID())
                        baseQtyShipped = UOMModule.convertQty(baseQtyShipped, pickItemRecord.getUOMID(), partRecord.getUomID());
                    break;
                case 20:
                    ProductRecord productRecord = productManager.findByID(itemID);
                    weightUOMID = productRecord.getWeightUOMID();
                    weight = productRecord.getWeight();
                    if (pickItemRecord.getUOMID() != productRecord.getUOMID())
                        baseQtyShipped = UOMModule.convertQty(baseQtyShipped, pickItemRecord.getUOMID(),
                                productRecord.getUOMID());
                    break;
                default:
                    logger.fatal("Unknown Order Type");
            }
            weight = weight.multiply(baseQtyShipped);
            // convert item weight to default weight uom
            Integer defaultWeightUomId = Integer.getInteger(PROPERTY_DEFAULT_WEIGHT_UOM, POUNDS_UOM_ID);
            if (defaultWeightUomId != weightUOMID) {
                weight = UOMModule.convertQty(weight, weightUOMID, defaultWeightUomId);
                // When the two weight UOMs have no conversion, the item adds zero weight instead
                // of failing.
                if (weight == null) {
                    weight = Quantity.quantityZero;
                }
            }

            // The carton already has an ID from the first pass, so the ship item can point at it
            // before both are saved.
            shipItemRecord.setShipCartonID(shipCartonRecord.getID());
            save(shipItemRecord);

            // Tracking quantity is expressed in the part's UOM, converted from the ship item's UOM
            // when they differ.
            Quantity qtyTracking = shipItemRecord.getQtyShipped();
            if (shipItemRecord.getUOMID() != partRecord.getUomID())
                qtyTracking = UOMModule.convertQty(qtyTracking, shipItemRecord.getUOMID(), partRecord.getUomID());

            Tracking shipItemTracking = objMan.getTracking(ShipItemRecord.RECORD_TYPE, shipItemRecord.getID());

            // Serials already on the ship item are appended to the pick item's serials, so the
            // ship item ends with both sets; its old tracking rows are deleted and the merged
            // tracking is written once.
            ArrayList<SerialBox> serialList = pickItemTracking.getSerialList();
            serialList.addAll(shipItemTracking.getSerialList());
            pickItemTracking.setSerialList(new Quantity(serialList.size()), serialList);

            TrackingUtil.deleteAssocTrackingInfo(ShipItemRecord.RECORD_TYPE, shipItemRecord.getID(), this);
            TrackingUtil.saveAssocTracking(pickItemTracking, qtyTracking,
                    ShipItemRecord.RECORD_TYPE, shipItemRecord.getID(), this);

            // Carton weight grows by this item's converted weight; addSSCC returns at once when
            // the carton already has an SSCC.
            shipCartonRecord.setFreightWeight(shipCartonRecord.getFreightWeight().add(weight));
            addSSCC(shipCartonRecord);
            save(shipCartonRecord);
        }
        return true;
    }

    /**
     * Gives a carton an 18-digit SSCC: extension digit, company prefix with a leading 0, zero
     * filler, serial reference, then a mod-10 check digit. A null carton or one that already has
     * an SSCC is left alone, so calling this repeatedly is harmless.
     */
    public void addSSCC(ShipCartonRecord carton) throws SQLException {
        if (carton == null)
            return;
        if (carton.getSscc().length() > 0)
            return;
        String extDigit = System.getProperty(PROPERTY_SSCC_EXT_DIGIT, "1");
        if (extDigit.length() != 1)
            throw new IllegalStateException("The Stored SSCC Extension Digit is more then 1 digit in length.");

        CompanyRecord companyRec = companyManager.getDefaultCompany();
        if (companyRec == null)
            throw new IllegalStateException("The Default Company record is not in the database.");
        StringBuilder companyPrefix = new StringBuilder(companyRec.getEANUCCPrefix());
        // A prefix that does not start with 0 gets one inserted, so "123456" becomes "0123456".
        if (!companyPrefix.toString().startsWith("0"))
            companyPrefix.insert(0, "0");

        String serialRef = LogicSysPropertiesImpl.getIncPropertyNotNull(this, PROPERTY_SSCC_START);
        // The filler pads prefix plus serial to 16 digits; a 7-digit prefix and a 2-digit serial
        // need 7 zeros. If prefix and serial together exceed 16 digits the loop adds nothing and
        // the length check below throws.
        int fillerZeros = 16 - companyPrefix.length() - serialRef.length();
        StringBuilder mainString = new StringBuilder(extDigit);
        mainString.append(companyPrefix);
        for (int i = 0; i < fillerZeros; i++) {
            mainString.append("0");
        }
        mainString.append(serialRef);

        if (mainString.length() != 17)
            throw new IllegalStateException("Unable to obtain 17 digits for the SSCC.");

        int[] digits = new int[17];
        char[] chars = mainString.toString().toCharArray();
        for (int i = 0; i < 17; i++) {
            char c = chars[i];
            // Integer.parseInt throws on any non-digit character coming from the prefix, serial or
            // extension digit.
            digits[i] = Integer.parseInt(c + "");
        }

        // Digits at even positions, counted from 0 and including the rightmost data digit, weigh
        // 3; odd positions weigh 1. Example: "1" + "0123456" + seven zeros + "42" gives 12 * 3 =
        // 36 plus 16, total 52, check digit 60 - 52 = 8, so the SSCC ends in 428.
        int weightedSum = ((digits[0] + digits[2] + digits[4] + digits[6] + digits[8] + digits[10] + digits[12] + digits[14] + digits[16])) * 3;
        int plainSum = (digits[1] + digits[3] + digits[5] + digits[7] + digits[9] + digits[11] + digits[13] + digits[15]);
        int total = weightedSum + plainSum;
        int checkDigit = 0;
        // The guard keeps the check digit at 0 for totals already divisible by 10; without it a
        // total of 50 would give 60 - 50 = 10, two digits.
        if (total % 10 != 0) {
            int nextMultipleOfTen = (total / 10 * 10) + 10;
            checkDigit = nextMultipleOfTen - total;
        }
        carton.setSscc(mainString.toString() + checkDigit);
    }

    /**
     * Gives a shipment a 17-digit bill of lading number: company prefix with a leading 0, zero
     * filler to 16 digits, serial reference, then a mod-10 check digit. A null shipment or one
     * that already has a number is left alone.
     */
    public void addBillOfLading(ShipRecord shipment) throws SQLException {
        if (shipment == null)
            return;
        if (shipment.getBillofLading().length() > 0)
            return;

        CompanyRecord companyRec = companyManager.getDefaultCompany();
        if (companyRec == null)
            throw new IllegalStateException("The Default Company record is not in the database.");
        String companyPrefix = companyRec.getEANUCCPrefix();
        // Unlike addSSCC, a null prefix is treated as empty here and so becomes "0".
        if (companyPrefix == null)
            companyPrefix = "";
        if (!companyPrefix.startsWith("0"))
            companyPrefix = "0" + companyPrefix;

        String serialRef = LogicSysPropertiesImpl.getIncPropertyNotNull(this, PROPERTY_BOL_START);
        int fillerZeros = 16 - companyPrefix.length() - serialRef.length();
        StringBuilder mainString = new StringBuilder(companyPrefix);
        for (int i = 0; i < fillerZeros; i++) {
            mainString.append("0");
        }
        mainString.append(serialRef);

        if (mainString.length() != 16)
            throw new IllegalStateException("Unable to obtain 16 digits for the Bill of Lading Number.");

        int[] digits = new int[16];
        char[] chars = mainString.toString().toCharArray();
        for (int i = 0; i < 16; i++) {
            char c = chars[i];
            digits[i] = Integer.parseInt(c + "");
        }

        // With 16 data digits the odd positions weigh 3, which again puts weight 3 on the
        // rightmost data digit. Example: "0123456" + seven zeros + "42" gives 11 * 3 = 33 plus 16,
        // total 49, check digit 1, so the number is 01234560000000421.
        int weightedSum = ((digits[1] + digits[3] + digits[5] + digits[7] + digits[9] + digits[11] + digits[13] + digits[15])) * 3;
        int plainSum = (digits[0] + digits[2] + digits[4] + digits[6] + digits[8] + digits[10] + digits[12] + digits[14]);
        int total = weightedSum + plainSum;
        int checkDigit = 0;
        if (total % 10 != 0) {
            int nextMultipleOfTen = (total / 10 * 10) + 10;
            checkDigit = nextMultipleOfTen - total;
        }
        shipment.setBillofLading(mainString.toString() + checkDigit);
    }

// /////////////////////////////////////////////////////////////////////////
// Start, Implementation
// /////////////////////////////////////////////////////////////////////////

    private Object[] getLocGrpIDs() {
        // Returns the location group IDs stored in the session under "userLocationGroups", or null
        // when unset; the list queries use them to limit results.
        EVESession session = getSession();
        return (Object[]) session.getVariable("userLocationGroups");
    }


    /**
     * Builds one SELECT over Ship joined to order type, carrier and status, with left joins to all
     * three order tables because Ship.orderID may point into any of them. Each filter is added
     * only when its argument is set. Returns the requested page and the total match count.
     */
    public SearchResults<ShipSearch> getShipList(int startRecord, int recordCount, String orderNum, int orderTypeID, String shipToOrderNum,
                                                 ShipStatusConst shipStatus, String locGrp, String carrier, String customerName,
                                                 String trackingNum, Date shipDate, Date shipDateEnd, Date schedShipDate, Date schedShipDateEnd,
                                                 String productNum, String productDesc, ArrayList customFields) throws Exception {

        SelectHelper helper = new SelectHelper(getDBManager(), "Ship", true);
        helper.addInnerJoin("OrderType", new String[]{"ID"}, new String[]{"Ship.orderTypeID"});
        helper.addInnerJoin("Carrier", new String[]{"ID"}, new String[]{"Ship.carrierID"});
        helper.addInnerJoin("ShipStatus", new String[]{"ID"}, new String[]{"Ship.statusID"});
        // The left joins on the same orderID can match rows in order tables other than the
        // shipment's own type; the order-number and name filters pair each table with
        // Ship.orderTypeID, and the row loop reads only the columns of the row's own type.
        helper.addLeftJoin("PO", new String[]{"ID"}, new String[]{"Ship.orderID"});
        helper.addLeftJoin("SO", new String[]{"ID"}, new String[]{"Ship.orderID"});
        helper.addLeftJoin("XO", new String[]{"ID"}, new String[]{"Ship.orderID"});
        helper.addLeftJoinAlias("LocationGroup", "tolg", new String[]{"ID"}, new String[]{"XO.shipToLGID"});
        helper.addLeftJoinAlias("LocationGroup", "fromlg", new String[]{"ID"}, new String[]{"XO.fromLGID"});

        // Aliases follow the pattern order type name plus suffix, such as SONum, SOShipTo,
        // SOShipToNumber and SOShipDate, which the row loop reads by joining each row's
        // OrderType.name with the KEY_POST_* suffixes.
        helper.addAlias("OrderType.name", KEY_ORDER_TYPE);
        helper.addAlias("PO.num", "PONum");
        helper.addAlias("SO.num", "SONum");
        helper.addAlias("XO.num", "TONum");
        helper.addAlias("PO.remitToName", "POShipTo");
        helper.addAlias("SO.shipToName", "SOShipTo");
        helper.addAlias("XO.shipToName", "TOShipTo");
        helper.addAlias("PO.vendorSO", "POShipToNumber");
        helper.addAlias("SO.customerPO", "SOShipToNumber");
        helper.addAlias("tolg.name", "TOShipToNumberTO");
        helper.addAlias("fromlg.name", "TOShipToNumberFROM");
        helper.addAlias("Ship.ownerIsFrom", KEY_OWNER_IS_FROM);
        helper.addAlias("Ship.ID", KEY_SHIP_ID);
        helper.addAlias("Carrier.name", KEY_CARRIER_ID);
        helper.addAlias("PO.dateFirstShip", "POShipDate");
        helper.addAlias("SO.dateFirstShip", "SOShipDate");
        helper.addAlias("XO.dateScheduled", "TOShipDate");
        helper.addAlias("Ship.dateShipped", "ShipDate");
        helper.addAlias("ShipStatus.name", KEY_SHIP_STATUS);

        if (orderNum != null && orderNum.length() > 0) {
            // quotes are doubled so the value stays inside the SQL string literal
            String escapedOrderNum = orderNum.replace("'", "''");
            // CONTAINING matches a substring; each order table is matched only together with its
            // own order type.
            helper.andFilter("((" + "PO.num" + " CONTAINING '" + escapedOrderNum + "' AND "
                    + "Ship.orderTypeID" + "=" + 10 + ")" + " OR (" + "SO.num" + " CONTAINING '"
                    + escapedOrderNum + "' AND " + "Ship.orderTypeID" + "=" + 20 + ")" + " OR ("
                    + "XO.num" + " CONTAINING '" + escapedOrderNum + "' AND " + "Ship.orderTypeID"
                    + "=" + 40 + "))", false);
        }

        // Matches the vendor SO number on purchase orders or the customer PO number on sales
        // orders; transfer shipments never match this filter.
        if (shipToOrderNum != null && shipToOrderNum.length() > 0) {
            String escapedShipToOrderNum = shipToOrderNum.replace("'", "''");
            helper.andFilter("((" + "PO.vendorSO" + " CONTAINING '" + escapedShipToOrderNum + "')" + " OR ("
                    + "SO.customerPO" + " CONTAINING '" + escapedShipToOrderNum + "')" + ")", false);
        }

        if (orderTypeID > 0) {
            helper.andFilter("Ship.orderTypeID", orderTypeID);
        }

        // ALL and ALL_OPEN expand to IN lists of status IDs; any other status filters on its
        // single ID.
        if (shipStatus != null) {
            try {
                switch (shipStatus) {
                    case ALL:
                        helper.inClause("Ship.statusID", ShipStatusConst.getAllIDs());
                        break;
                    case ALL_OPEN:
                        helper.inClause("Ship.statusID", ShipStatusConst.getAllOpen());
                        break;
                    default:
                        helper.andFilter("Ship.statusID", shipStatus.getId());
                }
            } catch (NumberFormatException e) {
                if (shipStatus.equals(ShipStatusConst.ALL)) {
                    helper.inClause("Pick.statusID", ShipStatusConst.getAllIDs());
                } else if (shipStatus.equals(ShipStatusConst.ALL_OPEN)) {
                    helper.inClause("Pick.statusID", ShipStatusConst.getAllOpen());
                } else {
                    helper.andFilter("ShipStatus.name", shipStatus.getId());
                }
            }
        }

        // A numeric location group is an ID filter, where 0 or below means no filter; other text
        // is a name pattern, which needs its own inner join to LocationGroup under the alias
        // mainlg.
        if (locGrp != null && locGrp.length() > 0) {
            try {
                int locGroupNameID = Integer.parseInt(locGrp);
                if (locGroupNameID > 0)
                    helper.andFilter("Ship.locationGroupID", locGroupNameID);
            } catch (NumberFormatException e) {
                helper.addInnerJoinAlias("LocationGroup", "mainlg", new String[]{"ID"},
                        new String[]{"Ship.locationGroupID"});
                helper.likeClause("mainlg.name", locGrp);
            }
        }

        // A numeric carrier is an ID filter, where 0 or below means no filter; other text is
        // matched against the carrier name.
        if (carrier != null && carrier.length() > 0) {
            try {
                int carrierID = Integer.parseInt(carrier);
                if (carrierID > 0)
                    helper.andFilter("Ship.carrierID", carrierID);
            } catch (NumberFormatException e) {
                helper.likeClause("Carrier.name", carrier);
            }
        }

        // Year 1000 at 00:00:00 and year 3000 at 23:59:59 stand for the open ends of the date
        // range; the client sends these values when no shipped date is chosen.
        if (allStart == null) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, 1000);
            cal.set(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            allStart = cal.getTime();
        }

        if (allEnd == null) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, 3000);
            cal.set(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            allEnd = cal.getTime();
        }

        // Shipped Date
        if (shipDate != null && !shipDate.toString().equals(allStart.toString())) {
            if (shipDateEnd != null && !shipDateEnd.toString().equals(allEnd.toString()))
                helper.andFilterDateRange("Ship.dateShipped", shipDate, shipDateEnd);
        }

        if (schedShipDate != null && schedShipDateEnd != null) {
            // The doubled quote in the pattern makes SimpleDateFormat emit a literal apostrophe,
            // so each formatted date opens a SQL string literal that the following " 00:00:00'"
            // text closes; both bounds are compared at 00:00:00.
            String startDate = new SimpleDateFormat("''yyyy-MM-dd").format(schedShipDate);
            String endDate = new SimpleDateFormat("''yyyy-MM-dd").format(schedShipDateEnd);
            helper.andFilter(
                    "((" + "PO.dateFirstShip" + "  >=  " + startDate + " 00:00:00' AND " + "PO.dateFirstShip"
                            + " " + " <= " + " " + endDate + " 00:00:00'" + ")"

                            + " OR " + "("
                            + "SO.dateFirstShip" + " " + " >= " + " " + startDate + " 00:00:00' AND "
                            + "SO.dateFirstShip" + " " + " <= " + " " + endDate + " 00:00:00'"
                            + ")"

                            + " OR " + "(" + "XO.dateScheduled" + " " + " >= " + " " + startDate
                            + " 00:00:00'  AND " + "XO.dateScheduled" + " " + " <= " + " " + endDate
                            + " 00:00:00'" + ")" + ")", false);
        }

        // Customer names match sales order shipments and vendor names match purchase order
        // shipments; transfer shipments never match.
        if (customerName != null && customerName.trim().length() > 0) {
            helper.addLeftJoin("Customer", "ID", "SO.customerID");
            helper.addLeftJoin("Vendor", "ID", "PO.vendorID");

            String escapedCustomerName = customerName.replace("'", "''");
            helper.andFilter("(("
                    + "Customer.name" + " CONTAINING '" + escapedCustomerName
                    + "' AND " + "Ship.orderTypeID" + "=" + 20 + ")"
                    + " OR ("
                    + "Vendor.name" + " CONTAINING '" + escapedCustomerName
                    + "' AND " + "Ship.orderTypeID" + "=" + 10 + ")" + ")", false);
        }

        if (trackingNum != null && trackingNum.trim().length() > 0) {
            // The inner join keeps only shipments having a carton whose tracking number matches
            // the pattern.
            helper.addInnerJoin("ShipCarton", "shipID", "Ship.ID");
            helper.likeClause("ShipCarton.trackingNum", trackingNum, true, true);
        }

        Object[] locGrpIDs = getLocGrpIDs();

        // Limits results to the session's location groups; with none stored, all groups are
        // searched.
        if (locGrpIDs != null && locGrpIDs.length > 0)
            helper.orFilter("Ship.locationGroupID", locGrpIDs);

        if ((productNum != null && !productNum.isEmpty()) || (productDesc != null && !productDesc.isEmpty())) {
            helper.addInnerJoin("ShipItem", "shipID", "Ship.ID");
            // Product is joined only when the ship item belongs to a sales order (orderTypeID 20),
            // since only those item IDs point at products.
            helper.addLeftJoinLiteral("Product",
                    new String[]{"ShipItem.itemID", "ShipItem.orderTypeID"},
                    new String[]{"Product.ID", Integer.toString(20)});
            if (productNum != null && !productNum.isEmpty())
                helper.likeClause("Product.num", productNum);

            if (productDesc != null && !productDesc.isEmpty())
                helper.likeClause("Product.description", productDesc);
        }

        CustomFieldModule.addCustomFieldFilters(helper, customFields, "Ship");

        ArrayList<ShipSearch> list = new ArrayList<ShipSearch>();

        ResultSet rs = helper.runSelect(startRecord, recordCount);
        while (rs.next()) {
            ShipSearch shipment = new ShipSearchImpl();

            // The order type name picks which alias set to read; a "PO" row reads PONum, POShipTo,
            // POShipToNumber and POShipDate.
            String rsOrderType = rs.getString(KEY_ORDER_TYPE);
            shipment.setOrderType(rsOrderType);
            shipment.setOrderNum(rs.getString(rsOrderType + KEY_POST_NUM));
            shipment.setShipTo(rs.getString(rsOrderType + KEY_POST_SHIP_TO));
            String rsShipToNum;
            // Transfer rows read the from group's name when the shipment's ownerIsFrom is true,
            // otherwise the to group's name.
            if (rsOrderType.equals("TO")) {
                boolean ownerIsFrom = rs.getBoolean(KEY_OWNER_IS_FROM);
                if (ownerIsFrom) {
                    rsShipToNum = rs.getString(rsOrderType + KEY_POST_SHIP_TO_NUM + "FROM");
                } else {
                    rsShipToNum = rs.getString(rsOrderType + KEY_POST_SHIP_TO_NUM + "TO");
                }
            } else {
                rsShipToNum = rs.getString(rsOrderType + KEY_POST_SHIP_TO_NUM);
            }
            shipment.setShipToNum(rsShipToNum);
            shipment.setId(rs.getInt(KEY_SHIP_ID));
            shipment.setCarrier(rs.getString(KEY_CARRIER_ID));
            shipment.setDateScheduled(rs.getDate(rsOrderType + KEY_POST_SHIP_DATE));
            shipment.setDateShipped(rs.getDate(KEY_SHIP_DATE));
            shipment.setStatus(rs.getString(KEY_SHIP_STATUS));
            list.add(shipment);
        }
        rs.close();

        // The count query runs only when the page may not hold every match: a full page or any
        // page past the start. Example: recordCount 50, start 0 and 12 rows returns 12 without a
        // second query, while 50 rows calls getSelectCount.
        int resultCount = list.size();
        if (resultCount == recordCount || startRecord > 0) {
            resultCount = helper.getSelectCount();
        }
        return new SearchResults<ShipSearch>(resultCount, list);
    }

    /**
     * Builds the map the detail handlers read: the record core under KEY_SHIP_RECORD, the vendor
     * or customer ID under KEY_CUSTOMER_ID, that party's note under KEY_WARNING, and a message
     * listing weight UOMs that cannot convert to the default weight UOM under
     * KEY_HAS_INVALID_UOM_WARNING.
     */
    private HashMap getShipDetails(ShipRecord shipRec) throws Exception {
        HashMap<String, Object> shipMap = new HashMap<String, Object>();
        shipMap.put(KEY_SHIP_RECORD, shipRec.getCore());

        PORecord poRec;
        SORecord soRec;
        String message = null;

        switch (shipRec.getOrderTypeID()) {
            case 10:
                poRec = poManager.findByID(shipRec.getOrderID());
                // A non-empty vendor note becomes the warning shown with the shipment; sales
                // orders use the customer note the same way.
                message = vendorManager.findByID(poRec.getVendorID()).getNote();
                shipMap.put(KEY_CUSTOMER_ID, poRec.getVendorID());
                break;
            case 20:
                soRec = soManager.findByID(shipRec.getOrderID());
                message = customerManager.findByID(soRec.getCustomerID()).getNote();
                shipMap.put(KEY_CUSTOMER_ID, soRec.getCustomerID());
                break;
            // Transfer orders have no vendor or customer, so neither key is set.
            case 40:
                break;
            default:
                throw new FBOException(5200, "Unknown Order Type.");
        }

        if (message != null && message.length() > 0)
            shipMap.put(KEY_WARNING, message);
            
        // Builds the full Shipping object only to collect the weight UOMs of its items.
        List<UOM> uomWithoutConversionList = getUOMsWithoutWeightConversion(getShipDetails( shipRec.getID()).getShipItemList() );
        
        if( uomWithoutConversionList.size() > 0 ){
            ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
            UOM defaultWeightUOM = om.getUOM( Integer.getInteger(PROPERTY_DEFAULT_WEIGHT_UOM, POUNDS_UOM_ID) );
            StringBuilder warningMessage = new StringBuilder("The following unit(s) of measure do not convert to the default weight unit of measure (");
            warningMessage.append( defaultWeightUOM.getName() );
            warningMessage.append(") :\n" );
            
            for( UOM uom : uomWithoutConversionList ){
                // A name already present in the message text is not appended again, so a UOM used
                // by many items is listed once.
                if( !warningMessage.toString().contains( uom.getName() )){
                    warningMessage.append( uom.getName() );
                    warningMessage.append(  "\n" );
                }
            }
            shipMap.put( KEY_HAS_INVALID_UOM_WARNING, warningMessage.toString() );
        }
        
        return (shipMap);
    }

    /**
     * Assembles the client-side Shipping for one shipment: the header from the ship record, the
     * ship-to address from the owning order, then each carton with its items, weights, tag
     * locations and tracking, and finally the custom fields.
     */
    public Shipping getShipDetails(int shipID) throws Exception {

        ObjectManager objectManager = SapiFactory.createSapiCreator(this).createObjectManager();
        // Carton weights and item display weights are reported in this UOM, the default weight UOM
        // from the system property.
        UOM displayWeightUOM = objectManager.getUOM(Integer.getInteger(PROPERTY_DEFAULT_WEIGHT_UOM, POUNDS_UOM_ID));

        // Keyed by location ID, so each tag's location is fetched once and the final list comes
        // out ordered by ID.
        TreeMap<Integer, Location> locationMap = new TreeMap<Integer, Location>();

        ShipRecord shipRecord = shipManager.findByID(shipID);
        Shipping shipment = FBObjectFactory.createShipping();
        shipment.setID(shipRecord.getID());
        shipment.setStatus(shipRecord.getStatusID());
        LocationGroupRecord locGroupRec = locationGroupManager.findByID(shipRecord.getLocationGroupID());
        shipment.setLocGroupName(locGroupRec.getName());
        CarrierRecord carrierRecord = carrierManager.findByID(shipRecord.getCarrierID());
        shipment.setCarrier(carrierRecord.getName());
        shipment.setCarrierID(carrierRecord.getID());
        shipment.setCreateDate(shipRecord.getDateCreated());
        shipment.setDateShipped(shipRecord.getDateShipped());
        shipment.setDateLastModified(shipRecord.getDateLastModified());
        shipment.setFOB(FOBPointConst.getConstant(shipRecord.getFOBPointID()));
        shipment.setNote(shipRecord.getNote());
        shipment.setOrderType(OrderTypeConst.getConstant(shipRecord.getOrderTypeID()));
        Address shipTo = FactoryAccounts.createAddress();
        // The address ID is the shipment's ship-to ID, while the address fields come from the
        // order.
        shipTo.setId( shipRecord.getShipToID() );
        String orderNum;
        int stateID;
        int countryID;
        switch (shipRecord.getOrderTypeID()) {
            case 10:
                PORecord poRecord = poManager.findByID(shipRecord.getOrderID());
                orderNum = poRecord.getNum();
                shipTo.setAttn(poRecord.getShipToName());
                shipTo.setStreet(poRecord.getShipToAddress());
                shipTo.setCity(poRecord.getShipToCity());
                stateID = poRecord.getShipToStateID();
                countryID = poRecord.getShipToCountryID();
                shipTo.setZip(poRecord.getShipToZip());
                break;
            case 20:
                SORecord soRecord = soManager.findByID(shipRecord.getOrderID());
                orderNum = soRecord.getNum();
                shipTo.setAttn(soRecord.getShipToName());
                shipTo.setStreet(soRecord.getShipToAddress());
                shipTo.setCity(soRecord.getShipToCity());
                stateID = soRecord.getShipToStateID();
                countryID = soRecord.getShipToCountryID();
                shipTo.setZip(soRecord.getShipToZip());
                break;
            case 40:
                XORecord toRecord = toManager.findByID(shipRecord.getOrderID());
                orderNum = toRecord.getNum();
                shipTo.setAttn(toRecord.getShipToAttn());
                shipTo.setStreet(toRecord.getShipToAddress());
                shipTo.setCity(toRecord.getShipToCity());
                stateID = toRecord.getShipToStateID();
                countryID = toRecord.getShipToCountryID();
                shipTo.setZip(toRecord.getShipToZip());
                break;
            default:
                throw new FBOException(5200, "Unknown Order Type.");
        }

        RepositoryAccounts accountRepo = threadContext.getBean(RepositoryAccounts.class);
        // State and country are looked up only for positive IDs; zero leaves them unset on the
        // address.
        if(stateID > 0){
            State state = accountRepo.getState(stateID);
            shipTo.setState(state);
        }
        if(countryID > 0){
            Country country = accountRepo.getCountry(countryID);
            shipTo.setCountry(country);
        }

        shipment.setOrderID(shipRecord.getOrderID());
        shipment.setOrderNumber(orderNum);
        shipment.setShipTo(shipTo);

        ArrayList<Carton> cartonList = new ArrayList<Carton>();
        Collection<ShipCartonRecord> shipCartonRecords = shipCartonManager.findAllByShipID(shipID);
        for (ShipCartonRecord shipCartonRecord : shipCartonRecords) {
            Carton shipCarton = FBObjectFactory.createCarton();
            shipCarton.setID(shipCartonRecord.getID());
            shipCarton.setShipID(shipCartonRecord.getShipID());
            shipCarton.setCartonNumber(shipCartonRecord.getCartonNum());
            shipCarton.setFreightAmount(shipCartonRecord.getFreightAmount());
            shipCarton.setFreightWeight(shipCartonRecord.getFreightWeight());
            
            shipCarton.setFreightWeightUOM(displayWeightUOM); // we use the default weight UOM system property as our weight uom
            shipCarton.setTrackingNum(shipCartonRecord.getTrackingNum());
            shipCarton.setSSCC(shipCartonRecord.getSscc());
            shipCarton.setDateCreated(shipCartonRecord.getDateCreated());

            ArrayList<ShippingItem> shipItemList = new ArrayList<ShippingItem>();
            Collection<ShipItemRecord> shipItemRecords = shipItemManager.findAllByShipCartonID(shipCartonRecord.getID());
            for (ShipItemRecord shipItemRecord : shipItemRecords) {
                ShippingItem shipItem = FBObjectFactory.createShippingItem();
                shipItem.setID(shipItemRecord.getID());
                shipItem.setCartonID(shipItemRecord.getShipCartonID());
                // Each item is labelled with its carton's number.
                shipItem.setCartonName(shipCarton.getCartonNumber());
                shipItem.setCost(shipItemRecord.getTotalCost());
                shipItem.setOrderItemID(shipItemRecord.getOrderItemID());
                shipItem.setQuantityShipped(shipItemRecord.getQtyShipped());
                shipItem.setUOM(objectManager.getUOM(shipItemRecord.getUOMID()));

                // Items without a tag get no tag number and add no location.
                if (shipItemRecord.getTagID() > 0) {
                    TagRecord tagRecord = tagManager.findByID(shipItemRecord.getTagID());
                    int tagNum = tagRecord.getNum();
                    shipItem.setTagNum(Integer.toString(tagNum));

                    if (!locationMap.containsKey(tagRecord.getLocationID())) {
                        Location location = objectManager.getLocationContainingTag(tagNum);
                        locationMap.put(tagRecord.getLocationID(), location);
                    }
                }
                
                Tracking tracking = objectManager.getTracking(ShipItemRecord.RECORD_TYPE, shipItemRecord.getID());
                shipItem.setTracking(tracking);

                PartRecord partRecord;
                ProductRecord productRecord;
                Quantity weight;
                UOM weightUOM;
                switch (shipRecord.getOrderTypeID()) {
                    case 10:
                        partRecord = partManager.findByID(shipItemRecord.getItemID());
                        shipItem.setProductNumber(partRecord.getNum());
                        shipItem.setProductDesc(partRecord.getDescription());
                        shipItem.setUPC(partRecord.getUPC());
                        weight = partRecord.getWeight();
                        // When the ship item's UOM differs from the part's, the unit weight is
                        // passed through convertQty from the ship item's UOM to the part's before
                        // being shown.
                        if (shipItemRecord.getUOMID() != partRecord.getUomID()) {
                            weight = UOMModule.convertQty(weight, shipItemRecord.getUOMID(), partRecord.getUomID());
                        }
                        weightUOM = objectManager.getUOM(partRecord.getWeightUOMID());
                        POItemRecord poItemRec = poItemManager.findByID(shipItemRecord.getOrderItemID());
                        if (poItemRec != null && poItemRec.getID() > 0)
                            shipItem.setOrderLineItem(poItemRec.getPOLineItem());
                        break;
                    case 20:
                        productRecord = productManager.findByID(shipItemRecord.getItemID());
                        shipItem.setProductNumber(productRecord.getNum());
                        shipItem.setProductDesc(productRecord.getDescription());
                        shipItem.setSKU(productRecord.getSKU());
                        shipItem.setUPC(productRecord.getUPC());
                        weight = productRecord.getWeight();
                        if (shipItemRecord.getUOMID() != productRecord.getUOMID()) {
                            weight = UOMModule.convertQty(weight, shipItemRecord.getUOMID(), productRecord.getUOMID());
                        }
                        weightUOM = objectManager.getUOM(productRecord.getWeightUOMID());
                        SOItemRecord soItemRec = soItemManager.findByID(shipItemRecord.getOrderItemID());
                        if (soItemRec != null && soItemRec.getID() > 0)
                            shipItem.setOrderLineItem(soItemRec.getSOLineItem());
                        break;
                    case 40:
                        partRecord = partManager.findByID(shipItemRecord.getItemID());
                        shipItem.setProductNumber(partRecord.getNum());
                        shipItem.setProductDesc(partRecord.getDescription());
                        shipItem.setUPC(partRecord.getUPC());
                        weight = partRecord.getWeight();
                        if (shipItemRecord.getUOMID() != partRecord.getUomID()) {
                            weight = UOMModule.convertQty(weight, shipItemRecord.getUOMID(), partRecord.getUomID());
                        }
                        weightUOM = objectManager.getUOM(partRecord.getWeightUOMID());
                        XOItemRecord toItemRec = toItemManager.findByID(shipItemRecord.getOrderItemID());
                        if (toItemRec != null && toItemRec.getID() > 0)
                            shipItem.setOrderLineItem(toItemRec.getLineItem());
                        break;
                    default:
                        throw new FBOException(5200, "Unknown Order Type.");
                }
                shipItem.setWeight(weight);
                shipItem.setWeightUOM(weightUOM);
                // When the item's weight UOM differs from the display UOM, the weight is converted
                // through UOMQuantity; without a conversion the display weight becomes zero, which
                // is the case getShipDetails(ShipRecord) warns about.
                if(displayWeightUOM.getUOMID() != weightUOM.getUOMID()) {
                    UOMQuantity weightUomQty = FBObjectFactory.createUOMQuantity(weight, weightUOM);
                    weight = weightUomQty.getQuantity(displayWeightUOM);
                    if(weight == null)
                        weight = Quantity.quantityZero;
                    shipItem.setDisplayWeight(weight);
                    shipItem.setDisplayWeightUOM(displayWeightUOM);
                } else {
                    shipItem.setDisplayWeight(weight);
                    shipItem.setDisplayWeightUOM(weightUOM);
                }

                shipItemList.add(shipItem);
            }
            shipCarton.setShippingItems(shipItemList);

            cartonList.add(shipCarton);
        }

        shipment.setCartons(cartonList);

        // Locations are distinct by ID and ordered by the TreeMap's keys.
        shipment.setItemLocations(new ArrayList<Location>(locationMap.values()));
        ArrayList<CustomField> customFields = objectManager.getCustomFields(shipment, true);
        shipment.setCustomFieldList(customFields);
        return shipment;
    }

    /**
     * Packs each listed shipment whose status is below packed and gives it a bill of lading;
     * shipments already packed or further along are left unchanged. A missing ID throws before
     * later IDs are handled, leaving commit or rollback to the caller.
     */
    public void saveShipments(ArrayList<Integer> shipIDs) throws SQLException {
        Iterator i = shipIDs.iterator();
        while (i.hasNext()) {
            ShipRecord shipRec = shipManager.findByID((Integer) i.next());
            if (shipRec == null)
                throw new SQLException("Shipment not found.  Try reloading the shipment.");
            // Status IDs are compared numerically, so any status below packed is promoted.
            if (shipRec.getStatusID() < ShipStatusConst.PACKED.getId()) {
                shipRec.setStatusID(ShipStatusConst.PACKED.getId());
                addBillOfLading(shipRec);
                save(shipRec);
            }
        }
    }

    /**
     * Copies the shipment's carrier back onto its order so both agree; a missing order or an
     * unknown type is skipped.
     */
    private void saveOrderCarrier(int orderTypeID, int orderID, int carrierID) throws SQLException {

        SORecord soRec;
        PORecord poRec;
        XORecord toRec;

        switch (orderTypeID) {
            case 10:
                poRec = poManager.findByID(orderID);
                if (poRec != null && poRec.getID() > 0) {
                    poRec.setCarrierID(carrierID);
                    save(poRec);
                }
                break;
            case 20:
                soRec = soManager.findByID(orderID);
                if (soRec != null && soRec.getID() > 0) {
                    soRec.setCarrierID(carrierID);
                    save(soRec);
                }
                break;
            case 40:
                toRec = toManager.findByID(orderID);
                if (toRec != null && toRec.getID() > 0) {
                    toRec.setCarrierID(carrierID);
                    save(toRec);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies a client-edited Shipping to the stored records: header, carrier (also copied to the
     * order), cartons and items, adding new ones, updating existing ones and deleting those the
     * client removed. Only entered or packed shipments may be saved. Any failure rolls back and is
     * rethrown as FBException; commitFlag decides whether success is committed here or left to the
     * caller.
     */
    public int saveShipment(Shipping shipment, boolean commitFlag) throws FBException {
        int shipID = 0;
        try {
            ShipRecord shipRecord = shipManager.findByID(shipment.getID());
            if (shipRecord.getStatusID() != ShipStatusConst.ENTERED.getId()
                    && shipRecord.getStatusID() != ShipStatusConst.PACKED.getId()) {
                throw new FBException(
                        "This Shipment has already been " + ShipStatusConst.getConstant(shipRecord.getStatusID()));
            }

            // Optimistic check: the client must send back the dateLastModified it loaded, and
            // every save sets a new one just below, so a copy loaded before someone else's save is
            // rejected.
            if (shipRecord.getDateLastModified().getTime() != shipment.getDateLastModified().getTime()) {
                throw new Exception("Shipment out of date. Please refresh the Shipment.");
            }

            // The status is taken from the client as given.
            shipRecord.setStatusID(shipment.getStatus());
            shipRecord.setNote(shipment.getNote());
            shipRecord.setDateLastModified(new Date());
            shipRecord.setCartonCount(shipment.getCartonCount());

            // The carrier is matched by name, so the client's carrier text must equal a Carrier
            // record's name.
            CarrierRecord carrierRecord = carrierManager.findByName(shipment.getCarrier());
            shipRecord.setCarrierID(carrierRecord.getID());
            saveOrderCarrier(shipRecord.getOrderTypeID(), shipRecord.getOrderID(), carrierRecord.getID());

            addBillOfLading(shipRecord);
            save(shipRecord);
            customFieldModule.saveCustomFields(shipment);

            // Snapshots of the stored cartons and items, taken before the loop adds new ones; they
            // are compared afterwards against the client's lists to find removed records.
            ArrayList<ShipCartonRecord> orgShipCartonList = new ArrayList<ShipCartonRecord>(
                    shipCartonManager.findAllByShipID(shipRecord.getID()));
            ArrayList<ShipItemRecord> orgShipItemList = new ArrayList<ShipItemRecord>(
                    shipItemManager.findAllByShipID(shipRecord.getID()));

            for (Carton carton : shipment.getCartons()) {

                ShipCartonRecord cartonRecord;
                if (carton.isNew()) {
                    cartonRecord = shipCartonManager.getNewRecord();
                    cartonRecord.setDateCreated(new Date());
                    cartonRecord.setCartonNum(carton.getCartonNumber());
                    cartonRecord.setOrderID(shipRecord.getOrderID());
                    cartonRecord.setOrderTypeID(shipRecord.getOrderTypeID());
                    cartonRecord.setShipID(shipRecord.getID());
                } else {
                    cartonRecord = shipCartonManager.findByID(carton.getID());
                }
                cartonRecord.setCarrierID(carrierRecord.getID());
                cartonRecord.setFreightWeight(carton.getFreightWeight());
                cartonRecord.setFreightAmount(carton.getFreightAmount());
                cartonRecord.setTrackingNum(carton.getTrackingNum());
                // New cartons get an SSCC here; existing ones keep theirs.
                addSSCC(cartonRecord);

                save(cartonRecord);

                for (ShippingItem shipItem : carton.getShippingItems()) {

                    ShipItemRecord shipItemRecord;
                    if (shipItem.isNew()) {
                        shipItemRecord = shipItemManager.getNewRecord();
                        shipItemRecord.setShipID(shipRecord.getID());
                        shipItemRecord.setOrderID(shipRecord.getOrderID());
                        shipItemRecord.setOrderTypeID(shipRecord.getOrderTypeID());
                        shipItemRecord.setOrderItemID(shipItem.getOrderItemID());
                        // A blank tag number leaves the tag unset; a non-numeric one makes
                        // parseInt throw and the whole save roll back.
                        if (shipItem.getTagNum() != null && !shipItem.getTagNum().trim().isEmpty()) {
                            TagRecord tagRecord = tagManager.findByNum(Integer.parseInt(shipItem.getTagNum()));
                            shipItemRecord.setTagID(tagRecord.getID());
                        }

                        PartRecord partRecord;
                        ProductRecord productRecord;
                        // The item ID comes from the part number for purchase and transfer orders
                        // and from the product number for sales orders.
                        switch (shipRecord.getOrderTypeID()) {
                        case 10:
                        case 40:
                            partRecord = partManager.findByNum(shipItem.getProductNumber());
                            shipItemRecord.setItemID(partRecord.getID());
                            break;
                        case 20:
                            productRecord = productManager.findByNumber(shipItem.getProductNumber());
                            shipItemRecord.setItemID(productRecord.getID());
                            break;
                        default:
                            throw new FBException("Invalid order type.");
                        }
                    } else {
                        shipItemRecord = shipItemManager.findByID(shipItem.getID());
                    }
                    shipItemRecord.setQtyShipped(shipItem.getQuantityShipped());
                    shipItemRecord.setUOMID(shipItem.getUOM().getUOMID());
                    // An existing item can move to another carton, since its carton ID is set from
                    // the carton it now sits in.
                    shipItemRecord.setShipCartonID(cartonRecord.getID());
                    save(shipItemRecord);

                    Tracking tracking = shipItem.getTracking();
                    // Tracking is rewritten only when the item carries some; for serial tracking
                    // on a non-integral UOM the quantity is counted in EACH, so 2 of a UOM worth
                    // 12 each gives 24.
                    if (tracking != null && tracking.hasTrackingItem()) {
                        Quantity qty = shipItem.getQuantityShipped();
                        if(tracking.getSerialTracking() != null &&
                                !shipItem.getUOM().isIntegral()) {
                            qty = UOMModule.convertQty(qty, shipItem.getUOM().getUOMID(),
                                    UOMConst.EACH.getId());
                        }
                        
                        TrackingUtil.deleteAssocTrackingInfo(ShipItemRecord.RECORD_TYPE, shipItemRecord.getID(), this);
                        TrackingUtil.saveAssocTracking(tracking, qty, ShipItemRecord.RECORD_TYPE, shipItemRecord.getID(),
                                this);
                    }
                }
            }

            // Items are matched across all cartons, so an item moved between cartons is not
            // deleted.
            ArrayList<ShippingItem> allShipItemList = shipment.getShipItemList();
            for (ShipItemRecord shipItemRecord : orgShipItemList) {
                boolean shipItemFound = false;
                for (ShippingItem shipItem : allShipItemList) {
                    if (!shipItem.isNew() && shipItemRecord.getID() == shipItem.getID()) {
                        shipItemFound = true;
                        break;
                    }
                }
                // A removed item loses its tracking rows before its record is deleted.
                if (!shipItemFound) {
                    TrackingUtil.deleteAssocTrackingInfo(ShipItemRecord.RECORD_TYPE, shipItemRecord.getID(), this);
                    delete(shipItemRecord);
                }
            }

            // Stored cartons no longer in the client's list are deleted.
            for (ShipCartonRecord shipCartonRecord : orgShipCartonList) {
                boolean cartonFound = false;
                for (Carton carton : shipment.getCartons()) {
                    if (!carton.isNew() && shipCartonRecord.getID() == carton.getID()) {
                        cartonFound = true;
                        break;
                    }
                }
                if (!cartonFound) {
                    delete(shipCartonRecord);
                }
            }

            if (commitFlag) {
                commit();
            }
            shipID = shipRecord.getID();

        } catch (Exception e) {
            e.printStackTrace();
            rollback();
            throw new FBException(e);
        }
        return shipID;
    }

    /**
     * Takes a voided pick item back off its shipments: walks the ship items for the same order
     * item, skips shipments that are not entered, and removes up to the pick quantity, measured in
     * the part's UOM, by shrinking or deleting ship items and lowering carton weights. Shipments
     * and cartons are cached by ID, so several items on one carton adjust the same record object
     * before it is saved.
     */
    public void voidShipment(PickItemRecord pickItem) throws SQLException, SapiException {
        ObjectManager om = SapiFactory.createSapiCreator(this).createObjectManager();
        HashMap<Integer, ShipRecord> shipments = new HashMap<Integer, ShipRecord>();
        HashMap<Integer, ShipCartonRecord> shipCartons = new HashMap<Integer, ShipCartonRecord>();

            ArrayList<ShipItemRecord> shipItems = shipItemManager.findAllByOrderItemID(pickItem.getOrderItemID(), pickItem.getOrderTypeID());

            // No ship items for the order item means nothing to undo.
            if(shipItems.isEmpty())
                return;

            Part part = om.getPart(pickItem.getPartID());

            int weightUOMID = 0;
            Quantity weight = Quantity.quantityZero;
            // The unit weight comes from the part for purchase and transfer orders and from the
            // sales item's product for sales orders.
            switch (pickItem.getOrderTypeID()) {
                case 10:
                case 40:
                    weight = part.getWeight();
                    weightUOMID = part.getWeightUOMID();
                    break;
                case 20:
                    SOItemRecord soItemRecord = soItemManager.findByID(pickItem.getOrderItemID());
                        ProductRecord productRecord = productManager.findByID(soItemRecord.getProductID());
                        weightUOMID = productRecord.getWeightUOMID();
                        weight = productRecord.getWeight();
                    break;
                default:
                    logger.fatal("Unknown Order Type");
            }

            // The quantity still to remove is kept in the part's UOM throughout the loop.
            Quantity pickItemQtyPartUOM = UOMModule.convertQty(pickItem.getQty(), pickItem.getUOMID(), part.getUomID());

            for (ShipItemRecord shipItemRecord : shipItems) {
                // Stops once the pick quantity has been fully removed.
                if (pickItemQtyPartUOM.lessThanOrEqualTo(0)) {
                    break;
                }

                ShipRecord shipRecord;
                if (shipments.containsKey(shipItemRecord.getShipID())) {
                    shipRecord = shipments.get(shipItemRecord.getShipID());
                } else {
                    shipRecord = shipManager.findByID(shipItemRecord.getShipID());
                    shipments.put(shipRecord.getID(), shipRecord);
                }
                // Packed or shipped shipments are never changed here.
                if (shipRecord.getStatusID() != ShipStatusConst.ENTERED.getId()) {
                    continue;
                }

                Quantity shipItemQtyPartUOM = UOMModule.convertQty(shipItemRecord.getQtyShipped(),
                        shipItemRecord.getUOMID(), part.getUomID());
                Quantity qtyMaxVoidablePartUOM = pickItemQtyPartUOM;

                Tracking shipTracking = om.getTracking(ShipItemRecord.RECORD_TYPE, shipItemRecord.getID());
                Tracking pickTracking = om.getTracking(PickItemRecord.RECORD_TYPE, pickItem.getID());

                // Serialized parts can only remove the serials both the pick and the ship item
                // hold, up to their count; other tracked parts skip ship items whose tracking does
                // not match; untracked parts remove at most the ship item's quantity.
                if (part.isSerialized()) {
                    Tracking trackingToRemove =
                            TrackingUtil.getCommonSerialNumbers(pickTracking, shipTracking);
                    if (trackingToRemove.getSerialList().isEmpty()) {
                        continue;
                    }
                    qtyMaxVoidablePartUOM = new Quantity(trackingToRemove.getSerialList().size());
                } else if (part.getPartTrackingSize() > 0) {
                    if (!pickTracking.isCompatible(shipTracking)) {
                        continue;
                    }
                } else {
                    if (qtyMaxVoidablePartUOM.greaterThan(shipItemQtyPartUOM)) {
                        qtyMaxVoidablePartUOM = shipItemQtyPartUOM;
                    }
                }

                ShipCartonRecord shipCartonRecord;
                if (shipCartons.containsKey(shipItemRecord.getShipCartonID())) {
                    shipCartonRecord = shipCartons.get(shipItemRecord.getShipCartonID());
                } else {
                    shipCartonRecord = shipCartonManager.findByID(shipItemRecord.getShipCartonID());
                    shipCartons.put(shipCartonRecord.getID(), shipCartonRecord);
                }

                // convert item weight to default weight uom
                Integer defaultWeightUomId = Integer.getInteger(PROPERTY_DEFAULT_WEIGHT_UOM, POUNDS_UOM_ID);
                // Converted once: weightUOMID is then set to the default, so later items skip the
                // conversion. A missing conversion makes the weight zero.
                if (defaultWeightUomId != weightUOMID) {
                    weight = UOMModule.convertQty(weight, weightUOMID, defaultWeightUomId);
                    if (weight == null) {
                        weight = Quantity.quantityZero;
                    }
                    weightUOMID = defaultWeightUomId;
                }

                // The pick item record object is given the ship item's tag; it is not saved here.
                pickItem.setTagID(shipItemRecord.getTagID());
                // Example with untracked items, pick 5 and ship items of 3 and 4: the first is
                // removed whole, leaving 2 to remove; the second is cut from 4 to 2, leaving 0,
                // and the loop then stops.
                if (qtyMaxVoidablePartUOM.lessThan(shipItemQtyPartUOM)) {
                    Quantity newShipItemQty = shipItemQtyPartUOM.subtract(qtyMaxVoidablePartUOM);
                    newShipItemQty = UOMModule.convertQty(newShipItemQty, part.getUomID(), shipItemRecord.getUOMID());
                    shipItemRecord.setQtyShipped(newShipItemQty);
                    save(shipItemRecord);

                    shipCartonRecord.setFreightWeight(shipCartonRecord.getFreightWeight().subtract(
                            weight.multiply(qtyMaxVoidablePartUOM)));

                    pickItemQtyPartUOM = pickItemQtyPartUOM.subtract(qtyMaxVoidablePartUOM);

                    // For serialized parts the shared serials are subtracted from the ship item's
                    // tracking, and the rest is saved with the reduced quantity.
                    if (part.isSerialized()) {
                        TrackingUtil.deleteAssocTrackingInfo(ShipItemRecord.RECORD_TYPE, shipItemRecord.getID(), this);
                        Tracking newTracking = TrackingUtil.subtractSerialNumbers(shipTracking,
                                TrackingUtil.getCommonSerialNumbers(pickTracking, shipTracking));
                        TrackingUtil.saveAssocTracking(newTracking, newShipItemQty, ShipItemRecord.RECORD_TYPE,
                                shipItemRecord.getID(), this);
                    }
                } else {
                    // The whole ship item goes: its full weight leaves the carton, its tracking is
                    // deleted and its quantity counts against the pick.
                    shipCartonRecord.setFreightWeight(shipCartonRecord.getFreightWeight().subtract(
                            weight.multiply(shipItemQtyPartUOM)));

                    TrackingUtil.deleteAssocTrackingInfo(ShipItemRecord.RECORD_TYPE, shipItemRecord.getID(), this);

                    pickItemQtyPartUOM = pickItemQtyPartUOM.subtract(shipItemQtyPartUOM);

                    delete(shipItemRecord);
                }
                // Carton weight is floored at zero.
                if (shipCartonRecord.getFreightWeight().lessThan(0)) {
                    shipCartonRecord.setFreightWeight(Quantity.quantityZero);
                }
                save(shipCartonRecord);
            }
    }

    /**
     * Deletes every carton of the shipment that no longer holds a ship item.
     */
    private void removeEmptyCartons(int shipID) throws SQLException {
        Collection<ShipCartonRecord> shipCartonRecords;
        shipCartonRecords = shipCartonManager.findAllByShipID(shipID);
        for (ShipCartonRecord shipCartonRecord : shipCartonRecords) {
            if (shipItemManager.findAllByShipCartonID(shipCartonRecord.getID()).size() < 1) {
                delete(shipCartonRecord);
            }
        }
    }

    /**
     * Deletes cartons left with no items on each pick item's order, then deletes any shipment left
     * with no cartons. The work is repeated per pick item, so several items on one order scan the
     * same cartons again.
     */
    public void cleanUpShipment(ArrayList<PickItemRecord> pickItemList) throws SQLException {
        //CLEAN UP
        ArrayList<Integer> shipIDList;

        for (PickItemRecord pickItem : pickItemList) {

            shipIDList = new ArrayList<Integer>();
            Collection<ShipCartonRecord> shipCartonRecords = shipCartonManager.findAllByOrderTypeAndID(
                    pickItem.getOrderID(), pickItem.getOrderTypeID());
            for (ShipCartonRecord shipCartonRecord : shipCartonRecords) {
                if (!shipIDList.contains(shipCartonRecord.getShipID())) {
                    shipIDList.add(shipCartonRecord.getShipID());
                }
                // Cartons are deleted as found; removeEmptyCartons below checks each affected
                // shipment again before deciding whether the shipment itself is empty.
                if (shipItemManager.findAllByShipCartonID(shipCartonRecord.getID()).size() < 1) {
                    delete(shipCartonRecord);
                }
            }

            // Go through all shipRecord affected if they have any cartonIDs left. If empty, delete
            for (Integer shipRecordID : shipIDList) {
                removeEmptyCartons(shipRecordID);
                Collection<ShipCartonRecord> tempShipCartonRecords = shipCartonManager.findAllByShipID(shipRecordID);
                if (tempShipCartonRecords.size() < 1) {
                    delete(shipManager.findByID(shipRecordID));
                }
            }
        }
    }

    /**
     * Answers whether entered shipments hold at least itemQty of the order item, summed in uomID;
     * packed and shipped shipments do not count. An order item with no ship items can always be
     * voided. Example: needing 5 with entered items of 2 and 2 gives 4, so false.
     */
    public boolean canVoid(Quantity itemQty, int uomID, int orderItemID, int orderTypeID) throws SQLException {
        HashMap<Integer, ShipRecord> shipMap = new HashMap<Integer, ShipRecord>();
        ShipRecord shipRecord;

        Quantity shipItemQty = Quantity.quantityZero;

        ArrayList<ShipItemRecord> shipItemRecords = shipItemManager.findAllByOrderItemID(orderItemID, orderTypeID);

        if (shipItemRecords.isEmpty()) {
            return true;
        }

        for (ShipItemRecord itemRecord : shipItemRecords) {
            // Ship records are cached by ID so each shipment is loaded once.
            shipRecord = shipMap.get(itemRecord.getShipID());
            if (shipRecord == null) {
                shipRecord = shipManager.findByID(itemRecord.getShipID());
                shipMap.put(itemRecord.getShipID(), shipRecord);
            }
            if (shipRecord.getStatusID() == ShipStatusConst.PACKED.getId()
                    || shipRecord.getStatusID() == ShipStatusConst.SHIPPED.getId()) {
                continue;
            }

            Quantity qtyItemProper = UOMModule.convertQty(itemRecord.getQtyShipped(), itemRecord.getUOMID(), uomID);
            shipItemQty = shipItemQty.add(qtyItemProper);
        }
        if (shipItemQty.lessThan(itemQty)) {
            logger.info("Unable to find enough entered ship items to void pick.");
            return false;
        }
        return true;
    }

    /**
     * Sends a shipment that is not yet shipped back to entered status, gives it a bill of lading
     * if missing, and commits before returning its detail map; shipped or later statuses throw.
     */
    public HashMap voidShipment(ShipRecord shipRecord) throws Exception {
        if (shipRecord.getStatusID() >= ShipStatusConst.SHIPPED.getId())
            throw new Exception("Shipment already sent");
        shipRecord.setStatusID(ShipStatusConst.ENTERED.getId());
        addBillOfLading(shipRecord);
        save(shipRecord);

        HashMap details = getShipDetails( shipRecord );
        commit();
        return details;
    }

    /**
     * Ships the order's entered shipments, then its packed ones, each batch committed by
     * shipShipment; the result maps from both calls are merged, keyed by ship ID.
     */
    public HashMap<Integer, String> shipShipment(int orderID, int orderTypeID, Date date, boolean pack, boolean fulfillServiceItems) throws Exception {
        ArrayList<ShipRecord> enteredShipments = new ArrayList<ShipRecord>(shipManager.findByOrderIDAndTypeAndStatus(orderID, orderTypeID, ShipStatusConst.ENTERED ) );
        HashMap<Integer, String>  results = shipShipment(enteredShipments, date, pack, fulfillServiceItems, true, false);
        ArrayList<ShipRecord> packedShipments = new ArrayList<ShipRecord>(shipManager.findByOrderIDAndTypeAndStatus(orderID, orderTypeID, ShipStatusConst.PACKED ) );
        HashMap<Integer, String>  packedResults = shipShipment(packedShipments, date, pack, fulfillServiceItems, true, false);
        results.putAll(packedResults);
        return results;
    }

    /**
     * Same as the full overload with throwExceptions false, so holds and unpacked shipments are
     * reported in the map instead of thrown.
     */
    public HashMap<Integer, String> shipShipment(ArrayList<ShipRecord> shipRecords, Date date, boolean pack, boolean fulfillServiceItems, boolean commit, boolean overrideHoldStatus) throws Exception {
        return shipShipment(shipRecords, date, pack, fulfillServiceItems, commit, overrideHoldStatus, false);
    }

    /**
     * Ships each packed shipment: checks holds, marks it shipped, fulfills service and shipping
     * lines, moves each item's inventory out or to a transit location, updates order items and
     * order status, and fires TRIGGER_ORDER_SHIPPED. Results per ship ID are "Success" or a skip
     * reason; with throwExceptions a skip throws instead. An unknown order type, an item in the
     * wrong state or a failed trigger throws and leaves the batch to the caller's rollback.
     */
    public HashMap<Integer, String> shipShipment(ArrayList<ShipRecord> shipRecords, Date date, boolean pack, boolean fulfillServiceItems, boolean commit, boolean overrideHoldStatus, boolean throwExceptions)
            throws Exception
    {
        ObjectManager objMan = SapiFactory.createSapiCreator(this).createObjectManager();
        OrderManager orderMan = SapiFactory.createSapiCreator(this).createOrderManager();

        HashMap<Integer, String> ret = new HashMap<Integer, String>();
        int userID = getSession().getUserID();
        // A date equal to today without time gets the current time of day, so shipments shipped
        // today carry the real time; any other date is stored as given.
        if (date.equals(Util.getTodayNoTime())) {
            date = new Date();   // get time too
        }
        for (ShipRecord shipRecord : shipRecords) {
            // With pack set, entered and invoiced shipments are packed on the spot; anything still
            // not packed is refused.
            if (pack && (shipRecord.getStatusID() == ShipStatusConst.ENTERED.getId()
                         || shipRecord.getStatusID() == ShipStatusConst.INVOICED.getId())) {
                shipRecord.setStatusID(ShipStatusConst.PACKED.getId());
            }
            if (shipRecord.getStatusID() != ShipStatusConst.PACKED.getId()) {
                ret.put(shipRecord.getID(), "Not Packed");
                if(throwExceptions) {
                	Shipping ship = orderMan.getShipDetails(shipRecord.getID());
                    String orderNum = OrderTypeConst.getConstShort(shipRecord.getOrderTypeID()) + ship.getOrderNumber();
                    throw new SapiException(5205, 
                    		FbiMsgUtil.formatMessage(5205, orderNum));
                } else
                	continue;
            }

            POItemRecord poItemRecord;
            XOItemRecord toItemRecord;
            SORecord soRecord = null;
            POItemRecord poItem;
            PORecord poRecord = null;
            XORecord toRecord = null;
            XOItemRecord toItem;

            switch (shipRecord.getOrderTypeID()) {
                case 10:
                    poRecord = poManager.findByID(shipRecord.getOrderID());

                    // Vendor statuses at or above the ship hold value block purchase order
                    // shipments; there is no override for them.
                    if (vendorManager.findByID(poRecord.getVendorID()).getStatusID() >= VendorStatus.SHIPMENT_HOLD) {
                        ret.put(shipRecord.getID(), "Vendor Ship Hold");
                        if(throwExceptions) {
                        	Shipping ship = orderMan.getShipDetails(shipRecord.getID());
                            String orderNum = OrderTypeConst.getConstShort(shipRecord.getOrderTypeID()) + ship.getOrderNumber();
                            throw new SapiException(5207, 
                            		FbiMsgUtil.formatMessage(5207, orderNum));
                        } else
                        	continue;
                    }
                    break;
                case 20:
                    soRecord = soManager.findByID(shipRecord.getOrderID());

                    // Customer holds block sales order shipments unless overrideHoldStatus is set;
                    // the break in the inner branch leaves the switch and goes on shipping.
                    if (!overrideHoldStatus) {
                        CustomerRecord customer = customerManager.findByID(soRecord.getCustomerID());
                        if (customer.getStatusID() != CustomerStatus.SHIPMENT_HOLD
                                && customer.getStatusID() != CustomerStatus.ALL_HOLD) {
                            break;
                        } else {
                            ret.put(shipRecord.getID(), "Customer Ship Hold");
                            if(throwExceptions) {
                            	Shipping ship = orderMan.getShipDetails(shipRecord.getID());
                                String orderNum = OrderTypeConst.getConstShort(shipRecord.getOrderTypeID()) + ship.getOrderNumber();
                                throw new SapiException(5206, 
                                		FbiMsgUtil.formatMessage(5206, orderNum));
                            } else
                            	continue;
                        }
                    }
                    break;
                case 40:
                    toRecord = toManager.findByID(shipRecord.getOrderID());
                    break;
                default:
                    // An unknown order type throws, even when throwExceptions is false.
                    ret.put(shipRecord.getID(), "Unknown Order Type");
                    throw new FBOException(5200, "Unknown Order Type.");
            }

            // Status, ship date, bill of lading and the history entry are written before any
            // inventory moves.
            shipRecord.setStatusID(ShipStatusConst.SHIPPED.getId());
            shipRecord.setDateShipped(date);
            addBillOfLading(shipRecord);
            save(shipRecord);

            orderHistoryModule.createOrderHistory(shipRecord.getOrderTypeID(), shipRecord.getOrderID(), "Shipment Shipped",
                    ShipRecord.RECORD_TYPE, shipRecord.getID());

            if( fulfillServiceItems )
                fulfillServiceItems(shipRecord.getOrderTypeID(), shipRecord.getID(), date);
            
            // Boolean.getBoolean reads the system property, so shipping items are fulfilled unless
            // that property is "true" in any case.
            boolean shipShipping = !Boolean.getBoolean(PROPERTY_DONT_FULFILL_SHIPPING_ITEM);
            
            if( shipShipping )
                fulfillShippingItems( shipRecord.getOrderTypeID(), shipRecord.getID(), date );

            TagRecord newTag;
            Collection<ShipItemRecord> shipItems = shipItemManager.getShipItemsByShipID(shipRecord.getID());
            for (ShipItemRecord shipItemRecord : shipItems) {
                Tag tag = objMan.getTag(shipItemRecord.getTagID(), false, false);
                Tracking tracking = objMan.getTracking(ShipItemRecord.RECORD_TYPE, shipItemRecord.getID());
                SOItemRecord soItemRecord = null;
                Money totalCost = Money.moneyZero;

                // Tagged items move inventory; untagged sales items take their cost from the sales
                // order item; other untagged items only update receipts.
                if (shipItemRecord.getTagID() > 0) {
                    Quantity qtyInPartUOM = shipItemRecord.getQtyShipped();
                    PartRecord partRecord = partManager.findByID(tag.getPartID());
                    // Inventory moves in the part's UOM; a missing conversion aborts with code
                    // 2404.
                    if (shipItemRecord.getUOMID() != partRecord.getUomID()) {
                        qtyInPartUOM = UOMModule.convertQty(qtyInPartUOM, shipItemRecord.getUOMID(), partRecord.getUomID());
                        
                        if (qtyInPartUOM == null) {
							throw new FBOException(2404,
									"No UOM conversion between part and ship item.");
						}
                    }
                    String poNum;
                    String soNum;
                    String toNum;
                    switch (shipRecord.getOrderTypeID()) {
                        case 10:
                            poNum = "PO #" + poRecord.getNum();
                            poItem = poItemManager.findByID(shipItemRecord.getOrderItemID());
                            // Outsourced purchase items do not leave stock: their committed
                            // quantity moves to the transit location of the purchase order's
                            // group, the ship item points at the resulting tag, and the receipt is
                            // updated.
                            if (poItem.getTypeID() == POItemTypeConst.OUT_SOURCED.getId()) {
                                LocationRecord transitLoc = getTransitLocation(poRecord.getLocationGroupID());
                                newTag = tagManager.findLocationTag(transitLoc.getID());
                                int tagID = inventoryModule.yieldCommittedToNewTag(tag.getTagID(), newTag.getID(),
                                        qtyInPartUOM, userID, poNum, ShipItemRecord.RECORD_TYPE, shipItemRecord.getID(),
                                        tracking, true, true, false, objMan);

                                shipItemRecord.setTagID(tagID);
                                updateReceipt(shipRecord.getOrderTypeID(), shipItemRecord.getOrderItemID(),
                                        shipItemRecord, shipRecord.getCarrierID());
                            } else {
                                // Other purchase items leave inventory through
                                // inventoryModule.ship, which returns the cost recorded on the
                                // ship item; the tag is then cleared.
                                totalCost = inventoryModule.ship(tag, qtyInPartUOM, tracking.getSerialList(), userID, poNum,
                                        ShipItemRecord.RECORD_TYPE, shipItemRecord.getID(), date);
                                shipItemRecord.setTagID(0);
                                shipItemRecord.setTotalCost(totalCost);
                            }

                            break;
                        case 20:
                            soNum = "SO #" + soRecord.getNum();
                            totalCost = inventoryModule.ship(tag, qtyInPartUOM, tracking.getSerialList(), userID, soNum,
                                    ShipItemRecord.RECORD_TYPE, shipItemRecord.getID(), date);
                            shipItemRecord.setTotalCost(totalCost);
                            shipItemRecord.setTagID(0);
                            
                            break;
                        case 40:
                            toNum = "TO #" + toRecord.getNum();
                            toItem = toItemManager.findByID(shipItemRecord.getOrderItemID());
                            int transitLocationGroupID;

                            // TransitLG chooses which group's transit location holds the goods:
                            // with the default 1, type 10 transfer items go to the from group and
                            // others to the ship-to group; with 2 this is reversed.
                            int transitLG = Integer.parseInt(System.getProperty("TransitLG", "1"));
                            switch (transitLG) {
                                case 2:
                                    transitLocationGroupID = (toItem.getTypeID() == 10 ?
                                            toRecord.getShipToLGID() : toRecord.getFromLGID());
                                    break;
                                default:
                                    transitLocationGroupID = (toItem.getTypeID() == 10 ?
                                            toRecord.getFromLGID() : toRecord.getShipToLGID());
                            }

                            LocationRecord transitLoc = getTransitLocation(transitLocationGroupID);
                            newTag = tagManager.findLocationTag(transitLoc.getID());
                            int tagID = inventoryModule.yieldCommittedToNewTag(tag.getTagID(), newTag.getID(), qtyInPartUOM,
                                    userID, toNum, ShipItemRecord.RECORD_TYPE, shipItemRecord.getID(), tracking,
                                    true, true, false, objMan);
                            shipItemRecord.setTagID(tagID);
                            updateReceipt(shipRecord.getOrderTypeID(), shipItemRecord.getOrderItemID(), shipItemRecord,
                                    shipRecord.getCarrierID());
                            break;
                        default:
                            ret.put(shipRecord.getID(), "Unknown Order Type");
                            throw new FBOException(5200, "Unknown Order Type.");
                    }
                } else if (shipRecord.getOrderTypeID() == 20) {
                    // Copies the sales item's existing total cost onto the ship item, then zeroes
                    // totalCost so the sales item update below adds nothing to that cost.
                    soItemRecord = soItemManager.findByID(shipItemRecord.getOrderItemID());
                    totalCost = soItemRecord.getTotalCost();
                    shipItemRecord.setTotalCost(totalCost);
                    totalCost = Money.moneyZero;

                } else {
                    updateReceipt(shipRecord.getOrderTypeID(), shipItemRecord.getOrderItemID(), shipItemRecord, shipRecord.getCarrierID());
                }

                save(shipItemRecord);

                Quantity qtyShippedSO;
                Quantity qtyShippedPO;

                switch (shipRecord.getOrderTypeID()) {
                    case 10:
                        poItemRecord = poItemManager.findByID(shipItemRecord.getOrderItemID());

                        // A purchase item that is already fulfilled, void, entered or closed short
                        // aborts the whole batch.
                        if (poItemRecord.getStatusID() == POItemStatusConst.FULFILLED.getId()
                                || poItemRecord.getQtyFulfilled() == poItemRecord.getQtyToFulfill()
                                || poItemRecord.getStatusID() == POItemStatusConst.VOID.getId()
                                || poItemRecord.getStatusID() == POItemStatusConst.ENTERED.getId()
                                || poItemRecord.getStatusID() == POItemStatusConst.CLOSED_SHORT.getId()) {
                            throw new Exception("Part: " + poItemRecord.getPartNum()
                                                      + "\nLine Item " + poItemRecord.getPOLineItem() + "\nError: Item status is "
                                                      + POItemStatusConst.getConstant(poItemRecord.getStatusID())
                                                      + "\n\nPlease contact Fishbowl Support.");
                        }
                        qtyShippedPO = shipItemRecord.getQtyShipped();

                        // Outsourced items only change status to shipped once fulfilled plus this
                        // shipment reaches the quantity to fulfill; their fulfilled and picked
                        // quantities stay as they are. Example: to fulfill 10, fulfilled 6,
                        // shipping 4 gives shipped.
                        if (poItemRecord.getTypeID() == POItemTypeConst.OUT_SOURCED.getId()) {
                            if (poItemRecord.getQtyToFulfill().lessThanOrEqualTo(
                                    poItemRecord.getQtyFulfilled().add(qtyShippedPO))) {
                                poItemRecord.setStatusID(POItemStatusConst.SHIPPED.getId());
                            }
                        } else {
                            // Example: to fulfill 10, fulfilled 6, picked 4, shipping 4 gives
                            // fulfilled 10, picked 0 and status fulfilled.
                            poItemRecord.setQtyFulfilled(poItemRecord.getQtyFulfilled().add(qtyShippedPO));
                            poItemRecord.setQtyPicked(poItemRecord.getQtyPicked().subtract(qtyShippedPO));
                            poItemRecord.setDateLastFulfillment(date);
                            if (poItemRecord.getQtyToFulfill().lessThanOrEqualTo(poItemRecord.getQtyFulfilled())) {
                                poItemRecord.setStatusID(POItemStatusConst.FULFILLED.getId());
                            }
                            poModule.firePOItemFulfilled(shipItemRecord.getOrderItemID(), qtyShippedPO, shipItemRecord.getID());
                        }
                        save(poItemRecord);
                        break;
                    case 20:
                        if (soItemRecord == null)
                            soItemRecord = soItemManager.findByID(shipItemRecord.getOrderItemID());
                        if (soItemRecord.getStatusID() == SOItemStatusConst.FULFILLED.getId()
                                || soItemRecord.getQtyFulfilled() == soItemRecord.getQtyToFulfill()
                                || soItemRecord.getStatusID() == SOItemStatusConst.VOID.getId()
                                || soItemRecord.getStatusID() == SOItemStatusConst.ENTERED.getId()
                                || soItemRecord.getStatusID() == SOItemStatusConst.CLOSED_SHORT.getId()) {
                            throw new Exception("Product: " + soItemRecord.getProductNum() + "\nLine Item: "
                                                      + soItemRecord.getSOLineItem() + "\nError: Item status is "
                                                      + SOItemStatusConst.getConstant(soItemRecord.getStatusID())
                                                      + "\n\nPlease contact Fishbowl Support.");
                        }
                        qtyShippedSO = shipItemRecord.getQtyShipped();
                        // totalCost is the inventory cost from ship above, or zero for untagged
                        // items whose cost is already on the sales item.
                        soItemRecord.setTotalCost(soItemRecord.getTotalCost().add(totalCost));
                        soItemRecord.setQtyFulfilled(soItemRecord.getQtyFulfilled().add(qtyShippedSO));
                        soItemRecord.setQtyPicked(soItemRecord.getQtyPicked().subtract(qtyShippedSO));
                        soItemRecord.setDateLastFulfillment(date);
                        if (soItemRecord.getQtyToFulfill().lessThanOrEqualTo(soItemRecord.getQtyFulfilled())) {
                            soItemRecord.setStatusID(SOItemStatusConst.FULFILLED.getId());
                        }

                        soModule.fireSOItemFulfilled(shipItemRecord.getOrderItemID(),
                                shipItemRecord.getQtyShipped(), totalCost, shipItemRecord.getID());
                        save(soItemRecord);
                        break;
                    case 40:
                        toItemRecord = toItemManager.findByID(shipItemRecord.getOrderItemID());
                        if (toItemRecord.getStatusID() == TOItemStatusConst.FULFILLED.getId()
                                || toItemRecord.getQtyFulfilled() == toItemRecord.getQtyToFulfill()
                                || toItemRecord.getStatusID() == TOItemStatusConst.VOID.getId()
                                || toItemRecord.getStatusID() == TOItemStatusConst.ENTERED.getId()
                                || toItemRecord.getStatusID() == TOItemStatusConst.CLOSED_SHORT.getId()) {
                            throw new Exception("Part: " + toItemRecord.getPartNum()
                                                      + "\nLine Item " + toItemRecord.getLineItem() + "\nError: Item status is "
                                                      + TOItemStatusConst.getConstant(toItemRecord.getStatusID())
                                                      + "\n\nPlease contact Fishbowl Support.");
                        }

                        // Transfer items already partly fulfilled become partial; otherwise
                        // shipped once this shipment covers the quantity to fulfill; otherwise the
                        // sum of all shipped quantities decides. Example: to fulfill 10, nothing
                        // fulfilled, this shipment 4 and an earlier one 6: the sum 10 equals 10,
                        // so shipped.
                        if (toItemRecord.getQtyFulfilled().greaterThan(0)) {
                            toItemRecord.setStatusID(TOItemStatusConst.PARTIAL.getId());
                        } else if (toItemRecord.getQtyToFulfill().lessThanOrEqualTo(
                                toItemRecord.getQtyFulfilled().add(shipItemRecord.getQtyShipped()))) {
                            toItemRecord.setStatusID(TOItemStatusConst.SHIPPED.getId());
                        } else {
                            // If the total qty shipped for this to-item is equal to qty to fulfill then mark shipped.
                            SelectHelper sql = new SelectHelper(getDBManager(), "ShipItem");
                            sql.andFilter("ShipItem.orderItemID", toItemRecord.getID());
                            sql.andFilter("ShipItem.orderTypeID", 40);
                            sql.addSumColumn("ShipItem.qtyShipped", "shippedQty");
                            ResultSet rs = sql.runSelect();
                            if (rs.next()) {
                                // The summed quantity must equal the quantity to fulfill exactly;
                                // any other sum leaves the item partial.
                                Quantity shippedQty = new Quantity(rs.getDouble("shippedQty"));
                                if (shippedQty.equals(toItemRecord.getQtyToFulfill()))
                                    toItemRecord.setStatusID(TOItemStatusConst.SHIPPED.getId());
                                else
                                    toItemRecord.setStatusID(TOItemStatusConst.PARTIAL.getId());
                            } else {
                                toItemRecord.setStatusID(TOItemStatusConst.PARTIAL.getId());
                            }
                            rs.close();
                        }
                        save(toItemRecord);
                        break;
                    default:
                        ret.put(shipRecord.getID(), "Unknown Order Type");
                        throw new FBOException(5200, "Unknown Order Type.");
                }
            }
            switch (shipRecord.getOrderTypeID()) {
                case 10:
                    poModule.updateStatus(poRecord);
                    break;
                case 20:
                    // With the SOModule shipping-cost property set to true, shipping costs are
                    // added and the returned tax stored before the order status is refreshed.
                    boolean shippingCost = Boolean.parseBoolean(System.getProperty(SOModule.PROPERTY_SHIPPING_COST));
                    if (shippingCost) {
                        Money totalTax = soModule.addShippingCost(shipRecord.getID(), soRecord.getID());
                        soRecord.setTotalTax(totalTax);
                    }
                    soModule.updateStatus(soRecord);
                    break;
                case 40:
                    toModule.updateStatus(toRecord);
                    break;
                default:
                    ret.put(shipRecord.getID(), "Unknown Order Type");
                    throw new FBOException(5200, "Unknown Order Type.");
            }

            EVEvent trigger = EVEventUtil.createEvent();
            trigger.add( KEY_SHIP_ID, shipRecord.getID());
            // A nonzero return from the broadcaster aborts with an exception before this shipment
            // is counted a success.
            if ( getBroadcaster().fireTrigger(TRIGGER_ORDER_SHIPPED, trigger) != 0 )
                throw new Exception( "Accounting was not able to track this order being shipped." );

            ret.put(shipRecord.getID(), "Success");
        }
        // Committed once for the whole batch, after every shipment has been handled.
        if(commit)
            commit();

        // TRIGGER_ITEMS_SHIPPED fires once per call, even when every shipment was skipped.
        EVEvent trigger = EVEventUtil.createEvent();
        getBroadcaster().fireTrigger(TRIGGER_ITEMS_SHIPPED, trigger);
        return ret;
    }

    /**
     * Marks non-stock lines of the shipped order as done: on sales orders, service parts and
     * miscellaneous-sale and associated-price items become fulfilled; on transfer orders, items
     * with no part become shipped. Purchase orders are left alone.
     */
    private void fulfillServiceItems( int orderTypeID, int shipRecordID, Date shipDate) throws Exception {
        ResultSet rsSO;
        int statusID;
        SOItemRecord soItem;
        ResultSet rsTO;
        XOItemRecord toItem;
        
        switch (orderTypeID) {
            case 10:
                break;
            case 20:
                // Shipping Customer Services
                // Returns the services that have not been fulfilled
                SelectHelper sqlSO = new SelectHelper(getDBManager(), "Ship");
                sqlSO.addInnerJoin("SOItem", "SOID", "Ship.orderID");
                sqlSO.addLeftJoin("Product", "ID", "SOItem.productID");
                sqlSO.addLeftJoin("Part", "ID", "Product.partID");
                sqlSO.addLeftJoin("SOItemToMOItem", "SOItemID", "SOItem.ID");
                sqlSO.addLeftJoin("MOItem", "ID", "SOItemToMOItem.MOItemID");
                sqlSO.addAlias("SOItem.ID", "mainID");
                sqlSO.addAlias("MOItem.statusID", "statusID");

                sqlSO.orFilter(new String[]{"Part.typeID", "SOItem.typeID", "SOItem.typeID", },
                        new String[]{" = ", " = ", " = ", " = ", },
                        new String[]{ PartTypeConst.SERVICE.getId()+ "",
                                SOItemTypeConst.MISC_SALE.getId() + "",
                                SOItemTypeConst.ASSOC_PRICE.getId() + "",
                        });
                sqlSO.andFilter("SOItem.statusID", SOItemStatusConst.FULFILLED.getId(), " < ");
                sqlSO.andFilter("Ship.orderTypeID", 20);
                sqlSO.andFilter("Ship.ID", shipRecordID);
                // The left-joined MO item must be a BOM item or absent, so sales items linked only
                // to other MO item types drop out.
                sqlSO.andFilter("(MOItem.typeID = " + BOMItemTypeConst.BOM.getId()
                        + " OR MOItem.typeID IS NULL)",
                        false);
                rsSO = sqlSO.runSelect();

                while (rsSO.next()) {
                    // getInt returns 0 for SQL NULL, so 0 means no linked MO item; a linked MO
                    // item must be fulfilled before its sales item is.
                    statusID = rsSO.getInt("statusID");
                    if( statusID != 0 && statusID != MOItemStatusConst.FULFILLED.getID() )
                        continue;
                    
                    soItem = soItemManager.findByID(rsSO.getInt("mainID"));
                    
                    soItem.setStatusID(SOItemStatusConst.FULFILLED.getId());
                    
                    if (shipDate != null) {
                        soItem.setDateLastFulfillment(shipDate);
                    } else {
                        soItem.setDateLastFulfillment(new Date());
                    }
                    // The full quantity is marked fulfilled, regardless of how much was shipped.
                    soItem.setQtyFulfilled(soItem.getQtyToFulfill());
                    
                    save(soItem);
                    
                    soModule.fireSOItemFulfilled(soItem.getID(), soItem.getQtyToFulfill(),
                            soItem.getTotalCost(), soItem.getID());
                }
                rsSO.close();
                break;
            case 40:
                // Transfer order items without a part are treated as services
                SelectHelper sqlTO = new SelectHelper(getDBManager(), "Ship");
                sqlTO.addInnerJoin("XOItem", "XOID", "Ship.orderID");
                sqlTO.addAlias("XOItem.ID", "mainID");
                
                sqlTO.andFilter("XOItem.partID IS NULL ", false);
                // Only transfer items not yet shipped are changed.
                sqlTO.andFilter("XOItem.statusID", TOItemStatusConst.SHIPPED.getId(), " < ");
                sqlTO.andFilter("Ship.orderTypeID", 40);
                sqlTO.andFilter("Ship.ID", shipRecordID);
                rsTO = sqlTO.runSelect();
                
                while (rsTO.next()) {
                    toItem = toItemManager.findByID(rsTO.getInt("mainID"));
                    toItem.setStatusID(TOItemStatusConst.SHIPPED.getId());
                    save(toItem);
                }
                rsTO.close();
                break;
            default:
                throw new FBOException(5200, "Unknown Order Type.");
        }
    }

    /**
     * Sales orders only: marks each shipping-type item below fulfilled on the shipped order as
     * fully fulfilled, dated with shipDate or now, and fires the item-fulfilled event; the same
     * BOM and MO filters as in fulfillServiceItems apply.
     */
    private void fulfillShippingItems( int orderTypeID, int shipRecordID, Date shipDate ) throws Exception {
        if( orderTypeID == 20 ){
            SelectHelper sqlSO = new SelectHelper(getDBManager(), "Ship");
            sqlSO.addInnerJoin("SOItem", "SOID", "Ship.orderID");
            sqlSO.addLeftJoin("SOItemToMOItem", "SOItemID", "SOItem.ID");
            sqlSO.addLeftJoin("MOItem", "ID", "SOItemToMOItem.MOItemID");
            sqlSO.addAlias("SOItem.ID", "mainID");
            sqlSO.addAlias("MOItem.statusID", "statusID");

            sqlSO.andFilter("SOItem.typeID", SOItemTypeConst.SHIPPING.getId());
            sqlSO.andFilter("SOItem.statusID", SOItemStatusConst.FULFILLED.getId(), " < ");
            sqlSO.andFilter("Ship.orderTypeID", 20);
            sqlSO.andFilter("Ship.ID", shipRecordID);
            sqlSO.andFilter("(MOItem.typeID = " + BOMItemTypeConst.BOM.getId()
                    + " OR MOItem.typeID IS NULL)",
                    false);
            ResultSet rsSO = sqlSO.runSelect();

            while (rsSO.next()) {
                int statusID = rsSO.getInt("statusID");
                // A zero status means no linked MO item; any other value must equal the SO item
                // fulfilled ID for the row to be used.
                if( statusID != 0 && statusID != SOItemStatusConst.FULFILLED.getId() )
                    continue;

                SOItemRecord soItem = soItemManager.findByID(rsSO.getInt("mainID"));

                soItem.setStatusID(SOItemStatusConst.FULFILLED.getId());

                if (shipDate != null) {
                    soItem.setDateLastFulfillment(shipDate);
                } else {
                    soItem.setDateLastFulfillment(new Date());
                }
                soItem.setQtyFulfilled(soItem.getQtyToFulfill());

                save(soItem);

                soModule.fireSOItemFulfilled(soItem.getID(), soItem.getQtyToFulfill(),
                        soItem.getTotalCost(), soItem.getID());
            }
            rsSO.close();
        }
    }

    /**
     * For outsourced purchase items and transfer items, moves the shipped quantity out of the
     * order item's not-yet-shipped receipt item into a new receipt item linked to this ship item.
     * Example: an open receipt item of 10 and a shipment of 4 leave 6 and add a new record of 4;
     * shipping 10 deletes the open item.
     */
    private void updateReceipt(int orderTypeID, int orderItemID, ShipItemRecord shipItemRecord, int carrierID) throws SQLException {
        XOItemRecord toItem = null;
        POItemRecord poItem = null;
        switch (orderTypeID) {
            case 10:
                poItem = poItemManager.findByID(orderItemID);
                break;
            case 40:
                toItem = toItemManager.findByID(orderItemID);
                break;
            default:
                return;
        }

        // Ordinary purchase items have no receipt to adjust.
        if (poItem != null && poItem.getTypeID() != POItemTypeConst.OUT_SOURCED.getId())
            return;

        ReceiptRecord receiptRecord = receiptManager.findByOrderItemAndType(orderItemID, orderTypeID);
        ReceiptItemRecord receiptItemRecord = receiptItemManager.findNotShippedItem(orderItemID, receiptRecord.getID());

        receiptItemRecord.setQty(receiptItemRecord.getQty().subtract(shipItemRecord.getQtyShipped()));
        if (receiptItemRecord.getQty().lessThanOrEqualTo(0)) {
            delete(receiptItemRecord);
        } else {
            save(receiptItemRecord);
        }

        ReceiptItemRecord newReceiptItemRecord;
        if (toItem != null) {
            newReceiptItemRecord = receivingModule.createItemDetailRecord(toItem, shipItemRecord.getQtyShipped(), receiptRecord.getID(), carrierID);
        } else {
            newReceiptItemRecord = receivingModule.createItemDetailRecord(poItem, shipItemRecord.getQtyShipped(), receiptRecord.getID(), carrierID);
        }
        newReceiptItemRecord.setShipItemID(shipItemRecord.getID());
        save(newReceiptItemRecord);
    }

    /**
     * Finds the location of type 100 named exactly "Transit" in the group, or creates one that is
     * inactive, not default, not pickable or receivable and not counted as available, with its own
     * tag, which shipShipment then finds through findLocationTag.
     */
    private LocationRecord getTransitLocation(int lgID) throws Exception {
        LocationRecord transitLoc = null;

        Collection<LocationRecord> locations = locationManager.findAllByType(100, lgID);

        if (locations.size() > 0) {
            for (LocationRecord locationRecord : locations) {
                if (locationRecord.getName().equals("Transit")) {
                    transitLoc = locationRecord;
                    break;
                }
            }
        }
        if (transitLoc == null) {
            transitLoc = locationManager.getNewRecord();
            transitLoc.setDefaultValues();
            transitLoc.setActiveFlag(false);
            transitLoc.setCountedAsAvailable(false);
            transitLoc.setDefaultFlag(false);
            transitLoc.setDescription("This Location is used for storing Inventory that has been shipped"
                    + " by a Transfer Order. It holds the inventory between Shipping from one Location and receiving" + " into the new Location.");
            transitLoc.setLocationGroupID(lgID);
            transitLoc.setName("Transit");
            transitLoc.setParentID(0);
            transitLoc.setPickable(false);
            transitLoc.setReceivable(false);
            transitLoc.setSortOrder(LocationModule.getNextSortOrder(lgID, getDBManager()));
            transitLoc.setTypeID(100);

            save(transitLoc);

            LocationModule.createTag(transitLoc.getID(), getDBManager());

        }
        return transitLoc;
    }

    /**
     * Concatenates packed sales, purchase and transfer shipments, in that order, for the given
     * carriers. Each row is: a false selection flag, order type, order number, ship-to name,
     * carton count, carrier name, "Yes" or "No" for open service lines, ship ID, and customer or
     * vendor ID. Any failure is printed and the rows gathered so far are returned.
     */
    public ArrayList<Object[]> getShipNowList(ArrayList carrierList, Object[] lgList) {
        ArrayList<Object[]> list = new ArrayList<Object[]>();

        try {
            list.addAll(getShipNowListSO(carrierList, lgList));
            list.addAll(getShipNowListPO(carrierList, lgList));
            list.addAll(getShipNowListTO(carrierList, lgList));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    private ArrayList<Object[]> getShipNowListSO(ArrayList carrierList, Object[] lgList) throws SQLException {
        ArrayList<Object[]> list = new ArrayList<Object[]>();

        // SO SUB QUERY
        SelectHelper sql = new SelectHelper(getDBManager(), "Ship", true);
        sql.addInnerJoin("SO", "ID", "Ship.orderID");
        sql.addInnerJoin("Carrier", "ID", "Ship.carrierID");
        sql.addInnerJoin("OrderType", "ID", "Ship.orderTypeID");

        sql.addAlias("OrderType.name", "OrderType");
        sql.addAlias("SO.num", "OrderNumber");
        sql.addAlias("SO.shipToName", "ShipToName");
        sql.addAlias("Ship.cartonCount", "CartonCount");
        sql.addAlias("Carrier.name", "CarrierName");
        sql.addAlias("Ship.ID", "shipID");
        sql.addAlias("SO.customerID", "CustomerID");

        // RELATIVE QUERY
        SelectHelper subSql = new SelectHelper(getDBManager(), "SOItem");
        subSql.addLeftJoin("Product", "ID", "SOItem.productID");
        subSql.addLeftJoin("Part", "ID", "Product.partID");

        subSql.addColumn("COUNT(SOItem.ID)");
        subSql.orFilter(new String[]{"Part.typeID", "SOItem.typeID", "SOItem.typeID", },
                new String[]{" = ", " = ", " = ", },
                new String[]{ PartTypeConst.SERVICE.getId()+ "",
                        SOItemTypeConst.MISC_SALE.getId() + "",
                        SOItemTypeConst.ASSOC_PRICE.getId() + ""
                });
        subSql.andFilter("SOItem.statusID", SOItemStatusConst.FULFILLED.getId(), " < ");
        // Link it to the main query
        subSql.andFilter("SOItem.SOID", "Ship.orderID", false);

        sql.addAlias("(" + subSql.toString() + ')', "HasServices");

        sql.andFilter("Ship.statusID", ShipStatusConst.PACKED.getId());
        sql.andFilter("Ship.orderTypeID", 20);
        // Shipments must use one of the listed carriers.
        sql.orFilter("Ship.carrierID", carrierList.toArray());

        
        Object[] locGrpIDs;
        // A null lgList falls back to the session's location groups.
        if (lgList != null) {
            locGrpIDs = lgList;
        } else {
            locGrpIDs = getLocGrpIDs();
        }

        if (locGrpIDs != null && locGrpIDs.length > 0) {
            sql.orFilter("Ship.locationGroupID", locGrpIDs);
        }

        ResultSet rs = sql.runSelect();
        while (rs.next()) {
            Object[] row = {Boolean.FALSE,
                    rs.getString(KEY_ORDER_TYPE),
                    rs.getString(KEY_ORDER_NUMBER),
                    rs.getString(KEY_SHIP_TO_NAME),
                    rs.getInt(KEY_CARTON_COUNT),
                    rs.getString(KEY_CARRIER_NAME),
                    (rs.getInt("HasServices") > 0 ? "Yes": "No"),
                    rs.getInt(KEY_SHIP_ID),
                    rs.getInt(KEY_CUSTOMER_ID),
            };
            list.add(row);
        }
        rs.close();

        return list;
    }

    private ArrayList<Object[]> getShipNowListPO(ArrayList carrierList, Object[] lgList) throws SQLException {
        ArrayList<Object[]> list = new ArrayList<Object[]>();

        // PO LIST
        SelectHelper sql = new SelectHelper(getDBManager(), "Ship", true);
        sql.addInnerJoin("PO", "ID", "Ship.orderID");
        sql.addInnerJoin("Carrier", "ID", "Ship.carrierID");
        sql.addInnerJoin("OrderType", "ID", "Ship.orderTypeID");

        sql.addAlias("OrderType.name", "OrderType");
        sql.addAlias("PO.num", "OrderNumber");
        sql.addAlias("PO.remitToName", "ShipToName");
        sql.addAlias("Ship.cartonCount", "CartonCount");
        sql.addAlias("Carrier.name", "CarrierName");
        sql.addAlias("Ship.ID", "shipID");
        // For purchase orders the vendor ID fills the customer column.
        sql.addAlias("PO.vendorID", "CustomerID");

        SelectHelper subSql = new SelectHelper(getDBManager(), "POItem");
        subSql.addInnerJoin("Part", "ID", "POItem.partID");

        subSql.addColumn("COUNT(POItem.ID)");
        subSql.orFilter(new String[]{"Part.typeID", "POItem.typeID", },
                new String[]{" = ", " = ", },
                new String[]{ PartTypeConst.SERVICE.getId()+ "",
                        POItemTypeConst.MISC_PURCHASE.getId() + "",
                });
        subSql.andFilter("POItem.statusID", POItemStatusConst.FULFILLED.getId(), " < ");
        // Link it to the main query
        subSql.andFilter("POItem.POID", "Ship.orderID", false);

        sql.addAlias("(" + subSql.toString() + ')', "HasServices");
        
        sql.andFilter("Ship.statusID", ShipStatusConst.PACKED.getId());
        sql.andFilter("Ship.orderTypeID", 10);
        sql.orFilter("Ship.carrierID", carrierList.toArray());
        
        Object[] locGrpIDs;
        if (lgList != null) {
            locGrpIDs = lgList;
        } else {
            locGrpIDs = getLocGrpIDs();
        }

        if (locGrpIDs != null && locGrpIDs.length > 0) {
            sql.orFilter("Ship.locationGroupID", locGrpIDs);
        }

        ResultSet rs = sql.runSelect();
        while (rs.next()) {
            Object[] row = {Boolean.FALSE,
                    rs.getString(KEY_ORDER_TYPE),
                    rs.getString(KEY_ORDER_NUMBER),
                    rs.getString(KEY_SHIP_TO_NAME),
                    rs.getInt(KEY_CARTON_COUNT),
                    rs.getString(KEY_CARRIER_NAME),
                    (rs.getInt("HasServices") > 0 ? "Yes": "No"),
                    rs.getInt(KEY_SHIP_ID),
                    rs.getInt(KEY_CUSTOMER_ID),
            };
            list.add(row);
        }
        rs.close();

        return list;
    }

    private ArrayList<Object[]> getShipNowListTO(ArrayList carrierList, Object[] lgList) throws SQLException {
        ArrayList<Object[]> list = new ArrayList<Object[]>();

        String fromLG = "lgFrom";
        String toLG = "lgTo";

        // TO SUB QUERY
        SelectHelper sql = new SelectHelper(getDBManager(), "Ship", true);
        sql.addInnerJoin("XO", "ID", "Ship.orderID");
        sql.addInnerJoin("Carrier", "ID", "Ship.carrierID");
        sql.addInnerJoin("OrderType", "ID", "Ship.orderTypeID");
        sql.addInnerJoinAlias("LocationGroup", fromLG, "ID", "XO.fromLGID");
        sql.addInnerJoinAlias("LocationGroup", toLG, "ID", "XO.shipToLGID");

        sql.addAlias("OrderType.name", KEY_ORDER_TYPE);
        sql.addAlias("XO.num", KEY_ORDER_NUMBER);
        sql.addAlias(fromLG + ".name", fromLG + KEY_SHIP_TO_NAME);
        sql.addAlias(toLG + ".name", toLG + KEY_SHIP_TO_NAME);
        sql.addAlias("Ship.cartonCount", KEY_CARTON_COUNT);
        sql.addAlias("Carrier.name", KEY_CARRIER_NAME);
        sql.addAlias("Ship.ID", KEY_SHIP_ID);
        sql.addAlias("XO.ownerIsFrom", KEY_OWNER_IS_FROM);

        // RELATIVE QUERY
        SelectHelper subSql = new SelectHelper(getDBManager(), "XOItem");
        subSql.addLeftJoin("Part", "ID", "XOItem.partID");

        subSql.addColumn("COUNT(XOItem.ID)");

        // Transfer services are items whose part is a service, or that have no part at all, seen
        // as a null Part.ID through the left join.
        subSql.orFilter(new String[]{"Part.typeID", "Part.ID", },
                new String[]{" = ", " IS ", },
                new String[]{ PartTypeConst.SERVICE.getId()+ "",
                        null});

        subSql.andFilter("XOItem.statusID", TOItemStatusConst.FULFILLED.getId(), " < ");
        // Link it to the main query
        subSql.andFilter("XOItem.XOID", "Ship.orderID", false);


        sql.addAlias("(" + subSql.toString() + ')', "HasServices");

        sql.andFilter("Ship.statusID", ShipStatusConst.PACKED.getId());
        sql.andFilter("Ship.orderTypeID", 40);
        sql.orFilter("Ship.carrierID", carrierList.toArray());


        Object[] locGrpIDs;
        if (lgList != null) {
            locGrpIDs = lgList;
        } else {
            locGrpIDs = getLocGrpIDs();
        }

        if (locGrpIDs != null && locGrpIDs.length > 0) {
            sql.orFilter("Ship.locationGroupID", locGrpIDs);
        }

        ResultSet rs = sql.runSelect();
        while (rs.next()) {
            Object[] row = {Boolean.FALSE,
                    rs.getString(KEY_ORDER_TYPE),
                    rs.getString(KEY_ORDER_NUMBER),
                    (rs.getBoolean(KEY_OWNER_IS_FROM) ?
                            rs.getString(toLG + KEY_SHIP_TO_NAME) : rs.getString(fromLG + KEY_SHIP_TO_NAME)),

                    rs.getInt("CartonCount"),
                    rs.getString("CarrierName"),
                    (rs.getInt("HasServices") > 0 ? "Yes": "No"),
                    rs.getInt(KEY_SHIP_ID),
                    Integer.valueOf(0),
            };
            list.add(row);
        }
        rs.close();

        return list;
    }

    /**
     * Hooks are registered by method name string, so renaming checkUOMDeleteDepenencies or
     * checkCarrierDependencies breaks the hook.
     */
    public void registerHooks(MessageBroadcaster mbc)
    {
        mbc.registerHook(UOMModule.TRIGGER_UOM_DELETE, this, "checkUOMDeleteDepenencies");
        mbc.registerHook(CarrierModule.TRIGGER_DELETE_PRE, this, "checkCarrierDependencies");

    }

    /**
    * counts the ship items that use the given uom id
    * 
    **/
    public int checkUOMDeleteDepenencies(int uomID) throws Exception
    {
        // Counts ship items whose UOM is uomID; a nonzero result means shipping still uses the
        // UOM.
        int count = 0;
        ResultSet results;
        StringBuilder select = new StringBuilder();
        select.append("SELECT count(*) FROM ").append("ShipItem");
        select.append(" WHERE ").append("ShipItem.UOMID").append(" = ").append(uomID);

        results = getDBManager().select(select.toString());
        if(results.next()) {
            count += results.getInt(1);
        }
        results.close();
        return count;
    }
    
    
    /**
     * True when a ship item on a shipment with status below 30 holds a tag of this part; a query
     * error reads as false.
     */
    private Boolean createShipQuery(int partID){
        SelectHelper sql = new SelectHelper(getDBManager(), "ShipItem");
        // The join condition carries both the ID match and the status limit.
        sql.addInnerJoin("Ship", new String[]{"ID", "statusID"}, new String[]{"ShipItem.shipID", "30"}, new String[]{" = ", " < "});
        sql.addInnerJoin("Tag", "ID", "ShipItem.tagID");
        sql.addAlias("ShipItem.qtyShipped", "qtyShipped");
        sql.andFilter("Tag.partID", Integer.valueOf(partID));
        try {
            ResultSet result = sql.runSelect();
            boolean exists = result.next();
            result.close();
            return exists;
            
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
 
    }
    
    public Boolean isPartOnOpenShipment(int partID){
    	
        return ((createShipQuery(partID) || createShipQuery(partID)) || createShipQuery(partID)) ;
    	
    }
    
    
    /********************************************
     * checkCarrierDependencies
     *
     * checks the dependencies on the carriers
     * table.
     ********************************************/
    private int checkCarrierDependencies(int carrierID)
    {
        // Sum of shipments and cartons using the carrier; a failing query contributes zero and the
        // other count is still returned.
        int count = 0;
        ResultSet results;
        String query = "SELECT count(*) FROM Ship WHERE carrierID = " + carrierID;
        try {
            results = getDBManager().select(query);
            if(results.next()) {
                count = results.getInt(1);
            }
            results.getStatement().close();
        } catch (Exception e) {}

        query = "SELECT count(*) FROM ShipCarton WHERE carrierID = " + carrierID;
        try {
            results = getDBManager().select(query);
            if(results.next()) {
                count += results.getInt(1);
            }
            results.getStatement().close();
        } catch (Exception e) {}

        return count;
    }
    
    /********************************************
     * getUOMsWithoutWeightConversion
     *
     * This method iterates through the items to ship and checks the uom. If no conversion
     * can be made between this uom and the default weight uom, then it is added to the
     * returned list.
     ********************************************/    
    public static List<UOM> getUOMsWithoutWeightConversion( ArrayList<ShippingItem> shipItems ){
        // An item's weight UOM is listed when it differs from the default weight UOM and
        // getConversionTo returns null; duplicates are kept, one entry per item.
        List<UOM> invalidUomList = new ArrayList<UOM>(); 
        for( ShippingItem shipItem : shipItems ){
            Integer defaultWeightUomId = Integer.getInteger(PROPERTY_DEFAULT_WEIGHT_UOM, POUNDS_UOM_ID);
            if (shipItem.getWeightUOM().getUOMID() != defaultWeightUomId && 
                    shipItem.getWeightUOM().getConversionTo(defaultWeightUomId) == null ){
                 invalidUomList.add( shipItem.getWeightUOM() );
            }
        }
        return invalidUomList;
    }
}
