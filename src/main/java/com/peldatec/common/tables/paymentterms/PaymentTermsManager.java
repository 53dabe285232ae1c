/*
 * Finds PaymentTerms rows by active flag or by name, sorting each result so callers always get a
 * stable order.
 */
package com.peldatec.common.tables.paymentterms;

import com.peldatec.jdbm.BaseManager;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;
import java.util.ArrayList;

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

    /**
     * The active (or inactive) terms, by name.
     */
    public ArrayList<PaymentTermsRecord> findAllByActiveFlag(boolean active) throws SQLException
    {
        // The boolean is bound as the integer 1 or 0, so true matches rows whose activeFlag holds
        // 1; results come sorted by name.
        return findList("activeFlag = ? ORDER BY name", Integer.valueOf(active ? 1 : 0));
    }

    /**
     * The terms of that name, or null.
     */
    public PaymentTermsRecord findByName(String name) throws SQLException
    {
        // Names are matched exactly as given; when several rows share a name, the lowest ID wins.
        return findFirst("name = ? ORDER BY ID", name);
    }
}
