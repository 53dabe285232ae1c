/*
 * Holds a login's user name and password, both fixed when it is built. The user ID starts at 0 and
 * changes only through setUserID, once the server has accepted the login.
 */
package com.peldatec.eve.security;

/**
 * A user name and password to log in with; the user's ID is set once the server accepts them.
 */
public class UserCredentialsImpl implements UserCredentials
{
    private final String username;
    private final String password;
    private int userID = 0;

    public UserCredentialsImpl(String username, String password)
    {
        this.username = username;
        this.password = password;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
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
