/*
 * Wraps one row of the ShipItem table with typed accessors; its shipID, shipCartonID and
 * orderItemID columns are the keys ShipItemManager searches on, and qtyShipped and totalCost go
 * through Quantity and Money.
 */
package com.peldatec.common.tables.shipitem;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

/**
 * A row of the ShipItem table.
 */
public class ShipItemRecord extends BaseRecord
{
    private static final long serialVersionUID = 1L;

    /**
     * The no-argument constructor hands this with the "ShipItem" table name to BaseRecord;
     * RECORD_TYPE repeats it.
     */
    public static final int TABLE_ID = 700;
    public static final int RECORD_TYPE = TABLE_ID;

    public ShipItemRecord()
    {
        super("ShipItem", TABLE_ID);
    }

    public ShipItemRecord(RecordCore core)
    {
        super(core);
    }

    public int getItemID() { return getInt("itemID"); }

    public int getOrderItemID() { return getInt("orderItemID"); }

    public Quantity getQtyShipped() { return getQuantity("qtyShipped"); }

    public int getShipCartonID() { return getInt("shipCartonID"); }

    public int getShipID() { return getInt("shipID"); }

    public int getTagID() { return getInt("tagID"); }

    public Money getTotalCost() { return getMoney("totalCost"); }

    public int getUOMID() { return getInt("UOMID"); }

    public void setItemID(int v) { setValue("itemID", Integer.valueOf(v)); }

    public void setOrderID(int v) { setValue("orderID", Integer.valueOf(v)); }

    public void setOrderItemID(int v) { setValue("orderItemID", Integer.valueOf(v)); }

    public void setOrderTypeID(int v) { setValue("orderTypeID", Integer.valueOf(v)); }

    /**
     * Stores the Quantity as given; no total cost is worked out from it here.
     */
    public void setQtyShipped(Quantity v) { setValue("qtyShipped", v); }

    public void setShipCartonID(int v) { setValue("shipCartonID", Integer.valueOf(v)); }

    public void setShipID(int v) { setValue("shipID", Integer.valueOf(v)); }

    public void setTagID(int v) { setValue("tagID", Integer.valueOf(v)); }

    public void setTotalCost(Money v) { setValue("totalCost", v); }

    /**
     * "UOMID" is the column name as written, upper case included.
     */
    public void setUOMID(int v) { setValue("UOMID", Integer.valueOf(v)); }
}
