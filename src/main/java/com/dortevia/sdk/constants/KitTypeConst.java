/*
 * Gives the two kinds of KitItem row the ids 10 and 20, read through getId; the class has no
 * reverse lookup.
 */
package com.dortevia.sdk.constants;

/**
 * Kinds of KitItem row: the values of KitItem.kitTypeID. KIT_ITEM is an item of a kit,
 * ALT_PRODUCT an alternate (substitute) product.
 */
public enum KitTypeConst
{
    KIT_ITEM(10),
    ALT_PRODUCT(20);

    private final int id;

    private KitTypeConst(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
