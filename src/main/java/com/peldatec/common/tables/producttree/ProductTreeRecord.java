/*
 * Maps one ProductTree row and exposes its name, description and parentID through getters only. A
 * new record is started for the "ProductTree" table with TABLE_ID, or an already loaded RecordCore
 * is wrapped.
 */
package com.peldatec.common.tables.producttree;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the ProductTree table.
 */
public class ProductTreeRecord extends BaseRecord
{
    public static final int TABLE_ID = 570;

    public ProductTreeRecord()
    {
        super("ProductTree", TABLE_ID);
    }

    public ProductTreeRecord(RecordCore core)
    {
        super(core);
    }

    public String getDescription() { return getString("description"); }
    public String getName() { return getString("name"); }
    public int getParentID() { return getInt("parentID"); }
}
