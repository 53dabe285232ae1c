package com.peldatec.common.tables.costlayer;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

/**
 * A row of the CostLayer table.
 */
public class CostLayerRecord extends BaseRecord
{
    public static final int TABLE_ID = 120;
    public static final int RECORD_TYPE = TABLE_ID;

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
}
