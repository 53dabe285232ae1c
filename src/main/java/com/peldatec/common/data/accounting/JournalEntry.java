/*
 * Holds two JournalLine objects that are created with the entry and never replaced, so callers
 * fill the lines through the getters. setAmount and setDate copy one value to both lines, keeping
 * them balanced and on the same date, while the memo stays on the entry alone. The post records,
 * external ID, hash and reference number are plain holders set by whoever posts the entry.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.util.Money;

import java.util.ArrayList;
import java.util.Date;

/**
 * A two-line journal entry: the amount is debited on the debit line's account and credited on
 * the credit line's. It keeps the post records it stands for, so they can be marked once the
 * driver has posted it, and the IDs the accounting system gave it.
 */
public class JournalEntry
{
    /**
     * Final and created here, so getDebitLine and getCreditLine never return null and always
     * return the same objects.
     */
    private final JournalLine debitLine = new JournalLine();
    private final JournalLine creditLine = new JournalLine();
    private final ArrayList<PostRecord> postRecords = new ArrayList<PostRecord>();
    private Date date = null;
    private String memo = null;
    private boolean posted = false;
    private String extTxnID = null;
    private String extTxnHash = null;
    private String extRefNumber = null;

    public JournalEntry()
    {
    }

    public JournalLine getDebitLine()
    {
        return debitLine;
    }

    public JournalLine getCreditLine()
    {
        return creditLine;
    }

    /**
     * The amount of the entry: the debit line's.
     */
    public Money getAmount()
    {
        // Only the debit line is read. If a caller sets one line's amount directly, the two lines
        // can differ, and the credit side is then ignored here.
        return debitLine.getAmount();
    }

    /**
     * Sets the amount of both lines.
     */
    public void setAmount(Money amount)
    {
        debitLine.setAmount(amount);
        creditLine.setAmount(amount);
    }

    public Date getDate()
    {
        return date;
    }

    /**
     * Dates the entry and both its lines.
     */
    public void setDate(Date date)
    {
        this.date = date;
        debitLine.setDate(date);
        creditLine.setDate(date);
    }

    public String getMemo()
    {
        return memo;
    }

    public void setMemo(String memo)
    {
        this.memo = memo;
    }

    public void addPostRecord(PostRecord postRecord)
    {
        postRecords.add(postRecord);
    }

    /**
     * Returns the live list, so adding through it has the same effect as addPostRecord.
     */
    public ArrayList<PostRecord> getPostRecords()
    {
        return postRecords;
    }

    public boolean isPosted()
    {
        return posted;
    }

    public void setPosted(boolean posted)
    {
        this.posted = posted;
    }

    public String getExtTxnID()
    {
        return extTxnID;
    }

    public void setExtTxnID(String extTxnID)
    {
        this.extTxnID = extTxnID;
    }

    public String getExtTxnHash()
    {
        return extTxnHash;
    }

    public void setExtTxnHash(String extTxnHash)
    {
        this.extTxnHash = extTxnHash;
    }

    public String getExtRefNumber()
    {
        return extRefNumber;
    }

    public void setExtRefNumber(String extRefNumber)
    {
        this.extRefNumber = extRefNumber;
    }
}
