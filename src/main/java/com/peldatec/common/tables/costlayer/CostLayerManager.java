package com.peldatec.common.tables.costlayer;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the CostLayer table.
 */
public class CostLayerManager extends BaseManager<CostLayerRecord>
{
    public CostLayerManager(DBManager dbm)
    {
        super(dbm, CostLayerRecord.class);
    }

    public static CostLayerManager getInstance(DBManager dbm)
    {
        return new CostLayerManager(dbm);
    }
}
