/*
 * Implements the connection, import and export sides over one CompanyFile held in companyFile.
 * connect() opens the file, and every public operation first checks it through isConnected().
 * Exports turn this program's orders, payments and journal entries into field maps.
 * addTransaction() stores each one as a transaction record plus one Line record per line, and the
 * new IDs, edit sequence and reference number are then written back onto the objects passed in.
 * Imports go through read(), which pages a list using the shared batchStart and moreItems fields
 * and converts entries into records here. Failures do not propagate: fail() keeps errorMessage and
 * errorCode, and the method returns false or null.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks;

import com.dortevia.fbdata.accounts.Address;
import com.dortevia.fbo.Customer;
import com.dortevia.qbfc.jibx.account.AccountRet;
import com.dortevia.qbfc.jibx.account.AccountRet.AccountType;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;
import com.peldatec.common.data.accounting.IEntity;
import com.peldatec.common.data.accounting.IOrder;
import com.peldatec.common.data.accounting.IOrderItem;
import com.peldatec.common.data.accounting.IPayment;
import com.peldatec.common.data.accounting.JournalEntry;
import com.peldatec.common.data.accounting.JournalLine;
import com.peldatec.common.data.accounting.OneToManyWrapper;
import com.peldatec.common.data.accounting.QBAccount;
import com.peldatec.common.data.util.DTOProxyFactory;
import com.peldatec.common.tables.address.AddressManager;
import com.peldatec.common.tables.address.AddressRecord;
import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.carrier.CarrierManager;
import com.peldatec.common.tables.carrier.CarrierRecord;
import com.peldatec.common.tables.company.CompanyRecord;
import com.peldatec.common.tables.contact.ContactManager;
import com.peldatec.common.tables.contact.ContactRecord;
import com.peldatec.common.tables.customer.CustomerManager;
import com.peldatec.common.tables.customer.CustomerRecord;
import com.peldatec.common.tables.itemadjust.ItemAdjustManager;
import com.peldatec.common.tables.itemadjust.ItemAdjustRecord;
import com.peldatec.common.tables.kititem.KitItemManager;
import com.peldatec.common.tables.kititem.KitItemRecord;
import com.peldatec.common.tables.memo.MemoManager;
import com.peldatec.common.tables.memo.MemoRecord;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.paymentterms.PaymentTermsManager;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.common.tables.postransaction.POSTransactionRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.qbclass.QBClassManager;
import com.peldatec.common.tables.qbclass.QBClassRecord;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.common.tables.taxrate.TaxRateManager;
import com.peldatec.common.tables.taxrate.TaxRateRecord;
import com.peldatec.common.tables.vendor.VendorManager;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.common.tables.vendorparts.VendorPartsManager;
import com.peldatec.common.tables.vendorparts.VendorPartsRecord;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.acctdriver.CompanyInfo;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingExportDriver;
import com.peldatec.eve.modules.acctdriver.IAccountingImportDriver;
import com.peldatec.jdbm.DBManager;
import com.peldatec.stubs.accounting.CompanyFile;
import com.peldatec.stubs.accounting.CompanyFile.Record;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

/**
 * The driver of the accounting package (QuickBooks), chosen by the setting Acct Type =
 * QuickBooks. It opens the company file named by Acct Filename (or the one the package has open
 * when Acct UseCurrent is set), reads its lists as records of this program's tables for the
 * imports, and records the transactions of the exports in it. These machines lack the package,
 * so the company file is the plain stand-in of stubs/ (com.peldatec.stubs.accounting.CompanyFile,
 * which describes its format).
 */
public class QuickBooksDriver implements IAccountingDriver, IAccountingImportDriver, IAccountingExportDriver
{
    private static final Log logger = LogFactory.getLog(QuickBooksDriver.class);

    /** The error code of a transaction or list entry the accounting system does not have. */
    public static final int ERROR_NOT_FOUND = 20;
    /** The error code of a request the accounting system refused. */
    public static final int ERROR_REFUSED = 30;
    /** The error code of a company file that cannot be opened. */
    public static final int ERROR_CONNECTION = 6003;

    /** The ItemAdjust type of an amount discount and of a percentage discount. */
    private static final int DISCOUNT_AMOUNT = 10;
    private static final int DISCOUNT_PERCENTAGE = 20;

    /** How many entries a paged list gives at a time. */
    private static final int BATCH_SIZE = 100;

    /**
     * The generic items exported lines fall back to when the company file has no item of the
     * line's name, in the order of insureItems' accounts; with their item types.
     */
    private static final String[][] GENERIC_ITEMS = {
        {"Inventory Item", "NonInventory"},
        {"Service Item", "Service"},
        {"Labor Item", "Service"},
        {"Overhead Item", "OtherCharge"},
        {"Non-Inventory Item", "NonInventory"},
        {"Internal Use Item", "NonInventory"},
        {"Capital Equipment Item", "NonInventory"},
        {"Sales Item", "NonInventory"},
        {"Discount Item", "Discount"},
        {"Discount Expense Item", "Discount"},
        {"Miscellaneous Item", "OtherCharge"},
        {"Shipping Income Item", "OtherCharge"},
        {"Shipping Expense Item", "OtherCharge"}
    };
    /**
     * Positions in GENERIC_ITEMS. Keep them in step with the table's order, which also decides
     * which entry of insureItems' account array each generic item receives.
     */
    private static final int ITEM_INVENTORY = 0;
    private static final int ITEM_SERVICE = 1;
    private static final int ITEM_LABOR = 2;
    private static final int ITEM_OVERHEAD = 3;
    private static final int ITEM_NON_INVENTORY = 4;
    private static final int ITEM_INTERNAL_USE = 5;
    private static final int ITEM_CAPITAL = 6;
    private static final int ITEM_SALES = 7;
    private static final int ITEM_DISCOUNT = 8;
    private static final int ITEM_MISC = 10;
    private static final int ITEM_SHIPPING_INCOME = 11;
    private static final int ITEM_SHIPPING_EXPENSE = 12;

    /** The account type each default account (by its key) is created with. */
    private static final HashMap<String, AccountType> DEFAULT_ACCOUNT_TYPES = new HashMap<String, AccountType>();

    static {
        // The keys are the names callers pass as createAccount's key. Any other key, or null,
        // creates an EXPENSE account.
        DEFAULT_ACCOUNT_TYPES.put("Acct ID accountsPayable", AccountType.ACCOUNTS_PAYABLE);
        DEFAULT_ACCOUNT_TYPES.put("Acct ID accountsReceivable", AccountType.ACCOUNTS_RECEIVABLE);
        DEFAULT_ACCOUNT_TYPES.put("Acct ID Undeposited Funds", AccountType.OTHER_CURRENT_ASSET);
        DEFAULT_ACCOUNT_TYPES.put("Acct ID Capital Equipment", AccountType.FIXED_ASSET);
        DEFAULT_ACCOUNT_TYPES.put("Acct ID inventoryAsset", AccountType.OTHER_CURRENT_ASSET);
        DEFAULT_ACCOUNT_TYPES.put("Acct ID salesRetail", AccountType.INCOME);
        DEFAULT_ACCOUNT_TYPES.put("Acct ID Discount Income", AccountType.INCOME);
        DEFAULT_ACCOUNT_TYPES.put("Acct ID ShippingIncome", AccountType.INCOME);
        DEFAULT_ACCOUNT_TYPES.put("Acct ID ShippingAccrual", AccountType.OTHER_CURRENT_LIABILITY);
        DEFAULT_ACCOUNT_TYPES.put("Acct ID cogsAccount", AccountType.COST_OF_GOODS_SOLD);
        DEFAULT_ACCOUNT_TYPES.put("Acct ID Inventory Adjustment", AccountType.COST_OF_GOODS_SOLD);
        DEFAULT_ACCOUNT_TYPES.put("Acct ID Scrapped Inventory", AccountType.COST_OF_GOODS_SOLD);
        DEFAULT_ACCOUNT_TYPES.put("Acct ID Cost Variance", AccountType.COST_OF_GOODS_SOLD);
    }

    private final AccountingModule module;
    /**
     * True until setUseCurrent(false). After that, connect() opens companyFilename instead of the
     * file the package reports as open.
     */
    private boolean useCurrent = true;
    private String companyFilename = "";
    /**
     * Null while disconnected. Every operation checks it through isConnected() before it touches
     * the file.
     */
    private CompanyFile companyFile = null;
    /**
     * The last failure stays here until clearErrorMessage() or the next connect(). Successful
     * calls leave it unchanged, so callers should read it only after a false or null result.
     */
    private String errorMessage = "";
    private int errorCode = 0;
    /**
     * One paging position is shared by all import getters, so two lists must not be paged at the
     * same time.
     */
    private int batchStart = 0;
    private boolean moreItems = false;

    public QuickBooksDriver(AccountingModule module)
    {
        this.module = module;
    }

    /**
     * Whether to use the company file the accounting package has open rather than the named one.
     */
    public void setUseCurrent(boolean useCurrent)
    {
        this.useCurrent = useCurrent;
    }

    public void setCompanyFilename(String companyFilename)
    {
        // Stored as empty rather than null, so getCompanyFilename() never gives null while
        // useCurrent is off.
        this.companyFilename = companyFilename == null ? "" : companyFilename;
    }

    public IAccountingImportDriver getImportDriver()
    {
        // The same object serves as both import and export driver, so both sides share one
        // connection, one error state and one paging position.
        return this;
    }

    public IAccountingExportDriver getExportDriver()
    {
        return this;
    }

    /* ---------- connection and errors ---------- */

    public boolean connect()
    {
        // Clearing first means that a successful connect leaves no stale error behind.
        clearErrorMessage();
        // The name comes either from the package's open file or from the configured name. An empty
        // name fails before any open is tried.
        String filename = useCurrent ? CompanyFile.getOpenFilename() : companyFilename;
        if (filename == null || filename.length() == 0) {
            return fail(useCurrent ? "No company file is open in QuickBooks." : "No QuickBooks company file has been named.",
                    ERROR_CONNECTION);
        }
        try {
            // A failed open sets companyFile to null below, so a failed reconnect leaves no
            // earlier connection in use.
            companyFile = CompanyFile.open(filename);
            return true;
        }
        catch (IOException e) {
            companyFile = null;
            return fail("Could not open the QuickBooks company file " + filename + ": " + e.getMessage(), ERROR_CONNECTION);
        }
    }

    public void closeConnection()
    {
        // Dropping the reference is the whole close. Later calls fail in isConnected() until
        // connect() runs again.
        companyFile = null;
    }

    public void onClose()
    {
        closeConnection();
        // After closing, hasMoreItems() answers false until initGetItems() starts a list again.
        moreItems = false;
        batchStart = 0;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public void clearErrorMessage()
    {
        errorMessage = "";
        errorCode = 0;
    }

    public String getCompanyFilename()
    {
        // While connected, this gives the open file's own name; otherwise it gives the name
        // connect() would use.
        if (companyFile != null) {
            return companyFile.getFilename();
        }
        return useCurrent ? CompanyFile.getOpenFilename() : companyFilename;
    }

    /**
     * Reads the company file again, so that the export sees what was entered there since the
     * connection was opened.
     */
    public boolean beforeExport()
    {
        // isConnected() records the error itself, so callers only see false.
        if (!isConnected()) {
            return false;
        }
        try {
            // A failed reread is reported with the connection error code, not the refusal code.
            companyFile.reload();
            return true;
        }
        catch (IOException e) {
            return fail("Could not read the QuickBooks company file: " + e.getMessage(), ERROR_CONNECTION);
        }
    }

    public boolean configuredBefore()
    {
        if (!isConnected()) {
            return false;
        }
        // Only checks that each generic item exists by name. Their accounts are not compared; that
        // is done by insureItems().
        for (String[] item : GENERIC_ITEMS) {
            if (companyFile.find("Item", "Name", item[0]) == null) {
                return fail("The QuickBooks company file has not been set up for the integration yet.", ERROR_NOT_FOUND);
            }
        }
        return true;
    }

    private boolean isConnected()
    {
        if (companyFile == null) {
            return fail("There is no connection to the QuickBooks company file.", ERROR_CONNECTION);
        }
        return true;
    }

    /**
     * Every failure ends here. It logs at warn level, keeps the message and code for the getters,
     * and returns false so that callers can write return fail(...).
     */
    private boolean fail(String message, int code)
    {
        logger.warn(message);
        errorMessage = message;
        errorCode = code;
        return false;
    }

    private boolean fail(IOException e)
    {
        // All I/O failures of the company file report ERROR_REFUSED, with the exception's message
        // appended.
        return fail("QuickBooks could not record the change: " + e.getMessage(), ERROR_REFUSED);
    }

    /* ---------- accounts ---------- */

    public AccountRet createAccount(String name, String description, String key)
    {
        if (!isConnected()) {
            return null;
        }
        try {
            // An account of the same name is reused as it is. Calling createAccount twice gives
            // the same account, and its type and description are never changed.
            Record account = companyFile.find("Account", "Name", name);
            if (account == null) {
                AccountType type = DEFAULT_ACCOUNT_TYPES.get(key);
                LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
                fields.put("Name", name);
                // For example, the key "Acct ID cogsAccount" creates a COST_OF_GOODS_SOLD account,
                // while an unknown key creates EXPENSE.
                fields.put("Type", (type == null ? AccountType.EXPENSE : type).getName());
                fields.put("Desc", description);
                // New accounts start active with a zero balance.
                fields.put("Balance", "0.00");
                fields.put("IsActive", "true");
                account = companyFile.add("Account", fields);
            }
            return toAccountRet(account);
        }
        catch (IOException e) {
            fail(e);
            return null;
        }
    }

    public boolean modifyAccount(ASAccountRecord asAccountRecord, String description, boolean isDefault)
    {
        if (!isConnected()) {
            return false;
        }
        // Found by accounting ID first and then by name, so an account renamed in the package is
        // still found while its ID holds.
        Record account = findAccount(asAccountRecord);
        if (account == null) {
            return fail("QuickBooks has no account " + (asAccountRecord == null ? "" : asAccountRecord.getName()) + ".",
                    ERROR_NOT_FOUND);
        }
        // A default account always gets the description written. Otherwise the description is
        // cleared only when it still matches the given one; a description changed in the package
        // is left alone, and nothing is written.
        if (isDefault) {
            account.set("Desc", description);
        }
        else if (description.equals(account.get("Desc"))) {
            account.set("Desc", null);
        }
        else {
            return true;
        }
        try {
            companyFile.modify(account);
            return true;
        }
        catch (IOException e) {
            return fail(e);
        }
    }

    public AccountRet getAccount(String name)
    {
        if (!isConnected()) {
            return null;
        }
        Record account = companyFile.find("Account", "Name", name);
        if (account == null) {
            fail("QuickBooks has no account " + name + ".", ERROR_NOT_FOUND);
            return null;
        }
        return toAccountRet(account);
    }

    public ArrayList<QBAccount> getAccountList()
    {
        // The whole account list is read at once without paging, so batchStart and moreItems are
        // neither used nor moved. Timestamps are parsed into Dates.
        return read("accounts", () -> companyFile.list("Account"), false, account -> new QBAccount(account.getID(),
                account.get(CompanyFile.EDIT_SEQUENCE), account.get("Name"), account.getText("Number"), accountType(account),
                money(account.get("Balance")), isActive(account), QBUtil.qbDateTimeToDate(account.get(CompanyFile.TIME_CREATED)),
                QBUtil.qbDateTimeToDate(account.get(CompanyFile.TIME_MODIFIED))));
    }

    private AccountRet toAccountRet(Record account)
    {
        AccountRet.ListCore listCore = new AccountRet.ListCore(account.getID(), account.get(CompanyFile.EDIT_SEQUENCE),
                account.get(CompanyFile.TIME_CREATED), account.get(CompanyFile.TIME_MODIFIED));
        // ListCore keeps the raw timestamp text, unlike getAccountList. The balance goes through
        // money(), so a missing balance becomes zero text.
        return new AccountRet(listCore, account.get("Name"), account.getText("Number"), accountType(account),
                money(account.get("Balance")).toStringNoSymbolNoGrouping(), isActive(account));
    }

    /**
     * The type the account has; an unknown type counts as non-posting.
     */
    private static AccountType accountType(Record account)
    {
        AccountType type = AccountType.getConstant(account.get("Type"));
        return type == null ? AccountType.NON_POSTING : type;
    }

    /**
     * The company file's account for the record: by its ID there, else by name.
     */
    private Record findAccount(ASAccountRecord asAccountRecord)
    {
        if (asAccountRecord == null) {
            return null;
        }
        return find("Account", asAccountRecord.getAccountingID(), asAccountRecord.getName());
    }

    /**
     * The company file's entry of that kind with the ID there, else the one of that name; null
     * when it has neither.
     */
    private Record find(String kind, String id, String name)
    {
        // An ID that names an entry of another kind is ignored. For example, a customer's ID
        // passed in a vendor lookup falls back to the vendor of that name.
        Record record = companyFile.get(id);
        if (record == null || !kind.equals(record.getKind())) {
            record = companyFile.find(kind, "Name", name);
        }
        return record;
    }

    /**
     * The name of the company file's account for the record; null when there is no record.
     * Throws when the company file has no such account, so the transaction is refused.
     */
    private String accountName(ASAccountRecord asAccountRecord) throws IOException
    {
        // A null record gives null rather than throwing, so an optional account such as a
        // payment's deposit account simply leaves its field empty. Callers that need an account
        // check for null themselves.
        if (asAccountRecord == null) {
            return null;
        }
        Record account = findAccount(asAccountRecord);
        if (account == null) {
            // Throwing IOException lets export callers reject the whole transaction through their
            // shared catch and fail(e).
            throw new IOException("QuickBooks has no account " + asAccountRecord.getName() + ".");
        }
        return account.get("Name");
    }

    /**
     * This program's account for the company file's account name, or null.
     */
    private ASAccountRecord localAccount(String name) throws SQLException
    {
        if (name == null) {
            return null;
        }
        // The name is resolved through the company file so that the match can use the account's ID
        // there. Only when no local account carries that ID does the lookup fall back to the local
        // name.
        Record account = companyFile.find("Account", "Name", name);
        if (account != null) {
            // If several local accounts share the accounting ID, the first row returned is used.
            ArrayList<ASAccountRecord> found = dbm().readRecords(ASAccountRecord.class,
                    "SELECT * FROM ASAccount WHERE accountingID = ?", account.getID());
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        return ASAccountManager.getInstance(dbm()).findByName(name);
    }

    /* ---------- items, entities, balances ---------- */

    public boolean insureItems(ASAccountRecord[] asAccounts)
    {
        if (!isConnected()) {
            return false;
        }
        // Errors are collected item by item rather than stopping at the first, so one bad account
        // does not keep the remaining items from being set up.
        boolean success = true;
        StringBuilder errors = new StringBuilder();
        for (int i = 0; i < GENERIC_ITEMS.length; i++) {
            try {
                // asAccounts is matched to GENERIC_ITEMS by position. A shorter array leaves the
                // later items without an account, and those items are reported.
                ASAccountRecord asAccount = i < asAccounts.length ? asAccounts[i] : null;
                if (asAccount == null) {
                    throw new IOException("No account has been chosen for the item " + GENERIC_ITEMS[i][0] + ".");
                }
                String account = accountName(asAccount);
                // An existing item keeps its type. Only its account changes, and only when it
                // differs, so a rerun with the same accounts writes nothing.
                Record item = companyFile.find("Item", "Name", GENERIC_ITEMS[i][0]);
                if (item == null) {
                    LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
                    fields.put("Name", GENERIC_ITEMS[i][0]);
                    fields.put("Type", GENERIC_ITEMS[i][1]);
                    fields.put("Account", account);
                    companyFile.add("Item", fields);
                }
                else if (!account.equals(item.get("Account"))) {
                    item.set("Account", account);
                    companyFile.modify(item);
                }
            }
            catch (IOException e) {
                errors.append(e.getMessage()).append("\n");
                success = false;
            }
        }
        if (!success) {
            // All item errors are joined by newlines into one message with ERROR_REFUSED.
            fail(errors.toString().trim(), ERROR_REFUSED);
        }
        return success;
    }

    public IEntity getEntity(CustomerRecord customerRecord, Address address)
    {
        // Builds the entity without touching the company file, so this works with no connection.
        IEntity entity = (IEntity) DTOProxyFactory.createValueObject(IEntity.class);
        entity.setName(customerRecord.getName());
        // Fresh StringBuilders are created here, and insureExists() later overwrites them in
        // place. Null values become empty text.
        entity.setAccountingID(new StringBuilder(text(customerRecord.getAccountingID())));
        entity.setAccountingNumber(new StringBuilder(text(customerRecord.getAccountingHash())));
        entity.setAddress("");
        entity.setCity("");
        entity.setZip("");
        // Without an address, the entity keeps the BILLING type and empty text, which
        // insureExists() can still write.
        entity.setAddressType(AddressTypeConst.BILLING.getId());
        if (address != null) {
            entity.setAddress(text(address.getStreet()));
            entity.setCity(text(address.getCity()));
            entity.setZip(text(address.getZip()));
            if (address.getType() != null) {
                entity.setAddressType(address.getType().getId());
            }
            if (address.getState() != null) {
                entity.setStateID(address.getState().getId());
            }
            if (address.getCountry() != null) {
                entity.setCountryID(address.getCountry().getId());
            }
            // The module fills in further details of the entity from the address's ID.
            module.getAuxInfo(entity, address.getId());
        }
        return entity;
    }

    /**
     * The customer's balance: its opening balance plus its invoices, less its credit memos and
     * payments.
     */
    public Customer getCustomerBalance(Customer customer)
    {
        if (!isConnected()) {
            return null;
        }
        // Found by name only, unlike find(), which would try the accounting ID first.
        Record record = companyFile.find("Customer", "Name", customer.getName());
        if (record == null) {
            fail("QuickBooks has no customer " + customer.getName() + ".", ERROR_NOT_FOUND);
            return null;
        }
        // Starts from the stored opening balance. For example, an opening balance of 100.00,
        // invoices of 50.00 and 25.00, a credit memo of 10.00 and a payment of 40.00 give 125.00.
        Money balance = money(record.get("Balance"));
        String name = record.get("Name");
        for (Record invoice : companyFile.list("Invoice")) {
            // Transactions name their customer as text, and the match here is exact and
            // case-sensitive.
            if (name.equals(invoice.get("Customer"))) {
                balance = balance.add(money(invoice.get("Total")));
            }
        }
        for (Record creditMemo : companyFile.list("CreditMemo")) {
            if (name.equals(creditMemo.get("Customer"))) {
                balance = balance.subtract(money(creditMemo.get("Total")));
            }
        }
        for (Record payment : companyFile.list("ReceivePayment")) {
            if (name.equals(payment.get("Customer"))) {
                balance = balance.subtract(money(payment.get("Amount")));
            }
        }
        customer.setBalance(balance);
        return customer;
    }

    /* ---------- journal entries and adjustments ---------- */

    public JournalEntry getJournalEntry(String txnID)
    {
        if (!isConnected()) {
            return null;
        }
        // Inventory adjustments are accepted as well, because adjustInventory() records its
        // two-line entries under that kind.
        Record txn = companyFile.get(txnID);
        if (txn == null || !("JournalEntry".equals(txn.getKind()) || "InventoryAdjustment".equals(txn.getKind()))) {
            fail("QuickBooks has no journal entry " + txnID + ".", ERROR_NOT_FOUND);
            return null;
        }
        List<Record> lines = lines(txn);
        JournalEntry journalEntry = new JournalEntry();
        journalEntry.setDate(QBUtil.qbDateTimeToDate(txn.get("Date")));
        journalEntry.setMemo(txn.get("Memo"));
        try {
            // The first line is the debit, the second the credit.
            for (int i = 0; i < lines.size() && i < 2; i++) {
                Record line = lines.get(i);
                JournalLine journalLine = i == 0 ? journalEntry.getDebitLine() : journalEntry.getCreditLine();
                // localAccount() queries the database, so an SQLException fails the whole read.
                journalLine.setAccount(localAccount(line.get("Account")));
                // Credit lines are stored negative, so negating gives the positive credit amount;
                // for example, a stored -25.00 reads as 25.00.
                journalLine.setAmount(i == 0 ? money(line.get("Amount")) : money(line.get("Amount")).negate());
                journalLine.setMemo(line.get("Memo"));
                journalLine.setQbClass(line.get("Class"));
                journalLine.setEntityRef(line.get("Entity"));
                setIDs(journalLine, txn, line);
            }
        }
        catch (SQLException e) {
            fail("Could not read the accounts of journal entry " + txnID + ": " + e.getMessage(), ERROR_REFUSED);
            return null;
        }
        // Anything read back from the file counts as posted.
        journalEntry.setPosted(true);
        journalEntry.setExtTxnID(txn.getID());
        journalEntry.setExtTxnHash(txn.get(CompanyFile.EDIT_SEQUENCE));
        journalEntry.setExtRefNumber(txn.get("RefNumber"));
        return journalEntry;
    }

    public boolean adjustInventory(int adjustmentType, Money amount, String memo, Date date,
            ASAccountRecord inventoryAssetAccount, ASAccountRecord adjustmentAccount, boolean trackingClasses,
            String qbClass, IOrderItem orderItem, CustomerRecord customer, AddressRecord address)
    {
        if (!isConnected()) {
            return false;
        }
        try {
            // The customer is added to the company file if it is missing, before the accounts are
            // checked.
            String entity = customer == null ? null : customerFor(customer, address).get("Name");
            String assetAccount = accountName(inventoryAssetAccount);
            String otherAccount = accountName(adjustmentAccount);
            // Unlike other exports, a missing account is an error here, because an adjustment
            // needs both sides.
            if (assetAccount == null || otherAccount == null) {
                throw new IOException("An inventory adjustment needs both its accounts.");
            }
            LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
            // A missing date means today.
            fields.put("Date", QBUtil.dateToQbDate(date == null ? new Date() : date));
            fields.put("AdjustmentType", Integer.toString(adjustmentType));
            fields.put("Memo", memo);
            fields.put("Customer", entity);
            // The class is written on the transaction and on both lines only when class tracking
            // is on.
            fields.put("Class", trackingClasses ? qbClass : null);
            fields.put("Total", amount.toStringNoSymbolNoGrouping());
            ArrayList<LinkedHashMap<String, String>> lines = new ArrayList<LinkedHashMap<String, String>>();
            // The asset line carries the amount and the other line its negation, so the entry
            // balances; for example, 12.50 gives +12.50 and -12.50. getJournalEntry() relies on
            // this order.
            lines.add(journalLine(assetAccount, amount, memo, trackingClasses ? qbClass : null, entity));
            lines.add(journalLine(otherAccount, amount.negate(), memo, trackingClasses ? qbClass : null, entity));
            Record txn = addTransaction("InventoryAdjustment", fields, lines);
            // Index 0 is taken to be the asset line, the first one addTransaction() added.
            Record assetLine = lines(txn).get(0);
            orderItem.setTxnID(txn.getID());
            orderItem.setEditSequence(txn.get(CompanyFile.EDIT_SEQUENCE));
            orderItem.setRefNumber(txn.get("RefNumber"));
            orderItem.setTxnLineID(assetLine.getID());
            return true;
        }
        catch (IOException e) {
            return fail(e);
        }
    }

    public boolean createJournalEntries(ArrayList<JournalEntry> journalEntries)
    {
        if (!isConnected()) {
            return false;
        }
        // Each entry is tried separately. A refused entry does not stop the others, and entries
        // already recorded stay recorded.
        boolean success = true;
        StringBuilder errors = new StringBuilder();
        for (JournalEntry journalEntry : journalEntries) {
            try {
                JournalLine debit = journalEntry.getDebitLine();
                JournalLine credit = journalEntry.getCreditLine();
                ArrayList<LinkedHashMap<String, String>> lines = new ArrayList<LinkedHashMap<String, String>>();
                // The debit line gets the entry's amount and the credit line its negation, so
                // every entry has exactly two balancing lines.
                lines.add(journalLine(requiredAccount(debit), journalEntry.getAmount(), debit.getMemo(),
                        debit.getQbClass(), entity(debit)));
                lines.add(journalLine(requiredAccount(credit), journalEntry.getAmount().negate(), credit.getMemo(),
                        credit.getQbClass(), entity(credit)));
                LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
                fields.put("Date", QBUtil.dateToQbDate(journalEntry.getDate() == null ? new Date() : journalEntry.getDate()));
                fields.put("Memo", journalEntry.getMemo());
                Record txn = addTransaction("JournalEntry", fields, lines);
                List<Record> added = lines(txn);
                // Line IDs are matched to debit and credit by position in lines().
                setIDs(debit, txn, added.get(0));
                setIDs(credit, txn, added.get(1));
                journalEntry.setExtTxnID(txn.getID());
                journalEntry.setExtTxnHash(txn.get(CompanyFile.EDIT_SEQUENCE));
                journalEntry.setExtRefNumber(txn.get("RefNumber"));
                journalEntry.setPosted(true);
            }
            catch (IOException e) {
                errors.append(e.getMessage()).append("\n");
                success = false;
            }
        }
        if (!success) {
            fail("QuickBooks refused journal entries: " + errors.toString().trim(), ERROR_REFUSED);
        }
        return success;
    }

    public boolean createJournalEntry(List<JournalLine> journalLines)
    {
        if (!isConnected()) {
            return false;
        }
        // An empty list is refused before any lookup. Each line's amount is written with the sign
        // it has.
        if (journalLines.isEmpty()) {
            return fail("A journal entry needs lines.", ERROR_REFUSED);
        }
        try {
            ArrayList<LinkedHashMap<String, String>> lines = new ArrayList<LinkedHashMap<String, String>>();
            for (JournalLine journalLine : journalLines) {
                lines.add(journalLine(requiredAccount(journalLine), journalLine.getAmount(), journalLine.getMemo(),
                        journalLine.getQbClass(), entity(journalLine)));
            }
            // The transaction's date and memo come from the first line; a missing date means
            // today.
            JournalLine first = journalLines.get(0);
            LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
            fields.put("Date", QBUtil.dateToQbDate(first.getDate() == null ? new Date() : first.getDate()));
            fields.put("Memo", first.getMemo());
            Record txn = addTransaction("JournalEntry", fields, lines);
            List<Record> added = lines(txn);
            // setIDs pairs each given line with the added line at the same position.
            for (int i = 0; i < journalLines.size(); i++) {
                setIDs(journalLines.get(i), txn, added.get(i));
            }
            return true;
        }
        catch (IOException e) {
            return fail(e);
        }
    }

    public boolean editJournalEntry(String txnID, String editSequence, String txnLineID, Money amount,
            boolean isDifference)
    {
        if (!isConnected()) {
            return false;
        }
        Record txn = companyFile.get(txnID);
        if (txn == null || !("JournalEntry".equals(txn.getKind()) || "InventoryAdjustment".equals(txn.getKind()))) {
            return fail("QuickBooks has no journal entry " + txnID + ".", ERROR_NOT_FOUND);
        }
        List<Record> lines = lines(txn);
        Record line = null;
        for (Record candidate : lines) {
            if (candidate.getID().equals(txnLineID)) {
                line = candidate;
            }
        }
        if (line == null) {
            return fail("Journal entry " + txnID + " has no line " + txnLineID + ".", ERROR_NOT_FOUND);
        }
        try {
            // With isDifference, the amount is added to the line's current amount; for example,
            // 40.00 with a difference of -15.00 becomes 25.00. Otherwise the amount replaces it.
            Money newAmount = isDifference ? money(line.get("Amount")).add(amount) : amount;
            line.set("Amount", newAmount.toStringNoSymbolNoGrouping());
            companyFile.modify(line);
            // In a two-line entry, the other line is set to the negation so the entry stays
            // balanced. Entries with more lines change only the named line.
            if (lines.size() == 2) {
                Record other = lines.get(0) == line ? lines.get(1) : lines.get(0);
                other.set("Amount", newAmount.negate().toStringNoSymbolNoGrouping());
                companyFile.modify(other);
            }
            // An adjustment's Total mirrors its first line, reread from the file after the lines
            // were changed.
            if ("InventoryAdjustment".equals(txn.getKind())) {
                txn.set("Total", money(lines(companyFile.get(txnID)).get(0).get("Amount")).toStringNoSymbolNoGrouping());
            }
            companyFile.modify(txn);
            return true;
        }
        catch (IOException e) {
            return fail(e);
        }
    }

    public boolean deleteJournalEntry(String txnID)
    {
        // Only JournalEntry records qualify; an InventoryAdjustment ID is reported as not found.
        return deleteTransaction("JournalEntry", txnID);
    }

    private static LinkedHashMap<String, String> journalLine(String account, Money amount, String memo, String qbClass,
            String entity)
    {
        // Null memo, class or entity values stay in the map as nulls, and addTransaction() copies
        // them into the line as they are.
        LinkedHashMap<String, String> line = new LinkedHashMap<String, String>();
        line.put("Account", account);
        line.put("Amount", amount.toStringNoSymbolNoGrouping());
        line.put("Memo", memo);
        line.put("Class", qbClass);
        line.put("Entity", entity);
        return line;
    }

    private String requiredAccount(JournalLine journalLine) throws IOException
    {
        String account = accountName(journalLine.getAccount());
        // accountName() gives null only when the line has no account record, and journal lines
        // need one.
        if (account == null) {
            throw new IOException("A journal line has no account.");
        }
        return account;
    }

    /**
     * The name the line concerns: its customer (added to the company file when missing) or its
     * entity reference.
     */
    private String entity(JournalLine journalLine) throws IOException
    {
        if (journalLine.getCustomer() != null) {
            IEntity customer = journalLine.getCustomer();
            // update is false, so an existing customer is looked up but not changed. The error
            // text insureExists() recorded is rethrown so the caller's catch reports it.
            if (!insureCustomerExists(customer, false)) {
                throw new IOException(errorMessage);
            }
            return customer.getName();
        }
        return journalLine.getEntityRef();
    }

    private static void setIDs(JournalLine journalLine, Record txn, Record line)
    {
        // Every line of one transaction gets the same transaction ID, edit sequence and reference
        // number, plus its own line ID.
        journalLine.setTxnID(txn.getID());
        journalLine.setTxnLineID(line.getID());
        journalLine.setEditSequence(txn.get(CompanyFile.EDIT_SEQUENCE));
        journalLine.setRefNumber(txn.get("RefNumber"));
    }

    /* ---------- sales transactions ---------- */

    public boolean createInvoice(IOrder invoice, ArrayList<POSTransactionRecord> payments, ArrayList<PostRecord> postings)
    {
        if (!isConnected()) {
            return false;
        }
        try {
            Record txn = addSalesTransaction("Invoice", invoice, false);
            // The payments already sent for this order now pay the invoice.
            for (POSTransactionRecord payment : payments) {
                if (payment.getSoID() != invoice.getId()) {
                    continue;
                }
                for (PostRecord posting : postings) {
                    // A posting is tied to its payment by refID, and its txnID names a
                    // ReceivePayment recorded earlier. Entries of other kinds are skipped.
                    if (posting.getRefID() != payment.getID()) {
                        continue;
                    }
                    Record receivePayment = companyFile.get(posting.getTxnID());
                    if (receivePayment != null && "ReceivePayment".equals(receivePayment.getKind())) {
                        // Only the link to the invoice is set; the payment's amount and other
                        // fields stay as they were.
                        receivePayment.set("AppliedTo", txn.getID());
                        companyFile.modify(receivePayment);
                    }
                }
            }
            return true;
        }
        catch (IOException e) {
            return fail(e);
        }
    }

    public boolean createSalesReceipt(IOrder salesReceipt)
    {
        if (!isConnected()) {
            return false;
        }
        try {
            addSalesTransaction("SalesReceipt", salesReceipt, false);
            // The payment is marked posted because its method, check number and deposit account
            // travel inside the receipt itself.
            if (salesReceipt.getPayment() != null) {
                salesReceipt.getPayment().setPosted(true);
            }
            return true;
        }
        catch (IOException e) {
            return fail(e);
        }
    }

    public boolean createCreditMemo(IOrder creditMemo)
    {
        if (!isConnected()) {
            return false;
        }
        try {
            // With credit set to true, the total and every line's rate and amount are negated.
            addSalesTransaction("CreditMemo", creditMemo, true);
            return true;
        }
        catch (IOException e) {
            return fail(e);
        }
    }

    /**
     * Records an invoice, sales receipt or credit memo of the order (a credit memo's amounts are
     * the order's, negated) and writes back its IDs.
     */
    private Record addSalesTransaction(String kind, IOrder order, boolean credit) throws IOException
    {
        // The customer is found by accounting ID or by name, and is added with the customer
        // address when missing.
        Record customer = customerFor(order.getCustomerRecord(), order.getCustomerAddressRecord());
        LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("Customer", customer.get("Name"));
        fields.put("Date", QBUtil.dateToQbDate(order.getDate() == null ? new Date() : order.getDate()));
        fields.put("RefNumber", order.getRefNumber());
        fields.put("PONumber", order.getCustomerPONumber());
        fields.put("Memo", order.getMemo());
        fields.put("Terms", order.getPaymentTerms());
        fields.put("ShipMethod", order.getCarrier());
        // FOB is written as the enum constant's name; null header values are stored as null
        // fields.
        fields.put("FOB", order.getFOBPoint() == null ? null : order.getFOBPoint().name());
        fields.put("SalesRep", order.getSalesRepInitials());
        fields.put("Class", order.getQbClass());
        // A null receivable account leaves ARAccount empty, while an unknown one refuses the whole
        // transaction.
        fields.put("ARAccount", accountName(order.getAccountsReceivable()));
        address(fields, "Bill", order.getBillToAddressRecord());
        address(fields, "Ship", order.getShipToAddressRecord());
        // Tax fields are sent only when the order tracks sales tax. The rate goes as Float text,
        // so 7.25 becomes "7.25".
        if (order.isTrackingSalesTax()) {
            fields.put("TaxItem", order.getSalesTaxRef());
            fields.put("TaxRate", Float.toString(order.getSalesTaxRate()));
            fields.put("TaxAgency", order.getSalesTaxAgency());
            fields.put("CustomerTaxCode", order.getCustomerSalesTaxRef());
        }
        IPayment payment = order.getPayment();
        if (payment != null) {
            fields.put("PaymentMethod", payment.getPaymentMethod());
            fields.put("CheckNumber", payment.getCheckNumber());
            fields.put("DepositToAccount", accountName(payment.getDepositToAccount()));
        }
        // For example, a credit memo for an order total of 80.00 stores -80.00.
        Money total = credit ? order.getTotal().negate() : order.getTotal();
        fields.put("Total", total.toStringNoSymbolNoGrouping());

        // The items are copied once, so the later ID write-back matches lines to items by the same
        // positions.
        ArrayList<IOrderItem> items = items(order);
        ArrayList<LinkedHashMap<String, String>> lines = new ArrayList<LinkedHashMap<String, String>>();
        for (IOrderItem item : items) {
            lines.add(salesLine(item, credit));
        }
        Record txn = addTransaction(kind, fields, lines);
        setIDs(order, items, txn);
        return txn;
    }

    private LinkedHashMap<String, String> salesLine(IOrderItem item, boolean credit) throws IOException
    {
        LinkedHashMap<String, String> line = new LinkedHashMap<String, String>();
        // Types 1, 3 and 5 produce Subtotal, Discount and SalesTax lines that carry no Amount.
        // Every other type falls through to a full item line.
        switch (item.getOrderItemType()) {
            case 1:
                line.put("Type", "Subtotal");
                line.put("Desc", item.getDescription());
                return line;
            case 3:
                line.put("Type", "Discount");
                line.put("Item", GENERIC_ITEMS[ITEM_DISCOUNT][0]);
                line.put("Desc", item.getDescription());
                // For these lines the item's quantity holds the percentage, written in plain
                // decimal notation without an exponent.
                line.put("RatePercent", item.getQuantity().toBigDecimal().toPlainString());
                line.put("Account", accountName(item.getIncomeASAccountRecord()));
                line.put("Class", item.getQbClass());
                return line;
            case 5:
                line.put("Type", "SalesTax");
                line.put("Item", item.getName());
                line.put("Desc", item.getDescription());
                line.put("RatePercent", item.getQuantity().toBigDecimal().toPlainString());
                line.put("Class", item.getQbClass());
                return line;
            default:
                break;
        }
        // Type 2 items also go through the full path, as Discount lines. When no item of their
        // name exists, itemName() sends them to the generic discount item.
        line.put("Type", item.getOrderItemType() == 2 ? "Discount" : "Item");
        line.put("Item", itemName(item, true));
        line.put("Desc", item.getDescription());
        line.put("Quantity", item.getQuantity().toBigDecimal().toPlainString());
        line.put("UOM", item.getUOMName());
        // Credit memos negate the rate and the amount but keep the quantity positive; for example,
        // 3 at 4.00 gives a rate of -4.00 and an amount of -12.00.
        line.put("Rate", (credit ? item.getUnitAmount().negate() : item.getUnitAmount()).toStringNoSymbolNoGrouping());
        line.put("Amount", (credit ? item.getTotal().negate() : item.getTotal()).toStringNoSymbolNoGrouping());
        line.put("Class", item.getQbClass());
        // An explicit tax code takes precedence; without one, only the taxable flag is sent.
        if (item.getTaxCode() != null) {
            line.put("TaxCode", item.getTaxCode());
        }
        else {
            line.put("Taxable", Boolean.toString(item.isTaxable()));
        }
        line.put("IncomeAccount", accountName(item.getIncomeASAccountRecord()));
        // Cost fields appear only for a non-zero cost of goods sold. An unknown cost or asset
        // account then refuses the transaction.
        if (!item.getCostOfGoodsSold().isZero()) {
            line.put("Cogs", item.getCostOfGoodsSold().toStringNoSymbolNoGrouping());
            line.put("CogsAccount", accountName(item.getCogsAccount()));
            line.put("AssetAccount", accountName(item.getInventoryAssetAccount()));
        }
        varianceFields(line, item);
        line.put("Other1", item.getOther1());
        line.put("Other2", item.getOther2());
        return line;
    }

    /* ---------- purchase transactions ---------- */

    public boolean createBill(IOrder order)
    {
        if (!isConnected()) {
            return false;
        }
        try {
            addPurchaseTransaction("Bill", order, false);
            return true;
        }
        catch (IOException e) {
            return fail(e);
        }
    }

    public boolean createVendorCredit(IOrder order)
    {
        if (!isConnected()) {
            return false;
        }
        try {
            // With credit set to true, the total, unit costs and line amounts are negated.
            addPurchaseTransaction("VendorCredit", order, true);
            return true;
        }
        catch (IOException e) {
            return fail(e);
        }
    }

    public boolean createItemReceipts(List<IOrder> orders)
    {
        if (!isConnected()) {
            return false;
        }
        boolean success = true;
        StringBuilder errors = new StringBuilder();
        for (IOrder order : orders) {
            try {
                // A null order is reported among the errors without stopping the other orders.
                if (order == null) {
                    throw new IOException("An item receipt could not be built from its purchase order.");
                }
                addPurchaseTransaction("ItemReceipt", order, false);
            }
            catch (IOException e) {
                errors.append(e.getMessage()).append("\n");
                success = false;
            }
        }
        if (!success) {
            fail("QuickBooks refused item receipts: " + errors.toString().trim(), ERROR_REFUSED);
        }
        return success;
    }

    public boolean deleteItemReceipt(String txnID)
    {
        return deleteTransaction("ItemReceipt", txnID);
    }

    public boolean deleteBill(String txnID)
    {
        return deleteTransaction("Bill", txnID);
    }

    public boolean deleteItemReceiptLines(String txnID, StringBuilder editSequence, List<String> expenseLineIDsToKeep,
            List<String> itemLineIDsToKeep)
    {
        return deleteLines("ItemReceipt", txnID, editSequence, expenseLineIDsToKeep, itemLineIDsToKeep);
    }

    public boolean deleteBillLines(String txnID, StringBuilder editSequence, List<String> expenseLineIDsToKeep,
            List<String> itemLineIDsToKeep)
    {
        return deleteLines("Bill", txnID, editSequence, expenseLineIDsToKeep, itemLineIDsToKeep);
    }

    /**
     * Records a bill, vendor credit or item receipt of the order (a vendor credit's amounts are
     * the order's, negated) and writes back its IDs. Inventory lines are item lines on the
     * inventory (or, for drop ships, cost of goods) account; the others are expense lines.
     */
    private Record addPurchaseTransaction(String kind, IOrder order, boolean credit) throws IOException
    {
        Record vendor = vendorFor(order.getVendorRecord(), order.getVendorAddressRecord());
        LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("Vendor", vendor.get("Name"));
        fields.put("Date", QBUtil.dateToQbDate(order.getDate() == null ? new Date() : order.getDate()));
        fields.put("RefNumber", order.getRefNumber());
        fields.put("Memo", order.getMemo());
        fields.put("Terms", order.getPaymentTerms());
        fields.put("Class", order.getQbClass());
        // A null payable account leaves APAccount empty, while an unknown one refuses the
        // transaction.
        fields.put("APAccount", accountName(order.getAccountsPayable()));
        address(fields, "Ship", order.getShipToAddressRecord());
        Money total = credit ? order.getTotal().negate() : order.getTotal();
        fields.put("Total", total.toStringNoSymbolNoGrouping());

        ArrayList<IOrderItem> items = items(order);
        ArrayList<LinkedHashMap<String, String>> lines = new ArrayList<LinkedHashMap<String, String>>();
        for (IOrderItem item : items) {
            LinkedHashMap<String, String> line = new LinkedHashMap<String, String>();
            Money amount = credit ? item.getTotal().negate() : item.getTotal();
            // Inventory lines go to the item's inventory asset account, with quantity and unit
            // cost. Every other line is an expense line on its expense account, with no item or
            // quantity.
            if (item.isInventory()) {
                line.put("Type", "Item");
                line.put("Item", itemName(item, false));
                line.put("Quantity", item.getQuantity().toBigDecimal().toPlainString());
                line.put("UOM", item.getUOMName());
                // Cost is the unit amount, negated for vendor credits.
                line.put("Cost", (credit ? item.getUnitAmount().negate() : item.getUnitAmount()).toStringNoSymbolNoGrouping());
                line.put("Account", accountName(item.getInventoryAssetAccount()));
            }
            else {
                line.put("Type", "Expense");
                line.put("Account", accountName(item.getExpenseAccount()));
            }
            line.put("Desc", item.getDescription());
            line.put("Amount", amount.toStringNoSymbolNoGrouping());
            line.put("Class", item.getQbClass());
            // A line assigned to a customer first makes sure that customer exists, without
            // changing one that is already there.
            if (item.getCustomer() != null) {
                if (!insureCustomerExists(item.getCustomer(), false)) {
                    throw new IOException(errorMessage);
                }
                line.put("Customer", item.getCustomer().getName());
            }
            varianceFields(line, item);
            lines.add(line);
        }
        Record txn = addTransaction(kind, fields, lines);
        setIDs(order, items, txn);
        return txn;
    }

    private void varianceFields(LinkedHashMap<String, String> line, IOrderItem item) throws IOException
    {
        // Variance fields appear only for a non-zero total variance. An unknown variance account
        // refuses the transaction.
        if (!item.getTotalVariance().isZero()) {
            line.put("Variance", item.getTotalVariance().toStringNoSymbolNoGrouping());
            line.put("VarianceAccount", accountName(item.getCostVarianceAccount()));
        }
    }

    /**
     * The company file's item for the line: the item of its name, else the generic item of its
     * part type (its sales or its purchase side).
     */
    private String itemName(IOrderItem item, boolean sale)
    {
        // An item of the line's own name in the company file is used as it is. Otherwise the line
        // falls back to a generic item; configuredBefore() checks that these exist.
        if (item.getName() != null && item.getName().length() > 0
                && companyFile.find("Item", "Name", item.getName()) != null) {
            return item.getName();
        }
        if (item.getOrderItemType() == 2) {
            return GENERIC_ITEMS[ITEM_DISCOUNT][0];
        }
        // A missing part type is treated as MISC, which reaches the default case.
        PartTypeConst partType = item.getPartType() == null ? PartTypeConst.MISC : item.getPartType();
        switch (partType) {
            case INVENTORY:
                // Inventory is sold through the generic sales item but bought through the generic
                // inventory item. For example, a sale line for an unknown INVENTORY part uses
                // "Sales Item".
                return GENERIC_ITEMS[sale ? ITEM_SALES : ITEM_INVENTORY][0];
            case SERVICE:
                return GENERIC_ITEMS[ITEM_SERVICE][0];
            case LABOR:
                return GENERIC_ITEMS[ITEM_LABOR][0];
            case OVERHEAD:
                return GENERIC_ITEMS[ITEM_OVERHEAD][0];
            case NON_INVENTORY:
                return GENERIC_ITEMS[ITEM_NON_INVENTORY][0];
            case INTERNAL_USE:
                return GENERIC_ITEMS[ITEM_INTERNAL_USE][0];
            case CAPITAL:
                return GENERIC_ITEMS[ITEM_CAPITAL][0];
            case SHIPPING:
                return GENERIC_ITEMS[sale ? ITEM_SHIPPING_INCOME : ITEM_SHIPPING_EXPENSE][0];
            default:
                // MISC and every other type use the sales item on sales and the miscellaneous item
                // on purchases.
                return GENERIC_ITEMS[sale ? ITEM_SALES : ITEM_MISC][0];
        }
    }

    private static ArrayList<IOrderItem> items(IOrder order)
    {
        ArrayList<IOrderItem> items = new ArrayList<IOrderItem>();
        // The iterator is read once, so the lines and the later ID write-back see the same items
        // in the same order.
        for (Iterator<IOrderItem> iterator = order.getItemIterator(); iterator.hasNext();) {
            items.add(iterator.next());
        }
        return items;
    }

    private void setIDs(IOrder order, ArrayList<IOrderItem> items, Record txn)
    {
        List<Record> lines = lines(txn);
        order.setTxnID(txn.getID());
        order.setEditSequence(txn.get(CompanyFile.EDIT_SEQUENCE));
        order.setRefNumber(txn.get("RefNumber"));
        // addTransaction() always sets TxnNumber as a decimal integer, so it parses here.
        order.setTxnNumber(Integer.parseInt(txn.get("TxnNumber")));
        for (int i = 0; i < items.size(); i++) {
            IOrderItem item = items.get(i);
            item.setTxnID(txn.getID());
            // Line IDs are matched to items by position. This holds because each item produced
            // exactly one line, added in the same order.
            item.setTxnLineID(lines.get(i).getID());
            item.setEditSequence(txn.get(CompanyFile.EDIT_SEQUENCE));
            item.setRefNumber(txn.get("RefNumber"));
        }
        order.setPosted(true);
    }

    /* ---------- payments ---------- */

    public boolean createPayments(ArrayList<IPayment> payments)
    {
        if (!isConnected()) {
            return false;
        }
        boolean success = true;
        StringBuilder errors = new StringBuilder();
        for (IPayment payment : payments) {
            try {
                Record customer = customerFor(payment.getCustomerRecord(), payment.getCustomerAddress());
                LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
                fields.put("Customer", customer.get("Name"));
                fields.put("Date", QBUtil.dateToQbDate(payment.getDate() == null ? new Date() : payment.getDate()));
                fields.put("Amount", payment.getAmount().toStringNoSymbolNoGrouping());
                fields.put("PaymentMethod", payment.getPaymentMethod());
                // An empty or null check number leaves RefNumber unset, so addTransaction() gives
                // the payment the next reference number of its kind.
                fields.put("RefNumber", text(payment.getCheckNumber()).length() > 0 ? payment.getCheckNumber() : null);
                fields.put("Memo", payment.getMemo());
                fields.put("ARAccount", accountName(payment.getAccountsReceivable()));
                fields.put("DepositToAccount", accountName(payment.getDepositToAccount()));
                // An empty class is stored as null rather than as empty text.
                fields.put("Class", text(payment.getQbClass()).length() > 0 ? payment.getQbClass() : null);
                // The payment is applied to the entry its extTxnID names, when the file has an
                // entry with that ID; otherwise it is recorded without AppliedTo.
                Record invoice = companyFile.get(payment.getExtTxnID());
                if (invoice != null) {
                    fields.put("AppliedTo", invoice.getID());
                }
                // A payment has no lines. The empty list still goes through addTransaction() for
                // its numbering.
                addTransaction("ReceivePayment", fields, new ArrayList<LinkedHashMap<String, String>>());
                payment.setPosted(true);
            }
            catch (IOException e) {
                errors.append(e.getMessage()).append("\n");
                success = false;
            }
        }
        if (!success) {
            fail("QuickBooks refused payments: " + errors.toString().trim(), ERROR_REFUSED);
        }
        return success;
    }

    /* ---------- customers and vendors ---------- */

    public boolean insureCustomerExists(IEntity customer, boolean update)
    {
        // With update false, an existing customer is only looked up and given back its ID, never
        // changed.
        return insureExists("Customer", customer, update);
    }

    public boolean insureVendorExists(IEntity vendor)
    {
        // Vendors are always rewritten with the entity's values.
        return insureExists("Vendor", vendor, true);
    }

    /**
     * Adds the customer or vendor when the company file lacks it (found by its ID there, else by
     * name), or changes it to the entity's values when update is set, and gives the entity back
     * its ID and edit sequence.
     */
    private boolean insureExists(String kind, IEntity entity, boolean update)
    {
        if (!isConnected()) {
            return false;
        }
        try {
            // An entity without an accounting ID is found by name only.
            Record record = find(kind, entity.getAccountingID() == null ? null : entity.getAccountingID().toString(),
                    entity.getName());
            if (record == null || update) {
                // An update starts from the stored fields, so the phone and web values the entity
                // leaves blank keep what the file holds. Address fields are always overwritten,
                // even with nulls.
                LinkedHashMap<String, String> fields = record == null ? new LinkedHashMap<String, String>()
                        : new LinkedHashMap<String, String>(record.getFields());
                fields.put("Name", entity.getName());
                // Vendors always use the bill fields. A customer uses the ship fields only when
                // its address type is SHIPPING.
                String prefix = "Vendor".equals(kind) || entity.getAddressType() != AddressTypeConst.SHIPPING.getId()
                        ? "Bill" : "Ship";
                fields.put(prefix + "Address", entity.getAddress());
                fields.put(prefix + "City", entity.getCity());
                // stateCode and countryCode read local tables and throw IOException on a database
                // error, which refuses the change.
                fields.put(prefix + "State", stateCode(entity.getStateID()));
                fields.put(prefix + "Zip", entity.getZip());
                fields.put(prefix + "Country", countryCode(entity.getCountryID()));
                putIfSet(fields, "Phone", entity.getPhone());
                putIfSet(fields, "AltPhone", entity.getAltPhone());
                putIfSet(fields, "Mobile", entity.getMobile());
                putIfSet(fields, "Fax", entity.getFax());
                putIfSet(fields, "Email", entity.getEmail());
                putIfSet(fields, "Web", entity.getWeb());
                putIfSet(fields, "Pager", entity.getPager());
                putIfSet(fields, "HomePhone", entity.getHome());
                if (record == null) {
                    record = companyFile.add(kind, fields);
                }
                else {
                    // modify() is given a new Record of the kind holding all the fields. Its
                    // return value replaces record, whose ID and edit sequence are handed back
                    // below.
                    Record changed = new Record(kind);
                    for (String field : fields.keySet()) {
                        changed.set(field, fields.get(field));
                    }
                    record = companyFile.modify(changed);
                }
            }
            // The entity's builders are filled in place, so anything holding them, such as the
            // entity getEntity() built, sees the new ID and edit sequence.
            if (entity.getAccountingID() == null) {
                entity.setAccountingID(new StringBuilder());
            }
            if (entity.getAccountingNumber() == null) {
                entity.setAccountingNumber(new StringBuilder());
            }
            entity.getAccountingID().setLength(0);
            entity.getAccountingID().append(record.getID());
            entity.getAccountingNumber().setLength(0);
            entity.getAccountingNumber().append(record.get(CompanyFile.EDIT_SEQUENCE));
            return true;
        }
        catch (IOException e) {
            return fail(e);
        }
    }

    private static void putIfSet(LinkedHashMap<String, String> fields, String field, String value)
    {
        if (value != null && value.length() > 0) {
            fields.put(field, value);
        }
    }

    /**
     * The company file's customer for the record, added (with the address) when missing.
     */
    private Record customerFor(CustomerRecord customerRecord, AddressRecord address) throws IOException
    {
        // A transaction without a customer is refused through IOException, like any file error.
        if (customerRecord == null) {
            throw new IOException("The transaction has no customer.");
        }
        return entityFor("Customer", customerRecord.getAccountingID(), customerRecord.getName(), address);
    }

    /**
     * The company file's vendor for the record, added (with the address) when missing.
     */
    private Record vendorFor(VendorRecord vendorRecord, AddressRecord address) throws IOException
    {
        if (vendorRecord == null) {
            throw new IOException("The transaction has no vendor.");
        }
        return entityFor("Vendor", vendorRecord.getAccountingID(), vendorRecord.getName(), address);
    }

    /**
     * The company file's customer or vendor (kind), added (with the address) when missing.
     */
    private Record entityFor(String kind, String id, String name, AddressRecord address) throws IOException
    {
        // Unlike insureExists(), a found entity is never updated, and a new one gets only its name
        // and bill address.
        Record entity = find(kind, id, name);
        if (entity == null) {
            LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
            fields.put("Name", name);
            address(fields, "Bill", address);
            entity = companyFile.add(kind, fields);
        }
        return entity;
    }

    private void address(LinkedHashMap<String, String> fields, String prefix, AddressRecord address) throws IOException
    {
        // A null address adds no fields at all.
        if (address == null) {
            return;
        }
        fields.put(prefix + "Name", address.getName());
        fields.put(prefix + "Address", address.getAddress());
        fields.put(prefix + "City", address.getCity());
        fields.put(prefix + "State", stateCode(address.getStateID()));
        fields.put(prefix + "Zip", address.getZip());
        fields.put(prefix + "Country", countryCode(address.getCountryID()));
    }

    /* ---------- transactions in the company file ---------- */

    /**
     * Adds the transaction (numbered, and given the next reference number of its kind when it
     * has none) and its lines.
     */
    private Record addTransaction(String kind, LinkedHashMap<String, String> fields,
            List<LinkedHashMap<String, String>> lines) throws IOException
    {
        // Transaction numbers run across all nine kinds, while reference numbers run within one
        // kind. For example, with invoice RefNumbers up to 12 and a journal entry whose TxnNumber
        // is 30, a new invoice without its own RefNumber gets TxnNumber 31 and RefNumber 13.
        int txnNumber = 0;
        int refNumber = 0;
        for (String txnKind : new String[] {"Invoice", "SalesReceipt", "CreditMemo", "Bill", "VendorCredit",
                "ItemReceipt", "JournalEntry", "ReceivePayment", "InventoryAdjustment"}) {
            for (Record txn : companyFile.list(txnKind)) {
                // number() counts non-numeric text as 0, so a reference such as INV-7 does not
                // raise the next number.
                txnNumber = Math.max(txnNumber, number(txn.get("TxnNumber")));
                if (txnKind.equals(kind)) {
                    refNumber = Math.max(refNumber, number(txn.get("RefNumber")));
                }
            }
        }
        // fields is changed in place, so the caller's map gains TxnNumber and possibly RefNumber.
        fields.put("TxnNumber", Integer.toString(txnNumber + 1));
        if (fields.get("RefNumber") == null || fields.get("RefNumber").length() == 0) {
            fields.put("RefNumber", Integer.toString(refNumber + 1));
        }
        // The transaction is added before its lines so that each line can carry its TxnID. Lines
        // are tied to the transaction only through that field.
        Record txn = companyFile.add(kind, fields);
        for (LinkedHashMap<String, String> line : lines) {
            LinkedHashMap<String, String> lineFields = new LinkedHashMap<String, String>();
            lineFields.put("TxnID", txn.getID());
            // TxnID is put first, so it leads the line's field order.
            lineFields.putAll(line);
            companyFile.add("Line", lineFields);
        }
        return txn;
    }

    private List<Record> lines(Record txn)
    {
        ArrayList<Record> lines = new ArrayList<Record>();
        // Scans every Line record in the order companyFile.list gives them. Callers match lines to
        // their own objects by this position.
        for (Record line : companyFile.list("Line")) {
            if (txn.getID().equals(line.get("TxnID"))) {
                lines.add(line);
            }
        }
        return lines;
    }

    private boolean deleteTransaction(String kind, String txnID)
    {
        if (!isConnected()) {
            return false;
        }
        Record txn = companyFile.get(txnID);
        // The kind must match, so deleteBill() cannot remove an item receipt that has the same ID.
        if (txn == null || !kind.equals(txn.getKind())) {
            return fail("QuickBooks has no " + kind + " " + txnID + ".", ERROR_NOT_FOUND);
        }
        try {
            // Lines are deleted before the transaction. An I/O failure midway leaves the remaining
            // lines and the transaction in the file.
            for (Record line : lines(txn)) {
                companyFile.delete(line.getID());
            }
            companyFile.delete(txnID);
            return true;
        }
        catch (IOException e) {
            return fail(e);
        }
    }

    /**
     * Removes the lines of the transaction that are not listed, and hands back the new edit
     * sequence.
     */
    private boolean deleteLines(String kind, String txnID, StringBuilder editSequence, List<String> expenseLineIDsToKeep,
            List<String> itemLineIDsToKeep)
    {
        if (!isConnected()) {
            return false;
        }
        Record txn = companyFile.get(txnID);
        if (txn == null || !kind.equals(txn.getKind())) {
            return fail("QuickBooks has no " + kind + " " + txnID + ".", ERROR_NOT_FOUND);
        }
        try {
            // The Total is recomputed from the kept lines. For example, keeping lines of 30.00 and
            // 20.00 and dropping one of 15.00 sets the Total to 50.00.
            Money total = Money.moneyZero;
            for (Record line : lines(txn)) {
                // Expense and item IDs are treated alike; a line in neither list is deleted.
                if (expenseLineIDsToKeep.contains(line.getID()) || itemLineIDsToKeep.contains(line.getID())) {
                    total = total.add(money(line.get("Amount")));
                }
                else {
                    companyFile.delete(line.getID());
                }
            }
            txn.set("Total", total.toStringNoSymbolNoGrouping());
            Record changed = companyFile.modify(txn);
            // The caller's builder is cleared and refilled with the edit sequence of the Record
            // that modify() returned.
            editSequence.setLength(0);
            editSequence.append(changed.get(CompanyFile.EDIT_SEQUENCE));
            return true;
        }
        catch (IOException e) {
            return fail(e);
        }
    }

    /* ---------- imports ---------- */

    public void initGetItems()
    {
        batchStart = 0;
        moreItems = true;
    }

    public boolean hasMoreIter()
    {
        return moreItems;
    }

    public boolean hasMoreItems()
    {
        return moreItems;
    }

    /**
     * The next batch of the list; the last batch ends the paging.
     */
    private <T> ArrayList<T> nextBatch(List<T> list)
    {
        // For example, 250 entries give batches 0-99, 100-199 and 200-249, and moreItems turns
        // false after the third.
        int end = Math.min(batchStart + BATCH_SIZE, list.size());
        // Math.min keeps the start within the list if the list shrank between calls, giving an
        // empty batch rather than an exception.
        ArrayList<T> batch = new ArrayList<T>(list.subList(Math.min(batchStart, end), end));
        batchStart = end;
        // An empty list ends the paging on the first call.
        if (batchStart >= list.size()) {
            moreItems = false;
        }
        return batch;
    }

    /** What an import makes of an entry of the company file: a record, or null to leave the entry out. */
    private interface EntryReader<T>
    {
        T read(Record entry) throws SQLException;
    }

    /**
     * What the import getters share: the entries (those of the next batch, when paged) made into
     * records by the reader, the ones it gives null for left out. Null, with the reason, when there
     * is no connection or this program's tables cannot be read.
     */
    private <T> ArrayList<T> read(String what, Supplier<List<Record>> entries, boolean paged, EntryReader<T> reader)
    {
        if (!isConnected()) {
            return null;
        }
        try {
            // The whole list is fetched on every call and only then cut to the current batch, so
            // it must come back in the same order each time for the batches to line up.
            List<Record> list = entries.get();
            ArrayList<T> records = new ArrayList<T>();
            // Unpaged reads take the whole list and leave batchStart and moreItems untouched.
            for (Record entry : paged ? nextBatch(list) : list) {
                T record = reader.read(entry);
                // A skipped entry still counts toward its batch, so a batch may hold fewer than
                // BATCH_SIZE records.
                if (record != null) {
                    records.add(record);
                }
            }
            return records;
        }
        catch (SQLException e) {
            fail("Could not read the " + what + ": " + e.getMessage(), ERROR_REFUSED);
            return null;
        }
    }

    /** The company file's items of the type, without the integration's generic items when asked. */
    private List<Record> itemsOf(String type, boolean withoutGeneric)
    {
        ArrayList<Record> items = new ArrayList<Record>();
        for (Record item : companyFile.list("Item")) {
            // The type is compared ignoring case, and generic items are recognized by name, also
            // ignoring case.
            if (type.equalsIgnoreCase(item.get("Type")) && !(withoutGeneric && isGenericItem(item.get("Name")))) {
                items.add(item);
            }
        }
        return items;
    }

    public ArrayList<OneToManyWrapper> getCustomers(boolean importJobs)
    {
        // All the customers, filled when they are listed: a job's parent is looked up among them.
        ArrayList<Record> customers = new ArrayList<Record>();
        // The reader is given the full customer list, so a job finds its parent even when the
        // parent falls in another batch. The sort by depth is stable, so customers of equal depth
        // keep the file's order.
        return read("customers", () -> {
            customers.addAll(companyFile.list("Customer"));
            HashMap<String, Integer> depths = new HashMap<String, Integer>();
            ArrayList<Record> wanted = new ArrayList<Record>();
            for (Record customer : customers) {
                // Depth counts the chain of parents: a top-level customer is 1, its job is 2, and
                // a job of that job is 3. Without importJobs, only depth 1 is kept.
                int depth = depth(customer, customers);
                depths.put(customer.getID(), depth);
                if (depth == 1 || importJobs) {
                    wanted.add(customer);
                }
            }
            // A job follows its parent, so the parent is saved first.
            wanted.sort(Comparator.comparing(customer -> depths.get(customer.getID())));
            return wanted;
        }, true, customer -> toCustomer(customer, customers));
    }

    private static int depth(Record customer, List<Record> customers)
    {
        int depth = 1;
        String parent = customer.get("Parent");
        // The depth < size bound stops a circular chain; two customers naming each other stop
        // after as many steps as there are customers.
        while (parent != null && parent.length() > 0 && depth < customers.size()) {
            Record parentRecord = null;
            for (Record candidate : customers) {
                // Parents are matched by name, ignoring case; when several match, the last one
                // wins.
                if (parent.equalsIgnoreCase(candidate.get("Name"))) {
                    parentRecord = candidate;
                }
            }
            if (parentRecord == null) {
                // A parent name that matches no customer ends the chain at the current depth.
                break;
            }
            depth++;
            parent = parentRecord.get("Parent");
        }
        return depth;
    }

    private OneToManyWrapper toCustomer(Record record, List<Record> customers) throws SQLException
    {
        CustomerRecord customer = CustomerManager.getInstance(dbm()).getNewRecord();
        customer.setName(record.get("Name"));
        customer.setAccountingID(record.getID());
        customer.setAccountingHash(record.get(CompanyFile.EDIT_SEQUENCE));
        customer.setDateCreated(QBUtil.qbDateTimeToDate(record.get(CompanyFile.TIME_CREATED)));
        customer.setDateLastModified(QBUtil.qbDateTimeToDate(record.get(CompanyFile.TIME_MODIFIED)));
        customer.setActiveFlag(isActive(record));
        // A missing credit limit leaves the new record's own value.
        if (record.get("CreditLimit") != null) {
            customer.setCreditLimit(money(record.get("CreditLimit")));
        }
        // Only an explicit false makes a customer tax-exempt, and only exempt customers get a
        // resale number; a missing value counts as taxable.
        boolean taxable = !"false".equalsIgnoreCase(record.get("Taxable"));
        customer.setTaxExempt(!taxable);
        customer.setTaxExemptNumber(taxable ? "" : record.getText("ResaleNumber"));
        // Terms and tax rate are matched to existing local records by name, giving 0 when none
        // matches.
        customer.setDefaultPaymentTermsID(paymentTermsID(record.get("Terms")));
        customer.setTaxRateID(taxRateID(record.get("TaxRate")));
        // The note carries the parent's ID in the accounting system.
        String parentID = "";
        // An unmatched or missing parent leaves the note empty; when several names match, the last
        // one's ID is kept.
        for (Record candidate : customers) {
            if (record.get("Parent") != null && record.get("Parent").equalsIgnoreCase(candidate.get("Name"))) {
                parentID = candidate.getID();
            }
        }
        customer.setNote(parentID);

        OneToManyWrapper wrapper = new OneToManyWrapper(customer);
        addAddresses(wrapper, record, true);
        addContacts(wrapper, record, record.get("Name"));
        if (record.get("SalesRep") != null) {
            // The sales rep is attached as a new user record holding only the initials.
            SysUserRecord salesRep = new SysUserRecord();
            salesRep.setInitials(record.get("SalesRep"));
            wrapper.addAssociation(salesRep);
        }
        addMemo(wrapper, record);
        return wrapper;
    }

    public ArrayList<OneToManyWrapper> getVendors()
    {
        return read("vendors", () -> companyFile.list("Vendor"), true, record -> {
            VendorRecord vendor = VendorManager.getInstance(dbm()).getNewRecord();
            vendor.setName(record.get("Name"));
            vendor.setAccountingID(record.getID());
            vendor.setAccountingHash(record.get(CompanyFile.EDIT_SEQUENCE));
            vendor.setDateEntered(QBUtil.qbDateTimeToDate(record.get(CompanyFile.TIME_CREATED)));
            vendor.setDateLastModified(QBUtil.qbDateTimeToDate(record.get(CompanyFile.TIME_MODIFIED)));
            vendor.setActiveFlag(isActive(record));
            vendor.setAccountNum(record.get("AccountNumber"));
            vendor.setDefaultPaymentTermsID(paymentTermsID(record.get("Terms")));
            OneToManyWrapper wrapper = new OneToManyWrapper(vendor);
            // Vendors get only the main office address.
            addAddresses(wrapper, record, false);
            addContacts(wrapper, record, record.get("Name"));
            addMemo(wrapper, record);
            return wrapper;
        });
    }

    /**
     * The bill address as the default main office (and, for a customer, bill-to) address and
     * the ship address (or the bill address) as the default ship-to address of a customer.
     */
    private void addAddresses(OneToManyWrapper wrapper, Record record, boolean customer) throws SQLException
    {
        String name = record.get("Name");
        // Each address is a new, unsaved record marked as default, named after the entity.
        wrapper.addAssociation(addressRecord(record, "Bill", name, AddressTypeConst.MAIN_OFFICE, "Main Office"));
        if (customer) {
            wrapper.addAssociation(addressRecord(record, "Bill", name, AddressTypeConst.BILLING, "Bill To"));
            String prefix = record.get("ShipAddress") != null ? "Ship" : "Bill";
            wrapper.addAssociation(addressRecord(record, prefix, name, AddressTypeConst.SHIPPING, "Ship To"));
        }
    }

    private AddressRecord addressRecord(Record record, String prefix, String name, AddressTypeConst type,
            String addressName) throws SQLException
    {
        AddressRecord address = AddressManager.getInstance(dbm()).getNewRecord();
        address.setName(name);
        address.setAddressName(addressName);
        address.setAddress(record.getText(prefix + "Address"));
        address.setCity(record.getText(prefix + "City"));
        // State and country text is looked up in local tables by code or name, giving 0 when
        // unknown.
        address.setStateID(stateID(record.get(prefix + "State")));
        address.setZip(record.getText(prefix + "Zip"));
        address.setCountryID(countryID(record.get(prefix + "Country")));
        address.setTypeID(type.getId());
        address.setDefaultFlag(true);
        return address;
    }

    private void addContacts(OneToManyWrapper wrapper, Record record, String name)
    {
        // The record's contact name, or else the entity's name, labels every contact.
        String contactName = record.get("Contact") != null ? record.get("Contact") : name;
        // The second column must name an AddressInformationTypeConst constant, because valueOf
        // throws IllegalArgumentException for any other name.
        String[][] contacts = {
            {"Phone", "MAIN"}, {"AltPhone", "OTHER"}, {"Mobile", "MOBILE"}, {"Fax", "FAX"}, {"Email", "EMAIL"},
            {"Web", "WEB"}, {"Pager", "PAGER"}, {"HomePhone", "HOME"}
        };
        for (String[] contact : contacts) {
            String value = record.get(contact[0]);
            // An empty or missing field adds no contact.
            if (value == null || value.length() == 0) {
                continue;
            }
            ContactRecord contactRecord = ContactManager.getInstance(dbm()).getNewRecord();
            contactRecord.setTypeID(AddressInformationTypeConst.valueOf(contact[1]).getId());
            contactRecord.setContactName(contactName);
            contactRecord.setDatus(value);
            contactRecord.setDefaultFlag(true);
            wrapper.addAssociation(contactRecord);
        }
    }

    private void addMemo(OneToManyWrapper wrapper, Record record)
    {
        String note = record.get("Note");
        if (note != null && note.length() > 0) {
            MemoRecord memo = MemoManager.getInstance(dbm()).getNewRecord();
            memo.setMemo(note);
            memo.setDateCreated(new Date());
            // Imported memos are stamped with the time of import and the user name QB Import.
            memo.setUserName("QB Import");
            wrapper.addAssociation(memo);
        }
    }

    public ArrayList<OneToManyWrapper> getUsers()
    {
        // The manager is fetched once, outside the reader, and serves every entry of each batch.
        SysUserManager sysUserManager = SysUserManager.getInstance(dbm());
        return read("users", () -> companyFile.list("User"), true, record -> {
            // A user already here is updated rather than added again.
            SysUserRecord user = sysUserManager.findByUsername(record.get("Name"));
            if (user == null) {
                user = sysUserManager.getNewRecord();
                user.setUserName(record.get("Name"));
            }
            user.setInitials(record.getText("Initials"));
            return new OneToManyWrapper(user);
        });
    }

    public ArrayList<OneToManyWrapper> getClasses()
    {
        return read("classes", () -> {
            // colons() gives -1 for no parent, so top-level classes sort before every child. For
            // example, the parents "", "A" and "A:B" give -1, 0 and 1.
            List<Record> classes = companyFile.list("Class");
            // A parent (full name "A") comes before its children ("A:B").
            classes.sort(Comparator.comparingInt(record -> colons(record.get("Parent"))));
            return classes;
        }, true, record -> {
            QBClassRecord qbClass = QBClassManager.getInstance(dbm()).getNewRecord();
            qbClass.setName(record.get("Name"));
            qbClass.setActiveFlag(isActive(record));
            OneToManyWrapper wrapper = new OneToManyWrapper(qbClass);
            // The parent's full name is attached as a plain String association.
            if (record.get("Parent") != null && record.get("Parent").length() > 0) {
                wrapper.addAssociation(record.get("Parent"));
            }
            return wrapper;
        });
    }

    private static int colons(String name)
    {
        if (name == null || name.length() == 0) {
            return -1;
        }
        int count = 0;
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == ':') {
                count++;
            }
        }
        return count;
    }

    public ArrayList<OneToManyWrapper> getInventory(boolean importQuantities)
    {
        return items("Inventory", PartTypeConst.INVENTORY, importQuantities);
    }

    public Collection<OneToManyWrapper> getInventoryAssemblies()
    {
        return items("Assembly", PartTypeConst.INVENTORY, false);
    }

    public Collection<OneToManyWrapper> getOtherChargeItems()
    {
        return items("OtherCharge", PartTypeConst.MISC, false);
    }

    public Collection<OneToManyWrapper> getServiceItems()
    {
        return items("Service", PartTypeConst.SERVICE, false);
    }

    public Collection<OneToManyWrapper> getNonInventory()
    {
        return items("NonInventory", PartTypeConst.NON_INVENTORY, false);
    }

    /**
     * The items of that type as parts with their products (and the preferred vendor's part); the
     * generic items of the integration and the items already imported (a part of their number is
     * here) are left out. An assembly also carries its components.
     */
    private ArrayList<OneToManyWrapper> items(String type, PartTypeConst partType, boolean importQuantities)
    {
        // An item is skipped when a local part's number equals its name.
        PartManager partManager = PartManager.getInstance(dbm());
        // Left out of the batch rather than of the list, so that the batches of the list stay the
        // same while the imports of the earlier ones are saved.
        return read("items", () -> itemsOf(type, true), true,
                item -> partManager.findByNum(item.get("Name")) == null ? toPart(item, partType, importQuantities) : null);
    }

    private OneToManyWrapper toPart(Record item, PartTypeConst partType, boolean importQuantities) throws SQLException
    {
        // A missing UOM falls back to Each, and to ID 1 when the UOM table has no match.
        int uomID = uomID(item.get("UOM"));
        // The product takes the sales description and the part the purchase description. Purchase
        // falls back to sales, and sales falls back to the name.
        String salesDesc = item.get("Desc") != null ? item.get("Desc") : item.get("Name");
        String purchaseDesc = item.get("PurchaseDesc") != null ? item.get("PurchaseDesc") : salesDesc;
        Money cost = money(item.get("Cost"));

        PartRecord part = PartManager.getInstance(dbm()).getNewRecord();
        part.setNum(item.get("Name"));
        part.setDescription(purchaseDesc);
        part.setTypeID(partType.getId());
        part.setUomID(uomID);
        part.setStdCost(cost);
        // Inventory parts take the asset account and other types the expense account, both stored
        // as the inventory account ID.
        part.setInventoryAccountID(accountID(item.get(partType == PartTypeConst.INVENTORY ? "AssetAccount" : "ExpenseAccount")));
        part.setCogsAccountID(accountID(item.get("CogsAccount")));
        // The quantity on hand travels in the cycle count tolerance.
        part.setCycleCountTol(importQuantities ? quantity(item.get("QtyOnHand")) : Quantity.quantityZero);

        ProductRecord product = ProductManager.getInstance(dbm()).getNewRecord();
        product.setNum(item.get("Name"));
        product.setDescription(salesDesc);
        product.setUOMID(uomID);
        product.setPrice(money(item.get("Price")));
        product.setIncomeAccountID(accountID(item.get("IncomeAccount")));
        product.setActiveFlag(isActive(item));
        product.setTaxableFlag(!"false".equalsIgnoreCase(item.get("Taxable")));
        product.setDefaultSOItemType(SOItemTypeConst.SALE.getId());
        product.setAccountingID(item.getID());
        product.setAccountingHash(item.get(CompanyFile.EDIT_SEQUENCE));
        product.setDateCreated(QBUtil.qbDateTimeToDate(item.get(CompanyFile.TIME_CREATED)));
        product.setDateLastModified(QBUtil.qbDateTimeToDate(item.get(CompanyFile.TIME_MODIFIED)));

        OneToManyWrapper wrapper = new OneToManyWrapper(part);
        wrapper.addAssociation(product);
        if (item.get("PreferredVendor") != null) {
            VendorPartsRecord vendorPart = VendorPartsManager.getInstance(dbm()).getNewRecord();
            vendorPart.setVendorPartNumber(item.getText("VendorPartNumber"));
            vendorPart.setLastCost(cost);
            vendorPart.setDefaultFlag(true);
            wrapper.addAssociation(vendorPart);
            // The preferred vendor is named as a String association with the prefix VP|, next to
            // the vendor part record.
            wrapper.addAssociation("VP|" + item.get("PreferredVendor"));
        }
        return wrapper;
    }

    private static boolean isGenericItem(String name)
    {
        for (String[] item : GENERIC_ITEMS) {
            if (item[0].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public Collection<CarrierRecord> getShipMethods()
    {
        return read("ship methods", () -> companyFile.list("ShipMethod"), true, record -> {
            CarrierRecord carrier = CarrierManager.getInstance(dbm()).getNewRecord();
            carrier.setName(record.get("Name"));
            return carrier;
        });
    }

    public Collection<ItemAdjustRecord> getDiscountItems()
    {
        return read("discounts", () -> itemsOf("Discount", true), true, item -> {
            ItemAdjustRecord discount = ItemAdjustManager.getInstance(dbm()).getNewRecord();
            discount.setName(item.get("Name"));
            discount.setDescription(item.getText("Desc"));
            // A rate ending in % is a percentage discount, any other an amount.
            String rate = item.getText("Rate").trim();
            // For example, a rate of "2.5%" gives a percentage of 2.5, while "10.00" gives an
            // amount of 10.00.
            if (rate.endsWith("%")) {
                discount.setTypeID(DISCOUNT_PERCENTAGE);
                discount.setPercentage(quantity(rate.substring(0, rate.length() - 1)));
            }
            else {
                discount.setTypeID(DISCOUNT_AMOUNT);
                discount.setAmount(money(rate));
            }
            // Unlike products, a discount is taxable only when Taxable says true.
            discount.setTaxableFlag("true".equalsIgnoreCase(item.get("Taxable")));
            // The one item account serves as both the income and the expense account.
            discount.setIncomeAsAccountID(accountID(item.get("Account")));
            discount.setExpenseAsAccountID(accountID(item.get("Account")));
            return discount;
        });
    }

    /**
     * Groups as kits: a product with its list of kit items, each naming (in its description) the
     * product, tax rate or discount it stands for; the module resolves them by that name.
     */
    public Collection<OneToManyWrapper> getInventoryGroups()
    {
        // Generic items are not excluded here, unlike in the other item imports.
        return read("groups", () -> itemsOf("Group", false), true, group -> {
            ProductRecord kit = ProductManager.getInstance(dbm()).getNewRecord();
            kit.setNum(group.get("Name"));
            kit.setDescription(group.get("Desc") != null ? group.get("Desc") : group.get("Name"));
            kit.setUOMID(uomID(group.get("UOM")));
            kit.setKitFlag(true);
            kit.setActiveFlag(isActive(group));
            kit.setDefaultSOItemType(SOItemTypeConst.SALE.getId());
            kit.setAccountingID(group.getID());
            kit.setAccountingHash(group.get(CompanyFile.EDIT_SEQUENCE));
            ArrayList<KitItemRecord> kitItems = new ArrayList<KitItemRecord>();
            // Components are separated by semicolons, and anything from a colon onward is dropped.
            // For example, "Widget:2; Tax" gives Widget and Tax.
            for (String component : group.getText("Components").split(";")) {
                String name = component.contains(":") ? component.substring(0, component.indexOf(':')).trim()
                        : component.trim();
                if (name.length() == 0) {
                    continue;
                }
                KitItemRecord kitItem = KitItemManager.getInstance(dbm()).getNewRecord();
                kitItem.setDescription(name);
                // A positive ID marks the kind of line; the module looks the record up by the name.
                Record componentItem = companyFile.find("Item", "Name", name);
                // A sales tax of that name takes precedence over an item, a discount item comes
                // next, and anything else is taken as a product.
                if (companyFile.find("SalesTax", "Name", name) != null) {
                    kitItem.setTaxRateID(1);
                }
                else if (componentItem != null && "Discount".equalsIgnoreCase(componentItem.get("Type"))) {
                    kitItem.setDiscountID(1);
                }
                else {
                    kitItem.setProductID(1);
                }
                kitItems.add(kitItem);
            }
            OneToManyWrapper wrapper = new OneToManyWrapper(kit);
            wrapper.addAssociation(kitItems);
            return wrapper;
        });
    }

    public Collection<OneToManyWrapper> getSalesTaxRates()
    {
        TaxRateManager taxRateManager = TaxRateManager.getInstance(dbm());
        // Not paged, so the full list is read on every call.
        return read("sales tax rates", () -> companyFile.list("SalesTax"), false, record -> {
            // A rate already here is not added again.
            if (taxRateManager.findByName(record.get("Name")) != null) {
                return null;
            }
            TaxRateRecord taxRate = taxRateManager.getNewRecord();
            taxRate.setName(record.get("Name"));
            taxRate.setDescription(record.getText("Desc"));
            // Without a code, the name serves as the code.
            taxRate.setCode(record.get("Code") != null ? record.get("Code") : record.get("Name"));
            // The percentage is stored as a fraction, so 8.25 becomes 0.0825.
            taxRate.setRate(quantity(record.get("Rate")).doubleValue() / 100);
            OneToManyWrapper wrapper = new OneToManyWrapper(taxRate);
            if (record.get("Agency") != null) {
                // The agency's name is attached as a plain String.
                wrapper.addAssociation(record.get("Agency"));
            }
            return wrapper;
        });
    }

    public ArrayList<PaymentTermsRecord> getPaymentTerms()
    {
        return read("terms", () -> companyFile.list("Terms"), false, record -> {
            // Terms already here are not added again.
            if (paymentTermsID(record.get("Name")) > 0) {
                return null;
            }
            PaymentTermsRecord paymentTerms = PaymentTermsManager.getInstance(dbm()).getNewRecord();
            paymentTerms.setName(record.get("Name"));
            paymentTerms.setActiveFlag(isActive(record));
            return paymentTerms;
        });
    }

    public boolean getCompanyInfo(CompanyRecord companyRecord, AddressRecord addressRecord, CompanyInfo companyInfo,
            Collection<ContactRecord> contacts)
    {
        if (!isConnected()) {
            return false;
        }
        // Only the first Company record is used.
        List<Record> companies = companyFile.list("Company");
        if (companies.isEmpty()) {
            return fail("The QuickBooks company file holds no company information.", ERROR_NOT_FOUND);
        }
        // This check comes after the company check, so an empty file reports ERROR_NOT_FOUND even
        // when no records were passed.
        if (companyRecord == null || addressRecord == null) {
            return fail("This program has no company record to fill.", ERROR_REFUSED);
        }
        try {
            Record company = companies.get(0);
            companyRecord.setName(company.get("Name"));
            addressRecord.setName(company.get("Name"));
            addressRecord.setAddress(company.getText("Address"));
            addressRecord.setCity(company.getText("City"));
            addressRecord.setStateID(stateID(company.get("State")));
            addressRecord.setZip(company.getText("Zip"));
            addressRecord.setCountryID(countryID(company.get("Country")));
            // Flags count only when their text is true, ignoring case.
            companyInfo.setTrackingSalesTax("true".equalsIgnoreCase(company.get("TrackingSalesTax")));
            companyInfo.setTrackingClasses("true".equalsIgnoreCase(company.get("TrackingClasses")));
            companyInfo.setTaxableSalesTaxCodeRef(company.get("TaxableCode"));
            companyInfo.setNonTaxableSalesTaxCodeRef(company.get("NonTaxableCode"));
            // A throwaway wrapper lets addContacts() build the contact records, which are then
            // copied into the caller's collection.
            OneToManyWrapper holder = new OneToManyWrapper(companyRecord);
            addContacts(holder, company, company.get("Name"));
            for (Object contact : holder.getAssociations()) {
                // The cast holds because addContacts() adds only ContactRecords to the wrapper.
                contacts.add((ContactRecord) contact);
            }
            return true;
        }
        catch (SQLException e) {
            return fail("Could not read the company information: " + e.getMessage(), ERROR_REFUSED);
        }
    }

    /* ---------- lookups and conversions ---------- */

    private DBManager dbm()
    {
        return module.getDBManager();
    }

    private int paymentTermsID(String name) throws SQLException
    {
        if (name == null || name.length() == 0) {
            return 0;
        }
        // Names are matched ignoring case and the first match wins; 0 means none.
        ArrayList<PaymentTermsRecord> found = dbm().readRecords(PaymentTermsRecord.class,
                "SELECT * FROM PaymentTerms WHERE UPPER(name) = UPPER(?)", name);
        return found.isEmpty() ? 0 : found.get(0).getID();
    }

    private int taxRateID(String name) throws SQLException
    {
        if (name == null || name.length() == 0) {
            return 0;
        }
        TaxRateRecord taxRate = TaxRateManager.getInstance(dbm()).findByName(name);
        return taxRate == null ? 0 : taxRate.getID();
    }

    /**
     * This program's account for the company file's account name; 0 when there is none.
     */
    private int accountID(String name) throws SQLException
    {
        ASAccountRecord account = localAccount(name);
        return account == null ? 0 : account.getID();
    }

    private int uomID(String name) throws SQLException
    {
        if (name == null || name.length() == 0) {
            name = "Each";
        }
        // The same value is matched against both name and code.
        return firstID("SELECT id FROM UOM WHERE UPPER(name) = UPPER(?) OR UPPER(code) = UPPER(?)", name, 1);
    }

    private int stateID(String code) throws SQLException
    {
        if (code == null || code.length() == 0) {
            return 0;
        }
        return firstID("SELECT id FROM State WHERE UPPER(code) = UPPER(?) OR UPPER(name) = UPPER(?)", code, 0);
    }

    private int countryID(String code) throws SQLException
    {
        if (code == null || code.length() == 0) {
            return 0;
        }
        return firstID("SELECT id FROM Country WHERE UPPER(abbreviation) = UPPER(?) OR UPPER(name) = UPPER(?)", code, 0);
    }

    private int firstID(String sql, String value, int none) throws SQLException
    {
        // The same value fills both placeholders, so either column may match.
        ResultSet rs = dbm().select(sql, value, value);
        try {
            return rs.next() ? rs.getInt(1) : none;
        }
        finally {
            // Closing the statement also closes its result set, whether or not a row was found.
            rs.getStatement().close();
        }
    }

    private String stateCode(int stateID) throws IOException
    {
        return code("SELECT code FROM State WHERE id = ?", stateID);
    }

    private String countryCode(int countryID) throws IOException
    {
        return code("SELECT abbreviation FROM Country WHERE id = ?", countryID);
    }

    /**
     * The code of the state or country, or null when there is none.
     *
     * @throws IOException when it cannot be read, so the change is refused
     */
    private String code(String sql, int id) throws IOException
    {
        // An ID of 0 or less means unset and skips the query.
        if (id <= 0) {
            return null;
        }
        try {
            ResultSet rs = dbm().select(sql, Integer.valueOf(id));
            try {
                return rs.next() ? rs.getString(1) : null;
            }
            finally {
                rs.getStatement().close();
            }
        }
        catch (SQLException e) {
            throw new IOException("Could not read a state or country: " + e.getMessage(), e);
        }
    }

    private static boolean isActive(Record record)
    {
        // Only an explicit false counts as inactive, so a missing IsActive counts as active.
        return !"false".equalsIgnoreCase(record.get("IsActive"));
    }

    private static Money money(String text)
    {
        // Null or blank text gives zero; other text is trimmed and passed to Money's constructor.
        return text == null || text.trim().length() == 0 ? Money.moneyZero : new Money(text.trim());
    }

    private static Quantity quantity(String text)
    {
        return text == null || text.trim().length() == 0 ? Quantity.quantityZero : new Quantity(text.trim());
    }

    private static int number(String text)
    {
        try {
            // Used for numbering, where unreadable text counts as 0 rather than failing.
            return text == null ? 0 : Integer.parseInt(text.trim());
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String text(String value)
    {
        return value == null ? "" : value;
    }
}
