/*
 * Declares the serializable row for the pick search. The order number, order value and carrier
 * come back as single strings, so a pick with several orders yields joined text rather than a
 * list.
 */
package com.dortevia.fbdata.warehouse;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the pick search: the pick's ID, number, status, priority and scheduled date, and
 * the orders it serves (numbers, values and carriers, comma separated when there are several).
 */
public interface PickSearch extends Serializable
{
    int getId();

    void setId(int id);

    void setPickNum(String pickNum);

    void setPickStatus(String pickStatus);

    void setPriority(String priority);

    void setDateScheduled(Date dateScheduled);

    String getOrderNum();

    void setOrderNum(String orderNum);

    String getOrderValue();

    void setOrderValue(String orderValue);

    String getCarrier();

    void setCarrier(String carrier);
}
