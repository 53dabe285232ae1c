/*
 * Static helpers for client-side lists: one builds the event that tells clients a table's records
 * changed, the other turns a result set into ID and name list entries.
 */
package com.peldatec.eve.modules;

import com.jdc.components.DefaultListItem;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Helpers for the data the clients keep in their repositories: lists of choices, and the
 * broadcasts that tell clients a list changed.
 */
public class RepositoryUtil
{
    /**
     * Private, so the class is never instantiated.
     */
    private RepositoryUtil()
    {
    }

    /**
     * The broadcast telling clients that records of a table (or of a module's list) changed, so
     * that they reload them: type 550 from the module that changed them, with "tableID" and, when
     * given, "recordIDs". No record IDs means the whole list changed.
     */
    public static EVEvent changedRecordBroadcast(EventLocation source, int tableID, ArrayList<Integer> recordIDs)
    {
        // No destination is given, which is what makes the event a broadcast.
        EVEvent event = EVEventUtil.createEvent(source, null, MesgConst.MESG_RECORD_CHANGED, 0);
        event.add("tableID", tableID);
        // A null list leaves the key out; an empty list is still sent under "recordIDs".
        if (recordIDs != null) {
            event.add("recordIDs", recordIDs);
        }
        return event;
    }

    /**
     * A list entry for each row of the result set: its "ID" column and the named column, in the
     * rows' order. The caller closes the result set.
     */
    public static ArrayList<DefaultListItem> createList(ResultSet rs, String nameColumn) throws SQLException
    {
        ArrayList<DefaultListItem> list = new ArrayList<DefaultListItem>();
        // Reads from the cursor's current position to the end; an empty result gives an empty
        // list.
        while (rs.next()) {
            list.add(new DefaultListItem(rs.getInt("ID"), rs.getString(nameColumn)));
        }
        return list;
    }
}
