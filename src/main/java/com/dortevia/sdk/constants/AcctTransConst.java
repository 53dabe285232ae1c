/*
 * Gives each exported transaction kind a fixed id, 10 to 50 in steps of 10, read through getId;
 * the class has no reverse lookup by id.
 */
package com.dortevia.sdk.constants;

/**
 * Kinds of transaction exported to the accounting system, set on each exported order.
 */
public enum AcctTransConst
{
    ACCT_TRAN_INVOICE(10),
    ACCT_TRAN_SALES_RECEIPT(20),
    ACCT_TRAN_CREDIT_MEMO(30),
    ACCT_TRAN_BILL(40),
    ACCT_TRAN_VENDOR_CREDIT(50);

    private final int id;

    private AcctTransConst(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
