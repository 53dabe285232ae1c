/*
 * Reads PartTracking rows for one part through BaseManager; the list query fixes the order in
 * which a part's trackings come back.
 */
package com.peldatec.common.tables.parttracking;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the PartTracking table.
 */
public class PartTrackingManager extends BaseManager<PartTrackingRecord>
{
    public PartTrackingManager(DBManager dbm)
    {
        super(dbm, PartTrackingRecord.class);
    }

    /**
     * Returns a new manager on every call.
     */
    public static PartTrackingManager getInstance(DBManager dbm)
    {
        return new PartTrackingManager(dbm);
    }

    /**
     * The trackings of a part, in their order.
     */
    public ArrayList<PartTrackingRecord> findAllByPartID(int partID) throws SQLException
    {
        // sortOrder sets the order, and ID breaks ties, so two trackings with the same sortOrder
        // come back in ID order.
        return findList("partID = ? ORDER BY sortOrder, ID", Integer.valueOf(partID));
    }
}
