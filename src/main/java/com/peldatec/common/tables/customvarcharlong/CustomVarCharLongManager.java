package com.peldatec.common.tables.customvarcharlong;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes the rows of the CustomVarCharLong table.
 */
public class CustomVarCharLongManager extends BaseManager<CustomVarCharLongRecord>
{
    public CustomVarCharLongManager(DBManager dbm)
    {
        super(dbm, CustomVarCharLongRecord.class);
    }

    public static CustomVarCharLongManager getInstance(DBManager dbm)
    {
        return new CustomVarCharLongManager(dbm);
    }

    /**
     * The value of the custom field for the record, or null.
     */
    public CustomVarCharLongRecord findByCustomFieldIDAndRecordID(int customFieldID, int recordID) throws SQLException
    {
        return findFirst("customFieldID = ? AND recordID = ? ORDER BY ID", Integer.valueOf(customFieldID), Integer.valueOf(recordID));
    }

    /**
     * Whether any record has a value stored for the custom field.
     */
    public boolean isCustomFieldInUse(int customFieldID) throws SQLException
    {
        ResultSet rs = getDBManager().select("SELECT COUNT(*) FROM CustomVarCharLong WHERE customFieldID = ?", Integer.valueOf(customFieldID));
        try {
            rs.next();
            return rs.getInt(1) > 0;
        }
        finally {
            rs.getStatement().close();
        }
    }
}
