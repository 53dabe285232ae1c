package com.peldatec.common.tables.customtimestamp;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes the rows of the CustomTimestamp table.
 */
public class CustomTimestampManager extends BaseManager<CustomTimestampRecord>
{
    public CustomTimestampManager(DBManager dbm)
    {
        super(dbm, CustomTimestampRecord.class);
    }

    public static CustomTimestampManager getInstance(DBManager dbm)
    {
        return new CustomTimestampManager(dbm);
    }

    /**
     * The value of the custom field for the record, or null.
     */
    public CustomTimestampRecord findByCustomFieldIDAndRecordID(int customFieldID, int recordID) throws SQLException
    {
        return findFirst("customFieldID = ? AND recordID = ? ORDER BY ID", Integer.valueOf(customFieldID), Integer.valueOf(recordID));
    }

    /**
     * Whether any record has a value stored for the custom field.
     */
    public boolean isCustomFieldInUse(int customFieldID) throws SQLException
    {
        ResultSet rs = getDBManager().select("SELECT COUNT(*) FROM CustomTimestamp WHERE customFieldID = ?", Integer.valueOf(customFieldID));
        try {
            rs.next();
            return rs.getInt(1) > 0;
        }
        finally {
            rs.getStatement().close();
        }
    }
}
