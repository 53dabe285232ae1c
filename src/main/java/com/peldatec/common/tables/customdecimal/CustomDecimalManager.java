/*
 * Gives the CustomDecimal table a manager that takes its shared custom-value handling from
 * CustomValueManager; this class only fixes the record type and builds new instances.
 */
package com.peldatec.common.tables.customdecimal;

import com.peldatec.common.tables.CustomValueManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the CustomDecimal table.
 */
public class CustomDecimalManager extends CustomValueManager<CustomDecimalRecord>
{
    public CustomDecimalManager(DBManager dbm)
    {
        super(dbm, CustomDecimalRecord.class);
    }

    public static CustomDecimalManager getInstance(DBManager dbm)
    {
        return new CustomDecimalManager(dbm);
    }
}
