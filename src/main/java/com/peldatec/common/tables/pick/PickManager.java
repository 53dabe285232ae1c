/*
 * Finds Pick rows by number, by the order whose items they hold, or because they hold no items;
 * the last two reach into the PickItem table through subqueries.
 */
package com.peldatec.common.tables.pick;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the Pick table.
 */
public class PickManager extends BaseManager<PickRecord>
{
    public PickManager(DBManager dbm)
    {
        super(dbm, PickRecord.class);
    }

    public static PickManager getInstance(DBManager dbm)
    {
        return new PickManager(dbm);
    }

    public PickRecord findByNum(String num) throws SQLException
    {
        // No ORDER BY is given, so when several picks share a number, the database decides which
        // one comes first.
        return findFirst("num = ?", num);
    }

    /**
     * The picks holding items of the order.
     */
    public ArrayList<PickRecord> findByOrderIDAndOrderTypeID(int orderID, int orderTypeID) throws SQLException
    {
        // The subquery collects the pickIDs of PickItem rows for that order and order type; IN
        // keeps each pick once, even if it holds several of the order's items.
        return findList("ID IN (SELECT pickID FROM PickItem WHERE orderID = ? AND orderTypeID = ?) ORDER BY ID",
                Integer.valueOf(orderID), Integer.valueOf(orderTypeID));
    }

    /**
     * The picks that have no items.
     */
    public ArrayList<PickRecord> findEmptyPicks() throws SQLException
    {
        // Correlated subquery: a pick is kept only when no PickItem row points at its ID.
        return findList("NOT EXISTS (SELECT 1 FROM PickItem WHERE PickItem.pickID = Pick.ID) ORDER BY ID");
    }
}
