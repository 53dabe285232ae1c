/*
 * Exposes an AccountGroup row's name column through typed accessors. The no-argument constructor
 * starts a new AccountGroup row; the RecordCore one wraps existing row data.
 */
package com.peldatec.common.tables.accountgroup;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the AccountGroup table.
 */
public class AccountGroupRecord extends BaseRecord
{
    public static final int TABLE_ID = 30;

    public AccountGroupRecord()
    {
        super("AccountGroup", TABLE_ID);
    }

    public AccountGroupRecord(RecordCore core)
    {
        super(core);
    }

    public String getName() { return getString("name"); }

    public void setName(String v) { setValue("name", v); }
}
