/*
 * Write-only typed access to an AccountGroupRelation row: setters for the account ID and group ID
 * it links, both stored as Integer values.
 */
package com.peldatec.common.tables.accountgrouprelation;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the AccountGroupRelation table.
 */
public class AccountGroupRelationRecord extends BaseRecord
{
    public static final int TABLE_ID = 40;

    public AccountGroupRelationRecord()
    {
        super("AccountGroupRelation", TABLE_ID);
    }

    public AccountGroupRelationRecord(RecordCore core)
    {
        super(core);
    }

    public void setAccountID(int v) { setValue("accountID", Integer.valueOf(v)); }

    public void setGroupID(int v) { setValue("groupID", Integer.valueOf(v)); }
}
