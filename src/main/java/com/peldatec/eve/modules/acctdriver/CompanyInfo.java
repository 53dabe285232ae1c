package com.peldatec.eve.modules.acctdriver;

import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.common.tables.sysproperties.SysPropertiesRecord;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;

/**
 * The settings of the company file that the export needs, read by the import driver: whether it
 * tracks sales tax and classes, and the sales tax codes of taxable and non-taxable lines. save()
 * stores them as the "Acct ..." system properties that AccountingModule.connect() reads.
 */
public class CompanyInfo
{
    private final AccountingModule module;
    private final DBManager dbManager;
    private boolean trackingSalesTax = false;
    private boolean trackingClasses = false;
    private String taxableSalesTaxCodeRef = null;
    private String nonTaxableSalesTaxCodeRef = null;

    public CompanyInfo(AccountingModule module, DBManager dbManager)
    {
        this.module = module;
        this.dbManager = dbManager;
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
        saveProperty("Acct TrackingSalesTax", Boolean.toString(trackingSalesTax));
        saveProperty("Acct TrackingClasses", Boolean.toString(trackingClasses));
        if (taxableSalesTaxCodeRef != null && taxableSalesTaxCodeRef.length() > 0) {
            saveProperty("Acct TaxableSalesTaxCodeRef", taxableSalesTaxCodeRef);
        }
        if (nonTaxableSalesTaxCodeRef != null && nonTaxableSalesTaxCodeRef.length() > 0) {
            saveProperty("Acct NonTaxableSalesTaxCodeRef", nonTaxableSalesTaxCodeRef);
        }
    }

    private void saveProperty(String key, String value) throws SQLException
    {
        SysPropertiesManager sysPropertiesManager = SysPropertiesManager.getInstance(dbManager);
        SysPropertiesRecord record = sysPropertiesManager.findByKey(key);
        if (record == null) {
            record = sysPropertiesManager.getNewRecord();
            record.setSYSKey(key);
        }
        record.setSYSValue(value);
        module.save(record);
    }
}
