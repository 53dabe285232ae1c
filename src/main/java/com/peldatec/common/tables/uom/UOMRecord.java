/*
 * Maps one row of the UOM table onto named column values held by BaseRecord and exposes its name,
 * code and integral flag read-only.
 */
package com.peldatec.common.tables.uom;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the UOM table.
 */
public class UOMRecord extends BaseRecord
{
    public static final int TABLE_ID = 760;

    public UOMRecord()
    {
        super("UOM", TABLE_ID);
    }

    public UOMRecord(RecordCore core)
    {
        super(core);
    }

    public String getName() { return getString("name"); }
    public String getCode() { return getString("code"); }
    public boolean isIntegral() { return getBoolean("integral"); }
}
