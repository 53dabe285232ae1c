/*
 * Declares the minimum an account row must expose, its ID and name, and makes rows sortable and
 * serializable. AccountFBDataImpl supplies the ordering.
 */
package com.dortevia.fbdata.accounting;

import java.io.Serializable;

/**
 * An account of the accounting system as the account lists show it: its ID, name, account
 * number, type and whether it is active. Accounts sort by name.
 */
public interface AccountFBData extends Serializable, Comparable<AccountFBData>
{
    int getId();

    String getName();
}
