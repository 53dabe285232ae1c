/*
 * Builds one OrderHistory row for writing: the order it belongs to, the record the event concerns,
 * a comment, the user and the creation date, each under its column name.
 */
package com.peldatec.common.tables.orderhistory;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

import java.util.Date;

/**
 * A row of the OrderHistory table: one event in the life of an order (a pick or shipment created,
 * shipped, deleted ...), with the record it concerns.
 */
public class OrderHistoryRecord extends BaseRecord
{
    /**
     * Java serialization compares this value when reading OrderHistoryRecord objects back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Table number 875, passed to BaseRecord with the name OrderHistory by the no-argument
     * constructor.
     */
    public static final int TABLE_ID = 875;

    public OrderHistoryRecord()
    {
        super("OrderHistory", TABLE_ID);
    }

    public OrderHistoryRecord(RecordCore core)
    {
        super(core);
    }

    /**
     * orderTypeID and orderID are set separately from tableID and recordID, so one event row holds
     * both the order and the record it concerns.
     */
    public void setOrderTypeID(int v) { setValue("orderTypeID", Integer.valueOf(v)); }

    public void setOrderID(int v) { setValue("orderID", Integer.valueOf(v)); }

    public void setComment(String v) { setValue("comment", v); }

    public void setTableID(int v) { setValue("tableID", Integer.valueOf(v)); }

    public void setRecordID(int v) { setValue("recordID", Integer.valueOf(v)); }

    public void setUserID(int v) { setValue("userID", Integer.valueOf(v)); }

    public void setDateCreated(Date v) { setValue("dateCreated", v); }
}
