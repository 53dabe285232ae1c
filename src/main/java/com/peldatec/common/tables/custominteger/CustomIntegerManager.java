package com.peldatec.common.tables.custominteger;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes the rows of the CustomInteger table.
 */
public class CustomIntegerManager extends BaseManager<CustomIntegerRecord>
{
    public CustomIntegerManager(DBManager dbm)
    {
        super(dbm, CustomIntegerRecord.class);
    }

    public static CustomIntegerManager getInstance(DBManager dbm)
    {
        return new CustomIntegerManager(dbm);
    }

    /**
     * The value of the custom field for the record, or null.
     */
    public CustomIntegerRecord findByCustomFieldIDAndRecordID(int customFieldID, int recordID) throws SQLException
    {
        return findFirst("customFieldID = ? AND recordID = ? ORDER BY ID", Integer.valueOf(customFieldID), Integer.valueOf(recordID));
    }

    /**
     * Whether any record has a value stored for the custom field.
     */
    public boolean isCustomFieldInUse(int customFieldID) throws SQLException
    {
        ResultSet rs = getDBManager().select("SELECT COUNT(*) FROM CustomInteger WHERE customFieldID = ?", Integer.valueOf(customFieldID));
        try {
            rs.next();
            return rs.getInt(1) > 0;
        }
        finally {
            rs.getStatement().close();
        }
    }
}
