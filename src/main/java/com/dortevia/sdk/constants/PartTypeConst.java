/*
 * Maps each of the nine part types to its id, read through getId and turned back by getConstant;
 * LABOR and OVERHEAD take 21 and 22, next to SERVICE at 20.
 */
package com.dortevia.sdk.constants;

/**
 * Part types: the values of Part.typeID.
 */
public enum PartTypeConst
{
    INVENTORY(10),
    SERVICE(20),
    LABOR(21),
    OVERHEAD(22),
    NON_INVENTORY(30),
    INTERNAL_USE(40),
    CAPITAL(50),
    SHIPPING(60),
    MISC(70);

    private final int id;

    private PartTypeConst(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    /**
     * The constant whose id is the one given, or null when no constant has that id.
     */
    public static PartTypeConst getConstant(int id)
    {
        // An unknown id, such as 0 or 23, gives null.
        for (PartTypeConst constant : values()) {
            if (constant.id == id) {
                return constant;
            }
        }
        return null;
    }
}
