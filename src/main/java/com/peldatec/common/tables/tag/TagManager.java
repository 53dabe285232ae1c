/*
 * Queries the Tag table for a single tag by its number, the location tag of a location, a part's
 * tags at one location, or the next tag number, which is computed in SQL. The location lookup
 * fixes typeID to LOCATION_TAG_TYPE. getNextTagNum reads one aggregate value and closes its
 * statement itself.
 */
package com.peldatec.common.tables.tag;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the Tag table.
 */
public class TagManager extends BaseManager<TagRecord>
{
    /** The type of the tag that stands for a location itself (Tag.typeID = 10 in the given SQL). */
    private static final int LOCATION_TAG_TYPE = 10;

    public TagManager(DBManager dbm)
    {
        super(dbm, TagRecord.class);
    }

    public static TagManager getInstance(DBManager dbm)
    {
        return new TagManager(dbm);
    }

    /**
     * The tag with that number, or null.
     */
    public TagRecord findByNum(int num) throws SQLException
    {
        return findFirst("num = ?", Integer.valueOf(num));
    }

    /**
     * The location tag of a location, or null.
     */
    public TagRecord findLocationTag(int locationID) throws SQLException
    {
        // ORDER BY ID picks the lowest-ID location tag when a location has more than one.
        return findFirst("locationID = ? AND typeID = ? ORDER BY ID", Integer.valueOf(locationID),
                Integer.valueOf(LOCATION_TAG_TYPE));
    }

    /**
     * The number after the highest tag number in use (1 when there are no tags).
     */
    public int getNextTagNum() throws SQLException
    {
        // COALESCE turns the NULL that MAX gives on an empty table into 0, giving 1; with tags 1,
        // 4 and 7 the result is 8, so gaps below the maximum are not reused.
        ResultSet rs = getDBManager().select("SELECT COALESCE(MAX(num), 0) + 1 FROM Tag", new Object[0]);
        try {
            rs.next();
            return rs.getInt(1);
        }
        finally {
            rs.getStatement().close();
        }
    }

    /**
     * The tags of a part at a location, oldest first.
     */
    public ArrayList<TagRecord> findAllByPartAndLocation(int partID, int locationID) throws SQLException
    {
        // dateCreated puts the oldest first, and ID breaks ties between tags created at the same
        // time.
        return findList("partID = ? AND locationID = ? ORDER BY dateCreated, ID", Integer.valueOf(partID),
                Integer.valueOf(locationID));
    }
}
