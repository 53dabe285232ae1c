/*
 * Wraps an already-read customer row in a Customer, with no database access of its own.
 */
package com.dortevia.sapi;

import com.dortevia.fbo.Customer;
import com.peldatec.common.tables.customer.CustomerRecord;

/**
 * Turns the rows that modules have read into the business objects the accounting system is
 * asked about.
 */
public class DataManager
{
    private final SapiManager sapi;

    DataManager(SapiManager sapi)
    {
        this.sapi = sapi;
    }

    /**
     * The customer of a Customer row; null for a null row (a customer that was not found).
     */
    public Customer getCustomer(CustomerRecord record)
    {
        // Null in gives null out; any other row becomes a new Customer on each call.
        return record == null ? null : new Customer(record);
    }
}
