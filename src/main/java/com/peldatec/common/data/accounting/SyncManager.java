/*
 * Reconciles the ASAccount table with the account list the driver returns, in one transaction on
 * the module's database. The driver list is read first. Each account is matched to a row by its
 * accounting ID, or else by name, and the row is written unless it is unchanged since the stored
 * sync time. Rows whose accounting ID the list no longer has are then deactivated. The sync time
 * is stored and the work committed only after both passes. An SQL or type failure rolls everything
 * back, including the time, so the next call starts again from the previous sync.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.common.tables.asaccount.ASAccountManager;
import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.sysproperties.SysPropertiesManager;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.acctdriver.IAccountingDriver;
import com.peldatec.jdbm.DBManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * Brings this program's copy of the accounting system's lists (the ASAccount table) up to date
 * through a connected driver. The time of the last account sync is kept in the system property
 * "Acct Last Sync Time Accounts" (milliseconds); accounts not changed since then are left alone,
 * unless a full import is asked for.
 */
public class SyncManager
{
    private static final Log logger = LogFactory.getLog(SyncManager.class);

    private static final String PROPERTY_LAST_SYNC_ACCOUNTS = "Acct Last Sync Time Accounts";

    private final AccountingModule module;
    private final IAccountingDriver driver;
    /**
     * Starts empty and is set only on a failure; a later successful call leaves the earlier reason
     * in place.
     */
    private String errorMessage = "";

    public SyncManager(AccountingModule module, IAccountingDriver driver)
    {
        this.module = module;
        this.driver = driver;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    /**
     * Syncs every list the export relies on: the accounts.
     */
    public boolean syncAll()
    {
        return syncAccounts(false);
    }

    /**
     * Adds the accounts of the accounting system that are not in the ASAccount table, updates
     * those changed since the last sync (all of them when importAccounts is set, which also
     * counts the active ones for the import's progress), and marks inactive the ones the
     * accounting system no longer has. Committed at the end; false, with the reason in
     * getErrorMessage(), when the list cannot be read or stored.
     */
    public boolean syncAccounts(boolean importAccounts)
    {
        // A null list means the driver delivered none; no row is touched, and the driver's own
        // message is passed on.
        ArrayList<QBAccount> accounts = driver.getAccountList();
        if (accounts == null) {
            errorMessage = driver.getErrorMessage();
            return false;
        }
        DBManager dbManager = module.getDBManager();
        ASAccountManager asAccountManager = ASAccountManager.getInstance(dbManager);
        // Taken before any row is written, and stored at the end as the new last-sync time in
        // milliseconds since the epoch.
        Date syncTime = new Date();
        try {
            Date lastSync = null;
            // With importAccounts the property is not read, so lastSync stays null, no account is
            // skipped and every row is rewritten.
            String lastSyncValue = importAccounts ? null
                    : SysPropertiesManager.getInstance(dbManager).getSysProperties(PROPERTY_LAST_SYNC_ACCOUNTS);
            // A missing or empty property also leaves lastSync null, which means the same full
            // rewrite.
            if (lastSyncValue != null && lastSyncValue.length() > 0) {
                lastSync = new Date(Long.parseLong(lastSyncValue));
            }

            int numActive = 0;
            // Collects every ID the accounting system still lists, for the deactivation pass
            // below.
            HashSet<String> accountingIDs = new HashSet<String>();
            for (QBAccount account : accounts) {
                accountingIDs.add(account.getAccountingID());
                if (account.isActive()) {
                    numActive++;
                }
                ArrayList<ASAccountRecord> found = dbManager.readRecords(ASAccountRecord.class,
                        "SELECT * FROM ASAccount WHERE accountingID = ?", account.getAccountingID());
                // An account that no row holds by ID falls back to a row of the same name, so an
                // existing row is adopted instead of being duplicated.
                ASAccountRecord record = found.isEmpty() ? asAccountManager.findByName(account.getName()) : found.get(0);
                // Skipped only when the row exists, the account last changed before the last sync
                // and the row already carries this ID; a row found by name has another ID or none,
                // so it is always rewritten to take this one.
                if (record != null && lastSync != null && account.getDateLastModified() != null
                        && account.getDateLastModified().before(lastSync)
                        && account.getAccountingID().equals(record.getAccountingID())) {
                    continue;
                }
                if (record == null) {
                    // With no match at all, a new row is made and then filled like an existing
                    // one.
                    record = asAccountManager.getNewRecord();
                }
                record.setName(account.getName());
                record.setAccountNumber(account.getAccountNumber());
                record.setTypeID(account.getAccountType().getID());
                record.setActiveFlag(account.isActive());
                record.setAccountingID(account.getAccountingID());
                record.setAccountingHash(account.getEditSequence());
                record.setDateCreated(account.getDateCreated());
                record.setDateLastModified(account.getDateLastModified());
                module.saveASAccountRecord(record);
            }

            // Accounts the accounting system no longer has cannot be used any more.
            for (ASAccountRecord record : asAccountManager.getAll()) {
                // Rows without an accounting ID were never linked and are left alone; rows that
                // are already inactive are not saved again.
                if (record.isActiveFlag() && record.getAccountingID() != null && record.getAccountingID().length() > 0
                        && !accountingIDs.contains(record.getAccountingID())) {
                    record.setActiveFlag(false);
                    module.saveASAccountRecord(record);
                }
            }

            if (importAccounts) {
                // Receives the number of active accounts listed, inactive ones excluded, and only
                // on an import.
                module.setImportableAccounts(numActive);
            }
            // Written before the commit, in the same transaction, so it takes effect only together
            // with the row changes.
            module.setSystemProperties(PROPERTY_LAST_SYNC_ACCOUNTS, Long.toString(syncTime.getTime()));
            module.commit();
        }
        catch (SQLException e) {
            // Undoes every row saved so far and the new sync time; the method then reports false
            // with the reason kept in errorMessage.
            module.rollback();
            logger.error(e.getMessage());
            errorMessage = "Unable to store the accounts of the accounting system: " + e.getMessage();
            return false;
        }
        catch (InvalidTypeException e) {
            // Handled exactly like the SQL failure.
            module.rollback();
            logger.error(e.getMessage());
            errorMessage = "Unable to store the accounts of the accounting system: " + e.getMessage();
            return false;
        }
        return true;
    }
}
