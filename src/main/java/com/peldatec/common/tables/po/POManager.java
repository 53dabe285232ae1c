/*
 * Finds purchase order rows by their number through BaseManager.
 */
package com.peldatec.common.tables.po;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;

/**
 * Reads and writes the rows of the PO table.
 */
public class POManager extends BaseManager<PORecord>
{
    public POManager(DBManager dbm)
    {
        super(dbm, PORecord.class);
    }

    /**
     * Returns a new manager on every call.
     */
    public static POManager getInstance(DBManager dbm)
    {
        return new POManager(dbm);
    }

    /**
     * The purchase order with that number, or null.
     */
    public PORecord findByNum(String num) throws SQLException
    {
        // The number must match exactly; on duplicates, the lowest ID is returned.
        return findFirst("num = ? ORDER BY ID", num);
    }
}
