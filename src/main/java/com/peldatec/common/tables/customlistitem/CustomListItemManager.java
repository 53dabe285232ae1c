/*
 * Lists the CustomListItem rows of one list; everything else comes from BaseManager, and
 * getInstance builds a new manager on each call.
 */
package com.peldatec.common.tables.customlistitem;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the CustomListItem table.
 */
public class CustomListItemManager extends BaseManager<CustomListItemRecord>
{
    public CustomListItemManager(DBManager dbm)
    {
        super(dbm, CustomListItemRecord.class);
    }

    public static CustomListItemManager getInstance(DBManager dbm)
    {
        return new CustomListItemManager(dbm);
    }

    /**
     * The items of the list, in the order they were added.
     */
    public ArrayList<CustomListItemRecord> findAllByListID(int listID) throws SQLException
    {
        // Items come back sorted by ID only, so their names are in no particular order.
        return findList("listID = ? ORDER BY ID", Integer.valueOf(listID));
    }
}
