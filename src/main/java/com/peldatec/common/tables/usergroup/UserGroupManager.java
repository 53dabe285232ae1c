/*
 * Finds a UserGroup row by name through BaseManager's findFirst.
 */
package com.peldatec.common.tables.usergroup;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;

/**
 * Reads and writes the rows of the UserGroup table.
 */
public class UserGroupManager extends BaseManager<UserGroupRecord>
{
    public UserGroupManager(DBManager dbm)
    {
        super(dbm, UserGroupRecord.class);
    }

    public static UserGroupManager getInstance(DBManager dbm)
    {
        return new UserGroupManager(dbm);
    }

    public UserGroupRecord findByName(String name) throws SQLException
    {
        // ORDER BY ID returns the lowest-ID group when more than one has the same name.
        return findFirst("name = ? ORDER BY ID", name);
    }
}
