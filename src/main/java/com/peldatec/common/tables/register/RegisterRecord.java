/*
 * Maps one Register row with read and write access to its name. A new record is started for
 * "Register" with TABLE_ID, or a loaded RecordCore is wrapped.
 */
package com.peldatec.common.tables.register;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the Register table.
 */
public class RegisterRecord extends BaseRecord
{
    public static final int TABLE_ID = 640;

    public RegisterRecord()
    {
        super("Register", TABLE_ID);
    }

    public RegisterRecord(RecordCore core)
    {
        super(core);
    }

    public String getName() { return getString("name"); }

    public void setName(String v) { setValue("name", v); }
}
