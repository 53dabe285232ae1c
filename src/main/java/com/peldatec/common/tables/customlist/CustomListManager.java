/*
 * Reads CustomList rows and adds one lookup by name on top of BaseManager's general access.
 */
package com.peldatec.common.tables.customlist;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;

/**
 * Reads and writes the rows of the CustomList table.
 */
public class CustomListManager extends BaseManager<CustomListRecord>
{
    public CustomListManager(DBManager dbm)
    {
        super(dbm, CustomListRecord.class);
    }

    public static CustomListManager getInstance(DBManager dbm)
    {
        return new CustomListManager(dbm);
    }

    /**
     * The list of that name, or null.
     */
    public CustomListRecord findByName(String name) throws SQLException
    {
        // The name must match exactly; when several lists share it, the lowest ID is returned.
        return findFirst("name = ? ORDER BY ID", name);
    }
}
