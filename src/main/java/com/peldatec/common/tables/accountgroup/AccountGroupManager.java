/*
 * Binds BaseManager to AccountGroupRecord and adds no queries of its own; every read and write
 * comes from the base class.
 */
package com.peldatec.common.tables.accountgroup;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the AccountGroup table.
 */
public class AccountGroupManager extends BaseManager<AccountGroupRecord>
{
    public AccountGroupManager(DBManager dbm)
    {
        super(dbm, AccountGroupRecord.class);
    }
}
