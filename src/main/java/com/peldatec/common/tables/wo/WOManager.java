/*
 * Lists the WO rows of one MO item, and counts the WO rows that use a custom list item as their
 * typeID.
 */
package com.peldatec.common.tables.wo;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the WO table.
 */
public class WOManager extends BaseManager<WORecord>
{
    public WOManager(DBManager dbm)
    {
        super(dbm, WORecord.class);
    }

    public static WOManager getInstance(DBManager dbm)
    {
        return new WOManager(dbm);
    }

    /**
     * The work orders of an MO item, oldest first.
     */
    public ArrayList<WORecord> findAllByMOItemID(int moItemID) throws SQLException
    {
        // Here "oldest" means lowest ID, since the rows are sorted by ID alone.
        return findList("moItemID = ? ORDER BY ID", Integer.valueOf(moItemID));
    }

    /**
     * Whether a row of the table holds the custom list item as its typeID.
     */
    public boolean isListItemUsed(int listItemID) throws SQLException
    {
        ResultSet rs = getDBManager().select("SELECT COUNT(*) FROM WO WHERE typeID = ?", Integer.valueOf(listItemID));
        try {
            // COUNT(*) always yields exactly one row, so next() is true and the count decides; the
            // statement behind the result set is closed in finally whether or not reading fails.
            return rs.next() && rs.getInt(1) > 0;
        }
        finally {
            rs.getStatement().close();
        }
    }
}
