package com.peldatec.common.tables.paymentterms;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.RecordCore;

/**
 * A row of the PaymentTerms table.
 */
public class PaymentTermsRecord extends BaseRecord
{
    public static final int TABLE_ID = 420;
    public static final int RECORD_TYPE = TABLE_ID;

    public PaymentTermsRecord()
    {
        super("PaymentTerms", TABLE_ID);
    }

    public PaymentTermsRecord(RecordCore core)
    {
        super(core);
    }

    public String getName() { return getString("name"); }
}
