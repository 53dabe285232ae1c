/*
 * Looks up PartCost rows through BaseManager, which is given the DBManager and the record class,
 * and findByPartID narrows that lookup to a single part.
 */
package com.peldatec.common.tables.partcost;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;

/**
 * Reads and writes the rows of the PartCost table.
 */
public class PartCostManager extends BaseManager<PartCostRecord>
{
    public PartCostManager(DBManager dbm)
    {
        super(dbm, PartCostRecord.class);
    }

    /**
     * Builds a new manager on every call; nothing is cached or shared between calls.
     */
    public static PartCostManager getInstance(DBManager dbm)
    {
        return new PartCostManager(dbm);
    }

    /**
     * The part's cost row, or null.
     */
    public PartCostRecord findByPartID(int partID) throws SQLException
    {
        // If several rows share a part, ORDER BY ID makes the row with the lowest ID the one
        // returned.
        return findFirst("partID = ? ORDER BY ID", Integer.valueOf(partID));
    }
}
