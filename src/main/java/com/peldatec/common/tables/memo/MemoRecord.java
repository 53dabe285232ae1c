/*
 * Builds one Memo row for writing: its text, author name, creation date and the table and record
 * IDs that attach it.
 */
package com.peldatec.common.tables.memo;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

import java.util.Date;

/**
 * A row of the Memo table.
 */
public class MemoRecord extends BaseRecord
{
    public static final int TABLE_ID = 340;

    public MemoRecord()
    {
        super("Memo", TABLE_ID);
    }

    public MemoRecord(RecordCore core)
    {
        super(core);
    }

    public void setDateCreated(Date v) { setValue("dateCreated", v); }

    public void setMemo(String v) { setValue("memo", v); }

    public void setUserName(String v) { setValue("userName", v); }

    /**
     * tableID and recordID are the pair MemoManager.findAllByTableAndRecord matches on.
     */
    public void setTableID(int v) { setValue("tableID", Integer.valueOf(v)); }

    public void setRecordID(int v) { setValue("recordID", Integer.valueOf(v)); }
}
