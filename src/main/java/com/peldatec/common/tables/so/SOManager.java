/*
 * Runs SO table queries for one DBManager: lookup by number, a search for other orders sharing
 * given column values, and a count of whether a number is taken. The search and the count both
 * leave out the order whose ID is passed, so an order being edited is never matched against
 * itself.
 */
package com.peldatec.common.tables.so;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;
import com.peldatec.jdbm.Schema;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the SO table.
 */
public class SOManager extends BaseManager<SORecord>
{
    public SOManager(DBManager dbm)
    {
        super(dbm, SORecord.class);
    }

    public static SOManager getInstance(DBManager dbm)
    {
        return new SOManager(dbm);
    }

    public SORecord findByNum(String num) throws SQLException
    {
        return findFirst("num = ?", num);
    }

    /**
     * The other sales orders (all but the one with that ID) whose columns hold the values.
     */
    public ArrayList<SORecord> findMatchingRecords(int id, String[] columns, Object[] values) throws SQLException
    {
        // With id 12, columns {customerID, statusID} and values {5, 20}, the clause becomes "ID <>
        // ? AND customerID = ? AND statusID = ? ORDER BY num" bound to 12, 5, 20; with no columns
        // it matches every other order.
        StringBuilder where = new StringBuilder("ID <> ?");
        Object[] params = new Object[values.length + 1];
        params[0] = Integer.valueOf(id);
        for (int i = 0; i < columns.length; i++) {
            // Column names go into the SQL text rather than being bound, so each is checked
            // against the SO table's schema first, and an unknown one throws before any query
            // runs.
            if (Schema.getTable("SO").indexOf(columns[i]) < 0) {
                throw new SQLException("SO has no column " + columns[i]);
            }
            where.append(" AND ").append(columns[i]).append(" = ?");
            params[i + 1] = values[i];
        }
        return findList(where.append(" ORDER BY num").toString(), params);
    }

    /**
     * Whether no sales order other than the one with that ID has the number.
     */
    public boolean isSONumUnique(int id, String num) throws SQLException
    {
        // COUNT(*) yields one row; when no other order holds num the count is 0 and the method
        // returns true.
        ResultSet rs = getDBManager().select("SELECT COUNT(*) FROM SO WHERE num = ? AND ID <> ?", num, Integer.valueOf(id));
        try {
            return rs.next() && rs.getInt(1) == 0;
        }
        finally {
            // Closing the statement also closes its result set, whether the check returned or
            // threw.
            rs.getStatement().close();
        }
    }
}
