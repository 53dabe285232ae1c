/*
 * Base class of every typed record. It owns a RecordCore of values kept by column position and
 * gives subclasses getters that tolerate nulls and mixed number types, plus a setter that first
 * converts a value into database form. Records start from the schema's defaults, and once stored
 * they are equal by table and ID. There are two ways to copy one: getOriginalRecord keeps the
 * stored state, while clone drops it so that the copy is inserted as a new row.
 */
package com.peldatec.jdbm;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/**
 * The base of every table's record: its values are a {@link RecordCore}, read and written by the
 * typed accessors of the subclass through the helpers here.
 */
public abstract class BaseRecord implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    /** The key column of every table. */
    public static final String ID = "ID";

    protected RecordCore core;

    /**
     * A new record holding the table's default values.
     */
    protected BaseRecord(String tableName, int tableID)
    {
        // The core must exist before setDefaultValues, which reads the table name and ID from it.
        core = new RecordCore(tableName, tableID);
        setDefaultValues();
    }

    /**
     * The core is shared, not copied, so changes through this record show in the given core.
     */
    protected BaseRecord(RecordCore core)
    {
        this.core = core;
    }

    public RecordCore getCore()
    {
        return core;
    }

    public int getID()
    {
        return core.getID();
    }

    public void setID(int id)
    {
        core.setValue(ID, Integer.valueOf(id));
    }

    public boolean isNew()
    {
        return core.isNew();
    }

    /**
     * Whether the record is attached to its table: read from it, saved, or connected by its
     * manager. A copy made by clone() is not, until its manager connects it.
     */
    public boolean isConnected()
    {
        return core.isConnected();
    }

    /**
     * Sets every column to the default that /schema.sql gives it, keeping the ID.
     */
    public void setDefaultValues()
    {
        // The ID is read first because the schema defaults include an ID slot that would otherwise
        // overwrite it and turn a stored record into a new one.
        int id = getID();
        core.setValues(Schema.getTable(core.getTableName()).getDefaults());
        setID(id);
    }

    public void setValues(Object[] values)
    {
        core.setValues(values);
    }

    /**
     * A copy of this record holding the values as they were last stored (the current values when
     * it is not stored yet).
     */
    public BaseRecord getOriginalRecord()
    {
        // copy() deep-copies the core, so changing the returned record leaves this one and its
        // stored values intact.
        BaseRecord copy = copy();
        Object[] original = core.getOriginalValues();
        // When the record is not stored the original is null, and the copy keeps the current
        // values.
        if (original != null) {
            copy.core.setValues(original);
        }
        return copy;
    }

    /**
     * A copy that is not stored: saving it, once its manager connects it, inserts a new row.
     */
    @Override
    public BaseRecord clone()
    {
        BaseRecord copy = copy();
        // A fresh core has no original values and is not connected, which is what makes
        // DBManager.save insert it; the old ID is still copied with the values until the insert
        // replaces it.
        copy.core = new RecordCore(core.getTableName(), core.getTableID());
        copy.core.setValues(core.getValues());
        return copy;
    }

    private BaseRecord copy()
    {
        try {
            BaseRecord copy = (BaseRecord) super.clone();
            copy.core = core.clone();
            return copy;
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Two records are equal when they hold the same stored row: the same table and ID.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other) {
            return true;
        }
        // A record with ID 0 is not stored yet and equals only itself, so two new records never
        // compare equal.
        if (!(other instanceof BaseRecord) || getID() == 0) {
            return false;
        }
        BaseRecord record = (BaseRecord) other;
        return record.getID() == getID() && record.core.getTableName().equalsIgnoreCase(core.getTableName());
    }

    @Override
    public int hashCode()
    {
        // This matches equals: unstored records hash by identity, stored ones by upper-cased table
        // name and ID. Saving a new record therefore changes its hash, so it should not sit in a
        // hash set across a save.
        return getID() == 0 ? System.identityHashCode(this) : core.getTableName().toUpperCase().hashCode() * 31 + getID();
    }

    protected int getInt(String column)
    {
        Object value = core.getValue(column);
        // A flag may be held as a Boolean (a schema default) or as a number (from setValue), so
        // both forms are read; null reads as 0.
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        return value == null ? 0 : ((Number) value).intValue();
    }

    protected double getDouble(String column)
    {
        Object value = core.getValue(column);
        return value == null ? 0 : ((Number) value).doubleValue();
    }

    protected String getString(String column)
    {
        Object value = core.getValue(column);
        return value == null ? null : value.toString();
    }

    protected boolean getBoolean(String column)
    {
        Object value = core.getValue(column);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        // Any non-zero number counts as true and null as false; a value of another type throws
        // ClassCastException.
        return value != null && ((Number) value).intValue() != 0;
    }

    protected Date getDate(String column)
    {
        // setValue stores dates as Timestamp, which is a Date, so the cast holds for them.
        return (Date) core.getValue(column);
    }

    protected BigDecimal getDecimal(String column)
    {
        Object value = core.getValue(column);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other numbers go through their text, so Integer 5 becomes 5 and Double 0.1 becomes 0.1
        // rather than the long binary expansion that new BigDecimal(double) would give.
        return new BigDecimal(value.toString());
    }

    protected Money getMoney(String column)
    {
        BigDecimal value = getDecimal(column);
        // A missing value reads as zero, never as null.
        return new Money(value == null ? BigDecimal.ZERO : value);
    }

    protected Quantity getQuantity(String column)
    {
        BigDecimal value = getDecimal(column);
        return new Quantity(value == null ? BigDecimal.ZERO : value);
    }

    /**
     * Stores a value in the form the database takes (see {@link #toColumnValue}).
     */
    protected void setValue(String column, Object value)
    {
        core.setValue(column, toColumnValue(value));
    }

    /**
     * A value in the form the database takes: money and quantities as decimals, flags as 0 or 1,
     * dates as timestamps; any other value as it is.
     */
    public static Object toColumnValue(Object value)
    {
        if (value instanceof Money) {
            return ((Money) value).toBigDecimal();
        }
        if (value instanceof Quantity) {
            return ((Quantity) value).toBigDecimal();
        }
        if (value instanceof Boolean) {
            return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
        }
        // A Timestamp passes through as it is; any other Date, java.sql.Date included, becomes a
        // Timestamp of the same millisecond.
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }
}
