/*
 * Maps one row of the SysProperties table onto named column values held by BaseRecord, with
 * setters for the key, value and read/write flags and a getter for the value.
 */
package com.peldatec.common.tables.sysproperties;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the SysProperties table.
 */
public class SysPropertiesRecord extends BaseRecord
{
    /**
     * Passed with the table name to the BaseRecord constructor when a new row is built.
     */
    public static final int TABLE_ID = 720;

    public SysPropertiesRecord()
    {
        super("SysProperties", TABLE_ID);
    }

    public SysPropertiesRecord(RecordCore core)
    {
        super(core);
    }

    public void setSYSKey(String v) { setValue("SYSKey", v); }

    public String getSYSValue() { return getString("SYSValue"); }

    public void setSYSValue(String v) { setValue("SYSValue", v); }

    public void setReadAllowed(boolean v) { setValue("readAllowed", Boolean.valueOf(v)); }

    public void setWriteAllowed(boolean v) { setValue("writeAllowed", Boolean.valueOf(v)); }
}
