/*
 * Keeps sales order posting items on the order's posting that waits for export. doCommonStuff
 * fills an item with its sales order item, ship or receipt item, quantity and cost. addItem then
 * puts an item that has no posting on the waiting (status 50) posting, creating that posting on
 * first use; both write through the given EVETransactionManager. The finders return postings by
 * status or date range, or an order's latest exported or waiting posting.
 */
package com.peldatec.common.tables.postso;

import com.peldatec.common.tables.postsoitem.PostSOItemManager;
import com.peldatec.common.tables.postsoitem.PostSOItemRecord;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reads and writes the rows of the PostSO table: the sales order postings. A posting waits in
 * status 50 until it is exported as an invoice (60).
 */
public class PostSOManager extends BaseManager<PostSORecord>
{
    /** The status of a sales order posting not exported yet. */
    private static final int STATUS_UNPOSTED = 50;

    public PostSOManager(DBManager dbm)
    {
        super(dbm, PostSORecord.class);
    }

    public static PostSOManager getInstance(DBManager dbm)
    {
        return new PostSOManager(dbm);
    }

    /**
     * The sales order postings in that status, oldest first.
     */
    public ArrayList<PostSORecord> findAllByStatusID(int statusID) throws SQLException
    {
        return findList("statusID = ? ORDER BY ID", Integer.valueOf(statusID));
    }

    /**
     * The sales order postings dated between the two dates, both included.
     */
    public ArrayList<PostSORecord> findAllSinceDate(Date dateFrom, Date dateTo) throws SQLException
    {
        // Dates become Timestamps with their time of day, so a dateTo at midnight leaves out
        // postings later that day; a null bound throws NullPointerException.
        return findList("postDate >= ? AND postDate <= ? ORDER BY ID", new Timestamp(dateFrom.getTime()),
                new Timestamp(dateTo.getTime()));
    }

    /**
     * The latest posting of the sales order that has been exported, or null.
     */
    public PostSORecord findPostedBySOID(int soID) throws SQLException
    {
        // A non-null datePosted marks an exported posting; the newest datePosted wins, and of two
        // with the same datePosted the higher ID wins.
        return findFirst("SOID = ? AND datePosted IS NOT NULL ORDER BY datePosted DESC, ID DESC", Integer.valueOf(soID));
    }

    /**
     * The posting of the sales order that waits to be exported, or null.
     */
    public PostSORecord findUnPostedBySOID(int soID) throws SQLException
    {
        // If several postings wait, the lowest ID is returned, and addItem keeps adding to that
        // one.
        return findFirst("SOID = ? AND statusID = ? ORDER BY ID", Integer.valueOf(soID), Integer.valueOf(STATUS_UNPOSTED));
    }

    /**
     * Fills a posting item for a fulfilled sales order item: a new one when none is given. It is
     * saved by addItem.
     *
     * @param postSOItemRecord the item already posted for that ship or receipt item, or null
     * @param soItemID the sales order item
     * @param recordID the ship item (or, for credit returns and drop ships, the receipt item); 0 for none
     * @param qty the quantity fulfilled
     * @param totalCost the cost of that quantity
     */
    public PostSOItemRecord doCommonStuff(PostSOItemRecord postSOItemRecord, int soItemID, int recordID, Quantity qty,
            Money totalCost, EVETransactionManager transactionManager)
    {
        // A given record keeps its postSOID, so addItem leaves it on the posting it is already on.
        if (postSOItemRecord == null) {
            postSOItemRecord = PostSOItemManager.getInstance(transactionManager.getDBManager()).getNewRecord();
        }
        postSOItemRecord.setSOItemID(soItemID);
        postSOItemRecord.setRecordID(recordID);
        postSOItemRecord.setQty(qty);
        postSOItemRecord.setPostedTotalCost(totalCost);
        return postSOItemRecord;
    }

    /**
     * Saves a posting item of the sales order. An item not on a posting yet joins the order's
     * posting that waits to be exported, which is created (status 50, dated postDate) when there is
     * none; an item already on a posting stays on it. A sales order has one kind of waiting posting,
     * so the credit, received, reconciled and bill flags, which the purchase order postings use,
     * change nothing here.
     */
    public void addItem(PostSOItemRecord postSOItemRecord, boolean isCreditItem, boolean receivedFlag,
            boolean reconciledFlag, boolean createBillOnReconcile, int soID, Date postDate,
            EVETransactionManager transactionManager) throws SQLException
    {
        // A postSOID of 0 means no posting; the waiting posting is looked up only then, so items
        // already on a posting, even an exported one, are not moved.
        if (postSOItemRecord.getPostSOID() == 0) {
            PostSORecord postSORecord = findUnPostedBySOID(soID);
            if (postSORecord == null) {
                postSORecord = getNewRecord();
                postSORecord.setSOID(soID);
                postSORecord.setStatusID(STATUS_UNPOSTED);
                postSORecord.setPostDate(postDate);
                // The new posting is saved before its ID is read, so the item points at a stored
                // row; a posting that was found is not saved again.
                transactionManager.save(postSORecord);
            }
            postSOItemRecord.setPostSOID(postSORecord.getID());
        }
        transactionManager.save(postSOItemRecord);
    }
}
