/*
 * Reads QBClass rows as levels linked by parentID. findAllChildren returns one level, and
 * getDepthOfChildren calls it recursively to measure how deep the levels below a class go. Name
 * lookups search within one parent.
 */
package com.peldatec.common.tables.qbclass;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the QBClass table.
 */
public class QBClassManager extends BaseManager<QBClassRecord>
{
    public QBClassManager(DBManager dbm)
    {
        super(dbm, QBClassRecord.class);
    }

    public static QBClassManager getInstance(DBManager dbm)
    {
        return new QBClassManager(dbm);
    }

    /**
     * The classes directly under the class, by name.
     */
    public ArrayList<QBClassRecord> findAllChildren(int parentID) throws SQLException
    {
        return findList("parentID = ? ORDER BY name, ID", Integer.valueOf(parentID));
    }

    public QBClassRecord findByNameAndParentID(String name, int parentID) throws SQLException
    {
        return findFirst("name = ? AND parentID = ? ORDER BY ID", name, Integer.valueOf(parentID));
    }

    /**
     * Gives the same lookup as findByNameAndParentID under a second name; both return the
     * lowest-ID match.
     */
    public QBClassRecord findByNameParentID(String name, int parentID) throws SQLException
    {
        return findByNameAndParentID(name, parentID);
    }

    /**
     * Every class, by name; a failed read is an IllegalStateException, since the list's caller
     * takes no SQLException.
     */
    @Override
    public ArrayList<QBClassRecord> findAll()
    {
        try {
            // The condition 1 = 1 matches every row, giving findList a condition that ORDER BY
            // name can follow.
            return findList("1 = 1 ORDER BY name");
        }
        catch (SQLException e) {
            throw new IllegalStateException("Cannot read the classes", e);
        }
    }

    /**
     * How many levels of classes lie below the class: 0 without children (as for a class not
     * stored yet), 1 with children only.
     */
    public int getDepthOfChildren(QBClassRecord qbClassRecord) throws SQLException
    {
        int depth = 0;
        if (qbClassRecord.isNew()) {
            return depth;
        }
        // Each visited class costs one query, and the recursion expects parentID links without
        // cycles. For A with child B, and B with child C, C gives 0, B gives 1 and A gives 2.
        for (QBClassRecord child : findAllChildren(qbClassRecord.getID())) {
            depth = Math.max(depth, 1 + getDepthOfChildren(child));
        }
        return depth;
    }
}
