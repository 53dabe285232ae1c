/*
 * Holds a single purchase order type, drop ship, whose id of 20 is read through getId.
 */
package com.dortevia.sdk.constants;

/**
 * Types of a purchase order: the values of PO.typeID.
 */
public enum POTypeConst
{
    DROP_SHIP(20);

    private final int id;

    private POTypeConst(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
