package com.peldatec.common.tables.mo;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the MO table.
 */
public class MORecord extends BaseRecord
{
    private static final long serialVersionUID = 1L;

    public static final int TABLE_ID = 320;
    public static final int RECORD_TYPE = TABLE_ID;

    public MORecord()
    {
        super("MO", TABLE_ID);
    }

    public MORecord(RecordCore core)
    {
        super(core);
    }

    public int getStatusID() { return getInt("statusID"); }
}
