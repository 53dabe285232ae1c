/*
 * Finds QuickListItem rows either by their list, through the qlistID column, or by product, each
 * in ID order. The column names match those that QuickListItemRecord writes.
 */
package com.peldatec.common.tables.quicklistitem;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the QuickListItem table.
 */
public class QuickListItemManager extends BaseManager<QuickListItemRecord>
{
    public QuickListItemManager(DBManager dbm)
    {
        super(dbm, QuickListItemRecord.class);
    }

    /**
     * The parameter is named listID but is matched against the qlistID column.
     */
    public ArrayList<QuickListItemRecord> findAllByListID(int listID) throws SQLException
    {
        return findList("qlistID = ? ORDER BY ID", Integer.valueOf(listID));
    }

    public ArrayList<QuickListItemRecord> findAllByProductID(int productID) throws SQLException
    {
        return findList("productID = ? ORDER BY ID", Integer.valueOf(productID));
    }
}
