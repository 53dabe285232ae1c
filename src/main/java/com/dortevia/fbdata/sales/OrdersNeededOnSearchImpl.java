/*
 * Holds one orders-needed-on row, built with the no-argument constructor and then filled field by
 * field through setters; it defines no equals or hashCode, so rows compare by identity.
 */
package com.dortevia.fbdata.sales;

import com.peldatec.util.Quantity;

/**
 * A row of the orders-needed-on search, filled from its result set; it travels to the client.
 */
public class OrdersNeededOnSearchImpl implements OrdersNeededOnSearch
{
    private static final long serialVersionUID = 1L;

    private int id;
    private String SONum;
    private Quantity quantity;
    private String uom;
    /**
     * Kept as text rather than a Date, so the client shows it exactly as it was set, without
     * formatting it again.
     */
    private String scheduledDate;

    public OrdersNeededOnSearchImpl()
    {
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getSONum()
    {
        return SONum;
    }

    public void setSONum(String SONum)
    {
        this.SONum = SONum;
    }

    public void setQuantity(Quantity quantity)
    {
        this.quantity = quantity;
    }

    public void setUom(String uom)
    {
        this.uom = uom;
    }

    public void setScheduledDate(String scheduledDate)
    {
        this.scheduledDate = scheduledDate;
    }
}
