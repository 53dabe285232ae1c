/*
 * Pairs five order statuses with ids and display names; the ids jump from 20 to 70, so only the
 * listed values resolve.
 */
package com.dortevia.sdk.constants;

/**
 * Statuses of a purchase order: the values of PO.statusID. BID_REQUEST is the lowest; FULFILLED,
 * CLOSED_SHORT and VOID are the statuses of a finished order.
 */
public enum POStatusConst
{
    BID_REQUEST(10, "Bid Request"),
    ISSUED(20, "Issued"),
    FULFILLED(70, "Fulfilled"),
    CLOSED_SHORT(80, "Closed Short"),
    VOID(90, "Void");

    private final int id;
    private final String name;

    private POStatusConst(int id, String name)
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
    public static POStatusConst getConstant(int id)
    {
        // Ids inside the gap, such as 30 or 50, give null like any other unknown id.
        for (POStatusConst constant : values()) {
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
        // name() still gives the Java name, such as BID_REQUEST, while string concatenation shows
        // "Bid Request".
        return name;
    }
}
