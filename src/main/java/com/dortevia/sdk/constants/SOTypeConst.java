/*
 * Pairs each sales order type with its id and name. getConstant finds a constant by id, and both
 * getName and toString give the name.
 */
package com.dortevia.sdk.constants;

/**
 * Types of a sales order: the values of SO.typeID and the rows of the SOType table. ALL is no
 * type of its own: it stands for every type in the searches.
 */
public enum SOTypeConst
{
    /** Every type, in searches. */
    ALL(0, "All"),
    STANDARD(10, "Standard"),
    POINT_OF_SALE(20, "Point of Sale");

    private final int id;
    private final String name;

    private SOTypeConst(int id, String name)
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
    public static SOTypeConst getConstant(int id)
    {
        for (SOTypeConst constant : values()) {
            // Id 0 matches ALL, so getConstant(0) gives ALL rather than null; a caller that wants
            // only real types has to test for ALL.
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
