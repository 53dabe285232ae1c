/*
 * Gives typed access to one XOItem row, reading and writing columns by name through BaseRecord.
 * The quantity columns come back as Quantity, and the setters cover status, the picked, fulfilled
 * and to-fulfil quantities, and dateLastFulfillment. Rows found by XOItemManager.findAllByTOID
 * come through the RecordCore constructor; a new row starts from the no-argument one, with table
 * "XOItem" and TABLE_ID.
 */
package com.peldatec.common.tables.xoitem;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Quantity;

import java.util.Date;

/**
 * A row of the XOItem table.
 */
public class XOItemRecord extends BaseRecord
{
    private static final long serialVersionUID = 1L;

    /**
     * Handed to BaseRecord, together with the table name, by the no-argument constructor.
     */
    public static final int TABLE_ID = 860;

    public XOItemRecord()
    {
        super("XOItem", TABLE_ID);
    }

    public XOItemRecord(RecordCore core)
    {
        super(core);
    }

    public Date getDateScheduledFulfillment() { return getDate("dateScheduledFulfillment"); }

    public int getLineItem() { return getInt("lineItem"); }

    public int getPartID() { return getInt("partID"); }

    public String getPartNum() { return getString("partNum"); }

    public Quantity getQtyFulfilled() { return getQuantity("qtyFulfilled"); }

    public Quantity getQtyPicked() { return getQuantity("qtyPicked"); }

    public Quantity getQtyToFulfill() { return getQuantity("qtyToFulfill"); }

    public int getStatusID() { return getInt("statusID"); }

    public int getTypeID() { return getInt("typeID"); }

    public int getUOMID() { return getInt("UOMID"); }

    public void setDateLastFulfillment(Date v) { setValue("dateLastFulfillment", v); }

    public void setQtyFulfilled(Quantity v) { setValue("qtyFulfilled", v); }

    public void setQtyPicked(Quantity v) { setValue("qtyPicked", v); }

    public void setQtyToFulfill(Quantity v) { setValue("qtyToFulfill", v); }

    public void setStatusID(int v) { setValue("statusID", Integer.valueOf(v)); }
}
