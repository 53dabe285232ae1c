package com.dortevia.sdk.constants;

/**
 * Statuses of a shipment: the values of Ship.statusID and the rows of the ShipStatus table. ALL
 * and ALL_OPEN are no statuses of their own: they stand for groups of statuses in the searches.
 */
public enum ShipStatusConst
{
    /** Every status, in searches. */
    ALL(0, "All"),
    /** The statuses of shipments not yet shipped, in searches. */
    ALL_OPEN(5, "All Open"),
    ENTERED(10, "Entered"),
    PACKED(20, "Packed"),
    SHIPPED(30, "Shipped"),
    INVOICED(40, "Invoiced");

    private final int id;
    private final String name;

    private ShipStatusConst(int id, String name)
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
    public static ShipStatusConst getConstant(int id)
    {
        for (ShipStatusConst constant : values()) {
            if (constant.id == id) {
                return constant;
            }
        }
        return null;
    }

    /**
     * The ids of every real status (ALL and ALL_OPEN left out), for an IN clause.
     */
    public static Object[] getAllIDs()
    {
        return new Integer[] {ENTERED.id, PACKED.id, SHIPPED.id, INVOICED.id};
    }

    /**
     * The ids of the statuses of shipments that are not shipped yet, for an IN clause.
     */
    public static Object[] getAllOpen()
    {
        return new Integer[] {ENTERED.id, PACKED.id};
    }

    /** The name, as messages that add a constant to a string show it. */
    @Override
    public String toString()
    {
        return name;
    }
}
