/*
 * Finds the CustomField definitions of one table by name, by sort order or all together. It also
 * works out the next free sortOrder with a direct aggregate query. getMaxSortOrder gives the value
 * a new definition should take, which findByTableIDSortOrder will not find until a row holds it.
 */
package com.peldatec.common.tables.customfield;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the CustomField table.
 */
public class CustomFieldManager extends BaseManager<CustomFieldRecord>
{
    public CustomFieldManager(DBManager dbm)
    {
        super(dbm, CustomFieldRecord.class);
    }

    public static CustomFieldManager getInstance(DBManager dbm)
    {
        return new CustomFieldManager(dbm);
    }

    /**
     * The definition of that name for the table, or null.
     */
    public CustomFieldRecord findByNameTableID(String name, int tableID) throws SQLException
    {
        return findFirst("name = ? AND tableID = ? ORDER BY ID", name, Integer.valueOf(tableID));
    }

    /**
     * Every definition of the table, active or not, in sort order.
     */
    public ArrayList<CustomFieldRecord> findByTableID(int tableID) throws SQLException
    {
        return findList("tableID = ? ORDER BY sortOrder, ID", Integer.valueOf(tableID));
    }

    /**
     * The definition of the table at that sort order, or null.
     */
    public CustomFieldRecord findByTableIDSortOrder(int tableID, int sortOrder) throws SQLException
    {
        return findFirst("tableID = ? AND sortOrder = ? ORDER BY ID", Integer.valueOf(tableID), Integer.valueOf(sortOrder));
    }

    /**
     * The sort order a new definition of the table takes: one past the highest in use (1 for a
     * table without definitions).
     */
    public int getMaxSortOrder(int tableID) throws SQLException
    {
        // COALESCE turns the MAX over no rows into 0, so a table without definitions gets 1. With
        // sortOrder values 1, 2 and 4 present the result is 5, and the gap at 3 is not reused.
        ResultSet rs = getDBManager().select("SELECT COALESCE(MAX(sortOrder), 0) + 1 FROM CustomField WHERE tableID = ?",
                Integer.valueOf(tableID));
        try {
            // An aggregate without GROUP BY always yields one row, so the result of next is not
            // checked.
            rs.next();
            return rs.getInt(1);
        }
        finally {
            rs.getStatement().close();
        }
    }
}
