/*
 * Looks up ASAccount rows by name or as a full list; getInstance returns a new manager on each
 * call.
 */
package com.peldatec.common.tables.asaccount;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the ASAccount table.
 */
public class ASAccountManager extends BaseManager<ASAccountRecord>
{
    public ASAccountManager(DBManager dbm)
    {
        super(dbm, ASAccountRecord.class);
    }

    public static ASAccountManager getInstance(DBManager dbm)
    {
        return new ASAccountManager(dbm);
    }

    public ASAccountRecord findByName(String name) throws SQLException
    {
        // Among rows with the same name, the lowest ID is returned.
        return findFirst("name = ? ORDER BY ID", name);
    }

    /**
     * Every account, by name.
     */
    public ArrayList<ASAccountRecord> getAll()
    {
        try {
            // findList takes a WHERE clause, so 1 = 1 stands in as a condition that matches every
            // row. Read errors become an unchecked IllegalStateException.
            return findList("1 = 1 ORDER BY name, ID");
        }
        catch (SQLException e) {
            throw new IllegalStateException("Cannot read the accounts", e);
        }
    }
}
