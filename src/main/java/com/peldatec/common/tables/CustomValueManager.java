/*
 * A generic table manager for custom-value tables, typed by the record class passed in. One class
 * thus serves every such table through BaseManager's finders.
 */
package com.peldatec.common.tables;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.DBManager;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes the rows of a table that holds custom field values (CustomDecimal,
 * CustomInteger, ...): one value per custom field and record.
 */
public class CustomValueManager<R extends BaseRecord> extends BaseManager<R>
{
    public CustomValueManager(DBManager dbm, Class<R> type)
    {
        super(dbm, type);
    }

    /**
     * The value of the custom field for the record, or null.
     */
    public R findByCustomFieldIDAndRecordID(int customFieldID, int recordID) throws SQLException
    {
        // ORDER BY ID makes findFirst return the lowest-ID row if a field and record pair has more
        // than one.
        return findFirst("customFieldID = ? AND recordID = ? ORDER BY ID", Integer.valueOf(customFieldID), Integer.valueOf(recordID));
    }

    /**
     * Whether any record has a value stored for the custom field.
     */
    public boolean isCustomFieldInUse(int customFieldID) throws SQLException
    {
        ResultSet rs = getDBManager().select("SELECT COUNT(*) FROM " + getTableName() + " WHERE customFieldID = ?", Integer.valueOf(customFieldID));
        try {
            // COUNT(*) always yields exactly one row, so next() is not checked. Closing the
            // statement in finally also releases its result set, even when reading fails.
            rs.next();
            return rs.getInt(1) > 0;
        }
        finally {
            rs.getStatement().close();
        }
    }
}
