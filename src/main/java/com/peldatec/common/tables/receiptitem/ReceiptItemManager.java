/*
 * Reads the ReceiptItem rows of a receipt: either all of them, or the first one for an order item
 * that is not yet tied to a ship item.
 */
package com.peldatec.common.tables.receiptitem;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the ReceiptItem table.
 */
public class ReceiptItemManager extends BaseManager<ReceiptItemRecord>
{
    public ReceiptItemManager(DBManager dbm)
    {
        super(dbm, ReceiptItemRecord.class);
    }

    public static ReceiptItemManager getInstance(DBManager dbm)
    {
        return new ReceiptItemManager(dbm);
    }

    /**
     * The receipt's item for that order item that is not tied to a ship item yet.
     */
    public ReceiptItemRecord findNotShippedItem(int orderItemID, int receiptID) throws SQLException
    {
        // A NULL and a 0 shipItemID both count as not tied, so rows written either way are found.
        // When several match, the lowest ID comes first.
        return findFirst("orderItemID = ? AND receiptID = ? AND (shipItemID IS NULL OR shipItemID = 0) ORDER BY ID",
                Integer.valueOf(orderItemID), Integer.valueOf(receiptID));
    }

    /**
     * The items of one receipt, by ID.
     */
    public ArrayList<ReceiptItemRecord> findAllByReceiptID(int receiptID) throws SQLException
    {
        return findList("receiptID = ? ORDER BY ID", Integer.valueOf(receiptID));
    }
}
