/*
 * Every call builds a new Integer array, so a caller can sort or change it without touching
 * another caller's.
 */
package com.dortevia.sdk.constants.pick;

/**
 * Statuses of a pick: the values of Pick.statusID and the rows of the PickStatus table: 10
 * entered, 20 started, 30 committed, 40 finished. Each method gives a group of them for an IN
 * clause.
 */
public class PickStatusConst
{
    private static final int ENTERED = 10;
    private static final int STARTED = 20;
    private static final int COMMITTED = 30;
    private static final int FINISHED = 40;

    /** Every status. */
    public static Object[] getAll()
    {
        // Gives 10, 20, 30, 40.
        return new Integer[] {ENTERED, STARTED, COMMITTED, FINISHED};
    }

    /** The statuses of picks not finished yet. */
    public static Object[] getAllOpen()
    {
        // Gives 10, 20, 30: only FINISHED is left out.
        return new Integer[] {ENTERED, STARTED, COMMITTED};
    }

    /** The statuses of picks begun and not finished: started and committed. */
    public static Object[] getInProgress()
    {
        // Gives 20, 30: ENTERED is left out as well, since such a pick has not begun.
        return new Integer[] {STARTED, COMMITTED};
    }
}
