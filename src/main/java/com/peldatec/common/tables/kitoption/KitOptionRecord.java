/*
 * Holds one KitOption row: the kit item it belongs to, its product, a default flag and a price
 * adjustment, each read and written under its column name.
 */
package com.peldatec.common.tables.kitoption;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;

/**
 * A row of the KitOption table.
 */
public class KitOptionRecord extends BaseRecord
{
    public static final int TABLE_ID = 290;

    public KitOptionRecord()
    {
        super("KitOption", TABLE_ID);
    }

    public KitOptionRecord(RecordCore core)
    {
        super(core);
    }

    public int getKitItemID() { return getInt("kitItemID"); }

    public void setKitItemID(int v) { setValue("kitItemID", Integer.valueOf(v)); }

    public int getProductID() { return getInt("productID"); }

    public void setProductID(int v) { setValue("productID", Integer.valueOf(v)); }

    /**
     * Boxed with Boolean.valueOf on write and read back through getBoolean.
     */
    public boolean isDefaultFlag() { return getBoolean("defaultFlag"); }

    public void setDefaultFlag(boolean v) { setValue("defaultFlag", Boolean.valueOf(v)); }

    /**
     * The Money object is stored as passed and read back through getMoney.
     */
    public Money getPriceAdjustment() { return getMoney("priceAdjustment"); }

    public void setPriceAdjustment(Money v) { setValue("priceAdjustment", v); }
}
