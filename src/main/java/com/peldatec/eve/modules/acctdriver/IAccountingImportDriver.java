/*
 * Declares the read side of an accounting link. Each getter turns one list of the accounting
 * system into records of this program's tables, often wrapped with associated records, and the
 * caller saves them. The paging methods let the caller repeat one getter until its list is
 * exhausted.
 */
package com.peldatec.eve.modules.acctdriver;

import com.peldatec.common.data.accounting.OneToManyWrapper;
import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.carrier.CarrierRecord;
import com.peldatec.common.tables.company.CompanyRecord;
import com.peldatec.common.tables.contact.ContactRecord;
import com.peldatec.common.tables.itemadjust.ItemAdjustRecord;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Reads the lists of the accounting system as records of this program's tables. The paged lists
 * are read in batches: initGetItems() starts over, and while hasMoreIter() (or hasMoreItems())
 * is true the next call of a getter gives the next batch. A getter returns null when the list
 * cannot be read.
 */
public interface IAccountingImportDriver
{
    /**
     * Resets the paging. In the driver shown, one position serves every getter, so each list must
     * be started afresh before it is read.
     */
    void initGetItems();

    /**
     * The driver shown returns the same flag from this method and from hasMoreItems().
     */
    boolean hasMoreIter();

    boolean hasMoreItems();

    /**
     * Customers (and their jobs when importJobs is set; a job's note holds its parent's ID in
     * the accounting system), each with its addresses, contacts, memo and sales rep.
     */
    ArrayList<OneToManyWrapper> getCustomers(boolean importJobs);

    /**
     * Users of the accounting system, each wrapped alone. The driver shown updates a user who is
     * already here rather than adding a new one.
     */
    ArrayList<OneToManyWrapper> getUsers();

    /**
     * Classes, each with its parent's full name when it has one.
     */
    ArrayList<OneToManyWrapper> getClasses();

    /**
     * Vendors, each with its main office address, its contacts and its memo.
     */
    ArrayList<OneToManyWrapper> getVendors();

    /**
     * Inventory parts, each with its product; the quantity on hand travels in the part's cycle
     * count tolerance when importQuantities is set.
     */
    ArrayList<OneToManyWrapper> getInventory(boolean importQuantities);

    /**
     * Assemblies are read the same way as getInventory, but never with quantities.
     */
    Collection<OneToManyWrapper> getInventoryAssemblies();

    /**
     * Other-charge, service and non-inventory items are read as parts with their products, the
     * same way as getInventory without quantities.
     */
    Collection<OneToManyWrapper> getOtherChargeItems();

    Collection<OneToManyWrapper> getServiceItems();

    Collection<OneToManyWrapper> getNonInventory();

    /**
     * Ship methods as carriers that hold only a name.
     */
    Collection<CarrierRecord> getShipMethods();

    /**
     * Discount items as item adjustments, each either an amount or a percentage.
     */
    Collection<ItemAdjustRecord> getDiscountItems();

    /**
     * Groups, as kits: each a product with its list of kit items.
     */
    Collection<OneToManyWrapper> getInventoryGroups();

    /**
     * Sales tax rates, each with its agency's name.
     */
    Collection<OneToManyWrapper> getSalesTaxRates();

    /**
     * Payment terms by name. The driver shown skips terms whose name already exists here.
     */
    ArrayList<PaymentTermsRecord> getPaymentTerms();

    /**
     * Fills the company and its address, the company information and its contacts.
     */
    boolean getCompanyInfo(CompanyRecord companyRecord, AddressRecord addressRecord, CompanyInfo companyInfo,
            Collection<ContactRecord> contacts);
}
