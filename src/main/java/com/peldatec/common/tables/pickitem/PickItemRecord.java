/*
 * Holds one PickItem row: which pick and slot it sits in, which order, order line and part it
 * serves, its quantity and unit, its source location and tags, and its status. PickItemManager
 * filters on pickID, slotNum, orderID, orderTypeID, orderItemID and statusID.
 */
package com.peldatec.common.tables.pickitem;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Quantity;

/**
 * A row of the PickItem table.
 */
public class PickItemRecord extends BaseRecord
{
    /**
     * Fixed serial version for Java serialization of the record.
     */
    private static final long serialVersionUID = 1L;

    public static final int TABLE_ID = 440;
    /**
     * Same value as TABLE_ID, under a second name.
     */
    public static final int RECORD_TYPE = TABLE_ID;

    /**
     * Starts a new record tied to the table name PickItem and to TABLE_ID.
     */
    public PickItemRecord()
    {
        super("PickItem", TABLE_ID);
    }

    /**
     * Takes its column values from an existing RecordCore.
     */
    public PickItemRecord(RecordCore core)
    {
        super(core);
    }

    public int getDestTagID() { return getInt("destTagID"); }

    public int getOrderID() { return getInt("orderID"); }

    public int getOrderItemID() { return getInt("orderItemID"); }

    /**
     * orderTypeID tells which order table orderID refers to; PickItemManager matches 10 against
     * PO, 20 against SO and 40 against XO.
     */
    public int getOrderTypeID() { return getInt("orderTypeID"); }

    public int getPartID() { return getInt("partID"); }

    public int getPickID() { return getInt("pickID"); }

    /**
     * The qty column is read as a Quantity, not as a number.
     */
    public Quantity getQty() { return getQuantity("qty"); }

    public int getSrcLocationID() { return getInt("srcLocationID"); }

    public int getSrcTagID() { return getInt("srcTagID"); }

    public int getStatusID() { return getInt("statusID"); }

    public int getTagID() { return getInt("tagID"); }

    public int getTypeID() { return getInt("typeID"); }

    /**
     * The column name is UOMID in capitals, the same as in setUOMID.
     */
    public int getUOMID() { return getInt("UOMID"); }

    public void setDestTagID(int v) { setValue("destTagID", Integer.valueOf(v)); }

    public void setOrderID(int v) { setValue("orderID", Integer.valueOf(v)); }

    public void setOrderItemID(int v) { setValue("orderItemID", Integer.valueOf(v)); }

    public void setOrderTypeID(int v) { setValue("orderTypeID", Integer.valueOf(v)); }

    public void setPartID(int v) { setValue("partID", Integer.valueOf(v)); }

    public void setPickID(int v) { setValue("pickID", Integer.valueOf(v)); }

    public void setQty(Quantity v) { setValue("qty", v); }

    /**
     * slotNum sets the order of a pick's items in PickItemManager's lists.
     */
    public void setSlotNum(int v) { setValue("slotNum", Integer.valueOf(v)); }

    public void setSrcLocationID(int v) { setValue("srcLocationID", Integer.valueOf(v)); }

    public void setSrcTagID(int v) { setValue("srcTagID", Integer.valueOf(v)); }

    public void setStatusID(int v) { setValue("statusID", Integer.valueOf(v)); }

    public void setTagID(int v) { setValue("tagID", Integer.valueOf(v)); }

    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }

    public void setUOMID(int v) { setValue("UOMID", Integer.valueOf(v)); }
    public int getSlotNum() { return getInt("slotNum"); }
}
