package com.peldatec.common.tables.bom;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the BOM table.
 */
public class BOMRecord extends BaseRecord
{
    public static final int TABLE_ID = 80;
    public static final int RECORD_TYPE = TABLE_ID;

    public BOMRecord()
    {
        super("BOM", TABLE_ID);
    }

    public BOMRecord(RecordCore core)
    {
        super(core);
    }
}
