/*
 * Gives the CustomSet table a manager that takes its shared custom-value handling from
 * CustomValueManager; it only fixes the record type.
 */
package com.peldatec.common.tables.customset;

import com.peldatec.common.tables.CustomValueManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the CustomSet table.
 */
public class CustomSetManager extends CustomValueManager<CustomSetRecord>
{
    public CustomSetManager(DBManager dbm)
    {
        super(dbm, CustomSetRecord.class);
    }

    public static CustomSetManager getInstance(DBManager dbm)
    {
        return new CustomSetManager(dbm);
    }
}
