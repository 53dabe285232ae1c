/*
 * Looks up PostXOItem rows by their postXOID column, which holds the ID of a row found through
 * PostXOManager, and sorts them by ID.
 */
package com.peldatec.common.tables.postxoitem;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the PostXOItem table.
 */
public class PostXOItemManager extends BaseManager<PostXOItemRecord>
{
    public PostXOItemManager(DBManager dbm)
    {
        super(dbm, PostXOItemRecord.class);
    }

    /**
     * Builds a fresh manager on each call; nothing is cached.
     */
    public static PostXOItemManager getInstance(DBManager dbm)
    {
        return new PostXOItemManager(dbm);
    }

    /**
     * The items of the transfer order posting.
     */
    public ArrayList<PostXOItemRecord> findAllByPostXOID(int postXOID) throws SQLException
    {
        return findList("postXOID = ? ORDER BY ID", Integer.valueOf(postXOID));
    }
}
