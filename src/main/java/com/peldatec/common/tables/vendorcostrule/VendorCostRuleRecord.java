/*
 * Maps one row of the VendorCostRule table onto named column values held by BaseRecord. The
 * columns are vendor and part, name and description, a quantity with its unit cost, the user and
 * the creation date. Quantity, Money and Date values are stored as given, and int IDs are boxed as
 * Integer.
 */
package com.peldatec.common.tables.vendorcostrule;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.Date;

/**
 * A row of the VendorCostRule table.
 */
public class VendorCostRuleRecord extends BaseRecord
{
    public static final int TABLE_ID = 810;

    public VendorCostRuleRecord()
    {
        super("VendorCostRule", TABLE_ID);
    }

    public VendorCostRuleRecord(RecordCore core)
    {
        super(core);
    }

    /**
     * vendorID can be set but not read back through this class;
     * VendorCostRuleManager.findAllByVendorID filters on it.
     */
    public void setVendorID(int v) { setValue("vendorID", Integer.valueOf(v)); }

    public int getPartID() { return getInt("partID"); }

    public void setPartID(int v) { setValue("partID", Integer.valueOf(v)); }

    public String getName() { return getString("name"); }

    public void setName(String v) { setValue("name", v); }

    public String getDescription() { return getString("description"); }

    public void setDescription(String v) { setValue("description", v); }

    public Quantity getQty() { return getQuantity("qty"); }

    public void setQty(Quantity v) { setValue("qty", v); }

    public Money getUnitCost() { return getMoney("unitCost"); }

    public void setUnitCost(Money v) { setValue("unitCost", v); }

    public void setUserID(int v) { setValue("userID", Integer.valueOf(v)); }

    public void setDateCreated(Date v) { setValue("dateCreated", v); }
}
