/*
 * Snapshots a customer record into final fields at construction, so the record itself is neither
 * kept nor serialized. Everything but the balance is fixed. The balance starts at Money.moneyZero
 * and stays there until setBalance is called, so a zero balance may only mean the accounting
 * system was not asked yet.
 */
package com.dortevia.fbo;

import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.util.Money;

import java.io.Serializable;

/**
 * A customer as the client lists and shows it, read from its Customer row: a job of a parent
 * customer has the parent's ID and its depth below the top customer. Its balance is the one the
 * accounting system gives, once asked.
 */
public class Customer implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int customerID;
    private final String name;
    private final String number;
    private final int parentID;
    private final int jobDepth;
    private final boolean activeFlag;
    private Money balance = Money.moneyZero;

    public Customer(CustomerRecord record)
    {
        customerID = record.getID();
        name = record.getName();
        number = record.getNumber();
        parentID = record.getParentID();
        jobDepth = record.getJobDepth();
        activeFlag = record.isActiveFlag();
    }

    public int getCustomerID()
    {
        return customerID;
    }

    public String getName()
    {
        return name;
    }

    public String getNumber()
    {
        return number;
    }

    /**
     * The ID of the customer this one is a job of; 0 for a top customer.
     */
    public int getParentID()
    {
        return parentID;
    }

    public int getJobDepth()
    {
        return jobDepth;
    }

    public boolean getActiveFlag()
    {
        return activeFlag;
    }

    /**
     * What the customer owes, as the accounting system gives it.
     */
    public Money getBalance()
    {
        return balance;
    }

    /**
     * The only mutator: the balance is set after construction because it comes from the accounting
     * system, not from the Customer row.
     */
    public void setBalance(Money balance)
    {
        this.balance = balance;
    }
}
