/*
 * Lists the QuickList rows of one customer in ID order, filtering on the customerID column that
 * QuickListRecord.setCustomerID writes.
 */
package com.peldatec.common.tables.quicklist;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the QuickList table.
 */
public class QuickListManager extends BaseManager<QuickListRecord>
{
    public QuickListManager(DBManager dbm)
    {
        super(dbm, QuickListRecord.class);
    }

    public ArrayList<QuickListRecord> findAllByCustomerID(int customerID) throws SQLException
    {
        return findList("customerID = ? ORDER BY ID", Integer.valueOf(customerID));
    }
}
