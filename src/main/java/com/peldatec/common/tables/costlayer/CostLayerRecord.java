package com.peldatec.common.tables.costlayer;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

/**
 * A row of the CostLayer table: a quantity of a part that came in at one unit cost, with what it
 * came in as (orgQty, orgTotalCost) and the record it came from (tableID, recordID, e.g. a
 * receipt item).
 */
public class CostLayerRecord extends BaseRecord
{
    public static final int TABLE_ID = 120;

    public CostLayerRecord()
    {
        super("CostLayer", TABLE_ID);
    }

    public CostLayerRecord(RecordCore core)
    {
        super(core);
    }

    public Quantity getQty() { return getQuantity("qty"); }
    public Money getTotalCost() { return getMoney("totalCost"); }
    public Money getUnitCost() { return getMoney("unitCost"); }

    public void setTotalCost(Money v) { setValue("totalCost", v); }
    public void setUnitCost(Money v) { setValue("unitCost", v); }
    public Quantity getOrgQty() { return getQuantity("orgQty"); }
    public void setOrgTotalCost(Money v) { setValue("orgTotalCost", v); }
}
