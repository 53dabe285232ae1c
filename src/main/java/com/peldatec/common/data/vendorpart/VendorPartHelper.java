/*
 * Copies a VendorParts record's fields into a Serializable snapshot, so an entry can travel to a
 * client and be edited without the record itself. Only the default flag and the delete mark can
 * change; every other field is fixed when the helper is built.
 */
package com.peldatec.common.data.vendorpart;

import com.peldatec.common.tables.vendorparts.VendorPartsRecord;
import com.peldatec.util.Money;

import java.io.Serializable;

/**
 * One vendor entry of a part (a VendorParts row) as the client edits it, with whether it is to be
 * deleted.
 */
public class VendorPartHelper implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int id;
    private final int partID;
    private final int vendorID;
    private final String vendorPartNum;
    private final Money lastCost;
    private final int uomID;
    /**
     * Starts as the record's default flag; setDefaultFlag changes only this helper, not the
     * record.
     */
    private boolean defaultFlag;
    /**
     * Always false for a new helper, whatever the stored row holds; only setShouldDelete sets it.
     */
    private boolean shouldDelete = false;

    /**
     * Reads each field once, so later changes to the record do not reach this helper. lastCost
     * keeps the Money object returned by getLastCost, not a copy of it.
     */
    public VendorPartHelper(VendorPartsRecord record)
    {
        id = record.getID();
        partID = record.getPartID();
        vendorID = record.getVendorID();
        vendorPartNum = record.getVendorPartNumber();
        lastCost = record.getLastCost();
        uomID = record.getUOMID();
        defaultFlag = record.isDefaultFlag();
    }

    /**
     * The VendorParts row's ID; 0 for an entry not stored yet.
     */
    public int getID()
    {
        return id;
    }

    public int getPartID()
    {
        return partID;
    }

    public int getVendorID()
    {
        return vendorID;
    }

    public String getVendorPartNum()
    {
        return vendorPartNum;
    }

    public Money getLastCost()
    {
        return lastCost;
    }

    public int getUOMID()
    {
        return uomID;
    }

    public boolean isDefaultFlag()
    {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag)
    {
        this.defaultFlag = defaultFlag;
    }

    public boolean isShouldDelete()
    {
        return shouldDelete;
    }

    /**
     * Marks the entry to be deleted when the client sends it back.
     */
    public void setShouldDelete(boolean shouldDelete)
    {
        this.shouldDelete = shouldDelete;
    }
}
