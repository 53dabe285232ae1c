/*
 * Finds SysUser rows by exact user name, or by a case-insensitive match on a named column; both go
 * through BaseManager's findFirst.
 */
package com.peldatec.common.tables.sysuser;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;
import com.peldatec.jdbm.Schema;

import java.sql.SQLException;

/**
 * Reads and writes the rows of the SysUser table.
 */
public class SysUserManager extends BaseManager<SysUserRecord>
{
    public SysUserManager(DBManager dbm)
    {
        super(dbm, SysUserRecord.class);
    }

    public static SysUserManager getInstance(DBManager dbm)
    {
        return new SysUserManager(dbm);
    }

    public SysUserRecord findByUsername(String userName) throws SQLException
    {
        return findFirst("userName = ?", userName);
    }

    /**
     * The first user (by ID) whose column equals the value, ignoring case; the column may carry
     * the table name, e.g. "SysUser.initials".
     */
    public SysUserRecord findByStringCaseInsensitive(String column, String value) throws SQLException
    {
        // Only a leading "SysUser." is stripped, so "SysUser.initials" and "initials" resolve
        // alike; the schema check then runs on the bare name before it is spliced into the SQL.
        String name = column.startsWith("SysUser.") ? column.substring("SysUser.".length()) : column;
        if (Schema.getTable("SysUser").indexOf(name) < 0) {
            throw new IllegalArgumentException("SysUser has no column " + column);
        }
        // Both sides are upper-cased, so "ab" matches a stored "AB", and ORDER BY ID makes the
        // lowest-ID user the result when several match.
        return findFirst("UPPER(" + name + ") = UPPER(?) ORDER BY ID", value);
    }
}
