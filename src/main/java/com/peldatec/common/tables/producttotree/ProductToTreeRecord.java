/*
 * Maps one ProductToTree row, pairing a productID with a productTreeID through two int getters.
 * The no-argument constructor starts a record for that table with TABLE_ID, and the other wraps a
 * loaded RecordCore.
 */
package com.peldatec.common.tables.producttotree;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the ProductToTree table.
 */
public class ProductToTreeRecord extends BaseRecord
{
    public static final int TABLE_ID = 560;

    public ProductToTreeRecord()
    {
        super("ProductToTree", TABLE_ID);
    }

    public ProductToTreeRecord(RecordCore core)
    {
        super(core);
    }

    public int getProductID() { return getInt("productID"); }
    public int getProductTreeID() { return getInt("productTreeID"); }
}
