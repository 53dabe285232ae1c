/*
 * Holds one cost layer of a part with typed access, returning qty as Quantity and the costs as
 * Money. The org fields sit beside qty and totalCost, and only qty is tested by
 * CostLayerManager.findOpenByPartID. tableID and recordID are the pair that findBySource matches.
 */
package com.peldatec.common.tables.costlayer;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.Date;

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
    /**
     * unitCost is its own column and is not worked out from totalCost and qty in this class, so
     * setting either of those leaves it as it was.
     */
    public Money getUnitCost() { return getMoney("unitCost"); }

    public void setPartID(int v) { setValue("partID", Integer.valueOf(v)); }
    public void setQty(Quantity v) { setValue("qty", v); }
    public void setTotalCost(Money v) { setValue("totalCost", v); }
    public void setUnitCost(Money v) { setValue("unitCost", v); }
    public Quantity getOrgQty() { return getQuantity("orgQty"); }
    public void setOrgQty(Quantity v) { setValue("orgQty", v); }
    public void setOrgTotalCost(Money v) { setValue("orgTotalCost", v); }
    public void setTableID(int v) { setValue("tableID", Integer.valueOf(v)); }
    public void setRecordID(int v) { setValue("recordID", Integer.valueOf(v)); }
    /**
     * dateCreated is the first sort key of both CostLayerManager queries, ahead of ID.
     */
    public void setDateCreated(Date v) { setValue("dateCreated", v); }
}
