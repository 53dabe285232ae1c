/*
 * Reads one UOM code by ID with a parameterised query and closes the result set before returning.
 */
package com.peldatec.fb.util;

import com.peldatec.jdbm.DBManager;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Names looked up by ID.
 */
public class Lookup
{
    /**
     * The abbreviation (code) of a unit of measure; "" when there is no such UOM.
     */
    public static String getUOMAbbrev(DBManager dbManager, int uomID) throws SQLException
    {
        ResultSet rs = dbManager.select("SELECT code FROM UOM WHERE id = ?", Integer.valueOf(uomID));
        try {
            // A missing row and a null code both come back as empty text.
            return rs.next() && rs.getString(1) != null ? rs.getString(1) : "";
        }
        finally {
            DBUtil.closeResultSet(rs);
        }
    }
}
