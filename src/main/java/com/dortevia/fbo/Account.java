/*
 * Holds one chart-of-accounts entry as a write-only bean with no getters here. Every field starts
 * as an empty string, zero or Money.moneyZero, so a field the driver never sets is empty rather
 * than null.
 */
package com.dortevia.fbo;

import com.peldatec.util.Money;

import java.io.Serializable;

/**
 * An account of the accounting system's chart of accounts, as the accounting driver reads it.
 */
public class Account implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String accountingID = "";
    private int accountType = 0;
    private Money balance = Money.moneyZero;
    private String name = "";
    private String accountNumber = "";

    public void setAccountingID(String accountingID)
    {
        this.accountingID = accountingID;
    }

    public void setAccountType(int accountType)
    {
        this.accountType = accountType;
    }

    public void setBalance(Money balance)
    {
        this.balance = balance;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setAccountNumber(String accountNumber)
    {
        this.accountNumber = accountNumber;
    }
}
