/*
 * Keeps the five priority ids private and hands them out only together, as the list of an IN
 * clause.
 */
package com.dortevia.sdk.constants;

/**
 * Priorities: the values of Pick.priority and the rows of the Priority table, from 10 (highest) to
 * 50 (lowest).
 */
public class PriorityConst
{
    private static final int HIGHEST = 10;
    private static final int HIGH = 20;
    private static final int NORMAL = 30;
    private static final int LOW = 40;
    private static final int LOWEST = 50;

    /** The ids of every priority, for an IN clause. */
    public static Object[] getAll()
    {
        // A new array on every call, so a caller can change it without touching another caller's;
        // the ids come in the order 10, 20, 30, 40, 50.
        return new Integer[] {HIGHEST, HIGH, NORMAL, LOW, LOWEST};
    }
}
