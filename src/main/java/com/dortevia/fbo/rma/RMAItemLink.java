/*
 * Holds one link as an immutable value: every field is final, set once by the constructor, and
 * only read afterwards. The linked record is named both by table and record IDs and by its order's
 * type and number. Nothing checks one against the other.
 */
package com.dortevia.fbo.rma;

import java.io.Serializable;

/**
 * A link of an RMA item to a record of another order (an ObjectToObject row): the table and ID of
 * the linked record, the type and number of its order, and what the link means (such as
 * "Original Sales Order").
 */
public class RMAItemLink implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int linkID;
    private final String description;
    private final int toTable;
    private final int toRecord;
    private final String orderType;
    private final String orderNum;

    /**
     * Stores the arguments in order with no null or range checks, so swapping two of the int or
     * String arguments passes unnoticed.
     */
    public RMAItemLink(int linkID, String description, int toTable, int toRecord, String orderType, String orderNum)
    {
        this.linkID = linkID;
        this.description = description;
        this.toTable = toTable;
        this.toRecord = toRecord;
        this.orderType = orderType;
        this.orderNum = orderNum;
    }

    /**
     * The ID of the link's row.
     */
    public int getLinkID()
    {
        return linkID;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * The RECORD_TYPE of the linked record's table.
     */
    public int getToTable()
    {
        return toTable;
    }

    /**
     * The ID of the linked record.
     */
    public int getToRecord()
    {
        return toRecord;
    }

    /**
     * The short name of the linked order's type, such as "SO".
     */
    public String getOrderType()
    {
        return orderType;
    }

    public String getOrderNum()
    {
        return orderNum;
    }
}
