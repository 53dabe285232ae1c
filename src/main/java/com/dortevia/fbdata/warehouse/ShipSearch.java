package com.dortevia.fbdata.warehouse;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the shipment search: the shipment's ID, status, carrier, scheduled and shipped
 * dates, and its order (type, number, ship-to name and number).
 */
public interface ShipSearch extends Serializable
{
    int getId();

    void setId(int id);

    String getOrderType();

    void setOrderType(String orderType);

    String getOrderNum();

    void setOrderNum(String orderNum);

    String getShipTo();

    void setShipTo(String shipTo);

    String getShipToNum();

    void setShipToNum(String shipToNum);

    String getCarrier();

    void setCarrier(String carrier);

    Date getDateScheduled();

    void setDateScheduled(Date dateScheduled);

    Date getDateShipped();

    void setDateShipped(Date dateShipped);

    String getStatus();

    void setStatus(String status);
}
