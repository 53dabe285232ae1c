/*
 * Finds ObjectToObject link rows. Each row joins a record on side 1 (tableID1, recordID1) to a
 * record on side 2 (tableID2, recordID2) under a typeID. Searches start from either side, and the
 * third narrows a side-1 search to links whose other end lies in one table. Every result is
 * ordered by ID.
 */
package com.peldatec.common.tables.objecttoobject;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the ObjectToObject table.
 */
public class ObjectToObjectManager extends BaseManager<ObjectToObjectRecord>
{
    public ObjectToObjectManager(DBManager dbm)
    {
        super(dbm, ObjectToObjectRecord.class);
    }

    public static ObjectToObjectManager getInstance(DBManager dbm)
    {
        return new ObjectToObjectManager(dbm);
    }

    /**
     * The links of that type from the record (table and ID) on side 1.
     */
    public ArrayList<ObjectToObjectRecord> findByRecord1AndType(int tableID1, int recordID1, int typeID)
            throws SQLException
    {
        // Matches on side 1 only, so links where the record appears on side 2 are not returned.
        return findList("tableID1 = ? AND recordID1 = ? AND typeID = ? ORDER BY ID",
                Integer.valueOf(tableID1), Integer.valueOf(recordID1), Integer.valueOf(typeID));
    }

    /**
     * The links of that type to the record (table and ID) on side 2.
     */
    public ArrayList<ObjectToObjectRecord> findByRecord2AndType(int tableID2, int recordID2, int typeID)
            throws SQLException
    {
        // The mirror of findByRecord1AndType on side 2; a record that appears on both sides needs
        // both calls to find all its links.
        return findList("tableID2 = ? AND recordID2 = ? AND typeID = ? ORDER BY ID",
                Integer.valueOf(tableID2), Integer.valueOf(recordID2), Integer.valueOf(typeID));
    }

    /**
     * The links of that type from the record on side 1 to records of table 2.
     */
    public ArrayList<ObjectToObjectRecord> findByRecord1Table2AndType(int tableID1, int recordID1, int tableID2,
                                                                      int typeID) throws SQLException
    {
        // Adds tableID2 to the side-1 filter. For example, (390, 12, 340, t) lists part 12's
        // type-t links to Memo rows only.
        return findList("tableID1 = ? AND recordID1 = ? AND tableID2 = ? AND typeID = ? ORDER BY ID",
                Integer.valueOf(tableID1), Integer.valueOf(recordID1), Integer.valueOf(tableID2),
                Integer.valueOf(typeID));
    }
}
