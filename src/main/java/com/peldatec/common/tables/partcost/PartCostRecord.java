/*
 * Wraps one PartCost row, reading average cost, quantity and total cost and writing them, plus
 * partID, by column name through BaseRecord's typed getters and setValue.
 */
package com.peldatec.common.tables.partcost;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

/**
 * A row of the PartCost table.
 */
public class PartCostRecord extends BaseRecord
{
    /**
     * Table number that the no-argument constructor passes to BaseRecord together with the table
     * name.
     */
    public static final int TABLE_ID = 400;

    public PartCostRecord()
    {
        super("PartCost", TABLE_ID);
    }

    /**
     * Takes its column values from an existing RecordCore rather than starting a new PartCost row.
     */
    public PartCostRecord(RecordCore core)
    {
        super(core);
    }

    public Money getAvgCost() { return getMoney("avgCost"); }
    public Quantity getQty() { return getQuantity("qty"); }
    public Money getTotalCost() { return getMoney("totalCost"); }

    /**
     * partID can be written but has no getter here; PartCostManager filters on this same column
     * name.
     */
    public void setPartID(int v) { setValue("partID", Integer.valueOf(v)); }
    public void setAvgCost(Money v) { setValue("avgCost", v); }
    public void setQty(Quantity v) { setValue("qty", v); }
    public void setTotalCost(Money v) { setValue("totalCost", v); }
}
