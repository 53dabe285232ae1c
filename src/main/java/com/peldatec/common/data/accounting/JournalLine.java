/*
 * A mutable holder with one get/set pair per field and no logic of its own. Every field starts
 * null except the amount, which starts at Money.moneyZero, so a new line reads as zero rather than
 * null. The account and amount describe the posting, the customer or the entity reference name the
 * party, and the last four fields receive the accounting system's values.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.util.Money;

import java.util.Date;

/**
 * One line of a journal entry: the account, the amount, the date, a memo, the class, and the
 * customer (or another name, the entity reference) it concerns. The driver writes back the IDs
 * the accounting system gives the entry and the line.
 */
public class JournalLine
{
    private ASAccountRecord account = null;
    private Money amount = Money.moneyZero;
    private Date date = null;
    private String memo = null;
    private String qbClass = null;
    private IEntity customer = null;
    private String entityRef = null;
    private String txnID = null;
    private String txnLineID = null;
    /**
     * These four stay null until the accounting system's values are written back.
     */
    private String editSequence = null;
    private String refNumber = null;

    public JournalLine()
    {
    }

    public ASAccountRecord getAccount()
    {
        return account;
    }

    public void setAccount(ASAccountRecord account)
    {
        this.account = account;
    }

    public Money getAmount()
    {
        return amount;
    }

    public void setAmount(Money amount)
    {
        // Accepts null, which would replace the zero default.
        this.amount = amount;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        // Set directly or through JournalEntry.setDate, which overwrites the dates of both lines.
        this.date = date;
    }

    public String getMemo()
    {
        return memo;
    }

    public void setMemo(String memo)
    {
        this.memo = memo;
    }

    public String getQbClass()
    {
        return qbClass;
    }

    public void setQbClass(String qbClass)
    {
        this.qbClass = qbClass;
    }

    public IEntity getCustomer()
    {
        return customer;
    }

    /**
     * Setting the customer does not clear the entity reference, so a line can hold both at once.
     */
    public void setCustomer(IEntity customer)
    {
        this.customer = customer;
    }

    /**
     * The name (e.g. a carrier) the line refers to when it concerns no customer.
     */
    public String getEntityRef()
    {
        return entityRef;
    }

    public void setEntityRef(String entityRef)
    {
        this.entityRef = entityRef;
    }

    public String getTxnID()
    {
        return txnID;
    }

    public void setTxnID(String txnID)
    {
        this.txnID = txnID;
    }

    public String getTxnLineID()
    {
        return txnLineID;
    }

    public void setTxnLineID(String txnLineID)
    {
        this.txnLineID = txnLineID;
    }

    public String getEditSequence()
    {
        return editSequence;
    }

    public void setEditSequence(String editSequence)
    {
        this.editSequence = editSequence;
    }

    public String getRefNumber()
    {
        return refNumber;
    }

    public void setRefNumber(String refNumber)
    {
        this.refNumber = refNumber;
    }
}
