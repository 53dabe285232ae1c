/*
 * Read-only view of an AssocPrice row: its price type ID and its price as Money. The no-argument
 * constructor starts a new AssocPrice row.
 */
package com.peldatec.common.tables.assocprice;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Money;

/**
 * A row of the AssocPrice table.
 */
public class AssocPriceRecord extends BaseRecord
{
    public static final int TABLE_ID = 60;

    public AssocPriceRecord()
    {
        super("AssocPrice", TABLE_ID);
    }

    public AssocPriceRecord(RecordCore core)
    {
        super(core);
    }

    public int getAssocPriceTypeID() { return getInt("assocPriceTypeID"); }

    public Money getPrice() { return getMoney("price"); }
}
