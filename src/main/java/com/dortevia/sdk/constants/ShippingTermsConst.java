/*
 * Names one shipping term, PREPAID_BILLED, whose getId gives 10, the id to store in a shipTermsID
 * column.
 */
package com.dortevia.sdk.constants;

/**
 * Shipping terms: the values of the shipTermsID columns and the rows of the ShipTerms table.
 */
public enum ShippingTermsConst
{
    PREPAID_BILLED(10);

    private final int id;

    private ShippingTermsConst(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
