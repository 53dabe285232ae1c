/*
 * Maps one sales order posting row onto typed accessors by column name; PostSOManager filters on
 * SOID, statusID, postDate and datePosted.
 */
package com.peldatec.common.tables.postso;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;


import java.util.Date;

/**
 * A row of the PostSO table.
 */
public class PostSORecord extends BaseRecord
{
    /**
     * Handed with the table name to the base record when a new row is built.
     */
    public static final int TABLE_ID = 480;

    public PostSORecord()
    {
        super("PostSO", TABLE_ID);
    }

    public PostSORecord(RecordCore core)
    {
        super(core);
    }

    public int getSOID() { return getInt("SOID"); }
    public void setSOID(int v) { setValue("SOID", Integer.valueOf(v)); }
    public int getStatusID() { return getInt("statusID"); }
    public void setStatusID(int v) { setValue("statusID", Integer.valueOf(v)); }
    public Date getPostDate() { return getDate("postDate"); }
    public void setPostDate(Date v) { setValue("postDate", v); }
    /**
     * findPostedBySOID counts a posting as exported only when this column is not null.
     */
    public void setDatePosted(Date v) { setValue("datePosted", v); }
    public String getExtTxnID() { return getString("extTxnID"); }
    public void setExtTxnID(String v) { setValue("extTxnID", v); }
    public void setExtTxnNumber(int v) { setValue("extTxnNumber", Integer.valueOf(v)); }
    public void setExtTxnHash(String v) { setValue("extTxnHash", v); }
    public void setExtRefNumber(String v) { setValue("extRefNumber", v); }
}
