package com.peldatec.common.tables.paymentterms;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

/**
 * Reads and writes the rows of the PaymentTerms table.
 */
public class PaymentTermsManager extends BaseManager<PaymentTermsRecord>
{
    public PaymentTermsManager(DBManager dbm)
    {
        super(dbm, PaymentTermsRecord.class);
    }

    public static PaymentTermsManager getInstance(DBManager dbm)
    {
        return new PaymentTermsManager(dbm);
    }
}
