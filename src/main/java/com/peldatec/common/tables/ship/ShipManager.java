/*
 * Finds the Ship rows of one order and order type. Status filtering is either a range below
 * SHIPPED or one exact ShipStatusConst, and the last finder also narrows by location group and the
 * ownerIsFrom flag. Every list is in ID order.
 */
package com.peldatec.common.tables.ship;

import com.dortevia.sdk.constants.ShipStatusConst;
import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the Ship table.
 */
public class ShipManager extends BaseManager<ShipRecord>
{
    public ShipManager(DBManager dbm)
    {
        super(dbm, ShipRecord.class);
    }

    public static ShipManager getInstance(DBManager dbm)
    {
        return new ShipManager(dbm);
    }

    /**
     * The open (not yet shipped) shipments of the order.
     */
    public ArrayList<ShipRecord> findByOrderID(int orderID, int orderTypeID) throws SQLException
    {
        // Despite the method's name, only rows whose statusID is numerically below SHIPPED's ID
        // are kept, so anything at or past shipped is left out. This relies on the status IDs
        // being ordered that way.
        return findList("orderID = ? AND orderTypeID = ? AND statusID < ? ORDER BY ID", Integer.valueOf(orderID),
                Integer.valueOf(orderTypeID), Integer.valueOf(ShipStatusConst.SHIPPED.getId()));
    }

    public ArrayList<ShipRecord> findByOrderIDAndTypeAndStatus(int orderID, int orderTypeID, ShipStatusConst status)
            throws SQLException
    {
        return findList("orderID = ? AND orderTypeID = ? AND statusID = ? ORDER BY ID", Integer.valueOf(orderID),
                Integer.valueOf(orderTypeID), Integer.valueOf(status.getId()));
    }

    /**
     * The shipments of the order in that status from that location group whose ownerIsFrom flag
     * is the one given.
     */
    public ArrayList<ShipRecord> findByOrderIDAndTypeAndStatusAndLocGrpID(int orderID, int orderTypeID,
            ShipStatusConst status, int locationGroupID, boolean ownerIsFrom) throws SQLException
    {
        // The boolean is bound as 1 or 0 to compare against the ownerIsFrom column.
        return findList("orderID = ? AND orderTypeID = ? AND statusID = ? AND locationGroupID = ? AND ownerIsFrom = ? ORDER BY ID",
                Integer.valueOf(orderID), Integer.valueOf(orderTypeID), Integer.valueOf(status.getId()),
                Integer.valueOf(locationGroupID), Integer.valueOf(ownerIsFrom ? 1 : 0));
    }
}
