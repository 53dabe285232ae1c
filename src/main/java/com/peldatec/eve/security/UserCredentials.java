/*
 * Declares what a login carries: a user name and password that are only read, and a user ID that
 * can be written because it is known only after the server accepts the login.
 */
package com.peldatec.eve.security;

/**
 * Who a client logs in as: the user name and password it sends to the server, and the user's ID,
 * which the server gives when it accepts the login.
 * <p>
 * The password is sent as SysUser.userPwd holds it: the server compares the two as they are.
 */
public interface UserCredentials
{
    String getUsername();

    String getPassword();

    /**
     * The SysUser ID the server gave on login; 0 before a login succeeded.
     */
    int getUserID();

    void setUserID(int userID);
}
