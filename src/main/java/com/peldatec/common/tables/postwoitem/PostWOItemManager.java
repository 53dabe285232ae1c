/*
 * Lists the items of one work order posting, lowest ID first.
 */
package com.peldatec.common.tables.postwoitem;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the PostWOItem table.
 */
public class PostWOItemManager extends BaseManager<PostWOItemRecord>
{
    public PostWOItemManager(DBManager dbm)
    {
        super(dbm, PostWOItemRecord.class);
    }

    public static PostWOItemManager getInstance(DBManager dbm)
    {
        return new PostWOItemManager(dbm);
    }

    /**
     * The items of the work order posting.
     */
    public ArrayList<PostWOItemRecord> findAllByPostWOID(int postWOID) throws SQLException
    {
        // postWOID must name the work order posting's own ID, the value its items store.
        return findList("postWOID = ? ORDER BY ID", Integer.valueOf(postWOID));
    }
}
