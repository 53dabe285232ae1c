/*
 * Finds addresses by account, by location group and by account default. Each finder is an SQL
 * condition on the Address table handed to BaseManager's findList or findFirst.
 */
package com.peldatec.common.tables.address;

import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the Address table.
 */
public class AddressManager extends BaseManager<AddressRecord>
{
    public AddressManager(DBManager dbm)
    {
        super(dbm, AddressRecord.class);
    }

    public static AddressManager getInstance(DBManager dbm)
    {
        // Each call returns a new manager over the given DBManager.
        return new AddressManager(dbm);
    }

    /**
     * The addresses tied to a location group, by location group.
     */
    public ArrayList<AddressRecord> findAllWithLocationGroups()
    {
        try {
            // The condition locationGroupID > 0 leaves out rows with 0. An SQLException becomes an
            // unchecked IllegalStateException, so callers need not declare it.
            return findList("locationGroupID > 0 ORDER BY locationGroupID, ID");
        }
        catch (SQLException e) {
            throw new IllegalStateException("Cannot read the addresses of the location groups", e);
        }
    }

    /**
     * The addresses of the account, in the order they were stored.
     */
    public ArrayList<AddressRecord> findAllByAccountID(int accountID) throws SQLException
    {
        return findList("accountID = ? ORDER BY ID", Integer.valueOf(accountID));
    }

    /**
     * The default address of that type of the account, or null.
     */
    public AddressRecord findDefaultByTypeAndAccountID(int accountID, int typeID) throws SQLException
    {
        // Matches defaults by defaultFlag = 1. If an account has several defaults of one type, the
        // lowest ID wins.
        return findFirst("accountID = ? AND typeID = ? AND defaultFlag = 1 ORDER BY ID",
                Integer.valueOf(accountID), Integer.valueOf(typeID));
    }

    /**
     * The default address of the account: its default Main Office address, else its first default
     * address of another type; null when it has none.
     */
    public AddressRecord getDefaultForAccountID(int accountID) throws SQLException
    {
        // The CASE sorts Main Office rows (key 0) ahead of all other types (key 1), then ID breaks
        // ties. For example, an account with a default of another type at ID 4 and a default Main
        // Office address at ID 9 gets ID 9.
        return findFirst("accountID = ? AND defaultFlag = 1 ORDER BY CASE WHEN typeID = ? THEN 0 ELSE 1 END, ID",
                Integer.valueOf(accountID), Integer.valueOf(AddressTypeConst.MAIN_OFFICE.getId()));
    }
}
