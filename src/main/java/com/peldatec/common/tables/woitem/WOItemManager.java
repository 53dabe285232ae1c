/*
 * Lists the WOItem rows of one work order through BaseManager's findList.
 */
package com.peldatec.common.tables.woitem;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the WOItem table.
 */
public class WOItemManager extends BaseManager<WOItemRecord>
{
    public WOItemManager(DBManager dbm)
    {
        super(dbm, WOItemRecord.class);
    }

    public static WOItemManager getInstance(DBManager dbm)
    {
        return new WOItemManager(dbm);
    }

    public ArrayList<WOItemRecord> findAllByWOID(int woID) throws SQLException
    {
        // WOID is matched against the work order's ID, and ORDER BY ID keeps the items in a fixed
        // order on every call.
        return findList("WOID = ? ORDER BY ID", Integer.valueOf(woID));
    }
}
