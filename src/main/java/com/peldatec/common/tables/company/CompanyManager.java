/*
 * Looks up Company rows through BaseManager queries and one direct count query, and keeps the
 * default company in memory once it has been read. getInstance builds a new manager on every call,
 * so that memory belongs to one instance only. Another manager reads the row again on its own.
 * resetCompany is needed only when the same instance must see a changed default.
 */
package com.peldatec.common.tables.company;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes the rows of the Company table.
 */
public class CompanyManager extends BaseManager<CompanyRecord>
{
    public CompanyManager(DBManager dbm)
    {
        super(dbm, CompanyRecord.class);
    }

    public static CompanyManager getInstance(DBManager dbm)
    {
        return new CompanyManager(dbm);
    }

    /** The default company as last read; null until read and after resetCompany. */
    private CompanyRecord defaultCompany = null;

    /**
     * The company flagged default (the first by ID), or null when there is none. It is read once
     * and kept until resetCompany.
     */
    public CompanyRecord getDefaultCompany() throws SQLException
    {
        // A null result is not kept, so while no default exists every call queries again.
        if (defaultCompany == null) {
            defaultCompany = findFirst("defaultFlag = 1 ORDER BY ID");
        }
        return defaultCompany;
    }

    /**
     * Forgets the default company, so that the next getDefaultCompany reads it again.
     */
    public void resetCompany()
    {
        defaultCompany = null;
    }

    /**
     * Whether a company is stored already (only one may exist).
     */
    public boolean alreadyExists() throws SQLException
    {
        ResultSet rs = getDBManager().select("SELECT COUNT(*) FROM Company", new Object[0]);
        try {
            rs.next();
            return rs.getInt(1) > 0;
        }
        finally {
            // Closing the statement in finally also closes rs, so it is released even when next or
            // getInt throws.
            rs.getStatement().close();
        }
    }
}
