/*
 * Converts between PaymentTerms objects and PaymentTerms table records, reading through the table
 * manager and saving through the transaction manager, so the caller commits. Both directions map
 * the type with the same two constants and fill nulls with defaults, so a save followed by a read
 * can differ from what was passed in.
 */
package com.dortevia.repo;

import com.dortevia.factory.FactorySetup;
import com.dortevia.fbdata.setup.PaymentTerms;
import com.dortevia.sdk.constants.PaymentTermsTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.peldatec.common.tables.paymentterms.PaymentTermsManager;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.util.Percent;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Reads and saves the setup lists (the payment terms, PaymentTerms rows) in the server's
 * transaction; the caller commits. A term's type is kept as PaymentTerms.typeID: 10 for NET
 * terms, 20 for MONTH terms.
 */
public class RepositorySetup
{
    /** The PaymentTerms.typeID of NET terms. */
    private static final int TYPE_NET = 10;
    /** The PaymentTerms.typeID of MONTH terms. */
    private static final int TYPE_MONTH = 20;

    private final EVETransactionManager transactionManager;

    public RepositorySetup(EVETransactionManager transactionManager)
    {
        this.transactionManager = transactionManager;
    }

    private PaymentTermsManager getPaymentTermsManager()
    {
        return PaymentTermsManager.getInstance(transactionManager.getDBManager());
    }

    /**
     * Every payment term, in the order they were stored.
     *
     * @throws ExceptionMainFree when the database cannot be read
     */
    public ArrayList<PaymentTerms> getAllPaymentTerms()
    {
        try {
            ArrayList<PaymentTerms> list = new ArrayList<PaymentTerms>();
            for (PaymentTermsRecord record : getPaymentTermsManager().findAll()) {
                list.add(toPaymentTerms(record));
            }
            return list;
        }
        catch (SQLException e) {
            // Read errors become the unchecked ExceptionMainFree with PAYMENT_TERM as the object
            // code, while savePaymentTerms lets SQLException through.
            throw new ExceptionMainFree(CodeObjectConst.PAYMENT_TERM, CodeErrorConst.DB_RETRIEVE, e);
        }
    }

    /**
     * The payment terms of that name, or null.
     *
     * @throws ExceptionMainFree when the database cannot be read
     */
    public PaymentTerms getPaymentTermsByName(String name)
    {
        try {
            PaymentTermsRecord record = getPaymentTermsManager().findByName(name);
            return record == null ? null : toPaymentTerms(record);
        }
        catch (SQLException e) {
            throw new ExceptionMainFree(CodeObjectConst.PAYMENT_TERM, CodeErrorConst.DB_RETRIEVE, e);
        }
    }

    /**
     * Stores the terms (new when their ID is 0) and gives them as stored, with their ID.
     */
    public PaymentTerms savePaymentTerms(PaymentTerms terms) throws SQLException
    {
        PaymentTermsManager manager = getPaymentTermsManager();
        PaymentTermsRecord record = null;
        // An ID of 0 or below, or one whose row is gone, produces a new record.
        if (terms.getId() > 0) {
            record = manager.findByID(terms.getId());
        }
        if (record == null) {
            record = manager.getNewRecord();
        }
        record.setName(terms.getName());
        // Only MONTH is stored as 20. NET and a null type are both stored as 10, so a null type
        // reads back as NET.
        record.setTypeID(terms.getType() == PaymentTermsTypeConst.MONTH ? TYPE_MONTH : TYPE_NET);
        // Null day counts are stored as 0 and read back as 0, not null.
        record.setNetDays(toInt(terms.getNetDays()));
        record.setDiscountDays(toInt(terms.getDiscountDays()));
        // A null discount stays null in the record and comes back null.
        record.setDiscount(terms.getDiscount() == null ? null : terms.getDiscount().toBigDecimal());
        record.setNextMonth(toInt(terms.getNextMonth()));
        // Both flags are unboxed, so isDefaultTerm and isActiveFlag must not return null here.
        record.setDefaultTerm(terms.isDefaultTerm().booleanValue());
        record.setActiveFlag(terms.isActiveFlag().booleanValue());
        record.setReadOnly(terms.isReadOnly());
        transactionManager.save(record);
        // Returns a new object built from the saved record and leaves the argument's ID unchanged,
        // so a new term's ID is known only from the result.
        return toPaymentTerms(record);
    }

    private static int toInt(Integer value)
    {
        return value == null ? 0 : value.intValue();
    }

    private static PaymentTerms toPaymentTerms(PaymentTermsRecord record)
    {
        PaymentTerms terms = FactorySetup.createPaymentTerms();
        terms.setId(record.getID());
        terms.setName(record.getName());
        // Any stored type ID other than 20, including 0 or an unknown value, reads as NET.
        terms.setType(record.getTypeID() == TYPE_MONTH ? PaymentTermsTypeConst.MONTH : PaymentTermsTypeConst.NET);
        terms.setNetDays(Integer.valueOf(record.getNetDays()));
        terms.setDiscountDays(Integer.valueOf(record.getDiscountDays()));
        // toPlainString avoids exponent notation, so a stored discount of 1E+1 reaches Percent as
        // "10".
        terms.setDiscount(record.getDiscount() == null ? null : new Percent(record.getDiscount().toPlainString()));
        terms.setNextMonth(Integer.valueOf(record.getNextMonth()));
        terms.setDefaultTerm(record.isDefaultTerm());
        terms.setActiveFlag(record.isActiveFlag());
        terms.setReadOnly(record.isReadOnly());
        return terms;
    }
}
