/*
 * Runs ShipItem queries for one DBManager: lists by shipment, carton or order item, and single
 * lookups for an item already in a shipment. Every query orders by ID, so lists follow row ID and
 * each single lookup returns the lowest-ID row that findFirst finds.
 */
package com.peldatec.common.tables.shipitem;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the ShipItem table.
 */
public class ShipItemManager extends BaseManager<ShipItemRecord>
{
    public ShipItemManager(DBManager dbm)
    {
        super(dbm, ShipItemRecord.class);
    }

    public static ShipItemManager getInstance(DBManager dbm)
    {
        return new ShipItemManager(dbm);
    }

    public ArrayList<ShipItemRecord> findAllByShipID(int shipID) throws SQLException
    {
        return findList("shipID = ? ORDER BY ID", Integer.valueOf(shipID));
    }

    public ArrayList<ShipItemRecord> getShipItemsByShipID(int shipID) throws SQLException
    {
        // Gives exactly the result of findAllByShipID.
        return findAllByShipID(shipID);
    }

    public ArrayList<ShipItemRecord> findAllByShipCartonID(int shipCartonID) throws SQLException
    {
        return findList("shipCartonID = ? ORDER BY ID", Integer.valueOf(shipCartonID));
    }

    public ArrayList<ShipItemRecord> findAllByOrderItemID(int orderItemID, int orderTypeID) throws SQLException
    {
        // The order type is matched too, so the same order item ID under another order type is not
        // returned.
        return findList("orderItemID = ? AND orderTypeID = ? ORDER BY ID", Integer.valueOf(orderItemID),
                Integer.valueOf(orderTypeID));
    }

    /**
     * The ship item of the shipment for that order item, item and tag.
     */
    public ShipItemRecord findExistingShipItem(int shipID, int orderItemID, int tagID, int itemID) throws SQLException
    {
        // Arguments run shipID, orderItemID, tagID, itemID; the three-int overload below drops
        // tagID and takes itemID third, so a call with three ints never filters on tag.
        return findFirst("shipID = ? AND orderItemID = ? AND tagID = ? AND itemID = ? ORDER BY ID", Integer.valueOf(shipID),
                Integer.valueOf(orderItemID), Integer.valueOf(tagID), Integer.valueOf(itemID));
    }

    /**
     * The ship item of the shipment for that order item and item, whatever its tag.
     */
    public ShipItemRecord findExistingShipItem(int shipID, int orderItemID, int itemID) throws SQLException
    {
        return findFirst("shipID = ? AND orderItemID = ? AND itemID = ? ORDER BY ID", Integer.valueOf(shipID),
                Integer.valueOf(orderItemID), Integer.valueOf(itemID));
    }
}
