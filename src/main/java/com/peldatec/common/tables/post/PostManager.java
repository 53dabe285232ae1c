/*
 * Finds Post rows by status, type, reference, order and creation date, mostly through
 * BaseManager's findList, findFirst and query; one method counts rows with its own SQL. The export
 * queries take the type and status as parameters, and findAllForExportGroupBy also takes the ORDER
 * BY columns, so that posts handled together arrive next to each other.
 */
package com.peldatec.common.tables.post;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * Reads and writes the rows of the Post table.
 */
public class PostManager extends BaseManager<PostRecord>
{
    public PostManager(DBManager dbm)
    {
        super(dbm, PostRecord.class);
    }

    /**
     * Returns a new manager on every call.
     */
    public static PostManager getInstance(DBManager dbm)
    {
        return new PostManager(dbm);
    }

    /**
     * The posts in that status, oldest first.
     */
    public ArrayList<PostRecord> findAllByStatus(int statusID) throws SQLException
    {
        // Ordered by ID.
        return findList("statusID = ? ORDER BY ID", Integer.valueOf(statusID));
    }

    /**
     * The posts of that type about that record (a payment, a customer, a vendor, ...).
     */
    public ArrayList<PostRecord> findAllByTypeIDAndRefID(int typeID, int refID)
    {
        // Uses query, which is called here without a declared SQLException, unlike findList.
        return query("typeID = ? AND refID = ? ORDER BY ID", Integer.valueOf(typeID), Integer.valueOf(refID));
    }

    /**
     * The posts of that type and status to export, oldest first.
     */
    public ArrayList<PostRecord> findAllForExport(int typeID, int statusID)
    {
        return query("typeID = ? AND statusID = ? ORDER BY ID", Integer.valueOf(typeID), Integer.valueOf(statusID));
    }

    /**
     * The posts of that order type, type and status to export, oldest first.
     */
    public ArrayList<PostRecord> findAllForExport(int orderTypeID, int typeID, int statusID)
    {
        return query("orderTypeID = ? AND typeID = ? AND statusID = ? ORDER BY ID", Integer.valueOf(orderTypeID),
                Integer.valueOf(typeID), Integer.valueOf(statusID));
    }

    /**
     * The posts of that type and status to export, ordered by the given columns so that the posts
     * exported together come together.
     */
    public ArrayList<PostRecord> findAllForExportGroupBy(int typeID, int statusID, String orderByColumns)
    {
        // orderByColumns is added to the SQL text as it is, not bound, so it must be a valid
        // column list such as "refID, ID".
        return query("typeID = ? AND statusID = ? ORDER BY " + orderByColumns, Integer.valueOf(typeID),
                Integer.valueOf(statusID));
    }

    /**
     * The payment posts (type 40) of the sales order (order type 20) in that status.
     */
    public ArrayList<PostRecord> findAllPaymentsForSOID(int soID, int statusID) throws SQLException
    {
        // typeID and orderTypeID are fixed in the SQL; only the order ID and the status are bound.
        return findList("typeID = 40 AND orderTypeID = 20 AND orderID = ? AND statusID = ? ORDER BY ID",
                Integer.valueOf(soID), Integer.valueOf(statusID));
    }

    /**
     * The posts created between the two dates, both included.
     */
    public ArrayList<PostRecord> findAllSinceDate(Date dateFrom, Date dateTo) throws SQLException
    {
        // Each Date becomes a Timestamp with the same millisecond value, and a null date throws
        // NullPointerException before the query runs. Both bounds are inclusive, so a post stamped
        // exactly at dateTo is included.
        return findList("dateCreated >= ? AND dateCreated <= ? ORDER BY ID", new Timestamp(dateFrom.getTime()),
                new Timestamp(dateTo.getTime()));
    }

    /**
     * The post of that type about that record of that order, or null.
     */
    public PostRecord findByTypeRefOrder(int typeID, int refID, int orderTypeID, int orderID) throws SQLException
    {
        // All four values must match; when several rows do, the one with the lowest ID is
        // returned.
        return findFirst("typeID = ? AND refID = ? AND orderTypeID = ? AND orderID = ? ORDER BY ID", Integer.valueOf(typeID),
                Integer.valueOf(refID), Integer.valueOf(orderTypeID), Integer.valueOf(orderID));
    }

    /**
     * Whether an inventory post (type 50) of the part waits to be exported (status 10).
     */
    public boolean isPartRefdInUnposted(int partID)
    {
        try {
            // COUNT(*) always yields exactly one row, so a single rs.next() is enough; the part ID
            // is matched against refID.
            ResultSet rs = getDBManager().select("SELECT COUNT(*) FROM Post WHERE typeID = 50 AND statusID = 10 AND refID = ?",
                    Integer.valueOf(partID));
            try {
                rs.next();
                return rs.getInt(1) > 0;
            }
            finally {
                // Closing the statement also closes its result set, and this runs even when
                // reading the count fails.
                rs.getStatement().close();
            }
        }
        catch (SQLException e) {
            // The SQLException is wrapped in an unchecked IllegalStateException that keeps the
            // cause and names the part, so callers need no throws clause.
            throw new IllegalStateException("Reading the posts of part " + partID + " failed: " + e.getMessage(), e);
        }
    }
}
