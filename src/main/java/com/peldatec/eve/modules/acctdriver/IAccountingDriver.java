/*
 * Declares a connection to an accounting system as a whole. It opens and closes the company file,
 * reports errors, and hands out separate import and export drivers. Its setup calls create, mark
 * and check the integration's accounts and generic items. The remaining calls look up customers
 * and journal entries, or post inventory adjustments, bills, vendor credits and item receipts.
 * Errors are not thrown: they are left for getErrorMessage and getErrorCode after a false or null
 * result, and clearErrorMessage resets them.
 */
package com.peldatec.eve.modules.acctdriver;

import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbo.Customer;
import com.dortevia.qbfc.jibx.account.AccountRet;
import com.peldatec.common.data.accounting.IEntity;
import com.peldatec.common.data.accounting.IOrder;
import com.peldatec.common.data.accounting.IOrderItem;
import com.peldatec.common.data.accounting.JournalEntry;
import com.peldatec.common.data.accounting.QBAccount;
import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.util.Money;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A connection to an accounting system. A call that fails returns false (or null) and leaves
 * its reason in getErrorMessage() and getErrorCode(): 10 means the transaction is in use in the
 * accounting system, 20 that it is not there.
 */
public interface IAccountingDriver
{
    /**
     * Opens the company file. Returns false when it cannot be opened.
     */
    boolean connect();

    /**
     * This closes the company file that connect opened; onClose is a separate call that ends the
     * driver's use as a whole.
     */
    void closeConnection();

    /**
     * Ends the driver's use of the accounting system.
     */
    void onClose();

    /**
     * This is the reason for the last failure and only has meaning after a call returned false or
     * null.
     */
    String getErrorMessage();

    int getErrorCode();

    void clearErrorMessage();

    /**
     * Prepares the open company file for an export.
     */
    boolean beforeExport();

    /**
     * Whether the company file has been set up for the integration (insureItems has run on it).
     */
    boolean configuredBefore();

    /**
     * The company file in use.
     */
    String getCompanyFilename();

    /**
     * Imports and exports go through separate driver objects obtained from this one.
     */
    IAccountingImportDriver getImportDriver();

    IAccountingExportDriver getExportDriver();

    /**
     * Creates the account (or finds it when one has that name), its type given by the key of
     * the default account it stands for (e.g. "Acct ID accountsPayable").
     */
    AccountRet createAccount(String name, String description, String key);

    /**
     * Marks the account as one of the integration's default accounts (its description set to
     * the one given) or unmarks it.
     */
    boolean modifyAccount(ASAccountRecord asAccountRecord, String description, boolean isDefault);

    /**
     * Unlike createAccount, this only looks the account up by name and creates nothing.
     */
    AccountRet getAccount(String name);

    ArrayList<QBAccount> getAccountList();

    /**
     * Makes sure the generic items the exported lines fall back to exist, each on its account:
     * inventory, service, labor, overhead, non-inventory, internal use, capital equipment, sales,
     * discount income, discount expense, miscellaneous expense, shipping income, shipping
     * expense (in that order).
     */
    boolean insureItems(ASAccountRecord[] asAccounts);

    IEntity getEntity(CustomerRecord customerRecord, Address address);

    /**
     * The customer with its balance in the accounting system, or null when it is not there.
     */
    Customer getCustomerBalance(Customer customer);

    /**
     * The journal entry (or inventory adjustment) with that ID, or null.
     */
    JournalEntry getJournalEntry(String txnID);

    /**
     * Records an inventory adjustment: the amount on the inventory asset account against the
     * adjustment account. The IDs it gets are written into orderItem.
     */
    boolean adjustInventory(int adjustmentType, Money amount, String memo, Date date,
            ASAccountRecord inventoryAssetAccount, ASAccountRecord adjustmentAccount, boolean trackingClasses,
            String qbClass, IOrderItem orderItem, CustomerRecord customer, AddressRecord address);

    boolean createBill(IOrder order);

    boolean createVendorCredit(IOrder order);

    boolean createItemReceipts(List<IOrder> orders);
}
