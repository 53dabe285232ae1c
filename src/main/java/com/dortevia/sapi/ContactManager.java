/*
 * Reads customer and vendor rows through the table managers on the SapiManager's database manager
 * and wraps each row in a Customer or Vendor. Each single-customer getter turns a missing row into
 * the exception that ObjectManager.notFound builds. Every getter turns an SQLException into the
 * exception that ObjectManager.failed builds.
 */
package com.dortevia.sapi;

import com.dortevia.fbo.Customer;
import com.dortevia.fbo.Vendor;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendor.VendorRecord;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Loads the customers and vendors from the module's database.
 */
public class ContactManager
{
    private final SapiManager sapi;

    /**
     * Package-private, so only code in this package can create one and hand it its SapiManager.
     */
    ContactManager(SapiManager sapi)
    {
        this.sapi = sapi;
    }

    /**
     * The customer with that ID.
     */
    public Customer getCustomer(Integer customerID) throws SapiException
    {
        try {
            // A null customerID throws NullPointerException at intValue before any query, and this
            // method does not catch it.
            CustomerRecord record = CustomerManager.getInstance(sapi.getDBManager()).findByID(customerID.intValue());
            if (record == null) {
                throw ObjectManager.notFound("Customer " + customerID);
            }
            return new Customer(record);
        }
        catch (SQLException e) {
            throw ObjectManager.failed("customer " + customerID, e);
        }
    }

    /**
     * The customer with that name.
     */
    public Customer getCustomer(String name) throws SapiException
    {
        try {
            // How the name must match is up to CustomerManager.findByName; a null name is passed
            // on as it is.
            CustomerRecord record = CustomerManager.getInstance(sapi.getDBManager()).findByName(name);
            if (record == null) {
                throw ObjectManager.notFound("Customer " + name);
            }
            return new Customer(record);
        }
        catch (SQLException e) {
            throw ObjectManager.failed("customer " + name, e);
        }
    }

    /**
     * Every customer, in the order they were stored.
     */
    public ArrayList<Customer> getCustomers() throws SapiException
    {
        try {
            ArrayList<Customer> customers = new ArrayList<Customer>();
            // Each call reads the whole table and returns a new list.
            for (CustomerRecord record : CustomerManager.getInstance(sapi.getDBManager()).findAll()) {
                customers.add(new Customer(record));
            }
            return customers;
        }
        catch (SQLException e) {
            throw ObjectManager.failed("the customers", e);
        }
    }

    /**
     * Every vendor, in the order they were stored.
     */
    public ArrayList<Vendor> getVendors() throws SapiException
    {
        try {
            ArrayList<Vendor> vendors = new ArrayList<Vendor>();
            for (VendorRecord record : VendorManager.getInstance(sapi.getDBManager()).findAll()) {
                vendors.add(new Vendor(record));
            }
            return vendors;
        }
        catch (SQLException e) {
            throw ObjectManager.failed("the vendors", e);
        }
    }
}
