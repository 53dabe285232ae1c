/*
 * Holds one shipment search row, built with the no-argument constructor and filled by setters from
 * the result set; it defines no equals or hashCode, so rows compare by identity.
 */
package com.dortevia.fbdata.warehouse;

import java.util.Date;

/**
 * A row of the shipment search, filled from its result set; it travels to the client.
 */
public class ShipSearchImpl implements ShipSearch
{
    private static final long serialVersionUID = 1L;

    private int id;
    private String orderType;
    private String orderNum;
    private String shipTo;
    private String shipToNum;
    private String carrier;
    /**
     * Both Date fields keep the caller's object, not a copy, and stay null until set, as do the
     * String fields.
     */
    private Date dateScheduled;
    private Date dateShipped;
    /**
     * status is a display string, not a constant type, so comparing it means comparing text.
     */
    private String status;

    public ShipSearchImpl()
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

    public void setOrderType(String orderType)
    {
        this.orderType = orderType;
    }

    public String getOrderNum()
    {
        return orderNum;
    }

    public void setOrderNum(String orderNum)
    {
        this.orderNum = orderNum;
    }

    public void setShipTo(String shipTo)
    {
        this.shipTo = shipTo;
    }

    public void setShipToNum(String shipToNum)
    {
        this.shipToNum = shipToNum;
    }

    public void setCarrier(String carrier)
    {
        this.carrier = carrier;
    }

    public void setDateScheduled(Date dateScheduled)
    {
        this.dateScheduled = dateScheduled;
    }

    public void setDateShipped(Date dateShipped)
    {
        this.dateShipped = dateShipped;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }
}
