/*
 * Finds sales order posting items by posting, by sales order item, by the ship or receipt item
 * they record, and by the cost changes that call for reposting. RECEIVED_ITEM and receivedTypes
 * together pick out credit return and drop-ship items, whose recordID is a receipt item. The
 * finders keep or negate that condition to keep ship items and receipt items apart. The three cost
 * finders compare the posted cost with the current cost in ShipItem, SOItem or ReceiptItem.
 */
package com.peldatec.common.tables.postsoitem;

import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOTypeConst;
import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the PostSOItem table: the items of a sales order posting. Its
 * recordID names a receipt item for credit returns and drop ships, a ship item for the other
 * items.
 */
public class PostSOItemManager extends BaseManager<PostSOItemRecord>
{
    /** The condition that the item's sales order item is received, not shipped. */
    private static final String RECEIVED_ITEM = "SOItemID IN (SELECT ID FROM SOItem WHERE typeID IN (?, ?))";

    public PostSOItemManager(DBManager dbm)
    {
        super(dbm, PostSOItemRecord.class);
    }

    public static PostSOItemManager getInstance(DBManager dbm)
    {
        return new PostSOItemManager(dbm);
    }

    /**
     * The items of the posting.
     */
    public ArrayList<PostSOItemRecord> findAllByPostSOID(int postSOID) throws SQLException
    {
        return findList("postSOID = ? ORDER BY ID", Integer.valueOf(postSOID));
    }

    /**
     * The items of the posting for that sales order item (one for each shipment of it).
     */
    public ArrayList<PostSOItemRecord> findAllByPostSOIDSOItemID(int postSOID, int soItemID) throws SQLException
    {
        return findList("postSOID = ? AND SOItemID = ? ORDER BY ID", Integer.valueOf(postSOID), Integer.valueOf(soItemID));
    }

    /**
     * The item of the posting for that sales order item, or null.
     */
    public PostSOItemRecord findByPostSOAndSOItem(int postSOID, int soItemID) throws SQLException
    {
        // Of several such items, the one with the lowest ID is returned.
        return findFirst("postSOID = ? AND SOItemID = ? ORDER BY ID", Integer.valueOf(postSOID), Integer.valueOf(soItemID));
    }

    /**
     * The item posted for that receipt item (receiptItemType) or ship item of the sales order
     * item, or null.
     */
    public PostSOItemRecord findByRecordIDTypeSOItemID(int recordID, boolean receiptItemType, int soItemID)
            throws SQLException
    {
        // Unlike the purchase order finder, receiptItemType true keeps the condition here and
        // false negates it. Parameters bind in text order: recordID, soItemID, then the two
        // received types.
        return findFirst("recordID = ? AND SOItemID = ? AND " + (receiptItemType ? "" : "NOT ") + RECEIVED_ITEM + " ORDER BY ID",
                Integer.valueOf(recordID), Integer.valueOf(soItemID), receivedTypes()[0], receivedTypes()[1]);
    }

    /**
     * The shipped items of exported postings whose ship item, on a shipment of that order type,
     * now costs other than was posted.
     */
    public ArrayList<PostSOItemRecord> findAllUpdatedSincePost(int orderTypeID)
    {
        // recordID > 0 drops items with no ship item, and received items are excluded because
        // their recordID is a receipt item. The cost test uses SQL <>, so a row where either cost
        // is NULL is not returned. Parameters: the two received types, then orderTypeID.
        return query("recordID > 0 AND NOT " + RECEIVED_ITEM
                + " AND postSOID IN (SELECT ID FROM PostSO WHERE datePosted IS NOT NULL)"
                + " AND EXISTS (SELECT 1 FROM ShipItem INNER JOIN Ship ON Ship.ID = ShipItem.shipID"
                + " WHERE ShipItem.ID = PostSOItem.recordID AND Ship.orderTypeID = ?"
                + " AND ShipItem.totalCost <> PostSOItem.postedTotalCost) ORDER BY ID",
                receivedTypes()[0], receivedTypes()[1], Integer.valueOf(orderTypeID));
    }

    /**
     * The items of exported point-of-sale postings whose sales order item (recordID) now costs
     * other than was posted.
     */
    public ArrayList<PostSOItemRecord> findAllUpdatedPOSSincePost()
    {
        // Only postings of point-of-sale orders that have a datePosted count, and here recordID is
        // matched against SOItem.ID.
        return query("postSOID IN (SELECT PostSO.ID FROM PostSO INNER JOIN SO ON SO.ID = PostSO.SOID"
                + " WHERE PostSO.datePosted IS NOT NULL AND SO.typeID = ?)"
                + " AND EXISTS (SELECT 1 FROM SOItem WHERE SOItem.ID = PostSOItem.recordID"
                + " AND SOItem.totalCost <> PostSOItem.postedTotalCost) ORDER BY ID",
                Integer.valueOf(SOTypeConst.POINT_OF_SALE.getId()));
    }

    /**
     * The drop-ship items whose receipt item is reconciled and whose landed cost is not the
     * posted cost yet.
     */
    public ArrayList<PostSOItemRecord> findAllReconciledDropShips()
    {
        // Unlike the other two cost finders, this one does not require the posting to be exported;
        // an item drops out once its postedTotalCost equals the landed cost.
        return query("SOItemID IN (SELECT ID FROM SOItem WHERE typeID = ?)"
                + " AND EXISTS (SELECT 1 FROM ReceiptItem WHERE ReceiptItem.ID = PostSOItem.recordID"
                + " AND ReceiptItem.dateReconciled IS NOT NULL"
                + " AND ReceiptItem.landedTotalCost <> PostSOItem.postedTotalCost) ORDER BY ID",
                Integer.valueOf(SOItemTypeConst.DROP_SHIP.getId()));
    }

    /**
     * The sales order item types whose items are received rather than shipped.
     */
    private static Integer[] receivedTypes()
    {
        // A new array is built on each call; its order (credit return, then drop ship) fills the
        // two placeholders of RECEIVED_ITEM.
        return new Integer[] {Integer.valueOf(SOItemTypeConst.CREDIT_RETURN.getId()),
                Integer.valueOf(SOItemTypeConst.DROP_SHIP.getId())};
    }
}
