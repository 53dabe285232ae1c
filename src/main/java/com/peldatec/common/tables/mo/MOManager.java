/*
 * Checks whether any MO row uses a given value as its typeID, with a raw COUNT query run through
 * the DBManager instead of loading records.
 */
package com.peldatec.common.tables.mo;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes the rows of the MO table.
 */
public class MOManager extends BaseManager<MORecord>
{
    public MOManager(DBManager dbm)
    {
        super(dbm, MORecord.class);
    }

    public static MOManager getInstance(DBManager dbm)
    {
        return new MOManager(dbm);
    }

    /**
     * Whether a row of the table holds the custom list item as its typeID.
     */
    public boolean isListItemUsed(int listItemID) throws SQLException
    {
        // COUNT(*) returns one row, and rs.next() guards the read in case none comes back; any
        // count above zero means the value is in use.
        ResultSet rs = getDBManager().select("SELECT COUNT(*) FROM MO WHERE typeID = ?", Integer.valueOf(listItemID));
        try {
            return rs.next() && rs.getInt(1) > 0;
        }
        finally {
            // Under JDBC, closing the statement also closes its ResultSet, and finally makes sure
            // this happens even when reading the count throws.
            rs.getStatement().close();
        }
    }
}
