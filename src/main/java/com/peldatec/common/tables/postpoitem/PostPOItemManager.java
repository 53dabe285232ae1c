/*
 * Finds purchase order posting items by purchase order item, posting, external transaction,
 * posting date, or the receipt or ship item they record. findByRecordIDType shares the credit
 * condition in SHIPPED_ITEM, and either keeps or negates it. That way one recordID can be looked
 * up among receipt items or among ship items without the two kinds being confused.
 */
package com.peldatec.common.tables.postpoitem;

import com.dortevia.sdk.constants.POItemTypeConst;
import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reads and writes the rows of the PostPOItem table: the items of a purchase order posting. Its
 * recordID names a ship item for credit returns and misc credits, a receipt item for the other
 * items (and for items no longer on a purchase order item, POItemID 0).
 */
public class PostPOItemManager extends BaseManager<PostPOItemRecord>
{
    /** The condition that the item's purchase order item is a credit, which is shipped. */
    private static final String SHIPPED_ITEM = "POItemID IN (SELECT ID FROM POItem WHERE typeID IN (?, ?))";

    public PostPOItemManager(DBManager dbm)
    {
        super(dbm, PostPOItemRecord.class);
    }

    public static PostPOItemManager getInstance(DBManager dbm)
    {
        return new PostPOItemManager(dbm);
    }

    /**
     * The posted items of the purchase order item.
     */
    public ArrayList<PostPOItemRecord> findAllByPOItemID(int poItemID) throws SQLException
    {
        return findList("POItemID = ? ORDER BY ID", Integer.valueOf(poItemID));
    }

    /**
     * The items of the posting.
     */
    public ArrayList<PostPOItemRecord> findAllByPostPOID(int postPOID) throws SQLException
    {
        return findList("postPOID = ? ORDER BY ID", Integer.valueOf(postPOID));
    }

    /**
     * The items exported in that transaction that belong to another posting.
     */
    public ArrayList<PostPOItemRecord> findAllByTxnIDNotOnPostPOID(String txnID, int postPOID) throws SQLException
    {
        // postPOID <> ? leaves out the posting's own items, so the result shows which other
        // postings share the transaction.
        return findList("extTxnID = ? AND postPOID <> ? ORDER BY ID", txnID, Integer.valueOf(postPOID));
    }

    /**
     * The items of the postings dated between the two dates, both included (an item has no date
     * of its own).
     */
    public ArrayList<PostPOItemRecord> findAllSinceDate(Date dateFrom, Date dateTo) throws SQLException
    {
        // The date bounds apply to the parent posting's postDate through the subquery; a dateTo at
        // midnight leaves out items on postings dated later that day.
        return findList("postPOID IN (SELECT ID FROM PostPO WHERE postDate >= ? AND postDate <= ?) ORDER BY ID",
                new Timestamp(dateFrom.getTime()), new Timestamp(dateTo.getTime()));
    }

    /**
     * The item posted for that receipt item (receiptItemType) or ship item, or null.
     */
    public PostPOItemRecord findByRecordIDType(int recordID, boolean receiptItemType) throws SQLException
    {
        // With receiptItemType the condition is negated, so items whose POItemID is 0 or names a
        // non-credit item match; without it only credit return and misc credit items match.
        // Parameters bind in text order: recordID, then the two type IDs of SHIPPED_ITEM.
        return findFirst("recordID = ? AND " + (receiptItemType ? "NOT " : "") + SHIPPED_ITEM + " ORDER BY ID",
                Integer.valueOf(recordID), Integer.valueOf(POItemTypeConst.CREDIT_RETURN.getId()),
                Integer.valueOf(POItemTypeConst.MISC_CREDIT.getId()));
    }
}
