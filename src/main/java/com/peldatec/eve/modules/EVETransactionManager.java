/*
 * Gives the logic beans, which are not modules, write access to the shared DBManager and to the
 * user of the current request. Saves and deletes go straight to the DBManager, and the user is
 * read from the EVESession bound to the calling thread.
 */
package com.peldatec.eve.modules;

import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.DBManager;

import java.sql.SQLException;

/**
 * The transaction of the logic beans (a Spring bean, see ConfigEveThread): they write records
 * through it, on the server's DBManager, for the user of the current request.
 */
public class EVETransactionManager
{
    /**
     * The same DBManager the modules use, so writes made here join the current request's
     * uncommitted transaction.
     */
    private final DBManager dbManager;

    public EVETransactionManager(DBManager dbManager)
    {
        this.dbManager = dbManager;
    }

    public DBManager getDBManager()
    {
        return dbManager;
    }

    /**
     * Inserts or updates the record; its table's hooks run, and a hook's veto is an SQLException.
     */
    public void save(BaseRecord record) throws SQLException
    {
        dbManager.save(record);
    }

    /**
     * Deletes the record; its table's hooks run, and a hook's veto is an SQLException.
     */
    public void delete(BaseRecord record) throws SQLException
    {
        dbManager.delete(record);
    }

    /**
     * The ID of the user the current request runs for.
     *
     * @throws IllegalStateException when the calling thread runs no user's request
     */
    public int getUserID()
    {
        // Same rule as EVEModule.getUserID: only a thread the server bound to a request has a
        // user.
        EVESession session = EVESession.getCurrent();
        if (session == null) {
            throw new IllegalStateException("No session: the thread runs no user's request");
        }
        return session.getUserID();
    }
}
