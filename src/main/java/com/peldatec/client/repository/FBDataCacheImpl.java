/*
 * Builds list-data broadcast events and stores the lists such events carry on the receiving side.
 * The two static factories differ only in the handler name they put into the event location, and
 * both go through listBroadcast, which packs the ID and the list. Each instance keeps one list per
 * ID, which receive replaces wholesale and getFullList reads back. Both methods are synchronized
 * on the instance, so a reader never sees the map in the middle of an update.
 */
package com.peldatec.client.repository;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The lists a client keeps from a server, by list ID: the list data the server sends (replies of
 * type 105 and the broadcasts made here) carry the list ID as "objectID" and the whole list as
 * "repositoryData". A module that changed a list broadcasts it with {@link #recordBroadcastRefresh}
 * or {@link #recordBroadcastUpdate}; every connected client stores it in place of the one it held.
 */
public class FBDataCacheImpl
{
    /** The module name the list broadcasts come from. */
    public static final String MODULE_NAME = "FBDataCache";

    /**
     * One list reference per ID; a newer list replaces the old reference and is never merged into
     * it.
     */
    private final HashMap<Integer, List<?>> lists = new HashMap<Integer, List<?>>();

    /**
     * The broadcast of a list whose entries changed: the whole list as it is now.
     */
    public static EVEvent recordBroadcastRefresh(String serverName, int listID, List<?> data)
    {
        return listBroadcast(serverName, "recordBroadcastRefresh", listID, data);
    }

    /**
     * The broadcast of a list the server rebuilt from scratch: the whole new list.
     */
    public static EVEvent recordBroadcastUpdate(String serverName, int listID, List<?> data)
    {
        return listBroadcast(serverName, "recordBroadcastUpdate", listID, data);
    }

    private static EVEvent listBroadcast(String serverName, String handler, int listID, List<?> data)
    {
        EVEvent event = new EVEvent(new EventLocation(serverName, MODULE_NAME, handler), null,
                MesgConst.MESG_LIST_DATA, 0);
        event.add("objectID", listID);
        event.addList("repositoryData", data);
        return event;
    }

    /**
     * Stores the list an event carries ("objectID" and a list under "repositoryData"), in place of
     * the one held under that ID.
     *
     * @return whether the event carried a list
     */
    public synchronized boolean receive(EVEvent event)
    {
        // The list is read only when the ID key is present. An event with a list but no ID, an ID
        // but no list, or a value that is not a List is refused, and the map is left unchanged.
        Object data = event.contains("objectID") ? event.getObject("repositoryData") : null;
        if (!(data instanceof List)) {
            return false;
        }
        lists.put(Integer.valueOf(event.getInt("objectID")), (List<?>) data);
        return true;
    }

    /**
     * The whole list last received under the ID; an empty list when none was received.
     */
    public synchronized List<?> getFullList(int listID)
    {
        List<?> list = lists.get(Integer.valueOf(listID));
        // An absent ID yields a new empty list on each call, so callers never get null, but
        // anything added to that list is not kept. A held list is returned as the same reference
        // that was stored.
        return list == null ? new ArrayList<Object>() : list;
    }
}
