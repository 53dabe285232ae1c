/*
 * Wraps one row of the ShipTerms table, bound to table number 710, and exposes only its name
 * column.
 */
package com.peldatec.common.tables.shipterms;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the ShipTerms table.
 */
public class ShipTermsRecord extends BaseRecord
{
    public static final int TABLE_ID = 710;

    public ShipTermsRecord()
    {
        super("ShipTerms", TABLE_ID);
    }

    public ShipTermsRecord(RecordCore core)
    {
        super(core);
    }

    public String getName() { return getString("name"); }
}
