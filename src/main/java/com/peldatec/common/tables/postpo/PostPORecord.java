/*
 * Maps one purchase order posting row onto typed getters and setters keyed by column name;
 * PostPOManager's finders and addItem read and write these columns.
 */
package com.peldatec.common.tables.postpo;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;


import java.util.Date;

/**
 * A row of the PostPO table.
 */
public class PostPORecord extends BaseRecord
{
    /**
     * Handed with the table name to the base record when a new row is built.
     */
    public static final int TABLE_ID = 460;

    public PostPORecord()
    {
        super("PostPO", TABLE_ID);
    }

    /**
     * Wraps an existing RecordCore instead of starting a new PostPO row.
     */
    public PostPORecord(RecordCore core)
    {
        super(core);
    }

    /**
     * Each column name string must match the one in the managers' SQL, such as POID and statusID
     * in findAllByPOID.
     */
    public int getPOID() { return getInt("POID"); }
    public void setPOID(int v) { setValue("POID", Integer.valueOf(v)); }
    public int getStatusID() { return getInt("statusID"); }
    public void setStatusID(int v) { setValue("statusID", Integer.valueOf(v)); }
    public Date getPostDate() { return getDate("postDate"); }
    public void setPostDate(Date v) { setValue("postDate", v); }
    public void setDatePosted(Date v) { setValue("datePosted", v); }
    public void setDateLastModified(Date v) { setValue("dateLastModified", v); }
    /**
     * PostPOManager.addItem treats an empty extTxnID as no exported transaction.
     */
    public String getExtTxnID() { return getString("extTxnID"); }
    public void setExtTxnID(String v) { setValue("extTxnID", v); }
    public void setExtTxnNumber(int v) { setValue("extTxnNumber", Integer.valueOf(v)); }
    public String getExtTxnHash() { return getString("extTxnHash"); }
    public void setExtTxnHash(String v) { setValue("extTxnHash", v); }
    public void setExtRefNumber(String v) { setValue("extRefNumber", v); }
}
