/*
 * Maps one work order posting row onto typed accessors by column name: its work order, status,
 * dates and export details.
 */
package com.peldatec.common.tables.postwo;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;


import java.util.Date;

/**
 * A row of the PostWO table.
 */
public class PostWORecord extends BaseRecord
{
    /**
     * Handed with the table name to the base record when a new row is built.
     */
    public static final int TABLE_ID = 500;

    public PostWORecord()
    {
        super("PostWO", TABLE_ID);
    }

    public PostWORecord(RecordCore core)
    {
        super(core);
    }

    public int getWOID() { return getInt("WOID"); }
    public void setWOID(int v) { setValue("WOID", Integer.valueOf(v)); }
    public int getStatusID() { return getInt("statusID"); }
    public void setStatusID(int v) { setValue("statusID", Integer.valueOf(v)); }
    public void setDateCreated(Date v) { setValue("dateCreated", v); }
    /**
     * PostWOManager.findAllSinceDate filters on postDate, and findAllByStatusID matches statusID.
     */
    public Date getPostDate() { return getDate("postDate"); }
    public void setPostDate(Date v) { setValue("postDate", v); }
    public void setDatePosted(Date v) { setValue("datePosted", v); }
    public void setExtTxnID(String v) { setValue("extTxnID", v); }
    public void setExtTxnNumber(int v) { setValue("extTxnNumber", Integer.valueOf(v)); }
    public void setExtTxnHash(String v) { setValue("extTxnHash", v); }
    public void setExtRefNumber(String v) { setValue("extRefNumber", v); }
}
