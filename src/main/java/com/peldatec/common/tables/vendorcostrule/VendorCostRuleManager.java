/*
 * Lists the VendorCostRule rows of one part, or of one vendor, through BaseManager's findList.
 */
package com.peldatec.common.tables.vendorcostrule;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the VendorCostRule table.
 */
public class VendorCostRuleManager extends BaseManager<VendorCostRuleRecord>
{
    public VendorCostRuleManager(DBManager dbm)
    {
        super(dbm, VendorCostRuleRecord.class);
    }

    public static VendorCostRuleManager getInstance(DBManager dbm)
    {
        return new VendorCostRuleManager(dbm);
    }

    public ArrayList<VendorCostRuleRecord> findAllByPartID(int partID) throws SQLException
    {
        // ORDER BY ID gives the rules in the same order on every call; findAllByVendorID below
        // does the same for the vendor column.
        return findList("partID = ? ORDER BY ID", Integer.valueOf(partID));
    }

    public ArrayList<VendorCostRuleRecord> findAllByVendorID(int vendorID) throws SQLException
    {
        return findList("vendorID = ? ORDER BY ID", Integer.valueOf(vendorID));
    }
}
