/*
 * Finds Location rows within one location group, either all of one type or the single default of
 * that type. It also finds the location whose ID a Tag row holds in its locationID column, using a
 * subquery.
 */
package com.peldatec.common.tables.location;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the Location table.
 */
public class LocationManager extends BaseManager<LocationRecord>
{
    public LocationManager(DBManager dbm)
    {
        super(dbm, LocationRecord.class);
    }

    public static LocationManager getInstance(DBManager dbm)
    {
        return new LocationManager(dbm);
    }

    /**
     * The locations of that type in a location group, in sort order.
     */
    public ArrayList<LocationRecord> findAllByType(int typeID, int locationGroupID) throws SQLException
    {
        // sortOrder sets the order, and ID breaks ties between equal sortOrder values.
        return findList("typeID = ? AND locationGroupID = ? ORDER BY sortOrder, ID", Integer.valueOf(typeID),
                Integer.valueOf(locationGroupID));
    }

    /**
     * The active default location of that type in a location group, or null.
     */
    public LocationRecord findDefaultLocationByType(int typeID, int locationGroupID) throws SQLException
    {
        // Both flags are compared with 1, so only rows that are both default and active qualify.
        // If several do, the lowest sortOrder wins, then the lowest ID.
        return findFirst("typeID = ? AND locationGroupID = ? AND defaultFlag = 1 AND activeFlag = 1 ORDER BY sortOrder, ID",
                Integer.valueOf(typeID), Integer.valueOf(locationGroupID));
    }

    /**
     * The location that holds the tag, or null.
     */
    public LocationRecord findByTagID(int tagID) throws SQLException
    {
        // When no Tag has that ID, the subquery yields NULL and ID = NULL matches no row, so the
        // result is null.
        return findFirst("ID = (SELECT Tag.locationID FROM Tag WHERE Tag.ID = ?)", Integer.valueOf(tagID));
    }
}
