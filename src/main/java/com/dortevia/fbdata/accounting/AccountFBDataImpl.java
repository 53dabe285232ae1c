/*
 * Holds one account row in final fields set by the constructor, so an instance never changes after
 * creation. Its compareTo orders rows by name, then by ID.
 */
package com.dortevia.fbdata.accounting;

import com.dortevia.sdk.constants.ASAccountTypeConst;

/**
 * An account of the accounting system, made from its ASAccount record; it travels to the client
 * in the account list.
 */
public class AccountFBDataImpl implements AccountFBData
{
    private static final long serialVersionUID = 1L;

    private final String name;
    private final int id;
    private final ASAccountTypeConst type;
    private final boolean active;
    private final String accountNumber;

    public AccountFBDataImpl(String name, int id, ASAccountTypeConst type, boolean active, String accountNumber)
    {
        this.name = name;
        this.id = id;
        this.type = type;
        this.active = active;
        this.accountNumber = accountNumber;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    /**
     * By name, ignoring case (an account without a name first), then by ID.
     */
    public int compareTo(AccountFBData other)
    {
        String otherName = other.getName();
        int byName;
        if (name == null || otherName == null) {
            // Each side counts 0 when its name is null and 1 otherwise, so a null name sorts first
            // and two null names tie. Example: a null name against "Cash" gives 0 minus 1, which
            // is -1.
            byName = (name == null ? 0 : 1) - (otherName == null ? 0 : 1);
        }
        else {
            byName = String.CASE_INSENSITIVE_ORDER.compare(name, otherName);
        }
        // The ID breaks ties, so two accounts whose names match ignoring case still get a fixed
        // order.
        return byName != 0 ? byName : Integer.compare(id, other.getId());
    }
}
