/*
 * Ties the IntegratedApp table name and TABLE_ID to a record type that has no typed accessors
 * beyond its two constructors.
 */
package com.peldatec.common.tables.integratedapp;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the IntegratedApp table.
 */
public class IntegratedAppRecord extends BaseRecord
{
    public static final int TABLE_ID = 240;

    public IntegratedAppRecord()
    {
        super("IntegratedApp", TABLE_ID);
    }

    public IntegratedAppRecord(RecordCore core)
    {
        super(core);
    }
}
