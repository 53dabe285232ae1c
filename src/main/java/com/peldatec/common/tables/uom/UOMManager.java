/*
 * Gives access to UOM rows through the generic queries BaseManager provides for UOMRecord; it adds
 * no queries of its own.
 */
package com.peldatec.common.tables.uom;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the UOM table.
 */
public class UOMManager extends BaseManager<UOMRecord>
{
    public UOMManager(DBManager dbm)
    {
        super(dbm, UOMRecord.class);
    }

    public static UOMManager getInstance(DBManager dbm)
    {
        return new UOMManager(dbm);
    }
}
