package com.peldatec.common.tables.po;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the PO table.
 */
public class POManager extends BaseManager<PORecord>
{
    public POManager(DBManager dbm)
    {
        super(dbm, PORecord.class);
    }

    public static POManager getInstance(DBManager dbm)
    {
        return new POManager(dbm);
    }
}
