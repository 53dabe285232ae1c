/*
 * Parses /schema.sql once, on the first lookup, into one entry per CREATE TABLE. Each entry holds
 * the table's column names in order, a default value per column and a map from name to position.
 * getTable is the entry point for RecordCore, BaseRecord and DBManager, so this order lays out
 * every record's value array. Names are upper-cased both when stored and when looked up, which
 * makes tables and columns case-insensitive.
 */
package com.peldatec.jdbm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tables and their columns, in order, as /schema.sql declares them. This is the one mapping
 * that every record uses: a record's values are kept by these column positions, on the server and
 * on the client alike.
 */
public final class Schema
{
    private static final Pattern CREATE_TABLE = Pattern.compile(
            "CREATE\\s+TABLE\\s+(\\w+)\\s*\\((.*?)\\)\\s*;", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * A default is either a quoted string with no inner quotes or a bare word, number or sign,
     * such as DEFAULT 0 or DEFAULT 'A'.
     */
    private static final Pattern DEFAULT = Pattern.compile("\\bDEFAULT\\s+('[^']*'|[-\\w.]+)", Pattern.CASE_INSENSITIVE);

    private static HashMap<String, Schema> tables = null;

    private final String name;
    private final String[] columns;
    private final Object[] defaults;
    private final HashMap<String, Integer> index = new HashMap<String, Integer>();

    private Schema(String name, ArrayList<String[]> cols)
    {
        this.name = name;
        columns = new String[cols.size()];
        defaults = new Object[cols.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = cols.get(i)[0];
            // Each cols entry holds name, type and default literal, and toValue turns the literal
            // into the Java value for that type.
            defaults[i] = toValue(cols.get(i)[1], cols.get(i)[2]);
            index.put(columns[i], Integer.valueOf(i));
        }
    }

    /**
     * The table of that name, whatever its case.
     */
    public static synchronized Schema getTable(String table)
    {
        // The file is loaded lazily under the class lock, so it is read only once whichever thread
        // asks first.
        if (tables == null) {
            tables = load();
        }
        Schema schema = tables.get(table.toUpperCase(Locale.ROOT));
        if (schema == null) {
            throw new IllegalArgumentException("No table " + table + " in schema.sql");
        }
        return schema;
    }

    /**
     * The text of a SQL resource on the classpath, or null when there is none.
     */
    static String readResource(String resource)
    {
        try (InputStream in = Schema.class.getResourceAsStream(resource)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    private static HashMap<String, Schema> load()
    {
        HashMap<String, Schema> result = new HashMap<String, Schema>();
        String sql = readResource("/schema.sql");
        if (sql == null) {
            throw new IllegalStateException("schema.sql is not on the classpath");
        }
        Matcher m = CREATE_TABLE.matcher(sql.replaceAll("--[^\n]*", ""));
        while (m.find()) {
            ArrayList<String[]> cols = new ArrayList<String[]>();
            for (String def : splitTopLevel(m.group(2))) {
                String[] words = def.trim().split("\\s+");
                String first = words[0].toUpperCase(Locale.ROOT);
                // A part with only one word, or one that starts a table constraint, is not a
                // column and takes no position.
                if (words.length < 2 || first.equals("PRIMARY") || first.equals("FOREIGN")
                        || first.equals("UNIQUE") || first.equals("CONSTRAINT") || first.equals("CHECK")) {
                    continue;
                }
                Matcher d = DEFAULT.matcher(def);
                // The size or precision is cut off the type, so DECIMAL(10,2) is kept as DECIMAL.
                cols.add(new String[] {first, words[1].toUpperCase(Locale.ROOT).replaceAll("\\(.*", ""),
                        d.find() ? d.group(1) : null});
            }
            String name = m.group(1).toUpperCase(Locale.ROOT);
            result.put(name, new Schema(name, cols));
        }
        return result;
    }

    private static ArrayList<String> splitTopLevel(String body)
    {
        ArrayList<String> parts = new ArrayList<String>();
        // Only commas at depth 0 split columns, so a INT, b DECIMAL(10,2) gives two parts.
        int depth = 0;
        int start = 0;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '(') {
                depth++;
            }
            else if (c == ')') {
                depth--;
            }
            else if (c == ',' && depth == 0) {
                parts.add(body.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(body.substring(start));
        return parts;
    }

    private static Object toValue(String type, String literal)
    {
        // NULL and CURRENT_... defaults have no fixed value and give null.
        if (literal == null || literal.equalsIgnoreCase("NULL") || literal.toUpperCase(Locale.ROOT).startsWith("CURRENT")) {
            return null;
        }
        if (literal.startsWith("'")) {
            // The quotes are stripped, so DEFAULT 'N' gives the string N.
            return literal.substring(1, literal.length() - 1);
        }
        if (type.equals("INT") || type.equals("INTEGER") || type.equals("SMALLINT")) {
            return Integer.valueOf(literal);
        }
        if (type.equals("BIGINT")) {
            return Long.valueOf(literal);
        }
        if (type.equals("BOOLEAN")) {
            return Boolean.valueOf(literal);
        }
        // Every other type, decimals included, gets a BigDecimal, so DEFAULT 0 on a DECIMAL column
        // gives BigDecimal 0.
        return new java.math.BigDecimal(literal);
    }

    public String getName()
    {
        return name;
    }

    public String[] getColumns()
    {
        // The array itself is returned, and callers must not change it, since it fixes every
        // record's layout.
        return columns;
    }

    public Object[] getDefaults()
    {
        // The defaults are copied because records take them as their own values.
        return defaults.clone();
    }

    /**
     * The position of a column, whatever its case; -1 when the table has no such column.
     */
    public int indexOf(String column)
    {
        Integer i = index.get(column.toUpperCase(Locale.ROOT));
        return i == null ? -1 : i.intValue();
    }
}
