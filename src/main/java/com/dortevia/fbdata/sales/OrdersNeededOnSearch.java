/*
 * Declares the serializable row for orders still needing a part; only the order number can be read
 * back, while the ID, quantity, UOM code and scheduled date are write-only here.
 */
package com.dortevia.fbdata.sales;

import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * A sales order that still needs a part: the order's ID and number, the quantity left to
 * fulfil in the part's UOM (and that UOM's code), and the scheduled date as shown.
 */
public interface OrdersNeededOnSearch extends Serializable
{
    void setId(int id);

    String getSONum();

    void setSONum(String SONum);

    void setQuantity(Quantity quantity);

    void setUom(String uom);

    void setScheduledDate(String scheduledDate);
}
