/*
 * Gives the CustomVarCharLong table a manager that takes its shared custom-value handling from
 * CustomValueManager; this class only fixes the record type and builds new instances.
 */
package com.peldatec.common.tables.customvarcharlong;

import com.peldatec.common.tables.CustomValueManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the CustomVarCharLong table.
 */
public class CustomVarCharLongManager extends CustomValueManager<CustomVarCharLongRecord>
{
    public CustomVarCharLongManager(DBManager dbm)
    {
        super(dbm, CustomVarCharLongRecord.class);
    }

    public static CustomVarCharLongManager getInstance(DBManager dbm)
    {
        return new CustomVarCharLongManager(dbm);
    }
}
