/*
 * Lists the lines of one purchase order through BaseManager.
 */
package com.peldatec.common.tables.poitem;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the POItem table.
 */
public class POItemManager extends BaseManager<POItemRecord>
{
    public POItemManager(DBManager dbm)
    {
        super(dbm, POItemRecord.class);
    }

    public static POItemManager getInstance(DBManager dbm)
    {
        return new POItemManager(dbm);
    }

    /**
     * The items of a purchase order, by line.
     */
    public ArrayList<POItemRecord> findAllByPOID(int poID) throws SQLException
    {
        // Ordered by POLineItem, then by ID when two items share a line number; the column names
        // POID and POLineItem are used as spelled.
        return findList("POID = ? ORDER BY POLineItem, ID", Integer.valueOf(poID));
    }
}
