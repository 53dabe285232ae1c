/*
 * Holds the key and user ID of one connection as plain mutable values, which Response.getXml
 * writes into the reply's Ticket element.
 */
package com.dortevia.msg;

/**
 * The ticket of an XML API connection: the key the server gave at login, which every later
 * request carries, and the ID of the logged-in user. A reply names it as
 * {@code <Ticket><Key>..</Key><UserID>..</UserID></Ticket>}.
 */
public class Ticket
{
    private String key;
    /**
     * Stays 0 until setUserID is called.
     */
    private int userID;

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public int getUserID()
    {
        return userID;
    }

    public void setUserID(int userID)
    {
        this.userID = userID;
    }
}
