/*
 * Maps each account type to a numeric id, rising in steps of 10 from BANK at 10 to NON_POSTING at
 * 160; getConstant does the reverse lookup.
 */
package com.dortevia.sdk.constants;

/**
 * Types of an account of the accounting system: the values of ASAccount.typeID.
 */
public enum ASAccountTypeConst
{
    BANK(10),
    ACCOUNTS_RECEIVABLE(20),
    OTHER_CURRENT_ASSET(30),
    FIXED_ASSET(40),
    OTHER_ASSET(50),
    ACCOUNTS_PAYABLE(60),
    CREDIT_CARD(70),
    OTHER_CURRENT_LIABILITY(80),
    LONG_TERM_LIABILITY(90),
    EQUITY(100),
    INCOME(110),
    COST_OF_GOODS_SOLD(120),
    EXPENSE(130),
    OTHER_INCOME(140),
    OTHER_EXPENSE(150),
    NON_POSTING(160);

    private final int id;

    private ASAccountTypeConst(int id)
    {
        this.id = id;
    }

    /**
     * The constant whose id is the one given, or null when no constant has that id.
     */
    public static ASAccountTypeConst getConstant(int id)
    {
        // Scans all sixteen constants; an unknown id such as 0 or 15 gives null, so callers must
        // check the result.
        for (ASAccountTypeConst constant : values()) {
            if (constant.id == id) {
                return constant;
            }
        }
        return null;
    }
}
