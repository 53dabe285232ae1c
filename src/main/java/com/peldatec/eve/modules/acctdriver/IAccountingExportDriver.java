/*
 * Declares the calls that write sales and purchasing transactions to the accounting system:
 * journal entries, invoices, sales receipts, credit memos, payments and customers. It also
 * declares calls that remove whole bills and item receipts, or some of their lines. Edits and line
 * deletions name the transaction by its ID and edit sequence. The line-deleting calls write the
 * new sequence back into the caller's StringBuilder, so a further edit of the same transaction can
 * use it.
 */
package com.peldatec.eve.modules.acctdriver;

import com.peldatec.common.data.accounting.IEntity;
import com.peldatec.common.data.accounting.IOrder;
import com.peldatec.common.data.accounting.IPayment;
import com.peldatec.common.data.accounting.JournalEntry;
import com.peldatec.common.data.accounting.JournalLine;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.util.Money;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends transactions to the accounting system. Each call returns false when the accounting
 * system refused it; what it created gets the IDs the accounting system gave it and is marked
 * posted.
 */
public interface IAccountingExportDriver
{
    /**
     * Creates each two-line entry; every entry created is marked posted.
     */
    boolean createJournalEntries(ArrayList<JournalEntry> journalEntries);

    /**
     * Creates one entry of the lines: a positive amount is a debit, a negative one a credit.
     */
    boolean createJournalEntry(List<JournalLine> journalLines);

    /**
     * Changes the amount of a line of an entry by amount (isDifference) or to amount; the other
     * line of a two-line entry follows, so the entry stays balanced.
     */
    boolean editJournalEntry(String txnID, String editSequence, String txnLineID, Money amount, boolean isDifference);

    /**
     * Creates the invoice and applies to it the payments already sent for its order.
     */
    boolean createInvoice(IOrder invoice, ArrayList<POSTransactionRecord> payments, ArrayList<PostRecord> postings);

    boolean createSalesReceipt(IOrder salesReceipt);

    boolean createCreditMemo(IOrder creditMemo);

    /**
     * Records each payment; every payment recorded is marked posted.
     */
    boolean createPayments(ArrayList<IPayment> payments);

    /**
     * Adds the customer when the accounting system lacks it, or changes it to the entity's
     * values when update is set. The entity gets back its ID and edit sequence there.
     */
    boolean insureCustomerExists(IEntity customer, boolean update);

    /**
     * Unlike insureCustomerExists, this takes no update flag.
     */
    boolean insureVendorExists(IEntity vendor);

    /**
     * This removes the whole receipt by transaction ID, while deleteItemReceiptLines keeps a
     * chosen set of lines.
     */
    boolean deleteItemReceipt(String txnID);

    /**
     * Keeps only the listed lines of the item receipt; the editSequence gets the new one.
     */
    boolean deleteItemReceiptLines(String txnID, StringBuilder editSequence, List<String> expenseLineIDsToKeep,
            List<String> itemLineIDsToKeep);

    /**
     * Keeps only the listed lines of the bill; the editSequence gets the new one.
     */
    boolean deleteBillLines(String txnID, StringBuilder editSequence, List<String> expenseLineIDsToKeep,
            List<String> itemLineIDsToKeep);

    boolean deleteBill(String txnID);

    boolean deleteJournalEntry(String txnID);
}
