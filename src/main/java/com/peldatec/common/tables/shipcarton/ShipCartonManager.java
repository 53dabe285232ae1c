/*
 * Runs ShipCarton queries for one DBManager, handing BaseManager a WHERE clause with bound
 * parameters and getting back lists of ShipCartonRecord.
 */
package com.peldatec.common.tables.shipcarton;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the ShipCarton table.
 */
public class ShipCartonManager extends BaseManager<ShipCartonRecord>
{
    public ShipCartonManager(DBManager dbm)
    {
        super(dbm, ShipCartonRecord.class);
    }

    /**
     * Builds a new manager on every call; nothing is cached.
     */
    public static ShipCartonManager getInstance(DBManager dbm)
    {
        return new ShipCartonManager(dbm);
    }

    /**
     * The cartons of a shipment, by carton number.
     */
    public ArrayList<ShipCartonRecord> findAllByShipID(int shipID) throws SQLException
    {
        // Cartons that share a cartonNum come back in ID order.
        return findList("shipID = ? ORDER BY cartonNum, ID", Integer.valueOf(shipID));
    }

    public ArrayList<ShipCartonRecord> findAllByOrderTypeAndID(int orderID, int orderTypeID) throws SQLException
    {
        // Takes the order ID first and its type second, the reverse of the order in the method
        // name.
        return findList("orderID = ? AND orderTypeID = ? ORDER BY ID", Integer.valueOf(orderID), Integer.valueOf(orderTypeID));
    }
}
