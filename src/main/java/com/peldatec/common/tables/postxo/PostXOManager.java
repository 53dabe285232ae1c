/*
 * Runs the PostXO lookups. Each finder hands findList or findFirst a WHERE condition with ? marks,
 * followed by the values to bind in the same order. Every query sorts by ID, so results come
 * lowest ID first. getInstance returns a new manager on the given DBManager on each call.
 */
package com.peldatec.common.tables.postxo;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reads and writes the rows of the PostXO table.
 */
public class PostXOManager extends BaseManager<PostXORecord>
{
    public PostXOManager(DBManager dbm)
    {
        super(dbm, PostXORecord.class);
    }

    public static PostXOManager getInstance(DBManager dbm)
    {
        return new PostXOManager(dbm);
    }

    /**
     * The transfer order postings in that status, oldest first.
     */
    public ArrayList<PostXORecord> findAllByStatusID(int statusID) throws SQLException
    {
        return findList("statusID = ? ORDER BY ID", Integer.valueOf(statusID));
    }

    /**
     * The transfer order postings dated between the two dates, both included.
     */
    public ArrayList<PostXORecord> findAllSinceDate(Date dateFrom, Date dateTo) throws SQLException
    {
        // The dates become Timestamps that keep their time of day, so a dateTo at midnight leaves
        // out rows posted later that same day. A null date throws NullPointerException at getTime.
        return findList("postDate >= ? AND postDate <= ? ORDER BY ID", new Timestamp(dateFrom.getTime()),
                new Timestamp(dateTo.getTime()));
    }

    /**
     * The postings of the transfer order in that status.
     */
    public ArrayList<PostXORecord> findAllByXOID(int xoID, int statusID) throws SQLException
    {
        return findList("XOID = ? AND statusID = ? ORDER BY ID", Integer.valueOf(xoID), Integer.valueOf(statusID));
    }

    /**
     * The posting of the transfer order in that status, or null.
     */
    public PostXORecord findByXOID(int xoID, int statusID) throws SQLException
    {
        // When several rows match, ORDER BY ID makes the lowest ID the one returned.
        return findFirst("XOID = ? AND statusID = ? ORDER BY ID", Integer.valueOf(xoID), Integer.valueOf(statusID));
    }
}
