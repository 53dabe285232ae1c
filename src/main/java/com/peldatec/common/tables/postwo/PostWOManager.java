/*
 * Looks up work order postings by status or by a postDate range.
 */
package com.peldatec.common.tables.postwo;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reads and writes the rows of the PostWO table.
 */
public class PostWOManager extends BaseManager<PostWORecord>
{
    public PostWOManager(DBManager dbm)
    {
        super(dbm, PostWORecord.class);
    }

    public static PostWOManager getInstance(DBManager dbm)
    {
        return new PostWOManager(dbm);
    }

    /**
     * The work order postings in that status, oldest first.
     */
    public ArrayList<PostWORecord> findAllByStatusID(int statusID)
    {
        // query, unlike findList, declares no SQLException, so this finder needs no handler for
        // it.
        return query("statusID = ? ORDER BY ID", Integer.valueOf(statusID));
    }

    /**
     * The work order postings dated between the two dates, both included.
     */
    public ArrayList<PostWORecord> findAllSinceDate(Date dateFrom, Date dateTo) throws SQLException
    {
        // Dates become Timestamps with their time of day, so a dateTo at midnight leaves out
        // postings later that day.
        return findList("postDate >= ? AND postDate <= ? ORDER BY ID", new Timestamp(dateFrom.getTime()),
                new Timestamp(dateTo.getTime()));
    }
}
