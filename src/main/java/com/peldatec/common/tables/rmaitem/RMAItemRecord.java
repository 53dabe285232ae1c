/*
 * Maps one RMAItem row with no column accessors of its own; it only names the "RMAItem" table and
 * its TABLE_ID, and RECORD_TYPE holds the same value.
 */
package com.peldatec.common.tables.rmaitem;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the RMAItem table.
 */
public class RMAItemRecord extends BaseRecord
{
    private static final long serialVersionUID = 1L;

    public static final int TABLE_ID = 610;
    public static final int RECORD_TYPE = TABLE_ID;

    public RMAItemRecord()
    {
        super("RMAItem", TABLE_ID);
    }

    public RMAItemRecord(RecordCore core)
    {
        super(core);
    }
}
