/*
 * Finds TaxRate rows through BaseManager, by name or by default flag, or lists them all with the
 * default ones first.
 */
package com.peldatec.common.tables.taxrate;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the TaxRate table.
 */
public class TaxRateManager extends BaseManager<TaxRateRecord>
{
    public TaxRateManager(DBManager dbm)
    {
        super(dbm, TaxRateRecord.class);
    }

    public static TaxRateManager getInstance(DBManager dbm)
    {
        return new TaxRateManager(dbm);
    }

    public TaxRateRecord findByName(String name) throws SQLException
    {
        return findFirst("name = ? ORDER BY ID", name);
    }

    /**
     * The tax rates flagged default, by name.
     */
    public ArrayList<TaxRateRecord> findDefaultTaxRates() throws SQLException
    {
        // defaultFlag = 1 keeps only flagged rows, and ordering by name then ID keeps the order
        // stable when names repeat.
        return findList("defaultFlag = 1 ORDER BY name, ID");
    }

    /**
     * Every tax rate, the default ones first, then by name.
     */
    public ArrayList<TaxRateRecord> findAllDefaultFirst() throws SQLException
    {
        // The condition 1 = 1 matches every row and lets the ORDER BY follow a condition;
        // defaultFlag DESC puts rows holding 1 before rows holding 0.
        return findList("1 = 1 ORDER BY defaultFlag DESC, name, ID");
    }
}
