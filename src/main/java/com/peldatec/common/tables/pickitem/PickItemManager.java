/*
 * Finds PickItem rows by pick, by order or by order line, and lists the items whose orders are
 * done. Every list has a fixed order: slot then ID within a pick, and ID otherwise. Status IDs
 * come from PickItemStatusConst and POStatusConst where the code takes them from constants.
 */
package com.peldatec.common.tables.pickitem;

import com.dortevia.sdk.constants.POStatusConst;
import com.dortevia.sdk.constants.pick.PickItemStatusConst;
import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the PickItem table.
 */
public class PickItemManager extends BaseManager<PickItemRecord>
{
    public PickItemManager(DBManager dbm)
    {
        super(dbm, PickItemRecord.class);
    }

    public static PickItemManager getInstance(DBManager dbm)
    {
        return new PickItemManager(dbm);
    }

    public ArrayList<PickItemRecord> findAllByPickID(int pickID) throws SQLException
    {
        // slotNum orders the items within the pick, and ID breaks ties between equal slots.
        return findList("pickID = ? ORDER BY slotNum, ID", Integer.valueOf(pickID));
    }

    /**
     * The items of the pick that are not finished.
     */
    public ArrayList<PickItemRecord> findAllNoneFulfilledByPickID(int pickID) throws SQLException
    {
        // Binds the FINISHED status ID. Rows whose statusID is NULL are also left out, because the
        // SQL comparison with NULL is not true.
        return findList("pickID = ? AND statusID <> ? ORDER BY slotNum, ID", Integer.valueOf(pickID),
                Integer.valueOf(PickItemStatusConst.FINISHED.getId()));
    }

    public ArrayList<PickItemRecord> findAllByOrderIDAndOrderTypeID(int orderID, int orderTypeID) throws SQLException
    {
        return findList("orderID = ? AND orderTypeID = ? ORDER BY ID", Integer.valueOf(orderID), Integer.valueOf(orderTypeID));
    }

    /**
     * statusID is compared exactly, so only items in precisely the given status are returned.
     */
    public ArrayList<PickItemRecord> findAllByOrderIDAndOrderTypeIDAndStatus(int orderID, int orderTypeID, int statusID)
            throws SQLException
    {
        return findList("orderID = ? AND orderTypeID = ? AND statusID = ? ORDER BY ID", Integer.valueOf(orderID),
                Integer.valueOf(orderTypeID), Integer.valueOf(statusID));
    }

    public ArrayList<PickItemRecord> findAllByOrderItemIDAndOrderTypeID(int orderItemID, int orderTypeID) throws SQLException
    {
        // orderTypeID is matched too, so the line ID is looked up within one order type.
        return findList("orderItemID = ? AND orderTypeID = ? ORDER BY ID", Integer.valueOf(orderItemID),
                Integer.valueOf(orderTypeID));
    }

    /**
     * The items of orders that are done: purchase orders fulfilled, closed short or void; sales
     * orders fulfilled (60), closed short (70) or void (80); transfer orders in 70, 80 or 90.
     */
    public ArrayList<PickItemRecord> findAllByOrderFulfilled() throws SQLException
    {
        // The three placeholders bind in order to the PO statuses FULFILLED, CLOSED_SHORT and
        // VOID, while the SO and XO status lists are written into the SQL. orderTypeID 10 is
        // checked against PO, 20 against SO and 40 against XO; an item with any other order type
        // never matches.
        return findList("(orderTypeID = 10 AND orderID IN (SELECT ID FROM PO WHERE statusID IN (?, ?, ?)))"
                + " OR (orderTypeID = 20 AND orderID IN (SELECT ID FROM SO WHERE statusID IN (60, 70, 80)))"
                + " OR (orderTypeID = 40 AND orderID IN (SELECT ID FROM XO WHERE statusID IN (70, 80, 90))) ORDER BY ID",
                Integer.valueOf(POStatusConst.FULFILLED.getId()), Integer.valueOf(POStatusConst.CLOSED_SHORT.getId()),
                Integer.valueOf(POStatusConst.VOID.getId()));
    }
}
