/*
 * Maps one PostXO row to typed accessors keyed by column name; PostXOManager filters on the same
 * XOID, statusID and postDate columns that these getters read. The no-argument constructor starts
 * a "PostXO" record with TABLE_ID, and the other wraps an already loaded RecordCore.
 */
package com.peldatec.common.tables.postxo;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;


import java.util.Date;

/**
 * A row of the PostXO table.
 */
public class PostXORecord extends BaseRecord
{
    public static final int TABLE_ID = 520;

    public PostXORecord()
    {
        super("PostXO", TABLE_ID);
    }

    public PostXORecord(RecordCore core)
    {
        super(core);
    }

    public int getXOID() { return getInt("XOID"); }
    public int getStatusID() { return getInt("statusID"); }
    public void setStatusID(int v) { setValue("statusID", Integer.valueOf(v)); }
    public Date getPostDate() { return getDate("postDate"); }
    /**
     * This writes the datePosted column, which is a different column from the postDate one that
     * getPostDate reads.
     */
    public void setDatePosted(Date v) { setValue("datePosted", v); }
    public String getExtTxnID() { return getString("extTxnID"); }
    public void setExtTxnID(String v) { setValue("extTxnID", v); }
    public void setExtTxnNumber(int v) { setValue("extTxnNumber", Integer.valueOf(v)); }
    public void setExtTxnHash(String v) { setValue("extTxnHash", v); }
    public void setExtRefNumber(String v) { setValue("extRefNumber", v); }
}
