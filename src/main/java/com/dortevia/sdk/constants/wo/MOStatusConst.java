/*
 * Pairs each manufacture order status with its MO.statusID; isIssued picks out ISSUED.
 */
package com.dortevia.sdk.constants.wo;

/**
 * Statuses of a manufacture order: the values of MO.statusID. Every status below FULFILLED is
 * open.
 */
public enum MOStatusConst
{
    ENTERED(10),
    ISSUED(20),
    FULFILLED(50);

    private final int id;

    private MOStatusConst(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    /**
     * True for ISSUED: an issued manufacture order, whose work orders follow its changes.
     */
    public boolean isIssued()
    {
        // This is an identity test, so ENTERED and FULFILLED answer false.
        return this == ISSUED;
    }
}
