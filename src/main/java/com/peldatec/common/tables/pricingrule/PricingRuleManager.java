package com.peldatec.common.tables.pricingrule;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the PricingRule table.
 */
public class PricingRuleManager extends BaseManager<PricingRuleRecord>
{
    public PricingRuleManager(DBManager dbm)
    {
        super(dbm, PricingRuleRecord.class);
    }

    public static PricingRuleManager getInstance(DBManager dbm)
    {
        return new PricingRuleManager(dbm);
    }
}
