/*
 * Binds BaseManager to XOItemRecord and adds one query, findAllByTOID, which passes its WHERE
 * clause and the given ID to the inherited findList.
 */
package com.peldatec.common.tables.xoitem;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the XOItem table.
 */
public class XOItemManager extends BaseManager<XOItemRecord>
{
    public XOItemManager(DBManager dbm)
    {
        super(dbm, XOItemRecord.class);
    }

    /**
     * The items of a transfer order, by line.
     */
    public ArrayList<XOItemRecord> findAllByTOID(int toID) throws SQLException
    {
        // The second sort key keeps items that share a lineItem in a fixed order from call to
        // call.
        return findList("XOID = ? ORDER BY lineItem, ID", Integer.valueOf(toID));
    }
}
