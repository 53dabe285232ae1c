/*
 * Answers whether any RMAItem row refers to a custom list item through its reasonID, by counting
 * the matches with a direct SELECT.
 */
package com.peldatec.common.tables.rmaitem;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes the rows of the RMAItem table.
 */
public class RMAItemManager extends BaseManager<RMAItemRecord>
{
    public RMAItemManager(DBManager dbm)
    {
        super(dbm, RMAItemRecord.class);
    }

    public static RMAItemManager getInstance(DBManager dbm)
    {
        return new RMAItemManager(dbm);
    }

    /**
     * Whether a row of the table holds the custom list item as its reasonID.
     */
    public boolean isListItemUsed(int listItemID) throws SQLException
    {
        ResultSet rs = getDBManager().select("SELECT COUNT(*) FROM RMAItem WHERE reasonID = ?", Integer.valueOf(listItemID));
        try {
            // COUNT(*) yields one row, so rs.next() only guards against an empty result, and any
            // count above zero means the item is used. The finally closes the statement, and with
            // it the result set, after the answer is computed.
            return rs.next() && rs.getInt(1) > 0;
        }
        finally {
            rs.getStatement().close();
        }
    }
}
