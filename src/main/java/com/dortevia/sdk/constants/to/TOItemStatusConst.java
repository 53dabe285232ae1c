/*
 * Pairs each transfer order line status with its id and name. getConstant maps a statusID back by
 * scanning values(), and getName and toString both give the name.
 */
package com.dortevia.sdk.constants.to;

/**
 * Statuses of a transfer order line: the values of XOItem.statusID.
 */
public enum TOItemStatusConst
{
    /**
     * The ids step by 10 without gaps, and SHIPPED (50) sits before FULFILLED, so the same name
     * has another id than for sales order lines: FULFILLED is 60 here but 50 in SOItemStatusConst.
     */
    ENTERED(10, "Entered"),
    PICKING(20, "Picking"),
    PARTIAL(30, "Partial"),
    PICKED(40, "Picked"),
    SHIPPED(50, "Shipped"),
    FULFILLED(60, "Fulfilled"),
    CLOSED_SHORT(70, "Closed Short"),
    VOID(80, "Void");

    private final int id;
    private final String name;

    private TOItemStatusConst(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The constant whose id is the one given, or null when no constant has that id.
     */
    public static TOItemStatusConst getConstant(int id)
    {
        for (TOItemStatusConst constant : values()) {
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
        return name;
    }
}
