/*
 * Pairs a bill of materials ID with its type ID in two final fields set by the constructor, so an
 * instance never changes once made.
 */
package com.dortevia.fbdata.manufacture;

import java.io.Serializable;

/**
 * A bill of materials as the BOM list keeps it: its ID and its type (the ID of an item of the
 * "BOM Type" custom list, 0 for none).
 */
public class BOMCache implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int id;
    /**
     * Kept as a bare ID, not a BOMType object.
     */
    private final int typeID;

    public BOMCache(int id, int typeID)
    {
        this.id = id;
        this.typeID = typeID;
    }

    public int getId()
    {
        return id;
    }

    public int getTypeID()
    {
        return typeID;
    }
}
