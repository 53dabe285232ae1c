/*
 * Holds one POItem row: the purchase order and line it belongs to, the part it orders, the
 * quantities to fulfill, picked and fulfilled, unit and total cost, and its dates. setData copies
 * a part's identity into the line in one call.
 */
package com.peldatec.common.tables.poitem;

import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.Date;

/**
 * A row of the POItem table.
 */
public class POItemRecord extends BaseRecord
{
    /**
     * Fixed serial version for Java serialization of the record.
     */
    private static final long serialVersionUID = 1L;

    public static final int TABLE_ID = 370;
    /**
     * Same value as TABLE_ID, under a second name.
     */
    public static final int RECORD_TYPE = TABLE_ID;

    /**
     * Starts a new record tied to the table name POItem.
     */
    public POItemRecord()
    {
        super("POItem", TABLE_ID);
    }

    /**
     * Takes its column values from an existing RecordCore.
     */
    public POItemRecord(RecordCore core)
    {
        super(core);
    }

    public Date getDateLastFulfillment() { return getDate("dateLastFulfillment"); }

    public Date getDateScheduledFulfillment() { return getDate("dateScheduledFulfillment"); }

    public String getDescription() { return getString("description"); }

    public String getNote() { return getString("note"); }

    public int getPOID() { return getInt("POID"); }

    public int getPOLineItem() { return getInt("POLineItem"); }

    public int getPartID() { return getInt("partID"); }

    public String getPartNum() { return getString("partNum"); }

    public int getQbClassID() { return getInt("qbClassID"); }

    /**
     * The three Quantity columns, to fulfill, picked and fulfilled, are separate; nothing here
     * keeps them consistent with one another.
     */
    public Quantity getQtyFulfilled() { return getQuantity("qtyFulfilled"); }

    public Quantity getQtyPicked() { return getQuantity("qtyPicked"); }

    public Quantity getQtyToFulfill() { return getQuantity("qtyToFulfill"); }

    public int getStatusID() { return getInt("statusID"); }

    /**
     * totalCost has a getter but no setter here, while unitCost has both.
     */
    public Money getTotalCost() { return getMoney("totalCost"); }

    public int getTypeID() { return getInt("typeID"); }

    public int getUOMID() { return getInt("UOMID"); }

    public Money getUnitCost() { return getMoney("unitCost"); }

    public String getVendorPartNum() { return getString("vendorPartNum"); }

    /**
     * customerID can be written but has no getter here.
     */
    public void setCustomerID(int v) { setValue("customerID", Integer.valueOf(v)); }

    public void setDateLastFulfillment(Date v) { setValue("dateLastFulfillment", v); }

    public void setDateScheduledFulfillment(Date v) { setValue("dateScheduledFulfillment", v); }

    public void setDescription(String v) { setValue("description", v); }

    public void setNote(String v) { setValue("note", v); }

    public void setPOID(int v) { setValue("POID", Integer.valueOf(v)); }

    public void setPOLineItem(int v) { setValue("POLineItem", Integer.valueOf(v)); }

    public void setPartID(int v) { setValue("partID", Integer.valueOf(v)); }

    public void setPartNum(String v) { setValue("partNum", v); }

    public void setQbClassID(int v) { setValue("qbClassID", Integer.valueOf(v)); }

    public void setQtyFulfilled(Quantity v) { setValue("qtyFulfilled", v); }

    public void setQtyPicked(Quantity v) { setValue("qtyPicked", v); }

    public void setQtyToFulfill(Quantity v) { setValue("qtyToFulfill", v); }

    public void setStatusID(int v) { setValue("statusID", Integer.valueOf(v)); }

    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }

    public void setUOMID(int v) { setValue("UOMID", Integer.valueOf(v)); }

    public void setUnitCost(Money v) { setValue("unitCost", v); }

    public void setVendorPartNum(String v) { setValue("vendorPartNum", v); }

    /**
     * The line takes its part's ID, number, description and unit of measure.
     */
    public void setData(PartRecord part)
    {
        // The part ID is set first; a null part throws NullPointerException here, before any
        // column is changed.
        setPartID(part.getID());
        // The line keeps the values in its own columns; its unitCost, quantities and note are left
        // as they were.
        setPartNum(part.getNum());
        setDescription(part.getDescription());
        setUOMID(part.getUomID());
    }
}
