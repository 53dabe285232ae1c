/*
 * Holds the company settings that the accounting import driver reports and writes them as system
 * properties through the module. The setters may be called in any order. save then always writes
 * the two flags, and writes each tax code only when it is non-empty.
 */
package com.peldatec.eve.modules.acctdriver;

import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;

/**
 * The settings of the company file that the export needs, read by the import driver: whether it
 * tracks sales tax and classes, and the sales tax codes of taxable and non-taxable lines. save()
 * stores them as the "Acct ..." system properties (AccountingModule.setSystemProperties) that
 * AccountingModule.connect() reads.
 */
public class CompanyInfo
{
    /**
     * Every write in save goes through this module's setSystemProperties.
     */
    private final AccountingModule module;
    /**
     * Both flags default to false, so save stores "false" for any flag the driver never set.
     */
    private boolean trackingSalesTax = false;
    private boolean trackingClasses = false;
    /**
     * The codes are null until set, and a null code is skipped by save.
     */
    private String taxableSalesTaxCodeRef = null;
    private String nonTaxableSalesTaxCodeRef = null;

    /**
     * @param dbManager the module's database, which the module's setSystemProperties writes to
     */
    public CompanyInfo(AccountingModule module, DBManager dbManager)
    {
        this.module = module;
    }

    public boolean isTrackingSalesTax()
    {
        return trackingSalesTax;
    }

    public void setTrackingSalesTax(boolean trackingSalesTax)
    {
        this.trackingSalesTax = trackingSalesTax;
    }

    public boolean isTrackingClasses()
    {
        return trackingClasses;
    }

    public void setTrackingClasses(boolean trackingClasses)
    {
        this.trackingClasses = trackingClasses;
    }

    public void setTaxableSalesTaxCodeRef(String taxableSalesTaxCodeRef)
    {
        this.taxableSalesTaxCodeRef = taxableSalesTaxCodeRef;
    }

    public void setNonTaxableSalesTaxCodeRef(String nonTaxableSalesTaxCodeRef)
    {
        this.nonTaxableSalesTaxCodeRef = nonTaxableSalesTaxCodeRef;
    }

    /**
     * Saves the settings in the module's transaction; the caller commits. A tax code the company
     * file does not name keeps its stored value.
     */
    public void save() throws SQLException
    {
        // The flags are stored as the strings "true" or "false" from Boolean.toString.
        module.setSystemProperties("Acct TrackingSalesTax", Boolean.toString(trackingSalesTax));
        module.setSystemProperties("Acct TrackingClasses", Boolean.toString(trackingClasses));
        // A null or zero-length code writes nothing, so the code stored earlier stays in place.
        if (taxableSalesTaxCodeRef != null && taxableSalesTaxCodeRef.length() > 0) {
            module.setSystemProperties("Acct TaxableSalesTaxCodeRef", taxableSalesTaxCodeRef);
        }
        if (nonTaxableSalesTaxCodeRef != null && nonTaxableSalesTaxCodeRef.length() > 0) {
            module.setSystemProperties("Acct NonTaxableSalesTaxCodeRef", nonTaxableSalesTaxCodeRef);
        }
    }
}
