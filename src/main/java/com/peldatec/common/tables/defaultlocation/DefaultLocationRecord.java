/*
 * Maps one DefaultLocation row read-only: the location group and the location it names, as int IDs
 * read by column name. No setters are present.
 */
package com.peldatec.common.tables.defaultlocation;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the DefaultLocation table.
 */
public class DefaultLocationRecord extends BaseRecord
{
    public static final int TABLE_ID = 230;

    public DefaultLocationRecord()
    {
        super("DefaultLocation", TABLE_ID);
    }

    public DefaultLocationRecord(RecordCore core)
    {
        super(core);
    }

    public int getLocationGroupID() { return getInt("locationGroupID"); }
    public int getLocationID() { return getInt("locationID"); }
}
