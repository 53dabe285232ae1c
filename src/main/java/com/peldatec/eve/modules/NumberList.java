/*
 * Caches one table's rows as list items of ID and number, sorted by number, loaded on the first
 * get and kept until cleared. get and clear share the object's lock, so a reader never sees a
 * half-built list. bigRefresh clears the cache, reloads it through get and broadcasts the new list
 * to the clients under the list ID.
 */
package com.peldatec.eve.modules;

import com.jdc.components.DefaultListItem;
import com.peldatec.client.repository.FBDataCacheImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A list the clients cache of a table's rows (ID and number), built once from the database and
 * built again and sent to the clients on a big refresh: the parts' and the products'.
 */
class NumberList
{
    private static final Log logger = LogFactory.getLog(NumberList.class);

    private final String table;
    private final int listID;

    /** The cached list; null until built. */
    private ArrayList<DefaultListItem> data = null;

    NumberList(String table, int listID)
    {
        this.table = table;
        this.listID = listID;
    }

    synchronized void clear()
    {
        data = null;
    }

    synchronized ArrayList<DefaultListItem> get(EVEModule module) throws SQLException
    {
        if (data == null) {
            // The table name goes straight into the SQL text. Rows come back ordered by num, which
            // is also the column RepositoryUtil.createList is told to use.
            ResultSet rs = module.getDBManager().select("SELECT ID, num FROM " + table + " ORDER BY num", new Object[0]);
            try {
                data = RepositoryUtil.createList(rs, "num");
            }
            finally {
                // Closing the statement also closes its result set under JDBC. The finally block
                // runs even when building the list throws, and data then stays null.
                rs.getStatement().close();
            }
        }
        // Callers get a copy, so they can reorder or change their list without touching the cache.
        return new ArrayList<DefaultListItem>(data);
    }

    void bigRefresh(EVEModule module)
    {
        clear();
        try {
            module.getBroadcaster().broadcastEvent(
                    FBDataCacheImpl.recordBroadcastUpdate(module.getBroadcaster().getServerName(), listID, get(module)));
        }
        catch (SQLException e) {
            // On failure the error is only logged: nothing is broadcast, and data stays null until
            // the next get runs the query again.
            logger.error("Cannot rebuild the list of the " + table + " table", e);
        }
    }
}
