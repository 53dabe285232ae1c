package com.dortevia.fbdata.sales;

import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A sales order that still needs a part: the order's ID and number, the quantity left to
 * fulfil in the part's UOM (and that UOM's code), and the scheduled date as shown.
 */
public interface OrdersNeededOnSearch extends Serializable
{
    int getId();

    void setId(int id);

    String getSONum();

    void setSONum(String SONum);

    Quantity getQuantity();

    void setQuantity(Quantity quantity);

    String getUom();

    void setUom(String uom);

    String getScheduledDate();

    void setScheduledDate(String scheduledDate);
}
