/*
 * Declares the serializable row for the shipment search; only the ID, order number and status can
 * be read back, while the order type, ship-to, carrier and dates are write-only here.
 */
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

    void setOrderType(String orderType);

    String getOrderNum();

    void setOrderNum(String orderNum);

    void setShipTo(String shipTo);

    void setShipToNum(String shipToNum);

    void setCarrier(String carrier);

    void setDateScheduled(Date dateScheduled);

    void setDateShipped(Date dateShipped);

    String getStatus();

    void setStatus(String status);
}
