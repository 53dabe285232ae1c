/*
 * Holds one pick search row, built with the no-argument constructor and filled by setters from the
 * result set; it defines no equals or hashCode, so two rows for the same pick stay distinct
 * objects in any set.
 */
package com.dortevia.fbdata.warehouse;

import java.util.Date;

/**
 * A row of the pick search, filled from its result set; it travels to the client.
 */
public class PickSearchImpl implements PickSearch
{
    private static final long serialVersionUID = 1L;

    private int id;
    private String pickNum;
    private String pickStatus;
    private String priority;
    private Date dateScheduled;
    private String orderNum;
    /**
     * The order value is kept as text, like the order numbers and carriers, so the values of
     * several orders can share one field; it is not a number to compute with.
     */
    private String orderValue;
    private String carrier;

    public PickSearchImpl()
    {
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setPickNum(String pickNum)
    {
        this.pickNum = pickNum;
    }

    public void setPickStatus(String pickStatus)
    {
        this.pickStatus = pickStatus;
    }

    public void setPriority(String priority)
    {
        this.priority = priority;
    }

    public void setDateScheduled(Date dateScheduled)
    {
        this.dateScheduled = dateScheduled;
    }

    public String getOrderNum()
    {
        return orderNum;
    }

    public void setOrderNum(String orderNum)
    {
        this.orderNum = orderNum;
    }

    public String getOrderValue()
    {
        return orderValue;
    }

    public void setOrderValue(String orderValue)
    {
        this.orderValue = orderValue;
    }

    public String getCarrier()
    {
        return carrier;
    }

    public void setCarrier(String carrier)
    {
        this.carrier = carrier;
    }
}
