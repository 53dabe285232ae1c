/*
 * Looks up ItemAdjust rows by name on top of BaseManager's findFirst, which takes a WHERE clause
 * with ? placeholders followed by the values to bind, in order.
 */
package com.peldatec.common.tables.itemadjust;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;

/**
 * Reads and writes the rows of the ItemAdjust table.
 */
public class ItemAdjustManager extends BaseManager<ItemAdjustRecord>
{
    public ItemAdjustManager(DBManager dbm)
    {
        super(dbm, ItemAdjustRecord.class);
    }

    public static ItemAdjustManager getInstance(DBManager dbm)
    {
        return new ItemAdjustManager(dbm);
    }

    /**
     * The item adjustment with that name, or null.
     */
    public ItemAdjustRecord findByName(String name) throws SQLException
    {
        // Several rows can share a name, so ORDER BY ID makes the lowest-ID row the one returned.
        return findFirst("name = ? ORDER BY ID", name);
    }

    /**
     * Whether no other item adjustment has the record's name.
     */
    public boolean isUnique(ItemAdjustRecord record) throws SQLException
    {
        // The record's own ID is excluded, so a saved row never conflicts with itself. For
        // example, with rows 3 and 7 both named Freight, isUnique(row 3) is false because row 7
        // matches.
        return findFirst("name = ? AND ID <> ?", record.getName(), Integer.valueOf(record.getID())) == null;
    }
}
