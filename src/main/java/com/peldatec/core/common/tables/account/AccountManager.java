/*
 * Binds BaseManager to AccountRecord; getInstance returns a new manager on every call rather than
 * a shared one.
 */
package com.peldatec.core.common.tables.account;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the Account table.
 */
public class AccountManager extends BaseManager<AccountRecord>
{
    public AccountManager(DBManager dbm)
    {
        super(dbm, AccountRecord.class);
    }

    public static AccountManager getInstance(DBManager dbm)
    {
        return new AccountManager(dbm);
    }
}
