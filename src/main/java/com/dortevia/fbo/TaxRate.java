/*
 * Reads one tax rate row into final fields at construction, so an instance does not change
 * afterward. Callers check getType first: PERCENTAGE means applying getRate as a fraction, and
 * null means charging getUnitCost instead.
 */
package com.dortevia.fbo;

import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.util.Money;

import java.io.Serializable;

/**
 * A sales tax rate, read from its TaxRate row: a percentage rate (type 10) taxes the taxable
 * lines by its rate, a fraction such as 0.0725; any other rate is a fixed amount, its unit cost.
 */
public class TaxRate implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The TaxRate.typeID of a percentage rate. */
    public static final int TYPE_PERCENTAGE = 10;

    private final int id;
    private final String name;
    private final String description;
    private final String taxCode;
    private final int typeID;
    private final float rate;
    private final Money unitCost;

    public TaxRate(TaxRateRecord record)
    {
        id = record.getID();
        name = record.getName();
        description = record.getDescription();
        taxCode = record.getCode();
        typeID = record.getTypeID();
        // Narrowed to float, which keeps about seven significant digits.
        rate = (float) record.getRate();
        unitCost = record.getUnitCost();
    }

    public int getID()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * The code the accounting system knows the rate by.
     */
    public String getTaxCode()
    {
        return taxCode;
    }

    /**
     * PERCENTAGE for a percentage rate; null for a fixed amount.
     */
    public TaxRateTypeConst getType()
    {
        // Any typeID other than 10 maps to null, so callers must test for null before using the
        // type.
        return typeID == TYPE_PERCENTAGE ? TaxRateTypeConst.PERCENTAGE : null;
    }

    /**
     * The rate as a fraction: 0.0725 taxes 7.25%.
     */
    public float getRate()
    {
        return rate;
    }

    /**
     * The amount of a fixed-amount rate.
     */
    public Money getUnitCost()
    {
        return unitCost;
    }
}
