/*
 * Declares the serializable row for the sales order search; every member is a setter, so nothing
 * in this interface lets a caller read a row back.
 */
package com.dortevia.fbdata.sales;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the sales order search: the order's ID, number, status, customer (ID and name),
 * issue date and scheduled fulfilment date.
 */
public interface SOSearch extends Serializable
{
    void setId(int id);

    void setNum(String num);

    void setStatus(String status);

    void setCustomerID(int customerID);

    void setCustomer(String customer);

    void setIssuedDate(Date issuedDate);

    void setFulfillmentDate(Date fulfillmentDate);
}
