/*
 * Finds the TrackingInfo rows that belong to one record of another table, given that table's
 * RECORD_TYPE and the record's ID.
 */
package com.peldatec.common.tables.trackinginfo;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the TrackingInfo table.
 */
public class TrackingInfoManager extends BaseManager<TrackingInfoRecord>
{
    public TrackingInfoManager(DBManager dbm)
    {
        super(dbm, TrackingInfoRecord.class);
    }

    public static TrackingInfoManager getInstance(DBManager dbm)
    {
        return new TrackingInfoManager(dbm);
    }

    /**
     * The tracking rows of a record (its table's RECORD_TYPE and its ID), serial units in order.
     */
    public ArrayList<TrackingInfoRecord> findAllByRecord(int recordType, int recordID) throws SQLException
    {
        // Sorting by serialIndex first keeps each unit's serial numbers in unit order;
        // partTrackingID and then ID order the rows that share an index.
        return findList("recordType = ? AND recordID = ? ORDER BY serialIndex, partTrackingID, ID",
                Integer.valueOf(recordType), Integer.valueOf(recordID));
    }
}
