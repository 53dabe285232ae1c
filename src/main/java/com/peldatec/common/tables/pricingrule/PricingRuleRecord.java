package com.peldatec.common.tables.pricingrule;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the PricingRule table.
 */
public class PricingRuleRecord extends BaseRecord
{
    public static final int TABLE_ID = 540;
    public static final int RECORD_TYPE = TABLE_ID;

    public PricingRuleRecord()
    {
        super("PricingRule", TABLE_ID);
    }

    public PricingRuleRecord(RecordCore core)
    {
        super(core);
    }
}
