/*
 * Carries InventoryLog rows to and from the database using only BaseManager's generic methods,
 * with InventoryLogRecord as its row type.
 */
package com.peldatec.common.tables.inventorylog;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the InventoryLog table.
 */
public class InventoryLogManager extends BaseManager<InventoryLogRecord>
{
    public InventoryLogManager(DBManager dbm)
    {
        super(dbm, InventoryLogRecord.class);
    }

    /**
     * Builds a new manager on every call rather than sharing one.
     */
    public static InventoryLogManager getInstance(DBManager dbm)
    {
        return new InventoryLogManager(dbm);
    }
}
