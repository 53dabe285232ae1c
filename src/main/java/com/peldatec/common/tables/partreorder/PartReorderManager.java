/*
 * Gives access to PartReorder rows through BaseManager's generic methods only, adding no queries
 * of its own.
 */
package com.peldatec.common.tables.partreorder;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the PartReorder table.
 */
public class PartReorderManager extends BaseManager<PartReorderRecord>
{
    public PartReorderManager(DBManager dbm)
    {
        super(dbm, PartReorderRecord.class);
    }

    /**
     * Returns a new manager on every call, bound to the given DBManager.
     */
    public static PartReorderManager getInstance(DBManager dbm)
    {
        return new PartReorderManager(dbm);
    }
}
