/*
 * Keeps purchase order posting items grouped on postings by their state. doCommonStuff fills an
 * item's purchase order item, receipt or ship item, quantity and cost. addItem then picks the
 * posting the item belongs on, creating postings, passing on an exported receipt's transaction,
 * and deleting postings left empty as items become reconciled. Both methods write through the
 * given EVETransactionManager, and addItem reads the posting ID the item already holds, so
 * doCommonStuff must leave that ID in place. The finders select postings by status, order, date
 * range or external transaction.
 */
package com.peldatec.common.tables.postpo;

import com.peldatec.common.tables.postpoitem.PostPOItemManager;
import com.peldatec.common.tables.postpoitem.PostPOItemRecord;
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
 * Reads and writes the rows of the PostPO table: the purchase order postings. Received items wait
 * in status 10 to be exported as an item receipt (20); reconciled items wait in status 30 to be
 * exported as a bill or vendor credit (40). 1010 to 1040 mark voided ones.
 */
public class PostPOManager extends BaseManager<PostPORecord>
{
    /** Received items waiting to be exported as an item receipt. */
    private static final int STATUS_RECEIVED = 10;
    /** Received items exported as an item receipt. */
    private static final int STATUS_RECEIVED_POSTED = 20;
    /** Reconciled items waiting to be exported as a bill. */
    private static final int STATUS_RECONCILED = 30;

    public PostPOManager(DBManager dbm)
    {
        super(dbm, PostPORecord.class);
    }

    public static PostPOManager getInstance(DBManager dbm)
    {
        return new PostPOManager(dbm);
    }

    /**
     * The purchase order postings in that status, oldest first.
     */
    public ArrayList<PostPORecord> findAllByStatusID(int statusID)
    {
        // query, unlike findList, declares no SQLException, so callers of this finder need no
        // handler for it.
        return query("statusID = ? ORDER BY ID", Integer.valueOf(statusID));
    }

    /**
     * The postings of the purchase order in that status.
     */
    public ArrayList<PostPORecord> findAllByPOID(int poID, int statusID) throws SQLException
    {
        return findList("POID = ? AND statusID = ? ORDER BY ID", Integer.valueOf(poID), Integer.valueOf(statusID));
    }

    /**
     * The posting of the purchase order in that status, or null.
     */
    public PostPORecord findByPOID(int poID, int statusID) throws SQLException
    {
        return findFirst("POID = ? AND statusID = ? ORDER BY ID", Integer.valueOf(poID), Integer.valueOf(statusID));
    }

    /**
     * The bills waiting to be exported (status 30) that still name the item receipt their items
     * were exported on: that receipt, or its lines, must go first.
     */
    public ArrayList<PostPORecord> findAllPreviouslyOnItemReceipts() throws SQLException
    {
        // addItem copies an exported receipt's transaction onto the bill posting its items move
        // to, so a status 30 posting with a non-empty extTxnID marks exactly that case.
        return findList("statusID = ? AND extTxnID <> '' ORDER BY ID", Integer.valueOf(STATUS_RECONCILED));
    }

    /**
     * The purchase order postings dated between the two dates, both included.
     */
    public ArrayList<PostPORecord> findAllSinceDate(Date dateFrom, Date dateTo) throws SQLException
    {
        // Both bounds become Timestamps with their full time of day, so a dateTo at midnight
        // leaves out postings later that day; a null date throws NullPointerException here.
        return findList("postDate >= ? AND postDate <= ? ORDER BY ID", new Timestamp(dateFrom.getTime()),
                new Timestamp(dateTo.getTime()));
    }

    /**
     * Another posting exported in that transaction, or null.
     */
    public PostPORecord findByExtTxnIDNotThisOne(String txnID, int postPOID) throws SQLException
    {
        // The ID <> ? condition leaves out the posting itself, so null means no other posting
        // shares the transaction.
        return findFirst("extTxnID = ? AND ID <> ? ORDER BY ID", txnID, Integer.valueOf(postPOID));
    }

    /**
     * Fills a posting item for a received or reconciled purchase order item: a new one when none
     * is given. It is saved by addItem.
     *
     * @param postPOItemRecord the item already posted for that receipt item, or null
     * @param poItemID the purchase order item
     * @param recordID the receipt item (or, for credits, the ship item)
     * @param qty the quantity received
     * @param totalCost the cost of that quantity
     */
    public PostPOItemRecord doCommonStuff(PostPOItemRecord postPOItemRecord, int poItemID, int recordID, Quantity qty,
            Money totalCost, EVETransactionManager transactionManager)
    {
        // A given record keeps its other fields, including postPOID, which addItem reads to find
        // the posting the item is on now.
        if (postPOItemRecord == null) {
            postPOItemRecord = PostPOItemManager.getInstance(transactionManager.getDBManager()).getNewRecord();
        }
        postPOItemRecord.setPOItemID(poItemID);
        postPOItemRecord.setRecordID(recordID);
        postPOItemRecord.setQty(qty);
        postPOItemRecord.setPostedTotalCost(totalCost);
        return postPOItemRecord;
    }

    /**
     * Saves a posting item of the purchase order on the posting its state calls for: a reconciled
     * item on the order's bill posting (status 30), another on its item receipt posting (status
     * 10); the posting is created, dated postDate, when there is none. An item on an item receipt
     * posting that is now reconciled moves to the bill posting; when that receipt was exported
     * (status 20) the bill posting takes its transaction, so that the export removes the item from
     * it; a posting left without items is deleted. An item on any other posting stays on it. A
     * credit arrives reconciled; the received and bill flags do not change the posting.
     */
    public void addItem(PostPOItemRecord postPOItemRecord, boolean isCreditItem, boolean receivedFlag,
            boolean reconciledFlag, boolean createBillOnReconcile, int poID, Date postDate,
            EVETransactionManager transactionManager) throws SQLException
    {
        // Reconciled items belong on a status 30 posting and all others on status 10;
        // isCreditItem, receivedFlag and createBillOnReconcile play no part.
        int statusID = reconciledFlag ? STATUS_RECONCILED : STATUS_RECEIVED;
        PostPORecord current = null;
        // A postPOID of 0 or less, or one whose posting is not found, leaves current null, so the
        // item is placed as if new.
        if (postPOItemRecord.getPostPOID() > 0) {
            current = findByID(postPOItemRecord.getPostPOID());
        }
        // The item moves only when it has no posting, or when it is reconciled while on a receipt
        // posting (10 or 20); for example an unreconciled item on status 10, or any item on a 30
        // or voided posting, is saved where it is.
        boolean moves = current == null || (statusID == STATUS_RECONCILED
                && (current.getStatusID() == STATUS_RECEIVED || current.getStatusID() == STATUS_RECEIVED_POSTED));
        if (!moves) {
            transactionManager.save(postPOItemRecord);
            return;
        }

        // Empty strings mean there is no exported receipt, which lets any status 30 posting of the
        // order take the item.
        String receiptTxnID = "";
        String receiptTxnHash = "";
        if (current != null && current.getStatusID() == STATUS_RECEIVED_POSTED) {
            receiptTxnID = current.getExtTxnID();
            receiptTxnHash = current.getExtTxnHash();
        }
        PostPORecord target = null;
        // The first candidate by ID wins if it has no transaction or carries the same receipt's
        // transaction; a posting tied to another receipt is skipped. Example: receipt transaction
        // R with candidates carrying S and then R selects the second.
        for (PostPORecord candidate : findAllByPOID(poID, statusID)) {
            if (receiptTxnID.isEmpty() || candidate.getExtTxnID().isEmpty() || candidate.getExtTxnID().equals(receiptTxnID)) {
                target = candidate;
                break;
            }
        }
        if (target == null) {
            target = getNewRecord();
            target.setPOID(poID);
            target.setStatusID(statusID);
            target.setPostDate(postDate);
        }
        // Only a target with no transaction takes the receipt's transaction and hash; a target
        // already carrying the same one is left unchanged.
        if (!receiptTxnID.isEmpty() && target.getExtTxnID().isEmpty()) {
            target.setExtTxnID(receiptTxnID);
            target.setExtTxnHash(receiptTxnHash);
        }
        // The target is saved before its ID is copied to the item, so a posting created above is
        // stored before the item refers to it.
        transactionManager.save(target);

        postPOItemRecord.setPostPOID(target.getID());
        transactionManager.save(postPOItemRecord);
        // The old posting is deleted only when the lookup finds no items left on it; a receipt
        // posting that still holds other items stays.
        if (current != null && PostPOItemManager.getInstance(getDBManager()).findAllByPostPOID(current.getID()).isEmpty()) {
            transactionManager.delete(current);
        }
    }
}
