/*
 * Stores and reads the memos attached to other modules' records, keyed by a pair of table ID and
 * record ID. Reads go through MemoManager.findAllByTableAndRecord. Writes go through saveMemos,
 * which stamps each memo with the pair before saving and uses the inherited save and delete, so
 * the table hooks run. Each public entry point catches SQLException and rethrows it through
 * failure, tagged with the kind of database operation and the pair.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.tables.memo.MemoManager;
import com.peldatec.common.tables.memo.MemoRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

/**
 * The memos of the records of other modules (a customer, vendor, company, sales order, product
 * ...): Memo rows named by the record's table ID and ID. Nothing is committed here; the calling
 * module commits with its own work. A database failure is thrown as an ExceptionMainFree, so that
 * the callers, which build their answers from several sources, need not declare it.
 */
public class EveMemoModule extends EVEModule
{
    public static final String MODULE_NAME = "EveMemo";

    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_EDIT = MODULE_NAME + "-Edit";
    public static final String ACCESS_DELETE = MODULE_NAME + "-Delete";
    public static final String[] ACCESS_KEY_LIST = {ACCESS_VIEW, ACCESS_EDIT, ACCESS_DELETE};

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
     * The memos of the record, oldest first.
     */
    public ArrayList<MemoRecord> putMemos(int tableID, int recordID)
    {
        try {
            // A new MemoManager is built over the module's DBManager on each call.
            return new MemoManager(getDBManager()).findAllByTableAndRecord(tableID, recordID);
        }
        catch (SQLException e) {
            // deleteMemos also reaches this through its listing, so a failed listing there
            // surfaces as DB_RETRIEVE, not DB_DELETE.
            throw failure(CodeErrorConst.DB_RETRIEVE, tableID, recordID, e);
        }
    }

    /**
     * Puts the memos of the record in the response, under KeyConst.MEMO_LIST.
     */
    public void putMemos(EVEvent response, int tableID, int recordID)
    {
        response.addObject(KeyConst.MEMO_LIST, putMemos(tableID, recordID));
    }

    /**
     * Saves the memos the request carries (KeyConst.MEMOS) on the record and deletes those of
     * KeyConst.MEMOS_DELETE.
     */
    public void update(EVEvent request, int tableID, int recordID)
    {
        // Both keys are cast to RecordCore arrays; a null under either key skips that half of the
        // work in saveMemos.
        updateMemos((RecordCore[]) request.getObject(KeyConst.MEMOS), (RecordCore[]) request.getObject(KeyConst.MEMOS_DELETE),
                tableID, recordID);
    }

    /**
     * Saves the memos on the record and deletes the deleted ones; either array may be null.
     */
    public void update(RecordCore[] memos, RecordCore[] deletes, int tableID, int recordID)
    {
        updateMemos(memos, deletes, tableID, recordID);
    }

    /**
     * Saves the memos on the record (a new one is dated now and signed by the request's user) and
     * deletes the stored ones among the deleted; either array may be null.
     */
    public void updateMemos(RecordCore[] memos, RecordCore[] deletes, int tableID, int recordID)
    {
        MemoManager memoManager = new MemoManager(getDBManager());
        try {
            saveMemos(memoManager, memos, deletes, tableID, recordID);
        }
        catch (SQLException e) {
            throw failure(CodeErrorConst.DB_SAVE, tableID, recordID, e);
        }
    }

    private void saveMemos(MemoManager memoManager, RecordCore[] memos, RecordCore[] deletes, int tableID, int recordID)
            throws SQLException
    {
        if (memos != null) {
            for (RecordCore core : memos) {
                // getRecord turns each core into a record that is either new or already stored,
                // and isNew below tells them apart.
                MemoRecord memo = memoManager.getRecord(core);
                // The pair is set on every memo, stored ones included, so a memo sent with this
                // record is attached to it whatever it held before.
                memo.setTableID(tableID);
                memo.setRecordID(recordID);
                if (memo.isNew()) {
                    memo.setDateCreated(new Date());
                    // Without a session, for example when called outside a request, the memo is
                    // still saved but with no user name, since getVariable would throw.
                    if (getSession() != null) {
                        memo.setUserName((String) getVariable("username"));
                    }
                }
                save(memo);
            }
        }
        if (deletes != null) {
            for (RecordCore core : deletes) {
                MemoRecord memo = memoManager.getRecord(core);
                // A core that never reached the database has nothing to delete, so new records are
                // skipped silently.
                if (!memo.isNew()) {
                    delete(memo);
                }
            }
        }
    }

    /**
     * Deletes every memo of the record.
     */
    public void deleteMemos(int tableID, int recordID)
    {
        try {
            // Loads the whole list first, then deletes memo by memo so each memo's table hooks
            // run.
            for (MemoRecord memo : putMemos(tableID, recordID)) {
                delete(memo);
            }
        }
        catch (SQLException e) {
            throw failure(CodeErrorConst.DB_DELETE, tableID, recordID, e);
        }
    }

    private static ExceptionMainFree failure(CodeErrorConst error, int tableID, int recordID, SQLException e)
    {
        // The message reads, for example, "The memos of record 12 of table 3: " followed by the
        // SQL message, and the SQLException is kept as the cause.
        return new ExceptionMainFree(CodeObjectConst.UNKNOWN, error, "The memos of record " + recordID + " of table "
                + tableID + ": " + e.getMessage(), e);
    }
}
