/*
 * Gives each line type its id through getId; the ids come in pairs, 10/11 and 20/21, with 30 for
 * outsourced lines.
 */
package com.dortevia.sdk.constants;

/**
 * Types of a purchase order line: the values of POItem.typeID.
 */
public enum POItemTypeConst
{
    PURCHASE(10),
    MISC_PURCHASE(11),
    CREDIT_RETURN(20),
    MISC_CREDIT(21),
    OUT_SOURCED(30);

    private final int id;

    private POItemTypeConst(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
