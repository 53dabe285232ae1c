/*
 * Lists the DefaultLocation rows of one part through BaseManager, and getInstance gives a new
 * manager on each call.
 */
package com.peldatec.common.tables.defaultlocation;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the DefaultLocation table.
 */
public class DefaultLocationManager extends BaseManager<DefaultLocationRecord>
{
    public DefaultLocationManager(DBManager dbm)
    {
        super(dbm, DefaultLocationRecord.class);
    }

    public static DefaultLocationManager getInstance(DBManager dbm)
    {
        return new DefaultLocationManager(dbm);
    }

    /**
     * The default locations of a part (one a location group), in ID order.
     */
    public ArrayList<DefaultLocationRecord> findByPartID(int partID) throws SQLException
    {
        // Ordering by ID gives callers a fixed order when a part has several rows, rather than
        // whatever order the database returns.
        return findList("partID = ? ORDER BY ID", Integer.valueOf(partID));
    }
}
