/*
 * Finds AssocPriceType rows by name; getInstance returns a new manager on each call.
 */
package com.peldatec.common.tables.assocpricetype;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;

/**
 * Reads and writes the rows of the AssocPriceType table.
 */
public class AssocPriceTypeManager extends BaseManager<AssocPriceTypeRecord>
{
    public AssocPriceTypeManager(DBManager dbm)
    {
        super(dbm, AssocPriceTypeRecord.class);
    }

    public static AssocPriceTypeManager getInstance(DBManager dbm)
    {
        return new AssocPriceTypeManager(dbm);
    }

    public AssocPriceTypeRecord findByName(String name) throws SQLException
    {
        // Among rows with the same name, the lowest ID is returned.
        return findFirst("name = ? ORDER BY ID", name);
    }
}
