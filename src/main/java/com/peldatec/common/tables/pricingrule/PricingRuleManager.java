/*
 * Fetches the pricing rule rows for one product, mixing that product's own rules with the general
 * rules stored under product 0.
 */
package com.peldatec.common.tables.pricingrule;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and writes the rows of the PricingRule table.
 */
public class PricingRuleManager extends BaseManager<PricingRuleRecord>
{
    public PricingRuleManager(DBManager dbm)
    {
        super(dbm, PricingRuleRecord.class);
    }

    /**
     * The active rules that price the product: its own rules and those for every product
     * (product 0).
     */
    public ArrayList<PricingRuleRecord> findAllActiveByProductID(int productID) throws SQLException
    {
        // Both kinds come back interleaved in ID order, so a caller must use getProductID to tell
        // them apart; rows whose activeFlag is not 1 never appear.
        return findList("activeFlag = 1 AND (productID = ? OR productID = 0) ORDER BY ID", Integer.valueOf(productID));
    }
}
