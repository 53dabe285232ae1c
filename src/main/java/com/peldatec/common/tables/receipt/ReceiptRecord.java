/*
 * Maps one Receipt row. orderID, orderTypeID, statusID and locationGroupID are written through
 * setValue and match the columns ReceiptManager filters on, while dateBilled and refNo can only be
 * read. The no-argument constructor starts a "Receipt" record with TABLE_ID, and the other wraps a
 * loaded RecordCore.
 */
package com.peldatec.common.tables.receipt;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

import java.util.Date;

/**
 * A row of the Receipt table.
 */
public class ReceiptRecord extends BaseRecord
{
    private static final long serialVersionUID = 1L;

    public static final int TABLE_ID = 620;

    public ReceiptRecord()
    {
        super("Receipt", TABLE_ID);
    }

    public ReceiptRecord(RecordCore core)
    {
        super(core);
    }

    public Date getDateBilled() { return getDate("dateBilled"); }

    public int getOrderID() { return getInt("orderID"); }

    public String getRefNo() { return getString("refNo"); }

    public int getStatusID() { return getInt("statusID"); }

    public void setOrderID(int v) { setValue("orderID", Integer.valueOf(v)); }

    public void setOrderTypeID(int v) { setValue("orderTypeID", Integer.valueOf(v)); }

    public void setStatusID(int v) { setValue("statusID", Integer.valueOf(v)); }

    public void setLocationGroupID(int v) { setValue("locationGroupID", Integer.valueOf(v)); }
}
