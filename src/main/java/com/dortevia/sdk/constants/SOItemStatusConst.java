/*
 * Pairs each sales order line status with its id and display name. getConstant maps a statusID
 * back by scanning values(), and toString shows the name.
 */
package com.dortevia.sdk.constants;

/**
 * Statuses of a sales order line: the values of SOItem.statusID. The ids are ordered: the lines
 * up to BUILT can still be removed, and every status below FULFILLED is open.
 */
public enum SOItemStatusConst
{
    ENTERED(10, "Entered"),
    AWAITING_BUILD(11, "Awaiting Build"),
    BUILDING(12, "Building"),
    /**
     * The ids have gaps (12 then 14, 14 then 20), so a status must be found by id, never by
     * ordinal: ordinal 3 is BUILT, yet getConstant(3) gives null, and so does getConstant(13).
     */
    BUILT(14, "Built"),
    PICKING(20, "Picking"),
    PARTIAL(30, "Partial"),
    PICKED(40, "Picked"),
    FULFILLED(50, "Fulfilled"),
    CLOSED_SHORT(60, "Closed Short"),
    VOID(70, "Void");

    private final int id;
    private final String name;

    private SOItemStatusConst(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public int getId()
    {
        return id;
    }

    /**
     * The constant whose id is the one given, or null when no constant has that id.
     */
    public static SOItemStatusConst getConstant(int id)
    {
        for (SOItemStatusConst constant : values()) {
            if (constant.id == id) {
                return constant;
            }
        }
        return null;
    }

    /** The name, as messages that add a constant to a string show it. */
    @Override
    public String toString()
    {
        // name() keeps the identifier "CLOSED_SHORT", while toString gives "Closed Short".
        return name;
    }
}
