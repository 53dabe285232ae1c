/*
 * Gives the CustomInteger table a manager that takes its shared custom-value handling from
 * CustomValueManager; this class only fixes the record type and builds new instances.
 */
package com.peldatec.common.tables.custominteger;

import com.peldatec.common.tables.CustomValueManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the CustomInteger table.
 */
public class CustomIntegerManager extends CustomValueManager<CustomIntegerRecord>
{
    public CustomIntegerManager(DBManager dbm)
    {
        super(dbm, CustomIntegerRecord.class);
    }

    public static CustomIntegerManager getInstance(DBManager dbm)
    {
        return new CustomIntegerManager(dbm);
    }
}
