/*
 * Gives the CustomTimestamp table a manager that takes its shared custom-value handling from
 * CustomValueManager; this class only fixes the record type and builds new instances.
 */
package com.peldatec.common.tables.customtimestamp;

import com.peldatec.common.tables.CustomValueManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the CustomTimestamp table.
 */
public class CustomTimestampManager extends CustomValueManager<CustomTimestampRecord>
{
    public CustomTimestampManager(DBManager dbm)
    {
        super(dbm, CustomTimestampRecord.class);
    }

    public static CustomTimestampManager getInstance(DBManager dbm)
    {
        return new CustomTimestampManager(dbm);
    }
}
