/*
 * Copies the vendor fields the client needs from a vendor row into final fields once, at
 * construction. Nothing changes them afterward, and the record is not kept.
 */
package com.dortevia.fbo;

import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.util.Money;

import java.io.Serializable;

/**
 * A vendor as the client lists it, read from its Vendor row.
 */
public class Vendor implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int id;
    private final String name;
    private final String number;
    private final Money minOrderAmount;
    private final boolean active;

    public Vendor(VendorRecord record)
    {
        id = record.getID();
        name = record.getName();
        // Taken from the record's account number field.
        number = record.getAccountNum();
        minOrderAmount = record.getMinOrderAmount();
        active = record.isActiveFlag();
    }

    public int getID()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The account number the vendor knows the company by.
     */
    public String getNumber()
    {
        return number;
    }

    public Money getMinOrderAmount()
    {
        return minOrderAmount;
    }

    public boolean isActive()
    {
        return active;
    }
}
