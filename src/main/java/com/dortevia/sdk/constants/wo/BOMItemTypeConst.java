/*
 * Pairs each bill-of-materials line type with its typeID; there is no lookup from an id back to a
 * type.
 */
package com.dortevia.sdk.constants.wo;

/**
 * Types of a bill-of-materials line: the values of the typeID of BOM, MO and WO items.
 */
public enum BOMItemTypeConst
{
    FINISHED_GOOD(10),
    RAW_GOOD(20),
    REPAIR_FG(30),
    REPAIR(40),
    BOM(50);

    private final int id;

    private BOMItemTypeConst(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
