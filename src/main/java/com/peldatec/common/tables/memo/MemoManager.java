package com.peldatec.common.tables.memo;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the Memo table.
 */
public class MemoManager extends BaseManager<MemoRecord>
{
    public MemoManager(DBManager dbm)
    {
        super(dbm, MemoRecord.class);
    }

    public static MemoManager getInstance(DBManager dbm)
    {
        return new MemoManager(dbm);
    }
}
