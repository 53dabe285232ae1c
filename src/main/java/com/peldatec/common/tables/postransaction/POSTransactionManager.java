/*
 * Looks up the point-of-sale payment rows of a sales order through the inherited findList.
 */
package com.peldatec.common.tables.postransaction;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the POSTransaction table.
 */
public class POSTransactionManager extends BaseManager<POSTransactionRecord>
{
    public POSTransactionManager(DBManager dbm)
    {
        super(dbm, POSTransactionRecord.class);
    }

    public static POSTransactionManager getInstance(DBManager dbm)
    {
        return new POSTransactionManager(dbm);
    }

    /**
     * The payments taken on the sales order, in the order they were taken.
     */
    public ArrayList<POSTransactionRecord> findAllBySOID(int soID) throws SQLException
    {
        // ID after dateTime keeps payments taken at the same moment in a fixed order.
        return findList("soID = ? ORDER BY dateTime, ID", Integer.valueOf(soID));
    }
}
