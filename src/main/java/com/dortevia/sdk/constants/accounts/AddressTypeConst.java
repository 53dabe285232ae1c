/*
 * Pairs each address type with its Address.typeID, and toString turns a constant into that id's
 * text.
 */
package com.dortevia.sdk.constants.accounts;

/**
 * Types of an address: the values of Address.typeID. A constant added to a string gives its id,
 * as the SQL filters that compare it with the typeID column need.
 */
public enum AddressTypeConst
{
    BILLING(10),
    SHIPPING(20),
    REMIT(30),
    HOME(40),
    MAIN_OFFICE(50);

    private final int id;

    private AddressTypeConst(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    /** The id as text, as SQL filters that add a constant to a string need it. */
    @Override
    public String toString()
    {
        // For example, "typeID = " + SHIPPING gives "typeID = 20", while name() still gives
        // "SHIPPING".
        return Integer.toString(id);
    }
}
