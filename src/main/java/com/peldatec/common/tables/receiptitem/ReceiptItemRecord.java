/*
 * Maps one ReceiptItem row to typed accessors: quantities come back as Quantity, costs as Money,
 * dates as Date and flags as boolean. Each setter stores its value under the column name, boxing
 * ints with Integer.valueOf. ReceiptItemManager and ReceiptManager query on the receiptID,
 * orderItemID and shipItemID columns written here. The no-argument constructor starts a
 * "ReceiptItem" record with TABLE_ID, and the other wraps a loaded RecordCore.
 */
package com.peldatec.common.tables.receiptitem;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.Date;

/**
 * A row of the ReceiptItem table.
 */
public class ReceiptItemRecord extends BaseRecord
{
    private static final long serialVersionUID = 1L;

    public static final int TABLE_ID = 630;
    /**
     * RECORD_TYPE holds the same value as TABLE_ID.
     */
    public static final int RECORD_TYPE = TABLE_ID;

    public ReceiptItemRecord()
    {
        super("ReceiptItem", TABLE_ID);
    }

    public ReceiptItemRecord(RecordCore core)
    {
        super(core);
    }

    public Money getBilledTotalCost() { return getMoney("billedTotalCost"); }

    public int getCustomerID() { return getInt("customerID"); }

    public Date getDateReceived() { return getDate("dateReceived"); }

    public Date getDateReconciled() { return getDate("dateReconciled"); }

    public Money getLandedTotalCost() { return getMoney("landedTotalCost"); }

    public int getOrderItemID() { return getInt("orderItemID"); }

    public int getPartID() { return getInt("partID"); }

    public Quantity getQty() { return getQuantity("qty"); }

    public int getReceiptID() { return getInt("receiptID"); }

    public int getStatusID() { return getInt("statusID"); }

    public boolean isBillVendorFlag() { return getBoolean("billVendorFlag"); }

    public boolean isReconciled() { return getBoolean("reconciled"); }

    public void setQty(Quantity v) { setValue("qty", v); }

    /**
     * Setting a nonzero shipItemID takes the row out of ReceiptItemManager.findNotShippedItem,
     * which only returns rows whose shipItemID is NULL or 0.
     */
    public void setShipItemID(int v) { setValue("shipItemID", Integer.valueOf(v)); }

    public void setReceiptID(int v) { setValue("receiptID", Integer.valueOf(v)); }

    public void setOrderItemID(int v) { setValue("orderItemID", Integer.valueOf(v)); }

    public void setOrderTypeID(int v) { setValue("orderTypeID", Integer.valueOf(v)); }

    public void setPartID(int v) { setValue("partID", Integer.valueOf(v)); }

    public void setCustomerID(int v) { setValue("customerID", Integer.valueOf(v)); }

    public void setStatusID(int v) { setValue("statusID", Integer.valueOf(v)); }

    public void setDateReceived(Date v) { setValue("dateReceived", v); }

    public void setUomID(int v) { setValue("uomID", Integer.valueOf(v)); }

    public void setCarrierID(int v) { setValue("carrierID", Integer.valueOf(v)); }
}
