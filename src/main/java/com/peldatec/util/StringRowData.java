/*
 * Holds one CSV row's cells and, once setColumnNames has been called with a header row, looks
 * cells up by header text. Names are trimmed and lower-cased both when the header is read and when
 * a name is asked for. The typed getters all read through getString, so they trim the cell and
 * treat a missing column, a short row and an empty cell the same way.
 */
package com.peldatec.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * One row of a CSV file: its cells as text. Once a header row is set with setColumnNames, a cell
 * can also be read and written by its column name; names match without regard to case or to
 * surrounding spaces.
 */
public class StringRowData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String[] cells;
    /**
     * Empty until setColumnNames is called, so until then every lookup by name gives null and set
     * throws.
     */
    private HashMap<String, Integer> columns = new HashMap<String, Integer>();

    public StringRowData(String[] cells)
    {
        this.cells = cells;
    }

    /**
     * A row of empty (null) cells.
     */
    public StringRowData(int size)
    {
        this(new String[size]);
    }

    public int size()
    {
        return cells.length;
    }

    /**
     * The cell at the index; an index past the end of the row gives null.
     */
    public String get(int index)
    {
        return index < cells.length ? cells[index] : null;
    }

    /**
     * Names the columns of this row after the cells of the header row.
     */
    public void setColumnNames(StringRowData header)
    {
        // The map is replaced, not merged, so a second call drops the old names; when two header
        // cells have the same name, the later column wins.
        columns = new HashMap<String, Integer>();
        for (int i = 0; i < header.size(); i++)
        {
            if (header.get(i) != null)
            {
                columns.put(key(header.get(i)), i);
            }
        }
    }

    /**
     * The cell of the named column as it is; null when the header has no such column or the row
     * ends before it.
     */
    public String get(String column)
    {
        Integer index = columns.get(key(column));
        return index == null ? null : get(index);
    }

    /**
     * The cell of the named column without surrounding spaces; null as for get.
     */
    public String getString(String column)
    {
        String cell = get(column);
        return cell == null ? null : cell.trim();
    }

    /**
     * True only for "true", in any case.
     */
    public boolean getBoolean(String column)
    {
        // A missing column reads as false, since parseBoolean gives false for null.
        return Boolean.parseBoolean(getString(column));
    }

    /**
     * The cell as a whole number; null when it is missing or empty.
     *
     * @throws NumberFormatException when the cell holds something else
     */
    public Integer getInteger(String column)
    {
        String cell = getString(column);
        // The cell is trimmed first, so " 42 " gives 42, but "4,200" throws.
        return cell == null || cell.isEmpty() ? null : Integer.valueOf(cell);
    }

    /**
     * The cell as a fraction, as "0.02" for 2%; null when it is missing or empty.
     *
     * @throws NumberFormatException when the cell is not a number
     */
    public Percent getPercent(String column)
    {
        String cell = getString(column);
        // The text is parsed as the fraction itself, so "2" gives 2 rather than 0.02, and "2%"
        // throws.
        return cell == null || cell.isEmpty() ? null : new Percent(cell);
    }

    /**
     * Puts the value in the cell of the named column.
     *
     * @throws IllegalArgumentException when the header has no such column
     */
    public void set(String column, String value)
    {
        Integer index = columns.get(key(column));
        if (index == null)
        {
            throw new IllegalArgumentException("No column " + column);
        }
        if (index >= cells.length)
        {
            // A row shorter than the header grows to reach the column, with null new cells: a
            // 3-cell row set at column 5 becomes 6 cells.
            cells = Arrays.copyOf(cells, index + 1);
        }
        cells[index] = value;
    }

    private static String key(String column)
    {
        // Locale.ROOT keeps lower-casing the same under every default locale, so "ID" always
        // matches "id".
        return column.trim().toLowerCase(Locale.ROOT);
    }
}
