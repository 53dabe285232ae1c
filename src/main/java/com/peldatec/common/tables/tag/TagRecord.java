package com.peldatec.common.tables.tag;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the Tag table.
 */
public class TagRecord extends BaseRecord
{
    public static final int TABLE_ID = 740;
    public static final int RECORD_TYPE = TABLE_ID;

    public TagRecord()
    {
        super("Tag", TABLE_ID);
    }

    public TagRecord(RecordCore core)
    {
        super(core);
    }

    public int getLocationID() { return getInt("locationID"); }
    public int getNum() { return getInt("num"); }
    public int getTypeID() { return getInt("typeID"); }
}
