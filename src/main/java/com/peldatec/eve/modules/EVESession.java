/*
 * Holds one user's ID and connection variables for a request and binds it to the thread running
 * that request. Code anywhere on that thread can read it without passing it along, and a thread
 * that never set one reads null.
 */
package com.peldatec.eve.modules;

import java.util.HashMap;

/**
 * The logged-in user a request runs for: the user's ID and the variables of the connection
 * ("username", "UserID" and "userLocationGroups", the IDs of the location groups the user may
 * work in, as an Object[]).
 * <p>
 * The server sets the session of each request on the thread that runs it ({@link #setCurrent});
 * modules read it through {@link EVEModule#getSession()}.
 */
public class EVESession
{
    /**
     * Each thread sees only the session it set itself, so concurrent requests on different threads
     * never see each other's user.
     */
    private static final ThreadLocal<EVESession> current = new ThreadLocal<EVESession>();

    private final int userID;
    private final HashMap<String, Object> variables = new HashMap<String, Object>();

    public EVESession(int userID, String userName, Object[] userLocationGroups)
    {
        this.userID = userID;
        // The ID is kept both as a field and, boxed, as the "UserID" variable, so getUserID and
        // getVariable("UserID") agree.
        variables.put("UserID", Integer.valueOf(userID));
        variables.put("username", userName);
        variables.put("userLocationGroups", userLocationGroups);
    }

    public int getUserID()
    {
        return userID;
    }

    /**
     * The variable's value, or null when the session has none of that name.
     */
    public Object getVariable(String name)
    {
        return variables.get(name);
    }

    /**
     * The session of the request the calling thread runs, or null.
     */
    public static EVESession getCurrent()
    {
        return current.get();
    }

    /**
     * Sets the session of the request the calling thread is about to run; null clears it.
     */
    public static void setCurrent(EVESession session)
    {
        if (session == null) {
            // remove drops the thread's entry entirely, so a thread reused for later work starts
            // with no session instead of the previous user's.
            current.remove();
        }
        else {
            current.set(session);
        }
    }
}
