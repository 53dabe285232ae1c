/*
 * Finds Vendor rows by name, and checks whether a name is free; both go through BaseManager's
 * findFirst.
 */
package com.peldatec.common.tables.vendor;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;

/**
 * Reads and writes the rows of the Vendor table.
 */
public class VendorManager extends BaseManager<VendorRecord>
{
    public VendorManager(DBManager dbm)
    {
        super(dbm, VendorRecord.class);
    }

    public static VendorManager getInstance(DBManager dbm)
    {
        return new VendorManager(dbm);
    }

    public VendorRecord findByName(String name) throws SQLException
    {
        return findFirst("name = ? ORDER BY ID", name);
    }

    /**
     * Whether no vendor other than vendorID has the name (0 excludes none).
     */
    public boolean isNameUnique(int vendorID, String name) throws SQLException
    {
        // The name counts as unique when no row has it under a different ID: pass 0 for a new
        // vendor, and when renaming vendor 5 its own row is left out of the check.
        return findFirst("name = ? AND ID <> ?", name, Integer.valueOf(vendorID)) == null;
    }
}
