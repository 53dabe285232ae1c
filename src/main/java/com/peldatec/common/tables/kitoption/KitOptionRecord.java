package com.peldatec.common.tables.kitoption;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the KitOption table.
 */
public class KitOptionRecord extends BaseRecord
{
    public static final int TABLE_ID = 290;
    public static final int RECORD_TYPE = TABLE_ID;

    public KitOptionRecord()
    {
        super("KitOption", TABLE_ID);
    }

    public KitOptionRecord(RecordCore core)
    {
        super(core);
    }
}
