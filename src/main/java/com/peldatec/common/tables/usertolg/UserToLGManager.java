/*
 * Gives access to UserToLG rows through the generic queries BaseManager provides for
 * UserToLGRecord; it adds no queries of its own.
 */
package com.peldatec.common.tables.usertolg;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the UserToLG table.
 */
public class UserToLGManager extends BaseManager<UserToLGRecord>
{
    public UserToLGManager(DBManager dbm)
    {
        super(dbm, UserToLGRecord.class);
    }

    public static UserToLGManager getInstance(DBManager dbm)
    {
        return new UserToLGManager(dbm);
    }
}
