/*
 * Wraps one Account row: the no-argument constructor starts a row of table "Account" under
 * TABLE_ID, the other wraps an existing RecordCore, and setTypeID writes the typeID column.
 */
package com.peldatec.core.common.tables.account;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the Account table.
 */
public class AccountRecord extends BaseRecord
{
    public static final int TABLE_ID = 20;

    public AccountRecord()
    {
        super("Account", TABLE_ID);
    }

    public AccountRecord(RecordCore core)
    {
        super(core);
    }

    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }
}
