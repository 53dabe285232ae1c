/*
 * Generic table access that each table's manager extends. It holds a record class and, through one
 * instance built at construction, that class's table name. Every finder funnels into findList,
 * which puts SELECT * FROM table WHERE before the caller's condition and hands it, with its
 * parameters, to DBManager.readRecords, so the records come back stored and connected. findByID
 * with an object and query wrap the SQLException for callers that can't declare it. connect only
 * flags a record so that a later save treats it as belonging to the table.
 */
package com.peldatec.jdbm;

import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The one generic mapping of a table: each table's manager adds only its finders, written as the
 * SQL after {@code WHERE} with its values as parameters.
 */
public class BaseManager<R extends BaseRecord>
{
    private final DBManager dbm;
    private final Class<R> type;
    private final String table;

    public BaseManager(DBManager dbm, Class<R> type)
    {
        this.dbm = dbm;
        this.type = type;
        // The record class needs a no-argument constructor that newRecord can call; without one,
        // construction fails with IllegalStateException.
        this.table = DBManager.newRecord(type).getCore().getTableName();
    }

    public DBManager getDBManager()
    {
        return dbm;
    }

    protected String getTableName()
    {
        return table;
    }

    /**
     * A new record with the table's default values.
     */
    public R getNewRecord()
    {
        R record = DBManager.newRecord(type);
        // setDefaultValues keeps the ID, which for a fresh record reads as 0, so the record stays
        // new and is inserted on save.
        record.setDefaultValues();
        return record;
    }

    /**
     * The record of a core that travelled from a client.
     */
    public R getRecord(RecordCore core)
    {
        R record = DBManager.newRecord(type);
        // The client's core replaces the record's own, so its stored values travel with it and
        // decide whether save inserts or updates.
        record.core = core;
        return connect(record);
    }

    /**
     * The record with that ID, or null.
     */
    public R findByID(int id) throws SQLException
    {
        // The ID goes in as a parameter, never into the SQL text.
        return findFirst("ID = ?", Integer.valueOf(id));
    }

    /**
     * The record with that ID; when there is none, an ExceptionMainFree that names the object.
     */
    public R findByID(int id, CodeObjectConst object)
    {
        try {
            R record = findByID(id);
            if (record == null) {
                // Not found and failed to read are told apart by error code: DB_UNABLE_TO_FIND
                // carries the ID, DB_RETRIEVE carries the cause.
                throw new ExceptionMainFree(object, CodeErrorConst.DB_UNABLE_TO_FIND, "ID " + id);
            }
            return record;
        }
        catch (SQLException e) {
            throw new ExceptionMainFree(object, CodeErrorConst.DB_RETRIEVE, e);
        }
    }

    public ArrayList<R> findAll() throws SQLException
    {
        // 1 = 1 supplies the WHERE that findList always adds, and the rows come back in ID order.
        return findList("1 = 1 ORDER BY ID");
    }

    public ArrayList<R> getAllRecords() throws SQLException
    {
        return findAll();
    }

    /**
     * Attaches a record to this table, so that a later save stores it: a copy made by clone()
     * is then inserted as a new row. Nothing is written here.
     */
    public R connect(R record)
    {
        record.getCore().setConnected();
        return record;
    }

    public R connectRecord(R record)
    {
        return connect(record);
    }

    /**
     * The first record whose row meets the condition (SQL after WHERE, with ? for each value).
     */
    protected R findFirst(String where, Object... params) throws SQLException
    {
        ArrayList<R> list = findList(where, params);
        // All matching rows are read and all but the first are dropped, so a loose condition still
        // costs the full read.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The records whose rows meet the condition (SQL after WHERE, with ? for each value).
     */
    protected ArrayList<R> findList(String where, Object... params) throws SQLException
    {
        // The condition is pasted into the SQL unchanged, so values must go in as params; prepare
        // also rewrites any CONTAINING in it.
        return dbm.readRecords(type, "SELECT * FROM " + table + " WHERE " + where, params);
    }

    /**
     * findList for the callers that take no SQLException: a database failure is thrown unchecked.
     */
    protected ArrayList<R> query(String where, Object... params)
    {
        try {
            return findList(where, params);
        }
        catch (SQLException e) {
            throw new IllegalStateException("Reading the " + table + " table failed: " + e.getMessage(), e);
        }
    }
}
