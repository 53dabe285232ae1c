/*
 * Keeps receipts in step with the orders that feed them. The purchase and transfer order overloads
 * of createItemDetailRecord, and the sales order paths receiveMiscItem and updateReceiptDetails,
 * all build items through one private builder that marks them entered and leaves them unsaved.
 * getReceipt finds the order's receipt or saves a new one first, so items can refer to it.
 * updateReceiptDetails compares entered and received items with the order's credit return lines,
 * while removeEnteredItems and deleteReceipts clear out entered items or whole receipts. onInit
 * must run first, because it creates the managers every method uses.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.tables.poitem.POItemRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.receipt.ReceiptManager;
import com.peldatec.common.tables.receipt.ReceiptRecord;
import com.peldatec.common.tables.receiptitem.ReceiptItemManager;
import com.peldatec.common.tables.receiptitem.ReceiptItemRecord;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.xoitem.XOItemRecord;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.util.Quantity;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The receiving module: the receipt of an order (a Receipt row, one for each order, named by the
 * order's ID and type: 10 purchase, 20 sales, 40 transfer order) and its items (ReceiptItem rows),
 * what is awaited (entered), received, reconciled or fulfilled. Nothing is committed here unless
 * a method says so; the calling module commits with its own work.
 */
public class ReceivingModule extends EVEModule
{
    public static final String MODULE_NAME = "Receiving";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    /**
     * Fired when receipt items of a purchase order are reconciled, with the items (the record
     * list "ReceiptItemDetails") and the order's ID ("Purchase Order").
     */
    public static final int TRIGGER_RECONCILED_ITEMS = "receiving Reconciled Items".hashCode();

    /** The status of an open receipt (Receipt.statusID). */
    public static final int RECEIPT_STATUS_OPEN = 10;

    /** The statuses of an entered and of a fulfilled receipt item (ReceiptItem.statusID). */
    public static final int ITEM_STATUS_ENTERED = 10;
    /**
     * Any status other than ITEM_STATUS_ENTERED counts as received in updateReceiptDetails and
     * keeps the receipt in removeEnteredItems.
     */
    public static final int ITEM_STATUS_FULFILLED = 40;

    /**
     * Private, so outside callers pass the raw type number, for example 20 for a sales order, as
     * orderTypeID.
     */
    private static final int ORDER_TYPE_PO = 10;
    private static final int ORDER_TYPE_SO = 20;
    private static final int ORDER_TYPE_TO = 40;

    /**
     * All five managers are set only in onInit.
     */
    private ReceiptManager receiptManager = null;
    private ReceiptItemManager receiptItemManager = null;
    private SOManager soManager = null;
    private SOItemManager soItemManager = null;
    private ProductManager productManager = null;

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
        receiptManager = new ReceiptManager(getDBManager());
        receiptItemManager = new ReceiptItemManager(getDBManager());
        soManager = new SOManager(getDBManager());
        soItemManager = new SOItemManager(getDBManager());
        productManager = new ProductManager(getDBManager());
    }

    /**
     * A new, unsaved, entered item of the receipt awaiting the quantity of the transfer order item,
     * brought by the carrier.
     */
    public ReceiptItemRecord createItemDetailRecord(XOItemRecord toItem, Quantity qty, int receiptID, int carrierID)
    {
        // The part and unit come from the transfer order item; only the quantity is the caller's.
        return createItemDetailRecord(ORDER_TYPE_TO, toItem.getID(), toItem.getPartID(), toItem.getUOMID(), qty,
                receiptID, carrierID);
    }

    /**
     * A new, unsaved, entered item of the receipt awaiting the quantity of the purchase order item,
     * brought by the carrier.
     */
    public ReceiptItemRecord createItemDetailRecord(POItemRecord poItem, Quantity qty, int receiptID, int carrierID)
    {
        return createItemDetailRecord(ORDER_TYPE_PO, poItem.getID(), poItem.getPartID(), poItem.getUOMID(), qty,
                receiptID, carrierID);
    }

    /**
     * Shared by every item builder; nothing is saved here, so the caller decides whether to save
     * the item or change it first.
     */
    private ReceiptItemRecord createItemDetailRecord(int orderTypeID, int orderItemID, int partID, int uomID,
                                                     Quantity qty, int receiptID, int carrierID)
    {
        // A new record has no ID until it is saved.
        ReceiptItemRecord item = receiptItemManager.getNewRecord();
        item.setReceiptID(receiptID);
        item.setOrderTypeID(orderTypeID);
        item.setOrderItemID(orderItemID);
        item.setPartID(partID);
        item.setUomID(uomID);
        item.setQty(qty);
        item.setCarrierID(carrierID);
        item.setStatusID(ITEM_STATUS_ENTERED);
        return item;
    }

    /**
     * Receives a fulfilled miscellaneous or service credit line of a sales order at once: a
     * fulfilled receipt item for its whole quantity, dated now.
     */
    public void receiveMiscItem(int orderItemID, int orderTypeID) throws SQLException
    {
        SOItemRecord soItem = soItemManager.findByID(orderItemID);
        SORecord so = soManager.findByID(soItem.getSOID());
        // getReceipt saves a new receipt before the item is built, so the item always points at a
        // stored receipt; the item takes the line's whole quantity to fulfill.
        ReceiptItemRecord item = createSOItemDetail(getReceipt(so.getID(), orderTypeID, so.getLocationGroupID()), so,
                soItem, soItem.getQtyToFulfill());
        // Overrides the entered status the builder set, since the item counts as received at once.
        item.setStatusID(ITEM_STATUS_FULFILLED);
        item.setDateReceived(new Date());
        save(item);
    }

    /**
     * Brings the entered items of a sales order's receipt in line with its credit return lines:
     * each open line awaits what is left of it once its received items are counted; the entered
     * items of other lines go. Commits when commit is true.
     */
    public void updateReceiptDetails(int orderID, int orderTypeID, boolean commit) throws SQLException, InvalidTypeException
    {
        SORecord so = soManager.findByID(orderID);
        ReceiptRecord receipt = receiptManager.findByOrderID(orderID, orderTypeID);
        // Entered items are keyed by order line; received holds, per line, the summed quantity of
        // every non-entered item.
        HashMap<Integer, ReceiptItemRecord> entered = new HashMap<Integer, ReceiptItemRecord>();
        HashMap<Integer, Quantity> received = new HashMap<Integer, Quantity>();
        if (receipt != null) {
            for (ReceiptItemRecord item : receiptItemManager.findAllByReceiptID(receipt.getID())) {
                if (item.getStatusID() == ITEM_STATUS_ENTERED) {
                    entered.put(Integer.valueOf(item.getOrderItemID()), item);
                }
                else {
                    Quantity before = received.get(Integer.valueOf(item.getOrderItemID()));
                    received.put(Integer.valueOf(item.getOrderItemID()),
                            before == null ? item.getQty() : before.add(item.getQty()));
                }
            }
        }
        for (SOItemRecord soItem : soItemManager.findAllBySOID(orderID)) {
            // Only live credit return lines await goods; entered items of skipped lines stay in
            // the map and are deleted below.
            if (soItem.getTypeID() != SOItemTypeConst.CREDIT_RETURN.getId()
                    || soItem.getStatusID() == SOItemStatusConst.VOID.getId()
                    || soItem.getStatusID() == SOItemStatusConst.CLOSED_SHORT.getId()) {
                continue;
            }
            // For example, with 5 to fulfill and 3 received, the line still awaits 2.
            Quantity awaited = soItem.getQtyToFulfill();
            Quantity done = received.get(Integer.valueOf(soItem.getID()));
            if (done != null) {
                awaited = awaited.subtract(done);
            }
            // When the line is fully received, or over-received, nothing is awaited; its entered
            // item stays in the map and is deleted below.
            if (!awaited.greaterThan(0)) {
                continue;
            }
            // Removing the item from the map both reuses it and keeps it from being deleted after
            // the loop.
            ReceiptItemRecord item = entered.remove(Integer.valueOf(soItem.getID()));
            if (item == null) {
                // The receipt is created only when a new item needs one, so an order with nothing
                // awaited gets no empty receipt.
                if (receipt == null) {
                    receipt = getReceipt(orderID, orderTypeID, so.getLocationGroupID());
                }
                item = createSOItemDetail(receipt, so, soItem, awaited);
            }
            // Also corrects the quantity of a reused entered item to what is still awaited.
            item.setQty(awaited);
            save(item);
        }
        // What is left are entered items whose lines no longer await anything.
        for (ReceiptItemRecord item : entered.values()) {
            delete(item);
        }
        if (commit) {
            commit();
        }
    }

    /**
     * Deletes the entered (not yet received) items of the order's receipt, and the receipt when
     * nothing is left on it.
     */
    public void removeEnteredItems(int orderID, int orderTypeID) throws SQLException
    {
        ReceiptRecord receipt = receiptManager.findByOrderID(orderID, orderTypeID);
        if (receipt == null) {
            return;
        }
        ArrayList<ReceiptItemRecord> items = receiptItemManager.findAllByReceiptID(receipt.getID());
        // Counts the items that were already received; these are never deleted here.
        int kept = 0;
        for (ReceiptItemRecord item : items) {
            if (item.getStatusID() == ITEM_STATUS_ENTERED) {
                delete(item);
            }
            else {
                kept++;
            }
        }
        // The receipt goes only when no received item remains, which also covers a receipt that
        // had no items.
        if (kept == 0) {
            delete(receipt);
        }
    }

    /**
     * Deletes the receipts of the order with all their items.
     */
    public void deleteReceipts(int orderID, int orderTypeID) throws SQLException
    {
        ReceiptRecord receipt;
        // Looks up again after each delete until none is found, so an order with several receipts
        // loses them all.
        while ((receipt = receiptManager.findByOrderID(orderID, orderTypeID)) != null) {
            // Items are deleted before their receipt.
            for (ReceiptItemRecord item : receiptItemManager.findAllByReceiptID(receipt.getID())) {
                delete(item);
            }
            delete(receipt);
        }
    }

    /**
     * The order's receipt; a new open one, saved, when it has none.
     */
    private ReceiptRecord getReceipt(int orderID, int orderTypeID, int locationGroupID) throws SQLException
    {
        ReceiptRecord receipt = receiptManager.findByOrderID(orderID, orderTypeID);
        if (receipt == null) {
            receipt = receiptManager.getNewRecord();
            receipt.setOrderID(orderID);
            receipt.setOrderTypeID(orderTypeID);
            receipt.setLocationGroupID(locationGroupID);
            receipt.setStatusID(RECEIPT_STATUS_OPEN);
            // Saved at once so that items built next refer to a stored receipt.
            save(receipt);
        }
        return receipt;
    }

    /**
     * A new, unsaved, entered item of the receipt for the quantity of the sales order line.
     */
    private ReceiptItemRecord createSOItemDetail(ReceiptRecord receipt, SORecord so, SOItemRecord soItem, Quantity qty)
            throws SQLException
    {
        // The part is 0 when the line has no product or the product is gone.
        int partID = 0;
        if (soItem.getProductID() > 0) {
            ProductRecord product = productManager.findByID(soItem.getProductID());
            partID = product == null ? 0 : product.getPartID();
        }
        // Sales order items carry no carrier, so the carrier is 0.
        ReceiptItemRecord item = createItemDetailRecord(ORDER_TYPE_SO, soItem.getID(), partID, soItem.getUOMID(), qty,
                receipt.getID(), 0);
        // The receipt item also records the order's customer.
        item.setCustomerID(so.getCustomerID());
        return item;
    }
}
