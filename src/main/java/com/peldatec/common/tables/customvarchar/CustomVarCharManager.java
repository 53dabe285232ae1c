/*
 * Gives the CustomVarChar table a manager that takes its shared custom-value handling from
 * CustomValueManager; this class only fixes the record type and builds new instances.
 */
package com.peldatec.common.tables.customvarchar;

import com.peldatec.common.tables.CustomValueManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the CustomVarChar table.
 */
public class CustomVarCharManager extends CustomValueManager<CustomVarCharRecord>
{
    public CustomVarCharManager(DBManager dbm)
    {
        super(dbm, CustomVarCharRecord.class);
    }

    public static CustomVarCharManager getInstance(DBManager dbm)
    {
        return new CustomVarCharManager(dbm);
    }
}
