/*
 * Maps one row of the WOItem table onto named column values held by BaseRecord: cost, part,
 * quantity used, type and unit of measure. Only the quantity used can be set through this class.
 */
package com.peldatec.common.tables.woitem;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

/**
 * A row of the WOItem table.
 */
public class WOItemRecord extends BaseRecord
{
    /**
     * Java serialization checks this id when a WOItemRecord is read back.
     */
    private static final long serialVersionUID = 1L;

    public static final int TABLE_ID = 840;

    public WOItemRecord()
    {
        super("WOItem", TABLE_ID);
    }

    public WOItemRecord(RecordCore core)
    {
        super(core);
    }

    public Money getCost() { return getMoney("cost"); }

    public int getPartID() { return getInt("partID"); }

    public Quantity getQtyUsed() { return getQuantity("qtyUsed"); }

    public int getTypeID() { return getInt("typeID"); }

    public int getUomID() { return getInt("uomID"); }
    public void setQtyUsed(Quantity v) { setValue("qtyUsed", v); }
}
