/*
 * Names one unit, EACH, whose getId gives 1, the id of its UOM row.
 */
package com.dortevia.sdk.constants;

/**
 * Units of measure the code names: the ids of their UOM rows.
 */
public enum UOMConst
{
    EACH(1);

    private final int id;

    private UOMConst(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
