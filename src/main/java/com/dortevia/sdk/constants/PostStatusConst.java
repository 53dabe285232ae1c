/*
 * Names each posting state by its lookup-table text. getConstant scans values() to map a row's
 * text to a constant, and toString gives that text back, so the two round-trip for every constant.
 */
package com.dortevia.sdk.constants;

/**
 * Statuses of a posting to the accounting system, by the names of the rows of the PostStatus
 * table.
 */
public enum PostStatusConst
{
    /**
     * Apart from NOT_POSTED, POSTED and VOIDED_JOURNAL, every state has a partner whose name adds
     * " Posted". getConstant needs the name spelled exactly as listed, spaces and case included.
     */
    NOT_POSTED("Not Posted"),
    POSTED("Posted"),
    RECONCILED("Reconciled"),
    RECONCILED_POSTED("Reconciled Posted"),
    FULFILLED("Fulfilled"),
    FULFILLED_POSTED("Fulfilled Posted"),
    JOURNAL("Journal"),
    JOURNAL_POSTED("Journal Posted"),
    VOIDED_RECEIPT("Voided Receipt"),
    VOIDED_RECEIPT_POSTED("Voided Receipt Posted"),
    VOIDED_BILL("Voided Bill"),
    VOIDED_BILL_POSTED("Voided Bill Posted"),
    VOIDED_FULFILLED("Voided Fulfilled"),
    VOIDED_FULFILLED_POSTED("Voided Fulfilled Posted"),
    VOIDED_JOURNAL("Voided Journal");

    private final String name;

    private PostStatusConst(String name)
    {
        this.name = name;
    }

    /**
     * The constant whose name is the one given (the name column of the lookup table), or null
     * when no constant has that name.
     */
    public static PostStatusConst getConstant(String name)
    {
        for (PostStatusConst constant : values()) {
            // A null name finds nothing, since equals is called on the constant's name.
            if (constant.name.equals(name)) {
                return constant;
            }
        }
        return null;
    }

    /** The name, as messages that add a constant to a string show it. */
    @Override
    public String toString()
    {
        // name() still gives the identifier: RECONCILED_POSTED.name() is "RECONCILED_POSTED",
        // while toString() is "Reconciled Posted".
        return name;
    }
}
