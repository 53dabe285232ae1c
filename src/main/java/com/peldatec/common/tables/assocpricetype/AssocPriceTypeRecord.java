/*
 * Read-only view of an AssocPriceType row: its name, its account ID and its taxable flag. The
 * no-argument constructor starts a new AssocPriceType row; the other wraps existing row data.
 */
package com.peldatec.common.tables.assocpricetype;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the AssocPriceType table.
 */
public class AssocPriceTypeRecord extends BaseRecord
{
    public static final int TABLE_ID = 70;

    public AssocPriceTypeRecord()
    {
        super("AssocPriceType", TABLE_ID);
    }

    public AssocPriceTypeRecord(RecordCore core)
    {
        super(core);
    }

    public String getName() { return getString("name"); }

    public int getAccountID() { return getInt("accountID"); }

    public boolean isTaxableFlag() { return getBoolean("taxableFlag"); }
}
