/*
 * A value that describes one non-stocked bill-of-materials line and cannot be changed after
 * construction. The constructor stores its arguments as given, null included, and the getters
 * return them as they are.
 */
package com.peldatec.common.data.inventory;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A bill-of-materials line of a part that is not stocked (service, labor, overhead ...): the part,
 * its type, its unit cost and the quantity.
 */
public class NonInventoryBOMItemView implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int partID;
    private final int typeID;
    /**
     * The cost of one unit of the part; the line's total is not kept here and would be unitCost
     * times qty.
     */
    private final Money unitCost;
    private final Quantity qty;

    public NonInventoryBOMItemView(int partID, int typeID, Money unitCost, Quantity qty)
    {
        this.partID = partID;
        this.typeID = typeID;
        this.unitCost = unitCost;
        this.qty = qty;
    }

    public int getPartID()
    {
        return partID;
    }

    public int getTypeID()
    {
        return typeID;
    }

    public Money getUnitCost()
    {
        return unitCost;
    }

    public Quantity getQty()
    {
        return qty;
    }
}
