/*
 * Maps one PostWOItem row to typed accessors. The no-argument constructor starts a record for the
 * "PostWOItem" table with TABLE_ID, and the RecordCore constructor wraps data already loaded. Each
 * setter boxes ints with Integer.valueOf and stores the value under its column name, and each
 * getter reads that column back through the BaseRecord helpers.
 */
package com.peldatec.common.tables.postwoitem;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;


import java.util.Date;

/**
 * A row of the PostWOItem table.
 */
public class PostWOItemRecord extends BaseRecord
{
    public static final int TABLE_ID = 510;

    public PostWOItemRecord()
    {
        super("PostWOItem", TABLE_ID);
    }

    /**
     * No table name or TABLE_ID is passed on this path; the record takes whatever the given core
     * already holds.
     */
    public PostWOItemRecord(RecordCore core)
    {
        super(core);
    }

    public void setPostWOID(int v) { setValue("postWOID", Integer.valueOf(v)); }
    public int getWOItemID() { return getInt("WOItemID"); }
    public void setWOItemID(int v) { setValue("WOItemID", Integer.valueOf(v)); }
    public void setDateCreated(Date v) { setValue("dateCreated", v); }
    public String getExtTxnID() { return getString("extTxnID"); }
    public void setExtTxnID(String v) { setValue("extTxnID", v); }
    public String getExtTxnLineID() { return getString("extTxnLineID"); }
    public void setExtTxnLineID(String v) { setValue("extTxnLineID", v); }
    public String getExtTxnHash() { return getString("extTxnHash"); }
    public void setExtTxnHash(String v) { setValue("extTxnHash", v); }
    public void setExtRefNumber(String v) { setValue("extRefNumber", v); }
}
