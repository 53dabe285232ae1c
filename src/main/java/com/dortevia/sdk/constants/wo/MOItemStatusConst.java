/*
 * Three line statuses with ids 10, 30 and 50; the getter is spelled getID, not getId as in the
 * other enums.
 */
package com.dortevia.sdk.constants.wo;

/**
 * Statuses of a manufacture order line: the values of MOItem.statusID.
 */
public enum MOItemStatusConst
{
    ENTERED(10),
    PARTIAL(30),
    FULFILLED(50);

    private final int id;

    private MOItemStatusConst(int id)
    {
        this.id = id;
    }

    public int getID()
    {
        return id;
    }
}
