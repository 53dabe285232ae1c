/*
 * Maps one row of the VendorParts table onto named column values held by BaseRecord. The columns
 * are part, vendor, the vendor's part number, last cost and date, unit of measure, lead time and
 * default flag. Int IDs and the lead time are boxed as Integer, and the flag as Boolean.
 */
package com.peldatec.common.tables.vendorparts;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;

import java.util.Date;

/**
 * A row of the VendorParts table.
 */
public class VendorPartsRecord extends BaseRecord
{
    public static final int TABLE_ID = 820;

    public VendorPartsRecord()
    {
        super("VendorParts", TABLE_ID);
    }

    public VendorPartsRecord(RecordCore core)
    {
        super(core);
    }

    public int getPartID() { return getInt("partID"); }

    public void setPartID(int v) { setValue("partID", Integer.valueOf(v)); }

    public int getVendorID() { return getInt("vendorID"); }

    public void setVendorID(int v) { setValue("vendorID", Integer.valueOf(v)); }

    public String getVendorPartNumber() { return getString("vendorPartNumber"); }

    public void setVendorPartNumber(String v) { setValue("vendorPartNumber", v); }

    public Money getLastCost() { return getMoney("lastCost"); }

    public void setLastCost(Money v) { setValue("lastCost", v); }

    public void setLastDate(Date v) { setValue("lastDate", v); }

    /**
     * The column is named UOMID, the same name that VendorPartsManager.findByVendorPartIDUOM
     * filters on.
     */
    public int getUOMID() { return getInt("UOMID"); }

    public void setUOMID(int v) { setValue("UOMID", Integer.valueOf(v)); }

    public void setLeadTime(int v) { setValue("leadTime", Integer.valueOf(v)); }

    /**
     * Read from defaultFlag, which VendorPartsManager.findDefaultForPartID matches against 1.
     */
    public boolean isDefaultFlag() { return getBoolean("defaultFlag"); }

    public void setDefaultFlag(boolean v) { setValue("defaultFlag", Boolean.valueOf(v)); }
}
