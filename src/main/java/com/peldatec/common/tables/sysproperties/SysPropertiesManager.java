/*
 * Looks up rows of the SysProperties table through BaseManager's findFirst and turns the stored
 * text value of a key into a string, int or boolean. getSysProperties is the one read path that
 * the typed getters share. It wraps SQLException in IllegalStateException, so those getters
 * declare no checked exception. findRecord builds an AND condition from parallel column and value
 * arrays after checking each column against the table schema. isListItemUsed counts matching rows
 * directly in SQL and closes its own statement.
 */
package com.peldatec.common.tables.sysproperties;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;
import com.peldatec.jdbm.Schema;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads and writes the rows of the SysProperties table.
 */
public class SysPropertiesManager extends BaseManager<SysPropertiesRecord>
{
    public SysPropertiesManager(DBManager dbm)
    {
        super(dbm, SysPropertiesRecord.class);
    }

    public static SysPropertiesManager getInstance(DBManager dbm)
    {
        // Each call builds a new manager on the given DBManager; no instance is kept or shared
        // between calls.
        return new SysPropertiesManager(dbm);
    }

    /**
     * The row of that key, or null.
     */
    public SysPropertiesRecord findByKey(String key) throws SQLException
    {
        return findFirst("SYSKey = ?", key);
    }

    /**
     * The first row whose columns equal the values, by position; null when none does.
     */
    public SysPropertiesRecord findRecord(String[] columns, String[] values) throws SQLException
    {
        StringBuilder where = new StringBuilder();
        Schema table = Schema.getTable("SysProperties");
        for (int i = 0; i < columns.length; i++) {
            // Each column name is checked against the schema before it is put into the SQL text,
            // because names are spliced in while only the values go in as ? parameters; columns[i]
            // pairs with values[i].
            if (table.indexOf(columns[i]) < 0) {
                throw new IllegalArgumentException("SysProperties has no column " + columns[i]);
            }
            where.append(i == 0 ? "" : " AND ").append(columns[i]).append(" = ?");
        }
        return findFirst(where.append(" ORDER BY ID").toString(), (Object[]) values);
    }

    /**
     * The value stored under the key; null when there is no such row.
     */
    public String getSysProperties(String key)
    {
        try {
            SysPropertiesRecord record = findByKey(key);
            return record == null ? null : record.getSYSValue();
        }
        catch (SQLException e) {
            throw new IllegalStateException("Cannot read the system property " + key, e);
        }
    }

    /**
     * The value stored under the key as a number; 0 when the key is missing or its value blank.
     */
    public int getIntSysProperties(String key)
    {
        String value = getSysProperties(key);
        // A missing key and a blank or all-space value both give 0; any other text that is not a
        // whole number, such as "1.5", makes parseInt throw NumberFormatException.
        if (value == null || value.trim().length() == 0) {
            return 0;
        }
        return Integer.parseInt(value.trim());
    }

    /**
     * Whether the value stored under the key is "true", in any case; false when the key is missing.
     */
    public boolean getBooleanSysProperty(String key)
    {
        return getBooleanSysProperty(key, false);
    }

    /**
     * Whether the value stored under the key is "true", in any case; the given default when the key
     * is missing.
     */
    public boolean getBooleanSysProperty(String key, boolean defaultValue)
    {
        String value = getSysProperties(key);
        // parseBoolean is true only for "true" in any case, so " TRUE " after trim gives true,
        // while a stored "1" or "yes" gives false rather than the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * Whether a property still names the custom list item: the BOM type properties hold the ID of
     * an item of the "BOM Type" list.
     */
    public boolean isListItemUsed(int listItemID) throws SQLException
    {
        // The upper-cased key matches "BOM Type" in any case anywhere in the key, and the item ID
        // is compared as text because SYSValue holds strings.
        ResultSet rs = getDBManager().select(
                "SELECT COUNT(*) FROM SysProperties WHERE UPPER(SYSKey) LIKE '%BOM TYPE%' AND SYSValue = ?",
                Integer.toString(listItemID));
        try {
            rs.next();
            return rs.getInt(1) > 0;
        }
        finally {
            // The statement behind the result set is closed on both the normal and the exception
            // path.
            rs.getStatement().close();
        }
    }
}
