/*
 * Holds one account read from the accounting package as an immutable, serializable value. Its
 * ListCore carries the list identity fields exactly as the package gives them. The nested
 * AccountType pairs each of the package's type names with a numeric ID. The balance stays the
 * package's text, so no parsing or rounding happens here. The constructor stores whatever it is
 * given, and callers map a type name to its constant through AccountType.getConstant.
 */
package com.dortevia.qbfc.jibx.account;

import java.io.Serializable;

/**
 * An account as the accounting package returns it: its list identity (ID, edit sequence and the
 * times it was created and last changed, in the package's date-time text), name, number, type,
 * balance (as text) and whether it is active.
 */
public class AccountRet implements Serializable
{
    /**
     * Fixed rather than computed from the class, so serialized AccountRet copies keep matching
     * this class while its fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The types of account of the accounting package. getID() is the id the ASAccount table and
     * com.dortevia.sdk.constants.ASAccountTypeConst give the same type.
     */
    public enum AccountType
    {
        /**
         * The IDs rise by 10 in the order listed, from 10 for BANK to 160 for NON_POSTING. Each ID
         * belongs to its constant, so reordering or inserting constants must keep every pair as it
         * is.
         */
        BANK("Bank", 10),
        ACCOUNTS_RECEIVABLE("AccountsReceivable", 20),
        OTHER_CURRENT_ASSET("OtherCurrentAsset", 30),
        FIXED_ASSET("FixedAsset", 40),
        OTHER_ASSET("OtherAsset", 50),
        ACCOUNTS_PAYABLE("AccountsPayable", 60),
        CREDIT_CARD("CreditCard", 70),
        OTHER_CURRENT_LIABILITY("OtherCurrentLiability", 80),
        LONG_TERM_LIABILITY("LongTermLiability", 90),
        EQUITY("Equity", 100),
        INCOME("Income", 110),
        COST_OF_GOODS_SOLD("CostOfGoodsSold", 120),
        EXPENSE("Expense", 130),
        OTHER_INCOME("OtherIncome", 140),
        OTHER_EXPENSE("OtherExpense", 150),
        NON_POSTING("NonPosting", 160);

        private final String name;
        private final int id;

        private AccountType(String name, int id)
        {
            this.name = name;
            this.id = id;
        }

        public int getID()
        {
            return id;
        }

        /**
         * The name the accounting package gives the type, e.g. "OtherCurrentAsset".
         */
        public String getName()
        {
            return name;
        }

        /**
         * The type the accounting package names so (case ignored), or null.
         */
        public static AccountType getConstant(String name)
        {
            // A null or unmatched name yields null, never an exception; "bank" and "BANK" both
            // give BANK.
            for (AccountType type : values()) {
                if (type.name.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * The identity every list entry of the accounting package carries.
     */
    public static class ListCore implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * All four are kept as the package's text, with no parsing of the times or the edit
         * sequence.
         */
        private final String listID;
        private final String editSequence;
        private final String timeCreated;
        private final String timeModified;

        public ListCore(String listID, String editSequence, String timeCreated, String timeModified)
        {
            this.listID = listID;
            this.editSequence = editSequence;
            this.timeCreated = timeCreated;
            this.timeModified = timeModified;
        }

        public String getListID()
        {
            return listID;
        }

        public String getEditSequence()
        {
            return editSequence;
        }

        public String getTimeCreated()
        {
            return timeCreated;
        }

        public String getTimeModified()
        {
            return timeModified;
        }
    }

    private final ListCore listCore;
    private final String name;
    private final String accountNumber;
    private final AccountType accountType;
    private final String balance;
    private final boolean active;

    /**
     * Does no checking: any argument but active may be null, and an AccountType that getConstant
     * could not find arrives here as null.
     */
    public AccountRet(ListCore listCore, String name, String accountNumber, AccountType accountType,
            String balance, boolean active)
    {
        this.listCore = listCore;
        this.name = name;
        this.accountNumber = accountNumber;
        this.accountType = accountType;
        this.balance = balance;
        this.active = active;
    }

    public ListCore getListCore()
    {
        return listCore;
    }

    public String getName()
    {
        return name;
    }

    public String getAccountNumber()
    {
        return accountNumber;
    }

    public AccountType getAccountType()
    {
        return accountType;
    }

    /**
     * The balance as the package writes it, e.g. "1250.00".
     */
    public String getBalance()
    {
        return balance;
    }

    public boolean isActive()
    {
        return active;
    }
}
