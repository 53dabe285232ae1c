/*
 * Converts payment terms to and from CSV-style StringRowData rows. Export reads every term from
 * the setup repository and writes one header row plus one row per term. Import matches each row to
 * an existing term by name, or creates a new one, and saves it through the terms module. A term's
 * type decides which columns apply. NET and MONTH terms store their day values in the same two
 * fields: a MONTH term's DueDate and DiscountDate columns map to the net-days and discount-days
 * fields.
 */
package com.dortevia.importexport.impl.payments;

import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.TermsModule;
import com.peldatec.fb.util.FBException;
import com.peldatec.util.StringRowData;
import com.dortevia.factory.FactorySetup;
import com.dortevia.fbdata.setup.PaymentTerms;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.repo.RepositorySetup;
import com.dortevia.sdk.constants.PaymentTermsTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IEPaymentTermsImpl extends IEBaseImpl
{
    protected static final String COL_NAME = "TermsName";
    protected static final String COL_TYPE = "TermsType";
    protected static final String COL_NET_DAYS = "NetDays";
    protected static final String COL_DISCOUNT = "Discount";
    protected static final String COL_DISCOUNT_DAYS = "DiscountDays";
    protected static final String COL_DUE_DATE = "DueDate";
    protected static final String COL_NEXT_MONTH = "NextMonth";
    protected static final String COL_DISCOUNT_DATE = "DiscountDate";
    protected static final String COL_DEFAULT = "Default";
    protected static final String COL_ACTIVE = "Active";

    /**
     * Sets the column order for export, and is the header used on import when the first row is not
     * a header.
     */
    protected static final String defaultHeader[] = new String[]
    {
            COL_NAME,
            COL_TYPE,
            COL_NET_DAYS,
            COL_DISCOUNT,
            COL_DISCOUNT_DAYS,
            COL_DUE_DATE,
            COL_NEXT_MONTH,
            COL_DISCOUNT_DATE,
            COL_DEFAULT,
            COL_ACTIVE
    };

    public IEPaymentTermsImpl()
    {
        super("PaymentTerms.csv", "Export Payment Terms.", "Create or update Payment Terms.",
                "/com/dortevia/importexport/impl/payments/iePaymentTerms.html");
    }

    @Override
    protected List doExport(EVEModule eveModule, HashMap args, Object[] locGrpIDs)
    {
        RepositorySetup setupRepo = eveModule.getInstance(RepositorySetup.class);
        // The export takes every term the repository returns, whatever its active flag.
        List<PaymentTerms> termsList = setupRepo.getAllPaymentTerms();
        return getExportList(termsList);
    }

    /**
     * The first row is always the header, so an empty list still yields one row.
     */
    protected List<StringRowData> getExportList(List<PaymentTerms> termsList)
    {
        List<StringRowData> exportedData = new ArrayList<>();
        StringRowData header = new StringRowData(defaultHeader);
        exportedData.add(header);

        for (PaymentTerms paymentTerm : termsList)
        {
            PaymentTermsTypeConst termsType = paymentTerm.getType();
            StringRowData row = new StringRowData(header.size());
            row.setColumnNames(header);
            row.set(COL_NAME, paymentTerm.getName());
            // This calls getName on getType() directly, so each exported term needs a non-null
            // type.
            row.set(COL_TYPE, paymentTerm.getType().getName());
            row.set(COL_DEFAULT, paymentTerm.isDefaultTerm().toString());
            row.set(COL_ACTIVE, paymentTerm.isActiveFlag().toString());

            // Only NET and MONTH fill type-specific columns; other types leave them unset.
            if (termsType == PaymentTermsTypeConst.NET)
            {
                row.set(COL_NET_DAYS, paymentTerm.getNetDays().toString());
                row.set(COL_DISCOUNT_DAYS, paymentTerm.getDiscountDays().toString());
                row.set(COL_DISCOUNT, paymentTerm.getDiscount().toString());
            }
            else if (termsType == PaymentTermsTypeConst.MONTH)
            {
                row.set(COL_DISCOUNT, paymentTerm.getDiscount().toString());
                // For a MONTH term with netDays 15 and discountDays 5, DueDate becomes 15 and
                // DiscountDate becomes 5, while NetDays and DiscountDays stay unset.
                row.set(COL_DUE_DATE, paymentTerm.getNetDays().toString());
                row.set(COL_DISCOUNT_DATE, paymentTerm.getDiscountDays().toString());
                row.set(COL_NEXT_MONTH, paymentTerm.getNextMonth().toString());
            }

            exportedData.add(row);
        }

        return exportedData;
    }

    @Override
    protected boolean doImport(EVEModule eveModule, Object data, HashMap args, Object[] locGrpIDs,
                               boolean commitEachLine) throws FBException
    {
        RepositorySetup setupRepo = eveModule.getInstance(RepositorySetup.class);
        TermsModule termsModule = eveModule.getInstance(TermsModule.class);

        if (data instanceof List)
        {
            List<StringRowData> rows = (List) data;
            StringRowData header = null;
            lineNumber = 0;

            for (StringRowData row : rows)
            {
                lineNumber++;

                // A first row counts as a header only if its first cell equals TermsName, ignoring
                // case; otherwise it is imported as data under the default header.
                if ((lineNumber == 1) && row.get(0).equalsIgnoreCase(COL_NAME))
                {
                    header = row;
                    continue;
                }

                // if no header, use default one
                if (header == null)
                    header = new StringRowData(defaultHeader);

                // Column lookups by name depend on this header, so a header row can reorder the
                // columns.
                row.setColumnNames(header);
                PaymentTerms terms = FactorySetup.createPaymentTerms();
                String name = row.get(COL_NAME);
                PaymentTermsTypeConst type = PaymentTermsTypeConst.getConstant(row.get(COL_TYPE));
                boolean isDefault = row.getBoolean(COL_DEFAULT);
                // A blank or missing Active cell counts as active, so "" gives true while "false"
                // gives false.
                boolean isActive = row.getBoolean(COL_ACTIVE)
                   || ((row.getString(COL_ACTIVE) == null) || row.getString(COL_ACTIVE).isEmpty());
                PaymentTerms existingTerm = setupRepo.getPaymentTermsByName(name);

                // The freshly created term is discarded when the name already exists, so importing
                // the same name again updates that term.
                if (existingTerm != null) terms = existingTerm;

                // The Default and Active flags are applied even to read-only terms; every other
                // field is changed only when the term is not read-only.
                terms.setDefaultTerm(isDefault);
                terms.setActiveFlag(isActive);

                if (!terms.isReadOnly())
                {
                    terms.setName(name);
                    terms.setType(type);

                    // validate() runs when the Type cell resolved to no constant, before any
                    // type-specific field is set.
                    if (terms.getType() == null) terms.validate();

                    if (terms.getType() == PaymentTermsTypeConst.NET)
                    {
                        terms.setNetDays(row.getInteger(COL_NET_DAYS));
                        terms.setDiscountDays(row.getInteger(COL_DISCOUNT_DAYS));
                        // For a NET row with NetDays 30, DiscountDays 10 and Discount 2, the term
                        // gets netDays 30, discountDays 10 and the parsed 2 percent.
                        terms.setDiscount(row.getPercent(COL_DISCOUNT));
                    }
                    else if (terms.getType() == PaymentTermsTypeConst.MONTH)
                    {
                        terms.setDiscount(row.getPercent(COL_DISCOUNT));
                        terms.setNetDays(row.getInteger(COL_DUE_DATE));
                        terms.setDiscountDays(row.getInteger(COL_DISCOUNT_DATE));
                        terms.setNextMonth(row.getInteger(COL_NEXT_MONTH));
                    }
                }

                try
                {
                    // Each row is saved on its own, so rows saved before a failing row are not
                    // undone here.
                    termsModule.updateTerms(terms);
                }
                catch (Exception e)
                {
                    // The original exception is kept as the cause, and the loop stops at the first
                    // save failure.
                    throw new ExceptionMainFree(CodeObjectConst.PAYMENT_TERM, CodeErrorConst.DB_SAVE,
                            e.getMessage(), e, "", "");
                }
            }

            return true;
        }

        // Reached only when the data is not a List.
        throw new FBException(1505);
    }
}
