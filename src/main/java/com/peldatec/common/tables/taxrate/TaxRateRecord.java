package com.peldatec.common.tables.taxrate;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the TaxRate table.
 */
public class TaxRateRecord extends BaseRecord
{
    public static final int TABLE_ID = 750;
    public static final int RECORD_TYPE = TABLE_ID;

    public TaxRateRecord()
    {
        super("TaxRate", TABLE_ID);
    }

    public TaxRateRecord(RecordCore core)
    {
        super(core);
    }

    public String getName() { return getString("name"); }

    public String getDescription() { return getString("description"); }

    public String getCode() { return getString("code"); }

    public int getVendorID() { return getInt("vendorID"); }

    public void setVendorID(int v) { setValue("vendorID", Integer.valueOf(v)); }
}
