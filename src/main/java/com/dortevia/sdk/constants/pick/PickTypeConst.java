/*
 * Keeps the two pick type ids private; getAll builds a new array of them, 10 and 20, on every
 * call, for an IN clause.
 */
package com.dortevia.sdk.constants.pick;

/**
 * Types of a pick: the values of Pick.typeID and the rows of the PickType table: 10 pick, 20
 * stock.
 */
public class PickTypeConst
{
    private static final int PICK = 10;
    private static final int STOCK = 20;

    /** The ids of every pick type, for an IN clause. */
    public static Object[] getAll()
    {
        return new Integer[] {PICK, STOCK};
    }
}
