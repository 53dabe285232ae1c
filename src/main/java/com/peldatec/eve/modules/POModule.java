/*
 * Keeps purchase orders and their items in step. The order's status is recomputed from its items'
 * statuses whenever items change, item deletes pass through a pre-delete trigger, and fulfillment
 * is announced through a trigger whose answer code decides whether it fails. so2po walks a sales
 * order's open sale lines, sizes each one against stock when asked, and groups them into one new
 * bid request order per default vendor, each numbered from the auto number property. The two
 * record managers are built in onInit, which must run before any of these methods.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.tables.contact.ContactManager;
import com.peldatec.common.tables.contact.ContactRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.po.POManager;
import com.peldatec.common.tables.po.PORecord;
import com.peldatec.common.tables.poitem.POItemManager;
import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.common.tables.vendorparts.VendorPartsManager;
import com.peldatec.common.tables.vendorparts.VendorPartsRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logicImpl.setup.LogicSysPropertiesImpl;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.Quantity;
import com.dortevia.sdk.constants.POItemStatusConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.annotation.Transactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * The purchase order module (PO and POItem rows). Picking and shipping call updateStatus after they
 * change the items of an order, shipping fires the PO item fulfilled trigger through
 * firePOItemFulfilled, and the sales order module creates purchase orders from a sales order
 * through so2po.
 */
public class POModule extends EVEModule
{
    private static final Log logger = LogFactory.getLog(POModule.class);

    public static final String MODULE_NAME = "Purchase Order";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    /**
     * Fired when a quantity of a PO item is fulfilled, with KEY_POITEM_ID, KEY_QTY and
     * KEY_REF_ITEM_ID (the shipment or receipt item that fulfilled it); a non-zero answer fails
     * the fulfillment.
     */
    public static final int TRIGGER_POITEM_FULFILLED = "poItem Fulfilled".hashCode();

    /**
     * Fired before a PO item is deleted, with KEY_POITEM_ID; a non-zero answer stops the delete.
     */
    public static final int TRIGGER_DELETE_ITEM_PRE = "poItem Delete Pre".hashCode();

    /**
     * Keys of the trigger events; hooks read the values under these names.
     */
    public static final String KEY_POITEM_ID = "poItemID";
    public static final String KEY_QTY = "qty";
    public static final String KEY_REF_ITEM_ID = "refItemID";

    /** The type of a purchase order that is neither a drop ship nor an outsourcing order. */
    public static final int TYPE_STANDARD = 10;

    /** The SysProperties key of the next purchase order number. */
    public static final String PROPERTY_AUTO_NUMBER = "Auto PO Number";

    private LogicAddress addressLogic;

    /**
     * Built in onInit from the module's DB manager; both are null before it runs.
     */
    private POManager poManager = null;
    private POItemManager poItemManager = null;

    public POModule(LogicAddress addressLogic)
    {
        this.addressLogic = addressLogic;
    }

    @Override
    public String getModuleName()
    {
        return MODULE_NAME;
    }

    @Override
    public String[] getAccessList()
    {
        return ACCESS_KEY_LIST;
    }

    @Override
    public void onInit()
    {
        super.onInit();
        poManager = new POManager(getDBManager());
        poItemManager = new POItemManager(getDBManager());
    }

    /**
     * Tells the hooks that the quantity of the PO item was fulfilled by the item refItemID.
     *
     * @throws Exception when a hook fails (52: accounting could not record it)
     */
    public void firePOItemFulfilled(int poItemID, Quantity qty, int refItemID) throws Exception
    {
        EVEvent trigger = EVEventUtil.createEvent();
        trigger.add(KEY_POITEM_ID, poItemID);
        trigger.add(KEY_QTY, qty);
        trigger.add(KEY_REF_ITEM_ID, refItemID);
        // The trigger ID is a String hashCode, which Java defines exactly, so it matches in every
        // JVM. An answer of 0 means no hook refused.
        int errorCode = getBroadcaster().fireTrigger(TRIGGER_POITEM_FULFILLED, trigger);
        // 52 is tested before the general non-zero case; otherwise it would get the generic
        // message.
        if (errorCode == 52) {
            throw new Exception("Error fulfilling PO.  Accounting had errors recording this PO's transaction.");
        }
        if (errorCode != 0) {
            throw new Exception("Error fulfilling PO.  One of the PO Module's dependencies failed on POItemFulfillment trigger.");
        }
    }

    public void updateStatus(int poID) throws SQLException
    {
        // Looks the order up by ID and recomputes its status from its saved items.
        updateStatus(poManager.findByID(poID));
    }

    /**
     * Sets the order's status from its items and saves it: void when every item is void;
     * fulfilled when every other item is fulfilled; closed short when every other item is
     * fulfilled or closed short, one at least closed short. An order without items keeps its
     * status; one that ended but has an open item again goes back to issued; an open order keeps
     * its status.
     */
    public void updateStatus(PORecord poRecord) throws SQLException
    {
        // Each flag records that at least one item has that status. Any status other than void,
        // closed short or fulfilled counts as open.
        boolean open = false;
        boolean closedShort = false;
        boolean fulfilled = false;
        boolean voided = false;
        for (POItemRecord item : poItemManager.findAllByPOID(poRecord.getID())) {
            if (item.getStatusID() == POItemStatusConst.VOID.getId()) {
                voided = true;
            }
            else if (item.getStatusID() == POItemStatusConst.CLOSED_SHORT.getId()) {
                closedShort = true;
            }
            else if (item.getStatusID() == POItemStatusConst.FULFILLED.getId()) {
                fulfilled = true;
            }
            else {
                open = true;
            }
        }
        // The branches run in priority order: any open item wins, then closed short, then
        // fulfilled, then void. For example, items fulfilled, void and closed short give closed
        // short; items fulfilled and void give fulfilled; only void items give void.
        if (open) {
            // Status IDs at or above fulfilled's are taken as ended, and only those are moved back
            // to issued. An order whose status ID is below fulfilled's keeps it.
            if (poRecord.getStatusID() >= POStatusConst.FULFILLED.getId()) {
                poRecord.setStatusID(POStatusConst.ISSUED.getId());
            }
        }
        else if (closedShort) {
            poRecord.setStatusID(POStatusConst.CLOSED_SHORT.getId());
        }
        else if (fulfilled) {
            poRecord.setStatusID(POStatusConst.FULFILLED.getId());
        }
        else if (voided) {
            poRecord.setStatusID(POStatusConst.VOID.getId());
        }
        // The order is saved on every call, even when nothing changed, as with an order that has
        // no items.
        save(poRecord);
    }

    /**
     * Whether no purchase order has that number yet.
     */
    public boolean isPONumUnique(String num) throws SQLException
    {
        // findByNum returns null for a number no order uses yet.
        return poManager.findByNum(num) == null;
    }

    /**
     * Deletes the PO item KEY_POITEM_ID unless a hook of TRIGGER_DELETE_ITEM_PRE refuses, updates
     * the order's status and commits. Only an item nothing was done with yet (entered) is deleted.
     */
    @ClientCalled
    @Transactional
    public EVEvent deletePOItem(EVEvent request) throws SQLException
    {
        int poItemID = request.getInt(KEY_POITEM_ID);
        POItemRecord poItem = poItemManager.findByID(poItemID);
        // A missing item passes this test and reaches deleteRecord together with its "no PO item"
        // exception.
        if (poItem != null && poItem.getStatusID() != POItemStatusConst.ENTERED.getId()) {
            return EVEventUtil.exceptionEvent(request, new Exception("Only an entered PO item can be deleted."));
        }
        // deleteRecord gets the record, the exception for a missing record, the pre-delete trigger
        // with its event, a builder for the refusal exception, and null for any extra delete work.
        EVEvent response = deleteRecord(request, poItem, new Exception("There is no PO item " + poItemID + "."),
                TRIGGER_DELETE_ITEM_PRE, triggerEvent(KEY_POITEM_ID, poItemID),
                item -> new Exception("The PO item cannot be deleted."), null);
        // Only a plain response, not an exception event, means the item is gone, so only then is
        // the status recomputed. For example, deleting the last entered item of an order whose
        // other items are fulfilled turns the order fulfilled.
        if (response.getMessageType() == MesgConst.MESG_RESPONSE) {
            updateStatus(poItem.getPOID());
        }
        return response;
    }

    /**
     * Creates bid request purchase orders for the open sale lines of the sales order, one order
     * for each default vendor of their parts, numbered from "Auto PO Number". soToPOOption says
     * which lines and how much: every line for what is left to fulfill (10), lines whose part is
     * short in the order's location group for the shortage (20), or for what is left to fulfill
     * (30). Nothing is committed here.
     *
     * @return the numbers of the created orders, separated by ", "; null when none was created
     * @throws FBException 14 when the sales order already has vendor POs and createAnyway is false
     */
    public String so2po(SO so, boolean createAnyway, int soToPOOption) throws Exception
    {
        // An empty vendor PO string counts as none. The null check comes first, so length is never
        // called on null.
        if (!createAnyway && so.getVendorPO() != null && so.getVendorPO().length() > 0) {
            throw new FBException(14, so.getNum(), so.getVendorPO());
        }
        VendorPartsManager vendorPartsManager = new VendorPartsManager(getDBManager());
        PartManager partManager = new PartManager(getDBManager());
        InventoryModule inventoryModule = getInstance(InventoryModule.class);
        // Holds one order per vendor ID. Insertion order keeps the returned numbers in the order
        // the orders were created, which follows the sales order's lines.
        LinkedHashMap<Integer, PORecord> poByVendor = new LinkedHashMap<Integer, PORecord>();

        // Sales order lines are numbered from 1 up to getNumItems.
        for (int line = 1; line <= so.getNumItems(); line++) {
            SOItem soItem = so.getItem(line);
            SOItemStatusConst status = soItem.getStatus();
            // Only open sale lines that have a part are ordered.
            if (soItem.getType() != SOItemTypeConst.SALE || soItem.getPartID() <= 0
                    || status == SOItemStatusConst.FULFILLED || status == SOItemStatusConst.CLOSED_SHORT
                    || status == SOItemStatusConst.VOID) {
                continue;
            }
            PartRecord part = partManager.findByID(soItem.getPartID());
            // This is what remains to fulfill, in the sales line's own unit.
            Quantity qty = soItem.getQtyToFulfill().subtract(soItem.getQtyFulfilled());
            // The short options compare stock in the part's unit. For example, 10 left to fulfill
            // and 4 available in the order's location group give a shortage of 6, and a line with
            // no shortage is skipped. The short-quantity option then orders 6, converted back to
            // the line's unit, while the other short option keeps the full 10.
            if (soToPOOption != SOModule.PROPERTY_SO_TO_PO_OPTION_ALL_ITEMS) {
                Quantity needed = convert(qty, soItem.getUOMID(), part.getUomID(), part);
                Quantity available = inventoryModule.getQtyAvailable(part.getID(),
                        new Object[] {Integer.valueOf(so.getLocationGroupID())});
                Quantity shortage = needed.subtract(available);
                if (!shortage.greaterThan(0)) {
                    continue;
                }
                if (soToPOOption == SOModule.PROPERTY_SO_TO_PO_OPTION_SHORT_ITEMS_QTY_SHORT) {
                    qty = convert(shortage, part.getUomID(), soItem.getUOMID(), part);
                }
            }
            // A line with nothing left, such as 5 to fulfill and 5 fulfilled, is skipped under
            // every option.
            if (!qty.greaterThan(0)) {
                continue;
            }
            VendorPartsRecord vendorPart = vendorPartsManager.findDefaultForPartID(part.getID(), true);
            // A part with no default vendor stops the whole call instead of skipping the line.
            if (vendorPart == null) {
                throw new FBException("Part #" + part.getNum() + " has no default vendor. An active vendor must be set first.");
            }
            PORecord po = poByVendor.get(Integer.valueOf(vendorPart.getVendorID()));
            // The first line for a vendor creates that vendor's order; later lines for the same
            // vendor add items to it.
            if (po == null) {
                po = createPO(so, vendorPart.getVendorID());
                poByVendor.put(Integer.valueOf(vendorPart.getVendorID()), po);
            }
            // The vendor's unit when the vendor part names one, else the part's own
            int uomID = vendorPart.getUOMID() > 0 ? vendorPart.getUOMID() : part.getUomID();
            // The quantity is converted from the sales line's unit into the unit the order item
            // uses.
            addPOItem(po, part, vendorPart, soItem, uomID, convert(qty, soItem.getUOMID(), uomID, part));
        }

        // Returning null instead of an empty string tells the caller no order was made, for
        // example when every line was already fulfilled or in stock.
        if (poByVendor.isEmpty()) {
            return null;
        }
        // Joins the numbers with ", ", with no separator before the first.
        StringBuilder nums = new StringBuilder();
        for (PORecord po : poByVendor.values()) {
            if (nums.length() > 0) {
                nums.append(", ");
            }
            nums.append(po.getNum());
        }
        logger.info("Created purchase orders " + nums + " for SO " + so.getNum());
        return nums.toString();
    }

    /**
     * The quantity of the part in another unit.
     *
     * @throws FBException when no conversion joins the units
     */
    private Quantity convert(Quantity qty, int fromUOMID, int toUOMID, PartRecord part) throws FBException
    {
        // The part is passed in only to name it in the error message.
        Quantity converted = UOMModule.convertQty(qty, fromUOMID, toUOMID);
        if (converted == null) {
            throw new FBException("Part #" + part.getNum() + ": no conversion joins the units " + fromUOMID + " and "
                    + toUOMID + ".");
        }
        return converted;
    }

    private PORecord createPO(SO so, int vendorID) throws Exception
    {
        VendorRecord vendor = new VendorManager(getDBManager()).findByID(vendorID);
        // Takes the next number from the auto number property. A number some order already uses
        // stops the call with a duplicate-number error.
        String num = LogicSysPropertiesImpl.getIncPropertyNotNull(this, PROPERTY_AUTO_NUMBER, false);
        if (!isPONumUnique(num)) {
            throw new ExceptionMainFree(CodeObjectConst.PURCHASE_ORDER, CodeErrorConst.DUPLICATE_NUM);
        }
        // One timestamp serves as the created date, the revision date and, when the sales order
        // has none, the first ship date.
        Date now = new Date();
        PORecord po = poManager.getNewRecord();
        po.setNum(num);
        po.setVendorID(vendorID);
        po.setTypeID(TYPE_STANDARD);
        po.setStatusID(POStatusConst.BID_REQUEST.getId());
        po.setDateCreated(now);
        po.setDateRevision(now);
        po.setDateFirstShip(so.getDateFirstShip() == null ? now : so.getDateFirstShip());
        po.setLocationGroupID(so.getLocationGroupID());
        // Location group and class come from the sales order; carrier, payment terms and ship
        // terms come from the vendor's defaults.
        po.setQbClassID(so.getQbClassID());
        po.setCarrierID(vendor.getDefaultCarrierID());
        po.setPaymentTermsID(vendor.getDefaultPaymentTermsID());
        po.setShipTermsID(vendor.getDefaultShipTermsID());
        po.setCustomerSO(so.getNum());
        po.setNote("Created for SO #" + so.getNum());
        // Without a session there is no username variable to read, so the field keeps whatever the
        // new record holds.
        if (getSession() != null) {
            po.setUsername((String) getVariable("username"));
        }
        // The vendor contact is the name on the vendor account's default contact of the main type;
        // when there is none it stays unset.
        ContactRecord contact = ContactManager.getInstance(getDBManager()).findDefaultByType(vendor.getAccountID(),
                AddressInformationTypeConst.MAIN);
        if (contact != null) {
            po.setVendorContact(contact.getContactName());
        }
        // The order is saved before any item is added, because addPOItem links items through
        // po.getID() and counts the order's saved items.
        save(po);
        return po;
    }

    private void addPOItem(PORecord po, PartRecord part, VendorPartsRecord vendorPart, SOItem soItem, int uomID,
            Quantity qty) throws SQLException
    {
        POItemRecord poItem = poItemManager.getNewRecord();
        // setData runs first, so the fields set below override anything it copied from the part.
        poItem.setData(part);
        poItem.setPOID(po.getID());
        // The line number is the count of saved items plus 1; the third line added to a new order
        // gets 3. Each item is saved before the next one is counted.
        poItem.setPOLineItem(poItemManager.findAllByPOID(po.getID()).size() + 1);
        poItem.setTypeID(POItemTypeConst.PURCHASE.getId());
        // New items start as entered, with nothing fulfilled or picked, which is the only state
        // deletePOItem accepts.
        poItem.setStatusID(POItemStatusConst.ENTERED.getId());
        poItem.setUOMID(uomID);
        poItem.setQtyToFulfill(qty);
        poItem.setQtyFulfilled(Quantity.quantityZero);
        poItem.setQtyPicked(Quantity.quantityZero);
        poItem.setVendorPartNum(vendorPart.getVendorPartNumber());
        // Cost and vendor part number come from the vendor part; class and scheduled date follow
        // the sales line.
        poItem.setUnitCost(vendorPart.getLastCost());
        poItem.setQbClassID(soItem.getQbClassID());
        poItem.setDateScheduledFulfillment(soItem.getDateScheduledFulfillment());
        save(poItem);
    }
}
