package com.peldatec.common.tables.producttotree;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the ProductToTree table.
 */
public class ProductToTreeManager extends BaseManager<ProductToTreeRecord>
{
    public ProductToTreeManager(DBManager dbm)
    {
        super(dbm, ProductToTreeRecord.class);
    }

    public static ProductToTreeManager getInstance(DBManager dbm)
    {
        return new ProductToTreeManager(dbm);
    }
}
