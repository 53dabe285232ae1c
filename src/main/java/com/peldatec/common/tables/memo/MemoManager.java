/*
 * Lists the Memo rows attached to one record of any table, which is named by that table's ID
 * together with the record's ID.
 */
package com.peldatec.common.tables.memo;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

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

    /**
     * The memos of one record (its table's ID and its own), oldest first.
     */
    public ArrayList<MemoRecord> findAllByTableAndRecord(int tableID, int recordID) throws SQLException
    {
        // Ties on dateCreated fall back to ID. For example, the memos on part 12 come from
        // findAllByTableAndRecord(PartRecord.TABLE_ID, 12), that is (390, 12).
        return findList("tableID = ? AND recordID = ? ORDER BY dateCreated, ID", Integer.valueOf(tableID), Integer.valueOf(recordID));
    }
}
