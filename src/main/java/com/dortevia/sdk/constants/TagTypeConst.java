/*
 * Names two tag types by their Tag.typeID, 10 and 30; there is no lookup from an id back to a
 * constant.
 */
package com.dortevia.sdk.constants;

/**
 * Types of a tag: the values of Tag.typeID. Every location has one LOCATION tag standing for the
 * location itself.
 */
public enum TagTypeConst
{
    LOCATION(10),
    CHILD(30);

    private final int id;

    private TagTypeConst(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
