/*
 * Two display modes with ids 10 and 20, read through getId; the class has no lookup from an id
 * back to a constant.
 */
package com.dortevia.sdk.constants;

/**
 * How a kit line shows on an order: all its lines, or its header only.
 */
public enum KitDisplayTypeConst
{
    SHOW_ALL(10),
    SHOW_HEADER(20);

    private final int id;

    private KitDisplayTypeConst(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
