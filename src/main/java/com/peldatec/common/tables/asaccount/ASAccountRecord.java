/*
 * Typed column access for an ASAccount row: its number, name, type, active flag, accounting link
 * columns and dates. The no-argument constructor starts a new ASAccount row; the other wraps
 * existing row data.
 */
package com.peldatec.common.tables.asaccount;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

import java.util.Date;

/**
 * A row of the ASAccount table.
 */
public class ASAccountRecord extends BaseRecord
{
    public static final int TABLE_ID = 10;

    public ASAccountRecord()
    {
        super("ASAccount", TABLE_ID);
    }

    public ASAccountRecord(RecordCore core)
    {
        super(core);
    }

    public String getAccountNumber() { return getString("accountNumber"); }

    public void setAccountNumber(String v) { setValue("accountNumber", v); }

    public String getName() { return getString("name"); }

    public void setName(String v) { setValue("name", v); }

    public int getTypeID() { return getInt("typeID"); }

    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }

    public boolean isActiveFlag() { return getBoolean("activeFlag"); }

    public void setActiveFlag(boolean v) { setValue("activeFlag", Boolean.valueOf(v)); }

    /**
     * accountingHash, dateCreated and dateLastModified can only be written through this class, and
     * it does not fill them in itself.
     */
    public void setAccountingHash(String v) { setValue("accountingHash", v); }

    public String getAccountingID() { return getString("accountingID"); }

    public void setAccountingID(String v) { setValue("accountingID", v); }

    public void setDateCreated(Date v) { setValue("dateCreated", v); }

    public void setDateLastModified(Date v) { setValue("dateLastModified", v); }
}
