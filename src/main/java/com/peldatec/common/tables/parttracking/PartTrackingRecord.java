/*
 * Read-only view of a PartTracking row: its abbreviation, name and type, each fetched by column
 * name.
 */
package com.peldatec.common.tables.parttracking;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the PartTracking table: a tracking a part carries.
 */
public class PartTrackingRecord extends BaseRecord
{
    /**
     * Table number given to BaseRecord with the name PartTracking.
     */
    public static final int TABLE_ID = 870;

    public PartTrackingRecord()
    {
        super("PartTracking", TABLE_ID);
    }

    public PartTrackingRecord(RecordCore core)
    {
        super(core);
    }

    public String getAbbr() { return getString("abbr"); }
    public String getName() { return getString("name"); }
    /**
     * typeID is returned as a plain int.
     */
    public int getTypeID() { return getInt("typeID"); }
}
