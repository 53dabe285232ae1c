/*
 * Holds one MO row as typed accessors for its status, type, number, dates, revision, class,
 * location group and SO. Getters read through getInt, getString and getDate, while setters box
 * ints and store Strings and Dates as given.
 */
package com.peldatec.common.tables.mo;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

import java.util.Date;

/**
 * A row of the MO table.
 */
public class MORecord extends BaseRecord
{
    /**
     * Java serialization compares this value when reading MORecord objects back, so changing it
     * makes earlier serialized data unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Table number 320, passed to BaseRecord with the name MO by the no-argument constructor.
     */
    public static final int TABLE_ID = 320;

    public MORecord()
    {
        super("MO", TABLE_ID);
    }

    public MORecord(RecordCore core)
    {
        super(core);
    }

    public int getStatusID() { return getInt("statusID"); }
    /**
     * typeID is the column MOManager.isListItemUsed counts against a list item ID.
     */
    public int getTypeID() { return getInt("typeID"); }
    public String getNum() { return getString("num"); }
    public Date getDateCreated() { return getDate("dateCreated"); }
    public Date getDateScheduled() { return getDate("dateScheduled"); }
    public int getRevisionNum() { return getInt("revisionNum"); }
    public int getQbClassID() { return getInt("qbClassID"); }
    public int getLocationGroupID() { return getInt("locationGroupID"); }
    /**
     * soID is an int column read through getInt, so this class returns the plain number, not an SO
     * record.
     */
    public int getSoID() { return getInt("soID"); }
    public void setStatusID(int v) { setValue("statusID", Integer.valueOf(v)); }
    public void setTypeID(int v) { setValue("typeID", Integer.valueOf(v)); }
    public void setNum(String v) { setValue("num", v); }
    public void setDateCreated(Date v) { setValue("dateCreated", v); }
    public void setDateScheduled(Date v) { setValue("dateScheduled", v); }
    public void setRevisionNum(int v) { setValue("revisionNum", Integer.valueOf(v)); }
    public void setQbClassID(int v) { setValue("qbClassID", Integer.valueOf(v)); }
    public void setLocationGroupID(int v) { setValue("locationGroupID", Integer.valueOf(v)); }
    public void setSoID(int v) { setValue("soID", Integer.valueOf(v)); }
}
