/*
 * Copies one vendor cost rule row into final fields at construction; nothing changes them
 * afterward. calculateTotalCost prices the break quantity at the unit cost.
 */
package com.dortevia.fbo;

import com.peldatec.common.tables.vendorcostrule.VendorCostRuleRecord;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A quantity break of a vendor's price for a part: from qty units on, each costs unitCost.
 */
public class VendorCostRule implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int id;
    private final String name;
    private final String desc;
    private final int partId;
    private final Quantity qty;
    private final Money unitCost;

    public VendorCostRule(VendorCostRuleRecord record)
    {
        id = record.getID();
        name = record.getName();
        desc = record.getDescription();
        partId = record.getPartID();
        qty = record.getQty();
        unitCost = record.getUnitCost();
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDesc()
    {
        return desc;
    }

    public int getPartId()
    {
        return partId;
    }

    public Quantity getQty()
    {
        return qty;
    }

    public Money getUnitCost()
    {
        return unitCost;
    }

    /**
     * The cost of buying the rule's quantity at its unit cost.
     */
    public Money calculateTotalCost()
    {
        // Example: a qty of 100 at a unit cost of 2.50 gives 250.00.
        return unitCost.multiply(qty);
    }
}
