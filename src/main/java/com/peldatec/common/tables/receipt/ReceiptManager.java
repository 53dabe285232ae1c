/*
 * Finds one Receipt row by order, by order plus location group, or by an order item held in
 * ReceiptItem; each finder returns the lowest-ID match.
 */
package com.peldatec.common.tables.receipt;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;

/**
 * Reads and writes the rows of the Receipt table.
 */
public class ReceiptManager extends BaseManager<ReceiptRecord>
{
    public ReceiptManager(DBManager dbm)
    {
        super(dbm, ReceiptRecord.class);
    }

    public static ReceiptManager getInstance(DBManager dbm)
    {
        return new ReceiptManager(dbm);
    }

    public ReceiptRecord findByOrderID(int orderID, int orderTypeID) throws SQLException
    {
        return findFirst("orderID = ? AND orderTypeID = ? ORDER BY ID", Integer.valueOf(orderID), Integer.valueOf(orderTypeID));
    }

    public ReceiptRecord findByOrderIDLocGroup(int orderID, int orderTypeID, int locationGroupID) throws SQLException
    {
        return findFirst("orderID = ? AND orderTypeID = ? AND locationGroupID = ? ORDER BY ID", Integer.valueOf(orderID),
                Integer.valueOf(orderTypeID), Integer.valueOf(locationGroupID));
    }

    /**
     * The receipt holding an item for that order item.
     */
    public ReceiptRecord findByOrderItemAndType(int orderItemID, int orderTypeID) throws SQLException
    {
        // orderTypeID is bound twice, once for the receipt and once inside the ReceiptItem
        // subquery. The values therefore go in the order type, item, type, which differs from the
        // method's parameter order, and both tables must carry the same order type.
        return findFirst("orderTypeID = ? AND ID IN (SELECT receiptID FROM ReceiptItem WHERE orderItemID = ? AND orderTypeID = ?)"
                + " ORDER BY ID", Integer.valueOf(orderTypeID), Integer.valueOf(orderItemID), Integer.valueOf(orderTypeID));
    }
}
