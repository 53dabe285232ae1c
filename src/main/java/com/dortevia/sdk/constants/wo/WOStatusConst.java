/*
 * Names only one work order status, ENTERED, with id 10; there is no lookup from an id.
 */
package com.dortevia.sdk.constants.wo;

/**
 * Statuses of a work order: the values of WO.statusID. ENTERED is the lowest.
 */
public enum WOStatusConst
{
    ENTERED(10);

    private final int id;

    private WOStatusConst(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
