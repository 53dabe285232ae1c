/*
 * Stores one payment row in mutable fields that start empty and are filled one setter at a time.
 * Each getter returns the stored reference as is, so Date and Money objects are shared with the
 * caller.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.sdk.constants.PaymentMethodConst;
import com.dortevia.sdk.constants.PostStatusConst;
import com.peldatec.util.Money;

import java.util.Date;

/**
 * A row of the payment search, filled from the search's result set; it travels to the client.
 */
public class PaymentSearchImpl implements PaymentSearch
{
    private static final long serialVersionUID = 1L;

    private int id;
    private String soNum;
    private String customerName;
    private Date date;
    private Money amount;
    private PaymentMethodConst type;
    private PostStatusConst status;

    /**
     * Leaves every reference field null and the ID 0 until the setters run.
     */
    public PaymentSearchImpl()
    {
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setSoNum(String soNum)
    {
        this.soNum = soNum;
    }

    public String getCustomerName()
    {
        return customerName;
    }

    public void setCustomerName(String customerName)
    {
        this.customerName = customerName;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        // The Date is kept by reference, so changing that Date afterwards also changes this row.
        this.date = date;
    }

    public Money getAmount()
    {
        return amount;
    }

    public void setAmount(Money amount)
    {
        this.amount = amount;
    }

    public PaymentMethodConst getType()
    {
        return type;
    }

    public void setType(PaymentMethodConst type)
    {
        this.type = type;
    }

    public PostStatusConst getStatus()
    {
        return status;
    }

    public void setStatus(PostStatusConst status)
    {
        this.status = status;
    }
}
