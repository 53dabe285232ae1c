/*
 * Holds the heading fields of a sales order as a mutable bean for the client to edit. Apart from
 * the order's own ID and the customer ID, each related record is held by its name as a string.
 * Turning a heading into stored rows therefore means looking each name up elsewhere. Every string
 * starts empty, and both IDs start at 0.
 */
package com.dortevia.fbo.orders;

import java.io.Serializable;

/**
 * The heading of a sales order as the client edits it: its customer, and the carrier, location
 * group, payment and shipping terms, class, salesman and tax rate by name. ID 0 is an order not
 * stored yet.
 */
public class SalesOrder implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int id = 0;
    /**
     * The order number as text; it stays empty until set.
     */
    private String number = "";
    /**
     * Stays 0 until set; unlike the other links, the customer is held by ID rather than by name.
     */
    private int customerID = 0;
    private String customerContact = "";
    private String carrier = "";
    private String locationGroup = "";
    private String paymentTerms = "";
    private String qbClass = "";
    private String salesman = "";
    private String shippingTerms = "";
    /**
     * Starts as an empty string, which is not the same string as None.
     */
    private String taxRateName = "";

    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public int getCustomerID()
    {
        return customerID;
    }

    public void setCustomerID(int customerID)
    {
        this.customerID = customerID;
    }

    /**
     * The name of the customer's contact.
     */
    public String getCustomerContact()
    {
        return customerContact;
    }

    public void setCustomerContact(String customerContact)
    {
        this.customerContact = customerContact;
    }

    /**
     * The carrier's name.
     */
    public String getCarrier()
    {
        return carrier;
    }

    public void setCarrier(String carrier)
    {
        this.carrier = carrier;
    }

    /**
     * The location group's name.
     */
    public String getLocationGroup()
    {
        return locationGroup;
    }

    public void setLocationGroup(String locationGroup)
    {
        this.locationGroup = locationGroup;
    }

    /**
     * The payment terms' name.
     */
    public String getPaymentTerms()
    {
        return paymentTerms;
    }

    public void setPaymentTerms(String paymentTerms)
    {
        this.paymentTerms = paymentTerms;
    }

    /**
     * The accounting class's name.
     */
    public String getQBClass()
    {
        return qbClass;
    }

    public void setQBClass(String qbClass)
    {
        this.qbClass = qbClass;
    }

    /**
     * The salesman's user name.
     */
    public String getSalesman()
    {
        return salesman;
    }

    public void setSalesman(String salesman)
    {
        this.salesman = salesman;
    }

    /**
     * The shipping terms' name.
     */
    public String getShippingTerms()
    {
        return shippingTerms;
    }

    public void setShippingTerms(String shippingTerms)
    {
        this.shippingTerms = shippingTerms;
    }

    /**
     * The tax rate's name; "None" for no tax.
     */
    public String getTaxRateName()
    {
        return taxRateName;
    }

    public void setTaxRateName(String taxRateName)
    {
        this.taxRateName = taxRateName;
    }
}
