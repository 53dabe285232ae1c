/*
 * Finds LocationGroup rows by active flag, by name regardless of case, or by qbClassID, all
 * through BaseManager's findList and findFirst.
 */
package com.peldatec.common.tables.locationgroup;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the LocationGroup table.
 */
public class LocationGroupManager extends BaseManager<LocationGroupRecord>
{
    public LocationGroupManager(DBManager dbm)
    {
        super(dbm, LocationGroupRecord.class);
    }

    public static LocationGroupManager getInstance(DBManager dbm)
    {
        return new LocationGroupManager(dbm);
    }

    /**
     * The location groups whose active flag is the given one, ordered by the given column (by ID
     * when it is null).
     */
    public ArrayList<LocationGroupRecord> findAllByActiveFlag(boolean activeFlag, String orderBy) throws SQLException
    {
        // activeFlag is bound as 1 or 0. orderBy is appended as text, so "name" gives "activeFlag
        // = ? ORDER BY name", and null gives ORDER BY ID.
        return findList("activeFlag = ? ORDER BY " + (orderBy == null ? "ID" : orderBy),
                Integer.valueOf(activeFlag ? 1 : 0));
    }

    /**
     * The location group with that name, whatever its case, or null.
     */
    public LocationGroupRecord findByNameInsensitive(String name) throws SQLException
    {
        // Both sides go through UPPER, so "main" matches a group named "Main"; when names repeat,
        // the lowest ID wins.
        return findFirst("UPPER(name) = UPPER(?) ORDER BY ID", name);
    }

    /**
     * The location groups of a QuickBooks class, in ID order.
     */
    public ArrayList<LocationGroupRecord> findAllByQBClassID(int qbClassID) throws SQLException
    {
        // Rows come back in ID order.
        return findList("qbClassID = ? ORDER BY ID", Integer.valueOf(qbClassID));
    }
}
