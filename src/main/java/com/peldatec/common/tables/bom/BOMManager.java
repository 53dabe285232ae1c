/*
 * Reads BOM rows and answers whether a list item is still referenced as some BOM's type.
 */
package com.peldatec.common.tables.bom;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes the rows of the BOM table.
 */
public class BOMManager extends BaseManager<BOMRecord>
{
    public BOMManager(DBManager dbm)
    {
        super(dbm, BOMRecord.class);
    }

    public static BOMManager getInstance(DBManager dbm)
    {
        return new BOMManager(dbm);
    }

    /**
     * Whether a BOM has the custom list item (an entry of the "BOM Type" list) as its type.
     */
    public boolean isListItemUsed(int listItemID) throws SQLException
    {
        ResultSet rs = getDBManager().select("SELECT COUNT(*) FROM BOM WHERE typeID = ?", Integer.valueOf(listItemID));
        try {
            // rs.next() guards against an empty result. Closing the statement in finally also
            // closes its result set, even when reading fails.
            return rs.next() && rs.getInt(1) > 0;
        }
        finally {
            rs.getStatement().close();
        }
    }
}
