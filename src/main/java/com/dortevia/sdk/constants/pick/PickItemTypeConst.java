/*
 * Pairs each pick item type with its PickItem.typeID; isPickable separates NONE from the types
 * that are picked.
 */
package com.dortevia.sdk.constants.pick;

/**
 * Types of a pick item: the values of PickItem.typeID. NONE marks an item of a part that is
 * neither inventory nor non-inventory, BTO an item built to order, PFL an item picked only from
 * the locations it names (pick from location).
 */
public enum PickItemTypeConst
{
    NONE(0),
    NORMAL(10),
    BTO(20),
    PFL(30);

    private final int id;

    private PickItemTypeConst(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    /**
     * True when items of this type are picked: all but NONE.
     */
    public boolean isPickable()
    {
        // NORMAL, BTO and PFL all answer true; there is no lookup from an id back to a type.
        return this != NONE;
    }
}
