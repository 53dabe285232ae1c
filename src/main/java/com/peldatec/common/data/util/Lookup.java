/*
 * Resolves IDs to display names on demand, with no caching. Each call fetches QBClassModule from
 * the Spring context and uses its DBManager to build a fresh table manager. Carrier and payment
 * terms names fall back to "" when the ID has no row, and getPaymentTerms reuses
 * getPaymentTermsRecord.
 */
package com.peldatec.common.data.util;

import com.peldatec.common.tables.carrier.CarrierManager;
import com.peldatec.common.tables.carrier.CarrierRecord;
import com.peldatec.common.tables.paymentterms.PaymentTermsManager;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;
import com.peldatec.common.tables.qbclass.QBClassManager;
import com.peldatec.common.tables.qbclass.QBClassRecord;
import com.peldatec.eve.modules.QBClassModule;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;

import org.springframework.context.ApplicationContext;

/**
 * Names of carriers, payment terms and classes by ID, read through the modules of the server's
 * context.
 */
public class Lookup
{
    private final ApplicationContext context;

    public Lookup(ApplicationContext context)
    {
        this.context = context;
    }

    private QBClassModule getQBClassModule()
    {
        // Spring's getBean by type fails if the context holds no QBClassModule or more than one.
        return context.getBean(QBClassModule.class);
    }

    private DBManager getDBManager()
    {
        // Every lookup here shares the class module's DBManager; this class holds none of its own.
        return getQBClassModule().getDBManager();
    }

    /**
     * The carrier's name; "" when there is no such carrier.
     */
    public String getCarrier(int carrierID) throws SQLException
    {
        CarrierRecord record = CarrierManager.getInstance(getDBManager()).findByID(carrierID);
        return record == null ? "" : record.getName();
    }

    /**
     * The payment terms' name; "" when there are no such terms.
     */
    public String getPaymentTerms(int paymentTermsID) throws SQLException
    {
        PaymentTermsRecord record = getPaymentTermsRecord(paymentTermsID);
        return record == null ? "" : record.getName();
    }

    /**
     * The payment terms, or null.
     */
    public PaymentTermsRecord getPaymentTermsRecord(int paymentTermsID) throws SQLException
    {
        return PaymentTermsManager.getInstance(getDBManager()).findByID(paymentTermsID);
    }

    /**
     * The class's full name, its parents first ("Parent:Child"); "" when there is no such class.
     */
    public String getFullQBClassName(int qbClassID)
    {
        try {
            QBClassRecord record = QBClassManager.getInstance(getDBManager()).findByID(qbClassID);
            // The module builds the full name from the record; a missing class short-circuits to
            // "" without calling the module.
            return record == null ? "" : getQBClassModule().getFullClassName(record);
        }
        catch (SQLException e) {
            // Unlike the other getters, this one declares no SQLException. A failed read becomes
            // an unchecked IllegalStateException naming the ID, with the SQLException as its
            // cause.
            throw new IllegalStateException("Cannot read the class " + qbClassID, e);
        }
    }
}
