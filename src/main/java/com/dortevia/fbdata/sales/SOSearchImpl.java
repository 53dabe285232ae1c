/*
 * Holds one sales order search row, built with the no-argument constructor and then filled by
 * setters from the result set. customerID and the customer name are set separately, and nothing
 * here ties them together.
 */
package com.dortevia.fbdata.sales;

import java.util.Date;

/**
 * A row of the sales order search, filled from its result set; it travels to the client.
 */
public class SOSearchImpl implements SOSearch
{
    private static final long serialVersionUID = 1L;

    private int id;
    private String num;
    private String status;
    private int customerID;
    private String customer;
    /**
     * The Date fields keep the caller's object, not a copy, so changing that Date afterwards also
     * changes this row.
     */
    private Date issuedDate;
    private Date fulfillmentDate;

    public SOSearchImpl()
    {
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setNum(String num)
    {
        this.num = num;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setCustomerID(int customerID)
    {
        this.customerID = customerID;
    }

    public void setCustomer(String customer)
    {
        this.customer = customer;
    }

    public void setIssuedDate(Date issuedDate)
    {
        this.issuedDate = issuedDate;
    }

    public void setFulfillmentDate(Date fulfillmentDate)
    {
        this.fulfillmentDate = fulfillmentDate;
    }
}
