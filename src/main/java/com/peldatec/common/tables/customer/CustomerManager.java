/*
 * Looks up Customer rows by parent, accounting ID, name or number, and checks names and numbers
 * for clashes with other customers. Every single-row lookup orders by ID, so duplicates resolve to
 * the lowest ID.
 */
package com.peldatec.common.tables.customer;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the Customer table.
 */
public class CustomerManager extends BaseManager<CustomerRecord>
{
    public CustomerManager(DBManager dbm)
    {
        super(dbm, CustomerRecord.class);
    }

    public static CustomerManager getInstance(DBManager dbm)
    {
        return new CustomerManager(dbm);
    }

    /**
     * The jobs directly under the customer, by name.
     */
    public ArrayList<CustomerRecord> findAllByParentID(int parentID) throws SQLException
    {
        return findList("parentID = ? ORDER BY name, ID", Integer.valueOf(parentID));
    }

    public CustomerRecord findByAccountingID(String accountingID) throws SQLException
    {
        return findFirst("accountingID = ? ORDER BY ID", accountingID);
    }

    public CustomerRecord findByName(String name) throws SQLException
    {
        return findFirst("name = ? ORDER BY ID", name);
    }

    public CustomerRecord findByNumber(String number) throws SQLException
    {
        return findFirst("number = ? ORDER BY ID", number);
    }

    /**
     * Whether no customer other than customerID has the name under the same parent.
     */
    public boolean isNameUnique(int customerID, String name, int parentID) throws SQLException
    {
        // The ID <> ? test skips the customer being checked, so a customer saved under its own
        // name passes. For example, with customer 5 named "Acme" under parent 2, isNameUnique(5,
        // "Acme", 2) is true and isNameUnique(7, "Acme", 2) is false.
        return findFirst("name = ? AND parentID = ? AND ID <> ?", name, Integer.valueOf(parentID),
                Integer.valueOf(customerID)) == null;
    }

    /**
     * Whether no customer other than customerID has the number.
     */
    public boolean isNumberUnique(int customerID, String number) throws SQLException
    {
        // Unlike names, numbers are compared across all customers, whatever their parent.
        return findFirst("number = ? AND ID <> ?", number, Integer.valueOf(customerID)) == null;
    }
}
