/*
 * Holds one KitItem row as pairs of getters and setters over named columns. Every column except
 * description is an int, boxed with Integer.valueOf on write and read through getInt.
 */
package com.peldatec.common.tables.kititem;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the KitItem table.
 */
public class KitItemRecord extends BaseRecord
{
    /**
     * Table number 280, passed to BaseRecord with the name KitItem by the no-argument constructor.
     */
    public static final int TABLE_ID = 280;

    public KitItemRecord()
    {
        super("KitItem", TABLE_ID);
    }

    public KitItemRecord(RecordCore core)
    {
        super(core);
    }

    public String getDescription() { return getString("description"); }
    public void setDescription(String v) { setValue("description", v); }
    public int getDiscountID() { return getInt("discountID"); }
    public void setDiscountID(int v) { setValue("discountID", Integer.valueOf(v)); }
    public int getKitProductID() { return getInt("kitProductID"); }
    public void setKitProductID(int v) { setValue("kitProductID", Integer.valueOf(v)); }
    public int getKitTypeID() { return getInt("kitTypeID"); }
    public void setKitTypeID(int v) { setValue("kitTypeID", Integer.valueOf(v)); }
    /**
     * kitItemTypeID is a separate column from kitTypeID; only kitTypeID is used in
     * KitItemManager's queries.
     */
    public int getKitItemTypeID() { return getInt("kitItemTypeID"); }
    public void setKitItemTypeID(int v) { setValue("kitItemTypeID", Integer.valueOf(v)); }
    public int getProductID() { return getInt("productID"); }
    public void setProductID(int v) { setValue("productID", Integer.valueOf(v)); }
    public int getSoItemTypeID() { return getInt("soItemTypeID"); }
    public void setSoItemTypeID(int v) { setValue("soItemTypeID", Integer.valueOf(v)); }
    public int getTaxRateID() { return getInt("taxRateID"); }
    public void setTaxRateID(int v) { setValue("taxRateID", Integer.valueOf(v)); }
}
