/*
 * Runs SOItem queries for one DBManager: all lines of an order, one line by number, and the lines
 * linked under a kit parent line through ObjectToObject rows. The list queries sort by SOLineItem
 * and then ID, so lines appear in line order with ties broken by row ID.
 */
package com.peldatec.common.tables.soitem;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the SOItem table.
 */
public class SOItemManager extends BaseManager<SOItemRecord>
{
    public SOItemManager(DBManager dbm)
    {
        super(dbm, SOItemRecord.class);
    }

    public static SOItemManager getInstance(DBManager dbm)
    {
        return new SOItemManager(dbm);
    }

    /**
     * The lines of a sales order, in line order.
     */
    public ArrayList<SOItemRecord> findAllBySOID(int soID) throws SQLException
    {
        return findList("SOID = ? ORDER BY SOLineItem, ID", Integer.valueOf(soID));
    }

    public SOItemRecord findBySOIDandLineNum(int soID, int lineNum) throws SQLException
    {
        return findFirst("SOID = ? AND SOLineItem = ?", Integer.valueOf(soID), Integer.valueOf(lineNum));
    }

    /**
     * The lines whose kit parent link (ObjectToObject of type 30, line to line) names the parent
     * line, in line order.
     */
    public ArrayList<SOItemRecord> findAllByKitParent(int parentID) throws SQLException
    {
        // Both table IDs are SOItemRecord.RECORD_TYPE, 660; the child line is recordID1 and the
        // parent recordID2, so a line is chosen when its link names parentID.
        return findList("ID IN (SELECT recordID1 FROM ObjectToObject WHERE tableID1 = ? AND tableID2 = ? AND typeID = 30"
                + " AND recordID2 = ?) ORDER BY SOLineItem, ID",
                Integer.valueOf(SOItemRecord.RECORD_TYPE), Integer.valueOf(SOItemRecord.RECORD_TYPE), Integer.valueOf(parentID));
    }
}
