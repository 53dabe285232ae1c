/*
 * Maps one QuickListItem row with its list, product, quantity and customer part number, and can
 * turn itself into a copy of another item while keeping its own ID.
 */
package com.peldatec.common.tables.quicklistitem;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Quantity;

/**
 * A row of the QuickListItem table.
 */
public class QuickListItemRecord extends BaseRecord
{
    public static final int TABLE_ID = 600;

    public QuickListItemRecord()
    {
        super("QuickListItem", TABLE_ID);
    }

    public QuickListItemRecord(RecordCore core)
    {
        super(core);
    }

    public void setQlistID(int v) { setValue("qlistID", Integer.valueOf(v)); }

    public int getProductID() { return getInt("productID"); }

    public void setProductID(int v) { setValue("productID", Integer.valueOf(v)); }

    public Quantity getQuantity() { return getQuantity("quantity"); }

    public void setQuantity(Quantity v) { setValue("quantity", v); }

    public String getCustomerPartNum() { return getString("customerPartNum"); }

    public void setCustomerPartNum(String v) { setValue("customerPartNum", v); }

    /**
     * Takes every value of the other item except the ID, so that this record becomes a copy of it.
     */
    public void duplicate(QuickListItemRecord other)
    {
        // The ID is saved before setValues, which takes all of the other item's values and may
        // include its ID. Restoring the saved ID afterwards keeps this record's own identity.
        int id = getID();
        core.setValues(other.getCore().getValues());
        setID(id);
    }
}
