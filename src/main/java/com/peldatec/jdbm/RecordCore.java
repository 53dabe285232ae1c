/*
 * Holds one row as an array of values indexed by the table's column positions from Schema.
 * Alongside it are a snapshot of the values last read or written and a connected flag. DBManager
 * calls setStored after each read and save, which takes the snapshot; getChanges compares against
 * it, and save takes its absence as the sign to insert. The array methods copy on the way in and
 * out, so callers never share the value array.
 */
package com.peldatec.jdbm;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * The values of one row, by the column positions of its table in /schema.sql. This is the form in
 * which records travel between the server and its clients.
 */
public class RecordCore implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final int tableID;
    private Object[] values;
    /** The values as last read from or written to the database; null while the row is not stored. */
    private Object[] original;
    /** Whether the record is attached to its table (read from it, saved, or connected). */
    private boolean connected = false;

    public RecordCore(String tableName, int tableID)
    {
        this.tableName = tableName;
        this.tableID = tableID;
        // The array length is fixed here from the schema, and setValues keeps it.
        this.values = new Object[Schema.getTable(tableName).getColumns().length];
    }

    public String getTableName()
    {
        return tableName;
    }

    public int getTableID()
    {
        return tableID;
    }

    private int column(String column)
    {
        // Names are looked up case-insensitively, and an unknown name throws instead of reading a
        // wrong slot.
        int i = Schema.getTable(tableName).indexOf(column);
        if (i < 0) {
            throw new IllegalArgumentException("Table " + tableName + " has no column " + column);
        }
        return i;
    }

    public Object getValue(String column)
    {
        return values[column(column)];
    }

    public void setValue(String column, Object value)
    {
        values[column(column)] = value;
    }

    /**
     * The values in the table's column order.
     */
    public Object[] getValues()
    {
        return values.clone();
    }

    public void setValues(Object[] newValues)
    {
        // copyOf trims a longer array and pads a shorter one with nulls, so 3 values for a
        // 5-column table leave the last two null.
        values = Arrays.copyOf(newValues, values.length);
    }

    /**
     * Which columns differ from the stored row; null when the row is not stored yet.
     */
    public boolean[] getChanges()
    {
        if (original == null) {
            return null;
        }
        boolean[] changes = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            // Two nulls are equal, but Integer 1 and BigDecimal 1 are not, so a value read in one
            // type and set in another counts as changed.
            changes[i] = !Objects.equals(values[i], original[i]);
        }
        return changes;
    }

    /**
     * The values as they were last stored; null while the row is not stored.
     */
    public Object[] getOriginalValues()
    {
        return original == null ? null : original.clone();
    }

    /**
     * Marks the current values as those the database holds.
     */
    void setStored()
    {
        // The snapshot is a copy, so later setValue calls leave it unchanged.
        original = values.clone();
        connected = true;
    }

    void setConnected()
    {
        connected = true;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public int getID()
    {
        Object id = values[column(BaseRecord.ID)];
        // A missing ID reads as 0, which isNew takes to mean not stored.
        return id == null ? 0 : ((Number) id).intValue();
    }

    public boolean isNew()
    {
        return getID() == 0;
    }

    @Override
    public RecordCore clone()
    {
        try {
            RecordCore copy = (RecordCore) super.clone();
            // Both arrays are copied so that the clone and this core can change apart; the value
            // objects themselves are shared.
            copy.values = values.clone();
            copy.original = original == null ? null : original.clone();
            return copy;
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
