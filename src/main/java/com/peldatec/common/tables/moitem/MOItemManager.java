/*
 * Finds MOItem rows either by their MO or through the SOItemToMOItem link table, always through
 * BaseManager's findList.
 */
package com.peldatec.common.tables.moitem;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the MOItem table.
 */
public class MOItemManager extends BaseManager<MOItemRecord>
{
    public MOItemManager(DBManager dbm)
    {
        super(dbm, MOItemRecord.class);
    }

    public static MOItemManager getInstance(DBManager dbm)
    {
        return new MOItemManager(dbm);
    }

    /**
     * The MO items linked to an SO item through SOItemToMOItem.
     */
    public ArrayList<MOItemRecord> findAllBySOItemID(int soItemID) throws SQLException
    {
        // The subquery maps the SO item to MO item IDs through SOItemToMOItem, so an SO item with
        // no link rows matches nothing.
        return findList("ID IN (SELECT MOItemID FROM SOItemToMOItem WHERE SOItemID = ?) ORDER BY ID",
                Integer.valueOf(soItemID));
    }

    /**
     * The items of an MO, in instruction order.
     */
    public ArrayList<MOItemRecord> findAllByMOID(int moID) throws SQLException
    {
        // sortIDInstruct sets the order, and ID breaks ties.
        return findList("moID = ? ORDER BY sortIDInstruct, ID", Integer.valueOf(moID));
    }
}
