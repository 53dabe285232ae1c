/*
 * Lists the SOItemToMOItem rows for one sales order line, in ID order, through BaseManager's
 * findList; unlike the other managers it has no getInstance, so it is built with new.
 */
package com.peldatec.common.tables.soitemtomoitem;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the SOItemToMOItem table.
 */
public class SOItemToMOItemManager extends BaseManager<SOItemToMOItemRecord>
{
    public SOItemToMOItemManager(DBManager dbm)
    {
        super(dbm, SOItemToMOItemRecord.class);
    }

    public ArrayList<SOItemToMOItemRecord> findAllBySOItemID(int soItemID) throws SQLException
    {
        return findList("SOItemID = ? ORDER BY ID", Integer.valueOf(soItemID));
    }
}
