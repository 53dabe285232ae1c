/*
 * Holds one Pick row: its number, status, type, priority, user, location group and the dates that
 * mark its progress, each accessed by column name.
 */
package com.peldatec.common.tables.pick;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

import java.util.Date;

/**
 * A row of the Pick table.
 */
public class PickRecord extends BaseRecord
{
    /**
     * Fixed serial version for Java serialization of the record.
     */
    private static final long serialVersionUID = 1L;

    public static final int TABLE_ID = 430;
    /**
     * Same value as TABLE_ID, under a second name.
     */
    public static final int RECORD_TYPE = TABLE_ID;

    /**
     * Starts a new record tied to the table name Pick and to TABLE_ID.
     */
    public PickRecord()
    {
        super("Pick", TABLE_ID);
    }

    /**
     * Takes its column values from an existing RecordCore.
     */
    public PickRecord(RecordCore core)
    {
        super(core);
    }

    /**
     * Dates come back as java.util.Date values.
     */
    public Date getDateFinished() { return getDate("dateFinished"); }

    public Date getDateLastModified() { return getDate("dateLastModified"); }

    public Date getDateScheduled() { return getDate("dateScheduled"); }

    public Date getDateStarted() { return getDate("dateStarted"); }

    public int getLocationGroupID() { return getInt("locationGroupID"); }

    public String getNum() { return getString("num"); }

    /**
     * priority, statusID, typeID and userID are plain ints; nothing here limits their values.
     */
    public int getPriority() { return getInt("priority"); }

    public int getStatusID() { return getInt("statusID"); }

    public int getTypeID() { return getInt("typeID"); }

    public int getUserID() { return getInt("userID"); }

    /**
     * dateCreated can be written but has no getter here.
     */
    public void setDateCreated(Date v) { setValue("dateCreated", v); }

    public void setDateFinished(Date v) { setValue("dateFinished", v); }

    public void setDateLastModified(Date v) { setValue("dateLastModified", v); }

    public void setDateScheduled(Date v) { setValue("dateScheduled", v); }

    public void setDateStarted(Date v) { setValue("dateStarted", v); }

    public void setLocationGroupID(int v) { setValue("locationGroupID", Integer.valueOf(v)); }

    public void setNum(String v) { setValue("num", v); }

    public void setPriority(int v) { setValue("priority", Integer.valueOf(v)); }

    public void setStatusID(int v) { setValue("statusID", Integer.valueOf(v)); }

    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }

    public void setUserID(int v) { setValue("userID", Integer.valueOf(v)); }
}
