package com.peldatec.common.tables.producttree;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the ProductTree table.
 */
public class ProductTreeManager extends BaseManager<ProductTreeRecord>
{
    public ProductTreeManager(DBManager dbm)
    {
        super(dbm, ProductTreeRecord.class);
    }

    public static ProductTreeManager getInstance(DBManager dbm)
    {
        return new ProductTreeManager(dbm);
    }
}
