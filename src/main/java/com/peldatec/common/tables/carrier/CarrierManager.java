/*
 * Finds carriers by name and checks whether a name is already taken by another carrier.
 */
package com.peldatec.common.tables.carrier;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;

/**
 * Reads and writes the rows of the Carrier table.
 */
public class CarrierManager extends BaseManager<CarrierRecord>
{
    public CarrierManager(DBManager dbm)
    {
        super(dbm, CarrierRecord.class);
    }

    public static CarrierManager getInstance(DBManager dbm)
    {
        return new CarrierManager(dbm);
    }

    public CarrierRecord findByName(String name) throws SQLException
    {
        return findFirst("name = ? ORDER BY ID", name);
    }

    /**
     * Whether no carrier other than carrierID has the name (0 excludes none).
     */
    public boolean isNameUnique(int carrierID, String name) throws SQLException
    {
        // ID <> ? lets a carrier keep its own name. For example, isNameUnique(5, "Ground") is true
        // when carrier 5 is the only one named Ground, and false if carrier 8 also is.
        return findFirst("name = ? AND ID <> ?", name, Integer.valueOf(carrierID)) == null;
    }
}
