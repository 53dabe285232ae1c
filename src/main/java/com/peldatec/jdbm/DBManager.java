package com.peldatec.jdbm;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MessageBroadcaster;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server's database: one H2 connection, its transaction, the statements the modules run and
 * the writes of records, each of which fires its table's trigger on the broadcaster.
 */
public class DBManager
{
    private static final Log logger = LogFactory.getLog(DBManager.class);

    /** Firebird's case-insensitive substring test: {@code x CONTAINING 'v'}. */
    private static final Pattern CONTAINING = Pattern.compile(
            "([\\w.]+)\\s+(NOT\\s+)?CONTAINING\\s+'((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE);

    private final Connection connection;
    private MessageBroadcaster broadcaster = null;

    /**
     * Opens the database; a new one gets /schema.sql and then /data.sql from the classpath.
     */
    public DBManager(String url, String user, String password) throws SQLException
    {
        connection = DriverManager.getConnection(url, user, password);
        connection.setAutoCommit(false);
        if (isNewDatabase()) {
            runScript("/schema.sql");
            runScript("/data.sql");
            connection.commit();
        }
    }

    private boolean isNewDatabase() throws SQLException
    {
        try (ResultSet rs = connection.getMetaData().getTables(null, null, "SYSPROPERTIES", null)) {
            return !rs.next();
        }
    }

    private void runScript(String resource) throws SQLException
    {
        String script = Schema.readResource(resource);
        if (script == null) {
            return;
        }
        try (Statement st = connection.createStatement()) {
            for (String sql : splitScript(script)) {
                st.execute(sql);
            }
        }
    }

    /**
     * The statements of a script: split at semicolons outside quotes, comments dropped.
     */
    private static ArrayList<String> splitScript(String script)
    {
        ArrayList<String> statements = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            if (!quoted && c == '-' && script.startsWith("--", i)) {
                int end = script.indexOf('\n', i);
                i = end < 0 ? script.length() : end;
                current.append('\n');
                continue;
            }
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                if (current.toString().trim().length() > 0) {
                    statements.add(current.toString().trim());
                }
                current.setLength(0);
            }
            else {
                current.append(c);
            }
        }
        if (current.toString().trim().length() > 0) {
            statements.add(current.toString().trim());
        }
        return statements;
    }

    public Connection getConnection()
    {
        return connection;
    }

    public void setBroadcaster(MessageBroadcaster broadcaster)
    {
        this.broadcaster = broadcaster;
    }

    public MessageBroadcaster getBroadcaster()
    {
        return broadcaster;
    }

    /**
     * Rewrites Firebird's {@code x CONTAINING 'v'} as H2's case-insensitive
     * {@code UPPER(x) LIKE UPPER('%v%')}.
     */
    public static String mapSql(String sql)
    {
        Matcher m = CONTAINING.matcher(sql);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String text = m.group(3).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            String not = m.group(2) == null ? "" : "NOT ";
            m.appendReplacement(out, Matcher.quoteReplacement(
                    "UPPER(" + m.group(1) + ") " + not + "LIKE UPPER('%" + text + "%') ESCAPE '\\'"));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Runs a query of the given SQL; the caller closes the result set and its statement.
     */
    public ResultSet select(String sql) throws SQLException
    {
        return connection.createStatement().executeQuery(mapSql(sql));
    }

    /**
     * Runs a query whose values are parameters.
     */
    public ResultSet select(String sql, Object... params) throws SQLException
    {
        return prepare(sql, params).executeQuery();
    }

    /**
     * Selects the columns of a table whose where-columns equal the values, in the given order.
     */
    public ResultSet select(String table, String[] columns, String[] whereColumns, Object[] whereValues,
                            String orderBy) throws SQLException
    {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(columns == null || columns.length == 0 ? "*" : String.join(", ", columns));
        sql.append(" FROM ").append(table);
        for (int i = 0; whereColumns != null && i < whereColumns.length; i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(whereColumns[i]).append(" = ?");
        }
        if (orderBy != null && orderBy.length() > 0) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        return select(sql.toString(), whereValues == null ? new Object[0] : whereValues);
    }

    /**
     * Runs an insert, update or delete whose values are parameters; gives the rows changed.
     */
    public int execute(String sql, Object... params) throws SQLException
    {
        try (PreparedStatement st = prepare(sql, params)) {
            return st.executeUpdate();
        }
    }

    private PreparedStatement prepare(String sql, Object[] params) throws SQLException
    {
        PreparedStatement st = connection.prepareStatement(mapSql(sql));
        for (int i = 0; i < params.length; i++) {
            st.setObject(i + 1, params[i]);
        }
        return st;
    }

    /**
     * A string for a SQL literal: single quotes doubled, and the whole quoted when asked.
     */
    public String formatString(String text, boolean quote)
    {
        String escaped = text == null ? "" : text.replace("'", "''");
        return quote ? "'" + escaped + "'" : escaped;
    }

    public void commit() throws SQLException
    {
        connection.commit();
    }

    public void rollback()
    {
        try {
            connection.rollback();
        }
        catch (SQLException e) {
            logger.error("Rollback failed", e);
        }
    }

    public void close()
    {
        try {
            connection.close();
        }
        catch (SQLException e) {
            logger.error("Closing the database failed", e);
        }
    }

    /**
     * Reads the rows of a record's table that the query selects, as records of that class.
     */
    public <R extends BaseRecord> ArrayList<R> readRecords(Class<R> type, String sql, Object... params)
            throws SQLException
    {
        ArrayList<R> records = new ArrayList<R>();
        try (PreparedStatement st = prepare(sql, params); ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                R record = newRecord(type);
                String[] columns = Schema.getTable(record.getCore().getTableName()).getColumns();
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = rs.getObject(columns[i]);
                }
                record.getCore().setValues(values);
                record.getCore().setStored();
                records.add(record);
            }
        }
        return records;
    }

    static <R extends BaseRecord> R newRecord(Class<R> type)
    {
        try {
            return type.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    /**
     * Inserts a record that is not stored yet (new, or a copy made by clone(); it then gets its
     * generated ID) or updates a stored one, then
     * fires its table's trigger; a hook's veto is thrown, so that the caller rolls back, and leaves
     * the record's stored state as it was before, so that saving it again inserts or updates it
     * again.
     */
    public BaseRecord save(BaseRecord record) throws SQLException
    {
        RecordCore core = record.getCore();
        Schema table = Schema.getTable(core.getTableName());
        String[] columns = table.getColumns();
        Object[] values = core.getValues();
        boolean[] changes = core.getChanges();
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<Object> params = new ArrayList<Object>();
        for (int i = 0; i < columns.length; i++) {
            if (!columns[i].equals(BaseRecord.ID)) {
                names.add(columns[i]);
                params.add(values[i]);
            }
        }
        if (core.isNew() || core.getOriginalValues() == null) {
            String sql = "INSERT INTO " + table.getName() + " (" + String.join(", ", names) + ") VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")";
            try (PreparedStatement st = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                for (int i = 0; i < params.size(); i++) {
                    st.setObject(i + 1, params.get(i));
                }
                st.executeUpdate();
                try (ResultSet keys = st.getGeneratedKeys()) {
                    keys.next();
                    record.setID(keys.getInt(1));
                }
            }
            changes = null;
        }
        else {
            params.add(Integer.valueOf(core.getID()));
            execute("UPDATE " + table.getName() + " SET " + String.join(" = ?, ", names) + " = ? WHERE ID = ?",
                    params.toArray());
            if (changes == null) {
                changes = new boolean[columns.length];
                java.util.Arrays.fill(changes, true);
            }
        }
        fireTableTrigger(core, false, changes);
        core.setStored();
        return record;
    }

    /**
     * Deletes a stored record, then fires its table's trigger.
     */
    public void delete(BaseRecord record) throws SQLException
    {
        RecordCore core = record.getCore();
        execute("DELETE FROM " + core.getTableName() + " WHERE ID = ?", Integer.valueOf(core.getID()));
        fireTableTrigger(core, true, null);
    }

    private void fireTableTrigger(RecordCore core, boolean deleted, boolean[] changes)
            throws SQLException
    {
        if (broadcaster == null) {
            return;
        }
        EVEvent event = new EVEvent();
        event.add("recordID", core.getID());
        event.add("isRecordDeleted", deleted);
        event.addObject("changes", changes);
        event.addObject("newValues", core.getValues());
        int answer = broadcaster.fireTrigger(core.getTableID(), event);
        if (answer != 0) {
            throw new SQLException("A hook of table " + core.getTableName() + " refused the change (" + answer + ")");
        }
    }
}
