/*
 * Wraps one row of the IntegratedAppStatus table and adds no typed column accessors of its own, so
 * any use of its columns goes through what BaseRecord offers.
 */
package com.peldatec.common.tables.integratedappstatus;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the IntegratedAppStatus table.
 */
public class IntegratedAppStatusRecord extends BaseRecord
{
    /**
     * Table number 250. The no-argument constructor passes it to BaseRecord together with the
     * table name, while the RecordCore constructor hands over existing row data instead.
     */
    public static final int TABLE_ID = 250;

    public IntegratedAppStatusRecord()
    {
        super("IntegratedAppStatus", TABLE_ID);
    }

    public IntegratedAppStatusRecord(RecordCore core)
    {
        super(core);
    }
}
