/*
 * Carries one account, fixed once built, as read from the accounting system so that the sync can
 * compare it with the program's own account table and copy it there. SyncManager reads every
 * getter. It uses the ID to match rows and to deactivate them, stores the edit sequence as the
 * row's hash and stores the type's ID as the row's type. It compares the last-modified date with
 * the last sync time.
 */
package com.peldatec.common.data.accounting;

import com.dortevia.qbfc.jibx.account.AccountRet.AccountType;
import com.peldatec.util.Money;

import java.io.Serializable;
import java.util.Date;

/**
 * An account of the accounting system as the driver lists it: its ID and edit sequence there,
 * name, number, type, balance, whether it is active, and when it was created and last changed.
 */
public class QBAccount implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String accountingID;
    /**
     * Copied into the stored row so the row records which revision of the account it holds.
     */
    private final String editSequence;
    private final String name;
    private final String accountNumber;
    private final AccountType accountType;
    private final Money balance;
    private final boolean active;
    private final Date dateCreated;
    /**
     * May be null; the sync then cannot tell that the account is unchanged, and it always rewrites
     * the account's row.
     */
    private final Date dateLastModified;

    public QBAccount(String accountingID, String editSequence, String name, String accountNumber,
            AccountType accountType, Money balance, boolean active, Date dateCreated, Date dateLastModified)
    {
        this.accountingID = accountingID;
        this.editSequence = editSequence;
        this.name = name;
        this.accountNumber = accountNumber;
        this.accountType = accountType;
        this.balance = balance;
        this.active = active;
        this.dateCreated = dateCreated;
        this.dateLastModified = dateLastModified;
    }

    public String getAccountingID()
    {
        return accountingID;
    }

    public String getEditSequence()
    {
        return editSequence;
    }

    public String getName()
    {
        return name;
    }

    public String getAccountNumber()
    {
        return accountNumber;
    }

    public AccountType getAccountType()
    {
        return accountType;
    }

    public Money getBalance()
    {
        return balance;
    }

    public boolean isActive()
    {
        return active;
    }

    public Date getDateCreated()
    {
        return dateCreated;
    }

    public Date getDateLastModified()
    {
        return dateLastModified;
    }
}
