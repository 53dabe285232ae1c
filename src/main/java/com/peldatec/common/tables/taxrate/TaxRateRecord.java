/*
 * Maps one row of the TaxRate table onto named column values held by BaseRecord: name,
 * description, code, vendor, type, rate, unit cost and default flag.
 */
package com.peldatec.common.tables.taxrate;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;

/**
 * A row of the TaxRate table.
 */
public class TaxRateRecord extends BaseRecord
{
    public static final int TABLE_ID = 750;

    public TaxRateRecord()
    {
        super("TaxRate", TABLE_ID);
    }

    public TaxRateRecord(RecordCore core)
    {
        super(core);
    }

    public String getName() { return getString("name"); }

    public void setName(String v) { setValue("name", v); }

    public String getDescription() { return getString("description"); }

    public void setDescription(String v) { setValue("description", v); }

    public String getCode() { return getString("code"); }

    public void setCode(String v) { setValue("code", v); }

    public int getVendorID() { return getInt("vendorID"); }

    public void setVendorID(int v) { setValue("vendorID", Integer.valueOf(v)); }

    public int getTypeID() { return getInt("typeID"); }

    /**
     * The rate is read as a double and boxed as Double on set, while unitCost is read as Money.
     */
    public double getRate() { return getDouble("rate"); }

    public void setRate(double v) { setValue("rate", Double.valueOf(v)); }

    public Money getUnitCost() { return getMoney("unitCost"); }

    /**
     * True for the rows that TaxRateManager.findDefaultTaxRates selects with defaultFlag = 1 and
     * that findAllDefaultFirst sorts ahead of the rest.
     */
    public boolean isDefaultFlag() { return getBoolean("defaultFlag"); }
}
