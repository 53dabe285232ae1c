/*
 * Gives access to UserGroupRel rows, which pair a user ID with a group ID, through the generic
 * queries BaseManager provides; it adds no queries.
 */
package com.peldatec.common.tables.usergrouprel;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the UserGroupRel table.
 */
public class UserGroupRelManager extends BaseManager<UserGroupRelRecord>
{
    public UserGroupRelManager(DBManager dbm)
    {
        super(dbm, UserGroupRelRecord.class);
    }

    public static UserGroupRelManager getInstance(DBManager dbm)
    {
        return new UserGroupRelManager(dbm);
    }
}
