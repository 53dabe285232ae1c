/*
 * Manages payment terms. getTermsItemList reads the active terms, and the static
 * getDefaultPaymentTermsID picks the default from such a list; the client request of the same name
 * returns that ID. updateTerms validates a term and saves it through RepositorySetup, clearing any
 * other default first. deleteTerms loads the row and hands it to deleteRecord, along with the
 * TRIGGER_DELETE_PRE hook event and the messages for a missing or used term. The trigger ID is the
 * String hash of a fixed text, so it is the same number on every run.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.tables.paymentterms.PaymentTermsManager;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.dortevia.fbdata.setup.PaymentTerms;
import com.dortevia.repo.RepositorySetup;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.annotation.Transactional;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The payment terms module. One term at most is the default. Deleting a term first asks the
 * modules that use terms (their TRIGGER_DELETE_PRE hooks read its "id"); any of them can refuse.
 */
public class TermsModule extends EVEModule
{
    public static final String MODULE_NAME = "Payment Terms";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

    /**
     * Fired before a payment term is deleted, with KEY_ID; a non-zero answer stops the delete.
     */
    public static final int TRIGGER_DELETE_PRE = "paymentTerms Delete Pre".hashCode();

    public static final String KEY_ID = "id";

    private RepositorySetup repositorySetup;

    public TermsModule(RepositorySetup repositorySetup)
    {
        this.repositorySetup = repositorySetup;
    }

    @Override
    public String getModuleName()
    {
        return MODULE_NAME;
    }

    @Override
    public String[] getAccessList()
    {
        return ACCESS_KEY_LIST;
    }

    /**
     * The active payment terms, by name.
     */
    public ArrayList<PaymentTermsRecord> getTermsItemList() throws SQLException
    {
        return new PaymentTermsManager(getDBManager()).findAllByActiveFlag(true);
    }

    /**
     * The ID of the default term of the list; without one, of its first term; 0 for an empty list.
     */
    public static int getDefaultPaymentTermsID(ArrayList<PaymentTermsRecord> terms)
    {
        // The first term flagged as default wins; later terms in the list are not looked at.
        for (PaymentTermsRecord term : terms) {
            if (term.isDefaultTerm()) {
                return term.getID();
            }
        }
        // E.g. terms with IDs 4 and 7, neither default, give 4; an empty list gives 0, which the
        // client then receives as the ID.
        return terms.isEmpty() ? 0 : terms.get(0).getID();
    }

    /**
     * The ID of the default payment terms under KEY_ID.
     */
    @ClientCalled
    public EVEvent getDefaultPaymentTermsID(EVEvent request)
    {
        EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
        try {
            response.add(KEY_ID, getDefaultPaymentTermsID(getTermsItemList()));
        }
        catch (Exception e) {
            response = EVEventUtil.exceptionEvent(request, e);
        }
        return response;
    }

    /**
     * Checks and saves the term, committing nothing: the caller commits or rolls back. A term
     * saved as the default takes that place from the term that held it.
     */
    public PaymentTerms updateTerms(PaymentTerms terms) throws Exception
    {
        // Validation runs first, so an invalid term throws before the current default is cleared.
        terms.validate();
        // Boolean.TRUE.equals treats a null flag as false, so such a term leaves the current
        // default in place.
        if (Boolean.TRUE.equals(terms.isDefaultTerm())) {
            // Clears the flag on every term that has it before saving, so the saved term ends up
            // as the only default; since nothing is committed here, a rollback by the caller
            // restores the old default.
            getDBManager().execute("UPDATE PaymentTerms SET defaultTerm = ? WHERE defaultTerm = ?",
                    Integer.valueOf(0), Integer.valueOf(1));
        }
        return repositorySetup.savePaymentTerms(terms);
    }

    /**
     * Deletes the term KEY_ID unless a hook of TRIGGER_DELETE_PRE refuses, and commits.
     */
    @ClientCalled
    @Transactional
    public EVEvent deleteTerms(EVEvent request) throws SQLException
    {
        int termsID = request.getInt(KEY_ID);
        // A missing row comes back as null; deleteRecord receives the exception to answer with in
        // that case.
        PaymentTermsRecord terms = new PaymentTermsManager(getDBManager()).findByID(termsID);
        // The lambda builds the in-use message from the term's name; the last argument is null,
        // where UOMModule passes a step that removes a unit's conversions.
        return deleteRecord(request, terms, new Exception("There are no payment terms " + termsID + "."),
                TRIGGER_DELETE_PRE, triggerEvent(KEY_ID, termsID),
                t -> new Exception("The payment terms " + t.getName() + " are in use and cannot be deleted."), null);
    }
}
