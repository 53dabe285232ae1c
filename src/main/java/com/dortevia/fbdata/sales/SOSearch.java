package com.dortevia.fbdata.sales;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the sales order search: the order's ID, number, status, customer (ID and name),
 * issue date and scheduled fulfilment date.
 */
public interface SOSearch extends Serializable
{
    int getId();

    void setId(int id);

    String getNum();

    void setNum(String num);

    String getStatus();

    void setStatus(String status);

    int getCustomerID();

    void setCustomerID(int customerID);

    String getCustomer();

    void setCustomer(String customer);

    Date getIssuedDate();

    void setIssuedDate(Date issuedDate);

    Date getFulfillmentDate();

    void setFulfillmentDate(Date fulfillmentDate);
}
